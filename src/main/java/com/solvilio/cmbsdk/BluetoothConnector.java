/*
 * Connects to a Bluetooth device over an RFCOMM serial socket and serves its streams as the
 * transport for the base connector. waitForReady builds the socket, starts a timer that closes it
 * at the deadline, and retries connect until it succeeds or time runs out, then takes the socket's
 * streams. readBytes and writeRaw use those streams only once they are set. closeTransport and the
 * connect loop take the same inherited lock, so closing waits for a connect attempt in progress.
 */
package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class BluetoothConnector extends AbstractSystemConnector {

    /**
     * Standard Serial Port Profile service UUID, so the socket reaches the device's serial
     * channel.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;

    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set only while a connect is being timed; cancelTimer clears it, and the connect loop stops
     * as soon as it sees null.
     */
    private Timer timer;

    public BluetoothConnector(BluetoothDevice device) {
        this.device = device;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected int waitForReady(int timeout) throws IOException {
        long start = System.currentTimeMillis();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A running discovery scan is stopped first, since it competes with an RFCOMM connect for
        // the radio.
        adapter.cancelDiscovery();
        socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
        timer = new Timer();
        // Closes the socket once the wait time has passed, aborting a pending connect
        timer.schedule(new SocketCloser(socket), timeout);
        // Failed connects are retried until the timeout passes; each attempt holds the lock, so
        // closeTransport cannot close the socket partway through an attempt.
        while (System.currentTimeMillis() - start < timeout) {
            synchronized (lock) {
                if (timer == null) {
                    break;
                }
                try {
                    socket.connect();
                    break;
                } catch (IOException ignored) {}
            }
        }
        // Cancelled once the loop ends, so the timer cannot later close a socket that did connect.
        cancelTimer();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // Returns the elapsed milliseconds; for example, a connect that succeeds 350 ms after
        // start returns 350.
        return (int) (System.currentTimeMillis() - start);
    }

    @Override
    protected int readBytes(byte[] buf, int offset, int length, int timeout) {
        // The read blocks until data arrives. A missing stream and a failed read both report -1,
        // the same value as end of stream.
        if (inputStream != null) {
            try {
                return inputStream.read(buf, offset, length);
            } catch (IOException ignored) { }
        }
        return -1;
    }

    @Override
    protected void closeTransport() throws IOException {
        synchronized (lock) {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (IOException ignored) { }
            // A stream that fails to close still leaves the socket closed and the timer cancelled.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (socket != null) {
                    socket.close();
                }
                cancelTimer();
            }
        }
    }

    @Override
    protected void writeRaw(byte[] buf, int offset, int length) throws IOException {
        if (outputStream != null) {
            outputStream.write(buf, offset, length);
        }
    }

    @Override
    public SystemConnectorState getState() {
        // Before waitForReady creates a socket, or once the socket is no longer connected, the
        // state is Closed whatever the base class holds.
        if (socket == null || !socket.isConnected()) {
            return SystemConnectorState.Closed;
        }
        return super.getState();
    }

    /**
     * The weak reference lets the socket be collected if nothing else holds it before the timer
     * fires; closing the socket makes a blocked connect throw.
     */
    private static class SocketCloser extends TimerTask {
        private final WeakReference<BluetoothSocket> socketRef;

        SocketCloser(BluetoothSocket socket) {
            this.socketRef = new WeakReference<>(socket);
        }

        @Override
        public void run() {
            BluetoothSocket socket = socketRef.get();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }
    }
}
