/*
 * Pairs an order id and the game's order with a tick counter, the only field that changes; both
 * predicates read the counter after autoIncrease has moved it.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.RechargeOrder;

/**
 * A finished order waiting to be inquired. It counts the ticks it has been taken from the queue:
 * it is inquired on the first and then on every {@link #INTERVAL}th, until the count passes
 * {@link #LIMIT}.
 */
public class InqOrder {
    
    /** Ticks between two inquiries of one order. */
    private static final int INTERVAL = 3;
    /** Ticks after which the order expires. */
    public static final int LIMIT = 60;
    
    private final String mOrderId;
    private final RechargeOrder mRorder;
    /**
     * Starts at 0 and isn't saved by InqOrderPersister, so a reloaded order counts from 0 again.
     */
    private int mCount;
    
    public InqOrder(String orderId, RechargeOrder rorder) {
        mOrderId = orderId;
        mRorder = rorder;
    }
    
    /** The pay server's id of the order. */
    public String getOrderId() {
        return mOrderId;
    }
    
    /** The game's order. */
    public RechargeOrder getRorder() {
        return mRorder;
    }
    
    /** Counts one more tick. */
    public void autoIncrease() {
        mCount++;
    }
    
    /** Whether this tick is one to inquire on. */
    public boolean consumable() {
        // With INTERVAL 3, counts 1, 4, 7 and so on give 0 and are consumable; count 0 gives -1 %
        // 3 = -1 in Java, so an order never ticked is not.
        return (mCount - 1) % INTERVAL == 0;
    }
    
    /** Whether the count has passed the limit. */
    public boolean toLimit() {
        // Count 60 is still within the limit and 61 is past it; InqQueueTest ticks an order 60
        // times so that one more tick expires it.
        return mCount > LIMIT;
    }
}
