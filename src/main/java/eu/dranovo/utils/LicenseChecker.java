/*
 * Asks the user to accept a license text read from assets and remembers the acceptance, with the
 * app's version code, in the default shared preferences. check stores the listener and either
 * calls onAccepted at once or shows a non-cancelable dialog. The dialog's buttons call onAccepted
 * or onDeclined. The stored version code makes the dialog appear again after an update to a higher
 * version code.
 */
package eu.dranovo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseChecker {

    public interface LicenseListener {
        void onAccepted();
        void onDeclined();
    }

    /**
     * Set by check and called from the dialog's button listeners, which exist only after check has
     * stored it.
     */
    private LicenseListener listener;
    private Activity activity;

    public LicenseChecker(Activity activity) {
        this.activity = activity;
    }


    private void showLicenseDialog() {
        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so Back or a tap outside cannot close the dialog without a choice.
        builder.setTitle("License Agreement")
                .setMessage(readLicenseText())
                .setCancelable(false)
                .setNegativeButton("Disagree", createDeclineListener())
                .setPositiveButton("Agree", createAcceptListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private int getAppVersionCode() {
        // Stays -1 when the package lookup fails.
        int versionCode = -1;

        try {
            PackageInfo pInfo = activity.getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    DialogInterface.OnClickListener createAcceptListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Set preferences to prevent further EULA screens
                Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                // clear removes every key in the default preferences file, not only the license
                // keys.
                ed.clear();
                ed.putBoolean("EulaAccepted", true);
                ed.commit();
                // Stored so check can compare it with the installed version code on later starts.
                ed.putInt("EulaLastAppVersion", getAppVersionCode());
                ed.commit();

                dialog.dismiss();
                listener.onAccepted();
            }
        };
    }

    public void check(LicenseListener listener) {
        this.listener = listener;

        // Check preferences to see whether EULA was accepted
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean eulaAccepted = preferences.getBoolean("EulaAccepted", false);

        // Also check application version code in prefs vs app code
        boolean eulaUpdateRequired = preferences.getInt(
                "EulaLastAppVersion", 1) < getAppVersionCode();

        if (eulaAccepted && !eulaUpdateRequired) {
            listener.onAccepted();
        } else {
            showLicenseDialog();
        }
    }

    DialogInterface.OnClickListener createDeclineListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes itself on a button press; only the listener needs to be told.
                listener.onDeclined();
            }
        };
    }

    /**
     * Appends a newline after each line. If the file cannot be read, the dialog shows whatever was
     * read so far, possibly nothing.
     */
    String readLicenseText() {
        StringBuilder builder = new StringBuilder();

        try {
            InputStream inputStream = activity.getAssets().open("eula.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            bufferedReader.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }
}
