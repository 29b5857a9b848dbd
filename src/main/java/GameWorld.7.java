/**
 * Runs the per-tick behaviour of the level's actors and the projectiles they fire. updateSprites
 * walks the actor array, animates each visible nearby actor, and dispatches first on its sequence
 * offset from restartSequence and then, in the base state, on its delay value, which acts as a
 * behaviour type. The movement helpers reverseAtEdges, bounceOffTiles and bounceOff steer actors
 * within patrol bounds stored in group and health. spawnEffect and chainToEffect hand out and
 * re-arm slots from the shared effectSprites pool, linking owner and projectile through their
 * reserved fields. Player collisions go through handlePlayerContact and fireWeapon, which either
 * bounce the player off an actor's top or call the penalty paths, and every position is kept both
 * in whole pixels and in 8-bit fixed point.
 */
public final class GameWorld {
    private static int[] frameTable = {
            1, 1, 3, 3, 5, 5, 7, 7,
            8, 10, 10, 12, 12, 25,
            14, 15, 16, 17, 19, 23,
            21, 22, 22, 24, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34
    };
    static int screenWidth;
    private static int screenHeight;
    /**
     * Half the visible width around cameraX2; it is the horizontal view test for delay-12/13
     * spawns and the unit of the easing bands in case 99.
     */
    private static int viewHalfWidth;
    private static int scrollX;
    private static int cooldown2;
    private static int animTimer;
    private static int iconFrame;
    private static int hudTimer;
    private boolean active;
    public static boolean isBossFight;
    public static int elapsedTime;
    private static int bonusCount;
    public static int ammoCount;
    public static int baseY2;
    public static int levelIndex;
    public static int counter;
    public static boolean exiting;
    private static int frameCounter;
    private static String[] levelNames;
    private static short[][] animFrames;
    private static short fireTrigger;
    private static boolean fastMode;
    private boolean dead;
    /**
     * Phase code: 2 and 7 switch actors at sequence offset 6 or 7 to the weapon branch, and 8
     * makes a last-life contact call startIfIdle.
     */
    public static byte phase;
    public static short lastSpawnX;
    /**
     * Read by every chase band, spawn test and contact check, and moved directly when it bounces
     * off an actor's top.
     */
    private static AnimatedSprite player;
    /**
     * Only the value 1 is tested here; handlePlayerContact may drop it to 0 while door sprite 1
     * shows its first sequence.
     */
    private static int lives;
    /**
     * All chase and spawn triggers are skipped while this equals 10; the delay-90 lead in slot 0
     * also waits while it equals 22.
     */
    private static int actorState;
    /**
     * Consumed by actors at offset 6 or 7 during phase 2 or 7: overlapping it launches attackIndex
     * and hides it.
     */
    private static AnimatedSprite backgroundSprite;
    public static byte doorOpen;
    /**
     * Set to 1 when a delay-90 actor is wrecked, and passed to launchAttack when an offset 6/7
     * actor meets backgroundSprite.
     */
    private static int attackIndex;
    /**
     * Horizontal fixed-point speed of delay-2 projectiles, signed toward the player by
     * spawnEffect.
     */
    public static int bulletSpeed2;
    /**
     * Read in pairs by spawnEffect: indices 0 and 1 give speed and moveSteps for owners with delay
     * 5 or 6, indices 2 and 3 for delay 15 or 16.
     */
    public static int[] attackSpeeds;
    /**
     * Used by spawnEffect as the fixed-point fall speed of delay-9 and delay-92 projectiles.
     */
    public static int lifeCount;
    public static int bombSpeed;
    /**
     * Actors updated each tick; an actor's index is stored in its projectile's reserved field as
     * the owner id. For delay 90, slot 0 and the other slot act as a pair.
     */
    private AnimatedSprite[] actors;
    /**
     * Shared projectile pool. A slot counts as free only when it is neither visible nor
     * pendingRestart; the owner keeps the slot index in reserved and the projectile keeps the
     * owner's index.
     */
    private AnimatedSprite[] effectSprites;
    /**
     * Indexed by an angle in degrees divided by 10; bounceOff reads indices 0 to 45 and
     * spawnEffect reads 12 and 33, and each product with a speed is divided by 10000.
     */
    private static final int[] sinTable;
    /**
     * Passed to isNearHorizontally to decide which actors get updated at all.
     */
    private static byte moveDirection;
    /**
     * Passed to launchAttack when the player lands on an actor whose delay is above 89.
     */
    private static byte actionCode;
    private static int initialTimer;
    /**
     * Set together with initialTimer from slot 0's frame count when a delay-90 partner is wrecked;
     * a partner hitting a wall can only be wrecked while this is 0 or below.
     */
    private static int cooldown;
    /**
     * Copied into a delay-92 actor's reserved after each chain step.
     */
    private static short fireOffset;
    /**
     * Indices 0 and 1 give speed and moveSteps for delay-94 projectiles.
     */
    private static int[] attackTable;
    /**
     * Tile map whose probeWall result is masked with 12 to decide when an actor is blocked and
     * turns around.
     */
    private TileMap camera;
    /**
     * Camera centre in world pixels: the view spans cameraX2 plus or minus viewHalfWidth, and case
     * 99 eases toward a band measured from it and cameraY2.
     */
    private int cameraX2;
    private int cameraY2;
    /**
     * Slot 1 gates behaviour: while it is visible fireWeapon ignores collisions and the delay-90
     * lead does not chase.
     */
    private AnimatedSprite[] doorSprites;
    /**
     * Slot 1 is shown as the wreck of a delay-90 actor at its last position.
     */
    private AnimatedSprite[] actors3;
    /**
     * Both input fields are cleared whenever the player bounces off an actor's top.
     */
    private static int inputBits;
    private static int inputLatched;

