/*
 * Builds the game canvas on the first start and reuses it on later starts; pausing or destroying
 * stops the frame loop by clearing Graphics2.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas and runs its loop. */
public final class GloftFWC2 extends MIDlet
{
	static GloftFWC2 instance;
	static GameScreen canvas;

	public GloftFWC2()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameScreen(this, Display.getDisplay(this));
		}
		canvas.start();
	}

	protected void pauseApp()
	{
		Graphics2.running = false;
	}

	protected void destroyApp(boolean unconditional)
	{
		Graphics2.running = false;
		// With the canvas dropped, a later startApp builds a new one.
		canvas = null;
	}
}
