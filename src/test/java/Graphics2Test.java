/*
 * Tests the static helpers of Graphics2: 12-bit fixed-point arithmetic and trigonometry in
 * degrees, pack reading, record storage and per-frame key state. The pack test builds a
 * three-entry pack in memory, writes it beside the test classes, and reads it back three ways: by
 * open and seek, by readEntry, and as text lines. The key test steps updateKeys by hand to show
 * which states last a single frame and which persist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class Graphics2Test
{
	@Test
	public void fixedPointHasTwelveFractionBits()
	{
		assertEquals(3 * 4096, Graphics2.toFixed(3));
		// -12288 + 1 = -12287 maps to -3, not -2, so toInt rounds toward minus infinity.
		assertEquals(-3, Graphics2.toInt(Graphics2.toFixed(-3) + 1));   // rounds down
		assertEquals(Graphics2.toFixed(6), Graphics2.fixMul(Graphics2.toFixed(3), Graphics2.toFixed(2)));
		assertEquals(Graphics2.fixedOne / 4, Graphics2.divFixed(Graphics2.toFixed(1), Graphics2.toFixed(4)));
		// The raw product 819200 * 819200 is far beyond int range, so this checks that fixMul
		// doesn't overflow for results that still fit.
		assertEquals(Graphics2.toFixed(40000), Graphics2.fixMul(Graphics2.toFixed(200), Graphics2.toFixed(200)));
	}

	@Test
	public void sinAndCosTakeFixedPointDegrees()
	{
		assertEquals(4096, Graphics2.cos(0));
		// sin 30° = 0.5, and 0.5 * 4096 = 2048.
		assertEquals(2048, Graphics2.sin(Graphics2.toFixed(30)));
		assertEquals(-4096, Graphics2.sin(Graphics2.toFixed(-90)));
		// 420° wraps to 60°, whose cosine is 0.5.
		assertEquals(2048, Graphics2.cos(Graphics2.toFixed(360 + 60)));
		assertEquals(0, Graphics2.cos(Graphics2.toFixed(90)));
	}

	@Test
	public void readsTheEntriesOfAPack() throws Exception
	{
		// entry 0: byte 0xfe, short 0x1234, int -2, little-endian; entry 1: three bytes; entry 2: text
		byte[][] entries = { { (byte) 0xfe, 0x34, 0x12, (byte) 0xfe, -1, -1, -1 }, { 7, 8, 9 }, "zero\nun\n".getBytes("UTF-8") };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is big-endian: the count, then count + 1 offsets into the data (here 0, 7,
		// 10, 18), the last marking the end of entry 2.
		out.writeInt(entries.length);
		int offset = 0;
		for (int i = 0; i <= entries.length; i++)
		{
			out.writeInt(offset);
			offset += i < entries.length ? entries[i].length : 0;
		}
		for (int i = 0; i < entries.length; i++)
		{
			out.write(entries[i]);
		}
		// Placing the file next to Phone.class makes "/testpack" resolvable as a resource.
		File dir = new File(Graphics2Test.class.getResource("/Phone.class").toURI()).getParentFile();
		FileOutputStream file = new FileOutputStream(new File(dir, "testpack"));
		file.write(bytes.toByteArray());
		file.close();

		Graphics2.open("/testpack");
		assertArrayEquals(new byte[] { 7, 8, 9 }, Graphics2.readBytes(1));
		Graphics2.seek(0);
		// Values inside an entry are little-endian: bytes 34 12 read as 0x1234, and fe ff ff ff as
		// -2.
		assertEquals(0xfe, Graphics2.readByte());
		assertEquals(0x1234, Graphics2.readShort());
		assertEquals(-2, Graphics2.readInt());
		Graphics2.closePack();
		assertArrayEquals(new byte[] { 7, 8, 9 }, Graphics2.readEntry("/testpack", 1));

		Graphics2.open("/testpack", 2);
		Graphics2.closePack();
		// Entry 2 is split at newlines; index 1 is the second line, and index 2 is past the last
		// line, so it gives null.
		assertEquals("un", Graphics2.getString(1));
		assertNull(Graphics2.getString(2));
	}

	@Test
	public void aRecordIsWrittenAndReadBack()
	{
		Phone.boot();
		assertNull(Graphics2.readRecord("enginetest"));
		Graphics2.writeRecord("enginetest", new byte[] { 1, 2 });
		// The second write replaces the first rather than appending.
		Graphics2.writeRecord("enginetest", new byte[] { 3, 4, 5 });
		assertArrayEquals(new byte[] { 3, 4, 5 }, Graphics2.readRecord("enginetest"));
	}

	@Test
	public void aPressIsSeenForOneFrameAndAHeldKeyAcrossFrames()
	{
		Graphics2.clearKeys();
		Graphics2.press(5);
		Graphics2.updateKeys();
		assertTrue(Graphics2.isKeyPressed(5));
		assertEquals(5, Graphics2.getPressedKey());
		// A press counts only in the frame after it; the key then stays down until released.
		Graphics2.updateKeys();
		assertFalse(Graphics2.isKeyPressed(5));
		assertEquals(-1, Graphics2.getPressedKey());
		assertTrue(Graphics2.isKeyDown(5));
		Graphics2.release(5);
		Graphics2.updateKeys();
		assertTrue(Graphics2.isKeyReleased(5));
		assertFalse(Graphics2.isKeyDown(5));
		Graphics2.updateKeys();
		assertFalse(Graphics2.isKeyReleased(5));
	}
}
