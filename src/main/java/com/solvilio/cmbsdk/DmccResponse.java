package com.solvilio.cmbsdk;

/**
 * One reply of the reader, or the error that ended a command. Unsolicited replies carry the
 * request id -1.
 */
public class DmccResponse {
    private final int requestId;
    private final int responseId;
    private final DmccResponseStatus status;
    private final String payload;
    private final byte[] binaryData;
    private final Exception error;
    /**
     * Not final: it is set after construction, once the round trip is known, and is 0 until then.
     */
    private long timestamp;

    DmccResponse(int requestId, int responseId, DmccResponseStatus status, String payload, byte[] binaryData) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.status = status;
        this.payload = payload;
        this.binaryData = binaryData;
        this.error = null;
    }

    /** A command that ended without a reply (device error, timeout, cancel) has no valid status. */
    DmccResponse(Exception error) {
        // Request id -1 is shared with unsolicited replies; only getError tells the two apart.
        this.requestId = -1;
        this.responseId = -1;
        this.status = DmccResponseStatus.INVALID_STATUS_CODE;
        // An empty payload rather than null, so callers can print it without a check.
        this.payload = "";
        this.binaryData = null;
        this.error = error;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResponseId() {
        return responseId;
    }

    public DmccResponseStatus getStatus() {
        return status;
    }

    public String getPayLoad() {
        return payload;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    /** The exception that ended the command, or null for a reply. */
    public Exception getError() {
        return error;
    }

    /** Round trip of the command in milliseconds. */
    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
