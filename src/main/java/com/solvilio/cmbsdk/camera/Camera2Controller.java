/*
 * Drives a camera through the Camera2 API to show a live preview on a TextureView and to hand each
 * frame's luminance bytes to a caller-supplied Handler. openCamera picks a camera and preview
 * size, then opens the device on a background HandlerThread; the device and session callbacks
 * build one capture session that feeds both the view and an ImageReader. A single shared
 * CaptureRequest.Builder holds every setting, and zoom, flash, exposure, metering and the timed
 * autofocus cycle each change it and send a request built from it while the inherited previewing
 * flag is set. release closes the session, the device and then the thread, and a semaphore keeps
 * release from overlapping a pending open.
 */
package com.solvilio.cmbsdk.camera;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Relies on state inherited from CameraController, such as previewing, opened, useFrontCamera,
 * previewResolution, autoFocusDelay and exposureCompensation; previewing gates every frame copy
 * and every resubmitted request.
 */
public class Camera2Controller extends CameraController {
    private String tag = Camera2Controller.class.getSimpleName();

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    /**
     * One permit. openCamera takes it with a timeout before asking the manager to open a device,
     * and the first device callback gives it back, or the catch blocks do if the open call throws;
     * release blocks on it so teardown cannot run while an open is still pending.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    private Surface previewSurface;
    private CaptureRequest previewRequest;
    private boolean initialized = false;

    private int imageCount = 0;
    private int maxImages = 4;
    private ImageReader imageReader;
    /**
     * Holds the Y plane of the latest frame, one byte per pixel, sized previewWidth *
     * previewHeight in openCamera; the same array is posted for every frame and overwritten by the
     * next one.
     */
    private byte[] frameBuffer = null;

    /**
     * Target and message code for frame delivery, set by setFrameHandler; while the handler is
     * null, frames are still copied but not posted.
     */
    private Handler callbackHandler = null;
    private int callbackMessage = 0;

    private TextureView textureView;

    /**
     * Thread whose Looper runs the device state callbacks, the image listener and the capture
     * callbacks; created at most once until stopBackgroundThread clears it.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private int sensorOrientation;
    private int previewWidth;
    private int previewHeight;
    /**
     * Chosen by setupCameraOutputs from the YUV_420_888 output sizes; it sizes the ImageReader,
     * the texture buffer and the view transform.
     */
    private Size previewSize;

    private String cameraId;

    private boolean flashAvailable;

    private float maxZoom;
    /**
     * Single builder behind every request; each setter mutates it and rebuilds, so settings such
     * as torch, crop region and exposure accumulate across calls. A new builder is made for each
     * session, and closeSession nulls it.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Crop region from the preview template, captured in the first configured session and used by
     * applyZoom for a zoom of 100; release does not clear it.
     */
    private Rect defaultCropRegion = null;
    /**
     * Set when an autofocus START trigger is sent and cleared by the first TAG_FOCUS_SET result
     * whose state is not an active scan, so the switch back to continuous focus happens once per
     * cycle.
     */
    private boolean afTriggerPending = true;

    private float minExposureCompensation = 0;
    private float maxExposureCompensation = 0;
    /**
     * Filled by getExposureCompensationRange; an exposureStep of 0 means the range has not been
     * read, and setMeteringArea and setExposureCompensation then return early.
     */
    private float exposureStep = 0;

