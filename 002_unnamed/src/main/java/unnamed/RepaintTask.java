package unnamed;

import java.util.TimerTask;

/* This timer task repaints the canvas and then lets it load pending data.
 */
 
public final class RepaintTask extends TimerTask
{
	public GameCanvas canvas;
	
	public RepaintTask (GameCanvas canvas)
	{
		super();
		
		this.canvas = canvas;
	}
	
	public final void run()
	{
		this.canvas.repaint();
		this.canvas.loadData();
	}
}
