import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Job: the game starts up and reaches the main menu. Also the way in for the other menu tests. */
public class StartupTest
{
	/**
	 * Whether the runtime is up. Once it is, later calls restart the MIDlet instead.
	 */
	private static boolean started;

	/**
	 * Starts the game from its MIDlet as a player does (a second call ends the MIDlet and starts it
	 * again on the same record store, kept in memory) and waits for the sound prompt.
	 */
	static void toSoundPrompt()
	{
		if (!started)
		{
			System.setProperty("java.awt.headless", "true");
			// With --rms memory the record store lives in memory: it survives restarts in one JVM
			// but not past it.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "GloftFWC2" });
			started = true;
		}
		else
		{
			// the game's thread ends after the frame it is in
			GloftFWC2.instance.destroyApp(true);
			// 200 ms lets that frame finish before the MIDlet is marked destroyed and started
			// again.
			Phone.sleep(200);
			GloftFWC2.instance.notifyDestroyed();
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		assertTrue(Phone.waitScene(11, 20000));
		Phone.frames(2);
	}

	/** Starts the game, answers the sound prompt, passes the quote and the title picture. */
	static void toMainMenu(boolean sound) throws Exception
	{
		toSoundPrompt();
		// 68 is the entry under the cursor when sound on is offered. Down moves to the other
		// answer only when the wanted one is not already selected.
		if (sound != (selected() == 68))
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(14, 20000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(16, 5000));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(17, 5000));
		waitMenu();
	}

	/** Waits for a menu just opened to finish sliding in (until then a key only ends the slide). */
	static void waitMenu() throws Exception
	{
		Phone.frames(2);
		// Stops at menuState 1. After 100 frames it goes on anyway.
		for (int i = 0; i < 100 && (Integer) get("menuState") != 1; i++)
		{
			Phone.frames(1);
		}
	}

	static void press(int key, int times)
	{
		for (int i = 0; i < times; i++)
		{
			Phone.press(key);
		}
	}

	/** The entry of the open menu under the cursor. */
	static int selected() throws Exception
	{
		// levelOrder holds one value before the entries, hence the + 1. At the main menu, item 0
		// reads 239.
		return ((int[]) get("levelOrder"))[(Integer) get("selectedItem") + 1];
	}

	/** The colour of a pixel of the last frame shown (the game's buffer may be half drawn). */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static Object get(String name) throws Exception
	{
		return field(GameScreen.class, name).get(null);
	}

	static void set(String name, Object value) throws Exception
	{
		field(GameScreen.class, name).set(null, value);
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		// Looked up again on every call. setAccessible opens private fields.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void aNewPlayerAnswersTheSoundPromptAndReachesTheMainMenu() throws Exception
	{
		// A new player has no record: the defaults are written, and the prompt offers sound on.
		toSoundPrompt();
		assertEquals(3, Graphics2.readRecord("/FWC2009")[0]);
		assertEquals(68, selected());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(3, 5000));
		// Answering no leaves sound off and the volume at 0.
		assertEquals(false, GameScreen.soundEnabled);
		assertEquals(0, FileStore.volume);

		toMainMenu(true);
		assertEquals(true, GameScreen.soundEnabled);
		assertEquals(100, FileStore.volume);
		// The main menu's entries, after the leading value.
		assertArrayEquals(new int[] { 238, 239, 243, 242, 244, 247, 245, 2, 246, 8 }, (int[]) get("levelOrder"));
		assertEquals(239, selected());
	}
}
