/*
 * Static JNI bridge to the native renderer in native-lib, which is loaded when this class is first
 * used.
 */
package eu.dranovo.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class Native {

    static {
        System.loadLibrary("native-lib");
    }

    public static native void init(AssetManager assets);

    public static native void loadSnow(Bitmap snowImg);

    /**
     * Public wrapper around the private native notifyInt; callers pass a setting name such as
     * OnChangeRate and its value.
     */
    public static void sendInt(String name, int value){notifyInt(name, value);}

    public static native String getStr(String name, String value);

    private static native void notifyInt(String name, int value);

}
