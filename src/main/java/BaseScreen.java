import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameScreen's superclass: the full-screen canvas that runs the game loop, turns the phone's keys
 * into the game's key codes, and holds the screen layouts.
 *
 * <h3>Layouts</h3>
 * Layouts 0..19 are entries 0..19 of pack /5, which GameScreen puts into pages. Little-endian;
 * u = unsigned, s = signed, numbers are bits.
 * <pre>
 * u8 count                          elements 0 .. count-1
 * count x {
 *   s16 x; s16 y; s16 w; s16 h      the element's rectangle on the screen
 *   u8  visible                     0 hidden, 1 shown
 *   u8  slot                        sprite in menuSprites that draws the frame and the texts (255 none)
 *   s16 frame                       frame of that sprite drawn at (x, y) (negative: none)
 *   u8  palette                     palette of that sprite
 *   u32 colour                      ARGB; the rectangle is filled with it first unless its alpha is 0
 *   u8  anchor                      anchor of the texts (as Font.drawString)
 *   u8  n; n x u16 text             string ids (Graphics2.getString), drawn one a line from (x, y)
 * }
 * </pre>
 * selectRegion copies an element into regionX .. layoutTexts (texts 1..layoutTextCount, as
 * GameScreen writes them), endWindow stores them back, drawLayer draws the shown elements in order.
 * Strings are looked up when a page is first used.
 */
abstract class BaseScreen extends Canvas implements Runnable
{
	/**
	 * Indexed by layout number. page() parses a layout again whenever its entry here is a
	 * different array, so replacing an entry drops the edits endWindow made to that layout.
	 */
	static byte[][] pages;
	static Sprite[] menuSprites;

	// The selected element.
	static int regionX, regionY, regionW, regionH;
	static boolean windowVisible;
	static int windowFrame;
	static int drawingColour;
	static String[] layoutTexts = new String[8];
	static int layoutTextCount;

	// The pages parsed: the page each layout was read from, its elements' numbers
	// (x, y, w, h, visible, slot, frame, palette, colour, anchor) and texts (from index 1).
	private static byte[][] parsed = new byte[20][];
	private static int[][][] elements = new int[20][][];
	private static String[][][] texts = new String[20][][];

	/** Key code of the phone's keys '0' .. '9': 2, 8, 4, 6, 5 steer and fire, the others are 6 + digit. */
	private static final int[] DIGIT_KEYS = { 6, 7, 1, 9, 3, 5, 4, 13, 2, 15 };

	/**
	 * Target frame length: 40 ms is 25 frames a second.
	 */
	private static final int FRAME_MS = 40;

	private final Display display;
	private final Image buffer;

	/** owner is the MIDlet, host the Display the canvas is shown on. */
	BaseScreen(Object owner, Object host)
	{
		// Set before getWidth and getHeight below, so the buffer gets the full-screen size.
		setFullScreenMode(true);
		Graphics2.midlet = (MIDlet) owner;
		display = (Display) host;
		Graphics2.areaWidth = getWidth();
		Graphics2.areaHeight = getHeight();
		buffer = Image.createImage(Graphics2.areaWidth, Graphics2.areaHeight);
		Graphics2.graphics = Graphics2.screen = buffer.getGraphics();
		// The first frameTime is measured from construction.
		Graphics2.lastFrameTime = System.currentTimeMillis();
	}

	/** GameScreen's frame: update and draw on Graphics2.graphics. */
	abstract void runFrame();

	/** Shows the canvas and starts the game loop. */
	void start()
	{
		display.setCurrent(this);
		Graphics2.running = true;
		new Thread(this).start();
	}

