public final class GameScreen extends BaseScreen {

    static int difficulty3;

    private static byte[] spriteData;

    private static byte[] dataBlock2;

    static int currentScene;

    private static boolean dirty2;

    private static Sprite[] cursorSprites;

    private static int[] slotIds;

    private static int selectedItem;

    private static int topItem;

    private static int focusCount;

    // number of menu rows shown at once
    private static int visibleRows;

    private static String hintText2;

    private static int cameraY;

    private static boolean scrollable;

    private static int holdTicks2;

    private static boolean waitForRelease;

    private static int sceneTimer;

    private static int selectPhase;

    static boolean keysHeld = false;

    static int cursorMoves;

    static int actionCount;

    private static int[] levelOrder;

    private static int[][] bubblePositions = new int[6][2];

    static Sprite[] sprites;

    private static int menuStep;

    private static int menuSubStep;

    private static int cameraX;

    private static int animFrame3;

    static boolean soundOn2;

    private static String detailText;

    private static boolean dirty;

    private static boolean flagY;

    private static boolean hapticOn;

    static int baseIndex2;

    private static int[][] particles = new int[60][5];

    private static int[][] bestTimes;

    static int screenWidth = 320;

    static int screenHeight = 240;

    private static String[] labels2;

    private static boolean musicOn = true;

    private static int[][] movers;

    private static int[] itemWidths;

    private static int[] menuOffsets;

    static boolean metricUnits;

    static int playerPlace = 0;

    static int difficulty4 = 0;

    private static int[][] cheatPatterns = {{7, 7, 9, 13, 15, 17}, {7, 9, 9, 13, 15, 17}, {7, 13, 9, 13, 15, 17},
            {7, 7, 7, 7, 7, 17}, {7, 7, 15, 13, 9, 17}, {7, 7, 15, 7, 15, 17}, {7, 13, 15, 13, 15, 17}};

    static void updateMovers(int elapsed) {
        for (int index = 0; index < movers.length; index++) {
            int x = movers[index][1];
            int y = movers[index][2];
            // slot 8 holds the delay before the mover starts moving
            if (movers[index][8] < 0) {
                int newX;
                int newY;
                // Movers in the outer thirds use the speeds in slots 6 and 7, the inner ones slots
                // 4 and 5; each moves away from the screen centre horizontally.
                if (x < screenWidth / 3) {
                    newX = x - movers[index][6];
                    newY = y + movers[index][7];
                } else if (x > 2 * screenWidth / 3) {
                    newX = x + movers[index][6];
                    newY = y + movers[index][7];
                } else if (x < screenWidth / 2) {
                    newX = x - movers[index][4];
                    newY = y + movers[index][5];
                } else {
                    newX = x + movers[index][4];
                    newY = y + movers[index][5];
                }
                // A mover that leaves the screen sideways is switched off through slot 0, which
                // drawMovers checks; its position still updates.
                if (newX < 0 || newX > screenWidth)
                    movers[index][0] = 0;
                movers[index][1] = newX;
                movers[index][2] = newY;
            } else
                movers[index][8] -= elapsed;
        }
    }

    static void drawMovers() {
        for (int index = 0; index < movers.length; index++) {
            if (movers[index][0] != 0) {
                int x = movers[index][1];
                int y = movers[index][2];
                sprites[82].layout.draw(Graphics2.canvas, movers[index][3], x, y, 0);
            }
        }
    }

    private static void moveOrigin(int x, int y) {
        // Graphics2 is translated only by the difference, so cameraX and cameraY must always hold
        // the current translation for the clip helpers below to map coordinates correctly.
        Graphics2.translate(x - cameraX, y - cameraY);
        cameraX = x;
        cameraY = y;
    }

    private static void setClipRegion(int x, int y, int width, int height) {
        Graphics2.canvas.setClip(x - cameraX, y - cameraY, width, height);
    }

    private static void intersectClip(int x, int y, int width, int height) {
        Graphics2.canvas.clipRect(x - cameraX, y - cameraY, width, height);
    }

