/*
 * Drives phone-camera scans through CameraRig. startScanning triggers a scan and makes the preview
 * surface available. feed draws a code into a blank frame and hands it to the camera's preview
 * callback, and next waits for the ReadResults that the device listener queues. Two static
 * MWOverlay settings are changed in one test and put back in a finally block, because they outlive
 * the test and would affect the tests that follow.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** Phone camera scans: trigger, preview frames decoded, results back as ReadResults. */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    private CameraRig rig;

    @After
    public void tearDown() throws InterruptedException {
        if (rig != null) rig.close();
    }

    @Test
    public void codeInAPreviewFrameComesBackAsReadResult() throws Exception {
        // true places the scanner in the rig's container rather than the full-screen dialog.
        rig = new CameraRig(0, true);
        rig.startScanning();
        // the countdown of the scan timeout shows from the first trigger on
        assertEquals(View.VISIBLE, rig.root().findViewWithTag("1116").getVisibility());
        // a resize of the container keeps the preview size upright; a rotation turns it
        Point size = new Point(rig.connector().previewSize);
        // A portrait layout at rotation 0 leaves previewSize as it was.
        rig.container.layout(0, 0, 300, 400);
        assertEquals(size, rig.connector().previewSize);
        // With rotation 90 and a landscape layout, x and y swap: a size (a, b) becomes (b, a).
        shadowOf(rig.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        rig.container.layout(0, 0, 400, 300);
        assertEquals(new Point(size.y, size.x), rig.connector().previewSize);
        // Rotation and layout go back to portrait before the frame is fed.
        shadowOf(rig.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        rig.container.layout(0, 0, 300, 400);
        rig.feed(BarcodeFormat.QR_CODE, "camera scan 1");
        ReadResult result = rig.next(ReadResults.class).getResultAt(0);
        assertTrue(result.isGoodRead());
        assertEquals("camera scan 1", result.getReadString());
        assertEquals(Symbology.QR, result.getSymbology());
        // Flags 0 keep the good-read beep on, so a tone was played.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // the scan is over: the preview stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(shadowOf(rig.camera()).isPreviewing());
    }

    @Test
    public void legacyOverlayWithTheViewportHiddenStillShowsTheTargetRect() throws Exception {
        // overlayMode and isViewportVisible are static, so they are restored in finally even when
        // an assertion fails.
        MWOverlay.overlayMode = MWOverlay.OverlayMode.OM_LEGACY;
        try {
            rig = new CameraRig(0, true);
            rig.startScanning();
            MWOverlay overlay = rig.connector().overlay;
            // The overlay attaches only once the preview runs, so the test waits for it.
            CameraRig.await(() -> overlay.isAttached() ? true : null);
            // viewportView is private and is read by reflection.
            java.lang.reflect.Field f = MWOverlay.class.getDeclaredField("viewportView");
            f.setAccessible(true);
            View view = (View) f.get(overlay);
            // The viewport is hidden before drawing; the view must still be visible after draw.
            MWOverlay.isViewportVisible = false;
            view.draw(new Canvas(Bitmap.createBitmap(CameraRig.W, CameraRig.H, Bitmap.Config.ARGB_8888)));
            assertEquals(View.VISIBLE, view.getVisibility());
        } finally {
            MWOverlay.overlayMode = MWOverlay.OverlayMode.OM_CMB;
            MWOverlay.isViewportVisible = true;
        }
    }

    @Test
    public void disabledSymbologyIsNotReported() throws Exception {
        rig = new CameraRig(0, true);
        // The QR switch is confirmed through the listener before the scan starts, so it is in
        // force for both frames.
        rig.device.setSymbologyEnabled(Symbology.QR, false, (device, symbology, enabled, error) -> rig.events.add("QR " + enabled));
        assertEquals("QR false", rig.next(String.class));
        rig.startScanning();
        // The QR frame yields no result, so the first ReadResults taken is the Code 128 one.
        rig.feed(BarcodeFormat.QR_CODE, "not this");
        rig.feed(BarcodeFormat.CODE_128, "C128-OK");
        ReadResult result = rig.next(ReadResults.class).getResultAt(0);
        assertEquals("C128-OK", result.getReadString());
        assertEquals(Symbology.C128, result.getSymbology());
    }

    @Test
    public void timeoutEndsAScanWithNoCode() throws Exception {
        // false puts the scanner in the full-screen dialog.
        rig = new CameraRig(0, false);
        // The scan timeout is one second.
        assertEquals("NO_ERROR ", rig.send("SET DECODER.MAX-SCAN-TIMEOUT 1"));
        rig.startScanning();
        // in the full-screen dialog too
        assertEquals(View.VISIBLE, rig.root().findViewWithTag("1116").getVisibility());
        rig.feed(BarcodeFormat.QR_CODE, null);
        // Two seconds of looper time pass, beyond the one-second timeout, with no code in the
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ReadResult result = rig.next(ReadResults.class).getResultAt(0);
        assertFalse(result.isGoodRead());
    }
}
