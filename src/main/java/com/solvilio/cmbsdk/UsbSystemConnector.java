/*
 * Talks to a USB CDC device through Android's USB host API, serving as the USB transport behind
 * the shared connector base. waitForReady must run first. It locates the communication and data
 * interfaces, opens and claims the device, clears any halt on both bulk endpoints, and sends a
 * class request. readBytes and writeRaw then move data over the endpoints it stored in fields, and
 * closeTransport undoes the setup under the inherited lock.
 */
package com.solvilio.cmbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

class UsbSystemConnector extends AbstractSystemConnector {

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    /**
     * Index of the last communication-class interface seen in the scan; the class requests at
     * setup and close are addressed to it.
     */
    private int interfaceNumber;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Scans every interface, keeping the last communication-class index and, for each CDC data
     * interface, its in and out endpoints; returns true only when both endpoints are set.
     */
    private boolean findEndpoints() {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                interfaceNumber = i;
            }
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                usbInterface = usbDevice.getInterface(i);

                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    int direction = usbInterface.getEndpoint(j).getDirection();
                    switch (direction) {
                        case UsbConstants.USB_DIR_IN:
                            inEndpoint = usbInterface.getEndpoint(j);
                            break;
                        case UsbConstants.USB_DIR_OUT:
                            outEndpoint = usbInterface.getEndpoint(j);
                            break;
                    }
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected int waitForReady(int timeoutInMilliseconds) throws IOException {
        byte[] buffer;

        if (!findEndpoints()) {
            log("MXUsbDeviceConnection.connect", "Endpoints not found.");
            throw new IOException("Endpoints not found.");
        }

        // openDevice gives null when the app lacks permission for the device, which is reported as
        // a SecurityException rather than an IOException.
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new SecurityException("Permission denied for the device.");
        }

        if (!connection.claimInterface(usbInterface, true)) {
            log("MXUsbDeviceConnection.connect", "Interface could not be claimed.");
            throw new IOException("Interface could not be claimed.");
        }

        Date connectionStartTime = new Date();
        // Each step gets the budget left from the caller's timeout, e.g. 1000 ms with 300 ms
        // already spent gives 700; a timeout of 0 stays 0, which Android treats as no limit.
        int timeout = 0;
        buffer = new byte[2];
        // Read the endpoint status and clear the halt feature if it is set
        timeout = (timeoutInMilliseconds == 0) ? 0 : timeoutInMilliseconds - (int) (new Date().getTime() - connectionStartTime.getTime());
        // Standard GET_STATUS to the out endpoint; bit 0 of the reply is the halt flag, and when
        // it is set a CLEAR_FEATURE for endpoint halt follows. A failed status read skips the
        // clear instead of failing the setup.
        if (connection.controlTransfer(UsbConstants.USB_DIR_IN | 2, 0, 0, outEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_OUT, buffer, 2, timeout) >= 0 && (buffer[0] & 1) == 1) {
            timeout = (timeoutInMilliseconds == 0) ? 0 : timeoutInMilliseconds - (int) (new Date().getTime() - connectionStartTime.getTime());
            if (connection.controlTransfer(UsbConstants.USB_DIR_OUT | 2, 1, 0, outEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_OUT, null, 0, timeout) < 0) {
                log("MXUsbDeviceConnection.connect", "Output endpoint settings could not be executed.");
                throw new IOException("Output endpoint settings could not be executed.");
            }
        }

        timeout = (timeoutInMilliseconds == 0) ? 0 : timeoutInMilliseconds - (int) (new Date().getTime() - connectionStartTime.getTime());
        // Same status check and halt clear, for the in endpoint.
        if (connection.controlTransfer(UsbConstants.USB_DIR_IN | 2, 0, 0, inEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_IN, buffer, 2, timeout) >= 0 && (buffer[0] & 1) == 1) {
            timeout = (timeoutInMilliseconds == 0) ? 0 : timeoutInMilliseconds - (int) (new Date().getTime() - connectionStartTime.getTime());
            if (connection.controlTransfer(UsbConstants.USB_DIR_OUT | 2, 1, 0, inEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_IN, null, 0, timeout) < 0) {
                log("MXUsbDeviceConnection.connect", "Input endpoint settings could not be executed.");
                throw new IOException("Input endpoint settings could not be executed.");
            }
        }

        // Class request 34 on the communication interface, value 1
        timeout = (timeoutInMilliseconds == 0) ? 0 : timeoutInMilliseconds - (int) (new Date().getTime() - connectionStartTime.getTime());
        if (connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 1, 34, 1, interfaceNumber, null, 0, timeout) < 0) {
            log("MXUsbDeviceConnection.connect", "Interface settings could not be executed.");
            throw new IOException("Interface settings could not be executed.");
        }

        // Returns how many milliseconds the whole setup took.
        return (int) (new Date().getTime() - connectionStartTime.getTime());
    }

    /**
     * Receives into a temporary array, then copies receivedCount bytes into buffer starting at
     * bufferOffset; a negative result from bulkTransfer skips the copy and is returned unchanged.
     */
    @Override
    protected int readBytes(byte[] buffer, int bufferOffset, int bufferCount, int timeoutInMilliseconds) {
        byte[] readBuffer = new byte[bufferCount];
        int receivedCount = connection.bulkTransfer(inEndpoint, readBuffer, bufferCount, timeoutInMilliseconds);
        for (int i = 0; i < receivedCount; i++) {
            buffer[bufferOffset + i] = readBuffer[i];
        }
        return receivedCount;
    }

    /**
     * Accepts any credentials without sending anything to the device.
     */
    @Override
    protected boolean login(String userName, String password, int timeoutInMilliseconds) {
        return true;
    }

    /**
     * Copies the slice so the transfer starts at index 0, e.g. offset 4 and length 10 send
     * buffer[4..13]; the send waits up to 5000 ms, and only a negative result raises an
     * IOException.
     */
    @Override
    protected void writeRaw(byte[] buffer, int bufferOffset, int sendingLength) throws IOException {
        byte[] writeBuffer = Arrays.copyOfRange(buffer, bufferOffset, bufferOffset + sendingLength);
        int sentBytes = connection.bulkTransfer(outEndpoint, writeBuffer, sendingLength, 5000);
        if (sentBytes < 0) {
            throw new IOException("USB transfer has failed");
        }
    }

    /**
     * Under the inherited lock, sends the same class request with value 0 and ignores its result,
     * then releases the interface and closes the connection; nothing happens when no connection
     * was opened.
     */
    @Override
    protected void closeTransport() {
        synchronized (lock) {
            if (connection != null) {
                connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 1, 34, 0, interfaceNumber, null, 0, 5000);
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        }
    }
}
