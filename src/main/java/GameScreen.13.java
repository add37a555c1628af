import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen
{
   static Racer player;
   static int playerPlace;
   static int difficulty4;

   private static int firstLine;
   private static int lineCount;

   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;

   private static int lastTrack = -1;
   private static int lastSelected = -1;
   private static boolean dirty2;

   private static int[] menuOrderIdx;
   private static int[] menuIndexMap;

   private static String currentLabel;
   private static String[] labels2;
   static String[] labels;
   static StringBuffer messageBuffer = new StringBuffer();
   private static boolean drawBonusBar = false;
   private static int prevMenuState;

   static boolean soundOn2;

   private static int byteIndex;

   private static boolean flagB;
   private static boolean flagY;

   private static int originalBottom2;
   private static int lineTop;
   private static short[] lineOffsets;
   private static int visibleLines;
   private static int loadState;

   private static boolean dirty;

   private static int selectedItem;
   private static int focusCount;

   private static int fadeTimer;
   private static int fadeDuration;

   private static int slideTimer;
   private static int slideDuration;

   private static String driverName;
   private static int[] lapTimes;
   private static int[] itemIcons;

   private static int listHeight;

   private static int moveDirection;

   private static int scrollY;
   private static int stepsTaken;
   private static int firstItem;
   private static int lastItem;

   private static int animPhase;
   private static int animTimer2;

   static int cursorMoves = 0;
   static int actionCount = 0;
   static int pendingZ = 0;

   private static int flagsB2;

   private static boolean hasPrize;

   private static int[] levelNameIndex;
   private static int[] levelIds;

   private static byte[] spriteData;
   private static Sprite[] cursorSprites;
   private static int[] columnBuffer;

   private static int scratchBuffer;

   static int rankedIds[];
   private static int fadeOffset = 0;

   static int angleOffset;
   static int columnCount;
   private static int historyIndex;
   static int[] historyBuf;
   private static int degreeScale;
   private static int angleBias;
   static int[] blockedColumns;
   private static int barCount;
   static int baseAngle;
   private static int steerAngle;
   private static int wheelBaseY;
   private static int wheelY;
   private static int wobbleScale;

   private static int gameState;
   private static int scrollDelta2;
   private static int itemSide;
   static Sprite[] sprites;
   static int screenHeight = 240;
   static int screenWidth = 320;

   static int frameDelay;
   private static int[] actorStarts;
   static int idleTicks;
   static int defaultScreen;
   static int frameDelta;
   private static int[] actorEnds;
   private static int[] scratchBuffer2;
   private static long delayMillis2;

   private static int regionHeight;

   private static int[] actorIds;
   private static int[] intBuffer;
   private static int[] actorSlots;
   private static int[] actorRanks;
   private static int[] actorWeights;

   private static void updateLoadScreen()
   {
      if (flagB)
      {
         scrollDelta2 = -1;
         loadLayoutRect(16, 2);
         clipX = rectX;
         clipY = rectY;
         clipW = rectW;
         clipH = rectH;

         layoutTextCount = 1;
         layoutTexts[1] = "";
         storeLayoutRect(16, 2);

         Graphics2.loadTextPack("/7");

         loadLayer(106, true);
         // 149 lines are read from string ids 88 to 236; drawLogoScreen must use the same base id
         // 88 so text and offsets line up.
         lineCount = 149;
         lineOffsets = new short[lineCount];

         final int lineHeight = cursorSprites[0].sprite.getFontHeight() + cursorSprites[0].sprite.getLineSpacing();
         visibleLines = (clipY + clipH) / lineHeight;

         int yPos = 0;

         for (int i = 0; i < lineCount; ++i)
         {
            // A line with no string keeps offset -1 but still takes up one line height, so later
            // lines keep their spacing.
            lineOffsets[i] = -1;
            String line = Graphics2.getString(i + 88);

            if (line != null)
            {
               lineOffsets[i] = (short)yPos;

               // The logo placeholder string takes the logo frame height instead of a text line
               // height.
               if (!line.equals("FERRARI_LOGO_NOT_TRANSLATE"))
                  yPos += lineHeight;
               else
                  yPos += (short)sprites[106].sprite.getFrameHeight(0);
            }
            else
               yPos += lineHeight;
         }

         // Text starts just below the clip bottom and scrolls up into view.
         lineTop = clipY + clipH;

         if (soundOn2)
         {
            FileStore.stopAll();
            FileStore.load("/6", 11);
            FileStore.play(11, 0, 7);

            drawBonusBar = true;
            lastSelected = 11;
         }
      }
      else
      {
         // The first visible line is how many line heights the text top sits above the clip top,
         // clamped to 0 while the text is still below the clip.
         firstLine = (clipY - lineTop) / (cursorSprites[0].sprite.getFontHeight() + cursorSprites[0].sprite.getLineSpacing());

         if (firstLine < 0)
            firstLine = 0;

         // After scrolling past the bottom, the text is moved up by the clip height plus the whole
         // text height so it wraps around from the top.
         if (lineTop > clipY + clipH)
         {
            lineTop -= clipH;
            lineTop -= lineCount * (cursorSprites[0].sprite.getFontHeight() + cursorSprites[0].sprite.getLineSpacing());
         }

         // Once every line has scrolled past the top, the credits restart just below the clip.
         if (firstLine >= lineCount)
         {
            lineTop = clipY + clipH;
            firstLine = (clipY - lineTop) / (cursorSprites[0].sprite.getFontHeight() + cursorSprites[0].sprite.getLineSpacing());

            if (firstLine < 0)
               firstLine = 0;
         }

         // Leaving clears the logo sprite, the text pack and the offsets before the scene change,
         // and hands the music id kept in lastSelected to the transition before clearing it.
         if (Graphics2.isKeyPressed(19))
         {
            sprites[106] = null;

            Graphics2.unloadTextPack();

            boolean refresh = true;
            handleInput(true, refresh);

            setScene(17);
            lineOffsets = null;

            FileStore.release();

            SceneTransition.begin(lastSelected);
            lastSelected = -1;
            return;
         }
         else if (Graphics2.isKeyPressed(2))
         {
            if (scrollDelta2 > 0)
               scrollDelta2 = 0;
            else if (scrollDelta2 > -2)
               --scrollDelta2;
         }
         else if (Graphics2.isKeyPressed(1))
         {
            if (scrollDelta2 < 0)
               scrollDelta2 = 0;
            else if (scrollDelta2 < 2)
               ++scrollDelta2;
         }

         lineTop += scrollDelta2;
      }
   }

   private static void drawLogoScreen()
   {
      paintLayout(Graphics2.graphics, 17, 0, 0);

      sprites[11].sprite.setPalette(2);
      sprites[11].drawFrame(Graphics2.graphics, 0, 120, 65);

      paintLayout(Graphics2.graphics, 16, 0, 0);

      loadLayoutRect(16, 3);
      int titleX = rectX;
      int titleY = rectY;

      drawText(Graphics2.getString(19 + 227), 2, titleX, titleY, 3);

      drawHeaderFrame();

      drawSoftkeys(1);

      try
      {
         Graphics2.setClip(clipX, clipY, clipW, clipH);

         // Only lines from firstLine through firstLine + visibleLines are drawn, and never past
         // lineCount.
         for (int index = firstLine; index <= firstLine + visibleLines && index < lineCount; ++index)
         {
            String text = Graphics2.getString(88 + index);

            if (text != null)
            {
               // Line 2 gets the MIDlet-Version application property appended.
               if (index == 2)
                  text = Graphics2.getString(88 + index) + " " + ((MIDlet)GloftFWC2.instance).getAppProperty("MIDlet-Version");

               if (text.equals("FERRARI_LOGO_NOT_TRANSLATE"))
               {
                  sprites[106].sprite.setPalette(1);
                  sprites[106].sprite.paintFrame(Graphics2.graphics, 0, (screenWidth >> 1) - (sprites[106].sprite.getFrameWidth(0) >> 1), lineTop + lineOffsets[index], 0);
               }
               else
               {
                  cursorSprites[1].sprite.setPalette(0);
                  drawText(text, 1, screenWidth >> 1, lineTop + lineOffsets[index], 17);
               }
            }
         }
      }
      catch (Throwable throwable)
      {
      }
   }

   private static void updateMenuList()
   {
      prevMenuState = loadState;

      int entryHeight = 72;

      if (flagB)
      {
         menuOrderIdx = new int[24];

         // Slot 0 is left at 0 and slots 1 to 23 hold 0 to 22.
         for (int i = 1; i < 24; ++i)
            menuOrderIdx[i] = i - 1;

         initMenu(menuOrderIdx, 0, true, false);

         loadState = 2;
         scrollY = 0;
         selectedItem = firstItem = 0;
         stepsTaken = 0;

         loadLayoutRect(10, 4);
         listHeight = rectH; // height

         slideTimer = slideDuration;
      }

      // MOVE UP
      if (Graphics2.isKeyPressed(1))
      {
         // wraps to the bottom from the first item
         if (selectedItem == 0)
         {
            // Wrapping to the last item puts it in the second visible row, so the window starts
            // one item earlier.
            selectedItem = focusCount - 1;
            firstItem = focusCount - 2;
            stepsTaken = 1;
         }
         else if (stepsTaken == 0)
            moveDirection = 1;
         else
            moveDirection = 3;

         onCursorMoved();

         dirty2 = true;
         itemSide = 0;
      }
      else if (Graphics2.isKeyPressed(2))
      {
         // wraps to the top from the last item
         if (selectedItem >= focusCount - 1)
         {
            selectedItem = firstItem = 0;
            stepsTaken = 0;
         }
         else if (stepsTaken == 1)
            moveDirection = 2;
         else
            moveDirection = 4;

         onCursorMoved();

         dirty2 = true;
         itemSide = 0;
      }

      // moving up
      if (moveDirection == 1 || moveDirection == 3)
      {
         dirty2 = true;

         // An item moves in 24-pixel steps; after passing 72 pixels (one entry height) the move is
         // committed and the offset resets.
         if (scrollY < entryHeight)
            scrollY += 24;
         else
         {
            selectedItem--;

            if (moveDirection == 1)
               firstItem--;

            if (moveDirection == 3)
               stepsTaken--;

            scrollY = 0;
            moveDirection = 0;
            slideTimer = slideDuration;
         }
      }

      // moving down
      if (moveDirection == 2 || moveDirection == 4)
      {
         dirty2 = true;

         if (scrollY > -entryHeight)
            scrollY -= 24;
         else
         {
            selectedItem++;

            if (moveDirection == 2)
               firstItem++;

            if (moveDirection == 4)
               stepsTaken++;

            scrollY = 0;
            moveDirection = 0;
            slideTimer = slideDuration;
         }
      }

      // On entering state 2 the panel starts one frame height above its place and slides down 10
      // pixels a frame; at 0 it settles into state 1.
      if (loadState != prevMenuState)
      {
         if (loadState == 2)
         {
            int[] rect = new int[4];
            sprites[1].sprite.getFrameRect(rect, 0, 0, 0, 0);
            fadeOffset = -rect[3]; // scrolling starting point from -height
         }
      }
      else if (loadState == 2)
      {
         fadeOffset += 10; // scroll-in speed

         if (fadeOffset >= 0)
         {
            fadeOffset = 0;
            loadState = 1;
            dirty2 = true;
         }
      }

      if (Graphics2.isKeyPressed(19))
      {
         onMenuAction();

         setScene(defaultScreen);
      }
      else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18))
      {
         // swap selection between Name, Prize..
         onMenuAction();
         itemSide = 1 - itemSide;
         slideTimer = slideDuration;
         dirty2 = true;
      }

      // auto swap sides when the timer runs out
      if (slideTimer < 0)
      {
         itemSide = 1 - itemSide;
         slideTimer = slideDuration;
         dirty2 = true;
      }

      slideTimer -= frameDelta;

      drawMenu(false);
   }

   private static void drawMenuList()
   {
      final int baseOffset = 72; // each item delta y offset

      if (loadState < 2)
      {
         if (dirty2 || dirty)
         {
            paintLayout(Graphics2.graphics, 10, 0, 0);

            loadLayoutRect(10, 10);

            int prevClipX = Graphics2.getClipX();
            int prevClipY = Graphics2.getClipY();
            int prevClipW = Graphics2.getClipWidth();
            int prevClipH = Graphics2.getClipHeight();

            Graphics2.setClip(rectX, rectY, rectW, rectH);
            loadLayoutRect(10, 3);    // item placeholder
            int menuWidth = rectX; // starting point X
            int menuHeight = rectY; // starting point Y
            loadLayoutRect(10, 1);    // cursor
            int cursorStartX = rectX; // starting point X
            int cursorStartY = rectY; // starting point Y
            int cursorWidth = rectW;
            int itemX = screenWidth >> 1;
            int itemY = menuHeight + stepsTaken * baseOffset;

            // Two rows are visible, from firstItem to firstItem + 1.
            lastItem = firstItem + 2;

            if (moveDirection == 4 || moveDirection == 3)
               sprites[2].drawFrame(Graphics2.graphics, 1, itemX, itemY - scrollY);
            else
               sprites[2].drawFrame(Graphics2.graphics, 1, itemX, itemY);

            for (int item = firstItem; item < lastItem; ++item)
            {
               // The check skips the row above or below the list during a wrap or scroll; there
               // are 23 items.
               if (item >= 0 && item < 23)
               {
                  int deltaY = (moveDirection == 1 || moveDirection == 2) ? scrollY : 0;

                  int cursor = 0;
                  int placeholder = 0;

                  // highlight the selected item while the list is at rest
                  if (item == selectedItem && moveDirection == 0)
                  {
                     ++cursor;
                     ++placeholder;
                  }

                  int y = item - firstItem;

                  // completed/gray item
                  if (testBit(flagsB2, item))
                  {
                     if (itemIcons[item] != -1)
                        sprites[5].drawFrame(Graphics2.graphics, itemIcons[item], menuWidth, menuHeight + y * baseOffset + deltaY);
                  }
                  else
                     sprites[5].drawFrame(Graphics2.graphics, 22, menuWidth, menuHeight + y * baseOffset + deltaY); // placeholder

                  // selected item OR, prepare items that will be visible when the cursor is moved
                  if (item == selectedItem && itemSide == 0 ||
                        item == selectedItem - 1 && moveDirection == 3 ||
                        item == selectedItem + 1 && moveDirection == 4)
                  {
                     placeholder = 1;
                     cursor = 1;
                     cursorSprites[1].sprite.setPalette(1);
                  }

                  cursorSprites[placeholder].sprite.setPalette(cursor);

                  if (item == selectedItem)
                  {
                     // Item names come from string ids 669 + item and the other side's texts from
                     // 693 + item.
                     if (itemSide == 0)
                        drawScaledText(Graphics2.getString(669 + item), placeholder, cursorStartX, cursorStartY + cursorSprites[placeholder].sprite.getLineSpacing() + y * baseOffset + 4 + deltaY, cursorWidth - (cursorSprites[placeholder].sprite.getLineSpacing() << 1), -1, 6, true);
                     else
                        drawScaledText(Graphics2.getString(693 + item), placeholder, cursorStartX, cursorStartY + cursorSprites[placeholder].sprite.getLineSpacing() + y * baseOffset + 4 + deltaY, cursorWidth - (cursorSprites[placeholder].sprite.getLineSpacing() << 1), -1, 6, true);
                  }
                  else // other items
                  {
                     drawScaledText(Graphics2.getString(669 + item), placeholder, cursorStartX, cursorStartY + cursorSprites[placeholder].sprite.getLineSpacing() + y * baseOffset + 4 + deltaY, cursorWidth - (cursorSprites[placeholder].sprite.getLineSpacing() << 1), -1, 6, true);
                  }
               }
            }

            loadLayoutRect(10, 4); // scroll bar
            Graphics2.setClip(rectX, rectY, rectW, rectH);
            int itemY2 = rectY;

            loadLayoutRect(10, 5);
            // The scroll thumb moves in proportion to the selection over the track length;
            // focusCount must be above 1 or this divides by zero.
            rectY = itemY2 + (listHeight - rectH) * selectedItem / (focusCount - 1);
            storeLayoutRect(10, 5);
            paintLayout(Graphics2.graphics, 10, 0, 0);
            Graphics2.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

            loadLayoutRect(10, 11);
            int titleX = rectX;
            int titleY = rectY;

            drawText(Graphics2.getString(18 + 223), 2, titleX, titleY, 3);

            drawHeaderFrame();
         }

         drawSoftkeys(3);
      }
      else
         paintMenu();
   }

   private static void updateBanner()
   {
      if (flagB)
      {
         fadeTimer = fadeDuration;
         animPhase = -1;

         if (soundOn2)
         {
            if (playerPlace <= 3)
               try
               {
                  FileStore.stopAll();
                  FileStore.load("/6", 1);
                  FileStore.play(1, 1, 7);
               }
               catch (Exception exception)
               {
                  exception.printStackTrace();
               }
         }
      }

      loadLayoutRect(19, 4);

      if (fadeTimer > 0)
      {
         fadeTimer -= frameDelta;

         // A timer landing exactly on 0 is pushed to -1 so the case below still starts the expand
         // animation.
         if (fadeTimer == 0)
            fadeTimer = -1;
      }

      if (fadeTimer < 0)
      {
         fadeTimer = 0;
         animPhase = 1;
         animTimer2 = GameConfig.expandTime;
      }

      // The expand timer only counts down while gameState is 2; when it reaches 0 in phase 1,
      // phase 2 holds the box fully open.
      if (gameState == 2)
      {
         if (animTimer2 > 0)
            animTimer2 -= frameDelta;

         if (animTimer2 <= 0 && animPhase == 1)
            animPhase = 2;
      }

      if (Graphics2.isKeyPressed(18))
      {
         SceneTransition.begin(1);
         setScene(17);
      }
   }

   private static void drawResultScreen()
   {
      if (loadState < 2)
      {
         paintLayout(Graphics2.graphics, 19, 0, 0);

         loadLayoutRect(19, 14);

         int titleX = rectX;
         int titleY = rectY;
         drawText(Graphics2.getString(282 + 56), 2, titleX, titleY, 3);

         dirty = false;

         drawSoftkeys(2);

         if (playerPlace <= 3)
         {
            // top three
            cursorSprites[1].sprite.setPalette(1);
            drawText(Graphics2.getString(282 + 56), 1, 9, 60, 20);

            cursorSprites[0].sprite.setPalette(0);
            drawScaledText(Graphics2.getString(283 + 56), 0, 9, 81, 110, -1, 20, true);

            cursorSprites[0].sprite.setPalette(0);
            drawText(Graphics2.getString(288 + 56), 0, 9, 117, 20);
            sprites[1].drawFrame(Graphics2.graphics, 23, 9, 128);
            drawOptionList(22, 136);

            loadLayoutRect(19, 4);
            // The prize slides in from the right edge to rectX as fadeTimer falls to 0;
            // fadeDuration must not be 0.
            int xPos = rectX + ((screenWidth - rectX) * fadeTimer / fadeDuration);
            sprites[5].drawFrame(Graphics2.graphics, 13 + playerPlace - 1, xPos, rectY); // prize image at end

            if (gameState == 2)
            {
               loadLayoutRect(19, 3);
               int centerY = rectY;
               loadLayoutRect(19, 8);
               centerY += rectY;
               centerY /= 2;

               int margin = rectY - centerY;
               int startOffset = 0;

               // In phase 1 the box opens in a straight line from the centre, e.g. margin 40 at
               // half time gives 20.
               if (animPhase == 1) // expanding
                  startOffset = margin * (GameConfig.expandTime - animTimer2) / GameConfig.expandTime;
               else if (animPhase == 2)
                  startOffset = margin; // expand full option box

               int topY = centerY - startOffset;
               int bottomY = centerY + startOffset;

               fillBackground(0, topY, screenWidth, startOffset << 1);
               fillBackground(0, topY, screenWidth, startOffset << 1);

               sprites[1].drawFrame(Graphics2.graphics, 30, screenWidth / 2, topY);
               sprites[1].drawFrame(Graphics2.graphics, 30, screenWidth / 2, bottomY);

               Graphics2.setClip(0, topY, screenWidth, startOffset << 1);

               loadLayoutRect(19, 9);
               int prizeY = rectY;
               sprites[5].drawFrame(Graphics2.graphics, 23, rectX, prizeY); // prize image

               loadLayoutRect(19, 6);
               int detailsWidth = rectX;
               int detailsHeight = rectY;
               cursorSprites[1].sprite.setPalette(0);
               drawScaledText(Graphics2.getString(284 + 56), 1, detailsWidth, detailsHeight, screenWidth - detailsWidth - 10, 6, 6, true);
               Graphics2.setClip(0, 0, screenWidth, screenHeight);
            }
         }
         else
         {
            cursorSprites[1].sprite.setPalette(1);
            int x = screenWidth >> 1;
            int y = 60;
            drawText(Graphics2.getString(282 + 56), 1, x, y, 3);

            cursorSprites[0].sprite.setPalette(0);
            drawScaledText(Graphics2.getString(286 + 56), 0, screenWidth >> 1, 81, 190, -1, 17, true);

            cursorSprites[0].sprite.setPalette(0);
            drawText(Graphics2.getString(288 + 56), 0, 9, 105, 20);
            sprites[1].drawFrame(Graphics2.graphics, 23, 9, 116);
            drawOptionList(22, 124);
         }
      }
      else
         paintMenu();
   }

   private static void resetState()
   {
      flagY = false;
      setInputEnabled(false);

      // Slots not set here stay 0.
      menuIndexMap = new int[20];
      menuIndexMap[0] = 0;
      menuIndexMap[1] = 21;
      menuIndexMap[2] = 32;
      menuIndexMap[3] = 23;
      menuIndexMap[4] = 24;
      menuIndexMap[5] = 25;
      menuIndexMap[16] = 0;
      menuIndexMap[18] = 25;
      menuIndexMap[19] = 26;

      // A pending music id is kept as lastTrack before it is cleared.
      if (lastSelected != -1)
         lastTrack = lastSelected;

      lastSelected = -1;
      delayMillis2 = 0L;

      MessageBox.show(Graphics2.getString(244 + 4), byteIndex);

      setScene(7);
   }

   private static void updateStatsScreen()
   {
      if (flagB)
      {
         selectedItem = 0;
         initMenu(new int[]
               {
                     -1,
                     2 + 2 * 128,
                     5 + 2 * 128,
                     84
               }, 0, false, false);
         formatTime(levelIds[difficulty4]);
         driverName = labels[levelNameIndex[difficulty4]] + " " + messageBuffer.toString();
      }

      int command;
      handleCommand(command = pollSimpleSelection());

      if (Graphics2.isKeyPressed(19))
         setScene(17);

      boolean refresh = false;

      handleInput(false, true);
   }

   private static void drawOptionList(int x, int y)
   {
      // Places above 4 show only three full rows, which leaves the fourth row for the player's own
      // row drawn below.
      int correction = playerPlace > 4 ? -1 : 0;
      int gfxYDelta = 12;

      Graphics2.graphics.setColor(14737632);
      Graphics2.graphics.drawLine(x, y, x + 150, y);

      for (int i = 1; i <= 4 + correction; ++i)
      {
         int lineOffset = y + i * gfxYDelta - 6 + 1;

         if (i == playerPlace)
         {
            cursorSprites[0].sprite.setPalette(1);
            drawText(labels2[i], 0, x + 7 + 1, lineOffset, 3);
            drawText(currentLabel, 0, 55, lineOffset, 6);
         }
         else
         {
            cursorSprites[0].sprite.setPalette(0);
            drawText(labels2[i], 0, x + 7 + 1, lineOffset, 3);
            cursorSprites[0].sprite.setPalette(0);
            // rankedIds is read from the end: place i is entry 20 - i.
            drawText(labels[rankedIds[20 - i]], 0, 55, lineOffset, 6);
         }

         int lapTimeId = lapTimes[rankedIds[20 - i]];

         drawText(labels2[lapTimeId], 0, x + 143, lineOffset, 3);

         Graphics2.graphics.setColor(14737632);
         Graphics2.graphics.drawLine(x, y + i * gfxYDelta, x + 150, y + i * gfxYDelta); // horizontal
         Graphics2.graphics.drawLine(x, y + i * gfxYDelta - gfxYDelta, x, y + i * gfxYDelta); // vertical
         Graphics2.graphics.drawLine(x + 15, y + i * gfxYDelta - gfxYDelta, x + 15, y + i * gfxYDelta);
      }

      // selected item at bottom
      if (playerPlace > 8)
      {
         Graphics2.graphics.setColor(14737632);
         Graphics2.graphics.drawLine(x, y + 48, x + 150, y + 48);
         Graphics2.graphics.drawLine(x + 15, y + 36, x + 15, y + 36 + 12);
         Graphics2.graphics.drawLine(x, y + 36, x, y + 36 + 12);

         int rowY = y + 48 - 6 + 1;
         cursorSprites[0].sprite.setPalette(1);
         drawText(labels2[playerPlace], 0, x + 7 + 1, rowY, 3);
         drawText(currentLabel, 0, 55, rowY, 6);

         int lapTimeId = lapTimes[rankedIds[20 - playerPlace]];
         drawText(labels2[lapTimeId], 0, x + 143, rowY, 3);
      }
   }

   private static void updateWheel()
   {
      // The steering angle adds the player's segment curve scaled by speed (>> 10 divides by 1024)
      // and subtracts twice angleOffset; player.segment must index inside blockedColumns.
      int angle = baseAngle + ((blockedColumns[player.segment] * player.speed) >> 10) - (angleOffset << 1);
      // The angle is reduced modulo 360 before scaling; Java's % keeps the sign, so a negative
      // angle gives a value in (-360, 0].
      steerAngle = Graphics2.toDegrees(angle) % 360 * degreeScale;

      // History samples are weighted 1 to 4, newest heaviest, so the sum is divided by 10
      // (1+2+3+4); with all samples at 2.0 in fixed point the average comes back as 2.
      int sum = 0;
      int columnHeight = Graphics2.toFixed(regionHeight);

      // weighted average of the last four history samples
      for (int i = 0; i < 4; ++i)
         sum += Graphics2.mulFixed(Graphics2.abs(historyBuf[(historyIndex + 4 - i) % columnCount]), columnHeight) * (i + 1);

      int average = Graphics2.fromFixed(sum / 10);
      // The wheel rises by the averaged history height below the base value from intBuffer[4],
      // shifted by originalBottom2.
      wheelBaseY = intBuffer[4] - regionHeight - average + originalBottom2;

      // A positive wobble value is stepped down by barCount until it is zero or negative, so it
      // ends in the range (-barCount, 0]; barCount must be positive or this loop never ends.
      if ((scratchBuffer = Graphics2.fromFixed(Graphics2.mulFixed(angle << 1, wobbleScale))) > 0)
      {
         while (scratchBuffer > 0)
            scratchBuffer -= barCount;
      }

      wheelY = wheelBaseY + angleBias;
   }
}
