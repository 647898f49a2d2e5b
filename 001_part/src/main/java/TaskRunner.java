import java.util.Vector;

/**
 * Runs the timed tasks of a page on its own thread while the page is visible.
 */
public final class TaskRunner implements Runnable
{
    private Vector m_jobs;
    private volatile Thread m_thread;
    private final BasePage m_parent;
    
    TaskRunner(BasePage parent)
    {
        m_parent  = parent;  
        m_jobs = new Vector();
        
        m_thread = null;
    }

    /**
     * Schedules a task after cancelling any task with the same callback and
     * code. Starts the timer when this is the only task.
     */
    public final synchronized void schedule(long interval, TimerCallback callback, int code, boolean isPeriodic)
    {      
        // Cancelling first keeps at most one task per callback and code pair, which is why cancel
        // can stop after the first match.
        cancel(callback, code);        
        
        m_jobs.addElement(new TimedTask(m_parent, interval, callback, code, isPeriodic));
        
        // Only the first task starts the thread. start also returns early while a thread is set or
        // the page is hidden.
        if (m_jobs.size() == 1)
        {            
            start();
        }
    }
    
    /**
     * Cancels the first task belonging to the given callback whose code equals the 
     * given code.
     * If task has not been scheduled, does nothing.
     * @param callback jobs callback and owner
     * @param code     task code
     */ 
    public final synchronized void cancel(TimerCallback callback, int code)
    {
        for (int i = 0; i < m_jobs.size(); i++)
        {
            TimedTask job = (TimedTask) m_jobs.elementAt(i);
            if (job.matches(callback, code))
            {
                m_jobs.removeElementAt(i);
                break;
            }            
        }
        
        if (m_jobs.size() == 0)
        {
            // Clearing the thread makes the loop exit at its next wake-up; a later start creates a
            // new thread.
            m_thread = null;
        }
    }
    
    /**
     * Each thread runs only while it is m_thread. stop, an emptied job list or a newer start
     * replaces the reference, and the old thread exits at its next check, so at most one thread
     * processes tasks.
     */
    public final void run()
    {
        long last = System.currentTimeMillis();
        
        while (true)
        {   
            try 
            {
                // Tasks are checked every 100 ms, so a task can fire up to about 100 ms late.
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
                // An interrupt or other failure ends this thread after reporting code 5401.
                ErrorReporter.report(5401, e);
                return;
            }
            
            // check this thread's state 
            
            if (m_thread != Thread.currentThread())
            {
                // stop this task
                return;
            }
            
            boolean needsRepaint = false;
            
            synchronized (this)
            {    
                long now = System.currentTimeMillis();
                
                // Due times were measured on the old clock, so they are recomputed from now.
                if (now < last)
                {
                    // the clock went backwards; reschedule all tasks
                    runDueTasks();
                }
                
                last = now;
                
                Vector removals = null;                
                
                for (int i = 0; i < m_jobs.size(); i++)
                {
                    TimedTask job = (TimedTask) m_jobs.elementAt(i);
                
                    int r = job.tick(now); 
                    
                    switch (r)
                    {
                    case -1:
                        
                        // record for removal 
                        
                        if (removals == null)
                        {
                            removals = new Vector();
                        }                    
                        removals.addElement(job);
                        
                        break;
                        
                    case 1:
                        
                        // the parent is notified outside of the
                        // synchronized block
                        
                        needsRepaint = true;
                        
                        break;
                        
                    case 0:
                        // no action
                        break;
                    }
                }
                
                // Removal waits until after the loop so indices are not shifted while iterating.
                if (removals != null)
                {
                    for (int i = 0; i < removals.size(); i++)
                    {
                        TimedTask job = (TimedTask) removals.elementAt(i);                        
                        // If the list becomes empty, this thread stops at its next check.
                        cancel(job.m_callback, job.m_code);                        
                    }
                }         
            } // synchronized
            
            if (needsRepaint)
            {
                // The parent runs without this runner's lock held. BasePage.scheduleTask takes the
                // page lock and then the runner's, so the reverse order here could deadlock. This
                // is called once per pass, however many tasks returned 1.
                m_parent.requestRepaint();
            }
        } // main loop
    }
    
    /** 
     * Recomputes the due time of all tasks. 
     */ 
    private void runDueTasks()
    {
        for (int i = 0; i < m_jobs.size(); i++)
        {
            TimedTask job = (TimedTask) m_jobs.elementAt(i);
            job.reschedule();
        }        
    }
    
    /** 
     * Stops tasks from running. 
     */ 
    public final synchronized void stop()
    {
        // Tasks are kept, and start reschedules them from the current time.
        m_thread = null;        
    }
    
    /** 
     * Restarts the timer if there are tasks and the page is visible.
     */ 
    public final synchronized void start()
    {  
        // Due times are reset on each start, so time spent hidden does not make tasks fire at once.
        if (m_thread != null 
                || m_jobs.size() == 0
                || !BasePage.isVisible(this.m_parent))
        {
            return;
        }

        // reset due times of tasks    
        runDueTasks();
        
        // start timer thread
        
        m_thread = new Thread(this);
        m_thread.start();
    }
}
