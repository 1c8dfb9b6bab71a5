package com.evvofen.v.miningobserver2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers for the tests: the app works on plain threads and posts back to the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Lets the app's worker threads finish and runs what they posted to the main thread, until
     * nothing more arrives.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs work on a worker thread and returns its result, as the app runs its database calls.
     */
    public static <T> T offMain(Callable<T> work) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            executor.shutdown();
        }
    }
}
