/*
 * Keeps recharge orders awaiting server confirmation and moves them through two timer-driven
 * stages. The constructor restores the pending inquiry queue from InqOrderPersister. start
 * launches two threads, and each only schedules a Timer. Every 6 s the inquiry timer takes the
 * head order and may query the pay server with a signed URL. Depending on the state it gets, it
 * requeues the order or posts it through the Handler to the listener. The listener's answer
 * becomes an NtfOrder on the notification queue. Every 3 s the notification timer shows a system
 * notification and acknowledges orders carrying a mark. dispose stops both timers and persists the
 * inquiry queue.
 */
package cn.m4399.recharge.control.inquiry;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.model.order.InqOrder;
import cn.m4399.recharge.model.order.NtfOrder;
import cn.m4399.recharge.model.order.PayOrder;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * The class holds the finished orders waiting to be inquired.
 * <ul>
 * <li>If a response or other results were got, report the result to the main thread immediately.</li>
 * </ul>
 */
public class InqQueue {
    
    private static final String TAG = "InqQueue";
    
    /**
     * Static so that offerLast needs no instance, but it is assigned in the constructor, so
     * offerLast works only after an InqQueue has been constructed. Each construction replaces it
     * with the persisted cache.
     */
    private static LinkedBlockingDeque<InqOrder> sInqQueue;
    /**
     * Capacity 256; when full, offerLast returns false and the notification order is not queued.
     */
    private LinkedBlockingDeque<NtfOrder> mNtfQueue;
    
    private Context mContext;
    private InqOrderPersister mPersister;
    private OnInquiryFinishedListener mListener;
    
    private final HttpStack mNetwork;
    private final Executor mResponsePoster;
    
    private NotificationManager mNtfMgr;
    
    private NtfConsumer mNtfConsumer;
    private InquiryConsumer mInquiryConsumer;
    
    public InqQueue(Context context, OnInquiryFinishedListener listener, final Handler handler) {
        mContext = context;
        mPersister = new InqOrderPersister(context);
        sInqQueue = mPersister.readCache();
        mNtfQueue = new LinkedBlockingDeque<NtfOrder>(256);
        mNtfMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mListener = listener;
        mNetwork = HttpStack.newHttpStack();
        // Runs every posted Runnable on the Handler's thread, so the listener and the NtfOrder
        // creation in postResult happen there, not on a Timer thread.
        mResponsePoster = new Executor() {

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
            
        };
    }
    
    /**
     * Each consumer's run only schedules a Timer. The polling happens on the Timer threads, so
     * both threads finish at once. dispose cancels the Timers.
     */
    public void start() {
        mNtfConsumer = new NtfConsumer();
        mNtfConsumer.start();
        mInquiryConsumer = new InquiryConsumer();
        mInquiryConsumer.start();
    }
    
    /**
     * Stops the polling, then saves the pending inquiry orders under the current uid, so readCache
     * can restore them on the next construction.
     */
    public void dispose() {
        // Guards against dispose before start. Both consumers are created together in start, so
        // checking one is enough.
        if (mNtfConsumer != null) {
            mNtfConsumer.mTimer.cancel();
            mInquiryConsumer.mTimer.cancel();
        }
        // Runs even if start was never called, so restored orders are written back under the
        // current uid.
        mPersister.saveOrder(sInqQueue, getUid());
    }
    
    /** Inserts order to the end of the queue. */
    public static boolean offerLast(InqOrder order) {
        return sInqQueue.offerLast(order);
    }
    
    /**
     * Periodically takes orders from the inquiry queue and inquires them.
     */
    private class InquiryConsumer extends Thread implements Runnable {
        private Timer mTimer = new Timer();
        /**
         * Written by inquiry and read by consume right after it, both on this consumer's single
         * Timer thread.
         */
        private String mMark;
        
