/*
 * Animates and draws sprites whose frames are lists of pieces, each piece pointing into one shared
 * table of image regions. Static tables hold the images, the region table and the reference
 * counts, and every sprite uses them. Each instance shares the frame and sequence arrays of a
 * template in sprites and keeps its own position, velocity and playback state. allocateImages must
 * run before loadFrameData, which marks imageUsed, and a template must be in sprites before
 * readSpriteData copies from it. updateAnimation advances the sequence by one tick and moves the
 * sprite, paint draws the current frame, and loadSprite, unloadSprite and releaseUnusedImages keep
 * loaded images matched to the templates in use.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
  /**
   * Indexed by image id; the slots after an id hold its variants, and the variant count is in the
   * low 7 bits of imageFlags at that id.
   */
  private static Image[] images;
  private static short[] imageFlags;
  /**
   * Set by loadFrameData for each image that some region refers to; releaseUnusedImages frees or
   * loads only these images.
   */
  private static boolean[] imageUsed;
  /**
   * Per image, the number of pieces in counted frames that draw from it, changed by one per piece.
   */
  private static int[] imageRefCounts;
  /**
   * Indices 0 to 2 of each sequence hold repeat count, type and end action, index 3 is set to
   * 32767, and steps start at index 6.
   */
  private short[][] sequences;
  private short[] currentSequence;
  /**
   * sequencePos is the next short to read in currentSequence, and 0 means nothing is playing;
   * frameTimer counts down the current step.
   */
  private int sequencePos, frameTimer, repeatCount;
  /**
   * direction is 0 for negative y velocity, 1 for positive x, 2 for positive y and 3 for negative
   * x, as chosen by computeDirection.
   */
  private int frameIndex, direction;
  /**
   * When 0 or more this replaces the direction worked out from velocity; -1 lets velocity decide.
   */
  protected int directionOverride;
  public int x, y, velocityX, velocityY, initialSpeedX, initialSpeedY, health, group, startIndex;
  public boolean visible;
  protected short startX, startY;
  public int timeout;
  public byte savedDirection, mode;
  public int moved;
  public byte reserved, defaultDirection;
  public int startDirection;
  public byte jumpSequence;
  public int restartSequence;
  protected boolean active;
  public int spriteIndex;
  public int delay;
  private byte[][] frames;
  public int imageOffset;
  private boolean dirty;
  public int sequenceId;
  private int instanceNumber;
  /**
   * Piece mask used when no per-frame mask applies; -1 draws every piece.
   */
  private long defaultFlags;
  /**
   * Per frame, a list of piece masks that flagIndex selects from; stays null until a frame with
   * masks is read.
   */
  private int[][] frameFlags;
  public int flagIndex;
  /**
   * When true, the first piece of a frame uses the mask's highest piece bit instead of bit 0.
   */
  private boolean reverseBits;
  /**
   * Five bytes per region: source x, source y, width, height and image id.
   */
  private static byte[] frameData;
  /**
   * Templates by index; instances copy settings from them and share their arrays.
   */
  public static AnimatedSprite[] sprites;
  /**
   * Per template, only 0 or 1 here, because loadSprite and activateChildren raise it only from 0.
   */
  private static int[] loadCounts;
  /**
   * 8.8 fixed-point position and velocity, where 256 is one pixel; x and y come from shifting
   * these right by 8.
   */
  public int fixedX, fixedY, fixedVelX, fixedVelY;
  public short moveSteps;
  public boolean stopped;
  /**
   * Platform box centred on x with its bottom row at y; a boxHeight of -1 means no box.
   */
  public int halfWidth, boxHeight;
  public boolean pendingRestart;

  public AnimatedSprite() {
    this.directionOverride = -1;
    this.initialSpeedX = 0;
    this.initialSpeedY = 0;
    this.health = 200;
    this.group = 5;
    this.startIndex = -1;
    this.visible = true;
    this.timeout = -1;
    this.savedDirection = 0;
    this.mode = 0;
    this.defaultDirection = 0;
    this.startDirection = 1;
    this.jumpSequence = 0;
    this.restartSequence = 0;
    this.active = false;
    this.delay = 0;
    this.dirty = false;
    this.sequenceId = -1;
    this.instanceNumber = 0;
    this.defaultFlags = -1L;
    this.flagIndex = -1;
    this.reverseBits = true;
    this.moveSteps = -1;
    this.stopped = false;
    this.pendingRestart = false;
  }

  /**
   * Replaces all four per-image tables and drops any images held before.
   */
  public static void allocateImages(int imageCount) {
    images = new Image[imageCount];
    imageUsed = new boolean[imageCount];
    imageRefCounts = new int[imageCount];
    imageFlags = new short[imageCount];
  }

  /**
   * Starts from the same defaults as the no-argument constructor, then copyState takes shared
   * arrays and settings from source.
   */
  public AnimatedSprite(AnimatedSprite source) {
    this.directionOverride = -1;
    this.initialSpeedX = 0;
    this.initialSpeedY = 0;
    this.health = 200;
    this.group = 5;
    this.startIndex = -1;
    this.visible = true;
    this.timeout = -1;
    this.savedDirection = 0;
    this.mode = 0;
    this.defaultDirection = 0;
    this.startDirection = 1;
    this.jumpSequence = 0;
    this.restartSequence = 0;
    this.active = false;
    this.delay = 0;
    this.dirty = false;
    this.sequenceId = -1;
    this.instanceNumber = 0;
    this.defaultFlags = -1L;
    this.flagIndex = -1;
    this.reverseBits = true;
    this.moveSteps = -1;
    this.stopped = false;
    this.pendingRestart = false;
    this.copyState(source);
  }

  // Each entry is 5 bytes: 4 bytes of source region followed by the image index.
  public static void loadFrameData(DataInputStream dis) throws IOException {
    // The stream gives the total region count, then runs of regions that share one image index;
    // the run lengths must add up to at most that count.
    int frameCount = dis.readShort();
    AnimatedSprite.frameData = new byte[frameCount * 5];
    int pos = 0;
    int entryCount = dis.readShort();

    while (entryCount > 0) {
      short repeats = dis.readShort();
      byte imageIdx = dis.readByte();
      int i = repeats;

      while (i > 0) {
        dis.readFully(AnimatedSprite.frameData, pos, 4);
        pos += 4;
        AnimatedSprite.frameData[pos++] = imageIdx;
        // The index is read unsigned, so a stored byte of -56 marks image 200.
        AnimatedSprite.imageUsed[imageIdx & 255] = true;
        --i;
      }

      --entryCount;
    }
  }

  /**
   * Reads an instance: a template index, then a count of tagged properties that override what was
   * copied from that template. imageOffset is cleared after the copy, so only tag 11 sets it, and
   * a tag above 15 reads no value.
   */
  public final void readSpriteData(DataInputStream dis) throws IOException {
    spriteIndex = dis.readByte();
    copyState(sprites[spriteIndex]);
    imageOffset = 0;
    short propertyCount = dis.readShort();

    while(--propertyCount >= 0) {
      switch(dis.readByte()) {
      case 0:
        startIndex = dis.readShort();
        // reset later uses startDirection as directionOverride.
        startDirection = startIndex;
        break;
      case 1:
        startX = dis.readShort();
        break;
      case 2:
        startY = dis.readShort();
        break;
      case 3:
        initialSpeedX = dis.readByte();
        break;
      case 4:
        initialSpeedY = dis.readByte();
        break;
      case 5:
        this.visible = dis.readBoolean();
        break;
      case 6:
        this.x = dis.readShort();
        break;
      case 7:
        this.y = dis.readShort();
        break;
      case 8:
        health = dis.readByte() & 255;
        break;
      case 9:
        // A byte of 30 gives a timeout of 300.
        timeout = (dis.readByte() & 255) * 10;
        break;
      case 10:
        group = dis.readByte() & 255;
        break;
      case 11:
        this.imageOffset = dis.readByte();
        break;
      case 12:
        delay = dis.readByte();
        break;
      case 13:
        restartSequence = dis.readByte();
        break;
      case 14:
        defaultDirection = dis.readByte();
        break;
      case 15:
        jumpSequence = dis.readByte();
      }
    }

  }

  /**
   * The two leading shorts are read and discarded. Header bit 0 means each frame carries a list of
   * int piece masks between its 5 header bytes and its pieces, and bit 2 sets reverseBits.
   */
  public final void readFrames(DataInputStream dis) throws IOException {
    dis.readShort();
    dis.readShort();
    long header = dis.readLong();
    int hasFlags;
    if((header & 1L) != 0L) {
      hasFlags = 1;
    } else {
      hasFlags = 0;
    }

    reverseBits = (header & 4L) != 0L;
    short frameCount = dis.readShort();
    frames = new byte[frameCount][];

    short pieceCount;
    for(int i = 0; i < frameCount; ++i) {
      pieceCount = dis.readShort();
      // 5 header bytes (type and bounds), then 4 bytes per piece
      byte[] frame = new byte[5 + (pieceCount << 2)];
      if(hasFlags != 0) {
        dis.readFully(frame, 0, 5);
        short flagCount = dis.readShort();
        if(flagCount > 0) {
          // The array is created by the first frame that has masks, so entries for frames without
          // masks stay null.
          if(frameFlags == null) {
            frameFlags = new int[frameCount][];
          }

          frameFlags[i] = new int[flagCount];

          for(int j = 0; j < flagCount; ++j) {
            frameFlags[i][j] = dis.readInt();
          }
        }

        if(frame.length - 5 > 0) {
          dis.readFully(frame, 5, frame.length - 5);
        }
      } else {
        dis.readFully(frame);
      }

      frames[i] = frame;
    }

    sequences = new short[dis.readShort()][];

    for(int seq = 0; seq < sequences.length; ++seq) {
      int stepCount = dis.readShort();
      int type = dis.readByte();
      // Type 4 steps are two shorts (duration, frame index) and other types take four (duration, x
      // step, y step, frame index); 3 steps of type 0 give 6 + 12 = 18 shorts.
      short[] sequence = new short[6 + (type == 4?2:4) * stepCount];
      sequence[1] = (short)type;
      sequence[0] = dis.readByte();
      sequence[2] = dis.readByte();

      for(int k = 6; k < sequence.length; ++k) {
        sequence[k] = dis.readShort();
      }

      sequence[3] = 32767;
      sequences[seq] = sequence;
    }

  }

  /**
   * Until this runs, paint draws nothing and updateAnimation neither advances nor moves the
   * sprite.
   */
  public final void activate() {
    active = true;
  }

  /**
   * Compares frame bounds placed at each sprite's position with inclusive edges, so boxes that
   * only touch count as colliding; mirrored facing swaps left and right.
   */
  public final boolean collidesWith(AnimatedSprite other) {
    return (this.x + this.getRight() >= other.x + other.getLeft() && this.x + this.getLeft() <= other.x + other.getRight() && this.y + this.getBottom() >= other.y + other.getTop() && this.y + this.getTop() <= other.y + other.getBottom());
  }

  /**
   * Draws each piece of the current frame at the offset plus the position. It returns false only
   * when the sprite is inactive or hidden, and it stores direction, which getLeft and getRight
   * read when there is no override.
   */
  public final boolean paint(int offsetX, int offsetY) {
    if (active && visible) {
      int baseX = offsetX + x;
      int baseY = offsetY + y;
      this.direction = this.computeDirection();
      int transform = 0;
      byte[] frame = frames[frameIndex];
      byte frameType = frame[0];
      // Transform values are MIDP Sprite constants. Type 4 frames turn to face the direction (6
      // for 0, 5 for 2, 3 for 3), type 3 frames flip vertically with 1 when facing 2, and type 2
      // frames mirror with 2 when facing 3.
      switch(direction) {
      case 0:
        if(frameType == 4) {
          transform = 6;
        }
        break;
      case 1:
        if(frameType == 4) {
          transform = 0;
        }
        break;
      case 2:
        if(frameType == 3) {
          transform = 1;
        } else if(frameType == 4) {
          transform = 5;
        }
        break;
      case 3:
        if(frameType == 2) {
          transform = 2;
        } else if(frameType == 4) {
          transform = 3;
        }
      }

      long pieceMask;
      // A per-frame mask is used only when flagIndex is set and this frame has masks; otherwise
      // defaultFlags applies.
      if(flagIndex >= 0 && frameFlags[frameIndex] != null) {
        pieceMask = frameFlags[frameIndex][flagIndex];
      } else {
        pieceMask = defaultFlags;
      }

      // bit of the current piece in pieceMask; a mask of -1 draws every piece
      long bit = reverseBits?1L << ((frame.length - 5 >> 2) - 1):1L;

      // With reverseBits and 3 pieces, bit starts at 4, so the first piece needs mask bit 2 and
      // the next two need bits 1 and 0.
      for(int pos = 5; pos < frame.length; ) {
        if(pieceMask != -1L && (pieceMask & bit) == 0L) {
          // A hidden piece still skips its four bytes and shifts bit, so later pieces keep their
          // own bits.
          pos += 4;
          if(reverseBits) {
            bit >>= 1;
          } else {
            bit <<= 1;
          }
        } else {
          if(reverseBits) {
            bit >>= 1;
          } else {
            bit <<= 1;
          }

          int pieceX = frame[pos++];
          int pieceY = frame[pos++];
          // The last two piece bytes form a signed big-endian region index, multiplied by 5 to
          // reach its frameData entry.
          short high = (short)((short)(frame[pos++] & 255) << 8);
          int entry = (short)(high | (short)(frame[pos++] & 255)) * 5;
          int srcX = frameData[entry++] & 255;
          int srcY = frameData[entry++] & 255;
          int width = frameData[entry++];
          int height = frameData[entry++];
          int imageId = frameData[entry++] & 255;
          short flags = imageFlags[imageId];
          // imageOffset picks a variant only below the count in imageFlags: with 3 variants,
          // offset 2 uses id + 2 and offset 3 falls back to id.
          int offset = imageOffset < (flags & 127)?imageOffset:0;
          Image image = images[imageId + offset];
          // For types 2, 4 and 8 the piece offset is mirrored about the origin: facing 3, a piece
          // at x 2 with width 6 is drawn at x -8, and facing 2 mirrors y the same way.
          if(frameType == 2 || frameType == 4 || frameType == 8) {
            switch(direction) {
            case 2:
              pieceY = -pieceY - height;
              break;
            case 3:
              pieceX = -pieceX - width;
            }
          }

          // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the top-left
          // corner of the drawn region.
          MainCanvas.graphics.drawRegion(image, srcX, srcY, width, height, transform, pieceX + baseX, pieceY + baseY, 20);
        }
      }

      dirty = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * An override is returned and also written to direction. Otherwise type 2 frames face only 1 or
   * 3, type 3 only 0 or 2, and type 4 follows the larger velocity axis with ties going to y. With
   * zero velocity the current direction is kept if it suits the type, so a type 2 frame with
   * direction 0 returns 3. Other types keep the current direction.
   */
  private int computeDirection() {
    if(directionOverride >= 0) {
      direction = directionOverride;
      return direction;
    } else {
      int current = direction;
      int frameType = frames[frameIndex][0];
      switch(frameType) {
      case 2:
        if(velocityX != 0) {
          return velocityX >= 0?1:3;
        }

        if(current != 1 && current != 3) {
          return 3;
        }

        return current;
      case 3:
        if(velocityY != 0) {
          return velocityY >= 0?2:0;
        }

        if(current != 2 && current != 0) {
          return 0;
        }

        return current;
      case 4:
        if(Math.abs(velocityY) >= Math.abs(velocityX)) {
          if(velocityY != 0) {
            return velocityY >= 0?2:0;
          } else {
            return current;
          }
        } else if(velocityX != 0) {
          return velocityX >= 0?1:3;
        } else {
          return current;
        }
      default:
        return current;
      }
    }
  }

  /**
   * frameTimer drops by one per call and the next step is read when it reaches -1, so a step of
   * duration d stays current for d calls, while a step of duration 0 is replaced by the next one
   * in the same call. Velocity is added to x and y after the steps are handled.
   */
  public final void updateAnimation() {
    if(active) {
      short[] sequence = this.currentSequence;
      // With no sequence playing, the sprite still moves by its last velocity.
      if(sequence != null && this.sequencePos > 0) {
        while(true) {
          --this.frameTimer;
          if(this.frameTimer != -1) {
            break;
          }

          if(this.sequencePos == sequence.length) {
            ++this.repeatCount;
            // sequence[0] is the number of plays, and 0 or less means endless; with 3, the
            // sequence loops after plays one and two and takes its end action after the third.
            if(this.repeatCount < sequence[0] || sequence[0] <= 0) {
              this.sequencePos = 6;
              // Types 2 and 3 leave frameTimer at -1 here, so the next decrement gives -2, no
              // further step is read and the last step's frame and velocity stay; other types set
              // 0 so the first step is read at once.
              if(sequence[1] != 2 && sequence[1] != 3) {
                this.frameTimer = 0;
              }
              continue;
            }

            int frame;
            // the end action decides what follows; unhandled actions stop the sequence
            handled: {
              switch(sequence[2] & 255) {
              case 1:
                this.sequencePos = 6;
                if(sequence[1] != 2 && sequence[1] != 3) {
                  this.frameTimer = 0;
                }

                // reset may start restartSequence itself, replacing the loop set up just above.
                this.reset();
                break handled;
              case 2:
                // After hiding the sprite, action 2 stops the sequence in the same way as an
                // unhandled action.
                this.visible = false;
                this.pendingRestart = false;
                break;
              case 4:
                this.setSequence(this.jumpSequence);
                // The nested call reads the new sequence's first step at once; it also adds
                // velocity, so the sprite moves twice on this tick.
                this.updateAnimation();
                this.resetPosition();
                break handled;
              case 8:
                // The sequence numbered one higher must exist in sequences.
                this.setSequence(this.sequenceId + 1);
                this.updateAnimation();
                frame = this.prepareFrame();
                // A frame whose bottom is below the origin gets no platform box, as in
                // resetPosition.
                if(this.frames[frame][4] > 0) {
                  this.boxHeight = -1;
                }
                break handled;
              case 16:
                this.setSequence(this.restartSequence);
                this.updateAnimation();
                frame = this.prepareFrame();
                if(this.frames[frame][4] > 0) {
                  this.boxHeight = -1;
                }

                // In mode 8 the fixed-point velocity restarts from the initial speed, and the x
                // sign is forced negative when facing 3 and positive when facing 1.
                if(this.mode == 8) {
                  // The formula scales speed by 25.6: a speed of 5 gives 110, then 28160, then
                  // 2816 and finally 128, half a pixel per tick.
                  this.fixedVelX = ((this.initialSpeedX * 22 << 8) / 10) / 22;
                  this.fixedVelY = ((this.initialSpeedY * 22 << 8) / 10) / 22;
                  if(this.directionOverride == 3 && this.fixedVelX > 0) {
                    this.fixedVelX = -this.fixedVelX;
                  } else if(this.directionOverride == 1 && this.fixedVelX < 0) {
                    this.fixedVelX = -this.fixedVelX;
                  }
                }
                break handled;
              case 32:
                // An override of 1 becomes 3, and any other value, including -1, becomes 1.
                this.directionOverride = this.directionOverride == 1?3:1;
                this.setSequence(++this.sequenceId);
                this.updateAnimation();
                frame = this.prepareFrame();
                if(this.frames[frame][4] > 0) {
                  this.boxHeight = -1;
                }

                if(this.mode == 8) {
                  this.fixedVelX = ((this.initialSpeedX * 22 << 8) / 10) / 22;
                  this.fixedVelY = ((this.initialSpeedY * 22 << 8) / 10) / 22;
                  if(this.directionOverride == 3 && this.fixedVelX > 0) {
                    this.fixedVelX = -this.fixedVelX;
                  } else if(this.directionOverride == 1 && this.fixedVelX < 0) {
                    this.fixedVelX = -this.fixedVelX;
                  }
                }
                break handled;
              }

              this.sequencePos = 0;
              this.currentSequence = null;
              this.sequenceId = -1;
            }
            break;
          }

          // Reads one step: the duration, then the x and y steps unless the type is 4, then a
          // frame index when the type is 4 or has bit 16.
          this.frameTimer = sequence[this.sequencePos++];
          int stepX = 0;
          short stepY = 0;
          if(sequence[1] != 4) {
            stepX = sequence[this.sequencePos++];
            stepY = sequence[this.sequencePos++];
          }

          if((sequence[1] & 16) > 0 || sequence[1] == 4) {
            this.frameIndex = sequence[this.sequencePos++];
          }

          // Steps for type 2 frames are written for facing 1, so the x step is negated when the
          // sprite faces 3.
          if(this.frames[this.frameIndex][0] == 2 && this.computeDirection() == 3) {
            stepX = -stepX;
          }

          // The low 4 bits of the type decide: 0 sets velocity to the step, 1 adds the step to it,
          // and any other value leaves velocity as it is.
          switch(sequence[1] & 15) {
          case 0:
            this.velocityX = stepX;
            this.velocityY = stepY;
            break;
          case 1:
            this.velocityX += stepX;
            this.velocityY += stepY;
          }
        }
      }

      x += velocityX;
      y += velocityY;
    }
  }

  /**
   * The next updateAnimation reads the first step at once, because frameTimer 0 becomes -1 at the
   * first decrement; id must index sequences.
   */
  public final void setSequence(int id) {
    this.currentSequence = this.sequences[id];
    this.sequencePos = 6;
    this.repeatCount = 0;
    this.frameTimer = 0;
    this.sequenceId = id;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Bounds come from frame header bytes 1 to 4 (left, top, right, bottom), relative to the
   * position. Facing 3 mirrors them: with left -4 and right 10, getLeft gives -10 and getRight 4.
   * An out-of-range frame index prints a message and gives 0.
   */
  public final int getLeft() {
    if(frameIndex >= frames.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + frameIndex);
      return 0;
    } else {
      if((directionOverride != -1?directionOverride:direction) == 3) {
        return -frames[frameIndex][3];
      } else {
        return frames[frameIndex][1];
      }
    }
  }

  public final int getTop() {
    if(frameIndex >= this.frames.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + frameIndex);
      return 0;
    } else {
      return this.frames[frameIndex][2];
    }
  }

  public final int getRight() {
    if(frameIndex >= this.frames.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + frameIndex);
      return 0;
    } else {
      if((directionOverride != -1?directionOverride:direction) == 3) {
        return -frames[frameIndex][1];
      } else {
        return frames[frameIndex][3];
      }
    }
  }

  public final int getBottom() {
    if(frameIndex >= this.frames.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + frameIndex);
      return 0;
    } else {
      // One is subtracted from the header bottom, which collidesWith then treats as the last row
      // included.
      return this.frames[frameIndex][4] - 1;
    }
  }

  /**
   * Creates empty template slots and load counters; templates must be placed in sprites before
   * other methods use them.
   */
  public static void allocateSprites(int count) {
    sprites = new AnimatedSprite[count];
    loadCounts = new int[count];
  }

  /**
   * frames, sequences and frameFlags are shared with source by reference, while the scalar
   * settings are copied. Each copy raises the template's instanceNumber and takes the new value.
   * Throws IllegalArgumentException when source's spriteIndex lies outside sprites.
   */
  private void copyState(AnimatedSprite source) {
    this.spriteIndex = source.spriteIndex;
    if(spriteIndex >= 0 && spriteIndex < sprites.length) {
      this.frameFlags = source.frameFlags;
      this.flagIndex = source.flagIndex;
      this.reverseBits = source.reverseBits;
      this.imageOffset = source.imageOffset;
      this.frames = source.frames;
      this.visible = source.visible;
      this.savedDirection = source.savedDirection;
      this.x = source.x;
      this.y = source.y;
      this.startX = source.startX;
      this.startY = source.startY;
      this.initialSpeedX = source.initialSpeedX;
      this.initialSpeedY = source.initialSpeedY;
      this.health = source.health;
      this.group = source.group;
      this.timeout = source.timeout;
      this.startIndex = source.startIndex;
      this.mode = source.mode;
      this.delay = source.delay;
      this.instanceNumber = ++sprites[this.spriteIndex].instanceNumber;
      this.restartSequence = source.restartSequence;
      this.jumpSequence = source.jumpSequence;
      this.sequences = source.sequences;
    } else {
      throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
    }
  }

  /**
   * Only the first call counts every piece of every template frame toward image references; images
   * themselves are read only by releaseUnusedImages.
   */
  public static void loadSprite(int spriteIdx) {
    if(loadCounts[spriteIdx] == 0) {
      ++loadCounts[spriteIdx];
      sprites[spriteIdx].adjustFrameRefs(1);
    }

  }

  // Marks only the frames used by the sprite's first sequence as needed.
  public static void activateChildren(int spriteId, int dummy) {
    // Shares loadCounts with loadSprite, so whichever runs first for a template decides whether
    // all frames or only these are counted.
    if(loadCounts[spriteId] == 0) {
      ++loadCounts[spriteId];
      AnimatedSprite instance = sprites[spriteId];
      short[] sequence = instance.sequences[0];
      // Only sequences of type 4 or with bit 16 name frames; otherwise nothing is counted, though
      // the template is still marked loaded.
      if((sequence[1] & 16) > 0 || sequence[1] == 4) {
        int frameCount;
        int length;
        if((sequence[1] & 16) > 0 || sequence[1] == 4) {
          length = sequence.length;
          if(sequence[1] == 4) {
            // A type 4 sequence of length 10 gives 1 + 3 / 2 = 2 steps; another type with length
            // 14 gives 1 + 5 / 4 = 2.
            frameCount = 1 + (length - 6 - 1) / 2;
          } else {
            frameCount = 1 + (length - 6 - 3) / 4;
          }
        } else {
          frameCount = 0;
        }

        if(sequence[1] != 4) {
          for(int i = 0; i < frameCount; ++i) {
            // The frame index is the fourth short of a four-short step and the second of a
            // two-short step, and a frame named by several steps is counted once per step.
            instance.adjustImageRefs(sequence[3 + (i << 2) + 6], 1);
          }
        } else {
          for(int i = 0; i < frameCount; ++i) {
            instance.adjustImageRefs(sequence[1 + (i << 1) + 6], 1);
          }
        }
      }
    }

  }

  /**
   * Subtracts one reference per piece of every template frame, and does so only while the load
   * count is above 0.
   */
  public static void unloadSprite(int spriteIdx) {
    if(loadCounts[spriteIdx] > 0) {
      --loadCounts[spriteIdx];
      sprites[spriteIdx].adjustFrameRefs(-1);
    }

  }

  private void adjustFrameRefs(int delta) {
    for(int i = 0; i < this.frames.length; ++i) {
      this.adjustImageRefs(i, delta);
    }

  }

  /**
   * Skips each piece's two position bytes and changes the count of the image behind its region by
   * delta, so a frame with 3 pieces on one image moves that count by 3.
   */
  private void adjustImageRefs(int frameIdx, int delta) {
    byte[] frame = this.frames[frameIdx];

    for(int pos = 5; pos < frame.length; ) {
      pos += 2;
      short regionIndex = (short)((short)(frame[pos++] & 255) << 8);
      regionIndex |= frame[pos++] & 255;
      int imageId = frameData[regionIndex * 5 + 4] & 255;
      imageRefCounts[imageId] += delta;
    }

  }

  /**
   * First frees each loaded image that a region uses but no counted piece references, together
   * with its variant slots. Then it loads, from resource /s plus the id, each used image that is
   * referenced but not in memory. All frees come before any load, and an IOException leaves the
   * slot null.
   */
  public static void releaseUnusedImages() {
    int count = imageRefCounts.length;

    int i;
    for(i = 0; i < count; ++i) {
      if(imageUsed[i] && imageRefCounts[i] == 0 && images[i] != null) {
        int start = i;
        images[start] = null;
        // low 7 bits hold the number of image variants stored from this slot
        int variants = imageFlags[start] & 127;
        imageFlags[start] = 0;
        for(int j = 0; j < variants; ++j) {
          images[start + j] = null;
        }
      }
    }

    Class owner = GMIDlet.instance.getClass();

    for(i = 0; i < count; ++i) {
      if(imageUsed[i] && imageRefCounts[i] > 0 && images[i] == null) {
        try {
          DataInputStream stream = new DataInputStream(owner.getResourceAsStream("/s" + i));
          GMIDlet.loadImageFrames(stream, images, imageFlags, i, -1, true);
          stream.close();
        } catch (IOException e) {
        }
      }
    }

  }

  /**
   * Takes the box from the current frame, syncs the fixed-point position to the pixel position and
   * clears the fixed-point velocity. Left -8, right 8, top -20 and bottom 0 give halfWidth 8 and
   * boxHeight 20, while a bottom of 1 or more gives -1.
   */
  public final void resetPosition() {
    int frame = frameIndex;
    this.halfWidth = this.frames[frame][3] - this.frames[frame][1] >> 1;
    this.boxHeight = this.frames[frame][4] - this.frames[frame][2];
    if(this.frames[frame][4] > 0) {
      this.boxHeight = -1;
    }

    this.fixedX = this.x << 8;
    this.fixedY = this.y << 8;
    this.fixedVelX = 0;
    this.fixedVelY = 0;
  }

  /**
   * Sets the box like resetPosition but keeps it when the bottom is positive and leaves the
   * fixed-point state alone; returns the frame index used.
   */
  public final int prepareFrame() {
    int frame = frameIndex;
    this.halfWidth = this.frames[frame][3] - this.frames[frame][1] >> 1;
    this.boxHeight = this.frames[frame][4] - this.frames[frame][2];
    return frame;
  }

  /**
   * The shift by 8 rounds toward negative infinity, so a fixedX of -1 gives x -1. The result is
   * the OR of both velocities, nonzero exactly when either one is nonzero.
   */
  public final int moveByVelocity() {
    this.fixedX += this.fixedVelX;
    this.fixedY += this.fixedVelY;
    this.x = this.fixedX >> 8;
    this.y = this.fixedY >> 8;
    this.moved = this.fixedVelX | this.fixedVelY;
    return this.moved;
  }

  /**
   * Each box spans x - halfWidth to x + halfWidth - 1 and y - boxHeight + 1 to y; the boxes must
   * overlap on both axes, and other needs a positive boxHeight.
   */
  public final boolean isStandingOn(AnimatedSprite other) {
    return other.boxHeight > 0 && this.x + this.halfWidth - 1 >= other.x - other.halfWidth && this.x - this.halfWidth <= other.x + other.halfWidth - 1 && this.y - this.boxHeight + 1 <= other.y && this.y >= other.y - other.boxHeight + 1;
  }

  public final boolean containsPoint(int px, int py) {
    // All edges are inclusive, so this box is one pixel wider and taller than the one isStandingOn
    // tests.
    return this.x + this.halfWidth >= px && this.x - this.halfWidth <= px && this.y >= py && this.y - this.boxHeight <= py;
  }

  public final void snapOnto(AnimatedSprite other, int flags) {
    // Other lands on top when its y is at or above this y now but was above it before this tick's
    // vertical step, found by undoing fixedVelY; it then takes this sprite's vertical velocity and
    // rides along with it.
    if(other.y <= this.y && other.y - (other.fixedVelY >> 8) < this.y) {
      other.y = this.y - this.boxHeight;
      other.fixedY = other.y << 8;
      other.fixedVelY = this.fixedVelY;
      // Flag bit 1 lifts other 8 more pixels, gives it a vertical velocity of -4130, resets
      // moveSteps to -1 and sets delay to 2.
      if((flags & 1) != 0) {
        other.y -= 8;
        other.fixedY = other.y << 8;
        other.fixedVelY = -4130;
        other.moveSteps = -1;
        other.delay = 2;
      }
    }

  }

  /**
   * Returns 4 when other is falling and its bottom lies within its velocity plus 413 of this top,
   * else 3: with the top at 25600, other at 25700 and velocity 512, the overlap 100 is below 925,
   * so the result is 4.
   */
  public final int collisionSide(AnimatedSprite other) {
    int verticalOverlap = other.fixedY - (this.fixedY - (this.boxHeight << 8));
    return other.fixedVelY > 0 && verticalOverlap < other.fixedVelY + 413?4:3;
  }

  /**
   * Restores the start position and speed, replays restartSequence when it is 0 or more, and makes
   * startDirection the override, where any value below 0 clears it.
   */
  public final void reset() {
    this.x = this.startX;
    this.y = this.startY;
    this.velocityX = 0;
    this.velocityY = 0;
    this.savedDirection = this.defaultDirection;
    this.pendingRestart = false;
    this.fixedX = this.x << 8;
    this.fixedY = this.y << 8;
    this.fixedVelX = ((this.initialSpeedX * 22 << 8) / 10) / 22;
    this.fixedVelY = ((this.initialSpeedY * 22 << 8) / 10) / 22;
    if(this.restartSequence >= 0) {
      this.setSequence(this.restartSequence);
      this.updateAnimation();
    }

    if(this.startDirection > -1) {
      this.directionOverride = this.startDirection;
    } else {
      this.directionOverride = -1;
    }

    this.visible = true;
    // Mode 2 starts hidden and stores delay as -(delay + 1), so 3 becomes -4 and 0 becomes -1; a
    // delay that is already negative is kept, so repeated resets do not encode it twice.
    if(this.mode == 2) {
      this.visible = false;
      if(this.delay >= 0) {
        this.delay = -(this.delay + 1);
      }
    }

  }

  /**
   * A step count of 0 or less jumps straight to the target. Otherwise each moveByVelocity call
   * covers one share: x 10 to 30 in 4 steps gives (20 << 8) / 4 = 1280, five pixels. Division
   * truncates, so 10 pixels in 3 steps gives 853 each, 2559 in total, and the sprite ends 9 pixels
   * on.
   */
  public final void moveTo(int targetX, int targetY, short steps) {
    this.moveSteps = steps;
    if(this.moveSteps <= 0) {
      this.x = targetX;
      this.y = targetY;
      this.fixedX = this.x << 8;
      this.fixedY = this.y << 8;
      this.fixedVelX = 0;
      this.fixedVelY = 0;
    } else {
      this.fixedX = this.x << 8;
      this.fixedY = this.y << 8;
      this.fixedVelX = (targetX - this.x << 8) / this.moveSteps;
      this.fixedVelY = (targetY - this.y << 8) / this.moveSteps;
    }
  }
}
