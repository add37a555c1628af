public final class GameScreen extends BaseScreen {

    // ===== Scene IDs =====
    private static final int SCENE_GET_DIFFICULTY = 8;
    private static final int SCENE_SELECT_LEVEL = 17;
    private static final int SCENE_COMPLETED = 33;
    private static final int SCENE_LANGUAGE = 43;
    private static int pendingScene;
    private static String currentLabel;
    private static long delayMillis;
    private static int[] choices;
    static int difficulty2;
    private static boolean hasPrize;
    private static int fallbackLevel;
    static int levelRank;
    private static int currentIndex;
    static int classIndex;
    static int difficulty3;
    private static int gameState;
    private static int[] itemIndices;
    private static int[] baseArray;
    static int[] activeTable;
    private static boolean hasBonus;
    static Sprite[] sprites;
    private static Sprite[] cursorSprites;
    private static int[] reserveTable;
    private static byte[] spriteData;
    private static byte[] raceFlags;
    private static int[][] lookupTable;
    private static int phase = 1;
    private static int menuStep;
    private static int slideOffset = 0;
    private static int fadeOffset = 0;
    private static int cursorIndex = 0;
    private static boolean loaded;
    private static int scrollY;
    private static int moveDirection;
    private static int listHeight;
    private static int firstItem;
    private static int lastItem;
    private static int stepsTaken;
    private static int currentGroup;
    private static int groupCount;
    private static int selectedItem;
    private static int topItem;
    private static int focusCount;
    private static int listSize;
    private static int[] levelOrder;
    private static int lastSelected = -1;
    private static int[] groupLevels;
    private static boolean dirty2;
    private static String currentLabel2;
    private static int flagsA2;
    static int gameMode = 0;
    static int playerPlace;
    static int cursorX;
    static int cursorY;
    static int cursorStep;
    static int defaultScreen;
    private static int animTimer2;
    private static int animPhase;
    public static int frameCount;
    static int frameDelta;
    public static boolean continueMode;
    static int pageIndex;
    static int chosenIndex = -1;
    static boolean bonusLevel;
    static int difficulty4;
    private static boolean dirty;
    private static boolean levelEnded;
    private static boolean hasSelection;
    private static int menuState;
    private static int menuSubstate;
    private static int prevMenuState;
    private static int currentRaceSlot;
    private static boolean drawBonusBar = false;
    private static boolean flagB;
    private static boolean advanceFlag;
    static int carIndex;
    static int currentScene;
    static boolean soundOn2;

    static int bufferSize = 512;
    static int actionCount = 0;
    static int cursorMoves = 0;
    static int pointerX;
    static int pointerY;
    private static int savedStageCopy;
    private static int savedLivesCopy;
    static boolean demoMode = false;

    // ===== Screen dimensions =====
    static int screenWidth = 320;
    static int screenHeight = 240;

    private static int indexOf2(final int[] array, final int key) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }

    private static int[] removeAt(final int[] array, final int index) {
        if (index < 0 || index >= array.length) {
            return array;
        }
        final int[] array2 = new int[array.length - 1];
        System.arraycopy(array, 0, array2, 0, index);
        System.arraycopy(array, index + 1, array2, index, array2.length - index);
        return array2;
    }

    /**
     * Drives the three-stage slide-in of the menu while menuState is 2. Stage 0 slides the frame
     * pair in, stage 1 reveals list rows one at a time, and stage 2 slides the final frame in.
     * When advance is false, the sequence ends after stage 0.
     */
    private static void updateTransition(final boolean advance) {
        // flagB restarts the sequence from stage 0 and forces the entry branch of each stage to
        // run first.
        if (flagB) {
            prevMenuState = 0;
            menuState = 2;
            menuSubstate = 0;
            dirty = true;
        }
        if (menuState != 2) {
            return;
        }
        switch (menuSubstate) {
            case 0: {
                final int origin = 0;
                // The first frame of a stage only sets the start offset. Movement begins on the
                // next frame, so each stage shows its start position once.
                if (dirty) {
                    final int[] array = new int[4];
                    sprites[1].sheet.getFrameBounds(array, 0, 0, 0, 0);
                    slideOffset = screenWidth;
                    dirty = false;
                }
                else {
                    // Moves 30 pixels per frame. With a 320-wide screen that is 11 frames to reach
                    // 0, and any overshoot is clamped back to origin.
                    slideOffset -= 30;
                    if (slideOffset <= 0) {
                        slideOffset = origin;
                        if (advance) {
                            ++menuSubstate;
                            advanceFlag = true;
                        }
                        else {
                            menuSubstate = 0;
                            menuState = 1;
                            dirty2 = true;
                        }
                        dirty = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (dirty) {
                    // Each row starts 150 pixels to the left and slides right by 30, taking 5
                    // frames per row.
                    slideOffset = -150;
                    cursorIndex = 0;
                    dirty = false;
                    break;
                }
                slideOffset += 30;
                if (slideOffset >= 0) {
                    slideOffset = 0;
                    // Stops after min(listSize, focusCount) rows have been revealed. With 6 items
                    // and 4 visible, cursorIndex runs 0 to 3.
                    if (cursorIndex >= GameCanvas.min(listSize, focusCount) - 1) {
                        // The level-select scene goes on to stage 2. Other scenes end the
                        // transition here and hand over to the idle state 1.
                        if (currentScene == SCENE_SELECT_LEVEL) {
                            ++menuSubstate;
                            advanceFlag = true;
                        }
                        else {
                            menuSubstate = 0;
                            menuState = 1;
                            dirty2 = true;
                        }
                        dirty = true;
                        break;
                    }
                    ++cursorIndex;
                    slideOffset = -150;
                    break;
                }
                break;
            }
            case 2: {
                if (dirty) {
                    final int[] array2 = new int[4];
                    sprites[1].sheet.getFrameBounds(array2, 28, 0, 0, 0);
                    // The start offset is the full horizontal extent of frame 28, taken from its
                    // bounds array as |x| + |width|. This lets the frame enter from fully off
                    // position.
                    slideOffset = GameCanvas.abs(array2[0]) + GameCanvas.abs(array2[2]);
                    dirty = false;
                    break;
                }
                slideOffset -= 30;
                if (slideOffset <= 0) {
                    menuSubstate = 0;
                    menuState = 1;
                    dirty = true;
                    dirty2 = true;
                    break;
                }
                break;
            }
        }
        // Recorded so that updateMenu can detect a state change on the next frame.
        prevMenuState = menuState;
    }

    /**
     * Paints whichever transition stage updateTransition is in.
     */
    private static void paintMenu() {
        // updateTransition has already incremented menuSubstate on the frame a stage finished.
        // Stepping back one makes this frame paint the completed stage once more, and the substate
        // is restored at the end.
        if (advanceFlag) {
            --menuSubstate;
        }
        if (dirty2) {
            drawBackground();
        }
        switch (menuSubstate) {
            case 0: {
                sprites[1].drawFrame(GameCanvas.graphics, 0, slideOffset, 0);
                // The two halves move in opposite directions from the top and bottom edges and
                // meet as slideOffset reaches 0.
                sprites[1].drawFrame(GameCanvas.graphics, 1, -slideOffset, screenHeight);
                break;
            }
            case 1: {
                BaseScreen.selectLayout(0, 4);
                final int titleX = BaseScreen.layoutX;
                final int titleY = BaseScreen.layoutY;
                int highlight = 0;
                BaseScreen.drawLayout(GameCanvas.graphics, 0, 0, 0);
                // Rows before cursorIndex are already in place. Only the row at cursorIndex is
                // drawn shifted by slideOffset.
                for (int i = 0; i < cursorIndex; ++i) {
                    // Wraps around the visible window. With topItem 3, i 2 and focusCount 4, the
                    // slot is 1.
                    final int itemSlot = (topItem + i) % focusCount;
                    highlight = 0;
                    // levelOrder entries start at index 1, so slot n is read at n + 1. The value
                    // 247 is the same command id that handleCommand treats as a scene exit, and it
                    // is drawn with palette 1.
                    if (levelOrder[itemSlot + 1] == 247) {
                        highlight = 1;
                    }
                    cursorSprites[0].sheet.setPalette(highlight);
                    drawText(itemLabel(levelOrder[itemSlot + 1]), 0, titleX, titleY + i * 15, 6);
                }
                final int lastSlot = (topItem + cursorIndex) % focusCount;
                if (levelOrder[lastSlot + 1] == 247) {
                    cursorSprites[1].sheet.setPalette(1);
                }
                cursorSprites[0].sheet.setPalette(highlight);
                drawText(itemLabel(levelOrder[lastSlot + 1]), 0, titleX + slideOffset, titleY + cursorIndex * 15, 6);
                break;
            }
            case 2: {
                BaseScreen.selectLayout(0, 11);
                sprites[1].drawFrame(GameCanvas.graphics, 28, BaseScreen.layoutX + slideOffset, BaseScreen.layoutY);
                break;
            }
        }
        if (advanceFlag) {
            ++menuSubstate;
            advanceFlag = false;
        }
    }

    /**
     * Per-frame update of the group level list. Rebuilds the list when flagB is set, runs the
     * open/close banner while gameState is 4, and otherwise handles scrolling and selection.
     */
    private static void updateMenu() {
        prevMenuState = menuState;
        if (flagB) {
            animPhase = 1;
            animTimer2 = GameData.transitionTime << 1;
            final int group = currentGroup;
            int count = 0;
            // Counts how many of the 16 levels belong to currentGroup.
            for (int i = 0; i < 16; ++i) {
                if (getEraYear(i) == group) {
                    ++count;
                }
            }
            groupCount = count;
            groupLevels = null;
            // Index 0 is left at 0 and the matching levels fill from index 1. If levels 3, 5 and 9
            // match, the array is {0, 3, 5, 9}.
            groupLevels = new int[groupCount + 1];
            int nextLevel = 0;
            for (int j = 1; j < groupCount + 1; ++j) {
                // The search resumes one past the previous match, so each match is taken once and
                // the levels stay in ascending order.
                for (int k = nextLevel; k < 16; ++k) {
                    if (getEraYear(k) == currentGroup) {
                        nextLevel = k;
                        break;
                    }
                }
                groupLevels[j] = nextLevel;
                ++nextLevel;
            }
            initMenu(groupLevels, 0, true, false);
            menuState = 2;
            scrollY = 0;
            firstItem = 0;
            selectedItem = 0;
            stepsTaken = 0;
            BaseScreen.selectLayout(8, 10);
            listHeight = BaseScreen.layoutHeight;
            currentLabel2 = String.valueOf(currentGroup);
            if (defaultScreen == SCENE_GET_DIFFICULTY && soundOn2) {
                Sound.stop();
                Sound.play(0, 1, 7);
                lastSelected = -1;
                drawBonusBar = false;
            }
        }
        // Banner phases: 1 is opening, 2 is held open, and 3 is closing. Once closing times out,
        // the state returns to 0 and flagB rebuilds the list.
        if (gameState == 4) {
            if (animTimer2 > 0) {
                animTimer2 -= frameDelta;
            }
            if (animTimer2 <= 0) {
                if (animPhase == 1) {
                    animPhase = 2;
                }
                if (animPhase == 3) {
                    animPhase = 0;
                    gameState = 0;
                    flagB = true;
                }
            }
            // A key press skips to the next phase and restarts the timer with one transition
            // period. It cannot advance past phase 3.
            if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) && animPhase != 3) {
                ++animPhase;
                animTimer2 = GameData.transitionTime;
            }
        }
        else {
            // The 72-pixel offset equals the row pitch used in paintList, so a pending scroll
            // starts a full row away from its target.
            if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(5)) {
                if (moveDirection == 1) {
                    scrollY = 72;
                }
                else if (moveDirection == 2) {
                    scrollY = -72;
                }
            }
            if (GameCanvas.isKeyPressed(1)) {
                if (selectedItem > 0) {
                    // The cursor moves within the two visible rows. Only when it is already on the
                    // top row is a scroll of the list requested.
                    if (stepsTaken > 0) {
                        --stepsTaken;
                        --selectedItem;
                    }
                    else {
                        moveDirection = 1;
                    }
                }
                else {
                    // Moving up from the first item wraps to the last, with the view placed so
                    // that the last item sits in the lower row.
                    selectedItem = focusCount - 1;
                    firstItem = focusCount - 2;
                    stepsTaken = 1;
                }
                startMusic();
                dirty2 = true;
            }
            else if (GameCanvas.isKeyPressed(2)) {
                // The down bound uses groupCount, but the wrap and clamp elsewhere use focusCount.
                // Both are kept as they stand.
                if (selectedItem < groupCount - 1) {
                    if (stepsTaken < 1) {
                        ++stepsTaken;
                        ++selectedItem;
                    }
                    else {
                        moveDirection = 2;
                    }
                }
                else {
                    selectedItem = 0;
                    firstItem = 0;
                    stepsTaken = 0;
                }
                startMusic();
                dirty2 = true;
            }
            if (GameCanvas.isKeyPressed(19)) {
                setScene(20);
                playJingle();
            }
            else if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
                // Offset by 1 because groupLevels starts its entries at index 1.
                gameMode = groupLevels[selectedItem + 1];
                hasSelection = false;
                resetState2();
                demoMode = true;
                setScene(29);
                playJingle();
            }
        }
        // Applies the requested scroll on the same frame, shifting both the selection and the
        // first visible row by one.
        if (moveDirection == 1) {
            dirty2 = true;
            --selectedItem;
            if (selectedItem < 0) {
                selectedItem = 0;
            }
            --firstItem;
            scrollY = 0;
            moveDirection = 0;
        }
        if (moveDirection == 2) {
            dirty2 = true;
            ++selectedItem;
            if (selectedItem >= focusCount) {
                selectedItem = focusCount - 1;
            }
            ++firstItem;
            scrollY = 0;
            moveDirection = 0;
        }
        // On entering state 2, the slide starts one frame height above the final position and
        // moves down by 10 each frame until it reaches 0.
        if (menuState != prevMenuState) {
            if (menuState == 2) {
                final int[] array = new int[4];
                sprites[1].sheet.getFrameBounds(array, 0, 0, 0, 0);
                fadeOffset = -array[3];
            }
        }
        else if (menuState == 2) {
            fadeOffset += 10;
            if (fadeOffset >= 0) {
                fadeOffset = 0;
                menuState = 1;
                dirty2 = true;
            }
        }
        // Always called with advance false, so this screen stops after stage 0 of the transition.
        updateTransition(false);
    }

    private static void paintList() {
        if (menuState < 2) {
            drawBackground();
            BaseScreen.drawLayout(GameCanvas.graphics, 8, 0, 0);
            BaseScreen.selectLayout(8, 5);
            final int titleX = BaseScreen.layoutX;
            final int titleY = BaseScreen.layoutY;
            drawText(GameCanvas.getString(242), 2, titleX, titleY, 3);
            BaseScreen.selectLayout(8, 10);
            final int clipX = BaseScreen.layoutX;
            final int clipY = BaseScreen.layoutY;
            final int clipWidth = BaseScreen.layoutWidth;
            final int clipHeight = BaseScreen.layoutHeight;
            BaseScreen.selectLayout(8, 4);
            GameCanvas.setClip(BaseScreen.layoutX, BaseScreen.layoutY, BaseScreen.layoutWidth, BaseScreen.layoutHeight);
            BaseScreen.selectLayout(8, 6);
            final int labelX = BaseScreen.layoutX;
            final int labelY = BaseScreen.layoutY;
            BaseScreen.selectLayout(8, 16);
            final int badgeOffset = labelY - BaseScreen.layoutY;
            BaseScreen.selectLayout(8, 7);
            final int textX = BaseScreen.layoutX;
            final int textY = BaseScreen.layoutY;
            final int textWidth = BaseScreen.layoutWidth;
            // Only two rows are visible, firstItem and the row after it, each 72 pixels apart.
            lastItem = firstItem + 2;
            for (int i = firstItem; i < lastItem; ++i) {
                // Skips rows scrolled above the start or past the end of the list. firstItem can
                // go negative after wrapping.
                if (i >= 0) {
                    if (i < groupCount) {
                        int highlight = 0;
                        int highlight2 = 0;
                        if (i == selectedItem && moveDirection == 0) {
                            highlight = 1;
                            highlight2 = 1;
                        }
                        final int row = i - firstItem;
                        cursorSprites[highlight].sheet.setPalette(highlight2);
                        // Levels with their bit set in flagsA2 draw the label shifted down and a
                        // badge shifted up by the same amount.
                        if (testBit(flagsA2, groupLevels[i + 1])) {
                            drawText(currentLabel2, highlight, labelX, labelY + badgeOffset + row * 72 + scrollY, 3);
                            sprites[5].drawFrame(GameCanvas.graphics, 21, labelX, labelY - badgeOffset + row * 72 + scrollY);
                        }
                        else {
                            drawText(currentLabel2, highlight, labelX, labelY + row * 72 + scrollY, 3);
                        }
                        int highlight3 = 0;
                        int highlight4 = 0;
                        GameCanvas.setColor(0);
                        if (i == selectedItem && moveDirection == 0) {
                            highlight3 = 1;
                            highlight4 = 1;
                            GameCanvas.setColor(16777215);
                        }
                        GameCanvas.drawLine(textX, textY + cursorSprites[highlight3].sheet.getMargin() + row * 72 + scrollY, textX + textWidth, textY + cursorSprites[highlight3].sheet.getMargin() + row * 72 + scrollY);
                        cursorSprites[highlight3].sheet.setPalette(highlight4);
                        // String ids are per level: titles start at 609 and descriptions at 625.
                        drawText(GameCanvas.getString(609 + groupLevels[i + 1]), highlight3, textX, textY + row * 72 + scrollY, 20);
                        cursorSprites[0].sheet.setPalette(0);
                        final int descriptionId = 625 + groupLevels[i + 1];
                        final int descriptionY = textY + cursorSprites[highlight3].sheet.getMargin() + row * 72 + 4 + scrollY + cursorSprites[highlight3].sheet.getLineHeight();
                        final int descriptionWidth = textWidth - (cursorSprites[0].sheet.getMargin() << 1);
                        int wrapY = descriptionY;
                        int wrapId = descriptionId;
                        drawScaledText(GameCanvas.getString(descriptionId), 0, textX, wrapY, descriptionWidth, -1, 20, true);
                    }
                }
            }
            GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            BaseScreen.selectLayout(8, 10);
            final int barY = BaseScreen.layoutY;
            // The scrollbar is hidden when the whole list fits in the two visible rows.
            if (groupCount <= 2) {
                BaseScreen.layoutEnabled = false;
            }
            else {
                BaseScreen.layoutEnabled = true;
            }
            BaseScreen.drawLayoutElement(8, 10);
            BaseScreen.selectLayout(8, 11);
            // Places the thumb proportionally. With listHeight 100, thumb height 20, selectedItem
            // 2 and focusCount 5, the thumb sits 40 pixels below barY.
            BaseScreen.layoutY = barY + (listHeight - BaseScreen.layoutHeight) * selectedItem / (focusCount - 1);
            if (groupCount <= 2) {
                BaseScreen.layoutEnabled = false;
            }
            else {
                BaseScreen.layoutEnabled = true;
            }
            BaseScreen.drawLayoutElement(8, 11);
            BaseScreen.drawLayout(GameCanvas.graphics, 8, 0, 0);
            GameCanvas.setClip(0, 0, screenWidth, screenHeight);
            if (gameState == 4) {
                BaseScreen.selectLayout(8, 9);
                final int topLayoutY = BaseScreen.layoutY;
                BaseScreen.selectLayout(8, 13);
                // The banner opens symmetrically around the midpoint of layout elements 9 and 13.
                final int centerY = (topLayoutY + BaseScreen.layoutY) / 2;
                final int halfHeight = BaseScreen.layoutY - centerY;
                int openHeight = 0;
                if (animPhase == 1) {
                    // Grows linearly while opening. With halfHeight 40, a transition time of 200
                    // and 50 ms elapsed, the opening is 10.
                    openHeight = halfHeight * (GameData.transitionTime - animTimer2) / GameData.transitionTime;
                }
                else if (animPhase == 3) {
                    openHeight = halfHeight * animTimer2 / GameData.transitionTime;
                }
                else if (animPhase == 2) {
                    openHeight = halfHeight;
                }
                final int topY = centerY - openHeight;
                final int bottomY = centerY + openHeight;
                fillBackground(0, topY, screenWidth, openHeight << 1);
                fillBackground(0, topY, screenWidth, openHeight << 1);
                sprites[1].drawFrame(GameCanvas.graphics, 30, screenWidth / 2, topY);
                sprites[1].drawFrame(GameCanvas.graphics, 30, screenWidth / 2, bottomY);
                if (animPhase == 2) {
                    // Checks bits 6 down to 2 and shows only the highest set bit's message. The
                    // loop breaks after the first match.
                    for (int j = 6; j > 1; --j) {
                        if (testBit(raceFlags[0], j)) {
                            int headerY = 0;
                            int footerY = 0;
                            if (j == 6) {
                                BaseScreen.selectLayout(8, 17);
                                headerY = BaseScreen.layoutY;
                                BaseScreen.selectLayout(8, 14);
                                footerY = BaseScreen.layoutY + (BaseScreen.layoutY - headerY);
                                sprites[5].sheet.selectFrame(8);
                                sprites[5].drawFrame(GameCanvas.graphics, 8, BaseScreen.layoutX, headerY);
                                sprites[5].drawFrame(GameCanvas.graphics, 23, BaseScreen.layoutX, footerY);
                            }
                            else {
                                BaseScreen.selectLayout(8, 14);
                                sprites[5].drawFrame(GameCanvas.graphics, 23, BaseScreen.layoutX, BaseScreen.layoutY);
                            }
                            BaseScreen.selectLayout(8, 15);
                            cursorSprites[1].sheet.setPalette(0);
                            if (j != 6) {
                                // Rank strings are consecutive from 722. The message pairs rank j
                                // with rank j - 1.
                                final String rankLabel = GameCanvas.getString(j + 722);
                                final String previousLabel = GameCanvas.getString(j + 722 - 1);
                                final String text;
                                drawScaledText(text = formatString(787, new Object[]{rankLabel, previousLabel}), 1, BaseScreen.layoutX, BaseScreen.layoutY, screenWidth - BaseScreen.layoutX - 10, 6, 6, true);
                            }
                            else {
                                final String topLabel = GameCanvas.getString(727);
                                drawScaledText(GameCanvas.getString(789), 1, BaseScreen.layoutX, headerY, screenWidth - BaseScreen.layoutX - 10, 2, 6, true);
                                drawScaledText(formatString(788, new Object[]{topLabel}), 1, BaseScreen.layoutX, footerY, screenWidth - BaseScreen.layoutX - 10, 4, 6, true);
                            }
                            break;
                        }
                    }
                }
            }
            drawForeground();
            if (gameState == 4) {
                drawSoftKeys(2);
            }
            else {
                drawSoftKeys(3);
            }
        }
        else {
            paintMenu();
        }
    }

    /**
     * Maps a menu command id to its action. Most commands only switch scenes, and unknown ids do
     * nothing.
     */
    private static void handleCommand(final int command) {
        switch (command) {
            case 1: {
                delayMillis = 500L;
                continueMode = false;
                setScene(pendingScene);
                break;
            }
            case 2: {
                // The same command leads to a different scene when it is issued from the completed
                // scene.
                if (currentScene != SCENE_COMPLETED) {
                    setScene(22);
                    break;
                }
                setScene(24);
                break;
            }
            case 83:
            case 84: {
                setScene(36);
                break;
            }
            case 243: {
                if (chosenIndex != -1 && difficulty4 < 10) {
                    // levelData holds 13 ints per entry, and the first int of each entry is a
                    // string id.
                    currentLabel = GameCanvas.getString(GameData.levelData[chosenIndex * 13]);
                    setScene(39);
                }
                else {
                    carIndex = 0;
                    setScene(42);
                }
                hasBonus = false;
                bonusLevel = false;
                // The non-bonus path uses itemIndices. Command 239 selects baseArray instead.
                activeTable = itemIndices;
                // A value of -1 means no race slot, and difficulty2 keeps its value.
                if (currentRaceSlot != -1) {
                    difficulty2 = currentRaceSlot;
                    break;
                }
                break;
            }
            case 261: {
                savedStageCopy = currentIndex;
                savedLivesCopy = classIndex;
                setScene(51);
                break;
            }
            case 239: {
                bonusLevel = true;
                activeTable = baseArray;
                demoMode = false;
                setScene(42);
                break;
            }
            case 242: {
                setScene(20);
                break;
            }
            case 246: {
                setScene(25);
                break;
            }
            case 240: {
                setScene(18);
                break;
            }
            case 244: {
                setScene(SCENE_LANGUAGE);
                break;
            }
            case 247: {
                if (soundOn2) {
                    Sound.stop();
                }
                setScene(6);
                break;
            }
            case 245: {
                if (currentScene == SCENE_COMPLETED) {
                    setScene(35);
                    break;
                }
                setScene(21);
                break;
            }
            case 14: {
                gameMode = 16;
                hasSelection = false;
                resetState2();
                demoMode = true;
                setScene(29);
                break;
            }
            case 8: {
                initMenu(choices, 1, false, true);
                setSceneWithBackup(26, 0);
                break;
            }
            case 6: {
                Sound.stop();
                Sound.stop();
                Sound.stop();
                initMenu(choices, 1, false, true);
                if (demoMode) {
                    hasSelection = true;
                }
                setSceneWithBackup(26, 55);
                break;
            }
            case 258: {
                // The race value is stored as a numeric string and is parsed here.
                difficulty3 = Integer.parseInt(GameCanvas.getString(Assets.raceValueIds[currentRaceSlot]));
                currentIndex = difficulty4;
                // Picks one of 764 to 766 by default. The checks below run in order and only the
                // first match replaces it.
                fallbackLevel = 764 + GameCanvas.random(0, 3);
                levelRank = playerPlace;
                if (difficulty4 != 0) {
                    if (playerPlace == 1 && difficulty4 == 9) {
                        fallbackLevel = 763;
                    }
                    else if (playerPlace >= 1 && playerPlace + 4 < 20 && GameCanvas.random(0, 100) < 20) {
                        levelRank += GameCanvas.random(1, 4);
                        fallbackLevel = 754;
                    }
                    else if (playerPlace > 10 && GameCanvas.random(0, 100) < 30) {
                        // For places above 10, there is a 30% chance of dropping by 1 to 7.
                        levelRank -= GameCanvas.random(1, 8);
                        fallbackLevel = 755;
                    }
                    else if (playerPlace > 3 && difficulty4 > 3) {
                        fallbackLevel = 750;
                    }
                    else if (playerPlace <= 2 && difficulty4 > 2) {
                        fallbackLevel = 751;
                    }
                    else if (playerPlace > 3 && playerPlace < 10 && difficulty4 > 8) {
                        fallbackLevel = 752;
                    }
                    else if (playerPlace <= 3 && difficulty4 > 7) {
                        fallbackLevel = 753;
                    }
                    else if (playerPlace > 5 && playerPlace < 15) {
                        fallbackLevel = 761;
                    }
                    else if (playerPlace > 15) {
                        fallbackLevel = 762;
                    }
                }
                setScene(29);
                break;
            }
            case 85: {
                selectOption(1);
                break;
            }
            case 78: {
                selectOption(2);
                break;
            }
            case 70: {
                selectOption(0);
                dirty2 = true;
                break;
            }
            case 86: {
                selectOption(5);
                break;
            }
            case 7: {
                levelEnded = true;
                initMenu(choices, 1, false, true);
                GameCanvas.gameRunning = false;
                continueMode = false;
                setSceneWithBackup(26, 31);
                break;
            }
            case 790: {
                levelEnded = false;
                initMenu(choices, 1, false, true);
                GameCanvas.gameRunning = false;
                continueMode = false;
                setSceneWithBackup(26, 31);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows string 63 centered horizontally during the visible part of a 2000 ms blink cycle.
     */
    private static void drawHintIfReady(final int mode) {

        if (isBlinkPhase(2000)) {
            cursorSprites[1].sheet.setPalette(0);
            drawText(GameCanvas.getString(63), 1, screenWidth >> 1, Assets.hintY, 33);
        }
    }

    private static void drawBackground() {
        GameCanvas.setColor(16777215);
        GameCanvas.fillRect(0, 0, screenWidth, screenHeight);
        sprites[3].drawFrame(GameCanvas.graphics, 2, 0, 0);
    }

    private static void drawTitleScreen() {
        // Clean background
        GameCanvas.setColor(0xFFFFFF);
        GameCanvas.fillRect(0, 0, screenWidth, screenHeight);
        sprites[0].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1);
        drawLabel(Assets.splashText, 200, menuStep, 27, false);
    }

    private static void drawOverlay() {
        if (dirty2) {
            drawBackground();
            sprites[3].drawFrame(GameCanvas.graphics, 4, screenWidth >> 1, 46);
            drawMenu(0, false);
            drawSoftKeys(2);
        }
    }

    /**
     * Starts a new run at phase 1. The stage is initialised only when there is no selection, and
     * command 6 sets hasSelection to keep the current stage.
     */
    private static void resetState2() {
        phase = 1;
        demoMode = true;
        loaded = false;
        if (!hasSelection) {
            initStage();
        }
    }

}
