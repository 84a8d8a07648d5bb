package com.solvilio.cmbsdk.interfaces;

/**
 * An interface to provide delegate functionality for logging.
 * <p/>
 * An instance of Logger can pass log messages to a user-defined method.
 *
 */
public interface Logger {
    void setEnabled(boolean isEnabled);
    boolean isEnabled();
    void log(String tag, String str, Exception e);
    void log(String tag, String str);
    /**
     * Ids from here tag logTraffic calls, which read count bytes of buffer starting at offset.
     */
    int getNextUniqueSessionId();
    void logTraffic(int sessionId, boolean outgoing, byte[] buffer, int offset, int count);
}
