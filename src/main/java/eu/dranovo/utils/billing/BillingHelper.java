/*
 * Wraps a bound in-app billing service so callers can check support, list owned items and buy one
 * item at a time. startSetup binds to the service and, once connected, asks whether billing is
 * supported; setupDone then gates every later call through begin. queryInventoryAsync runs
 * getPurchases on a worker thread and posts the answer back to the main looper. launchPurchaseFlow
 * fetches a buy intent and starts it for result, and handleActivityResult later routes the
 * screen's answer to the saved listener. The operation field, claimed in begin and freed in end,
 * allows one query or purchase at a time, and every finishing path calls end before notifying its
 * listener.
 */
package eu.dranovo.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service, version 3. Its purchase screen answers
 * through the activity's onActivityResult, which hands the answer to handleActivityResult.
 * One operation runs at a time.
 */
public class BillingHelper {
    /**
     * Response codes: 0 is success, and the negative ones are set by this class for remote,
     * parsing, binding and cancellation failures.
     */
    public static final int RESPONSE_OK = 0;
    public static final int ERROR_REMOTE = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_NO_SERVICE = -1003;
    public static final int USER_CANCELLED = -1005;

    /**
     * Passed to every service call; setup succeeds only if the store answers OK for this version
     * and "inapp" items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    /**
     * Set on connect and cleared on disconnect by the binding's callbacks, which run on the main
     * thread; null until the service connects.
     */
    private IInAppBillingService service;
    /**
     * True only after isBillingSupported answered RESPONSE_OK. While it is false, begin refuses
     * work, so calls made before connecting or after a disconnect throw.
     */
    private boolean setupDone = false;
    /**
     * Name of the operation under way, or null; it is read and written under the object's lock in
     * begin and end.
     */
    private String operation = null;
    /**
     * Request code and listener of the purchase screen in flight; a non-null purchaseListener is
     * what marks a purchase waiting for handleActivityResult.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    /**
     * The public key is the app's licence key for checking purchase signatures, which this app
     * does not ask for.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the binding and package lookups hold no reference to
        // an activity.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Reports to the listener once per connect: ERROR_NO_SERVICE if the binder yields no
        // interface, the store's code from isBillingSupported, or ERROR_REMOTE if that call
        // throws.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(ERROR_NO_SERVICE, "no billing service"));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    // A non-zero answer leaves setupDone false but still reaches the listener; for
                    // example, a store answering 3 gives BillingResult(3, "billing supported:
                    // false").
                    setupDone = response == RESPONSE_OK;
                    listener.onSetupFinished(new BillingResult(response, "billing supported: " + setupDone));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(ERROR_REMOTE, e.toString()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                setupDone = false;
            }
        };
        // A false return means no service matched, so the connection callbacks will not run and
        // the failure has to be reported here instead.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(ERROR_NO_SERVICE, "billing service unavailable"));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws BillingException {
        // Throws synchronously, before any thread starts, if setup is not done or another
        // operation holds the slot.
        begin("queryInventory");
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                Inventory inventory = null;
                try {
                    // The null continuation token asks for the first page of purchases, and only
                    // that page is read.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == RESPONSE_OK) {
                        // Left null on a non-OK response, so the listener gets a null inventory
                        // together with the store's code.
                        inventory = new Inventory(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                    }
                    result = new BillingResult(response, "inventory query");
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE, e.toString());
                }
                // Copied into final locals so that the posted runnable can capture them.
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // end runs on the main thread before the listener, so the listener may
                        // start the next operation from inside its callback.
                        end();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload) throws BillingException {
        // Every failure path below calls end before the listener, which frees the operation slot.
        begin("launchPurchaseFlow");
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = answer.getInt("RESPONSE_CODE");
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // A success code without a BUY_INTENT still fails and is reported as
            // ERROR_BAD_RESPONSE; a non-OK code is passed through unchanged.
            if (response != RESPONSE_OK || buyIntent == null) {
                end();
                listener.onPurchaseFinished(new BillingResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
                        "no purchase screen"), null);
                return;
            }
            // Saved before the screen starts so handleActivityResult can match the answer by
            // request code; the operation stays open until that answer arrives.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty fill-in intent and zero flags send the buy intent as it is.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            end();
            // Cleared because the screen never started, so a later result with the same request
            // code is not taken for this purchase.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE, e.toString()), null);
        }
    }

    /**
     * Returns true when the result was the purchase screen's answer, which then goes to the
     * purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving while no purchase waits, are left to the
        // caller and keep any pending purchase intact.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        // The listener is taken and cleared before it is called, so a second result with the same
        // code returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        end();

        // A missing RESPONSE_CODE extra counts as success, while a null intent counts as
        // ERROR_BAD_RESPONSE. Because resultCode is tested first below, RESULT_CANCELED with null
        // data still ends as USER_CANCELLED.
        int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Success needs all three: RESULT_OK, an OK code and purchase data. Purchase data that
        // fails to parse becomes ERROR_BAD_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK && purchaseData != null) {
            try {
                listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "purchased"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, e.toString()), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "user cancelled"), null);
        } else {
            // For example, RESULT_OK with RESPONSE_CODE 0 but no purchase data reaches this branch
            // and becomes ERROR_BAD_RESPONSE.
            listener.onPurchaseFinished(new BillingResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
                    "purchase failed"), null);
        }
        return true;
    }

    /**
     * Checks and claims the single operation slot under one lock, so two callers can't both see
     * operation as null.
     */
    private synchronized void begin(String name) throws BillingException {
        if (!setupDone) throw new BillingException(name + ": billing is not set up");
        if (operation != null) throw new BillingException(name + ": " + operation + " is under way");
        operation = name;
    }

    private synchronized void end() {
        operation = null;
    }
}
