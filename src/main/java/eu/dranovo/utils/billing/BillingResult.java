/*
 * Carries a billing outcome as a code and a log message. isSuccess compares the code with
 * BillingHelper.RESPONSE_OK, so any other code, whether from the store or set locally, counts as
 * failure.
 */
package eu.dranovo.utils.billing;

/**
 * The answer of a billing operation: the store's response code (0 is success, negative codes
 * are the helper's own) and a message for the log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, "BillingResult: purchased (response 0)".
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
