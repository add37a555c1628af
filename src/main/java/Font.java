import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a {@link Sprite} holds: modules, frames, animations and palettes, the images built from
 * them, and, for a font, the character map and the text drawing. The file layout is described
 * at the top of Sprite.
 */
class Font
{
	/** Scratch pixels for building images; GameScreen shares it as its scratchBuffer (57600 ints). */
	static int[] buffer;

	/** GameScreen drops this when it frees a race; Font keeps nothing in it. */
	static Object cache;

	// Width and height of the text last measured by measureLine or drawString.
	private static int textWidth;
	private static int textHeight;

	// MIDP anchors, and the lcdui.game.Sprite transform for each pair of mirror flags
	// (none, x, y, both).
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32;
	/**
	 * Indexed by (placement flags ^ frame flags) & 3: bit 0 mirrors x, bit 1 mirrors y.
	 */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	int paletteCount;

	/** ARGB colours per palette; index 0 is transparent. */
	int[][] palettes;

	/** Some palette colour is not opaque. */
	boolean hasAlpha;

	/** The module pixels (palette indices), until update() frees them. */
	byte[][] moduleImages;

	private int[] moduleWidths;
	private int[] moduleHeights;

	// Per frame: module, x, y, flags of each placement. Per animation: frame, time, x, y,
	// flags of each aframe.
	private short[][] frames;
	private short[][] animations;

	/** Images per palette and module; a palette's row is null until it is built. */
	private Image[][] images;

	private int palette;
	private final int[] bounds = new int[4];
	private short[] charMap;
	private int lineHeight;
	private int lineSpacing;

	/**
	 * Used only while the constructor reads the file; cleared at its end.
	 */
	private byte[] data;
	private int pos;

	/** Reads the sprite file that starts at data[offset]. */
	Font(byte[] data, int offset)
	{
		this.data = data;
		pos = offset;
		// Sprite files are big-endian, unlike BaseScreen's little-endian layout pages.
		int count = u16();
		moduleImages = new byte[count][];
		moduleWidths = new int[count];
		moduleHeights = new int[count];
		for (int m = 0; m < count; m++)
		{
			moduleWidths[m] = u16();
			moduleHeights[m] = u16();
			// One palette index per pixel, row by row. buildImages writes w * h entries of buffer,
			// so no module may have more pixels than buffer has entries.
			moduleImages[m] = new byte[moduleWidths[m] * moduleHeights[m]];
			System.arraycopy(data, pos, moduleImages[m], 0, moduleImages[m].length);
			pos += moduleImages[m].length;
		}
		frames = readLists(false);
		animations = readLists(true);
		paletteCount = data[pos++] & 0xff;
		int colours = u16();
		palettes = new int[paletteCount][colours];
		for (int p = 0; p < paletteCount; p++)
		{
			for (int c = 0; c < colours; c++)
			{
				// High u16 first: bytes FF 00 00 80 give 0xFF000080.
				palettes[p][c] = u16() << 16 | u16();
				// Index 0 is skipped because it always draws transparent.
				hasAlpha |= c > 0 && palettes[p][c] >>> 24 != 0xff;
			}
		}
		lineHeight = data[pos++] & 0xff;
		// Signed: a negative spacing makes the lines overlap in drawLines.
		lineSpacing = data[pos++];
		images = new Image[paletteCount][];
		this.data = null;
	}

	// Reads a u16 count of lists, each a u16 count of records: { u16 module; s16 x; s16 y;
	// u8 flags } for frames, with a u8 time after the u16 (frame) for animations.
	private short[][] readLists(boolean animation)
	{
		int fields = animation ? 5 : 4;
		short[][] lists = new short[u16()][];
		for (int i = 0; i < lists.length; i++)
		{
			short[] list = lists[i] = new short[u16() * fields];
			for (int k = 0; k < list.length; )
			{
				list[k++] = (short) u16();
				if (animation)
				{
					list[k++] = (short) (data[pos++] & 0xff);
				}
				list[k++] = (short) u16();
				list[k++] = (short) u16();
				list[k++] = (short) (data[pos++] & 0xff);
			}
		}
		return lists;
	}

