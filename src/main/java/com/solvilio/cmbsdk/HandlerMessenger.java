/*
 * Holds a handler of any type and leaves to subclasses how a connector message type, with or
 * without a payload, reaches it.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

abstract class HandlerMessenger<H> {
    protected H handler;

    HandlerMessenger(H handler){
        this.handler = handler;
    }
    public abstract void sendMessageToHandler(SystemConnectorMessageType type);
    public abstract void sendMessageToHandler(SystemConnectorMessageType type, Object obj);

}
