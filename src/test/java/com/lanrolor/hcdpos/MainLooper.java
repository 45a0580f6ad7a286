package com.lanrolor.hcdpos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits in real time, running the main looper, for what a device thread hands to a listener. */
public class MainLooper {
    /**
     * Bounded at 500 rounds of 10 ms, about five seconds; idling inside the loop delivers what the
     * device thread posted.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle before the assert, so a post made after the last check is still delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