    /**
     * Per-tick driver. Hidden actors and those not near in moveDirection get stopped cleared and
     * are skipped; the rest are flagged pendingRestart, animated, and have stopped set from
     * isInView, which the spawn gates in cases 2, 9 and 92 read as being on screen.
     */
    private final void updateSprites() {
        for (int i = 0; i < this.actors.length; i++) {
            AnimatedSprite actor = this.actors[i];
            if (!actor.visible || !isNearHorizontally(actor, moveDirection)) {
                actor.stopped = false;
                continue;
            }
            actor.pendingRestart = true;
            actor.updateAnimation();
            if (isInView(actor, 1)) {
                actor.stopped = true;
            } else {
                actor.stopped = false;
            }
            // Dispatch on the sequence offset from restartSequence: 0 is base behaviour keyed
            // further by delay, while offsets such as 4, 6, 7 and 8 are states this class sets
            // through setSequence.
            switch (actor.sequenceId - actor.restartSequence) {
                case 0:
                    // delay selects the behaviour. Every case that ends in continue skips the
                    // shared spawn block after this switch; only 5, 15, 6 and 16 break into it.
                    switch (actor.delay) {
                        case 1:
                            // Chase trigger: the player's y lies within one box height above the
                            // actor's base, state is not 10, and the player is on the side the
                            // actor faces (heading 1 turns at the right bound in reverseAtEdges,
                            // so 1 is rightward).
                            if (player.y > actor.y - actor.boxHeight && player.y <= actor.y && actorState != 10 && (actor.directionOverride == 1 && player.x > actor.x || actor.directionOverride != 1 && player.x < actor.x)) {
                                int dir = player.x < actor.x ? -1 : 1;
                                actor.directionOverride = dir == -1 ? 3 : 1;
                                // Speed becomes 30% of initialSpeedX in fixed point; for
                                // initialSpeedX 5: 150*22 is 3300, shifted left 8 is 844800, /100
                                // is 8448, /22 is 384, i.e. 1.5 pixels per tick, signed by dir.
                                actor.fixedVelX = (Math.abs(actor.initialSpeedX * 30) * 22 << 8) / 100 * dir / 22;
                            }
                            // bounceOffTiles moves the actor first, so wall resolution, contact
                            // and platform checks all see this tick's new position.
                            bounceOffTiles(actor);
                            resolveWalls(actor, i);
                            handlePlayerContact(actor, i);
                            checkPlatform(actor, i);
                            settleActor(actor);
                            continue;
                        case 2:
                            // reserved works as a counter: values below -1 tick up toward -1 as a
                            // delay, -1 means ready to fire, and 0 or more is the index of an
                            // owned projectile.
                            if (actor.reserved < -1) {
                                actor.reserved++;
                            } else if (actor.reserved == -1 && player.y > actor.y - actor.boxHeight && player.y <= actor.y && actor.stopped && actorState != 10) {
                                spawnEffect(actor, i, 2);
                            }
                            bounceOffTiles(actor);
                            resolveWalls(actor, i);
                            handlePlayerContact(actor, i);
                            checkPlatform(actor, i);
                            settleActor(actor);
                            continue;
                        case 3:
                        case 4:
                        case 11:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        // All these delays share the plain walker path and never spawn.
                        default:
                            bounceOffTiles(actor);
                            resolveWalls(actor, i);
                            handlePlayerContact(actor, i);
                            checkPlatform(actor, i);
                            settleActor(actor);
                            continue;
                        // The break reaches the shared spawn block below, which calls spawnEffect
                        // with the actor's own delay.
                        case 5:
                        case 15:
                            break;
                        // Turns at walls first, then also uses the shared spawn block.
                        case 6:
                        case 16:
                            bounceOffTiles(actor);
                            break;
                        // Patrols between group and health; touching the player from any side
                        // calls pause2, with no landing check.
                        case 7:
                            reverseAtEdges(actor);
                            resolveWalls(actor, i);
                            if (actor.touches(player)) {
                                pause2();
                            }
                            checkPlatform(actor, i);
                            continue;
                        case 8:
                            // This chase band also accepts the player up to one player height
                            // below the actor's base, and only while the player stands inside the
                            // patrol range between group and health.
                            if (player.y > actor.y - actor.boxHeight && player.y <= actor.y + player.boxHeight && actorState != 10 && player.x > actor.group && player.x < actor.health) {
                                int dir = player.x < actor.x ? -1 : 1;
                                actor.directionOverride = dir == -1 ? 3 : 1;
                                // Same 30% speed as case 1; the abs is taken after multiplying by
                                // 22, which gives the same value while the product fits in an int.
                                actor.fixedVelX = (Math.abs(actor.initialSpeedX * 30 * 22) << 8) / 100 * dir / 22;
                            }
                            reverseAtEdges(actor);
                            resolveWalls(actor, i);
                            if (actor.touches(player)) {
                                pause2();
                            }
                            checkPlatform(actor, i);
                            continue;
                        // When armed and in view it spawns a falling projectile; while owning one
                        // it calls chainToEffect to re-show it or to start the -10 cooldown.
                        case 9:
                            if (actor.reserved < -1) {
                                actor.reserved++;
                            } else if (actor.reserved == -1) {
                                if (actor.stopped && actorState != 10) {
                                    spawnEffect(actor, i, 9);
                                }
                            } else {
                                chainToEffect(actor);
                            }
                            reverseAtEdges(actor);
                            resolveWalls(actor, i);
                            if (actor.touches(player)) {
                                pause2();
                            }
                            checkPlatform(actor, i);
                            continue;
                        case 10: {
                            // Vertical patrol between the two bounds
                            if (actor.y < actor.group && actor.fixedVelY < 0 || actor.y > actor.health && actor.fixedVelY > 0) {
                                // Only flips while still moving outward past a bound, so an actor
                                // that overshoots heads back instead of flipping every tick.
                                actor.fixedVelY = -actor.fixedVelY;
                            }
                            actor.moveByVelocity();
                            resolveWalls(actor, i);
                            if (actor.touches(player)) {
                                pause2();
                            }
                            checkPlatform(actor, i);
                            continue;
                        }
                        // Case 13 turns at walls and then falls through into case 12's logic.
                        case 13:
                            bounceOffTiles(actor);
                        case 12:
                            if (actor.reserved < -1) {
                                actor.reserved++;
                            } else if (actor.reserved == -1) {
                                // This spawn needs the player in the vertical band and the actor
                                // within viewHalfWidth of cameraX2; it does not read the stopped
                                // flag.
                                if (player.y > actor.y - actor.boxHeight && player.y <= actor.y && this.cameraX2 + viewHalfWidth > actor.x && this.cameraX2 - viewHalfWidth < actor.x
                                        && actorState != 10) {
                                    spawnEffect(actor, i, 12);
                                }
                            } else {
                                chainToEffect(actor);
                            }
                            resolveWalls(actor, i);
                            handlePlayerContact(actor, i);
                            checkPlatform(actor, i);
                            continue;
                        case 14:
                            if (actor.collidesWith(player)) {
                                pause2();
                            }
                            continue;
                        // Slot 0 is handled by the first branch; any other slot with delay 90
                        // takes the second branch, which drags slot 0 along with it.
                        case 90: {
                            if (i == 0) {
                                // The lead only chases, fires and resolves walls while its partner
                                // in slot 1 stands still.
                                if (this.actors[1].fixedVelX == 0) {
                                    if (actorState != 22 && !this.doorSprites[1].visible && (actor.directionOverride == 1 && player.x > actor.x
                                            || actor.directionOverride != 1 && player.x < actor.x)) {
                                        int dir = player.x < actor.x ? -1 : 1;
                                        actor.directionOverride = dir == -1 ? 3 : 1;
                                        actor.fixedVelX = (Math.abs(actor.initialSpeedX * 30) * 22 << 8) / 100 * dir / 22;
                                    }
                                    bounceOffTiles(actor);
                                    fireWeapon(actor, i);
                                    resolveWalls(actor, i);
                                }
                                continue;
                            }
                            boolean blocked;
                            // A wall bit in the probe cancels this tick's move; otherwise the
                            // actor advances by its velocity.
                            if ((this.camera.probeWall(actor) & 12) != 0) {
                                blocked = true;
                            } else {
                                actor.moveByVelocity();
                                blocked = false;
                            }
                            if (blocked) {
                                // Once cooldown has run out and the actor is heading right, a
                                // moving actor is stopped, hidden and replaced by the wreck
                                // sprite; with cooldown still positive or when heading left it
                                // reverses instead.
                                if (cooldown <= 0 && actor.directionOverride == 1) {
                                    if (actor.fixedVelX != 0) {
                                        actor.initialSpeedX = 0;
                                        actor.initialSpeedY = 0;
                                        actor.fixedVelX = 0;
                                        actor.fixedVelY = 0;
                                        actor.visible = false;
                                        AnimatedSprite wreck;
                                        (wreck = this.actors3[1]).x = actor.x;
                                        wreck.y = actor.y;
                                        // The wreck's fixed-point position is rebuilt from whole
                                        // pixels, e.g. x 100 gives fixedX 25600.
                                        wreck.fixedX = wreck.x << 8;
                                        wreck.fixedY = wreck.y << 8;
                                        wreck.setVisible(true);
                                        wreck.setSequence(4);
                                        wreck.updateAnimation();
                                        attackIndex = 1;
                                        // Slot 0 restarts at base offset 4, and cooldown and
                                        // initialTimer take that animation's frame count, so
                                        // another wreck waits until cooldown is 0 or below again.
                                        this.actors[0].restartSequence = this.actors[0].baseSequence;
                                        this.actors[0].setSequence(this.actors[0].restartSequence + 4);
                                        this.actors[0].updateAnimation();
                                        this.actors[0].resetFrame();
                                        cooldown = initialTimer = this.actors[0].frameCount;
                                        this.actors[0].frameTimer = (byte) initialTimer;
                                    }
                                } else {
                                    // Reversal also switches both actors to offset 6 so the pair
                                    // animate together.
                                    actor.fixedVelX = -actor.fixedVelX;
                                    actor.setSequence(actor.restartSequence + 6);
                                    actor.updateAnimation();
                                    this.actors[0].setSequence(this.actors[0].restartSequence + 6);
                                    this.actors[0].updateAnimation();
                                }
                            }
                            // The lead actor follows this one horizontally while it moves
                            if (actor.fixedVelX != 0) {
                                // fixedX is copied and x derived by shifting right 8, e.g. fixedX
                                // 25600 gives x 100.
                                this.actors[0].fixedX = actor.fixedX;
                                this.actors[0].x = this.actors[0].fixedX >> 8;
                                resolveWalls(actor, i);
                                fireWeapon(actor, i);
                            }
                            continue;
                        }
                        // Inert in the base state: no movement, contact or spawning.
                        case 91:
                        case 95:
                            continue;
                        case 92:
                            // Firing logic runs only while timeout is non-negative; movement and
                            // contact run regardless.
                            if (actor.timeout >= 0) {
                                if (actor.reserved < -1) {
                                    actor.reserved++;
                                } else if (actor.reserved == -1) {
                                    if (actor.stopped && actorState != 10) {
                                        spawnEffect(actor, i, 92);
                                    }
                                } else {
                                    chainToEffect(actor);
                                    // After each chain step reserved is replaced by fireOffset, so
                                    // the next tick's branch is chosen by that value.
                                    actor.reserved = (byte) fireOffset;
                                }
                            }
                            reverseAtEdges(actor);
                            resolveWalls(actor, i);
                            if (actor.touches(player)) {
                                pause2();
                            }
                            checkPlatform(actor, i);
                            continue;
                        case 99:
                            // Eases the actor toward a fixed spot relative to the camera
                            if (levelNames == null) {
                                // Steps shrink as the actor nears the right of the view: with
                                // cameraX2 500 and viewHalfWidth 120, x below 380 snaps to 390,
                                // then moves +12 up to 530, +9 up to 560, +4 up to 620, +1 up to
                                // 642, and rests from 642 on.
                                if (actor.x < this.cameraX2 - viewHalfWidth) {
                                    actor.x = this.cameraX2 - viewHalfWidth + 10;
                                } else if (actor.x < this.cameraX2 + (viewHalfWidth >> 2)) {
                                    actor.x += 12;
                                } else if (actor.x < this.cameraX2 + (viewHalfWidth >> 1)) {
                                    actor.x += 9;
                                } else if (actor.x < this.cameraX2 + viewHalfWidth) {
                                    actor.x += 4;
                                } else if (actor.x < this.cameraX2 + (viewHalfWidth + 22)) {
                                    actor.x++;
                                }
                                // Vertically it settles between top+66 and top+88, where top is
                                // cameraY2 minus half the screen height; farther out it moves 11,
                                // 2, 5 or 2 pixels toward that band.
                                if (actor.y < this.cameraY2 - (screenHeight >> 1)) {
                                    actor.y += 11;
                                } else if (actor.y < this.cameraY2 - (screenHeight >> 1) + 66) {
                                    actor.y += 2;
                                } else if (actor.y > this.cameraY2 - (screenHeight >> 1) + 132) {
                                    actor.y -= 5;
                                } else if (actor.y > this.cameraY2 - (screenHeight >> 1) + 88) {
                                    actor.y -= 2;
                                }
                                // Moves were made in whole pixels, so fixed-point and draw
                                // coordinates are rebuilt from x and y; drawX sits 22 pixels left
                                // of x.
                                actor.fixedX = actor.x << 8;
                                actor.fixedY = actor.y << 8;
                                actor.drawX = (short) (actor.x - 22);
                                actor.drawY = (short) actor.y;
                            }
                            continue;
                    }
                    // Shared spawn block for delays 5, 6, 15 and 16, which pass their own delay as
                    // the effect type.
                    if (actor.reserved < -1) {
                        actor.reserved++;
                    } else if (actor.reserved == -1) {
                        spawnEffect(actor, i, actor.delay);
                    } else {
                        chainToEffect(actor);
                    }
                    resolveWalls(actor, i);
                    handlePlayerContact(actor, i);
                    checkPlatform(actor, i);
                    break;
                // Offset 1 drifts by its velocity only while timeout is negative.
                case 1:
                    if (actor.timeout < 0) {
                        actor.moveByVelocity();
                    }
                    break;
                // At offset 2 contact never calls pause2, because handlePlayerContact skips it for
                // this offset.
                case 2:
                    handlePlayerContact(actor, i);
                    checkPlatform(actor, i);
                    resolveWalls(actor, i);
                    break;
                case 3:
                case 4:
                case 5:
                default:
                    break;
                case 6:
                case 7:
                    // During phase 2 or 7 the actor only checks weapon contact and
                    // backgroundSprite, skipping walls; in other phases it resolves walls and
                    // contact.
                    if (phase == 2 || phase == 7) {
                        fireWeapon(actor, i);
                        if (backgroundSprite.visible && backgroundSprite.collidesWith(this.actors[i])) {
                            launchAttack(actor, attackIndex, i);
                            backgroundSprite.setVisible(false);
                            continue;
                        } else {
                            continue;
                        }
                    }
                    resolveWalls(actor, i);
                    handlePlayerContact(actor, i);
                    break;
                case 8:
                    resolveWalls(actor, i);
                    handlePlayerContact(actor, i);
                    checkPlatform(actor, i);
                    break;
            }
        }
    }

