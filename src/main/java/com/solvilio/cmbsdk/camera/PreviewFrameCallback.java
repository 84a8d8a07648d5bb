/*
 * Turns camera preview frames into Handler messages. Each message's what is frameWhat, arg1 and
 * arg2 are the preview width and height from CameraConfigurator, and obj is the raw byte array. In
 * buffer mode, createBufferCallback's callback re-queues one of two alternating buffers on each
 * frame through setupPreviewBuffers and keeps delivering. In one-shot mode, onPreviewFrame sends
 * one frame and then drops the handler. Every frame also feeds the static counter that updateFps
 * turns into CameraController.fps.
 */
package com.solvilio.cmbsdk.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

final class PreviewFrameCallback implements Camera.PreviewCallback {
    /**
     * 配置相关类，主要用来获取预览图尺寸
     */
    private final CameraConfigurator configurator;
    /**
     * 预览图像处理线程
     */
    public Handler frameHandler;
    public int frameWhat;
    /**
     * When false, onPreviewFrame unregisters itself from the camera after a frame.
     */
    private final boolean keepCallback;
    public byte[][] buffers;
    public int bufferIndex = 0;
    public boolean bufferCallbackSet = false;

    PreviewFrameCallback(CameraConfigurator configurator, boolean keepCallback) {
        this.configurator = configurator;
        this.keepCallback = keepCallback;
    }

    /**
     * Fps计算
     */
    public static long lastFpsTime = 0L;
    public static int frameCount = 0;

    public static void updateFps() {
        long now = System.currentTimeMillis();
        // The first call only starts the clock; afterwards fps is refreshed once more than 2000 ms
        // have passed. E.g. 61 frames in 2050 ms: 61*10000/2050 = 297 in long division, then
        // dividing by 10 gives 29.7.
        if (lastFpsTime == 0L) {
            lastFpsTime = now;
            frameCount = 0;
            CameraController.fps = 0.0F;
        } else {
            long ms = now - lastFpsTime;
            if (ms > 2000L) {
                lastFpsTime = System.currentTimeMillis();
                // 整数除法，保留一位小数
                CameraController.fps = frameCount * 10000 / ms;
                CameraController.fps /= 10.0F;
                frameCount = 0;
            }
        }

        // Counted after any reset, so the frame that triggers a refresh starts the next window.
        ++frameCount;
    }

    public int setupPreviewBuffers(Camera camera, Camera.PreviewCallback cb, int previewWidth, int previewHeight) {
        if (cb != null) {
            if (this.buffers == null) {
                // Two bytes per pixel plus 10%: a 1280x720 preview gets 1280*720*2*110/100 =
                // 2027520 bytes per buffer. The buffers are sized on first use and kept until a
                // null callback clears them.
                int recommended = previewWidth * previewHeight * 2 * 110 / 100;
                this.buffers = new byte[2][recommended];
                this.bufferIndex = 0;
            }

            if (!this.bufferCallbackSet) {
                camera.setPreviewCallbackWithBuffer(cb);
                this.bufferCallbackSet = true;
            }

            // Each call hands the camera the next of the two buffers.
            camera.addCallbackBuffer(this.buffers[this.bufferIndex]);
            this.bufferIndex = 1 - this.bufferIndex;
        } else {
            camera.setPreviewCallbackWithBuffer(cb);
            this.bufferCallbackSet = false;
        }

        // A null callback unregisters buffer delivery and releases both arrays, so the next setup
        // allocates again at the current size. The return value is always 0.
        if (cb == null) {
            this.buffers = null;
            System.gc();
        }

        return 0;
    }

    public Camera.PreviewCallback createBufferCallback() {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                PreviewFrameCallback.updateFps();
                Point size = PreviewFrameCallback.this.configurator.getPreviewSize();
                if (LegacyCameraController.useCallbackBuffer) {
                    // Re-queued before the message is sent, so the camera has a free buffer. The
                    // array passed on is queued back by the following frame's callback, so the
                    // receiver must finish with it before then.
                    PreviewFrameCallback.this.setupPreviewBuffers(camera, this, size.x, size.y);
                }

                if (PreviewFrameCallback.this.frameHandler != null) {
                    PreviewFrameCallback.this.frameHandler.obtainMessage(PreviewFrameCallback.this.frameWhat, size.x, size.y, data).sendToTarget();
                    // Without buffer mode, the handler gets only this frame.
                    if (!LegacyCameraController.useCallbackBuffer) {
                        PreviewFrameCallback.this.frameHandler = null;
                    }
                }

            }
        };
    }

    /**
     * 储存数据处理线程
     *
     * @param frameHandler 接收预览帧的Handler
     * @param what         标志号
     */
    void setFrameHandler(Handler frameHandler, int what) {
        this.frameHandler = frameHandler;
        this.frameWhat = what;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PreviewFrameCallback.updateFps();
        Point size = this.configurator.getPreviewSize();
        if (!this.keepCallback) {
            camera.setPreviewCallback(null);
        }

        if (this.frameHandler != null) {
            this.frameHandler.obtainMessage(this.frameWhat, size.x, size.y, data).sendToTarget();
            // Cleared after one message, so each further frame needs a new setFrameHandler call.
            this.frameHandler = null;
        }
    }
}
