/*
 * Common base for reader devices that drive a DataManSystem. Static factories choose the camera,
 * MX or Bluetooth subclass, and each subclass constructor must call attachSystem. That call makes
 * this object the system's connection listener and builds the ResultCollector that feeds results
 * back. connect keeps a one-shot completion listener and opens the link, and onConnected asks for
 * the device type before reporting completion. Results are parsed into ReadResults and handed to
 * the ReaderDeviceListener through handler. Settings such as lights and symbologies go out as DMCC
 * command strings, and replies are delivered to per-call listeners.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.results.ResultCollector;
import com.solvilio.cmbsdk.results.ResultSource;
import com.solvilio.cmbsdk.results.SimpleResult;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class ReaderDevice implements DataManSystem.OnConnectedListener,
        DataManSystem.OnConnectionErrorListener, DataManSystem.OnDisconnectedListener,
        ResultCollector.ResultListener {
    public static ReaderDevice getBluetoothReaderDevice(Context appContext, BluetoothDevice bluetoothDevice) {
        return new BluetoothReaderDevice(appContext, bluetoothDevice);
    }

    public static ReaderDevice getMXDevice(Context appContext) {
        return new MxReaderDevice(appContext);
    }

    public static ReaderDevice getPhoneCameraDevice(Activity activity, int mainStreamQuality, int subStreamQuality) {
        return new PhoneCameraReaderDevice(activity, mainStreamQuality, subStreamQuality);
    }

    public static ReaderDevice getPhoneCameraDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer) {
        // Without a preview container the camera device needs an Activity context, so this returns
        // null instead of a device when neither is given; the two overloads below repeat the
        // check.
        if (previewContainer == null && !(context instanceof Activity)) return null;
        return new PhoneCameraReaderDevice(context, mainStreamQuality, subStreamQuality, previewContainer);
    }

    public static ReaderDevice getPhoneCameraDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer,
            String mainStreamConfigPlistName) {
        if (previewContainer == null && !(context instanceof Activity)) return null;
        return new PhoneCameraReaderDevice(context, mainStreamQuality, subStreamQuality, previewContainer, mainStreamConfigPlistName);
    }

    public static ReaderDevice getPhoneCameraDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer,
            String mainStreamConfigPlistName,
            String subStreamConfigPlistName) {
        if (previewContainer == null && !(context instanceof Activity)) return null;
        return new PhoneCameraReaderDevice(context, mainStreamQuality, subStreamQuality, previewContainer, mainStreamConfigPlistName, subStreamConfigPlistName);
    }

    /**
     * Default light commands: one internal-light switch, read back as ON or OFF; per-light setting
     * is not offered, so set returns null.
     */
    private static class InternalLightCommand implements LightCommand {

        @Override
        public String setAll(boolean on) {
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }

        @Override
        public String set(boolean[] newState) {
            return null;
        }

        @Override
        public String get() {
            return "GET LIGHT.INTERNAL-ENABLE";
        }

        @Override
        public boolean isOn(DmccResponse response) {
            return "ON".equals(response.getPayLoad());
        }

    }

    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice device, Throwable error);
    }


    public interface OnDeviceBatteryLevelListener {
        void onDeviceBatteryLevelReceived(ReaderDevice device, int batteryLevel, Throwable error);
    }


    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice device, Symbology symbology, Boolean enabled, Throwable error);
    }


    public interface OnLightsListener {
        void onLightsOnCompleted(ReaderDevice device, Boolean lightsOn, Throwable error);
    }


    public interface OnResetConfigListener {
        void onResetConfigCompleted(ReaderDevice device, Throwable error);
    }

    /**
     * Builds the DMCC strings for lights and reads the reply to get; subclasses supply their own
     * form through createLightCommand.
     */
    protected interface LightCommand {
        String setAll(boolean newState);
        String set(boolean[] newState);
        String get();
        boolean isOn(DmccResponse response);
    }

    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice readerDevice);
        void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults);
        void onAvailabilityChanged(ReaderDevice readerDevice);
    }

    /**
     * toString gives the display name passed to the constructor, not the constant name;
     * getDescription gives the note, which is empty for the first three constants.
     */
    public enum ResultParser {
        NONE("None", ""),
        AUTO("Automatically detect and parse", ""),
        AAMVA("AAMVA", ""),
        GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),
        HIBC("HIBC", "Requires Data Matrix to be enabled"),
        ISBT128("ISBT 128",  "Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
        IUID("IUID",  "Requires Data Matrix to be enabled"),
        SCM("Structured Carrier Message (SCM)",  "Used predominantly by UPS. Requires MaxiCode to be enabled.");

        private String name;
        private String description;
        ResultParser(String name, String description) {
            this.name = name;
            this.description = description;
        }
        public String getDescription() {
            return description;
        }
        @Override
        public String toString() {
            return name;
        }
    }


    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }
    /**
     * Null until attachSystem runs; nearly every public method dereferences it, so a subclass must
     * attach a system in its constructor.
     */
    protected DataManSystem dataManSystem;

    /**
     * Set from the GET DEVICE.TYPE reply in onConnected, so it stays null until the first
     * connection completes.
     */
    protected String deviceType;

    protected ReaderDeviceListener readerDeviceListener;


    /**
     * One-shot: cleared after the first device-type reply or connection error, so a later
     * connection reports here only if connect is called again.
     */
    private OnConnectionCompletedListener connectionCompletedListener;

    /**
     * Replaced whenever the set of result types changes, after the old one is closed.
     */
    private ResultCollector resultPipeline;
    private ResultParser parser = ResultParser.NONE;
    private ReadStringEncoding readStringEncoding = ReadResultsParser.DEFAULT_ENCODING;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the device; results
     * are posted there, so that thread needs a Looper.
     */
    private Handler handler = new Handler();
    /**
     * One thread for every pipeline this device creates, so results are handled one at a time in
     * arrival order. A daemon thread, so it does not keep the process alive.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    });


    ReaderDevice() {}

    /**
     * Example: enabling IMAGE when it is already in the system's set returns at once; disabling
     * always rebuilds the pipeline, even if the type was absent.
     */
    private void setResultTypeEnabled(ResultType type, boolean enabled) {
        EnumSet<ResultType> targetTypes = dataManSystem.getResultTypes();
        if (enabled) {
            if (targetTypes.contains(type)) return;
            targetTypes.add(type);
        } else targetTypes.remove(type);


        applyResultTypes(targetTypes);
    }

    private void applyResultTypes(EnumSet<ResultType> targetTypes) {
        // The old collector is closed before the replacement is created so it stops feeding this
        // listener; the new one shares the single executor, which keeps results in order.
        if (resultPipeline != null) resultPipeline.close();
        dataManSystem.setResultTypes(targetTypes);
        resultPipeline = new ResultCollector(dataManSystem, targetTypes, executor);
        resultPipeline.setListener(this);
    }

    /**
     * Subclasses call this from their constructors; the device starts with READ_XML and
     * XML_CONTENT results, and enableImage and enableImageGraphics add to or remove from that set.
     */
    protected void attachSystem(DataManSystem dataManSystem) {
        attachSystemWithResults(dataManSystem, EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }

    protected void attachSystemWithResults(DataManSystem dataManSystem, EnumSet<ResultType> targetTypes) {
        dataManSystem.setOnConnectedListener(this);
        dataManSystem.setOnDisconnectedListener(this);
        dataManSystem.setOnConnectionErrorListener(this);
        // The field must be set before applyResultTypes, which reads it to set the types and build
        // the collector.
        this.dataManSystem = dataManSystem;

        applyResultTypes(targetTypes);
    }

    protected LightCommand createLightCommand() {
        return new InternalLightCommand();
    }

    public void beep() {
        dataManSystem.sendCommand("BEEP 1 1");
    }

    public void connect(OnConnectionCompletedListener connectionCompletedListener) {
        // Stored before openConnection because onConnected or onConnectionError may fire and read
        // it. The state check below reports only a change that openConnection makes at once; later
        // changes come through those callbacks.
        this.connectionCompletedListener = connectionCompletedListener;
        ConnectionState oldState = getConnectionState();
        openConnection();
        ConnectionState newState = getConnectionState();
        if (newState != oldState && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    public void disconnect() {
        // Same before-and-after check as connect; a change that happens later is reported by
        // onDisconnected.
        ConnectionState oldState = getConnectionState();
        dataManSystem.disconnect();
        ConnectionState newState = getConnectionState();
        if (newState != oldState && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    public void enableImage(boolean enabled) {
        setResultTypeEnabled(ResultType.IMAGE, enabled);
    }

    public void enableImageGraphics(boolean enabled) {
        setResultTypeEnabled(ResultType.IMAGE_GRAPHICS, enabled);
    }

    public abstract Availability getAvailability();

    public float[] getCameraExposureCompensationRange() {
        return dataManSystem.getCameraExposureCompensationRange();
    }

    public ConnectionState getConnectionState() {
        return dataManSystem.getConnectionState();
    }

    public DataManSystem getDataManSystem() {
        return dataManSystem;
    }

    public void getDeviceBatteryLevel(OnDeviceBatteryLevelListener batteryListener) {
        dataManSystem.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (batteryListener != null) {
                    // A missing or non-numeric payload leaves 0, which is still reported, along
                    // with whatever error the reply carries.
                    int batteryLevel = 0;
                    try {
                        if (response.getPayLoad() != null) {
                            batteryLevel = Integer.valueOf(response.getPayLoad());
                        }
                    } catch (Exception ignore) {}
                    batteryListener.onDeviceBatteryLevelReceived(ReaderDevice.this, batteryLevel, response.getError());
                }
            }
        });

    }

    public DataManDeviceClass getDeviceClass() {
        return dataManSystem.getDeviceClass();
    }

    public ResultParser getParser() {
        return parser;
    }

    public ReadStringEncoding getReadStringEncoding() {
        return readStringEncoding;
    }

    public void isLightsOn(OnLightsListener lightsListener) {
        // The device is held weakly, so the callback may receive null if the device was collected
        // before the reply came.
        WeakReference<ReaderDevice> weakDevice = new WeakReference<>(this);
        // Captured once so the same command form that built the query reads its reply, even if
        // deviceType changes before the reply arrives.
        final LightCommand lightCommand = createLightCommand();
        dataManSystem.sendCommand(lightCommand.get(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                if (lightsListener != null) {
                    // On error the state is null rather than false, so a failed query can be told
                    // apart from lights that are off.
                    Boolean areLightsOn = response.getError() == null ? Boolean.valueOf(lightCommand.isOn(response)) : null;
                    lightsListener.onLightsOnCompleted(weakDevice.get(), areLightsOn, response.getError());
                }
            }
        });
    }

    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener symbologyListener) {
            WeakReference<ReaderDevice> weakDevice = new WeakReference<>(this);
            dataManSystem.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if (symbologyListener != null) {
                        // Unlike isLightsOn, a failed query reports false together with the error;
                        // only an exact ON payload counts as enabled.
                        boolean enabled = "ON".equals(response.getPayLoad());
                        symbologyListener.onSymbologyEnabled(weakDevice.get(), symbology, enabled, response.getError());
                    }
                }
            });
    }

    public void loadCameraConfig() {
        dataManSystem.loadCameraConfig();
    }

    @Override
    public void onComplexResultArrived(ResultSource resultSource) {
        ReadResults readResults;
        try {
            // Uses the parser and encoding that are set at the moment each result arrives.
            readResults = ReadResults.parse(resultSource, parser, readStringEncoding, getDeviceClass());
        } catch (Exception e) {
            // A parse failure yields an empty ReadResults, so the listener still gets a callback
            // for that result.
            readResults = new ReadResults();
        }

        if (readerDeviceListener != null) {
            final ReadResults resultsCopy = readResults;
            // Delivery moves to handler's thread; the listener is read again there so that one
            // cleared in the meantime is not called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ReaderDeviceListener rdl = readerDeviceListener;
                    if (rdl != null) {
                        rdl.onReadResultReceived(ReaderDevice.this, resultsCopy);
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(DataManSystem dataManSystem) {
        WeakReference<ReaderDevice> weakDevice = new WeakReference<>(this);
        // Completion waits for the device-type reply so that deviceType, which selects the MX
        // light commands, is set before any listener hears of the connection; the error passed is
        // null even if that reply failed.
        dataManSystem.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                deviceType = response.getPayLoad();
                if (connectionCompletedListener != null) {
                    connectionCompletedListener.onConnectionCompleted(weakDevice.get(), null);
                    connectionCompletedListener = null;
                }
                if (readerDeviceListener != null) {
                    readerDeviceListener.onConnectionStateChanged(weakDevice.get());
                }
            }
        });


    }

    @Override
    public void onConnectionError(DataManSystem dataManSystem, Exception ex) {
        // Reports the exception to the pending connect callback, then clears the callback so it
        // fires once.
        if (connectionCompletedListener != null) {
            connectionCompletedListener.onConnectionCompleted(this, ex);
            connectionCompletedListener = null;
        }
        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Simple results are discarded without notice; read results reach the listener only through
     * onComplexResultArrived.
     */
    @Override
    public void onSimpleResultDropped(SimpleResult simpleResult) {

    }

    /**
     * Subclasses start the link here; connect calls this between its two state reads.
     */
    protected abstract void openConnection();

    public void resetConfig(final OnResetConfigListener resetListener) {
            WeakReference<ReaderDevice> device = new WeakReference<>(ReaderDevice.this);
            dataManSystem.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if (resetListener != null) {
                        // The callback gets only the reply's error; nothing held locally, such as
                        // parser, encoding or result types, is reset.
                        resetListener.onResetConfigCompleted(device.get(), response.getError());
                    }
                }
            });
    }

    public void setCameraExposureCompensation(float exposureCompensation) {
            dataManSystem.setCameraExposureCompensation(exposureCompensation);
    }

    public void setCameraPreviewContainer(ViewGroup container) {
        dataManSystem.setCameraPreviewContainer(container);
    }

    public void setLightsOn(final boolean on, final OnLightsListener lightsListener) {
            WeakReference<ReaderDevice> weakDevice = new WeakReference<>(this);
            // A fresh light command is built from the current deviceType; the callback reports the
            // requested state, not one read back from the device.
            dataManSystem.sendCommand(createLightCommand().setAll(on), new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if (lightsListener != null) {
                        lightsListener.onLightsOnCompleted(weakDevice.get(), on, response.getError());
                    }
                }
            });
    }

    public void setParser(ResultParser parser) {
        this.parser = parser;
    }

    public void setReadStringEncoding(ReadStringEncoding readStringEncoding) {
        this.readStringEncoding = readStringEncoding;
    }

    public void setReaderDeviceListener(ReaderDeviceListener readerDeviceListener) {
        this.readerDeviceListener = readerDeviceListener;
    }
    public void setSymbologyEnabled(final Symbology symbology, final boolean enabled, final OnSymbologyListener symbologyListener) {
            StringBuilder sb = new StringBuilder();
            sb.append("SET ");
            sb.append(symbology.getDMCC());
            // The command is SET, the symbology's DMCC name and ON or OFF, separated by spaces; as
            // with setLightsOn, the callback echoes the requested value.
            sb.append(enabled ? " ON" : " OFF");

            WeakReference<ReaderDevice> weakDevice = new WeakReference<>(this);
            dataManSystem.sendCommand(sb.toString(), new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if (symbologyListener != null) {
                        symbologyListener.onSymbologyEnabled(weakDevice.get(), symbology, enabled, response.getError());
                    }
                }
            });
    }
    public abstract boolean startAvailabilityListening();

    public void startScanning() {
        // Sent without a reply listener; decoded reads come back through the result pipeline, not
        // through this call.
        dataManSystem.sendCommand("TRIGGER ON");
    }
    public abstract void stopAvailabilityListening();
    public void stopScanning() {
        // Also sent without a reply listener, so this gives no confirmation that triggering
        // stopped.
        dataManSystem.sendCommand("TRIGGER OFF");
    }
}
