package com.elvovel.joinnet.JNUI;

/**
 * Auto-reset event. A signal set while nobody waits is kept for the next WaitEvent, which clears
 * it. SetEvent wakes every current waiter.
 */
public class Event
{
    protected boolean m_bSignal;

    public Event()
	{
	    m_bSignal = false;
	}
	
    public synchronized void ResetEvent()
	{
	    m_bSignal = false;
	}
	
    public synchronized void SetEvent()
	{
	    m_bSignal = true;
	    notifyAll();
	}
	
    public synchronized boolean WaitEvent()
	{
	    // If signal is false, go into sleep
	    //
	    if(m_bSignal == false)
	    {
	    	try
	    	{
	    		wait();
	    	}
	    	catch(Exception e)
	    	{
	    		// When the wait is interrupted, it returns false and leaves the signal untouched.
	    		JNLog.ReportException(e, "Event::WaitEvent()");
	    		return false;
	    	}
	    }
	
	    // Sleep end, and reset signal.
	    //
	    m_bSignal = false;
	
	    return true;
	}

    public synchronized boolean WaitEvent(long dwTimeout)
	{
	    // If signal is false, go into sleep
	    //
	    if(m_bSignal == false)
	    {
	    	try
	    	{
	    		wait(dwTimeout);
	    		if(m_bSignal == false)
	    			return false;
	    	}
	    	catch(Exception e)
	    	{
	    		JNLog.ReportException(e, "Event::WaitEvent()");
	    		return false;
	    	}
	    }
	
	    // Sleep end, and reset signal.
	    //
	    m_bSignal = false;
	
	    return true;
	}		
}
