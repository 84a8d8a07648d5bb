package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.AsyncResult;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Tracks one sent command until it gets a response, an error, or a timeout; only the first
 * completion counts, and later ones are ignored.
 */
class PendingCommand implements AsyncResult, Runnable {
    /** The command's ID. */
    private int commandId;
    /** The command being executed, used for logging. */
    private String commandName;
    /** The command's payload. */
    private byte[] payload;
    /** The command's timeout. */
    private int timeout;
    /** Whether a response is expected for the command. */
    private boolean expectsResponse;
    /** The callback for the command. */
    private DataManSystem.OnResponseReceivedListener listener;
    /** The DataMan System object associated with the command. */
    private DataManSystem system;

    /** Object used to synchronize the command completion. */
    private final Object lock = new Object();
    /** Time the command started. */
    protected Date startTime;
    /** True if the command has finished, false otherwise. */
    private volatile boolean completed;
    /** Time the command finished executing. */
    private Date completedTime;
    /** Response from the command. */
    private DmccResponse response;
    /** Error from the command, if unsuccessful. */
    private Exception error;

    PendingCommand(
            DataManSystem system,
            int commandId,
            String commandName,
            byte[] payload,
            int timeout,
            boolean expectsResponse,
            DataManSystem.OnResponseReceivedListener listener) {
        this.system = system;
        this.commandId = commandId;
        this.commandName = commandName;
        this.payload = payload;
        this.timeout = timeout;
        this.expectsResponse = expectsResponse;
        this.listener = listener;
        startTime = currentTime();
    }

    private void log(String category, String message) {
        Logger logger = system.getLogger();
        if (logger != null && logger.isEnabled()) {
            logger.log(category, message);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            // The listener is called on the system handler's thread, not on the thread that
            // completed the command.
            system.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DataManSystem.OnResponseReceivedListener listener = PendingCommand.this.listener;
                    if (listener != null) {
                        listener.onResponseReceived(system, response);
                    }
                }
            });
        }
    }

    int getCommandId() {
        return commandId;
    }

    /**
     * Blocks the thread until the command receives a response. If the timeout passes first,
     * a TimeoutException is thrown.
     *
     * @param timeout Wait duration in milliseconds
     * @return The command's response.
     */
    @Override
    public Object get(long timeout) throws InterruptedException, TimeoutException {
        return awaitResponse(timeout);
    }

    /**
     * Blocks the thread until the command receives a response.
     *
     * @return The command's response.
     */
    @Override
    public Object get() throws InterruptedException {
        return waitForResponse();
    }

    public DmccResponse awaitResponse(long timeout) throws InterruptedException, TimeoutException {
        synchronized (lock) {
            if (!completed) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", commandName, commandId, timeout));
                // wait may return early without a completion, so it waits again for the time left;
                // a timeout of 0 waits with no limit.
                long deadline = System.currentTimeMillis() + timeout;
                for (long left = timeout; !completed && (timeout == 0 || left > 0); left = deadline - System.currentTimeMillis()) {
                    lock.wait(timeout == 0 ? 0 : left);
                }
                if (!completed) {
                    log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", commandName, commandId));
                    throw new TimeoutException();
                }
            }
        }
        return response;
    }

    public DmccResponse waitForResponse() throws InterruptedException {
        synchronized (lock) {
            if (!completed) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete.", commandName, commandId));
                // A spurious wakeup returns before completion, so it waits again.
                while (!completed) {
                    lock.wait();
                }
            }
        }
        return response;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    void setResponse(DmccResponse response) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", commandName, commandId));
            completedTime = currentTime();
            this.response = response;
            // The timestamp records the round-trip time in ms since the command was created.
            response.setTimestamp(completedTime.getTime() - startTime.getTime());
            completed = true;
            lock.notifyAll();
            notifyListener();
        }
    }

    void setError(Exception error) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", commandName, commandId));
            completedTime = currentTime();
            this.error = error;
            response = new DmccResponse(error);
            response.setTimestamp(completedTime.getTime() - startTime.getTime());
            completed = true;
            lock.notifyAll();
            notifyListener();
        }
    }

    /**
     * Timer callback for the timeout: it only fails the command if it still sits in the pending
     * map, so it cannot race with a response that already removed it.
     */
    @Override
    public void run() {
        // Performed if the command doesn't receive a response within the timeout.
        if (completed) {
            return;
        }
        // Remove the failed command from the queue. The map's own lock makes this atomic; taking
        // this command's lock as well would deadlock with cleanupConnection, which holds the
        // map's lock while it fails each command.
        if (system.getPendingCommands().remove(commandId) == null) {
            return;
        }
        log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", commandName, commandId));
        setError(new TimeoutException());
    }

    String getCommandName() {
        return commandName;
    }

    byte[] getPayload() {
        return payload;
    }

    int getTimeout() {
        return timeout;
    }

    boolean expectsResponse() {
        return expectsResponse;
    }

    Exception getError() {
        return error;
    }

    protected Date currentTime() { return new Date(); }
}