    // Turns the sprite's heading a step toward the target and rescales its velocity
    private static void bounceOff(AnimatedSprite s1, AnimatedSprite s2, int speed, int scale) {
        // The target point is at half of s2's box height above its base, in fixed point.
        int dx = s2.fixedX - s1.fixedX;
        int dy = (s2.fixedY - ((s2.boxHeight >> 1) << 8)) - s1.fixedY;
        // Forcing dx to 1 avoids a division by zero in the slope below.
        if (dx == 0) {
            dx = 1;
        }
        int prodX = s1.fixedVelX * dx;
        int prodY = s1.fixedVelY * dy;
        // Turn step in degrees: speed plus 20 for each axis on which the velocity points away from
        // the target; e.g. speed 10 with both axes pointing away gives 50.
        int cross = (speed + (prodX < 0 ? 20 : 0)) + (prodY < 0 ? 20 : 0);
        // Compares the target line's slope times velX with velY, both scaled by 256, to choose the
        // turn direction; the sense flips when the target lies to the left (dx negative).
        long angle = ((dy << 8) / dx) * s1.fixedVelX;
        long threshold = s1.fixedVelY << 8;
        if (dx > 0) {
            if (angle > threshold) {
                s1.timeout += cross;
            } else {
                s1.timeout -= cross;
            }
        } else if (angle < threshold) {
            s1.timeout += cross;
        } else {
            s1.timeout -= cross;
        }
        // Wraps the heading into 0..360: 370 becomes 10 and -5 becomes 355, while exactly 360 is
        // kept and reads index 36.
        s1.timeout = s1.timeout > 360 ? s1.timeout - 360 : s1.timeout < 0 ? s1.timeout + 360 : s1.timeout;
        // The new velocity has magnitude scale: table value times scale divided by 10000. X reads
        // index timeout/10 and Y reads (450-timeout)/10, so Y uses indices 9 to 45.
        s1.fixedVelX = (sinTable[s1.timeout / 10] * scale) / 10000;
        s1.fixedVelY = ((-1 * sinTable[(450 - s1.timeout) / 10]) * scale) / 10000;
    }

