package mono.com.solvilio.cmbsdk;

import static mono.android.ManagedSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.DmccResponseStatus;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import mono.android.ManagedSide;
import mono.android.Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataManSystemPeersTest {
    @Test
    public void eachDataManSystemListenerPeerDeliversItsEventToTheManagedSide() throws Exception {
        synchronized (Runtime.class) { Runtime.arrivals.clear(); }
        BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        ReaderStandIn reader = ManagedSide.serve(bluetooth);
        DataManSystem system = DataManSystem.createDataManSystemOverBluetooth(bluetooth);
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.XML_STATISTICS,
                ResultType.IMAGE, ResultType.IMAGE_GRAPHICS, ResultType.TRAINING_RESULTS));
        system.setOnReadStringArrivedListener(new DataManSystem_OnReadStringArrivedListenerImplementor());
        system.setOnXmlResultArrivedListener(new DataManSystem_OnXmlResultArrivedListenerImplementor());
        system.setOnXmlStatisticsArrivedListener(new DataManSystem_OnXmlStatisticsArrivedListenerImplementor());
        system.setOnImageArrivedListener(new DataManSystem_OnImageArrivedListenerImplementor());
        system.setOnImageDataArrivedListener(new DataManSystem_OnImageDataArrivedListenerImplementor());
        system.setOnImageGraphicsArrivedListener(new DataManSystem_OnImageGraphicsArrivedListenerImplementor());
        system.setOnTrainingResultArrivedListener(new DataManSystem_OnTrainingResultArrivedListenerImplementor());
        system.setOnStatusEventArrivedListener(new DataManSystem_OnStatusEventArrivedListenerImplementor());
        system.setOnSystemWentOfflineListener(new DataManSystem_OnSystemWentOfflineListenerImplementor());
        system.setOnSystemWentOnlineListener(new DataManSystem_OnSystemWentOnlineListenerImplementor());
        system.setOnOffProtocolByteReceivedListener(new DataManSystem_OnOffProtocolByteReceivedListenerImplementor());
        system.setOnHeartbeatResponseMissedListener(new DataManSystem_OnHeartbeatResponseMissedListenerImplementor());
        try {
            system.connect();
            ManagedSide.until(system::isConnected);
            reader.setNextRead("abc");
            system.sendCommand("TRIGGER ON", new DataManSystem_OnResponseReceivedListenerImplementor());
            system.enableLiveImage(ImageFormat.BITMAP, ImageSize.QUARTER, ImageQuality.LOW, new DataManSystem_OnLiveImageArrivedListenerImplementor());
            reader.setOnline(false);
            reader.setOnline(true);

            assertEquals(DmccResponseStatus.NO_ERROR, ((DmccResponse) await("n_onResponseReceived").arguments[1]).getStatus());
            Object[] read = await("n_onReadStringArrived").arguments;
            assertEquals(Arrays.asList(system, read[1], "abc"), Arrays.asList(read));
            assertEquals(read[1], await("n_onXmlResultArrived").arguments[1]);
            assertTrue(((String) await("n_onXmlStatisticsArrived").arguments[1]).contains("<good_reads>1<"));
            assertTrue(((byte[]) await("n_onImageDataArrived").arguments[2]).length > 0);
            assertNotNull(await("n_onImageArrived").arguments[2]);
            assertTrue(((String) await("n_onImageGraphicsArrived").arguments[2]).contains("abc"));
            assertEquals("abc", await("n_onTrainingResultArrived").arguments[1]);
            assertTrue(((String) await("n_onStatusEventArrived").arguments[1]).contains("<trigger>"));
            assertEquals(system, await("n_onSystemWentOffline").arguments[0]);
            assertEquals(system, await("n_onSystemWentOnline").arguments[0]);
            assertNotNull(await("n_onLiveImageArrived").arguments[1]);
            system.disableLiveImage();

            // Without its DMCC header the reader sends the bare read string: bytes off the protocol.
            reader.set("COM.DMCC-HEADER", "0");
            system.sendCommand("TRIGGER ON");
            assertEquals((byte) 'a', await("n_onOffProtocolByteReceived").arguments[1]);

            // A Bluetooth link that is no longer connected misses its heartbeat.
            system.enableHeartbeat(20);
            bluetooth.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
            assertEquals(system, await("n_onHeartbeatResponseMissed").arguments[0]);
        } finally {
            system.disconnect();
            reader.close();
        }
    }
}
