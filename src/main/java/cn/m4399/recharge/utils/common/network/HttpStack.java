/*
 * Performs a blocking GET with 10-second connect and read timeouts and parses the body as a
 * JSONObject. Every failure becomes null with a warning log, so a caller can't tell a timeout from
 * a bad status or a bad body. Each call opens and disconnects its own connection, and the instance
 * keeps no state between calls.
 */
package cn.m4399.recharge.utils.common.network;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Performs the SDK's requests to the pay server.
 */
public class HttpStack {
    
    private static final String TAG = "HttpStack";
    
    private static final int TIMEOUT = 10000;
    
    /** A new stack. */
    public static HttpStack newHttpStack() {
        return new HttpStack();
    }
    
    /**
     * GETs url and returns its body as JSON, or null on any failure: no connection, a status
     * other than 200, or a body that isn't a JSON object.
     */
    public JSONObject performRequest(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A reply other than 200 returns null without reading its body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read gives -1 at end of stream; the > 0 test also stops on a zero-byte read.
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the reply declares; a JSON array or
            // plain text throws here and becomes null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            FtnnLog.w(TAG, "performRequest: " + e);
            return null;
        } finally {
            // disconnect runs on every path, including the early null return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
