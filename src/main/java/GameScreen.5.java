public final class GameScreen extends BaseScreen {
    static int totalLaps;
    private static byte[] spriteData;
    private static byte[] raceFlags;
    private static int gameState;
    private static int lastSelected = -1;
    private static boolean flagX = true;
    static int frameDelta;
    static int gameMode = 0;
    static boolean metricUnits;
    static int columnCount;
    static int envelopeA;
    static boolean autoPlay;
    static int scoreOffset = 0;
    static int lives = 0;
    static boolean pendingLivesMessage = false;
    static boolean bonusActive = false;
    private static int collisions = 0;
    static boolean hasBonusItem = false;
    static int lowLimit = 50;
    static int highLimit = 75;
    static int elapsedTime = 0;
    static int minSpeed = 0;
    static int startTime = 0;
    static int cursorMoves = 0;
    static int actionCount = 0;
    private static boolean hasCoinBonus;
    private static int boostCount = 0;
    private static boolean hasSpecialBonus;
    static Racer player;
    static Racer[] enemies;
    static int maxEnergy;
    static int[] levelScores = new int[10];
    private static int pendingX;
    private static boolean menuDirty = false;
    private static int flagsA;
    private static int flagsB;
    private static int paramJ;
    private static int currentHp;
    private static int flagC;
    private static int phase = 1;
    private static int reloadTicks = toSeconds(5000);
    private static int cooldown = 0;
    private static int paramP;
    private static int holdTicks;
    private static int bossPhase;
    private static boolean bossActive;
    private static int bossRound;
    private static boolean initDone;
    private static int completedMask;
    private static int bossCooldown;
    private static int energyRemaining;
    private static int bonusValue;
    private static int scoreDisplay;
    private static boolean timerWarn;
    private static boolean timerBlink;
    private static boolean showBonus;
    private static int bonusThreshold;
    private static int animFrame2 = 4;
    private static boolean menuOpen;
    private static boolean exitRequested;
    private static boolean gameOver;
    private static boolean levelEnded;

    private static boolean updateState() {
        // Caps one frame's elapsed time at 500 so a long stall (for example 2000 after a pause)
        // cannot drain cooldowns, timers or boss counters in a single jump; every per-frame
        // subtraction below uses this clamped step.
        int step = frameDelta < 500 ? frameDelta : 500;
        // Phase 2 only counts its cooldown down and then leaves through scene 59; all per-mode
        // rules run in the other phases.
        if (phase != 2) {
            if (cooldown > 0) cooldown -= step;
            // Once the phase 3 delay has run out, the screen moves to scene 31 and the end, exit
            // and game-over flags are cleared, so the move happens only once.
            if (cooldown <= 0 && phase == 3) {
                levelEnded = false;
                setScene(31);
                gameOver = exitRequested = false;
            }
            // initDone makes the completion bookkeeping run a single time per phase 3, even though
            // phase 3 lasts many frames while its cooldown drains.
            if (phase == 3 && !initDone) {
                initDone = true;
                // Mode 16 is never recorded in flagsA, so it can neither finish an era nor count
                // toward the all-modes bit.
                if (gameMode != 16) {
                    final int flagsA1 = flagsA;
                    final int gameMode1 = gameMode;
                    // Sets bit gameMode in flagsA; for example, finishing mode 5 sets 1 << 5 = 32.
                    flagsA = flagsA1 | 1 << gameMode1;
                    final int eraYear = getEraYear(gameMode);
                    int eraComplete = 1;
                    // Only modes 0 to 15 are checked; the era counts as complete only when every
                    // mode with the same era year has its bit set.
                    for (int i = 0; i < 16; ++i) {
                        if (getEraYear(i) == eraYear && !testBit(flagsA, i)) {
                            eraComplete = 0;
                            break;
                        }
                    }
                    if (eraComplete != 0) {
                        // every mode of this era is done: unlock the era's trophy bit
                        int trophyBit = 0;
                        if (eraYear == 1958) {
                            trophyBit = 2;
                        } else if (eraYear == 1964) {
                            trophyBit = 3;
                        } else if (eraYear == 1975) {
                            trophyBit = 4;
                        } else if (eraYear == 1983) {
                            trophyBit = 5;
                        } else if (eraYear == 2000) {
                            trophyBit = 6;
                        }
                        // The trophy bit is set only the first time, and only then is gameState
                        // set to 4. An era year outside the five listed leaves trophyBit at 0, so
                        // bit 0 is tested and set instead.
                        if (!testBit(raceFlags[0], trophyBit)) {
                            gameState = 4;
                            final byte[] flags = raceFlags;
                            final byte current = raceFlags[0];
                            flags[0] = (byte) (current | 1 << trophyBit);
                        }
                    }
                    int allComplete = 1;
                    // Bit 11 of flagsB is set only once all 16 mode bits, 0 to 15, are present in
                    // flagsA.
                    for (int j = 0; j < 16; ++j) {
                        if (!testBit(flagsA, j)) {
                            allComplete = 0;
                            break;
                        }
                    }
                    if (allComplete != 0) {
                        final int flagsB1 = flagsB;
                        flagsB = flagsB1 | 1 << 11;
                    }
                    // Persists the updated flags right after they change, inside the one-time
                    // initDone block.
                    commitFlags(true);
                }
            }
            switch (gameMode) {
                case 8: {
                    // Time added at each checkpoint crossing in this mode, in the same fixed-point
                    // units as energyRemaining.
                    final int bonusTime = Graphics2.toFixed(50);
                    animFrame2 = 4;
                    energyRemaining -= step;
                    checkWinCondition(3, 14, 518);
                    if (phase == 1) {
                        if (energyRemaining < Graphics2.toFixed(20)) {
                            timerBlink = (timerWarn = true);
                        }
                        // phase cannot be 4 here, because the enclosing test requires phase 1, so
                        // only the timer running out reaches this branch. The lap-2 finish line
                        // picks message 517; any other place picks 519.
                        if (phase == 4 || energyRemaining <= 0) {
                            if (player.lap == 2 && player.distance == 0) {
                                showMessageById(517, true);
                            } else {
                                showMessageById(519, true);
                            }
                            resetSelection();
                        }
                        // paramP works as a latch: the bonus is granted once at distance 0, and
                        // the latch is cleared again at distance 1, so the bonus cannot be added
                        // again while the racer stays on the line.
                        if (phase == 1 && paramP == 0 && player.distance == 0) {
                            if (player.lap == 1) {
                                // levelScores is indexed by lap - 1, so lap 1 reads entry 0.
                                if (levelScores[player.lap - 1] > bonusTime) {
                                    showMessageById(516, false);
                                }
                                energyRemaining += bonusTime;
                            }
                            if (player.lap == 2) {
                                energyRemaining += bonusTime;
                            }
                            paramP = 1;
                        }
                        if (player.distance == 1) {
                            paramP = 0;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    animFrame2 = 4;
                    handleStageEvent(totalLaps, 0, 480, 481);
                    break;
                }
                case 5: {
                    animFrame2 = 4;
                    if (phase == 1) {
                        energyRemaining += step;
                        // Before the first lap is counted, lap - 1 would be negative and index
                        // levelScores out of range, so the mode waits.
                        if (player.lap <= 0) {
                            break;
                        }
                        // When a new lap starts, the lap timer goes back to zero and this lap's
                        // time limit is loaded from levelScores.
                        if (player.lastLap != player.lap) {
                            energyRemaining = 0;
                            bonusValue = levelScores[player.lap - 1];
                        }
                        if (energyRemaining < Graphics2.toFixed(2)) {
                            showBonus = true;
                            bonusThreshold = toSeconds(300);
                        } else {
                            showBonus = false;
                        }
                        // The warning turns on when fewer than 10 fixed seconds are left before
                        // the lap limit; once set it stays set.
                        if (bonusValue - energyRemaining < Graphics2.toFixed(10)) {
                            timerWarn = true;
                        }
                        // Going over the lap limit ends the run. This check comes before the
                        // finish check, so a lap that is over its limit fails even on the final
                        // line.
                        if (energyRemaining > bonusValue) {
                            showMessageById(494, true);
                            resetSelection();
                            break;
                        }
                        if (player.lap == totalLaps && player.distance == 0) {
                            player.throttle = 0;
                            phase = 3;
                            showMessageById(493, true);
                            // All finish branches wait four delay units in phase 3 before the
                            // scene changes above.
                            cooldown = (GameConfig.delayUnit << 2);
                        }
                        if (player.lap == 1 && player.distance == 4) {
                            showMessageById(495, false);
                        }
                        if (player.lap == 2 && player.distance == 4) {
                            showMessageById(496, false);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 1: {
                    animFrame2 = 4;
                    paramJ = 3;
                    // The hit count is copied into the HUD value only on frames that have a lives
                    // message pending.
                    if (pendingLivesMessage) {
                        currentHp = lives;
                    }
                    if (phase == 1) {
                        if (player.lap == 3 && player.distance >= 0 && !player.disqualified) {
                            // Passing needs a scaled speed above 110 and at most 3 hits. The phase
                            // != 3 test is always true inside the phase 1 block.
                            if (scaleSize(elapsedTime) > 110 && lives <= 3 && phase != 3) {
                                phase = 3;
                                showMessageById(451, false);
                                cooldown = (GameConfig.delayUnit << 2);
                                player.throttle = 0;
                            } else {
                                phase = 4;
                                showMessage(formatString(448, new Object[] { new Integer(scaleTime(elapsedTime)), metricLabel(), new Integer(lives) }), false);
                                resetSelection();
                            }
                        } else if (lives > 3) {
                            phase = 4;
                            showMessage(Graphics2.getString(447), false);
                            resetSelection();
                        } else if (pendingLivesMessage) {
                            // The index is the number of hits still allowed: 3 hits picks message
                            // 446, 2 picks 445 and 1 picks 444. With no hits, 3 - 0 = 3 matches no
                            // case, so nothing is shown, but the pending flag is still cleared.
                            switch (3 - lives) {
                                case 0: {
                                    showMessage(Graphics2.getString(446), false);
                                    break;
                                }
                                case 1: {
                                    showMessage(Graphics2.getString(445), false);
                                    break;
                                }
                                case 2: {
                                    showMessage(Graphics2.getString(444), false);
                                    break;
                                }
                            }
                            pendingLivesMessage = false;
                        }
                        if (player.lap == 1 && player.distance == 0) {
                            if (scaleSize(elapsedTime) < 110) {
                                showMessage(formatString(449, new Object[] { new Integer(scaleTime(elapsedTime)), metricLabel() }), false);
                                break;
                            } else {
                                showMessageById(450, false);
                                break;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 2: {
                    paramJ = 5;
                    animFrame2 = 4;
                    // The rival is enemies[1] when the player holds position 0, and enemies[0]
                    // otherwise.
                    final int rivalIndex = player.position == 0 ? 1 : 0;
                    final int gap;
                    // A rival more than 8192 gap units behind switches to aiMode 6; otherwise it
                    // goes back to mode 0 every frame.
                    if ((gap = Racer.gapBetween(enemies[rivalIndex], player)) > 8192) {
                        enemies[rivalIndex].aiMode = 6;
                    } else {
                        enemies[rivalIndex].aiMode = 0;
                    }
                    if (enemies[rivalIndex].aiMode == 6 && cooldown <= 0) {
                        animFrame2 = 10;
                        showMessageById(463, false);
                        cooldown = reloadTicks;
                    }
                    // The message fires only on distances that are multiples of 70, which keeps it
                    // from repeating on every frame.
                    if (Racer.gapBetween(player, enemies[rivalIndex]) > 8192 && player.distance % 70 == 0) {
                        animFrame2 = 10;
                        if (Graphics2.randomInt(0, 2) == 0) {
                            showMessageById(466, false);
                        } else {
                            showMessageById(467, false);
                        }
                    }
                    // The 2048 gap threshold is a quarter of the 8192 threshold used above.
                    if (cursorMoves > 3000 && gap < 2048 && gap > 0 && cooldown <= 0) {
                        cooldown = Graphics2.toFixed(10);
                        showMessageById(465, false);
                    }
                    if (hasCoinBonus) {
                        // A coin picked up before 3000 cursor moves costs one boost. Otherwise the
                        // counter is reset and the remaining count is shown, for example 5 - 2 =
                        // 3.
                        if (cursorMoves < 3000) {
                            showMessageById(464, true);
                            --boostCount;
                        } else if (5 - boostCount >= 1) {
                            cursorMoves = 0;
                            showMessage(formatString(462, new Object[] { new Integer(5 - boostCount) }), true);
                        }
                        currentHp = boostCount;
                    }
                    // The phase != 3 guard keeps the win from firing again and restarting the
                    // cooldown on later frames.
                    if (boostCount >= 5 && phase != 3) {
                        cursorMoves = 0;
                        player.throttle = 0;
                        phase = 3;
                        showMessageById(460, true);
                        cooldown = (GameConfig.delayUnit << 2);
                    }
                    if (player.lap == 3 && player.distance > 0 && boostCount < 5) {
                        phase = 4;
                        showMessageById(461, true);
                        resetSelection();
                    }
                    if (player.lap == 1 && player.distance == 0 && boostCount == 0) {
                        showMessageById(458, false);
                    }
                    if (player.lap == 2 && player.distance == 0 && boostCount < 3) {
                        showMessageById(459, false);
                        break;
                    }
                    break;
                }
                case 14: {
                    animFrame2 = 4;
                    paramJ = 9;
                    animFrame2 = 4;
                    if (phase == 1) {
                        if (player.distance == 0 && player.lap != 0) {
                            // The allowed position tightens by 3 for each lap: with maxEnergy 20,
                            // lap 2 allows positions up to 14.
                            if (player.position > maxEnergy - player.lap * 3) {
                                phase = 4;
                                showMessageById(574, true);
                                resetSelection();
                            }
                        }
                        currentHp = maxEnergy - player.position;
                        // Fires at the halfway column, warning the player before the stricter
                        // end-of-lap check above.
                        if (player.distance == columnCount / 2 && player.position > maxEnergy - player.lap) {
                            showMessageById(575, false);
                        }
                        if (player.distance == 1 && player.lap != 0) {
                            // Picks one of the messages 576 to 579 at random, assuming randomInt
                            // excludes its upper bound as it does in the other two-way choices
                            // here.
                            showMessageById(576 + Graphics2.randomInt(0, 4), false);
                        }
                    }
                    if (phase == 1) {
                        checkWinCondition(3, 14, 573);
                        break;
                    }
                    break;
                }
                case 9: {
                    animFrame2 = 4;
                    final int targetActions = Graphics2.toFixed(60);
                    final int rivalIndex = player.position == 0 ? 1 : 0;
                    final int gap;
                    if ((gap = Racer.gapBetween(enemies[rivalIndex], player)) > 10240) {
                        enemies[rivalIndex].aiMode = 6;
                    } else {
                        enemies[rivalIndex].aiMode = 0;
                    }
                    if (enemies[rivalIndex].aiMode == 6 && cooldown <= 0) {
                        animFrame2 = 10;
                        showMessageById(463, false);
                        cooldown = reloadTicks;
                    }
                    // This threshold scales with the track: 1024 times a third of the column
                    // count, for example 1024 * 30 / 3 = 10240 when there are 30 columns.
                    if (Graphics2.abs(Racer.gapBetween(player, enemies[rivalIndex])) > 1024 * columnCount / 3 && player.distance % 70 == 0) {
                        animFrame2 = 10;
                        showMessageById(527, false);
                    }
                    if (Racer.gapBetween(player, enemies[rivalIndex]) > 10240 && player.distance % 70 == 0) {
                        animFrame2 = 10;
                        if (Graphics2.randomInt(0, 2) == 0) {
                            showMessageById(466, false);
                        } else {
                            showMessageById(467, false);
                        }
                    }
                    // Here energyRemaining holds the number of actions still needed rather than a
                    // time, and it drives the same warning display.
                    if ((energyRemaining = targetActions - actionCount) < Graphics2.toFixed(20)) {
                        timerBlink = (timerWarn = true);
                    }
                    if (phase == 1) {
                        if (actionCount >= targetActions) {
                            player.throttle = 0;
                            phase = 3;
                            showMessageById(525, true);
                            cooldown = (GameConfig.delayUnit << 2);
                        }
                        // Reaching lap 3 fails the run even in the same frame that the action
                        // target was met, because phase becomes 4 after the phase 3 set just
                        // above.
                        if (player.lap == 3) {
                            phase = 4;
                            showMessageById(526, true);
                            resetSelection();
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 7: {
                    animFrame2 = 1;
                    final int oneSecond = toSeconds(1000);
                    handleStageEvent(totalLaps, 4, 502, 503);
                    if (phase == 1) {
                        if (bonusActive) {
                            // While bonusActive is set, a full second is added on every frame, not
                            // the clamped step.
                            paramP += oneSecond;
                        }
                        if ((player.driveState == 2 || player.driveState == 1) && scaleSize(player.velocity) < 50) {
                            scoreOffset -= step;
                        }
                        if (player.driveState != 0 || bonusActive) {
                            // Penalty stage = (scoreOffset + paramP) / one second. The HUD shows
                            // 100 - 16 * (stage + 1), for example 84 at stage 0 and 20 at stage 4.
                            // Stage 5 or more is capped at 5, ends the run, and shows message 509.
                            int level = Graphics2.fromFixed(Graphics2.divFixed(scoreOffset + paramP, oneSecond));
                            currentHp = 100 - 16 * (level + 1);
                            boolean finished = false;
                            if (level >= 5) {
                                level = 5;
                                resetSelection();
                                finished = true;
                            }
                            showMessageById(level + 504, finished);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 13: {
                    if ((energyRemaining -= step) < Graphics2.toFixed(10)) {
                        timerBlink = (timerWarn = true);
                    }
                    paramJ = 5;
                    animFrame2 = 4;
                    flagC = 1;
                    if (phase == 1) {
                        // Counts a round only when the bonus item is held and every checkpoint has
                        // been passed.
                        if (hasBonusItem && Racer.checkpointsPassed == player.checkpoints.length) {
                            ++paramP;
                            currentHp = paramP;
                            if (Graphics2.randomInt(0, 100) < 30) {
                                showMessageById(562, false);
                            }
                        }
                        if (paramP >= 5) {
                            player.throttle = 0;
                            phase = 3;
                            showMessageById(559, true);
                            cooldown = (GameConfig.delayUnit << 2);
                        }
                        if (energyRemaining < 0) {
                            phase = 4;
                            showMessageById(560, true);
                            resetSelection();
                        }
                        // This window fires during the single second between 9 and 10 fixed
                        // seconds left, and only if fewer than 2 rounds are done.
                        if (energyRemaining < Graphics2.toFixed(10) && energyRemaining > Graphics2.toFixed(9) && paramP < 2) {
                            showMessageById(561, false);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 3: {
                    animFrame2 = 4;
                    checkWinCondition(3, 4, 474);
                    if (phase == 1) {
                        // phase cannot be 4 inside this block, so only four or more pending
                        // entries trigger the failure.
                        if (phase == 4 || countPendingEntries() >= 4) {
                            showMessageById(475, false);
                            resetSelection();
                        }
                        if (player.lap == 2 && player.distance == 0 && player.position > 4) {
                            showMessageById(471, false);
                        }
                        if (player.hasSamples) {
                            int total = 0;
                            for (int index = 0; index < player.samples.length; ++index) {
                                total += player.samples[index];
                            }
                            int average;
                            // The average is capped at 10, so the HUD value 100 - average * 10
                            // stays between 0 and 100 as long as samples are not negative; an
                            // average of 10 or more fails the run. An empty samples array would
                            // divide by zero.
                            if ((average = total / player.samples.length) > 10) {
                                average = 10;
                            }
                            currentHp = 100 - average * 10;
                            if (average >= 10) {
                                phase = 4;
                                showMessageById(476, true);
                                resetSelection();
                                break;
                            }
                            if (phase != 2) {
                                if (Graphics2.randomInt(0, 2) == 0) {
                                    showMessageById(472, false);
                                    break;
                                } else {
                                    showMessageById(473, false);
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 10: {
                    animFrame2 = 4;
                    handleStageEvent(totalLaps, 0, 530, 531);
                    if (phase == 1) {
                        if (hasCoinBonus && Graphics2.randomInt(0, 100) < 10) {
                            showMessageById(534, false);
                        }
                        if (hasSpecialBonus && Graphics2.randomInt(0, 100) < 10) {
                            showMessageById(535, false);
                        }
                        if (player.distance == 1 && player.lap != 0 && player.position > 9) {
                            showMessageById(533, false);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 16: {
                    animFrame2 = 0;
                    // In this mode paramP is a stage clock in frame time, and it is reset whenever
                    // the stage changes.
                    paramP += step;
                    if (cooldown <= 0) {
                        int stageSeconds = 0;
                        switch (bossPhase) {
                            case 0: {
                                final int requiredActions;
                                if (actionCount >= (requiredActions = Graphics2.toFixed(3)) && !bossActive) {
                                    if (holdTicks == 0) {
                                        showMessageById(586, false);
                                    }
                                    // The prompt must be held for 2 * delayUnit + 2 *
                                    // extraDelayUnit. Once that time passes, actionCount is
                                    // cleared; a coin picked up before then starts the boss
                                    // instead.
                                    if ((holdTicks += step) >= (GameConfig.delayUnit << 1) + (GameConfig.extraDelayUnit << 1)) {
                                        actionCount = 0;
                                        showMessageById(587, false);
                                    } else if (hasCoinBonus) {
                                        showMessageById(590, true);
                                        bossActive = true;
                                    }
                                } else {
                                    holdTicks = 0;
                                }
                                final int rivalIndex = player.position == 0 ? 1 : 0;
                                final int gap;
                                if ((gap = Racer.gapBetween(enemies[rivalIndex], player)) > 8192) {
                                    enemies[rivalIndex].aiMode = 6;
                                } else {
                                    enemies[rivalIndex].aiMode = 0;
                                }
                                if (player.position == 0 && bossCooldown <= 0 && !bossActive) {
                                    // bossCooldown is separate from cooldown, because a non-zero
                                    // cooldown would freeze this whole state machine.
                                    bossCooldown = reloadTicks << 1;
                                    showMessageById(587, false);
                                }
                                if (enemies[rivalIndex].aiMode == 6 && bossCooldown <= 0) {
                                    animFrame2 = 10;
                                    showMessageById(463, false);
                                    bossCooldown = reloadTicks;
                                }
                                if (bossCooldown > 0) {
                                    bossCooldown -= step;
                                }
                                stageSeconds = (paramJ = 60);
                                currentHp = 60 - Graphics2.fromFixed(paramP);
                                if (paramP > Graphics2.toFixed(60)) {
                                    showMessageById(589, true);
                                    bossActive = true;
                                }
                                if (bossActive) {
                                    bossPhase = 1;
                                    bossRound = 0;
                                    cooldown = (GameConfig.delayUnit << 1);
                                    // When the boss starts, AI is switched off for every racer
                                    // other than the player.
                                    for (int l = 0; l < enemies.length; ++l) {
                                        if (enemies[l] != player) {
                                            enemies[l].aiEnabled = false;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (!bossActive) {
                                    stageSeconds = (paramJ = 30);
                                    currentHp = 30 - Graphics2.fromFixed(paramP);
                                    if (paramP > Graphics2.toFixed(30)) {
                                        showMessageById(588, true);
                                        cooldown = (GameConfig.delayUnit << 1);
                                        bossActive = true;
                                        ++bossRound;
                                    }
                                    int messageId = 596;
                                    if (bossRound > 3) {
                                        messageId = 597;
                                    }
                                    // Stage 1 ends early when the resource level reaches its
                                    // maximum, or after more than 3 rounds, and message 597 is
                                    // used for the round case.
                                    if (Racer.resourceLevel == GameConfig.resourceMax || bossRound > 3) {
                                        showMessageById(messageId, true);
                                        bossActive = true;
                                        bossPhase = 2;
                                        cooldown = (GameConfig.delayUnit << 1);
                                        break;
                                    }
                                    break;
                                } else {
                                    // In autoPlay the interlude song and scene 38 are skipped, so
                                    // bossActive stays true and the stage is left only through the
                                    // timeout check at the end.
                                    if (!autoPlay) {
                                        if (bossRound == 0) {
                                            playSong(new short[] { 0, 591, 0, 592, 0, 593, 0, 594 });
                                        } else {
                                            playSong(new short[] { 0, 595 });
                                        }
                                        menuOpen = true;
                                        setScene(38);
                                        bossActive = false;
                                        // Starts the next attempt from zero on both the stage
                                        // clock and the shared resource level.
                                        paramP = (Racer.resourceLevel = 0);
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 2: {
                                if (!bossActive) {
                                    stageSeconds = (paramJ = 15);
                                    currentHp = 15 - Graphics2.fromFixed(paramP);
                                    if (paramP > Graphics2.toFixed(15)) {
                                        showMessageById(588, true);
                                        cooldown = (GameConfig.delayUnit << 1);
                                        bossActive = true;
                                        ++bossRound;
                                    }
                                    int messageId = 600;
                                    if (bossRound > 2) {
                                        messageId = 601;
                                    }
                                    // Stage 2 ends when the resource level drops below a fifth of
                                    // its maximum, or after more than 2 rounds; the next round
                                    // refills it to the maximum.
                                    if (Racer.resourceLevel < GameConfig.resourceMax / 5 || bossRound > 2) {
                                        showMessageById(messageId, true);
                                        bossActive = true;
                                        bossPhase = 3;
                                        cooldown = (GameConfig.delayUnit << 1);
                                        break;
                                    }
                                    break;
                                } else {
                                    if (!autoPlay) {
                                        playSong(new short[] { 0, 598, 0, 599 });
                                        menuOpen = true;
                                        setScene(38);
                                        Racer.resourceLevel = GameConfig.resourceMax;
                                        bossActive = false;
                                        paramP = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 3: {
                                if (!bossActive) {
                                    int messageId = -1;
                                    stageSeconds = (paramJ = 90);
                                    currentHp = 90 - Graphics2.fromFixed(paramP);
                                    if (paramP > Graphics2.toFixed(90)) {
                                        messageId = 606;
                                    }
                                    // Cues are tied to distances 25 and 40 units before envelopeA.
                                    if (player.distance == envelopeA - 25) {
                                        showMessageById(412, true);
                                    }
                                    if (player.distance == envelopeA - 40) {
                                        showMessageById(607, false);
                                    }
                                    // A collision within the 90-second window picks message 605
                                    // over the timeout message 606.
                                    if (collisions > 0 && paramP <= Graphics2.toFixed(90)) {
                                        messageId = 605;
                                    }
                                    // In autoPlay the outcome is never shown, so this stage
                                    // continues until the timeout check below ends the level.
                                    if (messageId != -1 && !autoPlay) {
                                        showMessageById(messageId, true);
                                        cooldown = (GameConfig.delayUnit << 1);
                                        bossActive = true;
                                        bossPhase = 4;
                                        break;
                                    }
                                    break;
                                } else {
                                    if (!autoPlay) {
                                        playSong(new short[] { 0, 602, 0, 603, 0, 604 });
                                        menuOpen = true;
                                        setScene(38);
                                        collisions = 0;
                                        bossActive = false;
                                        paramP = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 4: {
                                if (bossActive) {
                                    if (!autoPlay) {
                                        playSong(new short[] { 0, 608 });
                                        menuOpen = true;
                                        setScene(38);
                                        bossActive = false;
                                        break;
                                    }
                                    break;
                                } else {
                                    lastSelected = -1;
                                    phase = 3;
                                    SceneTransition.start();
                                    break;
                                }
                            }
                            default: {
                                lastSelected = -1;
                                SceneTransition.start();
                                phase = 3;
                                break;
                            }
                        }
                        // stageSeconds stays 0 in stages 4 and above, so in autoPlay any positive
                        // clock ends the level in those stages.
                        if (paramP > Graphics2.toFixed(stageSeconds) && autoPlay) {
                            endLevel();
                        }
                        break;
                    }
                    break;
                }
                case 0: {
                    animFrame2 = 1;
                    final int[] gates = { 50, 120, 220 };
                    final int[][] speedRanges = { { 0, 90 }, { 130, 500 }, { 100, 130 } };
                    // paramP is the index of the current gate (0 to 2), and completedMask holds
                    // one bit for each gate already passed.
                    if (phase != 3 && !testBit(completedMask, paramP)) {
                        // The briefing appears 20 units before the gate. The zone runs from the
                        // gate to 20 past it, and the result is judged 5 units after the zone
                        // ends.
                        if (player.distance == gates[paramP] - 20) {
                            menuDirty = false;
                            lowLimit = gates[paramP];
                            highLimit = gates[paramP] + 20;
                            elapsedTime = (minSpeed = (startTime = 0));
                            // Message ids come in pairs for each gate, with the metric variant
                            // second: gate 1 metric is 427 + 2 + 1 = 430.
                            showMessage(Graphics2.getString(427 + (paramP << 1) + (metricUnits ? 1 : 0)), true);
                        }
                        if (paramP != gates.length && player.distance == highLimit + 5) {
                            if (!menuDirty) {
                                int clearedCount = 0;
                                // Both range bounds are exclusive: gate 0 passes for scaled speeds
                                // 1 to 89.
                                if (scaleSize(elapsedTime) > speedRanges[paramP][0] && scaleSize(elapsedTime) < speedRanges[paramP][1]) {
                                    if (!menuDirty) {
                                        pendingX = GameConfig.tick;
                                        setScene(57);
                                        final int completedMask1 = completedMask;
                                        final int completed = paramP;
                                        completedMask = (completedMask1 | 1 << completed);
                                        for (int index = 0; index < gates.length; ++index) {
                                            if (testBit(completedMask, index)) {
                                                ++clearedCount;
                                            }
                                        }
                                        currentHp = clearedCount;
                                    }
                                } else if (player.lap == totalLaps - 1) {
                                    phase = 4;
                                    showMessage(Graphics2.getString(426), false);
                                    resetSelection();
                                } else {
                                    showMessage(Graphics2.getString(433), true);
                                    if (++paramP == gates.length) {
                                        paramP = 0;
                                    }
                                }
                                // Moves to the next gate not yet passed. It runs only while some
                                // gate is still open, so the loop always finds one to stop on.
                                if (!menuDirty && clearedCount != gates.length) {
                                    while (testBit(completedMask, paramP)) {
                                        if (++paramP == gates.length) {
                                            paramP = 0;
                                        }
                                    }
                                    // menuDirty keeps the result from being judged again on later
                                    // frames at the same distance, until the next briefing clears
                                    // it.
                                    menuDirty = true;
                                }
                            }
                        }
                    }
                    // 7 means all three gate bits are set.
                    if (completedMask == 7 && phase != 3 && player.distance == highLimit + 30) {
                        showMessage(Graphics2.getString(425), false);
                        player.throttle = 0;
                        phase = 3;
                        cooldown = (GameConfig.delayUnit << 2);
                        break;
                    }
                    break;
                }
                case 15: {
                    animFrame2 = 4;
                    handleStageEvent(totalLaps, 0, 565, 566);
                    break;
                }
                case 6: {
                    animFrame2 = 4;
                    handleStageEvent(3, 0, 486, 487);
                    if (phase == 1) {
                        if (hasCoinBonus) {
                            showMessageById(534, false);
                        }
                        if (hasSpecialBonus) {
                            showMessageById(535, false);
                        }
                        if (player.distance == 1 && player.lap != 0 && player.position > 9) {
                            showMessageById(533, false);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 11: {
                    animFrame2 = 4;
                    handleStageEvent(totalLaps, 2, 549, 550);
                    if (phase == 1) {
                        if (player.distance == 1 && player.lap == 1 && player.position > 7) {
                            showMessageById(552, false);
                        }
                        if (player.distance == 1 && player.lap == 2 && player.position > 4) {
                            showMessageById(553, false);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 12: {
                    animFrame2 = 4;
                    final int rivalIndex = player.position == 0 ? 1 : 0;
                    final int gap = Racer.gapBetween(player, enemies[rivalIndex]);
                    // The rival cannot collide with the player in this mode.
                    enemies[rivalIndex].collidable = false;
                    scoreDisplay = gap / 100;
                    if (phase == 1) {
                        // The run is won by getting 20000 gap units ahead, and lost by falling
                        // 20000 behind or reaching the last lap. The loss check runs after the win
                        // check, so a win on the final lap frame is overridden by the loss.
                        if (gap >= 20000) {
                            player.throttle = 0;
                            phase = 3;
                            showMessageById(541, true);
                            cooldown = (GameConfig.delayUnit << 2);
                        }
                        if (gap <= -20000 || player.lap == totalLaps) {
                            phase = 4;
                            showMessageById(542, true);
                            resetSelection();
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
            }
        } else if (phase == 2) {
            if (cooldown > 0) {
                cooldown -= step;
            }
            if (cooldown <= 0) {
                setScene(59);
                // Returns true only on the frame that hands over to scene 59; every other path
                // returns false.
                return true;
            }
        }
        return false;
    }

}
