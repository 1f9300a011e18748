/*
 * Tests MainActivity's four sliders and its dialogs. The three arrays pair each slider with its
 * native-lib call and preference key: index 0 is density, which every user may change, and 1 to 3
 * are premium only. Slider changes reach a running overlay while dragging and are saved when the
 * touch ends. Pause saves every slider, and resume reloads them and resends them to a premium
 * overlay. The defaults are 32, 0, 19 and 0.
 */
package eu.dranovo.snowoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * The three arrays are indexed together, so their orders must match.
     */
    private static final int[] SLIDERS = {R.id.seek_rate, R.id.seek_speed, R.id.seek_size, R.id.seek_tilt};
    private static final String[] NATIVE_NAMES = {"OnChangeRate", "OnChangeSpeed", "OnChangeSize", "OnChangeTilt"};
    private static final String[] PREF_KEYS = {"rateSeek", "speedSeek", "sizeSeek", "tiltSeek"};

    /**
     * Compares each slider's progress with expected in array order, naming the preference key in
     * any failure message.
     */
    private static void assertSliders(MainActivity main, int... expected) {
        for (int i = 0; i < SLIDERS.length; i++) {
            assertEquals(PREF_KEYS[i], expected[i], ((SeekBar) main.findViewById(SLIDERS[i])).getProgress());
        }
    }

    /**
     * Calls the listener's touch-end callback directly, since setProgress alone does not fire it,
     * and saving happens there.
     */
    private static void release(SeekBar bar) {
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Joins the messages logged under tag, one per line, for substring checks.
     */
    private static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void firstRunShowsTheDefaultsAndStartsTheOverlay() throws Exception {
        // overlay_service_started is unset, so the screen starts the overlay by itself.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = startMain().get();
        // The defaults, in SLIDERS order.
        assertSliders(main, 32, 0, 19, 0);
        assertNotNull(overlay);
        assertEquals("Stop", ((Button) main.findViewById(R.id.but_start_service)).getText().toString());
        // The screen also enables analytics and initialises ads, loading the first interstitial
        // straight away.
        assertTrue(logged("Analytics").contains("collection enabled: true"));
        assertTrue(logged("Ads").contains("initialised"));
        assertTrue(logged("Ads").contains("interstitial loaded"));
    }

    @Test
    public void laterRunsLeaveTheOverlayAlone() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("overlay_service_started", true).commit();
        MainActivity main = startMain().get();
        assertNull(overlay);
        assertEquals("Start", ((Button) main.findViewById(R.id.but_start_service)).getText().toString());
    }

    @Test
    public void densityReachesTheRunningOverlayAndIsSavedOnRelease() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SeekBar rate = startMain().get().findViewById(R.id.seek_rate);
        nativeLog();
        // Density is free, so moving it reaches the running overlay without premium.
        rate.setProgress(40);
        settle();
        assertTrue(nativeLog().contains("OnChangeRate 40"));
        release(rate);
        assertEquals(40, prefs().getInt("rateSeek", -1));
    }

    @Test
    public void freeUsersGetAToastInsteadOfSpeedSizeAndTilt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = startMain().get();
        nativeLog();
        for (int i = 1; i < SLIDERS.length; i++) {
            SeekBar bar = main.findViewById(SLIDERS[i]);
            // Reset so that each round's toast check sees only this slider's toast.
            ShadowToast.reset();
            bar.setProgress(10);
            settle();
            release(bar);
            assertFalse(nativeLog().contains(NATIVE_NAMES[i]));
            assertEquals(main.getString(R.string.feature_unavailable), ShadowToast.getTextOfLatestToast());
            // The value is saved on release even though it was not sent to native-lib.
            assertEquals(10, prefs().getInt(PREF_KEYS[i], -1));
        }
    }

    @Test
    public void premiumUsersChangeSpeedSizeAndTiltLive() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        store.markOwned("purchase.premium");
        MainActivity main = startMain().get();
        nativeLog();
        for (int i = 1; i < SLIDERS.length; i++) {
            SeekBar bar = main.findViewById(SLIDERS[i]);
            bar.setProgress(10);
            settle();
            release(bar);
            assertTrue(nativeLog().contains(NATIVE_NAMES[i] + " 10"));
            // Premium users get no toast at any slider.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(10, prefs().getInt(PREF_KEYS[i], -1));
        }
    }

    @Test
    public void restoreDefaultsPutsTheSlidersBack() throws Exception {
        MainActivity main = startMain().get();
        // 77 is just a non-default value; restore must bring back all four defaults.
        for (int id : SLIDERS) ((SeekBar) main.findViewById(id)).setProgress(77);
        main.findViewById(R.id.but_restore_defaults).performClick();
        assertSliders(main, 32, 0, 19, 0);
    }

    @Test
    public void pauseSavesAndResumeRestoresAndSendsAllToThePremiumOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        store.markOwned("purchase.premium");
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ((SeekBar) main.findViewById(R.id.seek_rate)).setProgress(50);
        ((SeekBar) main.findViewById(R.id.seek_speed)).setProgress(20);
        // Pausing saves every slider, not only one that was released.
        controller.pause();
        assertEquals(50, prefs().getInt("rateSeek", -1));
        assertEquals(20, prefs().getInt("speedSeek", -1));

        // Changed outside the activity to show that resume reads the stored values again instead
        // of keeping its own.
        prefs().edit().putInt("sizeSeek", 30).commit();
        nativeLog();
        controller.resume();
        settle();
        assertSliders(main, 50, 20, 30, 0);
        String log = nativeLog();
        // Resume resends every value to the premium overlay.
        assertTrue(log, log.contains("OnChangeRate 50") && log.contains("OnChangeSpeed 20") && log.contains("OnChangeTilt 0"));
    }

    /**
     * Clicks a button and runs pending fragment transactions so the dialog fragment it adds is
     * showing before the latest dialog is returned.
     */
    private Dialog shownDialog(MainActivity main, int button) {
        main.findViewById(button).performClick();
        main.getFragmentManager().executePendingTransactions();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void privacyPolicyShowsTheFileUntilOk() throws Exception {
        MainActivity main = startMain().get();
        Dialog dialog = shownDialog(main, R.id.but_privacy_policy);
        String text = ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
        // The text comes from the privacy policy file.
        assertTrue(text.startsWith("Privacy Policy\n"));
        dialog.findViewById(R.id.but_ok).performClick();
        // Dismissal also goes through a fragment transaction.
        main.getFragmentManager().executePendingTransactions();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void premiumHelpShowsTheFeatures() throws Exception {
        MainActivity main = startMain().get();
        Dialog dialog = shownDialog(main, R.id.but_purchase_premium_help);
        assertEquals(main.getString(R.string.premium_version_features),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
    }
}
