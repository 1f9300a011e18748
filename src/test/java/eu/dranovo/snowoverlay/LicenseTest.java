/*
 * Checks the licence dialog that SplashActivity shows before the settings screen. Agreeing records
 * the acceptance with the app's version code and opens MainActivity, while disagreeing finishes
 * the splash and opens nothing. A higher version code than the one stored brings the dialog back.
 * Acceptance lives in the default shared preferences under EulaAccepted and EulaLastAppVersion.
 */
package eu.dranovo.snowoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenseTest extends AppTest {

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private String nextActivity(SplashActivity splash) {
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void agreeingOpensTheSettingsNowAndOnTheNextLaunch() {
        SplashActivity splash = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License Agreement", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("End User License Agreement\n"));
        // Nothing starts while the dialog is still open.
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(defaults.getBoolean("EulaAccepted", false));
        // The stored version equals the package's version code; anUpdateAsksAgain raises that code
        // to 2 to make the acceptance stale.
        assertEquals(1, defaults.getInt("EulaLastAppVersion", -1));
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());

        // A second launch shows no new dialog, so the latest dialog is still the first one, and it
        // goes straight to MainActivity.
        SplashActivity next = launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextActivity(next));
    }

    @Test
    public void disagreeingClosesAndOpensNothing() {
        SplashActivity splash = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EulaAccepted", false));
    }

    @Test
    public void anUpdateAsksAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("EulaAccepted", true).putInt("EulaLastAppVersion", 1).commit();
        // Raising the installed version above the stored 1 makes the earlier acceptance out of
        // date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        SplashActivity splash = launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing starts until the new dialog is answered.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
