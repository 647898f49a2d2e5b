/** 
 * Timer task that calls its callback when it is due. 
 */ 
public final class TimedTask 
{
    public TimerCallback m_callback;        // callback that is called when due
    private boolean m_periodic;             // true: due on each multiple of m_interval
    public int m_code;                      // code used by task's creator
    private long m_nextTime;                // time of next tick 
    private long m_interval;                // timer delay 
       
    /**
     * Creates a new task.
     * @param interval  the timer delay in ms.
     * @param callback  callback that is called when due
     */
    public TimedTask(BasePage parent, long interval, TimerCallback callback, int code, boolean isPeriodic)
    {
        m_interval = interval;
        m_callback = callback;
        m_code = code;
        m_periodic = isPeriodic;

        // The first due time is set at construction.
        reschedule();
    }
    
    /**
     * Tells whether the given callback/code combination matches this task. 
     */ 
    public final boolean matches(TimerCallback callback, int c)
    {
        // The callback is compared by identity, not by equals.
        if (this.m_callback == callback && this.m_code == c)
        {
            return true;
        }
        
        return false;            
    }

    /** 
     * Computes the time of the next tick. 
     */ 
    public final void reschedule()
    {
        // Non-periodic example: interval 500 at time 10000 gives a due time of 10500.
        if (m_periodic)
        {
            // the next multiple of the interval, e.g. interval 500 at time 10200 gives 10500
            m_nextTime = (System.currentTimeMillis() / m_interval + 1) * m_interval;
        }
        else
        {
            // wait for the specified time from now
            
            m_nextTime = System.currentTimeMillis() + m_interval; 
        }         
    }

    /**
     * Runs the timer task if it is due. 
     * @param now the current time
     * @return the callback's result, or 0 if the task was not due
     */
    public final int tick(long now)
    {
        if (now >= m_nextTime)
        {
            int r = m_callback.onTimer(m_code);
            // Rescheduled after the callback returns, so the next interval counts from then and
            // the callback's own run time adds to each cycle.
            reschedule();
            return r;
        }
        
        return 0;
    }  
}
