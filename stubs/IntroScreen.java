import javax.microedition.lcdui.Graphics;

/**
 * Takes the place of the outside "more games" promotion screen. It opens no web links (in MIDP a
 * link would be opened with MIDlet.platformRequest): it shows a plain screen with a title and is
 * left with the back key. GameScreen enters it from the main menu through show (scene 6), then
 * calls update and paint every frame (scene 7) until update returns true.
 */
final class IntroScreen
{
	/** Action code of the back key, as GameScreen passes it to update. */
	private static final int BACK = 26;

	private static boolean enabled;
	private static int width, height;
	private static String title = "";

	static void init(Object midlet, Object canvas, int w, int h)
	{
		width = w;
		height = h;
		enabled = true;
	}

	/** Whether the main menu offers the screen. */
	static boolean isEnabled()
	{
		return enabled;
	}

	/** Opens the screen with a title; the language index is not used. */
	static void show(String text, int language)
	{
		title = text;
	}

	/** One frame with the action of the key pressed (0 for none); true when the user leaves. */
	static boolean update(int action)
	{
		return action == BACK;
	}

	static void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
