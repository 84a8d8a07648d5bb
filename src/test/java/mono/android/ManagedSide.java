package mono.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import standin.ReaderStandIn;

/** Test help: a reader stand-in behind a Bluetooth device, and waiting for calls to reach the managed side. */
public final class ManagedSide {
    /** Serves the RFCOMM socket that the app will open to this device. */
    public static ReaderStandIn serve(BluetoothDevice device) throws IOException {
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReaderStandIn reader = new ReaderStandIn();
        reader.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return reader;
    }

    /** Runs the main looper until done, for at most 10 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first call of this n_* method that reached the managed side (waiting for it), its peer registered and activated. */
    public static Runtime.Arrival await(String method) throws InterruptedException {
        Runtime.Arrival[] found = new Runtime.Arrival[1];
        until(() -> {
            synchronized (Runtime.class) {
                for (Runtime.Arrival a : Runtime.arrivals)
                    if (found[0] == null && a.method.equals(method)) found[0] = a;
            }
            return found[0] != null;
        });
        Class<?> peerClass = Runtime.registered.get(found[0].managedType);
        assertTrue(peerClass.isInstance(found[0].peer));
        if (found[0].peer.getClass() == peerClass) {
            boolean activated = false;
            synchronized (TypeManager.class) {
                for (TypeManager.Activation a : TypeManager.activations)
                    activated |= a.peer == found[0].peer && a.managedType.equals(found[0].managedType);
            }
            assertTrue(method + "'s peer was not activated", activated);
        }
        return found[0];
    }
}
