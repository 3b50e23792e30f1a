/*
 * Looks up resources by name: init keeps the application context, and each lookup resolves the
 * name with getIdentifier against that context's package.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Finds the app's resources by name, in the package of the context given to {@link #init}.
 */
public class FtnnRes {
    
    private static Context sContext;
    
    /** Gives the context whose package holds the resources; called once at setup. */
    public static void init(Context context) {
        // Keeping the application context instead of the given activity means no activity is held;
        // any lookup before init fails with a NullPointerException on sContext.
        sContext = context.getApplicationContext();
    }
    
    /** The text of the string resource with that name. */
    public static String RStringStr(String name) {
        // An unknown name resolves to id 0, and getString(0) throws Resources.NotFoundException.
        return sContext.getString(id(name, "string"));
    }
    
    /** The id of the drawable resource with that name, 0 when there is none. */
    public static int RDrawable(String name) {
        return id(name, "drawable");
    }
    
    private static int id(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }
}
