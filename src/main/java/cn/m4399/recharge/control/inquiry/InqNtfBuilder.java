/*
 * Builds the Android notification that reports a recharge order's outcome, and only for an
 * Activity context; any other context yields null. The ticker, title and text are string resources
 * picked by the order's success flag, filled with the game name or the goods. Tapping the
 * notification opens the host app's launch intent on success. On failure it opens an after-sales
 * web page, using the configured URL or a built-in fallback. A static counter numbers each
 * notification, and the same number serves as the PendingIntent request code.
 */
package cn.m4399.recharge.control.inquiry;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.NtfOrder;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * This class is responsible to create a Notification.
 */
public class InqNtfBuilder {
    
    private static final String TAG = "InqNtfBuilder";
    
    /**
     * Static, so it is shared by every builder instance. It is pre-incremented per notification,
     * so the first is 1. InqQueue passes the number to NotificationManager.notify as the id, which
     * keeps each notification separate instead of replacing the last.
     */
    private static int sNtfId = 0;
    
    private static final String AFTER_SALES_URL =
            "http://support.example/forums-thread-tagid-81906-id-44627948.html";
    
    public Notification buildInqNtf(Context context, NtfOrder order) {
        // A null or non-Activity context produces no notification; InqQueue.notifyPayResult checks
        // for null and posts nothing.
        if (context != null && context instanceof Activity) {
            boolean success = order.success();
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(getTickerText(success))
                    .setSmallIcon(FtnnRes.RDrawable("m4399_rec_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            getGameIcon(context)))
                    .setContentTitle(getContentTitle(success))
                    .setContentText(getContentText(order.getRorder().getGoods(), success))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++sNtfId);
            
            // The request code is the notification's number, so FLAG_CANCEL_CURRENT leaves the
            // PendingIntents of earlier notifications in force.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    sNtfId,
                    buildNtfIntent(context, success),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            
            builder.setContentIntent(contentIntent);
            
            return builder.build();
        }
        return null;
    }
    
    private int getGameIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    private String getTickerText(boolean success) {
        String gameName = RechargeSettings.getSettings().getGameName();
        String fmter = success ? "m4399_rec_ntf_ticker_text_success"
                : "m4399_rec_ntf_ticker_text_failed";
        // The chosen format resource has a placeholder that receives the game name from
        // RechargeSettings.
        return String.format(getString(fmter), gameName);
    }
    
    private String getContentTitle(boolean success) {
        return success ? getString("m4399_rec_ntf_content_title_success")
                : getString("m4399_rec_ntf_content_title_failed");
    }
    
    private String getContentText(String goods, boolean success) {
        // Goods text joins items with "+". Each "+" is replaced literally (not as a regex) by the
        // localized conjunction resource, so "A+B" becomes "A", the conjunction, then "B".
        String ntfSubject = goods.replace("+", getString("m4399_rec_ntf_content_and"));
        String fmter = success ? "m4399_rec_ntf_content_success_text"
                : "m4399_rec_ntf_content_failed_text";
        return String.format(getString(fmter), ntfSubject);
    }
    
    private Intent buildNtfIntent(Context context, boolean success) {
        Intent intent;
        if (success) {
            PackageManager pm = context.getPackageManager();
            // The host package's launch intent, so a success tap brings the game itself to the
            // front.
            intent = pm.getLaunchIntentForPackage(context.getPackageName());
            FtnnLog.v(TAG, "Success intent: [" + intent.getAction() + ", " + intent.getPackage()
                    + "]");
        } else {
            String url = RechargeSettings.getSettings().getAfterSalesUrl();
            
            // When the configured after-sales URL is empty, the class constant is used instead.
            if (StringUtils.isEmpty(url)) {
                url = AFTER_SALES_URL;
            }
            
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }
    
    private String getString(String name) {
        return FtnnRes.RStringStr(name);
    }
    
}