    /**
     * Runs on the background thread for each image written to the reader. acquireLatestImage drops
     * older queued images, so a slow consumer gets the newest frame. Only the first plane is read;
     * for YUV_420_888 that is the luminance plane, so the posted buffer is a width by height
     * grayscale frame. Each acquired image is closed on both branches so the reader, which holds
     * at most two, keeps producing; any exception is swallowed and that frame is lost.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            PreviewFrameCallback.updateFps();

            try {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Frames that arrive while previewing is false are closed without being
                    // copied, after the fps counter above has already counted them.
                    if (imageCount < maxImages && previewing) {
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();

                        int rowStride = image.getPlanes()[0].getRowStride();
                        int pixelStride = image.getPlanes()[0].getPixelStride();

                        int width = reader.getWidth();
                        int height = reader.getHeight();

                        byte[] padding = null;

                        // Row stride can exceed the width when each row is padded. For example,
                        // width 640 and row stride 704 give a gap of 64: each row copies 640 bytes
                        // into frameBuffer at offset 640 * i, then reads 64 padding bytes into a
                        // scratch array to move past them.
                        int bufferGap = rowStride - width;

                        if (bufferGap > 0) {
                            padding = new byte[bufferGap];
                        }

                        // Copy the luminance plane row by row, skipping the row padding
                        for (int i = 0; i < height; i++) {
                            buffer.get(frameBuffer, width * i, width);

                            // The last row may end without its padding, so the skip only runs when
                            // that many bytes remain; otherwise the get would throw
                            // BufferUnderflowException and the frame would be lost.
                            if (bufferGap > 0 && buffer.remaining() >= bufferGap) {
                                buffer.get(padding, 0, bufferGap);
                            }
                        }

                        // The image can be closed before the message goes out because the bytes
                        // now live in frameBuffer, not in the image's buffer.
                        image.close();
                        System.gc();

                        if (callbackHandler != null) {
                            callbackHandler.obtainMessage(callbackMessage, width, height, frameBuffer).sendToTarget();
                        }
                    } else {
                        image.close();
                        System.gc();
                    }
                }
            } catch (Exception e) {
                // Catch any exception and ignore.
            }
        }
    };

    public Camera2Controller(WindowManager windowManager, Resources resources, CameraManager cameraManager) {
        super(windowManager, resources);

        this.cameraManager = cameraManager;
    }

    /**
     * Picks the YUV output size. The target is the inherited previewResolution. An exact match
     * wins at once. Otherwise, among sizes whose aspect ratio is within 0.2 of either the
     * landscape display ratio or the target's own ratio, the size whose area is closest to the
     * target's is kept. With no candidate, a Size equal to previewResolution is returned. For
     * example, with a 1920x1080 display and an unoffered 1280x720 target, 1440x1080 (ratio 1.33)
     * is rejected and 1920x1080 (area diff 1152000) loses to 960x540 (area diff 403200).
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        float desiredRatio = (float) width / (float) height;
        float pixelRatio = (float) previewResolution.getWidth() / (float) previewResolution.getHeight();

        Size bestSize = new Size(previewResolution.getWidth(), previewResolution.getHeight());
        int minDiff = Integer.MAX_VALUE;

        // Sorts the caller's array in place by ascending area; with the <= test below, a tie in
        // area difference goes to the larger size, which comes later.
        Arrays.sort(choices, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return Integer.valueOf(lhs.getWidth() * lhs.getHeight()).compareTo(rhs.getWidth() * rhs.getHeight());
            }
        });

        for (Size size : choices) {
            if (size.getWidth() == previewResolution.getWidth() && size.getHeight() == previewResolution.getHeight()) {
                bestSize = size;

                break;
            }

            float ratio = (float) size.getWidth() / (float) size.getHeight();

            if ((Math.abs(ratio - desiredRatio) <= 0.2f ||
                    Math.abs(ratio - pixelRatio) <= 0.2f)) {
                int diff = Math.abs(size.getWidth() * size.getHeight() - previewResolution.getWidth() * previewResolution.getHeight());

                if (diff <= minDiff) {
                    bestSize = size;
                    minDiff = diff;
                }
            }
        }

        return bestSize;
    }

    /**
     * Maps a CameraDevice.StateCallback error code to a message for onError; any other code yields
     * an empty string.
     */
    private String getErrorMessage(int errorCode) {
        String errorMsg = "";

        switch (errorCode) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                errorMsg = "Camera is already in use";

                break;

            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                errorMsg = "Camera device could not be opened because there are too many other open camera devices";

                break;

            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                errorMsg = "Camera device could not be opened due to a device policy";

                break;

            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                errorMsg = "Camera device has encountered a fatal error";

                break;

            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                errorMsg = "Camera service has encountered a fatal error";

                break;
        }

