/*
 * Wraps java.util.Timer so the last scheduled task can be cancelled through Delete, and so a
 * Runnable can run on the thread that called Schedule: the timer thread only posts it to a Handler
 * made there. Handler() needs a Looper on the calling thread, so Schedule and the Runnable
 * constructors must run on such a thread; a null Runnable schedules nothing.
 */
package com.elvovel.joinnet.JNUI;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class JNTimer extends Timer
{
    TimerTask m_TimerTask;
    protected Handler m_Handler;
    protected Runnable m_Runnable;

    public JNTimer ()
    {
        super();
    }

    public JNTimer (TimerTask task, long lDelayMs)
    {
        super();
        m_TimerTask = task;
        schedule(task, lDelayMs);
    }

    public JNTimer (TimerTask task, long lDelayMs, long lPeriodMs)
    {
        super();
        m_TimerTask = task;
        schedule(task, lDelayMs, lPeriodMs);
    }

    public JNTimer (Runnable runnable, long lDelayMs)
    {
        super();
        Schedule(runnable, lDelayMs);
    }

    public void Schedule(Runnable runnable, long lDelayMs)
    {
        if ( runnable != null )
        {
            // Each call replaces the handler and runnable; tasks read these fields when they fire,
            // so earlier tasks from this timer post the newest runnable.
            m_Handler = new Handler();
            m_Runnable = runnable;

            m_TimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    m_Handler.post(m_Runnable);
                    SystemClock.sleep(0);
                }
            };

            schedule(m_TimerTask, lDelayMs);
        }
    }

    public JNTimer (Runnable runnable, long lDelayMs, long lPeriodMs)
    {
        super();
        Schedule(runnable, lDelayMs, lPeriodMs);
    }

    public void Schedule(Runnable runnable, long lDelayMs, long lPeriodMs)
    {
        if ( runnable != null )
        {
            m_Handler = new Handler();
            m_Runnable = runnable;

            m_TimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    m_Handler.post(m_Runnable);
                    SystemClock.sleep(0);
                }
            };
            // Posts the runnable every lPeriodMs, starting after lDelayMs.
            schedule(m_TimerTask, lDelayMs, lPeriodMs);
        }
    }

    /**
     * Cancels the tracked task and then the whole timer; after cancel, java.util.Timer rejects any
     * further scheduling, so the object cannot be reused.
     */
    public void Delete()
    {
        if ( m_TimerTask != null )
        {
            m_TimerTask.cancel();
            m_TimerTask = null;
        }
        cancel();
        purge();
    }
}
