// Game world logic: camera tracking and scrolling, sprite collision resolution,
// key-code to input-mask mapping and the interpreter that runs level event scripts.
public final class GameWorld {
  private TileMap camera;

  private static int[] SPAWN_SEQUENCE = {
      1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24, 25, 26, 27, 28, 29, 30, 31,
      32, 33, 34,
  };

  private static int frameCount;

  static int screenWidth;

  private static int screenHeight;

  private static int viewHalfWidth_;

  private static int cooldown2;

  private boolean active;

  public static int elapsedTime;

  private static int frameCounter;

  private static int bossSpawn;

  private static int savedZ;

  private static String[] levelNames;

  private static int linesPerPage;

  private int lastIndex = -1;

  private static short[][] animFrames;

  private static boolean bonusShown;

  private static boolean busy;

  private static short bonusTimer;

  private static short fireTrigger;

  private int lastScript = -1;

  public static int focusIndex;

  private static int queuedSlotO;

  private static int queuedSlotP;

  private static boolean fastMode;

  private boolean completed;

  private boolean waiting;

  private boolean dead;

  public static byte phase;

  private static byte lastSceneState;

  private static AnimatedSprite player;

  private static int lives;

  private static int animSpeed;

  private static int actorState;

  private static AnimatedSprite backgroundSprite;

  private static int attackIndex;

  private static int cycleIndex;

  private AnimatedSprite[] actors;

  private static int initialTimer;

  private static int cooldown;

  private static int[] bounds;

  private int baseX;

  private int baseY;

  private int currentX;

  private int endX;

  private int cameraMinX;

  private int maxX;

  private int cameraMaxY;

  private int cameraX;

  private int cameraY;

  private int cameraMode2;

  private int cameraX2;

  private int cameraY2;

  private int bgIndex;

  private int bgOffsetA;

  private int bgStep;

  private int initialSpeed;

  private int scrollStartX;

  private int bgOffsetB;

  private int scrollStepX;

  private AnimatedSprite[] platforms;

  private AnimatedSprite[] iconSprites;

  private AnimatedSprite[] hazards;

  private AnimatedSprite[] doorSprites;

  private AnimatedSprite[] actors2;

  private AnimatedSprite[] actors3;

  private static int lastKeyA;

  private static int lastKeyB;

  private static int lastKeyC;

  private static int inputBits;

  private static int inputLatched;

  /**
   * Runs only while completed is set. The camera target is derived from the player, and the player
   * is held inside the eased view (cameraX2/cameraY2). If the player strays outside that view, it
   * is pulled back inside the level limits, stopped at the top, or the level restarts when it
   * falls below the bottom. cameraMode2 is 11 normally and 36 for any frame in which the player
   * had to be corrected, so the camera catches up faster.
   */
  private final void updateTrackingTarget() {
    if (completed) {
      cameraMode2 = 11;
      // The test is against the eased camera, not the target. It uses a 22 pixel margin on the
      // left, right and bottom, and boxHeight + 1 at the top, so a sprite whose y is its bottom
      // edge keeps its whole box on screen.
      if (player.x < cameraX2 - viewHalfWidth_ + 22
          || player.x > cameraX2 + viewHalfWidth_ - 22
          || player.y < cameraY2 - (screenHeight >> 1) + player.boxHeight + 1
          || player.y > cameraY2 + (screenHeight >> 1) - 22) {
        // Clamps x to the level span widened by half a view minus 11. For example, cameraMinX 200
        // with viewHalfWidth_ 120 gives a minimum x of 91.
        player.x =
            player.x < cameraMinX - viewHalfWidth_ + 11
                ? cameraMinX - viewHalfWidth_ + 11
                : player.x > maxX + viewHalfWidth_ - 11
                    ? maxX + viewHalfWidth_ - 11
                    : player.x;
        // fixedVelY >> 8 turns the 8.8 fixed-point velocity into whole pixels. If the next step
        // would take the player above boxHeight + 1, the player is pinned there and given a
        // velocity of 1 so it starts to fall at once.
        if (player.y + (player.fixedVelY >> 8) < player.boxHeight + 1) {
          player.y = player.boxHeight + 1;
          player.fixedVelY = 1;
        } else if (player.y > cameraMaxY + (screenHeight >> 1) - 5) {
          restartLevel();
        }
        // Both fixed-point copies (8 fractional bits) are rebuilt from the corrected pixel
        // position so that they agree with it.
        player.fixedY = player.y << 8;
        player.fixedX = player.x << 8;
        cameraMode2 = 36;
      }
      // Leads the player horizontally by a quarter of the screen in the facing direction:
      // directionOverride 1 looks right, any other value looks left.
      cameraX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
      // A fast rise (below -2065) looks up a quarter screen and a fast fall (above 2478) looks
      // down a quarter screen. Otherwise the camera sits screenHeight / 8 + 22 above the player;
      // with screenHeight 320 that is 62 pixels.
      cameraY =
          player.y
              + (player.fixedVelY < -2065
                  ? -(screenHeight >> 2)
                  : player.fixedVelY > 2478
                      ? screenHeight >> 2
                      : -((screenHeight >> 3) + 22));
      // While the player is rising, the target is never set lower than the current eased camera
      // position.
      if (player.fixedVelY < 0 && cameraY > cameraY2) {
        cameraY = cameraY2;
      }
      // With input bit 0x02 held and no vertical speed, the camera looks below the player by the
      // same screenHeight / 8 + 22 distance.
      if ((inputBits & 0x02) != 0 && player.fixedVelY == 0) {
        cameraY = player.y + (screenHeight >> 3) + 22;
      }
    }
  }

