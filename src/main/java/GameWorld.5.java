/*
 * Runs one tick of the game loop. runFrame finishes a one-time start-up once enough frames have
 * passed, then advances the level scripts and pages any open text box from the input bits. It then
 * dispatches on phase to the update routine for the current kind of level, repaints, and waits out
 * the rest of a roughly 70 ms frame. Nearly all state is static and shared between calls, so order
 * inside a frame matters. Scripts run before text handling, and inputLatched is copied before text
 * handling can clear inputBits. Sprites move before the camera, and moveCamera runs before the
 * background offsets that read the new camera centre. Sprite positions exist both as pixels and as
 * copies scaled by 256, and every clamp rewrites the scaled copy so the two agree.
 */
import javax.microedition.lcdui.Canvas;

public final class GameWorld {

    private static boolean collisionOff = false;

    private static int[] frameTable = {
            1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34
    };

    private GameView canvas;

    /**
     * While true, runFrame skips scripts, text, all phase updates and repainting, but still counts
     * the frame and paces it.
     */
    private boolean paused;

    /**
     * Counts runFrame calls. The one-time start-up in runFrame waits until this has passed 1.
     */
    private static int frameCount;

    static int screenWidth;
    private static int screenHeight;
    /**
     * Half the visible width. The player is clamped to within viewHalfWidth - 11 beyond minX/maxX,
     * and the camera target is kept within about this distance of the player.
     */
    private static int viewHalfWidth;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int hudX;
    private static int hudY;
    private static int hudHeight;

    private boolean active;

    private boolean initialized = false;

    /**
     * Displayed value that climbs toward bonusCount in phases 1, 3 and 8, closing roughly a tenth
     * of the gap each frame and never passing it.
     */
    public static int elapsedTime;

    private static int bonusCount;

    public static int ammoCount;

    public static int baseY2;

    public static int levelIndex;

    public static int counter;

    public static boolean exiting;

    private static int hudTimer;
    private static int coinCount;
    private static int iconFrame;

    /**
     * Lines of on-screen text. A non-null value means a text box is open: level scripts then pause
     * unless bonusShown is set, and the input bits page through the lines.
     */
    private static String[] levelNames;

    /**
     * linesPerPage is the page size. firstLine is the index of the top visible line and only ever
     * moves by whole pages.
     */
    private static int linesPerPage;
    private static int firstLine;

    /**
     * A value of -1 means the open text box closes on input alone. Any other value names an extra
     * condition, checked in runFrame's lastIndex switch, that can also close the box.
     */
    private int lastIndex = -1;

    private static short[][] animFrames;

    private static boolean bonusShown;
    private static short bonusTimer;
    /**
     * Script index run when bit 256 arrives while a text box is open and bonusTimer is positive.
     */
    private static short fireTrigger;

    /**
     * Script started once at start-up when it is not negative. restartTarget and gameOverTarget
     * are script indices started on boss defeat and when ammoCount runs below zero.
     */
    private static int pendingItem;
    private static int restartTarget;
    private static int gameOverTarget;

    private static boolean fastMode;

    private boolean completed;
    private boolean stepMode;
    private boolean waiting;

    /**
     * Selects which update branch runFrame takes each frame. Phase 0 also enables extra text-box
     * keys.
     */
    public static byte phase;

    private static AnimatedSprite player;

    /**
     * Read here as a mode code. 10–12 freeze the descending player, 13 swallows input and stops
     * object triggers, and 14 disables boss contact damage. Values from 10 to 65 other than 13
     * drop by 10 when a text box closes with completed set.
     */
    private static int lives;
    private static int animSpeed;
    private static int actorState;
    private static int animMax;

    private static AnimatedSprite backgroundSprite;

    public static byte doorOpen;

    /**
     * In phase 5, actors[0] is the boss and the later entries form a pool of projectiles, reused
     * by taking the first invisible one. Phase 6 moves actors[0] together with the towers.
     */
    private AnimatedSprite[] actors;
    private AnimatedSprite[] effectSprites;

    private static byte bossType;
    /**
     * Hit counter for boss fights. Tower hits and reflected shots decrement it, and the boss
     * sequences finish once it reaches zero.
     */
    private static int cooldown;
    private static short fireOffset;

    private boolean animating;

    /**
     * Arena coordinates. [0] and [2] are the left and right x limits, [1] and [3] are y values,
     * and [4]/[5] bound an x span where the beam floor in boss sequence 9 rises.
     */
    private static int[] bounds;
    /**
     * Tuning values. [0] is projectile speed and [1] the steering frames a new projectile gets.
     * [2] is both the tower push length in phase 6 and the reflected-shot speed. [3] is the
     * per-frame push distance and the reflected shot's steering frames.
     */
    private static int[] attackTable;

    private AnimatedSprite[] enemies;

    /**
     * Tile map queried for object triggers every phase and for the player's collisions in phase 3.
     */
    private TileMap camera;

    private int baseX;
    private int baseY;
    private int minX;
    private int maxX;
    private int cameraMaxY;
    /**
     * cameraX/cameraY are the targets each phase writes before calling moveCamera.
     * cameraX2/cameraY2 are read as the centre of the current view.
     */
    private int cameraX;
    private int cameraY;
    private int actionCode;
    private int cameraX2;
    private int cameraY2;
    private int bgIndex;
    private int bgStep;
    private int bgOffsetC;
    private int bossTimer;
    private int bgBaseOffset;
    private int bgOffsetB;
    private int bgScrollY;
    private int parallaxScale;

    private AnimatedSprite[] hazards;
    /**
     * Vertical travel limits for hazards, two per entry. laneBounds[2i] is the largest y allowed
     * for hazards[i] and laneBounds[2i+1] the smallest.
     */
    private int[] laneBounds;
    private AnimatedSprite[] doorSprites;
    /**
     * Towers indexed by an enemy's timeout minus one. Each enemy that reaches one advances its
     * sequence.
     */
    private AnimatedSprite[] towerSprites;

    /**
     * Frame countdown used while lastIndex is 100; it is reset to -1 when that wait ends.
     */
    private static int bossWaitTimer;

    /**
     * Bit set of pressed keys. inputLatched is this frame's copy, taken before the text box can
     * zero inputBits.
     */
    private static int inputBits;
    private static int inputLatched;

    /**
     * Milliseconds left of the current frame after all work, so a negative value means the frame
     * ran over.
     */
    private static long seedTime;
    private long frameStart;

