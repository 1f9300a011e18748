/*
 * Shows nothing of its own: it runs the license check, then opens MainActivity when the license is
 * accepted or closes when it is declined.
 */
package eu.dranovo.snowoverlay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.dranovo.utils.LicenseChecker;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LicenseChecker(this).check(new LicenseChecker.LicenseListener() {
            @Override
            public void onAccepted() {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }

            @Override
            public void onDeclined() {
                finish();
            }
        });
    }

}