    /**
     * For an owner holding a slot whose projectile is hidden but still claimed and not marked -99:
     * a -10 mark is copied to the owner, which then counts from -10 up to -1 over 9 ticks before
     * firing again; any other value re-shows the projectile. A negative reserved is ignored.
     */
    private final void chainToEffect(AnimatedSprite spr) {
        AnimatedSprite bullet;
        if (spr.reserved >= 0 && !(bullet = this.effectSprites[spr.reserved]).visible && bullet.pendingRestart && bullet.reserved != -99) {
            if (bullet.reserved == -10) {
                spr.reserved = -10;
            } else {
                bullet.setVisible(true);
            }
        }
    }

    /**
     * Claims the first slot that is neither visible nor pendingRestart; with none free nothing
     * changes, so the owner stays at -1 and retries next tick. Otherwise owner and projectile
     * record each other's index, delay holds the effect type, and pendingRestart keeps the slot
     * taken. Unlisted types claim nothing.
     */
    private final void spawnEffect(AnimatedSprite spr, int ai, int eType) {
        int bm = -1;
        int i = 0;
        while (true) {
            if (i >= this.effectSprites.length) {
                break;
            } else if (!this.effectSprites[i].visible && !this.effectSprites[i].pendingRestart) {
                bm = i;
                break;
            } else {
                i++;
            }
        }
        if (bm > -1) {
            switch (eType) {
                // Starts two thirds of the box up the owner, flies horizontally toward the player
                // at bulletSpeed2, and is the only type made visible at once; the others stay
                // hidden until chainToEffect shows them.
                case 2: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    bullet.x = spr.x;
                    bullet.y = spr.y - ((spr.boxHeight << 1) / 3);
                    bullet.fixedX = bullet.x << 8;
                    bullet.fixedY = bullet.y << 8;
                    bullet.fixedVelX = 0;
                    bullet.fixedVelY = 0;
                    int dir = 1;
                    if (player.x < spr.x) {
                        dir = -1;
                        spr.directionOverride = 3;
                        // The owner turns to face the player at 10% of initialSpeedX: for 5, 110
                        // shifted left 8 is 28160, /10 is 2816, /22 is 128, half a pixel per tick.
                        spr.fixedVelX = -((spr.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        spr.directionOverride = 1;
                        spr.fixedVelX = (spr.initialSpeedX * 22 << 8) / 10 / 22;
                    }
                    bullet.fixedVelX = bulletSpeed2 * dir;
                    bullet.directionOverride = dir > 0 ? 3 : 1;
                    bullet.setSequence(4);
                    bullet.updateAnimation();
                    bullet.setVisible(true);
                    bullet.pendingRestart = true;
                    return;
                }
                case 5:
                case 6:
                case 15:
                case 16: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    int baseSpeed = 0;
                    short vCtrl = 0;
                    // Speed and moveSteps follow the owner's delay, not eType; any other delay
                    // leaves both at 0.
                    switch (spr.delay) {
                        case 5:
                        case 6:
                            baseSpeed = attackSpeeds[0];
                            vCtrl = (short) attackSpeeds[1];
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        default:
                            break;
                        case 15:
                        case 16:
                            baseSpeed = attackSpeeds[2];
                            vCtrl = (short) attackSpeeds[3];
                            break;
                    }
                    // Aimed diagonally: each axis gets baseSpeed*7071/10000, e.g. 1000 gives 707.
                    // timeout records the heading, 45 rightward or 315 leftward, remapped to 135
                    // or 225 when the player is not above the owner.
                    if (player.fixedX < spr.fixedX) {
                        // Spawns 10 pixels beyond the owner's half width on the player's side.
                        bullet.x = (spr.x - spr.halfWidth) - 10;
                        bullet.fixedVelX = -1 * (baseSpeed * 7071 / 10000);
                        bullet.timeout = 315;
                        spr.directionOverride = 3;
                        spr.fixedVelX = -1 * ((spr.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        bullet.x = spr.x + spr.halfWidth + 10;
                        bullet.fixedVelX = 1 * (baseSpeed * 7071 / 10000);
                        bullet.timeout = 45;
                        spr.directionOverride = 1;
                        spr.fixedVelX = 1 * ((spr.initialSpeedX * 22 << 8) / 10) / 22;
                    }
                    bullet.fixedX = bullet.x << 8;
                    if (player.fixedY < spr.fixedY) {
                        bullet.y = spr.y - (spr.boxHeight >> 1);
                        bullet.fixedVelY = -1 * (baseSpeed * 7071 / 10000);
                        spr.setSequence(spr.restartSequence + 7);
                    } else {
                        bullet.y = spr.y - (spr.boxHeight >> 1);
                        bullet.fixedVelY = 1 * (baseSpeed * 7071 / 10000);
                        bullet.timeout = bullet.timeout < 180 ? 135 : 225;
                        spr.setSequence(spr.restartSequence + 7);
                    }
                    spr.updateAnimation();
                    bullet.fixedY = bullet.y << 8;
                    bullet.setSequence(6);
                    bullet.updateAnimation();
                    bullet.setVisible(false);
                    bullet.pendingRestart = true;
                    bullet.moveSteps = vCtrl;
                    return;
                }
                // Dropped straight down from the owner's position at lifeCount speed while the
                // owner shows offset 8.
                case 9: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    bullet.x = spr.x;
                    bullet.y = spr.y;
                    bullet.fixedX = bullet.x << 8;
                    bullet.fixedY = bullet.y << 8;
                    bullet.fixedVelX = 0;
                    bullet.fixedVelY = 0;
                    spr.setSequence(spr.restartSequence + 8);
                    spr.updateAnimation();
                    bullet.fixedVelY = lifeCount;
                    bullet.setSequence(2);
                    bullet.updateAnimation();
                    bullet.setVisible(false);
                    bullet.pendingRestart = true;
                    return;
                }
                // Thrown at bombSpeed toward the player from one third up the owner; the owner
                // faces the player at 10% speed and shows offset 8.
                case 12:
                case 13: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    bullet.x = spr.x;
                    bullet.y = spr.y - (spr.boxHeight / 3);
                    bullet.fixedX = bullet.x << 8;
                    bullet.fixedY = bullet.y << 8;
                    bullet.fixedVelX = 0;
                    bullet.fixedVelY = 0;
                    int dir = 1;
                    if (player.x < spr.x) {
                        dir = -1;
                        spr.directionOverride = 3;
                        spr.fixedVelX = -((spr.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        spr.directionOverride = 1;
                        spr.fixedVelX = (spr.initialSpeedX * 22 << 8) / 10 / 22;
                    }
                    spr.setSequence(spr.restartSequence + 8);
                    spr.updateAnimation();
                    bullet.fixedVelX = bombSpeed * dir;
                    bullet.directionOverride = dir > 0 ? 1 : 3;
                    bullet.setSequence(0);
                    bullet.updateAnimation();
                    bullet.setVisible(false);
                    bullet.pendingRestart = true;
                    return;
                }
                case 92: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    // Starts 48 pixels ahead in the facing direction and 8 below the owner.
                    bullet.x = spr.x + (spr.directionOverride == 1 ? 48 : -48);
                    bullet.y = spr.y + 8;
                    bullet.fixedX = bullet.x << 8;
                    bullet.fixedY = bullet.y << 8;
                    bullet.fixedVelX = 0;
                    bullet.fixedVelY = 0;
                    spr.setSequence(spr.restartSequence + 8);
                    spr.updateAnimation();
                    // Picks one of three drop directions from the clock
                    switch ((int) (System.currentTimeMillis() % 3L)) {
                        case 0:
                            // The diagonal choices scale both axes by 8000/10000, so lifeCount
                            // 1000 gives 800 each way; the straight drop keeps the full lifeCount.
                            bullet.fixedVelX = (lifeCount * 8000) / 10000;
                            bullet.fixedVelY = (lifeCount * 8000) / 10000;
                            break;
                        case 1:
                            bullet.fixedVelY = lifeCount;
                            break;
                        case 2:
                            bullet.fixedVelX = ((-1 * lifeCount) * 8000) / 10000;
                            bullet.fixedVelY = (lifeCount * 8000) / 10000;
                            break;
                        default:
                            bullet.fixedVelY = lifeCount;
                            break;
                    }
                    bullet.moveSteps = -1;
                    bullet.setSequence(2);
                    bullet.updateAnimation();
                    bullet.setVisible(false);
                    bullet.pendingRestart = true;
                    break;
                }
                case 94: {
                    spr.reserved = (byte) bm;
                    AnimatedSprite bullet;
                    (bullet = this.effectSprites[bm]).reserved = (byte) ai;
                    bullet.delay = eType;
                    // Launched 40 left of and 70 above the owner at heading 330, using sinTable
                    // indices 33 and 12, the same ones bounceOff derives from timeout/10 and
                    // (450-timeout)/10; the owner shows sequence 3 with moveSteps 8.
                    int baseSpeed = attackTable[0];
                    short vCtrl = (short) attackTable[1];
                    bullet.x = spr.x - 40;
                    bullet.fixedVelX = (baseSpeed * sinTable[33]) / 10000;
                    bullet.fixedVelY = (baseSpeed * sinTable[12]) / 10000;
                    bullet.timeout = 330;
                    bullet.y = spr.y - 70;
                    spr.setSequence(3);
                    spr.updateAnimation();
                    spr.moveSteps = 8;
                    bullet.fixedY = bullet.y << 8;
                    bullet.fixedX = bullet.x << 8;
                    bullet.setSequence(8);
                    bullet.updateAnimation();
                    bullet.setVisible(false);
                    bullet.pendingRestart = true;
                    bullet.moveSteps = vCtrl;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Turns only when past a bound while still heading outward (group is the left bound for
     * heading 3, health the right bound for heading 1), resets speed to 10% of initialSpeedX, then
     * always moves by the velocity.
     */
    private static void reverseAtEdges(AnimatedSprite spr) {
        if ((spr.x < spr.group && spr.directionOverride == 3) || (spr.x > spr.health && spr.directionOverride == 1)) {
            boolean right = spr.directionOverride == 1;
            spr.directionOverride = right ? 3 : 1;
            spr.fixedVelX = ((spr.initialSpeedX * 22 << 8) / 10 * (right ? -1 : 1)) / 22;
        }
        spr.moveByVelocity();
    }

    /**
     * On a wall hit it reverses at 10% speed and records the current x as the bound on that side,
     * health when it was heading right and group when heading left; the move then uses the new
     * velocity.
     */
    private final void bounceOffTiles(AnimatedSprite spr) {
        if ((this.camera.probeWall(spr) & 12) != 0) {
            boolean right = spr.directionOverride == 1;
            spr.directionOverride = right ? 3 : 1;
            spr.fixedVelX = ((spr.initialSpeedX * 22 << 8) / 10 * (right ? -1 : 1)) / 22;
            if (right) {
                spr.health = spr.x;
            } else {
                spr.group = spr.x;
            }
        }
        spr.moveByVelocity();
    }

    /**
     * Contact for delay-90 and delay-91 actors, ignored while door sprite 1 is visible. Landing on
     * a delay-90 actor from side 4 bounces the player; any other touch calls triggerAction with
     * 22,8 for 90 or 19,6 for 91, and other delays do nothing.
     */
    private final void fireWeapon(AnimatedSprite eS, int sId_or_IA_bm) {
        if (this.doorSprites[1].visible) {
            return;
        }
        if (player.collidesWith(eS)) {
            switch (eS.delay) {
                case 90: {
                    if (eS.collisionSide(player) == 4) {
                        // The player is placed one pixel above the actor's box, given vertical
                        // velocity -3097 and its input cleared before launchAttack runs.
                        player.y = eS.y - eS.boxHeight - 1;
                        player.fixedY = player.y << 8;
                        player.fixedVelY = -3097;
                        inputBits = 0;
                        inputLatched = 0;
                        launchAttack(eS, actionCode, sId_or_IA_bm);
                        return;
                    }
                    triggerAction(22, 8);
                    return;
                }
                case 91: {
                    triggerAction(19, 6);
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Contact for walking actors, run after the actor has moved for this tick. On the last life it
     * calls startIfIdle in phase 8, or else, if door sprite 1 is visible at sequence 0, advances
     * it to sequence 2 and sets lives to 0.
     */
    private final void handlePlayerContact(AnimatedSprite eS, int sId_or_IA) {
        if (eS.touches(player)) {
            if (lives == 1) {
                if (phase == 8) {
                    startIfIdle();
                } else if (this.doorSprites != null && this.doorSprites.length > 1 && this.doorSprites[1].visible && this.doorSprites[1].sequenceId == 0) {
                    this.doorSprites[1].setSequence(2);
                    lives = 0;
                }
            }
            // A landing from side 4 bounces the player and launches actionCode for delays above
            // 89, or 0 for the others.
            if (eS.collisionSide(player) == 4) {
                player.y = eS.y - eS.boxHeight - 1;
                player.fixedY = player.y << 8;
                player.fixedVelY = -3097;
                inputBits = 0;
                inputLatched = 0;
                launchAttack(eS, eS.delay > 89 ? (int) actionCode : 0, sId_or_IA);
                return;
            }
            // Any other contact calls pause2, except for actors at offset 2.
            if (eS.sequenceId - eS.restartSequence != 2) {
                pause2();
            }
        }
    }
}
