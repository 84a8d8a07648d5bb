/*
 * Chooses a preview size for an android.hardware.Camera and writes it back to the camera, together
 * with stabilization, focus and frame-rate settings. init must run before applyParameters, because
 * init records the display size that findBestPreviewSize compares aspect ratios against. Both
 * methods store the chosen size in previewSize. getPreviewSize hands that size to the frame
 * callback, so each frame message carries its dimensions.
 */
package com.solvilio.cmbsdk.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * 支持Camera.Parameters的修改
 */
final class CameraConfigurator {
    private static final String TAG = "CameraConfigurator";

    private int previewFormat;

    private String previewFormatName;
    /**
     * 手机屏幕尺寸
     */
    private Point displaySize;
    /**
     * 相机预览图尺寸，由SDK计算最适宜的尺寸
     */
    public Point previewSize;
    /**
     * 窗口管理类
     */
    private WindowManager windowManager;

    CameraConfigurator(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /**
     * 获取最适宜的预览尺寸
     */
    private Point findBestPreviewSize(Camera.Parameters parameters, int width, int height) {
        if (parameters.get("preview-size-values") == null) {
            parameters.get("preview-size-value");
        }

        // Two passes pick the size. The first takes the size nearest the request by width
        // difference plus height difference. The second overrides that choice with any size whose
        // pixel count is within 10% of the request, preferring the aspect ratio closest to the
        // screen's.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        int bestIndex = -1;
        int minFitness = 99999;

        int dw = this.displaySize.x;
        int dh = this.displaySize.y;
        // Long side over short side, so the ratio is at least 1 in portrait or landscape; a
        // 1080x1920 screen gives 1.778.
        float displayAspect = (float) (dw > dh ? dw : dh) / (float) (dw < dh ? dw : dh);

        for (int i = 0; i < sizes.size(); ++i) {
            // Sum of absolute differences, e.g. 1280x960 against a 1280x720 request scores 0 + 240
            // = 240.
            int fitness = Math.abs(sizes.get(i).width - width)
                    + Math.abs(sizes.get(i).height - height);
            if (fitness < minFitness) {
                bestIndex = i;
                minFitness = fitness;
            }
        }

        float minAspectDiff = 100.0F;
        float targetPixelCount = (float) (width * height);

        for (int i = 0; i < sizes.size(); ++i) {
            float aspect = (float) sizes.get(i).width / (float) sizes.get(i).height;
            float pixelCountDiff = (float) (sizes.get(i).width * sizes.get(i).height);
            // Both ratios are folded to be at least 1, so a larger value is worse whichever side
            // is bigger. Against a 1280x720 request, 1280x960 gives 1228800/921600 = 1.333 and
            // fails the 1.1 limit below, while 1280x720 gives 1.0.
            if (pixelCountDiff >= targetPixelCount) {
                pixelCountDiff /= targetPixelCount;
            } else {
                pixelCountDiff = targetPixelCount / pixelCountDiff;
            }
            // On a 1.778 screen, a 4:3 size gives 1.778/1.333 = 1.333 and a 16:9 size gives 1.0,
            // so the 16:9 size wins.
            if (aspect >= displayAspect) {
                aspect /= displayAspect;
            } else {
                aspect = displayAspect / aspect;
            }

            // minAspectDiff starts at 100, so the first size within the pixel limit always
            // replaces the first pass's choice; strict less-than keeps the earliest of equally
            // good sizes.
            if (pixelCountDiff < 1.1D && aspect < minAspectDiff) {
                minAspectDiff = aspect;
                bestIndex = i;
            }
        }

        return new Point(sizes.get(bestIndex).width, sizes.get(bestIndex).height);
    }

    public Point getPreviewSize() {
        return this.previewSize;
    }

    /**
     * Reads the current format and the screen size, then computes an initial preview size without
     * changing the camera. This must come before applyParameters, which relies on the displaySize
     * set here.
     */
    void init(Camera camera, int desiredWidth, int desiredHeight) {
        Camera.Parameters cameraParameters = camera.getParameters();
        this.previewFormat = cameraParameters.getPreviewFormat();
        this.previewFormatName = cameraParameters.get("preview-format");
        Display display = this.windowManager.getDefaultDisplay();
        this.displaySize = new Point(display.getWidth(), display.getHeight());
        this.previewSize = this.findBestPreviewSize(cameraParameters, desiredWidth, desiredHeight);
    }

    /**
     * Re-runs the size search on fresh parameters and edits one Parameters object through every
     * step. That object is committed by a single setParameters at the end, so no setting takes
     * effect before the others.
     */
    void applyParameters(Camera camera, int desiredWidth, int desiredHeight) {
        Camera.Parameters cameraParameters = camera.getParameters();
        this.previewSize = this.findBestPreviewSize(cameraParameters, desiredWidth, desiredHeight);
        cameraParameters.setPreviewSize(this.previewSize.x, this.previewSize.y);

        try {
            // Stabilization is turned on only when the camera reports support and already exposes
            // the key; any exception leaves the setting unchanged.
            String stabilizationSupported = cameraParameters.get("video-stabilization-supported");
            if (stabilizationSupported != null && stabilizationSupported.equalsIgnoreCase("true")
                    && cameraParameters.get("video-stabilization") != null) {
                cameraParameters.set("video-stabilization", "true");
            }
        } catch (Exception ignored) {
        }

        String originalMode = cameraParameters.getFocusMode();
        List<String> focusModes = cameraParameters.getSupportedFocusModes();

        // Auto focus is set only where the camera lists it; otherwise the mode read above stays.
        try {
            if (focusModes != null && focusModes.contains("auto")) {
                cameraParameters.setFocusMode("auto");
            }
        } catch (Exception e) {
            try {
                // If setting auto threw, one more attempt is made before restoring the mode the
                // camera had.
                cameraParameters.setFocusMode("auto");
            } catch (Exception e1) {
                cameraParameters.setFocusMode(originalMode);
            }
        }

        // Picks the range with the highest upper bound below 60000; the API scales fps by 1000, so
        // that means below 60 fps. Given [15000,30000], [30000,30000] and [7500,60000], the first
        // range wins, because ties keep the earlier index and 60000 is excluded.
        try {
            List<int[]> fpsRanges = cameraParameters.getSupportedPreviewFpsRange();
            int index = -1;
            int fpsMax = -1;

            for (int i = 0; i < fpsRanges.size(); ++i) {
                int[] range = fpsRanges.get(i);
                if (range[1] > fpsMax && range[1] < 60000) {
                    fpsMax = range[1];
                    index = i;
                }
            }

            // If no range qualifies, index stays -1, so get throws and the catch leaves the frame
            // rate as the camera had it.
            cameraParameters.setPreviewFpsRange(fpsRanges.get(index)[0], fpsRanges.get(index)[1]);
        } catch (Exception ignored) {
        }

        camera.setParameters(cameraParameters);
    }

}
