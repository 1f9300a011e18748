/*
 * Configuration screen for a snow overlay service. It starts and stops OverlayService, keeps four
 * seek bars (rate, speed, size, tilt) whose values are stored in the SnowChillinPrefs preferences
 * and pushed to the service as local broadcasts, and manages a premium in-app purchase. Almost
 * every path reads the shared purchasedPremium flag: it comes from saved instance state, then
 * preferences, then the billing inventory query, and it gates the speed, size and tilt broadcasts
 * and the interstitial ads. onCreate must run setupViews before initBilling, because billing
 * callbacks read the seek bars. The receiver registered in onResume is unregistered in onPause.
 */
package eu.dranovo.snowoverlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.dranovo.utils.MessageDialog;
import eu.dranovo.utils.Native;
import eu.dranovo.utils.Utils;
import eu.dranovo.utils.billing.BillingHelper;
import eu.dranovo.utils.billing.BillingResult;
import eu.dranovo.utils.billing.Inventory;
import eu.dranovo.utils.billing.Purchase;

/**
 * This activity is here just for configuration purposes.
 * It doesn't contain any snow :-), it starts an overlay service.
 *
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in setupViews and setupSeekBars. onResume, saveSettings, restoreSettings and
     * sendPremiumPurchased dereference the seek bars, so they all rely on setupViews having run in
     * onCreate.
     */
    private Button restoreDefaultsButton;
    private Button startButton;
    private SeekBar rateBar;
    private SeekBar speedBar;
    private SeekBar sizeBar;
    private SeekBar tiltBar;
    private Button purchasePremiumButton;
    private Button purchaseHelpButton;
    private Button privacyPolicyButton;

    /**
     * Turns the service's started/stopped broadcasts into the start button label. It is registered
     * in onResume and unregistered in onPause, so it is active only while the activity is in the
     * foreground.
     */
    private BroadcastReceiver serviceReceiver;

    /**
     * Created in onCreate with collection switched on; this class logs no events through it.
     */
    private FirebaseAnalytics analytics;

    /**
     * Guards billingReady between the billing setup callback, which writes it, and the purchase
     * button click, which reads it before launching a purchase flow.
     */
    private Object lock = new Object();
    /**
     * When true, it hides row_purchase, skips ad setup and lets speed, size and tilt changes reach
     * the service. It is written to preferences whenever billing confirms or denies ownership.
     */
    private boolean purchasedPremium = false;
    /**
     * Becomes true only after billing setup succeeds. Until then the purchase button shows an
     * initialisation error toast instead of starting a flow.
     */
    private boolean billingReady = false;
    /**
     * Product id that is looked up in the inventory and compared with the SKU of a finished
     * purchase.
     */
    private String premiumSku = "purchase.premium";
    /**
     * Created only for non-premium users, so it stays null when premium was already known in
     * onCreate. The stop path checks for null before showing it.
     */
    private InterstitialAd interstitialAd;

    // The helper object
    private BillingHelper billingHelper;

    static {
        // Loads native-lib when the class is initialised, before any instance exists;
        // OverlayRenderer loads the same library.
        System.loadLibrary("native-lib");
    }

    /**
     * Callback for when inventory is done updating
     */
    private BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // A null result or inventory, or a failed query, is only logged and leaves the flag
            // and the stored value untouched. A successful query decides the matter: the flag
            // follows whether premiumSku is owned, so a purchase missing from the inventory turns
            // premium back off.
            if (result == null || inventory == null) {
                Log.d("MainActivity", "IAB inventory/result==null");
            } else {
                if (result.isFailure()) {
                    Log.d("MainActivity", "IAB onQueryInventoryFinished failed" + result);
                } else {
                    if (inventory.hasPurchase(premiumSku)) {
                        purchasedPremium = true;
                        findViewById(R.id.row_purchase).setVisibility(View.GONE);
                        // sendPremiumPurchased reads the seek bars, which exist because setupViews
                        // runs before initBilling.
                        sendPremiumPurchased();
                    } else {
                        purchasedPremium = false;
                        findViewById(R.id.row_purchase).setVisibility(View.VISIBLE);
                    }
                    SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                    // commit writes synchronously, so onCreate finds the updated flag in
                    // preferences on the next launch.
                    prefs.edit().putBoolean("purchasedPremium", purchasedPremium).commit();
                }
            }
        }
    };

    /**
     * Callback for purchase action
     */
    BillingHelper.OnPurchaseFinishedListener purchaseListener
            = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // A failure shows an error toast. A success for premiumSku sets the flag, stores it,
            // notifies the service and hides the purchase row. The catch absorbs a null result or
            // purchase; apart from a stack trace, nothing changes then.
            try {
                if (result.isFailure()) {
                    Log.d("MainActivity", "IAB onIabPurchaseFinished(): Error purchasing: " + result);
                    Toast.makeText(MainActivity.this, R.string.aib_purchase_error, Toast.LENGTH_LONG).show();
                } else if (result.getResponse() == -1005) {
                    Log.d("MainActivity", "IAB onIabPurchaseFinished(): User canceled the purchase");
                } else if (purchase.getSku().equals(premiumSku)) {
                    // give user access to premium content and update the UI
                    purchasedPremium = true;
                    SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("purchasedPremium", true).commit();
                    sendPremiumPurchased();
                    findViewById(R.id.row_purchase).setVisibility(View.GONE);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Results go to billingHelper first. Only if it is absent or declines the request code is the
     * result passed on as a possible overlay-permission return, which onOverlayPermissionResult
     * filters by REQUEST_OVERLAY_PERMISSION.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass purchase results to the billingHelper
        if(billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // If billingHelper doesn't handle the result, try receiving an overlay permission result
            onOverlayPermissionResult(requestCode);
        } else {
            Log.d("MainActivity", "IAB onActivityResult");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved true skips the preference read below; a saved false still falls through to it.
        if(savedInstanceState != null) {
            purchasedPremium = savedInstanceState.getBoolean("purchasedPremium");
        }

        // setupViews may start the overlay on first run and builds the seek bars that billing
        // callbacks need, so it must come before initBilling.
        setupViews();

        initBilling();

        // Show purchase hider if the user already bought it
        if(!purchasedPremium) {
            // Get premium flag from preferences
            SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
            // Cached value from an earlier inventory or purchase result. The asynchronous billing
            // query started above can overwrite it later.
            purchasedPremium = prefs.getBoolean("purchasedPremium", false);
        }

        if(purchasedPremium) findViewById(R.id.row_purchase).setVisibility(View.GONE);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);

        // Ads are set up only for users without premium. If billing grants premium later, the ad
        // object remains, but the show path also checks purchasedPremium.
        if(!purchasedPremium) initAds();
    }

    private void showToast(String message) {
        // Create a Toast object.
        Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
        // Set text color to white
        if (toast.getView() != null) {
            // getView may return null, hence the guard; otherwise the message TextView is
            // recoloured white.
            TextView toastText = toast.getView().findViewById(android.R.id.message);
            toastText.setTextColor(Color.WHITE);
        }
        toast.show();
    }

    // Utility method to send an action and an int value to the overlay service
    private void sendOverlayAction(String action, String key, int value) {
        // The intent goes out through LocalBroadcastManager, so only in-process receivers
        // registered for this action get it, with value stored under key.
        Intent i = new Intent(MainActivity.this, OverlayService.class);
        i.setAction(action);
        i.putExtra(key, value);
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
    }

    // Callback function which starts the overlay service if the permission is granted
    // or shows a toast
    private void onOverlayPermissionResult(int requestCode) {
        // Other request codes are ignored. Where the platform needs no overlay permission nothing
        // happens here either, since startOverlay never requests it in that case.
        switch (requestCode) {
            case REQUEST_OVERLAY_PERMISSION:
                if(Utils.isOverlayPermissionRequired()) {
                    if(Utils.canDrawOverlays(MainActivity.this)) {
                        startOverlay();
                    } else {
                        // Permission denied
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.requires_permission), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    // UI initialization method
    private void setupViews(){
        // isFirstRun reads a preference that this class never writes. When the overlay starts
        // here, setContentView has not run yet, so rateBar is null and startOverlay sends no seek
        // values.
        if(isFirstRun()) startOverlay();

        setContentView(R.layout.activity_main);

        startButton = findViewById(R.id.but_start_service);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles on the actual service state. Its label is not changed here;
                // serviceReceiver changes it when the service announces that it started or
                // stopped.
                if(!Utils.isServiceRunning(MainActivity.this, OverlayService.class)) {
                    startOverlay();
                } else {
                    stopOverlay();

                    // An interstitial appears only when the overlay is stopped, only for
                    // non-premium users and only once an ad has finished loading.
                    if(!purchasedPremium
                            && interstitialAd != null
                            && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });

        restoreDefaultsButton = findViewById(R.id.but_restore_defaults);
        restoreDefaultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These match the defaults in restoreSettings. Each setProgress that changes a
                // value fires onProgressChanged, so the new values go to the service at once
                // (speed, size and tilt only with premium). They reach preferences only through
                // saveSettings in onPause.
                rateBar.setProgress(32);
                speedBar.setProgress(0);
                sizeBar.setProgress(19);
                tiltBar.setProgress(0);
            }
        });

        privacyPolicyButton = findViewById(R.id.but_privacy_policy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dialog = MessageDialog.createFromFile("app_privacy_policy.txt",
                        MainActivity.this);
                if(!dialog.isAdded() && !dialog.isVisible()) {
                    dialog.showIn(getFragmentManager());
                }
            }
        });

        purchasePremiumButton = findViewById(R.id.but_purchase_premium);
        purchasePremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Synchronised with the setup callback's write of billingReady. 10001 is the
                // request code under which the purchase result returns to onActivityResult, where
                // billingHelper gets the first chance to handle it.
                synchronized (lock) {
                    if(billingReady) {
                        try {
                            billingHelper.launchPurchaseFlow(MainActivity.this, premiumSku, 10001,
                                    purchaseListener, Native.getStr("pf", "x"));
                        } catch (BillingHelper.BillingException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, R.string.aib_init_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        purchaseHelpButton = findViewById(R.id.but_purchase_premium_help);
        purchaseHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialog dialog = MessageDialog.newInstance(
                        getResources().getText(R.string.premium_version_features).toString());
                if(!dialog.isAdded() && !dialog.isVisible()) {
                    dialog.showIn(getFragmentManager());
                }
            }
        });

        // Allows us to send ui updates to the activity from within the service
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two service state actions are handled; the label becomes Stop or Start
                // to match the service.
                if(intent.getAction().equals("overlay_service_started")) {
                    startButton.setText(getResources().getText(R.string.but_stop));
                } else if (intent.getAction().equals("overlay_service_stopped")) {
                    startButton.setText(getResources().getText(R.string.but_start));
                }
            }
        };

        setupSeekBars();
    }

    /**
     * Each bar sends its progress on every change and saves it when the user lets go. The rate bar
     * always sends. Speed, size and tilt send only with premium; without it, releasing them shows
     * a feature_unavailable toast, but the value is still saved.
     */
    private void setupSeekBars() {
        rateBar = findViewById(R.id.seek_rate);
        speedBar = findViewById(R.id.seek_speed);
        sizeBar = findViewById(R.id.seek_size);
        tiltBar = findViewById(R.id.seek_tilt);

        // Send intent to change snow rate
        rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sendOverlayAction("overlay_change_density", "overlay_change_density", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                prefs.edit().putInt("rateSeek", seekBar.getProgress()).commit();
            }
        });

        // Send intent to change snow speed
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without premium the bar still moves and its value is stored, but the service
                // gets it only once premium arrives, when sendPremiumPurchased sends all four
                // values.
                if(purchasedPremium) {
                    sendOverlayAction("overlay_change_speed", "overlay_change_speed", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                prefs.edit().putInt("speedSeek", seekBar.getProgress()).commit();

                if(!purchasedPremium) {
                    showToast(getResources().getText(R.string.feature_unavailable) + "");
                }
            }
        });

        // Send intent to change snow size
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(purchasedPremium) {
                    sendOverlayAction("overlay_change_size", "overlay_change_size", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                prefs.edit().putInt("sizeSeek", seekBar.getProgress()).commit();

                if(!purchasedPremium) {
                    showToast(getResources().getText(R.string.feature_unavailable) + "");
                }
            }
        });

        // Send intent to change snow tilt
        tiltBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(purchasedPremium) {
                    sendOverlayAction("overlay_change_tilt", "overlay_change_tilt", progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                prefs.edit().putInt("tiltSeek", seekBar.getProgress()).commit();
                if(!purchasedPremium) {
                    showToast(getResources().getText(R.string.feature_unavailable) + "");
                }
            }
        });
    }

    // Restore current settings when the activity is resumed
    private void restoreSettings() {
        // Defaults 32, 0, 19 and 0 are the same values the restore-defaults button applies. When a
        // stored value differs from the bar's current progress, onProgressChanged fires and the
        // value is also broadcast, subject to the premium rule.
        SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);

        rateBar.setProgress(prefs.getInt("rateSeek", 32));
        speedBar.setProgress(prefs.getInt("speedSeek", 0));
        sizeBar.setProgress(prefs.getInt("sizeSeek", 19));
        tiltBar.setProgress(prefs.getInt("tiltSeek", 0));
    }

    /**
     * Called from onPause, so positions set without a touch release, such as by restore defaults,
     * are still stored.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("rateSeek", rateBar.getProgress())
                .putInt("speedSeek", speedBar.getProgress())
                .putInt("sizeSeek", sizeBar.getProgress())
                .putInt("tiltSeek", tiltBar.getProgress())
                .commit();
    }

    private void startOverlay() {
        // Check for the overlay permission before starting the overlay
        if(Utils.isOverlayPermissionRequired() && !Utils.canDrawOverlays(this)) {
            // Unless the user ticked "don't show again", an explanation dialog comes first. Its OK
            // button then requests the permission, and the result returns through
            // onActivityResult, which starts the overlay if it was granted.
            if(shouldShowWhyDialog()) {
                showWhyPermissionDialog();
            } else {
                requestOverlayPermission();
            }
        } else {
            // Permission not required or already granted
            Intent i = new Intent(MainActivity.this, OverlayService.class);
            // Pass last available state to the new instance of the service
            i.putExtra("purchasedPremium", purchasedPremium);
            // Seek values are passed only for premium users and only once the bars exist; rateBar
            // is still null when this runs from setupViews before the layout is set.
            if(purchasedPremium && rateBar != null) {
                i.putExtra("rateSeek", rateBar.getProgress());
                i.putExtra("speedSeek", speedBar.getProgress());
                i.putExtra("sizeSeek", sizeBar.getProgress());
                i.putExtra("tiltSeek", tiltBar.getProgress());
            }
            startService(i);
        }
    }

    private void stopOverlay() {
        stopService(new Intent(MainActivity.this, OverlayService.class));
    }

    private boolean isFirstRun() {
        // With no stored entry, the default false makes this count as a first run.
        return !getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE)
                .getBoolean("overlay_service_started", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
        // Balances the registerReceiver call in onResume; unregisterReceiver throws if the
        // receiver is not currently registered.
        unregisterReceiver(serviceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The label is taken from whether the service is running, because started/stopped
        // broadcasts sent while paused were not received.
        if(Utils.isServiceRunning(this, OverlayService.class)) {
            startButton.setText(getResources().getText(R.string.but_stop));
        } else {
            startButton.setText(getResources().getText(R.string.but_start));
        }

        // Runs before the receiver is registered and before the full-state broadcast below, so
        // that broadcast carries the restored values.
        restoreSettings();

        IntentFilter filter = new IntentFilter();
        filter.addAction("overlay_service_started");
        filter.addAction("overlay_service_stopped");
        registerReceiver(serviceReceiver, filter);

        // Pass settings to the service if the user has premium
        if(purchasedPremium) {
            // Premium users get one overlay_change_all broadcast with all four values, so the
            // service matches the bars after every resume.
            Intent i = new Intent(MainActivity.this, OverlayService.class);
            i.setAction("overlay_change_all");
            i.putExtra("purchasedPremium", purchasedPremium);
            i.putExtra("rateSeek", rateBar.getProgress());
            i.putExtra("speedSeek", speedBar.getProgress());
            i.putExtra("sizeSeek", sizeBar.getProgress());
            i.putExtra("tiltSeek", tiltBar.getProgress());
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the flag across recreation; onCreate reads it before falling back to preferences.
        outState.putBoolean("purchasedPremium", purchasedPremium);
    }

    // Overlay permission request ID
    private final static int REQUEST_OVERLAY_PERMISSION = 666;

    // Starts the overlay permission request screen
    private void requestOverlayPermission() {
        // The settings screen's result code is not used; onOverlayPermissionResult checks the
        // permission again instead.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    private void sendPremiumPurchased() {
        // Send intent to overlay service about the purchase
        Intent i = new Intent(MainActivity.this, OverlayService.class);
        // Carries the current bar values, including those set before premium, so the service can
        // apply them at once. This needs the seek bars to exist.
        i.setAction("overlay_purchased_premium");
        i.putExtra("rateSeek", rateBar.getProgress());
        i.putExtra("speedSeek", speedBar.getProgress());
        i.putExtra("sizeSeek", sizeBar.getProgress());
        i.putExtra("tiltSeek", tiltBar.getProgress());
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
    }

    // Shows a dialog describing why we need an overlay permission
    private void showWhyPermissionDialog() {
        // The checkbox writes dont_show_again on every toggle, so unticking it restores the dialog
        // for the next attempt.
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.why_dialog, null);

        CheckBox cb = dialogView.findViewById(R.id.cb_dont_show_again);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("dont_show_again", b).commit();
            }
        });

        // The dialog cannot be cancelled, so OK is the only way out, and it always leads to the
        // permission request.
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.WhyDialogStyle)
                .setTitle(getResources().getText(R.string.why_permission_title))
                .setView(dialogView)
                .setCancelable(false)
                .setNeutralButton(getResources().getText(R.string.but_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestOverlayPermission();
                        dialogInterface.cancel();
                    }
                })
                .create();
        dialog.show();

        // center OK button text
        Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The button exists only after show(), which is why the styling comes afterwards. The
        // layout-params cast below assumes the button's parent is a LinearLayout.
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setTextColor(Color.BLACK);
        // center button in neutral bar
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        b.setLayoutParams(layoutParams);
    }

    // Show why dialog only if user doesnt want "never show again"
    private boolean shouldShowWhyDialog() {
        SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", Context.MODE_PRIVATE);
        return !prefs.getBoolean("dont_show_again", false);
    }

    /**
     * The helper's key is joined from three Native.getStr parts, each defaulting to an empty
     * string.
     */
    private void initBilling() {
        // Initialize In-app billing interface
        billingHelper = new BillingHelper(MainActivity.this,
                Native.getStr("first", "") + Native.getStr("second", "")  + Native.getStr("third", ""));
        // Start setup. The specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Setup is asynchronous. billingReady flips only on success, and the inventory
                // query that follows decides the flag. On failure purchasing stays disabled and
                // the cached flag from preferences remains in effect.
                if (result != null && result.isSuccess()) {
                    synchronized (lock) {
                        billingReady = true;
                    }

                    // IAB is set up.

                    // Check if the user has purchased premium upgrade
                    try {
                        synchronized (lock) {
                            if(billingReady)
                                billingHelper.queryInventoryAsync(inventoryListener);
                        }
                    } catch (BillingHelper.BillingException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Log.d("MainActivity", "Could not init IAB: " + result);
                }
            }
        });
    }

    private void initAds() {
        // Init ads
        MobileAds.initialize(this, getString(R.string.magic_app_id));

        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(this);
        // Defined in res/values/strings.xml
        interstitialAd.setAdUnitId(getString(R.string.magic_i_id));

        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("1C0957F7497750F90288496988ED2CC9")
                                                  .addTestDevice("D2FBD29B377A366B03C26A0E01C6A3C8")
                                                  .addTestDevice("1C456C92B4741A81567714018E10148F")
                                                  .build();

        interstitialAd.loadAd(adRequest);

        // The listener is attached after the first load. On every close the same request loads a
        // fresh interstitial for the next stop.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Load the next interstitial.
                interstitialAd.loadAd(adRequest);
            }
        });
    }
}