    /**
     * Runs exactly one frame and returns the initialized field as it stands afterwards.
     */
    public final boolean runFrame() {
        // One-time start-up. frameCount is only incremented after this test, so activation waits
        // for at least two earlier calls. It then drops the menu form, forces a paint, plays the
        // start sound and launches pendingItem if that is set.
        if (!active && frameCount > 1) {
            active = true;
            ((MainCanvas) canvas).setForm((MenuScreen) null);
            ((Canvas) canvas).serviceRepaints();
            SoundPlayer.playSound2(MainCanvas.stepSize);
            if (pendingItem >= 0) {
                startScript(pendingItem, (short) 0, (short) 0);
            }
        }
        // Taken before any work so the pacing at the end subtracts the whole update and paint
        // time.
        frameStart = System.currentTimeMillis();
        frameCount++;
        if (!paused) {
            // Scripts advance only when no text box is open or while a bonus text is showing.
            if (levelNames == null || bonusShown) {
                for (int k = 0; k < animFrames.length; k++) {
                    runScript(k);
                }
            }

            // Copied before text handling, so triggerObjects later sees this frame's bit 16 even
            // if paging consumed inputBits.
            inputLatched = inputBits;

            // Paging through the text lines shown on screen
            textBox:
            {
                // Paging example with 10 lines and 4 per page: forward keys move firstLine 0 → 4 →
                // 8. At 8, 8 + 4 is not below 10, so the closing keys set flag instead.
                if (levelNames != null) {
                    boolean flag = false;
                    if (inputBits != 0) {
                        // Bit 32 steps back a page, clamping at 0. From 8 it goes to 4 then 0, and
                        // a further press leaves it at 0.
                        if ((inputBits & 32) != 0) {
                            firstLine -= linesPerPage;
                            if (firstLine < 0) {
                                firstLine = 0;
                            }
                        } else if ((inputBits & 64) != 0) {
                            if (firstLine + linesPerPage < levelNames.length) {
                                firstLine += linesPerPage;
                            }
                        } else if ((inputBits & 128) != 0) {
                            if (firstLine + linesPerPage < levelNames.length) {
                                firstLine += linesPerPage;
                            } else {
                                flag = true;
                            }
                        } else if (phase == 0 && (inputBits & 8) != 0) {
                            if (firstLine + linesPerPage < levelNames.length) {
                                firstLine += linesPerPage;
                                inputBits = inputLatched = 0;
                            }
                        } else {
                            // In phase 0, bit 256 leaves textBox at once, skipping both the
                            // lastIndex checks and the close below.
                            if (phase == 0 && (inputBits & 256) != 0) {
                                break textBox;
                            }
                            // 272 is bits 16 and 256 together. Bit 256 with a positive bonusTimer
                            // runs the fireTrigger script and closes. Otherwise either bit pages
                            // forward, consuming the input, or closes on the last page.
                            if ((inputBits & 272) != 0) {
                                if ((inputBits & 256) != 0 && bonusTimer > 0) {
                                    runScript(fireTrigger);
                                    flag = true;
                                } else if (firstLine + linesPerPage < levelNames.length) {
                                    firstLine += linesPerPage;
                                    inputBits = inputLatched = 0;
                                } else {
                                    flag = true;
                                }
                            }
                        }

                        // Re-lays the text after any key, even one that left firstLine unchanged.
                        layoutText();
                    }
                    // Extra close conditions. Each case may set flag, or close the box itself; a
                    // flag already set by a key is not cleared here.
                    if (lastIndex >= 0) {
                        switch (lastIndex) {
                            default:
                                break;
                            case 100:
                                // Post-decrement: with bossWaitTimer = 2 the values seen are 2, 1,
                                // then 0. The box therefore closes on the third frame, unless a
                                // key set flag sooner, which also ends the wait.
                                if (bossWaitTimer-- == 0) {
                                    flag = true;
                                    lastIndex = -1;
                                    bossWaitTimer = -1;
                                } else if (flag) {
                                    lastIndex = -1;
                                    bossWaitTimer = -1;
                                }
                                break;
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 20:
                                // Closes once player.delay, the sequence requested for the player,
                                // equals the value being waited for.
                                if (lastIndex == player.delay) {
                                    lastIndex = -1;
                                    flag = true;
                                }
                                break;
                            case 2:
                            case 3:
                                // Waits for player.delay 2 or 3, then closes the box directly
                                // here, marking completed and hiding backgroundSprite.
                                if (player.delay == 3 || player.delay == 2) {
                                    lastIndex = -1;
                                    resetState();
                                    completed = true;
                                    // Example: lives 14 becomes 4 and 65 becomes 55; 13, 9 and 66
                                    // are left unchanged.
                                    if (lives >= 10 && lives != 13 && lives < 66) {
                                        lives -= 10;
                                    }

                                    bonusShown = false;
                                    backgroundSprite.setVisible(false);
                                }
                                break;
                            // Waits for bit 16 to close. Bit 256 only drops the wait condition,
                            // and any other key is swallowed. Every path leaves textBox, so the
                            // generic close below never runs for 101.
                            case 101:
                                if ((inputBits & 16) != 0) {
                                    lastIndex = -1;
                                    resetState();
                                    if (fastMode) {
                                        completed = true;
                                        if (lives >= 10 && lives != 13 && lives < 66) {
                                            lives -= 10;
                                        }
                                    }
                                    // Leaves only bit 16 set, so the phase code later this frame
                                    // still sees that key.
                                    inputBits = 16;
                                    bonusShown = false;
                                } else if ((inputBits & 256) != 0) {
                                    lastIndex = -1;
                                } else {
                                    inputBits = 0;
                                }
                                break textBox;
                        }
                    }
                    // Generic close when flag is set. With fastMode it also marks completed and
                    // applies the lives rule.
                    if (flag && !bonusShown) {
                        resetState();
                        if (fastMode) {
                            completed = true;
                            if (lives >= 10 && lives != 13 && lives < 66) {
                                lives -= 10;
                            }
                        }
                        if (backgroundSprite != null) {
                            backgroundSprite.setVisible(false);
                        }
                        bonusShown = false;
                        // -17 is every bit except 16, so the closing key is not also taken as an
                        // action this frame.
                        inputBits &= -17;
                    }
                }
            }

            // Each phase runs its own update order. Phases 6, 2, 5 and 7 do nothing while
            // animating is set, though the frame is still repainted.
            switch (phase) {
                // Phase 6: enemies walk into two towers. Each contact shoves the towers and
                // actors[0] and counts down cooldown.
                case 6:
                    if (!animating) {
                        updatePlayer();
                        updateBullet();
                        updateHazards();
                        int idx;
                        for (int i = 0; i < enemies.length; i++) {
                            // An enemy in the sequence after its restartSequence counts moveSteps
                            // up to 7, then is reset and hidden.
                            if ((enemies[i]).sequenceId == (enemies[i]).restartSequence + 1) {
                                enemies[i].moveSteps++;
                                if (enemies[i].moveSteps >= 7) {
                                    enemies[i].savedDirection = 1;
                                    enemies[i].timeout = 0;
                                    enemies[i].reset();
                                    enemies[i].delay = 0;
                                    enemies[i].moveSteps = 1;
                                    enemies[i].setVisible(false);
                                    boolean flag1 = false;
                                    for (int k1 = 0; k1 < enemies.length; k1++) {
                                        flag1 |= enemies[k1].visible;

                                    }

                                    // When no enemy is left visible, every enemy's delay is set to
                                    // -5.
                                    if (!flag1) {
                                        for (int k1 = 0; k1 < enemies.length; k1++) {
                                            enemies[k1].delay = -5;

                                        }

                                    }
                                }
                            } else if (enemies[i].savedDirection > 0) {
                                // Below bounds[1], an enemy past the left or right limit hits that
                                // tower. savedDirection becomes a negative frame count, and
                                // timeout records the tower index plus one.
                                if ((enemies[i]).y > bounds[1]) {
                                    idx = -1;
                                    if ((enemies[i]).x < bounds[0]) {
                                        enemies[i].savedDirection = (byte) (-1 * attackTable[2]);
                                        enemies[i].timeout = 1;
                                        idx = 0;
                                    } else if ((enemies[i]).x > bounds[2]) {
                                        enemies[i].savedDirection = (byte) (-1 * attackTable[2]);
                                        idx = 1;
                                        enemies[i].timeout = 2;
                                    } else {
                                        (enemies[i]).savedDirection = 0;
                                    }
                                    // Below sequence 12 a tower hit also costs one cooldown. At 12
                                    // or beyond, jumpSequence is pinned to 11.
                                    if (idx > -1) {
                                        if ((towerSprites[idx]).sequenceId < 12) {
                                            towerSprites[idx].setSequence((towerSprites[idx]).sequenceId + 1);
                                            towerSprites[idx].updateAnimation();
                                            cooldown--;
                                        } else {
                                            towerSprites[idx].setSequence((towerSprites[idx]).sequenceId + 1);
                                            towerSprites[idx].updateAnimation();
                                            towerSprites[idx].jumpSequence = 11;
                                        }
                                    }
                                }
                            } else if (enemies[i].timeout > -1) {
                                if ((towerSprites[enemies[i].timeout - 1]).sequenceId < 12) {
                                    // While the hit tower is below sequence 12, actors[0] and all
                                    // towers move down by attackTable[3] each frame. Their scaled
                                    // positions and anchorY are kept in step.
                                    actors[0].y += attackTable[3];
                                    actors[0].fixedY = actors[0].y << 8;
                                    actors[0].anchorY = (short) actors[0].y;
                                    for (int k1 = 0; k1 < towerSprites.length; k1++) {
                                        towerSprites[k1].y += attackTable[3];
                                        towerSprites[k1].fixedY = (towerSprites[k1]).y << 8;
                                    }

                                }
                                // Counts up to zero. With attackTable[2] = 3 the values go -3, -2,
                                // -1, 0, so the push lasts three frames before the enemy is
                                // retired.
                                enemies[i].savedDirection++;
                                if (enemies[i].savedDirection == 0) {
                                    enemies[i].savedDirection = 1;
                                    enemies[i].timeout = 0;
                                    enemies[i].reset();
                                    enemies[i].delay = 0;
                                    enemies[i].moveSteps = 1;
                                    enemies[i].setVisible(false);
                                    SoundPlayer.playSound2(14);
                                    boolean flag2 = false;
                                    for (int l1 = 0; l1 < enemies.length; l1++) {
                                        flag2 |= enemies[l1].visible;

                                    }

                                    if (!flag2) {
                                        for (int l1 = 0; l1 < enemies.length; l1++) {
                                            enemies[l1].delay = -5;

                                        }

                                    }
                                    // When cooldown is used up, the restart script starts,
                                    // actors[0] switches to sequence 4, and every visible effect
                                    // is unloaded.
                                    if (cooldown == 0) {
                                        startScript(restartTarget, (short) 0, (short) 0);
                                        actors[0].setSequence(4);
                                        actors[0].updateAnimation();
                                        for (int i1 = 0; i1 < effectSprites.length; i1++) {
                                            if ((effectSprites[i1]).visible) {
                                                unloadEffect(i1);
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        (actors[0]).stopped = true;

                        // actors[0] sequence 0 counts reserved up from below -1 and spawns an
                        // effect each frame it sits at -1. Sequence 3 counts moveSteps down,
                        // playing a sound at 3 and chaining to an effect at 0.
                        switch ((actors[0]).sequenceId) {
                            case 0:
                                if ((actors[0]).reserved < -1) {
                                    (actors[0]).reserved++;
                                } else if ((actors[0]).reserved == -1) {
                                    spawnEffect(actors[0], 0, (actors[0]).delay);
                                }
                                break;

                            case 3:
                                if (--(actors[0]).moveSteps == 0) {
                                    chainToEffect(actors[0]);
                                } else if ((actors[0]).moveSteps == 3) {
                                    SoundPlayer.playSound2(13);
                                }
                                break;
                        }
                        (actors[0]).updateAnimation();
                        updateEffects();
                        // Uses the latched copy of bit 16, so a key consumed by the text box this
                        // frame still counts here.
                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                        if (completed) {
                            actionCode = 11;
                            // The player is near the edge of the view: within 22 pixels
                            // horizontally or at the bottom, or within boxHeight + 1 at the top,
                            // of the camera centre.
                            if (((player.x < cameraX2 - viewHalfWidth + 22) || (player.x > cameraX2 + viewHalfWidth - 22)) || (player.y < cameraY2 - (screenHeight >> 1) + (player.boxHeight + 1)) || (player.y > cameraY2 + (screenHeight >> 1) - 22)) {
                                // Keeps the player inside the world, at most viewHalfWidth - 11
                                // beyond minX or maxX, stopping horizontal motion at the limit.
                                if (player.x < minX - viewHalfWidth + 11) {
                                    player.x = minX - viewHalfWidth + 11;
                                    player.fixedVelX = 0;
                                } else if (player.x > maxX + viewHalfWidth - 11) {
                                    player.x = maxX + viewHalfWidth - 11;
                                    player.fixedVelX = 0;
                                }
                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    if (--ammoCount < 0) {
                                        if (gameOverTarget >= 0) {
                                            startScript(gameOverTarget, (short) 0, (short) 0);
                                            animating = true;
                                            // This break leaves the whole phase switch, so
                                            // moveCamera and updateActors are skipped this frame.
                                            break;
                                        }
                                        changeState(MainCanvas.level, false);
                                        break;
                                    }
                                    // Respawn: player reset with motion and input cleared, lives
                                    // set to 0 and backgroundSprite hidden.
                                    player.reset();
                                    clearMotion();
                                    inputBits = inputLatched = 0;
                                    lives = 0;
                                    player.setSequence(0);
                                    player.delay = 0;
                                    actorState = 0;
                                    backgroundSprite.setVisible(false);
                                }
                                // Rebuilds the scaled position from the clamped pixel position so
                                // the next move starts from it. actionCode becomes 36 on these
                                // edge frames and stays 11 otherwise.
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                actionCode = 36;
                            }
                            // Leads the camera a quarter screen ahead of the facing direction.
                            // With screenWidth 176, a player at x = 300 facing direction 1 gives
                            // cameraX = 344.
                            cameraX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            cameraY = player.y + (screenHeight >> 2);
                        }
                        moveCamera();
                        if (bgIndex >= 0) {
                            // bgOffsetC places the background relative to bounds[1] and the camera
                            // centre, shifted up by half of bgStep.
                            bgOffsetC = bounds[1] - cameraY2 - (bgStep >> 1);
                        }
                        updateActors();
                    }
                    break;

                case 2:
                    if (!animating) {
                        updatePlayer();
                        updateBullet();
                        updateEnemies();
                        updateSprites();
                        updateEffects();
                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                        updateTrackingTarget();
                        moveCamera();
                        if (bgIndex >= 0) {
                            bossTimer = 0;
                            // + binds tighter than >>, so this is the arena's middle x. With
                            // bounds 100 and 300 and cameraX2 = 250: 250 - 200 + 11 = 61.
                            bgOffsetB = cameraX2 - (bounds[0] + bounds[2] >> 1) + 11;
                            bgOffsetC = bounds[3] - cameraY2 - (bgStep >> 1);
                        }
                        updateActors();
                    }
                    break;

                case 5:
                    if (!animating) {
                        updatePlayer();
                        updateBullet();
                        // Contact damage is off while doorSprites[1] is visible or lives is 14.
                        boolean flag3 = doorSprites[1].visible || lives == 14;
                        for (int j = 0; j < actors.length; j++) {
                            if (!(actors[j]).visible) {
                                continue;
                            }
                            // Sprites with negative timeout are only animated and moved; they take
                            // no part in boss logic or collisions.
                            if (actors[j].timeout < 0) {
                                actors[j].updateAnimation();
                                // When a whole-pixel velocity is set, the scaled copy is rebuilt
                                // from the pixel position first, so moveByVelocity starts from
                                // where the sprite is drawn.
                                if (actors[j].velocityX != 0) {
                                    actors[j].fixedX = actors[j].x << 8;
                                }
                                if (actors[j].velocityY != 0) {
                                    actors[j].fixedY = actors[j].y << 8;
                                }
                                actors[j].moveByVelocity();
                            } else {
                                if (!flag3 && actors[j].collidesWith(player)) {
                                    triggerAction(19, 6);
                                }
                                // delay picks the role: 91 and 95 are boss types, 96 is a
                                // projectile.
                                switch (actors[j].delay) {
                                    default:
                                        break;

                                    case 91:
                                    case 95:
                                        actors[j].stopped = true;
                                        actors[j].updateAnimation();
                                        if (actors[j].velocityX != 0) {
                                            actors[j].fixedX = actors[j].x << 8;
                                        }
                                        if (actors[j].velocityY != 0) {
                                            actors[j].fixedY = (actors[j]).y << 8;
                                        }
                                        actors[j].moveByVelocity();

                                        // For boss type 91, cooldown drops every frame until the
                                        // boss reaches sequence 16, so there it acts as a timer.
                                        if (bossType == 91 && actors[j].sequenceId < 16) {
                                            cooldown--;

                                        }
                                        if (actors[j].collidesWith(backgroundSprite)) {
                                            stopBullet();

                                        }
                                        switch (actors[j].sequenceId) {
                                            // Sequence 1 walks left at initialSpeedX until passing
                                            // bounds[0], then stops in sequence 2.
                                            case 1:
                                                actors[j].fixedVelX = -actors[j].initialSpeedX;
                                                if (actors[j].x < bounds[0]) {
                                                    actors[j].setSequence(2);
                                                    actors[j].fixedVelX = 0;

                                                }
                                                break;

                                            // Sequence 6 fires when moveSteps runs out. It scans
                                            // from index 1 for a free actor; setting j1 to 99 ends
                                            // the scan at the first hit. If none is free, nothing
                                            // fires and moveSteps keeps falling.
                                            case 6:
                                                actors[j].moveSteps--;
                                                if (actors[j].moveSteps == 0) {
                                                    AnimatedSprite s = null;
                                                    for (int j1 = 1; j1 < actors.length; j1++) {
                                                        if (!actors[j1].visible) {
                                                            s = actors[j1];
                                                            j1 = 99;
                                                        }

                                                    }
                                                    if (s != null) {
                                                        s.x = actors[j].x + 10;
                                                        s.y = actors[j].y - 26;
                                                        s.fixedX = s.x << 8;
                                                        s.fixedY = s.y << 8;
                                                        s.directionOverride = 1;
                                                        s.setSequence(0);
                                                        s.updateAnimation();
                                                        s.setVisible(true);
                                                        s.moveSteps = (short) attackTable[1];
                                                        // reserved counts shots fired, and moveSteps reloads
                                                        // to fireOffset frames before the next one.
                                                        actors[j].reserved++;
                                                        actors[j].moveSteps = fireOffset;
                                                        // 7071/10000 is about 1/√2, so the speed is split
                                                        // equally between both axes. attackTable[0] = 1000
                                                        // gives 707 on each.
                                                        s.fixedVelX = attackTable[0] * 7071 / 10000;
                                                        s.fixedVelY = attackTable[0] * 7071 / 10000;
                                                        s.timeout = 45;

                                                    }
                                                }
                                                break;

                                            // Once moveSteps drops below zero: fewer than 3 shots
                                            // goes back to firing with 7 frames. Otherwise it
                                            // waits for every projectile to vanish, rechecking
                                            // after moveSteps falls from 5 below zero again, which
                                            // takes 6 frames, then moves to sequence 8.
                                            case 7:
                                                if (--actors[j].moveSteps < 0) {
                                                    if (actors[j].reserved < 3) {
                                                        actors[j].setSequence(6);
                                                        actors[j].moveSteps = 7;
                                                    } else {
                                                        boolean flag4 = false;
                                                        for (int k2 = 1; k2 < actors.length; k2++) {
                                                            flag4 |= (actors[k2]).visible;

                                                        }

                                                        if (!flag4) {
                                                            actors[j].setSequence(8);
                                                        } else {
                                                            actors[j].moveSteps = 5;
                                                        }
                                                    }
                                                }
                                                break;

                                            // Sequence 8 halts the boss. When the first effect is
                                            // in sequence 1, all effects switch to sequence 2
                                            // together.
                                            case 8:
                                                actors[j].velocityX = 0;
                                                actors[j].velocityY = 0;
                                                actors[j].fixedVelX = 0;
                                                actors[j].fixedVelY = 0;
                                                AnimatedSprite s2;
                                                if ((s2 = effectSprites[0]).sequenceId == 1) {
                                                    for (int i2 = 0; i2 < effectSprites.length; i2++) {
                                                        effectSprites[i2].setSequence(2);
                                                        effectSprites[i2].updateAnimation();
                                                    }

                                                }
                                                break;

                                            case 9:
                                                if (actors[j].fixedVelX == 0) {
                                                    // On the first frame the step value is the distance
                                                    // to bounds[2], scaled by 256, over initialSpeedY.
                                                    // Example: 100 pixels with initialSpeedY 512 gives
                                                    // (25600)/512 = 50.
                                                    int k3 = ((bounds[2] - actors[j].x) << 8) / (actors[j]).initialSpeedY;
                                                    actors[j].moveTo(bounds[2], bounds[1], (short) k3);
                                                } else if (actors[j].x > bounds[2]) {
                                                    actors[j].setSequence(10);
                                                    actors[j].fixedVelX = 0;
                                                    actors[j].fixedVelY = 0;
                                                    for (int l3 = 0; l3 < effectSprites.length; l3++) {
                                                        effectSprites[l3].setVisible(false);
                                                    }

                                                } else {
                                                    // The beam floor is bounds[3], or bounds[1] + 22
                                                    // while the boss is between bounds[4] - 5 and
                                                    // bounds[5] + 5.
                                                    int i4 = bounds[3];
                                                    if (actors[j].x <= bounds[5] + 5 && actors[j].x > bounds[4] - 5) {
                                                        i4 = bounds[1] + 22;
                                                    }
                                                    effectSprites[0].x = actors[j].x;
                                                    effectSprites[0].y = i4;
                                                    int m1 = 1;
                                                    // Effects 1 onward form a column below the boss,
                                                    // fireOffset apart, shown only above the floor. With
                                                    // y 50, fireOffset 10 and floor 80: 60 and 70 are
                                                    // shown, 80 and beyond hidden.
                                                    for (int j2 = actors[j].y + fireOffset; m1 < effectSprites.length; j2 += fireOffset) {
                                                        effectSprites[m1].y = j2;
                                                        if (j2 < i4) {
                                                            effectSprites[m1].visible = true;
                                                        } else {
                                                            effectSprites[m1].visible = false;
                                                        }
                                                        effectSprites[m1].x = actors[j].x;
                                                        m1++;

                                                    }

                                                }
                                                break;

                                            // Sequence 17 hides every effect and freezes every
                                            // projectile still below sequence 3 into sequence 3.
                                            case 17:
                                                for (int l2 = 0; l2 < effectSprites.length; l2++) {
                                                    effectSprites[l2].setVisible(false);

                                                }

                                                System.out.println("DEATH");
                                                for (int k3 = 1; k3 < actors.length; k3++) {
                                                    if (actors[k3].visible && actors[k3].sequenceId < 3) {
                                                        actors[k3].fixedVelX = 0;
                                                        actors[k3].fixedVelY = 0;
                                                        actors[k3].setSequence(3);
                                                        actors[k3].updateAnimation();
                                                    }
                                                }

                                                break;

                                            // Boss type 91 finishes here once cooldown is used up.
                                            // Sequence 16 with timeout -1 hands it to the plain
                                            // animate-and-move branch above, and the restart
                                            // script begins.
                                            case 13:
                                                if (bossType == 91 && cooldown <= 0) {
                                                    actors[j].setSequence(16);
                                                    actors[j].updateAnimation();
                                                    actors[j].timeout = -1;
                                                    startScript(restartTarget, (short) 0, (short) 0);
                                                }
                                                break;

                                            case 12:
                                                // A zero vertical velocity marks the first frame,
                                                // which starts the move to the lower-right corner.
                                                // After moveSteps frames the boss is snapped exactly
                                                // onto the corner and switches to sequence 13.
                                                if (actors[j].fixedVelY == 0) {
                                                    actors[j].moveTo(bounds[2], bounds[3], (short) 5);
                                                } else if (actors[j].moveSteps-- == 0) {
                                                    actors[j].fixedVelX = 0;
                                                    actors[j].fixedVelY = 0;
                                                    actors[j].fixedX = bounds[2] << 8;
                                                    actors[j].fixedY = bounds[3] << 8;
                                                    actors[j].setSequence(13);
                                                }
                                                break;

                                            case 18:
                                                // Boss type 95's counterpart of sequence 13: when
                                                // cooldown is used up, it leaves boss logic and
                                                // starts the restart script.
                                                if (cooldown <= 0) {
                                                    actors[j].timeout = -1;
                                                    startScript(restartTarget, (short) 0, (short) 0);
                                                }
                                                break;

                                            case 4:
                                            case 5:
                                                // Chooses where the animation continues: sequence 8
                                                // for type 91, sequence 6 for type 95, with a
                                                // 7-frame wait and the shot count cleared.
                                                if (actors[j].delay == 91) {
                                                    actors[j].jumpSequence = 8;
                                                } else if (actors[j].delay == 95) {
                                                    actors[j].jumpSequence = 6;
                                                    actors[j].moveSteps = 7;
                                                    actors[j].reserved = 0;
                                                }
                                                AnimatedSprite s1;
                                                // Once the first effect is showing, the column is
                                                // filled from fireOffset below the boss down to
                                                // bounds[3]. Newly shown pieces start at sequence 0
                                                // under the boss.
                                                if ((s1 = effectSprites[0]).visible) {
                                                    int i1 = 1;
                                                    for (int l1 = actors[j].y + fireOffset; l1 < bounds[3]; l1 += fireOffset) {
                                                        effectSprites[i1++].y = l1;
                                                        if (!(effectSprites[i1 - 1]).visible) {
                                                            effectSprites[i1 - 1].setVisible(true);
                                                            effectSprites[i1 - 1].x = actors[j].x;
                                                            effectSprites[i1 - 1].setSequence(0);
                                                            effectSprites[i1 - 1].updateAnimation();
                                                        }
                                                    }

                                                } else {
                                                    // The first effect is placed at the boss's x on
                                                    // bounds[3] before the column is built.
                                                    s1.setVisible(true);
                                                    s1.setSequence(0);
                                                    s1.updateAnimation();
                                                    s1.x = actors[j].x;
                                                    s1.y = bounds[3];
                                                }
                                                break;
                                        }
                                        break;

                                    case 96:
                                        actors[j].updateAnimation();
                                        switch (actors[j].sequenceId) {
                                            case 0:
                                                // Projectiles act only within view margin 4, and are
                                                // hidden and dropped from play as soon as they leave
                                                // it.
                                                if (isInView(actors[j], 4)) {
                                                    actors[j].stopped = true;
                                                    actors[j].moveSteps--;
                                                    if (actors[j].moveSteps > 0) {
                                                        // A new projectile gets attackTable[1] steering
                                                        // frames. It has just dropped by one, so this is its
                                                        // first frame, which gets the sharper steering value
                                                        // 5; later frames use 10.
                                                        if (actors[j].moveSteps == attackTable[1] - 1) {
                                                            bounceOff(actors[j], player, 5, attackTable[0]);
                                                        } else {
                                                            bounceOff(actors[j], player, 10, attackTable[0]);
                                                        }
                                                    }
                                                    actors[j].moveByVelocity();
                                                    // Striking the visible backgroundSprite reflects the
                                                    // shot and hides that sprite. The shot switches to
                                                    // sequence 1 with fresh steering time.
                                                    if (backgroundSprite.visible && backgroundSprite.isStandingOn(actors[j])) {
                                                        actors[j].fixedVelX = -actors[j].fixedVelX;
                                                        actors[j].fixedVelY = -actors[j].fixedVelY;
                                                        actors[j].directionOverride = 3;
                                                        actors[j].setSequence(1);
                                                        // timeout gains 180 and wraps past 360. 45 becomes
                                                        // 225, and 270 becomes 450 and then 90.
                                                        actors[j].timeout += 180;
                                                        if (actors[j].timeout > 360) {
                                                            actors[j].timeout -= 360;

                                                        }
                                                        actors[j].moveSteps = (short) attackTable[3];
                                                        backgroundSprite.setVisible(false);

                                                    }
                                                } else {
                                                    actors[j].setVisible(false);
                                                    actors[j].stopped = false;

                                                }
                                                break;

                                            case 2:
                                                if (isInView(actors[j], 5)) {
                                                    actors[j].moveSteps--;
                                                    if (actors[j].moveSteps > 0) {
                                                        // The boss's boxHeight is forced to 66 before
                                                        // steering toward it.
                                                        actors[0].boxHeight = 66;
                                                        bounceOff(actors[j], actors[0], 10, attackTable[2]);
                                                    }
                                                    actors[j].moveByVelocity();
                                                    if (actors[j].collidesWith(actors[0])) {
                                                        actors[j].setSequence(3);
                                                        SoundPlayer.playSound2(11);
                                                        // A reflected hit costs one cooldown. At zero the
                                                        // boss enters sequence 17; otherwise, unless it is
                                                        // in sequence 6, it shows sequence 15 and then
                                                        // resumes at 7.
                                                        if (actors[0].sequenceId != 17 && (actors[0]).visible) {
                                                            if (--cooldown <= 0) {
                                                                actors[0].setSequence(17);
                                                                actors[0].updateAnimation();
                                                            } else if (actors[0].sequenceId != 6) {
                                                                actors[0].setSequence(15);

                                                                actors[0].updateAnimation();
                                                                actors[0].jumpSequence = 7;

                                                            }
                                                        }
                                                    }
                                                } else {
                                                    actors[j].setVisible(false);
                                                    actors[j].stopped = false;
                                                }
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        // Visible effects animate every frame and hurt the player on contact
                        // unless flag3 is set.
                        for (int k1 = 0; k1 < effectSprites.length; k1++) {
                            if (effectSprites[k1].visible) {
                                effectSprites[k1].updateAnimation();
                                if (!flag3 && effectSprites[k1].collidesWith(player)) {
                                    triggerAction(19, 6);
                                }
                            }
                        }

                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                        if (bossType == 91) {
                            updateTrackingTarget();
                        } else if (completed) {
                            actionCode = 10;
                            // Outside the view the player is clamped to the world horizontally and
                            // to boxHeight at the top. A fall below the world restarts the level,
                            // and actionCode marks the frame with 36.
                            if (!isInView(player, -1)) {
                                player.x = player.x < minX - viewHalfWidth + 11 ? minX - viewHalfWidth + 11 : player.x > maxX + viewHalfWidth - 11 ? maxX + viewHalfWidth - 11 : player.x;

                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    restartLevel();
                                }
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                actionCode = 36;
                            }
                            // While the boss is active, the camera aims between player and boss.
                            // The boss's box centre is replaced by an arena edge when either it or
                            // the boss is within 44 pixels of that edge.
                            if (actors[0].timeout > 0 && actors[0].sequenceId != 16) {
                                int l4 = actors[0].x + (actors[0].getLeft() + actors[0].getRight() >> 1);
                                if (l4 < bounds[0] + 44 || (actors[0]).x < bounds[0] + 44) {
                                    l4 = bounds[0];

                                }
                                if (l4 > bounds[2] - 44 || (actors[0]).x > bounds[2] - 44) {
                                    l4 = bounds[2];

                                }
                                // + binds before >>, so the sum is halved. With l4 = 300 and the
                                // player at 200 facing direction 1: (300 + 200 + 66) >> 1 = 283,
                                // then limited to within viewHalfWidth - 11 of the player.
                                cameraX = l4 + player.x + (player.directionOverride == 1 ? 66 : -66) >> 1;
                                if (cameraX < player.x - viewHalfWidth + 11) {
                                    cameraX = player.x - viewHalfWidth + 11;

                                }
                                if (cameraX > player.x + viewHalfWidth - 11) {
                                    cameraX = player.x + viewHalfWidth - 11;

                                }
                            } else {
                                cameraX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            }
                            // The camera stays low, at half a screen plus 11, and rises only when
                            // the player climbs within 44 pixels of the top of that view.
                            cameraY = (screenHeight >> 1) + 11;
                            if (cameraY < player.y - (screenHeight >> 1) + 44) {
                                cameraY = player.y - (screenHeight >> 1) + 44;

                            }
                            // Bit 2 while not moving vertically looks down by an eighth of the
                            // screen plus 22.
                            if ((inputBits & 2) != 0 && player.fixedVelY == 0) {
                                cameraY = player.y + (screenHeight >> 3) + 22;

                            }
                        }

                        moveCamera();
                        // Same as phase 2 but offset by 66 instead of 11.
                        if (bgIndex >= 0) {
                            bossTimer = 0;
                            bgOffsetB = cameraX2 - (bounds[0] + bounds[2] >> 1) + 66;
                            bgOffsetC = bounds[3] - cameraY2 - (bgStep >> 1);
                        }
                        updateActors();
                    }
                    break;

                case 7:
                    if (!animating) {
                        updatePlayer();
                        updateBullet();
                        updateSprites();
                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                        if (completed) {
                            actionCode = 11;
                            if (!isInView(player, -1)) {
                                player.x = player.x < minX - viewHalfWidth + 11 ? minX - viewHalfWidth + 11 : player.x > maxX + viewHalfWidth - 11 ? maxX + viewHalfWidth - 11 : player.x;

                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    restartLevel();
                                }
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                actionCode = 36;
                            }
                            // The camera aims halfway between the player and actors[1]'s box
                            // centre, clamped to the arena's x limits, keeping the player within
                            // viewHalfWidth. Without actors[1] it aims halfway to actors[0], or
                            // just leads the player.
                            if (actors[1].visible && actors[1].sequenceId != 5 && actors[1].sequenceId != 4) {
                                int i3 = actors[1].x + (actors[1].getLeft() + actors[1].getRight() >> 1);
                                if (i3 < bounds[0]) {
                                    i3 = bounds[0];

                                }
                                if (i3 > bounds[2]) {
                                    i3 = bounds[2];

                                }
                                cameraX = i3 + player.x >> 1;
                                if (cameraX < player.x - viewHalfWidth) {
                                    cameraX = player.x - viewHalfWidth;

                                }
                                if (cameraX > player.x + viewHalfWidth) {
                                    cameraX = player.x + viewHalfWidth;

                                }
                            } else if (actors[0].visible && actors[0].sequenceId != 5) {
                                cameraX = actors[0].x + player.x >> 1;
                            } else {
                                cameraX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            }
                            // A fast rise (below -2065) looks a quarter screen up and a fast fall
                            // (above 2478) a quarter screen down. In between, the camera sits an
                            // eighth plus 22 above the player.
                            cameraY = player.y + (player.fixedVelY < -2065 ? -(screenHeight >> 2) : player.fixedVelY > 2478 ? screenHeight >> 2 : -((screenHeight >> 3) + 22));
                            // While rising, the target never drops below the current camera
                            // centre, so a jump does not pull the view down.
                            if ((player.fixedVelY < 0 && cameraY > cameraY2)) {
                                cameraY = cameraY2;

                            }
                            if ((inputBits & 2) != 0 && player.fixedVelY == 0) {
                                cameraY = player.y + (screenHeight >> 3) + 22;

                            }
                        }
                        moveCamera();
                        updateActors();
                    }
                    break;

                case 1:
                case 8:
                    // Catch-up example with bonusCount 100: 0 → 13 → 24. Near the end a gap of 1
                    // gives a step of 3, which the clamp cuts back to exactly 100.
                    if (elapsedTime < bonusCount) {
                        elapsedTime += ((bonusCount - elapsedTime) + 20) / 10 + 1;
                        if (elapsedTime > bonusCount) {
                            elapsedTime = bonusCount;
                        }
                    }
                    updatePlayer();
                    updateBullet();
                    updateHazards();
                    updateEnemies();
                    updateSprites();
                    updateEffects();

                    for (int idx = 0; idx < hazards.length; idx++) {
                        // Hazards beyond sequence 1 are rideable while visible: they animate in
                        // place, and the player standing on them gets its delay and is snapped
                        // onto them.
                        if (hazards[idx].sequenceId > 1) {
                            if (hazards[idx].visible) {
                                hazards[idx].updateAnimation();
                                hazards[idx].fixedY = hazards[idx].y << 8;
                                int t = hazards[idx].boxHeight;
                                // The height is grown by 3 only for the standing test, so a player
                                // slightly above still counts. It is restored before snapOnto and
                                // again afterwards.
                                hazards[idx].boxHeight += 3;

                                if (hazards[idx].isStandingOn(player)) {
                                    // On a platform the player's delay becomes 14 in states 4 and
                                    // 5, 0 when still, and 1 when moving, unless it is already 9.
                                    if (player.fixedVelX == 0) {
                                        if ((actorState == 4 || actorState == 5)) {
                                            player.delay = 14;
                                        } else {
                                            player.delay = 0;

                                        }
                                    } else if (player.delay != 9) {
                                        player.delay = 1;

                                    }
                                    hazards[idx].boxHeight = t;
                                    hazards[idx].snapOnto(player, inputLatched);
                                }

                                hazards[idx].boxHeight = t;
                            } else {
                                hazards[idx].stopped = false;
                            }

                        } else if (hazards[idx].visible && isNearHorizontally(hazards[idx], 4)) {
                            if (isInView(hazards[idx], 2)) {
                                hazards[idx].stopped = true;
                            } else {
                                hazards[idx].stopped = false;
                            }
                            // Other hazards patrol vertically while near the player. Movement
                            // stops whenever delay equals timeout, so timeout 0 stops at the
                            // bottom (delay 0) and timeout 1 stops at the top.
                            if (hazards[idx].delay != hazards[idx].timeout) {
                                hazards[idx].fixedY += hazards[idx].fixedVelY;
                                hazards[idx].y = hazards[idx].fixedY >> 8;
                            }
                            // At the bottom limit, delay becomes 0 and the hazard turns upward
                            // only when timeout is not 0.
                            if (hazards[idx].y > laneBounds[idx << 1]) {
                                hazards[idx].y = laneBounds[idx << 1];
                                hazards[idx].fixedY = hazards[idx].y << 8;
                                hazards[idx].delay = 0;
                                if (hazards[idx].timeout != 0) {
                                    if (hazards[idx].fixedVelY > 0) {
                                        hazards[idx].fixedVelY = -hazards[idx].fixedVelY;
                                    }

                                }
                            } else if (hazards[idx].y < laneBounds[(idx << 1) + 1]) {
                                // At the top limit, delay becomes 1 and the hazard always turns
                                // downward.
                                hazards[idx].y = laneBounds[(idx << 1) + 1];
                                hazards[idx].fixedY = hazards[idx].y << 8;
                                hazards[idx].delay = 1;
                                if (hazards[idx].fixedVelY < 0) {
                                    hazards[idx].fixedVelY = -hazards[idx].fixedVelY;

                                }
                            }

                            int t = hazards[idx].boxHeight;
                            hazards[idx].boxHeight += 3;

                            if (hazards[idx].isStandingOn(player)) {
                                if (player.fixedVelX == 0) {
                                    if (actorState != 4 && actorState != 5) {
                                        // 12 is bits 4 and 8, so a held horizontal key on a still
                                        // platform gives delay 9, which the moving case above
                                        // leaves untouched.
                                        if ((inputLatched & 12) != 0) {
                                            player.delay = 9;
                                        } else {
                                            player.delay = 0;
                                        }
                                    } else {
                                        player.delay = 14;
                                    }
                                } else if (player.delay != 9) {
                                    player.delay = 1;

                                }
                                hazards[idx].boxHeight = t;
                                hazards[idx].snapOnto(player, inputLatched);
                            }

                            hazards[idx].boxHeight = t;

                        } else {
                            hazards[idx].stopped = false;
                        }
                    }

                    updateLayer();
                    // lives 13 blocks object triggers in phases 1, 3 and 8.
                    if (lives != 13) {
                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                    }
                    updateTrackingTarget();
                    moveCamera();
                    updateActors();
                    break;

                case 3:
                    if (elapsedTime < bonusCount) {
                        elapsedTime += ((bonusCount - elapsedTime) + 20) / 10 + 1;
                        if (elapsedTime > bonusCount) {
                            elapsedTime = bonusCount;

                        }
                    }
                    // Phase 3 descends. By default the player falls at 1280 per frame with no
                    // sideways motion, and keys adjust that; lives 10–13 suspend control.
                    switch (lives) {
                        default:
                            // Counts frames of normal descent.
                            baseY2++;
                            player.fixedVelY = 1280;
                            player.fixedVelX = 0;
                            player.delay = 29;

                            if (inputBits != 0) {
                                if ((inputBits & 1) != 0) {
                                    // Bit 1 halves the fall speed and bit 2 doubles it. Bit 2 is
                                    // tested last, so it wins when both are held.
                                    player.fixedVelY = 640;
                                    player.delay = 29;

                                }
                                if ((inputBits & 4) != 0) {
                                    player.fixedVelX = -2534;
                                    player.directionOverride = 3;
                                    player.moveSteps = -1;
                                    player.delay = 5;

                                }
                                if ((inputBits & 8) != 0) {
                                    player.fixedVelX = 2534;
                                    player.directionOverride = 1;
                                    player.moveSteps = -1;
                                    player.delay = 5;

                                }
                                if ((inputBits & 2) != 0) {
                                    player.fixedVelY = 2560;
                                    player.delay = 6;

                                }
                            }
                            if (!collisionOff) {
                                // Result 16 from the map calls pause2, and 4 or 8 set the player's
                                // delay back to 29.
                                switch (camera.resolveCollision(player)) {
                                    default:
                                        break;

                                    case 16:
                                        pause2();
                                        break;

                                    case 4:
                                    case 8:
                                        player.delay = 29;
                                        break;
                                }
                            }
                            player.moveByVelocity();
                            break;

                        case 10:
                        case 11:
                        case 12:
                            // Modes 10–12 stop the player while text is open and swallow input.
                            // Movement resumes only after animSpeed counts below zero.
                            if (levelNames != null) {
                                player.fixedVelX = 0;
                                player.fixedVelY = 0;
                            }
                            inputBits = 0;
                            inputLatched = 0;
                            if (--animSpeed < 0) {
                                player.moveByVelocity();
                            }
                            break;

                        case 13:
                            inputBits = inputLatched = 0;
                            break;
                    }
                    updateSprites();
                    updateEffects();
                    updateLayer();
                    if (lives != 13) {
                        camera.triggerObjects(player, (inputLatched & 16) != 0);
                    }
                    if (completed) {
                        actionCode = 11;
                        if (!isInView(player, -1)) {
                            // Here the left clamp uses baseX instead of minX.
                            player.x = player.x < baseX - viewHalfWidth + 11 ? baseX - viewHalfWidth + 11 : player.x > maxX + viewHalfWidth - 11 ? maxX + viewHalfWidth - 11 : player.x;

                            player.fixedX = player.x << 8;
                            actionCode = 36;
                        }
                        // Leads by a sixteenth of the screen. Slower than the default fall looks a
                        // quarter screen below, faster looks an eighth above, and exactly 1280
                        // looks an eighth below.
                        cameraX = player.x + (player.directionOverride == 1 ? screenWidth >> 4 : -(screenWidth >> 4));
                        cameraY = player.y + (player.fixedVelY < 1280 ? screenHeight >> 2 : player.fixedVelY > 1280 ? -(screenHeight >> 3) : screenHeight >> 3);
                    }
                    moveCamera();
                    if (bgIndex >= 0) {
                        // Scales the camera's vertical offset from baseY by parallaxScale/256,
                        // centres it, then keeps the remainder by bgStep. Java's division
                        // truncates toward zero, so 250 with step 100 gives 50 and -250 gives -50.
                        bgScrollY = ((parallaxScale * (cameraY2 - baseY)) >> 8) + bgBaseOffset;
                        bgScrollY -= screenHeight >> 1;
                        bgScrollY -= (bgScrollY / bgStep) * bgStep;
                    }
                    switch (actorState) {
                        case 10:
                            player.updateAnimation();
                            player.fixedX = player.x << 8;
                            player.fixedY = player.y << 8;

                            // actorState 10 plays out: negative animMax counts up while forcing
                            // the delay sequence. After 30 more frames the state resets and the
                            // level restarts.
                            if (animMax < 0) {
                                player.setSequence((player.delay));
                                animMax++;
                            } else if (++animMax > 30) {
                                actorState = 0;
                                restartLevel();
                            }
                            break;

                        default:
                            // When the requested delay changes, the player switches to that
                            // sequence at once and animMax restarts. Otherwise animMax counts
                            // frames spent in the current one.
                            if (player.delay != actorState) {
                                player.setSequence((player.delay));
                                player.updateAnimation();
                                player.prepareFrame();

                                actorState = player.delay;
                                animMax = 0;
                            } else {
                                animMax++;
                                player.updateAnimation();
                            }
                            break;
                    }
                    break;
            }
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
        }
        // Keep each frame at about 70 ms
        seedTime = (frameStart + 70L) - System.currentTimeMillis();
        // Pacing: 70 ms after frameStart. A frame that finished early waits out the remainder; one
        // that ran over only yields.
        if (seedTime > 0L) {
            synchronized (this) {
                try {
                    // Waits on this object's monitor, so a notify on it ends the wait early. An
                    // interrupt is ignored and the frame simply ends sooner.
                    wait(seedTime);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        // Returned whether or not the frame was paused.
        return initialized;
    }
}
