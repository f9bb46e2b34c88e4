package cn.com.solvitro.library;

/**
 * Reply sent to the page; its fields are the JSON keys.
 */
public class MessageHandler {
    /**
     * Set through setUniqueId, but the JSON key is callbackId because Gson uses field names.
     */
    private String callbackId;
    private Object res;
    private boolean success;
    private boolean running;

    public void setUniqueId(String uniqueId) {
        this.callbackId = uniqueId;
    }

    /**
     * Any object here is written by Gson as nested JSON under the key res.
     */
    public void setRes(Object res) {
        this.res = res;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
