import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    static int difficulty2;
    private static boolean refreshPending;
    private static int currentIndex;
    private static Image[] menuImages;
    static boolean bonusLevel;
    private static byte[] spriteData;
    private static byte[] dataBlock2;
    private static int gameState;
    private static int currentTrack;
    static int currentMenu;
    private static boolean flagB;
    private static int animFrame;
    static int frameDelta;
    private static int[] boxBounds;
    static boolean demoMode = false;
    static boolean soundOn2;
    private static int[] engineScores;
    private static int[] levelNameIndex;
    private static int[] damageLevels;
    private static int[] weightLevels;
    private static int[] powerLevels;
    private static int[] brakeLevels;
    private static int[] lapTimes;
    static int[] rankedIds;
    static int[] order;
    static int[] finished;
    private static int selectedIndex;
    private static int currentRaceSlot;
    static int difficulty4;
    static int playerPlace;
    private static boolean raceOver;
    private static int[] valueTable;
    static Sprite[] sprites;
    private static Sprite[] cursorSprites;
    static int pageIndex;
    private static boolean nitroUsed = false;
    private static boolean leadTaken = false;
    static int crashCount = 0;
    static int spinCount = 0;
    private static int collisions = 0;
    static int raceCount = 0;
    static int cursorMoves = 0;
    static int actionCount = 0;
    static int mediaCounter = 0;
    static int eventCount = 0;
    private static int boostCount = 0;
    private static int bestStreak = 0;
    private static int passedCount = 0;
    static Racer player;
    static Racer[] enemies;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int flagsB2;
    private static int achievementBits;
    private static int raceTime;
    private static short[] musicNotes;
    private static int noteIndex;
    private static int noteOffset;
    private static int pendingAction;
    private static int numNotes;
    private static int instrument;
    private static int focusedItem;

    private static void drawRaceResults() {
        // The clock is capped at 2000 so that it stays bounded while the screen stays open. The
        // award loop only needs enough time to reach the second award.
        if ((raceTime += frameDelta) > toSeconds(2000))
            raceTime = toSeconds(2000);

        try {
            renderRoad();
        } catch (Exception e) {
            new StringBuffer().append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(e);
        }

        // Screen Highlight
        fillBackground(0, 0, screenWidth, screenHeight);
        // Headline
        BaseScreen.loadLayout(13, 3);
        int x = BaseScreen.layoutX;
        int y = BaseScreen.layoutY;
        drawText(Engine.getString(338), 2, x, y, 3);

        // Awards, at most two, each shown after the previous one has settled
        int aY = 0;
        // The loop works on a copy, so subtracting each award's delay leaves the shared clock
        // intact.
        int tempTime = raceTime;

        for (int i = 0; i < 32; i++) {
            if (aY == 2) break;
            // Awards are shown one after another, each taking achievementDelay of the clock; once
            // the remaining time goes negative, later set bits have not had their turn yet and
            // nothing more is drawn.
            if (testBit(achievementBits, i) && tempTime < 0) break;

            if (testBit(achievementBits, i)) {
                // Medal scale shrinks down to full size while the delay runs
                int medalScore = 0;
                // The scale starts at 1 + 1/3 in fixed point when this award's turn begins and
                // reaches exactly 1 once the delay has passed. The text below is drawn only at
                // exactly 1, so the equality check must match this value.
                if (tempTime >= GameData.achievementDelay)
                    medalScore = (Engine.toFixed(1));
                else
                    medalScore = (Engine.toFixed(1) + Engine.fixedDiv(GameData.achievementDelay - tempTime, GameData.achievementDelay) / 3);
                BaseScreen.loadLayout(13, 2);

                int iconId = i;
                // Bits above 23 all share the icon of bit 23 and use the racer-name line instead
                // of a per-bit string.
                if (i > 23) iconId = 23;

                renderSpriteFrame(true, iconId + 7, medalScore, BaseScreen.layoutX, BaseScreen.layoutY + (aY) * 72, 0, 0);
                if (medalScore == (Engine.toFixed(1))) {
                    BaseScreen.loadLayout(13, 1);
                    cursorSprites[1].layout.setFrame(0);

                    if (i > (23)) {
                        // The index steps through nameIds in groups of 11 per track.
                        String racerName = Engine.getString(GameData.nameIds[currentTrack * 11]);

                        Object[] params = new Object[1];
                        params[0] = racerName;
                        String bragLine = formatString(792, params);

                        drawScaledText(bragLine, 1, BaseScreen.layoutX, BaseScreen.layoutY + (aY * 72) + BaseScreen.layoutHeight / 2, BaseScreen.layoutWidth, 2, 6, true);
                    } else {
                        drawScaledText(Engine.getString(669 + (i)), 1, BaseScreen.layoutX, BaseScreen.layoutY + (aY * 72) + BaseScreen.layoutHeight / 2, BaseScreen.layoutWidth, 2, 6, true);
                    }
                }

                tempTime -= GameData.achievementDelay;
                aY++;
            }
        }
        drawFooter(2);
    }

    private static void drawRaceIntro() {
        if (flagB) {
            raceTime = GameData.introDelay;
            sprites[7].setAnimation(0, 1);
            sprites[7].setPosition(40, 10);
        }
        try {
            renderRoad();
        } catch (Exception e) {
            new StringBuffer().append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(e);
        }

        // Screen Highlight
        fillBackground(0, 0, screenWidth, screenHeight);

        // Podium trophy
        if (player.level < 3) {
            sprites[7].update();
            if (sprites[7].isFinished()) {
                // While raceTime counts down to 0, the trophy scale shrinks from 2 to 1 in fixed
                // point.
                int rcrust = Engine.toFixed(1) + Engine.fixedDiv(raceTime, GameData.introDelay);
                // player.level 0, 1 and 2 pick frames 33, 32 and 31, so first place gets the
                // highest frame.
                renderSpriteFrame(true, 31 + (2 - player.level), rcrust, screenWidth / 2, 24, 0, 0);
            }
        }

        // Standings
        int vv = 50, dela = 19;
        Engine.drawImage(menuImages[0], 50, vv, 20);
        vv += dela;
        Engine.drawImage(menuImages[1], 50, vv, 20);
        vv += dela - 1;

        for (int i = 0; i < 7 && i < enemies.length; i++) {
            Engine.drawImage(menuImages[i + 2], 50, vv, 20);
            vv += dela - 1;

            // Rows are revealed up to the row for selectedIndex. A selectedIndex of 0 or 1 both
            // stop after the first racer row.
            if ((selectedIndex - 1 == i) || (i == 0 && selectedIndex == 0)) {
                break;
            }
        }

        drawFooter(2);

        if (sprites[7].isFinished()) {
            // The countdown starts only once the trophy animation has finished, and it is clamped
            // so it never goes below 0.
            if ((raceTime -= frameDelta) < 0) {
                raceTime = 0;

                return;
            }
        } else {
            sprites[7].play(1);
        }
    }

    private static void revertAchievements(int gameID) {
        if (!GameScreen.demoMode) {
            // Common
            if (player.level == 0) {
                // This is equivalent to bonusLevel || gameID > 17.
                if (bonusLevel || (!bonusLevel && gameID > 17)) {
                    achievementBits |= 1 << 2;
                    if (passedCount <= 5)
                        achievementBits |= 1 << 7;
                }

                int totalEngine = 0;
                // This assumes engineScores has at least 42 entries.
                for (int i = 0; i < 42; i++)
                    totalEngine += engineScores[i];

                if (totalEngine >= 5)
                    achievementBits |= 1 << 8;
                if ((crashCount + spinCount) >= 10)
                    achievementBits |= 1 << 4;
            }
            // Any
            if (player.level <= 2) {
                if ((crashCount + spinCount) <= 3)
                    achievementBits |= 1 << 5;
                if (collisions >= 2)
                    achievementBits |= 1 << 9;
            }
            if (leadTaken)
                if (player.level != 0)
                    achievementBits |= 1 << 14;
            if ((passedCount + boostCount) > 30)
                if (player.level <= 2)
                    achievementBits |= 1 << 6;
            if (bestStreak > 10)
                achievementBits |= 1 << 1;
            if (levelNameIndex[currentIndex] == player.id)
                achievementBits |= 1 << 13;
            if (nitroUsed)
                achievementBits |= 1 << 12;
            int countNames = 0;
            // Bit 0 is set only when all 11 entries of levelNameIndex match the player.
            for (int i = 0; i < 11; i++) {
                if (levelNameIndex[i] == player.id)
                    countNames++;
            }
            if (countNames == 11)
                achievementBits |= 1 << 0;
        }
        if (!bonusLevel) {
            // Some
            if (player.level == 0) {
                achievementBits |= 1 << 15;
                if (difficulty4 == 1)
                    achievementBits |= 1 << 3;
            } else if (player.level == 1)
                achievementBits |= 1 << 16;
            else if (player.level == 2)
                achievementBits |= 1 << 17;
            if (difficulty4 == 10 && player.level == 0) {
                achievementBits |= 1 << 19;
                if (difficulty2 == 2)
                    achievementBits |= 1 << 10;
            }
            int countDamage = 0, countWeight = 0, countPower = 0, countBrake = 0;
            // Only the first three slots are summed. countDamage must reach 4, while the other
            // counts need 3.
            for (int i = 0; i < 3; i++) {
                countDamage += damageLevels[i];
                countWeight += weightLevels[i];
                countPower += powerLevels[i];
                countBrake += brakeLevels[i];
            }
            if (countDamage == 4)
                achievementBits |= 1 << 18;
            if (countWeight == 3)
                achievementBits |= 1 << 20;
            if (countPower == 3)
                achievementBits |= 1 << 21;
            if (countBrake == 3)
                achievementBits |= 1 << 22;
        }
        // Keep only the awards not earned before and remember them
        int tmpAwards = achievementBits;
        // Keep only bits that are newly earned: XOR with the remembered set clears bits earned
        // before (and sets bits that are remembered but not earned now), then AND with the earlier
        // copy drops the latter. Example: earned 0b0110, remembered 0b0011 gives 0b0101 after XOR
        // and 0b0100 after AND.
        achievementBits ^= flagsB2;
        achievementBits &= tmpAwards;
        // Newly earned awards are added to the remembered set, so a later call will not report
        // them again.
        flagsB2 |= achievementBits;
    }

    private static void updateRanking() {
        // This assumes enemies has at least 20 entries. Only the first 8 score points; a racer
        // with no finish is given the last level.
        for (int i = 0; i < 20; i++) {
            Racer enemy = enemies[i];

            int ii = enemy.id;
            if (i < 8) {
                if (finished[ii] != 0)
                    lapTimes[ii] += GameData.points[enemy.level];
                else
                    enemy.level = enemies.length - 1;
            }

            order[i] = ii;
        }

        // sortedIndices is taken to order by ascending total, so the last index is 1st place. This
        // is why the place is 20 - i.
        rankedIds = Engine.sortedIndices(lapTimes);
        for (int i = 0; i < rankedIds.length; i++) {
            if (rankedIds[i] == player.id) {
                playerPlace = 20 - i;
                break;
            }
        }

        // The tenth race ends the series and credits the current slot. A finish in the top three
        // adds to the matching per-place counter.
        if (++difficulty4 == 10) {
            raceOver = true;
            damageLevels[currentRaceSlot]++;

            boolean win = true;

            if (playerPlace == 1) {
                weightLevels[currentRaceSlot]++;
            } else if (playerPlace == 2) {
                powerLevels[currentRaceSlot]++;
            } else if (playerPlace == 3) {
                brakeLevels[currentRaceSlot]++;
            } else {
                win = false;
            }

            // The dataBlock2[2] flag makes this transition happen only once.
            if (win && difficulty2 == 1 && dataBlock2[2] == 0) {
                dataBlock2[2] = 1;
                gameState = 2;
            }
        }
    }

    private static void startMusic() {
        try {
            if (soundOn2) {
                SoundPlayer.reset();
                SoundPlayer.play(13, 1, 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void playJingle() {
        if (soundOn2) {
            SoundPlayer.reset();
            SoundPlayer.play(14, 1, 7);
        }
    }

    private static void drawEntry(int title, int text, int line, int total, int payloadId, boolean blockDelim) {
        // Only the title is drawn, with no body text. Focus follows whether payloadId is the
        // focused item.
        drawLabelId(title, -1, line, total, focusedItem == payloadId, false);
    }

    private static void drawLabel(int bodyId, String label, int x, int y, boolean fade, boolean focus) {
        // A negative id draws an empty title.
        if (bodyId < 0) {
            drawTitled("", label, x, y, fade, focus);
            return;
        }

        String title = Engine.getString(bodyId);
        drawTitled(title, label, x, y, fade, focus);
    }

    private static void drawLabelId(int bodyId, int id, int x, int y, boolean fade, boolean focus) {
        String body = null;
        // A negative id means no body, so only the title is drawn.
        if (id >= 0) {
            body = Engine.getString(id);
        }
        drawLabel(bodyId, body, x, y, fade, focus);
    }

    private static void drawLabelWidth(int titleId, int bodyId, int x, int y, boolean fade, boolean fscale, int focus) {
        String body = null;
        if (bodyId >= 0) {
            body = Engine.getString(bodyId);
        }
        drawTitledAt(Engine.getString(titleId), body, x, y, fade, false, focus);
    }

    private static void drawTitled(String title, String body, int x, int y, boolean fade, boolean focus) {
        drawTitledAt(title, body, x, y, fade, focus, currentMenu == 42 ? 90 : 80);
    }

    private static void drawTitledAt(String title, String body, int x, int y, boolean fade, boolean focus, int off) {
        // Bodies of 10 or more characters are moved closer to the title when the wide offsets 105
        // or 130 are used.
        if (body != null && body.length() >= 10 && (off == 105 || off == 130))
            off = 80;

        if (fade) {
            cursorSprites[1].layout.setFrame(1);
            drawText(title, 1, x, y, 6);

            if (body != null) {
                // A focused value is hidden during every other blink phase. The arrows are drawn
                // anyway, so the value appears to flash between them.
                if (!focus || !isBlinkPhase(2000))
                    drawText(body, 1, x + off, y, 6);

                int acc = prepareText(body, 1);

                int tw = x + off;

                // The arrow animation advances every 4th frame and wraps around at the layout's
                // frame count.
                if (Engine.frameCount % 4 == 0) {
                    int cnt = sprites[1].layout.getFrameCount(0);
                    animFrame = ++animFrame % cnt;
                }

                // Arrows on both sides of the value
                sprites[1].layout.drawBox(boxBounds, 9, 0, 0, 0);
                // Centres the arrow box vertically on the text line.
                y = y - (boxBounds[3] - boxBounds[1] >> 1) + (TextRenderer.getHeight() >> 1) - 1;
                int dx = tw - 1 - boxBounds[2];

                sprites[1].layout.drawTile(Engine.graphics, 0, animFrame, dx, y, 0);

                dx = tw + 1 + acc + boxBounds[2];
                // An odd text width adds one pixel on the right to keep the arrows symmetric.
                int left = (acc % 2 == 0) ? 0 : 1;
                sprites[1].layout.drawTile(Engine.graphics, 0, animFrame, dx + left, y, 1);
            }
        } else {
            cursorSprites[0].layout.setFrame(0);
            drawText(title, 0, x, y, 6);

            if (body != null && (!focus || !isBlinkPhase(2000))) {

                cursorSprites[0].layout.setFrame(0);
                drawText(body, 0, x + off, y, 6);
            }
        }
    }

    private static void playSong(short data[]) {
        // A null or empty song sets pendingAction to -1 and keeps the previous note state.
        if (data == null || data.length == 0) {
            pendingAction = -1;
        } else {
            noteIndex = 0;
            noteOffset = pendingAction = 0;
            musicNotes = data;
            // Notes are stored as pairs, so the note count is half the array length. The first
            // value of each pair selects the sprite animation.
            numNotes = musicNotes.length / 2;

            // A first value of 2 selects layout 5; any other value selects layout 6.
            instrument = (musicNotes[0] == 2) ? 5 : 6;

            // Each layout is loaded with automatic layout switched off before it is applied.
            BaseScreen.loadLayout(instrument, 4);
            BaseScreen.autoLayout = false;
            BaseScreen.applyLayout(instrument, 4);

            BaseScreen.loadLayout(instrument, 2);
            BaseScreen.autoLayout = false;
            BaseScreen.applyLayout(instrument, 2);

            int noteId = musicNotes[noteOffset << 1];
            sprites[6].setAnimation(noteId + 8, -1);
        }
    }


}
