import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteTest
{
	/**
	 * Opaque ARGB, so each matches getRGB's output exactly.
	 */
	private static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, W = 0xffffffff;

	// The pixels of a 7x4 image, one letter a pixel: . black, r g b w the colours above.
	private static String pixels(Image image)
	{
		int[] argb = new int[28];
		image.getRGB(argb, 0, 7, 0, 0, 7, 4);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < argb.length; i++)
		{
			// Any other colour, black included, shows as '.'.
			s.append(argb[i] == R ? 'r' : argb[i] == G ? 'g' : argb[i] == B ? 'b' : argb[i] == W ? 'w' : '.');
			if (i % 7 == 6)
			{
				s.append('/');
			}
		}
		return s.toString();
	}

	private static Image blank()
	{
		Image image = Image.createImage(7, 4);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 7, 4);
		return image;
	}

	@Test
	public void drawsTheFramePixelsMirroredInTheChosenPaletteAtTheOrigin() throws Exception
	{
		Phone.boot();
		Font.buffer = new int[57600];
		// One 3x2 module (index 0 transparent), placed at (1, -1) from the frame origin.
		byte[] file = SpriteFile.build(
			new int[][] { { 3, 2, 1, 2, 0, 0, 1, 1 } },
			new int[][] { { 0, 1, -1, 0 } },
			new int[][] { { 0, R, G }, { 0, B, W } }, 0, 0);
		Sprite sprite = new Sprite();
		sprite.load(file, 0, 0, -1);
		sprite.prepare();

		Image plain = blank();
		sprite.draw(plain.getGraphics(), 0, 2, 2);
		// Drawn at (2, 2), the module's corner lands at (3, 1). Index 0 leaves the black below it.
		assertEquals("......./...rg../....rr./......./", pixels(plain));

		// Mirrored in x and y about the origin (4, 2): the module now covers x 0..2, y 1..2.
		Image mirrored = blank();
		sprite.frames.setPalette(1);
		// Flags 3 mirror both axes, and palette 1 turns r into b and g into w.
		sprite.frames.paint(mirrored.getGraphics(), 0, 4, 2, 3);
		assertEquals("......./bb...../.wb..../......./", pixels(mirrored));
	}
}