  /**
   * Moves the eased position cameraX2/cameraY2 toward the target cameraX/cameraY by cameraMode2
   * per call, then clamps it to the level limits. After that it either updates the background
   * scroll offset (when bgIndex >= 0) or scrolls the tile map.
   */
  private final void moveCamera() {
    boolean changed = false;
    int dx;
    if ((dx = cameraX - cameraX2) != 0) {
      int dist;
      // When the distance left is smaller than one step, the camera snaps to the target, so it
      // never overshoots. With a step of 11, a gap of 30 moves 11 while a gap of 5 snaps. A step
      // of Integer.MAX_VALUE therefore always snaps.
      if ((dist = Math.abs(dx)) < cameraMode2) {
        cameraX2 = cameraX;
      } else {
        // The step is doubled while the target is more than half a view width away.
        int step = dist > viewHalfWidth_ ? 2 * cameraMode2 : cameraMode2;
        if (dx > 0) {
          cameraX2 += step;
        } else {
          cameraX2 -= step;
        }
      }
      changed = true;
    }
    int dy;
    if ((dy = cameraY - cameraY2) != 0) {
      int dist;
      if ((dist = Math.abs(dy)) < cameraMode2) {
        cameraY2 = cameraY;
      } else {
        // Vertically, the step is doubled once the distance exceeds a third of the screen height.
        int step = dist > screenHeight / 3 ? 2 * cameraMode2 : cameraMode2;
        if (dy > 0) {
          cameraY2 += step;
        } else {
          cameraY2 -= step;
        }
      }
      changed = true;
    }
    // When baseX lies right of currentX, the left limit works like a ratchet. While the camera is
    // left of baseX, cameraMinX follows it one pixel past its position, so the camera can move
    // right but never back. Once baseX is reached, the normal range from baseX to maxX applies, or
    // the camera is pinned to maxX if that range is empty.
    if (baseX > currentX) {
      if (cameraX2 < baseX) {
        if (cameraX2 >= cameraMinX) {
          cameraMinX = cameraX2 + 1;
        } else {
          cameraX2 = cameraMinX;
        }
      } else {
        cameraMinX = baseX;
        if (baseX <= maxX) {
          cameraX2 = cameraX2 < baseX ? baseX : cameraX2 > maxX ? maxX : cameraX2;
        } else {
          cameraX2 = maxX;
        }
      }
    } else {
      cameraX2 = cameraX2 < baseX ? baseX : cameraX2 > maxX ? maxX : cameraX2;
    }
    // The vertical clamp is [baseY, cameraMaxY]. It is applied after the easing step, so a target
    // outside the range is never reached.
    cameraY2 = cameraY2 < baseY ? baseY : cameraY2 > cameraMaxY ? cameraMaxY : cameraY2;
    // Parallax offset: scrollStepX is an 8.8 factor, so 128 with a camera travel of 100 gives 50.
    // scrollStartX is added and half the view is taken off, and the result is reduced modulo
    // bgOffsetA, which must be non-zero. Java's % keeps the sign of the dividend, so negative
    // offsets stay negative.
    if (bgIndex >= 0) {
      bgOffsetB = scrollStepX * (cameraX2 - currentX) >> 8;
      bgOffsetB += scrollStartX;
      bgOffsetB -= viewHalfWidth_;
      bgOffsetB = bgOffsetB - (bgOffsetB / bgOffsetA) * bgOffsetA;
      // In phase 1 with bounds set, initialSpeed is also derived from bounds[1] relative to the
      // camera, and the tile map is not scrolled.
      if (bounds != null && phase == 1) {
        initialSpeed = bounds[1] - cameraY2 - (bgStep >> 1);
        return;
      }
    } else if (changed) {
      int camX = cameraX2;
      int camY = cameraY2;
      int left = camX - viewHalfWidth_;
      int top = camY - (screenHeight >> 1);
      camera.scrollTo(left, top);
    }
  }

