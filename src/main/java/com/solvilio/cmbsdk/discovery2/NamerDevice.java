/*
 * Builds a device record from a discovery message by walking its attributes, each attribute type
 * code choosing which fields to fill. The public constructors take only StatusMessage or
 * SearchMessage and delegate to one private constructor that does the work. Fields stay null, 0 or
 * false when their attribute is absent, a later duplicate overwrites an earlier one, and unknown
 * codes are ignored. Each code assumes a fixed attribute class, so a mismatch throws
 * ClassCastException out of construction, except for code 0x2B, whose failures are swallowed.
 */
package com.solvilio.cmbsdk.discovery2;

import com.solvilio.cmbsdk.discovery.message.Message;
import com.solvilio.cmbsdk.discovery.message.SearchMessage;
import com.solvilio.cmbsdk.discovery.message.StatusMessage;
import com.solvilio.cmbsdk.discovery.attribute.AddressValue;
import com.solvilio.cmbsdk.discovery.attribute.MacAddressValue;
import com.solvilio.cmbsdk.discovery.attribute.MapValue;
import com.solvilio.cmbsdk.discovery.attribute.NetworkConfigValue;
import com.solvilio.cmbsdk.discovery.attribute.ShortValue;
import com.solvilio.cmbsdk.discovery.attribute.StringValue34;
import com.solvilio.cmbsdk.discovery.attribute.StringValue37;
import com.solvilio.cmbsdk.discovery.attribute.StringValue38;
import com.solvilio.cmbsdk.discovery.attribute.StringValue39;
import com.solvilio.cmbsdk.discovery.attribute.StringValue40;
import com.solvilio.cmbsdk.discovery.attribute.TlvValue;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Information about a device, collected from the attributes of a discovery message.
 */
public class NamerDevice implements Serializable {

    private String name;
    private byte[] macAddress;
    private String macAddressText;
    private InetAddress ipAddress;
    private int port;
    private String hostname;
    private InetAddress gatewayAddress;
    private InetAddress netmask;
    private boolean dhcpEnabled;
    private InetAddress dnsServer;
    private boolean ipConfigured;
    private String label;
    private String description;
    private String firmware;
    private String model;
    private int telnetPort;

    /**
     * Reads every attribute in list order, so the last attribute of a given code decides the
     * field.
     */
    private NamerDevice(Message message) {
        for (TlvValue v : message.getAttributes()) {
            switch (v.getType()) {
                case 0x20:
                    // Set only from code 0x20, so getPort returns 0 when the message carries no
                    // such attribute.
                    port = ((ShortValue)v).getValue();
                    break;
                case 0x21:
                    MacAddressValue mac = (MacAddressValue)v;
                    macAddress = mac.getBytes();
                    macAddressText = mac.getMacString();
                    break;
                case 0x22:
                    name = ((StringValue34)v).getString();
                    break;
                case 0x23:
                    ipAddress = ((AddressValue)v).getAddress();
                    break;
                case 0x24:
                    // One config attribute fills five fields; dhcpEnabled is the inverse of the
                    // manual flag, so a manual config reads as false.
                    NetworkConfigValue cfg = (NetworkConfigValue)v;
                    hostname = cfg.getConfig().getHostname();
                    gatewayAddress = cfg.getConfig().getGateway();
                    netmask = cfg.getConfig().getNetmask();
                    dhcpEnabled = !cfg.getConfig().isManual();
                    dnsServer = cfg.getConfig().getDnsServer();
                    ipConfigured = cfg.getConfig().isEnabled();
                    break;
                case 0x25:
                    label = ((StringValue37)v).getString();
                    break;
                case 0x26:
                    description = ((StringValue38)v).getString();
                    break;
                case 0x27:
                    firmware = ((StringValue39)v).getString();
                    break;
                case 0x28:
                    model = ((StringValue40) v).getString();
                    break;
                case 0x2B:
                    try {
                        final MapValue map = (MapValue)v;

                        // A missing "telnet" key gives null and an exception on intValue, which is
                        // caught, leaving telnetPort at 0; a wrong attribute class is handled the
                        // same way.
                        final Long telnet = map.getMap().get("telnet");
                        telnetPort = telnet.intValue();
                    } catch (Exception e){

                    }
                    break;
            }
        }
    }

    /**
     * Accepts only a StatusMessage and hands it to the private constructor.
     */
    public NamerDevice(StatusMessage message) {
        this((Message)message);
    }

    /**
     * Accepts only a SearchMessage and hands it to the private constructor.
     */
    public NamerDevice(SearchMessage message) { this((Message)message); }

    public int getPort(){
        return  port;
    }

    @Override
    public String toString() {
        // Shows only the name and IP address; every other field is left out.
        return "CogNamerDevice [mName=" + name + ", mIpAddress=" + ipAddress
				+ "]";
	}
}
