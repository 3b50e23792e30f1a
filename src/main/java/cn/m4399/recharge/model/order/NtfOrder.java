/*
 * Holds the result of one inquiry, unchanged after construction: the game's order, the server's
 * mark and whether payment succeeded. The notification builder reads success to pick the texts and
 * the tap target.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.RechargeOrder;

/**
 * An inquired order waiting to be shown as a notification.
 */
public class NtfOrder {
    
    private final RechargeOrder mRorder;
    private final String mMark;
    private final boolean mSuccess;
    
    /**
     * The tests build it directly with a fixed mark, so a notification can be checked without any
     * inquiry.
     */
    public NtfOrder(RechargeOrder rorder, String mark, boolean success) {
        mRorder = rorder;
        mMark = mark;
        mSuccess = success;
    }
    
    /** The game's order. */
    public RechargeOrder getRorder() {
        return mRorder;
    }
    
    /** The pay server's mark, acknowledged after the notification; may be empty. */
    public String getMark() {
        return mMark;
    }
    
    /** Whether the goods were paid and delivered. */
    public boolean success() {
        return mSuccess;
    }
}
