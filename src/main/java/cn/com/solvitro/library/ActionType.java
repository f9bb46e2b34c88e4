package cn.com.solvitro.library;

/**
 * The kinds of call a web page makes through the "Native" bridge.
 */
public enum ActionType {
    /**
     * Each constant matches one JavaScriptInterface method, named after the call the page made.
     */
    NATIVE_METHOD,
    DEVICE_OPENWEB,
    DEVICE_GETDATA,
    DEVICE_SAVEDATA,
    DEVICE_REMOVEDATA,
}
