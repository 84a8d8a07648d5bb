package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every connector: opens the transport and logs in, writes DMCC commands on a writer
 * thread, and hands every chunk read to the connection handler as a READ message, then
 * DISCONNECTED when the transport ends by itself. Subclasses supply the transport.
 */
abstract class AbstractSystemConnector implements SystemConnector {

    /** Told once a command has been written, or has failed to be written. */
    interface CommandListener {
        void onCommandInfoHandled(PendingCommand command);
    }

    /**
     * Daemon threads, so the writer and the read loop never keep the process alive.
     */
    private static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SystemConnector");
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Volatile because the read loop polls it on its own thread while open and close set it on the
     * caller's.
     */
    protected volatile SystemConnectorState state = SystemConnectorState.Closed;
    protected final Object lock = new Object();
    protected ExecutorService writerExecutor;
    /** Once set, queued writes are dropped (the session is being closed). */
    protected final AtomicBoolean discardWrites = new AtomicBoolean(false);

    private Logger logger;
    private HandlerMessenger<?> connectionHandler;
    private volatile Date lastOperationTime = new Date();

    /** Opens the transport; returns the milliseconds it took. */
    protected abstract int waitForReady(int timeout) throws IOException, CameraPermissionException,
            MXConnectException, NoAccessoryDeviceException;

    /** Reads up to size bytes; 0 when nothing came within timeout, -1 when the transport ended. */
    protected abstract int readBytes(byte[] buffer, int offset, int size, int timeout);

    protected abstract void writeRaw(byte[] buffer, int offset, int size) throws IOException, InterruptedException;

    protected abstract void closeTransport() throws IOException, MXConnectException;

    /**
     * Sends the user name and password as two lines and reads one line back; the reader answers
     * "Login succeeded" when it accepts them. Transports that need no login override this.
     */
    protected boolean login(String userName, String password, int timeout) throws IOException, InterruptedException {
        // For example, user "admin" with password "pw" sends the 11 bytes "admin\r\npw\r\n".
        byte[] request = (userName + "\r\n" + password + "\r\n").getBytes(StandardCharsets.US_ASCII);
        writeBytes(request, 0, request.length);
        StringBuilder reply = new StringBuilder();
        byte[] one = new byte[1];
        long deadline = System.currentTimeMillis() + timeout;
        while (reply.indexOf("\r\n") < 0) {
            long left = deadline - System.currentTimeMillis();
            // A timeout of 0 means no deadline, and each read then waits with 0.
            if (timeout > 0 && left <= 0) {
                return false;
            }
            // Byte by byte, so nothing after the reply line is taken from the transport.
            int n = readBytes(one, 0, 1, timeout > 0 ? (int) left : 0);
            // If the transport ends before a whole line has arrived, the login fails.
            if (n < 0) {
                return false;
            }
            if (n > 0) {
                reply.append((char) one[0]);
            }
        }
        log("AbstractSystemConnector.login", reply.toString().trim());
        // Only the prefix is compared; the reply still ends in "\r\n".
        return reply.toString().startsWith("Login succeeded");
    }

