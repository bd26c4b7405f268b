package com.velvino.lguklaprojectoffln;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread while started; the screens use it to blink
 * the elapsed time while playback is paused.
 */
public class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable runnable)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                if(running)
                {
                    runnable.run();
                    handler.postDelayed(this, PERIOD_MILLIS);
                }
            }
        };
    }

    public void start()
    {
        if(!running)
        {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
