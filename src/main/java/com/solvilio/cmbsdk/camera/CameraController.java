/*
 * Defines the camera operations shared by the two back ends and the state they keep in common. The
 * static fields (front or back choice, autofocus interval and flag, measured fps) are shared by
 * every instance. That is how PreviewFrameCallback can write fps and the factory can read
 * useFrontCamera without a controller reference. Subclasses call the base openCamera to store the
 * listener, then report results through notifyCameraOpened and notifyCameraError, which post to
 * the main thread.
 */
package com.solvilio.cmbsdk.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.util.Timer;

/**
 * Camera抽象基类，两个实现类为
 * <p>
 * {@link LegacyCameraController}，
 * 该类使用{@link android.hardware.Camera}，在不支持camera2时使用
 * </p>
 * <p>
 * {@link Camera2Controller}，
 * 该类使用{@link android.hardware.camera2.CameraDevice}，处理Android 5.0及以上且支持camera2的系统
 * </p>
 */
public abstract class CameraController {

    /**
     * 是否是前置摄像头
     */
    public static boolean useFrontCamera;
    /**
     * 自动聚焦的间隔
     */
    public static int autoFocusDelay = 3000;
    /**
     * 是否打开了自动聚焦
     */
    public static boolean autoFocusScheduled;
    /**
     * FPS
     */
    public static float fps;

    /**
     * 相机预览的分辨率
     */
    protected CameraPreviewResolution previewResolution = CameraPreviewResolution.HD;
    /**
     * 自动聚焦的Timer
     */
    public Timer autoFocusTimer;
    /**
     * 是否开启预览
     */
    public boolean previewing;
    /**
     * Set by openCamera and set to null by the legacy release. Each posted Runnable reads it only
     * when it runs, so a callback still queued after release is dropped.
     */
    CameraListener listener;
    /**
     * 窗口Manager类
     */
    public WindowManager windowManager;
    public Resources resources;
    public boolean opened = false;
    /**
     * NaN means no compensation was requested. A value set before the camera opens is kept here
     * and applied once it opens.
     */
    float exposureCompensation = Float.NaN;

    public CameraController(WindowManager windowManager, Resources res) {
        this.windowManager = windowManager;
        this.resources = res;
    }

    /**
     * 将灰度数据转换为ARGB位图
     */
    public Bitmap toBitmap(byte[] raw, int width, int height) {
        // Reads only the first width*height bytes of raw, one byte per pixel in row order, so raw
        // must be at least that long.
        int[] colours = new int[width * height];
        int i = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int gray = raw[i + x] & 255;
                // -16777216 is 0xFF000000, an opaque alpha. Multiplying by 65793 (0x010101) copies
                // the byte into red, green and blue, so gray 128 becomes 0xFF808080.
                colours[i + x] = -16777216 | gray * 65793;
            }

            i += width;
        }

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.setPixels(colours, 0, width, 0, 0, width, height);
        return image;
    }

    /**
     * 调用相机打开和配置，具体实现交由子类完成
     */
    public void openCamera(TextureView textureView, CameraListener cameraListener) {
        // Subclasses must call this first so that later notifications reach the new listener.
        this.listener = cameraListener;
    }

    public void setPreviewResolution(CameraPreviewResolution size) {
        this.previewResolution = size;
    }

    /**
     * 将{@link RuntimeException}转发到听众
     */
    void notifyCameraError(final RuntimeException re) {
        // Posting to the main Looper lets any thread report an error while the listener always
        // runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (CameraController.this.listener != null) {
                    CameraController.this.listener.onCameraError(re);
                }

            }
        });
    }

    /**
     * 设置闪光灯开启或关闭
     */
    public abstract void setFlashlight(boolean open);

    /**
     * 获取预览尺寸
     */
    public abstract Point getPreviewSize();

    /**
     * 指定获取图像的回调
     */
    public abstract void setFrameHandler(Handler handler, int callbackMessage);

    /**
     * 设置曝光
     */
    public abstract void setExposureCompensation(float exposureCompensation);

    /**
     * 设置缩放
     *
     * @param zoom 目标缩放比例，-1表示回退到上一级缩放
     */
    public abstract void setZoom(int zoom, boolean smoothly);

    /**
     * 更新显示方向
     */
    public abstract void updateDisplayOrientation();

    /**
     * 获取支持的最大缩放值
     */
    public abstract int getMaxZoom();

    /**
     * 是否有闪关灯
     */
    public abstract boolean hasFlash();

    /**
     * 获取曝光补偿范围
     */
    public abstract float[] getExposureCompensationRange();

    /**
     * 释放资源
     */
    public abstract void release();

    /**
     * 取消自动聚焦
     */
    public void cancelAutoFocus() {
        // Nothing happens unless the static flag says a timer was started. A cancelled Timer
        // cannot schedule again, so the next scheduling creates a new one.
        if (autoFocusScheduled) {
            if (this.autoFocusTimer != null) {
                this.autoFocusTimer.cancel();
                this.autoFocusTimer.purge();
            }

            autoFocusScheduled = false;
        }
    }

    /**
     * 恢复预览
     */
    public abstract void resumePreview();

    /**
     * 暂停
     */
    public abstract void pausePreview();

    /**
     * 通知{@link CameraListener#onCameraOpened()}
     */
    void notifyCameraOpened() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (CameraController.this.listener != null) {
                    CameraController.this.listener.onCameraOpened();
                }

            }
        });
    }

    /**
     * 相机打开结果的监听
     */
    public interface CameraListener {
        void onCameraOpened();

        void onCameraError(RuntimeException exception);
    }
}
