import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: records, awards and unlocks are earned, shown, and kept across restarts. */
public class RecordsTest
{
	private static int flagsB2() throws Exception
	{
		return (Integer) StartupTest.get("awardsEarned");
	}

	@Test
	public void aWonRaceShowsItsAwardAndRecordAndTheGameKeepsThemAtTheNextStart() throws Exception
	{
		// Falcon on Cliff Road (track 10), class 0, 1 lap
		StartupTest.toMainMenu(false);
		QuickRaceTest.toTrackScreen(0);
		QuickRaceTest.winRace();
		// Index 30 is track 10 in class 0, three entries a track as in firstPlaces[10 * 3].
		int best = QuickRaceTest.ints("bestScores")[30];
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(28, 3000);
		// Bit 2 is the third award, Race winner.
		assertTrue(((Integer) StartupTest.get("achievementBits") & 1 << 2) != 0); // Race winner, shown once
		while (GameScreen.currentScene == 28)
		{
			Phone.press(Phone.FIRE);
		}
		QuickRaceTest.reach(37, 3000);
		StartupTest.waitMenu();
		Phone.press(Phone.FIRE); // No
		QuickRaceTest.reach(17, 30000);
		StartupTest.waitMenu();

		// Records: Cliff Road in class 0 has one win and the lap.
		StartupTest.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(43, 3000);
		StartupTest.waitMenu();
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(44, 3000);
		StartupTest.waitMenu();
		Phone.press(Phone.LEFT);
		assertEquals(1, QuickRaceTest.ints("firstPlaces")[10 * 3]);
		// best keeps whole seconds above bit 12 and 4096ths of a second below. For example, 266240
		// is 65 s and shows as 01:05.000, and a low part of 2048 shows as .500.
		int s = best >> 12;
		assertEquals(String.format("%02d:%02d.%03d", s / 60, s % 60, (best & 4095) * 1000 / 4096), StartupTest.get("recordText"));

		// Awards: the third, Race winner, has its icon.
		Phone.press(Phone.RIGHT_SOFT);
		QuickRaceTest.reach(43, 3000);
		StartupTest.waitMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(45, 3000);
		StartupTest.waitMenu();
		Phone.frames(2);
		assertEquals(0x505050, StartupTest.pixel(36, 60)); // the first is not earned
		StartupTest.press(Phone.DOWN, 2);
		Phone.frames(10);
		// The third row, 72 pixels below the first, with rows 36 pixels apart.
		assertEquals(0xc8a020, StartupTest.pixel(36, 132));
		Phone.press(Phone.RIGHT_SOFT);
		QuickRaceTest.reach(43, 3000);

		// A second win, its race started from the menu again, shows its award with the icon.
		StartupTest.waitMenu();
		Phone.press(Phone.RIGHT_SOFT);
		QuickRaceTest.reach(17, 3000);
		StartupTest.waitMenu();
		// The Records visit left the cursor lower down, so Up is pressed until it is on Quick
		// race.
		while (StartupTest.selected() != 239) // Quick race
		{
			Phone.press(Phone.UP);
		}
		// Clearing the earned flags makes the award new again, so the award scene shows it.
		StartupTest.set("awardsEarned", 0); // Race winner is earned again
		QuickRaceTest.toTrackScreen(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT); // the other open track: Cliff Road's records stay as they are
		Phone.press(Phone.UP);
		QuickRaceTest.winRace();
		Phone.press(Phone.FIRE);
		QuickRaceTest.reach(28, 3000);
		Phone.frames(2);
		assertEquals(0xc8a020, StartupTest.pixel(44, 64));
		while (GameScreen.currentScene == 28)
		{
			Phone.press(Phone.FIRE);
		}

		// Read before the restart, so the comparisons after it check what was stored.
		int awards = flagsB2();
		StartupTest.toSoundPrompt();
		assertEquals(awards, flagsB2());
		assertEquals(best, QuickRaceTest.ints("bestScores")[30]);
		assertEquals(1, QuickRaceTest.ints("firstPlaces")[30]);
	}
}
