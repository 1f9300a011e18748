/*
 * Composes the screen by hand: the decor view fixes the bitmap's size and is drawn first, then
 * every other view the shadow window manager holds is painted over it in registration order, so
 * later windows cover earlier ones.
 */
package eu.dranovo.snowoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here. With the device's part that AppTest
 * plays (the Play Store stand-in registered), it starts the launcher activity as the home screen
 * would, lets the main looper run and writes what the screen shows to target/screen.png.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        // A manifest without a launcher activity gives a null intent and a NullPointerException on
        // the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume and visible, so views are laid out and sized
        // before drawing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The activity's window lies below its dialogs, each centred as a dialog window is.
        root.draw(canvas);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(WindowManager.class))).getViews()) {
            if (window == root) continue;
            canvas.save();
            // A root of 480x800 and a window of 400x300 shift the window by (40, 250); restore
            // undoes the shift before the next window.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/screen.png");
    }
}
