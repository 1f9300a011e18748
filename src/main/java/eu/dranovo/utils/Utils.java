/*
 * Static helpers for the overlay code: reading a text asset, checking the platform version and
 * overlay permission, and finding out whether a service class is running.
 */
package eu.dranovo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    /**
     * Reads line by line and appends a newline after each line, so a file "a\nb" without a
     * trailing newline comes back as "a\nb\n". On any read error it logs and returns what was read
     * so far, possibly an empty string.
     */
    public static String readAssetText(Context context, String filename) {
        StringBuilder builder = new StringBuilder();

        try {
            InputStream inputStream = context.getAssets().open(filename);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            bufferedReader.close();
            inputStream.close();
        } catch (Exception e) {
            Log.d("Utils", "Cannot read text from file " + filename);
            e.printStackTrace();
        }

        return builder.toString();
    }

    public static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * The overlay permission is granted at install time below M and asked for from M on.
     */
    public static boolean isOverlayPermissionRequired() {
        return isMarshmallowOrLater();
    }

    public static boolean canDrawOverlays(Context context) {
        if (Utils.isMarshmallowOrLater()) {
            // Settings.canDrawOverlays exists only from M on; below M this returns false, so the
            // overlay service checks the version before calling it.
            return Settings.canDrawOverlays(context);
        } else {
            return false;
        }
    }

    public static boolean isServiceRunning(Context ctx, Class<?> clazz) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports; from O on,
        // getRunningServices lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d("Utils", "Service=" + service.service.getClass().getName());
            // Matches on the fully qualified class name.
            if (service.service.getClassName().equals(clazz.getName())) {
                return true;
            }
        }
        return false;
    }
}
