public final class GameScreen extends BaseScreen
{
	private static boolean saveLoaded;
	
	private static boolean soundEnabled;
	
	private static byte[] decodeBuffer;
	
	private static int[][] layoutTable = new int[][] { { 7, 7, 9, 13, 15, 17 }, { 7, 9, 9, 13, 15, 17 }, { 7, 13, 9, 13, 15, 17 }, { 7, 7, 7, 7, 7, 17 }, { 7, 7, 15, 13, 9, 17 }, { 7, 7, 15, 7, 15, 17 }, { 7, 13, 15, 13, 15, 17 } };
	
	private static byte[] byteBlockA;
	
	private static byte[] spriteData;
	
	private static byte[] dataBlock2;
	
	private static byte[] raceFlags;
	
	private static int gameState;
	
	private static int[][] bestTimes;
	
	private static boolean optionEnabled = true;
	
	private static boolean freshSave;
	
	private static boolean progressFlag;
	
	private static byte[] colorData;
	
	private static int byteIndex;
	
	static int stageNumber;
	
	private static int[][][] tileGrid;
	
	static boolean unitsMetric;
	
	private static int[] engineScores;
	
	private static int[] gearScores;
	
	private static int[] tyreScores;
	
	private static int[] suspensionScores;
	
	private static int[] levelIds;
	
	private static int[] levelNameIndex;
	
	private static int[] damageLevels;
	
	private static int[] weightLevels;
	
	private static int[] powerLevels;
	
	private static int[] brakeLevels;
	
	private static int selectedCarSlot;
	
	private static int bestCarSlot;
	
	private static int savedStageCopy;
	
	private static int savedLivesCopy;
	
	private static int[] lapTimes;
	
	static int[] rankedIds;
	
	static int[] order;
	
	static int chosenIndex = -1;
	
	private static int currentRaceSlot;
	
	static int difficulty4;
	
	static int playerPlace;
	
	private static int[] itemIndices;
	
	private static int[] baseArray;
	
	private static Sprite[] cursorSprites;
	
	private static short[][] fontData;
	
	static int selectionIndex;
	
	static boolean menuActive = false;
	
	private static boolean saveFailed;

	private static boolean waitForSelection;
	
	private static int flagsA2;
	
	private static int flagsB2;
	
	private static int saveState;
	
	private static int saveStateDefault;
	
	private static boolean flagsB;
	
	private static int textWidth(String s, int x)
	{
		GameScreen.cursorSprites[0].renderer.setText(s);
		return Font.width();
	}
	
	private static void background()
	{
		writeRecords(true);
	}
	
