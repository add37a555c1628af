import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine GameScreen calls throughout: the Graphics of the frame and its drawing helpers,
 * fixed-point maths, frame timing, the keys, the resource packs, the text and the record store.
 *
 * <h3>Packs</h3>
 * A pack is a file in the jar root named as the code opens it ("/0" ... "/9"):
 * <pre>
 * s32 n                      entry count (big-endian)
 * (n + 1) x s32 offset       big-endian, counted from the end of this table; offset[n] = size of all entries
 * entries                    entry i is the bytes [offset[i], offset[i + 1])
 * </pre>
 * Inside an entry, readShort and readInt read little-endian (as GameScreen's own parse of the car
 * shape table does) and readByte, readShort are unsigned; readShorts reads an entry as
 * little-endian s16 values.
 *
 * <h3>Text</h3>
 * getString(id) serves the text table loaded by open(pack, entry): the language of code c is entry
 * 0 of pack "/" + nameOf(c) = "/c" (the game has one language, code 0, so pack "/0"). The entry is
 * text in the encoding set by setEncoding (UTF-8), one string per line ('\n' ends a line, the last
 * one may be missing); the id of a string is its line number, counted from 0.
 *
 * <h3>Keys</h3>
 * Game key codes: 1-4 up, down, left, right; 5 fire; 6 + d keypad digit d; 16 '*'; 17 '#'; 18 left
 * soft key; 19 right soft key (keypad 2, 8, 4, 6, 5 come as 1-5: GameScreen's number entry reads
 * codes 1-5 as those digits). The canvas calls press/release as keys go down and up, and
 * updateKeys once at the start of each frame: a key that went down or up since the previous frame
 * counts as pressed or released for that one frame; isKeyDown holds from the press until the
 * release.
 */
final class Graphics2
{
	// ---- the frame's Graphics

	/** The Graphics everything draws on: the frame's, or the one given to setGraphics. */
	static Graphics graphics;

	/** The Graphics of the frame, which setGraphics(null) goes back to. */
	static Graphics screen;

	/** Size of the screen in pixels, set by the canvas. */
	static int areaWidth, areaHeight;

	static void setGraphics(Graphics g)
	{
		// A null argument brings back the frame's Graphics, so off-screen drawing ends with
		// setGraphics(null).
		graphics = g == null ? screen : g;
	}

	static int getWidth()
	{
		return areaWidth;
	}

	static int getHeight()
	{
		return areaHeight;
	}