    // fills the part of the given area that lies inside the current clip
    private static void fillClipped(int x, int y, int width, int height) {
        int clipX = Graphics2.canvas.getClipX();
        int clipRight = clipX + Graphics2.canvas.getClipWidth();
        int clipY = Graphics2.canvas.getClipY();
        int clipBottom = clipY + Graphics2.canvas.getClipHeight();
        // Areas wholly outside the clip draw nothing; the others are trimmed on each side to the
        // clip before filling.
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int delta = clipX - x;
                x += delta;
                width -= delta;
            }
            if (x + width >= clipRight)
                width -= x + width - clipRight;
            if (y < clipY) {
                int delta = clipY - y;
                y += delta;
                height -= delta;
            }
            if (y + height >= clipBottom)
                height -= y + height - clipBottom;
            Graphics2.fillArea(x, y, width, height);
        }
    }

    private static void randomizeBubbles() {
        for (int index = 0; index < 6; index++) {
            bubblePositions[index][0] = Graphics2.randomRange(0, Graphics2.areaWidth);
            bubblePositions[index][1] = Graphics2.randomRange(0, 50);
        }
    }

    private static void spawnParticle(int index) {
        int dx;
        int dy;
        // Half the attempts mark the particle unused with -1 in slot 0 and return. Otherwise a new
        // position and velocity are drawn until the velocity is not (0, 0).
        do {
            if (Graphics2.randomRange(0, 2) == 1) {
                particles[index][0] = -1;
                return;
            }
            particles[index][0] = Graphics2.randomRange(0, screenWidth);
            // Particles start in the lower part of the screen, at least 59 pixels below the
            // middle.
            particles[index][1] = Graphics2.randomRange(screenHeight / 2 - 1 + 60, screenHeight);
            dx = Graphics2.randomRange(0, 8) - 4;
            dy = Graphics2.randomRange(1, 4);
        } while (dx == dy && dy == 0);
        particles[index][2] = dx;
        particles[index][3] = dy;
        particles[index][4] = 1;
    }

    /**
     * Zero returns at once, skipping the rounding call. The factors are 3.6 for metres per second
     * to km/h and 2.237 for mph, for example a value of 10 gives 36 before rounding in metric
     * mode.
     */
    static final int toDisplaySpeed(int value) {
        if (value == 0)
            return 0;
        int result;
        if (metricUnits)
            result = Graphics2.roundFixed(value * 36 / 10);
        else
            result = Graphics2.roundFixed(value * 2237 / 1000);
        return result;
    }

    private static String speedUnitLabel() {
        if (metricUnits)
            return Graphics2.getString(76);
        return Graphics2.getString(77);
    }

    private static int toMph(int value) {
        if (value == 0)
            return 0;
        return Graphics2.roundFixed(value * 2237 / 1000);
    }

    private static int readSignedByte() {
        int raw = Graphics2.readByte();
        // Rebuilds the two's-complement value by hand, for example raw 0xFE gives -((0x01) + 1) =
        // -2, and raw 0x7F gives 127.
        int result;
        if ((raw & 0x80) >> 7 == 1)
            result = -((~raw & 0x7f) + 1);
        else
            result = raw & 0x7f;
        return result;
    }

    private static int readSignedShort() {
        int raw = Graphics2.readShort();
        // Same sign handling for sixteen bits, for example 0xFFFF gives -1 and 0x8000 gives
        // -32768.
        int result;
        if ((raw & 0x8000) >> 15 == 1)
            result = -((~raw & 0x7fff) + 1);
        else
            result = raw & 0x7fff;
        return result;
    }

    static int fixedDiv1000(int value) {
        return Graphics2.fromFixed(value) / 1000;
    }

    /**
     * Multiplies before dividing to keep precision, for example 36 becomes 10.
     */
    static int kmhToMps(int value) {
        return Graphics2.fromFixed(value) * 10 / 36;
    }

    // moves from 'from' towards 'to' by the fixed-point factor, always at least one step
    static int interpolate(int from, int to, int factor) {
        // The factor is clamped to 0..fixedOne, so the result never overshoots 'to'. If the scaled
        // step rounds to zero, one unit is added towards 'to' so repeated calls still reach it.
        int result = from + Graphics2.mulFixed(Math.min(Math.max(factor, 0), Graphics2.fixedOne), to - from);
        if (result == from) {
            int diff = to - from;
            result += diff == 0 ? 0 : diff > 0 ? 1 : -1;
        }
        return result;
    }

    private static int readColor() {
        return 0xff000000 | (Graphics2.readByte() & 0xff) << 16 | (Graphics2.readByte() & 0xff) << 8
            | Graphics2.readByte() & 0xff;
    }

    @Override
    protected final void deactivate() {
        InputState.reset();
        super.deactivate();
    }

    @Override
    protected final void activate() {
        super.activate();
        animFrame3 = 0;
        menuSubStep = 0;
        menuStep = 0;
        InputState.reset();
    }

    public static boolean isBlinkPhase(int period) {
        // True during the second half of each period, for example with a 1000 ms period when the
        // clock's remainder is above 500.
        return (System.currentTimeMillis() % (long) period > (long) (period / 2));
    }

    private static boolean testBit(int value, int bit) {
        return (value >> bit & 1) == 1;
    }

    static int setBit(int value, int bit) {
        return value | 1 << bit;
    }

    private static int clearBit(int value, int bit) {
        return value & ~(1 << bit);
    }

    private static void fillBackground(int x, int y, int width, int height) {
        if (currentScene != 25)
            Graphics2.canvas.setColor(10132122);
        else
            Graphics2.canvas.setColor(13290186);
        Graphics2.canvas.fillRect(x, y, width, height);
    }

    private static String labelFor(int value) {
        // Values from 0 to 100 use the stored labels, so labels2 needs at least 101 entries. Any
        // other value is shown as its number.
        if (value >= 0 && value <= 100)
            return labels2[value];
        return String.valueOf(value);
    }

    private static int centerBox(int lines, int offset) {
        int boxHeight = lines * 14 + 2;
        int boxWidth = 2 * 83;
        // The box is centred vertically, then moved by offset; for 3 lines it is 44 pixels tall
        // and always 166 wide.
        int top = (Graphics2.getHeight() - boxHeight >> 1) + offset;
        drawBox(top, boxWidth, boxHeight);
        return top;
    }

    private static int drawBox(int top, int width, int height) {
        int left = Graphics2.getWidth() - width >> 1;
        fillBackground(left, top, width, height);
        Graphics2.setColor(16777215);
        Graphics2.drawLine(left, top + 1, left + width, top + 1);
        Graphics2.setColor(16777215);
        Graphics2.drawLine(left, top + height - 2, left + width, top + height - 2);
        return top;
    }

    private static String itemLabel(int id) {
        String label;
        if (id == 70)
            label = Graphics2.getString(70) + " "
                + (soundOn2 ? Graphics2.getString(74) : Graphics2.getString(75));
        else if (id == 85)
            label = (Graphics2.getString(85) + " "
                + (musicOn ? Graphics2.getString(74) : Graphics2.getString(75)));
        else if (id == 78)
            label = (Graphics2.getString(78) + " "
                + (metricUnits ? Graphics2.getString(76) : Graphics2.getString(77)));
        else if (id == 86)
            label = (Graphics2.getString(86) + " "
                + (hapticOn ? Graphics2.getString(74) : Graphics2.getString(75)));
        else if (id == 247)
            label = Graphics2.getString(247);
        else
            label = Graphics2.getString(id);
        return label;
    }

    private static void initMenu(int[] items, int selected, boolean paged, boolean delayed) {
        levelOrder = items;
        selectedItem = selected;
        // focusCount excludes the title slot at index 0, so items holds the title id followed by
        // focusCount entries.
        focusCount = levelOrder.length - 1;
        scrollable = false;
        topItem = 0;
        visibleRows = focusCount;
        if (paged) {
            BaseScreen.setFontId(0, 4);

            // This value is overwritten at once; paged menus always show six rows and scroll only
            // with more than six entries.
            visibleRows = BaseScreen.listWidth / 15;
            visibleRows = 6;
            if (6 < focusCount)
                scrollable = true;
        }
        holdTicks2 = 0;
        waitForRelease = delayed;
        hintText2 = null;
        detailText = null;
        selectPhase = 0;
    }

    private static void clearMenu() {
        levelOrder = null;
        selectedItem = 0;
        focusCount = 0;
    }

    private static int pollSelection(boolean allowSideKeys) {
        if (levelOrder == null)
            return -1;
        if (sceneTimer == 0) {
            dirty2 = true;
            if (Graphics2.isKeyPressed(2)) {
                selectedItem++;
                // The modulo turns the selection's distance from the top row into a
                // 0..focusCount-1 value even after wrap-around, so the window scrolls only when
                // the new selection falls outside the visible rows.
                if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
                    dirty2 = true;
                    topItem++;
                    if (topItem >= focusCount)
                        topItem = 0;
                }
                if (selectedItem >= focusCount)
                    selectedItem = 0;
                startMusic();
            } else if (Graphics2.isKeyPressed(1)) {
                selectedItem--;
                if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
                    dirty2 = true;
                    topItem--;
                    if (topItem < 0)
                        topItem = focusCount - 1;
                }
                if (selectedItem < 0)
                    selectedItem = focusCount - 1;
                startMusic();
            } else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) {
                // levelOrder[0] holds the title id, so the selected entry is always read at
                // selectedItem + 1. The jingle plays when sound is on, except on item 70, where it
                // plays only while sound is off.
                if ((levelOrder[selectedItem + 1] != 70 && soundOn2)
                    || (levelOrder[selectedItem + 1] == 70 && !soundOn2))
                    playJingle();
                // With waitForRelease set, the choice is not returned now; the timer phase returns
                // it after eight further polls so the jingle can start first.
                if (!waitForRelease)
                    return levelOrder[selectedItem + 1];
                holdTicks2 = 0;
                sceneTimer = 1;
            } else if ((Graphics2.isKeyPressed(3) || Graphics2.isKeyPressed(4)) && allowSideKeys) {
                // Left and right keys act only on items 70, 85, 78 and 86, whose labels show an
                // on/off or unit state.
                if (levelOrder[selectedItem + 1] == 70 || levelOrder[selectedItem + 1] == 85
                    || levelOrder[selectedItem + 1] == 78 || levelOrder[selectedItem + 1] == 86) {
                    if ((levelOrder[selectedItem + 1] != 70 && soundOn2)
                        || (levelOrder[selectedItem + 1] == 70 && !soundOn2))
                        playJingle();
                    if (!waitForRelease)
                        return levelOrder[selectedItem + 1];
                    holdTicks2 = 0;
                    sceneTimer = 1;
                }
            }
        } else if (sceneTimer == 1) {
            // Each poll in this phase adds one tick; on the ninth poll the stored choice is
            // returned and polling goes back to normal key handling.
            if (holdTicks2 >= 8) {
                holdTicks2 = 0;
                sceneTimer = 0;
                return levelOrder[selectedItem + 1];
            }
            holdTicks2++;
        }
        return -1;
    }

    private static void handleInput(boolean allowSideKeys, boolean allowSelect) {
        if ((Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) && allowSelect)
            playJingle();
        else if (Graphics2.isKeyPressed(19))
            playJingle();
        else if (((Graphics2.isKeyPressed(3) || Graphics2.isKeyPressed(4)) && allowSideKeys)
            || Graphics2.isKeyPressed(2) || Graphics2.isKeyPressed(1))
            startMusic();
    }

    private static int pollSimpleSelection() {
        if (levelOrder == null)
            return -1;
        // A press seen by Graphics2 cancels any pending delayed selection and returns to normal
        // key handling.
        if (Graphics2.pressedFlag)
            selectPhase = 0;
        if (selectPhase == 0) {
            if (Graphics2.isKeyPressed(2)) {
                selectedItem++;
                dirty2 = true;
                if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
                    topItem++;
                    if (topItem >= focusCount)
                        topItem = 0;
                }
                if (selectedItem >= focusCount)
                    selectedItem = 0;
            } else if (Graphics2.isKeyPressed(1)) {
                selectedItem--;
                dirty2 = true;
                if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
                    topItem--;
                    if (topItem < 0)
                        topItem = focusCount - 1;
                }
                if (selectedItem < 0)
                    selectedItem = focusCount - 1;
            } else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) {
                // Unlike pollSelection, this plays the jingle for every item except 70 regardless
                // of sound, and for 70 only while sound is off.
                if (levelOrder[selectedItem + 1] != 70
                    || (levelOrder[selectedItem + 1] == 70 && !soundOn2))
                    playJingle();
                if (!waitForRelease)
                    return levelOrder[selectedItem + 1];
                holdTicks2 = 0;
                selectPhase = 1;
            }
        } else if (selectPhase == 1) {
            if (holdTicks2 >= 8) {
                holdTicks2 = 0;
                selectPhase = 0;
                return levelOrder[selectedItem + 1];
            }
            holdTicks2++;
        }
        return -1;
    }

    private static void drawMenu(int mode, boolean rawLabels) {
        setClipRegion(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
        if (levelOrder == null)
            return;
        int y;
        if (levelOrder[0] != -1) {
            String title = "";
            if (levelOrder[0] != -1)
                title = title + Graphics2.getString(levelOrder[0]);
            // The title may wrap, so its line count from lines[0] is added to the box height and
            // moves the first item down.
            short[] lines = cursorSprites[1].layout.measure(title, Graphics2.getWidth());
            int top = centerBox(focusCount + lines[0] + 1, 0);
            top += 14;
            cursorSprites[1].layout.setFrame(1);
            cursorSprites[1].layout.drawLines(Graphics2.canvas, title, lines, Graphics2.getWidth() >> 1, (top + 14 * (lines[0] - 1) / 2), 0, -1, 3);
            y = top + 14 * lines[0];
        } else {
            y = centerBox(focusCount + 1, 0);
            y += 14;
        }
        for (int item = 1; item < levelOrder.length; item++) {
            if (selectedItem == item - 1)
                sprites[2].layout.draw(Graphics2.canvas, 2, screenWidth >> 1, y, 0);
            int font = 0;
            if (selectedItem == item - 1)
                font = 1;
            cursorSprites[font].layout.setFrame(1);
            String label = rawLabels ? Graphics2.getString(levelOrder[item])
                : itemLabel(levelOrder[item]);
            drawText(label, font, Graphics2.getWidth() >> 1, y, 3);
            y += 14;
        }
    }

    private static void drawMenuItems() {
        BaseScreen.setFontId(0, 4);
        if (dirty2 || dirty) {
            BaseScreen.drawBackground(Graphics2.canvas, 0, 0, 0);

            if (currentScene == 17) {
                sprites[11].layout.setFrame(2);
                sprites[11].draw(Graphics2.canvas, 0, 2 * 60, 83 - 18);
            }

            for (int i = 0; i < Graphics2.countVisible(visibleRows, focusCount); i++) {
                // Rows wrap round the list, so the window can start near the end and continue from
                // the first item.
                int index = (topItem + i) % focusCount;
                int size = 0;
                int x = 0;
                boolean colour = false;
                BaseScreen.setFontId(0, 4);
                int x1 = BaseScreen.itemX;
                int y = BaseScreen.itemY;
                // Item 247 blinks an extra marker when flagY is set.
                if (levelOrder[index + 1] == 247) {
                    if (index != selectedItem) {
                        x = 0;
                        size = 1;
                    } else {
                        x = 1;
                        size = 1;
                    }
                    colour = flagY;
                }
                if (index == selectedItem) {
                    x = 1;
                    size = 1;
                    sprites[2].draw(Graphics2.canvas, 0, 0, (y + i * 15));
                }
                if (colour && isBlinkPhase(1000))
                    sprites[1].draw(Graphics2.canvas, 43, x1 - 25, (y + i * 15));
                cursorSprites[x].layout.setFrame(size);
                drawText(itemLabel(levelOrder[index + 1]), x, x1, y + i * 15, 6);
            }
            if (levelOrder[0] != -1) {
                BaseScreen.setFontId(0, 1);
                drawText(Graphics2.getString(levelOrder[0]), 2, BaseScreen.itemX, BaseScreen.itemY, 3);
            }
        }
    }

    private static boolean isActive() {
        return false;
    }
}
