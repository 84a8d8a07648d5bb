/*
 * DataManOperationException subtype that passes command and status through, so callers can catch
 * this case alone.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

public class ParameterRejectedException extends DataManOperationException {
    public ParameterRejectedException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
