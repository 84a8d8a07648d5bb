package com.solvilio.cmbsdk;

import android.os.Handler;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

/**
 * Delivers connector messages to an Android Handler; the message's what is the type's code and
 * its obj the data.
 */
class AndroidSystemConnectorMessageHandler extends HandlerMessenger<Handler> {

    AndroidSystemConnectorMessageHandler(Handler handler) {
        super(handler);
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type) {
        // The message is handled on the handler's looper thread, not the caller's.
        handler.sendMessage(handler.obtainMessage(type.getCode()));
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType type, Object obj) {
        handler.sendMessage(handler.obtainMessage(type.getCode(), obj));
    }
}
