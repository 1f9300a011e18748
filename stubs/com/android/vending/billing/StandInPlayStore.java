/*
 * Stand-in for the Play Store's in-app billing service, which is not rebuilt here. Billing is
 * supported, no item is owned, and getBuyIntent gives the BUY_INTENT of its purchase screen. It
 * answers unpaid: only a test's own call to markOwned makes an item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInPlayStore extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public StandInPlayStore(Context context) {
        this.context = context;
    }

    public void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, 0));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // Only the SKUs are given, where the Play Store also returns INAPP_PURCHASE_DATA_LIST and
        // INAPP_DATA_SIGNATURE_LIST; type and continuationToken are ignored.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return answer;
    }
}
