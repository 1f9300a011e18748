/*
 * A GLSurfaceView that draws with OverlayRenderer and keeps the native side's pause and resume in
 * step with its own GL thread through the shared static lifecycle object.
 */
package eu.dranovo.snowoverlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public final class OverlaySurfaceView extends GLSurfaceView {

    /**
     * One instance for the whole process, since the native hooks it calls are static.
     */
    public static final NativeLifecycle lifecycle = new NativeLifecycle();

    private OverlayRenderer overlayRenderer;

    static {
        System.loadLibrary("native-lib");
    }

    public static final class NativeLifecycle {
        private NativeLifecycle() {}

        public final void resume() {
            OverlaySurfaceView.onResumeNative();
        }

        public final void pause() {
            OverlaySurfaceView.onPauseNative();
        }

    }

    public OverlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil. The
        // alpha channel and the RGBA_8888 surface format let the overlay be translucent.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setZOrderOnTop(false);
        overlayRenderer = new OverlayRenderer(context);
        this.setRenderer(overlayRenderer);
    }

    public final OverlayRenderer getOverlayRenderer() {
        return this.overlayRenderer;
    }

    public final void setOverlayRenderer(OverlayRenderer overlayRenderer) {
        // Only replaces the stored reference; GLSurfaceView accepts setRenderer once, so the
        // renderer set in the constructor keeps drawing.
        this.overlayRenderer = overlayRenderer;
    }

    @Override
    public void onPause() {
        // Native pause comes before the GL thread stops; onResume reverses this order.
        lifecycle.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.resume();
    }

    public static final native void onResumeNative();
    public static final native void onPauseNative();

}
