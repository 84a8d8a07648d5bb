/*
 * Reader device that scans with the phone's camera. Each constructor builds a camera-backed
 * DataManSystem from the given stream qualities, plus an optional preview container and config
 * names, then attaches it. Attaching registers this device as the system's listener and sets up
 * the default result pipeline. The camera is treated as always present, so availability is fixed
 * and no listening is started.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;

/**
 * ReaderDevice wrapper class for camera.
 */

class PhoneCameraReaderDevice extends ReaderDevice {

    /**
     * Activity-only form with no preview container; the ReaderDevice factories allow a null
     * container only when the context is an Activity.
     */
    PhoneCameraReaderDevice(Activity activity, int mainStreamQuality, int subStreamQuality) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(activity, mainStreamQuality, subStreamQuality);
        attachSystem(dataManSystem);
    }

    PhoneCameraReaderDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(
                context, mainStreamQuality, subStreamQuality, previewContainer);
        attachSystem(dataManSystem);
    }

    PhoneCameraReaderDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer,
            String mainStreamConfigPlistName) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(
                context, mainStreamQuality, subStreamQuality, previewContainer, mainStreamConfigPlistName);
        attachSystem(dataManSystem);
    }

    PhoneCameraReaderDevice(
            Context context,
            int mainStreamQuality,
            int subStreamQuality,
            ViewGroup previewContainer,
            String mainStreamConfigPlistName,
            String subStreamConfigPlistName) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(
                context, mainStreamQuality, subStreamQuality, previewContainer, mainStreamConfigPlistName, subStreamConfigPlistName);
        attachSystem(dataManSystem);
    }

    @Override
    protected void openConnection() {
        dataManSystem.connect();
    }

    @Override
    public Availability getAvailability() {
        // Fixed value with no hardware check, so the factory-built device is reported as available
        // even before connecting.
        return Availability.AVAILABLE;
    }
    @Override
    public boolean startAvailabilityListening() {
        // Returns false to signal that no availability events will come; stopAvailabilityListening
        // has nothing to undo.
        return false;
    }

    @Override
    public void stopAvailabilityListening() {
    }

}
