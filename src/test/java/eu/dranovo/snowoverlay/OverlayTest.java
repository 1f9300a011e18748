/*
 * Drives OverlayService both through MainActivity's start button and directly, then reads the
 * outcome from the window manager, the native log, toasts and the Ads log. Every test runs as a
 * later launch, so the settings screen does not start the overlay on its own. Each test grants or
 * withholds the overlay permission through ShadowSettings. Control broadcasts reach the running
 * service through LocalBroadcastManager, and settle runs after each one.
 */
package eu.dranovo.snowoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class OverlayTest extends AppTest {

    @Before
    public void notTheFirstRun() {
        // Marks the overlay as started before, which keeps MainActivity from starting it by itself
        // on launch.
        prefs().edit().putBoolean("overlay_service_started", true).commit();
    }

    /**
     * The overlay counts as shown when any window added through the window manager contains the
     * render surface.
     */
    private boolean overlayWindowShown() {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(R.id.render_surface) != null) return true;
        }
        return false;
    }

    private static String startText(MainActivity main) {
        return ((Button) main.findViewById(R.id.but_start_service)).getText().toString();
    }

    /**
     * Clicks start while the permission is missing, sets the explanation dialog's checkbox and
     * confirms it. Returns the activity request that followed, which is the overlay-permission
     * screen.
     */
    private ShadowActivity.IntentForResult pressStartAndOk(MainActivity main, boolean dontShowAgain) {
        main.findViewById(R.id.but_start_service).performClick();
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) why.findViewById(R.id.cb_dont_show_again)).setChecked(dontShowAgain);
        why.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void grantedPermissionStartsTheOverlay() throws Exception {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult request = pressStartAndOk(main, false);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Granting before the result arrives mimics the user turning the permission on in that
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        main.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        settle();
        assertNotNull(overlay);
        assertEquals("Stop", startText(main));
    }

    @Test
    public void refusedPermissionShowsAToast() throws Exception {
        MainActivity main = startMain().get();
        ShadowActivity.IntentForResult request = pressStartAndOk(main, false);
        // The permission is still not granted, so no service starts and the app shows a toast
        // instead.
        main.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(overlay);
        assertEquals(main.getString(R.string.requires_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dontShowAgainGoesStraightToThePermissionScreen() throws Exception {
        MainActivity main = startMain().get();
        pressStartAndOk(main, true);
        // Cleared so that a dialog from the second click would be seen; none is expected, because
        // the checkbox choice was saved.
        ShadowDialog.reset();
        main.findViewById(R.id.but_start_service).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void onlyPremiumStartsTheOverlayWithTheSliders() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A saved density of 40 must be ignored for a free user, who gets the default 32.
        prefs().edit().putInt("rateSeek", 40).commit();
        MainActivity free = startMain().get();
        free.findViewById(R.id.but_start_service).performClick();
        settle();
        assertTrue(nativeLog().contains("OnChangeRate 32"));
        // The second click stops the first overlay, so the premium run starts a fresh service.
        free.findViewById(R.id.but_start_service).performClick();
        settle();

        store.markOwned("purchase.premium");
        // Removing the flag makes startMain wait for a new inventory query, which now finds the
        // owned item.
        prefs().edit().remove("purchasedPremium").commit();
        MainActivity premium = startMain().get();
        premium.findViewById(R.id.but_start_service).performClick();
        settle();
        assertTrue(nativeLog().contains("OnChangeRate 40"));
    }

    @Test
    public void theServiceLaysTheOverlayAndFeedsNativeLib() {
        ShadowSettings.setCanDrawOverlays(true);
        // Started directly, with no MainActivity involved.
        app.startService(new Intent(app, OverlayService.class));
        settle();
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(overlay.get()).getLastForegroundNotification());
        assertTrue(overlayWindowShown());
        String log = nativeLog();
        assertTrue(log, log.contains("native-lib: init\n"));
        assertTrue(log, log.contains("loadSnow 16x16"));
        assertTrue(log, log.contains("onResumeNative"));
        // Free defaults reach native-lib in the order rate, speed, size, tilt.
        assertTrue(log, log.contains("OnChangeRate 32\nnative-lib: OnChangeSpeed 0\nnative-lib: OnChangeSize 19\nnative-lib: OnChangeTilt 0"));
        assertTrue(prefs().getBoolean("overlay_service_started", false));
        // The first broadcast the app sends announces the start.
        assertEquals("overlay_service_started", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void withoutPermissionTheServiceStops() {
        app.startService(new Intent(app, OverlayService.class));
        settle();
        assertNull(overlay);
        assertFalse(overlayWindowShown());
        // native-lib is never initialised when the permission is missing.
        assertFalse(nativeLog().contains("init"));
        assertEquals(app.getString(R.string.requires_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopRemovesTheOverlayAndShowsTheInterstitial() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = startMain().get();
        main.findViewById(R.id.but_start_service).performClick();
        settle();
        nativeLog();
        // Cleared so that the Ads entries read below come only from the stop.
        ShadowLog.clear();
        main.findViewById(R.id.but_start_service).performClick();
        settle();
        assertNull(overlay);
        assertFalse(overlayWindowShown());
        assertTrue(nativeLog().contains("onPauseNative"));
        assertEquals("Start", startText(main));
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        assertTrue(ads.get(0).msg.startsWith("interstitial shown"));
        // Stopping shows an interstitial and then loads the next one.
        assertTrue(ads.get(1).msg.startsWith("interstitial loaded"));
    }

    /**
     * Sends a local broadcast, carrying an int extra when extra is given, and settles.
     */
    private void control(String action, String extra, int value) {
        Intent intent = new Intent(action);
        if (extra != null) intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        settle();
    }

    @Test
    public void controlBroadcastsSetTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        app.startService(new Intent(app, OverlayService.class));
        settle();
        nativeLog();
        control("overlay_change_density", "overlay_change_density", 7);
        // Without an extra, speed and size take 50, as the log below shows.
        control("overlay_change_speed", null, 0);
        control("overlay_change_size", null, 0);
        control("overlay_change_tilt", "overlay_change_tilt", 9);
        assertEquals("native-lib: OnChangeRate 7\nnative-lib: OnChangeSpeed 50\nnative-lib: OnChangeSize 50\n"
                + "native-lib: OnChangeTilt 9\n", nativeLog());
        // The premium broadcast resends all four values with rate taken from its rateSeek extra,
        // 60. The change-all broadcast resends all four with tilt 3 from tiltSeek and rate back at
        // 32.
        control("overlay_purchased_premium", "rateSeek", 60);
        control("overlay_change_all", "tiltSeek", 3);
        String log = nativeLog();
        assertTrue(log, log.contains("OnChangeRate 60\nnative-lib: OnChangeSpeed 0\nnative-lib: OnChangeSize 19\nnative-lib: OnChangeTilt 0"));
        assertTrue(log, log.contains("OnChangeRate 32\nnative-lib: OnChangeSpeed 0\nnative-lib: OnChangeSize 19\nnative-lib: OnChangeTilt 3"));
        // The stop broadcast makes the service stop itself, and settle turns that into a destroy.
        control("overlay_stop_service", null, 0);
        assertNull(overlay);
    }
}
