package mono.com.solvilio.cmbsdk.readerdevice;

import static mono.android.ManagedSide.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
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
public class ReaderDevicePeersTest {
    @Test
    public void eachReaderDeviceListenerPeerDeliversItsEventToTheManagedSide() throws Exception {
        synchronized (Runtime.class) { Runtime.arrivals.clear(); }
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ReaderStandIn reader = ManagedSide.serve(bluetooth);
        ReaderDevice device = ReaderDevice.getBluetoothReaderDevice(app, bluetooth);
        try {
            device.setReaderDeviceListener(new ReaderDevice_ReaderDeviceListenerImplementor());
            device.connect(new ReaderDevice_OnConnectionCompletedListenerImplementor());
            assertEquals(Arrays.asList(device, null), Arrays.asList(await("n_onConnectionCompleted").arguments));
            assertEquals(device, await("n_onConnectionStateChanged").arguments[0]);

            reader.set("BATTERY.CHARGE", "80");
            reader.setNextRead("peer read");
            device.setSymbologyEnabled(Symbology.QR, true, new ReaderDevice_OnSymbologyListenerImplementor());
            device.setLightsOn(true, new ReaderDevice_OnLightsListenerImplementor());
            device.getDeviceBatteryLevel(new ReaderDevice_OnDeviceBatteryLevelListenerImplementor());
            device.startScanning();
            device.resetConfig(new ReaderDevice_OnResetConfigListenerImplementor());
            device.startAvailabilityListening();
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            assertEquals(Arrays.asList(device, Symbology.QR, true, null), Arrays.asList(await("n_onSymbologyEnabled").arguments));
            assertEquals(Arrays.asList(device, true, null), Arrays.asList(await("n_onLightsOnCompleted").arguments));
            assertEquals(Arrays.asList(device, 80, null), Arrays.asList(await("n_onDeviceBatteryLevelReceived").arguments));
            assertEquals(Arrays.asList(device, null), Arrays.asList(await("n_onResetConfigCompleted").arguments));
            assertEquals("peer read", ((ReadResults) await("n_onReadResultReceived").arguments[1]).getResultAt(0).getReadString());
            assertEquals(device, await("n_onAvailabilityChanged").arguments[0]);
        } finally {
            device.stopAvailabilityListening();
            device.disconnect();
            reader.close();
        }
    }
}
