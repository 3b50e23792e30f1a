/*
 * Shared setup for the inquiry tests. start builds a Robolectric activity, points FtnnRes and the
 * settings at it and at the given server, sets uid u1, and registers the activity as the package's
 * launcher so that launch-intent lookups find it. await polls a condition while draining the main
 * looper, where the queue's Handler delivers its results.
 */
package cn.m4399.recharge.control.inquiry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** The game's side of the tests: its activity and setup, and waiting for the SDK's timers. */
class TestHost {
    
    /** The game's launch activity, set up as the game sets up the SDK, uid "u1". */
    static Activity start(String payServer) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FtnnRes has to be initialised before any notification is built, since the icon and texts
        // are resolved by name through it.
        FtnnRes.init(activity);
        RechargeSettings.getSettings().setGameName("Demo Game");
        RechargeSettings.getSettings().setPayServer(payServer);
        PayOrder.getOrder().setUid("u1");
        // getLaunchIntentForPackage, which the success test uses, finds an activity only through a
        // MAIN/LAUNCHER filter like the one added here.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(activity, Activity.class);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return activity;
    }
    
    /** Runs the main looper until done, for two minutes at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            // The condition is checked before each sleep, so one that is already true returns at
            // once and one that never comes true fails after about 120 seconds.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeping lets other threads and the local server progress; idle then runs whatever
            // they posted to the main looper in the meantime.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
