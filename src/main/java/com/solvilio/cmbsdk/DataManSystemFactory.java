package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.net.InetAddress;

/**
 * Helper internal class to provide shortcut methods for instantiating DataManSystem objects
 * @hide
 */
class DataManSystemFactory {
    /**
     * Creates a system connected to an Android Bluetooth-connected device.
     *
     * @param device The Android Bluetooth device to connect to.
     * @return The created DataManSystem.
     */
    static DataManSystem forBluetooth(BluetoothDevice device){
        // The connector owns the Bluetooth link; the system only wraps it, so no handler is
        // attached here.
        return new DataManSystem(new BluetoothConnector(device));
    }

    /**
     * Creates a DataMan system using the service connector, without a handler.
     *
     * @param context Android context.
     * @return The created DataManSystem.
     */
    static DataManSystem forContext(Context context){
        // Passing a null handler means the system is built without a Handler to post events to.
        return forContextWithHandler(context, null);
    }

    /**
     * Creates a DataMan system connected to the camera attached to the device running the application.
     *
     * @param context  Android context.
     * @param cameraMode Camera mode of the connector (2 selects the front camera).
     * @param featureFlags Feature flags of the connector (0 for its defaults).
     * @return The created DataManSystem.
     */
    static DataManSystem forCamera(Context context, int cameraMode, int featureFlags ) {
        // The mode and flags go straight to the connector; no preview layout is set, unlike the
        // forCameraWithView variants.
        return new DataManSystem(new CameraConnector(context, cameraMode, featureFlags));
    }

    /** Creates a DataMan system connected to the camera attached to the device running the
     * application. The real-time preview provided by the camera is displayed using the
     * layout provided.
     *
     * @param context Android context.
     * @param cameraMode Camera mode of the connector (2 selects the front camera).
     * @param featureFlags Feature flags of the connector (0 for its defaults).
     * @param cameraLayout Android ViewGroup containing the camera preview.
     * @return The created DataManSystem.
     */
    static DataManSystem forCameraWithView(Context context, int cameraMode, int featureFlags, ViewGroup cameraLayout) {
        // Null name and group leave the connector's own defaults in place, because the shared
        // builder only sets values that are non-null.
        return forCameraWithViewNameAndGroup(context, cameraMode, featureFlags, cameraLayout, null, null);
    }

    /** Creates a DataMan system connected to the camera attached to the device running the
     * application. The real-time preview provided by the camera is displayed using the
     * layout provided.
     *
     * @param context Android context.
     * @param cameraMode Camera mode of the connector (2 selects the front camera).
     * @param featureFlags Feature flags of the connector (0 for its defaults).
     * @param cameraLayout Android ViewGroup containing the camera preview.
     * @param systemName Name of the system
     * @return The created DataManSystem.
     */
    static DataManSystem forCameraWithViewAndName(Context context, int cameraMode, int featureFlags, ViewGroup cameraLayout, String systemName ) {
        // Group stays null, so the connector keeps its default camera group.
        return forCameraWithViewNameAndGroup(context, cameraMode, featureFlags, cameraLayout, systemName, null);
    }


    /** Creates a DataMan system connected to the camera attached to the device running the
     * application. The real-time preview provided by the camera is displayed using the
     * layout provided.
     *
     * @param context Android context.
     * @param cameraMode Camera mode of the connector (2 selects the front camera).
     * @param featureFlags Feature flags of the connector (0 for its defaults).
     * @param cameraLayout Android ViewGroup containing the camera preview.
     * @param systemName Name of the system
     * @param cameraGroup Camera group name
     * @return The created DataManSystem.
     */
    static DataManSystem forCameraWithViewNameAndGroup(Context context, int cameraMode, int featureFlags, ViewGroup cameraLayout, String systemName, String cameraGroup ) {
        // All camera-with-view factories end here, so any new connector setting belongs in this
        // method.
        CameraConnector connector = new CameraConnector(context, cameraMode, featureFlags);
        // The layout is set unconditionally, so a null cameraLayout is passed through as is.
        connector.setContainer(cameraLayout);
        // Setters are skipped for null so callers of the shorter overloads do not overwrite
        // connector defaults.
        if ( cameraGroup != null )
            connector.setCustomKey(cameraGroup);

        if ( systemName != null )
            connector.setLicenseKey(systemName);

        return new DataManSystem(connector);
    }


    /**
     * Creates a DataMan system using the service connector.
     *
     * @param context Android context.
     * @param handler The Handler instance passed to the created DataManSystem.
     * @return The created DataManSystem.
     */
    static DataManSystem forContextWithHandler(Context context, Handler handler) {
        // This is the only factory that hands the Context to DataManSystem as well as to the
        // connector.
        return new DataManSystem(context, new MXConnectServiceConnector(context, false), handler);
    }

    /**
     * Creates a system connected to a DataMan reader over the network.
     *
     * @param address The IP address of the reader.
     * @param port    The TCP port of the reader.
     * @return The created DataManSystem.
     */
    static DataManSystem forAddressAndPort(InetAddress address, int port){
        // Address and port are stored by the connector; no connection is opened until the system
        // connects.
        return new DataManSystem(new EthernetConnector(address, port));
    }

    /**
     * Creates a system connected to a DataMan reader over the network.
     *
     * @param address The IP address of the reader.
     * @param port    The TCP port of the reader.
     * @param handler The Handler instance where system events will be sent to.
     * @return The created DataManSystem.
     */
    static DataManSystem forAddressPortAndHandler(InetAddress address, int port, Handler handler){
        // Same as forAddressAndPort, with system events sent to the given Handler.
        return new DataManSystem(new EthernetConnector(address, port), handler);
    }

    /**
     * Creates a system connected to a DataMan reader over the network.
     *
     * @param address The IP address of the reader.
     * @return The created DataManSystem.
     */
    static DataManSystem forAddress(InetAddress address){
        // Uses the connector's single-argument constructor, which fixes the port at 23.
        return new DataManSystem(new EthernetConnector(address));
    }

    /**
     * Creates a system connected to a DataMan reader over the network.
     *
     * @param address The IP address of the reader.
     * @param handler The Handler instance where system events will be sent to.
     * @return The created DataManSystem.
     */
    static DataManSystem forAddressAndHandler(InetAddress address, Handler handler){
        // Port 23 as in forAddress, with events sent to the given Handler.
        return new DataManSystem(new EthernetConnector(address), handler);
    }
}
