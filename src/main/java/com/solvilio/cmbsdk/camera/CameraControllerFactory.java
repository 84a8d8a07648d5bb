/*
 * Decides which camera back end to build for a Context. The camera2 controller is used only on API
 * 21 and up, and only when the camera facing the side chosen by CameraController.useFrontCamera
 * reports at least LIMITED hardware support. Otherwise the factory falls back to the
 * android.hardware.Camera controller. useFrontCamera must therefore be set before this call for
 * the check to examine the right camera.
 */
package com.solvilio.cmbsdk.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;

public class CameraControllerFactory {
    public static CameraController createCameraController(Context context) {
        // The version check comes first, so the camera2 classes are not touched below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isCamera2Supported(context)) {
            return CameraControllerFactory.createCamera2Controller(context);
        }
        return CameraControllerFactory.createLegacyController(context);
    }

    /**
     * 看是否是levels[]中一种
     */
    private static boolean hasHardwareLevel(Context context, int[] levels) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Without a CameraManager, camera2 support cannot be checked, so the answer is no.
        if (manager == null) {
            return false;
        }

        try {
            String[] cameraIdList = manager.getCameraIdList();
            CameraCharacteristics characteristics = null;
            // Stops at the first camera facing the requested side. If none matches,
            // characteristics holds the last camera in the list; with an empty list it stays null.
            for (String id : cameraIdList) {
                characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null
                        && (facing == CameraCharacteristics.LENS_FACING_BACK && !CameraController.useFrontCamera
                        || facing == CameraCharacteristics.LENS_FACING_FRONT && CameraController.useFrontCamera)) {
                    break;
                }

            }

            if (characteristics == null) {
                return false;
            }

            // Hardware levels in order of capability, lowest first; LEVEL_3 exists only from API
            // 24, hence the two lists.
            int[] sortedHwLevels;
            int deviceLevel;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sortedHwLevels = new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3};
            } else {
                sortedHwLevels = new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL};
            }

            deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // Arrays.binarySearch needs levels sorted by constant value; the callers' arrays
            // (LIMITED, FULL, LEVEL_3) are in that order.
            if (Arrays.binarySearch(levels, deviceLevel) >= 0) {
                return true;
            }

            // Walks up from the lowest level. Reaching an accepted level first means the device is
            // at or above it; reaching the device's own level first means every accepted level is
            // higher. With levels {LIMITED, FULL}, a LEGACY device meets its own level at the
            // first step and gets false.
            for (int sortedlevel : sortedHwLevels) {

                if (Arrays.binarySearch(levels, sortedlevel) >= 0) {
                    return true;
                }

                if (sortedlevel == deviceLevel) {
                    return false;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException ignored) {
        }
        // Reached when the walk finds neither case, or after an access error or unknown camera id;
        // each is treated as no camera2 support.
        return false;
    }

    /**
     * 系统是否支持camera2
     */
    private static boolean isCamera2Supported(Context context) {
        // Below API 21 the camera2 API does not exist; from API 24, LEVEL_3 is accepted as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int[] supportedLevels = new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3};
                return hasHardwareLevel(context, supportedLevels);
            } else {
                int[] supportedLevels = new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL};
                return hasHardwareLevel(context, supportedLevels);
            }

        }
        return false;
    }

    /**
     * 创建Camera
     */
    @SuppressWarnings("deprecation")
    private static LegacyCameraController createLegacyController(Context context) {
        // A null context gives a null controller instead of a camera.
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources res = context.getResources();
        return new LegacyCameraController(windowManager, res);
    }

    /**
     * 创建Camera2
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private static Camera2Controller createCamera2Controller(Context context) {
        if (context == null) {
            return null;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources res = context.getResources();
        // The camera2 controller also receives the system CameraManager, looked up from the same
        // Context.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        return new Camera2Controller(windowManager, res, manager);
    }
}
