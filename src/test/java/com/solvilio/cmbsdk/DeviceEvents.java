package com.solvilio.cmbsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import java.util.concurrent.LinkedBlockingQueue;

/** What a test's reader device reported (connection states, results, availability), and what its callbacks add. */
public class DeviceEvents extends LinkedBlockingQueue<Object> implements ReaderDevice.ReaderDeviceListener {
    /** Takes the first event of the given type, running the main looper meanwhile (10 s at most). */
    public <T> T next(Class<T> type) throws InterruptedException {
        // Polls every 5 ms for at most 10 s, idling the main looper each round so that callbacks
        // posted there run and add their events first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object event : this) {
                // Only the matched event is removed; events of other types stay queued for later
                // next() calls.
                if (type.isInstance(event) && remove(event)) return type.cast(event);
            }
        }
        // The message lists every event still queued, to show what arrived instead.
        throw new AssertionError("no " + type.getSimpleName() + " among " + this);
    }

    /** Sends a command through the device's DataManSystem; returns "status payload", or the error's class name. */
    public String send(ReaderDevice device, String command) throws InterruptedException {
        // The reply is queued as a String, so an unclaimed String already in the queue would be
        // returned first.
        device.getDataManSystem().sendCommand(command, (system, response) -> add(response.getError() != null
                ? response.getError().getClass().getSimpleName() : response.getStatus() + " " + response.getPayLoad()));
        return next(String.class);
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        add(readerDevice.getConnectionState());
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
        add(readResults);
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
        add(readerDevice.getAvailability());
    }
}
