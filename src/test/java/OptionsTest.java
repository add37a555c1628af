/*
 * Checks the Options screen by driving the emulated game: sound and units toggles must survive
 * leaving the screen and a restart, and the reset entry must confirm, then clear progress but keep
 * the settings. toOptions goes from the main menu to the Options menu (scene 21). Both tests read
 * and write the game's state through StartupTest's reflective get and set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: Options change sound and units, and are kept. */
public class OptionsTest
{
	private static void toOptions() throws Exception
	{
		StartupTest.press(Phone.DOWN, 5);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(21, 3000));
		StartupTest.waitMenu();
	}

	@Test
	public void soundAndUnitsAreSavedOnLeavingAndReadBackAtTheNextStart() throws Exception
	{
		// Sound starts off here: a start always begins with sound off until the record is read.
		StartupTest.toMainMenu(false);
		// The units the toggle should produce, taken before anything changes.
		boolean metric = !GameScreen.metricUnits;
		toOptions();
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(100, FileStore.volume);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.frames(10);
		assertEquals(metric, GameScreen.metricUnits);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(17, 3000));

		// Flipping the in-memory value means only a read of the saved record can bring back the
		// toggled units after the restart.
		GameScreen.metricUnits = !metric;
		StartupTest.toSoundPrompt();
		assertTrue(GameScreen.soundEnabled);
		assertEquals(metric, GameScreen.metricUnits);
		// 68 is the entry the sound prompt offers when sound is on, so the saved sound setting was
		// read.
		assertEquals(68, StartupTest.selected());
	}

	@Test
	public void resetProgressAsksAndRestoresANewGameKeepingTheSettings() throws Exception
	{
		StartupTest.toMainMenu(false);
		byte[] tracks = (byte[]) StartupTest.get("tracksUnlocked");
		tracks[5] = 1;
		StartupTest.set("awardsEarned", 7);
		StartupTest.set("resetOffered", true);
		toOptions();
		// Before the reset, entry 83 sits at selectedItem 2, so levelOrder has at least four
		// slots.
		StartupTest.press(Phone.DOWN, 2);
		assertEquals(83, StartupTest.selected());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(36, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(21, 3000));
		Phone.frames(2);
		// Only three slots now, so the reset entry is gone from the rebuilt menu.
		assertEquals(3, ((int[]) StartupTest.get("levelOrder")).length);
		assertEquals(0, ((byte[]) StartupTest.get("tracksUnlocked"))[5]);
		assertEquals(0, StartupTest.get("awardsEarned"));
		// Sound was off before the reset and stays off.
		assertFalse(GameScreen.soundEnabled);
	}
}
