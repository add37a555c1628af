import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Test helper: writes a sprite file in the layout described at the top of Sprite, without animations. */
final class SpriteFile
{
	/**
	 * modules: { width, height, index... }; frames: { module, x, y, flags, ... } per frame;
	 * palettes: ARGB colours, all of one length.
	 */
	static byte[] build(int[][] modules, int[][] frames, int[][] palettes, int lineHeight, int lineSpacing) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Counts and sizes are 16 bits, big-endian as DataOutputStream writes them.
		out.writeShort(modules.length);
		for (int[] m : modules)
		{
			out.writeShort(m[0]);
			out.writeShort(m[1]);
			for (int i = 2; i < m.length; i++)
			{
				// One byte a pixel, row by row, each a palette index.
				out.writeByte(m[i]);
			}
		}
		out.writeShort(frames.length);
		for (int[] f : frames)
		{
			// Four ints a placement: module, x, y and a one-byte flags value.
			out.writeShort(f.length / 4);
			for (int i = 0; i < f.length; i += 4)
			{
				out.writeShort(f[i]);
				out.writeShort(f[i + 1]);
				out.writeShort(f[i + 2]);
				out.writeByte(f[i + 3]);
			}
		}
		// The animation count, always zero here.
		out.writeShort(0);
		out.writeByte(palettes.length);
		// One length for all palettes, taken from the first, so palettes may not be empty.
		out.writeShort(palettes[0].length);
		for (int[] p : palettes)
		{
			for (int colour : p)
			{
				out.writeInt(colour);
			}
		}
		out.writeByte(lineHeight);
		out.writeByte(lineSpacing);
		return bytes.toByteArray();
	}
}
