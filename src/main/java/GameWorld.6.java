/**
 * Runs per-frame play logic for a side-view level: player movement, one player bullet, helper
 * sprites that follow the player or an actor, and paired platform sprites that change when
 * something lands on them. Most state is held in static fields shared by every method here.
 * `state` selects the movement mode used by updatePlayerInput, and `movementFlags` carries key
 * bits: 1 up, 2 down, 4 left, 8 right, 16 fire. Positions exist both as pixels (x, y) and as
 * fixed-point values shifted left by 8 bits, and every block that edits one rewrites the other to
 * match. updatePlayerInput writes an animation code into player.delay, and updateActorLogic later
 * turns that code into a sequence change.
 */
public final class GameWorld {
    /**
     * Toggled by the "44*" code. When set, a blocked move while flying in stage type 8 swaps
     * helper sprite 1 to sequence 2 instead of calling pause2.
     */
    private static boolean collisionOff = false;
    // Level index to jump to when the current level is skipped
    private static int[] nextLevelTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Set only by the "53*" skip code.
     */
    private boolean levelSkipped;
    private static int WIDTH;
    private static int HEIGHT;
    /**
     * viewHalfWidth also widens the right-hand limit past gameMaxX before an off-map bullet is
     * hidden.
     */
    private static int viewHalfWidth;
    private static int viewHalfHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private boolean running;
    private boolean initialized = false;
    public static int lives;
    public static int levelNumber;
    public static int score;
    /**
     * savedScore and savedItems are the values the "52*" code restores into score and items.
     */
    public static int savedScore;
    public static int items;
    public static int savedItems;
    private static int stageCounter;
    /**
     * A start and end of -1 mean no message range is active; resetMessage returns all four fields
     * to that empty state.
     */
    private static String[] messageLines;
    private static int messageLine;
    private static int messageStart;
    private static int messageEnd;
    /**
     * When lives run out, a value of 0 or more starts that script. A negative value reloads the
     * current level instead.
     */
    private static int gameOverLevel;
    private static boolean playerFacing;
    private boolean isDead;
    private boolean waitingForBoss;
    private boolean frozen;
    public static byte stageType;
    private static AnimatedSprite player;
    /**
     * Movement mode read by updatePlayerInput: 1 free flight, 3 horizontal-only movement clamped
     * to scrollBounds, 10 to 12 scripted with input discarded, 13 input discarded, 14 respawn, 66
     * idle, anything else normal walking and jumping.
     */
    private static int state;
    /**
     * In states 10 to 12 the player is moved by velocity only once this counter has dropped below
     * zero.
     */
    private static int invincibilityTimer;
    /**
     * playerAnimState holds the last animation code applied by updateActorLogic. playerAnimFrame
     * counts frames since that change and is negative during the countdown in animation state 10.
     */
    private static int playerAnimState;
    private static int playerAnimFrame;
    /**
     * Result of camera.moveSprite for the player. Bit 2 acts as ground contact, because a jump
     * needs it together with zero vertical velocity. Bits 4 and 8 act as side contact. The whole
     * value 16 makes the player pause via pause2.
     */
    private byte playerCollisionFlags = 0;
    /**
     * Only one bullet exists, so a new shot needs bullet.visible to be false. Sequence 0 means in
     * flight and sequence 1 means stopped by stopBullet.
     */
    private static AnimatedSprite bullet;
    private byte projShootFarme2 = 0;
    /**
     * At firing, the bullet's X velocity is this value with its sign set by facing, and its Y
     * velocity is this value unchanged.
     */
    public static int bulletSpeed;
    /**
     * RepeatableText is the number of blocked moves a bullet survives. projShootFarme counts those
     * blocked moves and is reset to 0 on every shot.
     */
    public static byte RepeatableText;
    private static byte projShootFarme;
    /**
     * Margin passed to isInView when deciding whether a flying bullet has left the view.
     */
    public static byte bulletRange;
    private static int weaponCheatLevel;
    /**
     * -1 or lower disables firing. A value of 1 lets a second fire press launch the player upward
     * into flight state 1.
     */
    private static int playerWeapon;
    private AnimatedSprite[] actorSprites;
    /**
     * Code 92 makes the respawn in state 14 continue in state 3 with animation 15. Any other code
     * returns to state 0.
     */
    private static byte playerActionCode;
    private static int debugFlag;
    private boolean handledGameOver;
    /**
     * Element 0 is the left limit and element 2 the right limit on player.x in state 3.
     */
    private static int[] scrollBounds;
    private AnimatedSprite[] enemySprites;
    private TileMap camera;
    private int gameMaxX;
    private int gameMaxY;
    private AnimatedSprite[] platformSprites;
    private AnimatedSprite[] iconSprites;
    private AnimatedSprite[] projectileSprites;
    private AnimatedSprite[] actorSprites3;
    private AnimatedSprite[] actorSprites2;
    /**
     * Frame countdown used in states 10 to 12 to stage a scripted sequence around actorSprites3[0]
     * and actorSprites2[0].
     */
    private static byte waitingForSensor;
    private static int movementFlags;
    /**
     * Like movementFlags, bit 256 is cleared at the start of every updatePlayerInput.
     */
    private static int keyHoldFlags;

