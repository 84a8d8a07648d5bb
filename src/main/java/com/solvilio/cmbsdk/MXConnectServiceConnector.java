/*
 * Connects to a separate MXConnect service over Android Messenger IPC and turns its messages into
 * the byte-stream transport the base connector expects. waitForReady starts and binds the service;
 * the ServiceConnection callback then registers a reply Messenger. The service answers with a
 * success or failure message, which wakes the waiting thread through connectLock. Incoming data
 * messages are appended to an in-memory buffer and wake readBytes through readLock, and outgoing
 * bytes travel as data messages. terminate sets readOffset to -1, the end-of-stream mark that
 * makes reads return -1 until the next waitForReady resets it.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.cmbsdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

@SuppressWarnings("deprecation")
class MXConnectServiceConnector extends AbstractSystemConnector {
    /**
     * Guards the connect handoff: waitForReady waits on it, and the handler's success and failure
     * messages and terminate notify it.
     */
    private final Object connectLock = new Object();
    /**
     * readBytes waits on this; incoming data messages and terminate notify it.
     */
    private final Object readLock = new Object();

    private Context context;
    private Messenger serviceMessenger;

    private Messenger replyMessenger;
    private boolean bound = false;
    /**
     * Volatile because it is read outside locks by waitForReady and closeTransport while the
     * handler thread writes it.
     */
    private volatile boolean connected = false;
    /**
     * Sent with the disconnect request in closeTransport; what it changes is up to the service.
     */
    private boolean fullDisconnect = false;

    /**
     * Received bytes collect here until read, guarded by the buffer's own monitor. 64 KiB is only
     * the initial capacity, and the buffer grows as data arrives.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
    /**
     * Index of the next unread byte in buffer, or -1 after terminate. It goes back to 0 when the
     * buffer is drained or waitForReady starts.
     */
    private int readOffset = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Binding alone does not set connected; that waits for the service's reply to the
            // registration sent below.
            bound = true;

            serviceMessenger = new Messenger(service);
            // The reply handler is created on this callback's thread, the main thread for
            // ServiceConnection callbacks, so incoming messages are handled there.
            replyMessenger = new Messenger(new IncomingMessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away: drop its messenger and let terminate wake any waiter or
            // reader and end reads.
            serviceMessenger = null;
            bound = false;
            terminate();
        }
    };

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    /**
     * Needs serviceMessenger, so it works only after onServiceConnected; a null messenger throws
     * NullPointerException, which is not caught here. RemoteException is logged and rethrown.
     */
    private void sendMessage(int what, Bundle bundle) throws RemoteException {
        Message msg = Message.obtain(null, what);

        if (bundle != null)
            msg.setData(bundle);

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException re) {
            log("sendMessageToServer", "Failed to send message to remote " + re.getMessage());
            throw re;
        }

    }

    private void registerEventReceiver() {
        // Registration carries the app package name and the reply Messenger so the service can
        // send events back. A failed send is only logged, which leaves waitForReady to time out.
        Message msg = Message.obtain(null, 100, 0, 0);
        msg.replyTo = replyMessenger;
        Bundle bundle = new Bundle();

        String packageName = context.getApplicationContext().getPackageName();
        bundle.putString("package_name", packageName);
        msg.setData(bundle);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Copies up to len bytes from readOffset out of a fresh toByteArray snapshot; the caller holds
     * buffer's monitor and readOffset must be at least 0. Example: with 10 bytes buffered,
     * readOffset 6 and len 8, readLen becomes 4, readOffset reaches 10, the buffer resets and 4 is
     * returned. An empty buffer returns 0.
     */
    private int readBufferedData(final byte[] b, final int off, final int len) {
        byte[] bufData = buffer.toByteArray();
        int readLen = len;
        if (readOffset + readLen > bufData.length)
            readLen = bufData.length - readOffset;
        System.arraycopy(bufData, readOffset, b, off, readLen);
        readOffset += readLen;
        if (readOffset >= bufData.length) {
            // All buffered bytes have been consumed, start the buffer over
            buffer.reset();
            readOffset = 0;
        }

        return readLen;
    }

    /**
     * Sets -1 under the buffer lock so readers see end-of-stream, then notifies one waiter on each
     * lock. A blocked readBytes then returns -1, and a waiting waitForReady wakes, sees connected
     * false and fails.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;

        synchronized (buffer) {
            readOffset = -1;
        }

        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Exceptions from unbindService, such as when no binding is registered, are swallowed so
     * teardown continues.
     */
    private void unbindService() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {}
            log("unbindService", "Service unbound");
        }
        bound = false;
    }

    @Override
    protected void closeTransport() throws MXConnectException {
        // Acts only while bound. Sends the disconnect request with the package name and
        // fullDisconnect. Whether or not the send works, finally unbinds if still connected and
        // runs terminate; a send failure then surfaces as MXConnectException.
        if (bound) {
            log("MXConnectServiceConnector.disconnectImpl", "");
            Message msg = Message.obtain(null, 101, 0, 0);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            String packageName = context.getApplicationContext().getPackageName();
            bundle.putString("package_name", packageName);
            bundle.putBoolean("full_disconnect", fullDisconnect);
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                throw new MXConnectException(e.getMessage());
            } finally {
                if (connected)
                    unbindService();
                terminate();
            }
        }
    }

    @Override
    protected int waitForReady(int timeoutInMilliseconds) throws MXConnectException {
        final long start = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeoutInMilliseconds);

        // A timeout of 0 means 15000 ms here, not an unbounded wait.
        int timeout = timeoutInMilliseconds == 0 ? 15 * 1000 : timeoutInMilliseconds;

        // Clears data left from a previous session; this also lifts the -1 end-of-stream mark set
        // by terminate.
        synchronized (buffer) {
            readOffset = 0;
            buffer.reset();
        }
        ComponentName componentName = new ComponentName(MXHelper.getMXConnectApplicationId(context), "com.solvilio.mxconnect.service.MXConnectService");

        Intent intent = new Intent();
        intent.setComponent(componentName);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A null ComponentName means the service could not be found, so connecting fails
                // before binding. API 26 and above use startForegroundService.
                if (context.startForegroundService(intent) == null) {
                    throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
                }
            } else {
                if (context.startService(intent) == null) {
                    throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
                }
            }

            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl", "Service bound");

            // Checked under the lock, so a success reply handled before the wait is not missed. A
            // timeout or failure wake-up falls through to the check below.
            synchronized (connectLock) {
                if (!connected) {
                    connectLock.wait(timeout);
                }
            }

            if (!connected) {
                log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }
        } catch (InterruptedException e) {
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw new MXConnectException("Interrupted: " + e.getMessage());
        } catch (MXConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Every failing path, timeout included, unbinds so no binding is left behind.
            if (!connected)
                unbindService();
        }
        // The elapsed setup time in milliseconds is the return value.
        final long connectDurationInMs = System.currentTimeMillis() - start;
        return (int)connectDurationInMs;
    }

    @Override
    protected int readBytes(byte[] dst, int offset, int length, int timeoutInMilliseconds) {
        // A zero-length request returns at once without touching the buffer.
        if (length == 0)
            return 0;

        log("MXConnectServiceConnector.readImpl", "timeout=" + timeoutInMilliseconds);
        try {
            while (true) {
                // The read lock is held from the check to the wait, so data that arrives in
                // between is notified only once the reader waits.
                synchronized (readLock) {
                    synchronized (buffer) {
                        if (readOffset == -1) {
                            // End-of-stream after terminate.
                            return -1;
                        }
                        final int readLen = readBufferedData(dst, offset, length);
                        if (readLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }

                    // Waits up to the timeout, or until notified when the timeout is 0. After a
                    // timeout the loop simply tries again, so only new data, terminate or
                    // interruption ends this method; it never returns 0 here.
                    readLock.wait(timeoutInMilliseconds);
                }
            }
        } catch (InterruptedException e) {
            // Interruption is reported as end-of-stream.
            return -1;
        }
    }

    @Override
    protected boolean login(String userName, String password, int timeoutInMilliseconds) {
        // No credentials are exchanged on this transport, so login always succeeds.
        return true;
    }

    @Override
    protected void writeRaw(final byte[] b, final int off, final int len) throws IOException, InterruptedException {
        Bundle dataBundle = new Bundle();
        // Copies only when the slice is not the whole array. For example, off 0 with len equal to
        // b.length sends b itself.
        dataBundle.putByteArray("data", (off > 0 || len + off < b.length) ? Arrays.copyOfRange( b, off, len + off) : b);

        try {
            sendMessage(102, dataBundle);
        }
        catch (Exception e)
        {
            // Any send failure, including sending before the service has connected, becomes an
            // IOException.
            throw new IOException("Failed to send IPC message");
        }

        // Pauses 1 ms after each message, so consecutive writes are spaced at least that far
        // apart.
        Thread.sleep(1);
    }

    /**
     * Best effort: any failure, including sending before connection, is ignored.
     */
    protected void sendBatteryLevel(int level) {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("battery_percentage", level);

        try {
            sendMessage(103, dataBundle);
        } catch (Exception e) {  }
    }

    /**
     * Holds the connector weakly so pending messages do not keep it alive; messages that arrive
     * after it is collected are dropped.
     */
    private static class IncomingMessageHandler extends Handler{

        private WeakReference<MXConnectServiceConnector> connectorRef;

        public IncomingMessageHandler(MXConnectServiceConnector connector) { connectorRef = new WeakReference<>(connector); }
        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector ctrl = connectorRef.get();
            if (ctrl != null) {
                switch (msg.what) {
                    // Success: set connected under connectLock and wake waitForReady.
                    case 1001: {
                        synchronized (ctrl.connectLock) {
                            ctrl.connected = true;
                            ctrl.connectLock.notify();
                        }
                        break;
                    }
                    // Failure: wake waitForReady early, and it then throws because connected is
                    // false.
                    case 1005: {
                        ctrl.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                        synchronized (ctrl.connectLock) {
                            ctrl.connected = false;
                            ctrl.connectLock.notify();
                        }
                        break;
                    }
                    // Appends the received bytes under the buffer lock, then notifies readLock so
                    // a waiting readBytes tries again. A missing byte array makes write throw,
                    // which is caught and logged.
                    case 102: {
                        byte[] b = msg.getData().getByteArray("data");

                        synchronized (ctrl.buffer) {
                            try {
                                ctrl.buffer.write(b);
                            } catch (Exception e) {
                                ctrl.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                            }
                        }

                        if (b != null)
                            ctrl.log("MXConnectServiceConnector.handleMessage", "Read data len: " + b.length);

                        synchronized (ctrl.readLock) {
                            ctrl.readLock.notify();
                        }
                        break;
                    }
                    // Disconnect from the service side: unbind and end the stream, so reads return
                    // -1.
                    case 1002: {
                        ctrl.log("MXConnectServiceConnector.handleMessage", "disconnected");
                        ctrl.unbindService();
                        ctrl.terminate();
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
