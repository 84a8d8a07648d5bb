package com.solvilio.cmbsdk.discovery.message;

import com.solvilio.cmbsdk.discovery.attribute.AddressValue;
import com.solvilio.cmbsdk.discovery.attribute.NetworkConfigValue;
import com.solvilio.cmbsdk.discovery.attribute.ShortValue;
import com.solvilio.cmbsdk.discovery.attribute.StringValue34;
import com.solvilio.cmbsdk.discovery2.IpAddressUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for readers on the network (the discovery peer): listens for discovery requests (type 2) on UDP port
 * 1069 of a broadcast address and answers each with one search reply (type 1) per device it holds, built with
 * this code's message and attribute classes (in this package because search replies are built only here).
 */
public class DiscoveryResponder {

    private final DatagramSocket in;
    private final DatagramSocket out;
    private final InetAddress address;
    private final List<Object[]> devices = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    /** Listens on broadcast:1069 and answers from address (the devices' address), each on a daemon thread. */
    public DiscoveryResponder(InetAddress broadcast, InetAddress address) throws IOException {
        this.address = address;
        in = new DatagramSocket(null);
        in.setReuseAddress(true);
        in.bind(new InetSocketAddress(broadcast, 1069));
        out = new DatagramSocket(new InetSocketAddress(address, 0));
        Thread thread = new Thread(this::serve, "DiscoveryResponder");
        thread.setDaemon(true);
        thread.start();
    }

    /** Adds a device answering each request with its name and type bits (the reply's port attribute). */
    public synchronized void addDevice(String name, int typeBits) {
        devices.add(new Object[] { name, typeBits });
    }

    /** Number of requests received so far. */
    public int requests() {
        return requests.get();
    }

    public void close() {
        in.close();
        out.close();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                in.receive(packet);
                Message request = Message.parse(packet.getData(), packet.getLength());
                if (request == null || request.getType() != 2) {
                    continue;
                }
                requests.incrementAndGet();
                synchronized (this) {
                    for (Object[] device : devices) {
                        byte[] reply = reply((String) device[0], (Integer) device[1]).toBytes();
                        out.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private SearchMessage reply(String name, int typeBits) {
        SearchMessage reply = new SearchMessage();
        reply.getAttributes().add(new ShortValue(typeBits));
        StringValue34 nameValue = new StringValue34();
        nameValue.setData(name.getBytes());
        reply.getAttributes().add(nameValue);
        // addresses are sent lowest byte first
        byte[] ip = address.getAddress();
        IpAddressUtil.reverseBytes(ip);
        AddressValue addressValue = new AddressValue();
        addressValue.setData(ip);
        reply.getAttributes().add(addressValue);
        // network config: flags (enabled, DHCP), netmask, gateway and DNS server (none), then the hostname
        byte[] config = new byte[14 + name.length()];
        config[0] = 0x01;
        config[3] = config[4] = (byte) 0xFF;
        config[13] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, config, 14, name.length());
        NetworkConfigValue configValue = new NetworkConfigValue();
        configValue.setData(config);
        reply.getAttributes().add(configValue);
        return reply;
    }
}
