package com.milatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * One answer to a callback or status listener, waited for while the main looper runs the
 * results that AsyncTasks post to it.
 */
public class Result<T> implements CallbackListener<T>, StatusListener {
    private boolean done;
    private T value;
    private MilatroError error;
    public volatile int progress = -1;

    @Override
    public synchronized void onSuccess(T data) {
        value = data;
        done = true;
    }

    @Override
    public synchronized void onSuccess() {
        done = true;
    }

    @Override
    public synchronized void onError(MilatroError error) {
        this.error = error;
        done = true;
    }

    @Override
    public void onProgress(int percentage) {
        progress = percentage;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    private synchronized boolean isDone() {
        return done;
    }

    /** Waits for the answer and returns its value; fails when it is an error. */
    public T get() throws Exception {
        waitUntil(this::isDone);
        if (error != null) {
            throw new AssertionError("error " + error.getCode() + ": " + error.getMessage());
        }
        return value;
    }

    /** Waits for the answer and returns its error; fails when it is a success. */
    public MilatroError error() throws Exception {
        waitUntil(this::isDone);
        if (error == null) {
            throw new AssertionError("expected an error");
        }
        return error;
    }
}
