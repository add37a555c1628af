import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Debug, error and exception lines on the console; the errors can also be shown on the screen. */
final class Log
{
	private static final Vector errors = new Vector();
	private static boolean shown;

	static void debug(String s)
	{
		System.out.println(s);
	}

	/** Logs an error line (null prints as "null") and keeps it for drawErrors. */
	static void error(String s)
	{
		System.out.println("error: " + s);
		// String.valueOf stores a null message as "null", so drawErrors never draws a null.
		errors.addElement(String.valueOf(s));
	}

	static void exception(Throwable t)
	{
		t.printStackTrace();
		errors.addElement(t.toString());
	}

	/** From now on drawErrors shows the errors instead of the game. */
	static void show()
	{
		shown = true;
	}

	/** Draws the errors on g, white on black, and returns true, once show() was called. */
	static boolean drawErrors(Graphics g)
	{
		if (!shown)
		{
			return false;
		}
		// The clip is reset to the whole screen so the errors show whatever clip the frame left.
		g.setClip(0, 0, Graphics2.areaWidth, Graphics2.areaHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, Graphics2.areaWidth, Graphics2.areaHeight);
		g.setColor(0xffffff);
		int lineHeight = g.getFont().getHeight();
		for (int i = 0; i < errors.size(); i++)
		{
			// One line per error from the top, with no wrapping. Lines below the screen are not
			// seen.
			g.drawString((String) errors.elementAt(i), 0, i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}
}
