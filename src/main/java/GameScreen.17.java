import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    static int difficulty2;
    private static int currentIndex;
    private static boolean canMove = true;
    private static byte[][] pageBytes;
    private static byte[][] pageBytesAlt;
    private static int[][][] cachedFrames;
    private static int[][][] cachedAltFrames;
    private static byte[] decodeBuffer;
    private static boolean[] useAltPalette;
    private static boolean[] loaded2;
    private static int[] counters = {0, 0, 0, 0, 0, 0, 0};
    static boolean bonusLevel;
    private static byte[] spriteData;
    private static byte[] dataBlock2;
    static boolean paused = false;
    private static int lastSelected = -1;
    private static boolean drawBonusBar = false;
    private static boolean flagX = true;
    private static boolean flagY;
    static int score;
    private static boolean flagD;
    private static int hudX;
    private static int hudY;
    static boolean gameOver2;
    static boolean demoMode = false;
    static int gameMode = 0;
    static boolean soundOn2;
    private static int selectedIndex;
    static int difficulty4;
    private static int[] baseArray;
    static Sprite[] sprites;
    private static Sprite[] altSpriteFrames;
    private static int[] scratchBuffer;
    static short[][] shortTables;
    static int pageIndex;
    static int cameraY2;
    static int angleOffset;
    static int fadeStep;
    private static int scrollCount;
    private static int phaseIndex;
    private static int historyIndex;
    static int scrollRemainder;
    private static int curCurve;
    private static int lastTrackIndex;
    static int baseAngle;
    static int bgScrollY;
    static int baseSpeed;
    static int patternCount;
    private static byte rowSpan;
    static int columnCount;
    static int[] blockedColumns;
    static int[][] levelGrid;
    private static int[][] waypoints;
    private static int curveIndex;
    private static int curveDelta;
    private static int accumX;
    private static int curveStep;
    private static int accumY;
    static boolean autoPlay;
    static boolean dying;
    static boolean touchPrevious;
    private static boolean finishTriggered;
    private static int angleScaled;
    private static int idleTicks;
    static Racer player;
    static Racer[] enemies;
    private static int transitionA;
    private static int transitionB;
    private static int transitionC;
    private static boolean soundOn;
    private static int offsetY;
    private static int playerIndex;
    private static int tileSeed;
    private static int scrollTotal;
    private static int scrollPixels;
    private static int[][] faceTable;
    static int laneOffset;
    static int[] levelScores = new int[10];
    static int elapsedTime = 50000;
    static int screenHeight = 240;
    static int clipBottomMax;
    static int fontId = GameConfig.startSpeed;
    private static int animTimer;
    static int cursorX;
    static int bonus;
    private static int nextSpawnX;
    static int animTick;
    private static int fxA;
    private static int fxB;
    private static int fxC;
    private static boolean loaded;
    private static short[][] stageTable = {{1, 423}, {4, 440}, {4, 457}, {4, 470}, {4, 479}, {4, 492}, {4, 485}, {1, 501},
            {4, 515}, {1, 524}, {4, 532}, {4, 551}, {4, 540}, {4, 558}, {4, 572}, {4, 567}};
    private static int flagsB2;
    private static int achievementBits;
    private static int flagC;
    private static int phase = 1;
    private static int pendingSpawns;
    private static int frameSkip = 0;
    private static int bonusValue;
    private static boolean hintShown = false;
    private static int arenaHeight = 204;
    private static boolean menuOpen;
    public static boolean continueMode;
    private static boolean hasSelection;
    private static boolean victoryFlag;
    private static int deathCount;
    private static boolean exitRequested;
    private static boolean gameOver;
    private static int fallbackLevel;
    private static int[][] movers;
    private static int[] slotTimers;
    private static int[] hitLimits;
    private static int[] slotIds;

    private static void resetLevel() {
        Graphics2.beginLoad("/7");
        loadLayer(61, true);
        Graphics2.endLoad();
        elapsedTime = 50000;
        exitRequested = false;
        fxB = 0;
        gameOver = false;
        paused = false;
        victoryFlag = false;
        deathCount = 0;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        flagsB2 = clearBit(flagsB2, 24);
        achievementBits = 0;
        bonusValue = -1;
        hintShown = false;
        menuOpen = false;
        resetBase();
        player.speed = 0;
        Racer.crashCount = 0;
        if (!sprites[20].isLoaded()) {
            sprites[20].load();
        }
        clipBottomMax = screenHeight;
        if (autoPlay) {
            endLevel();
        }
        for (int i = 0; i < 10; i++) {
            levelScores[i] = 0;
        }
        score = 0;
        pageIndex = 200;
        gameOver2 = false;
        cursorX = 0;
        animTimer = 0;
        Racer.boostCount = 0;
        dying = false;
        touchPrevious = false;
        finishTriggered = false;
        Racer.resetAll();
        player.position = 0;
        player.active = true;
        Racer.lap = 1;
        Racer.rank = 0;
        Racer.penalty = 0;
        phaseIndex = 0;
        lastTrackIndex = historyIndex;
        baseAngle = 0;
        bgScrollY = 0;
        transitionA = 0;
        transitionB = 0;
        transitionC = 0;
        if (demoMode) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        playerIndex = 0;
        tileSeed = Graphics2.mulFixed(Graphics2.toFixed(75), GameConfig.spacingScale);
        offsetY = -35;
        cameraY2 = arenaHeight;
        scrollCount = 0;
        curCurve = player.curve;
        baseSpeed = fontId;
        fadeStep = 0;
        angleOffset = 0;
        int halfSpan;
        if ((enemies.length & 1) == 0) {
            halfSpan = Graphics2.divFixed(Graphics2.toFixed(enemies.length >> 1), 1024);
        } else {
            halfSpan = Graphics2.divFixed(Graphics2.toFixed(enemies.length >> 1) + Graphics2.fixedHalf, 1024);
        }
        scrollPixels = Graphics2.mulFixed(halfSpan, -GameConfig.laneSpacing);
        scrollTotal = -1023;
        scrollRemainder = -1023 % 1024;
        historyIndex = scrollTotal / 1024;
        if (scrollRemainder < 0) {
            scrollRemainder += 1024;
        }
        if (historyIndex < 0) {
            historyIndex += columnCount;
        }
        idleTicks = 0;
        angleScaled = 0;
        faceTable = new int[22][5];
        int column = columnCount - 1;
        for (int face = 0; face < 22; face++) {
            faceTable[face][0] = column;
            faceTable[face][3] = 250;
            faceTable[face][4] = 100;
            faceTable[face][4] = 15;
            if ((face & 1) == 0) {
                faceTable[face][1] = -(patternCount >> 2) - (faceTable[face][3] >> 1);
                faceTable[face][2] = 0;
            } else {
                faceTable[face][1] = (patternCount >> 2) - (faceTable[face][3] >> 1);
                faceTable[face][2] = 512;
            }
            if ((face & 1) == 1) {
                column--;
            }
        }
        initSparkles();
        for (int i = 0; i < 60; i++) {
            spawnParticle(i);
        }
        Racer.placeAll();
        pendingSpawns = 0;
        panCamera(0, 0);
        laneOffset = 0;
        flagD = false;
        prepareText(Graphics2.getText(11), 0);
        prepareText(Graphics2.getText(12), 0);
        hudX = 238;
        hudY = 244;
        curveIndex = 0;
        curveDelta = waypointStepX(0, (curveIndex + 1) % columnCount);
        accumX = 0;
        curveStep = waypointStepY(curveIndex, (curveIndex + 1) % columnCount);
        accumY = 0;

        // Lane x position per column, interpolated between consecutive waypoints
        int wp = 0;
        int count = waypoints.length;
        int laneWidth = (patternCount << 1) / rowSpan;
        int col = 0;
        levelGrid = new int[columnCount][];
        while (wp < count) {
            int startX = -patternCount + (laneWidth >> 1) + laneWidth * waypoints[wp][1];
            int next = wp + 1;
            for (; next < count && waypoints[wp][1] == waypoints[next][1]; wp = next, next++) {
                for (; col <= waypoints[next][0]; col++) {
                    levelGrid[col] = new int[2];
                    levelGrid[col][0] = startX;
                    levelGrid[col][1] = Integer.MAX_VALUE;
                }
            }
            if (next < count) {
                int endX = -patternCount + (laneWidth >> 1) + laneWidth * waypoints[next][1];
                int step = Graphics2.fromFixed(Graphics2.toFixed(endX - startX) / (waypoints[next][0] - waypoints[wp][0]));
                int x = startX + step;
                while (col <= waypoints[next][0]) {
                    levelGrid[col] = new int[2];
                    levelGrid[col][0] = x;
                    levelGrid[col][1] = Integer.MAX_VALUE;
                    col++;
                    x += step;
                }
                wp = next;
                continue;
            }
            int step;
            int x;
            if (waypoints[wp][1] != waypoints[0][1]) {
                int endX = -patternCount + (laneWidth >> 1) + laneWidth * waypoints[0][1];
                step = Graphics2.fromFixed(Graphics2.toFixed(endX - startX) / (waypoints[0][0] - waypoints[wp][0]));
                x = startX + step;
            } else {
                x = startX;
                step = 0;
            }
            while (col < columnCount) {
                levelGrid[col] = new int[2];
                levelGrid[col][0] = x;
                levelGrid[col][1] = Integer.MAX_VALUE;
                col++;
                x += step;
            }
            wp = next;
        }

        // Mark the columns just before each run of blocked columns
        for (int c = 0; c < columnCount; c++) {
            if (blockedColumns[c] != 0) {
                int back = 2;
                while (back > 0) {
                    back--;
                    levelGrid[c - 5 - back][1] = GameConfig.blockedMarker;
                }
                while (blockedColumns[c++] != 0) {}
                c--;
            }
        }
        animTimer = 0;
        bonus = 0;
        cursorX = 0;
        nextSpawnX = GameConfig.spawnStartX;
        fxC = 0;
        fxA = 0;
        animTick = 0;
        for (int i = 0; i < movers.length; i++) {
            movers[i][0] = 0;
            movers[i][8] = 0;
        }
        selectedIndex = 0;
        continueMode = false;
        achievementBits = 0;
        frameSkip = 0;
        if (demoMode) {
            phase = 1;
            gameOver = false;
            initStage();
            loaded = false;
            if (hasSelection && gameMode != 16) {
                playSong(stageTable[gameMode]);
            } else {
                playSong(levelStages[gameMode]);
            }
            setScene(38);
        } else {
            flagC = -1;
            canMove = true;
            if (bonusLevel) {
                playSong(new short[]{1, (short) (641 + currentIndex)});
            } else if (difficulty4 == 0) {
                playSong(new short[]{0, (short) (758 + difficulty2), 0, (short) (756 + Graphics2.randomInt(0, 2))});
            } else {
                playSong(new short[]{0, (short) fallbackLevel});
            }
            setScene(38);
        }
        if (lastSelected == 0 || lastSelected == -1) {
            lastSelected = GameConfig.levelTable[currentIndex * 11 + 5];
        }
        drawBonusBar = true;
        try {
            FileStore.load("/6", lastSelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawSpriteFrame(int slot, int spriteIndex, int frame, int paletteMask, boolean alt, boolean unused) {
        loadSprite(slot, spriteIndex, frame, paletteMask, alt, null);
    }

    private static void loadSprite(int slot, int spriteIndex, int frame, int paletteMask, boolean alt, byte[] alphaData) {
        Sprite sprite;
        if (alt) {
            sprite = altSpriteFrames[spriteIndex];
        } else {
            sprite = sprites[spriteIndex];
        }
        loaded2[slot] = sprite.sheet.hasAlpha || alphaData != null;
        int[] bounds = new int[4];
        sprite.sheet.getFrameBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int[] pixels = new int[width * height];
        byte[] alpha = null;
        if (alphaData != null) {
            alpha = new byte[width * height];
        }
        byte[] moduleData = null;
        for (int module = 0; module < sprite.sheet.moduleCount(frame); module++) {
            int moduleId = sprite.sheet.moduleId(frame, module);
            int x = sprite.sheet.moduleX(frame, module) - left;
            int y = sprite.sheet.moduleY(frame, module) - top;
            int flags = sprite.sheet.moduleFlags(frame, module);
            int moduleWidth = sprite.sheet.moduleWidth(frame, module);
            int moduleHeight = sprite.sheet.moduleHeight(frame, module);
            boolean flipX = (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;
            if (sprite.sheet.moduleImages != null) {
                moduleData = sprite.getModuleData(moduleId);
            }
            int src = 0;
            int row;
            int rowEnd;
            int rowStep;
            if (flipY) {
                row = moduleHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            } else {
                row = 0;
                rowEnd = moduleHeight;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep) {
                int dst = (y + row) * width + x;
                if (!flipX) {
                    int remaining = moduleWidth;
                    while (remaining-- > 0) {
                        if ((moduleData[src] & 0xff00ff) != 0) {
                            pixels[dst] = moduleData[src];
                        }
                        if (alphaData != null && alphaData[src] != 0) {
                            int sum = (alpha[dst] & 0xff) + (alphaData[src] & 0xff);
                            if (sum > 255) {
                                alpha[dst] = -1;
                            } else {
                                alpha[dst] = (byte) sum;
                            }
                        }
                        src++;
                        dst++;
                    }
                } else {
                    src += moduleWidth - 1;
                    for (int k = 0; k < moduleWidth; k++) {
                        if ((moduleData[src - k] & 0xff00ff) != 0) {
                            pixels[dst] = moduleData[src - k];
                        }
                        if (alphaData != null && alphaData[src - k] != 0) {
                            int sum = (alpha[dst] & 0xff) + (alphaData[src - k] & 0xff);
                            if (sum > 255) {
                                alpha[dst] = -1;
                            } else {
                                alpha[dst] = (byte) sum;
                            }
                        }
                        dst++;
                    }
                    src++;
                }
            }
        }
        if (alphaData != null) {
            pageBytesAlt[slot] = new byte[alpha.length];
        }
        pageBytes[slot] = new byte[pixels.length];
        for (int k = 0; k < pixels.length; k++) {
            pageBytes[slot][k] = (byte) pixels[k];
            if (alphaData != null) {
                pageBytesAlt[slot][k] = alpha[k];
            }
        }
        // Cache a copy of every palette selected in the bit mask
        for (int pal = 0; pal < 10; pal++) {
            int bit = 1 << pal;
            if ((paletteMask & bit) != 0) {
                Sprite owner;
                if (alt) {
                    owner = altSpriteFrames[spriteIndex];
                } else {
                    owner = sprites[spriteIndex];
                }
                if (owner.sheet.paletteCount > pal) {
                    decodeBuffer[slot] = (byte) spriteIndex;
                    useAltPalette[slot] = alt;
                    if (!alt && cachedFrames[spriteIndex] == null || alt && cachedAltFrames[spriteIndex] == null) {
                        if (alt) {
                            cachedAltFrames[spriteIndex] = new int[owner.sheet.paletteCount][];
                        } else {
                            cachedFrames[spriteIndex] = new int[owner.sheet.paletteCount][];
                        }
                    }
                    if (!alt && cachedFrames[spriteIndex][pal] == null || alt && cachedAltFrames[spriteIndex][pal] == null) {
                        if (alt) {
                            cachedAltFrames[spriteIndex][pal] = new int[owner.sheet.palettes[pal].length];
                            System.arraycopy(owner.sheet.palettes[pal], 0, cachedAltFrames[spriteIndex][pal], 0, owner.sheet.palettes[pal].length);
                        } else {
                            cachedFrames[spriteIndex][pal] = new int[owner.sheet.palettes[pal].length];
                            System.arraycopy(owner.sheet.palettes[pal], 0, cachedFrames[spriteIndex][pal], 0, owner.sheet.palettes[pal].length);
                        }
                    }
                }
            }
        }
        shortTables[slot] = new short[4];
        shortTables[slot][0] = (short) width;
        shortTables[slot][1] = (short) height;
        shortTables[slot][2] = (short) left;
        shortTables[slot][3] = (short) top;
    }

    private static void unloadSprite(int slot) {
        shortTables[slot] = null;
        pageBytes[slot] = null;
        pageBytesAlt[slot] = null;
        if (useAltPalette[slot]) {
            cachedAltFrames[decodeBuffer[slot]] = null;
        } else {
            cachedFrames[decodeBuffer[slot]] = null;
        }
    }

    static final int[] renderSpriteFrame(boolean enabled, int slot, int scale, int x, int y, int flags, int paletteIndex) {
        int screenW = Graphics2.getWidth();
        int screenH = Graphics2.getHeight();
        int[] palette;
        if (useAltPalette[slot]) {
            palette = cachedAltFrames[decodeBuffer[slot]][paletteIndex];
        } else {
            palette = cachedFrames[decodeBuffer[slot]][paletteIndex];
        }
        byte[] indices = pageBytes[slot];
        byte[] alpha = pageBytesAlt[slot];
        short srcW = shortTables[slot][0];
        short srcH = shortTables[slot][1];
        short srcOffX = shortTables[slot][2];
        short srcOffY = shortTables[slot][3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        int dstW = Graphics2.fromFixed(srcW * scale);
        int dstH = Graphics2.fromFixed(srcH * scale);
        if (dstW == 0) {
            return null;
        }
        if (dstH == 0) {
            return null;
        }
        int dstOffX = Graphics2.fromFixed(srcOffX * scale);
        int dstOffY = Graphics2.fromFixed(srcOffY * scale);
        int startCol;
        int colStep;
        int drawX;
        if ((flags & 1) == 0) {
            int edge = x + dstOffX;
            if (edge + dstW > screenW) {
                clipRight = edge + dstW - screenW;
            }
            if (edge < 0) {
                clipLeft = -edge;
                x = -dstOffX;
            }
            startCol = 0;
            colStep = 1;
            drawX = x + dstOffX;
        } else {
            int edge = x - dstOffX;
            if (edge > screenW) {
                clipLeft = edge - screenW;
            }
            if (edge - dstW < 0) {
                clipRight = -(edge - dstW);
                x += clipRight;
            }
            startCol = dstW - 1 - clipLeft - clipRight;
            colStep = -1;
            drawX = x - (dstOffX + dstW);
        }
        int startRow;
        int rowStep;
        int drawY;
        if ((flags & 2) == 0) {
            int edge = y + dstOffY;
            if (edge + dstH > screenH) {
                clipBottom = edge + dstH - screenH;
            }
            if (edge < 0) {
                clipTop = -edge;
                y = -dstOffY;
            }
            startRow = 0;
            rowStep = 1;
            drawY = y + dstOffY;
        } else {
            int edge = y + dstOffY;
            if (edge + dstH > screenH) {
                clipTop = edge + dstH - screenH;
            }
            if (edge < 0) {
                clipBottom = -edge;
                y = -dstOffY;
            }
            startRow = dstH - 1 - clipTop - clipBottom;
            rowStep = -1;
            drawY = y + dstOffY;
        }
        int drawW = dstW - clipLeft - clipRight;
        int drawH = dstH - clipTop - clipBottom;
        // The scratch buffer holds at most 240 x 240 pixels
        if (drawW * drawH >= 57600) {
            return null;
        }
        if (drawW > 0 && drawH > 0) {
            int stepX = Graphics2.toFixed(srcW) / dstW;
            int srcX0 = clipLeft * stepX;
            int stepY = stepX;
            int srcY = clipTop * stepY;
            int dst = startCol + startRow * drawW;
            int rowAdvance = rowStep * drawW;
            int[] out = scratchBuffer;
            if (alpha == null) {
                int rowEnd = dstH - clipBottom;
                for (int r = clipTop; r < rowEnd; r++) {
                    int sy = Graphics2.fromFixed(srcY);
                    int sx = srcX0;
                    int rowStart = dst;
                    if (sy < 0) {
                        sy = 0;
                    }
                    if (sy >= srcH) {
                        sy = srcH - 1;
                    }
                    int rowBase = sy * srcW;
                    int colEnd = dstW - clipRight;
                    for (int c = clipLeft; c < colEnd; c++) {
                        int px;
                        if ((px = Graphics2.fromFixed(sx)) < 0) {
                            px = 0;
                        }
                        if (px >= srcW) {
                            px = srcW - 1;
                        }
                        out[dst] = palette[indices[px + rowBase] & 0xff];
                        dst += colStep;
                        sx += stepX;
                    }
                    dst = rowStart + rowAdvance;
                    srcY += stepY;
                }
            } else {
                int rowEnd = dstH - clipBottom;
                for (int r = clipTop; r < rowEnd; r++) {
                    int sy = Graphics2.fromFixed(srcY);
                    int sx = srcX0;
                    int rowStart = dst;
                    if (sy < 0) {
                        sy = 0;
                    }
                    if (sy >= srcH) {
                        sy = srcH - 1;
                    }
                    int rowBase = sy * srcW;
                    int colEnd = dstW - clipRight;
                    for (int c = clipLeft; c < colEnd; c++) {
                        int px;
                        if ((px = Graphics2.fromFixed(sx)) < 0) {
                            px = 0;
                        }
                        if (px >= srcW) {
                            px = srcW - 1;
                        }
                        out[dst] = palette[indices[px + rowBase] & 0xff] & 0xffffff | alpha[px + rowBase] << 24;
                        dst += colStep;
                        sx += stepX;
                    }
                    dst = rowStart + rowAdvance;
                    srcY += stepY;
                }
            }
            Graphics2.drawRGB(Graphics2.graphics, out, 0, dstW - clipLeft - clipRight, drawX, drawY, dstW - clipLeft - clipRight, dstH - clipTop - clipBottom, loaded2[slot]);
            return out;
        }
        return null;
    }

    private static int shiftFixed(int value, int fromBits, int toBits) {
        if (toBits > fromBits) {
            return value << toBits - fromBits;
        }
        if (toBits < fromBits) {
            return value >> fromBits - toBits;
        }
        return value;
    }

    private static void applyShakeVolume() {
        SceneTransition.setVolume(soundOn2 ? 100 : 0);
    }

    private static void shiftImagePixels(Image image, int[] pixels, int offset, int stride, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, 0, y, width, height);
        int pad;
        int shift;
        if ((shift = (pad = stride - width) * height) == 0) {
            return;
        }
        // Spread the packed rows out to the target stride, last row first
        for (int row = height - 1; row >= 0; row--) {
            shift -= pad;
            int base = row * width;
            for (int col = width - 1; col >= 0; col--) {
                pixels[base + shift + col] = pixels[base + col];
                if (shift != 0) {
                    pixels[base + col] = 0;
                }
            }
        }
    }
}
