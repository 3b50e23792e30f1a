/*
 * Static wrappers that pass tag and message unchanged to android.util.Log; the persist test reads
 * the queue's messages back through Robolectric's ShadowLog.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * The SDK's logging, through android.util.Log.
 */
public class FtnnLog {
    
    /** Logs a verbose message. */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
    
    /** Logs a debug message. */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
    
    /** Logs a warning. */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
