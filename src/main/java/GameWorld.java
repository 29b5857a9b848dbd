/*
 * Holds the game world's shared state and drives its mode changes and drawing. enterMode resets
 * the presentation flags and dispatches on gameMode and nextAction: it starts or advances a level,
 * resets the current one, or sets up a boss. It then clears the event slots and suspends the world
 * until resume is called. resetLevel puts the camera on the player, restores or starts the score
 * counters, and turns cell-based ranges into pixels before calling placeObjects and prepareScene.
 * Key events set or clear bits in keyState only while not suspended. paint draws the scene, HUD,
 * cinematic bars and message box through the static graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Almost every field is static, so all instances share the counters, the key mask, the message box
 * and the boss state; only camera, actor arrays and per-screen flags belong to the instance.
 */
public final class GameWorld {
    private static boolean initialized = false;
    private static int[] frameTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Static Graphics used by paint and by the static drawBar; it must be assigned before either
     * one draws.
     */
    static Graphics graphics;
    private LevelManager levelManager;
    /**
     * While true, keyPressed, keyReleased and paint return at once; enterMode and suspend set it,
     * resume clears it.
     */
    private boolean suspended;
    private static int tickCount;
    static int screenWidth;
    private static int viewHeight;
    private static int viewOffsetX;
    private static int scrollX;
    private static int scrollY;
    private static int frameIndex;
    private static int scrollStep;
    private static int scrollSpeed;
    private static int maxScrollSpeed;
    private static int scale;
    private boolean moving;
    /**
     * Set by advanceStage and restartLevel once a different level has been selected.
     */
    private boolean levelChanged = false;
    public static boolean newGame;
    public static int score;
    private static int previousScore;
    public static int lives;
    public static int coins;
    public static int bonus;
    public static int targetTotal;
    public static int gems;
    public static int enemyTotal;
    /**
     * When true, resetLevel restores the saved* snapshot instead of starting or accumulating
     * counters; advanceStage and restartLevel clear it.
     */
    public static boolean retrying;
    /**
     * Snapshot of the counters taken near the end of each resetLevel, so a retry returns to the
     * values the level began with.
     */
    private static int savedScore;
    private static int savedCoins;
    private static int savedBonus;
    private static int savedGems;
    private static int savedStage;
    public static int selection;
    /**
     * When non-null, paint draws the message box and shows lines messageFirstLine up to
     * messageFirstLine + messageLineCount - 1.
     */
    private static String[] messageLines;
    private static int maxMessageLines;
    private static int messageFirstLine;
    private static int messageBoxHeight;
    private static int messageLineCount;
    private static int messageArrowFrame;
    private int messageBoxY;
    private boolean messageVisible;
    private int selectedItem = -1;
    private static int messageColor;
    /**
     * Each slot holds at least three shorts; enterMode zeroes the first three of every slot on
     * each mode change.
     */
    private static short[][] eventSlots;
    private static boolean cutsceneRunning;
    private static boolean cutsceneDone;
    private static short shakeX;
    private static short shakeY;
    private int hoverItem = -1;
    public static int dialogId;
    private static int pendingEvent;
    private static int eventTargetX;
    private static int eventTargetY;
    private static int eventActor;
    private static int eventTimer;
    private static boolean gameFinished;
    private static boolean showHud;
    private boolean cameraFollows;
    private boolean cinematic;
    private boolean closing;
    /**
     * Height in pixels of each black bar: it eases up to 55 while cinematic, up to half the screen
     * plus one while closing, and back down to 0 otherwise.
     */
    private static int barHeight;
    /**
     * enterMode and paint both dispatch on this value; modes 2, 5, 6 and 7 are the ones that draw
     * the boss health bar.
     */
    public static byte gameMode;
    private static byte previousMode;
    public static short timeLeft;
    private static Actor player;
    private static int scriptStep;
    private static int introStep;
    private static int playerAction;
    private static int playerDirection;
    private byte blinkTimer = 0;
    private int dragX;
    private int dragY;
    private int dragTime;
    public static short bossTimer;
    private static Actor companion;
    private byte flashTimer = 0;
    public static int levelCount;
    public static byte difficulty;
    private static byte effectType;
    public static byte language;
    private static int activeBossType;
    private static int bossTrack;
    public static int highScore;
    public static int[] highScores;
    public static int soundVolume;
    public static int vibration;
    private Actor[] enemies;
    public static byte controlScheme;
    private Actor[] bossParts;
    // sine table in 10-degree steps, scaled by 10000
    private static final int[] SINE_TABLE;
    private static byte bossPhase;
    private static byte levelBossType;
    private static int bossMaxHealth;
    private static int bossHealth;
    private static short bossPattern;
    private boolean bossDefeated;
    /**
     * setupBoss converts these from cells to pixels in place, so they must still hold cell values
     * when it runs.
     */
    private static int[] bossWaypoints;
    private static int[] bossSettings;
    private Actor[] projectiles;
    private Camera camera;
    private int lockedColumn = -1;
    private int mapColumns;
    private int cameraMinX;
    private int cameraMinY;
    private int mapRows;
    private int mapWidth;
    private int mapHeight;
    private int cameraMaxX;
    private int cameraMaxY;
    private int cameraStartX;
    private int cameraStartY;
    private int cameraSpeed;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraVelX;
    private int cameraVelY;
    private int shakeTimer;
    private int tileOffsetX;
    private int tileOffsetY;
    private int firstColumn;
    private int firstRow;
    private int lastColumn;
    private int lastRow;
    private int backgroundX;
    private int backgroundY;
    private int parallaxX;
    private int parallaxY;
    private Actor[] decorations;
    private Actor[] items;
    private Actor[] elevators;
    private int[] elevatorRanges;
    private static int checkpoint;
    private Actor[] collectibles;
    private int[] targets;
    private Actor[] effects;
    private Actor[] helpers;
    private Actor[] switches;
    private Actor[] doors;
    /**
     * A positive value makes resetLevel play the entry sequence, in which a helper travels to the
     * first door; each time that path runs it adds 4 to the value.
     */
    private static byte entrySpeed;
    private Actor heldItem;
    private static short[][] spawnTable;
    /**
     * Read by enterMode in mode 0: 0 moves to the next level, -1, -2 and -3 advance the stage (-2
     * also switches to mode 1), and any other value is used as the level number.
     */
    private static byte nextAction;
    private static int lastKey;
    private static int repeatKey;
    private static int pressedKey;
    /**
     * Bit mask of held keys: keyPressed ORs in keyBit(key) and keyReleased clears it; suspend,
     * resume and stage changes reset it to 0.
     */
    private static int keyState;
    private static int keyRepeatTimer;
    private static long lastFrameTime;
    private long frameStart;
    private boolean loaded = false;
    private int loadStep = 0;