  /**
   * True when the sprite lies strictly inside the view rectangle around the eased camera, widened
   * by tiles * 22 on every side. With tiles 0 a sprite exactly on an edge counts as outside.
   */
  private boolean isInView(AnimatedSprite sprite, int tiles) {
    int pad = tiles * 22;
    if (sprite.x > cameraX2 - viewHalfWidth_ - pad
        && sprite.x < cameraX2 + viewHalfWidth_ + pad
        && sprite.y > cameraY2 - (screenHeight >> 1) - pad
        && sprite.y < cameraY2 + (screenHeight >> 1) + pad) {
      return true;
    }
    return false;
  }

  /**
   * Checks only the horizontal axis. The sprite counts as near when its distance from the camera
   * centre, minus tiles * 22, is less than half the view width.
   */
  private boolean isNearHorizontally(AnimatedSprite sprite, int tiles) {
    int distance;
    if ((distance = Math.abs(sprite.x - cameraX2)) - tiles * 22 < viewHalfWidth_) {
      return true;
    }
    return false;
  }

  /**
   * Resolves sprite against every visible entry of sprites except ignoreIndex. Each overlap is
   * corrected in place. The result is the code of the last correction made: 1 for a head bump or a
   * probe stop, 2 for landing on top, 4 for being pushed left, 8 for being pushed right, and 0 for
   * none. flag enables head bumps, jumping from latched input, and the one-pixel probe.
   */
  private static int resolveCollisions(
      AnimatedSprite[] sprites, AnimatedSprite sprite, int ignoreIndex, boolean flag) {
    int result = 0;
    for (int i = 0; i < sprites.length; i++) {
      AnimatedSprite other;
      if ((other = sprites[i]).visible && i != ignoreIndex) {
        if (sprite.isStandingOn(other)) {
          // Head bump: the sprite is moving up and its y is below the other's y. If its top has
          // passed the other's middle, the sprite is pushed down so that its top meets that
          // middle, and its velocity is set to 1 so it falls.
          if (flag && sprite.fixedVelY < 0 && sprite.y > other.y) {
            if (sprite.y - sprite.boxHeight < other.y - (other.boxHeight >> 1)
                && sprite.fixedVelY < 0) {
              sprite.y = other.y - (other.boxHeight >> 1) + sprite.boxHeight;
              sprite.fixedVelY = 1;
              sprite.fixedY = sprite.y << 8;
              result = 1;
            }
          } else if (sprite.fixedVelY + 1
              > sprite.fixedY - (other.fixedY - (other.boxHeight - 1 << 8))) {
            // The sprite is snapped onto the top and takes the other's vertical velocity, so it is
            // carried along by a moving support.
            sprite.y = other.y - other.boxHeight;
            sprite.fixedY = sprite.y << 8;
            sprite.fixedVelY = other.fixedVelY;
            result = 2;
            // Jumping is allowed only from a landing, and only with flag set. It needs latched bit
            // 0x01 and sets a fixed-point velocity of -4130, about 16 pixels per step.
            if (flag && (inputLatched & 0x01) != 0) {
              sprite.fixedVelY = -4130;
              sprite.moveSteps = -1;
            }
            other.reserved = (byte) ignoreIndex;
            sprite.moved = 0;
          } else {
            // Side overlap: the sprite is pushed out on the side away from the other's centre.
            // When the centres match, its horizontal velocity picks the side. When that velocity
            // is also zero, the position is left alone and result keeps its earlier value.
            if (other.fixedX > sprite.fixedX) {
              sprite.x = other.x - other.halfWidth - sprite.halfWidth;
              sprite.fixedX = sprite.x << 8;
              result = 4;
            } else if (other.fixedX < sprite.fixedX) {
              sprite.x = other.x + other.halfWidth + sprite.halfWidth;
              sprite.fixedX = sprite.x << 8;
              result = 8;
            } else if (sprite.fixedVelX < 0) {
              sprite.x = other.x - other.halfWidth - sprite.halfWidth;
              sprite.fixedX = sprite.x << 8;
              result = 4;
            } else if (sprite.fixedVelX > 0) {
              sprite.x = other.x + other.halfWidth + sprite.halfWidth;
              sprite.fixedX = sprite.x << 8;
              result = 8;
            }
            sprite.fixedVelX = 0;
            other.moved = 0;
          }
        } else if (flag) {
          other.y++;
          if (sprite.isStandingOn(other)) {
            sprite.fixedX -= sprite.fixedVelX;
            sprite.x = sprite.fixedX >> 8;
            sprite.fixedVelX = 0;
            other.moved = 0;
            result = 1;
          }
          other.y--;
        }
      }
    }
    return result;
  }

