/*
 * Drives preview through the android.hardware.Camera API. openCamera opens the front or back
 * camera, sets display orientation, attaches the TextureView's surface, configures the camera once
 * through CameraConfigurator, applies preview settings and then notifies the listener.
 * resumePreview starts frames and autofocus. setFrameHandler routes frames through
 * PreviewFrameCallback to a Handler, using two rotating buffers or a one-shot callback as the
 * static useCallbackBuffer chooses. pausePreview and release undo these steps. Autofocus relies on
 * the static autoFocusScheduled flag, so no controller starts a timer while it is set.
 */
package com.solvilio.cmbsdk.camera;

import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用android.hardware.Camera的相机实现
 */
public final class LegacyCameraController extends CameraController {
    /**
     * 相机对象
     */
    public Camera camera;
    /**
     * 确保相机的配置只被执行一次
     */
    private boolean configured;
    /**
     * 预处理时相机回调
     */
    private Camera.PreviewCallback previewCallback;
    /**
     * 是否平滑缩放
     */
    private boolean smoothZoom = false;

    /**
     * Shared with frameCallback, which reads the chosen preview size from it for every frame.
     */
    private final CameraConfigurator configurator;
    private final PreviewFrameCallback frameCallback;
    private final boolean focusEnabled = true;

    private String tagName = LegacyCameraController.class.getSimpleName();

    /**
     * 是否使用Buffer
     */
    public static boolean useCallbackBuffer = true;

    public LegacyCameraController(WindowManager windowManager, Resources res) {
        super(windowManager, res);
        this.configurator = new CameraConfigurator(windowManager);
        // Built once for the controller's life. keepCallback is true because a one-shot callback
        // is already removed by the camera after it fires.
        this.frameCallback = new PreviewFrameCallback(this.configurator, true);
    }