        return errorMsg;
    }

    /**
     * Sets the TextureView transform for the current display rotation. At ROTATION_0 the identity
     * matrix is applied, and at ROTATION_180 only a half turn about the view center. At 90 and 270
     * the view is mapped onto a buffer rectangle with swapped sides, scaled to cover and rotated.
     * The method returns without change until both the view and previewSize exist.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) {
            return;
        }

        int rotation = windowManager.getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped here, so a 1280x720 preview gives a 720 by 1280 rectangle.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation)) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // The larger ratio makes the preview cover the whole view and crop the other axis; a
            // 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280) = 1.5.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());

            matrix.postScale(scale, scale, centerX, centerY);

            // ROTATION_90 has the value 1 and ROTATION_270 the value 3, so this rotates by -90 and
            // +90 degrees respectively.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Receives results only for requests sent with it: the one-shot cancel from cancelFocus(false)
     * and the repeating TAG_FOCUS_SET request that follows. Exceptions from handleCaptureResult,
     * including unboxing a missing autofocus state, are swallowed, and a failed request leaves the
     * cycle where it was.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            try {
                handleCaptureResult(request, result);
            } catch (Exception ex) {
                // Ignored exceptions
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            if ("TAG_FOCUS_CANCEL".equals(request.getTag())) {
                // Nothing to do when a focus cancel request fails.
            }
        }

    };

    /**
     * Advances the tag-driven autofocus cycle. A completed TAG_FOCUS_CANCEL capture sets the
     * builder to AUTO mode with a START trigger and the tag TAG_FOCUS_SET, then makes it the
     * repeating request with this callback attached. The first TAG_FOCUS_SET result that passes
     * the check below puts the builder back to continuous-picture focus with an idle trigger and
     * tag NONE. It then repeats that request without a callback, which ends the cycle until the
     * timer sends the next cancel.
     */
    private void handleCaptureResult(CaptureRequest request, TotalCaptureResult result) throws CameraAccessException {
        if (requestBuilder == null || captureSession == null) {
            return;
        }

        if ("TAG_FOCUS_CANCEL".equals(request.getTag())) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.setTag("TAG_FOCUS_SET");
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            afTriggerPending = true;

            if (previewing) {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            }

        }

        if ("TAG_FOCUS_SET".equals(request.getTag())) {
            // There is no wait for a scan to begin: the first result whose state differs from
            // ACTIVE_SCAN ends the cycle, even if no scan was ever reported.
            if (afTriggerPending && result.get(CaptureResult.CONTROL_AF_STATE) != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                afTriggerPending = false;

                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.setTag("NONE");

                if (previewing) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                }
            }
        }
    }

    /**
     * Applies a zoom given in hundredths. A value of 100 restores defaultCropRegion; any other
     * value crops a centered region of the active array whose sides are 100/zoom of the full ones,
     * truncated by integer division. For example, a 4000x3000 array at the origin with zoom 200
     * gives the crop 1000,750 to 3000,2250. A zoom of 0 throws inside the try and leaves the
     * request unchanged. Focus is also set back to continuous-picture mode.
     */
    private void applyZoom(int zoom) {
        if (requestBuilder == null || captureSession == null) {
            return;
        }

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect zoomRect = defaultCropRegion;

            if (zoom != 100) {
                int cropStartX = sensorRect.left + (sensorRect.width() - (sensorRect.width() * 100 / zoom)) / 2;
                int cropStartY = sensorRect.top + (sensorRect.height() - (sensorRect.height() * 100 / zoom)) / 2;

                int cropEndX = (sensorRect.width() * 100 / zoom) + cropStartX;
                int cropEndY = (sensorRect.height() * 100 / zoom) + cropStartY;

                zoomRect = new Rect(cropStartX, cropStartY, cropEndX, cropEndY);
            }

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            if (previewing) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception ex) {
            // Ignored exceptions
        }
    }

    /**
     * Cancels pending autofocus without a callback, then sets torch or off and continuous focus on
     * the shared builder and resubmits it while previewing. It then calls startAfTimer, which does
     * nothing if a schedule is still marked active.
     */
    private void applyFlash(boolean enable) {
        cancelAutoFocus();

        if (requestBuilder != null && captureSession != null) {
            try {
                requestBuilder.set(CaptureRequest.FLASH_MODE, enable ?
                        CameraMetadata.FLASH_MODE_TORCH :
                        CameraMetadata.FLASH_MODE_OFF);

                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                if (previewing) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception ex) {
                // Ignored exceptions
            }
        }

        startAfTimer();
    }

    private CameraDevice.StateCallback stateCallback;

    /**
     * The handler doubles as the running flag, so setupCameraOutputs and openCamera can both call
     * this without starting a second thread.
     */
    private void startBackgroundThread() {
        if (backgroundHandler != null) {
            return;
        }

        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Selects the first camera that passes the facing test and has a stream configuration map. It
     * then reads that camera's preview size, flash, zoom and orientation data and creates the
     * ImageReader. If no camera matches, it returns without setting any field and cameraId keeps
     * its earlier value. Access errors are rethrown as RuntimeException with the original
     * exception's cause.
     */
    private void setupCameraOutputs() {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                // A null facing, or a device with a single camera, always passes the test below.
                // Otherwise, with useFrontCamera set, any camera not facing back passes, and
                // without it any camera not facing front, so external cameras pass either way.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                // Skip cameras facing the other way when there is more than one camera
                if (facing == null || cameraManager.getCameraIdList().length <= 1 ||
                        (facing != CameraCharacteristics.LENS_FACING_BACK || !useFrontCamera) &&
                                (facing != CameraCharacteristics.LENS_FACING_FRONT || useFrontCamera)) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (map == null) {
                        continue;
                    }

                    startBackgroundThread();

                    Point displaySize = new Point();
                    windowManager.getDefaultDisplay().getSize(displaySize);

                    // The display size is turned landscape, for example 1080x2340 becomes
                    // 2340x1080, so the desired ratio handed to chooseOptimalSize is at least 1.
                    int rotatedPreviewWidth = displaySize.x;
                    int rotatedPreviewHeight = displaySize.y;

                    if (rotatedPreviewWidth < rotatedPreviewHeight) {
                        int swap = rotatedPreviewWidth;
                        rotatedPreviewWidth = rotatedPreviewHeight;
                        rotatedPreviewHeight = swap;
                    }

                    previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888), rotatedPreviewWidth, rotatedPreviewHeight);

                    previewWidth = previewSize.getWidth();
                    previewHeight = previewSize.getHeight();

                    // The listener is bound to backgroundHandler, which is why
                    // startBackgroundThread runs earlier in this branch.
                    imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
                    imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                    flashAvailable = available == null ? false : available;

                    // Both lookups unbox their result; a missing value throws
                    // NullPointerException, which the last catch turns into the not-supported
                    // error.
                    maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    this.cameraId = cameraId;

                    return;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException ex) {
            throw new RuntimeException(ex.getMessage(), ex.getCause());
        } catch (NullPointerException ex) {
            // An NPE is thrown when the Camera2API is used but not supported on the device.
            throw new RuntimeException("Camera2API is used but not supported on the device");
        }
    }

    /**
     * Builds a preview session with two outputs, the TextureView surface and the ImageReader
     * surface, and a new builder that targets both. The session callbacks get a null handler, so
     * they arrive on the calling thread's Looper. Called from onOpened, that is the background
     * thread, so onConfigured cannot run until onOpened has also called
     * getExposureCompensationRange. Needs textureView, previewSize, cameraDevice and imageReader
     * set beforehand.
     */
    private void createCaptureSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;

            // Makes the texture's buffers match previewSize, the same size configureTransform
            // assumes.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            previewSurface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            requestBuilder.addTarget(imageReader.getSurface());

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // If release or a device error has already nulled the device, the session is
                    // not stored and no opened notification is sent.
                    if (cameraDevice == null) {
                        return;
                    }

                    captureSession = session;

                    try {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                        // Set the current frame rate.
                        int lowerBound = 30;

                        Range<Integer>[] fpsRanges = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                        // Uses the lowest lower bound among ranges whose upper bound is at least
                        // 30, with the upper end fixed at 30. For example, ranges [15,15], [15,30]
                        // and [7,30] give 7 to 30; if none reaches 30, the range is 30 to 30.
                        for (Range<Integer> range : fpsRanges) {
                            if (range.getUpper() >= 30 && range.getLower() < lowerBound) {
                                lowerBound = range.getLower();
                            }
                        }

                        Range<Integer> fpsRange = new Range<>(lowerBound, 30);
                        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                        if (defaultCropRegion == null) {
                            defaultCropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                        }

                        // NaN means no compensation is stored, as release leaves it; otherwise the
                        // last requested value is applied to the new session, provided
                        // exposureStep is already non-zero.
                        if (!Float.isNaN(exposureCompensation)) {
                            setExposureCompensation(exposureCompensation);
                        }

                        previewRequest = requestBuilder.build();

                        captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
                    } catch (Exception ex) {
                        // Ignored exceptions.
                    }

                    // Runs after the repeating request is set, and also when that block threw, so
                    // the listener is told the camera opened either way.
                    setMeteringArea();

                    notifyCameraOpened();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    notifyCameraError(new RuntimeException("Failed configuring camera"));
                }

            }, null);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException ex) {
            throw new RuntimeException(ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Detaches both surfaces from the builder before dropping it, then closes the reader, releases
     * the preview surface and closes the session. Null checks guard every step, so it can run on a
     * fresh controller or twice in a row.
     */
    private void closeSession() {
        if (requestBuilder != null) {
            if (imageReader != null) {
                Surface surface = imageReader.getSurface();

                if (surface != null) {
                    requestBuilder.removeTarget(surface);
                }
            }

            if (previewSurface != null) {
                requestBuilder.removeTarget(previewSurface);
            }

            requestBuilder = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void stopBackgroundThread() {
        if (backgroundHandler == null) {
            return;
        }

        // quitSafely lets messages already due run before the loop ends, and join waits for the
        // thread; the fields are cleared only after a successful join.
        backgroundThread.quitSafely();

        try {
            backgroundThread.join();

            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException ex) {
            // Ignored exceptions.
        }
    }

    /**
     * Sends one capture with an autofocus CANCEL trigger, tagged TAG_FOCUS_CANCEL, while
     * previewing. With unset true no callback is attached and the cycle stops there; with unset
     * false the completed capture reaches handleCaptureResult, which starts a fresh AUTO scan.
     */
    public void cancelFocus(boolean unset) {
        if (requestBuilder == null || captureSession == null) {
            return;
        }

        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.setTag("TAG_FOCUS_CANCEL");

            if (previewing) {
                captureSession.capture(requestBuilder.build(), unset ? null : captureCallback, backgroundHandler);
            }

            // The CANCEL goes with this one capture; requests built later from the builder do not
            // resend it.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception ex) {
            // Ignored exceptions.
        }
    }

    /**
     * Starts periodic refocusing: a daemon Timer calls cancelFocus(false) 700 ms after scheduling
     * and then every autoFocusDelay ms, on the timer's own thread. Nothing is scheduled when the
     * delay is zero or less, or when a schedule is already marked active.
     */
    public void startAfTimer() {
        if (autoFocusDelay <= 0) {
            return;
        }

        if (autoFocusScheduled) {
            return;
        }

        autoFocusScheduled = true;

        autoFocusTimer = new Timer(true);
        autoFocusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only reset focus while the camera is open
                if (cameraDevice != null) {
                    cancelFocus(false);
                }
            }
        }, 700, autoFocusDelay);
    }

    /**
     * Sets one auto-exposure metering rectangle near the middle of the active array and resubmits
     * the request while previewing. Skipped until a non-zero step has been read. The rectangle is
     * set only when at least one AE region is supported, but the request is resubmitted either
     * way.
     */
    public void setMeteringArea() {
        if (cameraDevice == null || exposureStep == 0) {
            return;
        }

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            boolean isMeteringAreaAESupported = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1;
            Rect sensorRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // For orientations 0 and 180 the center takes half the height as x and half the width
            // as y; for any other orientation it takes half the width and half the height.
            int centerX = (int) (sensorRegion.height() * 0.5f);
            int centerY = (int) (sensorRegion.width() * 0.5f);

            if (sensorOrientation != 0 && sensorOrientation != 180) {
                centerX = (int) (sensorRegion.width() * 0.5f);
                centerY = (int) (sensorRegion.height() * 0.5f);
            }

            // The half side is 5% of the smaller center coordinate; a 4000x3000 array at
            // orientation 90 gives center 2000,1500, half side 75 and a 150x150 rectangle starting
            // at 1925,1425.
            int minHalfSide = Math.min(centerX, centerY);
            int areaLength = (int) (minHalfSide * 0.05f);
            int areaX = Math.max(centerX - areaLength, 0);
            int areaY = Math.max(centerY - areaLength, 0);
            int areaWidth = areaLength * 2;
            int areaHeight = areaLength * 2;

            MeteringRectangle region = new MeteringRectangle(areaX, areaY,
                    areaWidth, areaHeight,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1);

            try {
                if (requestBuilder != null && captureSession != null) {
                    if (isMeteringAreaAESupported) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
                    }

                    if (previewing) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                    }
                }
            } catch (Exception ex) {
                // Ignored exceptions.
            }
        } catch (CameraAccessException | IllegalArgumentException ex) {
            // Ignored exceptions.
        }
    }

    /**
     * Returns null until setupCameraOutputs has set a positive width and height.
     */
    @Override
    public Point getPreviewSize() {
        Point pointSize = null;

        if (previewWidth > 0 && previewHeight > 0) {
            pointSize = new Point(previewWidth, previewHeight);
        }

        return pointSize;
    }

    /**
     * Stores the value first, so onConfigured can reapply it to a later session. It then clamps
     * the value to the cached range and sends it as CONTROL_AE_EXPOSURE_COMPENSATION, counted in
     * compensation steps. The cast truncates toward zero: with a range of -12 to 12, 15 becomes 12
     * and 2.7 becomes 2. It also sets a fixed 40 by 40 AE region at half the height, half the
     * width of the active array, with no orientation check.
     */
    @Override
    public void setExposureCompensation(float exposure) {
        exposureCompensation = exposure;

        if (cameraDevice == null || exposureStep == 0) {
            return;
        }

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            boolean isMeteringAreaAESupported = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1;
            Rect sensorRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int centerX = (int) (sensorRegion.height() * 0.5f);
            int centerY = (int) (sensorRegion.width() * 0.5f);

            int areaLength = 20;
            int areaX = Math.max(centerX - areaLength, 0);
            int areaY = Math.max(centerY - areaLength, 0);
            int areaWidth = areaLength * 2;
            int areaHeight = areaLength * 2;

            MeteringRectangle region = new MeteringRectangle(areaX, areaY,
                    areaWidth, areaHeight,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1);

            try {
                exposure = (exposure > maxExposureCompensation) ? maxExposureCompensation : exposure;
                exposure = (exposure < minExposureCompensation) ? minExposureCompensation : exposure;

                if (requestBuilder != null && captureSession != null) {
                    if (isMeteringAreaAESupported) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
                    }

                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) (exposure));

                    if (previewing) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                    }
                }
            } catch (Exception ex) {
                // Ignored exceptions.
            }
        } catch (CameraAccessException | IllegalArgumentException ex) {
            // Ignore
        }
    }

    /**
     * Reports the limit in the same hundredths that setZoom passes to applyZoom.
     */
    @Override
    public int getMaxZoom() {
        // The maximum is scaled before truncating. For example, 4.0 gives 400, and 2.5 gives 250.
        // A value below 1 reports -1.
        return maxZoom >= 1 ? (int) (maxZoom * 100) : -1;
    }

    /**
     * With smooth set the zoom applies at once; otherwise it applies 150 ms later through a
     * Handler on the calling thread's Looper, so that path needs a thread with a Looper.
     */
    @Override
    public void setZoom(int value, boolean smooth) {
        if (smooth) {
            applyZoom(value);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyZoom(value);
                }
            }, 150);
        }
    }

    @Override
    public boolean hasFlash() {
        return flashAvailable;
    }

    /**
     * Turning the torch on is delayed by 100 ms through a Handler on the calling thread's Looper;
     * turning it off runs at once.
     */
    @Override
    public void setFlashlight(final boolean enable) {
        if (enable) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyFlash(enable);
                }
            }, 100);
        } else {
            applyFlash(enable);
        }
    }

    /**
     * Reads the AE compensation range and step, caches them for setExposureCompensation and
     * setMeteringArea, and returns them as {lower, upper, step}; a range of -12 to 12 with step
     * 1/6 gives {-12, 12, 0.1667}. Returns null when no device is open or the lookup fails,
     * leaving the cached values as they were.
     */
    @Override
    public float[] getExposureCompensationRange() {
        if (cameraDevice == null) {
            return null;
        }

        float[] range = null;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

            range = new float[]{exposureRange.getLower(), exposureRange.getUpper(), exposureStep.floatValue()};

            minExposureCompensation = range[0];
            maxExposureCompensation = range[1];
            this.exposureStep = range[2];
        } catch (Exception ex) {
            // Ignored exceptions.
        }

        return range;
    }

    /**
     * Does nothing while already previewing. Otherwise it resubmits the current builder if a
     * session exists, sets the flag and starts the autofocus timer; without a session only the
     * flag changes, and onConfigured later starts the request itself.
     */
    @Override
    public void resumePreview() {
        if (!previewing) {
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                } catch (Exception ex) {
                    // Ignored exceptions
                }
            }

            previewing = true;

            startAfTimer();
        }
    }

    /**
     * textureView must be set, so this belongs between openCamera and release.
     */
    @Override
    public void updateDisplayOrientation() {
        configureTransform(textureView.getWidth(), textureView.getHeight());
    }

    /**
     * Clears previewing before stopping the repeating request, so the image listener stops copying
     * and the setters stop resubmitting; errors from a closed session are ignored.
     */
    @Override
    public void pausePreview() {
        if (previewing) {
            cancelAutoFocus();

            previewing = false;

            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                } catch (CameraAccessException | IllegalStateException ex) {
                    // Ignored Exceptions
                }
            }
        }
    }

    /**
     * Closes any earlier session, picks the camera and sizes, and fits the view. It then either
     * opens the device asynchronously or, when a device is already open, builds a new session on
     * it directly. In the first case the session and the opened notification follow from onOpened
     * and onConfigured on the background thread.
     */
    @Override
    public void openCamera(TextureView view, final CameraListener listener) {
        super.openCamera(view, listener);

        // Runs before setupCameraOutputs, which creates a fresh ImageReader, so the previous
        // reader and session are closed rather than replaced while open.
        closeSession();

        // The callback is built only on the first call, so the listener checked in onError is the
        // one passed to that call.
        if (stateCallback == null) {
            stateCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // The first state callback of an open attempt releases the lock taken by
                    // tryAcquire in openCamera, pairing one release with each open attempt.
                    cameraOpenCloseLock.release();

                    cameraDevice = device;

                    opened = true;

                    try {
                        createCaptureSession();
                        getExposureCompensationRange();
                    } catch (RuntimeException ex) {
                        notifyCameraError(ex);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // Once opened, onOpened has already released the lock.
                    if (!opened) {
                        cameraOpenCloseLock.release();
                    }

                    device.close();

                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    if (!opened) {
                        cameraOpenCloseLock.release();
                    }

                    device.close();

                    cameraDevice = null;

                    if (listener != null) {
                        String errorMsg = getErrorMessage(error);
                        notifyCameraError(new RuntimeException(errorMsg));
                    }
                }
            };
        }

        // Must come before the transform and the buffer allocation, since configureTransform
        // returns early without previewSize and frameBuffer is sized from previewWidth and
        // previewHeight.
        setupCameraOutputs();

        textureView = view;

        configureTransform(view.getWidth(), textureView.getHeight());

        // One byte per pixel for the luminance plane; a 1280x720 preview gives 921600 bytes.
        frameBuffer = new byte[previewWidth * previewHeight];

        // The opened flag is set by onOpened and cleared by release; while it is set, the open
        // device is reused.
        if (!opened) {
            try {
                // Waits up to 2500 ms; the lock is given back by the first device callback, or by
                // the catch blocks below when the open call fails synchronously.
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }

                startBackgroundThread();

                cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (CameraAccessException | IllegalArgumentException ex) {
                cameraOpenCloseLock.release();

                throw new RuntimeException(ex.getMessage(), ex.getCause());
            } catch (InterruptedException ex) {
                cameraOpenCloseLock.release();

                throw new RuntimeException("Interrupted while trying to lock camera opening.", ex.getCause());
            } catch (SecurityException ex) {
                cameraOpenCloseLock.release();

                throw new RuntimeException("Permission exception while trying to lock camera opening.", ex.getCause());
            }
        } else {
            // Only a new session is built, with its callbacks on the calling thread's Looper.
            createCaptureSession();
            getExposureCompensationRange();
        }
    }

    @Override
    public void release() {
        // The preview and the autofocus timer end with the camera, so a later open starts them
        // again.
        pausePreview();
        cancelAutoFocus();

        try {
            // Blocks without a timeout until any open still waiting for its first device callback
            // has given the lock back, so the session and device are not closed mid-open.
            cameraOpenCloseLock.acquire();

            closeSession();

            if (cameraDevice != null) {
                cameraDevice.close();

                cameraDevice = null;
            }

            textureView = null;
        } catch (InterruptedException ex) {
            // Ignored exceptions.
        } finally {
            cameraOpenCloseLock.release();
        }

        // With opened false the next openCamera opens a new device, and the NaN compensation keeps
        // onConfigured from reapplying an old value.
        opened = false;
        listener = null;

        exposureCompensation = Float.NaN;

        // The thread stops last, after the session and device that post to it are closed.
        stopBackgroundThread();
    }

    /**
     * The handler's thread gets each message with width in arg1, height in arg2 and frameBuffer in
     * obj, and has to read the bytes before the next frame overwrites them.
     */
    @Override
    public void setFrameHandler(Handler handler, int message) {
        callbackHandler = handler;
        callbackMessage = message;
    }

    /**
     * Cancels without attaching the capture callback, so no new AUTO scan follows, before the
     * superclass runs its own cancel.
     */
    @Override
    public void cancelAutoFocus() {
        cancelFocus(true);

        super.cancelAutoFocus();
    }
}
