/*
 * Holds one DMCC message as DmccParser fills it in: ids, type, response mode, status, text payload
 * and binary data. The constructor's -1 ids, Unknown enums, NO_ERROR status and empty payload
 * stand for parts the header did not carry.
 */
package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

class DmccMessage {
    DmccMessage() {
        messageId = -1;
        messageType = MessageType.Unknown;
        responseMode = ResponseMode.Unknown;
        responseId = -1;
        status = DmccResponseStatus.NO_ERROR;
        payload = "";
        binaryStream = new ByteArrayOutputStream();
    }

    int getMessageId() {
        return messageId;
    }

    void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    void setResponseMode(ResponseMode mode) {
        responseMode = mode;
    }

    void setMessageType(MessageType type) {
        messageType = type;
    }

    void setBinaryStream(ByteArrayOutputStream stream) {
        binaryStream = stream;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }

    int getResponseId() {
        return responseId;
    }

    void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    DmccResponseStatus getStatus() {
        return status;
    }

    /**
     * Falls back to INVALID_STATUS_CODE when no constant's value matches; if two constants shared
     * a value, the first one declared would win.
     */
    void setStatusFromCode(int statusCode) {
        status = DmccResponseStatus.INVALID_STATUS_CODE;
        for (DmccResponseStatus st : DmccResponseStatus.values()) {
            if (st.getValue() == statusCode) {
                status = st;
                break;
            }
        }
    }

    String getPayload() {
        return payload;
    }

    ByteArrayOutputStream getBinaryStream() {
        return binaryStream;
    }


    /**
     * Id read after the first header colon; -1 when the header has none.
     */
    private int messageId;
    private MessageType messageType;
    private ResponseMode responseMode;
    private ByteArrayOutputStream binaryStream;

    /**
     * Id read after a second header colon, e.g. 7 in "||::7[0]".
     */
    private int responseId;
    private DmccResponseStatus status;

    private String payload;
}
