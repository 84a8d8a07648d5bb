package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

/**
 * A connection that provides access to the low-level
 * operations of the scanning device.
 */
public interface SystemConnector extends Closeable {

    /**
     * Gets the object used internally to log information.
     */
    Logger getLogger();

    /**
     * Sets the object used internally to log information.
     */
    void setLogger(Logger value);

    /**
     * Gets the current state of the connection.
     */
    SystemConnectorState getState();

    /**
     * Sends a message to the connection's event handler.
     *
     * @param messageType System connector message type that specifies the type of the message.
     */
    void sendMessageToHandler(SystemConnectorMessageType messageType);

    /**
     * Sends a message to the connection's event handler.
     *
     * @param messageType System connector message type that specifies the type of the message.
     * @param data Data associated with the message
     */
    void sendMessageToHandler(SystemConnectorMessageType messageType, Object data);

    /**
     * Initializes the transport layer for the connection asynchronously and waits for the
     * connection to be ready to send or receive data.
     *
     * @param userName The user name required for authentication.
     * @param password The password required for authentication.
     * @throws CameraPermissionException if the user lacks the android.permission.CAMERA permission.
     * @throws IOException if an I/O error occurs.
     * @throws LoginFailedException if authentication failed.
     * @throws MXConnectException if the connection failed.
     * @throws NoAccessoryDeviceException if the device is not available.
     *
     */
    void open(String userName, String password) throws CameraPermissionException, LoginFailedException,
            MXConnectException, NoAccessoryDeviceException, IOException;

    /**
     * Initializes the transport layer for the connection asynchronously and waits for the
     * connection to be ready to send or receive data.
     *
     * @param userName The user name required for authentication.
     * @param password The password required for authentication.
     * @param waitTime The length of time to wait until an error is thrown.
     * @throws CameraPermissionException if the user lacks the android.permission.CAMERA permission.
     * @throws IOException if the connection failed to open.
     * @throws LoginFailedException if the user credentials were rejected.
     * @throws MXConnectException if the connection failed.
     * @throws NoAccessoryDeviceException if the device is not available.
     *
     */
    void open(String userName, String password, int waitTime) throws CameraPermissionException,
            LoginFailedException, MXConnectException, NoAccessoryDeviceException, IOException;

    /**
     * Assigns a handler that receives data sent and received by the connection.
     */
    void setConnectionHandler(HandlerMessenger<?> connectionHandler);

    /**
     * Sends a collection of bytes to the connection.
     */
    void writeBytesOnExecutor(byte[] b);

    /**
     * Retrieves a collection of bytes from the connection's input buffer.
     */
    int read(byte[] b, int off, int len);

    /**
     * Retrieves a collection of bytes from the connection's input buffer and waits for the
     * connection to receive the additional bytes.
     */
    int read(byte[] b, int off, int len, int readTimespan);

    /**
     * Gets the last time data was sent or received.
     */
    Date getLastOperationTime();
}