	public void run()
	{
		while (Graphics2.running)
		{
			long start = System.currentTimeMillis();
			tick();
			// A tick of 25 ms leaves 15 ms of sleep. A tick over 40 ms still sleeps 1 ms, so other
			// threads get to run.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			// An interrupt only cuts the sleep short. The loop ends when Graphics2.running is
			// false.
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One turn of the loop: unless the canvas is hidden, runs a frame on the buffer and shows it. */
	final void tick()
	{
		if (!Graphics2.suspended)
		{
			// Milliseconds since Graphics2.lastFrameTime. showNotify resets it, so time spent
			// hidden is not counted.
			Graphics2.frameTime = (int) (System.currentTimeMillis() - Graphics2.lastFrameTime);
			// A fresh Graphics each frame starts with the default clip, translation and colour,
			// whatever the last frame left set.
			Graphics2.graphics = Graphics2.screen = buffer.getGraphics();
			Graphics2.updateKeys();
			runFrame();
			// Cleared after one frame, so runFrame sees a hide or show only in the first frame
			// after it.
			Graphics2.interrupted = false;
			repaint();
			// Waits until paint has copied the buffer, so the next tick does not draw into it
			// during the copy.
			serviceRepaints();
		}
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify()
	{
		// The loop keeps running, but tick skips frames until showNotify.
		Graphics2.suspended = true;
		Graphics2.interrupted = true;
		deactivate();
	}

	protected void showNotify()
	{
		Graphics2.suspended = false;
		Graphics2.interrupted = true;
		Graphics2.lastFrameTime = System.currentTimeMillis();
		activate();
	}

	/** Called when the canvas is shown. */
	protected void activate()
	{
	}

	/** Called when the canvas is hidden: keys held now will not report their release. */
	protected void deactivate()
	{
		Graphics2.clearKeys();
	}

	protected void keyPressed(int code)
	{
		int key = gameKey(code);
		// 0 is a key the game does not use; it is neither pressed nor released.
		if (key > 0)
		{
			Graphics2.press(key);
		}
	}

	protected void keyReleased(int code)
	{
		int key = gameKey(code);
		if (key > 0)
		{
			Graphics2.release(key);
		}
	}

	/** The game's code of a phone key (as MicroEmulator sends them), 0 for keys the game does not use. */
	private static int gameKey(int code)
	{
		if (code >= '0' && code <= '9')
		{
			return DIGIT_KEYS[code - '0'];
		}
		switch (code)
		{
			// Game codes 1..5 are the same as keypad 2, 8, 4, 6, 5 in DIGIT_KEYS, so these keys
			// and the digits steer alike.
			case -1: return 1;
			case -2: return 2;
			case -3: return 3;
			case -4: return 4;
			case -5: return 5;
			case '*': return 16;
			case '#': return 17;
			case -6: return 18;
			case -7: return 19;
			default: return 0;
		}
	}

	// ---- layouts

	static void selectRegion(int layout, int element)
	{
		int[] e = element(layout, element);
		regionX = e[0];
		regionY = e[1];
		regionW = e[2];
		regionH = e[3];
		windowVisible = e[4] != 0;
		windowFrame = e[6];
		drawingColour = e[8];
		String[] s = texts[layout][element];
		layoutTextCount = s.length - 1;
		System.arraycopy(s, 1, layoutTexts, 1, layoutTextCount);
	}

	/** Stores the selected element's values into element `element` of `layout`. */
	static void endWindow(int layout, int element)
	{
		int[] e = element(layout, element);
		e[0] = regionX;
		e[1] = regionY;
		e[2] = regionW;
		e[3] = regionH;
		e[4] = windowVisible ? 1 : 0;
		e[6] = windowFrame;
		e[8] = drawingColour;
		// A new array, so later edits to layoutTexts do not change the stored element.
		String[] s = new String[layoutTextCount + 1];
		System.arraycopy(layoutTexts, 1, s, 1, layoutTextCount);
		texts[layout][element] = s;
	}

	/** Draws the shown elements of a layout, moved by (x, y). */
	static void drawLayer(Graphics g, int layout, int x, int y)
	{
		int[][] page = page(layout);
		for (int i = 0; i < page.length; i++)
		{
			int[] e = page[i];
			if (e[4] == 0)
			{
				continue;
			}
			// Only alpha 0 skips the fill. setColor ignores the alpha byte, so any other alpha
			// fills opaque.
			if ((e[8] >>> 24) != 0)
			{
				g.setColor(e[8]);
				g.fillRect(e[0] + x, e[1] + y, e[2], e[3]);
			}
			// Slot 255, or any slot past menuSprites, draws the fill only.
			Sprite sprite = e[5] < menuSprites.length ? menuSprites[e[5]] : null;
			if (sprite == null)
			{
				continue;
			}
			sprite.frames.setPalette(e[7]);
			// A negative frame skips the frame but still draws the texts.
			if (e[6] >= 0)
			{
				sprite.draw(g, e[6], e[0] + x, e[1] + y);
			}
			String[] s = texts[layout][i];
			for (int n = 1; n < s.length; n++)
			{
				if (s[n] != null)
				{
					// Text n goes n - 1 line heights down, with no line spacing: text 3 of a
					// sprite with 12-pixel lines is drawn at y + 24.
					sprite.frames.drawString(g, s[n], e[0] + x, e[1] + y + (n - 1) * sprite.frames.getLineHeight(), e[9]);
				}
			}
		}
	}

	private static int[] element(int layout, int element)
	{
		return page(layout)[element];
	}

	// The elements of a layout, read from its page first if the page is new.
	private static int[][] page(int layout)
	{
		byte[] b = pages[layout];
		if (parsed[layout] != b)
		{
			int count = b[0] & 0xff;
			elements[layout] = new int[count][];
			texts[layout] = new String[count][];
			int p = 1;
			// An element's fixed part is 19 bytes: 8 for the rectangle, then 1+1+2+1+4+1+1. The
			// inner loop adds 2 per text, so the next element starts at p + 19 + 2n.
			for (int i = 0; i < count; i++, p += 19)
			{
				elements[layout][i] = new int[] { s16(b, p), s16(b, p + 2), s16(b, p + 4), s16(b, p + 6), b[p + 8] & 0xff,
						b[p + 9] & 0xff, s16(b, p + 10), b[p + 12] & 0xff, s16(b, p + 13) & 0xffff | s16(b, p + 15) << 16,
						b[p + 17] & 0xff };
				String[] s = texts[layout][i] = new String[(b[p + 18] & 0xff) + 1];
				for (int n = 1; n < s.length; n++, p += 2)
				{
					s[n] = Graphics2.getString(s16(b, p + 19) & 0xffff);
				}
			}
			// Set only after the whole page is read.
			parsed[layout] = b;
		}
		return elements[layout];
	}

	private static int s16(byte[] b, int p)
	{
		// The low byte is masked and the high byte keeps its sign; the cast keeps the result in
		// -32768..32767.
		return (short) (b[p] & 0xff | b[p + 1] << 8);
	}
}
