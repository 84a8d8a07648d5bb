/*
 * Tests a network reader end to end: ReaderStandIn listens on a loopback port and a DataManSystem
 * connects to it over Ethernet. Each test drives the system from the JUnit thread, and the SDK
 * delivers replies and listener calls on Robolectric's main looper, which only advances when await
 * pumps it. Blocking calls such as sendCommandSync go through off, so they wait on a separate
 * thread while await keeps the looper running. Listeners record what they receive in the shared
 * got map, and tests wait for keys to appear in it. Setup and teardown run around every test, so
 * each test starts disconnected on a fresh port.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.solvilio.cmbsdk.convert.ResponseDecoder;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.OperationCanceledException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.results.ResultCollector;
import com.solvilio.cmbsdk.results.ResultSource;
import com.solvilio.cmbsdk.results.SimpleResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import standin.ReaderStandIn;

/**
 * A network reader (the reader stand-in on loopback) through DataManSystem: connect, commands,
 * unsolicited results, live image, heartbeat, response decoding and result grouping.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkReaderTest {
    /**
     * Fresh per test, and its listening port is handed to the system in startReader.
     */
    private ReaderStandIn reader;
    /**
     * Reassigned by connectsSetsUpDmccAndDisconnects, so stopReader always disconnects the most
     * recently connected system.
     */
    private DataManSystem system;
    /** What the listeners got, by name. */
    private final Map<String, Object> got = new ConcurrentHashMap<>();

    /**
     * Runs before each test, so every test gets its own ReaderStandIn and an unconnected system
     * with the connection listeners already attached.
     */
    @Before
    public void startReader() throws IOException {
        reader = new ReaderStandIn();
        // listen(0) binds an ephemeral port and returns it, so tests never clash over a fixed
        // port.
        system = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.listen(0));
        system.setOnConnectedListener(s -> got.put("connected", s));
        system.setOnDisconnectedListener(s -> got.put("disconnected", s));
        // Stores the exception, not the system, so tests can check its type.
        system.setOnConnectionErrorListener((s, e) -> got.put("error", e));
    }

    /**
     * Disconnects first and waits for Disconnected before closing the ReaderStandIn, so the reader
     * never sees a half-open session from the previous test.
     */
    @After
    public void stopReader() throws Exception {
        system.disconnect();
        await(() -> system.getConnectionState() == ConnectionState.Disconnected);
        reader.close();
    }

    /** Runs the main looper (where the SDK parses replies and calls listeners) until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 12 s deadline; the assertion fails the test with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 12000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Replies and listener calls are queued on the paused main looper, so nothing arrives
            // until it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep lets socket threads deliver more data before the next check.
            Thread.sleep(5);
        }
    }

    /** A blocking call runs off the main thread, which keeps handling the replies meanwhile. */
    private static <T> T off(Callable<T> call) throws Exception {
        // The callable runs on its own daemon thread; being a daemon, a thread left hanging does
        // not keep the JVM alive.
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // Pumps the main looper until the task finishes, because the blocking call waits for
        // replies that are only parsed there.
        await(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers and thrownBy see the SDK's own exception
            // type.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Returns whatever the call throws. If the call succeeds, an AssertionError fails the test.
     */
    private static Exception thrownBy(Callable<?> call) {
        try {
            off(call);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no exception");
    }

    /**
     * connect() only reports that connecting started; completion is observed through the connected
     * listener.
     */
    private void connect() throws InterruptedException {
        assertTrue(system.connect());
        await(() -> got.containsKey("connected"));
    }

    @Test
    public void connectsSetsUpDmccAndDisconnects() throws Exception {
        connect();
        assertTrue(system.isConnected());
        // After connecting, the ReaderStandIn must hold COM.DMCC-RESPONSE 1 and COM.DMCC-EVENT
        // 255, which the system sets as part of its connect setup.
        assertEquals("1", reader.get("COM.DMCC-RESPONSE"));
        assertEquals("255", reader.get("COM.DMCC-EVENT"));
        system.disconnect();
        await(() -> got.containsKey("disconnected"));
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());

        // made on a thread without a looper, a system connects too
        system = off(() -> DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.listen(0)));
        // A new key, because "connected" is already present from the first connect.
        system.setOnConnectedListener(s -> got.put("connected again", s));
        assertTrue(system.connect());
        await(() -> got.containsKey("connected again"));
    }

    @Test
    public void refusedLoginAndClosedPortAreConnectionErrors() throws Exception {
        // connect still returns true: the refused login arrives later, as a LoginFailedException
        // on the error listener.
        assertTrue(system.connect("admin", "wrong"));
        await(() -> got.containsKey("error"));
        assertTrue(got.get("error") instanceof LoginFailedException);
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free, so
        // nothing listens there when nowhere connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        DataManSystem nowhere = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), closedPort);
        nowhere.setOnConnectionErrorListener((s, e) -> got.put("nowhere", e));
        nowhere.connect();
        await(() -> got.containsKey("nowhere"));
        // A refused TCP connection surfaces as an IOException through the error listener.
        assertTrue(got.get("nowhere") instanceof IOException);

        // an unanswered setup command fails the connect of a system that keeps its transport open too
        DataManSystem kept = DataManSystem.createDataManSystemOverConnector(null,
                new EthernetConnector(InetAddress.getLoopbackAddress(), reader.listen(0)), false, null);
        // Response mode 0 makes the ReaderStandIn answer nothing, so the setup command during
        // connect never gets a reply.
        kept.setExtraHeaderData(";0");
        kept.setOnConnectionErrorListener((s, e) -> got.put("kept", e));
        kept.connect();
        // await allows 12 s, which leaves room for the 5 s setup timeout.
        await(() -> got.containsKey("kept")); // after the setup command's 5 s
        assertTrue(got.get("kept") instanceof TimeoutException);
        assertEquals(ConnectionState.Disconnected, kept.getConnectionState());
    }

    @Test
    public void commandsAreAnsweredByListenerSyncCallAndBatch() throws Exception {
        connect();
        // The asynchronous form: the response comes to the listener on the looper.
        system.sendCommand("SET DEVICE.NAME dock-4", (s, response) -> got.put("set", response));
        await(() -> got.containsKey("set"));
        assertEquals(DmccResponseStatus.NO_ERROR, ((DmccResponse) got.get("set")).getStatus());
        // A 3000 ms timeout. The GET reads back the name just set, proving the earlier SET reached
        // the reader.
        assertEquals("dock-4", off(() -> system.sendCommandSync("GET DEVICE.NAME", null, 3000, false)).getPayLoad());

        system.sendBatchCommands(Arrays.asList("SET LIGHT.AIMER ON", "SET BEEP.GOOD 2 1"), s -> got.put("batch", s));
        // The batch listener fires once after both commands; only then are the reader's values
        // checked.
        await(() -> got.containsKey("batch"));
        assertEquals("ON", reader.get("LIGHT.AIMER"));
        assertEquals("2 1", reader.get("BEEP.GOOD"));
    }

    @Test
    public void errorStatusesBecomeTheCodesExceptions() throws Exception {
        connect();
        // An unknown command and an unknown key map to different exception types.
        assertTrue(thrownBy(() -> system.sendCommandSync("NO.SUCH-COMMAND", null, 3000, false)) instanceof InvalidCommandException);
        assertTrue(thrownBy(() -> system.sendCommandSync("GET NO.SUCH-KEY", null, 3000, false)) instanceof InvalidParameterException);
        reader.setOnline(false);
        system.sendCommand("TRIGGER ON", (s, response) -> got.put("trigger", response));
        await(() -> got.containsKey("trigger"));
        // With the asynchronous form, the offline error is carried in the response's getError
        // instead of being thrown.
        assertTrue(((DmccResponse) got.get("trigger")).getError() instanceof SystemOfflineException);
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        connect();
        system.setExtraHeaderData(";0"); // response mode 0: the reader answers nothing
        // The 300 ms timeout keeps the test short; with no reply, sendCommandSync ends in a
        // TimeoutException.
        assertTrue(thrownBy(() -> system.sendCommandSync("GET DEVICE.TYPE", null, 300, false)) instanceof TimeoutException);
    }

    @Test
    public void readerGoingAwayCancelsPendingCommandsAndDisconnects() throws Exception {
        connect();
        // Makes the SET below go unanswered, so it stays pending in the system.
        system.setExtraHeaderData(";0");
        system.sendCommand("SET DECODER.EFFORT 3", (s, response) -> got.put("pending", response));
        // Once the reader has stored the value, the command has been sent and is still waiting for
        // its reply, and only then is the connection dropped.
        await(() -> reader.get("DECODER.EFFORT") != null);
        reader.close();
        await(() -> got.containsKey("disconnected") && got.containsKey("pending"));
        // Losing the connection completes the pending command with an OperationCanceledException
        // instead of leaving it waiting forever.
        assertTrue(((DmccResponse) got.get("pending")).getError() instanceof OperationCanceledException);
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void unsolicitedResultsReachTheirListeners() throws Exception {
        // Thread-safe lists and a StringBuffer, because listener calls and the test's reads may
        // come from different threads.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        StringBuffer offProtocol = new StringBuffer();
        // Result types and listeners are set before connect, so the connect setup already asks the
        // reader for all of these results.
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.XML_STATISTICS,
                ResultType.IMAGE, ResultType.IMAGE_GRAPHICS, ResultType.TRAINING_RESULTS, ResultType.CODE_QUALITY_DATA));
        system.setOnReadStringArrivedListener((s, id, text) -> got.put("read", id + ":" + text));
        system.setOnXmlResultArrivedListener((s, id, xml) -> got.put("xml", id + ":" + xml));
        system.setOnXmlStatisticsArrivedListener((s, xml) -> got.put("statistics", xml));
        system.setOnImageDataArrivedListener((s, id, bytes) -> got.put("imageData", bytes));
        system.setOnImageArrivedListener((s, id, bitmap) -> got.put("image", bitmap));
        system.setOnImageGraphicsArrivedListener((s, id, svg) -> got.put("graphics", id + ":" + svg));
        system.setOnCodeQualityDataArrivedListener((s, xml) -> got.put("quality", xml));
        system.setOnTrainingResultArrivedListener((s, text) -> got.put("training", text));
        system.setOnStatusEventArrivedListener((s, xml) -> got.put("event", xml));
        system.setOnSystemWentOfflineListener(s -> got.put("offline", s));
        system.setOnSystemWentOnlineListener(s -> got.put("online", s));
        system.setOnOffProtocolByteReceivedListener((s, b) -> offProtocol.append((char) b));
        system.setOnBinaryDataTransferProgressListener((s, direction, total, done) -> {
            // Only finished incoming transfers are recorded, one total per transfer; the image
            // data length is later looked up among them.
            if (direction == TransferDirection.Incoming && total == done) progress.add(total);
        });
        connect();
        reader.setNextRead("unsolicited read");
        system.sendCommand("TRIGGER ON");
        // Every listener except offline and online must have fired for one trigger before anything
        // is checked.
        await(() -> got.keySet().containsAll(Arrays.asList("read", "xml", "statistics", "imageData", "image",
                "graphics", "quality", "training", "event")));
        // The id is whatever precedes the colon in the read listener's value; the XML and graphics
        // listeners must report the same id.
        String id = ((String) got.get("read")).split(":")[0];
        assertEquals(id + ":unsolicited read", got.get("read"));
        assertTrue(((String) got.get("xml")).startsWith(id + ":<?xml"));
        assertTrue(((String) got.get("xml")).contains("dW5zb2xpY2l0ZWQgcmVhZA==")); // base64 of the text
        assertTrue(((String) got.get("statistics")).contains("<good_reads>1</good_reads>"));
        assertTrue(((String) got.get("graphics")).startsWith(id + ":<svg"));
        // A check that the listener receives the XML itself.
        assertTrue(((String) got.get("quality")).startsWith("<quality")); // the data, not its byte count
        assertEquals("unsolicited read", got.get("training"));
        assertTrue(((String) got.get("event")).contains("<trigger>"));
        Bitmap image = (Bitmap) got.get("image");
        assertTrue(image.getWidth() > 0 && image.getWidth() == image.getHeight());
        // The recorded totals must include the image's byte length, so a completed transfer
        // matched the image size.
        assertTrue(progress.contains(((byte[]) got.get("imageData")).length));

        reader.setOnline(false);
        await(() -> got.containsKey("offline"));
        reader.setOnline(true);
        await(() -> got.containsKey("online"));

        // Turns off the DMCC header, so the next read string comes back as plain bytes outside the
        // protocol.
        off(() -> system.sendCommandSync("SET COM.DMCC-HEADER 0", null, 3000, false));
        reader.setNextRead("bare");
        system.sendCommand("TRIGGER ON");
        // Each off-protocol byte is appended as a char, so the whole read plus CRLF must arrive
        // byte by byte.
        await(() -> offProtocol.toString().equals("bare\r\n"));
    }

    @Test
    public void liveImageStreamsUntilTurnedOff() throws Exception {
        List<Bitmap> frames = new CopyOnWriteArrayList<>();
        connect();
        // Frames are collected until three have arrived, proving the stream continues past the
        // first frame.
        system.enableLiveImage(ImageFormat.BITMAP, ImageSize.QUARTER, ImageQuality.MEDIUM, (s, bitmap) -> frames.add(bitmap));
        await(() -> frames.size() >= 3);
        // While streaming, the reader's LIVEIMG.MODE is 2; after disableLiveImage it becomes 0.
        assertEquals("2", reader.get("LIVEIMG.MODE"));
        assertNotNull(frames.get(2));
        system.disableLiveImage();
        await(() -> "0".equals(reader.get("LIVEIMG.MODE")));
        assertTrue(!system.isLiveImageEnabled());
    }

    @Test
    public void missedHeartbeatIsReported() throws Exception {
        connect();
        system.setOnHeartbeatResponseMissedListener(s -> got.put("missed", s));
        // Set after connect so the connect setup is still answered; only the later heartbeat
        // queries go unanswered.
        system.setExtraHeaderData(";0"); // the heartbeat query goes unanswered
        // With an interval of 200 and no answers, the missed-heartbeat listener should fire well
        // within await's 12 s.
        system.enableHeartbeat(200);
        await(() -> got.containsKey("missed"));
    }

    @Test
    public void responseDecoderDecodesABinaryReply() throws Exception {
        connect();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Records every progress event, not just the final one, so partial progress can be
        // checked.
        system.setOnBinaryDataTransferProgressListener((s, direction, total, done) -> progress.add(done));
        reader.setNextRead("binary reply");
        // The only sync call here with a final argument of true, used for this binary reply.
        DmccResponse response = off(() -> system.sendCommandSync("LIVEIMG.SEND 0 0 50", null, 3000, true));
        // the bitmap outgrows one read: each stored part reports its progress
        assertTrue(progress.stream().anyMatch(done -> done > 0 && done < response.getBinaryData().length));
        Bitmap bitmap = ResponseDecoder.decodeBitmap(response);
        assertTrue(bitmap.getWidth() > 0 && bitmap.getWidth() == bitmap.getHeight());
        // Decoding the same bytes as ASCII shows the BMP signature "BM" at the start.
        assertTrue(ResponseDecoder.decodeString(response, StandardCharsets.US_ASCII).startsWith("BM"));
    }

    @Test
    public void resultCollectorDeliversOneTriggersPartsTogether() throws Exception {
        // The same three types go to the reader and to the collector, so the collector waits for
        // exactly these parts of each read.
        EnumSet<ResultType> types = EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE);
        system.setResultTypes(types);
        // Runnable::run makes the collector call the listener inline on whatever thread delivers
        // the result.
        ResultCollector collector = new ResultCollector(system, types, Runnable::run);
        ResultCollector.ResultListener listener = new ResultCollector.ResultListener() {
            @Override
            public void onComplexResultArrived(ResultSource source) {
                got.put("complex", source);
            }

            @Override
            public void onSimpleResultDropped(SimpleResult result) {
                got.put("dropped", result);
            }
        };
        collector.setListener(listener);
        connect();
        reader.setNextRead("grouped read");
        system.sendCommand("TRIGGER ON");
        await(() -> got.containsKey("complex"));
        List<SimpleResult> items = ((ResultSource) got.get("complex")).getItems();
        assertEquals(3, items.size());
        // All three items share one id, so they come from the same trigger.
        assertEquals(items.get(0).getKey().getId(), items.get(1).getKey().getId());
        assertEquals(items.get(0).getKey().getId(), items.get(2).getKey().getId());

        // Without images from the reader, a read is never complete and is dropped after 10 s.
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
        got.remove("complex");
        system.sendCommand("TRIGGER ON");
        long start = System.currentTimeMillis();
        // A manual loop with a 14 s limit, beyond the 10 s drop delay, ending in an assertion
        // instead of await's 12 s failure.
        while (!got.containsKey("dropped") && System.currentTimeMillis() - start < 14000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(got.containsKey("dropped"));
        // An incomplete read must be dropped, never delivered as a complex result.
        assertTrue(!got.containsKey("complex"));
        collector.close();
    }
}
