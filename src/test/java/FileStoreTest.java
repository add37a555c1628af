/*
 * Writes a one-entry sound pack holding a tiny MIDI file into the test classpath, then loads it
 * through FileStore before each test. One test plays entry 0 and checks that isPlaying turns on
 * and then off after stop. The other runs only where no audio output line exists, and checks that
 * play calls there return without ending the run.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileStoreTest
{
	/** A Format 0 MIDI file: one track with one short note. */
	private static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
		'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xff, 0x2f, 0 };

	/** Writes the pack /soundpack with the note as entry 0 where getResourceAsStream finds it. */
	@BeforeClass
	public static void writePack() throws Exception
	{
		// Pack layout: big-endian entry count, count + 1 offsets (start 0, end MIDI.length), then
		// the entry bytes.
		DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/soundpack"));
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(MIDI.length);
		out.write(MIDI);
		out.close();
	}

	@Before
	public void loadSound()
	{
		FileStore.prepare(25);
		FileStore.load("/soundpack", 0);
	}

	@Test
	public void soundFromPackPlaysAndStops()
	{
		FileStore.play(0, 0, 7);
		assertTrue(FileStore.isPlaying());
		FileStore.stop();
		assertFalse(FileStore.isPlaying());
	}

	@Test
	public void playingWithoutAudioDeviceLeavesGameRunning()
	{
		// Skipped on machines that can open a SourceDataLine.
		assumeFalse("this machine has an audio device", AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class)));
		// The pack holds only entry 0, so this call also asks for an entry that isn't there.
		FileStore.play(1, 0, 1, FileStore.volume, 7);
		FileStore.play(0, 1, 7);
		FileStore.stopAll();
		assertFalse(FileStore.isPlaying());
	}
}