    /**
     * Clears the active message and resets playerFacing, the flag that makes states 10 to 12 drop
     * the player onto the ground.
     */
    private static final void resetMessage() {
        messageLines = null;
        messageLine = 0;
        messageStart = -1;
        messageEnd = -1;
        playerFacing = false;
    }

    // Debug codes typed on the keypad
    public final void applyCheat(String code) {
        // code must be non-null, since equals is called on it directly. Unknown codes are ignored.
        if (code.equals("66*")) {
            // Each entry moves weaponCheatLevel through 0, 1, 2, 3 and then wraps to -1.
            // playerWeapon is one less, giving -1, 0, 1, 2 and then -2 after the wrap. Any
            // negative value disables firing.
            weaponCheatLevel++;
            if (weaponCheatLevel > 3) {
                weaponCheatLevel = -1;
            }
            playerWeapon = weaponCheatLevel - 1;
            if (playerWeapon > 2) {
                playerWeapon = 0;
            }
        } else if (code.equals("44*")) {
            collisionOff = !collisionOff;
        } else if (code.equals("51*")) {
            // Stage type 8 is left through leaveBonusStage. Any other stage is completed through
            // finishLevel(true).
            if (stageType == 8) {
                leaveBonusStage();
            } else {
                finishLevel(true);
            }
        } else if (code.equals("53*")) {
            // Jumps to the table entry for the current level. GameCanvas.level must be below 35,
            // the table length, or the lookup throws ArrayIndexOutOfBoundsException. Movement
            // flags are cleared so held keys do not carry into the new level.
            this.levelSkipped = true;
            stageType = -1;
            changeState(nextLevelTable[GameCanvas.level], false);
            movementFlags = 0;
        } else if (code.equals("52*")) {
            // Restores the score and item snapshot and resets levelNumber to 1 and lives to 3.
            score = savedScore;
            items = savedItems;
            levelNumber = 1;
            lives = 3;
        } else if (code.equals("21*")) {
            debugFlag = 1;
        }
    }

