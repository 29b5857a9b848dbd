/*
 * Loads one level of a tile-based game from packed binary resources and sets up the shared world
 * state that the rest of the game reads. loadLevel opens the level resource and reads a header
 * whose phase byte selects which parameter block follows. It then calls loadLayout to build the
 * tile map, the tileset and an optional backdrop image, and to derive the camera and backdrop
 * scroll limits. Next it reads a fixed sequence of sprite arrays and builds the combined sprite
 * list, the frame tables, the player, the background sprite and any effect sprites, then places
 * the player at the spawn point. Most state lives in static fields, so it persists from one level
 * to the next unless loadLevel resets it.
 */
import java.io.DataInputStream;

public final class GameWorld {
    private static boolean          collisionOff       = false;
    private static int[]            levelSequence      = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Declared as MainCanvas2 but cast to MainCanvas for the mode, form and repaint calls in
     * loadLevel.
     */
    private        MainCanvas2      canvas;
    private        boolean          dead;
    private static int              frameCount;
    static         int              screenWidth;
    private static int              screenHeight;
    private static int              viewHalfWidth;
    private static int              scrollX;
    private static int              scrollY;
    private static int              viewOffsetX;
    private static int              viewOffsetY;
    private static int              targetX;
    private static int              targetY;
    private static int              delayCounter;
    private        boolean          active;
    public  static int              counter;
    private static int              cooldown;
    public  static int              levelIndex;
    public  static int              baseY2;
    public  static int              lives;
    public  static int              bonus;
    private static int              spawnTimer;
    public  static int              maxCount;
    private static int              linesPerPage;
    /**
     * One short array per frame list; the first five slots of each stay zero and the values read
     * from the stream start at index 5.
     */
    private static short[][]        animFrames;
    public  static int              selectedIndex;
    private static int              storyParam;
    private static int              stageParam;
    private static int              stageExtraParam;
    private        boolean          paused;
    private        boolean          finished;
    /**
     * Layout type byte from the level header. 0 loads no tile map, while 1 and 8, then 2, 5, 6 and
     * 7, then 3 each read a different parameter block. Any nonzero value also sets up the player
     * and background sprites.
     */
    public  static byte             phase;
    public  static short            lastSpawnX;
    /**
     * Static and built only while null, so the sprite chosen on the first qualifying load is kept
     * on later loads, which only move it to the new spawn point.
     */
    private static AnimatedSprite   player;
    public  static short            hitPoints;
    private static AnimatedSprite   backgroundSprite;
    private static int              imageVariant;
    private        AnimatedSprite[] actors;
    public  static byte             menuCursor;
    private        AnimatedSprite[] effectSprites;
    private static byte             moveDirection;
    private static byte             actionCode;
    private static short            fireOffset;
    private        boolean          animating;
    /**
     * Filled by an option record: phases 1 and 8 store each byte times 22, while phases 2, 5, 6
     * and 7 store the raw bytes. It is set to null at the start of every load, so it stays null
     * when the level has no such option.
     */
    private static int[]            bounds;
    /**
     * Entry 0 is stored as ((b * 22) << 8) / 100 and the rest as raw bytes; it is null when the
     * level has no such option.
     */
    private static int[]            attackTable;
    private        AnimatedSprite[] enemies;
    private        TileMap          camera;
    private        int              backgroundId       = -1;
    private        int              backgroundOffset;
    private        int              baseX;
    private        int              baseY;
    private        int              currentX;
    private        int              endX;
    private        int              cameraMinX;
    private        int              maxX;
    private        int              cameraMaxY;
    private        int              cameraX;
    private        int              cameraY;
    private        int              cameraX2;
    private        int              cameraY2;
    /**
     * First read as a backdrop resource number, then replaced by 7, the image slot the backdrop is
     * loaded into, or by -1 when there is none or loading failed. loadLayout branches on its sign.
     */
    private        int              bgIndex;
    private        int              bgOffsetA;
    private        int              bgStep;
    private        int              initialSpeed;
    private        int              scale;
    private        int              laneIndex;
    private        int              groundColor;
    private        int              scrollStartX;
    private        int              bossPhase;
    private        int              bossTimer;
    private        int              flashTimer;
    /**
     * Ratio of horizontal backdrop travel to camera travel in 8.8 fixed point, so 256 means the
     * backdrop moves one to one with the camera.
     */
    private        int              scrollStepX;
    /**
     * Same 8.8 ratio as scrollStepX, but for vertical travel.
     */
    private        int              parallaxScale;
    private        AnimatedSprite[] platforms;
    private        AnimatedSprite[] iconSprites;
    private        AnimatedSprite[] hazards;
    private static int              focusIndex;
    /**
     * Built from the templates after all sprite arrays are read. Phase 8 makes one copy per
     * template; other phases make one hidden placeholder per actor, followed by one sprite per
     * packed code, in that order.
     */
    private        AnimatedSprite[] allSprites;
    /**
     * Each int packs a template index in bits 26-27, x in bits 13-25 and y in bits 0-12. The array
     * is emptied when the level has no templates.
     */
    private        int[]            spriteCodes;
    private        AnimatedSprite[] doorSprites;
    private        AnimatedSprite[] actors2;
    private        AnimatedSprite[] coins;
    private        AnimatedSprite[] actors3;
    private static byte             levelFlag;
    /**
     * Two entries per section: the even one holds a leading value followed by the frame shorts,
     * and the odd one holds five shorts per record. It is filled only in phase 0.
     */
    private static short[][]        animTable;
    private static byte             layerFlag;
    private static long             lastTime;

