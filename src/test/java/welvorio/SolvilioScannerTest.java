package welvorio;

import static mono.android.ManagedSide.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import java.util.Arrays;
import mono.android.ManagedSide;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SolvilioScannerTest {
    @Test
    public void scannerPeerDeliversDeviceEventsToTheManagedSide() throws Exception {
        synchronized (Runtime.class) { Runtime.arrivals.clear(); }
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        ReaderStandIn reader = ManagedSide.serve(bluetooth);
        ReaderDevice device = ReaderDevice.getBluetoothReaderDevice(app, bluetooth);
        // The managed app's scanner: a managed subclass of the abstract peer.
        SolvilioScanner scanner = new SolvilioScanner("reader") {};
        try {
            device.setReaderDeviceListener(scanner);
            device.connect(scanner);
            assertEquals(Arrays.asList(device, null), Arrays.asList(await("n_onConnectionCompleted").arguments));
            assertEquals(device, await("n_onConnectionStateChanged").arguments[0]);

            reader.set("SYMBOL.DATAMATRIX", "ON");
            reader.setNextRead("scanner read");
            device.isSymbologyEnabled(Symbology.DATAMATRIX, scanner);
            device.getDataManSystem().sendCommand("GET SYMBOL.DATAMATRIX", scanner);
            device.startScanning();
            device.startAvailabilityListening();
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            assertEquals(Arrays.asList(device, Symbology.DATAMATRIX, true, null), Arrays.asList(await("n_onSymbologyEnabled").arguments));
            assertEquals("ON", ((DmccResponse) await("n_onResponseReceived").arguments[1]).getPayLoad());
            assertEquals("scanner read", ((ReadResults) await("n_onReadResultReceived").arguments[1]).getResultAt(0).getReadString());
            assertEquals(device, await("n_onAvailabilityChanged").arguments[0]);
        } finally {
            device.stopAvailabilityListening();
            device.disconnect();
            reader.close();
        }
    }
}
