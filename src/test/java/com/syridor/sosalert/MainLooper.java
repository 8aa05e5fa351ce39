package com.syridor.sosalert;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

final class MainLooper {

    private MainLooper() {}

    /** Runs the main looper until the condition holds, as work arrives from other threads. */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("waited in vain for " + what);
    }
}