    @Override
    public Point getPreviewSize() {
        // Reads the live camera parameters rather than the configurator's stored size. Returns
        // null when no camera is held or the camera rejects the call.
        if (this.camera != null) {
            try {
                Camera.Parameters parameters = this.camera.getParameters();
                return new Point(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void setExposureCompensation(float exposureCompensation) {
        // Stored unclamped before the camera is touched, so openCamera can reapply it after a
        // reopen.
        this.exposureCompensation = exposureCompensation;
        if (this.camera != null) {
            try {
                Camera.Parameters parameters = this.camera.getParameters();
                float minExposure = parameters.getMinExposureCompensation();
                float maxExposure = parameters.getMaxExposureCompensation();
                if (exposureCompensation > maxExposure) {
                    exposureCompensation = maxExposure;
                }

                if (exposureCompensation < minExposure) {
                    exposureCompensation = minExposure;
                }

                // The value is an index in exposure-compensation steps; the cast truncates toward
                // zero, so 2.7 becomes 2 and -1.5 becomes -1.
                parameters.setExposureCompensation((int) exposureCompensation);
                this.camera.setParameters(parameters);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void setZoom(int zoom, boolean smoothly) {
        if (this.camera != null) {
            try {
                Camera.Parameters parameters = this.camera.getParameters();

                // -1表示回退到上一级缩放比例
                if (zoom == -1) {
                    // Steps back one index and uses that ratio as the target. At index 0 the
                    // target stays -1, which the search below maps to the smallest ratio.
                    int zoomLevel = parameters.getZoom() - 1;
                    if (zoomLevel >= 0) {
                        List<Integer> zoomRatios = parameters.getZoomRatios();
                        zoom = zoomRatios.get(zoomLevel);
                    }
                }

                // zoom is matched against getZoomRatios values, which are in hundredths (100 is
                // 1x). For ratios [100, 150, 200], a target of 180 gives distances 80, 30 and 20,
                // so index 2 is chosen. Ties keep the lower index.
                int bestIndex = 0;
                int minDiff = 100000;
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if (zoomRatios != null) {
                    for (int i = 0; i < zoomRatios.size(); ++i) {
                        int diff = zoomRatios.get(i) - zoom;
                        if (Math.abs(diff) < minDiff) {
                            bestIndex = i;
                            minDiff = Math.abs(diff);
                        }
                    }

                    // Smooth mode first jumps to five steps short of the target and refocuses.
                    // After 200 ms it moves to the target and restarts the autofocus timer.
                    // Targets at index 10 or below always go straight there.
                    if (this.smoothZoom && bestIndex > 10) {
                        this.cancelAutoFocus();
                        parameters.setZoom(bestIndex - 5);
                        this.camera.setParameters(parameters);

                        try {
                            this.camera.autoFocus(null);
                        } catch (Exception ignored) {
                        }

                        final int targetIndex = bestIndex;
                        // new Handler() binds to the calling thread's Looper, so this branch needs
                        // a caller thread that has one.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (LegacyCameraController.this.camera != null) {
                                    try {
                                        LegacyCameraController.this.camera.cancelAutoFocus();
                                    } catch (Exception ignored) {
                                    }

                                    parameters.setZoom(targetIndex);
                                    LegacyCameraController.this.camera.setParameters(parameters);
                                }

                                LegacyCameraController.this.scheduleAutoFocus();
                            }
                        }, 200L);
                    } else {
                        // Autofocus is cancelled before the zoom change and rescheduled after it,
                        // so focusing restarts at the new zoom.
                        this.cancelAutoFocus();
                        parameters.setZoom(bestIndex);
                        this.camera.setParameters(parameters);
                        this.scheduleAutoFocus();
                    }
                }
            } catch (RuntimeException ignored) {
            }

        }
    }

    @Override
    public void setFrameHandler(Handler frameHandler, int what) {
        // Does nothing unless a camera is open and preview is running, so resumePreview must come
        // first.
        if (this.camera != null && this.previewing) {
            this.frameCallback.setFrameHandler(frameHandler, what);
            if (useCallbackBuffer) {
                // The callback made here is registered only when no buffer callback is registered
                // yet; otherwise the call just queues another buffer. pausePreview clears the
                // registration.
                this.previewCallback = this.frameCallback.createBufferCallback();
                this.frameCallback.setupPreviewBuffers(this.camera, this.previewCallback, this.configurator.previewSize.x, this.configurator.previewSize.y);
            } else {
                // The one-shot callback delivers a single frame, so each further frame needs
                // another call.
                this.camera.setOneShotPreviewCallback(this.frameCallback);
            }

        }
    }

    @Override
    public void openCamera(TextureView textureView, CameraListener listener) {
        super.openCamera(textureView, listener);
        // 循环体最多执行一次
        for (int trial = 0; this.camera == null && trial < 1; ++trial) {
            // useFrontCamera selects camera id 1, otherwise id 0. If the chosen open yields null,
            // id 0 is tried; a camera that is still null raises a RuntimeException for the caller.
            this.camera = LegacyCameraController.useFrontCamera ? Camera.open(1) : Camera.open(0);
            if (trial == 0 && this.camera == null) {
                this.camera = Camera.open(0);
            }

            if (this.camera == null) {
                throw new RuntimeException("Camera open failed");
            }

            this.opened = true;
            this.getExposureCompensationRange();
            // Orientation and surface are set before configuration, and the listener is told only
            // after every setting is committed.
            this.updateDisplayOrientation();
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                try {
                    this.camera.setPreviewTexture(textureView.getSurfaceTexture());
                } catch (IOException e) {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }

                // configured is never reset, so init runs only on this controller's first open and
                // later opens reuse the display size it recorded.
                if (!this.configured) {
                    this.configured = true;
                    this.configurator.init(this.camera, this.previewResolution.getWidth(), this.previewResolution.getHeight());
                }

                this.configurator.applyParameters(this.camera, this.previewResolution.getWidth(), this.previewResolution.getHeight());
                // Restores a compensation requested earlier, including one set while no camera was
                // open.
                if (!Float.isNaN(this.exposureCompensation)) {
                    this.setExposureCompensation(this.exposureCompensation);
                }

                this.notifyCameraOpened();
            } else {
                throw new RuntimeException("Texture view is not available");
            }

            // Returning here skips the branch below, which handles a camera that was already held.
            return;
        }

        // For a camera already held, only the orientation and surface are refreshed before the
        // listener is notified. The preview size and other settings from the first open stay in
        // place.
        if (this.opened) {
            this.getExposureCompensationRange();
            this.updateDisplayOrientation();
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                try {
                    this.camera.setPreviewTexture(textureView.getSurfaceTexture());
                    if (!Float.isNaN(this.exposureCompensation)) {
                        this.setExposureCompensation(this.exposureCompensation);
                    }

                    this.notifyCameraOpened();
                } catch (IOException e) {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }
            } else {
                throw new RuntimeException("Texture view is not available");
            }

        }
    }

    @Override
    public void setPreviewResolution(CameraPreviewResolution size) {
        // QHD is mapped to FHD; every other resolution is taken as it is.
        if (size == CameraPreviewResolution.QHD) {
            this.previewResolution = CameraPreviewResolution.FHD;
        } else {
            this.previewResolution = size;
        }

    }

    @Override
    public void setFlashlight(boolean enable) {
        if (this.camera != null) {
            try {
                final Camera.Parameters parameters = this.camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null) {
                    // Only cameras offering torch mode are changed; autofocus is cancelled before
                    // the flash mode changes.
                    if (flashModes.contains("torch")) {
                        try {
                            this.camera.cancelAutoFocus();
                        } catch (Exception ignored) {
                        }

                        if (enable) {
                            // Switching on is posted 100 ms later on the calling thread's Looper,
                            // after the autofocus cancel; switching off happens at once.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (LegacyCameraController.this.camera != null) {
                                        parameters.setFlashMode("torch");
                                        LegacyCameraController.this.camera.setParameters(parameters);
                                    }

                                }
                            }, 100L);
                        } else {
                            parameters.setFlashMode("off");
                            this.camera.setParameters(parameters);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Any camera error ends the call with the flash mode unchanged.
                return;
            }
        }
    }

    @Override
    public void updateDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The id must match the camera openCamera chose: 1 for front, 0 for back.
        Camera.getCameraInfo(LegacyCameraController.useFrontCamera ? 1 : 0, info);
        int windowRotation = this.windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (windowRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int cameraRotation = 0;
        // Front cameras mirror the image, so the offset is reversed. Orientation 270 at rotation
        // 90 gives (90+270)%360 = 0, then (360-0)%360 = 0. A back camera with orientation 90 at
        // rotation 0 gives (90-0+360)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraRotation = (degrees + info.orientation) % 360;
            cameraRotation = (360 - cameraRotation) % 360;
        } else {
            cameraRotation = (info.orientation - degrees + 360) % 360;
        }

        // Needs a camera, so this runs only after openCamera has one.
        this.camera.setDisplayOrientation(cameraRotation);
    }

    public void scheduleAutoFocus() {
        Camera.Parameters parameters;
        // With a positive interval, a daemon Timer calls autoFocus 700 ms after scheduling and
        // then every autoFocusDelay ms (3000 by default). The static flag stops a second timer
        // while it is set.
        if (autoFocusDelay > 0) {
            if (autoFocusScheduled) {
                return;
            }

            autoFocusScheduled = true;
            this.autoFocusTimer = new Timer(true);
            this.autoFocusTimer.schedule(new TimerTask() {
                public void run() {
                    if (LegacyCameraController.this.camera != null) {
                        try {
                            LegacyCameraController.this.camera.autoFocus(null);
                        } catch (Exception ignored) {
                        }
                    }

                }
            }, 700L, autoFocusDelay);
        } else {
            // With an interval of zero or less, continuous-picture focus is requested instead. If
            // the camera rejects it, a timer with a fixed 3000 ms period is started as the
            // fallback.
            try {
                parameters = this.camera.getParameters();
            } catch (RuntimeException e) {
                return;
            }

            if (parameters != null) {
                String focusMode = parameters.getFocusMode();
                if (!"continuous-picture".equals(focusMode)) {
                    try {
                        parameters.setFocusMode("continuous-picture");
                        this.camera.setParameters(parameters);
                    } catch (Exception e) {
                        if (autoFocusScheduled) {
                            return;
                        }

                        autoFocusScheduled = true;
                        this.autoFocusTimer = new Timer(true);
                        this.autoFocusTimer.schedule(new TimerTask() {
                            public void run() {
                                if (LegacyCameraController.this.camera != null) {
                                    try {
                                        LegacyCameraController.this.camera.autoFocus(null);
                                    } catch (Exception ignored) {
                                    }
                                }

                            }
                        }, 700L, 3000L);
                    }
                }
            }
        }
    }

    @Override
    public int getMaxZoom() {
        if (this.camera == null) {
            return -1;
        }

        try {
            Camera.Parameters parameters = this.camera.getParameters();
            if (parameters != null && parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // getZoomRatios lists ratios in ascending hundredths, so the last entry is the
                // largest, e.g. 400 for 4x. -1 means no camera, no zoom support or an error.
                return zoomRatios.get(zoomRatios.size() - 1);
            }
        } catch (RuntimeException e) {
            return -1;
        }

        return -1;
    }

    @Override
    public boolean hasFlash() {
        if (this.camera == null) {
            return false;
        }

        try {
            Camera.Parameters parameters = this.camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Only torch mode counts, matching what setFlashlight can switch.
            return flashModes != null && flashModes.contains("torch");
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public float[] getExposureCompensationRange() {
        if (this.camera == null) {
            return null;
        }

        try {
            Camera.Parameters params = this.camera.getParameters();
            float step = params.getExposureCompensationStep();
            float minimum = params.getMinExposureCompensation();
            float maximum = params.getMaxExposureCompensation();
            // Returned as {min, max, step}. min and max are step indices, so -12, 12 and a step of
            // 0.1667 span about -2 to +2 EV. null when no camera is held or on error.
            return new float[]{minimum, maximum, step};
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void release() {
        // The preview and the autofocus timer end with the camera, so a later open starts them
        // again.
        this.pausePreview();
        this.cancelAutoFocus();
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }

        this.opened = false;
        this.listener = null;
        // Clearing the stored compensation stops the next open from reapplying it. configured
        // stays set, so the next open skips init.
        this.exposureCompensation = Float.NaN;
    }

    @Override
    public void cancelAutoFocus() {
        try {
            // With no camera this throws and is swallowed, so the shared timer is still cancelled
            // below.
            this.camera.cancelAutoFocus();
        } catch (Exception ignored) {
        }

        super.cancelAutoFocus();
    }

    @Override
    public void resumePreview() {
        // The previewing guard makes repeated calls harmless, and autofocus scheduling starts
        // together with the preview.
        if (this.camera != null && !this.previewing) {
            this.camera.startPreview();
            this.previewing = true;
            this.scheduleAutoFocus();
        }

    }

    @Override
    public void pausePreview() {
        if (this.camera != null && this.previewing) {
            if (useCallbackBuffer) {
                // Buffer delivery is unregistered and its buffers dropped before the preview
                // stops. The handler is cleared afterwards, so a late callback finds no handler
                // and sends nothing.
                this.frameCallback.setupPreviewBuffers(this.camera, null, 0, 0);
            }

            this.cancelAutoFocus();
            this.camera.stopPreview();
            this.frameCallback.setFrameHandler(null, 0);
            this.previewing = false;
        }
    }
}
