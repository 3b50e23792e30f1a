/*
 * Holds the paying player's uid in one process-wide instance, null until set; TestHost sets u1,
 * and the persist test switches to u2 to show that saved orders keep the uid they were saved
 * under.
 */
package cn.m4399.recharge.model.order;

/**
 * The current pay order; the SDK sets its uid when the player signs in to pay.
 */
public class PayOrder {
    
    private static final PayOrder sOrder = new PayOrder();
    
    private String mUid;
    
    /** The one current pay order. */
    public static PayOrder getOrder() {
        return sOrder;
    }
    
    /** The paying player's uid. */
    public String getUid() {
        return mUid;
    }
    
    public void setUid(String uid) {
        mUid = uid;
    }
}