    /**
     * Turns the animation code left in player.delay by updatePlayerInput into sequence changes,
     * then repositions the helper projectile sprites relative to the player or to an actor.
     */
    private final void updateActorLogic() {
        int newRelativeY;
        int newRelativeX;
        // Animation state 10 is a countdown. The position stays fixed and the fixed-point copy is
        // resynced each frame. restartLevel is called once playerAnimFrame passes 30, which is 31
        // frames after it reaches 0.
        if (this.playerAnimState == 10) {
            this.player.updateAnimation();
            this.player.fixedX = this.player.x << 8;
            this.player.fixedY = this.player.y << 8;
            // While the frame counter is negative, the current sequence is applied again every
            // frame until the counter reaches 0.
            if (this.playerAnimFrame < 0) {
                this.player.setSequence(this.player.delay);
                this.playerAnimFrame++;
            } else {
                this.playerAnimFrame++;
                if (this.playerAnimFrame > 30) {
                    this.playerAnimState = 0;
                    restartLevel();
                }
            }
        } else if (this.player.delay != this.playerAnimState) {
            switch (this.playerAnimState) {
                case 1:
                    if (this.player.delay == 0) {
                        this.player.delay = 15;
                        break;
                    }
                    break;
                case 2:
                    if (this.player.delay == 0) {
                        this.player.delay = 4;
                        break;
                    }
                    break;
                case 3:
                    if (this.player.delay == 1) {
                        this.player.delay = 5;
                        break;
                    }
                    break;
                case 8:
                    this.player.fixedVelX = 0;
                    this.movementFlags &= -2;
                    break;
                case 99:
                    this.player.delay = 15;
                    break;
            }
            this.player.setSequence(this.player.delay);
            this.player.updateAnimation();
            this.player.prepareFrame();
            // Codes 14, 15, 19 and 26 play once. Both delay and playerAnimState drop to 0 after
            // the sequence starts, so on the next frame they match and the animation only
            // advances. Code 25 is recorded as 23.
            switch (this.player.delay) {
                case 14:
                case 15:
                case 19:
                case 26:
                    this.player.delay = 0;
                    break;
                case 25:
                    this.player.delay = 23;
                    break;
            }
            this.playerAnimState = this.player.delay;
            this.playerAnimFrame = 0;
        } else {
            // Code unchanged: count the frame and advance the current animation.
            this.playerAnimFrame++;
            this.player.updateAnimation();
        }
        // Each visible helper's delay selects how it follows. 0 is at the player's hand. 1 is on
        // the player for moveSteps frames, then hidden. 2 is on the player always. 3 is on
        // actorSprites[reserved], copying that actor's visibility.
        for (int projectileSpritesLength = 0; projectileSpritesLength < this.projectileSprites.length; projectileSpritesLength++) {
            if (this.projectileSprites[projectileSpritesLength].visible) {
                switch (this.projectileSprites[projectileSpritesLength].delay) {
                    case 0:
                        // For example, with a player 30 wide and 48 tall facing direction 1, the
                        // helper is placed 30/3 = 10 pixels ahead and (48*2)/3 = 32 pixels above
                        // player.y.
                        newRelativeX = this.player.getRight() - this.player.getLeft();
                        newRelativeY = Math.abs(this.player.getBottom() - this.player.getTop());
                        this.projectileSprites[projectileSpritesLength].x = this.player.x + ((this.player.directionOverride == 1 ? 1 : -1) * (newRelativeX / 3));
                        this.projectileSprites[projectileSpritesLength].y = this.player.y - (((newRelativeY << 1) / 3));
                        this.projectileSprites[projectileSpritesLength].directionOverride = this.player.directionOverride;
                        AnimatedSprite animatedSprite = this.projectileSprites[projectileSpritesLength];
                        // When this countdown goes below zero, player.flagIndex goes back to -1;
                        // firing sets it to 1. The helper itself stays visible.
                        animatedSprite.moveSteps = (short) (animatedSprite.moveSteps - 1);
                        if (this.projectileSprites[projectileSpritesLength].moveSteps < 0) {
                            this.player.flagIndex = -1;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        this.projectileSprites[projectileSpritesLength].x = this.player.x;
                        this.projectileSprites[projectileSpritesLength].y = this.player.y;
                        AnimatedSprite animatedSprite2 = this.projectileSprites[projectileSpritesLength];
                        animatedSprite2.moveSteps = (short) (animatedSprite2.moveSteps - 1);
                        if (this.projectileSprites[projectileSpritesLength].moveSteps < 0) {
                            this.projectileSprites[projectileSpritesLength].setVisible(false);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        this.projectileSprites[projectileSpritesLength].x = this.player.x;
                        this.projectileSprites[projectileSpritesLength].y = this.player.y;
                        break;
                    case 3:
                        // reserved must be a valid index into actorSprites for code-3 helpers.
                        this.projectileSprites[projectileSpritesLength].x = this.actorSprites[this.projectileSprites[projectileSpritesLength].reserved].x;
                        this.projectileSprites[projectileSpritesLength].y = this.actorSprites[this.projectileSprites[projectileSpritesLength].reserved].y;
                        this.projectileSprites[projectileSpritesLength].visible = this.actorSprites[this.projectileSprites[projectileSpritesLength].reserved].visible;
                        break;
                }
            }
            // Every helper's animation advances each frame, whether or not it is visible.
            this.projectileSprites[projectileSpritesLength].updateAnimation();
        }
    }

    /**
     * Calls changeState with the current level on every call while initialized is false. This
     * method does not set that flag.
     */
    private void updateGameLogic() {
        if (!this.initialized) {
            changeState(GameCanvas.level, true);
        }
    }

    /**
     * Reads movementFlags and the current `state` to set the player's fixed-point velocity, facing
     * (1 right, 3 left) and the animation code in player.delay. It then moves the player through
     * the camera and platform collision checks.
     */
    private void updatePlayerInput() {
        // A positive moveSteps counts down to -1 and rests there. A value already below -1 is
        // pulled back to -1, and in that case animation code 7 becomes 4.
        if (this.player.moveSteps != -1) {
            this.player.moveSteps--;
            if (this.player.moveSteps < -1) {
                this.player.moveSteps = (short) -1;
                if (this.player.delay == 7) {
                    this.player.delay = 4;
                }
            }
        }
        // Bit 256 is cleared before any state logic reads the flags, so it never reaches
        // camera.moveSprite.
        this.movementFlags = this.movementFlags & -257;
        this.keyHoldFlags = this.keyHoldFlags & -257;
        switch (this.state) {
            // Free flight with gravity. A fast climb below -609 slows by 413 per frame; for
            // example, -1000 becomes -587. Otherwise velocity grows by 78 per frame, capped at
            // 468.
            case 1:
                this.levelNumber++;
                if (this.player.fixedVelY < -609) {
                    this.player.fixedVelY += 413;
                } else {
                    this.player.fixedVelY += 78;
                }
                if (this.player.fixedVelY > 468) {
                    this.player.fixedVelY = 468;
                }
                if (this.movementFlags != 0) {
                    if ((this.movementFlags & 1) != 0) {
                        this.player.fixedVelY = -609;
                    }
                    if ((this.movementFlags & 2) != 0) {
                        // This is set after the cap, so the 936 dive speed applies in full this
                        // frame.
                        this.player.fixedVelY = 936;
                    }
                    // Each left press moves speed one step: stopped to -844, already going left to
                    // -1689, going right to 0. Clearing all flags afterwards means right and fire
                    // are not handled in the same frame.
                    if ((this.movementFlags & 4) != 0) {
                        if (this.player.fixedVelX > 0) {
                            this.player.fixedVelX = 0;
                        } else if (this.player.fixedVelX == 0) {
                            this.player.fixedVelX = -844;
                            this.player.directionOverride = 3;
                        } else if (this.player.fixedVelX < 0) {
                            this.player.fixedVelX = -1689;
                            this.player.directionOverride = 3;
                        }
                        this.movementFlags = 0;
                        this.player.moveSteps = -1;
                    }
                    if ((this.movementFlags & 8) != 0) {
                        if (this.player.fixedVelX < 0) {
                            this.player.fixedVelX = 0;
                        } else if (this.player.fixedVelX == 0) {
                            this.player.fixedVelX = 844;
                            this.player.directionOverride = 1;
                        } else if (this.player.fixedVelX > 0) {
                            this.player.fixedVelX = 1689;
                            this.player.directionOverride = 1;
                        }
                        this.movementFlags = 0;
                        this.player.moveSteps = -1;
                    }
                    // Fire ends flight and returns to state 0, except in stage type 8.
                    if ((this.movementFlags & 16) != 0 && stageType != 8) {
                        this.state = 0;
                        this.movementFlags = 0;
                        if (this.projectileSprites != null && this.projectileSprites.length > 1) {
                            this.projectileSprites[1].setSequence(2);
                        }
                        return;
                    }
                }
                // While flying, helper sprite 1 is shown on the player with sequence 1, and
                // animation code 16 is used.
                if (this.projectileSprites != null && this.projectileSprites.length > 1 && !this.projectileSprites[1].visible) {
                    this.player.delay = 16;
                    this.projectileSprites[1].x = this.player.x;
                    this.projectileSprites[1].y = this.player.y;
                    this.projectileSprites[1].setSequence(1);
                    this.projectileSprites[1].setVisible(true);
                }
                this.player.moveByVelocity();
                // The player cannot rise above boxHeight + 2 pixels from the top. A velocity of 1
                // starts the fall again.
                if (this.player.y < this.player.boxHeight + 2) {
                    this.player.y = this.player.boxHeight + 2;
                    this.player.fixedY = this.player.y << 8;
                    this.player.fixedVelY = 1;
                }
                // On a blocked tile, the last velocity step is undone, motion stops and walking
                // state 0 resumes. In stage type 8 with collision enabled, pause2 is called
                // instead of the helper change.
                if (this.camera.hitsBlocked(this.player)) {
                    this.player.fixedX -= this.player.fixedVelX;
                    this.player.fixedY -= this.player.fixedVelY;
                    this.player.x = this.player.fixedX >> 8;
                    this.player.y = this.player.fixedY >> 8;
                    this.player.fixedVelX = 0;
                    this.player.fixedVelY = -1;
                    this.state = 0;
                    if (stageType != 8) {
                        if (this.projectileSprites != null && this.projectileSprites.length > 1) {
                            this.projectileSprites[1].setSequence(2);
                        }
                    } else if (!collisionOff) {
                        pause2();
                    } else if (this.projectileSprites != null && this.projectileSprites.length > 1) {
                        this.projectileSprites[1].setSequence(2);
                    }
                }
                break;
            // Horizontal-only mode at speed 2534, using code 24 while moving and 23 while still.
            // Sequence 25 holds the player in place. x is clamped to
            // scrollBounds[0]..scrollBounds[2].
            case 3:
                this.levelNumber++;
                if (this.player.sequenceId == 25) {
                    this.player.fixedVelX = 0;
                } else if (this.movementFlags != 0) {
                    if ((this.movementFlags & 4) != 0) {
                        this.player.fixedVelX = -2534;
                        this.player.directionOverride = 3;
                        this.player.delay = 24;
                    } else if ((this.movementFlags & 8) != 0) {
                        this.player.fixedVelX = 2534;
                        this.player.directionOverride = 1;
                        this.player.delay = 24;
                    }
                } else {
                    this.player.fixedVelX = 0;
                    this.player.delay = 23;
                }
                this.player.moveByVelocity();
                if (this.player.x < this.scrollBounds[0]) {
                    this.player.x = this.scrollBounds[0];
                    this.player.fixedX = this.player.x << 8;
                    break;
                } else if (this.player.x > this.scrollBounds[2]) {
                    this.player.x = this.scrollBounds[2];
                    this.player.fixedX = this.player.x << 8;
                    break;
                }
                break;
            // Scripted states discard input. While playerFacing is set, the player is moved with
            // no horizontal speed until collision bit 2 reports ground, showing code 4 meanwhile.
            case 10:
            case 11:
            case 12:
                if (this.playerFacing) {
                    this.player.fixedVelX = 0;
                    this.playerCollisionFlags = this.camera.moveSprite(this.player, 0);
                    if ((this.playerCollisionFlags & 2) != 0) {
                        this.playerFacing = false;
                    } else {
                        this.player.delay = 4;
                    }
                }
                this.movementFlags = 0;
                this.keyHoldFlags = 0;
                // With waitingForBoss set, the player is pinned to actorSprites3[0] each frame. At
                // zero the counter restarts at 10. The second countdown then swaps
                // actorSprites3[0] for actorSprites2[0], returns to state 0 and plays sequence 15.
                if (this.waitingForSensor > 0) {
                    if (this.waitingForBoss) {
                        this.waitingForSensor--;
                        if (this.waitingForSensor == 0) {
                            this.waitingForSensor = 10;
                            this.waitingForBoss = false;
                            this.player.fixedVelX = 0;
                            this.player.fixedVelY = 0;
                            this.actorSprites3[0].setSequence(5);
                            this.actorSprites3[0].updateAnimation();
                        }
                        this.player.x = this.actorSprites3[0].x;
                        this.player.y = this.actorSprites3[0].y;
                        this.player.fixedX = this.player.x << 8;
                        this.player.fixedY = this.player.y << 8;
                    } else {
                        this.waitingForSensor--;
                        if (this.waitingForSensor == 0) {
                            this.actorSprites3[0].setVisible(false);
                            this.actorSprites2[0].setVisible(true);
                            this.actorSprites2[0].setSequence(4);
                            this.actorSprites2[0].updateAnimation();
                            this.waitingForBoss = false;
                            this.isDead = true;
                            this.state = 0;
                            this.movementFlags = 0;
                            this.player.setSequence(15);
                            this.player.updateAnimation();
                            this.playerAnimState = 0;
                            this.player.delay = 0;
                        }
                    }
                }
                // Movement by velocity resumes only once the timer is negative.
                this.invincibilityTimer--;
                if (this.invincibilityTimer < 0) {
                    this.player.moveByVelocity();
                    break;
                }
                break;
            case 13:
                this.movementFlags = 0;
                this.keyHoldFlags = 0;
                break;
            // Respawn runs once playerAnimFrame reaches 0, then moves to state 3 or 0, so it acts
            // only once. Helper sprite 1 is shown with moveSteps 22. When lives drop below 0 they
            // are clamped to 0 and the game-over path is chosen.
            case 14:
                if (this.playerAnimFrame >= 0) {
                    switch (this.playerActionCode) {
                        case 92:
                            this.playerAnimState = 15;
                            this.state = 3;
                            break;
                        default:
                            this.playerAnimState = 0;
                            this.state = 0;
                            break;
                    }
                    this.projectileSprites[1].x = this.player.x;
                    this.projectileSprites[1].y = this.player.y;
                    this.projectileSprites[1].moveSteps = (short) 22;
                    this.projectileSprites[1].setVisible(true);
                    this.projectileSprites[1].setSequence(0);
                    this.lives--;
                    if (this.lives < 0) {
                        this.lives = 0;
                        if (this.gameOverLevel >= 0) {
                            startScript(this.gameOverLevel, (short) 0, (short) 0);
                            this.handledGameOver = true;
                        } else {
                            changeState(GameCanvas.level, false);
                        }
                    }
                }
                this.movementFlags = 0;
                this.keyHoldFlags = 0;
                break;
            case 66:
                break;
            // Normal walking and jumping.
            default:
                this.levelNumber++;
                if (this.movementFlags != 0) {
                    if ((this.movementFlags & 1) != 0) {
                        // A jump needs zero vertical velocity and ground bit 2. -4130 equals about
                        // 16 pixels after the 8-bit shift. With code 8, up instead pushes 633 in
                        // the facing direction.
                        if (this.player.fixedVelY == 0 && (this.playerCollisionFlags & 2) != 0) {
                            this.player.fixedVelY = -4130;
                            this.player.moveSteps = (short) -1;
                        } else if (this.player.delay == 8) {
                            this.player.fixedVelX = ((this.player.directionOverride == 1 ? 1 : -1) * 633);
                        }
                    } else if ((this.movementFlags & 2) != 0) {
                        // Down without side contact cuts a rising jump to 1 or speeds a fall to
                        // 5368. With side contact it sets moveSteps to 0. Horizontal speed stops
                        // unless left or right is also held.
                        if ((this.playerCollisionFlags & 4) == 0 && (this.playerCollisionFlags & 8) == 0) {
                            if (this.player.fixedVelY < 0) {
                                this.player.fixedVelY = 1;
                            } else if (this.player.fixedVelY > 0) {
                                this.player.fixedVelY = 5368;
                            }
                        } else {
                            this.player.moveSteps = (short) 0;
                        }
                        if ((this.movementFlags & 4) == 0 && (this.movementFlags & 8) == 0) {
                            this.player.fixedVelX = 0;
                        }
                    }
                    // Turning left out of code 7 or 8 drops to code 4, and code 8 also starts a
                    // fall with velocity 1. Walking speed is 2534.
                    if ((this.movementFlags & 4) != 0) {
                        if (this.player.directionOverride == 1) {
                            if (this.player.delay == 7) {
                                this.player.delay = 4;
                            } else if (this.player.delay == 8) {
                                this.player.fixedVelY = 1;
                                this.player.delay = 4;
                            }
                        }
                        this.player.fixedVelX = -2534;
                        this.player.directionOverride = 3;
                        this.player.moveSteps = (short) -1;
                    }
                    if ((this.movementFlags & 8) != 0) {
                        if (this.player.directionOverride == 3) {
                            if (this.player.delay == 7) {
                                this.player.delay = 4;
                            } else if (this.player.delay == 8) {
                                this.player.fixedVelY = 1;
                                this.player.delay = 4;
                            }
                        }
                        this.player.fixedVelX = 2534;
                        this.player.directionOverride = 1;
                        this.player.moveSteps = (short) -1;
                    }
                    if ((this.movementFlags & 16) != 0) {
                        // A shot needs no bullet in flight, a weapon of 0 or more, and no code 9,
                        // 20, 7 or 8. For example, a player at (100, 200) facing right, halfWidth
                        // 8 and boxHeight 32 fires from (108, 176).
                        if (!this.bullet.visible && this.playerWeapon > -1) {
                            if (this.playerAnimState != 9 && this.playerAnimState != 20 && this.player.delay != 7 && this.player.delay != 8) {
                                // Fire a shot from the player's hand
                                this.bullet.setSequence(0);
                                this.bullet.updateAnimation();
                                this.bullet.setVisible(true);
                                this.bullet.x = this.player.x + (this.player.directionOverride == 1 ? this.player.halfWidth : -this.player.halfWidth);
                                this.bullet.fixedX = this.bullet.x << 8;
                                this.bullet.y = this.player.y - ((3 * this.player.boxHeight) >> 2);
                                this.bullet.fixedY = this.bullet.y << 8;
                                this.bullet.fixedVelX = this.player.directionOverride == 1 ? this.bulletSpeed : -this.bulletSpeed;
                                this.bullet.fixedVelY = this.bulletSpeed;
                                this.projShootFarme = (byte) 0;
                                this.projectileSprites[0].setVisible(true);
                                this.projectileSprites[0].setSequence(0);
                                this.projectileSprites[0].moveSteps = (short) 5;
                                this.player.flagIndex = 1;
                                SoundPlayer.playSound2(8);
                            }
                        } else if (this.bullet.visible && this.bullet.sequenceId == 0) {
                            switch (this.playerWeapon + 1) {
                                case 2:
                                    this.player.fixedVelY = -3097;
                                    this.bullet.setVisible(false);
                                    this.state = 1;
                                    break;
                            }
                        }
                        // The fire bit is cleared before the flags are passed to moveSprite.
                        this.movementFlags = this.movementFlags & -17;
                    }
                } else {
                    this.player.fixedVelX = 0;
                }
                // Bit 0x8000 is added to the flags for the player move. A result of exactly 16
                // pauses via pause2 and skips the rest of the frame.
                this.playerCollisionFlags = this.camera.moveSprite(this.player, this.movementFlags | 0x8000);
                if (this.playerCollisionFlags == 16) {
                    pause2();
                    break;
                } else {
                    // Picks the animation code from velocity. On ground: 1 when moving, 20 when
                    // pressing into a wall, otherwise 0, keeping 14, 26 and 27. Rising: 3 or 2.
                    // Falling: 5 when moving, 6 at 4956 or more, otherwise 4.
                    if (this.player.fixedVelY == 0) {
                        if (this.player.fixedVelX != 0) {
                            this.player.delay = 1;
                        } else if ((this.playerCollisionFlags & 12) == 0 || (this.movementFlags & 12) == 0) {
                            if (this.player.delay != 14 && this.player.delay != 26 && this.player.delay != 27) {
                                this.player.delay = 0;
                            }
                        } else if (this.player.delay != 7) {
                            this.player.delay = 20;
                        }
                    } else if (this.player.fixedVelY < 0) {
                        if (this.player.delay != 8 && this.player.delay != 28) {
                            if (this.player.fixedVelX != 0) {
                                this.player.delay = 3;
                            } else {
                                this.player.delay = 2;
                            }
                        }
                    } else if (this.player.delay != 7) {
                        if (this.player.fixedVelX != 0) {
                            this.player.delay = 5;
                        } else if (this.player.fixedVelY >= 4956) {
                            this.player.delay = 6;
                        } else {
                            this.player.delay = 4;
                        }
                    }
                    // Velocity is applied again here, after the camera move, and code 26 lowers
                    // the pixel y by 4 before platform checks.
                    this.player.moveByVelocity();
                    if (this.player.delay == 26) {
                        this.player.y += 4;
                    }
                    // A platform hit overrides the code. Side bits 12 give 19. A landing from code
                    // 5, or while animation state 14 is active, gives 14. Otherwise 0 when still
                    // and 1 when moving.
                    int collision = resolveCollisions(this.platformSprites, this.player, -99, true);
                    if (collision != 0) {
                        if (this.player.fixedVelX == 0) {
                            if ((collision & 12) != 0) {
                                this.player.delay = 19;
                            } else if (this.playerAnimState == 14 || this.player.delay == 5) {
                                this.player.delay = 14;
                            } else {
                                this.player.delay = 0;
                            }
                        } else {
                            this.player.delay = 1;
                        }
                    }
                    // Pixel y is taken back from fixedY so both forms agree for the next frame.
                    this.player.y = this.player.fixedY >> 8;
                    break;
                }
        }
    }

    /**
     * Zeroes velocity and acceleration on both axes; position is left as it is.
     */
    private static void stopPlayer() {
        player.accelX = 0;
        player.fixedVelX = 0;
        player.accelY = 0;
        player.fixedVelY = 0;
    }

    /**
     * Handles paired platform sprites. savedDirection > 0 names the partner as index
     * savedDirection - 1. A nonzero partner.reserved counts as a landing and is copied into
     * moveSteps, with -99 mapped to 0. A negative moveSteps encodes an enemy index; for example,
     * -3 checks enemySprites[2].
     */
    private final void updateEnemyInteractions() {
        boolean landOnObstacle;
        for (int i = 0; i < this.platformSprites.length; i++) {
            if (this.platformSprites[i].savedDirection > 0) {
                AnimatedSprite sprite = this.platformSprites[i];
                AnimatedSprite obstacle = this.platformSprites[sprite.savedDirection - 1];
                if (obstacle.reserved != 0) {
                    landOnObstacle = true;
                    sprite.moveSteps = (short) obstacle.reserved;
                    if (sprite.moveSteps == -99) {
                        sprite.moveSteps = (short) 0;
                    }
                } else {
                    landOnObstacle = false;
                    if (sprite.moveSteps < 0) {
                        int oldY = sprite.moveSteps;
                        int savedHeight = obstacle.boxHeight;
                        // The partner's box is raised 3 pixels for the standing test and restored
                        // right after.
                        obstacle.boxHeight += 3;
                        if (obstacle.isStandingOn(this.enemySprites[-(oldY + 1)])) {
                            landOnObstacle = true;
                        } else {
                            sprite.moveSteps = (short) 0;
                        }
                        obstacle.boxHeight = savedHeight;
                    }
                }
                // reserved is cleared every frame, so a landing must be reported again each frame
                // to persist.
                obstacle.reserved = 0;
                // The sprite must be at restartSequence + 0 when landed, or + 2 when not. The
                // partner always switches to restartSequence + 2 or + 0, whatever tryStomp
                // returns.
                if (sprite.sequenceId == sprite.restartSequence + ((landOnObstacle ? 0 : 1) << 1)) {
                    tryStomp(this.platformSprites, i, landOnObstacle ? 1 : 0, 8);
                    obstacle.setSequence(obstacle.restartSequence + ((landOnObstacle ? 1 : 0) << 1));
                    SoundPlayer.playSound2(10);
                }
            }
        }
    }

    /**
     * Advances sprites[index] one sequence and hides the bullet if delay has the given bit. A
     * negative landOnObstacle skips the sequence test. Otherwise the sequence must equal
     * restartSequence + 2*(1 - landOnObstacle). Returns whether it advanced.
     */
    private static boolean tryStomp(AnimatedSprite[] sprites, int index, int landOnObstacle, int direction) {
        AnimatedSprite sprite = sprites[index];
        if ((sprite.delay & direction) == 0) {
            return false;
        }
        if (landOnObstacle < 0) {
            sprite.setSequence(++sprite.sequenceId);
            sprite.updateAnimation();
            bullet.setVisible(false);
            return true;
        }
        if (sprite.sequenceId != sprite.restartSequence + ((1 - landOnObstacle) << 1)) {
            return false;
        }
        sprite.setSequence(++sprite.sequenceId);
        sprite.updateAnimation();
        bullet.setVisible(false);
        return true;
    }

    /**
     * Moves a flying bullet (sequence 0) through the tilemap, then tests it against platforms and
     * icon sprites. A stopped bullet (sequence 1) only animates.
     */
    private void updateProjectiles() {
        if (this.bullet.visible) {
            if (this.bullet.sequenceId == 0) {
                this.bullet.updateAnimation();
                this.projShootFarme2 = this.camera.moveSprite(this.bullet, 7, 7, 0);
                // Each blocked move counts one hit. With RepeatableText 2, the bullet disappears
                // on the third blocked frame.
                if (this.projShootFarme2 != 0) {
                    this.projShootFarme++;
                    if (this.projShootFarme > RepeatableText) {
                        this.bullet.setVisible(false);
                    }
                } else if (!isInView(this.bullet, bulletRange) || this.bullet.x < 0 || this.bullet.x > this.gameMaxX + this.viewHalfWidth || this.bullet.y < 0 || this.bullet.y > this.gameMaxY + (this.HEIGHT >> 1)) {
                    this.bullet.setVisible(false);
                }
                // Widen the bullet while testing it against platforms
                int saveHalfWidth = this.bullet.halfWidth;
                // For example, a halfWidth of 4 becomes 3 * 5 = 15. It is restored before the icon
                // tests.
                this.bullet.halfWidth = 3 * (saveHalfWidth + 1);
                for (int i = 0; i < this.platformSprites.length; i++) {
                    if (this.bullet.isStandingOn(this.platformSprites[i])) {
                        this.bullet.setVisible(false);
                    }
                }
                this.bullet.halfWidth = saveHalfWidth;
                for (int i2 = 0; i2 < this.iconSprites.length; i2++) {
                    AnimatedSprite sprite = this.iconSprites[i2];
                    // Icons with delay bit 2 are triggered and advance to restartSequence + 1.
                    // delay is set to 0 so the same icon cannot be hit again.
                    if ((sprite.delay & 2) != 0 && this.bullet.isStandingOn(sprite)) {
                        this.camera.triggerObjects(sprite, true);
                        this.bullet.setVisible(false);
                        sprite.setSequence(sprite.restartSequence + 1);
                        sprite.updateAnimation();
                        sprite.delay = 0;
                    }
                }
                return;
            }
            // Sequence 1 only animates; nothing here moves or hides it.
            if (this.bullet.sequenceId == 1) {
                this.bullet.updateAnimation();
            }
        }
    }

    /**
     * Switches a flying bullet to sequence 1, which stops its movement in updateProjectiles. It
     * has no effect when there is no bullet or the bullet is already stopped.
     */
    public static void stopBullet() {
        if (bullet.visible && bullet.sequenceId == 0) {
            bullet.setSequence(1);
            bullet.updateAnimation();
        }
    }
}
