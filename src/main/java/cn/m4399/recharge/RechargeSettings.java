/*
 * A single process-wide instance of mutable settings: the game's name, an after-sales page and the
 * pay server's base address, each starting from a fixed default until a setter replaces it.
 */
package cn.m4399.recharge;

/**
 * The settings that the game gives the SDK.
 */
public class RechargeSettings {
    
    private static final RechargeSettings sSettings = new RechargeSettings();
    
    /**
     * Starts empty rather than null, so getGameName gives null only if a caller sets null.
     */
    private String mGameName = "";
    private String mAfterSalesUrl = "";
    /**
     * Default base address; TestHost replaces it with the local test server's address before any
     * queue is built.
     */
    private String mPayServer = "https://pay.example";
    
    /** The one instance. */
    public static RechargeSettings getSettings() {
        return sSettings;
    }
    
    /** The game's name, shown in the notification's ticker. */
    public String getGameName() {
        return mGameName;
    }
    
    public void setGameName(String gameName) {
        mGameName = gameName;
    }
    
    /** The after-sales page opened from a failure notification; empty for the built-in one. */
    public String getAfterSalesUrl() {
        return mAfterSalesUrl;
    }
    
    public void setAfterSalesUrl(String afterSalesUrl) {
        mAfterSalesUrl = afterSalesUrl;
    }
    
    /** The pay server's scheme, host and port, such as "https://pay.example". */
    public String getPayServer() {
        return mPayServer;
    }
    
    public void setPayServer(String payServer) {
        mPayServer = payServer;
    }
}
