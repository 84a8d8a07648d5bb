package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.solvilio.cmbsdk.camera.CameraController;
import com.solvilio.cmbsdk.readerdevice.ReadResults;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** Phone camera preview controls: torch, zoom, exposure, soft trigger, volume keys, close button, full-screen dialog. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    private CameraRig rig;

    @After
    public void tearDown() throws InterruptedException {
        if (rig != null) rig.close();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void focusPreviewSizeTorchZoomAndExposure() throws Exception {
        // a fixed-focus camera with a full-HD preview size, a torch and four zoom steps
        Camera camera = Camera.open(0);
        // Set and released before the rig exists, so the reader finds these values when it opens
        // camera 0.
        Camera.Parameters p = camera.getParameters();
        p.set("focus-mode", "fixed");
        p.set("focus-mode-values", "fixed");
        p.set("preview-size-values", "640x480,1280x720,1920x1080");
        p.set("flash-mode-values", "off,torch");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "3");
        p.set("zoom-ratios", "100,150,200,300");
        camera.release();
        rig = new CameraRig(512, true);
        // 1920x1080 is in the size list above, so the full-HD request can be met and the width
        // check below can hold.
        rig.connector().useFhd = true;
        // asked for before the first scan, the torch is lit once the preview runs
        assertEquals("NO_ERROR ", rig.send("SET LIGHT.INTERNAL-ENABLE ON"));
        rig.startScanning();
        p = rig.camera().getParameters();
        // the camera keeps the one focus mode it has and previews at the full-HD size asked for
        assertEquals("fixed", p.getFocusMode());
        assertEquals(1920, p.getPreviewSize().width);
        // The flash mode changes only once the main looper runs, hence an idle before each flash
        // check.
        idleFor(200);
        assertEquals("torch", p.getFlashMode());
        assertEquals("NO_ERROR ON", rig.send("GET LIGHT.INTERNAL-ENABLE"));

        rig.device.setLightsOn(false, (device, on, error) -> rig.events.add("lights " + on));
        assertEquals("lights false", rig.next(String.class));
        idleFor(200);
        assertEquals("off", p.getFlashMode());
        // Tag 1111 is the torch button; clicking it with the torch off lights it again.
        rig.root().findViewWithTag("1111").performClick();
        idleFor(200);
        assertEquals("torch", p.getFlashMode());

        // 150 and 200 are indexes 1 and 2 of zoom-ratios; ZOOM 2 picks 200, so getZoom reads 2.
        assertEquals("NO_ERROR ", rig.send("SET CAMERA.ZOOM-PERCENT 150 200"));
        assertEquals("NO_ERROR ", rig.send("SET CAMERA.ZOOM 2"));
        assertEquals(2, p.getZoom());
        // The zoom button wraps from the last level back to 0, then steps to 1.
        rig.root().findViewWithTag("1110").performClick();
        assertEquals(0, p.getZoom());
        rig.root().findViewWithTag("1110").performClick();
        assertEquals(1, p.getZoom());

        // Applied with no idle, so the parameter is read back directly.
        rig.device.setCameraExposureCompensation(2);
        assertEquals(2, p.getExposureCompensation());

        // a disconnect after the scan stopped: the next camera reader's scan still autofocuses,
        // on the front camera, which has no zoom
        rig.device.stopScanning();
        rig.close();
        // Mode 2 is the front camera, camera 1, with flags 0.
        rig = new CameraRig(2, 0, true);
        rig.startScanning();
        Camera next = rig.camera();
        // Polled, since the focus request may come only after the looper has run.
        CameraRig.await(() -> shadowOf(next).hasRequestedAutoFocus() ? true : null);
        // a camera released while it previews previews again once opened and resumed
        CameraController controller = rig.connector().cameraController;
        controller.release();
        // The release cleared the preview, so the TextureView is found again and handed back to
        // the controller.
        controller.openCamera(CameraRig.find(rig.root()), null);
        controller.resumePreview();
        assertTrue(shadowOf(rig.camera()).isPreviewing());
    }

    @Test
    public void triggersAndCloseButtonInTheFullScreenDialog() throws Exception {
        // flags: no good-read beep (2), volume keys of the activity (4) and the soft trigger button (8); no container
        rig = new CameraRig(2 | 4 | 8, false);
        rig.startScanning();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // the close button ends the first scan with a no-read
        rig.root().findViewWithTag("1112").performClick();
        assertFalse(rig.next(ReadResults.class).getResultAt(0).isGoodRead());
        assertFalse(first.isShowing());

        // a volume key opens the scanner again
        View content = rig.activity.findViewById(android.R.id.content);
        // Both down and up are sent to the content view, as a full key press.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The new dialog shows only after the looper runs; the first, closed dialog is not
        // accepted.
        Dialog second = CameraRig.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != first && d.isShowing() ? d : null;
        });
        assertNotSame(first, second);

        // the trigger button starts decoding
        rig.openCamera();
        rig.root().findViewById(R.id.btnTrigger).performClick();
        rig.feed(BarcodeFormat.QR_CODE, "soft trigger");
        assertEquals("soft trigger", rig.next(ReadResults.class).getResultAt(0).getReadString());
        // Flag 2 turns the good-read beep off, so no tone is played.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // The dialog closes on a later pass of the main looper, not with the result.
        idleFor(50);
        assertFalse(second.isShowing());
    }
}
