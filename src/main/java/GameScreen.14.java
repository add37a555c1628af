// One part of the class GameScreen: the per-scene drawing switch and the shared screen state.
// The other members of the class are declared in its other parts.
public final class GameScreen extends BaseScreen {

    static int carIndex;
    static int difficulty2;
    private static boolean hasSponsor;
    private static boolean hasPrize;
    private static int currentIndex;
    static int classIndex;
    private static int pendingIndex;
    private static boolean hintVisible;
    private static boolean dirty2;
    private static byte[] colorData;
    static boolean bonusLevel;
    static int raceMode;
    private static byte[] spriteData;
    private static byte[] raceFlags;
    private static int[][] bestTimes;
    private static byte[] decodeBuffer;
    static int currentScene;
    static int defaultScreen;
    private static boolean flagB;
    static int frameDelta;
    private static short[] rowPositions;
    static boolean metricUnits;
    static boolean soundOn;
    private static int[] engineScores;
    private static int[] gearScores;
    private static int[] tyreScores;
    private static int[] damageLevels;
    private static int[] weightLevels;
    private static int[] powerLevels;
    private static int[] brakeLevels;
    private static int selectedCarSlot;
    static int difficulty4;
    private static int[] actorSlots;
    static int[] activeTable;
    private static int column1X;
    private static int column0X;
    private static int column2X;
    private static int selectedOption;
    static Sprite[] sprites;
    private static int[] actorEnds;
    private static Sprite[] cursorSprites;
    private static int loadStep;
    static int pageIndex;
    private static int[] itemWidths;
    private static int[] itemIndices = new int[8];
    static int cursorX = 0;
    static int cursorY = 0;
    private static int[] scratchBuffer;
    private static int[] slotOrder;
    private static int[] slotValues;
    static int screenWidth = 320;
    static int screenHeight = 240;
    static int initialSetting = GameConfig.initialSetting;
    static int animTick;
    static int loadCounter;
    private static boolean hasExtraRow;
    public static int frameCount;
    static int scale = 512;
    private static int messageIndex;
    private static String labelText;
    private static String hintText;
    private static String driverName;
    private static int pendingAction;
    private static int instrument;
    private static boolean showPause;
    private static int menuState;
    private static int cursorOffsetX;
    private static int scrollDelta;
    private static int scrollPosition;
    static int pendingLevel;
    private static int offsetY2;
    private static int[] animValues;
    private static int[] levelOrder;
    private static int selectedItem;
    private static int focusCount;
    private static int selectedTeamIdx;
    private static int teamSlot;
    private static int selectedSlot;

