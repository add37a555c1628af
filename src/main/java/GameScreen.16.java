import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    private static boolean hasSponsor;
    private static boolean hasPrize;
    private static boolean hasBonus;
    private static boolean canMove = true;
    private static boolean hasExtra;
    private static byte[][] pageBytes;
    private static byte[][] pageBytesAlt;
    private static int[][][] cachedFrames;
    private static int[][][] cachedAltFrames;
    private static byte[] decodeBuffer;
    private static boolean[] useAltPalette;
    private static boolean[] loaded2;
    private static byte[] colorData;
    private static int[][] bestTimes;
    private static boolean started = false;
    static int baseIndex2;
    private static byte[] colorData3;
    private static String currentPath;
    static int currentScene;
    private static int byteIndex;
    private static int[] boxBounds;
    static StringBuffer messageBuffer = new StringBuffer();
    private static int[][] drawQueue;
    static Sprite[] sprites;
    static short[][] shortTables;
    private static Sprite[] cursorSprites;
    private static int menuStep;
    private static int menuSubStep;
    static int pageIndex;
    static int cameraY2;
    static int fadeStep;
    private static int[][] waypoints;
    private static int curveIndex;
    private static int curveDelta;
    private static int accumX;
    private static int curveStep;
    private static int accumY;
    static int envelopeC;
    private static int loopCount;
    static int attackRate;
    static int decayRate;
    static int panDirection;
    static boolean autoPlay;
    private static int ticksLeft;
    private static int currentStep;
    private static int nextTarget;
    private static int stepAdvance;
    private static int stepRemainder;
    private static int hintIndex;
    private static int hintTimer;
    private static int activeTimer;
    private static int activeIndex;
    static boolean dying;
    static boolean touchPrevious;
    private static boolean finishTriggered;
    private static int trackIndex;
    private static int pathIndex;
    private static int cameraIndex;
    private static int delayTicks;
    private static int[] animFrames = new int[8];
    private static int[] animValues = new int[8];
    private static int[] animTargets = new int[8];
    private static int[] animDone = new int[8];
    private static int cmdState;
    private static int cmdArg;
    private static int availableBoosts = 0;
    private static int[] heights;
    static int[] rowCounts;
    static int[] colCounts;
    static int[] rowStarts;
    static int[] colStarts;
    static int[] rowEnds;
    static int[] colEnds;
    static int[] levelCounts;
    private static int[] gridSizes;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    static short[] entryCounts;
    static Racer[][] actorGrid;
    private static int[] actorStarts;
    private static int[] actorEnds;
    private static int[] actorIds;
    private static int[] actorSlots;
    private static int[] actorRanks;
    private static int[] actorWeights;
    static Racer player;
    static Racer[] enemies;
    static int screenHeight = 240;
    static int clipBottomMax;
    static int fontId = GameConfig.fontDefault;
    private static int animTimer;
    static int bonus;
    private static Image bufferImage;
    static int bufferSize = 512;
    private static int fadeTicks;
    private static int[] itemIcons;
    static int pendingLevel;
    private static String[] labels2;
    private static boolean jumpPressed;
    private static int[] hitBoxes;
    private static int[] hitPoints;
    private static int[] hitLimits;

    /**
     * Runs one loading state per call so loading can be spread over frames. Every state except 28
     * ends with Graphics2.commit() and returns false; states with no case, such as 17 to 19 and
     * 27, only commit. Only state 28 returns true, and it skips the commit.
     */
    private static boolean runInitStep(int state) {
        int zero = 0;
        switch (state) {
            case 0:
                rowCounts = new int[4];
                colCounts = new int[5];
                rowStarts = new int[5];
                colStarts = new int[5];
                rowEnds = new int[4];
                heights = new int[4];
                colEnds = new int[4];
                levelCounts = new int[4];
                gridSizes = new int[5];
                clipBottom = new int[4];
                clipLeft = new int[5];
                clipWidth = new int[5];
                entryCounts = new short[4];
                actorGrid = new Racer[4][10];
                actorSlots = new int[5];
                actorRanks = new int[5];
                actorWeights = new int[5];
                actorEnds = new int[5];
                actorIds = new int[5];
                actorStarts = new int[5];
                boxBounds = new int[4];
                drawQueue = new int[25][3];
                baseIndex2 = 116;
                pageBytes = new byte[164][];
                pageBytesAlt = new byte[164][];
                loaded2 = new boolean[164];
                break;
            case 1:
                // Sets the frames of cursor bank 0, then applies them once with update(). Bank 1
                // below follows the same pattern.
                setLayerFrame(0, 0);
                setLayerFrame(0, 0);
                setLayerFrame(0, 1);
                setLayerFrame(0, 0);
                setLayerFrame(0, 1);
                setLayerFrame(0, 0);
                setLayerFrame(0, 0);
                setLayerFrame(0, 0);
                cursorSprites[0].layout.update();
                setLayerFrame(1, 0);
                setLayerFrame(1, 0);
                setLayerFrame(1, 1);
                setLayerFrame(1, 0);
                setLayerFrame(1, 1);
                setLayerFrame(1, 0);
                setLayerFrame(1, 1);
                setLayerFrame(1, 1);
                cursorSprites[1].layout.update();
                break;
            case 2:
                Graphics2.open("/7");
                Racer.cellWidth = 67;
                Racer.cellHeight = 50;
                loadLayer(70, false);
                sprites[70].prepare();
                Racer.imageWidth = sprites[70].layout.getWidth(0);
                Racer.imageHeight = sprites[70].layout.getHeight(0);
                Image image;
                // Draws sprite 70 once into an off-screen image so its pixels can be read back as
                // RGB.
                Graphics g = (image = Image.createImage(Racer.imageWidth, Racer.imageHeight)).getGraphics();
                sprites[70].layout.paint(g, 0, 0, 0, 0);
                Racer.rgbPixels = new int[Racer.imageWidth * Racer.imageHeight];
                Racer.maskPixels = new int[Racer.imageWidth * Racer.imageHeight];
                image.getRGB(Racer.rgbPixels, 0, Racer.imageWidth, 0, 0, Racer.imageWidth, Racer.imageHeight);
                // Fully white pixels become transparent
                for (int i = 0; i < Racer.rgbPixels.length; ++i) {
                    if (Racer.rgbPixels[i] != -1) continue;
                    Racer.rgbPixels[i] = 0;
                    Racer.maskPixels[i] = 0;
                }
                // The pixels now live in Racer.rgbPixels and Racer.maskPixels, so the sprite
                // itself is released.
                sprites[70] = null;
                break;
            case 3:
                loadLayer(6, true);
                BaseScreen.slots[5] = sprites[6];
                loadLayer(103, true);
                break;
            case 4:
                loadStringTable(false);
                break;
            case 5:
                Graphics2.open("/2");
                menuSubStep = 0;
                bestTimes = new int[12][3];
                break;
            case 6:
                // Applies menu sub-steps 0, 1 and 2, one per call. A call made after menuSubStep
                // reaches 3 flushes instead.
                if (menuSubStep < 3) {
                    applyMenuStep(menuSubStep);
                    ++menuSubStep;
                    break;
                }
                Graphics2.flush();
                break;
            case 7:
                // Loads level parts 0 to 13 in one state.
                for (int i = 0; i < 14; i++) {
                    loadLevelPart(i);
                }
                break;
            case 8:
                Graphics2.open("/7");
                break;
            case 9:
                loadLayer(71, true);
                Graphics2.open("/7");
                loadLayer(8, true);
                loadLayer(10, true);
                loadLayer(72, true);
                loadLayer(11, false);
                sprites[11].layout.setClip(0, 0, -1, -1);
                sprites[11].layout.update();
                break;
            case 10:
                BaseScreen.slots[2] = cursorSprites[1];
                // Both blocks test sprites[1]. Layer 3 is loaded only while sprites[1] is still
                // null at that point.
                if (sprites[1] == null) {
                    loadLayer(3, true);
                    BaseScreen.slots[0] = sprites[3];
                }
                if (sprites[1] == null) {
                    loadLayer(1, true);
                    BaseScreen.slots[1] = sprites[1];
                }
                break;
            case 11:
                loadLayer(36, true);
                BaseScreen.slots[4] = sprites[36];
                break;
            case 12:
                Graphics2.flush();
                break;
            case 13:
                boxBounds = new int[4];
                break;
            case 14:
                bufferImage = Image.createImage(1, 1);
                loadLayer(7, false);
                break;
            case 15:
                loadLayer(35, true);
                loadLayer(31, true);
                loadLayer(32, true);
                break;
            case 16:
                loadLayer(33, true);
                loadLayer(21, true);
                loadLayer(4, true);
                loadLayer(19, true);
                BaseScreen.slots[6] = sprites[31];
                break;
            case 20:
                loadLayer(79, true);
                Racer.bannerSprite = sprites[79];
                break;
            case 21:
            case 22:
                loadLayer(20, true);
                break;
            case 23:
                // Target indices are baseIndex2 + 27 + i. With baseIndex2 = 116 that gives 143 to
                // 147, and state 24 gives 148 to 152. Both ranges stay under the 164 entries of
                // the per-sprite arrays.
                for (int i = 0; i < 5; i++) {
                    loadLayer(i + 83, false);
                    byte[] bytes = Graphics2.readBytes(i + 98);
                    loadSprite(baseIndex2 + 17 + 10 + i, i + 83, 0, 1, false, bytes);
                    // Each source layer is dropped once its frame has been copied into the target
                    // sprite.
                    sprites[i + 83] = null;
                }
                break;
            case 24:
                for (int i = 0; i < 5; i++) {
                    loadLayer(i + 88, false);
                    byte[] bytes = Graphics2.readBytes(i + 93);
                    loadSprite(baseIndex2 + 17 + 10 + 5 + i, i + 88, 0, 1, false, bytes);
                    sprites[i + 88] = null;
                }
                break;
            case 25:
                loadLayer(5, false);
                // itemIcons needs at least 24 entries, one frame per icon slot 7 to 30.
                for (int i = 0; i < 24; i++) {
                    drawSpriteFrame(i + 7, 5, itemIcons[i], 1, false, false);
                }
                break;
            case 26:
                // Slots 31 to 33 take frames 0 to 2 of layer 7, which state 14 loads.
                for (int i = 0; i < 3; i++) {
                    drawSpriteFrame(i + 31, 7, i + 0, 1, false, false);
                }
                Graphics2.flush();
                break;
            case 28:
                return true;
            default:
                break;
        }
        Graphics2.commit();
        return false;
    }

    /**
     * Same one-state-per-call scheme as runInitStep. Only state 27 returns true, and it flushes
     * but skips commit.
     */
    private static boolean runGeneralStep(int state) {
        Log.write("general step=" + state);
        int zero = 0;
        switch (state) {
            case 0:
                Graphics2.open("/5");
                BaseScreen.pages = new byte[20][];
                for (int i = 0; i < 20; i++) {
                    BaseScreen.pages[i] = Graphics2.readBytes(i);
                }
                Graphics2.flush();
                break;
            case 1:
                // A load failure is passed to recoverLoad(true, false), and the state still ends
                // with a commit.
                try {
                    loadAssets();
                    break;
                } catch (Exception err) {
                    recoverLoad(true, false);
                    break;
                }
            case 2:
                Graphics2.open("/1", 0, 1);
                Graphics2.setMode(-1845493760);
                // Failures of either FileStore.load are only printed. The flush and
                // applyShakeVolume() still run.
                try {
                    FileStore.load("/6", 13);
                    FileStore.load("/6", 14);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                Graphics2.flush();
                applyShakeVolume();
                break;
            case 3:
                clearState();
                Graphics2.open("/4");
                cursorSprites[0] = null;
                loadBank(3, 0);
                break;
            case 4:
                cursorSprites[1] = null;
                loadBank(4, 1);
                break;
            case 5:
                cursorSprites[2] = null;
                loadBank(5, 2);
                setLayerFrame(2, 0);
                cursorSprites[2].layout.update();
                Graphics2.flush();
                break;
            case 6:
                // byteIndex selects the entry of colorData3 whose name becomes the resource path.
                // The path is kept in currentPath.
                byte code = colorData3[byteIndex];
                String path = "/" + Graphics2.nameOf(code);
                String alias = path;
                currentPath = path;
                Graphics2.open(path, 0);
                Graphics2.flush();
                for (int i = 0; i < labels2.length; i++) {
                    labels2[i] = String.valueOf(i);
                }
                break;
            case 7:
                Graphics2.open("/7");
                loadLayer(37, true);
                loadLayer(2, true);
                loadLayer(104, true);
                menuSubStep = 0;
                break;
            case 8:
                // On the first pass this loads racer sprites 0, steps menuStep back by one and
                // marks menuSubStep. On the next pass it loads racer sprites 1.
                if (menuSubStep == 0) {
                    loadRacerSprites(0);
                    --menuStep;
                    ++menuSubStep;
                    break;
                }
                loadRacerSprites(1);
                break;
            case 12:
                bufferImage = Image.createImage(1, 1);
                loadLayer(7, false);
                break;
            case 22:
                baseIndex2 = 116;
                // Re-creates the 164-entry per-sprite tables. baseIndex2 + 37 + i for i up to 10
                // reaches 163, the last valid index.
                shortTables = new short[164][];
                loaded2 = new boolean[164];
                pageBytesAlt = new byte[164][];
                pageBytes = new byte[164][];
                decodeBuffer = new byte[164];
                useAltPalette = new boolean[164];
                cachedFrames = new int[107][][];
                cachedAltFrames = new int[56][][];
                break;
            case 23:
                loadLayer(5, false);
                for (int i = 0; i < 24; i++) {
                    drawSpriteFrame(i + 7, 5, itemIcons[i], 1, false, false);
                }
                refreshLayer(5);
                break;
            case 24:
                for (int i = 0; i < 3; i++) {
                    drawSpriteFrame(i + 31, 7, i + 0, 1, false, false);
                }
                break;
            case 26:
                loadLayer(22, false);
                for (int i = 0; i < 11; i++) {
                    // Eleven frames of layer 22 become sprites 153 to 163. Each one reads resource
                    // 23 anew.
                    loadSprite(baseIndex2 + 17 + 10 + 10 + i, 22, i, 1, false, Graphics2.readBytes(23));
                }
                sprites[22] = null;
                break;
            case 27:
                loadMenuLayers();
                Graphics2.flush();
                return true;
            default:
                break;
        }
        Graphics2.commit();
        return false;
    }

    /**
     * Each key-step tick adds stepAdvance to the player position. ticksLeft counts the remaining
     * steps.
     */
    private void updateActors() {
        if (ticksLeft > 0) {
            if (Graphics2.isPressed(currentStep)) {
                player.position += stepAdvance;
                // stepRemainder is added in the test so the leftover from the integer division
                // still reaches the track end. The position is then clamped to exactly
                // trackLength.
                if (player.position + stepRemainder >= Graphics2.trackLength) {
                    player.position = Graphics2.trackLength;
                    player.settle();
                    player.startPosition = player.lastPosition = Graphics2.trackLength;
                }
                // The camera path does not advance until delayTicks has run out. That happens in
                // the last 8 steps, because startLevel sets delayTicks to ticksLeft - 8.
                if (delayTicks > 0) {
                    --delayTicks;
                } else {
                    int prevCamera = cameraIndex;
                    // Running past the last route entry ends the level instead of reading outside
                    // the route.
                    if (++pathIndex >= GameConfig.routes[trackIndex].length) {
                        endLevel();
                    } else {
                        cameraIndex = GameConfig.routes[trackIndex][pathIndex];
                        for (int slot = 0; slot < 8; ++slot) {
                            // Frames still running on the old camera fire their event now, if they
                            // are not flagged 0x10000. Flagged events already fired when the frame
                            // was loaded.
                            if (animDone[slot] == 0) {
                                int frameIdx = animFrames[slot];
                                int frameId = GameConfig.laneFrames[prevCamera][slot][frameIdx];
                                if ((GameConfig.frameInfo[frameId][5] & 0x10000) == 0) {
                                    applyTileEvent(frameId);
                                }
                            }
                            animFrames[slot] = 0;
                            loadActorFrame(slot);
                        }
                    }
                }
                if (--ticksLeft > 0) {
                    int prevStep = currentStep;
                    int nextStep = currentStep;
                    int pick = 0;
                    // layerFlags holds 4 ints per key slot, and offset 2 is the highlight state.
                    // The values are 0 for off, 1 for the next key, 2 for a key just hit and 3 for
                    // a wrong-key hint.
                    if (activeIndex != -1) {
                        GameConfig.layerFlags[(activeIndex << 2) + 2] = 0;
                        activeIndex = -1;
                        activeTimer = 0;
                    }
                    // The key just hit shows state 2 for 10 ticks before the new target is picked.
                    activeIndex = nextTarget;
                    GameConfig.layerFlags[(nextTarget << 2) + 2] = 2;
                    activeTimer = 10;
                    // Pick a different key for the next step
                    while (prevStep == nextStep) {
                        // pick starts at 0, and the loop always runs at least once because
                        // prevStep starts equal to nextStep. slotOrder must hold at least two
                        // distinct keys, or the loop never ends.
                        pick = Graphics2.randomInt(0, GameConfig.slotOrder.length);
                        nextStep = GameConfig.slotOrder[pick];
                    }
                    nextTarget = pick;
                    currentStep = nextStep;
                    GameConfig.layerFlags[(nextTarget << 2) + 2] = 1;
                }
            } else if (Graphics2.pollKey() != 0) {
                for (int idx = 0; idx < GameConfig.slotOrder.length; ++idx) {
                    if (Graphics2.isPressed(GameConfig.slotOrder[idx])) {
                        if (hintIndex != -1) {
                            GameConfig.layerFlags[(hintIndex << 2) + 2] = 0;
                            hintIndex = -1;
                            hintTimer = 0;
                        }
                        hintIndex = idx;
                        GameConfig.layerFlags[(idx << 2) + 2] = 3;
                        hintTimer = 10;
                        break;
                    }
                }
            }
        }
        if (hintTimer > 0) {
            --hintTimer;
        } else if (hintIndex >= 0) {
            GameConfig.layerFlags[(hintIndex << 2) + 2] = 0;
            hintIndex = -1;
        }
        if (activeTimer > 0) {
            --activeTimer;
        } else if (activeIndex >= 0) {
            GameConfig.layerFlags[(activeIndex << 2) + 2] = 0;
            activeIndex = -1;
        }
        // Re-asserted every tick because clearing an expired hint or active slot may have zeroed
        // the target's flag.
        GameConfig.layerFlags[(nextTarget << 2) + 2] = 1;
        if (isBlinkPhase(600)) {
            jumpPressed = true;
        } else {
            jumpPressed = false;
        }
        for (int slot = 0; slot < 8; ++slot) {
            int frameIdx = animFrames[slot];
            int frameId = GameConfig.laneFrames[cameraIndex][slot][frameIdx];
            if (animDone[slot] == 0) {
                // A frame with frameInfo[3] == 1 loops back to its start value. Other frames stop
                // at their target, are marked done and move on to the lane's next frame, if there
                // is one.
                if (animValues[slot] >= animTargets[slot]) {
                    if (GameConfig.frameInfo[frameId][3] == 1) {
                        animValues[slot] = GameConfig.frameInfo[frameId][1];
                    } else {
                        animValues[slot] = animTargets[slot];
                        animDone[slot] = 1;
                        if (animFrames[slot] < GameConfig.laneFrames[cameraIndex][slot].length - 1) {
                            ++animFrames[slot];
                            loadActorFrame(slot);
                        }
                    }
                    if ((GameConfig.frameInfo[frameId][5] & 0x10000) == 0) {
                        applyTileEvent(frameId);
                    }
                } else {
                    ++animValues[slot];
                    // Keeps animValues from passing the target.
                    if (animValues[slot] > animTargets[slot]) {
                        --animValues[slot];
                    }
                }
            }
        }
    }

    /**
     * kind is frameInfo[frameId][5]. Kinds 1, 2 and 3 all set command 17 with argument 10.
     */
    private static void applyTileEvent(int frameId) {
        int kind;
        if ((kind = GameConfig.frameInfo[frameId][5]) == 1) {
            cmdState = 17;
            cmdArg = 10;
            return;
        }
        if (kind == 2) {
            cmdState = 17;
            cmdArg = 10;
            return;
        }
        // 65542 is 0x10000 + 6, so this kind carries the 0x10000 flag. That means it fires from
        // loadActorFrame when the frame is loaded, not when it ends.
        if (kind == 65542) {
            cmdState = 18;
            cmdArg = -1;
            return;
        }
        if (kind == 3) {
            cmdState = 17;
            cmdArg = 10;
            return;
        }
        if (kind == 4) {
            endLevel();
        }
    }

    public static void startLevel() {
        autoPlay = true;
        // availableBoosts grows by one for every level started.
        availableBoosts++;
        Graphics2.reset();
        animTimer = 0;
        dying = false;
        touchPrevious = false;
        finishTriggered = false;
        Racer.phase = 1;
        player.reset();
        player.setRoute(player.lane, envelopeC, 0, loopCount, 0);
        fadeStep = panDirection * GameConfig.speedScale;
        Graphics2.open("/7");
        loadLayer(63, false);
        byte[] bytes = Graphics2.readBytes(64 + pendingLevel);
        sprites[63].layout.load(0, bytes);
        sprites[63].layout.setFrame(0);
        sprites[63].layout.setClip(0, 0, -1, -1);
        sprites[63].layout.setLoop(0);
        Graphics2.flush();
        fadeTicks = 0;
        pageIndex = 200;
        int font;
        font = GameConfig.fontDefault;
        fontId = font;
        bufferSize = 512;
        fontId = GameConfig.fontDefault;
        pageIndex = 200;
        cameraY2 = 204;
        bufferSize = 512;
        clipBottomMax = screenHeight;
        fadeStep = GameConfig.speedBase;
        // The step count is half the sum of the remaining-track percentage and laneSpeed(), scaled
        // by 8/100, plus 8. For example, at position 0 with laneSpeed 100: (100 + 100) >> 1 = 100,
        // then 100 * 8 / 100 + 8 = 16 steps. The count is at least 8 when the terms are
        // non-negative, which keeps ticksLeft - 1 above zero for the divisions below.
        ticksLeft = ((Graphics2.trackLength - player.position) * 100 / Graphics2.trackLength + player.laneSpeed() >> 1) * 8 / 100 + 8;
        // With trackLength 4096, position 0 and 16 steps: 4096 / 15 = 273 per step, remainder 1.
        stepAdvance = (Graphics2.trackLength - player.position) / (ticksLeft - 1);
        stepRemainder = (Graphics2.trackLength - player.position) % (ticksLeft - 1);
        // The old target's highlight is cleared before a new random target is chosen.
        GameConfig.layerFlags[(nextTarget << 2) + 2] = 0;
        nextTarget = Graphics2.randomInt(0, GameConfig.slotOrder.length);
        GameConfig.layerFlags[(nextTarget << 2) + 2] = 1;
        currentStep = GameConfig.slotOrder[nextTarget];
        // The level always follows route 1, starting at its first camera.
        trackIndex = 1;
        delayTicks = ticksLeft - 8;
        pathIndex = 0;
        cameraIndex = GameConfig.routes[trackIndex][pathIndex];
        for (int slot = 0; slot < 8; ++slot) {
            animFrames[slot] = 0;
            loadActorFrame(slot);
        }
        cmdState = 17;
        cmdArg = 10;
    }

    private static void loadActorFrame(int slot) {
        int frameIdx = animFrames[slot];
        int frameId = GameConfig.laneFrames[cameraIndex][slot][frameIdx];
        // The frame starts at frameInfo[1] and runs until animTargets. The target is frameInfo[2],
        // or the sprite's frame count minus 1 when that value is negative.
        animValues[slot] = GameConfig.frameInfo[frameId][1];
        int ticks;
        // A negative length means: run to the sprite's last frame
        if ((ticks = GameConfig.frameInfo[frameId][2]) < 0) {
            ticks = sprites[63].layout.frameLength(GameConfig.frameInfo[frameId][0]) - 1;
        }
        animTargets[slot] = ticks;
        animDone[slot] = 0;
        if ((GameConfig.frameInfo[frameId][5] & 0x10000) > 0) {
            applyTileEvent(frameId);
        }
    }

    /**
     * Stops auto play, gives the player a finishing route on the next lane and releases the level
     * sprite 63.
     */
    public static void endLevel() {
        bonus = 0;
        autoPlay = false;
        player.finished = true;
        fadeStep = 0;
        player.speedLevel = 0;
        player.boost = 0;
        player.setRouteFull(player.lane + 1, attackRate, 0, decayRate, 0, -panDirection * GameConfig.speedBase);
        player.advance();
        if (Racer.viewMode != 0) {
            int font;
            font = GameConfig.fontAlt;
            fontId = font;
            pageIndex = 200;
            cameraY2 = 204;
            bufferSize = 312;
        }
        Graphics2.reset();
        sprites[63] = null;
        if (canMove) {
            // Finds the waypoint segment whose x range holds attackRate. The last segment wraps to
            // index 0.
            for (int i = 0; i < waypoints.length; ++i) {
                if (i == waypoints.length - 1 || attackRate >= waypoints[i][0] && attackRate < waypoints[i + 1][0]) {
                    curveIndex = i;
                    int next = (i + 1) % waypoints.length;
                    // When the next waypoint also lies before attackRate, the search moves one
                    // segment further, again wrapping.
                    if (waypointLess(waypoints[next][0], attackRate)) {
                        curveIndex = next;
                        next = (next + 1) % waypoints.length;
                    }
                    curveDelta = waypointStepX(curveIndex, next);
                    accumX = 0;
                    curveStep = waypointStepY(curveIndex, next);
                    accumY = 0;
                    break;
                }
            }
        }
        Graphics2.commit();
    }

    // Swaps the player down the ranking until it holds rank 19
    private static void sortActorsByOrder() {
        // Each pass swaps the player with its right-hand neighbour and exchanges their ranks. The
        // loop needs player.rank <= 19 and at least 20 entries in enemies.
        while (player.rank != 19) {
            Racer other = enemies[player.rank + 1];
            Racer current = player;
            enemies[player.rank] = other;
            enemies[player.rank + 1] = current;
            int tmpRank = player.rank;
            player.rank = other.rank;
            other.rank = tmpRank;
        }
    }

    // Writes a fixed-point time (12 fraction bits) as mm:ss.mmm into messageBuffer
    private static void formatTime(int time) {
        // The mask keeps the fraction only while trackLength is 4096, a power of two that matches
        // the 12-bit shift.
        int frac = time & Graphics2.trackLength - 1;
        int seconds = time >> 12;
        messageBuffer.delete(0, messageBuffer.length());
        int minutes;
        // Minutes are zero-padded to two digits, and 100 or more print in full.
        if ((minutes = seconds / 60) < 10) {
            messageBuffer.append('0');
        }
        messageBuffer.append(minutes);
        messageBuffer.append(':');
        int secs;
        if ((secs = seconds % 60) < 10) {
            messageBuffer.append('0');
        }
        messageBuffer.append(secs);
        messageBuffer.append('.');
        int millis;
        // Milliseconds are zero-padded to three digits. For example, 250880 is 61 * 4096 + 1024;
        // it gives 61 s and 1024 * 1000 / 4096 = 250 ms, printed as "01:01.250".
        if ((millis = frac * 1000 / Graphics2.trackLength) < 10) {
            messageBuffer.append('0');
            messageBuffer.append('0');
        } else if (millis < 100) {
            messageBuffer.append('0');
        }
        messageBuffer.append(millis);
    }
}
