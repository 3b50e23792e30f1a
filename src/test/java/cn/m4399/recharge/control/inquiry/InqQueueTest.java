/*
 * Runs one InqQueue against a local pay server with four orders on four paths: paid, unpaid,
 * unknown to the server, and already at the tick limit. It checks each reported state, that
 * results arrive on the main looper, that only the paid order's mark is acknowledged, that the
 * expired order never reaches the server, that the unpaid one is asked again without a result, and
 * that three notifications are posted.
 */
package cn.m4399.recharge.control.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.model.order.InqOrder;
import cn.m4399.recharge.stub.PayServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class InqQueueTest {
    
    @Test
    public void inquiresEachOrderThenNotifiesAndAcknowledges() throws Exception {
        // The anonymous subclass marks only the id "paid" as paid; every other known order is
        // answered unpaid.
        PayServerStub server = new PayServerStub() {
            @Override
            protected boolean isPaid(String orderId) {
                return "paid".equals(orderId);
            }
        };
        Activity activity = TestHost.start(server.getAddress());
        // addOrder returns the mark the server will put in its answers for this id, checked later
        // against the acknowledgements.
        String paidMark = server.addOrder("paid");
        server.addOrder("unpaid");
        Map<String, OrderState> states = new ConcurrentHashMap<String, OrderState>();
        Map<String, RechargeOrder> delivered = new ConcurrentHashMap<String, RechargeOrder>();
        InqQueue queue = new InqQueue(activity, (state, order) -> {
            // This check shows results are posted through the main-looper Handler given below
            // rather than delivered on whatever thread made the inquiry.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            states.put(order.getGoods(), state);
            delivered.put(order.getGoods(), order);
            return true;
        }, new Handler(Looper.getMainLooper()));
        queue.start();
        
        RechargeOrder paid = new RechargeOrder("Gold+Gem");
        // Ticking LIMIT times leaves the count at 60, one short of toLimit, so one more tick
        // expires the order.
        InqOrder expired = new InqOrder("expired", new RechargeOrder("Old"));
        for (int i = 0; i < InqOrder.LIMIT; i++) {
            expired.autoIncrease();
        }
        // offerLast is static and reports whether the order was accepted; only this first call's
        // result is checked.
        assertTrue(InqQueue.offerLast(new InqOrder("unpaid", new RechargeOrder("Coin"))));
        InqQueue.offerLast(new InqOrder("paid", paid));
        // "unknown" was never added to the server, so its answer carries no sign and it is
        // reported as PAY_FAILED.
        InqQueue.offerLast(new InqOrder("unknown", new RechargeOrder("Gem")));
        InqQueue.offerLast(expired);
        
        ShadowNotificationManager ntfMgr = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Done when the paid mark is acknowledged, three results shown and "unpaid" asked again.
        TestHost.await(() -> server.mAcked.contains(paidMark) && ntfMgr.size() == 3
                && server.mInquiries.lastIndexOf("unpaid|u1") > 0);
        
        assertEquals(OrderState.PAY_SUCCESS, states.get("Gold+Gem"));
        // The listener receives the same RechargeOrder instance that was queued, not a copy
        // rebuilt from its goods name.
        assertSame(paid, delivered.get("Gold+Gem"));
        assertEquals(OrderState.PAY_FAILED, states.get("Gem"));
        assertEquals(OrderState.EXPIRED, states.get("Old"));
        // The unpaid order gets no result while it is within its limit, so "Coin" is never
        // reported.
        assertFalse(states.containsKey("Coin"));
        assertTrue(server.mInquiries.contains("paid|u1"));
        // The expired order gets its result without the server being contacted.
        assertFalse(server.mInquiries.contains("expired|u1"));
        // Only the paid order's mark is acknowledged: the failed and expired ones have none.
        assertEquals("[" + paidMark + "]", server.mAcked.toString());
        
        // Three results, three notifications with their own ids: one success, two failures.
        List<String> titles = new ArrayList<String>();
        for (Notification ntf : ntfMgr.getAllNotifications()) {
            titles.add(ntf.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // The shadow manager's order is not relied on, so titles are sorted before comparing.
        titles.sort(null);
        assertEquals("[Payment failed, Payment failed, Payment successful]", titles.toString());
    }
}
