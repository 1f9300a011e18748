/*
 * Parses the store's purchase JSON once, at construction, keeping only productId; bad JSON or a
 * missing field throws JSONException.
 */
package eu.dranovo.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase data (JSON).
 */
public class Purchase {
    private final String sku;

    Purchase(String purchaseData) throws JSONException {
        sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