	private int u16()
	{
		pos += 2;
		return (data[pos - 2] & 0xff) << 8 | data[pos - 1] & 0xff;
	}

	/**
	 * Selects the palette of later draws. An index beyond the sprite's palettes is ignored:
	 * GameScreen selects palette 8 of the item icons (sprite 5).
	 */
	void setPalette(int p)
	{
		if (p < paletteCount)
		{
			palette = p;
		}
	}

	/**
	 * (Re)builds the images of modules first..last (last -1: to the last module) in palette
	 * `pal` from the module pixels. The last argument is not used (-1).
	 */
	void buildImages(int pal, int first, int last, int unused)
	{
		if (images[pal] == null)
		{
			images[pal] = new Image[moduleImages.length];
		}
		if (last < 0)
		{
			last = moduleImages.length - 1;
		}
		for (int m = first; m <= last; m++)
		{
			byte[] pixels = moduleImages[m];
			for (int i = 0; i < pixels.length; i++)
			{
				// Index 0 is transparent whatever the palette holds there. The & 0xff keeps
				// indices 128..255 positive.
				buffer[i] = pixels[i] == 0 ? 0 : palettes[pal][pixels[i] & 0xff];
			}
			images[pal][m] = Image.createRGBImage(buffer, moduleWidths[m], moduleHeights[m], true);
		}
	}

	/** Builds the palettes not built yet, then frees the module pixels. */
	void update()
	{
		for (int p = 0; p < paletteCount; p++)
		{
			if (images[p] == null)
			{
				buildImages(p, 0, -1, -1);
			}
		}
		// From here on buildImages cannot run again. A palette replaced by load afterwards keeps
		// its old images, and releaseModule cannot be undone.
		moduleImages = null;
	}