    static {
        Font.getFont(64, 0, 8);
        frameIndex = 0;
        scrollStep = 1;
        scrollSpeed = 5;
        maxScrollSpeed = 7;
        scale = 1;
        maxMessageLines = 4;
        messageFirstLine = 0;
        messageBoxHeight = -1;
        messageLineCount = -1;
        // -1 hides the box arrow; 0 draws frame 0 at the left edge, and any positive value draws
        // that frame near the right edge.
        messageArrowFrame = -1;
        cutsceneRunning = false;
        dialogId = -1;
        pendingEvent = -1;
        eventTargetX = -1;
        eventTargetY = -1;
        eventActor = -1;
        eventTimer = -1;
        gameFinished = false;
        showHud = true;
        barHeight = 0;
        gameMode = 0;
        introStep = 0;
        SINE_TABLE = new int[]{0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000, 9848, 9397, 6860, 7660, 6428, 5000,
                3420, 1736, 1, -1736, -3420, -5000, -6428, -7660, -8660, -9397, -9848, -10000, -9848, -9397, -6860,
                -7660, -6428, -5000, -3420, -1736, 0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000};
        checkpoint = -1;
        entrySpeed = -1;
        lastKey = -1;
        repeatKey = -1;
        pressedKey = -1;
    }

    /**
     * Only stores the manager; all setup happens later through enterMode and the static state.
     */
    public GameWorld(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    /**
     * Presentation defaults are reset first so that each mode starts with no bars, the HUD shown
     * and a white message color, whatever the last mode left.
     */
    private void enterMode() {
        barHeight = 0;
        cinematic = false;
        closing = false;
        showHud = true;
        messageColor = 16777215;
        switch (gameMode) {
            case 0:
                {
                    if (nextAction == 0) {
                        // The level number is incremented before the call, so level 3 becomes
                        // startLevel(4, true).
                        startLevel(++MainScreen.level, true);
                        break;
                    }
                    if (nextAction == -1) {
                        // -1, -2 and -3 all take the same call; advanceStage itself checks for -2.
                        advanceStage(true);
                        break;
                    }
                    if (nextAction == -2) {
                        advanceStage(true);
                        break;
                    }
                    if (nextAction == -3) {
                        advanceStage(true);
                        break;
                    }
                    // Any other nextAction is used directly as the level to start.
                    startLevel(nextAction, true);
                    break;
                }
            case 1:
            case 8:
                resetLevel();
                break;
            case 2:
                // In mode 2 the boss is set up before the reset, so resetLevel's later pass sets
                // every enemy timer to -1 and overrides the -20 written by setupBoss; modes 5 to 7
                // do it the other way round and keep it.
                setupBoss();
                resetLevel();
                break;
            case 3:
                resetLevel();
                // Mode 3 puts the player into action 29 after the reset, and its script starts
                // from step 0.
                player.setAnimation(29);
                player.restartAnimation();
                player.action = 29;
                playerAction = 29;
                player.refresh();
                scriptStep = 0;
                break;
            case 5:
            case 6:
            case 7:
                resetLevel();
                setupBoss();
                break;
            default:
                break;
        }
        previousMode = gameMode;
        selectedItem = -1;
        // Clears the first three entries of every slot so no event from the last mode carries
        // over.
        for (int slotIndex = 0; slotIndex < eventSlots.length; slotIndex++) {
            short[] slot;
            (slot = eventSlots[slotIndex])[0] = 0;
            slot[1] = 0;
            slot[2] = 0;
        }
        // Input and drawing stay off until resume is called.
        suspended = true;
    }

    /**
     * Configures the boss fight for levelBossType and records it in activeBossType. bossTrack is
     * taken from the previous activeBossType minus one and forced to -1 when that is above 2: 2
     * gives 1, while 90 gives -1. Waypoints are turned from cell indices into pixels with 22 per
     * cell.
     */
    private final void setupBoss() {
        lives = 3;
        switch (levelBossType) {
            case 90:
                {
                    // bossTrack uses the previous activeBossType, so it must be computed before
                    // activeBossType is overwritten on the next line.
                    if ((bossTrack = activeBossType - 1) > 2) {
                        bossTrack = -1;
                    }
                    activeBossType = 90;
                    bossHealth = bossMaxHealth = enemies[1].health;
                    enemies[1].setAnimation(5);
                    enemies[1].restartAnimation();
                    enemies[1].mode = 3;
                    Actor boss = enemies[1];
                    // Both actors reverse their horizontal direction.
                    boss.velX = -boss.velX;
                    enemies[0].setAnimation(5);
                    enemies[0].restartAnimation();
                    enemies[0].mode = 3;
                    Actor partner = enemies[0];
                    partner.velX = -partner.velX;
                    // The partner is placed at the boss's x; fixedX is copied as is, with no 8-bit
                    // shift applied.
                    enemies[0].posX = enemies[1].posX;
                    enemies[0].fixedX = enemies[0].posX;
                    // Cells become pixels, and entries 1 and 2 move one cell further: cell 5 gives
                    // 110 for entry 0 and 132 for entries 1 and 2.
                    bossWaypoints[0] = bossWaypoints[0] * 22;
                    bossWaypoints[1] = bossWaypoints[1] * 22 + 22;
                    bossWaypoints[2] = bossWaypoints[2] * 22 + 22;
                    return;
                }
            case 91:
            case 95:
                {
                    if ((bossTrack = activeBossType - 1) > 2) {
                        bossTrack = -1;
                    }
                    activeBossType = 91;
                    if (levelBossType == 91) {
                        // Type 91 has no health bar: a max of -1 makes drawBar draw nothing, and
                        // 999 is the starting health. It is taken out of enemyTotal unless this is
                        // a retry.
                        bossHealth = 999;
                        bossMaxHealth = -1;
                        if (!retrying) {
                            enemyTotal--;
                        }
                    } else {
                        bossHealth = bossMaxHealth = enemies[0].health;
                        // Cells become pixels in 8.8 fixed point and are then divided by 100
                        // (multiplication binds before the shift): 50 gives 50*22<<8 = 281600,
                        // then 2816.
                        bossSettings[2] = (bossSettings[2] * 22 << 8) / 100;
                    }
                    Actor leader = enemies[0];
                    // Every enemy is locked first, then only the leader is marked as controlled.
                    for (int index = 0; index < enemies.length; index++) {
                        enemies[index].locked = true;
                    }
                    leader.controlled = true;
                    leader.mode = 3;
                    leader.setAnimation(16);
                    leader.restartAnimation();
                    leader.setVisible(true);
                    leader.speed = 100;
                    // The velocities are saved scaled by ten and then zeroed, so the leader starts
                    // the fight standing still.
                    leader.savedVelX = leader.velX * 10;
                    leader.savedVelY = leader.velY * 10;
                    leader.velX = 0;
                    leader.velY = 0;
                    for (int index = 0; index < bossParts.length; index++) {
                        bossParts[index].setVisible(false);
                        // Each part gets the boss type as its action, and refresh is called after
                        // setting it.
                        bossParts[index].action = levelBossType;
                        bossParts[index].refresh();
                    }
                    // Needs at least two boss parts; the variant of the second part is narrowed to
                    // a byte.
                    bossPattern = (byte) bossParts[1].variant;
                    bossWaypoints[0] = bossWaypoints[0] * 22 + 22;
                    bossWaypoints[1] = bossWaypoints[1] * 22 + 22;
                    bossWaypoints[2] = bossWaypoints[2] * 22 + 22;
                    bossWaypoints[3] = bossWaypoints[3] * 22 + 22;
                    // Entry 4 is the only one here without the extra cell of offset.
                    bossWaypoints[4] = bossWaypoints[4] * 22;
                    bossWaypoints[5] = bossWaypoints[5] * 22 + 22;
                    return;
                }
            case 92:
                if ((bossTrack = activeBossType - 1) > 2) {
                    bossTrack = -1;
                }
                activeBossType = 92;
                bossHealth = bossMaxHealth = enemies[0].health;
                enemies[0].timer = -20;
                enemies[0].setAnimation(5);
                enemies[0].restartAnimation();
                player.startAnimation = 23;
                // The +11 moves the point to a cell center: cell 4 gives 121 for entry 0 and 77
                // for entry 2, which sits one cell back.
                bossWaypoints[0] = bossWaypoints[0] * 22 + 22 + 11;
                bossWaypoints[1] = bossWaypoints[1] * 22;
                bossWaypoints[2] = bossWaypoints[2] * 22 - 22 + 11;
                bossWaypoints[3] = bossWaypoints[3] * 22;
                return;
            case 94:
                if ((bossTrack = activeBossType - 1) > 2) {
                    bossTrack = -1;
                }
                // Type 94 stores 92 as the active type, so later bossTrack values match those of
                // type 92.
                activeBossType = 92;
                bossHealth = bossMaxHealth = enemies[0].health;
                enemies[0].timer = -20;
                // Both doors start one animation past their base one.
                doors[0].startAnimation = (byte) (doors[0].baseAnimation + 1);
                doors[1].startAnimation = (byte) (doors[1].baseAnimation + 1);
                enemies[0].setAnimation(4);
                enemies[0].restartAnimation();
                bossWaypoints[0] = bossWaypoints[0] * 22 + 22;
                bossWaypoints[1] = bossWaypoints[1] * 22 + 22;
                bossWaypoints[2] = bossWaypoints[2] * 22 + 22;
                bossWaypoints[3] = bossWaypoints[3] * 22 + 22;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the level state around the player. It places the camera, restores or sets the
     * counters, converts the cell ranges of enemies, elevators and collectibles into pixels, then
     * places the objects and prepares the scene. The entry sequence or a pending event can take
     * control away from the player at the end.
     */
    private final void resetLevel() {
        player.setVisible(true);
        player.setAnimation(0);
        player.action = 0;
        player.restartAnimation();
        player.refresh();
        companion.refresh();
        // Values below -1 are raised to -1, and bossTrack then becomes -2.
        if (activeBossType < -1) {
            activeBossType = -1;
        }
        if ((bossTrack = activeBossType - 1) > 2) {
            bossTrack = -1;
        }
        player.phase = -1;
        // The camera centers on the player and is clamped to its bounds: a player at x 30 with
        // cameraMinX 60 gives a camera x of 60.
        this.cameraX = player.posX;
        this.cameraY = player.posY;
        this.cameraX = this.cameraX < cameraMinX ? cameraMinX : this.cameraX > cameraMaxX ? cameraMaxX : this.cameraX;
        this.cameraY = this.cameraY < cameraMinY ? cameraMinY : this.cameraY > cameraMaxY ? cameraMaxY : this.cameraY;
        cameraFollows = true;
        scriptStep = 0;
        // Turns the camera center into the top-left corner of the view, using viewOffsetX across
        // and half of viewHeight down.
        int left = this.cameraX - viewOffsetX;
        int top = this.cameraY - (viewHeight >> 1);
        camera.setPosition(left, top);
        if (retrying) {
            // A retry restores the counters and the stage saved at the start of the level, and
            // resets lives to 3.
            previousScore = score = savedScore;
            coins = savedCoins;
            bonus = savedBonus;
            gems = savedGems;
            LevelManager.stage = savedStage;
            lives = 3;
        } else if (newGame) {
            // A new game zeroes the counters, sets the totals from this level only, counts enemies
            // worth points and records the starting stage.
            previousScore = 0;
            score = 0;
            coins = 0;
            bonus = 0;
            gems = 0;
            lives = 3;
            targetTotal = targets.length;
            targetTotal = targets.length;
            enemyTotal = 0;
            savedStage = LevelManager.stage;
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index].points > 0) {
                    enemyTotal++;
                }
            }
        } else {
            // A continuing game adds this level's targets and scoring enemies to the running
            // totals.
            targetTotal += targets.length;
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index].points > 0) {
                    enemyTotal++;
                }
            }
        }
        // The snapshot is taken after the counters are set, so a later retry returns to these
        // values.
        savedScore = score;
        savedCoins = coins;
        savedBonus = bonus;
        savedGems = gems;
        for (int index = 0; index < decorations.length; index++) {
            decorations[index].phase = 0;
            // Only decorations with a positive start animation are restarted; all of them have
            // their phase cleared.
            if (decorations[index].startAnimation > 0) {
                decorations[index].setAnimation(decorations[index].startAnimation);
                decorations[index].restartAnimation();
                decorations[index].refresh();
            }
        }
        // movement ranges are stored in cells and converted to pixels, smaller bound first
        for (int index = 0; index < enemies.length; index++) {
            switch (enemies[index].action) {
                case 1:
                    // Action 1 gets a zero-width range at its own x.
                    enemies[index].rangeMin = enemies[index].posX;
                    enemies[index].rangeMax = enemies[index].posX;
                    break;
                case 7:
                case 8:
                case 9:
                case 92:
                    // The far bound becomes the pixel center of its cell, and the two bounds are
                    // ordered: cell 10 gives 231, so posX 100 yields 100..231 and posX 300 yields
                    // 231..300.
                    enemies[index].rangeMax = enemies[index].rangeMax * 22 + 11;
                    if (enemies[index].rangeMax > enemies[index].posX) {
                        enemies[index].rangeMin = enemies[index].posX;
                        break;
                    }
                    enemies[index].rangeMin = enemies[index].rangeMax;
                    enemies[index].rangeMax = enemies[index].posX;
                    break;
                case 10:
                    // Vertical movers use the top edge of the cell (no +11), and the bounds are
                    // ordered against posY.
                    enemies[index].rangeMin = enemies[index].rangeMin * 22;
                    if (enemies[index].rangeMin < enemies[index].posY) {
                        enemies[index].rangeMax = enemies[index].posY;
                        break;
                    }
                    enemies[index].rangeMax = enemies[index].rangeMin;
                    enemies[index].rangeMin = enemies[index].posY;
                    break;
                default:
                    break;
            }
            // Every enemy timer is set to -1, including any value set by an earlier setupBoss.
            enemies[index].timer = -1;
        }
        if (bossParts != null) {
            for (int index = 0; index < bossParts.length; index++) {
                bossParts[index].timer = -10;
            }
        }
        elevatorRanges = null;
        // Two entries per elevator, so the array is rebuilt at twice the elevator count each time.
        elevatorRanges = new int[elevators.length << 1];
        // two entries per elevator, larger y first
        for (int index = 0; index < elevators.length; index++) {
            // Example: posY 100 and rangeMin 10 give 100 and 220, which are swapped to 220, 100.
            elevatorRanges[index << 1] = elevators[index].posY;
            elevatorRanges[(index << 1) + 1] = elevators[index].rangeMin * 22;
            if (elevatorRanges[index << 1] < elevatorRanges[(index << 1) + 1]) {
                int swap = elevatorRanges[index << 1];
                elevatorRanges[index << 1] = elevatorRanges[(index << 1) + 1];
                elevatorRanges[(index << 1) + 1] = swap;
            }
        }
        // moves row positions from a 22-pixel to a 23-pixel grid
        for (int index = 0; index < collectibles.length; index++) {
            if (collectibles[index].action == 2) {
                int oldY = collectibles[index].posY;
                // Example: posY 55 gives (55-11)/22 = 2, then 2*23 + 2 + 11 = 59.
                collectibles[index].posY = (oldY - 11) / 22 * 23 + 2 + 11;
            }
        }
        // Runs only after all the ranges and positions above are in pixels.
        placeObjects();
        cutsceneRunning = false;
        if (entrySpeed > 0) {
            // Entry sequence: the camera stops following, helper 0 moves from the player to the
            // first door at entrySpeed, the player is held in action 18 with no velocity, and the
            // bars start at full height.
            cameraFollows = false;
            helpers[0].setVisible(true);
            helpers[0].posX = player.posX;
            helpers[0].posY = player.posY;
            helpers[0].fixedX = helpers[0].posX << 8;
            helpers[0].fixedY = helpers[0].posY << 8;
            helpers[0].moveTo(doors[0].posX, doors[0].posY, (short) entrySpeed);
            helpers[0].setAnimation(8);
            helpers[0].restartAnimation();
            helpers[0].setVisible(true);
            scriptStep = 10;
            player.setAnimation(18);
            player.restartAnimation();
            playerAction = 18;
            player.action = 18;
            player.velX = 0;
            player.velY = 0;
            introStep = 3;
            entrySpeed += 4;
            cameraStartX = this.cameraX = cameraMinX;
            // The camera starts at the left bound; y is capped only at the upper bound here.
            cameraStartY = this.cameraY = player.posY > cameraMaxY ? cameraMaxY : player.posY;
            cinematic = true;
            barHeight = 55;
        } else if (pendingEvent >= 0) {
            // When no entry sequence runs, a pending event starts script step 66 and takes control
            // away from the player.
            scriptStep = 66;
            player.controllable = false;
        }
        prepareScene(false);
    }

    /**
     * Selects the next stage when asked and starts the level through LevelManager. Clearing
     * retrying stops the next resetLevel from restoring the old snapshot, and clearing keyState
     * drops keys held across the change.
     */
    private void advanceStage(boolean nextStage) {
        // Only nextAction -2 switches to mode 1 before the level begins.
        if (nextAction == -2) {
            gameMode = 1;
        }
        if (nextStage) {
            LevelManager.selectLevel(LevelManager.stage + 1);
        }
        retrying = false;
        levelChanged = true;
        LevelManager.beginLevel();
        keyState = 0;
    }

    /**
     * Clears keyState so no key stays held from before, then lets input and drawing through.
     */
    protected final void resume() {
        keyState = 0;
        suspended = false;
    }

    /**
     * Clears keyState at the same moment input is blocked, since releases are ignored while
     * suspended.
     */
    protected final void suspend() {
        keyState = 0;
        suspended = true;
    }

    /**
     * Selects MainScreen.level + 1 and clears the retry and key state; unlike advanceStage, it
     * does not call LevelManager.beginLevel.
     */
    private void restartLevel() {
        LevelManager.selectLevel(MainScreen.level + 1);
        retrying = false;
        levelChanged = true;
        keyState = 0;
    }

    /**
     * Held keys build up in keyState as bits from keyBit.
     */
    public final void keyPressed(int key) {
        if (suspended) {
            return;
        }
        keyState |= keyBit(key);
    }

    /**
     * Clears only this key's bit; any other keys still held stay set.
     */
    public final void keyReleased(int key) {
        if (suspended) {
            return;
        }
        int bit = keyBit(key);
        keyState &= ~bit;
    }

    /**
     * Modes 1, 3 and 8 show the score; modes 2, 5, 6 and 7 show the boss health bar instead. Any
     * other mode draws no scene, but the bars and the message box below are still drawn.
     */
    protected final void paint() {
        if (suspended) {
            return;
        }
        int height = MainScreen.height;
        switch (gameMode) {
            case 1:
            case 3:
            case 8:
                {
                    drawScene();
                    GMIDlet.drawNumber(9, score, 6, screenWidth - 15, 10, true);
                    drawHud();
                    drawSoftKeys();
                    break;
                }
            case 2:
            case 5:
            case 6:
            case 7:
                drawScene();
                // The bar sits 120 pixels in from the right edge and 10 down; a boss with max
                // health -1 gets no bar.
                drawBar(bossMaxHealth, bossHealth, screenWidth - 120, 10, 13, 110, 16777215, 7754252, 14576664, 7345943, 16711680, 15509880, 12353664, 0);
                drawHud();
                drawSoftKeys();
                break;
            default:
                break;
        }
        // black bars that slide in from top and bottom
        if (cinematic || barHeight > 0) {
            graphics.setClip(0, 0, screenWidth, height);
            graphics.setColor(0);
            if (closing) {
                if (barHeight < (height >> 1) + 1 && (barHeight += 12) > height >> 1) {
                    barHeight = (height >> 1) + 1;
                }
            } else if (cinematic && barHeight < 55) {
                if ((barHeight += 6) > 55) {
                    barHeight = 55;
                }
            } else if (!cinematic && barHeight > 0 && (barHeight -= 6) < 0) {
                barHeight = 0;
            }
            graphics.fillRect(0, 0, screenWidth, barHeight);
            graphics.fillRect(0, height - barHeight, screenWidth, barHeight);
            // The edge lines are drawn only while the bars have not met.
            if (barHeight < height >> 1) {
                graphics.setColor(8355711);
                graphics.drawLine(0, barHeight, screenWidth, barHeight);
                graphics.drawLine(0, height - barHeight, screenWidth, height - barHeight);
                graphics.setColor(12566463);
                graphics.drawLine(0, barHeight - 1, screenWidth, barHeight - 1);
                graphics.drawLine(0, height - barHeight + 1, screenWidth, height - barHeight + 1);
            }
            // Soft keys are drawn again so the bars do not cover them.
            drawSoftKeys();
        }
        if (messageLines != null) {
            graphics.setClip(0, messageBoxY, MainScreen.width, MainScreen.height);
            graphics.setColor(messageColor);
            // Two overlapping rectangles leave 6-pixel notches at the corners, which the corner
            // frames below then fill.
            graphics.fillRect(0, messageBoxY + 6, screenWidth, messageBoxHeight - 12);
            graphics.fillRect(6, messageBoxY, screenWidth - 12, messageBoxHeight);
            int topY = messageBoxY;
            graphics.setColor(0);
            // Each edge gets two dark lines and one light line on its inner side, and the same
            // pattern is used for the bottom, left and right edges.
            graphics.drawLine(6, topY, screenWidth - 6, topY);
            topY++;
            graphics.setColor(0);
            graphics.drawLine(6, topY, screenWidth - 6, topY);
            topY++;
            graphics.setColor(16777215);
            graphics.drawLine(6, topY, screenWidth - 6, topY);
            int bottomY = messageBoxY + messageBoxHeight - 3;
            graphics.setColor(16777215);
            graphics.drawLine(6, bottomY, screenWidth - 6, bottomY);
            bottomY++;
            graphics.setColor(0);
            graphics.drawLine(6, bottomY, screenWidth - 6, bottomY);
            bottomY++;
            graphics.setColor(0);
            graphics.drawLine(6, bottomY, screenWidth - 6, bottomY);
            graphics.setColor(0);
            graphics.drawLine(0, messageBoxY + 6, 0, messageBoxY - 6 + messageBoxHeight);
            graphics.setColor(0);
            graphics.drawLine(1, messageBoxY + 6, 1, messageBoxY - 6 + messageBoxHeight);
            graphics.setColor(16777215);
            graphics.drawLine(2, messageBoxY + 6, 2, messageBoxY - 6 + messageBoxHeight);
            int rightX = screenWidth - 3;
            graphics.setColor(16777215);
            graphics.drawLine(rightX, messageBoxY + 6, rightX, messageBoxY - 6 + messageBoxHeight);
            rightX++;
            graphics.setColor(0);
            graphics.drawLine(rightX, messageBoxY + 6, rightX, messageBoxY - 6 + messageBoxHeight);
            rightX++;
            graphics.setColor(0);
            graphics.drawLine(rightX, messageBoxY + 6, rightX, messageBoxY - 6 + messageBoxHeight);
            GMIDlet.drawFrame(11, 0, messageBoxY, 2, 2, 0, 0);
            GMIDlet.drawFrame(11, screenWidth - 6, messageBoxY, 2, 2, 1, 0);
            GMIDlet.drawFrame(11, 0, messageBoxY + messageBoxHeight - 6, 2, 2, 0, 1);
            GMIDlet.drawFrame(11, screenWidth - 6, messageBoxY + messageBoxHeight - 6, 2, 2, 1, 1);
            if (messageArrowFrame > 0) {
                GMIDlet.drawFrame(17, screenWidth - 42, messageBoxY + messageBoxHeight - 15, 5, 1, messageArrowFrame, 0);
            } else if (messageArrowFrame > -1) {
                GMIDlet.drawFrame(17, 0, messageBoxY + messageBoxHeight - 15, 5, 1, 0, 0);
            }
            int textY = messageBoxY + 4;
            // messageFirstLine + messageLineCount must not go past the end of messageLines; line
            // spacing comes from TextRenderer.lineHeight(1).
            for (int line = messageFirstLine; line < messageFirstLine + messageLineCount; line++) {
                TextRenderer.drawText(1, messageLines[line], 10, textY, 20);
                textY += TextRenderer.lineHeight(1);
            }
        }
    }

    /**
     * Draws a fixed bar 110 pixels wide and 13 high at x, y, filled in proportion to value out of
     * max. Nothing is drawn when max is 0 or less.
     */
    public static void drawBar(int max, int value, int x, int y, int height, int width, int backColor, int topColor,
            int fullLightColor, int fullDarkColor, int fullColor, int emptyLightColor, int emptyDarkColor,
            int borderColor) {
        if (max > 0) {
            int left = x;
            int bottom = y + 13 - 1;
            graphics.setColor(16777215);
            graphics.drawLine(left, y, left + 110 - 1, y);
            graphics.setColor(backColor);
            graphics.fillRect(left, y + 1, 110, 11);
            graphics.setColor(topColor);
            graphics.drawLine(left, y + 1, left + 110 - 1, y + 1);
            int clamped;
            int filled;
            // Negative values count as 0; for example, max 40 and value 10 give 10*110/40 = 27
            // filled pixels.
            if ((filled = (clamped = value < 0 ? 0 : value) * 110 / max) > 0) {
                graphics.setColor(fullLightColor);
                graphics.drawLine(left, y + 2, left + filled - 1, y + 2);
                graphics.setColor(fullDarkColor);
                graphics.drawLine(left, bottom - 2, left + filled - 1, bottom - 2);
            }
            graphics.setColor(fullColor);
            // A fill width of 0 draws nothing, so an empty bar shows only its empty-color lines.
            graphics.fillRect(left, y + 3, filled, 7);
            if (filled < 110) {
                graphics.setColor(emptyLightColor);
                graphics.drawLine(left + filled, y + 2, left + 110 - 1, y + 2);
                graphics.setColor(emptyDarkColor);
                graphics.drawLine(left + filled, bottom - 2, left + 110 - 1, bottom - 2);
            }
            graphics.setColor(0);
            graphics.drawLine(left, bottom - 1, left + 110 - 1, bottom - 1);
            graphics.setColor(16777215);
            graphics.drawLine(left, bottom, left + 110 - 1, bottom);
            // Cap frames are drawn just outside both ends of the bar.
            GMIDlet.drawFrame(18, left - 2, y + 1, 2, 1, 0, 0);
            GMIDlet.drawFrame(18, left + 110, y + 1, 2, 1, 1, 0);
        }
    }
}
