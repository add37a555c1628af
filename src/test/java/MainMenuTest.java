/*
 * Opens one main-menu entry and backs out of it, then tests the Exit confirmation both ways.
 * Declining Exit returns to the main menu; confirming it leads to scene -1. The test then checks
 * that the Graphics2 loop has stopped and that the emulator no longer holds the game's MIDlet as
 * current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: the main menu leads to every mode and screen, and quits. */
public class MainMenuTest
{
	@Test
	public void theMenuOpensAnEntryComesBackAndExitEndsTheMidlet() throws Exception
	{
		StartupTest.toMainMenu(true);
		StartupTest.press(Phone.DOWN, 4);
		// The entry is identified by the id that StartupTest.selected reports, 247 here.
		assertEquals(247, StartupTest.selected());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(7, 3000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(17, 3000));
		StartupTest.waitMenu();

		// Exit asks first: No (the cursor's place) stays, Yes ends the MIDlet.
		Phone.press(Phone.UP);
		assertEquals(8, StartupTest.selected());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(26, 3000));
		StartupTest.waitMenu();
		// FIRE on the default choice (No) goes back to the menu.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(17, 3000));
		StartupTest.waitMenu();
		// UP moves the cursor from No to Yes.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(26, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Scene -1 is what the game reaches once it quits.
		assertTrue(Phone.waitScene(-1, 3000));
		Phone.sleep(500);
		assertEquals(false, Graphics2.running);
		// The emulator's current MIDlet is no longer the game's instance.
		assertNotSame(GloftFWC2.instance, MIDletBridge.getCurrentMIDlet());
	}
}
