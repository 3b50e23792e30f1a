/*
 * Stores the pending inquiry queue as one JSON document under a single key of a private
 * SharedPreferences file, and reads it back into a fresh deque. saveOrder writes an object holding
 * uid and an orders array of id and goods, replacing whatever was stored; readCache parses it,
 * records the uid in mHeader and rebuilds each InqOrder from its id and goods name. Only those two
 * fields survive a round trip, so a reloaded order's tick count starts again at zero.
 */
package cn.m4399.recharge.control.inquiry;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.model.order.InqOrder;

import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the pending inquiry orders, with the uid they belong to, in the app's shared preferences.
 */
public class InqOrderPersister {
    
    private static final String PREFS = "m4399_rec_inq_orders";
    private static final String KEY = "cache";
    
    /** The header saved with the orders; null until readCache finds one. */
    Header mHeader;
    
    private final SharedPreferences mPrefs;
    
    public InqOrderPersister(Context context) {
        // Every persister opened with a context of the same app reaches the same file, which is
        // how a new InqOrderPersister in the tests reads what a disposed queue saved.
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    
    /** The orders saved last time, empty when none were; sets mHeader. */
    public LinkedBlockingDeque<InqOrder> readCache() {
        LinkedBlockingDeque<InqOrder> orders = new LinkedBlockingDeque<InqOrder>();
        // The null default tells "never saved" apart from a saved empty list, which still parses
        // and sets mHeader.
        String cache = mPrefs.getString(KEY, null);
        if (cache == null) {
            return orders;
        }
        // A malformed document or a missing orders array keeps the orders parsed before the
        // failure, and mHeader may already be set.
        try {
            JSONObject json = new JSONObject(cache);
            // optString gives an empty uid when the key is absent, so once the document parses a
            // header always exists.
            mHeader = new Header(json.optString("uid"));
            JSONArray array = json.getJSONArray("orders");
            for (int i = 0; i < array.length(); i++) {
                JSONObject order = array.getJSONObject(i);
                orders.offerLast(new InqOrder(order.getString("id"),
                        new RechargeOrder(order.getString("goods"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }
    
    /** Saves the orders under uid, in place of those saved before. */
    public void saveOrder(LinkedBlockingDeque<InqOrder> orders, String uid) {
        try {
            JSONArray array = new JSONArray();
            for (InqOrder order : orders) {
                array.put(new JSONObject().put("id", order.getOrderId())
                        .put("goods", order.getRorder().getGoods()));
            }
            JSONObject json = new JSONObject().put("uid", uid).put("orders", array);
            // commit writes synchronously and its result is dropped; a JSONException is thrown
            // before this line, so a failed build leaves the earlier save in place.
            mPrefs.edit().putString(KEY, json.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /** What is saved beside the orders. */
    static class Header {
        private final String mUid;
        
        Header(String uid) {
            mUid = uid;
        }
        
        /** The uid the orders were saved under. */
        String getUid() {
            return mUid;
        }
    }
}
