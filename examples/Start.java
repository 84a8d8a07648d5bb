import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import mono.MonoPackageManager;
import mono.android.Runtime;
import mono.com.solvilio.cmbsdk.readerdevice.ReaderDevice_OnDeviceBatteryLevelListenerImplementor;
import mono.com.solvilio.cmbsdk.readerdevice.ReaderDevice_OnLightsListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ReaderStandIn;
import welvorio.SolvilioScanner;

/**
 * The start: Robolectric, the host, creates the application from the manifest; then this plays the managed app
 * with a Bluetooth reader (the reader stand-in) and prints each event as the managed side receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Written by whichever thread delivers a callback and read by waitFor, so both sides
     * synchronize on it. It is never cleared, so counts accumulate over the whole run.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("host created the application: " + application.getClass().getName());
        // Prints true only when the runtime holds the very same Application instance that the host
        // created.
        System.out.println("runtime received the context: " + (MonoPackageManager.getContext() == application));

        Runtime.managedSide = arrival -> {
            // Keeps the text before the first comma of the managed type name, e.g. "A.B, Asm"
            // gives "A.B".
            StringBuilder line = new StringBuilder("managed side <- " + arrival.managedType.split(",")[0] + " " + arrival.method + "(");
            for (Object argument : arrival.arguments)
                line.append(line.charAt(line.length() - 1) == '(' ? "" : ", ").append(describe(argument));
            System.out.println(line.append(")"));
            synchronized (received) { received.add(arrival.method); }
        };

        BluetoothDevice bluetooth = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = bluetooth.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReaderStandIn reader = new ReaderStandIn();
        reader.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        ReaderDevice device = ReaderDevice.getBluetoothReaderDevice(application, bluetooth);
        SolvilioScanner scanner = new SolvilioScanner("bluetooth reader") {};
        try {
            device.setReaderDeviceListener(scanner);
            System.out.println("app: connect");
            device.connect(scanner);
            waitFor("n_onConnectionCompleted");
            System.out.println("app: enable QR, lights on, battery level, device type");
            device.setSymbologyEnabled(Symbology.QR, true, scanner);
            device.setLightsOn(true, new ReaderDevice_OnLightsListenerImplementor());
            device.getDeviceBatteryLevel(new ReaderDevice_OnDeviceBatteryLevelListenerImplementor());
            device.getDataManSystem().sendCommand("GET DEVICE.TYPE", scanner);
            waitFor("n_onResponseReceived");
            System.out.println("app: trigger a read of \"HELLO-42\"");
            reader.setNextRead("HELLO-42");
            device.startScanning();
            waitFor("n_onReadResultReceived");
            System.out.println("app: disconnect");
            device.disconnect();
            // Four is a total across the run, because received is never cleared, so it includes
            // the state changes already seen while connecting.
            waitFor("n_onConnectionStateChanged", 4);
        } finally {
            // Clearing the hook stops later arrivals from being printed or recorded after the
            // test.
            Runtime.managedSide = null;
            reader.close();
        }
    }

    private static String describe(Object argument) {
        if (argument instanceof ReaderDevice) return "device " + ((ReaderDevice) argument).getConnectionState();
        if (argument instanceof DataManSystem) return "system";
        if (argument instanceof DmccResponse) return "response \"" + ((DmccResponse) argument).getPayLoad() + "\"";
        // The count check keeps getResultAt(0) from running on empty results, which fall through
        // to String.valueOf.
        if (argument instanceof ReadResults && ((ReadResults) argument).getCount() > 0)
            return "read \"" + ((ReadResults) argument).getResultAt(0).getReadString() + "\" "
                    + ((ReadResults) argument).getResultAt(0).getSymbology();
        return String.valueOf(argument);
    }

    private void waitFor(String method) throws InterruptedException {
        waitFor(method, 1);
    }

    /** Runs the main looper until the managed side has received this many calls of the method (10 s at most). */
    private void waitFor(String method, int count) throws InterruptedException {
        // Polls until a ten-second deadline, sleeping 10 ms after each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Runs the tasks queued on the main looper, so callbacks posted there reach
            // managedSide before the count is checked.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                if (received.stream().filter(method::equals).count() >= count) return;
            }
        }
        // A timeout only prints this line; the test goes on to its next step and does not fail.
        System.out.println("app: " + method + " did not arrive");
    }
}
