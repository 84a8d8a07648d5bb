/*
 * Carries the connector's bytes over a TCP socket: waitForReady opens the socket and its two
 * streams, readBytes and writeRaw move bytes through them, and closeTransport releases all three.
 * readBytes and writeRaw rely on the streams that waitForReady sets, so it must run first. Port 23
 * is used when no port is given.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class EthernetConnector extends AbstractSystemConnector {
    private int port;
    private InetAddress address;
    private Socket socket;
    private OutputStream output;
    private InputStream input;

    EthernetConnector(InetAddress address) {
        this(address, 23);
    }

    EthernetConnector(InetAddress address, int port){
        this.address = address;
        this.port = port;
    }

    @Override
    protected int waitForReady(int timeout) throws IOException{
        // Returns the connect time in milliseconds; connect throws on timeout or failure instead
        // of returning.
        long start = System.currentTimeMillis();
        socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), timeout);

        input = socket.getInputStream();
        output = socket.getOutputStream();

        long end = System.currentTimeMillis();
        long connectionTime = end - start;

        log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", address.toString(), port));
        return (int)connectionTime;
    }

    @Override
    protected int readBytes(byte[] readBuffer, int offset, int size, int timeout) {
        log("EthernetConnector.readImpl", "Reading with timeout" + String.valueOf(timeout) + "...");

        try {
            // The timeout covers only this read; the finally block restores 0, meaning no timeout,
            // for later reads.
            socket.setSoTimeout(timeout);
            return input.read(readBuffer, offset, size);
        }
        catch (InterruptedIOException iioException) {
            // A timeout on an open connector returns 0, meaning no data yet; once the state is
            // Closed it returns -1, as for an ended stream.
            if (state != SystemConnectorState.Closed) {
                log("EthernetConnector.readImpl", "Operation timed out.");
                return 0;
            }
            else{
                return -1;
            }
        }
        catch (Exception e) {
            // Any other failure returns -1; the log is skipped when closing the connector caused
            // it.
            if(state != SystemConnectorState.Closed){
                log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
            }
            return -1;
        }
        finally {
            try {
                socket.setSoTimeout(0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void closeTransport() throws IOException{
        // Each field is set to null after closing, so a repeated call skips it.
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    protected void writeRaw(byte[] writeBuffer, int offset, int size) throws IOException{
        output.write(writeBuffer, offset, size);
    }
}
