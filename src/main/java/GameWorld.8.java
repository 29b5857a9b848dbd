/**
 * Mundo principal do jogo.
 */
public final class GameWorld {

    // -------------------------------------------------------------------------
    // Estado do jogo
    // -------------------------------------------------------------------------

    private static int[] stateTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Screen height in pixels; moveEnemies resets an enemy that falls more than half this height
     * below cameraMaxY.
     */
    private static int screenHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollX;
    private static int scrollY;
    private boolean dead;
    public static boolean isBossFight;
    public static int coinCount;
    private static int bonusCount;
    public static int elapsedTime;
    public static int phase;
    public static int levelIndex;
    public static int hudTimer;
    public static boolean soundOn;
    private static int frameCount;
    private static String[] levelNames;
    private static short startX;
    private static short startY;
    /**
     * stepActor sets this to -1 when actors[0] finishes its seq 90 sequence.
     */
    public static int alertState;
    /**
     * Script target that startScript receives when the last hit of a delay-92 effect brings
     * dashAttempts to zero.
     */
    private static int pendingTarget;
    private static boolean fastMode;
    private boolean exiting;
    public static byte gameMode;
    private static AnimatedSprite player;
    /**
     * A value of 1 arms a one-shot check in moveEnemies that switches doorSprites[1] to sequence 2
     * and sets this to 0. A value of 14 stops delay-94 effects from hitting the player.
     */
    private static int lives;
    private static int actorState;
    private byte dirFlag = 0;
    private static AnimatedSprite backgroundSprite;
    public static byte keyCode;
    /**
     * Action that applyAttack passes to stepActor as seq. A value of 2 keeps the background
     * projectile visible after it hits.
     */
    private static int attackIndex;
    /**
     * Read in pairs: entries 0 and 1 are the speed and the slow-down step for delay 5/6 effects,
     * and entries 2 and 3 are the same for delay 15/16 effects.
     */
    public static int[] attackSpeeds;
    /**
     * actors[1] also takes part in seq 90 in stepActor. An actor's reserved field holds the index
     * of its live effect when it is 0 or more, and a negative marker otherwise.
     */
    private AnimatedSprite[] actors;      // actors[0] = personagem principal
    /**
     * Projectiles and other effects. One counts as active only while fireTrigger is set, and
     * releaseEffect clears that flag.
     */
    private AnimatedSprite[] effectSprites;
    /**
     * Remaining hits, counted down by seq 90 in stepActor and by delay-92 effects that strike
     * actors[0] while rising.
     */
    private static int dashAttempts;
    /**
     * Written into the owner's reserved field, narrowed to a byte, when a delay-94 effect is
     * released.
     */
    private static short fireOffset;
    /**
     * Arena box used by delay-92 effects. Entries 0 and 2 are the x limits, entry 1 is the y past
     * which the effect counts as falling, and entry 3 is the floor y.
     */
    private static int[] bounds;
    /**
     * Only entry 0 is read, as the chase speed of delay-94 effects.
     */
    private static int[] attackTable;
    /**
     * Index order matters: when a push is blocked, moveEnemies re-stacks only enemies with a lower
     * index than the pusher.
     */
    private AnimatedSprite[] enemies;
    /**
     * Tile map queried for gravity, wall hits and sprite moves.
     */
    private TileMap camera;
    private int baseX;
    /**
     * collectItem copies this value, and saveY, back into baseX, maxX and baseY each time an item
     * is collected.
     */
    private int currentX;
    private int saveY;
    private int maxX;
    private int baseY;
    /**
     * Lower limit used with screenHeight to decide when a falling enemy has left the area.
     */
    private int cameraMaxY;
    /**
     * Solid platforms. Side hits against them, shown by mask bits 0x0c from resolveCollisions,
     * turn actors and block pushes.
     */
    private AnimatedSprite[] platforms;
    /**
     * Base index in allSprites of the score sprites; the sprite for a slot is allSprites[lastSlot
     * + slotIdx]. A negative value shows none.
     */
    private static int lastSlot;
    /**
     * Collectible items, also used as the score sprites through lastSlot.
     */
    private AnimatedSprite[] allSprites;
    /**
     * Entry 1 blocks delay-92 and delay-94 effects while it is visible. Entry 2 is placed at an
     * actor when seq 2 hits it.
     */
    private AnimatedSprite[] doorSprites;
    /**
     * When lastKeyA, lastKeyB and bossWaitTimer are all 0 or more, collectItem calls setState with
     * the two keys.
     */
    private static int lastKeyA;
    private static int lastKeyB;
    /**
     * Selects the last setState argument: 3 when it is zero, 4 when it is positive.
     */
    private static int bossWaitTimer;
    /**
     * Cleared when the player bounces a delay-92 effect off its top.
     */
    private static int inputBits;
    /**
     * Set when a delay-92 effect lands in sequence 4, and cleared once the delayed sound has
     * played.
     */
    private boolean cleared = false;
    private int elapsed = 0;      // contador de frames após o chefe cair