    void log(String tag, String text) {
        Logger logger = this.logger;
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, text);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger value) {
        logger = value;
    }

    @Override
    public SystemConnectorState getState() {
        return state;
    }

    @Override
    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    @Override
    public void setConnectionHandler(HandlerMessenger<?> connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType) {
        HandlerMessenger<?> handler = connectionHandler;
        if (handler != null) {
            handler.sendMessageToHandler(messageType);
        }
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType, Object data) {
        HandlerMessenger<?> handler = connectionHandler;
        if (handler != null) {
            handler.sendMessageToHandler(messageType, data);
        }
    }

    @Override
    public void open(String userName, String password) throws CameraPermissionException, LoginFailedException,
            MXConnectException, NoAccessoryDeviceException, IOException {
        open(userName, password, DataManSystem.DEFAULT_DMCC_TIMEOUT);
    }

    /**
     * Opens the transport and logs in within waitTime (0: no limit), then starts the writer and
     * the read loop. On any failure the transport is closed again and the state is Closed.
     */
    @Override
    public void open(String userName, String password, int waitTime) throws CameraPermissionException,
            LoginFailedException, MXConnectException, NoAccessoryDeviceException, IOException {
        state = SystemConnectorState.Opening;
        discardWrites.set(false);
        try {
            int elapsed = waitForReady(waitTime);
            // Login gets what is left of waitTime, at least 1 so that a slow open does not turn
            // into 0 (no limit). With waitTime 3000 and an open that took 3200 ms, login gets 1
            // ms.
            if (!login(userName, password, waitTime == 0 ? 0 : Math.max(1, waitTime - elapsed))) {
                throw new LoginFailedException();
            }
        } catch (InterruptedException e) {
            closeQuietly();
            // Wrapped because open does not declare InterruptedException.
            throw new IOException(e);
        } catch (IOException | CameraPermissionException | LoginFailedException | MXConnectException
                | NoAccessoryDeviceException | RuntimeException e) {
            closeQuietly();
            throw e;
        }
        lastOperationTime = new Date();
        writerExecutor = Executors.newSingleThreadExecutor(DAEMON_THREADS);
        // Must be Open before the reader thread starts, or readLoop exits at once.
        state = SystemConnectorState.Open;
        Thread reader = DAEMON_THREADS.newThread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        });
        reader.start();
        // The read loop is already running, so a READ message can reach the handler before
        // CONNECTED.
        sendMessageToHandler(SystemConnectorMessageType.CONNECTED);
    }

    private void readLoop() {
        byte[] buffer = new byte[DataManSystem.WRITE_CHUNK_SIZE];
        while (state == SystemConnectorState.Open) {
            // The 100 ms timeout makes the loop recheck the state at least that often after close.
            int count = readBytes(buffer, 0, buffer.length, 100);
            if (count < 0) {
                break;
            }
            if (count > 0) {
                lastOperationTime = new Date();
                // Copied because the buffer is reused by the next read.
                sendMessageToHandler(SystemConnectorMessageType.READ, Arrays.copyOf(buffer, count));
            }
        }
        // Only a transport that ended by itself is reported; close() is the caller's own doing.
        if (state == SystemConnectorState.Open) {
            log("AbstractSystemConnector.readLoop", "Transport ended");
            closeQuietly();
            sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Lets the writer finish what is queued (up to a second), then closes the transport.
     */
    @Override
    public void close() throws IOException {
        // Setting Closing first lets the read loop stop without reporting DISCONNECTED.
        state = SystemConnectorState.Closing;
        try {
            ExecutorService writer = writerExecutor;
            if (writer != null) {
                writer.shutdown();
                // Waits at most one second. The transport is closed even if writes are still
                // queued.
                writer.awaitTermination(1000, TimeUnit.MILLISECONDS);
            }
            closeTransport();
        } catch (InterruptedException | MXConnectException e) {
            throw new IOException(e);
        } finally {
            // Closed even when closing the transport throws.
            state = SystemConnectorState.Closed;
        }
    }

    /** Writes straight to the transport on the caller's thread. */
    synchronized void writeBytes(byte[] buffer, int offset, int size) throws IOException, InterruptedException {
        writeRaw(buffer, offset, size);
        lastOperationTime = new Date();
    }

    @Override
    public void writeBytesOnExecutor(final byte[] b) {
        writerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is queued, so writes queued before the
                // flag was set are dropped too.
                if (!discardWrites.get()) {
                    try {
                        writeBytes(b, 0, b.length);
                    } catch (Exception e) {
                        log("AbstractSystemConnector.writeBytesOnExecutor", "Write failed: " + e);
                    }
                }
            }
        });
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return read(b, off, len, 0);
    }

    @Override
    public int read(byte[] b, int off, int len, int readTimespan) {
        return readBytes(b, off, len, readTimespan);
    }

    /**
     * Frames the command as "||:id[extra header]>command\r\n" and, on the writer thread (or at once
     * when queueCommands is false), tells the listener, so that it tracks the command before a reply
     * can come, then writes it and its binary payload. A failed write ends the command with that
     * error.
     */
    void enqueueCommand(final PendingCommand command, String extraHeaderData, Charset charset, boolean queueCommands,
                        final CommandListener listener) {
        // For example, id 7 with no extra header and "GET DEVICE.TYPE" gives "||:7>GET
        // DEVICE.TYPE\r\n".
        final byte[] text = ("||:" + command.getCommandId() + (extraHeaderData != null ? extraHeaderData : "") + ">"
                + command.getCommandName() + "\r\n").getBytes(charset);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The listener hears of the command before it is written, so the command is
                    // tracked before any reply can arrive.
                    listener.onCommandInfoHandled(command);
                }
                try {
                    if (!discardWrites.get()) {
                        writeBytes(text, 0, text.length);
                        byte[] payload = command.getPayload();
                        if (payload != null) {
                            writeBytes(payload, 0, payload.length);
                        }
                    }
                } catch (Exception e) {
                    log("AbstractSystemConnector.enqueueCommand", "Write failed: " + e);
                    // On this path the listener has already been told; the error is set
                    // afterwards.
                    command.setError(e);
                }
            }
        };
        ExecutorService writer = writerExecutor;
        // With no writer yet, or with queueCommands false, the task runs on the caller's thread.
        if (queueCommands && writer != null) {
            try {
                writer.execute(task);
                return;
            } catch (Exception e) {
                // A rejected task is never written. The error is set before the listener is told,
                // unlike on the queued path.
                command.setError(e);
                if (listener != null) {
                    listener.onCommandInfoHandled(command);
                }
                return;
            }
        }
        task.run();
    }
}
