package unnamed;

/* This thread takes timed messages from one queue and posts the resulting
 * events to another, waking the handler.
 */
 
public final class WorkerThread extends Thread
{
	public AudioPlayerThread handler;
	public MessageQueue queue;
	public MessageQueue output;
	
	public WorkerThread (AudioPlayerThread player, MessageQueue queue, MessageQueue output)
	{
		this.handler = player;
		this.queue = queue;
		this.output = output;
	}

	public final void run()
	{
		TimedMessage message;
		
		while(true)
		{
			// first, check for new events
			if((message = (TimedMessage) this.queue.dequeue()) != null)
			{
				switch(message.type)
				{
					// wait for the given delay, then post an event and wake the handler
					case 1:
						long delay = message.timestamp;
						
						try
						{
							synchronized(this)
							{
								this.wait(delay);
							}
						}
						catch (Exception e) {}
						
						this.output.enqueue(new Packet(1));
						
						try
						{
							synchronized(this.handler)
							{
								this.handler.notify();
							}
						}
						catch(Exception e) {}
						
						break;
				}
			}
			
			// wait for more data
			try
			{
				synchronized (this)
				{
					if (this.queue.size() == 0)
					{
						this.wait(1000);
					}
				}
			}
			catch (Exception e) {}
		}
	}
}