  /**
   * Maps a key code to an input bitmask and returns 0 for unknown keys. Key codes come in pairs
   * that share a mask, and some masks join two bits. For example, 516 is 512 | 4, 1032 is 1024 |
   * 8, 66 is 64 | 2, and 49 gives 5, which is 1 | 4.
   */
  private static int keyToMask(int key) {
    switch (key) {
      case 1: // fall through
      case 50:
        return 33;
      case 2: // fall through
      case 52:
        return 516;
      case 5: // fall through
      case 54:
        return 1032;
      case 6: // fall through
      case 56:
        return 66;
      case 10: // fall through
      case 22:
        return 256;
      case 20: // fall through
      case 53:
        return 16;
      case 48:
        return 2048;
      case 49:
        return 5;
      case 51:
        return 9;
      case 55:
        return 6;
      case 57:
        return 10;
    }
    return 0;
  }

  /**
   * Starts script index only if it is not already running, which means seq[0] is not above 0. It
   * resets the read position to 7, clears the wait and loop counters, and stores arg1 and arg2 in
   * slots 3 and 4. It returns the old slot 6 value, with values above 1 turned into 0. It returns
   * -1 for a negative index, a running script, or the case 5 reset path.
   */
  public static short startScript(int index, short arg1, short arg2) {
    if (index >= 0) {
      busy = false;
      bonusTimer = 0;
      fireTrigger = -1;
      // Starting the script queued in queuedSlotO also plays a sound.
      if (index == queuedSlotO) {
        Sound.play(GameState.stepSize);
      }
      short[] seq;
      if (((seq = animFrames[index]) != null && seq[0] > 0) == false) {
        short oldState = (seq = animFrames[index])[6];
        seq[0] = 7;
        seq[2] = 0;
        seq[1] = 0;
        seq[3] = arg1;
        seq[4] = arg2;
        // Slot 7 holds the first command's opcode. Any opcode other than 5, 99 or 100 hides
        // backgroundSprite. Opcode 5 with level names loaded resets the state at once and reports
        // -1.
        if (seq.length > 7) {
          switch (seq[7]) {
            default:
              backgroundSprite.setVisible(false);
              // fall through
            case 99: // fall through
            case 100:
              break;
            case 5:
              if (levelNames != null) {
                bonusShown = false;
                inputBits = 0;
                resetState();
                return -1;
              }
              break;
          }
        }
        if (oldState > 1) {
          return 0;
        }
        return oldState;
      }
    }
    return -1;
  }

