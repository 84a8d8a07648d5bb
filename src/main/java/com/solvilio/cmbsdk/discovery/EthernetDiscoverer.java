package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.cmbsdk.discovery.message.Message;
import com.solvilio.cmbsdk.discovery.message.SearchMessage;
import com.solvilio.cmbsdk.discovery.message.StatusMessage;
import com.solvilio.cmbsdk.discovery2.DiscoveryClient;
import com.solvilio.cmbsdk.discovery2.DiscoveryListener;
import com.solvilio.cmbsdk.discovery2.IpAddressUtil;
import com.solvilio.cmbsdk.discovery2.NamerDevice;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * Discovers block readers connected to the local subnet using broadcast packets
 */
public class EthernetDiscoverer {

    /**
     * Callback interface for receiving notifications about discovered block
     * readers.
     * 
     */
    public interface OnDataManDeviceDetectedListener {
        /**
         * Informs the specified listener that a new block reader has been detected on the network.
         * 
         * @param device
         *            the description of the detected block reader.
         */
        void onDataManDeviceDetected(NamerDevice device);
    }

    /**
     * Creates an EthernetDiscoverer for devices acessible on connected WiFi network.
     * 
     * @param context
     *            the Android application context.
     * @param runOnHandler
     *            the Android handler which should be used to run the notification listener.
     *            If null, the main thread is used.
     * @param listener
     *            the listener which will be notified about new detected block readers.
     * @return the created EthernetDiscoverer object.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, Handler runOnHandler,
            OnDataManDeviceDetectedListener listener) {
        // Returns null rather than throwing when WiFi is off or the interface lookup fails.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            try {
                // Any exception from the address conversion or the interface lookup is swallowed
                // by the catch and also gives null.
                InetAddress address = IpAddressUtil.toInetAddress(wifiManager.getConnectionInfo().getIpAddress());
                return new EthernetDiscoverer(NetworkInterface.getByInetAddress(address), runOnHandler, listener);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Creates an EthernetDiscoverer for devices acessible on connected WiFi network.
     * 
     * @param context
     *            the Android application context.
     * @param listener
     *            the listener which will be notified about new detected block readers.
     * @return the created EthernetDiscoverer object.
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, OnDataManDeviceDetectedListener listener) {
        return wifiInterfaceDiscoverer(context, null, listener);
    }

    /**
     * A reported device's port value must contain every bit set in this filter; a filter of 0 lets
     * all devices through.
     */
    private int deviceFilter = 1280;

    private Handler handler;

    private DiscoveryClient discoverer;

    private InterfaceAddress interfaceAddress;

    private OnDataManDeviceDetectedListener listener;

    private Logger logger;

    /**
     * Creates an EthernetDiscoverer for the specified NetworkInterface.
     * 
     * @param iface
     *            the NetworkInterface to be used as destination for the
     *            discovery broadcasts.
     * @param runOnHandler
     *            the Android handler which should be used to run the listener.
     *            If null, the main thread is used.
     * @param listener
     *            the listener to be notified about newly discovered devices.
     */
    public EthernetDiscoverer(NetworkInterface iface, Handler runOnHandler, OnDataManDeviceDetectedListener listener) {
        // A null handler means listener callbacks run on the main thread.
        handler = (runOnHandler == null ? new Handler(Looper.getMainLooper()) : runOnHandler);

        // When several addresses qualify, the last one in the list wins; loopback addresses and
        // addresses without a broadcast are skipped.
        for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
            if (ifaceAddress.getBroadcast() != null && !ifaceAddress.getAddress().isLoopbackAddress()) {
                interfaceAddress = ifaceAddress;
            }
        }

        if (interfaceAddress == null) {
            throw new IllegalArgumentException("No InterfaceAddress is available on the specified NetworkInterface");
        }

        this.listener = listener;
    }

    /**
     * Returns the combined device type filter.
     * 
     * @return the combined device type filter.
     */
    public int getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Broadcasts a discovery request on the interface's broadcast address.
     */
    public void sendIdentifier() {
        // Does nothing until discovery has started, because the client only exists between start
        // and stop.
        if (interfaceAddress != null && discoverer != null) {
            InetAddress broadcast = interfaceAddress.getBroadcast();
            discoverer.sendRequest(broadcast, deviceFilter);
        }
    }

    /**
     * Sets the combination of device type bits a detected device must have
     * all of to be reported.
     * 
     * @param deviceClassFilter
     *            the combined device type filter.
     */
    public void setDeviceFilter(int deviceClassFilter) {
        deviceFilter = deviceClassFilter;
    }

    /**
     * Sets a Logger object which the Discoverer can use to log specifically
     * targetted error conditions.
     * 
     * @param logger
     *            the Logger implementation to use.
     */
    public void setLogger(Logger logger) {
        // Kept, so that the client each later start makes gets it as well.
        this.logger = logger;
        if (discoverer != null) {
            discoverer.setLogger(logger);
        }
    }

    /**
     * Starts network device discovery.
     */
    public void startDeviceDiscovery() {
        startDeviceDiscovery(true);
    }

    /**
     * Starts network device discovery.
     * 
     * @param acceptStatusMessages
     *            whether status messages are reported besides search replies.
     */
    public void startDeviceDiscovery(final boolean acceptStatusMessages) {
        // Calling start while discovery is already running does nothing, so the first
        // acceptStatusMessages value stays in effect.
        if (discoverer != null) {
            return;
        }

        try {
            discoverer = new DiscoveryClient(new DiscoveryListener.PacketListener() {
                @Override
                public void onMessage(Message message, InetSocketAddress address) {
                    // Type 1 messages are search replies and type 3 messages are status messages;
                    // status messages are dropped unless acceptStatusMessages is true.
                    if (message.getType() == 1 || (acceptStatusMessages && message.getType() == 3)) {
                        final NamerDevice detected;
                        if (message.getType() == 1) {
                            detected = new NamerDevice((SearchMessage) message);
                        } else {
                            detected = new NamerDevice((StatusMessage) message);
                        }
                        // The filter is read each time a packet arrives, so setDeviceFilter also
                        // affects discovery that is already running.
                        if ((detected.getPort() & deviceFilter) == deviceFilter && listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The listener is checked again inside the posted task because
                                    // that task runs later on the handler thread.
                                    if (listener != null) {
                                        listener.onDataManDeviceDetected(detected);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            discoverer.setLogger(logger);
        } catch (Exception e) {
            // The original exception is wrapped, so only its message survives and its stack trace
            // is lost.
            throw new IllegalArgumentException(e.getMessage());
        }

        // One broadcast is sent at start; calling sendIdentifier again sends further requests.
        sendIdentifier();
    }

    /**
     * Stops network device discovery.
     */
    public void stopDeviceDiscovery() {
        if (discoverer != null) {
            discoverer.stop();
            // Clearing the field lets startDeviceDiscovery build a new client later.
            discoverer = null;
        }
    }

}
