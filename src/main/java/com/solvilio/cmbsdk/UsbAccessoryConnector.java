/*
 * Runs the base connector's transport over an Android USB accessory. waitForReady opens the
 * accessory's file descriptor, wraps it in input and output streams, writes a CRLF probe and then
 * pauses one second. Reads and writes go straight to those streams, and login is a no-op. Closing
 * an open connector first queues a session-close command on the writer executor, then defers to
 * the base close; closeTransport releases the streams and descriptor.
 */
package com.solvilio.cmbsdk;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

class UsbAccessoryConnector extends AbstractSystemConnector {

    private UsbAccessory accessory;
    private UsbManager usbManager;

    private FileInputStream input;
    private FileOutputStream output;
    private ParcelFileDescriptor descriptor;

    @Override
    public void close() throws IOException {
        // Only an Open connector queues the session-close command; in any other state close
        // returns without calling super.close.
        if (state != SystemConnectorState.Open)
        {
            return;
        }

        if (writerExecutor != null && !writerExecutor.isShutdown())
        {
            try {
                // Goes through the writer executor like other writes; if the executor rejects it,
                // the command is skipped and close proceeds.
                writerExecutor.execute(new SessionClosingRunnable());
            } catch (RejectedExecutionException ignore) {}
        }

        super.close();
    }

    private class SessionClosingRunnable implements Runnable
    {
        @Override
        public void run() {
            synchronized (UsbAccessoryConnector.this)
            {
                // Only the run that flips discardWrites from false to true sends the command. If
                // writing it fails, the flag is reset to false.
                if (discardWrites.compareAndSet(false, true)) {
                    byte[] sending = "||;1>SESSION.CLOSE\r\n".getBytes();
                    try {
                        writeBytes(sending, 0, sending.length);
                    } catch (Exception ignored) {
                        discardWrites.set(false);
                        log("SessionClosingRunnable.run", "Failed to write session.close. disconnecting");
                    }
                }
            }
        }
    }

    @Override
    protected void closeTransport() throws IOException {
        // Flush errors are ignored so the streams and descriptor still get closed.
        try {
            if (output != null)
                output.flush();
        } catch (IOException ignored) {
        }

        if (output != null)
            output.close();
        if (input != null)
            input.close();

        if (descriptor != null)
            descriptor.close();
    }

    @Override
    protected boolean login(String userName, String password, int timeoutInMilliseconds) {
        return true;
    }

    @Override
    protected void writeRaw(byte[] b, int off, int len) throws IOException {
        // With no output stream yet, writes are silently dropped.
        if (output != null)
            output.write(b, off, len);
    }

    @Override
    protected int waitForReady(int timeoutInMilliseconds) throws NoAccessoryDeviceException, IOException {
        final long timeStart = System.currentTimeMillis();
        descriptor = usbManager.openAccessory(accessory);

        // openAccessory returns null when the accessory cannot be opened; that becomes an
        // IOException.
        if (descriptor == null) {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory");
            throw new IOException("Failed to open Accessory");
        }
        //Will throw a more detailed exception if there is an error.
        descriptor.checkError();

        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();

        if (!fileDescriptor.valid()) {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory (fd invalid)");
            throw new IOException("Failed to open Accessory");
        }

        input = new FileInputStream(fileDescriptor);
        output = new FileOutputStream(fileDescriptor);

        // send some bytes to get an error for badly configured USB setup

        try {
            output.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // A failed probe becomes NoAccessoryDeviceException that carries the original cause.
            throw new NoAccessoryDeviceException(e.getMessage(), e);
        }

        try {
            // The one-second pause is counted in the returned setup time; an interruption only
            // ends it early.
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {
        }

        final long timeEnd = System.currentTimeMillis();
        return (int) (timeEnd - timeStart);
    }

    @Override
    protected int readBytes(byte[] dst, int offset, int length, int timeoutInMilliseconds) {
        // Blocks on the stream and does not use timeoutInMilliseconds. A missing stream or an
        // IOException yields -1, the same as end-of-stream.
        if (input != null)
            try {
                return input.read(dst, offset, length);
            } catch (IOException e) {
            }

        return -1;
    }
}
