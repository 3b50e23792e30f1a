/*
 * A STAND-IN for the pay server, a billing service that can't be had here. A small HTTP server on
 * 127.0.0.1 that answers the SDK's two requests to /pay/sdk_pay_notify.php from the orders it is
 * told of, encoding its answers as the SDK decodes them. It answers every order unpaid: only code
 * among the tests may mark one paid, by overriding isPaid.
 */
package cn.m4399.recharge.stub;

import cn.m4399.recharge.control.strategy.sign.SignUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServerStub {
    
    /** "orderId|uid" of each inquiry, in the order they came. */
    public final List<String> mInquiries = new CopyOnWriteArrayList<String>();
    /** The acknowledged marks, in the order they came. */
    public final List<String> mAcked = new CopyOnWriteArrayList<String>();
    
    private final Map<String, String> mMarks = new ConcurrentHashMap<String, String>();
    private final HttpServer mServer;
    
    /** Starts on a free port of 127.0.0.1. */
    public PayServerStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/pay/sdk_pay_notify.php", this::handle);
        mServer.start();
    }
    
    /** The address to set as RechargeSettings' pay server. */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }
    
    /** Tells the server of an order; returns the mark it made for it. */
    public String addOrder(String orderId) {
        String mark = "mark-" + orderId;
        mMarks.put(orderId, mark);
        return mark;
    }
    
    /** Whether the order was paid: never, here. */
    protected boolean isPaid(String orderId) {
        return false;
    }
    
    public void stop() {
        mServer.stop(0);
    }
    
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String[] parts = SignUtils.nativeDecode(query.get("sign")).split("\\|");
        JSONObject answer = new JSONObject();
        try {
            answer.put("stat", "failed");
            if (parts.length == 2 && "checkmark".equals(query.get("mode"))) {
                mAcked.add(parts[0]);
                answer.put("stat", "success");
            } else if (parts.length == 2) {
                mInquiries.add(parts[0] + "|" + parts[1]);
                String mark = mMarks.get(parts[0]);
                if (mark != null) {
                    answer.put("stat", "success").put("sign", SignUtils.nativeEncode(new String[] {
                            parts[0], "|", mark, "|", isPaid(parts[0]) ? "1" : "0" }));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
