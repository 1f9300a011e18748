/*
 * Forwards the three GLSurfaceView renderer callbacks (surface creation, size change and per-frame
 * drawing) to native functions in native-lib through the static Companion object. The GL10 and
 * EGLConfig arguments are ignored, and width and height pass through unchanged. The static
 * initializer loads the library before any native method can run.
 */
package eu.dranovo.snowoverlay;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class OverlayRenderer implements GLSurfaceView.Renderer {
    private final Context context;

    static {
        System.loadLibrary("native-lib");
    }

    public OverlayRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        companion.createSurface();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        companion.resize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        companion.drawFrame();
    }

    /**
     * Single shared instance whose constructor is private.
     */
    public static final Companion companion = new Companion();

    public static final native void onDraw();

    public static final native void onSurfaceChanged(int width, int height);

    public static final native void onSurfaceCreated();

    public static final class Companion {
        public final void drawFrame() {
            OverlayRenderer.onDraw();
        }

        public final void resize(int width, int height) {
            OverlayRenderer.onSurfaceChanged(width, height);
        }

        public final void createSurface() {
            OverlayRenderer.onSurfaceCreated();
        }

        private Companion() {
        }
    }
}
