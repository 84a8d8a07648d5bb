/*
 * Sends discovery messages over UDP port 1069 and receives them through a DiscoveryListener
 * sharing the same socket. The constructor binds a multicast socket to 1069 and starts the
 * listener thread at once. send queues each message on a single-thread executor, so packets leave
 * in call order and off the caller's thread. stop tears down the listener, the socket and the
 * executor, after which the executor rejects further sends.
 */
package com.solvilio.cmbsdk.discovery2;

import android.os.Build;

import com.solvilio.cmbsdk.discovery.attribute.ShortValue;
import com.solvilio.cmbsdk.discovery.message.Message;
import com.solvilio.cmbsdk.discovery.message.RequestMessage;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveryClient {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MulticastSocket socket;
    private Logger logger;
    private DiscoveryListener listener;

    private class SendPacketTask implements Runnable {

        private Message packet;
        private InetAddress address;

        public SendPacketTask(Message packet, InetAddress targetAddress) {
            this.packet = packet;
            this.address = targetAddress;
        }

        private boolean isBroadcastAddress(InetAddress address) {
            for (byte b : address.getAddress()) {
                if (b == (byte)0xFF) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public void run() {
            try {
                byte[] buffer = packet.toBytes();
                // Below API level N the broadcast flag is set per packet from the destination;
                // from N up the socket's current setting is left as it is.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    socket.setBroadcast(isBroadcastAddress(address));
                }
                // The destination port is the same fixed 1069 the socket is bound to locally.
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, new InetSocketAddress(address, 1069));
                socket.send(datagramPacket);
            } catch (Exception e) {
                if (logger != null) {
                    logger.log("SendPacketTask.run()", "Error sending datagram packet", e);
                }
            }
        }
    }

    /**
     * The listener starts before any logger can be set, so failures in its first moments go
     * unlogged.
     */
    public DiscoveryClient(DiscoveryListener.PacketListener listener) throws IOException {
        socket = createSocket();
        this.listener = new DiscoveryListener(socket);
        this.listener.start(listener);
    }

    private MulticastSocket createSocket() throws IOException {
        return new MulticastSocket(1069);
    }

    /**
     * Closing the socket after stopping the listener is what ends its blocked receive, through a
     * SocketException.
     */
    public void stop() {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        executor.shutdown();
    }

    public void send(Message packet, InetAddress targetAddress) {
        executor.execute(new SendPacketTask(packet, targetAddress));
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        if (listener != null) {
            listener.setLogger(logger);
        }
    }

    /**
     * A null address sends nothing, and port 0 leaves out the ShortValue attribute.
     */
    public void sendRequest(InetAddress address, int port) {
        if (address != null) {
            RequestMessage request = new RequestMessage();
            if (port != 0) {
                request.getAttributes().add(new ShortValue(port));
            }
            send(request, address);
        }
    }
}
