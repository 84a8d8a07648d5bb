/*
 * Result of an asynchronous operation that can be polled, awaited, or awaited with a millisecond
 * timeout.
 */
package com.solvilio.cmbsdk.interfaces;

import java.util.concurrent.TimeoutException;

public interface AsyncResult<T> {
    boolean isCompleted();
    T get() throws InterruptedException;
    T get(long millis) throws InterruptedException, TimeoutException;
}
