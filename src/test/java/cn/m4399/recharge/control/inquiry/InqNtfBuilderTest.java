/*
 * Checks the notification InqNtfBuilder makes from an NtfOrder: a ticker from the game name, a
 * title and text naming the goods, the small icon, auto-cancel and the tap intent. A success opens
 * the game's launcher activity; a failure opens the after-sales page, the configured one or the
 * built-in one when the setting is empty. With a context that isn't an activity, a failure gives
 * no notification at all.
 */
package cn.m4399.recharge.control.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.NtfOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InqNtfBuilderTest {
    
    private Activity mActivity;
    
    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh activity with the game name, uid and launcher entry that TestHost
        // sets up.
        mActivity = TestHost.start("http://127.0.0.1:9");
    }
    
    private Notification build(boolean success) {
        return new InqNtfBuilder().buildInqNtf(mActivity,
                new NtfOrder(new RechargeOrder("Gold+Gem"), "m", success));
    }
    
    private static String text(Notification ntf, String key) {
        return ntf.extras.getCharSequence(key).toString();
    }
    
    private static Intent tapIntent(Notification ntf) {
        // Robolectric keeps the intent a PendingIntent was made from, so the tap target is read
        // without sending it.
        return shadowOf(ntf.contentIntent).getSavedIntent();
    }
    
    @Test
    public void successOpensTheGame() {
        Notification ntf = build(true);
        
        assertEquals("Demo Game: payment received", ntf.tickerText.toString());
        assertEquals("Payment successful", text(ntf, Notification.EXTRA_TITLE));
        // The goods "Gold+Gem" appear as "Gold and Gem", so the builder turns the "+" into " and "
        // for this input.
        assertEquals("Your Gold and Gem purchase is complete.", text(ntf, Notification.EXTRA_TEXT));
        // The icon is expected by resource name in the app's package, the way FtnnRes.RDrawable
        // resolves drawables.
        assertEquals(mActivity.getResources().getIdentifier("m4399_rec_small_ftnn_logo",
                "drawable", mActivity.getPackageName()), ntf.icon);
        assertTrue((ntf.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Matches the component TestHost registered as launcher, which exists only because of that
        // registration.
        assertEquals(mActivity.getPackageManager().getLaunchIntentForPackage(
                mActivity.getPackageName()).getComponent(), tapIntent(ntf).getComponent());
    }
    
    @Test
    public void failureOpensAfterSalesUnlessNotAnActivity() {
        // A non-empty after-sales setting takes precedence, so the tap opens exactly this address
        // with ACTION_VIEW.
        RechargeSettings.getSettings().setAfterSalesUrl("http://127.0.0.1/help");
        Notification ntf = build(false);
        
        assertEquals("Demo Game: payment not received", ntf.tickerText.toString());
        assertEquals("Payment failed", text(ntf, Notification.EXTRA_TITLE));
        assertEquals("Your Gold and Gem purchase was not completed. Tap for help.",
                text(ntf, Notification.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, tapIntent(ntf).getAction());
        assertEquals("http://127.0.0.1/help", tapIntent(ntf).getDataString());
        
        RechargeSettings.getSettings().setAfterSalesUrl("");
        // Setting the address back to empty switches the failure tap to the built-in page.
        assertTrue(tapIntent(build(false)).getDataString().startsWith("http://support.example/"));
        
        // The application context isn't an Activity, and for a failure the builder then returns
        // null instead of a notification.
        assertNull(new InqNtfBuilder().buildInqNtf(mActivity.getApplicationContext(),
                new NtfOrder(new RechargeOrder("Gem"), "m", false)));
    }
}
