/*
 * Each test starts with a fresh store bound for billing and stderr captured, and ends by
 * destroying any overlay and restoring stderr. Tests act, then call settle so that queued
 * main-thread work and service starts and stops take effect before they assert. startMain also
 * waits for the inventory query that the settings screen starts on a worker thread. The overlay
 * field is non-null exactly while the service counts as running, and setRunning keeps the
 * running-services list in step with it.
 */
package eu.dranovo.snowoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

/**
 * Plays the device's part for the tests: the Play Store stand-in, the system's start and stop
 * of OverlayService with its running-services list, and what native-lib prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected StandInPlayStore store;
    /**
     * Set when settle first creates the service; cleared when settle or tearDownDevice destroys
     * it.
     */
    protected ServiceController<OverlayService> overlay;
    /**
     * Receives everything written to System.err during a test; nativeLog drains it.
     */
    private final ByteArrayOutputStream nativeOut = new ByteArrayOutputStream();
    private PrintStream stderr;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        store = new StandInPlayStore(app);
        registerStore(store);
        // Kept so tearDownDevice can put the runner's stderr back.
        stderr = System.err;
        System.setErr(new PrintStream(nativeOut, true));
    }

    @After
    public void tearDownDevice() {
        if (overlay != null) overlay.destroy();
        System.setErr(stderr);
    }

    /**
     * Called again with another store, or with null, to replace what billing binds to for one
     * test.
     */
    protected void registerStore(StandInPlayStore store) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
    }

    /** What native-lib printed since the last call. */
    protected String nativeLog() {
        String log = nativeOut.toString();
        nativeOut.reset();
        return log;
    }

    /** Starts the settings screen and waits for its inventory query. */
    protected ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Stops once purchasedPremium is stored, which the tests take as the inventory answer
        // having been handled, or after 500 rounds of 10 ms. Sleeping lets the query's worker
        // thread post its result to the main looper.
        for (int i = 0; i < 500 && !prefs().contains("purchasedPremium"); i++) {
            settle();
            Thread.sleep(10);
        }
        settle();
        return main;
    }

    /** Lets the main looper run, starting, stopping and destroying OverlayService as the system does. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // bindService is listed here too
            if (started.getComponent() == null) continue;
            // Only the first start creates the service; later starts just deliver another
            // onStartCommand, as the system does for a running service.
            if (overlay == null) {
                overlay = Robolectric.buildService(OverlayService.class, started).create();
                setRunning(true);
            }
            overlay.withIntent(started).startCommand(0, 1);
        }
        // A stopService call and the service's own stopSelf both end it here, destroying it and
        // marking it as not running.
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (overlay != null && (stopped || shadowOf(overlay.get()).isStoppedBySelf())) {
            overlay.destroy();
            overlay = null;
            setRunning(false);
        }
        // Idled again so that work queued by the service's create, start or destroy runs before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets code that asks ActivityManager for running services find OverlayService exactly while
     * overlay is set.
     */
    private void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OverlayService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }
}