    /**
     * Replaces the current level by reading resource "/l" plus the level number. The stream must
     * hold, in this order, the header, the phase block, the sprite arrays, the packed codes, two
     * more arrays and the frame lists, because every read depends on the ones before it. Any
     * exception is printed and the rest of the load is skipped, but the canvas mode restore at the
     * end still runs.
     */
    public final void loadLevel(int level) {
        // Remembered so that the mode can be put back after loading for every phase except 0;
        // phase 0 levels leave the canvas in mode 2.
        int savedMode = ((MainCanvas) canvas).mode;
        if (((MainCanvas) canvas).mode != 2) {
            if (((MainCanvas) canvas).form.type != 5) {
                // Show the loading form while the level is read
                ((MainCanvas) canvas).setForm(canvas.createForm(5, null));
            }
            ((MainCanvas) canvas).mode = 2;
        }

        ((MainCanvas) canvas).flushRepaint();
        unload();

        MainCanvas.level = level;
        try {
            System.currentTimeMillis();

            SoundPlayer.stop();

            // Dropping the previous level's arrays before System.gc lets them be collected before
            // the new ones are allocated. effectSprites and bounds stay null unless this level
            // sets them.
            actors        = null;
            enemies       = null;
            hazards       = null;
            allSprites    = null;
            platforms     = null;
            iconSprites   = null;
            doorSprites   = null;
            spriteCodes   = null;
            animTable     = null;
            effectSprites = null;
            coins         = null;
            actors3       = null;
            actors2       = null;
            attackTable   = null;
            bounds        = null;

            MainCanvas2.resetMenu();
            System.gc();

            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l" + MainCanvas.level));
            stream.readInt();
            // Spawn tile coordinates become pixels: x at the tile's centre and y at its bottom
            // edge. With a tile size of 16, tile (3, 5) gives x = 48 + 8 = 56 and y = 80 + 16 =
            // 96.
            int spawnX = stream.readShort() * TileMap.tileSize + (TileMap.tileSize >> 1);
            int spawnY = stream.readShort() * TileMap.tileSize + TileMap.tileSize;
            stream.readShort();
            phase = stream.readByte();

            // Defaults for every per-level setting, applied before the phase block so that values
            // from the previous level do not carry into this one. followerSpriteId starts from
            // menuCursor unless an option overrides it.
            byte layoutId        = -1;
            bgIndex              = -1;
            int  hasLayout       = 0;
            levelFlag            = 0;
            stageParam           = -1;
            storyParam           = -1;
            focusIndex           = -1;
            stageExtraParam      = -1;
            selectedIndex        = -1;
            linesPerPage         = 4;
            layerFlag            = 0;
            animating            = false;
            byte followerSpriteId = menuCursor;
            byte leaderSpriteId  = -1;
            collisionOff         = false;

            ((MainCanvas) canvas).flushRepaint();
            // Each phase reads its own fixed block from the stream; a phase value with no case
            // reads nothing more here.
            switch (phase) {
                case 0:
                    // Phase 0 sets no layout, so loadLayout is not called for it, and its scrollY
                    // of 20 below makes screenHeight 20 pixels shorter than the canvas.
                    hasLayout           = 0;
                    layoutId            = stream.readByte();
                    MainCanvas.stepSize = stream.readByte();
                    stream.readInt();
                    byte sectionCount   = stream.readByte();
                    layerFlag           = stream.readByte();
                    stream.readShort();
                    // Two entries per section: a frame list and a table of 5-value records
                    animTable = new short[sectionCount << 1][];

                    // section steps by 2 so each pass fills one even and one odd entry; with 3
                    // sections, entries 0 to 5 are filled.
                    for (int section = 0; section < sectionCount << 1; section += 2) {
                        byte firstValue = stream.readByte();
                        short frameCountInSection = stream.readShort();
                        animTable[section] = new short[frameCountInSection + 1];
                        // Slot 0 holds the leading byte, so a section with 4 frames uses an array
                        // of 5.
                        animTable[section][0] = (short) firstValue;

                        for (int k = 1; k < frameCountInSection + 1; k++) {
                            animTable[section][k] = stream.readShort();
                        }

                        byte recordCount = stream.readByte();
                        stream.readShort();
                        animTable[section + 1] = new short[recordCount * 5];

                        for (int k = 0; k < recordCount; k++) {
                            // Bytes are cast through byte to keep their sign, so a stored 0xFF
                            // becomes -1 rather than 255. The trailing short of each record is
                            // read and discarded.
                            animTable[section + 1][k * 5]     = (short) (byte) stream.readByte();
                            animTable[section + 1][k * 5 + 1] = stream.readShort();
                            animTable[section + 1][k * 5 + 2] = stream.readShort();
                            animTable[section + 1][k * 5 + 3] = (short) (byte) stream.readByte();
                            animTable[section + 1][k * 5 + 4] = (short) (byte) stream.readByte();
                            stream.readShort();
                        }
                    }

                    scrollX = 0;
                    scrollY = 20;
                    break;

                case 1:
                case 8: {
                    hasLayout           = 1;
                    layoutId            = stream.readByte();
                    bgIndex             = stream.readByte();
                    scale               = stream.readByte();
                    initialSpeed        = stream.readByte();
                    laneIndex           = stream.readInt();
                    groundColor         = stream.readInt();
                    imageVariant        = stream.readByte();
                    levelFlag           = stream.readByte();
                    MainCanvas.stepSize = stream.readByte();

                    // Options are tag-prefixed, and each tag byte decides how much data follows.
                    // An unknown tag consumes only its tag byte, so every tag in the file must be
                    // one handled here for the later reads to stay aligned.
                    short optionCount = stream.readShort();

                    for (int option = 0; option < optionCount; option++) {
                        switch (stream.readByte()) {
                            case 0:
                                storyParam = stream.readByte();
                                break;
                            case 1: {
                                short boundCount = stream.readShort();
                                bounds = new int[boundCount];

                                for (int k = 0; k < boundCount; k++) {
                                    // Each byte is scaled by 22, so a stored 3 becomes 66.
                                    bounds[k] = stream.readByte() * 22;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    scrollX       = 0;
                    scrollY       = 0;
                    moveDirection = 11;
                    break;
                }

                case 2:
                case 5:
                case 6:
                case 7: {
                    hasLayout           = 1;
                    layoutId            = stream.readByte();
                    bgIndex             = stream.readByte();
                    scale               = stream.readByte();
                    initialSpeed        = stream.readByte();
                    laneIndex           = stream.readInt();
                    groundColor         = stream.readInt();
                    imageVariant        = stream.readByte();
                    actionCode          = stream.readByte();
                    fireOffset          = stream.readShort();
                    MainCanvas.stepSize = stream.readByte();
                    // The short is scaled by 1024/70 using integer division, so a stored 140 gives
                    // 140 * 1024 / 70 = 2048.
                    maxCount            = (stream.readShort() << 10) / 70;

                    short optionCount = stream.readShort();

                    for (int option = 0; option < optionCount; option++) {
                        switch (stream.readByte()) {
                            case 0:
                                stageParam = stream.readByte();
                                break;
                            case 1:
                                // Sprite ids read here are used for the effect sprites built after
                                // the stream has been read.
                                leaderSpriteId = stream.readByte();
                                break;
                            case 2:
                                followerSpriteId = stream.readByte();
                                break;
                            case 3: {
                                short boundCount = stream.readShort();
                                bounds = new int[boundCount];

                                for (int k = 0; k < boundCount; k++) {
                                    bounds[k] = stream.readByte();
                                }
                                break;
                            }
                            case 4: {
                                attackTable = new int[stream.readShort()];
                                // * binds tighter than <<, so this computes ((b * 22) << 8) / 100.
                                // For example, b = 5 gives 110 << 8 = 28160, which divided by 100
                                // is 281.
                                attackTable[0] = (stream.readByte() * 22 << 8) / 100;

                                for (int k = 1; k < attackTable.length; k++) {
                                    attackTable[k] = stream.readByte();
                                }
                                break;
                            }
                            case 5:
                                layerFlag = stream.readByte();
                                break;
                            case 6:
                                stageExtraParam = stream.readByte();
                                break;
                            case 7:
                                // The value is read only to keep the stream aligned.
                                stream.readByte();
                                break;
                            default:
                                break;
                        }
                    }

                    moveDirection = 99;
                    scrollX       = 0;
                    scrollY       = 0;
                    break;
                }

                case 3:
                    hasLayout           = 1;
                    layoutId            = stream.readByte();
                    bgIndex             = stream.readByte();
                    scale               = stream.readByte();
                    // Phase 3's block has no speed, image variant or flag, so fixed values are set
                    // instead; imageVariant -1 later gives the background sprite an image offset
                    // of 0.
                    initialSpeed        = 0;
                    laneIndex           = stream.readInt();
                    groundColor         = stream.readInt();
                    imageVariant        = -1;
                    levelFlag           = -1;
                    MainCanvas.stepSize = stream.readByte();
                    stream.readShort();
                    scrollX       = 0;
                    scrollY       = 0;
                    moveDirection = 11;
                    break;

                default:
                    break;
            }

            // Keeps stepSize in the range 0 to 7; any value outside it, such as 9 or -2, falls
            // back to 1.
            if (MainCanvas.stepSize < 0 || MainCanvas.stepSize > 7) {
                MainCanvas.stepSize = 1;
            }

            ((MainCanvas) canvas).flushRepaint();
            // screenWidth, viewHalfWidth and screenHeight must be set before loadLayout, which
            // sizes the tile map and camera limits from them. With a 240x320 canvas and scrollY
            // 20, viewHalfWidth is 120 and screenHeight is 300.
            viewHalfWidth = (screenWidth = MainCanvas.width) >> 1;
            screenHeight = MainCanvas.height - scrollY;

            // Load the tile map and background layers
            if (hasLayout != 0) {
                loadLayout(layoutId, 0);
            }

            ((MainCanvas) canvas).flushRepaint();
            // Each array's length is a short read just before its entries, and the byte argument
            // is passed through to loadSprites for that group.
            actors = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, actors, (byte) 8);

            ((MainCanvas) canvas).flushRepaint();
            enemies = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, enemies, (byte) 2);

            ((MainCanvas) canvas).flushRepaint();
            hazards = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, hazards, (byte) 16);

            // templates is local: its entries are used only as sources for the sprites copied into
            // allSprites below.
            AnimatedSprite[] templates = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, templates, (byte) 64);

            ((MainCanvas) canvas).flushRepaint();
            platforms = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, platforms, (byte) 32);

            iconSprites = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, iconSprites, (byte) 32);

