import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager. A sound's id is its entry number in a pack (the game's sounds are in /6), and
 * each entry is a whole Standard MIDI File ("MThd" ...), handed as it is to Manager.createPlayer.
 * Sounds play on channel 0 (music, and every 3-argument play) or channel 1 (the menu click); a new
 * sound on a channel replaces the one playing there. Loop 0 plays for ever, 1 once. Volumes are
 * 0..100, and 0 plays nothing. The priority argument is accepted and not used.
 * A device or machine without sound must not stop the game: media failures are logged and ignored.
 */
final class FileStore
{
	/** Master volume, 0..100; 0 is sound off. */
	static int volume = 100;

	/**
	 * Null until prepare. Every id must be below the count given there.
	 */
	private static byte[][] sounds;
	private static final Player[] players = new Player[2];

	/** Makes room for sound ids 0 .. count-1. */
	static void prepare(int count)
	{
		sounds = new byte[count][];
	}

	static void load(String pack, int id)
	{
		try
		{
			// On failure the entry stays null, and playing this id does nothing.
			sounds[id] = Graphics2.readEntry(pack, id);
		}
		catch (Exception e)
		{
			Log.debug("sound " + id + " not loaded: " + e);
		}
	}

	/** Frees a loaded sound; id -1 (no sound) is ignored. */
	static void unload(int id)
	{
		if (id >= 0)
			sounds[id] = null;
	}

	/** Stops and closes both channels and frees every sound. */
	static void unloadAll()
	{
		for (int channel = 0; channel < players.length; channel++)
			close(channel);
		for (int id = 0; id < sounds.length; id++)
			sounds[id] = null;
	}

	/** Plays on channel 0 at the master volume. */
	static void play(int id, int loop, int priority)
	{
		play(0, id, loop, volume, priority);
	}

	static void play(int channel, int id, int loop, int level, int priority)
	{
		// A silent or missing sound returns before close, so the sound already on the channel
		// keeps playing.
		if (level <= 0 || sounds[id] == null)
			return;
		close(channel);
		try
		{
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			// Stored before realize, so a player that fails to realize is still closed by the next
			// play or by unloadAll.
			players[channel] = p;
			p.realize();
			// In MMAPI, -1 loops for ever. The count must be set before start.
			p.setLoopCount(loop == 0 ? -1 : loop);
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null)
				control.setLevel(level);
			p.start();
		}
		catch (Exception e)
		{
			Log.debug("sound " + id + " not played: " + e);
		}
	}

	/** Stops channel 0. */
	static void stop()
	{
		stop(0);
	}

	static void stopAll()
	{
		for (int channel = 0; channel < players.length; channel++)
			stop(channel);
	}

	/** Whether channel 0 is playing. */
	static boolean isPlaying()
	{
		return players[0] != null && players[0].getState() == Player.STARTED;
	}

	/** Sets the master volume for the sounds played from now on. */
	static void setVolume(int level)
	{
		// Players already started keep their level.
		volume = level;
	}

	private static void stop(int channel)
	{
		try
		{
			if (players[channel] != null)
				players[channel].stop();
		}
		catch (Exception e)
		{
			Log.debug("sound not stopped: " + e);
		}
	}

	private static void close(int channel)
	{
		if (players[channel] != null)
			players[channel].close();
		players[channel] = null;
	}
}
