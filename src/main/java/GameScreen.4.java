import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
   static int driverIndex;
   static int startMode;
   private static int trackIndex;
   private static int viewMode;
   private static boolean altMode;
   private static boolean showHud = true;
   private static Graphics bufferGraphics;
   private static boolean busy;
   private static byte[] dataBuffer;
   static boolean fixedSetup;
   static int lapCount;
   private static byte[] rawData;
   private static int aiSetting = -1;
   private static boolean started = false;
   private static boolean enabled = true;
   static int carModel;
   private static boolean ready;
   private static boolean complete;
   private static boolean showHints;
   static int frameTime;
   private static String hintText;
   private static int lastHintIndex = -1;
   static StringBuffer formatBuffer = new StringBuffer();
   static boolean challengeMode = false;
   static int challengeIndex = 0;
   private static int primaryOpponent = -1;
   private static int[][][] trackGrid;
   static int selectedTrack;
   private static int[] defaultTable;
   static int[] activeTable;
   static Sprite[] sprites;
   private static Sprite[] textureSprites;
   private static int[] lineBuffer;
   private static int loadStep;
   private static int loadIndex;
   private static int[] gradientParams;
   private static int[] pixels;
   private static Image bufferImage;
   private static int farColor;
   private static int nearColor;
   private static Image[] rowImages;
   private static byte scaleDivisor;
   private static short[] rowWidths;
   static int firstLap = 1;
   static int lastLap = 1;
   static int minPercent = 50;
   static int maxPercent = 75;
   static Racer[][] racerGrid;
   private static int trackSpriteId;
   private static int boundsFrame;
   private static int trackHeight;
   private static int trackWidth;
   private static int widthPerDegree;
   private static int markerSpriteId;
   private static int markerHeight;
   private static int markerWidth;
   private static int scaledMarkerWidth;
   private static int carSpriteId;
   static int teamColor;
   private static String playerName;
   static Racer player;
   static Racer[] racers;
   static int secondaryOpponent;
   static int trackFrame;
   private static int messageTimer;
   private static String queuedMessage;
   private static String currentMessage;
   static int redrawFlags;
   private static boolean[] spriteNeeded = null;
   private static boolean[] textureNeeded = null;
   private static int waitTime = 0;
   public static int challengeTeam;
   private static int[] eraYears = new int[]{2000, 2000, 1983, 1975, 1975, 1964, 1958, 1975, 1964, 2000, 1964, 1958, 1983, 1958, 1983, 2000};
   private static int targetValue;
   private static int startValue;
   private static int objectiveType;
   private static int selectionState = 1;
   private static int selectionOffset = 0;
   private static int progress;
   private static int counter;
   private static int tally;
   private static boolean objectiveMet;
   private static int bonus;
   private static int messageMode = 0;
   private static int timeLimit;
   private static boolean selectionActive;
   static int fixedTeam;

   /**
    * Performs one loading step per call so loading can spread across frames; returns true only
    * once the final step has run, and false otherwise, including while it waits for memory.
    */
   private static boolean loadNextStep() {
      Log.print(new StringBuffer().append("game step=").append(loadStep).toString());

      try {
         // When free memory drops under 50 KB, loading pauses for about half a second and collects
         // garbage each frame before continuing; a failure while checking memory is logged and
         // loading goes on.
         if (Runtime.getRuntime().freeMemory() < 51200L && waitTime == 0) {
            waitTime = toSeconds(500);
         }

         if (waitTime < 0) {
            waitTime = 0;
         } else if (waitTime > 0) {
            waitTime -= frameTime;
            Graphics2.collectGarbage();
            Log.print("Loading wait...");
            return false;
         }
      } catch (Throwable var5) {
         Log.print("Load waiting Failed");
      }

      // The hint is picked again on every step, so the loading screen can show a different random
      // hint each frame; challenges always show their own fixed text.
      if (showHints) {
         if (challengeMode) {
            hintText = Graphics2.getString(652 + challengeIndex);
         } else {
            chooseRandomHint();
         }
      }

      // Step numbers without a case, and the default, do nothing except collect garbage and
      // advance, which spaces the heavy steps across separate frames.
      switch (loadStep) {
         case 1:
            racerGrid = new Racer[4][10];
            FileStore.reset();
            sprites[11] = null;
            sprites[3] = null;
            sprites[36] = null;
            sprites[1].releaseFrames(0, 28);
            sprites[10] = null;
            sprites[71] = null;
            Graphics2.collectGarbage();
            spriteNeeded = new boolean[107];
            textureNeeded = new boolean[56];
            loadStringTable(true);
            break;
         case 3:
            int var4;
            // Each track record spans 11 ints, and field 3 is what gets passed to loadTrack2;
            // fixed setups use trackIndex, free play uses selectedTrack.
            if (fixedSetup) {
               var4 = GameConfig.trackTable[trackIndex * 11 + 3];
            } else {
               var4 = GameConfig.trackTable[selectedTrack * 11 + 3];
            }

            loadTrack2(var4);
            break;
         case 4:
            Graphics2.openResource("/7");
            break;
         case 8:
            loadLayer(trackSpriteId, true);
            loadLayer(markerSpriteId, true);
            sprites[markerSpriteId].layout.setFrame(trackFrame);
            sprites[trackSpriteId].layout.setFrame(trackFrame);
            // The track width is measured before trackFrame is reset to 0 and the first tick runs,
            // so widthPerDegree is ready for that tick; a width under 360 gives 0.
            int[] var3 = new int[4];
            sprites[trackSpriteId].layout.getFrameBounds(var3, boundsFrame, 0, 0, 0);
            trackWidth = var3[2] - var3[0];
            trackHeight = var3[3] - var3[1];
            widthPerDegree = trackWidth / 360;
            trackFrame = 0;
            updateGameTick(frameTime);
            markerHeight = sprites[markerSpriteId].layout.getHeight(0);
            scaledMarkerWidth = Graphics2.scale(markerWidth = sprites[markerSpriteId].layout.getWidth(0));
            loadIndex = 0;
            break;
         case 9:
            player = null;
            player = new Racer(0);
            int dotIndex;
            // the displayed name is the part after the first '.'
            if ((dotIndex = playerName.indexOf('.')) >= 0) {
               player.name = playerName.substring(dotIndex + 1).trim();
            } else {
               player.name = playerName;
            }

            // Driver records span 13 ints and stat records span 9; in a challenge or fixed setup
            // the car index read here is then replaced by the set team.
            player.carIndex = GameConfig.driverTable[driverIndex * 13 + 1];
            player.rating = GameConfig.driverStats[driverIndex * 9 + 7];
            if (challengeMode) {
               player.carIndex = challengeTeam;
            } else if (fixedSetup) {
               player.carIndex = fixedTeam;
            }

            // Car sprites begin at id 13 and team colors are stored in the second slot of each
            // two-int team record.
            carSpriteId = 13 + player.carIndex;
            teamColor = GameConfig.teamTable[(player.carIndex << 1) + 1];
            break;
         case 16:
            drawScoreDigits(carModel, carSpriteId, 24 + player.carIndex, 0);
            break;
         case 17:
            drawScoreDigits(carModel, carSpriteId, 24 + player.carIndex, 2);
            break;
         case 18:
            drawScoreDigits(carModel, carSpriteId, 24 + player.carIndex, 3);
            break;
         case 20:
            drawScoreDigits(carModel, carSpriteId, 24 + player.carIndex, 4);
            break;
         case 22:
            loadCarSprite(0);
            break;
         case 24:
            loadCarSprite(1);
            break;
         case 26:
            loadCarSprite(2);
            break;
         case 30:
            loadLayer(30, false);
            loadIndex = 0;
            Graphics2.closeResource();
            break;
         case 31:
            bufferImage = Image.createImage(sprites[103].layout.getWidth(0), sprites[103].layout.getHeight(0));
            bufferGraphics = bufferImage.getGraphics();
            Graphics2.setGraphics(bufferGraphics);
            sprites[103].layout.setFrame(0);
            // The backdrop frame is normally 0, becomes 1 for 1958-era challenges and 2 for track
            // 8, and the track check comes last so it wins.
            if (challengeMode && getEraYear(challengeIndex) == 1958) {
               sprites[103].layout.setFrame(1);
            }

            if (trackIndex == 8) {
               sprites[103].layout.setFrame(2);
            }

            sprites[103].paint(Graphics2.currentGraphics, 0, 0, 0);
            Graphics2.setGraphics((Graphics)null);
            break;
         case 32:
            pixels = null;
            // 7656 = 174 x 44, one int per pixel of the backdrop image read in the next step.
            pixels = new int[7656];
            if (rowImages != null) {
               for (int var1 = 0; var1 < rowImages.length; ++var1) {
                  rowImages[var1] = null;
               }

               rowImages = null;
            }

            // 110 slots match the number of depth steps in the next step: distances from 1800 down
            // to 50 in steps of 16 give 110 values.
            rowImages = new Image[110];
            break;
         case 33:
            readPixels(bufferImage, pixels, 0, 174, 0, 0, 174, 44);
            bufferImage = null;
            Graphics2.collectGarbage();
            int nearLimit = gradientParams[6];
            int farLimit = gradientParams[7];
            int depthScale = gradientParams[5];
            int imageIndex = rowImages.length - 1;

            // one mirrored, distance-scaled row image per depth step, faded toward the far or near color
            for (int distance = 1800; distance >= 50; distance -= 16) {
               int fade = 0;
               int fadeColor = 0;
               // The fade runs from 0 at the limit to 256 at the range end; for example, with
               // farLimit 1000 the distance 1400 gives (400 << 8) / 800 = 128, a half blend toward
               // farColor. Between the two limits there is no fade.
               if (distance >= farLimit) {
                  fade = ((distance - farLimit) << 8) / (1800 - farLimit);
                  fadeColor = farColor;
               } else if (distance <= nearLimit) {
                  fade = ((distance - nearLimit) << 8) / (50 - nearLimit);
                  fadeColor = nearColor;
               }

               // The source row is taken from distance and depth scale and wrapped into the 44-row
               // backdrop; for example, distance 1000 with depthScale 43 gives 256 % 44 = 36.
               int sourceRow = (256000 / distance * 43 / depthScale) % 44;
               // The step is an 8.8 fixed-point source advance per output pixel, so a shorter
               // (nearer) row moves faster through the source; distance 128 gives 256, one source
               // pixel per column.
               int step = 32768 / distance;

               for (int row = 0; row < 1; ++row) {
                  int srcRow;
                  for (srcRow = sourceRow + row; srcRow >= 44; srcRow -= 44) {
                  }

                  // The source position is kept in 8.8 fixed point; the low byte is the blend
                  // weight between a pixel and its right neighbour.
                  int position = srcRow * 174 << 8;
                  int rowStart = row * distance;

                  for (int column = 0; column < distance >> 1; ++column) {
                     int color = pixels[position >> 8];
                     // The last column of a source row is never blended with the next pixel,
                     // because that pixel would be the start of the following row.
                     if (((position >> 8) + 1) % 174 != 0) {
                        color = blendColor(pixels[(position >> 8) + 1], color, position & 0xff);
                     }

                     int shaded = blendColor(fadeColor, color, fade);
                     lineBuffer[rowStart + column] = shaded;
                     // Each shaded pixel is written at both ends of the line, so the row is
                     // mirrored around its centre.
                     lineBuffer[rowStart + (distance - column - 1)] = shaded;
                     position += step;
                  }
               }

               int[] half = new int[lineBuffer.length / 2];

               for (int row = 0; row < 1; ++row) {
                  System.arraycopy(lineBuffer, row * distance, half, row * distance / 2, distance / 2);
               }

               // Only half of each row's width is kept as the image; the row width computed later
               // doubles it back.
               rowImages[imageIndex--] = Image.createRGBImage(half, distance / 2, 1, false);
            }
            break;
         case 34:
            rowWidths = new short[110];

            for (int var0 = 0; var0 < 110; ++var0) {
               if (rowImages[var0] != null) {
                  // The stored width is the full mirrored width (twice the image width) divided by
                  // scaleDivisor; a null image leaves 0.
                  rowWidths[var0] = (short)((rowImages[var0].getWidth() << 1) / scaleDivisor);
               }
            }

            gradientParams = null;
            pixels = null;
            break;
         case 35:
            applyTrackEffects(false);
            sprites[22] = null;
            Graphics2.collectGarbage();
            break;
         case 36:
            Graphics2.openResource("/2");
            initPlayer(GameConfig.teamTable[player.carIndex << 1], player);
            finishLoad();
            prepareFrame();
            break;
         case 38:
            Graphics2.closeResource();
            break;
         case 40:
            loadIndex = 0;
            Graphics2.openResource("/9");
            break;
         case 42:
            // Skips textures no step marked as needed; each call handles at most one texture and
            // decrements loadStep so the same step repeats until the list is done.
            while (loadIndex < 56 && !textureNeeded[loadIndex]) {
               loadIndex++;
            }

            if (loadIndex < 56) {
               int index = loadIndex;
               textureSprites[index] = loadSprite(index, false, 0, -1);
               new StringBuffer().append("texture index = ").append(loadIndex);
               prepareTexture(40 + loadIndex, loadIndex, 0, 31, true, true);
               // The texture sprite is dropped straight after preparing it, so only one is held in
               // memory at a time.
               textureSprites[loadIndex] = null;
               loadIndex++;
               loadStep--;
               break;
            }

            loadIndex = 0;
            Graphics2.closeResource();
            break;
         case 44:
            applyTrackEffects(true);
            sprites[30] = null;
            break;
         case 47:
            spriteNeeded = null;
            Graphics2.unloadResources();
            break;
         case 48:
            sprites[71] = null;
            sprites[71] = null;
            sprites[3] = null;
            sprites[1] = null;
            BaseScreen.sharedResources[0] = null;
            BaseScreen.sharedResources[1] = null;
            trackGrid = null;
            Graphics2.collectGarbage();
            // The final step returns without advancing loadStep.
            return true;
         default:
            break;
      }

      Graphics2.collectGarbage();
      loadStep++;
      return false;
   }

   private static void chooseRandomHint() {
      int var0;
      // Draws random hints until it gets a valid index other than the last one shown, so the same
      // hint never appears twice in a row; with only one hint id this loop never ends.
      for(var0 = -1; var0 == lastHintIndex || var0 == -1; var0 = Graphics2.randomInt(0, Assets.hintTextIds.length)) {
         ;
      }

      lastHintIndex = var0;
      hintText = Graphics2.getString(Assets.hintTextIds[lastHintIndex]);
   }

   public static int getEraYear(int var0) {
      // Challenge 16 has no era, and it then returns 0 for every index.
      return challengeIndex != 16 ? eraYears[var0] : 0;
   }

   /**
    * Resets the shared fields and then applies the settings of the challenge selected by
    * challengeIndex; fields a case leaves alone keep the reset value or, for those not reset (such
    * as targetValue, firstLap, lastLap, minPercent, maxPercent, aiSetting), the last value set.
    */
   private static void initStage() {
      objectiveMet = false;
      progress = 0;
      objectiveType = -1;
      startValue = 0;
      challengeTeam = 0;
      driverIndex = 0;
      playerName = Graphics2.getString(GameConfig.driverTable[driverIndex * 13]);
      fixedSetup = true;
      startMode = 1;
      activeTable = defaultTable;
      showHud = true;
      secondaryOpponent = -1;
      timeLimit = -1;
      altMode = false;
      selectionOffset = 0;
      switch (challengeIndex) {
         case 0:
            targetValue = 3;
            objectiveType = 0;
            playerName = Graphics2.getString(410);
            challengeTeam = 5;
            primaryOpponent = 0;
            lapCount = 3;
            progress = 0;
            firstLap = 0;
            lastLap = lapCount;
            bonus = 0;
            trackIndex = 3;
            aiSetting = 9;
            break;
         case 1:
            objectiveType = 2;
            playerName = Graphics2.getString(410);
            challengeTeam = 5;
            primaryOpponent = 14;
            firstLap = 0;
            lastLap = 3;
            minPercent = 1;
            maxPercent = 1;
            secondaryOpponent = 6;
            trackIndex = 9;
            lapCount = 3;
            aiSetting = 6;
            break;
         case 2:
            startMode = 0;
            objectiveType = 5;
            startValue = 0;
            playerName = Graphics2.getString(409);
            primaryOpponent = 1;
            trackIndex = 10;
            challengeTeam = 4;
            lapCount = 3;
            aiSetting = 9;
            break;
         case 3:
            startMode = 1;
            challengeTeam = 3;
            objectiveType = 4;
            targetValue = 100;
            startValue = 100;
            primaryOpponent = 11;
            secondaryOpponent = 4;
            trackIndex = 7;
            lapCount = 3;
            playerName = Graphics2.getString(408);
            aiSetting = 9;
            break;
         case 4:
            challengeTeam = 3;
            secondaryOpponent = 0;
            primaryOpponent = 14;
            trackIndex = 2;
            lapCount = 3;
            playerName = Graphics2.getString(408);
            aiSetting = 5;
            break;
         case 5:
            challengeTeam = 2;
            trackIndex = 12;
            aiSetting = 9;
            timeLimit = 0;
            primaryOpponent = 1;
            lapCount = 3;
            firstLap = 0;
            lastLap = 5;
            minPercent = 0;
            maxPercent = 0;
            playerName = Graphics2.getString(406);
            break;
         case 6:
            challengeTeam = 1;
            primaryOpponent = 14;
            secondaryOpponent = 9;
            trackIndex = 11;
            lapCount = 3;
            playerName = Graphics2.getString(407);
            aiSetting = 12;
            break;
         case 7:
            targetValue = 100;
            startValue = 100;
            objectiveType = 4;
            progress = 0;
            challengeTeam = 3;
            primaryOpponent = 9;
            secondaryOpponent = 9;
            trackIndex = 0;
            lapCount = 3;
            playerName = Graphics2.getString(408);
            aiSetting = 9;
            break;
         case 8:
            challengeTeam = 2;
            primaryOpponent = 9;
            secondaryOpponent = 9 - 1;
            trackIndex = 2;
            lapCount = 3;
            playerName = Graphics2.getString(406);
            timeLimit = Graphics2.scale(60);
            aiSetting = 5;
            break;
         case 9:
            challengeTeam = 5;
            trackIndex = 1;
            startMode = 0;
            primaryOpponent = 1;
            lapCount = 3;
            timeLimit = Graphics2.scale(60);
            playerName = Graphics2.getString(410);
            aiSetting = 9;
            break;
         case 10:
            challengeTeam = 2;
            aiSetting = 9;
            startMode = 1;
            secondaryOpponent = 4;
            primaryOpponent = 11;
            trackIndex = 9;
            lapCount = 3;
            playerName = Graphics2.getString(406);
            break;
         case 11:
            challengeTeam = 1;
            primaryOpponent = 14;
            trackIndex = 11;
            lapCount = 3;
            secondaryOpponent = 4;
            playerName = Graphics2.getString(407);
            aiSetting = 6;
            break;
         case 12:
            startMode = 1;
            primaryOpponent = 1;
            trackIndex = 10;
            challengeTeam = 4;
            aiSetting = 6;
            lapCount = 3;
            playerName = Graphics2.getString(409);
            break;
         case 13:
            playerName = Graphics2.getString(407);
            challengeTeam = 1;
            primaryOpponent = 0;
            trackIndex = 11;
            lapCount = 3;
            timeLimit = Graphics2.scale(60);
            targetValue = 3;
            objectiveType = 1;
            progress = 0;
            aiSetting = 12;
            break;
         case 14:
            objectiveType = 6;
            challengeTeam = 4;
            primaryOpponent = 9;
            trackIndex = 0;
            lapCount = 3;
            playerName = Graphics2.getString(409);
            aiSetting = 9;
            break;
         case 15:
            challengeTeam = 5;
            secondaryOpponent = 6;
            primaryOpponent = 14;
            trackIndex = 1;
            lapCount = 5;
            playerName = Graphics2.getString(410);
            aiSetting = 12;
            break;
         case 16:
            startMode = 0;
            objectiveType = 3;
            playerName = Graphics2.getString(403);
            challengeTeam = 0;
            primaryOpponent = 1;
            // A lap count of -1 here stands apart from every other challenge, which all use 3 or
            // 5.
            lapCount = -1;
            tally = 0;
            progress = 0;
            counter = 0;
            aiSetting = 6;
            trackIndex = 10;
            break;
         default:
            break;
      }

      // With no second opponent set, both opponent roles point to the same racer.
      if (secondaryOpponent == -1) {
         secondaryOpponent = primaryOpponent;
      }

      // Team 1, or track 12, switches to view mode 2 with the alternate mode on and the HUD
      // hidden.
      if (challengeTeam == 1 || trackIndex == 12) {
         viewMode = 2;
         altMode = true;
         showHud = false;
      }

   }

   /**
    * Replaces each "%d" or "%s" in the string with the next argument, in order; both are appended
    * the same way. A '%' with too few arguments, or followed by another letter, throws; a '%' at
    * the very end of the string throws StringIndexOutOfBoundsException.
    */
   private static String formatString(int var0, Object[] var1) {
      String var3 = Graphics2.getString(var0);
      Object[] var2 = var1;
      String var1s = var3;
      int var5 = -1;
      // The shared buffer is cleared on each call, so the result must be taken as a String before
      // the next call.
      formatBuffer.delete(0, formatBuffer.length());

      for(int var0s = 0; var0s < var1s.length(); ++var0s) {
         char var6;
         if ((var6 = var1s.charAt(var0s)) != '%') {
            formatBuffer.append(var6);
         } else {
            ++var0s;
            ++var5;
            if (var5 >= var2.length) {
               throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
            }

            char var4;
            switch(var4 = var1s.charAt(var0s)) {
               case 'd':
                  formatBuffer.append(var2[var5]);
                  break;
               case 's':
                  formatBuffer.append(var2[var5]);
                  break;
               default:
                  throw new RuntimeException(new StringBuffer().append("Unsupported type %").append(var4).toString());
            }
         }
      }

      return formatBuffer.toString();
   }

   private static void resetSelection() {
      selectionState = 2;
      player.state = 0;
      selectionActive = true;
      selectionOffset = GameConfig.originY + (GameConfig.rowHeight << 1);
   }

   /**
    * Mode 0 shows any message; otherwise only a forced message gets through. A forced one is
    * queued while mode is 1 and restarts the timer while mode is 2.
    */
   private static void showMessage(String var0, boolean var1) {
      if (messageMode == 0 || var1) {
         if (var1) {
            if (messageMode == 1) {
               queuedMessage = var0;
               return;
            }

            if (messageMode == 2) {
               messageTimer = 0;
            }
         }

         redrawFlags |= 1;
         currentMessage = var0;
      }
   }

   private static void showMessageById(int var0, boolean var1) {
      showMessage(Graphics2.getString(var0), var1);
   }

   /**
    * Counts racers that have not finished yet.
    */
   private static int countPendingEntries() {
      int var0 = 0;

      for(int var1 = 0; var1 < racers.length; ++var1) {
         if (!racers[var1].finished) {
            ++var0;
         }
      }

      return var0;
   }

}