	/** Replaces palette `pal` with the colours in `bytes`, each a big-endian u32 ARGB. */
	void load(int pal, byte[] bytes)
	{
		// Images already built for `pal` are kept and show the new colours only after buildImages.
		// hasAlpha is not updated.
		int[] colours = palettes[pal] = new int[bytes.length / 4];
		for (int c = 0, i = 0; c < colours.length; c++, i += 4)
		{
			colours[c] = (bytes[i] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff;
		}
	}

	void releaseModule(int module)
	{
		for (int p = 0; p < paletteCount; p++)
		{
			if (images[p] != null)
			{
				images[p][module] = null;
			}
		}
	}

	/**
	 * Draws frame `frame` with its origin at (x, y), mirrored by `flags`, in the current palette.
	 * A palette not built yet is built now (GameScreen draws some sprites it never prepared).
	 */
	void paint(Graphics g, int frame, int x, int y, int flags)
	{
		if (images[palette] == null)
		{
			buildImages(palette, 0, -1, -1);
		}
		short[] list = frames[frame];
		for (int k = 0; k < list.length; k += 4)
		{
			int m = list[k];
			int w = moduleWidths[m];
			int h = moduleHeights[m];
			// Mirroring reflects the module about the origin: x 5 with width 10 becomes -15,
			// covering -15..-5 instead of 5..15.
			int mx = (flags & 1) == 0 ? list[k + 1] : -list[k + 1] - w;
			int my = (flags & 2) == 0 ? list[k + 2] : -list[k + 2] - h;
			Image image = images[palette][m];
			// Modules freed by releaseFrames are skipped.
			if (image != null)
			{
				// A placement mirrored in the frame and mirrored again by `flags` is drawn
				// unmirrored.
				g.drawRegion(image, 0, 0, w, h, TRANSFORMS[(list[k + 3] ^ flags) & 3], x + mx, y + my, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Draws frame `aframe` of animation `anim` at (x, y) plus its offset, mirrored by `flags`. */
	void draw(Graphics g, int anim, int aframe, int x, int y, int flags)
	{
		short[] a = animations[anim];
		int k = aframe * 5;
		// The offset mirrors with the frame, and the animation frame's own flags are combined with
		// `flags`.
		int ox = (flags & 1) == 0 ? a[k + 2] : -a[k + 2];
		int oy = (flags & 2) == 0 ? a[k + 3] : -a[k + 3];
		paint(g, a[k], x + ox, y + oy, flags ^ a[k + 4]);
	}

	/** Writes left, top, right, bottom of the frame at (x, y), mirrored by `flags`, into out[0..3]. */
	void getFrameBounds(int[] out, int frame, int x, int y, int flags)
	{
		short[] list = frames[frame];
		// An empty frame gives a zero-size box at (x, y).
		int left = 0, top = 0, right = 0, bottom = 0;
		for (int k = 0; k < list.length; k += 4)
		{
			int mx = list[k + 1];
			int my = list[k + 2];
			int mr = mx + moduleWidths[list[k]];
			int mb = my + moduleHeights[list[k]];
			if (k == 0 || mx < left) left = mx;
			if (k == 0 || my < top) top = my;
			if (k == 0 || mr > right) right = mr;
			if (k == 0 || mb > bottom) bottom = mb;
		}
		// Mirrored, the sides swap: left becomes -right.
		out[0] = x + ((flags & 1) == 0 ? left : -right);
		out[1] = y + ((flags & 2) == 0 ? top : -bottom);
		out[2] = x + ((flags & 1) == 0 ? right : -left);
		out[3] = y + ((flags & 2) == 0 ? bottom : -top);
	}

	int getFrameWidth(int frame)
	{
		getFrameBounds(bounds, frame, 0, 0, 0);
		return bounds[2] - bounds[0];
	}

	int getFrameHeight(int frame)
	{
		getFrameBounds(bounds, frame, 0, 0, 0);
		return bounds[3] - bounds[1];
	}

	/** The number of frames in animation `anim`. */
	int getFrameCount(int anim)
	{
		return animations[anim].length / 5;
	}

	/** The frame shown by frame `aframe` of animation `anim`. */
	int getFrame(int anim, int aframe)
	{
		return animations[anim][aframe * 5];
	}

	/** The ticks that frame `aframe` of animation `anim` is shown. */
	int getTime(int anim, int aframe)
	{
		return animations[anim][aframe * 5 + 1];
	}

	// The placements of a frame: placement i's module, position and mirror flags, and the
	// unmirrored size of its module.

	int moduleCount(int frame)
	{
		return frames[frame].length / 4;
	}

	int moduleId(int frame, int i)
	{
		return frames[frame][i * 4];
	}

	int moduleX(int frame, int i)
	{
		return frames[frame][i * 4 + 1];
	}

	int moduleY(int frame, int i)
	{
		return frames[frame][i * 4 + 2];
	}

	int moduleFlags(int frame, int i)
	{
		return frames[frame][i * 4 + 3];
	}

	int moduleWidth(int frame, int i)
	{
		return moduleWidths[moduleId(frame, i)];
	}

	int moduleHeight(int frame, int i)
	{
		return moduleHeights[moduleId(frame, i)];
	}

	// Text

	/** Installs the character map: entry c is the frame of character c, -1 for none. */
	void setFontData(short[] map)
	{
		charMap = map;
	}

	int getLineHeight()
	{
		return lineHeight;
	}

	int getLineSpacing()
	{
		return lineSpacing;
	}

	/** Width of the text last measured by measureLine or drawString. */
	static int getWidth()
	{
		return textWidth;
	}

	/** Height of the text last measured by measureLine or drawString (one line). */
	static int getHeight()
	{
		return textHeight;
	}

	/** Measures one line of text, for getWidth() and getHeight(). */
	void measureLine(String s)
	{
		textWidth = 0;
		for (int i = 0; i < s.length(); i++)
		{
			textWidth += advance(s.charAt(i));
		}
		textHeight = lineHeight;
	}

	// The glyph frame of c, or -1 when the character map does not cover c.
	private int glyph(char c)
	{
		// setFontData must be called before any text is used. Characters past the map count as
		// glyphless.
		return c < charMap.length ? charMap[c] : -1;
	}

	// The width of c's glyph, 0 for a character without one.
	private int advance(char c)
	{
		int f = glyph(c);
		// No spacing is added between characters; the glyph frame's width is its advance.
		return f < 0 ? 0 : getFrameWidth(f);
	}

	private void drawChars(Graphics g, String s, int from, int to, int x, int y)
	{
		for (int i = from; i < to; i++)
		{
			int f = glyph(s.charAt(i));
			if (f >= 0)
			{
				paint(g, f, x, y, 0);
				x += getFrameWidth(f);
			}
		}
	}

	/** Draws one line of text at (x, y) by a MIDP anchor. */
	void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		measureLine(s);
		drawChars(g, s, 0, s.length(), x - anchorOffset(anchor, textWidth, HCENTER, RIGHT), y - anchorOffset(anchor, lineHeight, VCENTER, BOTTOM));
	}

	// How far an anchor moves a box of `size` back: half of it for `centre`, all of it for `end`.
	private static int anchorOffset(int anchor, int size, int centre, int end)
	{
		// Only HCENTER/RIGHT or VCENTER/BOTTOM move the box; LEFT, TOP and BASELINE leave it where
		// it is. HCENTER on a 50-pixel line moves it back 25.
		return (anchor & centre) != 0 ? size / 2 : (anchor & end) != 0 ? size : 0;
	}

	/**
	 * Word-wraps s at spaces to lines no wider than maxWidth (a longer word keeps its own line);
	 * a newline always breaks. Result: [0] = line count n, then for line i = 0..n-1,
	 * [2i+1] = its end (exclusive) and [2i+2] = its width in pixels. Line i+1 starts one past
	 * the end of line i, after the space or newline it broke at.
	 */
	short[] wrapLines(String s, int maxWidth)
	{
		// Each break uses up one character, so a string of length L has at most L + 1 lines, which
		// need 2(L + 1) + 1 entries.
		short[] lines = new short[2 * s.length() + 3];
		int n = 0;
		int start = 0;
		while (true)
		{
			int end = start;
			int width = 0;
			int space = -1;
			int spaceWidth = 0;
			for (; end < s.length() && s.charAt(end) != '\n'; end++)
			{
				int w = advance(s.charAt(end));
				if (s.charAt(end) == ' ')
				{
					space = end;
					spaceWidth = width;
				}
				// space > start ignores a space in the line's first position. With no usable
				// space, a word wider than maxWidth stays on the line and overflows it.
				if (width + w > maxWidth && space > start)
				{
					end = space;
					// The line ends before the space, and its width leaves the space out.
					width = spaceWidth;
					break;
				}
				width += w;
			}
			// Stored as short, so ends and widths must stay under 32768.
			lines[2 * n + 1] = (short) end;
			lines[2 * n + 2] = (short) width;
			n++;
			// The empty string gives one line: {1, 0, 0}.
			if (end >= s.length())
			{
				break;
			}
			start = end + 1;
		}
		lines[0] = (short) n;
		short[] result = new short[2 * n + 1];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Draws lines startLine.. of s as wrapped by wrapLines, at most maxLines of them (-1: all).
	 * The anchor places each line horizontally at x, and the block of lines vertically at y.
	 */
	void drawLines(Graphics g, String s, short[] lines, int x, int y, int startLine, int maxLines, int anchor)
	{
		int n = lines[0] - startLine;
		if (maxLines >= 0 && maxLines < n)
		{
			n = maxLines;
		}
		int step = lineHeight + lineSpacing;
		// The block height leaves out the spacing after the last line: 3 lines of 10 pixels with
		// spacing 2 are 34 high.
		y -= anchorOffset(anchor, n * step - lineSpacing, VCENTER, BOTTOM);
		for (int i = startLine; i < startLine + n; i++)
		{
			// Line i starts past the break character that ended line i - 1.
			int start = i == 0 ? 0 : lines[2 * i - 1] + 1;
			drawChars(g, s, start, lines[2 * i + 1], x - anchorOffset(anchor, lines[2 * i + 2], HCENTER, RIGHT), y);
			y += step;
		}
	}
}