	// Saves all progress into one fixed-layout record; every value sits at its own byte offset.
	private static void writeRecords(boolean resetTimer)
	{
		// Once set, waitForSelection stays true across saves; a false argument never clears it,
		// and its value is stored in raceFlags[1].
		if (!waitForSelection)
		{
			waitForSelection = resetTimer;
		}
		GameScreen.raceFlags[1] = (byte) (waitForSelection ? 1 : 0);
		Log.print("saving rms...");
		
		// Record layout is fixed at 1172 bytes with byte 0 as format tag 3; readRecords uses the
		// same offsets, so any moved or resized field must change both methods together.
		byte[] buffer;
		(buffer = new byte[1172])[0] = 3;		
		buffer[1] = (byte) byteIndex;
		buffer[2] = (byte) (freshSave ? 1 : 0);
		buffer[3] = (byte) (progressFlag ? 1 : 0);
		
		buffer[1074] = (byte) (unitsMetric ? 1 : 0);
		buffer[1073] = (byte) stageNumber;
		buffer[1075] = (byte) (optionEnabled ? 1 : 0);
		buffer[1076] = (byte) (flagsB ? 1 : 0);
		
		byte[] word = new byte[4];
		// Fourteen tracks with three ints each: 42 entries per score array, so each block spans 42
		// * 4 = 168 bytes (4, 172, 340, 508, ending at 676).
		for (int i = 0; i < 14; i++)
		{
			// Level ids fill 676..731 and name indices 732..787, 14 * 4 bytes each.
			writeInt(word, levelIds[i]);
			Graphics2.copyBytes(word, 0, buffer, 676 + (i << 2), 4);
			writeInt(word, levelNameIndex[i]);
			Graphics2.copyBytes(word, 0, buffer, 732 + (i << 2), 4);
			buffer[i + 1131] = GameScreen.spriteData[i];
			for (int j = 0; j < 3; j++)
			{
				int index = i * 3 + j;
				writeInt(word, engineScores[index]);
				Graphics2.copyBytes(word, 0, buffer, 4 + (index << 2), 4);
				writeInt(word, gearScores[index]);
				Graphics2.copyBytes(word, 0, buffer, 172 + (index << 2), 4);
				writeInt(word, tyreScores[index]);
				Graphics2.copyBytes(word, 0, buffer, 340 + (index << 2), 4);
				writeInt(word, suspensionScores[index]);
				Graphics2.copyBytes(word, 0, buffer, 508 + (index << 2), 4);
			}
		}
		writeInt(word, flagsA2);
		Graphics2.copyBytes(word, 0, buffer, 1162, 4);
		writeInt(word, flagsB2);
		Graphics2.copyBytes(word, 0, buffer, 1168, 4);
		
		buffer[1145] = (byte) gameState;
		for (int i = 0; i < 3; i++)
		{
			writeInt(word, damageLevels[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1113, 4);
			writeInt(word, weightLevels[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1077, 4);
			writeInt(word, powerLevels[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1089, 4);
			writeInt(word, brakeLevels[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1101, 4);
		}
		writeInt(word, chosenIndex);
		Graphics2.copyBytes(word, 0, buffer, 788, 4);
		writeInt(word, currentRaceSlot);
		Graphics2.copyBytes(word, 0, buffer, 792, 4);
		writeInt(word, selectedCarSlot);
		Graphics2.copyBytes(word, 0, buffer, 1146, 4);
		writeInt(word, bestCarSlot);
		Graphics2.copyBytes(word, 0, buffer, 1150, 4);
		writeInt(word, savedStageCopy);
		Graphics2.copyBytes(word, 0, buffer, 1154, 4);
		writeInt(word, savedLivesCopy);
		Graphics2.copyBytes(word, 0, buffer, 1158, 4);
		// Twenty racers: lap times at 800, order at 880, ranked ids at 960, each block 80 bytes,
		// ending at 1040.
		for (int i = 0; i < 20; i++)
		{
			writeInt(word, lapTimes[i]);
			Graphics2.copyBytes(word, 0, buffer, 800 + (i << 2), 4);
			writeInt(word, order[i]);
			Graphics2.copyBytes(word, 0, buffer, 880 + (i << 2), 4);
			writeInt(word, rankedIds[i]);
			Graphics2.copyBytes(word, 0, buffer, 960 + (i << 2), 4);
		}
		writeInt(word, difficulty4);
		Graphics2.copyBytes(word, 0, buffer, 1040, 4);
		writeInt(word, playerPlace);
		Graphics2.copyBytes(word, 0, buffer, 1044, 4);
		
		writeInt(word, itemIndices[0]);
		Graphics2.copyBytes(word, 0, buffer, 1048, 4);
		writeInt(word, itemIndices[1]);
		Graphics2.copyBytes(word, 0, buffer, 1052, 4);
		writeInt(word, itemIndices[2]);
		Graphics2.copyBytes(word, 0, buffer, 1056, 4);
		
		// These raw byte blocks fill 1125..1130 and raceFlags sits at 1166..1167, between the
		// four-byte ints at 1162 and 1168.
		Graphics2.copyBytes(byteBlockA, 0, buffer, 1125, 3);
		Graphics2.copyBytes(dataBlock2, 0, buffer, 1128, 3);
		Graphics2.copyBytes(raceFlags, 0, buffer, 1166, 2);
		
		writeInt(word, baseArray[0]);
		Graphics2.copyBytes(word, 0, buffer, 1060, 4);
		writeInt(word, baseArray[1]);
		Graphics2.copyBytes(word, 0, buffer, 1064, 4);
		writeInt(word, baseArray[2]);
		Graphics2.copyBytes(word, 0, buffer, 1068, 4);
		// When the store refuses access the progress stays only in memory and saveState falls back
		// to its default.
		try
		{
			Graphics2.writeRecord("/FWC2009", buffer);
		}
		catch (SecurityException ignored)
		{
			Log.print("security exception");
			GameScreen.saveFailed = true;
			GameScreen.saveState = GameScreen.saveStateDefault;
		}
		Log.print("rms save end");
	}
	
	private static void readRecords()
	{
		byte[] buffer;
		// A missing record or one with another format tag is treated as no save: defaults are
		// rebuilt and written back.
		if ((buffer = Graphics2.readRecord("/FWC2009")) == null)
		{
			int fallback = 1;
			resetGame(true, false);
			return;
		}
		if (buffer[0] != 3)
		{
			int fallback = 1;
			resetGame(true, false);
			return;
		}
		
		byteIndex = buffer[1];
		freshSave = buffer[2] == 1;
		progressFlag = buffer[3] == 1;
		// Any non-zero byte counts as metric here, while the other flags need exactly 1.
		unitsMetric = buffer[1074] != 0;
		// Single stored bytes are read signed, so values above 127 come back negative.
		stageNumber = buffer[1073];
		optionEnabled = buffer[1075] == 1;
		flagsB = buffer[1076] == 1;
		
		byte[] word = new byte[4];
		Graphics2.copyBytes(buffer, 1162, word, 0, 4);
		flagsA2 = readInt(word);
		Graphics2.copyBytes(buffer, 1168, word, 0, 4);
		flagsB2 = readInt(word);
		for (int i = 0; i < 14; i++)
		{
			Graphics2.copyBytes(buffer, 676 + (i << 2), word, 0, 4);
			levelIds[i] = readInt(word);
			Graphics2.copyBytes(buffer, 732 + (i << 2), word, 0, 4);
			levelNameIndex[i] = readInt(word);
			spriteData[i] = buffer[i + 1131];
			for (int j = 0; j < 3; j++)
			{
				int index = i * 3 + j;
				Graphics2.copyBytes(buffer, 4 + (index << 2), word, 0, 4);
				engineScores[index] = readInt(word);
				Graphics2.copyBytes(buffer, 172 + (index << 2), word, 0, 4);
				gearScores[index] = readInt(word);
				Graphics2.copyBytes(buffer, 340 + (index << 2), word, 0, 4);
				tyreScores[index] = readInt(word);
				Graphics2.copyBytes(buffer, 508 + (index << 2), word, 0, 4);
				suspensionScores[index] = readInt(word);
			}
		}
		gameState = buffer[1145];
		for (int i = 0; i < 3; i++)
		{
			Graphics2.copyBytes(buffer, 1113 + (i << 2), word, 0, 4);
			damageLevels[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1077 + (i << 2), word, 0, 4);
			weightLevels[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1089 + (i << 2), word, 0, 4);
			powerLevels[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1101 + (i << 2), word, 0, 4);
			brakeLevels[i] = readInt(word);
		}
		Graphics2.copyBytes(buffer, 788, word, 0, 4);
		chosenIndex = readInt(word);
		Graphics2.copyBytes(buffer, 792, word, 0, 4);
		currentRaceSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1146, word, 0, 4);
		selectedCarSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1150, word, 0, 4);
		bestCarSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1154, word, 0, 4);
		savedStageCopy = readInt(word);
		Graphics2.copyBytes(buffer, 1158, word, 0, 4);
		savedLivesCopy = readInt(word);
		for (int i = 0; i < 20; i++)
		{
			Graphics2.copyBytes(buffer, 800 + (i << 2), word, 0, 4);
			lapTimes[i] = readInt(word);
			Graphics2.copyBytes(buffer, 880 + (i << 2), word, 0, 4);
			order[i] = readInt(word);
			Graphics2.copyBytes(buffer, 960 + (i << 2), word, 0, 4);
			rankedIds[i] = readInt(word);
		}
		Graphics2.copyBytes(buffer, 1040, word, 0, 4);
		difficulty4 = readInt(word);
		Graphics2.copyBytes(buffer, 1044, word, 0, 4);
		playerPlace = readInt(word);
		// Fresh arrays are made for item and base values before filling, so earlier references to
		// the old arrays no longer see updates.
		itemIndices = new int[3];
		Graphics2.copyBytes(buffer, 1048, word, 0, 4);
		itemIndices[0] = readInt(word);
		Graphics2.copyBytes(buffer, 1052, word, 0, 4);
		itemIndices[1] = readInt(word);
		Graphics2.copyBytes(buffer, 1056, word, 0, 4);
		itemIndices[2] = readInt(word);
		Graphics2.copyBytes(buffer, 1125, byteBlockA, 0, 3);
		Graphics2.copyBytes(buffer, 1128, dataBlock2, 0, 3);
		Graphics2.copyBytes(buffer, 1166, raceFlags, 0, 2);
		waitForSelection = raceFlags[1] == 1;
		baseArray = new int[3];
		Graphics2.copyBytes(buffer, 1060, word, 0, 4);
		baseArray[0] = readInt(word);
		Graphics2.copyBytes(buffer, 1064, word, 0, 4);
		baseArray[1] = readInt(word);
		Graphics2.copyBytes(buffer, 1068, word, 0, 4);
		baseArray[2] = readInt(word);
	}
	
	/**
	 * Big-endian decode, the inverse of writeInt; masking each byte stops sign extension, e.g.
	 * bytes FF FF FF FE give -2.
	 */
	private static int readInt(byte[] word)
	{
		int result;
		return result = (word[0] & 0xff) << 24 | (word[1] & 0xff) << 16 | (word[2] & 0xff) << 8
				| word[3] & 0xff;
	}
	
	/**
	 * Stores value big-endian into the first four bytes; a null word is ignored.
	 */
	private static void writeInt(byte[] word, int value)
	{
		if (word == null)
		{
			return;
		}
		word[0] = (byte) (0xff & value >> 24);
		word[1] = (byte) (0xff & value >> 16);
		word[2] = (byte) (0xff & value >> 8);
		word[3] = (byte) (0xff & value);
	}
	
	/**
	 * Restores default progress and saves it; keepSettings preserves the units and option toggles,
	 * markFresh sets freshSave.
	 */
	private static void resetGame(boolean markFresh, boolean keepSettings)
	{
		initTables(false);
		byteIndex = 0;
		int deviceId = Graphics2.getDeviceId();
		for (int i = 0; i < 1; i++)
		{
			if (deviceId == colorData[0])
			{
				byteIndex = 0;
				break;
			}
		}
		
		flagsA2 = 0;
		flagsB2 = 0;
		if (!keepSettings)
		{
			unitsMetric = false;
			optionEnabled = true;
		}
		stageNumber = 0;
		selectedCarSlot = 0;
		bestCarSlot = 0;
		savedStageCopy = 0;
		savedLivesCopy = 0;
		(baseArray = new int[3])[2] = 1;
		baseArray[0] = 1;
		baseArray[1] = 1;
		GameScreen.suspensionScores = new int[42];
		difficulty4 = 3;
		chosenIndex = -1;
		currentRaceSlot = -1;
		(itemIndices = new int[3])[2] = 1;
		itemIndices[0] = 1;
		itemIndices[1] = 1;

		for (int i = 0; i < 42; i++)
		{
			engineScores[i] = 0;
			gearScores[i] = 0;
			tyreScores[i] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			weightLevels[i] = 0;
			powerLevels[i] = 0;
			brakeLevels[i] = 0;
			damageLevels[i] = 0;
		}
		// Default grid: order runs 0..19 while ranking is the reverse, 19..0.
		for (int i = 0; i < 20; i++)
		{
			order[i] = i;
			rankedIds[i] = 19 - i;
		}
		for (int i = 0; i < 14; i++)
		{
			// Minutes and seconds as fixed point, plus the millisecond part scaled to the same unit
			GameScreen.levelIds[i] = GameConfig.trackData[i * 11 + 7] * 60
					+ GameConfig.trackData[i * 11 + 8] << 12;
			// Adds the millisecond part in fixed-point units plus one; e.g. 1 min 30 s 500 ms
			// gives (90 << 12) + 500 * fixedScale / 1000 + 1.
			GameScreen.levelIds[i] += GameConfig.trackData[i * 11 + 9] * Graphics2.fixedScale / 1000 + 1;
			GameScreen.levelNameIndex[i] = GameConfig.trackData[i * 11 + 6];
		}
		if (markFresh)
		{
			freshSave = true;
		}
		progressFlag = false;
		// Writing with false keeps any pending selection wait already set.
		writeRecords(false);
	}
	
	/**
	 * Reads one car entry from the open pack into out; fields must be read in exactly this stream
	 * order. Errors are caught and the racer may be left half filled.
	 */
	final static void loadCarData(int carIndex, Racer out)
	{
		try
		{
			Graphics2.seek(carIndex);
			
			Graphics2.skip(3);
			short shapeId = (short) (Graphics2.readByte() & 255);
			
			out.name = Graphics2.convert(Graphics2.readInt());
			
			int count = Graphics2.readByte() & 255;
			out.wearValues = new int[count];
			for (int i = 0; i < count; i++)
			{
				// Converts each wear value from 8 to 12 fractional bits.
				out.wearValues[i] = shiftFixed(Graphics2.readInt(), 8, 12);
			}
			
			count = Graphics2.readByte() & 255;
			out.frontSprites = Graphics2.readArray(count);
			out.rearSprites = Graphics2.readArray(count);		
			out.pitStops = 0;
			out.layoutIndex = fromDisplayUnits(Graphics2.readInt());
			count = Graphics2.readByte() & 255;
			out.gearRatios = new int[count];
			for (int i = 0; i < count; i++)
			{
				out.gearRatios[i] = fromDisplayUnits(Graphics2.readInt());
			}
			out.stats = new int[12];
			out.stats[0] = Graphics2.readByte() & 255;
			out.stats[1] = Graphics2.readByte() & 255;
			out.stats[2] = Graphics2.readByte() & 255;
			out.stats[3] = Graphics2.readByte() & 255;
			out.stats[4] = Graphics2.readByte() & 255;
			out.stats[5] = Graphics2.readByte() & 255;
			out.stats[6] = Graphics2.readByte() & 255;
			out.stats[7] = Graphics2.readByte() & 255;
			out.stats[8] = Graphics2.readByte() & 255;
			out.stats[9] = Graphics2.readByte() & 255;
			out.stats[10] = Graphics2.readByte() & 255;
			// The last stat is stored divided by ten, so it is scaled back here.
			out.stats[11] = (Graphics2.readByte() & 255) * 10;
			// Replaces the shared shape table for all racers with eleven empty slots; shape id 255
			// means the car has no shape data.
			short[][] shapes = Racer.shapeTable = new short[11][];
			short id = shapeId;
			short[][] temp = shapes;
			if (id != 255)
			{
				int i5 = 0;
				byte[] buffer = Graphics2.loadResource(id);
				int index = 0;
				int part = 0;
				// A 255 byte starts a new part; any other byte begins a three-value entry of that part
				while (index < buffer.length)
				{
					int value;
					switch (value = buffer[index++] & 255)
					{
					case 255:
						// The byte after a 255 marker selects the part; each part holds 13 entries
						// of three shorts (39 values).
						part = buffer[index++] & 255;
						temp[part] = new short[39];
						i5 = 0;
						break;
					default:
						temp[part][i5] = (short) value;
						// The two following values are little-endian 16-bit; one trailing byte per
						// entry is skipped.
						temp[part][i5 + 1] = (short) ((buffer[index++] & 255)
								| (buffer[index++] & 255) << 8);
						temp[part][i5 + 2] = (short) ((buffer[index++] & 255)
								| (buffer[index++] & 255) << 8);
						index++;
						i5 += 3;
						break;
					}
				}
			}
			out.init(0, 0, 0, 0, 0);
		}
		catch (Exception e)
		{
			new StringBuffer().append(e).append(": Load_carData(").append(carIndex).append(")");
		}
	}
	
	private static final void loadCarSpecs(int carIndex)
	{
		// Car offsets are stored in pairs, so the entry for car n is at index 2n.
		Graphics2.seek(GameConfig.carDataOffsets[carIndex << 1]);
		
		int a = Graphics2.readByte() & 255;
		bestTimes[carIndex][0] = a;
		int b = Graphics2.readByte() & 255;
		bestTimes[carIndex][1] = b;
		int c = Graphics2.readByte() & 255;
		bestTimes[carIndex][2] = c;
		// The fourth byte of the spec entry is read only to advance the stream.
		Graphics2.readByte();
	}
	
	private static void loadFonts()
	{
		fontData = new short[3][];
		Graphics2.openPack("/4");
		int i = 0;
		try
		{
			// i is declared outside the loop so it shows how many fonts loaded before a failure;
			// the pack is closed on every path.
			for (; i < 3; i++)
			{
				fontData[i] = (short[]) Graphics2.loadObject(i);
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("Error LoadFonts: ").append(e);
			return;
		}
		finally
		{	 
			Graphics2.closePack();
		}
	}
	
	private static void loadCursorSprite(int dataIndex, int slot)
	{
		cursorSprites[slot] = new Sprite();
		cursorSprites[slot].load(Graphics2.loadResource(dataIndex), 0, 0, -1);
		// Slot also selects the font, so slot must be 0, 1 or 2.
		cursorSprites[slot].renderer.setFontData(fontData[slot]);
	}
	
	private static final void loadTileGrid(int slot)
	{
		// Ratio of real to design screen width, used to scale the two signed offsets of each of
		// the 36 tiles.
		int palette = Graphics2.divFixed(Assets.screenWidth, Assets.designWidth);
		Graphics2.openPack("/3");
		Graphics2.seek(GameConfig.trackData[slot * 11 + 3]);
		// The grid for all 14 tracks is allocated lazily once; each call refills only its own
		// slot.
		if (GameScreen.tileGrid == null)
		{
			GameScreen.tileGrid = new int[14][3][];
		}
		GameScreen.tileGrid[slot][0] = new int[36];
		GameScreen.tileGrid[slot][1] = new int[36];
		GameScreen.tileGrid[slot][2] = new int[36];
		for (int i = 0; i < 36; i++)
		{
			GameScreen.tileGrid[slot][0][i] = Graphics2.readInt();
			GameScreen.tileGrid[slot][1][i] = Graphics2.mulFixed(Graphics2.convert(readSignedByte()),
					palette);
			GameScreen.tileGrid[slot][2][i] = Graphics2
					.mulFixed(Graphics2.convert(readSignedByte()), palette);
		}
		Graphics2.closePack();
	}
	
}
