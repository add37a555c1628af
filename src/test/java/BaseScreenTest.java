/*
 * Tests BaseScreen's frame loop through an anonymous subclass whose runFrame counts frames and
 * records what Graphics2 reports for key 5 and for the interrupted flag. Each test drives tick and
 * the key or visibility callbacks, then asserts on those recorded fields. The last test fills
 * BaseScreen.pages by hand and checks that selectRegion copies one element into the static region
 * and window fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseScreenTest
{
	private int frames;
	private boolean pressed, interrupted;

	private BaseScreen screen()
	{
		// Booting and clearing the keys first keeps key state left by an earlier test out of the
		// next frame.
		Phone.boot();
		Graphics2.clearKeys();
		return new BaseScreen(null, null)
		{
			void runFrame()
			{
				frames++;
				pressed = Graphics2.isKeyPressed(5);
				interrupted = Graphics2.interrupted;
			}
		};
	}

	@Test
	public void aKeyPressedBetweenFramesIsSeenInTheNextFrameOnly()
	{
		BaseScreen screen = screen();
		screen.tick();
		assertFalse(pressed);
		// Pressed and released before the next tick, code -5 still shows up as key 5 pressed in
		// that tick only.
		screen.keyPressed(-5);
		screen.keyReleased(-5);
		screen.tick();
		assertTrue(pressed);
		screen.tick();
		assertFalse(pressed);
	}

	@Test
	public void hidingSuspendsTheLoopAndShowingInterruptsTheNextFrame()
	{
		BaseScreen screen = screen();
		screen.tick();
		assertFalse(interrupted);
		screen.hideNotify();
		// While the screen is hidden, tick runs no frame, so the count stays at 1.
		screen.tick();
		assertEquals(1, frames);
		screen.showNotify();
		screen.tick();
		assertEquals(2, frames);
		assertTrue(interrupted);
		screen.tick();
		assertFalse(interrupted);
	}

	@Test
	public void selectingAnElementSetsTheRegionToIt()
	{
		// two elements, little-endian: x, y, w, h, visible, slot, frame, palette, colour, anchor, texts
		BaseScreen.pages = new byte[20][];
		// A count byte, then 19 bytes per element; element 1 decodes as x -10 (f6 ff), y 20, w 30
		// + 1*256 = 286, h 40, visible 0, slot -1, frame 5.
		BaseScreen.pages[3] = new byte[] { 2,
				1, 0, 2, 0, 3, 0, 4, 0, 1, -1, -1, -1, 0, 0, 0, 0, 0, 20, 0,
				-10, -1, 20, 0, 30, 1, 40, 0, 0, -1, 5, 0, 0, 0, 0, 0, 0, 20, 0 };
		BaseScreen.selectRegion(3, 1);
		assertEquals(-10, BaseScreen.regionX);
		assertEquals(20, BaseScreen.regionY);
		assertEquals(286, BaseScreen.regionW);
		assertEquals(40, BaseScreen.regionH);
		assertFalse(BaseScreen.windowVisible);
		assertEquals(5, BaseScreen.windowFrame);
	}
}
