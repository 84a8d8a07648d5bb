/*
 * Base for exceptions tied to a failed command: keeps the command text and the response status,
 * and builds its message by appending the status to "Response status: ".
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class DataManOperationException extends DataManException {
    protected String command;
    protected DmccResponseStatus status;

    public DataManOperationException(String command, DmccResponseStatus status) {
        super("Response status: " + status);
        this.command = command;
        this.status =  status;
    }

    public String getCommand() {
        return command;
    }

    public DmccResponseStatus getStatus() {
        return status;
    }
}
