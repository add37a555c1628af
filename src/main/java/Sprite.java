import javax.microedition.lcdui.Graphics;

/**
 * A sprite: its modules, frames, animations, palettes and (for a font) text live in {@link #frames};
 * this class loads them and plays one animation.
 *
 * <h3>Sprite file</h3>
 * One entry of pack /4 (fonts, entries 3..5), /7 (layers) or /9 (road textures), read from the
 * offset given to {@link #load}. Big-endian; u = unsigned, s = signed, numbers are bits.
 * <pre>
 * u16 moduleCount
 * moduleCount x { u16 width; u16 height;                 (each at least 1, width*height &lt;= 57600)
 *                 width*height x u8 index }              (palette indices, rows top to bottom, 0 = transparent)
 * u16 frameCount
 * frameCount x { u16 n; n x { u16 module; s16 x; s16 y; u8 flags } }
 *                 (x, y: top-left of the module relative to the frame origin; flags bit 0 mirrors
 *                  the module in x, bit 1 in y)
 * u16 animationCount
 * animationCount x { u16 n; n x { u16 frame; u8 time; s16 x; s16 y; u8 flags } }
 *                 (time: ticks the frame is shown, at least 1; x, y: offset of the frame origin;
 *                  flags: mirror flags xor-ed with the frame's)
 * u8  paletteCount                                       (1..10)
 * u16 colourCount                                        (up to 256)
 * paletteCount x colourCount x u32 colour                (ARGB; index 0 is transparent whatever it holds)
 * u8  lineHeight; s8 lineSpacing                         (fonts; 0 0 for other sprites)
 * </pre>
 * Images are built per palette from the module pixels (Font.buildImages, or when a palette is
 * first drawn); Font.update builds the rest and frees the pixels.
 * A frame drawn mirrored in x is mirrored about its origin: a module at x with width w goes to
 * -x-w. The same holds for y, and for the offsets of animation frames.
 * <p>
 * Fonts: every glyph is a frame whose origin is the top-left of its cell, with its leftmost module
 * at x 0; its width is its advance (a space is a frame holding one blank module). The character map is separate, object
 * 0..2 of pack /4, a short[]: entry c is the frame of character c; a character beyond the map or
 * mapped to -1 is not drawn. A line of text is lineHeight pixels high; lines are lineHeight +
 * lineSpacing apart.
 * <p>
 * Level palettes (pack /7 entries 64..69, see {@link Font#load}): colourCount x u32 ARGB.
 */
class Sprite
{
	/** The modules, frames, animations, palettes and text of this sprite. */
	Font frames;

	// The animation player: animation, its current aframe, ticks spent on it, loops left
	// (-1 = for ever), screen position and whether a finite animation has ended.
	private int animation;
	/**
	 * Index into the current animation's frames; it stays within 0..frameCount-1, and a finished
	 * animation keeps its last frame.
	 */
	private int aframe;
	private int ticks;
	/**
	 * Counts down once per completed pass. -1 and 0 both never reach zero here, so either repeats
	 * for ever.
	 */
	private int loops;
	private int posX;
	private int posY;
	private boolean finished;

	/** Reads a sprite file starting at data[offset]; the last two arguments are not used (0, -1). */
	void load(byte[] data, int offset, int unused, int unused2)
	{
		frames = new Font(data, offset);
	}

	/** Builds the images of the palettes not built yet and frees the module pixels (Font.update). */
	void prepare()
	{
		frames.update();
	}

	/** False while the sprite still holds its module pixels, i.e. until prepare() or an update(). */
	boolean isLoaded()
	{
		return frames.moduleImages == null;
	}

	/** Frees the images of the modules used by frames from..to (inclusive), in every palette. */
	void releaseFrames(int from, int to)
	{
		for (int f = from; f <= to; f++)
		{
			for (int i = 0; i < frames.moduleCount(f); i++)
			{
				frames.releaseModule(frames.moduleId(f, i));
			}
		}
	}

	/** Draws frame `frame` with its origin at (x, y) in the current palette. */
	void draw(Graphics g, int frame, int x, int y)
	{
		frames.paint(g, frame, x, y, 0);
	}

	/** The pixels of a module as palette indices (moduleWidth x moduleHeight, 0 = transparent). */
	byte[] getModuleData(int module)
	{
		// Only valid before prepare(): moduleImages is null once the module pixels are freed.
		return frames.moduleImages[module];
	}

	/** Starts animation `anim` from its first frame; loops -1 repeats it for ever. */
	void setAnimation(int anim, int loops)
	{
		animation = anim;
		this.loops = loops;
		aframe = 0;
		ticks = 0;
		finished = false;
	}

	void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	/** Draws the current animation frame at the position on Graphics2.graphics; a finished animation is not drawn. */
	void drawAnimation()
	{
		if (!finished)
		{
			// The frame's time, offset and mirror flags are looked up from (animation, aframe), so
			// the player keeps no frame data of its own.
			frames.draw(Graphics2.graphics, animation, aframe, posX, posY, 0);
		}
	}

	/** Advances the animation by `n` ticks. A finite animation ends on its last frame. */
	void advanceAnimation(int n)
	{
		// A large n can step across several frames, or several whole passes, in one call. This
		// relies on every frame time being at least 1, or the loop below would never end.
		ticks += n;
		while (!finished && ticks >= frames.getTime(animation, aframe))
		{
			ticks -= frames.getTime(animation, aframe);
			// Wrapping past the last frame counts one pass. With loops 2 on a 3-frame animation of
			// time 1, 6 ticks end the animation on frame 2.
			if (++aframe == frames.getFrameCount(animation))
			{
				if (loops > 0 && --loops == 0)
				{
					// Steps back onto the last frame so drawAnimation and getTime never see an
					// index equal to the frame count.
					aframe--;
					finished = true;
				}
				else
				{
					aframe = 0;
				}
			}
		}
	}

	boolean isFinished()
	{
		return finished;
	}
}
