/*
 * Tests the phone-camera reader's image paths with native graphics, so Bitmap encoding and
 * decoding really run. Each test builds a CameraRig in a container. It then pushes a PNG through
 * the IMAGE.LOAD command, hands decoder results straight to the connector, or feeds a preview
 * frame. Each test then waits on the rig's event queue for the ReadResults, strings or bitmaps
 * that listeners add. tearDown disconnects the rig, so each test starts from its own connection.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.manateeworks.BarcodeScanner;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Phone camera: still images from the host, result images and graphics, live image, statistics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraImageTest {
    private CameraRig rig;

    @After
    public void tearDown() throws InterruptedException {
        // rig stays null when a test fails before building it; close disconnects only a connected
        // device and waits until it reports Disconnected.
        if (rig != null) rig.close();
    }

    /** A 400x400 PNG holding a QR code with the given text. */
    private static byte[] png(String text) throws Exception {
        // The BitMatrix is exactly 400x400 pixels including the quiet zone, so it fills the pixel
        // array one to one.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[400 * 400];
        // The array is row-major, so index i is x = i % 400, y = i / 400; for example i = 401 is
        // pixel (1, 1). Set modules become opaque black and the rest opaque white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i % 400, i / 400) ? 0xFF000000 : 0xFFFFFFFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the decoder sees the exact modules.
        Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sends IMAGE.LOAD with the declared length and the bytes; returns the reply status or error. */
    private String load(int length, byte[] bytes) throws InterruptedException {
        // The declared length goes in the command text and the image travels as its binary
        // payload. The callback prefixes "load " to either the status or the error's simple class
        // name, so both outcomes compare as one string.
        rig.device.getDataManSystem().sendCommand("IMAGE.LOAD " + length, bytes, 10000, false, (system, response) ->
                rig.events.add("load " + (response.getError() == null ? response.getStatus() : response.getError().getClass().getSimpleName())));
        // Only the reply string is taken here; a ReadResults from the decode stays queued for the
        // caller.
        return rig.next(String.class);
    }

    @Test
    public void stillImageFromTheHostIsDecoded() throws Exception {
        rig = new CameraRig(0, true);
        byte[] image = png("still image 5");
        // The reply comes first; the decode is reported separately as a ReadResults event.
        assertEquals("load NO_ERROR", load(image.length, image));
        ReadResult result = rig.next(ReadResults.class).getResultAt(0);
        assertTrue(result.isGoodRead());
        assertEquals("still image 5", result.getReadString());
    }

    @Test
    public void batchKeepsTheLimitOfEachSymbology() throws Exception {
        rig = new CameraRig(0, true);
        // The reply has an empty payload, hence the trailing space that send puts between status
        // and payload.
        assertEquals("NO_ERROR ", rig.send("SET MULTICODE.NUMBER-OF-CODES 3"));
        // one code each of 1D (type 11), QR (13) and DotCode (19), one the limit of each
        ArrayList<BarcodeScanner.MWResult> codes = new ArrayList<>();
        for (int type : new int[] {11, 13, 19}) {
            BarcodeScanner.MWResult code = new BarcodeScanner.MWResult();
            code.type = type;
            code.text = "code " + type;
            code.bytes = code.text.getBytes();
            code.bytesLength = code.bytes.length;
            codes.add(code);
        }
        // This skips the camera and the decoder and gives the connector the three hand-built codes
        // as one batch.
        rig.connector().onBatchResults(codes, 0);
        ReadResults results = rig.next(ReadResults.class);
        // the merged read string first, then one result per code
        assertEquals("code 11\r\ncode 13\r\ncode 19", results.getResultAt(0).getReadString());
        // Index 2 is the second code, type 13, reported as Symbology.QR.
        assertEquals(Symbology.QR, results.getResultAt(2).getSymbology());
    }

    @Test
    public void stillImageAndImageFormatErrors() throws Exception {
        rig = new CameraRig(0, true);
        byte[] image = png("x");
        // a length that differs from the bytes sent is refused, and nothing is decoded
        assertEquals("load InvalidParameterException", load(image.length + 1, image));
        // bytes that are no image format at all give a no-read
        assertEquals("load NO_ERROR", load(5, new byte[] {1, 2, 3, 4, 5}));
        // Bytes that are not an image still get a NO_ERROR reply; the no-read then arrives as its
        // own ReadResults.
        assertFalse(rig.next(ReadResults.class).getResultAt(0).isGoodRead());
        // live images come as BMP (0) or JPEG (1) only
        assertEquals("InvalidParameterException", rig.send("LIVEIMG.SEND 0 2 50"));
        // The format must be given as a number, so "jpeg" is refused.
        assertEquals("InvalidParameterException", rig.send("LIVEIMG.SEND 1 jpeg 50"));
    }

    @Test
    public void resultImageGraphicsAndStatistics() throws Exception {
        rig = new CameraRig(0, true);
        DataManSystem system = rig.device.getDataManSystem();
        rig.device.enableImage(true);
        rig.device.enableImageGraphics(true);
        // A StringBuilder, not a String, is queued so that next(StringBuilder.class) can tell the
        // statistics apart from command replies.
        system.setOnXmlStatisticsArrivedListener((s, xml) -> rig.events.add(new StringBuilder(xml)));
        // The types already enabled are copied, so adding XML_STATISTICS keeps them on.
        EnumSet<ResultType> types = EnumSet.copyOf(system.getResultTypes());
        types.add(ResultType.XML_STATISTICS);
        system.setResultTypes(types);
        // Format 0 and size 2 are what the header and width checks after the decode rely on.
        assertEquals("NO_ERROR ", rig.send("SET IMAGE.FORMAT 0"));
        assertEquals("NO_ERROR ", rig.send("SET IMAGE.SIZE 2"));
        byte[] image = png("graphics 6");
        assertEquals("load NO_ERROR", load(image.length, image));
        ReadResult result = rig.next(ReadResults.class).getResultAt(0);
        assertEquals("graphics 6", result.getReadString());
        // BMP, scaled down twice: 400 -> 100
        assertEquals('B', result.getImageData()[0]);
        assertEquals('M', result.getImageData()[1]);
        assertEquals(100, result.getImage().getWidth());
        // The graphics carry the read string and the symbology name as text elements.
        assertTrue(result.getImageGraphics().contains(">graphics 6</text>"));
        assertTrue(result.getImageGraphics().contains(">QR</text>"));
        // The statistics count this one decode as a good read.
        assertTrue(rig.next(StringBuilder.class).toString().contains("<good_reads>1</good_reads>"));
    }

    @Test
    public void liveImageShowsTheLastFrame() throws Exception {
        rig = new CameraRig(0, true);
        rig.startScanning();
        // A frame without a code is fed, so the camera has a last frame for the live image to
        // show.
        rig.feed(BarcodeFormat.QR_CODE, null);
        // Null bitmaps are dropped, so only a real frame reaches the queue.
        rig.device.getDataManSystem().enableLiveImage(ImageFormat.JPEG, ImageSize.FULL, ImageQuality.MEDIUM,
                (system, bitmap) -> { if (bitmap != null) rig.events.add(bitmap); });
        // the frame turned upright (portrait display) and cropped to the visible part of the preview
        Bitmap live = rig.next(Bitmap.class);
        assertNotNull(live);
        rig.device.getDataManSystem().disableLiveImage();
        // The 640x480 frame is landscape, so a height greater than the width shows it was turned.
        assertTrue(live.getWidth() > 1 && live.getHeight() > live.getWidth());
    }
}