            ((MainCanvas) canvas).flushRepaint();
            doorSprites = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, doorSprites, (byte) 65);

            ((MainCanvas) canvas).flushRepaint();
            actors2 = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, actors2, (byte) 65);

            ((MainCanvas) canvas).flushRepaint();
            spriteCodes = new int[stream.readShort()];

            for (int k = 0; k < spriteCodes.length; k++) {
                spriteCodes[k] = stream.readInt();
            }

            // With no templates, the packed codes just read are discarded, since no sprite can be
            // built from them.
            if (templates.length == 0) {
                allSprites  = new AnimatedSprite[0];
                spriteCodes = new int[0];
            } else {
                int spriteIndex = 0;
                if (phase == 8) {
                    // One sprite per template
                    allSprites = new AnimatedSprite[templates.length];
                    for (int templateIndex = 0; templateIndex < templates.length; templateIndex++) {
                        // spriteIndex and templateIndex advance together in this loop, so both
                        // indexes refer to the same new sprite.
                        allSprites[spriteIndex] = new AnimatedSprite(templates[templateIndex]);
                        allSprites[spriteIndex].active = true;
                        allSprites[spriteIndex].resetPosition();
                        allSprites[spriteIndex].setSequence(allSprites[templateIndex].restartSequence);
                        allSprites[spriteIndex].updateAnimation();
                        spriteIndex++;
                    }
                } else {
                    // Sized for the actors plus the packed codes. The actor placeholders fill the
                    // front, so index k of actors matches index k of allSprites.
                    int actorCount = actors != null ? actors.length : 0;
                    allSprites = new AnimatedSprite[actorCount + (spriteCodes != null ? spriteCodes.length : 0)];

                    if (actors != null && actors.length > 0) {
                        focusIndex = 0;

                        for (int k = 0; k < actors.length; k++) {
                            // Placeholders copy templates[1], so a level with actors needs at
                            // least two templates; each placeholder starts hidden on sequence 3.
                            allSprites[spriteIndex] = new AnimatedSprite(templates[1]);
                            allSprites[spriteIndex].active = true;
                            allSprites[spriteIndex].resetPosition();
                            allSprites[spriteIndex].setSequence(3);
                            allSprites[spriteIndex].updateAnimation();
                            allSprites[spriteIndex].setVisible(false);
                            spriteIndex++;
                        }
                    }

                    if (spriteCodes != null && spriteCodes.length > 0) {
                        for (int k = 0; k < spriteCodes.length; k++) {
                            // Code packs the template index (bits 26-27), x (bits 13-25) and y (bits 0-12)
                            int templateIndex = spriteCodes[k] >> 26 & 3;
                            int x = spriteCodes[k] >> 13 & 0x1fff;
                            int y = spriteCodes[k] & 0x1fff;
                            allSprites[spriteIndex] = new AnimatedSprite(templates[templateIndex]);
                            allSprites[spriteIndex].active = true;
                            allSprites[spriteIndex].x = x;
                            allSprites[spriteIndex].y = y;
                            allSprites[spriteIndex].delay = templateIndex;
                            allSprites[spriteIndex].resetPosition();
                            allSprites[spriteIndex].setSequence(allSprites[spriteIndex].restartSequence);
                            allSprites[spriteIndex].updateAnimation();
                            spriteIndex++;
                        }
                    }
                }
            }

            ((MainCanvas) canvas).flushRepaint();
            // This short is read and discarded to keep the stream aligned.
            stream.readShort();
            coins = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, coins, (byte) 68);

            actors3 = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, actors3, (byte) 69);

            ((MainCanvas) canvas).flushRepaint();
            try {
                // If reading the frame lists fails, for example because the stream ends early, an
                // empty table is left in place instead of aborting the load.
                animFrames = new short[stream.readShort()][];

                for (int k = 0; k < animFrames.length; k++) {
                    // The stored count is halved, so a value of 8 gives four shorts, placed at
                    // indexes 5 to 8 of a 9-slot array.
                    short[] frames = new short[stream.readShort() / 2 + 5];

                    for (int f = 5; f < frames.length; f++) {
                        frames[f] = stream.readShort();
                    }

                    animFrames[k] = frames;
                }
            } catch (Exception e) {
                animFrames = new short[0][];
                stream.close();
            }

            stream.close();
            ((MainCanvas) canvas).flushRepaint();

            if (phase != 0) {
                // Create the player sprite once
                if (player == null) {
                    // The player is built from sprite id lastSpawnX only when no player exists
                    // yet; later loads reuse it and go straight on to the spawn placement below.
                    player = new AnimatedSprite(AnimatedSprite.sprites[lastSpawnX]);
                    player.activate();
                    player.setVisible(true);
                    player.setSequence(0);
                    player.updateAnimation();
                    AnimatedSprite.loadSprite(lastSpawnX);
                    player.mode = 1;
                    player.directionOverride = 1;
                    player.restartSequence   = 0;
                }

                ((MainCanvas) canvas).flushRepaint();
                // Rebuilt on every load from sprite id hitPoints; it starts hidden and has a box 2
                // wide and 2 high.
                backgroundSprite = new AnimatedSprite(AnimatedSprite.sprites[hitPoints]);
                backgroundSprite.activate();
                // imageVariant 1 to 3 selects image offset 0 to 2; any other value, including the
                // -1 set by phase 3, uses 0.
                if (imageVariant > 0 && imageVariant <= 3) {
                    backgroundSprite.imageOffset = imageVariant - 1;
                } else {
                    backgroundSprite.imageOffset = 0;
                }

                backgroundSprite.setVisible(false);
                backgroundSprite.setSequence(0);
                backgroundSprite.updateAnimation();
                AnimatedSprite.loadSprite(hitPoints);
                backgroundSprite.mode = 4;
                backgroundSprite.halfWidth = 2;
                backgroundSprite.boxHeight = 2;

                // Initialize effect sprites
                if (phase != 1 && phase != 3 && phase != 8) {
                    if (phase == 2 || phase == 5 || phase == 6 || phase == 7) {
                        switch (actionCode) {
                            case 91:
                            case 95:
                                effectSprites = new AnimatedSprite[15];
                                // Slot 0 uses the leader sprite and slots 1 to 14 use the follower
                                // sprite.
                                effectSprites[0] = new AnimatedSprite(AnimatedSprite.sprites[leaderSpriteId]);
                                effectSprites[0].activate();
                                effectSprites[0].setVisible(false);
                                AnimatedSprite.loadSprite(leaderSpriteId);
                                effectSprites[0].mode = 67;
                                for (int k = 1; k < effectSprites.length; k++) {
                                    effectSprites[k] = new AnimatedSprite(AnimatedSprite.sprites[followerSpriteId]);
                                    effectSprites[k].activate();
                                    effectSprites[k].setVisible(false);
                                    effectSprites[k].mode = 67;
                                }

                                AnimatedSprite.loadSprite(followerSpriteId);
                                break;
                            case 92:
                                effectSprites = new AnimatedSprite[4];
                                for (int k = 0; k < effectSprites.length; k++) {
                                    effectSprites[k] = new AnimatedSprite(AnimatedSprite.sprites[leaderSpriteId]);
                                    effectSprites[k].activate();
                                    effectSprites[k].setVisible(false);
                                    effectSprites[k].mode = 67;
                                    effectSprites[k].jumpSequence = 3;
                                    effectSprites[k].setSequence(2);
                                    effectSprites[k].updateAnimation();
                                }

                                AnimatedSprite.loadSprite(leaderSpriteId);
                                break;
                            case 94:
                                effectSprites = new AnimatedSprite[5];
                                for (int k = 0; k < effectSprites.length; k++) {
                                    effectSprites[k] = new AnimatedSprite(AnimatedSprite.sprites[followerSpriteId]);
                                    effectSprites[k].activate();
                                    effectSprites[k].setVisible(false);
                                    effectSprites[k].mode = 67;
                                }

                                AnimatedSprite.loadSprite(followerSpriteId);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (actors != null && actors.length > 0) {
                    effectSprites = new AnimatedSprite[5];
                    for (int k = 0; k < effectSprites.length; k++) {
                        effectSprites[k] = new AnimatedSprite(AnimatedSprite.sprites[followerSpriteId]);
                        effectSprites[k].activate();
                        effectSprites[k].setVisible(false);
                        effectSprites[k].mode = 67;
                    }

                    AnimatedSprite.loadSprite(followerSpriteId);
                }

                // Position player at spawn point
                player.x = spawnX;
                player.y = spawnY;
                // Positions are mirrored in 8.8 fixed point, so x = 56 gives fixedX = 14336.
                // Velocities are cleared so no motion carries over from the previous level.
                player.fixedX = player.x << 8;
                player.fixedY = player.y << 8;
                player.fixedVelX = 0;
                player.fixedVelY = 0;
            }

            ((MainCanvas) canvas).flushRepaint();
            // Called only after every sprite of the level has been created and its images
            // requested through loadSprite.
            AnimatedSprite.releaseUnusedImages();
            ((MainCanvas) canvas).flushRepaint();
            // reset and pause run after all arrays and sprites are built, and frameCount and
            // active are then cleared for the new level.
            reset();
            pause();

            ((MainCanvas) canvas).flushRepaint();
            frameCount = 0;
            active = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restore the previous canvas mode
        if (phase != 0) {
            ((MainCanvas) canvas).mode = savedMode;
        }
    }

    /**
     * Builds the tile map from resource "/b" plus layoutId, loads its tileset into image slot 8
     * and the optional backdrop into slot 7, then sets the camera limits and the 8.8 backdrop
     * scroll ratios. Any exception in the outer block ends the method with no message, leaving the
     * fields it had not yet set unchanged.
     */
    private void loadLayout(int layoutId, int variant) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/b" + layoutId));
            stream.readByte();
            camera = new TileMap(screenWidth, screenHeight);
            camera.load(stream);
            camera.createBuffer(screenWidth, screenHeight);
            // originX + 1 and originY + 1 become the viewport width and height, and both origins
            // are then reset to 0.
            int width = camera.originX + 1;
            camera.originX = 0;
            int height = camera.originY + 1;
            camera.originY = 0;
            camera.setViewport(0, 0, width, height);
            stream.close();
            // Both image slots are cleared before reloading, so a failed tileset or backdrop load
            // leaves the slot empty rather than holding the previous level's image.
            GMIDlet.images[7] = null;
            GMIDlet.images[8] = null;

            try {
                backgroundId     = camera.format;
                backgroundOffset = 0;
                GMIDlet.loadImageFrames(stream = new DataInputStream(getClass().getResourceAsStream("/bg" + backgroundId)),
                        GMIDlet.images, GMIDlet.frameFlags, 8, backgroundOffset, false);
                stream.close();
                camera.tileset = GMIDlet.images[8];
                // Number of tile columns in the tileset image; for example, a 160-pixel-wide image
                // with 16-pixel tiles has 10.
                camera.tilesetColumns = camera.tileset.getWidth() / TileMap.tileSize;
            } catch (Exception e) {
                // If the tileset cannot be loaded, the remaining tileset steps are skipped and the
                // layout load continues.
                stream.close();
            }

            if (bgIndex >= 0) {
                try {
                    DataInputStream backdropStream = new DataInputStream(getClass().getResourceAsStream("/bx" + bgIndex));
                    GMIDlet.loadImageFrames(backdropStream, GMIDlet.images, GMIDlet.frameFlags, 7, -1, false);
                    backdropStream.close();
                    // From here on, bgIndex refers to image slot 7 rather than the resource
                    // number.
                    bgIndex = 7;
                } catch (Exception e) {
                    bgIndex = -1;
                }
            }

            // The camera centre can range from half a screen in from the left edge to half a
            // screen in from the right edge of the map, and likewise vertically using half the
            // screen height.
            baseX = viewHalfWidth;
            baseY = screenHeight >> 1;
            cameraX = baseX;
            cameraX2 = baseX;
            cameraY = baseY;
            cameraY2 = baseY;
            maxX = camera.mapWidth - viewHalfWidth;
            cameraMaxY = camera.mapHeight - (screenHeight >> 1);
            endX = maxX;
            currentX = baseX;
            cameraMinX = currentX;
            // Without a backdrop, the backdrop limits equal the camera limits, so both ratios come
            // out as 256, meaning one to one.
            if (bgIndex < 0) {
                scrollStartX = baseX;
                bossPhase = camera.mapWidth - viewHalfWidth;
                bossTimer = baseY;
                flashTimer = camera.mapHeight - (screenHeight >> 1);
                scrollStepX = (bossPhase - scrollStartX << 8) / (maxX - baseX);
                parallaxScale = (flashTimer - bossTimer << 8) / (cameraMaxY - baseY);
                return;
            }

            bgOffsetA = GMIDlet.getImageWidth(bgIndex);
            bgStep = GMIDlet.getImageHeight(bgIndex);

            // In phase 6 the backdrop width is clamped to at most 300 and then to at least
            // screenWidth. The second check runs last, so a screen wider than 300 wins.
            if (phase == 6) {
                if (bgOffsetA > 300) {
                    bgOffsetA = 300;
                }

                if (bgOffsetA < screenWidth) {
                    bgOffsetA = screenWidth;
                }
            }

            scrollStartX = baseX;
            // The backdrop limit is the scaled backdrop width minus half a screen. With mapWidth
            // 1000, viewHalfWidth 120, backdrop width 400 and scale 2, baseX is 120, maxX is 880
            // and bossPhase is 680. scrollStepX is then (560 << 8) / 760 = 188, so the backdrop
            // moves about 0.73 pixels per camera pixel.
            bossPhase = bgOffsetA * scale - viewHalfWidth;
            scrollStepX = (bossPhase - scrollStartX << 8) / (maxX - baseX);
            // Only phase 3 gets a vertical backdrop ratio; in other phases that have a backdrop,
            // bossTimer, flashTimer and parallaxScale keep their previous values.
            if (phase == 3) {
                bossTimer = baseY;
                flashTimer = bgStep * scale - (screenHeight >> 1);
                parallaxScale = (flashTimer - bossTimer << 8) / (cameraMaxY - baseY);
            }
        } catch (Exception e) {
        }
    }
}
