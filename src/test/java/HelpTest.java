/*
 * Drives the running game from a fresh start through the main menu to the Help pages and the About
 * screen, and then into a race. The test checks page turning and wrap-around on the page label,
 * and that the back key leaves one level at a time. It then checks that the credits scroll upward
 * over time, and that a race started afterwards is drawn at both screen edges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: Help pages and the About screen. */
public class HelpTest
{
	@Test
	public void helpTurnsItsPagesAndAboutScrollsTheCredits() throws Exception
	{
		StartupTest.toMainMenu(false);
		StartupTest.press(Phone.DOWN, 6);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(22, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(24, 3000));
		Phone.frames(2);
		assertEquals("1/9", StartupTest.get("labelText"));
		String page = (String) StartupTest.get("currentText");
		// Going left from page 1 wraps round to the last page.
		Phone.press(Phone.LEFT);
		assertEquals("9/9", StartupTest.get("labelText"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("2/9", StartupTest.get("labelText"));
		// The text changes with the page, not only the label.
		assertFalse(page.equals(StartupTest.get("currentText")));

		// The back key leaves the page for the help menu, and only that.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.frames(5);
		assertEquals(22, GameScreen.currentScene);
		// A second back press returns to the main menu, scene 17.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(17, 3000));
		StartupTest.waitMenu();

		StartupTest.press(Phone.DOWN, 7);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(25, 3000));
		Phone.frames(2);
		// lineTop must fall by more than 5 pixels in 10 frames, i.e. the credits move up.
		int top = (Integer) StartupTest.get("lineTop");
		Phone.frames(10);
		assertTrue((Integer) StartupTest.get("lineTop") < top - 5);
		// A fixed colour is expected at this point on the About screen.
		assertEquals(0x18283c, StartupTest.pixel(4, 30));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(17, 3000));

		// A race after the help pages is drawn across the whole screen.
		StartupTest.waitMenu();
		while (StartupTest.selected() != 239) // Quick race
		{
			Phone.press(Phone.UP);
		}
		QuickRaceTest.toTrackScreen(0);
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(38, 60000);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(54, 20000);
		Phone.frames(5);
		// Equal colours near the left and right edges of the top row.
		assertEquals(StartupTest.pixel(4, 4), StartupTest.pixel(316, 4));
	}
}