  // Script layout: [0] read position, [1] wait counter, [2] loop count, [5] loop limit;
  // commands start at 7, each as opcode, wait count, then its arguments.
  private void runScript(int index) {
    // Each call first decrements the wait counter. When it reaches -1, commands run until one of
    // them leaves a non-zero wait. A command with wait 0 lets the next one run in the same call. A
    // wait of 2 holds the next command for two further calls. The script lastScript is skipped
    // entirely.
    if (index == lastScript) {
      return;
    }
    short[] seq;
    if ((seq = animFrames[index]) != null && seq[0] > 0) {
      // A jump armed by opcode 14 of this same script fires when input bit 0x100 is held. The read
      // position moves to 7 + bonusTimer, and the wait is set to 0 so the loop below runs it in
      // this call. A target past the end stops the script instead. When level names are loaded,
      // nothing more runs in this call.
      if (fireTrigger == index && bonusTimer > 0 && (inputBits & 0x100) != 0) {
        seq[1] = 0;
        seq[0] = (short) (bonusTimer + 7);
        inputBits = 0;
        bonusTimer = 0;
        if (seq[0] >= seq.length) {
          fireTrigger = -1;
          seq[0] = 0;
          return;
        }
        if (levelNames != null) {
          return;
        }
      }
      while (--seq[1] == -1) {
        // Once bonusShown is set, levelNames is released the next time a command runs.
        if (bonusShown) {
          levelNames = null;
          bonusShown = false;
        }
        // At the end of the commands, the loop counter in slot 2 is incremented. The script stops
        // once the counter reaches slot 5, and only if slot 5 is positive; otherwise it replays
        // from 7. For example, slot 5 = 2 replays once and then stops.
        if (seq[0] == seq.length) {
          bonusTimer = 0;
          fireTrigger = -1;
          if (++seq[2] >= seq[5] && seq[5] > 0) {
            seq[0] = 0;
            // A finishing script that was queued clears both queue slots. It then calls endScene
            // with true only for queuedSlotO.
            if (index == queuedSlotO || index == queuedSlotP) {
              boolean flag = index == queuedSlotO;
              queuedSlotO = queuedSlotP = -1;
              endScene(flag);
            }
            return;
          } else {
            seq[0] = 7;
            seq[1] = 0;
          }
        } else if (seq[0] >= 7 + bonusTimer) {
          bonusTimer = 0;
          fireTrigger = -1;
        }
        // The opcode and its wait count are read first. Each case must consume exactly as many
        // argument words as it has, or every later command is read out of step. Java evaluates
        // method arguments left to right, so inline reads keep their order.
        short cmd = seq[seq[0]++];
        seq[1] = seq[seq[0]++];
        switch (cmd) {
          // Fixes the camera target on a tile and clears completed, so that updateTrackingTarget
          // no longer moves it. A step of 0 or less becomes Integer.MAX_VALUE, which makes the
          // camera snap.
          case 0:
            {
              completed = false;
              // Here and in several opcodes below, lives below 10 is raised by 10. Opcode 3 takes
              // the 10 off again.
              if (lives < 10) {
                lives += 10;
              }
              short col = seq[seq[0]++];
              short row = seq[seq[0]++];
              cameraX = col * 22;
              cameraY = row * 22;
              cameraMode2 = seq[seq[0]++];
              if (cameraMode2 <= 0) {
                cameraMode2 = Integer.MAX_VALUE;
              }
            }
            break;
          // Returns the camera to player tracking and sets its step, with a step of 0 or less
          // again meaning snap.
          case 1:
            completed = true;
            cameraMode2 = seq[seq[0]++];
            if (cameraMode2 <= 0) {
              cameraMode2 = Integer.MAX_VALUE;
            }
            break;
          // Clears all input and motion, then applies the mode. Mode 3 sets lives to 66, a value
          // that opcodes 3 and 41 reset to 0.
          case 2:
            {
              short mode = seq[seq[0]++];
              inputBits = 0;
              inputLatched = 0;
              player.fixedVelX = 0;
              clearMotion();
              switch (mode) {
                default:
                  if (lives < 10) {
                    lives += 10;
                  }
                  break;
                case 1:
                  if (lives < 10) {
                    lives += 10;
                  }
                  completed = false;
                  break;
                case 2:
                  if (lives < 10) {
                    lives += 10;
                  }
                  completed = false;
                  fastMode = false;
                  break;
                case 3:
                  lives = 66;
                  completed = false;
                  break;
              }
              player.delay = 0;
            }
            break;
          // Undoes the +10: 66 becomes 0, and any value of 10 or more other than 13 loses 10.
          case 3:
            completed = true;
            fastMode = true;
            if (lives == 66) {
              lives = 0;
            } else if (lives >= 10 && lives != 13) {
              lives -= 10;
            }
            break;
          // Reads one argument and skips the next word. The following three words are passed to
          // setState in order.
          case 4:
            {
              short arg1 = seq[seq[0]++];
              seq[0]++;
              int skip = 0;
              setState(arg1, seq[seq[0]++], seq[seq[0]++], seq[seq[0]++]);
            }
            break;
          case 5:
            lastIndex = seq[seq[0]++];
            bonusShown = false;
            inputBits = 0;
            resetState();
            break;
          case 6:
            focusIndex = seq[seq[0]++];
            break;
          // Sets the right limit so that the right edge of the view stops at the given tile
          // column.
          case 7:
            maxX = seq[seq[0]++] * 22 - viewHalfWidth_;
            break;
          // The limits become the tile after the argument, plus or minus span tiles. One word is
          // skipped and a negative span counts as 0. For example, argument 9 with span 2 gives a
          // base of 220, so baseX is 176 and maxX is 264.
          case 8:
            {
              int tile = seq[seq[0]++] + 1;
              seq[0]++;
              int pad = 0;
              short span;
              if ((span = seq[seq[0]++]) < 0) {
                span = 0;
              }
              int base = tile * 22;
              int offset = 0;
              baseX = base - span * 22;
              maxX = base + span * 22;
            }
            break;
          // The two tile columns mark the left and right view edges. If they leave no room, both
          // limits are set to the midpoint: baseX + maxX >> 1 parses as (baseX + maxX) >> 1, so
          // 300 and 260 give 280.
          case 9:
            {
              short col = seq[seq[0]++];
              short row = seq[seq[0]++];
              baseX = col * 22 + viewHalfWidth_;
              maxX = row * 22 - viewHalfWidth_;
              if (maxX <= baseX) {
                maxX = baseX + maxX >> 1;
                baseX = maxX;
              }
              lastKeyA = seq[seq[0]++];
              lastKeyB = seq[seq[0]++];
              lastKeyC = seq[seq[0]++];
            }
            break;
          // A value of 1 saves the current phase and switches to phase 4. Any other value restores
          // the saved phase.
          case 10:
            {
              int on;
              if ((on = seq[seq[0]++] == 1 ? 1 : 0) != 0) {
                lastSceneState = phase;
                phase = 4;
              } else {
                phase = lastSceneState;
              }
            }
            break;
          // The hazard's timeout is set only when it still equals its delay.
          case 11:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              if (hazards[arg1].timeout == hazards[arg1].delay) {
                hazards[arg1].timeout = arg2;
              }
            }
            break;
          case 12:
            lastKeyA = seq[seq[0]++];
            lastKeyB = seq[seq[0]++];
            break;
          // Only a visible hazard that is still in sequence 0 is switched to sequence 2. That
          // records this script index in focusIndex.
          case 13:
            {
              short arg1 = seq[seq[0]++];
              if (hazards[arg1].sequenceId == 0 && hazards[arg1].visible) {
                hazards[arg1].setSequence(2);
                hazards[arg1].updateAnimation();
                focusIndex = index;
              }
            }
            break;
          // Arms the jump that fires on input 0x100. The offset counts from 7, and the jump
          // applies only while this script is running.
          case 14:
            bonusTimer = seq[seq[0]++];
            fireTrigger = (short) index;
            break;
          // Puts actors2[0] where actors[1] (argument 0) or actors3[1] stood and hides that
          // source. It then moves the player onto it facing direction 1, sets delay and actorState
          // to 18, and clears input.
          case 20:
            {
              short arg1 = seq[seq[0]++];
              AnimatedSprite sprite = actors2[0];
              if (arg1 == 0) {
                sprite.x = actors[1].x;
                sprite.y = actors[1].y;
                actors[1].setVisible(false);
              } else {
                sprite.x = actors3[1].x;
                sprite.y = actors3[1].y;
                actors3[1].setVisible(false);
              }
              Sound.play(9);
              if (lives < 10) {
                lives += 10;
              }
              completed = false;
              sprite.setVisible(true);
              sprite.setSequence(5);
              sprite.updateAnimation();
              sprite.fixedX = sprite.x << 8;
              sprite.fixedY = sprite.y << 8;
              sprite.fixedVelX = 0;
              sprite.fixedVelY = 0;
              player.delay = 18;
              actorState = 18;
              inputBits = 0;
              inputLatched = 0;
              player.x = sprite.x;
              player.y = sprite.y;
              player.fixedX = player.x << 8;
              player.fixedY = player.y << 8;
              player.directionOverride = 1;
              player.setSequence(18);
              player.updateAnimation();
            }
            break;
          // Restores the horizontal range from currentX to endX. It also resets the left ratchet
          // by setting baseX and cameraMinX to currentX.
          case 21:
            maxX = endX;
            cameraMinX = baseX = currentX;
            break;
          // Like opcode 4, except that the last setState argument is always 4 and an extra word is
          // stored in lastKeyC.
          case 22:
            {
              short arg1 = seq[seq[0]++];
              seq[0]++;
              int skip = 0;
              short arg2 = seq[seq[0]++];
              short arg3 = seq[seq[0]++];
              lastKeyC = seq[seq[0]++];
              setState(arg1, arg2, arg3, 4);
            }
            break;
          case 30:
            cooldown = initialTimer = seq[seq[0]++];
            break;
          case 31:
            {
              short arg1 = seq[seq[0]++];
              actors[0].velocityY = arg1;
              for (int i = 0; i < actors3.length; i++) {
                actors3[i].velocityY = arg1;
              }
            }
            break;
          // cycleIndex becomes the argument minus 1, wrapped to 0 when above 2. So 5 gives 0 and 2
          // gives 1.
          case 40:
            if ((cycleIndex = (attackIndex = seq[seq[0]++]) - 1) > 2) {
              cycleIndex = 0;
            }
            break;
          case 41:
            {
              boolean flag = seq[seq[0]++] == 1;
              player.setVisible(flag);
              if (flag) {
                completed = true;
              }
              if (lives == 66) {
                lives = 0;
              }
            }
            break;
          // A negative target means the level after GameState.level.
          case 46:
            {
              int target;
              if ((target = seq[seq[0]++]) < 0) {
                target = GameState.level + 1;
              }
              changeState(target, false);
            }
            break;
          case 48:
            endScene(seq[seq[0]++] == 0);
            break;
          case 50:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              actors2[arg1].flagIndex = arg2;
            }
            break;
          case 53:
            waiting = seq[seq[0]++] == 1;
            break;
          // Scripted walk. Tile n maps to pixel n * 22 + 22, and only the low 8 bits of the last
          // word reach moveTo. Facing becomes 3 when the target is left of the player and 1 when
          // it is right; an equal x keeps the current facing.
          case 54:
            {
              animSpeed = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              player.setSequence(seqId);
              player.updateAnimation();
              player.delay = seqId;
              actorState = seqId;
              int tx = seq[seq[0]++] * 22 + 22;
              int ty = seq[seq[0]++] * 22 + 22;
              int dir = seq[seq[0]++] & 0xFF;
              if (tx < player.x) {
                player.directionOverride = 3;
              } else if (tx > player.x) {
                player.directionOverride = 1;
              }
              player.moveTo(tx, ty, (short) dir);
            }
            break;
          case 55:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              AnimatedSprite sprite;
              (sprite = actors2[arg1]).setSequence(arg2);
              sprite.updateAnimation();
              sprite.moveTo(
                  seq[seq[0]++] * 22 + 22, seq[seq[0]++] * 22 + 22, (short) (seq[seq[0]++] & 0xFF));
              sprite.setVisible(true);
            }
            break;
          // Places an actors2 entry on a tile with all velocities cleared. A negative direction
          // keeps its current facing.
          case 56:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              AnimatedSprite sprite;
              (sprite = actors2[arg1]).x = seq[seq[0]++] * 22 + 22;
              sprite.y = seq[seq[0]++] * 22 + 22;
              sprite.fixedX = sprite.x << 8;
              sprite.fixedY = sprite.y << 8;
              sprite.fixedVelX = 0;
              sprite.fixedVelY = 0;
              sprite.velocityX = 0;
              sprite.velocityY = 0;
              short dir;
              if ((dir = seq[seq[0]++]) >= 0) {
                sprite.directionOverride = dir;
              }
              sprite.setSequence(arg2);
              sprite.updateAnimation();
              sprite.setVisible(true);
              sprite.moveSteps = 0;
            }
            break;
          // A negative sequence hides the actors2 entry and stops it instead of switching its
          // animation.
          case 57:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              AnimatedSprite sprite = actors2[arg1];
              if (arg2 >= 0) {
                sprite.setSequence(arg2);
              } else {
                sprite.setVisible(false);
                sprite.fixedVelX = 0;
                sprite.fixedVelY = 0;
              }
              sprite.moveSteps = 0;
            }
            break;
          case 58:
            {
              short arg1 = seq[seq[0]++];
              short arg2;
              if ((arg2 = seq[seq[0]++]) >= 0) {
                actors[arg1].setSequence(arg2);
              } else {
                actors[arg1].setVisible(false);
              }
            }
            break;
          case 59:
            {
              short arg1 = seq[seq[0]++];
              boolean flag = seq[seq[0]++] == 1;
              actors[arg1].setVisible(flag);
            }
            break;
          // Only a change away from the value 1 switches doorSprites[1] to sequence 2, and only
          // when at least two door sprites exist.
          case 60:
            {
              int oldLives = lives;
              lives = seq[seq[0]++];
              if (oldLives == 1
                  && oldLives != lives
                  && doorSprites != null
                  && doorSprites.length > 1) {
                doorSprites[1].setSequence(2);
              }
            }
            break;
          case 65:
            {
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              AnimatedSprite sprite;
              (sprite = actors[arg1]).setSequence(arg2);
              sprite.updateAnimation();
              sprite.moveTo(
                  seq[seq[0]++] * 22 + 22, seq[seq[0]++] * 22 + 22, (short) (seq[seq[0]++] & 0xFF));
              sprite.setVisible(true);
            }
            break;
          case 70:
            dead = seq[seq[0]++] == 1;
            linesPerPage = seq[seq[0]++];
            waiting = false;
            break;
          case 99:
            resetPlayer(seq[seq[0]++] == 1);
            break;
          case 100:
            {
              short arg1;
              restorePlayerPose((arg1 = seq[seq[0]++]) == 1);
            }
            break;
          // The read position is 9 only for the first command of a script. There steps is 1; any
          // later command uses 4.
          case 101:
            {
              int steps = seq[0] > 9 ? 4 : 1;
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              tryStomp(platforms, arg1, arg2, steps);
              Sound.play(10);
            }
            break;
          case 102:
            {
              int steps = seq[0] > 8 ? 4 : 3;
              short arg1 = seq[seq[0]++];
              short arg2 = seq[seq[0]++];
              // The platform stomp and the sound follow only when the icon stomp succeeds. A
              // negative platform index skips the platform stomp.
              if (tryStomp(iconSprites, arg1, -1, steps)) {
                if (arg2 >= 0) {
                  tryStomp(platforms, arg2, -1, 4);
                }
                Sound.play(10);
              }
            }
            break;
          // Places the player at the horizontal centre of a tile column (+11) and on the row's top
          // line, standing still.
          case 103:
            player.x = seq[seq[0]++] * 22 + 11;
            player.y = seq[seq[0]++] * 22;
            player.fixedX = player.x << 8;
            player.fixedY = player.y << 8;
            player.fixedVelX = 0;
            player.fixedVelY = 0;
            break;
          // Jump strength as a percentage of -4130. 100 gives -4130 and 50 gives -2065, which is
          // just not below the -2065 look-up threshold in updateTrackingTarget.
          case 104:
            {
              short arg1 = seq[seq[0]++];
              player.fixedVelY = (-1 * (arg1 * 4130)) / 100;
              break;
            }
        }
      }
    }
  }
}
