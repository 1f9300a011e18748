/*
 * Runs a snow overlay: a non-touchable OpenGL surface laid over other apps through WindowManager,
 * with drawing done by native code reached through Native. onCreate checks the overlay permission,
 * initialises the native side with the assets, adds and resumes the surface, and hands over the
 * flake bitmap. It then records a started flag in preferences, listens for local control
 * broadcasts and announces the start. Every onStartCommand puts the service in the foreground and
 * forwards the intent's seek values. The control receiver forwards later changes as named integers
 * through Native.sendInt, and onDestroy removes the view and unregisters.
 */
package eu.dranovo.snowoverlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import eu.dranovo.utils.Native;
import eu.dranovo.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OverlayService extends Service {

    /**
     * Set only in addOverlayView, then used by onDestroy to remove the same view it added.
     */
    WindowManager windowManager;
    private View overlayView;
    private OverlaySurfaceView overlaySurface;
    private int mode = 2;
    private List<Location> locations = new ArrayList<>();
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver controlReceiver;

    /**
     * Builds a channel with no importance and private lockscreen visibility and registers it; the
     * returned id is the one the notification builder must use. Only called on O and later, where
     * NotificationChannel exists.
     */
    private String createChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients control the service only through start intents and
        // local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Without the overlay permission the service shuts down right away
        if(Utils.isMarshmallowOrLater()) {
            if (!Utils.canDrawOverlays(this)) {
                Toast.makeText(this,
                        getResources().getText(R.string.requires_permission), Toast.LENGTH_LONG).show();
                stopSelf();
                return;
            }
        }

        // The native side gets the asset manager first; adding the surface, resuming it and
        // handing over the flake bitmap all follow.
        Native.init(getAssets());

        addOverlayView();
        // Resumes the GL thread right after the view is attached, and through
        // OverlaySurfaceView.onResume also resumes the native side.
        overlaySurface.onResume();
        loadFlakeTexture();

        final SharedPreferences prefs = getSharedPreferences("SnowChillinPrefs", MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the start broadcast below goes
        // out.
        prefs.edit().putBoolean("overlay_service_started", true).commit();

        controlReceiver = createControlReceiver();
        registerControlReceiver(controlReceiver);

        // Sent with the global sendBroadcast, not LocalBroadcastManager, so this service's own
        // control receiver never sees it.
        broadcastAction("overlay_service_started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is missing when onCreate stopped early for lack of permission
        if (overlaySurface != null) {
            // The native side and GL thread are paused before the view leaves the window.
            overlaySurface.onPause();
            windowManager.removeView(overlayView);
        }
        // The stop broadcast goes out whether or not the overlay was ever created.
        broadcastAction("overlay_service_stopped");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so repeated startService calls post the foreground
        // notification again under the same id.
        startForegroundNotification();

        // intent is null when the system restarts the sticky service, and overlayView is null when
        // onCreate stopped for lack of permission; settings are skipped in both cases.
        if (overlayView != null && intent != null) {
            // Apply settings, if any
            applyIntentSettings(intent);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart delivers a null intent.
        return START_STICKY;
    }

    /***
     * Passes the seek bar values carried by the intent to the native renderer.
     */
    private void applyIntentSettings(Intent intent) {
        // Missing extras fall back to rate 32, speed 0, size 19 and tilt 0, and those defaults are
        // sent to the native side like real values.
        int rate = intent.getIntExtra("rateSeek", 32);
        int speed = intent.getIntExtra("speedSeek", 0);
        int size = intent.getIntExtra("sizeSeek", 19);
        int tilt = intent.getIntExtra("tiltSeek", 0);

        Native.sendInt("OnChangeRate", rate);
        Native.sendInt("OnChangeSpeed", speed);
        Native.sendInt("OnChangeSize", size);
        Native.sendInt("OnChangeTilt", tilt);
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    private BroadcastReceiver createControlReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each single-value action reads an extra named like the action and defaults to
                // 50. For example, overlay_change_speed carrying overlay_change_speed=10 sends
                // OnChangeSpeed 10.
                switch (intent.getAction()) {
                    case "overlay_change_density" :
                        Native.sendInt("OnChangeRate", intent.getIntExtra("overlay_change_density", 50));
                    break;
                    case "overlay_change_tilt" :
                        Native.sendInt("OnChangeTilt", intent.getIntExtra("overlay_change_tilt", 50));
                        break;
                    case "overlay_change_speed" :
                        Native.sendInt("OnChangeSpeed", intent.getIntExtra("overlay_change_speed", 50));
                        break;
                    case "overlay_change_size" :
                        Native.sendInt("OnChangeSize", intent.getIntExtra("overlay_change_size", 50));
                        break;
                    case "overlay_change_all" :
                    // Both actions are expected to carry the four seek extras that
                    // applyIntentSettings reads.
                    case "overlay_purchased_premium" :
                        applyIntentSettings(intent);
                        break;
                    case "overlay_stop_service" :
                        // stopSelf leads to onDestroy, which unregisters this receiver.
                        stopSelf();
                        break;
                }
            }
        };
    }

    /***
     * Create and show notification required for foreground service
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Tapping the notification opens SplashActivity, which runs the license check before
        // anything else.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification on it can be shown on O and later.
            // Creating it again with the same id on later calls is allowed.
            createChannel("overlay_channel_id", "Snowchillin service");
        }

        Notification notification = new NotificationCompat.Builder(this, "overlay_channel_id")
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.app_name))
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.seek_thumb)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.app_name))
                .build();

        // The same notification id each time, so a later call replaces the earlier notification
        // instead of adding a second one.
        startForeground(666666, notification);
    }

    private void addOverlayView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the WindowManager, not a view tree, hosts this view.
        overlayView = inflater.inflate(R.layout.overlay, null);

        // The layout must contain an OverlaySurfaceView with this id; onCreate calls onResume on
        // it right after.
        overlaySurface = overlayView.findViewById(R.id.render_surface);

        WindowManager.LayoutParams params;
        // From O on, apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; earlier
        // versions use TYPE_SYSTEM_OVERLAY. Both windows fill the screen and are neither touchable
        // nor focusable, so touches and keys reach the apps beneath. They are translucent so the
        // GL output blends over those apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.TOP | Gravity.RIGHT;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        windowManager.addView(overlayView, params);
    }

    private void registerControlReceiver(BroadcastReceiver controlReceiver) {
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach the receiver.
        IntentFilter intentFilter = new IntentFilter("overlay_change_density");
        intentFilter.addAction("overlay_stop_service");
        intentFilter.addAction("overlay_change_density");
        intentFilter.addAction("overlay_change_speed");
        intentFilter.addAction("overlay_change_size");
        intentFilter.addAction("overlay_change_tilt");
        intentFilter.addAction("overlay_purchased_premium");
        intentFilter.addAction("overlay_change_all");
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, intentFilter);
    }

    // Load flake texture
    private void loadFlakeTexture() {
        // Loading default texture
        AssetManager am = getAssets();
        // The bitmap is decoded from the app's assets and handed to Native.loadSnow.
        String skinName = "my_flake_blurred_max.png";
        try {
            InputStream istr = am.open(skinName);
            Bitmap snowFlake = BitmapFactory.decodeStream(istr);
            istr.close();
            Native.loadSnow(snowFlake);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while opening, decoding or passing on the bitmap becomes an unchecked
            // exception, so service creation fails rather than running without a flake.
            throw new RuntimeException("Cannot load flake");
        }
    }

}
