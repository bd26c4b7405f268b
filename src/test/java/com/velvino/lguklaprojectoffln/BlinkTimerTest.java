/*
 * Starts a BlinkTimer whose Runnable counts its runs, then moves the main looper's clock forward
 * with Robolectric's idleFor and checks that the count grows only while the timer is started.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest
{
    @Test
    public void runsEveryHalfSecondWhileStarted()
    {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());

        timer.stop();
        // Another 2000 ms of looper time with the timer stopped must leave the count at 3, so stop
        // has to keep any later run from happening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }
}