    /**
     * Draws the frame for currentScene. Some scenes return straight after painting, others end in
     * break; both leave the method, so the split only marks where paintMenu or a page change was
     * skipped. Scenes with no case (6, 9, 10, 13 and others) draw nothing.
     */
    private void drawScreen() {
        switch (currentScene) {
            case 1:
                Engine.setColor(0xffffff);
                fillArea(0, 0, screenWidth, screenHeight);
                return;
            case 2:
                drawTitleScreen();
                return;
            case 3:
                {
                    drawBackground();
                    sprites[3].draw(Engine.graphics, 4, screenWidth >> 1, 46);
                    sprites[1].draw(Engine.graphics, 42, screenWidth >> 1, 115);
                    cursorSprites[1].frames.setFlip(0);
                    int centerX = screenWidth >> 1;
                    drawText(Engine.text(62), 1, centerX, 192, 33);
                    drawLabelAt(Assets.barImage, 200, loadStep, 27, false);
                    return;
                }
            case 4:
                // Scene 4 draws only when dirty2 is set, so it is not redrawn until dirty2 is set
                // again.
                if (dirty2) {
                    Engine.setColor(0xffffff);
                    fillArea(0, 0, screenWidth, screenHeight);
                    BaseScreen.drawLayer(Engine.graphics, 18, 0, 0);
                    BaseScreen.selectRegion(18, 8);
                    cursorSprites[0].frames.setFlip(0);
                    String firstLine = "";
                    for (int i = 0; i < 6; i++) {
                        // Text ids 96..101 are joined, each followed by a space, so the line ends
                        // with a trailing space.
                        firstLine = new StringBuffer().append(firstLine).append(Engine.text(i + 96)).append(" ").toString();
                    }
                    drawScaledText(firstLine, 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
                    BaseScreen.selectRegion(18, 9);
                    String secondLine = "";
                    for (int i = 0; i < 11; i++) {
                        // Text ids 105..115 are joined in the same way.
                        secondLine = new StringBuffer().append(secondLine).append(Engine.text(i + 105)).append(" ").toString();
                    }
                    drawScaledText(secondLine, 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
                }
                return;
            case 5:
                {
                    String s = Engine.text(794);
                    Engine.setColor(0xffffff);
                    Engine.fillRect(0, 0, screenWidth, screenHeight);
                    cursorSprites[0].frames.setFlip(0);
                    drawScaledText(s, 0, screenWidth >> 1, screenHeight >> 1, screenWidth - 20, -1, 3, true);
                    sprites[105].draw(Engine.graphics, 0, screenWidth >> 1, 45);
                    drawHintIfReady(0);
                    return;
                }
            case 7:
                introScreen.paint(Engine.graphics);
                break;
            case 8:
                // When defaultScreen is 2 the bar is offset by 27 and the scene ends by break.
                // Otherwise the header and a bar offset by 17 are drawn.
                if (defaultScreen == 2) {
                    if (dirty2) {
                        drawTitleScreen();
                    }
                    drawLabelAt(Assets.barImage, 200, loadStep + 27, 44, false);
                    break;
                }
                drawHeader();
                drawLabelAt(Assets.barImage, 200, loadStep, 17, false);
                return;
            case 11:
                drawOverlay();
                return;
            case 12:
                drawOverlay();
                return;
            case 14:
                {
                    drawBackground();
                    sprites[3].draw(Engine.graphics, 4, screenWidth >> 1, 46);
                    sprites[1].draw(Engine.graphics, 42, screenWidth >> 1, 115);
                    FrameSet latinfont = cursorSprites[1].frames;
                    latinfont.setFlip(0);
                    drawText("\"", 1, 31 - latinfont.getWidth(), 177, 24);
                    String s2 = Engine.text(388);
                    drawScaledText(s2, 1, 31, 177, 184, -1, 20, true);
                    latinfont.setText(s2);
                    // rowPositions[0] holds the number of wrapped lines. The entry at twice that
                    // count gives the x end of the last line, where the closing quote goes.
                    int j13 = 31 + rowPositions[rowPositions[0] << 1];
                    // y of the last line is the start y plus one line step, height plus spacing,
                    // for each earlier line.
                    int k13 = 177 + (rowPositions[0] - 1) * (latinfont.getHeight() + latinfont.getSpacing());
                    drawText("\"", 1, j13, k13, 20);
                    int authorY = k13 + (latinfont.getHeight() + (latinfont.getSpacing() << 1));
                    cursorSprites[0].frames.setFlip(0);
                    drawText("- ENZO FERRARI", 0, 215, authorY, 24);
                    drawHintIfReady(0);
                    return;
                }
            case 15:
                return;
            case 16:
                sprites[104].draw(Engine.graphics, 0, screenWidth >> 1, screenHeight >> 1);
                drawHintIfReady(0);
                return;
            case 17:
                if (menuState != 2) {
                    // This scene sets dirty2 on every frame while the menu is not in state 2.
                    dirty2 = true;
                    drawMenuItems();
                    BaseScreen.selectRegion(0, 11);
                    sprites[1].draw(Engine.graphics, 28, BaseScreen.regionX, BaseScreen.regionY);
                    resetScratch();
                    Engine.graphics.setColor(0xff0000);
                    Engine.graphics.fillRect(270, 120, 6, 80);
                    Engine.graphics.setColor(0xffffff);
                    Engine.graphics.fillRect(271, 121, 4, 78);
                    // scroll bar thumb position for the selected entry
                    int i2 = 122 + 66 * selectedItem / (focusCount - 1);
                    // The clip is narrowed to the 2x8 thumb and reset to the full 320x240 screen
                    // just after, so later drawing is not clipped.
                    Engine.graphics.setClip(272, i2, 2, 8);
                    Engine.graphics.setColor(0xff0000);
                    Engine.graphics.fillRect(272, i2, 2, 8);
                    Engine.graphics.setClip(0, 0, 320, 240);
                    setPage(2);
                    break;
                }
                paintMenu();
                return;
            case 18:
                if (menuState < 2) {
                    drawMenuItems();
                    resetScratch();
                    setPage(3);
                    break;
                }
                paintMenu();
                return;
            case 19:
                paintLevelSelect();
                return;
            case 20:
                if (menuState < 2) {
                    BaseScreen.drawLayer(Engine.graphics, 12, 0, 0);
                    BaseScreen.selectRegion(12, 13);
                    int j3 = BaseScreen.regionX;
                    int l5 = BaseScreen.regionY;
                    drawText(Engine.text(749), 2, j3, l5, 3);
                    // Bit pendingLevel + 1 of raceFlags[0] chooses between the full level details
                    // and the locked message.
                    boolean flag7 = testBit(raceFlags[0], pendingLevel + 1);
                    resetScratch();
                    int l11 = sprites[10].frames.getWidth(0);
                    int k14 = sprites[10].frames.getHeight(0);
                    BaseScreen.selectRegion(12, 5);
                    if (flag7) {
                        int l14 = BaseScreen.regionX;
                        l14 += 20;
                        BaseScreen.selectRegion(12, 7);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(719), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(723 + pendingLevel), 0, l14, BaseScreen.regionY, 6);
                        BaseScreen.selectRegion(12, 2);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(718), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                        cursorSprites[0].frames.setFlip(0);
                        // Integer.valueOf throws NumberFormatException unless the text at 734 +
                        // pendingLevel is a plain decimal integer.
                        int i15 = Integer.valueOf(Engine.text(734 + pendingLevel)).intValue();
                        if (!metricUnits) {
                            // In non-metric mode the value from the text table is scaled by 10/16
                            // in integer arithmetic. 100 becomes 62, and fractions are dropped.
                            i15 = i15 * 10 / 16;
                        }
                        drawText(new StringBuffer().append(i15).append(" ").append(metricLabel()).toString(), 0, l14, BaseScreen.regionY, 6);
                        BaseScreen.selectRegion(12, 3);
                        int m14 = BaseScreen.regionX + 55;
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(717), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(739 + pendingLevel), 0, m14, BaseScreen.regionY, 6);
                        BaseScreen.selectRegion(12, 4);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(716), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(Engine.text(744 + pendingLevel), 0, m14, BaseScreen.regionY, 6);
                    } else {
                        int i14 = BaseScreen.regionY + 8;
                        BaseScreen.selectRegion(12, 8);
                        cursorSprites[0].frames.setFlip(0);
                        int i15 = BaseScreen.regionX;
                        int j15 = screenWidth * 3 / 4;
                        drawScaledText(Engine.text(721), 0, i15, i14, j15, -1, 3, true);
                    }
                    BaseScreen.selectRegion(12, 4);
                    cursorSprites[1].frames.setFlip(1);
                    BaseScreen.selectRegion(12, 6);
                    sprites[2].draw(Engine.graphics, 0, 0, BaseScreen.regionY);
                    if (flag7) {
                        drawTitled(Engine.text(720), Engine.text(729 + pendingLevel), BaseScreen.regionX, BaseScreen.regionY, true, false);
                    } else {
                        drawTitled(Engine.text(720), Engine.text(278), BaseScreen.regionX, BaseScreen.regionY, true, false);
                    }
                    BaseScreen.selectRegion(12, 1);
                    int j14 = BaseScreen.regionX + cursorOffsetX;
                    sprites[10].draw(Engine.graphics, 0, j14, BaseScreen.regionY);
                    sprites[11].frames.setFlip(1);
                    boolean flag5 = false;
                    // While scrollDelta is non-zero, a second copy is drawn offset by one sprite
                    // width in the opposite direction, and scrollPosition is reset to slideDelay.
                    if (scrollDelta != 0) {
                        int k15 = BaseScreen.regionX + cursorOffsetX + -scrollDelta * l11;
                        sprites[10].draw(Engine.graphics, 0, k15, BaseScreen.regionY);
                        sprites[11].draw(Engine.graphics, 2 + offsetY2, k15, BaseScreen.regionY - 40);
                        scrollPosition = GameConfig.slideDelay;
                    } else {
                        // After scrolling stops, scrollPosition counts down by frameDelta. It
                        // stops once it is below -slideDelay, so it settles there.
                        if (scrollPosition >= -GameConfig.slideDelay) {
                            scrollPosition -= frameDelta;
                        }
                        // Drawn while scrollPosition is above 0, which is the start of the
                        // countdown, or after it has passed -slideDelay. It is not drawn in
                        // between, which gives a blink after a slide.
                        if (scrollPosition > 0 || scrollPosition < -GameConfig.slideDelay) {
                            if (flag7) {
                                sprites[11].frames.setFlip(0);
                            } else {
                                flag5 = true;
                            }
                            sprites[10].draw(Engine.graphics, 1, l11 / 2, BaseScreen.regionY);
                        }
                    }
                    sprites[11].draw(Engine.graphics, 2 + pendingLevel, j14, BaseScreen.regionY - 40);
                    sprites[1].draw(Engine.graphics, 30, screenWidth >> 1, BaseScreen.regionY);
                    sprites[1].draw(Engine.graphics, 30, screenWidth >> 1, BaseScreen.regionY + k14);
                    if (flag5) {
                        BaseScreen.selectRegion(12, 8);
                        sprites[1].draw(Engine.graphics, 27, BaseScreen.regionX, BaseScreen.regionY);
                    }
                    // A locked level uses page 1 and an unlocked one uses page 3, so the page
                    // decides which actions the menu offers.
                    if (!flag7) {
                        setPage(1);
                        break;
                    }
                    setPage(3);
                } else {
                    paintMenu();
                }
                return;
            case 21:
                if (menuState != 2) {
                    BaseScreen.selectRegion(0, 4);
                    int k1 = BaseScreen.regionX;
                    int j2 = BaseScreen.regionY;
                    BaseScreen.drawLayer(Engine.graphics, 0, 0, 0);
                    sprites[2].draw(Engine.graphics, 0, 0, j2 + selectedItem * 15);
                    String s1 = soundOn ? Engine.text(74) : Engine.text(75);
                    boolean flag4 = selectedItem == 0;
                    drawTitledAt(Engine.text(70), s1, k1, j2, flag4, false, 130);
                    s1 = metricUnits ? Engine.text(76) : Engine.text(77);
                    flag4 = selectedItem == 1;
                    drawTitledAt(Engine.text(78), s1, k1, j2 + 15, flag4, false, 130);
                    if (hasExtraRow) {
                        flag4 = selectedItem == 2;
                        drawTitledAt(Engine.text(83), null, k1, j2 + 30, flag4, false, 130);
                    }
                    if (levelOrder[0] != -1) {
                        BaseScreen.selectRegion(0, 1);
                        drawText(Engine.text(levelOrder[0]), 2, BaseScreen.regionX, BaseScreen.regionY, 3);
                    }
                    setPage(3);
                    break;
                }
                paintMenu();
                return;
            case 22:
                drawSelect();
                return;
            case 23:
                if (dirty2) {
                    renderRoad();
                    drawMenu(0, true);
                    setPage(3);
                }
                return;
            case 24:
                {
                    boolean overRace = false;
                    // When the previous screen is 33 or 23, this message is laid over the race
                    // view and not drawn on its own layer.
                    if (defaultScreen == 33 || defaultScreen == 23) {
                        overRace = true;
                    }
                    if (flagB || dirty2) {
                        if (!overRace) {
                            sprites[8].setAnimation(0, -1);
                            BaseScreen.selectRegion(14, 4);
                            sprites[8].setPosition(BaseScreen.regionX, BaseScreen.regionY);
                        } else {
                            renderRoad();
                            BaseScreen.selectRegion(14, 3);
                            drawBox(BaseScreen.regionY - cursorSprites[1].frames.getLineHeight() - 5, BaseScreen.regionW + 20, BaseScreen.regionH + 60);
                        }
                    }
                    if (menuState < 2) {
                        if (!overRace) {
                            BaseScreen.drawLayer(Engine.graphics, 14, 0, 0);
                            BaseScreen.selectRegion(14, 14);
                            int titleX = BaseScreen.regionX;
                            int titleY = BaseScreen.regionY;
                            drawText(Engine.text(13), 2, titleX, titleY, 3);
                            cursorSprites[1].frames.setFlip(0);
                            BaseScreen.selectRegion(14, 1);
                            drawText(labelText, 1, BaseScreen.regionX, BaseScreen.regionY, 3);
                            sprites[8].setLoopMode(1);
                            sprites[8].updateFrame();
                            cursorSprites[1].frames.setFlip(0);
                            cursorSprites[0].frames.setFlip(0);
                        } else {
                            cursorSprites[1].frames.setFlip(1);
                            cursorSprites[0].frames.setFlip(1);
                        }
                        BaseScreen.selectRegion(14, 2);
                        if (overRace) {
                            BaseScreen.selectRegion(14, 3);
                            int boxY = BaseScreen.regionY;
                            BaseScreen.selectRegion(14, 2);
                            // Over the race, the heading sits half a line above the box found by
                            // region 3. Region 2 is selected again so that X still comes from
                            // region 2.
                            BaseScreen.regionY = boxY - cursorSprites[1].frames.getLineHeight() / 2;
                        }
                        int titleId = 777 + messageIndex;
                        int headX = BaseScreen.regionX;
                        int headY = BaseScreen.regionY;
                        drawText(Engine.text(titleId), 1, headX, headY, 3);
                        BaseScreen.selectRegion(14, 3);
                        if (overRace) {
                            // Over the race, the body text moves down by two line heights to leave
                            // room for the heading.
                            BaseScreen.regionY += cursorSprites[0].frames.getLineHeight() << 1;
                        }
                        // The clip is only narrowed to 130 pixels when the previous screen was not
                        // 33. It is reset to full screen below in every case.
                        if (currentScene == 24 && defaultScreen != 33) {
                            Engine.graphics.setClip(BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, 130);
                        }
                        drawScaledText(hintText, 0, BaseScreen.regionX + BaseScreen.regionW / 2, BaseScreen.regionY + BaseScreen.regionH / 2, BaseScreen.regionW, -1, 3, true);
                        if (!overRace) {
                            sprites[8].updateFrame();
                            resetScratch();
                        }
                        Engine.graphics.setClip(0, 0, 320, 240);
                        setPage(1);
                    }
                    return;
                }
            case 25:
                drawRaceResults();
                return;
            case 26:
                if (menuState < 2) {
                    if (dirty2) {
                        if (defaultScreen == 17) {
                            BaseScreen.drawLayer(Engine.graphics, 0, 0, 0);
                        } else {
                            renderRoad();
                        }
                        drawMenu(0, false);
                        setPage(3);
                        break;
                    }
                } else {
                    paintMenu();
                }
                return;
            case 27:
                drawRaceIntro();
                return;
            case 28:
                drawMenuBars();
                return;
            case 29:
                drawHeader();
                drawLabelAt(Assets.altBarImage, 200, loadStep, 48, true);
                return;
            case 33:
                if (dirty2) {
                    renderRoad();
                    drawMenu(0, false);
                    setPage(3);
                }
                return;
            case 35:
                if (dirty2) {
                    renderRoad();
                    drawMenu(0, false);
                    setPage(3);
                }
                return;
            case 36:
                if (menuState < 2) {
                    if (dirty2) {
                        BaseScreen.drawLayer(Engine.graphics, 0, 0, 0);
                        drawMenu(0, false);
                        setPage(2);
                        break;
                    }
                } else {
                    paintMenu();
                }
                return;
            case 37:
                renderRoad();
                // Case 37 draws without checking dirty2 or menuState, so it redraws every frame.
                drawMenu(0, false);
                setPage(2);
            // Case 37 falls through into case 54 on purpose: both end with return, and 54 draws
            // nothing of its own.
            case 54:
                return;
            case 38:
                renderRoad();
                if (pendingAction != -1) {
                    BaseScreen.drawLayer(Engine.graphics, instrument, 0, 0);
                    if (pendingAction == 1) {
                        BaseScreen.selectRegion(instrument, 1);
                        int i = BaseScreen.regionX;
                        int j = BaseScreen.regionY;
                        BaseScreen.selectRegion(instrument, 3);
                        cursorSprites[1].frames.setFlip(0);
                        sprites[6].setPosition(i, j);
                        sprites[6].updateFrame();
                        sprites[6].setLoopMode(1);
                        BaseScreen.selectRegion(instrument, 2);
                    }
                    setPage(10);
                }
                return;
            case 39:
                {
                    BaseScreen.drawLayer(Engine.graphics, 11, 0, 0);
                    BaseScreen.selectRegion(11, 4);
                    int j2 = BaseScreen.regionX;
                    int l = BaseScreen.regionY;
                    drawText(Engine.text(355), 2, j2, l, 3);
                    setPage(3);
                    int l3 = difficulty4;
                    BaseScreen.selectRegion(11, 2);
                    int j3 = BaseScreen.regionX;
                    int l4 = BaseScreen.regionY;
                    cursorSprites[0].frames.setFlip(0);
                    int j4 = sprites[1].frames.getWidth(22);
                    // Ten fixed slots are drawn. Slots below difficulty4 use tile 21 and slots
                    // above use tile 22. The slot equal to difficulty4 keeps tile 21 and is drawn
                    // again below with flip 1.
                    for (int l5 = 0; l5 < 10; l5++) {
                        int k5 = 21;
                        if (l5 < l3) {
                            cursorSprites[0].frames.setFlip(0);
                            k5 = 21;
                        } else if (l5 > l3) {
                            cursorSprites[0].frames.setFlip(1);
                            k5 = 22;
                        }
                        sprites[1].draw(Engine.graphics, k5, j3 + l5 * j4, l4);
                        // carTable holds 11 ints per entry. Offset 2 is a text id, 1 is a text id,
                        // 10 is a sprite frame, 4 is a frame index and 0 is a label id.
                        int k8 = GameConfig.carTable[l5 * 11 + 2];
                        drawText(Engine.text(k8), 0, j3 + j4 / 2 + l5 * j4, l4 + 3, 17);
                    }
                    sprites[1].draw(Engine.graphics, 23, 60, l4 + 13);
                    sprites[1].frames.draw(Engine.graphics, 23, 60, l4 + 13, 1);
                    cursorSprites[0].frames.setFlip(1);
                    sprites[1].draw(Engine.graphics, 21, j3 + l3 * j4, l4);
                    int l6 = GameConfig.carTable[l3 * 11 + 2];
                    drawText(Engine.text(l6), 0, j3 + j4 / 2 + l3 * j4, l4 + 3, 17);
                    BaseScreen.selectRegion(11, 10);
                    // Three passes draw a shadow, then a dark edge, then the red face. Later
                    // passes cover earlier ones, so the order matters.
                    drawFrameBox(difficulty4, BaseScreen.regionX + 1, BaseScreen.regionY + 8, Assets.frameStyle, Assets.frameBorder, Assets.frameBorder, 0, 36, 0xcccccc, false, true, false);
                    drawFrameBox(difficulty4, BaseScreen.regionX, BaseScreen.regionY + 2, Assets.frameStyle, Assets.frameBorder, Assets.frameBorder, 0, 36, 0x515151, false, true, false);
                    drawFrameBox(difficulty4, BaseScreen.regionX, BaseScreen.regionY, Assets.frameStyle, Assets.frameBorder, Assets.frameBorder, 0, 36, 0xce5051, false, true, true);
                    BaseScreen.selectRegion(11, 5);
                    sprites[1].draw(Engine.graphics, GameConfig.carTable[difficulty4 * 11 + 10], BaseScreen.regionX, BaseScreen.regionY);
                    BaseScreen.selectRegion(11, 11);
                    int i8 = GameConfig.carTable[difficulty4 * 11 + 1];
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(306), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
                    int j8 = cursorSprites[0].frames.getLineHeight();
                    cursorSprites[0].frames.setFlip(1);
                    drawText(Engine.text(i8), 0, BaseScreen.regionX, BaseScreen.regionY + j8, 20);
                    BaseScreen.selectRegion(11, 12);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(286), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(driverName, 0, BaseScreen.regionX, BaseScreen.regionY + j8, 20);
                    BaseScreen.selectRegion(11, 13);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(310), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
                    BaseScreen.selectRegion(11, 15);
                    sprites[1].draw(Engine.graphics, 23, BaseScreen.regionX, BaseScreen.regionY);
                    BaseScreen.selectRegion(11, 16);
                    drawIconAt(BaseScreen.regionX, BaseScreen.regionY);
                    BaseScreen.selectRegion(11, 14);
                    BaseScreen.regionY -= 15;
                    // regionY is moved up 15 first, so row n sits at (n+1)*14 below the moved
                    // origin.
                    sprites[2].draw(Engine.graphics, 0, 0, BaseScreen.regionY + (selectedItem + 1) * 14);
                    drawMenuRow(258, -1, BaseScreen.regionX, BaseScreen.regionY + 14, 0, false);
                    drawMenuRow(261, -1, BaseScreen.regionX, BaseScreen.regionY + 28, 1, false);
                    drawMenuRow(84, -1, BaseScreen.regionX, BaseScreen.regionY + 42, 2, false);
                    return;
                }
            case 42:
                if (menuState < 2) {
                    BaseScreen.drawLayer(Engine.graphics, 2, 0, 0);
                    BaseScreen.selectRegion(2, 4);
                    int i1 = BaseScreen.regionX;
                    int k = BaseScreen.regionY;
                    drawText(Engine.text(249), 2, i1, k, 3);
                    resetScratch();
                    BaseScreen.selectRegion(2, 13);
                    if (hasSponsor) {
                        // modeTable holds 13 ints per entry, indexed by carIndex*13. Offset 2
                        // selects the row of bestTimes.
                        int j1 = GameConfig.modeTable[carIndex * 13 + 3];
                        sprites[71].draw(Engine.graphics, j1, BaseScreen.regionX, BaseScreen.regionY);
                    }
                    BaseScreen.selectRegion(2, 2);
                    int i2 = GameConfig.modeTable[carIndex * 13];
                    // Rows are pushed down 14 pixels unless bonusLevel is set, which frees the
                    // space used by the extra bonus row.
                    int k2 = 14;
                    if (bonusLevel) {
                        k2 = 0;
                    }
                    boolean flag2 = selectedItem == 0;
                    sprites[2].draw(Engine.graphics, 0, 0, BaseScreen.regionY + selectedItem * 14 + k2);
                    if (hasSponsor) {
                        drawLabelId(250, i2, BaseScreen.regionX, BaseScreen.regionY + k2, flag2, false);
                    } else {
                        drawLabelId(250, 278, BaseScreen.regionX, BaseScreen.regionY + k2, flag2, flag2);
                    }
                    boolean flag3 = selectedItem == 1;
                    if (hasPrize) {
                        drawLabelId(79, 80 + difficulty2, BaseScreen.regionX, BaseScreen.regionY + 14 + k2, flag3, false);
                    } else {
                        drawLabelId(79, Engine.text(278), BaseScreen.regionX, BaseScreen.regionY + 14 + k2, flag3, flag3);
                    }
                    boolean flag4 = testBit(raceFlags[0], pendingLevel + 1);
                    if (bonusLevel) {
                        if (carIndex == 2) {
                            boolean flag5 = selectedItem == 2;
                            if (flag4) {
                                // The index 722 + pendingLevel - 1 + 1 is simply 722 +
                                // pendingLevel.
                                drawTitled(Engine.text(719), Engine.text(722 + pendingLevel - 1 + 1), BaseScreen.regionX, BaseScreen.regionY + 28, flag5, false);
                            } else {
                                drawTitled(Engine.text(719), Engine.text(278), BaseScreen.regionX, BaseScreen.regionY + 28, flag5, flag5);
                            }
                        }
                        if (flag4) {
                            sprites[11].frames.setFlip(0);
                        } else {
                            sprites[11].frames.setFlip(1);
                        }
                        BaseScreen.selectRegion(2, 9);
                        // Page 3 needs both the unlock bit and hasPrize. Otherwise page 1 is used.
                        if (flag4 && hasPrize) {
                            setPage(3);
                        } else {
                            setPage(1);
                        }
                        if (pendingLevel != 0) {
                            sprites[11].draw(Engine.graphics, 1 + pendingLevel, BaseScreen.regionX, BaseScreen.regionY);
                        } else if (carIndex == 0) {
                            sprites[11].draw(Engine.graphics, 1, BaseScreen.regionX, BaseScreen.regionY);
                        } else {
                            sprites[11].draw(Engine.graphics, 0, BaseScreen.regionX, BaseScreen.regionY);
                        }
                        if (!flag4) {
                            BaseScreen.selectRegion(2, 11);
                            sprites[1].draw(Engine.graphics, 27, BaseScreen.regionX, BaseScreen.regionY);
                        }
                    } else {
                        sprites[11].frames.setFlip(0);
                        BaseScreen.selectRegion(2, 9);
                        if (carIndex == 0) {
                            sprites[11].draw(Engine.graphics, 1, BaseScreen.regionX, BaseScreen.regionY);
                        } else {
                            sprites[11].draw(Engine.graphics, 0, BaseScreen.regionX, BaseScreen.regionY);
                        }
                        if (hasPrize) {
                            setPage(3);
                        } else {
                            setPage(1);
                        }
                    }
                    BaseScreen.selectRegion(2, 14);
                    cursorSprites[0].frames.setFlip(1);
                    int l2 = GameConfig.modeTable[carIndex * 13 + 4];
                    drawScaledText(Engine.text(l2), 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
                    BaseScreen.selectRegion(2, 10);
                    cursorSprites[0].frames.setFlip(0);
                    if (carIndex == 2) {
                        int k1 = GameConfig.modeTable[carIndex * 13 + 5];
                        drawScaledText(Engine.text(k1), 0, BaseScreen.regionX, BaseScreen.regionY + 10, BaseScreen.regionW, -1, 20, true);
                    } else {
                        int l1 = GameConfig.modeTable[carIndex * 13 + 5];
                        drawScaledText(Engine.text(l1), 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
                    }
                    cursorSprites[0].frames.setFlip(0);
                    BaseScreen.selectRegion(2, 16);
                    sprites[1].draw(Engine.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
                    drawText(Engine.text(363), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                    cursorSprites[1].frames.setFlip(1);
                    // bestTimes is indexed by the modeTable row, and entries 0 to 2 are shown as
                    // plain integers.
                    drawText(String.valueOf(bestTimes[GameConfig.modeTable[carIndex * 13 + 2]][0]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
                    BaseScreen.selectRegion(2, 15);
                    sprites[1].draw(Engine.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
                    drawText(Engine.text(364), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                    cursorSprites[1].frames.setFlip(1);
                    drawText(String.valueOf(bestTimes[GameConfig.modeTable[carIndex * 13 + 2]][1]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
                    BaseScreen.selectRegion(2, 12);
                    sprites[1].draw(Engine.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
                    drawText(Engine.text(362), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
                    cursorSprites[1].frames.setFlip(1);
                    drawText(String.valueOf(bestTimes[GameConfig.modeTable[carIndex * 13 + 2]][2]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
                    setClipRegion(0, 0, screenWidth, screenHeight);
                    break;
                }
                paintMenu();
                return;
            case 43:
                drawSelect();
                return;
            case 44:
                if (menuState < 2) {
                    resetScratch();
                    boolean flag = false;
                    if (selectedSlot == 0) {
                        flag = true;
                    }
                    BaseScreen.drawLayer(Engine.graphics, 15, 0, 0);
                    BaseScreen.selectRegion(15, 1);
                    int k4 = BaseScreen.regionX;
                    int i5 = BaseScreen.regionY;
                    drawText(Engine.text(793), 2, k4, i5, 3);
                    setPage(1);
                    // The highlight row steps by one font height plus one pixel, starting at y 45.
                    int i9 = 45 + selectedSlot * (1 + cursorSprites[1].frames.getHeight());
                    sprites[2].draw(Engine.graphics, 0, 0, i9);
                    drawLabelId(279, GameConfig.carTable[selectedTeamIdx * 11], 29, 45, flag, false);
                    int j9 = 45 + cursorSprites[1].frames.getHeight();
                    drawLabelId(79, Assets.slotLabels[teamSlot], 29, j9, !flag, false);
                    sprites[1].draw(Engine.graphics, 23, 0, 70);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(280), 0, 29, 75, 20);
                    drawText(Engine.text(281), 0, 170, 75, 17);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(282), 0, 37, 88, 20);
                    // Scores are indexed teamSlot + selectedTeamIdx*3, so teamSlot must be in
                    // 0..2.
                    drawText(labelFor(engineScores[teamSlot + selectedTeamIdx * 3]), 0, 170, 88, 17);
                    // Each following row moves down by the measured value of its label plus 2.
                    int k9 = 88 + (measureText(Engine.text(282), 0) + 2);
                    drawText(Engine.text(283), 0, 37, k9, 20);
                    drawText(labelFor(gearScores[teamSlot + selectedTeamIdx * 3]), 0, 170, k9, 17);
                    k9 += measureText(Engine.text(283), 0) + 2;
                    drawText(Engine.text(284), 0, 37, k9, 20);
                    drawText(labelFor(tyreScores[teamSlot + selectedTeamIdx * 3]), 0, 170, k9, 17);
                    // This result is discarded, and no later row uses it.
                    measureText(Engine.text(284), 0);
                    sprites[1].draw(Engine.graphics, 24, 28, 125);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(286), 0, 29, 130, 20);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(driverName, 0, 170, 130, 17);
                    cursorSprites[1].frames.setFlip(1);
                    drawText(Engine.text(287), 1, 20, 142, 20);
                    sprites[1].draw(Engine.graphics, 23, 0, 156);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(288), 0, 29, 160, 20);
                    drawText(Engine.text(281), 0, 170, 160, 17);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(289), 0, 37, 173, 20);
                    drawText(labelFor(damageLevels[teamSlot]), 0, 170, 173, 17);
                    sprites[1].draw(Engine.graphics, 24, 28, 195);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(291), 0, 29, 183, 20);
                    cursorSprites[0].frames.setFlip(0);
                    drawText(Engine.text(282), 0, 37, 200, 20);
                    drawText(labelFor(weightLevels[teamSlot]), 0, 170, 200, 17);
                    k9 = 200 + (measureText(Engine.text(282), 0) + 2);
                    drawText(Engine.text(283), 0, 37, k9, 20);
                    drawText(labelFor(powerLevels[teamSlot]), 0, 170, k9, 17);
                    k9 += measureText(Engine.text(283), 0) + 2;
                    drawText(Engine.text(284), 0, 37, k9, 20);
                    drawText(labelFor(brakeLevels[teamSlot]), 0, 170, k9, 17);
                    break;
                }
                paintMenu();
                return;
            case 45:
                drawMenuList();
                return;
            case 47:
                if (menuState < 2) {
                    dirty2 = true;
                    BaseScreen.drawLayer(Engine.graphics, 3, 0, 0);
                    BaseScreen.selectRegion(3, 6);
                    int j6 = BaseScreen.regionX;
                    int i7 = BaseScreen.regionY;
                    drawText(Engine.text(259), 2, j6, i7, 3);
                    resetScratch();
                    BaseScreen.selectRegion(3, 5);
                    int j7 = GameConfig.carTable[currentIndex * 11 + 4];
                    // Sprite layer 62 is loaded the first time it is needed, between Engine.load
                    // and Engine.release. A load failure is only printed, so sprites[62] may still
                    // be null on the next line.
                    if (sprites[62] == null) {
                        Engine.load("/7");
                        try {
                            loadLayer(62, true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        Engine.release();
                    }
                    // A spriteData value of 0 for this index draws the car with flip 1 and the
                    // lock sprite. Any other value shows a glyph for the first non-zero score.
                    if (spriteData[currentIndex] == 0) {
                        sprites[62].frames.setFlip(1);
                        sprites[62].draw(Engine.graphics, j7, 80, BaseScreen.regionY + (BaseScreen.regionH >> 1));
                        sprites[1].draw(Engine.graphics, 27, (screenWidth >> 1) - 60, BaseScreen.regionY + (BaseScreen.regionH >> 1));
                    } else {
                        sprites[62].frames.setFlip(0);
                        sprites[62].draw(Engine.graphics, j7, 80, BaseScreen.regionY + (BaseScreen.regionH >> 1));
                        // The score arrays are indexed as three entries per car, by currentIndex*3
                        // + difficulty2. difficulty2 must be in 0..2.
                        int k6 = currentIndex * 3 + difficulty2;
                        BaseScreen.selectRegion(3, 11);
                        if (engineScores[k6] > 0) {
                            sprites[5].frames.drawGlyph(Engine.graphics, 15, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
                        } else if (gearScores[k6] > 0) {
                            sprites[5].frames.drawGlyph(Engine.graphics, 16, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
                        } else if (tyreScores[k6] > 0) {
                            sprites[5].frames.drawGlyph(Engine.graphics, 17, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
                        }
                    }
                    if (spriteData[currentIndex] == 1) {
                        BaseScreen.selectRegion(3, 10);
                        drawTab(currentIndex, BaseScreen.regionX, BaseScreen.regionY, 0, 36, 0x939393, false, true, false);
                        drawTab(currentIndex, BaseScreen.regionX, BaseScreen.regionY - 5, 0, 36, 0xff0000, true, true, true);
                        BaseScreen.selectRegion(3, 9);
                        cursorSprites[0].frames.setFlip(0);
                        int k7 = BaseScreen.regionX;
                        int l7 = BaseScreen.regionY;
                        drawText(Engine.text(286), 0, k7, l7, 6);
                        cursorSprites[0].frames.setFlip(0);
                        drawText(driverName, 0, BaseScreen.regionX, BaseScreen.regionY + 10, 6);
                    } else {
                        BaseScreen.selectRegion(3, 12);
                        cursorSprites[0].frames.setFlip(0);
                        int l8 = BaseScreen.regionX + BaseScreen.regionW / 2;
                        int j9 = BaseScreen.regionY + BaseScreen.regionH / 2;
                        int j10 = BaseScreen.regionW;
                        drawScaledText(Engine.text(791), 0, l8, j9, j10, -1, 3, true);
                    }
                    BaseScreen.selectRegion(3, 7);
                    sprites[2].draw(Engine.graphics, 0, 0, BaseScreen.regionY + selectedItem * 14);
                    boolean flag1 = selectedItem == 0;
                    drawLabelWidth(258, -1, BaseScreen.regionX, BaseScreen.regionY, flag1, false, 105);
                    flag1 = selectedItem == 1;
                    drawLabelWidth(259, GameConfig.carTable[currentIndex * 11], BaseScreen.regionX, BaseScreen.regionY + 14, flag1, false, 80);
                    flag1 = selectedItem == 2;
                    drawLabelWidth(260, Assets.classLabels[classIndex], BaseScreen.regionX, BaseScreen.regionY + 28, flag1, false, 105);
                    flag1 = selectedItem == 3;
                    drawLabelWidth(261, -1, BaseScreen.regionX, BaseScreen.regionY + 42, flag1, false, 105);
                    // The menu page stays at 1 while the car is locked, unless the fourth item is
                    // selected.
                    if (selectedItem != 3 && spriteData[currentIndex] == 0) {
                        setPage(1);
                        break;
                    }
                    setPage(3);
                } else {
                    paintMenu();
                }
                return;
            case 51:
                if (menuState < 2) {
                    int i4 = 6 + cursorSprites[0].frames.getHeight();
                    BaseScreen.drawLayer(Engine.graphics, 4, 0, 0);
                    BaseScreen.selectRegion(4, 6);
                    int k2 = BaseScreen.regionX;
                    int i3 = BaseScreen.regionY;
                    drawText(Engine.text(261), 2, k2, i3, 3);
                    resetScratch();
                    Sprite sprite = sprites[1];
                    sprites[36].frames.draw(Engine.graphics, 2, column0X, 50, 0, 0);
                    sprites[11].frames.setFlip(0);
                    if (bonusLevel) {
                        if (11 == GameConfig.modeTable[selectedCarSlot * 13 + 1]) {
                            sprites[36].frames.draw(Engine.graphics, 3, column2X, 50, 0, 0);
                        } else {
                            sprites[36].frames.draw(Engine.graphics, 1, column2X, 50, 0, 0);
                        }
                        // Frames for a non-zero pendingLevel start at 8 in bonus mode and at 7
                        // otherwise. For level 0 the frame depends only on carIndex.
                        if (pendingLevel != 0) {
                            sprites[11].draw(Engine.graphics, 8 + pendingLevel, 50, 0);
                        } else if (carIndex == 0) {
                            sprites[11].draw(Engine.graphics, 8, 50, 0);
                        } else {
                            sprites[11].draw(Engine.graphics, 7, 50, 0);
                        }
                    } else {
                        sprites[36].frames.draw(Engine.graphics, 1, column2X, 50, 0, 0);
                        if (pendingLevel != 0) {
                            sprites[11].draw(Engine.graphics, 7 + pendingLevel, 50, 0);
                        } else if (carIndex == 0) {
                            sprites[11].draw(Engine.graphics, 8, 50, 0);
                        } else {
                            sprites[11].draw(Engine.graphics, 7, 50, 0);
                        }
                    }
                    sprites[36].frames.draw(Engine.graphics, 0, column1X, 50, 0, 0);
                    boolean flag6 = selectedOption == 0;
                    i4 -= 3;
                    BaseScreen.selectRegion(4, 8);
                    sprites[2].draw(Engine.graphics, 0, 0, BaseScreen.regionY + selectedOption * i4);
                    drawLabelWidth(323, Assets.optionLabels[0][activeTable[0]], BaseScreen.regionX, BaseScreen.regionY, flag6, false, 105);
                    // Level 1 swaps the second option to label 324 and option table 3.
                    if (pendingLevel != 1) {
                        flag6 = selectedOption == 1;
                        drawLabelWidth(325, Assets.optionLabels[1][activeTable[1]], BaseScreen.regionX, BaseScreen.regionY + i4, flag6, false, 105);
                    } else {
                        flag6 = selectedOption == 1;
                        drawLabelWidth(324, Assets.optionLabels[3][activeTable[1]], BaseScreen.regionX, BaseScreen.regionY + i4, flag6, false, 105);
                    }
                    flag6 = selectedOption == 2;
                    drawLabelWidth(322, Assets.optionLabels[2][activeTable[2]], BaseScreen.regionX, BaseScreen.regionY + i4 * 2, flag6, false, 105);
                    BaseScreen.selectRegion(4, 9);
                    int j5 = cursorSprites[1].frames.getHeight();
                    cursorSprites[1].frames.setFlip(0);
                    int ax = BaseScreen.regionX;
                    int ay = BaseScreen.regionY;
                    drawText(Engine.text(256), 1, ax, ay, 6);
                    int bx = BaseScreen.regionX;
                    int by = BaseScreen.regionY + j5;
                    drawText(Engine.text(254), 1, bx, by, 6);
                    int cx = BaseScreen.regionX;
                    int cy = BaseScreen.regionY + j5 * 2;
                    drawText(Engine.text(255), 1, cx, cy, 6);
                    BaseScreen.selectRegion(4, 7);
                    // bar lengths follow the balance between the chosen settings
                    int l9 = (2 * (activeTable[0] - 1 + (activeTable[2] - 1)) + 8) << 2;
                    sprite.draw(Engine.graphics, 31, BaseScreen.regionX, BaseScreen.regionY);
                    sprite.draw(Engine.graphics, 31, BaseScreen.regionX, BaseScreen.regionY + j5);
                    sprite.draw(Engine.graphics, 31, BaseScreen.regionX, BaseScreen.regionY + j5 * 2);
                    // Every bar is drawn in full and then clipped to its length. The next
                    // setClipRegion replaces this clip, so the order of clip then draw must stay
                    // paired for each row.
                    setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, l9, BaseScreen.regionH);
                    sprite.draw(Engine.graphics, 7, BaseScreen.regionX, BaseScreen.regionY);
                    // The second bar goes down as activeTable[1] and activeTable[2] go up. With
                    // both at 2 this is (2*(-1 + -1) + 8) << 2 = 16.
                    int i12 = (2 * (-1 * (activeTable[1] - 1) + -1 * (activeTable[2] - 1)) + 8) << 2;
                    setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, i12, BaseScreen.regionH);
                    sprite.draw(Engine.graphics, 7, BaseScreen.regionX, BaseScreen.regionY + j5);
                    // The third bar rises with activeTable[1] and falls with activeTable[0]. With
                    // equal values it stays at the base of 32.
                    int j12 = (2 * (activeTable[1] - 1 + -1 * (activeTable[0] - 1)) + 8) << 2;
                    setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, j12, BaseScreen.regionH);
                    sprite.draw(Engine.graphics, 7, BaseScreen.regionX, BaseScreen.regionY + j5 * 2);
                    // The full-screen clip is restored here, so overlays drawn after this scene
                    // are not cut to the last bar.
                    setClipRegion(0, 0, screenWidth, screenHeight);
                    setPage(1);
                    break;
                }
                paintMenu();
                return;
            case 52:
                drawResultScreen();
                return;
            case 59:
                // Scene 59 only draws while showPause is set.
                if (showPause) {
                    renderRoad();
                    setPage(2);
                    drawMenu(0, false);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
