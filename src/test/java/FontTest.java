import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FontTest
{
	@Test
	public void wrapsTextAtItsWidthAndMeasuresIt() throws Exception
	{
		// Glyph 'a' is 3 pixels wide, a space 2; lines are 8 high.
		Sprite font = new Sprite();
		// Module 0 is 3x1 solid, module 1 is a blank 2x1 used as the space. One palette of two
		// colours, line height 8, spacing 2.
		font.load(SpriteFile.build(
			new int[][] { { 3, 1, 1, 1, 1 }, { 2, 1, 0, 0 } },
			new int[][] { { 0, 0, 0, 0 }, { 1, 0, 0, 0 } },
			new int[][] { { 0, 0xff000000 } }, 8, 2), 0, 0, -1);
		short[] map = new short[128];
		java.util.Arrays.fill(map, (short) -1);
		map['a'] = 0;
		map[' '] = 1;
		font.frames.setFontData(map);

		// "aa aa" is 14 wide, so at 12 the text breaks at each space: ends 2, 5, 9.
		assertArrayEquals(new short[] { 3, 2, 6, 5, 6, 9, 9 }, font.frames.wrapLines("aa aa aaa", 12));
		assertArrayEquals(new short[] { 2, 5, 14, 9, 9 }, font.frames.wrapLines("aa aa aaa", 14));

		font.frames.measureLine("aa aa");
		// The width is 3 + 3 + 2 + 3 + 3 = 14.
		assertEquals(14, Font.getWidth());
		// A single line measures lineHeight only; the spacing of 2 is not added.
		assertEquals(8, Font.getHeight());
	}
}