    // -------------------------------------------------------------------------
    // Lógica por estado
    // -------------------------------------------------------------------------

    /**
     * Aplica a ação seq ao ator a.
     * Retorna true se a ação foi aplicada.
     */
    private boolean stepActor(AnimatedSprite a, int seq, int slotIdx) {
        // Reports whether the action took effect. Several branches change the sequence yet still
        // return false.
        boolean applied = false;
        switch (seq) {
            case 1:
                // Delay values 7 to 10 collect at once. Any other delay only moves to
                // restartSequence + 2, without collecting or updating the animation.
                switch (a.delay) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        a.setSequence(a.restartSequence + 1);
                        a.updateAnimation();
                        collectItem(a, slotIdx);
                        applied = true;
                        break;
                    default:
                        a.setSequence(a.restartSequence + 2);
                        break;
                }
                break;

            case 0:
                // savedDirection counts the hits left. For example, with 1 left the first hit
                // drops it to 0 and plays restartSequence + 4, and the second drops it to -1 and
                // collects.
                if (--a.savedDirection < 0) {
                    a.setSequence(a.restartSequence + 1);
                    a.updateAnimation();
                    collectItem(a, slotIdx);
                    applied = true;
                } else {
                    a.setSequence(a.restartSequence + 4);
                    a.updateAnimation();
                    applied = true;
                }
                break;

            case 2:
                switch (a.delay) {
                    case 1:
                    case 2:
                        {
                            a.setSequence(a.restartSequence + 3);
                            collectItem(a, slotIdx);
                            // Guarded by length because a level may have fewer than three door
                            // sprites; the door is tagged with the slot through its reserved
                            // field.
                            if (doorSprites.length > 2) {
                                AnimatedSprite door = doorSprites[2];
                                door.x = a.x;
                                door.y = a.y;
                                door.reserved = (byte) slotIdx;
                                door.setVisible(true);
                            }
                            applied = true;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                        // These delays stop the bullet instead of changing the actor, so the
                        // action is reported as not applied.
                        stopBullet();
                        applied = false;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                a.setSequence(a.restartSequence + 4);
                collectItem(a, slotIdx);
                applied = true;
                break;

            case 13:
                a.setSequence(a.restartSequence + 1);
                a.updateAnimation();
                collectItem(a, slotIdx);
                applied = true;
                break;

            case 90:
                // The counter is clamped at zero, and applied is true only when it was already
                // zero before this call. With dashAttempts at 1, the actor below collects but the
                // method still returns false.
                if (--dashAttempts < 0) {
                    dashAttempts = 0;
                    applied = true;
                }
                if (actors[1].visible) {
                    // While actors[1] is shown, the first seq 90 step moves both actors from
                    // sequence 0 to 1, and nothing else happens.
                    if (actors[1].sequenceId == 0) {
                        actors[1].setSequence(1);
                        actors[1].updateAnimation();
                        actors[0].setSequence(1);
                        actors[0].updateAnimation();
                    }
                } else if (a == actors[0]) {
                    // Uses the counter after the decrement, so collection happens on the call that
                    // brings it to zero.
                    if (dashAttempts == 0) {
                        a.setSequence(a.restartSequence + 1);
                        a.updateAnimation();
                        alertState = -1;
                        collectItem(a, slotIdx);
                    } else {
                        a.setSequence(a.restartSequence + 4);
                        a.updateAnimation();
                    }
                }
                break;

            default:
                break;
        }
        // Libera o efeito ligado a este ator
        if (a.reserved > -1) {
            releaseEffect(a.reserved);
        }
        // reserved is reset even when it held a negative marker such as -10, so the actor never
        // keeps a link to its effect after any step.
        a.reserved = -1;
        return applied;
    }

    /**
     * Coleta o item do ator a e mostra o sprite de pontuação no slot correspondente.
     */
    private final void collectItem(AnimatedSprite a, int slotIdx) {
        // Restores the values saved in saveY and currentX before the score is shown.
        baseY = saveY;
        baseX = currentX;
        maxX    = currentX;

        SoundPlayer.playSound2(11);

        // timeout holds the item's bonus. Zeroing it means a second collect of the same actor adds
        // no score and shows no score sprite.
        if (a.timeout > 0) {
            bonusCount += a.timeout;
            hudTimer++;
            a.timeout = 0;
            if (lastSlot >= 0) {
                // Uses the same slot index as the actor, so each slot has its own score sprite.
                AnimatedSprite mirror = allSprites[lastSlot + slotIdx];
                mirror.x = a.x;
                // Delays 7 to 9 show the score at the actor's height. The 90s group keeps the
                // score sprite's current y, and every other delay shows it 22 pixels higher.
                switch (a.delay) {
                    case 7:
                    case 8:
                    case 9:
                        mirror.y = a.y;
                        break;
                    case 90:
                    case 91:
                    case 92:
                    case 95:
                        break;
                    default:
                        mirror.y = a.y - 22;
                        break;
                }
                mirror.setVisible(true);
            }
        }

        if (lastKeyA >= 0 && lastKeyB >= 0 && bossWaitTimer >= 0) {
            if (bossWaitTimer == 0)
                setState(1, lastKeyA, lastKeyB, 3);
            else
                setState(1, lastKeyA, lastKeyB, 4);
            // With lastKeyA at -1 the guard above fails on later calls, so the state change
            // happens once per key pair.
            lastKeyA = -1;
            lastKeyA = -1;
        }
    }

    // -------------------------------------------------------------------------
    // Atualização por slot
    // -------------------------------------------------------------------------

    /**
     * Aplica o ataque corrente ao ator a quando o projétil do fundo o atinge.
     */
    private final void applyAttack(AnimatedSprite a, int slotIdx) {
        // Needs both a visible projectile and a touch. Delay decides what the hit does inside
        // stepActor.
        if (backgroundSprite.visible && backgroundSprite.isStandingOn(a)) {
            stepActor(a, attackIndex, slotIdx);
            // Attack 2 lets the projectile go on and hit more actors.
            if (attackIndex != 2) backgroundSprite.setVisible(false);
        }
    }

    /**
     * Verifica o contato do ator com os inimigos ativos e reage.
     */
    private final void handleEnemyContact(AnimatedSprite ena, int idx) {
        for (int j = 0; j < enemies.length; j++) {
            AnimatedSprite en = enemies[j];
            // doorOpen is set by moveEnemies only for enemies that are on screen this frame, so
            // enemies off screen are ignored.
            if (!en.visible || !en.doorOpen) continue;
            // Odd sequences are hurt or transition states and cannot be touched.
            if (en.isStandingOn(ena) && (en.sequenceId & 1) == 0) {
                int side = ena.collisionSide(en);
                // Side value 4 is a hit from above: the actor takes action 13 and the enemy moves
                // on one sequence.
                if (side == 4) {
                    // O ator caiu em cima do inimigo
                    stepActor(ena, 13, idx);
                    en.setSequence(en.sequenceId + 1);
                    en.updateAnimation();
                } else {
                    // Colisão lateral
                    if (en.moved != 0) {
                        // Inimigo empurrado atinge o ator
                        startHurt(en);
                    } else {
                        // O ator recua na direção oposta
                        boolean goLeft;
                        goLeft = ena.x < en.x;
                        ena.directionOverride = goLeft ? 3 : 1;
                        // Velocity is 8.8 fixed point at one tenth of the speed shifted by 8. For
                        // example, initialSpeedX 20 gives (20 << 8) / 10 = 512, so -512 moves two
                        // pixels left each frame.
                        ena.fixedVelX = (ena.initialSpeedX << 8) / 10 * (goLeft ? -1 : 1);
                        // The x where the actor turned is kept in health when it turns left and in
                        // group when it turns right.
                        if (goLeft) ena.health = ena.x;
                        else ena.group = ena.x;
                    }
                }
            }
        }
    }

    /**
     * Inverte a direção do ator quando ele bate lateralmente numa plataforma.
     */
    private final void bounceOffPlatforms(AnimatedSprite a) {
        // Index -1 stands for no enemy index, unlike the -(i + 1) that moveEnemies passes.
        if ((resolveCollisions(platforms, a, -1, false) & 0x0c) != 0) {
            boolean goLeft = (a.directionOverride == 1);
            a.directionOverride = goLeft ? 3 : 1;
            // Works out to the same value as the turn in handleEnemyContact. For example,
            // initialSpeedX 10 gives 10 * 22 << 8 = 56320, then 5632 after dividing by 10, then
            // 256 after dividing by 22, with the sign set by the new direction.
            a.fixedVelX = (a.initialSpeedX * 22 << 8) / 10 * (goLeft ? -1 : 1) / 22;
            if (goLeft) {
                a.health = a.x;
                return;
            }
            a.group = a.x;
        }
    }

    /**
     * Atualiza todos os efeitos ativos.
     */
    private final void updateEffects() {
        // Levels without effects leave this array null.
        if (effectSprites == null) return;
        for (int i = 0; i < effectSprites.length; i++) {
            if (!effectSprites[i].fireTrigger) continue;
            AnimatedSprite e = effectSprites[i];

            if (e.visible) {
                e.moveByVelocity();
                e.updateAnimation();
            }

            // Effects more than the margin of 4 outside the view are released before any hit test.
            if (!isInView(e, 4)) { releaseEffect(i); continue; }

            switch (e.delay) {

                // Delay 2 uses a point test against the player. Touching the player releases the
                // effect and calls pause2.
                case 2:
                    if (player.containsPoint(e.x, e.y)) {
                        releaseEffect(i);
                        pause2();
                    }
                    break;

                case 5:
                case 6:
                case 15:
                case 16:
                    // Only sequence 6 is the flying state. Any other sequence does nothing.
                    if (e.sequenceId != 6) break;
                    if (player.collidesWith(e)) {
                        if (e.sequenceId != 6) break;
                        // Atingiu o jogador
                        actors[e.reserved].reserved = -10;
                        // Player delay 10 leaves the effect flying instead of stopping it.
                        if (player.delay != 10 && e.sequenceId == 6) {
                            e.fixedVelX = e.fixedVelY = 0;
                            e.setSequence(7);
                            pause2();
                        }
                    } else if (e.moveSteps-- > 0) {
                        // Persegue o jogador
                        int lo = 0, mid = 0;
                        switch (e.delay) {
                            case 5:
                            case 6:
                                lo = attackSpeeds[0];
                                mid = attackSpeeds[1];
                                break;
                            case 15:
                            case 16:
                                lo = attackSpeeds[2];
                                mid = attackSpeeds[3];
                                break;
                            default:
                                break;
                        }
                        // The cap drops to 5 only on the frame where the remaining steps equal the
                        // slow-down step. For example, with mid at 3, moveSteps going from 4 to 3
                        // gives cap 5.
                        int cap = (e.moveSteps == mid) ? 5 : 10;
                        bounceOff(e, player, cap, lo);
                    }
                    break;

                case 12:
                case 13:
                    if (player.collidesWith(e)) {
                        // Only sequence 0 can hit; the effect ignores the player once it has
                        // changed sequence.
                        if (e.sequenceId != 0) break;
                        // Atingiu o jogador
                        actors[e.reserved].reserved = -10;
                        if (player.delay != 10) {
                            e.fixedVelX = 0;
                            e.setSequence(1);
                            pause2();
                        }
                    } else if (camera.isBlockedAt(e.x, e.y)) {
                        // Bateu no cenário
                        e.setSequence(1);
                        byte owner;
                        if ((owner = e.reserved) >= 0) {
                            // Marks the owner's effect as blocked with -20.
                            actors[owner].reserved = -20;
                        }
                        e.fixedVelX = 0;
                        // Delay -10 means released. Later frames take the default case, and
                        // releaseEffect will only hide it.
                        e.delay = -10;
                    }
                    break;

                case 9:
                    if (player.collidesWith(e)) {
                        if (e.sequenceId != 2) break;
                        // Atingiu o jogador
                        actors[e.reserved].reserved = -10;
                        if (player.delay != 10) {
                            e.fixedVelY = 0;
                            pause2();
                        }

                    } else {
                        // Sequence 2 falls until it hits a tile and then turns to sequence 3.
                        // Other sequences stop at the first downward motion.
                        if (e.sequenceId == 2) {
                            if (camera.isBlockedAt(e.x, e.y)) {
                                actors[e.reserved].reserved = -10;
                                e.fixedVelY = 0;
                                e.setSequence(3);
                                SoundPlayer.playSound2(13);
                            }
                        } else if (e.fixedVelY > 0) {
                            actors[e.reserved].reserved = -10;
                            e.fixedVelY = 0;
                            SoundPlayer.playSound2(13);
                        }
                    }
                    break;

                case 92:
                    // Delay-92 effects freeze while the player is in delay 19 or doorSprites[1] is
                    // visible.
                    if (player.delay == 19 || doorSprites[1].visible || !e.fireTrigger) break;

                    if (e.moveSteps > 0) {
                        // Contagem de entrada: acompanha o jogador
                        switch (--e.moveSteps) {
                            case 1:
                                e.moveSteps = -1;
                                // Restores the owner that step 4 stored in timeout, which had
                                // replaced reserved with -99 while the effect was hidden.
                                e.reserved  = (byte) e.timeout;
                                e.visible   = true;
                                // Integer math makes the speed half as fast again. For example,
                                // -512 becomes -768.
                                e.fixedVelY = e.fixedVelY * 3 / 2;
                                // Places the effect 26 pixels above the top of the player, since
                                // player.y is its base.
                                e.y = player.y - player.boxHeight - 22 - 4;
                                break;
                            case 2:
                            case 3:
                                e.y = player.y - player.boxHeight / 2;
                                break;
                            case 4:
                                e.timeout  = e.reserved;
                                e.reserved = -99;
                                e.visible = false;
                                e.y      = player.y - player.boxHeight / 2;
                                break;
                            case 5:
                                e.y = player.y - player.boxHeight * 2 / 3;
                                break;
                            default:
                                break;
                        }
                        // Each countdown frame snaps x to the player and updates the 8.8 fixed
                        // coordinates so that moveByVelocity starts from there.
                        e.x = player.x;
                        e.fixedX   = e.x << 8;
                        e.fixedY = e.y << 8;
                    } else {
                        if (player.collidesWith(e)) {
                            // The hit box shrinks to 11 pixels once the effect has touched the
                            // player.
                            e.boxHeight = 11;
                            if (player.collisionSide(e) == 4) {
                                // Jogador rebate o projétil por cima
                                e.fixedVelY = -e.fixedVelY;
                                // Setting moveSteps to 5 sends the effect back through the entry
                                // countdown on the next frames, so it follows the player again.
                                e.moveSteps   = 5;
                                player.delay   = 25;
                                player.fixedVelX   = 0;
                                inputBits = 0;
                            } else if (e.sequenceId == 3 && player.delay != 19) {
                                e.fixedVelY = 0;
                                e.fixedVelX = 0;
                                // A sequence 3 effect touching the player stops and calls
                                // triggerAction, unless the player is already in delay 19.
                                triggerAction(19, 6);
                            }
                        } else {
                            if (e.sequenceId == 2) {
                                // Rebate nas bordas da área
                                if      (e.x < bounds[0] && e.fixedVelX < 0) e.fixedVelX = -e.fixedVelX;
                                else if (e.x > bounds[2] && e.fixedVelX > 0) e.fixedVelX = -e.fixedVelX;
                                if (e.y > bounds[1]) {
                                    // Chegou ao chão
                                    if (e.y > bounds[3] - 11) {
                                        actors[e.reserved].reserved = -10;
                                        e.fixedVelY = 0;
                                        // Keeps the direction of travel but sets the speed to 3
                                        // pixels per frame in 8.8 fixed point; no horizontal
                                        // motion stays zero.
                                        e.fixedVelX = e.fixedVelX < 0 ? -3*256 : (e.fixedVelX > 0 ? 3*256 : 0);
                                        // Puts the effect on the floor at bounds[3] - 11, matching
                                        // the 11-pixel box.
                                        e.y = bounds[3] - 11;
                                        e.fixedY = e.y << 8;
                                        e.setSequence(4);
                                        e.updateAnimation();
                                    }
                                } else {
                                    // Subindo: verifica se acertou o ator principal
                                    AnimatedSprite bj;
                                    // Hits only while rising, and only when actors[0] is not
                                    // already in its restartSequence + 1 or + 4 state.
                                    if (e.fixedVelY < 0 && (bj = actors[0]).collidesWith(e)
                                            && bj.sequenceId != bj.restartSequence + 4
                                            && bj.sequenceId != bj.restartSequence + 1) {
                                        e.setSequence(3);
                                        e.updateAnimation();
                                        // The last hit releases every effect, this one too, then
                                        // adds the remaining timeout to bonusCount, sets timeout
                                        // to -1 and runs the pendingTarget script.
                                        if (--dashAttempts == 0) {
                                            // Último acerto
                                            SoundPlayer.playSound2(11);
                                            bonusCount += bj.timeout;
                                            bj.timeout = -1;
                                            for (int fi = 0; fi < effectSprites.length; fi++) {
                                                releaseEffect(fi);
                                            }
                                            bj.setSequence(bj.restartSequence + 4);
                                            bj.updateAnimation();
                                            startScript(pendingTarget, (short) 0, (short) 0);
                                        } else {
                                            SoundPlayer.playSound2(13);
                                            AnimatedSprite bj2 = bj;
                                            GameWorld game = this;
                                            // Releases the effect linked to actors[0] and marks
                                            // its reserved field with -10. This is the step that
                                            // stepActor does for its own actions.
                                            if (bj2.reserved > -1) {
                                                game.releaseEffect(bj2.reserved);
                                                bj2.reserved = -10;
                                            }
                                            bj.setSequence(bj.restartSequence + 4);
                                            bj.updateAnimation();
                                        }
                                    }
                                }
                                // Mantém dentro dos limites horizontais
                                if (e.x < bounds[0]) {
                                    e.x = bounds[0];
                                    e.fixedX = e.x << 8;
                                } else if (e.x > bounds[2]) {
                                    e.x = bounds[2];
                                    e.fixedX = e.x << 8;
                                }
                            } else if (e.sequenceId == 4) {
                                // A landed effect starts the frame count that delays the sound
                                // below.
                                cleared = true;
                                elapsed = 0;
                            } else if (e.sequenceId == 3) {
                                // elapsed grows only while cleared is set. Counting 1, 2, 3, 4,
                                // the sound plays on the fourth frame and only once.
                                if (cleared && ++elapsed > 3) {
                                    cleared = false;
                                    SoundPlayer.playSound2(13);
                                }
                            } else if (e.fixedVelY != 0) {
                                e.fixedVelY = 0;
                                e.fixedVelX = 0;
                            }
                        }
                    }
                    break;

                case 94:
                    // Delay-94 effects act only in sequence 8 and go to sequence 9 after a hit.
                    if (e.visible && e.sequenceId == 8) {
                        if (player.collidesWith(e)) {
                            // Atingiu o jogador
                            if (e.sequenceId == 8 && lives != 14) {
                                actors[e.reserved].reserved = -20;
                                if (!doorSprites[1].visible) triggerAction(19, 6);
                                e.setSequence(9);
                            }
                        } else if (e.moveSteps-- > 0) {
                            // Persegue o jogador
                            int hi = attackTable[0];
                            int lo = 0;
                            // Chases at the speed in attackTable[0] with cap 10.
                            bounceOff(e, player, 10, hi);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Libera o i-ésimo efeito e solta o ator que o disparou.
     */
    private final void releaseEffect(int i) {
        AnimatedSprite e = effectSprites[i];
        int afterSt;

        // Delays 91 and 95 are never released here and stay active. Delay 92 leaves its owner
        // untouched, and 94 hands fireOffset to the owner.
        switch (e.delay) {
            case -10:
                // Already released: this only hides it and clears fireTrigger again.
                e.setVisible(false);
                e.fireTrigger = false;
                return;
            case 91:
                return;
            case 92:
                e.setVisible(false);
                break;
            case 94:
                e.setVisible(false);
                if ((afterSt = e.reserved) >= 0)
                    actors[afterSt].reserved = (byte) fireOffset;
                e.delay    = -10;
                e.fireTrigger = false;
                return;
            case 95:
                return;
            default:
                e.setVisible(false);
                if ((afterSt = e.reserved) >= 0) {
                    actors[afterSt].reserved = -10;
                }
                break;
        }
        // Shared end for 92 and the default case, which leaves the slot free for reuse.
        e.delay     = -10;
        e.fireTrigger = false;
    }

    /**
     * Move os inimigos, resolve o contato com o jogador e reativa os que estavam ocultos.
     */
    private final void moveEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            AnimatedSprite en = enemies[i];
            // doorOpen tells handleEnemyContact that this enemy is active this frame.
            if (en.visible && isInView(en, 1)) {
                en.updateAnimation();
                en.doorOpen = true;

                // Enemies in an odd sequence only animate and skip movement and contact.
                if ((en.sequenceId & 1) == 0) {

                    camera.applyGravity(en);

                    // Collisions are checked only on frames where the enemy actually moved.
                    if (en.moveByVelocity() != 0) {
                        // Caiu para fora da área
                        if (en.y - (screenHeight >> 1) > cameraMaxY) {
                            en.reset();
                            continue;
                        }
                        resolveCollisions(enemies, en, i, false);
                        resolveCollisions(platforms, en, -1 * (i + 1), false);
                    }

                    if (en.isStandingOn(player)) {

                        // lives == 1 turns contact into a one-shot switch of doorSprites[1] from
                        // sequence 0 to 2, with no push or landing.
                        if (lives == 1) {
                            if (doorSprites != null && doorSprites.length > 1) {
                                AnimatedSprite haves = doorSprites[1];
                                if (haves.visible && haves.sequenceId == 0) {
                                    haves.setSequence(2);
                                    lives = 0;
                                }
                            }
                        } else if (en.fixedVelY != 0) {
                            // Inimigo em movimento vertical
                            if ((player.fixedVelY+1) <= player.fixedY - (en.fixedY - ((en.boxHeight-1) << 8))) {

                                // Same test the other way round: the enemy's fall covers the gap
                                // to the player's top.
                                if ((en.fixedVelY+1) > en.fixedY - (player.fixedY - ((player.boxHeight-1) << 8))) {
                                    // Inimigo caiu sobre o jogador
                                    en.setSequence(en.sequenceId+1);
                                    en.updateAnimation();
                                    pause2();
                                } else {
                                    // Empurra o jogador para o lado
                                    if (player.x < en.x) player.x = en.x + 1 - en.halfWidth - player.halfWidth;
                                    else                    player.x = en.x - 1 + en.halfWidth + player.halfWidth;
                                    player.delay = 20;
                                    player.fixedX = player.x << 8;
                                }
                            }
                        } else if ((player.fixedVelY+1) > (player.fixedY - ((en.fixedY - ((en.boxHeight-1) << 8))))) {
                            // Jogador pousa sobre o inimigo
                            if (player.fixedVelX == 0) player.delay = (actorState != 4 && actorState != 5 ? 0 : 14);
                            else                             player.delay = 1;
                            if (player.fixedVelY == 5368) startHurt(en);
                            player.y = en.y - en.boxHeight;
                            player.fixedY = player.y << 8;
                            // Takes the smaller of the two vertical speeds, so the player rides an
                            // enemy that is moving up.
                            player.fixedVelY = player.fixedVelY < en.fixedVelY ? player.fixedVelY : en.fixedVelY;
                            // Bit 2 of dirFlag records that the player is standing on an enemy.
                            dirFlag |= 2;

                        } else if (player.fixedVelX != 0) {
                            // Jogador empurra o inimigo lateralmente
                            player.delay = 9;

                            // Enemies in delay 4 or 8 move only one pixel, and the player is set
                            // back against them instead of pushing through.
                            boolean bounceState = en.delay==4 || en.delay==8;
                            if (player.fixedVelX > 0) {
                                if (bounceState) {
                                    en.fixedVelX = 1 << 8;
                                    player.x = en.x + 1 - player.halfWidth - en.halfWidth;
                                    player.fixedX = player.x << 8;
                                    player.delay = 20;
                                } else {
                                    // Shift has lower precedence than minus, so the whole overlap
                                    // in pixels becomes 8.8 speed. For example, player.x 50 with
                                    // halfWidth 6 against en.x 60 with halfWidth 8 gives (56 - 52)
                                    // << 8 = 1024.
                                    en.fixedVelX = player.x + player.halfWidth - (en.x - en.halfWidth) << 8;
                                }
                                en.directionOverride = 1;
                            } else if (player.fixedVelX < 0) {
                                if (bounceState) {
                                    en.fixedVelX = -256;
                                    player.x = en.x - 1 + player.halfWidth + en.halfWidth;
                                    player.fixedX = player.x << 8;
                                    player.delay = 20;
                                } else {
                                    en.fixedVelX = player.x - player.halfWidth - (en.x + en.halfWidth) << 8;
                                }
                                en.directionOverride = 3;
                            }
                            byte nf=camera.moveSprite(en,0);
                            // A moveSprite result of 16 hurts the enemy and skips the push for
                            // this frame.
                            if (nf==16) {
                                startHurt(en);
                                continue;
                            }
                            en.fixedX += en.fixedVelX;
                            en.x      = en.fixedX >> 8;

                            // Bloqueado: o jogador fica encostado no inimigo
                            if ((nf&0x0c)!=0 ||
                                resolveCollisions(enemies,en,i,true)!=0 ||
                                (resolveCollisions(platforms,en,-1 * (i+1),false)&0x0c)!=0) {

                                if (player.fixedVelX > 0) {
                                    player.x = en.x - en.halfWidth - player.halfWidth;
                                    // Earlier enemies in the array that have a recorded push are
                                    // stacked against the player's new edge, and their moved is
                                    // cleared.
                                    for (int j = 0; j < i; j++) {
                                        if (enemies[j].moved != 0) {
                                            enemies[j].x = player.x + player.halfWidth + enemies[j].halfWidth;
                                            enemies[j].fixedX = enemies[j].x << 8;
                                            enemies[j].moved = 0;
                                        }
                                    }

                                } else if (player.fixedVelX < 0) {
                                    player.x = enemies[i].x + enemies[i].halfWidth + player.halfWidth;
                                    for (int j = 0; j < i; j++) {
                                        if (enemies[j].moved != 0) {
                                            enemies[j].x = player.x - player.halfWidth - enemies[j].halfWidth;
                                            enemies[j].fixedX = enemies[j].x << 8;
                                            enemies[j].moved = 0;
                                        }
                                    }
                                }
                                // Syncs fixed x with the pixel position set above so the next move
                                // starts there.
                                player.fixedX =  player.x << 8;
                            }

                            // Keeps the push speed for handleEnemyContact, then zeroes the
                            // velocity so the push lasts only this frame.
                            en.moved = en.fixedVelX;
                            en.fixedVelX = 0;
                        }
                    }

                    // Projétil do fundo atinge o inimigo
                    if (backgroundSprite.visible && backgroundSprite.collidesWith(en)) {
                        backgroundSprite.setVisible(false);
                        startHurt(en);
                    }
                }

            } else {
                // Enemies that are off screen lose their active flag and their push record.
                en.doorOpen    = false;
                en.moved = 0;

                // Inimigo oculto aguardando para reaparecer
                if (!en.visible && en.delay < 0) {
                    if (en.moveSteps > 0) {
                        // When the countdown reaches 1, the enemy respawns only if the player and
                        // the other visible enemies are clear of its spot.
                        if(--en.moveSteps==1) {
                            // Só reaparece se nada estiver ocupando o lugar
                            boolean bloqueado = en.isStandingOn(player);
                            for (int j2 = 0; j2 < enemies.length; j2++) {
                                if (enemies[j2].visible && j2 != i) {
                                    bloqueado |= enemies[j2].isStandingOn(en);
                                }
                            }
                            if (bloqueado) {
                                // Setting 2 means the next frame decrements to 1 and tries again.
                                en.moveSteps = 2;
                            } else {
                                // -1 ends the countdown so this enemy takes the branch below if it
                                // hides again.
                                en.moveSteps = -1;
                                en.delay = -en.delay - 1;
                                en.visible     = true;
                            }
                        }
                    } else if (!en.isStandingOn(player)) {
                        en.delay = -en.delay - 1;
                        en.visible     = true;
                    }
                }
            }
        }
    }

    /** Avança a animação do ator atingido e toca o som de acerto. */
    private static void startHurt(AnimatedSprite en) {
        // Called on enemies in an even sequence, so the +1 moves them to an odd state that the
        // update loops skip.
        en.setSequence(en.sequenceId + 1);
        en.updateAnimation();
        SoundPlayer.playSound2(14);
    }

    /**
     * Atualiza os itens coletáveis.
     */
    private final void updateAllSprites() {
        // No item is updated or collected while the player is in delay 10.
        if (player.delay == 10) return;

        for (int i = 0; i < allSprites.length; i++) {
            AnimatedSprite a = allSprites[i];
            if (!a.visible || !isNearHorizontally(a, 1)) {
                a.doorOpen = false;
                continue;
            }

            a.updateAnimation();

            a.doorOpen    = true;

            // An odd sequence means the item is already taken or opened.
            if ((a.sequenceId & 1) != 0) continue;

            boolean hit;
            boolean totalAtivo;
            switch (a.delay) {

                case 1:
                    // Delay 1 adds score but, unlike the default case, does not increase
                    // levelIndex.
                    if (!player.isStandingOn(a)) break;
                    a.setSequence(allSprites[i].sequenceId + 1);
                    a.updateAnimation();
                    bonusCount += a.timeout;
                    SoundPlayer.playSound2(12);
                    break;

                // Bloco que se abre após vários golpes por baixo
                case 2:
                    hit = player.isStandingOn(a);
                    if (backgroundSprite.visible && backgroundSprite.isStandingOn(a)) {
                        hit = true;
                        backgroundSprite.setVisible(false);
                    }
                    // Needs a hit from below, either the player or the projectile, with the player
                    // lower on screen than the block.
                    if (!hit || player.y <= a.y) break;
                    // savedDirection holds the hits left. When it runs out, the block takes its
                    // jumpSequence type, moves up 46 pixels and moves two sequences on, which
                    // keeps it in an even, active sequence.
                    if (--a.savedDirection < 0) {
                        a.delay   = a.jumpSequence;
                        a.y     -= 46;
                        a.setSequence(a.sequenceId + 2);
                        a.updateAnimation();
                        a.restartSequence = 0;
                        a.resetPosition();
                    } else {
                        a.setSequence(a.sequenceId + 1);
                        a.updateAnimation();
                    }
                    break;

                // Só pode ser coletado depois dos anteriores; o último avança a tela
                case 3:
                    if (!player.collidesWith(a)) break;
                    totalAtivo = false;
                    // Every item with a lower index must already be hidden. For example, item 2 is
                    // ignored while item 0 is still visible.
                    for (int j2 = 0; j2 < i; j2++) totalAtivo |= allSprites[j2].visible;
                    if (totalAtivo) break;
                    a.setSequence(allSprites[i].sequenceId + 1);
                    a.updateAnimation();
                    bonusCount += a.timeout;
                    levelIndex++;
                    SoundPlayer.playSound2(12);
                    // Collecting the last item in the array moves to the next screen.
                    if (i == allSprites.length-1) advanceScreen();
                    break;

                default:
                    // The default case is a simple touch to collect that also increases
                    // levelIndex.
                    if (!player.isStandingOn(a)) break;
                    a.setSequence(allSprites[i].sequenceId + 1);
                    a.updateAnimation();
                    bonusCount += a.timeout;
                    levelIndex++;
                    SoundPlayer.playSound2(12);
                    break;
            }
        }
    }

}
