/*
 * Receives discovery datagrams on a shared multicast socket in a background thread, parses them
 * with Message.parse and passes valid ones to a PacketListener with the sender's address. start
 * submits one ListenerTask to a new single-thread executor. stop shuts the executor and drops the
 * callback, but shutdown does not interrupt the blocked receive: the loop ends only when the
 * socket owner closes the socket or receive fails. Logger and callback are plain fields read by
 * the background thread.
 */
package com.solvilio.cmbsdk.discovery2;

import com.solvilio.cmbsdk.discovery.message.Message;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveryListener {

    private ExecutorService executor;
    private PacketListener listener;
    private InetAddress localAddress;
    private Logger logger;
    private MulticastSocket socket;

    public DiscoveryListener(MulticastSocket socket) {
        this.socket = socket;
        // Captured once at construction and used to drop messages the socket itself sent.
        localAddress = socket.getLocalAddress();
    }

    private class ListenerTask implements Runnable {

        private void processPacket(DatagramPacket packet) {
            Message message = Message.parse(packet.getData(), packet.getLength());
            if (message == null) {
                return;
            }
            switch (message.getType())
            {
                // These four type codes always reach the callback, whatever their source address.
                case 2: // request
                case 7: // data
                case 9: // read
                case 4: // response
                    break;
                default:
                    // Every other type is dropped when the sender matches the socket's captured
                    // local address.
                    if (localAddress.equals(packet.getAddress())) {
                        return;
                    }
                    break;
            }
            try {
                if (listener != null) {
                    listener.onMessage(message, new InetSocketAddress(packet.getAddress(), packet.getPort()));
                }
            } catch (Exception e) {
                // A throwing callback is logged and the packet dropped, so one bad handler does
                // not stop the receive loop.
                if (logger != null) {
                    logger.log("processIncomingData", "Exception occurred in CogNamerPacketArrived event.", e);
                }
            }
        }

        @Override
        public void run() {
            // One buffer and packet are reused for every receive; datagrams longer than 1024 bytes
            // are truncated by receive.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (true) {
                try {
                    socket.receive(packet);
                } catch(SocketException e) {
                    /* Nothing to do, the socket was closed by another thread. */
                    return;
                } catch(IOException e) {
                    if (logger != null) {
                        logger.log("ListenerTask.run()", "Packet receive has failed", e);
                    }
                    return;
                }

                // Packets whose source is the wildcard address are skipped before parsing.
                if (packet.getAddress().isAnyLocalAddress()) {
                    continue;
                }
                try {
                    processPacket(packet);
                } catch (Exception e) {
                    // Parse or dispatch failures are logged and the loop goes on to the next
                    // datagram.
                    if (logger != null) {
                        logger.log("ListenerTask.run()", "Invalid packet received", e);
                    }
                }
            }
        }
    }

    /**
     * start must have run first, since executor is only created there.
     */
    public void stop() {
        executor.shutdown();
        listener = null;
    }

    /**
     * Starts listening for discovery packets.
     */
    public void start(PacketListener listener) {
        // A second start while the executor is still live is ignored, along with its new callback.
        if (executor != null && !executor.isShutdown()) {
            return;
        }

        this.listener = listener;
        try {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new ListenerTask());
        } catch (Exception e) {
            // If the task cannot be submitted, the callback is cleared so no handler is left
            // registered.
            this.listener = null;
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public interface PacketListener {
        void onMessage(Message message, InetSocketAddress remoteAddress);
    }
}
