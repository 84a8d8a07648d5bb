package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.solvilio.cmbsdk.DeviceEvents;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.ReaderStandIn;

/**
 * A reader device over a bonded Bluetooth reader, the stand-in answering on the socket's streams:
 * availability, connect, read results, trigger, beep, symbologies, lights, battery and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderDeviceTest {
    /**
     * One listener for the device and every callback; next(type) takes that type's events in
     * arrival order.
     */
    private final DeviceEvents events = new DeviceEvents();
    private volatile boolean done;
    private ReaderStandIn reader;
    private BluetoothDevice bluetoothDevice;
    private ReaderDevice device;
    private OutputStream feeder;

    @Before
    public void setUp() throws IOException {
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The device must be bonded so that it counts as available and creates a socket.
        shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands out one RFCOMM socket; the stand-in serves its streams.
        ShadowBluetoothSocket socket = shadowOf(bluetoothDevice.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        final PipedInputStream sink = socket.getOutputStreamSink();
        reader = new ReaderStandIn();
        // Polled: the app does not flush, and a pipe's reader then waits up to a second per write.
        reader.serve(new FilterInputStream(sink) {
            @Override
            public int read() throws IOException {
                // Polls with 2 ms sleeps until bytes are present, and ends the stream once done is
                // set or the thread is interrupted.
                while (sink.available() == 0) {
                    if (done) return -1;
                    try { Thread.sleep(2); } catch (InterruptedException e) { return -1; }
                }
                return sink.read();
            }
        }, feeder = socket.getInputStreamFeeder());
        device = ReaderDevice.getBluetoothReaderDevice(RuntimeEnvironment.getApplication(), bluetoothDevice);
        device.setReaderDeviceListener(events);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Tests that never connected have no Disconnected event to wait for, so disconnect is
        // skipped for them.
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.disconnect();
            awaitState(ConnectionState.Disconnected);
        }
        done = true;
        reader.close();
    }

    private void awaitState(ConnectionState state) throws InterruptedException {
        // Skips earlier state events until the wanted one arrives.
        while (events.next(ConnectionState.class) != state) { }
    }

    private void connect() throws InterruptedException {
        // The completion listener adds the error to the text, so "connected null" means connected
        // without error.
        device.connect((readerDevice, error) -> events.add("connected " + error));
        assertEquals("connected null", events.next(String.class));
    }

    private ReadResult trigger(String text) throws InterruptedException {
        reader.setNextRead(text);
        device.startScanning();
        ReadResults results = events.next(ReadResults.class);
        // One trigger must give exactly one result, which is returned.
        assertEquals(1, results.getCount());
        return results.getResultAt(0);
    }

    @Test
    public void availableWhileBondedAndBondChangesReachTheListener() throws InterruptedException {
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());
        assertTrue(device.startAvailabilityListening());
        shadowOf(bluetoothDevice).setBondState(BluetoothDevice.BOND_NONE);
        // The bond-state broadcast is what reaches the availability listener; changing the shadow
        // alone sends nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, events.next(ReaderDevice.Availability.class));
        device.stopAvailabilityListening();
    }

    @Test
    public void connectCompletesAndDisconnectIsReported() throws InterruptedException {
        connect();
        // The connect listener's string comes first; the states Connecting and Connected follow as
        // separate events.
        assertEquals(ConnectionState.Connecting, events.next(ConnectionState.class));
        assertEquals(ConnectionState.Connected, events.next(ConnectionState.class));
        device.disconnect();
        awaitState(ConnectionState.Disconnected);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void triggerReadsArriveAsReadResultsAndBeepReachesTheReader() throws InterruptedException {
        connect();
        ReadResult result = trigger("hello");
        assertEquals("hello", result.getReadString());
        assertEquals(Symbology.QR, result.getSymbology());
        assertTrue(result.getXml().contains("<full_string"));
        device.stopScanning();
        device.beep();
        awaitCommand("BEEP 1 1");
        // stopScanning must have sent TRIGGER OFF by the time the beep command has arrived.
        assertTrue(reader.commands().contains("TRIGGER OFF"));
    }

    @Test
    public void readStringFollowsCharsetHeaderEncodingAndParser() throws InterruptedException {
        connect();
        // The stand-in sends UTF-8 bytes; header 000001 says ISO-8859-1, and is removed.
        assertEquals("\u00c3\u00a9", trigger("\\000001\u00e9").getReadString());
        device.setReadStringEncoding(ReadStringEncoding.UTF_8);
        assertEquals("\u00e9", trigger("\\000001\u00e9").getReadString());
        device.setReadStringEncoding(ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE);
        // A tab, byte 0x9, appears as <0x9> in this mode.
        assertEquals("a<0x9>b", trigger("a\tb").getReadString());
        // No parser is set yet, so no JSON is produced.
        assertNull(trigger("a").getParsedJSON());
        device.setParser(ReaderDevice.ResultParser.GS1);
        // "a" is not valid GS1 data, so the JSON reports a failure instead of being null.
        assertTrue(trigger("a").getParsedJSON().contains("\"Failed\""));
    }

    @Test
    public void imagesAndGraphicsAreAttachedOnceEnabled() throws InterruptedException {
        connect();
        // Images are off until enabled, so the first result has no image data.
        assertNull(trigger("a").getImageData());
        device.enableImage(true);
        device.enableImageGraphics(true);
        ReadResult result = trigger("b");
        assertNotNull(result.getImageData());
        assertTrue(result.getImageGraphics().contains("<svg"));
    }

    @Test
    public void symbologyIsSetAndQueried() throws InterruptedException {
        connect();
        device.setSymbologyEnabled(Symbology.QR, false, (d, symbology, enabled, error) -> events.add("set " + symbology + " " + enabled + " " + error));
        assertEquals("set QR false null", events.next(String.class));
        // Disabling QR sets SYMBOL.QR to OFF on the reader, and the later query reads that back.
        assertEquals("OFF", reader.get("SYMBOL.QR"));
        device.isSymbologyEnabled(Symbology.QR, (d, symbology, enabled, error) -> events.add("get " + symbology + " " + enabled + " " + error));
        assertEquals("get QR false null", events.next(String.class));
    }

    @Test
    public void lightsAreSetAndQueried() throws InterruptedException {
        connect();
        device.setLightsOn(true, (d, on, error) -> events.add("set " + on + " " + error));
        assertEquals("set true null", events.next(String.class));
        device.isLightsOn((d, on, error) -> events.add("get " + on + " " + error));
        assertEquals("get true null", events.next(String.class));
    }

    @Test
    public void batteryLevelIsRead() throws InterruptedException {
        // Set before connect, so the value is already on the reader when it is queried.
        reader.set("BATTERY.CHARGE", "80");
        connect();
        device.getDeviceBatteryLevel((d, level, error) -> events.add(level + " " + error));
        assertEquals("80 null", events.next(String.class));
    }

    @Test
    public void resetConfigRestoresTheReadersDefaults() throws InterruptedException {
        connect();
        // A null listener: the SET is sent with no callback.
        device.setSymbologyEnabled(Symbology.QR, false, null);
        device.resetConfig((d, error) -> events.add("reset " + error));
        assertEquals("reset null", events.next(String.class));
        // The last two commands the reader got must be this SET followed by CONFIG.DEFAULT, in
        // that order.
        assertEquals("[SET SYMBOL.QR OFF, CONFIG.DEFAULT]", reader.commands().subList(reader.commands().size() - 2, reader.commands().size()).toString());
        assertNull(reader.get("SYMBOL.QR"));
    }

    @Test
    public void anErrorAnswerReachesTheListenersErrorArgument() throws InterruptedException {
        connect();
        // The stand-in knows no LIGHT.INTERNAL-ENABLE until it is set: an unknown state, and the error.
        device.isLightsOn((d, on, error) -> events.add(on + " " + (error != null)));
        // on is null and error is not null: an error answer gives no lights state.
        assertEquals("null true", events.next(String.class));
    }

    @Test
    public void imagesAreMergedOnlyWhenIdsMatchAndAParseFailureGivesEmptyResults() throws Exception {
        connect();
        device.enableImage(true);
        // Enabling images changes DATA.RESULT-TYPE to 10, and frames are only injected once the
        // reader has seen that.
        awaitCommand("SET DATA.RESULT-TYPE 10");
        unsolicited(7, 2, "<result id=\"7\" image_id=\"7\"><general><full_string encoding=\"base64\">YQ==</full_string></general></result>".getBytes());
        // An image frame with a different id; it must not attach to read 7.
        unsolicited(8, 4, new byte[] {8});
        unsolicited(7, 4, new byte[] {7});
        ReadResults results = events.next(ReadResults.class);
        assertEquals("a", results.getResultAt(0).getReadString());
        // The merged result carries the id-7 image, byte 7, not the id-8 one.
        assertArrayEquals(new byte[] {7}, results.getResultAt(0).getImageData());

        device.enableImage(false);
        awaitCommand("SET DATA.RESULT-TYPE 2");
        // The general element is never closed, so the XML cannot be parsed, and the result is an
        // empty ReadResults instead of an error.
        unsolicited(9, 2, "<result id=\"9\"><general></result>".getBytes());
        assertEquals(0, events.next(ReadResults.class).getCount());
    }

    /** Writes an unsolicited DMCC reply with a binary body into the app's side of the socket. */
    private void unsolicited(int responseId, int status, byte[] body) throws IOException {
        OutputStream out = feeder;
        // Locks the feeder so the header and body go out together, not interleaved with other
        // writers that lock the same stream.
        synchronized (out) {
            // The header carries the response id, the status in brackets and the body length in
            // bytes, ended by CRLF.
            out.write(("||::" + responseId + "[" + status + "]" + body.length + "\r\n").getBytes());
            out.write(body);
            out.flush();
        }
    }

    private void awaitCommand(String command) throws InterruptedException {
        // Polls the reader's command log every 5 ms for up to 10 s, and on failure lists the
        // commands seen.
        for (long end = System.currentTimeMillis() + 10000; !reader.commands().contains(command); Thread.sleep(5)) {
            assertTrue("no " + command + " in " + reader.commands(), System.currentTimeMillis() < end);
        }
    }
}
