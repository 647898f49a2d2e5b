/**
 * Base class for handlers that post messages through the dispatcher.
 */
public abstract class BaseHandler implements MessageTarget 
{   
    public abstract void deactivate();

    public abstract void activate();
    
    /**
     * No-op by default.
     */
    public void onReset()
    {   
    }
    
    public void post(Object msg)
    {
    	// Messages go through the shared Dispatcher with this handler as the target.
    	Dispatcher.getInstance().dispatch(msg, this);
    }
}
