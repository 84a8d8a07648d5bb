package com.solvilio.cmbsdk.discovery.attribute;

import com.solvilio.cmbsdk.discovery2.IpAddressUtil;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * Network config TLV
 */
public class NetworkConfigValue extends TlvValue
{
    /**
     * Constructor
     */
    public NetworkConfigValue()
    {
        // Type 36 must match its case in TlvValue.read.
        this.type = 36;
    }

    /**
     * Network configuration
     */
    public static class NetworkConfig
    {
        /**
         * NIC is enabled
         */
        private boolean enabled = true;

        /**
         * NIC is using manual addressing
         */
        private boolean manual = false;

        /**
         * Subnet mask
         */
        private InetAddress netmask;

        /**
         * Gateway
         */
        private InetAddress gateway;

        /**
         * Hostname
         */
        private String hostname = "";

        /**
         * DNS server
         */
        private InetAddress dnsServer;

        /**
         * Constructor
         */
        public NetworkConfig()
        {
            // Defaults used when the payload holds only the flag byte or ends early; literal
            // addresses need no name lookup.
            try
            {
                this.netmask = InetAddress.getByName("255.255.0.0");
                this.gateway = InetAddress.getByName("0.0.0.0");
                this.dnsServer = InetAddress.getByName("0.0.0.0");

            } catch (Exception e)
            {
                // Do nothing
            }
        }

        /**
         * Parse the NetworkConfig from a byte array
         * @param input Input bytes
         * @return The NetworkConfig object
         */
        static NetworkConfig parse(byte[] input)
        {
            final NetworkConfig result = new NetworkConfig();

            // Copied into a list so the read helpers can consume from the front.
            final LinkedList<Byte> bytes = new LinkedList<>();

            for (int n = 0; n < input.length; ++n)
            {
                bytes.add(input[n]);
            }

            final byte configByte = bytes.pollFirst();
            // Bit 0 enables the NIC and bit 1 marks manual addressing; e.g. 0x03 sets both.
            result.enabled = (configByte & 0x01) == 0x01;
            result.manual = (configByte & 0x02) == 0x02;

            // If the payload runs out part way, the catch keeps fields already read and leaves the
            // rest at their defaults.
            try
            {
                if (bytes.size() > 0)
                {
                    // Order is netmask, gateway, DNS server, then hostname; each address is four
                    // bytes passed through IpAddressUtil.reverseBytes.
                    byte[] addressBytes = readBytes(bytes, 4);
                    IpAddressUtil.reverseBytes(addressBytes);
                    result.netmask = InetAddress.getByAddress(addressBytes);

                    addressBytes = readBytes(bytes, 4);
                    IpAddressUtil.reverseBytes(addressBytes);
                    result.gateway = InetAddress.getByAddress(addressBytes);

                    addressBytes = readBytes(bytes, 4);
                    IpAddressUtil.reverseBytes(addressBytes);
                    result.dnsServer = InetAddress.getByAddress(addressBytes);

                    result.hostname = readString(bytes);
                }

            } catch (Exception e)
            {
                // Do nothing
            }
            return result;
        }

        /**
         * Is NIC enabled
         *
         * @return true if enabled
         */
        public boolean isEnabled()
        {
            return this.enabled;
        }

        /**
         * Is the NIC manually configured
         * @return true if manual addressing is used
         */
        public boolean isManual()
        {
            return this.manual;
        }

        /**
         * Get the subnet mask
         * @return Subnet mask
         */
        public InetAddress getNetmask()
        {
            return this.netmask;
        }

        /**
         * Get the gateway
         * @return Gateway
         */
        public InetAddress getGateway()
        {
            return this.gateway;
        }

        /**
         * Get the DNS server
         * @return DNS server
         */
        public InetAddress getDnsServer()
        {
            return this.dnsServer;
        }

        /**
         * Gets the hostname
         * @return Hostname
         */
        public String getHostname()
        {
            return this.hostname;
        }
    }

    /**
     * Gets the NetworkConfig object
     * @return The NetworkConfig object
     */
    public NetworkConfig getConfig()
    {
        // Parses afresh on each call, so every call returns a new object.
        return NetworkConfig.parse(this.data);
    }
}