        @Override
        public void run() {
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Only this task removes from the inquiry queue, so after a non-empty check
                    // takeFirst returns without waiting. At most one order is handled per 6 s
                    // tick.
                    if (!sInqQueue.isEmpty()) {
                        InqOrder order = null;
                        try {
                            order = sInqQueue.takeFirst();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // autoIncrease is applied each time the order is taken, before
                        // consumable() decides. An order that is not yet consumable goes back to
                        // the tail and waits for a later tick.
                        order.autoIncrease();
                        if (order.consumable()) {
                            consume(order);
                        } else {
                            sInqQueue.offerLast(order);
                        }
                    }
                }
                
            }, 0L, 6000L);
        }
        
        private void consume(InqOrder order) {
            OrderState state = inquiry(order);
            // An inquiry failure is reported as a payment failure. PROCESSING, SIGN_INVALID and
            // UNKNOWN put the order back for another round. inquiry returns only the listed
            // states, so the default branch is never reached from here.
            switch (state) {
                case INQUIRY_FAIELD :
                case PAY_FAILED :
                    postResult(OrderState.PAY_FAILED, order, mMark);
                    break;
                    case PAY_SUCCESS :
                        postResult(OrderState.PAY_SUCCESS, order, mMark);
                        break;
                    case EXPIRED :
                        postResult(OrderState.EXPIRED, order, mMark);
                        break;
                    case PROCESSING :
                    case SIGN_INVALID :
                    case UNKNOWN :
                        append(order);
                        break;
                    default :
                        break;
            }
        }
        
        /**
         * Inquires the server for the state of the order.
         * 
         * @param order
         * 
         * This method is executed in the worker thread and could (and should)
         * block.
         */
        private OrderState inquiry(InqOrder order) {
            mMark = null;
            
            // Checked before any request. A repeatedly requeued order therefore ends as EXPIRED
            // once its count reaches the limit.
            if (order.toLimit()) {
                FtnnLog.v(TAG,
                        "InqOrder's count is to the limit, so discard it...");
                return OrderState.EXPIRED;
            }
            // The request sign encodes the order id and uid separated by "|". The reply's sign is
            // decoded and split on the same separator.
            String sign = SignUtils.nativeEncode(new String[] {
                    order.getOrderId(), "|", getUid() });
            
            StringBuffer url = new StringBuffer();
            url.append(RechargeSettings.getSettings().getPayServer())
                    .append("/pay/sdk_pay_notify.php?ac=offcall").append("&sign=")
                    .append(URLEncode(sign));
            
            JSONObject result = mNetwork.performRequest(url.toString());
            
            FtnnLog.v(TAG, "consume: {" + url + ", " + result + "}");
            
            // No response at all counts as UNKNOWN, so the order is retried, not failed.
            if (result == null) {
                return OrderState.UNKNOWN;
            }

            // A response lacking "stat" becomes INQUIRY_FAIELD, which consume reports as
            // PAY_FAILED.
            if (result.isNull("stat")) {
                return OrderState.INQUIRY_FAIELD;
            }
            
            if ("success".equals(result.optString("stat"))) {
                if (result.isNull("sign")) {
                    return OrderState.SIGN_INVALID;
                }
                // The split uses an escaped "|" because split takes a regex. Exactly three fields
                // are required: field 1 becomes the mark, and field 2 equal to "1" means paid. For
                // example, fields x, m, 1 give PAY_SUCCESS with mark m. Fields x, m, 0 give
                // PROCESSING and a requeue.
                String[] response = SignUtils.nativeDecode(
                        result.optString("sign")).split("\\|");

                // Builds a "{a, b, c}" form of the decoded fields, used only for the log line
                // below.
                String plain = "{";
                for (int i = 0; i < response.length; i++) {
                    if (i > 0) {
                        plain += ", ";
                    }
                    plain += response[i];
                }
                plain += "}";
                
                FtnnLog.v(TAG, "Decode after inquiry: " + plain);
                
                if (response == null || response.length != 3) {
                    return OrderState.SIGN_INVALID;
                }
                
                if (!"1".equals(response[2])) {
                    // mMark holds this order's mark only: each inquiry clears it first.
                    mMark = response[1];
                    return OrderState.PROCESSING;
                }
                
                mMark = response[1];
                return OrderState.PAY_SUCCESS;
            }
            
            // Any "stat" other than "success" is treated as a failed inquiry.
            return OrderState.INQUIRY_FAIELD;
        }
        
        private void append(InqOrder order) {
            InqQueue.offerLast(order);
        }
    }
    
    private class NtfConsumer extends Thread implements Runnable {
        private Timer mTimer = new Timer();
        
        @Override
        public void run() {
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Only this task takes from the notification queue, so takeFirst does not
                    // block after the check. One notification is shown per 3 s tick.
                    if (!mNtfQueue.isEmpty()) {
                        NtfOrder order = null;
                        try {
                            order = mNtfQueue.takeFirst();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        consume(order);
                    }
                }
                
            }, 0L, 3000L);
        }

        /**
         * The notification is shown first; then the server is told the mark was received.
         */
        private void consume(NtfOrder order) {
            notifyPayResult(order);
            response(order);
        }

        private synchronized void response(NtfOrder order) {
            // inquiry sets a mark only on the PROCESSING and PAY_SUCCESS paths, and PROCESSING
            // orders are requeued, not posted. So only paid orders reach the acknowledgement
            // request.
            if (StringUtils.isEmpty(order.getMark())) {
                return;
            }
            
            // Same signing scheme as the inquiry, but it signs the mark and uid and sends
            // mode=checkmark.
            String sign = SignUtils.nativeEncode(new String[] {
                    order.getMark(), "|", getUid() });
            
            StringBuffer url = new StringBuffer();
            url.append(RechargeSettings.getSettings().getPayServer())
                    .append("/pay/sdk_pay_notify.php?ac=offcall")
                    .append("&mode=checkmark").append("&sign=")
                    .append(URLEncode(sign));

            // The reply is only logged; its content does not affect the order.
            JSONObject result = mNetwork.performRequest(url
                    .toString());
            
            FtnnLog.d(TAG, "response: {" + url + ", " + result + "}");
        }
    }
    
    /**
     * Callback when anything done.
     */
    public static interface OnInquiryFinishedListener {
        /**
         * Notify the user to deliver their goods.
         * 
         * @param state
         * @param order
         * @return Handled or not.
         */
        boolean notifyDeliverGoods(OrderState state, RechargeOrder order);
    }
    
    /** Notify the result to UI thread immediately after inquired. */
    private synchronized void postResult(final OrderState state, final InqOrder order, final String mark) {
        mResponsePoster.execute(new Runnable() {

            @Override
            public void run() {
                // The listener is called for every posted state. For EXPIRED and PAY_FAILED the
                // NtfOrder is rebuilt with success false whatever the listener returned. For
                // PAY_SUCCESS the listener's answer decides. So a paid order the listener does not
                // handle produces a failure notification pointing to the after-sales page.
                boolean succ = mListener.notifyDeliverGoods(state, order.getRorder());
                NtfOrder ntfOrder = new NtfOrder(order.getRorder(), mark, succ);

                if (state == OrderState.EXPIRED) {
                    ntfOrder = new NtfOrder(order.getRorder(), mark, false);
                } else if (state == OrderState.PAY_FAILED) {
                    ntfOrder = new NtfOrder(order.getRorder(), mark, false);
                } else if (state == OrderState.PAY_SUCCESS) {
                    ntfOrder = new NtfOrder(order.getRorder(), mark, succ);
                }
                
                mNtfQueue.offerLast(ntfOrder);
            }
            
        });
    }

    protected void notifyPayResult(NtfOrder order) {
        // A new builder each time, but its static counter keeps numbering across calls. ntf.number
        // is used as the id so earlier notifications stay visible.
        Notification ntf = new InqNtfBuilder().buildInqNtf(mContext, order);
        if (ntf != null) {
            mNtfMgr.notify(ntf.number, ntf);
        }
    }

    private String getUid() {
        String uid = "";
        // Prefers the uid from the persisted header. It falls back to the current PayOrder's uid
        // when that is null or empty.
        if (mPersister != null && mPersister.mHeader != null
                && mPersister.mHeader.getUid() != null) {
            uid = mPersister.mHeader.getUid();
        }
        
        if (StringUtils.isEmpty(uid)) {
            uid = PayOrder.getOrder().getUid();
        }
        
        return uid;
    }
    
    /**
     * UTF8 encode <code>str</code>
     * 
     * @param str
     *            origin string to encode.
     * @return never null
     */
    private String URLEncode(String str) {
        // If the encoding is unsupported, the unencoded input is returned. UTF-8 is required on
        // every Java platform, so in practice the result is encoded.
        String sign = str;
        try {
            sign = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w(TAG, e.getMessage());
        }

        return sign;
    }
}
