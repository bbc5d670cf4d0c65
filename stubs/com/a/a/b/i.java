// Stand-in for the socket.io client library, written for this project's tests.
// Role: a future that completes once, with a result or a failure.
package com.a.a.b;

import java.util.concurrent.ExecutionException;

public class i<T> {

    private boolean done;
    private T result;
    private Exception failure;

    public i() {
    }

    /** Completes with a result. Returns false if already completed. */
    public synchronized boolean set(T value) {
        if (done) {
            return false;
        }
        done = true;
        result = value;
        notifyAll();
        return true;
    }

    /** Completes with a failure. Returns false if already completed. */
    public synchronized boolean fail(Exception e) {
        if (done) {
            return false;
        }
        done = true;
        failure = e;
        notifyAll();
        return true;
    }

    /** Waits for completion; a failure is thrown wrapped in an ExecutionException. */
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return result;
    }
}
