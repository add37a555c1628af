import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
    final void runFrame()
    {
        try
        {
            // When the log reports that it drew error output, the whole frame is skipped,
            // including the scene update and repaint.
            if (!Log.drawErrors(Graphics2.graphics))
            {
                if (!Graphics2.suspended)
                {
                    // After an interruption the music restart is postponed by 500. dirty is
                    // cleared here, and set again below once the frame is handled.
                    if (Graphics2.interrupted)
                    {
                        if (soundOn2)
                        {
                            delayMillis = 500L;
                        }

                        dirty = false;
                    }

                    if (soundOn2)
                    {
                        // While a sound is playing, the restart countdown is cancelled.
                        if (FileStore.isPlaying())
                        {
                            delayMillis = 0L;
                        }

                        // restart the current song once the delay has run out
                        if (delayMillis > 0L && currentScene != 29 && currentScene != 8 && currentScene != 6 && currentScene != 38 && currentScene != 59 && !continueMode
                                && (delayMillis -= (long) Graphics2.frameTime) <= 0L && lastSelected != -1 && flagW)
                        {
                            FileStore.play(lastSelected, 0, 7);
                            // The countdown is rearmed, so a track that stops is retried every 500
                            // until it plays again.
                            delayMillis = 500L;
                        }
                    }

                    setClipRegion(0, 0, screenWidth, screenHeight);

                    Graphics2.lastFrameTime = System.currentTimeMillis();
                    // The frame time is capped at timeLimit, so a long stall advances totalTime
                    // and the game by at most one capped step. A timeLimit of 0 or less turns the
                    // cap off.
                    if (timeLimit > 0 && Graphics2.frameTime > timeLimit)
                    {
                        Graphics2.frameTime = timeLimit;
                    }
                    Graphics2.totalTime += Graphics2.frameTime;

                    Graphics2.frameCounter += 1;
                }

                // hideTimer counts down only while it is at least 0. A pending back action commits
                // the settings once it drops below 0.
                if (hideTimer >= 0)
                {
                    hideTimer -= frameDelta;
                }
                if (pendingBack && hideTimer < 0)
                {
                    commitSettings(hasExtraRow);
                }
                if (Graphics2.interrupted)
                {
                    Graphics2.clearKeys();
                    System.out.println("interrupt".toString());
                    // The frame after an interruption uses a fixed step of one twelfth of fixedOne
                    // instead of the real elapsed time. This keeps the time spent suspended from
                    // being applied to the game.
                    frameDelta = Graphics2.fixedOne / 12;
                    dirty = true;

                    // An interrupted race goes to the pause menu, and pendingScene remembers the
                    // race so the menu can return to it.
                    if (currentScene == 54)
                    {
                        pendingScene = 54;
                        setScene(33);
                    }

                    // In this demo boss case, the track restarts through SceneTransition at half
                    // volume.
                    if (demoMode && gameMode == 16 && bossPhase != 0 && currentScene == 38)
                    {
                        SceneTransition.play(0, lastSelected, 0, (SceneTransition.volume >> 1), 7);
                    }
                }
                else
                {
                    frameDelta = toSeconds(Graphics2.frameTime);
                }

                if (currentScene == 53 || currentScene == 54)
                {
                    // Leaving the intro or the race by interruption or key 18 unloads sounds
                    // before opening the pause menu.
                    if (Graphics2.interrupted || Graphics2.isKeyPressed(18))
                    {
                        if (soundOn2)
                        {
                            FileStore.unloadAll();
                        }

                        pendingScene = currentScene;
                        setScene(33);
                        Graphics2.clearKeys();
                    }
                }

                // Pressing any key while the menu state is not 1 switches to menu state 1 and
                // swallows that key, so it does not also act as a choice this frame.
                if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0 && menuState != 1)
                {
                    Graphics2.clearKeys();
                    menuState = 1;
                    subPhase = 0;
                    dirty2 = true;
                    dirty = true;
                }

                switch (currentScene)
                {
                    case -1:
                        if (soundOn2)
                        {
                            FileStore.stop();
                        }
                        Graphics2.quit();
                        break;

                    // Quitting takes three frames: the first clears the screen to black, the
                    // second lets that frame show, and the third switches to scene -1, which stops
                    // sound and exits.
                    case 0:
                        Log.debug(new StringBuffer().append("quit =").append(sceneTimer).toString());

                        if (sceneTimer == 0)
                        {
                            Graphics2.graphics.setColor(0x000000);

                            Graphics2.graphics.fillRect(0, 0, screenWidth, screenHeight);

                            sceneTimer++;

                            break;
                        }

                        if (sceneTimer == 1)
                        {
                            sceneTimer++;
                            break;
                        }

                        setScene(-1);
                        break;

                    // This is the one-time start-up: set up the intro, the text encoding and the
                    // records, and load the first sprites from pack /7.
                    case 1:
                        IntroScreen.init(Graphics2.midlet, GloftFWC2.canvas, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
                        Graphics2.setEncoding("UTF-8");
                        colorData = new byte[1];
                        colorData[0] = (byte) 0;
                        loadRecords();
                        Graphics2.openPack("/7");
                        loadSprite(3, true);
                        loadSprite(0, true);
                        Graphics2.closePack();

                        sceneTimer = 3;
                        setScene(2);
                        break;

                    case 2:
                        if (flagB)
                        {
                            menuStep = 0;
                        }

                        new StringBuffer().append("s_loadStep = ").append(menuStep);

                        // Loading is spread over frames, one menuStep per frame, until the step
                        // function reports that it is done.
                        if (runGeneralStep(menuStep))
                        {
                            setScene(4);
                        }

                        menuStep++;
                        break;

                    case 3:
                        if (flagB)
                        {
                            menuStep = 0;
                        }

                        if (runInitStep(menuStep))
                        {
                            setScene(14);
                        }
                        menuStep++;
                        break;

                    case 4:
                        if (flagB)
                        {
                            // The splash stays up for at least a tenth of Assets.splashTime, even
                            // when loading finishes sooner.
                            loadTimer = Assets.splashTime / 10;
                            Graphics2.openPack("/7");
                            loadSprite(106, true);
                            fonts[7] = sprites[106];
                            Graphics2.closePack();

                            menuStep = 0;
                        }

                        if (runMenuEndStep())
                        {
                            if (loadTimer <= 0)
                            {
                                setScene(11);
                            }
                        }
                        loadTimer -= frameDelta;
                        break;

                    case 5:
                        if (flagB)
                        {
                            if (sprites[105] == null)
                            {
                                Graphics2.openPack("/7");
                                loadSprite(105, true);
                                Graphics2.closePack();
                            }
                        }

                        if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
                        {
                            setScene(11);
                        }
                        break;

                    case 6:
                        if (IntroScreen.isEnabled())
                        {
                            // A failed reset re-enters scene 6 so it is tried again.
                            try
                            {
                                resetState();
                            }
                            catch (Throwable e)
                            {
                                setScene(6);
                            }
                        }
                        break;

                    case 7:
                        if (IntroScreen.isEnabled())
                        {
                            int level = 0;

                            // The last pressed key in index order wins. That key is cleared so it
                            // is not read again next frame.
                            for (int i = 0; i != menuIndexMap.length; i++)
                            {
                                if (Graphics2.isKeyDown(i))
                                {
                                    level = menuIndexMap[i];
                                    Graphics2.clearKey(i);
                                }
                            }

                            // Key 18 also clears key 5, so the same confirm press is not handled
                            // twice.
                            if (Graphics2.isKeyDown(18))
                            {
                                level = 25;
                                Graphics2.clearKey(5);
                                Graphics2.clearKey(18);
                            }
                            else if (Graphics2.isKeyDown(19))
                            {
                                level = 26;
                                Graphics2.clearKey(19);
                            }

                            boolean startedLevel = false;
                            try
                            {
                                // Any failure in the intro update sends the flow back to scene 6.
                                startedLevel = IntroScreen.update(level);
                            }
                            catch (Throwable e)
                            {
                                setScene(6);
                            }

                            if (startedLevel)
                            {
                                // lastTrack is restored so the music restart logic has a track to
                                // resume.
                                lastSelected = lastTrack;
                                flagW = false;
                                setScene(17);
                            }
                        }
                        break;

                    case 8:
                        if (flagB)
                        {
                            menuStep = 0;
                            menuSubStep = 0;
                            prepareLoading();
                        }
                        if (runMenuStep())
                        {
                            enterMenu();
                        }
                        break;

                    case 10:
                        setScene(11);
                        break;

                    case 11:
                    {
                        if (flagB)
                        {
                            // The splash sprites are released before the sound question menu is
                            // built.
                            sprites[0] = null;
                            sprites[105] = null;
                            sprites[106] = null;

                            setupMenu(menuD, 1, true, true);
                            menuState = 1;
                        }

                        if (Graphics2.interrupted)
                        {
                            selectedItem = 1;
                        }

                        int key;

                        if ((key = pollSimpleSelection()) != -1)
                        {
                            // Item 68 turns sound on and loads it. Any other choice turns sound
                            // off. Both go on to scene 3.
                            if (key == 68)
                            {
                                soundOn2 = true;
                                loadSounds();
                                playClick();
                            }
                            else
                            {
                                soundOn2 = false;
                            }

                            closeMenu();

                            setScene(3);
                        }
                        break;
                    }

                    case 12:
                    {
                        if (flagB)
                        {
                            setupMenu(menuE, 0, true, true);
                        }

                        if (Graphics2.interrupted)
                        {
                            selectedItem = 1;
                        }

                        int key;

                        if ((key = pollSimpleSelection()) != -1)
                        {
                            if (key == 68)
                            {
                                handleCommand(14);

                                resetFlag = true;
                            }
                            else
                            {
                                setScene(39);
                            }

                            closeMenu();
                        }
                        break;
                    }

                    case 14:
                        if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
                        {
                            loadSounds();

                            setScene(16);
                        }
                        break;

                    case 16:
                        if (flagB && soundOn2)
                        {
                            FileStore.stop();
                            FileStore.play(0, 1, 7);
                            lastSelected = -1;
                            flagW = false;
                        }

                        if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
                        {
                            setScene(17);
                        }
                        break;

                    case 17:
                        if (flagB)
                        {
                            int[] menus = menuA;

                            // The entry with id 247 is taken out of the main menu when the intro
                            // is disabled.
                            if (!IntroScreen.isEnabled())
                            {
                                menus = removeAt(menus, indexOf2(menus, 247));
                            }

                            setupMenu(menus, 0, true, true);
                            // The menu music is restarted only when coming back from loading, the
                            // intro or the season scene. lastSelected -1 keeps the automatic
                            // restart from replacing it.
                            if (defaultScreen == 8 || defaultScreen == 7 || defaultScreen == 52)
                            {
                                if (soundOn2)
                                {
                                    FileStore.stop();
                                    FileStore.play(0, 1, 7);
                                    lastSelected = -1;
                                    flagW = false;
                                }
                            }

                            sprites[104] = null;
                        }

                        // a key sequence typed in the main menu toggles the cheat mode
                        if (Graphics2.isKeyPressed(cheatKeys[cheatIndex]))
                        {
                            new StringBuffer().append("CHEAT: cheat state #").append(cheatIndex);
                            cheatIndex++;
                        }
                        else if (Graphics2.getLastKey() != -1)
                        {
                            cheatIndex = 0;
                        }
                        // Finishing the whole sequence flips cheatActive and starts the count
                        // over, so typing the sequence again switches the mode back.
                        if (cheatIndex == cheatKeys.length)
                        {
                            cheatIndex = 0;
                            cheatActive = (!cheatActive);
                            setCheatMode(cheatActive);
                            new StringBuffer().append("CHEAT: cheat mode is ").append(cheatActive ? "activated" : "deactivated");
                        }

                        handleCommand(pollSimpleSelection());
                        paintMenu(true);
                        break;

                    case 18:
                        // prevMenuState keeps the previous frame's menu state.
                        prevMenuState = menuState;

                        if (flagB)
                        {
                            setupMenu(menuB, 0, true, true);
                            menuState = 2;
                        }

                        handleCommand(pollSimpleSelection());
                        if (Graphics2.isKeyReleased(19))
                        {
                            setScene(17);
                        }
                        paintMenu(true);
                        break;

                    case 19:
                        updateLevelSelect();
                        break;

                    case 20:
                    {
                        if (flagB)
                        {
                            menuState = 2;
                            pendingLevel = 0;
                        }

                        int width = sprites[10].animation.getFrameWidth(0);

                        if (Graphics2.isKeyReleased(3))
                        {
                            scrollTimer = GameConfig.scrollDuration;
                            scrollDelta = -1;

                            // offsetY2 keeps the level shown before the move, so the old and new
                            // entries can be drawn during the scroll.
                            offsetY2 = pendingLevel;
                            pendingLevel--;
                            // pendingLevel cycles through the five entries 0..4 in both
                            // directions.
                            if (pendingLevel < 0)
                            {
                                pendingLevel = 4;
                            }

                            startMusic();
                        }
                        else if (Graphics2.isKeyReleased(4))
                        {
                            startMusic();

                            scrollTimer = GameConfig.scrollDuration;
                            scrollDelta = 1;

                            offsetY2 = pendingLevel;
                            pendingLevel++;
                            if (pendingLevel > 4)
                            {
                                pendingLevel = 0;
                            }
                        }

                        if (scrollTimer > 0)
                        {
                            scrollTimer -= frameDelta;
                            if (scrollTimer < 0)
                            {
                                scrollTimer = 0;
                            }
                        }
                        else
                        {
                            scrollDelta = 0;
                        }

                        if (Graphics2.isKeyReleased(19))
                        {
                            playClick();
                            setScene(17);
                        }

                        // A level can be entered only if bit pendingLevel + 1 of raceFlags[0] is
                        // set. Its group number is parsed from text entry 729 + pendingLevel.
                        if ((Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5)) && testBit(raceFlags[0], pendingLevel + 1))
                        {
                            playClick();
                            currentGroup = Integer.valueOf(Graphics2.getText(729 + (pendingLevel))).intValue();
                            setScene(19);
                        }

                        // The cursor offset shrinks with scrollTimer. With width 100 and the timer
                        // at half its duration, the offset is 50 in the scroll direction.
                        // Multiplying before dividing keeps the integer result exact.
                        cursorOffsetX = (scrollDelta * (width * scrollTimer) / GameConfig.scrollDuration);

                        paintMenu(false);
                        break;
                    }

                    case 21:
                    {
                        if (flagB)
                        {
                            int[] menus = menuC;

                            // The extra row with id 83 is shown only when hasExtraRow is set.
                            if (!hasExtraRow)
                            {
                                menus = removeAt(menuC, indexOf2(menuC, 83));
                            }

                            setupMenu(menus, 0, false, true);
                            menuState = 1;
                        }

                        int choice;
                        handleCommand(choice = pollSelection(true));
                        if (Graphics2.isKeyReleased(19))
                        {
                            playClick();

                            commitSettings(false);
                            setScene(17);
                        }

                        paintMenu(false);
                        break;
                    }

                    case 22:
                    {
                        if (flagB)
                        {
                            setupMenu(slotIds, 0, false, true);
                        }

                        int choice;
                        handleCommand(choice = pollSelection(true));

                        // Command 14 is run a second time with resetFlag cleared.
                        if (choice == 14)
                        {
                            resetFlag = false;
                            handleCommand(choice);
                        }

                        if (choice == 13)
                        {
                            carOffset = 0;
                            setScene(24);
                        }

                        boolean showSelectedOption = false;
                        refreshDetails(false, true);

                        if (Graphics2.isKeyReleased(19))
                        {
                            setScene(17);
                        }

                        paintMenu(true);
                        break;
                    }

                    case 23:
                    {
                        if (flagB)
                        {
                            setupMenu(menuOffsets, 0, false, true);
                        }

                        int key;
                        switch (key = pollSimpleSelection())
                        {
                            // Item 86 opens the car list at offset 9, and item 87 at offset 3.
                            case 86:
                                carOffset = 9;
                                setScene(24);
                                break;

                            case 87:
                                carOffset = 3;
                                setScene(24);
                                break;

                            default:
                                break;
                        }

                        if (Graphics2.isKeyReleased(19))
                        {
                            playClick();
                            setScene(33);
                        }
                        break;
                    }

                    case 24:
                        updateCarList();
                        break;

                    case 25:
                        updateInfoScreen();
                        break;

                    case 26:
                    {
                        if (Graphics2.interrupted)
                        {
                            selectedItem = 1;
                        }
                        if (flagB)
                        {
                            selectedItem = 1;
                        }
                        int key;
                        // Any choice other than 68, including the back key, goes back.
                        if ((key = pollSimpleSelection()) != -1 || Graphics2.isKeyReleased(19))
                        {
                            if (key == 68)
                            {
                                enterMenu();
                            }
                            else
                            {
                                goBack();
                            }
                            closeMenu();
                        }
                        if (defaultScreen == 17)
                        {
                            paintMenu(false);
                        }
                        break;
                    }

                    case 27:
                        updateResults();
                        break;

                    case 28:
                        updateStandings();
                        break;

                    // Unloading the menu happens once on entry: layers, fonts, sprites, sounds and
                    // tables are dropped, with garbage collection before and after.
                    case 29:
                        if (flagB)
                        {
                            menuSubStep = 0;
                            menuStep = 0;
                            Racer.spawnCount = 0;
                            Racer.eventMask = 0;

                            Log.debug("menu unload");
                            Graphics2.collectGarbage();
                            releaseLayer(36);
                            releaseLayer(10);
                            releaseLayer(11);
                            releaseLayer(8);

                            fonts[3] = null;
                            fonts[4] = null;

                            sprites[0] = null;
                            sprites[62] = null;

                            if (soundOn2)
                            {
                                FileStore.unloadAll();
                            }

                            FileStore.unload(0);

                            menuIndexMap = null;
                            bestTimes = null;
                            Graphics2.collectGarbage();
                        }
                        // An interruption restarts loading from step 0.
                        if (Graphics2.interrupted)
                        {
                            menuStep = 0;
                        }

                        dirty2 = true;
                        if (loadLevelStep())
                        {
                            startRace();
                            dirty2 = false;
                        }
                        break;

                    case 31:
                        FileStore.stop();
                        // Loading takes at least two frames. The first frame prepares, clears race
                        // data and paints the loading screen. The second picks the next scene and
                        // loads it.
                        if (sceneTimer == 0)
                        {
                            prepareLoading();
                            clearRaceData();
                        }
                        paintLoading();

                        if (sceneTimer == 1)
                        {
                            showMessage(Assets.loadingMessage, 200, 0, 28, false);
                            // The next scene depends on the mode. Bonus levels continue or return
                            // to the menu. A finished season shows scene 52. An ended level
                            // returns to the menu. Otherwise the next race follows, with
                            // currentIndex advancing.
                            if (bonusLevel)
                            {
                                if (gameMode == 16)
                                {
                                    if (resetFlag && !levelEnded)
                                    {
                                        loadAndGo(8, 40);
                                        resetFlag = false;
                                    }
                                    else
                                    {
                                        levelEnded = false;
                                        loadAndGo(8, 17);
                                    }
                                }
                                else if (demoMode && !levelEnded)
                                {
                                    loadAndGo(8, 19);
                                }
                                else
                                {
                                    levelEnded = false;
                                    loadAndGo(8, 17);
                                }
                            }
                            else if (raceOver)
                            {
                                raceOver = false;
                                loadAndGo(8, 52);
                            }
                            else if (levelEnded)
                            {
                                levelEnded = false;
                                loadAndGo(8, 17);
                            }
                            else
                            {
                                currentIndex++;
                                loadAndGo(8, 39);
                            }

                            finishLoading();
                            break;
                        }
                        sceneTimer++;
                        break;

                    case 32:
                        setScene(pendingScene);
                        continueMode = false;
                        if (soundOn2)
                        {
                        }
                        break;

                    case 33:
                    {
                        if (flagB)
                        {
                            // The pause menu has its own item list in the demo outside mode 16.
                            if (demoMode && gameMode != 16)
                            {
                                setupMenu(slotTimers, 0, false, true);
                            }
                            else
                            {
                                setupMenu(hitPoints, 0, false, true);
                            }

                            continueMode = true;
                            levelEnded = false;
                        }
                        FileStore.stop();

                        // The current track is moved to lastTrack and the automatic restart is
                        // cancelled while the pause menu is open.
                        if (lastSelected != -1)
                        {
                            lastTrack = lastSelected;
                        }

                        lastSelected = -1;
                        delayMillis = 0L;

                        int key;
                        handleCommand(key = pollSimpleSelection());

                        // Leaving the pause menu with the back key rearms the music restart and
                        // returns to the scene that opened it.
                        if (Graphics2.isKeyReleased(19))
                        {
                            continueMode = false;
                            delayMillis = 500L;
                            setScene(pendingScene);
                        }
                        break;
                    }

                    case 35:
                    {
                        if (flagB)
                        {
                            int[] menus = hitBoxes;

                            // The entry with id 86 is removed when there is no save data.
                            if (!hasSaveData())
                            {
                                menus = removeAt(menus, indexOf2(menus, 86));
                            }

                            setupMenu(menus, 0, false, true);
                        }

                        int choice;
                        handleCommand(choice = pollSelection(false));

                        if (Graphics2.isKeyReleased(19))
                        {
                            playClick();
                            setScene(33);

                            commitSettings(false);
                        }
                        break;
                    }

                    case 36:
                    {
                        if (flagB)
                        {
                            setupMenu(choices, 1, false, true);
                            FileStore.stop();
                        }
                        if (Graphics2.interrupted)
                        {
                            selectedItem = 1;
                        }
                        int key;
                        if ((key = pollSimpleSelection()) != -1)
                        {
                            if (key == 68)
                            {
                                try
                                {
                                    // Confirming a reset from any screen other than 39 clears
                                    // progress and defaults and then goes back. From screen 39 it
                                    // only clears chosenIndex, saves, and goes to the main menu.
                                    if (defaultScreen != 39)
                                    {
                                        resetProgress(false, true);
                                        resetDefaults();
                                        Graphics2.closePack();
                                        Graphics2.collectGarbage();
                                    }
                                    else
                                    {
                                        chosenIndex = -1;
                                        saveRecords();
                                    }
                                }
                                catch (Exception e)
                                {
                                    new StringBuffer().append("[!!] cGame.UpdateResetConfirm: ").append(e);
                                }

                                if (defaultScreen != 39)
                                {
                                    goBack();
                                }
                                else
                                {
                                    setScene(17);
                                }
                            }
                            if (key == 67)
                            {
                                goBack();
                            }
                            closeMenu();
                        }

                        paintMenu(false);
                        break;
                    }

                    case 37:
                    {
                        // The game picture under this menu is repainted while dirty is set or
                        // until animFrame3 reaches 3.
                        if (dirty || animFrame3 < 3)
                        {
                            paintGame();
                        }
                        if (flagB)
                        {
                            setupMenu(hitLimits, 1, true, true);
                        }
                        if (Graphics2.interrupted)
                        {
                            selectedItem = 1;
                        }
                        int key;
                        if ((key = pollSimpleSelection()) != -1)
                        {
                            if (key == 68)
                            {
                                startRace();
                            }
                            else
                            {
                                enterMenu();
                            }
                            closeMenu();
                        }
                        break;
                    }

                    case 38:
                    {
                        if (demoMode && !menuOpen)
                        {
                            cameraY2 = 600;
                        }

                        boolean done;

                        if (soundData == null)
                        {
                            done = true;
                        }
                        else
                        {
                            // soundData holds pairs of shorts: the even entry chooses the
                            // animation and instrument, and the odd entry the window frame. That
                            // is why noteOffset is shifted left by one. noteTotal counts pairs,
                            // not shorts.
                            short note = soundData[(noteOffset << 1)];

                            instrument = 5;

                            // Notes 1 and 4 use window instrument 6, and every other note uses 5.
                            if (note == 1)
                            {
                                instrument = 6;
                            }
                            else if (note == 4)
                            {
                                instrument = 6;
                            }

                            // pendingAction runs 0 to open the window, 1 to step through the
                            // entries, 2 to close over several frames, and -1 when finished.
                            switch (pendingAction)
                            {
                                case 0:
                                    BaseScreen.beginWindow(instrument, 4);
                                    BaseScreen.windowVisible = true;
                                    BaseScreen.endWindow(instrument, 4);
                                    noteIndex++;
                                    pendingAction = 1;
                                    dirty2 = true;
                                    break;

                                case 1:
                                {
                                    BaseScreen.beginWindow(instrument, 4);
                                    BaseScreen.windowVisible = true;
                                    BaseScreen.endWindow(instrument, 4);

                                    if (Graphics2.isKeyReleased(19))
                                    {
                                        noteIndex = 0;
                                        pendingAction = 2;
                                    }
                                    else if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5))
                                    {
                                        noteOffset++;
                                        // Going past the last pair steps back to it, so the reads
                                        // below stay inside soundData while the closing phase
                                        // starts.
                                        if (noteOffset >= noteTotal)
                                        {
                                            noteOffset--;
                                            noteIndex = 0;
                                            pendingAction = 2;
                                        }

                                        note = soundData[(noteOffset << 1)];

                                        sprites[6].setAnimation(note + 8, -1);
                                    }

                                    note = soundData[(noteOffset << 1)];

                                    instrument = 5;

                                    if (note == 1)
                                    {
                                        instrument = 6;
                                    }
                                    else if (note == 4)
                                    {
                                        instrument = 6;
                                    }

                                    short freq = soundData[(noteOffset << 1) + 1];

                                    BaseScreen.beginWindow(instrument, 2);
                                    BaseScreen.windowFrame = freq;

                                    // A negative frame value hides the window instead of drawing a
                                    // frame.
                                    BaseScreen.windowVisible = (freq >= 0);

                                    BaseScreen.endWindow(instrument, 2);
                                    dirty2 = true;
                                    break;
                                }

                                case 2:
                                    BaseScreen.beginWindow(instrument, 2);
                                    BaseScreen.windowVisible = false;
                                    BaseScreen.endWindow(instrument, 2);
                                    BaseScreen.beginWindow(instrument, 4);

                                    noteIndex++;
                                    // The closing phase lasts until noteIndex passes 6. The
                                    // tutorial data is then dropped and pendingAction ends at -1,
                                    // which ends the scene.
                                    if (noteIndex > 6)
                                    {
                                        pendingAction = 0;
                                        noteOffset = 0;
                                        soundData = null;
                                        noteTotal = 0;
                                        pendingAction = -1;
                                    }
                                    dirty2 = true;
                                    break;

                                default:
                                    break;
                            }

                            // A null soundData also counts as done, so the scene goes straight on
                            // to the race start.
                            done = (pendingAction == -1);
                        }

                        if (done)
                        {
                            finishTutorial();
                            setScene(53);
                        }
                        break;
                    }

                    // Scene 40 runs command 243 and then falls through into the scene 39 update in
                    // the same frame.
                    case 40:
                        handleCommand(243);

                    case 39:
                        updateTrackSelect();
                        break;

                    case 42:
                        updateModeSelect();
                        break;

                    case 43:
                    {
                        if (flagB)
                        {
                            setupMenu(itemWidths, 0, false, true);
                        }

                        int choice;
                        handleCommand(choice = pollSelection(true));

                        if (choice == 793)
                        {
                            setScene(44);
                        }

                        if (choice == 241)
                        {
                            setScene(45);
                        }

                        boolean showSelectedOption = false;

                        refreshDetails(false, true);

                        if (Graphics2.isKeyReleased(19))
                        {
                            setScene(17);
                        }

                        paintMenu(true);
                        break;
                    }

                    case 44:
                    {
                        boolean loadNewName = false;

                        if (flagB)
                        {
                            // Entering the records screen starts track 10 in place of all loaded
                            // sounds. flagW and lastSelected are set so the automatic restart
                            // keeps it playing.
                            selectedSlot = 0;

                            if (soundOn2)
                            {
                                FileStore.unloadAll();
                                FileStore.load("/6", 10);
                                FileStore.play(10, 0, 7);
                                flagW = true;
                                lastSelected = 10;
                            }

                            loadNewName = true;
                        }

                        if (Graphics2.isKeyPressed(2))
                        {
                            selectedSlot++;
                            if (selectedSlot > 1)
                            {
                                selectedSlot = 0;
                            }
                        }
                        else if (Graphics2.isKeyPressed(1))
                        {
                            selectedSlot--;
                            if (selectedSlot < 0)
                            {
                                selectedSlot = 1;
                            }
                        }
                        else if (Graphics2.isKeyPressed(3))
                        {
                            if (selectedSlot == 0)
                            {
                                selectedTeamIdx--;
                                if (selectedTeamIdx < 0)
                                {
                                    // selectedTeamIdx wraps within 0..10 and teamSlot within 0..2,
                                    // matching the bestScores layout.
                                    selectedTeamIdx = 10;
                                }
                            }
                            else if (selectedSlot == 1)
                            {
                                teamSlot--;
                                if (teamSlot < 0)
                                {
                                    teamSlot = 2;
                                }
                            }

                            loadNewName = true;
                        }
                        else if (Graphics2.isKeyPressed(4))
                        {
                            if (selectedSlot == 0)
                            {
                                selectedTeamIdx++;
                                if (selectedTeamIdx > 10)
                                {
                                    selectedTeamIdx = 0;
                                }
                            }
                            else if (selectedSlot == 1)
                            {
                                teamSlot++;
                                if (teamSlot > 2)
                                {
                                    teamSlot = 0;
                                }
                            }

                            loadNewName = true;
                        }

                        if (loadNewName)
                        {
                            // bestScores is laid out team by team with three slots each: 11 teams
                            // give 33 entries. Team 4 slot 2 reads index 14.
                            formatTime(bestScores[teamSlot + selectedTeamIdx * 3]);
                            driverName = textBuffer.toString();
                        }

                        // Leaving stops track 10 and clears lastSelected so it is not restarted.
                        if (Graphics2.isKeyPressed(19))
                        {
                            FileStore.stop();
                            SceneTransition.stop(10);
                            lastSelected = -1;
                            playClick();
                            setScene(defaultScreen);
                        }
                        break;
                    }

                    case 45:
                        updateExtrasPage();
                        break;

                    case 47:
                    {
                        boolean loadNewName = false;
                        if (flagB)
                        {
                            selectedItem = 0;
                            loadNewName = true;
                        }

                        int rightA = 0;

                        if (Graphics2.isKeyReleased(3))
                        {
                            if (selectedItem == 2)
                            {
                                classIndex--;

                                // classIndex wraps within the length of Assets.lapOptions in both
                                // directions.
                                classIndex = classIndex >= 0 ? classIndex : Assets.lapOptions.length - 1;
                                rightA = 1;
                            }
                            else if (selectedItem == 1)
                            {
                                currentIndex--;
                                if (currentIndex < 0)
                                {
                                    currentIndex = 10;
                                }

                                rightA = 1;
                                loadNewName = true;
                            }
                        }
                        else if (Graphics2.isKeyReleased(4))
                        {
                            if (selectedItem == 2)
                            {
                                classIndex = ++classIndex % Assets.lapOptions.length;

                                rightA = 1;
                            }
                            else if (selectedItem == 1)
                            {
                                // The increment happens before the modulo, so 10 wraps to 0. The
                                // decrement branch wraps 0 to 10, covering the same 11 levels.
                                currentIndex = ++currentIndex % 11;
                                rightA = 1;
                                loadNewName = true;
                            }
                        }
                        else if (Graphics2.isKeyReleased(1))
                        {
                            selectedItem--;
                            if (selectedItem < 0)
                            {
                                selectedItem = 3;
                            }

                            rightA = 1;
                        }
                        else if (Graphics2.isKeyReleased(2))
                        {
                            // Four rows are selectable (0..3), and row 3 is the start command.
                            selectedItem = ++selectedItem % 4;
                            rightA = 1;
                        }
                        else if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5))
                        {
                            if (selectedItem == 3)
                            {
                                handleCommand(261);
                            }
                            else if (spriteData[currentIndex] == 1)
                            {
                                difficulty3 = Integer.parseInt(Graphics2.getText(Assets.lapOptions[classIndex]));

                                gameMode = -1;
                                flagT = false;
                                setScene(29);
                            }

                            rightA = 1;
                        }

                        if (loadNewName && spriteData[currentIndex] == 1)
                        {
                            formatTime(levelIds[currentIndex]);

                            driverName = new StringBuffer().append(labels[levelActors[currentIndex]]).append(" ").append(textBuffer.toString()).toString();
                        }

                        if (Graphics2.isKeyReleased(19))
                        {
                            rightA = 1;
                            setScene(42);
                        }

                        if (rightA != 0)
                        {
                            boolean filterLocked = true;
                            refreshDetails(true, true);
                        }

                        paintMenu(false);
                        break;
                    }

                    case 51:
                        if (flagB)
                        {
                            selectedOption = 0;
                        }
                        refreshDetails(true, false);
                        if (Graphics2.isKeyReleased(19))
                        {
                            commitSettings(true);
                            // Leaving the options screen commits the settings and returns to the
                            // bonus level menu or the track menu.
                            if (bonusLevel)
                            {
                                setScene(47);
                                break;
                            }
                            setScene(39);
                            break;
                        }
                        if (Graphics2.isKeyReleased(1))
                        {
                            dirty2 = true;
                            selectedOption--;
                            if (selectedOption < 0)
                            {
                                // selectedOption wraps in both directions over Assets.optionNames.
                                // Each option's value wraps over its own list in
                                // Assets.optionValues.
                                selectedOption += Assets.optionNames.length;
                            }
                            // Each branch ends the frame with break, so on a frame with navigation
                            // or a value change the animations and paintMenu are skipped.
                            break;
                        }
                        if (Graphics2.isKeyReleased(2))
                        {
                            dirty2 = true;
                            selectedOption++;
                            if (selectedOption == Assets.optionNames.length)
                            {
                                selectedOption = 0;
                            }
                            break;
                        }
                        if (Graphics2.isKeyReleased(3))
                        {
                            activeTable[selectedOption]--;
                            if (activeTable[selectedOption] < 0)
                            {
                                activeTable[selectedOption] += Assets.optionValues[selectedOption].length;
                            }

                            switch (selectedOption)
                            {
                                case 0:
                                    animA = true;
                                    break;

                                case 1:
                                    animC = true;
                                    break;

                                case 2:
                                    animB = true;
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }
                        if (Graphics2.isKeyReleased(4))
                        {
                            activeTable[selectedOption]++;
                            if (activeTable[selectedOption] == Assets.optionValues[selectedOption].length)
                            {
                                activeTable[selectedOption] = 0;
                            }

                            switch (selectedOption)
                            {
                                case 0:
                                    animA = true;
                                    break;

                                case 1:
                                    animC = true;
                                    break;

                                case 2:
                                    animB = true;
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }
                        if (animA)
                        {
                            dirty2 = true;
                            // A value change plays one full cycle of its animation column,
                            // advancing every sixth frame and stopping when it wraps to 0.
                            if (Graphics2.frameCounter % 6 == 0)
                            {
                                int frames = sprites[36].animation.getFrameCount(0);
                                col1X++;
                                if (col1X == frames)
                                {
                                    col1X = 0;
                                    animA = false;
                                }
                            }
                        }
                        if (animB)
                        {
                            dirty2 = true;
                            if (Graphics2.frameCounter % 6 == 0)
                            {
                                int frames = sprites[36].animation.getFrameCount(2);
                                col0X++;
                                if (col0X == frames)
                                {
                                    col0X = 0;
                                    animB = false;
                                }
                            }
                        }
                        if (animC)
                        {
                            dirty2 = true;
                            if (Graphics2.frameCounter % 6 == 0)
                            {
                                int frames = sprites[36].animation.getFrameCount(1);
                                col2X++;
                                if (col2X == frames)
                                {
                                    col2X = 0;
                                    animC = false;
                                }
                            }
                        }

                        paintMenu(false);
                        break;

                    case 52:
                        updateSeasonScene();
                        break;

                    case 53:
                    {
                        // Sounds 15 and 16 are the countdown beeps played in phase 3.
                        if (flagB && soundOn2)
                        {
                            if (lastSelected == -1)
                            {
                                lastSelected = lastTrack;
                                lastTrack = -1;
                            }

                            flagW = true;
                            FileStore.load("/6", 15);
                            FileStore.load("/6", 16);
                        }

                        // transitionA counts time only from phase 1 on. Phase 0 zeroes it, so
                        // every phase measures time from its own start.
                        if (transitionB >= 1)
                        {
                            transitionA += frameDelta;
                        }
                        int xc = -1;

                        updateWorld(frameDelta);

                        switch (transitionB)
                        {
                            case 0:
                                transitionA = 0;
                                player.acceleration = 0;

                                flagD = false;
                                transitionB++;
                                break;

                            case 1:
                                if (transitionC == 0)
                                {
                                    scrollTotal = Graphics2.fixedAdd(scrollTotal, Graphics2.fixedMul(scrollPixels, frameDelta));
                                }
                                else if (transitionC == 1)
                                {
                                    scrollTotal = Graphics2.fixedSub(scrollTotal, Graphics2.fixedMul(scrollPixels, frameDelta));
                                }

                                // scrollTotal is split into a segment index and a position within
                                // a 1024-unit segment. For example, 2500 gives segment 2 at
                                // position 452. The Java % and / keep the sign of a negative
                                // total, so the remainder and the index are wrapped back into
                                // range separately.
                                scrollRemainder = scrollTotal % 1024;
                                historyIndex = scrollTotal / 1024;

                                if (scrollRemainder < 0)
                                {
                                    scrollRemainder += 1024;
                                }
                                // A negative segment index wraps to the end of the track, which
                                // holds columnCount segments.
                                if (historyIndex < 0)
                                {
                                    historyIndex += columnCount;
                                }

                                updateWheel();
                                if (transitionC == 0)
                                {
                                    // The camera height falls linearly from 600 to arenaHeight
                                    // over GameConfig.introDuration. With arenaHeight 204 and half
                                    // the duration gone, it is 600 - 396/2 = 402.
                                    cameraY2 = 600 - (600 - arenaHeight) * transitionA / GameConfig.introDuration;
                                }

                                // Once transitionA passes the duration, the formula would go below
                                // arenaHeight, so the value is clamped.
                                if (cameraY2 < arenaHeight)
                                {
                                    cameraY2 = arenaHeight;
                                }

                                player.steering = 0;
                                if (transitionC == 1)
                                {
                                    // On the reverse pass the intro ends once the view reaches
                                    // bufferSize units beyond the player's position. The view can
                                    // reach that point in the segment just before the player's, or
                                    // it can go past that segment entirely.
                                    if ((historyIndex == player.segment - 1 && scrollRemainder >= player.segmentPos + bufferSize) || historyIndex > player.segment - 1)
                                    {
                                        soundOn = true;
                                    }
                                }
                                if (transitionA > GameConfig.introDuration)
                                {
                                    soundOn = true;
                                }
                                // When the intro ends, the view is placed bufferSize units behind
                                // the player. If that goes back past the start of the player's
                                // segment, it borrows 1024 from the previous segment, wrapping at
                                // segment 0.
                                if (soundOn)
                                {
                                    historyIndex = player.segment;
                                    scrollRemainder = player.segmentPos - bufferSize;
                                    if (scrollRemainder < 0)
                                    {
                                        scrollRemainder += 1024;
                                        historyIndex--;
                                        if (historyIndex < 0)
                                        {
                                            historyIndex += columnCount;
                                        }
                                    }
                                    scrollCount = 0;
                                    curCurve = player.curve;
                                    player.lateralSpeed = 0;
                                    fontId = GameConfig.defaultFont;
                                    pageIndex = 200;
                                    cameraY2 = 204;
                                    // bufferSize is restored to 512 here after the view offset has
                                    // been computed with the value that was in use during the
                                    // intro.
                                    bufferSize = 512;

                                    clipBottomMax = screenHeight;

                                    transitionA = 0;
                                    transitionB++;
                                }
                                break;

                            case 2:
                                xc = 0;
                                playerIndex = Graphics2.fixedAdd(playerIndex, Graphics2.fixedMul(tileSeed, frameDelta));
                                offsetY = Graphics2.fixedToInt(playerIndex);
                                if (transitionA > GameConfig.introHoldTime)
                                {
                                    transitionA = 0;
                                    transitionC = 0;
                                    transitionB++;
                                }
                                break;

                            case 3:
                                xc = 1 + transitionC;
                                // transitionA equals frameDelta only on the first frame after it
                                // was reset. The beep therefore plays once per countdown step,
                                // with a different sound for the last step (xc == 6).
                                if (soundOn2 && soundOn2 && transitionA == frameDelta)
                                {
                                    if (xc == 6)
                                    {
                                        FileStore.play(16, 1, 7);
                                    }
                                    else
                                    {
                                        FileStore.play(15, 1, 7);
                                    }
                                }

                                // Each step lasts GameConfig.countdownStep. transitionC counts the
                                // steps, so xc runs from 1 to 6, and the scene advances to phase 4
                                // after step 6.
                                if (transitionA > GameConfig.countdownStep)
                                {
                                    if (xc == 6)
                                    {
                                        transitionB++;
                                    }
                                    transitionA = 0;
                                    transitionC++;
                                }
                                break;

                            case 4:
                                xc = -1;
                                setScene(54);

                                // Only event types 1 and 2 set status bit 0x2 and arm the boost
                                // timer at the start. The scene has already been switched to 54
                                // either way.
                                if (eventType != 1 && eventType != 2)
                                {
                                    break;
                                }
                                statusCode |= 0x2;
                                nextSpawnX = GameConfig.boostDuration;
                                break;

                            default:
                                break;
                        }

                        if (Graphics2.isKeyReleased(19))
                        {
                            soundOn = true;
                        }

                        paintGame();
                        if (transitionB > 1)
                        {
                            paintHud(4);
                        }
                        else
                        {
                            paintHud(12);
                        }

                        if (xc != -1)
                        {
                            sprites[61].animation.paintFrame(Graphics2.graphics, xc, screenWidth >> 1, offsetY, 0);
                        }

                        // The player's speed is eased toward GameConfig.launchSpeed on every intro
                        // frame, at three times the frame delta per frame.
                        player.speed = approach(player.speed, GameConfig.launchSpeed, frameDelta * 3);
                        break;
                    }

                    case 54:
                    {
                        if (sceneTimer == 0)
                        {
                            // On the first race frame the countdown sprite layer is released and
                            // the race track is started.
                            if (sprites[61] != null)
                            {
                                releaseLayer(61);
                            }
                            sceneTimer++;

                            if (soundOn2)
                            {
                                if (lastSelected == -1)
                                {
                                    lastSelected = lastTrack;
                                    lastTrack = -1;
                                }

                                flagW = true;
                                FileStore.play(lastSelected, 0, 7);
                            }
                        }

                        // each key sequence typed during the race triggers one cheat
                        for (int i = 0; i < cheatProgress.length; i++)
                        {
                            if (Graphics2.isKeyPressed(cheatPatterns[i][cheatProgress[i]]))
                            {
                                cheatProgress[i] += 1;
                            }
                            else if (Graphics2.getLastKey() != -1)
                            {
                                cheatProgress[i] = 0;
                            }

                            if (cheatProgress[i] == cheatPatterns[i].length)
                            {
                                cheatProgress[i] = 0;
                                switch (i)
                                {
                                    case 0:
                                    {
                                        if (demoMode)
                                        {
                                            phase = 3;
                                            break;
                                        }

                                        Racer lb;
                                        if ((lb = enemies[0]) != player)
                                        {
                                            // The leader and the player swap positions, so both
                                            // the enemies array and each racer's position stay
                                            // consistent.
                                            enemies[player.position] = lb;
                                            lb.position = player.position;
                                            enemies[0] = player;
                                            player.position = 0;
                                        }
                                        // Setting the lap to the target lap count makes the race
                                        // finish on this frame.
                                        player.lap = difficulty3;
                                        gameOver2 = true;
                                        break;
                                    }

                                    case 1:
                                    {
                                        if (demoMode)
                                        {
                                            phase = 4;
                                            break;
                                        }

                                        Racer lb;
                                        // This is the same swap as above, with the last place.
                                        if ((lb = enemies[enemies.length - 1]) != player)
                                        {
                                            enemies[player.position] = lb;
                                            lb.position = player.position;
                                            enemies[enemies.length - 1] = player;
                                            player.position = enemies.length - 1;
                                        }
                                        player.lap = difficulty3;
                                        gameOver2 = true;
                                        break;
                                    }

                                    case 2:
                                        paused = true;
                                        pendingX = GameConfig.messageDuration / 3;
                                        setScene(57);
                                        break;

                                    case 3:
                                        player.lap++;
                                        pendingX = GameConfig.messageDuration / 3;
                                        setScene(57);
                                        break;

                                    case 4:
                                        victoryFlag = true;
                                        difficulty3 = -1;
                                        pendingX = GameConfig.messageDuration / 3;
                                        setScene(57);
                                        break;

                                    case 5:
                                        eventType = 1;
                                        setScene(57);
                                        break;

                                    case 6:
                                        startLevel();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }

                        if (victoryFlag)
                        {
                            // digits typed on the keypad build a number that is sent as a debug command
                            for (int i = 1; i <= 15; i++)
                            {
                                if (Graphics2.isKeyPressed(i))
                                {
                                    if (deathCount != 0)
                                    {
                                        deathCount *= 10;
                                    }

                                    if (i < 6)
                                    {
                                        int v = 0;
                                        switch (i)
                                        {
                                            case 1:
                                                v = 2;
                                                break;

                                            case 2:
                                                v = 8;
                                                break;

                                            case 3:
                                                v = 4;
                                                break;

                                            case 4:
                                                v = 6;
                                                break;

                                            case 5:
                                                v = 5;
                                                break;

                                            default:
                                                break;
                                        }

                                        deathCount += v;
                                    }
                                    else
                                    {
                                        deathCount += i - 6;
                                    }
                                }
                            }

                            // Any value of 796 or more is discarded, so only numbers below 796 can
                            // reach debugCommand.
                            if (deathCount >= 796)
                            {
                                deathCount = 0;
                            }

                            // Key 16 sends the collected number and clears it. A value of 0 is
                            // never sent.
                            if (Graphics2.isKeyPressed(16) && deathCount != 0)
                            {
                                debugCommand(deathCount, true);
                                deathCount = 0;
                            }
                        }

                        // In the demo, the race logic stops here for this frame once the demo
                        // update reports an end or the exit menu has been loaded.
                        if (demoMode)
                        {
                            if (loaded)
                            {
                                player.acceleration = 0;
                                paintGame();
                            }
                            if (updateDemo() || loaded)
                            {
                                break;
                            }
                        }
                        else
                        {
                            // Reaching the target lap count ends the race. gameOver2 stays set
                            // once true.
                            gameOver2 = gameOver2 || (player.lap == difficulty3);
                        }

                        if (!gameOver2 && player.lap != -1)
                        {
                            // Lap and total time gain at most 500 per frame, so one long stall
                            // cannot add a large jump to either.
                            levelScores[player.lap] += (frameDelta < 500 ? frameDelta : 500);
                            score += (frameDelta < 500 ? frameDelta : 500);
                        }
                        updateWorld(frameDelta);
                        updateRacers(frameDelta);

                        if (autoPlay)
                        {
                            updateActors();
                        }
                        updateEffects();
                        initSparkles();

                        if (gameOver2 && !demoMode)
                        {
                            // The first finished frame records the result and starts
                            // GameConfig.resultDelay. The results are stored when that delay has
                            // run out.
                            if (resultTimer == 0)
                            {
                                resultTimer = GameConfig.resultDelay;
                                if (player.lap == difficulty3)
                                {
                                    finished[player.driverId] = score;
                                    statusCode |= 0x4;

                                    int us = player.position;
                                    int swap;

                                    // The player's finish time is bubbled up past drivers ahead
                                    // with larger times, one swap per step. This keeps the
                                    // finished table ordered by position as far as the player
                                    // moved.
                                    while (us > 0 && (finished[enemies[us].driverId] < finished[enemies[us - 1].driverId]))
                                    {
                                        swap = finished[enemies[us].driverId];
                                        finished[enemies[us].driverId] = finished[enemies[us - 1].driverId];
                                        finished[enemies[us - 1].driverId] = swap;
                                        us--;
                                    }
                                }
                                else if (player.health <= 0)
                                {
                                    finished[player.driverId] = 0;
                                    statusCode |= 0x8;
                                    sortActorsByOrder();
                                }
                                else if (player.disqualified)
                                {
                                    finished[player.driverId] = 0;
                                    statusCode |= 0x10000;
                                    sortActorsByOrder();
                                }
                                else
                                {
                                    finished[player.driverId] = 0;
                                    statusCode |= 0x4;
                                }
                            }
                            else if ((resultTimer -= frameDelta) <= 0)
                            {
                                player.reset();
                                player.active = false;
                                resultTimer = 0;

                                int prevAm = levelRank;

                                Racer.eventMask = 0;
                                int lvl, slot;
                                if (bonusLevel)
                                {
                                    lvl = currentIndex;
                                    slot = difficulty2;
                                }
                                else
                                {
                                    lvl = difficulty4;
                                    slot = currentRaceSlot;
                                }

                                int place = player.position;

                                // Per-level result tables hold three slots per level, at index lvl
                                // * 3 + slot. For example, level 4 slot 2 is index 14.
                                int idx = lvl * 3 + slot;
                                if (place == 0)
                                {
                                    engineScores[idx]++;
                                }
                                else if (place == 1)
                                {
                                    gearScores[idx]++;
                                }
                                else if (place == 2)
                                {
                                    tyreScores[idx]++;
                                }

                                // best lap time of this race
                                int time = Integer.MAX_VALUE;

                                for (int i4 = 0; i4 < player.lap; i4++)
                                {
                                    if (levelScores[i4] != 0)
                                    {
                                        if (levelScores[i4] < time)
                                        {
                                            time = levelScores[i4];
                                        }
                                    }
                                }

                                if ((idx = lvl * 3 + slot) >= 0)
                                {
                                    if (bestScores[idx] == 0 || time < bestScores[idx])
                                    {
                                        bestScores[idx] = time;
                                        bestUpdated = true;
                                    }
                                }

                                // The per-level record keeps the time and the driver who set it
                                // together, so labels[levelActors[...]] names the holder.
                                if (levelIds[lvl] == 0 || time < levelIds[lvl])
                                {
                                    levelIds[lvl] = time;
                                    levelActors[lvl] = player.driverId;
                                }

                                if (bonusLevel)
                                {
                                    // A top-three finish unlocks the next bonus level (up to index
                                    // 9) or this career level (up to index 12). It marks
                                    // achievement bit 24 only when that level was still locked.
                                    if (player.position < 3 && lvl < 9 && spriteData[lvl + 1] == 0)
                                    {
                                        lastBufferIndex = (lvl + 1);
                                        spriteData[lastBufferIndex] = 1;
                                        gameState = 3;

                                        achievementBits = setBit(achievementBits, 24);
                                    }
                                }
                                else
                                {
                                    if (player.position < 3 && lvl < 13 && spriteData[lvl] == 0)
                                    {
                                        lastBufferIndex = (lvl);
                                        spriteData[lastBufferIndex] = 1;
                                        gameState = 3;

                                        achievementBits = setBit(achievementBits, 24);
                                    }
                                    updateRanking();
                                }

                                Log.debug("before prepare");
                                prepareResults();
                                // prevAm holds levelRank from before updateRanking, so restoreRank
                                // can compare the old and new rank after the results are prepared.
                                restoreRank(prevAm);
                                saveRecords();
                                setScene(27);
                            }
                        }

                        paintGame();
                        // Racers and the overlay are hidden in demo phases 2 and 3.
                        if (!demoMode || (phase != 3 && phase != 2))
                        {
                            paintRacers();
                            paintOverlay();
                        }
                        paintHud(4);

                        drawHud(screenWidth >> 1, 109);

                        if (pendingX > 0)
                        {
                            pendingX -= frameDelta;
                            int offX = 0;
                            int offY = 0;

                            // pendingX counts down from GameConfig.messageDuration. During the
                            // first slideTime the panel drops in from 65 pixels above. During the
                            // last slideTime it slides right toward messageEndX.
                            if (pendingX < GameConfig.messageSlideTime)
                            {
                                offX = (GameConfig.messageSlideTime - pendingX) * (GameConfig.messageEndX - 98) / GameConfig.messageSlideTime;
                            }
                            else if (pendingX > GameConfig.messageDuration - GameConfig.messageSlideTime)
                            {
                                offY = (pendingX - (GameConfig.messageDuration - GameConfig.messageSlideTime)) * (65) / GameConfig.messageSlideTime;
                            }

                            Graphics2.graphics.setColor(0xFFFFFF);

                            fillBox(98 + offX, 60 - offY, bufferImage.getWidth() + 4, 5);

                            Graphics2.graphics.drawImage(bufferImage, 100 + offX, 62 - offY, 0x14);
                        }
                        break;
                    }

                    case 55:
                        startRace();
                        break;

                    case 57:
                    {
                        // The game frame is drawn into an off-screen image by swapping
                        // Graphics2.graphics. The saved context must be put back before the scene
                        // changes, or every later frame would paint into the discarded image.
                        Graphics savedGraphics = Graphics2.graphics;

                        Graphics2.graphics.setColor(0xFFFFFF);

                        setClipRegion(0, 0, 320, 240);

                        fillBox(0, 0, 320, 240);

                        Image frame;
                        Graphics2.graphics = (frame = Image.createImage(screenWidth, screenHeight)).getGraphics();
                        paintGame();

                        // This copies the part of the frame centred horizontally and aligned to
                        // the bottom of the view into bufferImage, which is later slid in as the
                        // message panel.
                        bufferImage.getGraphics().drawImage(frame, -(GameConfig.viewWidth / 2 - bufferImage.getWidth() / 2), -(GameConfig.viewHeight - bufferImage.getHeight()), 0);

                        // turn the captured picture grey, a few rows at a time
                        Image shaded = bufferImage;
                        int one = Graphics2.fixedOne;
                        Graphics target = shaded.getGraphics();
                        // Only as many whole rows as fit in scratchBuffer are converted per pass.
                        // A 4096-int buffer with a 120-pixel-wide image gives 34 rows per pass,
                        // and the last pass is cut short at the image height.
                        int rowsPerPass = scratchBuffer.length / shaded.getWidth();
                        int width = shaded.getWidth();
                        int height = shaded.getHeight();
                        int rowEnd = 0;
                        for (int rowStart = 0; rowStart < height; rowStart = rowEnd)
                        {
                            if ((rowEnd += rowsPerPass) > height)
                            {
                                rowEnd = height;
                            }
                            // Rows rowStart to rowEnd-1 are read and written back at the same
                            // offsets, so the image is converted in place band by band.
                            getImageRGB(shaded, scratchBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart);
                            for (int i = 0; i < (rowEnd - rowStart) * width; i++)
                            {
                                // This is a plain average of the red, green and blue bytes, so
                                // alpha is dropped. Pure red 0xFF0000 becomes 85, written back as
                                // 0x555555.
                                int average = ((scratchBuffer[i] & 0xff) + (scratchBuffer[i] >> 8 & 0xff) + (scratchBuffer[i] >> 16 & 0xff)) / 3;
                                int grey = Graphics2.fixedToInt(average * one);
                                scratchBuffer[i] = grey + (grey << 8) + (grey << 16);
                            }
                            target.drawRGB(scratchBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart, false);
                        }

                        Graphics2.graphics = savedGraphics;

                        setScene(54);
                        break;
                    }

                    case 59:
                    {
                        // The exit menu is built only once per race. loaded marks that it is
                        // shown.
                        if (flagB)
                        {
                            if (!loaded)
                            {
                                loaded = true;
                                exitRequested = false;
                                gameOver = true;
                                player.acceleration = 0;

                                int[] menus = new int[]
                                {
                                    424, 68, 67
                                };
                                setupMenu(menus, 1, false, true);
                            }
                            FileStore.stop();
                        }

                        int key;
                        if ((key = pollSimpleSelection()) != -1)
                        {
                            // Choice 68 restarts the race. Any other choice goes to the loading
                            // scene.
                            if (key == 68)
                            {
                                startRace();
                            }
                            else
                            {
                                setScene(31);
                            }
                            closeMenu();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The frame counter and the post-update and repaint run after every scene,
                // including frames that changed the scene.
                frameCount++;
                postUpdate();
                repaintScreen();
            }
            return;
        }
        catch (Exception e)
        {
            Log.exception(e);
            Log.error(e.getMessage());
            Log.show();
            return;
        }
        catch (OutOfMemoryError e)
        {
            // Out-of-memory reports also log the total and free heap in kilobytes.
            Log.error("WOOPS! OUT OF MEMORY!");
            Log.error(new StringBuffer().append("Total=").append(Runtime.getRuntime().totalMemory() / 1024L).toString());
            Log.error(new StringBuffer().append("Free=").append(Runtime.getRuntime().freeMemory() / 1024L).toString());
            Log.exception(e);
            Log.error(e.getMessage());
            Log.show();
            return;
        }
        catch (Error e)
        {
            Log.exception(e);
            Log.error(e.getMessage());
            Log.show();
            return;
        }
    }

    static int difficulty2;
    private static boolean flagR;
    private static boolean flagS;

    private static int currentIndex;

    static int classIndex;
    private static boolean flagT;

    private static boolean flagU = true;
    private static boolean dirty2;

    private static int[] menuIndexMap;
    private static byte[] decodeBuffer;
    /**
     * cheatKeys is the sequence that toggles the main menu cheat mode. It is the same as the first
     * race pattern.
     */
    private static int[] cheatKeys =
    {
        7, 7, 9, 13, 15, 17
    };

    /**
     * There is one race cheat per row, in the order handled by the switch on i. Each row ends with
     * key 17.
     */
    private static int[][] cheatPatterns =
    {
        {7, 7, 9, 13, 15, 17}, {7, 9, 9, 13, 15, 17}, {7, 13, 9, 13, 15, 17},
        {7, 7, 7, 7, 7, 17}, {7, 7, 15, 13, 9, 17}, {7, 7, 15, 7, 15, 17}, {7, 13, 15, 13, 15, 17}
    };
    private static int[] cheatProgress =
    {
        0, 0, 0, 0, 0, 0, 0
    };

    static boolean bonusLevel;
    static int difficulty3;
    private static byte[] spriteData;
    private static byte[] raceFlags;
    private static int gameState;

    private static int lastBufferIndex;
    private static int[][] bestTimes;

    static boolean paused = false;
    private static long delayMillis;

    private static int lastTrack = -1;
    private static int lastSelected = -1;
    private static boolean flagW = false;
    /**
     * timeLimit caps the time of a single frame.
     */
    private static int timeLimit = toSeconds(200);
    static int baseIndex2;
    private static boolean flagY;
    private static boolean flagZ;
    private static byte[] colorData;
    static int currentScene;
    static int defaultScreen;
    private static int pendingScene;
    private static int sceneTimer;
    private static boolean dirty;
    private static boolean flagB;
    static int frameDelta;
    private static int loadTimer;
    static int score;
    static StringBuffer textBuffer = new StringBuffer();
    private static int[][] drawQueue;
    private static boolean flagD;
    private static boolean blinkPhase;
    static boolean gameOver2;
    static boolean demoMode = false;
    static int gameMode = 0;
    private static int resultTimer;
    static boolean soundOn2;
    private static int[] engineScores;
    private static int[] gearScores;
    private static int[] tyreScores;
    private static int[] bestScores;

    private static int[] levelIds;
    private static int[] levelActors;
    static String[] labels;
    static int[] finished;

    private static int[] stateArray;
    static int chosenIndex = -1;

    private static int currentRaceSlot;

    static int difficulty4;
    private static boolean raceOver;

    private static int[] itemIndices;
    private static int[] baseArray;
    static int[] activeTable;

    private static boolean animA;
    private static boolean animB;
    private static boolean animC;
    private static int col1X;
    private static int col0X;
    private static int col2X;
    private static int selectedOption;
    static Sprite[] sprites;
    private static int[] scratchBuffer;
    private static int menuStep;
    private static int menuSubStep;

    static int pageIndex;
    static int cameraY2;
    private static int scrollCount;
    private static int historyIndex;
    static int scrollRemainder;

    private static int curCurve;
    private static int[] laneMapA;
    private static int[] laneMapB;

    static int columnCount;
    static boolean autoPlay;
    private static int[] animFrames = new int[8];
    private static int[] animTargets = new int[8];
    private static int[] animDone = new int[8];
    private static boolean bestUpdated = false;
    static int raceSlotA = 0;
    static int raceSlotB = 0;
    static int rankingIndex = 0;
    static int rankingCount = 0;
    static int actionCount = 0;
    static int resultIndex = 0;

    private static int[] actorStarts;

    private static int[] actorEnds;
    private static int[] actorIds;
    private static int[] actorRanks;
    private static int[] actorWeights;
    private static int[] intBuffer;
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
    private static int cheatIndex;
    private static boolean cheatActive;
    static int frameCount;
    static int[] levelScores = new int[10];
    static int eventType;
    static int screenWidth = 320;
    static int screenHeight = 240;
    static int clipBottomMax;
    static int fontId = GameConfig.defaultFont;
    static int statusCode;
    static int bonus;
    private static int nextSpawnX;
    private static int pendingX;
    private static Image bufferImage;
    private static int animFrame3;
    private static boolean loaded;
    private static boolean pendingBack;
    private static boolean hasExtraRow;
    private static int achievementBits;
    private static int phase = 1;
    private static int bossPhase;
    private static int arenaHeight = 204;
    static int bufferSize = 512;
    private static boolean menuOpen;

    public static boolean continueMode;
    private static int carOffset;
    private static String driverName;
    private static short[] soundData;
    private static int noteIndex;
    private static int noteOffset;
    private static int pendingAction;
    private static int noteTotal;
    private static int instrument;
    private static boolean victoryFlag;
    private static int deathCount;
    private static int hideTimer;
    private static boolean exitRequested;
    private static boolean gameOver;
    private static int menuState;
    private static int subPhase;
    private static int prevMenuState;
    private static int currentGroup;
    private static int cursorOffsetX;
    private static int scrollDelta;
    private static int scrollTimer;

    static int pendingLevel;
    private static int offsetY2;
    private static boolean levelEnded;
    private static boolean resetFlag;
    static int levelRank;
    private static int[] menuA;
    private static int[] menuB;
    private static int[] menuC;
    private static int[] menuD;
    private static int[] menuE;
    private static int[] choices;
    private static int[] hitBoxes;
    private static int[] hitPoints;
    private static int[] slotTimers;
    private static int[] hitLimits;
    private static int[] slotIds;
    private static int[] menuOffsets;
    private static int[] itemWidths;
    private static int selectedItem;
    private static int selectedTeamIdx;
    private static int teamSlot;
    private static int selectedSlot;
}
