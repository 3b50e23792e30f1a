/*
 * Shows that queued orders survive disposal into a new InqQueue and are inquired under the uid
 * they were saved with, not the current PayOrder uid. The first queue only takes two orders and is
 * disposed; the second, started after the uid changes to u2, inquires both as u1. After the server
 * stops, the unpaid order gets no answer and must be the one order left saved when the second
 * queue is disposed.
 */
package cn.m4399.recharge.control.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.model.order.InqOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.stub.PayServerStub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InqQueuePersistTest {
    
    @Test
    public void keepsPendingOrdersUnderTheSavedUid() throws Exception {
        PayServerStub server = new PayServerStub();
        // Only "a" is known to the server, so "b" is answered without a sign and reported as
        // PAY_FAILED.
        server.addOrder("a");
        Activity activity = TestHost.start(server.getAddress());
        Map<String, OrderState> states = new ConcurrentHashMap<String, OrderState>();
        // Keyed by goods name, so states.size() counts how many distinct orders got a result.
        InqQueue.OnInquiryFinishedListener listener = (state, order) -> {
            states.put(order.getGoods(), state);
            return true;
        };
        Handler handler = new Handler(Looper.getMainLooper());
        
        // Nothing saved yet: the queue starts empty, and takes orders.
        InqQueue first = new InqQueue(activity, listener, handler);
        assertTrue(InqQueue.offerLast(new InqOrder("a", new RechargeOrder("Coin"))));
        assertTrue(InqQueue.offerLast(new InqOrder("b", new RechargeOrder("Gold+Gem"))));
        // The second queue can find these orders only through the saved cache, so dispose must
        // have written them under u1.
        first.dispose();
        
        // Changing the uid after the save shows that the inquiries use the saved u1 and not this
        // value.
        PayOrder.getOrder().setUid("u2");
        InqQueue queue = new InqQueue(activity, listener, handler);
        queue.start();
        TestHost.await(() -> states.containsKey("Gold+Gem"));
        // Both orders reached the server under u1, in the order they were queued.
        assertEquals("[a|u1, b|u1]", server.mInquiries.toString());
        assertEquals(OrderState.PAY_FAILED, states.get("Gold+Gem"));
        
        // No answer: the unpaid order is asked again in vain and stays queued.
        server.stop();
        TestHost.await(() -> ShadowLog.getLogsForTag("InqQueue").stream()
                .anyMatch(log -> log.msg.startsWith("consume:")
                        && log.msg.endsWith(", null}")));
        // dispose runs on every poll, and the wait ends once the saved cache holds exactly one
        // order.
        TestHost.await(() -> {
            queue.dispose();
            return new InqOrderPersister(activity).readCache().size() == 1;
        });
        InqOrder kept = new InqOrderPersister(activity).readCache().peekFirst();
        assertEquals("a", kept.getOrderId());
        assertEquals("Coin", kept.getRorder().getGoods());
        // Only "b" ever got a result; "a" was neither reported nor dropped.
        assertEquals(1, states.size());
    }
}
