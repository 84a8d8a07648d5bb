package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.cmbsdk.camera.LegacyCameraController;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * A phone-camera reader in an activity, with Robolectric's legacy camera shadow standing in for the
 * camera: the test plays the system's part (the preview surface becomes available) and the
 * camera's (preview frames of 640x480, the shadow's preview size).
 */
class CameraRig {
    /**
     * Preview frame size; the frames fed below are sized for YUV 4:2:0 at 640x480.
     */
    static final int W = 640, H = 480;
    final DeviceEvents events = new DeviceEvents();
    final Activity activity;
    final FrameLayout container;
    final ReaderDevice device;

    /** flags as getPhoneCameraDevice takes them; inContainer false gives the full-screen dialog. */
    CameraRig(int flags, boolean inContainer) throws InterruptedException {
        this(0, flags, inContainer);
    }

    /** mode as getPhoneCameraDevice takes it: 2 is the front camera (camera 1). */
    CameraRig(int mode, int flags, boolean inContainer) throws InterruptedException {
        // Camera 0 faces back, mounted at 90 degrees; camera 1 faces front at 270.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Granted before the connect, which fails without CAMERA.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device = ReaderDevice.getPhoneCameraDevice(activity, mode, flags, inContainer ? container : null);
        device.setReaderDeviceListener(events);
        device.connect((readerDevice, error) -> events.add(error == null ? "connected" : error));
        // Blocks until the connect callback reports; any error fails the constructor here.
        assertEquals("connected", next(String.class));
    }

    CameraConnector connector() throws Exception {
        // connector is a private field of DataManSystem, read by reflection; the cast fails for
        // any other connector.
        java.lang.reflect.Field f = DataManSystem.class.getDeclaredField("connector");
        f.setAccessible(true);
        return (CameraConnector) f.get(device.getDataManSystem());
    }

    Camera camera() throws Exception {
        // Holds only while the legacy controller is in use; otherwise the cast throws.
        return ((LegacyCameraController) connector().cameraController).camera;
    }

    /** Triggers a scan and waits until the camera delivers frames to the decoder. */
    void startScanning() throws Exception {
        device.startScanning();
        openCamera();
    }

    /** The root of the scanner's views: the full-screen dialog's, or else the activity's. */
    View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A closed dialog does not count, so after a dismiss the activity's views are searched.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Makes the preview surface available, as the system does once the preview is laid out. */
    void openCamera() throws Exception {
        // Waited for, since the TextureView may be added only after the main looper runs.
        TextureView view = await(() -> find(root()));
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // Called by hand with the frame size, so the controller opens the camera at 640x480.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, W, H);
        await(() -> {
            try {
                // camera() throws while connector or controller is not set up yet; that counts as
                // not ready.
                return camera() != null && shadowOf(camera()).isPreviewing() ? true : null;
            } catch (Exception e) {
                return null;
            }
        });
        idle();
    }

    /** Hands a frame with the given code (or none, when text is null) to the camera's preview callback. */
    void feed(BarcodeFormat format, String text) throws Exception {
        // 640*480 = 307200 luma bytes plus 153600 chroma bytes = 460800.
        byte[] frame = new byte[W * H * 3 / 2];
        // Only the luma plane, the first W*H bytes, is made white; the code is drawn there.
        java.util.Arrays.fill(frame, 0, W * H, (byte) 255);
        if (text != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 120);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) frame[(y + 60) * W + x + 170] = 0;
        }
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    static TextureView find(View v) {
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextureView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the supplier gives a value (10 s at most). */
    static <T> T await(java.util.function.Supplier<T> value) throws InterruptedException {
        // Wall-clock limit of 10 s, polled every 5 ms; a null from the supplier means not yet.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            T t = value.get();
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    <T> T next(Class<T> type) throws InterruptedException {
        return events.next(type);
    }

    String send(String command) throws Exception {
        return events.send(device, command);
    }

    void close() throws InterruptedException {
        // Waiting for Disconnected keeps a connection from running into the next test.
        if (device.getConnectionState() == ConnectionState.Connected) {
            device.disconnect();
            await(() -> device.getConnectionState() == ConnectionState.Disconnected ? true : null);
        }
    }
}
