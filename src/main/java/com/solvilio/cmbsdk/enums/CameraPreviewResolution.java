package com.solvilio.cmbsdk.enums;

import android.graphics.Point;

/**
 * Camera preview resolutions, given in landscape orientation.
 */
public enum CameraPreviewResolution {
    /** 1280x720 */
    HD(1280, 720),
    /** 1920x1080 */
    FHD(1920, 1080),
    /** 2560x1440 */
    QHD(2560, 1440);

    /**
     * Kept in landscape order, so width is the larger side for all three constants.
     */
    private final int width;
    private final int height;

    CameraPreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** (width, height), for landscape. */
    public Point toPoint() {
        return new Point(width, height);
    }

    /** (height, width), for portrait. */
    public Point toRotatedPoint() {
        // Swapped for portrait: FHD gives (1080, 1920).
        return new Point(height, width);
    }
}
