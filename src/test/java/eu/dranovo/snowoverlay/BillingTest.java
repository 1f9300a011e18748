/*
 * Exercises purchases through the settings screen against the bound store: a cancelled purchase, a
 * paid purchase, an owned item restored at start and a missing billing service. Every test starts
 * with overlay permission granted and a saved speed of 5, so the native log shows whether premium
 * values reached the overlay.
 */
package eu.dranovo.snowoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTest {

    @Before
    public void overlayAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putInt("speedSeek", 5).commit();
    }

    /**
     * Clicks the purchase button, checks that the buy intent was started with request code 10001,
     * and sends it so that the store's purchase activity starts. Returns that activity's intent so
     * the caller can check its extras.
     */
    private Intent purchaseScreen(MainActivity main) {
        main.findViewById(R.id.but_purchase_premium).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(10001, request.requestCode);
        request.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anUnpaidPurchaseShowsTheError() throws Exception {
        MainActivity main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.row_purchase).getVisibility());
        assertFalse(prefs().getBoolean("purchasedPremium", true));

        Intent screen = purchaseScreen(main);
        assertEquals("purchase.premium", screen.getStringExtra("sku"));
        assertEquals("x", screen.getStringExtra("developerPayload"));
        // A cancelled result with no data reaches the user-cancelled branch; the app shows its
        // purchase error toast and leaves premium unsaved.
        main.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.aib_purchase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("purchasedPremium", true));
    }

    @Test
    public void aPaidPurchaseUnlocksPremium() throws Exception {
        MainActivity main = startMain().get();
        purchaseScreen(main);
        // Drains the log so the later check sees only what the purchase caused.
        nativeLog();
        // Plays the store's answer; productId in the JSON is the field Purchase reads.
        main.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"purchase.premium\"}"));
        settle();
        assertTrue(prefs().getBoolean("purchasedPremium", false));
        assertEquals(View.GONE, main.findViewById(R.id.row_purchase).getVisibility());
        // The saved speed of 5 reaching native-lib shows that the premium values were sent to the
        // running overlay.
        assertTrue(nativeLog().contains("OnChangeSpeed 5"));
    }

    @Test
    public void anOwnedPremiumIsRestoredAtStart() throws Exception {
        store.markOwned("purchase.premium");
        // The overlay is already running when the settings screen opens, so the restored premium
        // state has to be pushed to it.
        app.startService(new Intent(app, OverlayService.class));
        settle();
        nativeLog();
        MainActivity main = startMain().get();
        assertTrue(prefs().getBoolean("purchasedPremium", false));
        assertEquals(View.GONE, main.findViewById(R.id.row_purchase).getVisibility());
        // All four values arrive in order, with speed being the saved 5 rather than the free
        // default of 0.
        assertTrue(nativeLog().contains("OnChangeRate 32\nnative-lib: OnChangeSpeed 5\nnative-lib: OnChangeSize 19\nnative-lib: OnChangeTilt 0"));
    }

    @Test
    public void withoutAStoreBillingIsNotReady() throws Exception {
        // With no binder registered, setup fails and purchasedPremium is never written, so
        // startMain's wait would only time out; the activity is built directly instead.
        registerStore(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertFalse(prefs().contains("purchasedPremium"));
        main.findViewById(R.id.but_purchase_premium).performClick();
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals(main.getString(R.string.aib_init_error), ShadowToast.getTextOfLatestToast());
    }
}
