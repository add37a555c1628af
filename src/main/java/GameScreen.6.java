import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    static int carIndex;
    private static Image[] layerImages;
    static boolean is2Player;
    static int difficulty;
    private static byte[] IMAGE_BUF_0;
    private static byte[] IMAGE_BUF_1;
    private static int resourceSlot = -1;
    private static boolean isSplitScreen = false;
    private static boolean enabledFlag = true;
    static int spriteBase;
    private static boolean pendingFlag;
    private static boolean readyFlag;
    private static boolean activeFlag;
    private static boolean visibleFlag;
    private static boolean lockedFlag;
    static int frameDelta;
    static StringBuffer messageBuffer = new StringBuffer();
    private static int[][] shortGrid;
    private static int numBackgroundLayers;
    private static int[][] backgroundLayers;
    private static boolean dirtyFlag;
    private static int standingsIndentX;
    private static int standingsX;
    static boolean roundOver;
    static boolean demoMode = false;
    static int gameMode = 0;
    private static int is2PlayerRace = -1;
    static boolean resourcesLoaded;
    static String[] texts;
    static SpriteSet[] gameSprites;
    private static SpriteSet[] gameFonts;
    private static int[] backgroundIconsRGB;
    private static int[] currentPalette;
    private static Image backgroundImage;
    private static Image[] frameImages;
    private static short[] roadPattern;
    static int[] roadBuffer;
    static int[] farPolygonBuffer;
    static byte[] roadTextures;
    private static byte[] roadScanLineBuffer;
    static int[][] tileMap;
    private static int[][] spriteRows;
    static boolean autoPlay;
    private static byte[] commandBytes;
    private static short[][][] commands;
    private static int[] roadGradient;
    private static int[][] glyphMetrics;
    private static byte[] levelIndex;
    static int[] rewardValues;
    static int[][] checkpoints;
    private static short[][] polygonsFar;
    private static short[][] polygonsNear;
    private static int[] lineStartX;
    private static int[] lineEndX;
    private static byte[] lineFlags;
    private static byte[] segmentTypes;
    private static short[] segmentCurves;
    private static short[] segmentHeights;
    private static byte[] segmentObjects;
    private static byte[] objectTypes;
    static byte[] objectXs;
    static byte[] objectYs;
    static byte[] objectFlags;
    static Racer[][] racerGroups;
    private static int[] paletteRGB;
    private static short[] textureIndexes;
    private static short[] textureOffsets;
    private static int trackSpriteIndex;
    private static int effectSpriteIndex;
    private static int playerOverlayIndex;
    static Racer player;
    static Racer[] slots;
    static Racer[] RacerArray;
    static int lastRacerIndex;
    static int[] lapTimes = new int[10];
    static int width = 320;
    static int height = 240;
    private static String loadingMessage;
    private static boolean[] visitedFlags = null;
    private static boolean[] passedFlags = null;
    private static int counterMax;
    private static int counterValue;
    private static int counterStyle;
    private static int state = 1;
    private static int transitionTimer = 0;
    private static int shakeAmount;
    private static int pendingSpawns;
    private static int shakeStep;
    private static int shakeDir;
    private static int shakeSign;
    private static int shakeAmp;
    private static int energyRemaining;
    private static int bonusValue;
    private static int scoreDisplay;
    private static boolean hintShown = false;
    private static int bonusStartA = 0;
    private static int bonusStartB = 0;
    private static int clockOffset;
    private static boolean timerWarn;
    private static boolean timerBlink;
    private static boolean bonusBlink;
    private static int bonusThreshold;
    private static int scrollPos;
    private static int scrollSmooth;
    private static int scrollPeak;
    private static int scrollPeakTick;

    // Ends the race as won when the player reaches the given lap in a good enough position
    private static void checkWinCondition(int targetType, int maxPos, int targetMessage) {
        // Acts only while the race is running and the player is on the target lap; any other state
        // leaves everything as it is.
        if (state == 1 && player.lap == targetType) {
            if (player.position <= maxPos) {
                Log.debug("generic win");
                // Damage is cleared on a win, so the HUD damage gauge shows full after the race.
                player.damage = 0;
                state = 3;
                showMessageById(targetMessage, true);
                // The win screen lasts four seconds' worth of frames (frameRate << 2).
                transitionTimer = GameConfig.frameRate << 2;
            } else {
                state = 4;
            }
        }

    }

    private static void finishRound(int targetType, int maxPos, int targetMessage, int continueMessage) {
        checkWinCondition(targetType, maxPos, targetMessage);
        // The race also ends when maxPos + 1 entries are already pending while the player still
        // runs, meaning the player cannot place high enough any more.
        if (state == 4 || (countPendingEntries() >= maxPos + 1 && state == 1)) {
            showMessageById(continueMessage, true);
            finishRace();
        }

    }

    private static void initEnemies() {
        int count;
        if (demoMode) {
            // In demo mode is2PlayerRace + 1 racers are made; if it is still -1 the array is
            // empty.
            count = is2PlayerRace + 1;
        } else {
            count = 20;
            lastRacerIndex = 19;
        }
        RacerArray = new Racer[count];

        for (int i = 0; i < count; i++) {
            RacerArray[i] = new Racer();
        }
    }

    private static void initSlots() {
        slots = new Racer[20];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Racer();
            slots[i].index = i;
            Racer.initSlot(i);

        }

        // In a two-player race where carIndex is 1, slots 0 and 1 swap, so that player's car sits
        // in slot 0.
        if (is2Player && !demoMode && carIndex == 1) {
            Racer temp = slots[1];
            slots[1] = slots[0];
            slots[0] = temp;
        }
    }

    private static void releaseResources() {
        // Garbage is collected before and after, so freed buffers can be reclaimed around the
        // reload of the next level.
        Graphics2.collectGarbage();
        racerGroups = null;
        // layerImages is cleared here, so the null-guarded loop further down never runs.
        layerImages = null;
        backgroundIconsRGB = null;

        // unload() runs once here and again below when resources are loaded, the second time
        // followed by unloading resourceSlot.
        if (resourcesLoaded) {
            ResourceManager.unload();
        }
        tileMap = null;
        if (resourcesLoaded) {
            ResourceManager.unload();
            ResourceManager.unload(resourceSlot);
        }

        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i++) {
                layerImages[i] = null;
            }
            layerImages = null;
        }

        rewardValues = null;
        objectTypes = null;
        objectXs = null;
        objectYs = null;
        objectFlags = null;
        Font.cache = null;

        if (spriteRows != null) {
            for (int i = 0; i < spriteRows.length; i++) {
                spriteRows[i] = null;
            }
            spriteRows = null;
        }

        visitedFlags = null;
        passedFlags = null;
        currentPalette = null;
        backgroundImage = null;

        if (backgroundLayers != null) {
            for (int ix = 0; ix < numBackgroundLayers; ix++) {
                backgroundLayers[ix] = null;
                backgroundLayers[ix] = null;
            }
            backgroundLayers = null;
        }

        roadBuffer = null;
        farPolygonBuffer = null;
        roadTextures = null;
        roadScanLineBuffer = null;
        paletteRGB = null;
        textureIndexes = null;
        textureOffsets = null;
        // gameSprites itself must not be null here, or these lines throw.
        gameSprites[trackSpriteIndex] = null;
        gameSprites[effectSpriteIndex] = null;
        lineStartX = null;
        lineEndX = null;
        lineFlags = null;
        roadPattern = null;

        if (polygonsFar != null) {
            for (int ix = 0; ix < polygonsFar.length; ix++) {
                polygonsFar[ix] = null;
            }
            polygonsFar = null;
        }

        if (polygonsNear != null) {
            for (int ix = 0; ix < polygonsNear.length; ix++) {
                polygonsNear[ix] = null;
            }
            polygonsNear = null;
        }

        segmentTypes = null;
        segmentCurves = null;
        segmentHeights = null;
        segmentObjects = null;

        if (frameImages != null) {
            for (int ix = 0; ix < frameImages.length; ix++) {
                if (frameImages[ix] != null) {
                    for (int j = 0; j < frameImages.length; j++) {
                        frameImages[j] = null;
                    }
                }
                frameImages[ix] = null;
            }
            frameImages = null;
        }

        commandBytes = null;

        if (commands != null) {
            for (int ix = 0; ix < commands.length; ix++) {
                if (commands[ix] != null) {
                    for (int j = 0; j < commands[ix].length; j++) {
                        commands[ix][j] = null;
                    }
                    commands[ix] = null;
                }
            }
            commands = null;
        }

        checkpoints = null;

        if (player != null) {
            // The vehicle sprite sits at 24 plus vehicleType, so player must be released only
            // after this slot is cleared.
            gameSprites[24 + player.vehicleType] = null;
            gameSprites[playerOverlayIndex] = null;
        }

        Racer.sharedFrames = null;
        Racer.sharedData = null;

        if (RacerArray != null) {
            for (int ix = 0; ix < RacerArray.length; ix++) {
                if (RacerArray[ix] != null) {
                    RacerArray[ix].release();
                    RacerArray[ix] = null;
                }
            }
        }
        if (player != null) {
            player.release();
            player = null;
        }

        gameSprites[22] = null;
        roadGradient = null;
        levelIndex = null;
        glyphMetrics = null;
        Racer.sharedTable = null;
        loadingMessage = null;
        texts = null;
        // Demo mode and gameMode are reset so the next start picks its mode again; -1 means none
        // is set.
        demoMode = false;
        gameMode = -1;
        // Frees sprites 40 to 95, then the 27 sprites from spriteBase: 17 and then 10 more.
        for (int i = 0; i < 56; i++) {
            unloadSprite(i + 40);
        }

        for (int i = 0; i < 17; i++) {
            unloadSprite(spriteBase + i);
        }

        for (int i = 0; i < 10; i++) {
            unloadSprite(spriteBase + 17 + i);
        }

        Graphics2.collectGarbage();
    }

    // Starts a screen shake unless one is still running
    static void triggerShake(int amp, int duration, int dirX, int dirY, int sign) {
        // A new shake is ignored while the previous one's counter is still above zero.
        if (pendingSpawns <= 0) {
            shakeAmount = amp;
            shakeStep = 0;
            shakeDir = 1;
            shakeAmp = sign;
            shakeSign = 1;
            // The counter is twice duration, so it counts half-steps.
            pendingSpawns = duration << 1;
        }
    }

    /**
     * Draws the in-race HUD: lap time, lap counter, minimap, standings, gauges,
     * speed, gear, needle, timers, boost bar and counter.
     */
    private static void drawHud() {

        panCamera(0, 0);
        setRenderRegion(7, 23);
        if (hintShown) {
            drawingColour = 0xFFFF0000;
        } else {
            drawingColour = -1;
        }
        prepareRegion(7, 23);
        drawLayout(Graphics2.graphics, 7, 0, 0);

        int ms;
        // After the last lap the final lap's time stays shown, since lapTimes[lap] would point
        // past the finished laps.
        if (player.lap == difficulty && roundOver) {
            ms = lapTimes[player.lap - 1];
        } else {

            ms = lapTimes[player.lap];

        }

        formatTime(ms);


        setRenderRegion(7, 2);
        gameFonts[0].sprite.setPalette(1);
        int ox = xpos, oy = ypos - 12;
        drawText(Graphics2.getText(11), 0, ox, oy, 6);

        gameFonts[1].sprite.setPalette(0);

        drawText(messageBuffer.toString(), 1, xpos, ypos, 6);

        ms = player.lap + 1;
        // On the last lap the counter shows difficulty/difficulty instead of going one over.
        if (player.lap == difficulty) {
            ms = difficulty;
        }

        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(ms);
        messageBuffer.append('/');
        // A difficulty of -1 shows the lap total as a dash.
        if (difficulty == -1) {
            messageBuffer.append('-');
        } else {
            messageBuffer.append(difficulty);
        }
        setRenderRegion(7, 3);
        gameFonts[0].sprite.setPalette(1);
        ox = xpos;
        oy = ypos - 12;
        drawText(Graphics2.getText(12), 0, ox, oy, 6);

        gameFonts[1].sprite.setPalette(0);
        drawText(messageBuffer.toString(), 1, xpos, ypos, 6);

        setRenderRegion(7, 6);
        fillBackground(xpos, ypos, elementWidth, elementHeight);
        Graphics2.setColor(9605778);
        Graphics2.drawRect(xpos, ypos, elementWidth, elementHeight);

        int ox2 = Graphics2.getClipX();
        int cy = Graphics2.getClipY();
        int ow = Graphics2.getClipWidth();
        int cw = Graphics2.getClipHeight();

        setClipRegion(xpos, ypos, elementWidth, elementHeight);

        ox = xpos + 27;
        oy = ypos + 27;
        drawPath(ox, oy, Graphics2.trackOutline, player.segment, xpos,
                ypos, xpos + elementWidth, ypos + elementHeight, true, true);

        drawPath(ox, oy, Graphics2.trackInner, player.segment - 1, xpos,
                ypos, xpos + elementWidth, ypos + elementHeight, true, false);

        int i, ii;
        // Counts entries up to the first row with type 0; the grid must hold such a row or this
        // reads past its end.
        for (i = 0; shortGrid[i][0] != 0; i++) {
        }

        int _x = 0, _y = 0;
        for (ii = 0; ii < i; ii++) {
            switch (shortGrid[ii][0]) {
                case 1: {
                    int xx = shortGrid[ii][1];
                    int yy = shortGrid[ii][2];
                    Graphics2.setColor(0x1818b0);
                    Graphics2.drawLine(xx - 4, yy - 1, xx + 5, yy - 1);
                    Graphics2.drawLine(xx - 4, yy, xx + 5, yy);
                    break;
                }

                case 2: {
                    int xx = shortGrid[ii][1];
                    int yy = shortGrid[ii][2];
                    Graphics2.setColor(0x303030);
                    Graphics2.fillArc(xx - 2, yy - 2, 5, 5, 0, 360);
                    Graphics2.setColor(0x181818);
                    Graphics2.drawArc(xx - 2, yy - 2, 5, 5, 0, 360);
                    break;
                }

                // Type 3 marks the player, drawn after the loop so it lies above the other
                // markers; with no type 3 row it is drawn at 0,0.
                case 3:
                    _x = shortGrid[ii][1];
                    _y = shortGrid[ii][2];
                    break;
                default:
                    break;
            }
            // Each entry is cleared once drawn, so the grid has to be filled again every frame.
            shortGrid[ii][0] = 0;
            shortGrid[ii][1] = 0;
            shortGrid[ii][2] = 0;
        }

        Graphics2.setColor(0xb01818);
        Graphics2.fillTriangle(_x + 1, _y - 1, _x - 3, _y + 3, _x + 1, _y + 3);
        Graphics2.fillTriangle(_x + 1, _y - 1, _x + 1, _y + 3, _x + 5, _y + 3);

        // Restores the clip saved before the minimap.
        Graphics2.setClip(ox2, cy, ow, cw);

        // Shows at most the racers from two places ahead of the player through one behind, and at
        // least the top three.
        int from = Math.max(0, player.position - 2);
        i = Math.max(player.position + 1, 3);

        int len = Math.min(i, RacerArray.length);
        setRenderRegion(7, 4);
        int counterMsg = ypos;
        for (i = from; i < len; i++) {
            int posR = RacerArray[i].position + 1;
            int color = 18;
            if (i == player.position) {
                int pos = counterMsg + 5;
                gameSprites[31].draw(Graphics2.graphics, 5, width, pos);
                int yoff = standingsX;
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(posR);
                gameFonts[1].sprite.setPalette(1);
                drawText(messageBuffer.toString(), 1, yoff, pos, 10);
                yoff = standingsX + 5;
                gameFonts[1].sprite.setPalette(0);
                drawText(RacerArray[i].name, 1, yoff, pos, 6);
            } else {
                int xoff = standingsIndentX + 12;
                int yoff = counterMsg + 3;
                color = 15;
                gameSprites[31].draw(Graphics2.graphics, 4, width, yoff);
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(posR);
                gameFonts[0].sprite.setPalette(1);
                drawText(messageBuffer.toString(), 0, xoff, yoff, 10);
                xoff += 5;
                if (RacerArray[i].isHuman) {
                    gameFonts[0].sprite.setPalette(1);
                    drawText(Graphics2.getText(17), 0, xoff, yoff, 6);
                } else {
                    gameFonts[0].sprite.setPalette(0);
                    drawText(RacerArray[i].name, 0, xoff, yoff, 6);
                }

            }

            // The player's row is 18 pixels tall and the others 15.
            counterMsg += color;
        }

        setRenderRegion(7, 8);
        int _xpos = xpos;
        int _ypos = ypos;

        int _epos;
        // Damage is mapped to 0..4 in quarters of fixedOne; e.g. with none the result is 4, so it
        // blinks in palette 2.
        _epos = ((Graphics2.fixedOne - player.damage) << 2) / (Graphics2.fixedOne);

        if (_epos >= 3) {
            if (isBlinkPhase(600)) {
                gameSprites[19].sprite.setPalette(2);
                gameSprites[19].draw(Graphics2.graphics, 0, _xpos, _ypos);
            }
        } else {
            gameSprites[19].sprite.setPalette(_epos);
            gameSprites[19].draw(Graphics2.graphics, 0, _xpos, _ypos);
        }


        _xpos += 22;

        // Wear is mapped to 0..200 in stats[8]; dividing by 50 gives 0..4 in the same way as
        // damage.
        player.stats[8] = (((Graphics2.fixedOne - player.wear) * 50) << 2) / (Graphics2.fixedOne);

        _epos = player.stats[8] / 50;

        if (_epos > 2) {
            if (isBlinkPhase(600)) {
                gameSprites[19].sprite.setPalette(2);
                gameSprites[19].draw(Graphics2.graphics, 1, _xpos, _ypos);
            }
        } else {
            gameSprites[19].sprite.setPalette(_epos);
            gameSprites[19].draw(Graphics2.graphics, 1, _xpos, _ypos);
        }

        setRenderRegion(7, 13);
        ox = xpos;
        oy = ypos;
        if (hintShown) {
            gameFonts[1].sprite.setPalette(1);
        } else {
            gameFonts[1].sprite.setPalette(0);
        }
        drawText("" + scaleTime(player.speed), 1, ox, oy, 6);

        setRenderRegion(7, 17);
        ox = xpos;
        oy = ypos;

        gameFonts[0].sprite.setPalette(1);
        drawText(metricLabel(), 0, ox, oy, 3);

        setRenderRegion(7, 10);
        ox = xpos;
        oy = ypos;
        gameFonts[1].sprite.setPalette(0);

        drawText("" + Racer.gear, 1, ox, oy, 3);
        setClipRegion(0, 0, Graphics2.getWidth(), Graphics2.getHeight());

        setRenderRegion(7, 9);
        ox = xpos;
        oy = ypos;

        ox += Graphics2.fromFixed(Graphics2.cos(scrollPeak) * 33);
        oy += Graphics2.fromFixed(Graphics2.sin(scrollPeak) * 33);

        Graphics2.setColor(0xaa0000);
        Graphics2.drawLine(xpos, ypos, ox, oy);
        Graphics2.drawLine(xpos, ypos + 1, ox, oy);

        ox = xpos + Graphics2.fromFixed(Graphics2.cos(scrollPos) * 33);
        oy = ypos + Graphics2.fromFixed(Graphics2.sin(scrollPos) * 33);
        Graphics2.setColor(0xaaaaaa);
        Graphics2.drawLine(xpos, ypos + 2, ox, oy);
        Graphics2.drawLine(xpos + 2, ypos, ox, oy);

        Graphics2.setColor(0xffffff);
        Graphics2.drawLine(xpos, ypos, ox, oy);
        Graphics2.drawLine(xpos, ypos + 1, ox, oy);
        Graphics2.drawLine(xpos + 1, ypos, ox, oy);
        Graphics2.drawLine(xpos + 1, ypos + 1, ox, oy);

        if (demoMode && energyRemaining >= 0) {
            i = 0;
            clockOffset = i;
            int j = 0;
            if (timerWarn) {
                j = 3;
            }
            drawTimeDisplay(Layout.timerX, 100, j);
            if (bonusValue > 0) {
                if (!bonusBlink || !isBlinkPhase(bonusThreshold)) {
                    // The bonus is drawn through drawTimeDisplay by swapping it into
                    // energyRemaining for one call and then putting the old value back.
                    ii = energyRemaining;
                    energyRemaining = bonusValue;
                    clockOffset = 12;
                    drawTimeDisplay(Layout.bonusTimerX, 80, 2);
                    energyRemaining = ii;
                }
            }
        }

        if (gameMode == 12) {
            drawScoreText();
        }

        if (player.vehicleType == 0 && !autoPlay) {
            ii = gameSprites[21].sprite.getFrameHeight(1);
            int qrow = gameSprites[21].sprite.getFrameWidth(1);
            setRenderRegion(7, 12);
            gameSprites[21].sprite.setPalette(0);
            gameSprites[21].draw(Graphics2.graphics, 1, xpos, ypos);
            int j = 0;
            // Palette 3 while charging below the full level, and the level where charging began is
            // stored for the overlay.
            if ((Racer.boostCharging > 0) && (Racer.boostLevel != GameConfig.maxBoost) && (Racer.boostActive <= 0)) {
                j = 3;
                if (bonusStartA == 0) bonusStartA = Racer.boostLevel;
            } else {
                bonusStartA = 0;
            }
            if (Racer.boostActive > 0) {
                if (bonusStartB == 0) bonusStartB = Racer.boostLevel;
                j = 1;
            } else {
                bonusStartB = 0;
            }

            hintShown = false;
            if (Racer.boostLevel == GameConfig.maxBoost && isBlinkPhase(600)) hintShown = true;

            if (Racer.boostActive <= 0) {
                if (Racer.boostLevel == GameConfig.maxBoost) {
                    if (isBlinkPhase(400)) j = 2;
                } else if (Racer.boostLevel >= (GameConfig.maxBoost * 2) / 3) {
                    if (isBlinkPhase(600)) j = 2;
                } else if (Racer.boostLevel >= GameConfig.maxBoost / 3) {
                    if (isBlinkPhase(1000)) j = 2;
                }
            }

            setRenderRegion(7, 12);

            // The bar is clipped to its fill share; e.g. with boostLevel at half of maxBoost, half
            // of the frame width shows.
            Graphics2.setClip(xpos, ypos, (qrow * Racer.boostLevel) / GameConfig.maxBoost, ii);
            gameSprites[21].sprite.setPalette(j);
            gameSprites[21].draw(Graphics2.graphics, 0, xpos, ypos);
            if (Racer.boostActive > 0) {
                // While boost is active, the part above one third of maxBoost from the starting
                // level is drawn again in palette 0.
                Graphics2.setClip(xpos, ypos, (qrow * (bonusStartB - GameConfig.maxBoost / 3)) / GameConfig.maxBoost, ii);
                gameSprites[21].sprite.setPalette(0);
                gameSprites[21].draw(Graphics2.graphics, 0, xpos, ypos);
            }
            if ((Racer.boostCharging > 0) && (bonusStartA != GameConfig.maxBoost)) {
                Graphics2.setClip(xpos, ypos, (qrow * bonusStartA) / GameConfig.maxBoost, ii);
                gameSprites[21].sprite.setPalette(0);
                gameSprites[21].draw(Graphics2.graphics, 0, xpos, ypos);
            }
            Graphics2.setClip(0, 0, width, height);
        }

        if (counterStyle != -1) {
            int qrow = gameSprites[4].sprite.getFrameWidth(1);
            ii = gameSprites[4].sprite.getFrameHeight(0);
            if (autoPlay) {
                setRenderRegion(7, 21);
            } else {
                setRenderRegion(7, 19);
            }
            gameSprites[4].draw(Graphics2.graphics, 2 + counterStyle, xpos, ypos);
            if (autoPlay) {
                setRenderRegion(7, 22);
            } else {
                setRenderRegion(7, 20);
            }
            gameSprites[4].draw(Graphics2.graphics, 0, xpos, ypos);
            // counterMax must not be 0 whenever counterStyle is set, since it divides here.
            Graphics2.setClip(xpos, ypos, (qrow * counterValue) / counterMax, ii);
            gameSprites[4].draw(Graphics2.graphics, 1, xpos, ypos);
            Graphics2.setClip(0, 0, width, height);
            gameFonts[1].sprite.setPalette(0);
            // Style 4 shows only the count; the other styles show count/max.
            if (counterStyle == 4) {
                drawText("" + counterValue, 1, xpos + 1, ypos, 20);
            } else {
                drawText(counterValue + "/" + counterMax, 1, xpos + 1, ypos, 20);
            }

        }

    }

    // Draws the score right-aligned at the screen centre, consuming scoreDisplay digit by digit
    private static void drawScoreText() {
        int n2 = width / 2;
        int n4 = 0;
        if (scoreDisplay < 0) {
            n4 = 3;
        }

        // The sign is kept only as palette 3; the digits are drawn from the magnitude, and
        // scoreDisplay ends at 0 after drawing.
        scoreDisplay = Graphics2.abs(scoreDisplay);
        gameSprites[32].sprite.setPalette(n4);

        int endX;
        // Zero gets one explicit digit, because the loop below would draw nothing for it.
        if (scoreDisplay != 0) {
            int firstEnd = n2;
            int n3 = 1;
            // Loops while any digit remains, so digits are drawn right to left from the centre;
            // e.g. 305 draws 5, 0, then 3, each one further left.
            while (scoreDisplay / 10 != 0 || scoreDisplay % 10 != 0) {
                int totalWidth = drawDigit(gameSprites[32], 0, scoreDisplay % 10, n2, 100);
                // Only the first (rightmost) digit's width moves the end marker, so the trailing
                // frame 24 sits just right of the units digit.
                if (n3 != 0) {
                    firstEnd += totalWidth;
                    n3 = 0;
                }
                n2 -= totalWidth;
                scoreDisplay /= 10;
            }
            endX = firstEnd;
        } else {
            endX = n2 + drawDigit(gameSprites[32], 0, 0, n2, 100);
        }

        gameSprites[32].draw(Graphics2.graphics, 24, endX, 100);
    }

    // Draws energyRemaining (fixed point seconds) as minutes, seconds and hundredths
    private static void drawTimeDisplay(int n, int n2, int n3) {
        int n4 = n;
        int n5 = clockOffset;
        // The upper bits are whole seconds; e.g. a value of 125 whole seconds shows 2 minutes and
        // 5 seconds.
        int n6 = energyRemaining >> 12;
        n6 /= 60;
        int n7 = energyRemaining >> 12;
        n7 %= 60;
        // Because - binds tighter than &, this masks with fixedOne - 1, keeping only the fraction
        // bits; it is then scaled to thousandths, so half a second gives 500.
        int n8 = energyRemaining & Graphics2.fixedOne - 1;
        n8 = n8 * 1000 / Graphics2.fixedOne;
        // A negative time fails these checks, so nothing is drawn and both flags stay set.
        if (n8 >= 0 && n7 >= 0 && n6 >= 0) {
            // In the last ten seconds with blinking on, some frames are skipped, so the display
            // flickers faster as the seconds fall.
            if (timerBlink && n7 <= 10 && n7 != 0 && (n8 / 10 + 1) % (n7 + 1) == 0) {
                return;
            }
            gameSprites[32].sprite.setPalette(n3);

            n4 += drawNumber(gameSprites[32], n5, n6, n4, n2, 0);
            gameSprites[32].sprite.drawFrame(Graphics2.graphics, n5 + 10, n4, n2, 0);

            n4 += gameSprites[32].sprite.getFrameWidth(n5 + 10);

            n4 += drawNumber(gameSprites[32], n5, n7, n4, n2, 0);
            gameSprites[32].sprite.drawFrame(Graphics2.graphics, n5 + 11, n4, n2, 0);

            n4 += gameSprites[32].sprite.getFrameWidth(n5 + 11);

            // Thousandths are split so that the tens place and the last digit are drawn
            // separately, e.g. 537 draws 53 then 7.
            n4 += drawNumber(gameSprites[32], n5, n8 / 10, n4, n2, 0);


            drawDigit(gameSprites[32], n5, n8 % 10, n4, n2);

            // The warn and blink flags last for one drawn frame only and must be set again each
            // frame to stay on.
            timerWarn = false;
            timerBlink = false;
        }
    }

    // Moves the needle angle from the player's speed within the current gear and keeps a peak marker
    private static void updateScroll() {
        scrollPos = Layout.needleMin;
        int gear = Racer.gear;
        if (gear < 1) gear = 1;
        // The range runs from the previous gear's top speed to this gear's; gear is clamped to at
        // least 1 so the index is never negative.
        int n = player.gearSpeeds[gear - 1];
        int m2;
        // In the top gear there is no next entry, so maxSpeed closes the range.
        if (gear > player.gearSpeeds.length - 1) {
            m2 = player.maxSpeed;
        } else {
            m2 = player.gearSpeeds[gear];
        }

        // From gear 2 up, the lower bound drops halfway back toward the gear below, so the needle
        // does not start at zero right after a shift.
        if (gear > 1) n -= (n - player.gearSpeeds[gear - 2]) / 2;

        // If m2 equals n this divides by zero; the gearSpeeds entries must be strictly increasing
        // and below maxSpeed.
        int i1 = (player.speed - n) * (Layout.needleMax - Layout.needleMin) / (m2 - n);

        // A speed below the range lower bound is mirrored rather than pinned to the minimum, then
        // clamped to the sweep.
        if (i1 < 0) i1 = -i1;
        if (i1 > Layout.needleMax - Layout.needleMin) i1 = Layout.needleMax - Layout.needleMin;
        scrollPos += i1;

        // Eases toward the target by at most frameDelta * 5 per frame and writes the eased value
        // back, so the needle lags sharp changes.
        scrollSmooth = scrollPos = approach(scrollSmooth, scrollPos, frameDelta * 5);

        // The peak marker follows the needle upward at once, then holds for peakHoldTime before
        // falling 50 per frame.
        if (scrollPos >= scrollPeak) {
            scrollPeak = scrollPos;
            scrollPeakTick = Layout.peakHoldTime;
        }

        scrollPeakTick -= frameDelta;
        if (scrollPeakTick <= 0) scrollPeak -= 50;
    }
}