	/** Height of the system font of size 0 small, 1 medium, 2 large. */
	static int getSystemFontHeight(int which)
	{
		// lcdui's Font: the game has its own Font class
		int[] sizes = { javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.SIZE_MEDIUM,
				javax.microedition.lcdui.Font.SIZE_LARGE };
		// which must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException.
		return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_PLAIN, sizes[which]).getHeight();
	}

	// ---- drawing on graphics

	static void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	static void setRGB(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	static void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	static void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static void fillArc(int x, int y, int w, int h, int start, int arc)
	{
		graphics.fillArc(x, y, w, h, start, arc);
	}

	static void drawArc(int x, int y, int w, int h, int start, int arc)
	{
		graphics.drawArc(x, y, w, h, start, arc);
	}

	static void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha)
	{
		g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
	}

	static void translate(int dx, int dy)
	{
		graphics.translate(dx, dy);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static int getClipX()
	{
		return graphics.getClipX();
	}

	static int getClipY()
	{
		return graphics.getClipY();
	}

	static int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	static int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	/** Right edge of the clip in pixels (not a fixed-point value). */
	static int getClipRight()
	{
		return graphics.getClipX() + graphics.getClipWidth();
	}

	/** Bottom edge of the clip in pixels. */
	static int getClipBottom()
	{
		return graphics.getClipY() + graphics.getClipHeight();
	}

	// ---- fixed point, 12 fraction bits; angles in fixed-point degrees

	static final int fixedOne = 4096;
	static final int fixedHalf = 2048;

	/** A full turn. */
	static final int angleRange = 360 << 12;

	// Chosen values; the code shows only what they are for: the minimap's two paths start up
	// (ahead) and down (behind) and fork 30 degrees apart, the camera height moves at most 306 a
	// tick, and the trail is full bright near and half bright far.
	static final int aheadPathAngle = 90 << 12;
	static final int behindPathAngle = 270 << 12;
	static final int forkAngle = 30 << 12;
	static final int cameraRate = 306;
	static final int shadeFrom = fixedOne;
	static final int shadeTo = fixedHalf;

	static int toFixed(int v)
	{
		return v << 12;
	}

	static int toInt(int v)
	{
		return v >> 12;
	}

	/** Nearest whole number. */
	static int roundFixed(int v)
	{
		// Rounds half up because >> floors: 2048 (0.5) gives 1, while -2048 (-0.5) gives 0.
		return (v + fixedHalf) >> 12;
	}

	static int fixMul(int a, int b)
	{
		// The long product keeps a * b from overflowing before the shift. For example, 8192 * 8192
		// (2 * 2) gives 16384 (4).
		return (int) (((long) a * b) >> 12);
	}

	static int divFixed(int a, int b)
	{
		// a is widened before the shift so values of 2^19 and above survive. divFixed(4096, 8192)
		// is 2048 (one half), and a b of 0 throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	static int fixAdd(int a, int b)
	{
		return a + b;
	}

	static int fixSub(int a, int b)
	{
		return a - b;
	}

	/** Sine of a fixed-point angle in degrees, as a fixed-point value (-4096 ... 4096). */
	static int sin(int angle)
	{
		// floor(x + 0.5) rounds to the nearest step, so sin(90 << 12) is exactly 4096. The sine is
		// worked out in double on every call.
		return (int) Math.floor(Math.sin(Math.toRadians(angle / 4096.0)) * fixedOne + 0.5);
	}

	static int cos(int angle)
	{
		return (int) Math.floor(Math.cos(Math.toRadians(angle / 4096.0)) * fixedOne + 0.5);
	}

	/** Whole degrees of a fixed-point angle, not wrapped. */
	static int toDegrees(int angle)
	{
		return angle >> 12;
	}

	static int sqrt(int v)
	{
		// Truncates toward zero. A negative v gives NaN, which the cast turns into 0.
		return (int) Math.sqrt(v);
	}

	static int abs(int v)
	{
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged, still negative.
		return v < 0 ? -v : v;
	}

	static int smallerOf(int a, int b)
	{
		return a < b ? a : b;
	}

	static int largerOf(int a, int b)
	{
		return a > b ? a : b;
	}

	private static final Random rnd = new Random();

	/** A number from min up to but not including max; min when max is not above it. */
	static int random(int min, int max)
	{
		// Random.nextInt needs a bound above 0, which this guard gives it.
		return max > min ? min + rnd.nextInt(max - min) : min;
	}

	/** The indices of values, ordered by ascending value. */
	static int[] sortedIndices(int[] values)
	{
		// This is an insertion sort on the indices. Because the test is > and not >=, equal values
		// keep their index order: {5, 2, 5} gives {1, 0, 2}.
		int[] order = new int[values.length];
		for (int i = 0; i < order.length; i++)
		{
			int j = i;
			for (; j > 0 && values[order[j - 1]] > values[i]; j--)
			{
				order[j] = order[j - 1];
			}
			order[j] = i;
		}
		return order;
	}

	static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	// ---- timing and the application

	/** Milliseconds since the previous frame, set by the canvas before each frame. */
	static int frameTime;
	static int totalTime;
	/** When the last frame ran; GameScreen sets it, the canvas measures frameTime from it. */
	static long lastFrameTime;
	static int frameCounter;
	/** True while the canvas is hidden. */
	static boolean suspended;
	/** True for the first frame after the canvas was hidden. */
	static boolean interrupted;
	/** Written by GameScreen when a race is quit; nothing reads it. */
	static boolean gameRunning;
	/** The canvas runs frames while this is true. */
	static boolean running;
	static MIDlet midlet;

	static void quit()
	{
		// notifyDestroyed does not call destroyApp, so the loop is stopped here first.
		running = false;
		midlet.notifyDestroyed();
	}

	static void collectGarbage()
	{
		System.gc();
	}

	/** Language code of the device: the game has one language, code 0. */
	static int getLanguageCode()
	{
		return 0;
	}

	/** The one call passes -1845493760 (0x92000000); what it sets is not visible in the code. */
	static void setMode(int mode)
	{
	}

	// ---- keys

	private static int held;         // keys down now
	private static int hits, lifts;  // keys that went down, up since the frame started
	private static int pressed, released, down;  // this frame's
	private static int passed;       // keys held over a scene change: their release is not reported

	/** True in a frame in which a key was pressed. */
	static boolean pressedFlag;

	static synchronized void press(int key)
	{
		held |= 1 << key;
		hits |= 1 << key;
		// A fresh press clears the held-over mark, so the release of a key pressed again after a
		// scene change is reported.
		passed &= ~(1 << key);
	}

	static synchronized void release(int key)
	{
		held &= ~(1 << key);
		// A key held across passHeld has its release dropped once, so the new scene does not see a
		// lift it never saw go down.
		if ((passed & 1 << key) == 0)
		{
			lifts |= 1 << key;
		}
		passed &= ~(1 << key);
	}

	/** At a scene change: the release of a key pressed for the scene before belongs to that scene, not the new one. */
	static synchronized void passHeld()
	{
		passed = held;
	}

	/** Starts a frame's key state: what went down or up since the previous call. */
	static synchronized void updateKeys()
	{
		pressed = hits;
		released = lifts;
		// down includes hits, so a key that goes down and up within one frame still reads as down
		// in that frame.
		down = held | hits;
		// press and release run on the event thread. Because this method is synchronized, nothing
		// is lost between copying and clearing. Whatever arrives later goes into the next frame.
		hits = lifts = 0;
		pressedFlag = pressed != 0;
	}

	static synchronized boolean isKeyPressed(int key)
	{
		return (pressed & 1 << key) != 0;
	}

	static synchronized boolean isKeyReleased(int key)
	{
		return (released & 1 << key) != 0;
	}

	static synchronized boolean isKeyDown(int key)
	{
		return (down & 1 << key) != 0;
	}

	/** The lowest key pressed in this frame, -1 for none. */
	static synchronized int getPressedKey()
	{
		for (int key = 0; key < 20; key++)
		{
			if ((pressed & 1 << key) != 0)
			{
				return key;
			}
		}
		return -1;
	}

	/** Forgets a key until it is pressed again. */
	static synchronized void clearKey(int key)
	{
		int bit = ~(1 << key);
		held &= bit;
		hits &= bit;
		lifts &= bit;
		pressed &= bit;
		released &= bit;
		down &= bit;
	}

	static synchronized void clearKeys()
	{
		// Unlike clearKey, this also forgets the held-over keys.
		held = hits = lifts = passed = pressed = released = down = 0;
	}

	// ---- packs

	private static String packName;
	private static DataInputStream pack;
	private static int[] offsets;
	private static int position;     // read position, counted from the end of the entry table

	/** Opens a pack and reads its entry table; a pack still open is closed first. */
	static void open(String name)
	{
		// Only one pack stream is ever open, so a new pack replaces the old one.
		closePack();
		try
		{
			pack = new DataInputStream(Graphics2.class.getResourceAsStream(name));
			offsets = readTable(pack);
		}
		catch (IOException e)
		{
			// I/O failures become unchecked, so callers need no throws clause. Only the
			// exception's toString survives.
			throw new RuntimeException(e.toString());
		}
		packName = name;
		// Offsets count from the end of the table, which is where the stream now stands, so they
		// compare directly with position.
		position = 0;
	}

	/** Opens a pack and loads its entry `entry` as the text table. */
	static void open(String name, int entry)
	{
		open(name);
		byte[] data = readBytes(entry);
		try
		{
			String all = new String(data, encoding);
			Vector lines = new Vector();
			int start = 0;
			// Lines split on '\n' only, so a '\r' from CRLF text stays at the end of its line.
			// Empty lines become empty strings, which keeps the ids in step with line numbers.
			for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1)
			{
				lines.addElement(all.substring(start, end));
			}
			// A last line without '\n' still counts. A trailing '\n' adds no empty string.
			if (start < all.length())
			{
				lines.addElement(all.substring(start));
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/** Opens a pack; what the two numbers of the one call (open("/1", 0, 1)) select is not visible in the code. */
	static void open(String name, int a, int b)
	{
		open(name);
	}

	/** Closes the open pack, if any. */
	static void closePack()
	{
		if (pack != null)
		{
			try
			{
				pack.close();
			}
			catch (IOException e)
			{
			}
			pack = null;
		}
	}

	/** Goes to the start of an entry of the open pack. */
	static void seek(int entry)
	{
		// The stream only moves forward. Seeking back reopens the pack, re-reads its table and
		// skips from 0.
		if (offsets[entry] < position)
		{
			open(packName);
		}
		skip(offsets[entry] - position);
	}

	static void skip(int n)
	{
		try
		{
			// skipBytes may skip fewer than n bytes. Adding its returned count keeps position
			// equal to the real stream offset.
			position += pack.skipBytes(n);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	static int readByte()
	{
		try
		{
			position++;
			return pack.readUnsignedByte();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	static int readShort()
	{
		// Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234, within 0..65535.
		return readByte() | readByte() << 8;
	}

	static int readInt()
	{
		// Bytes 78 56 34 12 give 0x12345678. A set top bit makes the result negative.
		return readShort() | readShort() << 16;
	}

	/** The next n bytes. */
	static byte[] readArray(int n)
	{
		byte[] data = new byte[n];
		try
		{
			// readFully throws EOFException on a short pack instead of returning part of an array.
			pack.readFully(data);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		position += n;
		return data;
	}

	/** A whole entry of the open pack. */
	static byte[] readBytes(int entry)
	{
		seek(entry);
		// entry + 1 must be inside the table. The last entry ends at offset[n].
		return readArray(offsets[entry + 1] - offsets[entry]);
	}

	/** An entry of the open pack as little-endian s16 values. */
	static short[] readShorts(int entry)
	{
		byte[] data = readBytes(entry);
		// An odd-length entry loses its last byte.
		short[] values = new short[data.length / 2];
		for (int i = 0; i < values.length; i++)
		{
			// The low byte is masked to unsigned, and the high byte keeps its sign. For example,
			// bytes 0xFE, 0xFF give -2.
			values[i] = (short) (data[2 * i] & 0xff | data[2 * i + 1] << 8);
		}
		return values;
	}

	/** Reads one entry of a pack without disturbing the open one. */
	static byte[] readEntry(String name, int entry)
	{
		try
		{
			// This uses its own stream, so the open pack's stream and position are untouched.
			DataInputStream in = new DataInputStream(Graphics2.class.getResourceAsStream(name));
			int[] table = readTable(in);
			// Offsets count from the end of the table, which is where readTable leaves the stream.
			in.skipBytes(table[entry]);
			byte[] data = new byte[table[entry + 1] - table[entry]];
			in.readFully(data);
			in.close();
			return data;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	private static int[] readTable(DataInputStream in) throws IOException
	{
		// The table is big-endian (DataInputStream.readInt), unlike the little-endian entry data.
		// It holds n + 1 offsets.
		int[] table = new int[in.readInt() + 1];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = in.readInt();
		}
		return table;
	}

	// ---- text

	private static String encoding = "UTF-8";
	private static String[] texts = {};

	static void setEncoding(String name)
	{
		encoding = name;
	}

	/** Name of the pack holding the text of a language code. */
	static String nameOf(int code)
	{
		return String.valueOf(code);
	}

	/** String `id` of the text table; null beyond its end. */
	static String getString(int id)
	{
		// A negative id throws ArrayIndexOutOfBoundsException, not null.
		return id < texts.length ? texts[id] : null;
	}

	// ---- record store: one record per store

	private static RecordStore store;

	/** The record of a store, or null when there is none. */
	static byte[] readRecord(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				// Record ids start at 1, so this is the record writeRecord adds first. A missing
				// store or an empty one throws RecordStoreException, and the caller gets null.
				return rs.getRecord(1);
			}
			finally
			{
				// The store is closed even when getRecord throws.
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}

	/** Writes the record of a store, creating the store if needed. */
	static void writeRecord(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// The first write adds record 1 and later writes overwrite it, so the store holds one
			// record.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			// Write failures are only logged. The caller cannot tell that the save failed.
			Log.exception(e);
		}
	}

	/** Opens (and creates) a store until commitStore. */
	static void openStore(String name)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch (RecordStoreException e)
		{
			Log.exception(e);
		}
	}

	/** Closes the store opened by openStore, which saves it. */
	static void commitStore()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			Log.exception(e);
		}
		// Cleared even when closing fails.
		store = null;
	}
}
