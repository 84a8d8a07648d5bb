package com.solvilio.cmbsdk.convert;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs view and camera work on the main thread.
 */
public class ThreadRunner {

    /**
     * Runs the task now when called on the main thread, otherwise posts it there.
     */
    public static void run(Runnable task) {
        // The main thread is recognised by its looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // The posted task runs later, so a caller off the main thread cannot rely on its
            // effects when this returns.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Same as {@link #run(Runnable)}: callers on the main thread use what the task builds right
     * after this call.
     */
    public static void post(Runnable task) {
        run(task);
    }

    /**
     * Used from timer threads; same as {@link #run(Runnable)}.
     */
    public static void execute(Runnable task) {
        run(task);
    }
}
