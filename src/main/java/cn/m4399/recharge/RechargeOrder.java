/*
 * Holds the goods name of one game order; InqOrder and NtfOrder carry it, and InqOrderPersister
 * saves and restores it by that name alone.
 */
package cn.m4399.recharge;

/**
 * The order that the game placed, handed back to the game's listener once it is inquired.
 */
public class RechargeOrder {
    
    private final String mGoods;
    
    /** @param goods the goods' name, several joined by "+", such as "Gold+Gem". */
    public RechargeOrder(String goods) {
        mGoods = goods;
    }
    
    /** The goods' name. */
    public String getGoods() {
        return mGoods;
    }
}
