/*
 * Holds the game world's shared state and drives its mode changes and drawing. enterMode resets
 * the presentation flags and dispatches on gameMode and nextAction: it starts or advances a level,
 * resets the current one, or sets up a boss. It then clears the event slots and suspends the world
 * until resume is called. resetLevel puts the camera on the player, restores or starts the score
 * counters, and turns cell-based ranges into pixels before calling placeObjects and saveCheckpoint.
 * Key events set or clear bits in inputBits only while not suspended. paint draws the scene, HUD,
 * cinematic bars and message box through the static graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;
import java.io.DataInputStream;

/**
 * Almost every field is static, so all instances share the counters, the key mask, the message box
 * and the boss state; only camera, actor arrays and per-screen flags belong to the instance.
 */
public final class GameWorld {
    /**
     * While true, hitPlayer and killPlayer return without changing anything.
     * Toggled by the "44*" code. When set, a blocked move while flying in stage type 8 swaps
     * helper sprite 1 to sequence 2 instead of calling killPlayer.
     */
    private static boolean collisionOff = false;
    /**
     * Level index to jump to when the current level is skipped
     */
    private static int[] nextLevelTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Static Graphics used by paint and by the static drawBar; it must be assigned before either
     * one draws.
     */
    static Graphics graphics;
    /**
     * Declared as MainCanvas2 but cast to MainCanvas for the mode, form and repaint calls in
     * loadLevel.
     */
    private MainCanvas2 canvas;
    /**
     * While true, keyPressed, keyReleased and paint return at once; enterMode and suspend set it,
     * resume clears it.
     * While true, runFrame skips scripts, text, all phase updates and repainting, but still counts
     * the frame and paces it.
     * The "53*" skip code also sets it.
     */
    private boolean suspended;
    /**
     * Counts runFrame calls. The one-time start-up in runFrame waits until this has passed 1.
     */
    private static int frameCount;
    static int screenWidth;
    /**
     * Screen height in pixels; moveEnemies resets an enemy that falls more than half this height
     * below cameraMaxY.
     */
    private static int screenHeight;
    /**
     * Half the visible width. The player is clamped to within viewHalfWidth - 11 beyond cameraLeftLimit/cameraMaxX,
     * and the camera target is kept within about this distance of the player.
     * viewHalfWidth also widens the right-hand limit past cameraMaxX before an off-map bullet is
     * hidden.
     * Half the visible width around cameraX; it is the horizontal view test for delay-12/13
     * spawns and the unit of the easing bands in case 99.
     */
    private static int viewHalfWidth;
    private static int scrollX;
    private static int scrollY;
    private static int softKeyFrame0;
    private static int softKeyFrame;
    private static int choiceFrame;
    private static int softKeyCols;
    private static int softKeyRows;
    private boolean active;
    /**
     * Set by advanceStage and leaveBonusStage once a different level has been selected.
     */
    private boolean levelChanged = false;
    public static boolean loading;
    /**
     * Displayed value that climbs toward score in phases 1, 3 and 8, closing roughly a tenth
     * of the gap each frame and never passing it.
     */
    public static int displayedScore;
    private static int score;
    public static int deaths;
    public static int time;
    public static int coins;
    /**
     * totalCoins and totalKeys are the values the "52*" code restores into coins and keys.
     */
    public static int totalCoins;
    public static int keys;
    public static int totalKeys;
    /**
     * When true, resetLevel restores the saved* snapshot instead of starting or accumulating
     * counters; advanceStage and leaveBonusStage clear it.
     */
    public static boolean retry;
    /**
     * Snapshot of the counters taken near the end of each resetLevel, so a retry returns to the
     * values the level began with.
     */
    private static int savedScore;
    private static int savedTime;
    private static int savedCoins;
    private static int savedKeys;
    private static int savedStage;
    public static int timeBudget;
    /**
     * When non-null, paint draws the message box and shows lines messageFirstLine up to
     * messageFirstLine + messageLineCount - 1.
     * Lines of on-screen text. A non-null value means a text box is open: level scripts then pause
     * unless bonusShown is set, and the input bits page through the lines.
     * A start and end of -1 mean no message range is active; resetMessage returns all four fields
     * to that empty state.
     */
    private static String[] messageLines;
    /**
     * linesPerPage is the page size. messageFirstLine is the index of the top visible line and only ever
     * moves by whole pages.
     */
    private static int linesPerPage;
    private static int messageFirstLine;
    private static int messageBoxHeight;
    private static int messageLineCount;
    private static int messageArrowFrame;
    private int messageBoxY;
    private boolean messageAtTop;
    /**
     * Starts at -1. Only setState mode 4 changes it, to 100.
     * A value of -1 means the open text box closes on input alone. Any other value names an extra
     * condition, checked in runFrame's closeCondition switch, that can also close the box.
     */
    private int closeCondition = -1;
    private static int messageColor;
    /**
     * Each slot holds at least three shorts; enterMode zeroes the first three of every slot on
     * each mode change.
     * One short array per frame list; the first five slots of each stay zero and the values read
     * from the stream start at index 5.
     */
    private static short[][] scripts;
    private static boolean bonusShown;
    private static boolean busy;
    private static short choiceOffset;
    /**
     * Script index run when bit 256 arrives while a text box is open and choiceOffset is positive.
     */
    private static short choiceScript;
    private int lastScript = -1;
    /**
     * stepActor sets this to -1 when actors[0] finishes its seq 90 sequence.
     */
    public static int startObjFrame;
    /**
     * Script started once at start-up when it is not negative. victoryScript and gameOverScript
     * are script indices started on boss defeat and when deaths runs below zero.
     */
    private static int introScript;
    /**
     * Script target that startScript receives when the last hit of a delay-92 effect brings
     * bossHealth to zero.
     */
    private static int victoryScript;
    /**
     * When deaths run out, a value of 0 or more starts that script. A negative value reloads the
     * current level instead.
     */
    private static int gameOverScript;
    private static int eventActor;
    private static int eventTimer;
    private static boolean dropToGround;
    private static boolean fastMode;
    /**
     * Gate for hitPlayer and killPlayer: both do nothing until this is true.
     */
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
     * Layout type byte from the level header. 0 loads no tile map, while 1 and 8, then 2, 5, 6 and
     * 7, then 3 each read a different parameter block. Any nonzero value also sets up the player
     * and background sprites.
     * Selects which update branch runFrame takes each frame. Phase 0 also enables extra text-box
     * keys.
     * Phase code: 2 and 7 switch actors at sequence offset 6 or 7 to the weapon branch, and 8
     * makes a last-life contact call reloadLevel.
     */
    public static byte gameMode;
    private static byte previousMode;
    public static short playerSpriteId;
    /**
     * Static and built only while null, so the sprite chosen on the first qualifying load is kept
     * on later loads, which only move it to the new spawn point.
     * Read by every chase band, spawn test and contact check, and moved directly when it bounces
     * off an actor's top.
     */
    private static AnimatedSprite player;
    /**
     * Holds a state code rather than a count: restartLevel sets 0, killPlayer sets 13 and
     * hitPlayer sets 14, and hitPlayer won't run again while it is 14.
     * Read here as a mode code. 10–12 freeze the descending player, 13 swallows input and stops
     * object triggers, and 14 disables boss contact damage. Values from 10 to 65 other than 13
     * drop by 10 when a text box closes with cameraFollows set.
     * Movement mode read by updatePlayerInput: 1 free flight, 3 horizontal-only movement clamped
     * to bounds, 10 to 12 scripted with input discarded, 13 input discarded, 14 respawn, 66
     * idle, anything else normal walking and jumping.
     * Only the value 1 is tested here; handlePlayerContact may drop it to 0 while door sprite 1
     * shows its first sequence.
     * A value of 1 arms a one-shot check in moveEnemies that switches playerEffects[1] to sequence 2
     * and sets this to 0. A value of 14 stops delay-94 effects from hitting the player.
     */
    private static int playerState;
    /**
     * In states 10 to 12 the player is moved by velocity only once this counter has dropped below
     * zero.
     */
    private static int moveDelay;
    /**
     * playerAnimState holds the last animation code applied by updateActorLogic. playerAnimFrame
     * counts frames since that change and is negative during the countdown in animation state 10.
     * All chase and spawn triggers are skipped while this equals 10; the delay-90 lead in slot 0
     * also waits while it equals 22.
     */
    private static int playerAnimState;
    private static int playerAnimFrame;
    /**
     * Result of tileMap.moveSprite for the player. Bit 2 acts as ground contact, because a jump
     * needs it together with zero vertical velocity. Bits 4 and 8 act as side contact. The whole
     * value 16 makes the player die via killPlayer.
     */
    private byte playerCollisionFlags = 0;
    /**
     * Checkpoint pose that saveCheckpoint copies from the player's start fields; restartLevel
     * restores it when deaths falls below zero.
     */
    private int checkpointX;
    private int checkpointY;
    private int checkpointDir;
    public static short bulletSpriteId;
    /**
     * Only one bullet exists, so a new shot needs bullet.visible to be false. Sequence 0 means in
     * flight and sequence 1 means stopped by stopBullet.
     * Consumed by actors at offset 6 or 7 during phase 2 or 7: overlapping it launches attackIndex
     * and hides it.
     */
    private static AnimatedSprite bullet;
    private byte bulletMoveResult = 0;
    /**
     * At firing, the bullet's X velocity is this value with its sign set by facing, and its Y
     * velocity is this value unchanged.
     */
    public static int bulletSpeed;
    /**
     * maxBulletWallHits is the number of blocked moves a bullet survives. bulletWallHits counts those
     * blocked moves and is reset to 0 on every shot.
     */
    public static byte maxBulletWallHits;
    private static byte bulletWallHits;
    /**
     * Margin passed to isInView when deciding whether a flying bullet has left the view.
     */
    public static byte bulletViewMargin;
    /**
     * Set to 1 when a delay-90 actor is wrecked, and passed to stepActor when an offset 6/7
     * actor meets bullet.
     * Action that applyAttack passes to stepActor as seq. A value of 2 keeps the background
     * projectile visible after it hits.
     */
    private static int attackIndex;
    /**
     * Any value of -1 or lower hides the HUD tile. Otherwise it picks the tile column.
     * -1 or lower disables firing. A value of 1 lets a second fire press launch the player upward
     * into flight state 1.
     */
    private static int playerWeapon;
    /**
     * Horizontal fixed-point speed of delay-2 projectiles, signed toward the player by
     * spawnEffect.
     */
    public static int walkSpeed;
    /**
     * Read in pairs by spawnEffect: indices 0 and 1 give speed and moveSteps for owners with delay
     * 5 or 6, indices 2 and 3 for delay 15 or 16.
     * Read in pairs: entries 0 and 1 are the speed and the slow-down step for delay 5/6 effects,
     * and entries 2 and 3 are the same for delay 15/16 effects.
     */
    public static int[] levelSpeeds;
    /**
     * Used by spawnEffect as the fixed-point fall speed of delay-9 and delay-92 projectiles.
     */
    public static int runSpeed;
    public static int climbSpeed;
    /**
     * In phase 5, actors[0] is the boss and the later entries form a pool of projectiles, reused
     * by taking the first invisible one. Phase 6 moves actors[0] together with the towers.
     * Actors updated each tick; an actor's index is stored in its projectile's reserved field as
     * the owner id. For delay 90, slot 0 and the other slot act as a pair.
     * actors[1] also takes part in seq 90 in stepActor. An actor's reserved field holds the index
     * of its live effect when it is 0 or more, and a negative marker otherwise.
     * actors[0] = main actor
     */
    private AnimatedSprite[] actors;
    public static byte defaultFollowerSpriteId;
    /**
     * Shared projectile pool. A slot counts as free only when it is neither visible nor
     * pendingRestart; the owner keeps the slot index in reserved and the projectile keeps the
     * owner's index.
     * Projectiles and other effects. One counts as active only while pendingRestart is set, and
     * releaseEffect clears that flag.
     */
    private AnimatedSprite[] effectSprites;
    // sine table in 10-degree steps, scaled by 10000
    /**
     * Indexed by an angle in degrees divided by 10; steerToward reads indices 0 to 45 and
     * spawnEffect reads 12 and 33, and each product with a speed is divided by 10000.
     */
    private static final int[] SINE_TABLE;
    /**
     * Passed to isNearHorizontally to decide which actors get updated at all.
     */
    private static byte actorUpdateRange;
    /**
     * Code 92 makes the respawn in state 14 continue in state 3 with animation 15. Any other code
     * returns to state 0.
     * Passed to stepActor when the player lands on an actor whose delay is above 89.
     */
    private static byte bossType;
    private static int bossMaxHealth;
    /**
     * Hit counter for boss fights. Tower hits and reflected shots decrement it, and the boss
     * sequences finish once it reaches zero.
     * Set together with bossMaxHealth from slot 0's frame count when a delay-90 partner is wrecked;
     * a partner hitting a wall can only be wrecked while this is 0 or below.
     * Remaining hits, counted down by seq 90 in stepActor and by delay-92 effects that strike
     * actors[0] while rising.
     */
    private static int bossHealth;
    /**
     * Copied into a delay-92 actor's reserved after each chain step.
     * Written into the owner's reserved field, narrowed to a byte, when a delay-94 effect is
     * released.
     */
    private static short fireOffset;
    private boolean animating;
    /**
     * setupBoss converts these from cells to pixels in place, so they must still hold cell values
     * when it runs.
     * Filled by an option record: phases 1 and 8 store each byte times 22, while phases 2, 5, 6
     * and 7 store the raw bytes. It is set to null at the start of every load, so it stays null
     * when the level has no such option.
     * Arena coordinates. [0] and [2] are the left and right x limits, [1] and [3] are y values,
     * and [4]/[5] bound an x span where the beam floor in boss sequence 9 rises.
     * Element 0 is the left limit and element 2 the right limit on player.x in state 3.
     * Arena box used by delay-92 effects. Entries 0 and 2 are the x limits, entry 1 is the y past
     * which the effect counts as falling, and entry 3 is the floor y.
     */
    private static int[] bounds;
    /**
     * Entry 0 is stored as ((b * 22) << 8) / 100 and the rest as raw bytes; it is null when the
     * level has no such option.
     * Tuning values. [0] is projectile speed and [1] the steering frames a new projectile gets.
     * [2] is both the tower push length in phase 6 and the reflected-shot speed. [3] is the
     * per-frame push distance and the reflected shot's steering frames.
     * Indices 0 and 1 give speed and moveSteps for delay-94 projectiles.
     * Only entry 0 is read, as the chase speed of delay-94 effects.
     */
    private static int[] attackTable;
    /**
     * Index order matters: when a push is blocked, moveEnemies re-stacks only enemies with a lower
     * index than the pusher.
     */
    private AnimatedSprite[] enemies;
    /**
     * Tile map queried for object triggers every phase and for the player's collisions in phase 3.
     * Tile map whose checkLedge result is masked with 12 to decide when an actor is blocked and
     * turns around.
     * Tile map queried for gravity, wall hits and sprite moves.
     */
    private TileMap tileMap;
    private int tilesetId = -1;
    private int tilesetVariant;
    private int cameraMinX;
    private int cameraMinY;
    /**
     * collectItem copies this value, and levelMaxX, back into cameraMinX, cameraLeftLimit and cameraMaxX each time an item
     * is collected.
     */
    private int levelMinX;
    private int levelMaxX;
    private int cameraLeftLimit;
    private int cameraMaxX;
    /**
     * Lower limit used with screenHeight to decide when a falling enemy has left the area.
     */
    private int cameraMaxY;
    /**
     * cameraTargetX/cameraTargetY are the targets each phase writes before calling moveCamera.
     * cameraX/cameraY are read as the centre of the current view.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeed;
    /**
     * Camera centre in world pixels: the view spans cameraX plus or minus viewHalfWidth, and case
     * 99 eases toward a band measured from it and cameraY.
     */
    private int cameraX;
    private int cameraY;
    /**
     * First read as a backdrop resource number, then replaced by 7, the image slot the backdrop is
     * loaded into, or by -1 when there is none or loading failed. loadLayout branches on its sign.
     */
    private int bgIndex;
    private int bgWidth;
    private int bgHeight;
    private int horizonOffset;
    private int bgScale;
    private int skyColor;
    private int groundColor;
    private int bgMinX;
    private int bgMaxX;
    private int bgMinY;
    private int bgMaxY;
    private int bgScrollX;
    private int bgScrollY;
    /**
     * Ratio of horizontal backdrop travel to camera travel in 8.8 fixed point, so 256 means the
     * backdrop moves one to one with the camera.
     */
    private int bgRatioX;
    /**
     * Same 8.8 ratio as bgRatioX, but for vertical travel.
     */
    private int bgRatioY;
    /**
     * Solid platforms. Side hits against them, shown by mask bits 0x0c from resolveCollisions,
     * turn actors and block pushes.
     */
    private AnimatedSprite[] platforms;
    private AnimatedSprite[] iconSprites;
    private AnimatedSprite[] elevators;
    /**
     * Vertical travel limits for hazards, two per entry. elevatorRanges[2i] is the largest y allowed
     * for hazards[i] and elevatorRanges[2i+1] the smallest.
     */
    private int[] elevatorRanges;
    /**
     * Base index in collectibles of the score sprites; the sprite for a slot is collectibles[scoreSpriteBase
     * + slotIdx]. A negative value shows none.
     */
    private static int scoreSpriteBase;
    /**
     * Built from the templates after all sprite arrays are read. Phase 8 makes one copy per
     * template; other phases make one hidden placeholder per actor, followed by one sprite per
     * packed code, in that order.
     * Collectible items, also used as the score sprites through scoreSpriteBase.
     */
    private AnimatedSprite[] collectibles;
    /**
     * Each int packs a template index in bits 26-27, x in bits 13-25 and y in bits 0-12. The array
     * is emptied when the level has no templates.
     */
    private int[] collectibleCodes;
    /**
     * Slot 1 gates behaviour: while it is visible handleBossContact ignores collisions and the delay-90
     * lead does not chase.
     * Entry 1 blocks delay-92 and delay-94 effects while it is visible. Entry 2 is placed at an
     * actor when seq 2 hits it.
     */
    private AnimatedSprite[] playerEffects;
    private AnimatedSprite[] helpers;
    private AnimatedSprite[] switches;
    /**
     * Towers indexed by an enemy's timeout minus one. Each enemy that reaches one advances its
     * sequence.
     * Slot 1 is shown as the wreck of a delay-90 actor at its last position.
     */
    private AnimatedSprite[] doors;
    /**
     * A positive value makes resetLevel play the entry sequence, in which a helper travels to the
     * first door; each time that path runs it adds 4 to the value.
     * Frame countdown used in states 10 to 12 to stage a scripted sequence around helpers[0]
     * and doors[0].
     */
    private static byte entrySpeed;
    private AnimatedSprite exitSprite;
    /**
     * Two entries per section: the even one holds a leading value followed by the frame shorts,
     * and the odd one holds five shorts per record. It is filled only in phase 0.
     */
    private static short[][] spawnTable;
    /**
     * Read by enterMode in mode 0: 0 moves to the next level, -1, -2 and -3 advance the stage (-2
     * also switches to mode 1), and any other value is used as the level number.
     */
    private static byte nextAction;
    /**
     * When lastKeyA, lastKeyB and bossWaitTimer are all 0 or more, collectItem calls setState with
     * the two keys.
     */
    private static int lastKeyA;
    private static int lastKeyB;
    /**
     * Frame countdown used while closeCondition is 100; it is reset to -1 when that wait ends.
     * Selects the last setState argument: 3 when it is zero, 4 when it is positive.
     */
    private static int bossWaitTimer;
    /**
     * Bit mask of held keys: keyPressed ORs in keyToMask(key) and keyReleased clears it; suspend,
     * resume and stage changes reset it to 0.
     * Bit set of pressed keys. inputLatched is this frame's copy, taken before the text box can
     * zero inputBits.
     * Both input fields are cleared whenever the player bounces off an actor's top.
     * Cleared when the player bounces a delay-92 effect off its top.
     */
    private static int inputBits;
    /**
     * Like inputBits, bit 256 is cleared at the start of every updatePlayerInput.
     */
    private static int inputLatched;
    /**
     * Milliseconds left of the current frame after all work, so a negative value means the frame
     * ran over.
     */
    private static long lastFrameTime;
    private long frameStart;
    /**
     * Set when a delay-92 effect lands in sequence 4, and cleared once the delayed sound has
     * played.
     */
    private boolean cleared = false;
    /**
     * Frame counter after the boss falls.
     */
    private int elapsed = 0;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        softKeyFrame0 = 0;
        softKeyFrame = 1;
        choiceFrame = 5;
        softKeyCols = 7;
        softKeyRows = 1;
        linesPerPage = 4;
        messageFirstLine = 0;
        messageBoxHeight = -1;
        messageLineCount = -1;
        // -1 hides the box arrow; 0 draws frame 0 at the left edge, and any positive value draws
        // that frame near the right edge.
        messageArrowFrame = -1;
        bonusShown = false;
        startObjFrame = -1;
        introScript = -1;
        victoryScript = -1;
        gameOverScript = -1;
        eventActor = -1;
        eventTimer = -1;
        dropToGround = false;
        fastMode = true;
        barHeight = 0;
        gameMode = 0;
        moveDelay = 0;
        SINE_TABLE = new int[]{0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000, 9848, 9397, 8660, 7660, 6428, 5000,
                3420, 1736, 1, -1736, -3420, -5000, -6428, -7660, -8660, -9397, -9848, -10000, -9848, -9397, -8660,
                -7660, -6428, -5000, -3420, -1736, 0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000};
        scoreSpriteBase = -1;
        entrySpeed = -1;
        lastKeyA = -1;
        lastKeyB = -1;
        bossWaitTimer = -1;
    }

    /**
     * Only stores the manager; all setup happens later through enterMode and the static state.
     */
    public GameWorld(MainCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * Presentation defaults are reset first so that each mode starts with no bars, the HUD shown
     * and a white message color, whatever the last mode left.
     */
    private void enterMode() {
        barHeight = 0;
        cinematic = false;
        closing = false;
        fastMode = true;
        messageColor = 16777215;
        switch (gameMode) {
            case 0:
                {
                    if (nextAction == 0) {
                        // The level number is incremented before the call, so level 3 becomes
                        // changeState(4, true).
                        changeState(++MainCanvas.level, true);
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
                    changeState(nextAction, true);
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
                player.setSequence(29);
                player.updateAnimation();
                player.delay = 29;
                playerAnimState = 29;
                player.prepareFrame();
                playerState = 0;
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
        closeCondition = -1;
        // Clears the first three entries of every slot so no event from the last mode carries
        // over.
        for (int slotIndex = 0; slotIndex < scripts.length; slotIndex++) {
            short[] slot = scripts[slotIndex];
            slot[0] = 0;
            slot[1] = 0;
            slot[2] = 0;
        }
        // Input and drawing stay off until resume is called.
        suspended = true;
    }

    /**
     * Configures the boss fight for bossType and records it in attackIndex. playerWeapon is
     * taken from the previous attackIndex minus one and forced to -1 when that is above 2: 2
     * gives 1, while 90 gives -1. Waypoints are turned from cell indices into pixels with 22 per
     * cell.
     */
    private final void setupBoss() {
        deaths = 3;
        switch (bossType) {
            case 90:
                {
                    // playerWeapon uses the previous attackIndex, so it must be computed before
                    // attackIndex is overwritten on the next line.
                    playerWeapon = attackIndex - 1;
                    if (playerWeapon > 2) {
                        playerWeapon = -1;
                    }
                    attackIndex = 90;
                    bossHealth = bossMaxHealth = actors[1].defaultDirection;
                    actors[1].setSequence(5);
                    actors[1].updateAnimation();
                    actors[1].directionOverride = 3;
                    AnimatedSprite boss = actors[1];
                    // Both actors reverse their horizontal direction.
                    boss.fixedVelX = -boss.fixedVelX;
                    actors[0].setSequence(5);
                    actors[0].updateAnimation();
                    actors[0].directionOverride = 3;
                    AnimatedSprite partner = actors[0];
                    partner.fixedVelX = -partner.fixedVelX;
                    // The partner is placed at the boss's x.
                    actors[0].x = actors[1].x;
                    actors[0].fixedX = actors[0].x << 8;
                    // Cells become pixels, and entries 1 and 2 move one cell further: cell 5 gives
                    // 110 for entry 0 and 132 for entries 1 and 2.
                    bounds[0] = bounds[0] * 22;
                    bounds[1] = bounds[1] * 22 + 22;
                    bounds[2] = bounds[2] * 22 + 22;
                    return;
                }
            case 91:
            case 95:
                {
                    playerWeapon = attackIndex - 1;
                    if (playerWeapon > 2) {
                        playerWeapon = -1;
                    }
                    attackIndex = 91;
                    if (bossType == 91) {
                        // Type 91 has no health bar: a max of -1 makes drawBar draw nothing, and
                        // 999 is the starting health. It is taken out of totalKeys unless this is
                        // a retry.
                        bossHealth = 999;
                        bossMaxHealth = -1;
                        if (!retry) {
                            totalKeys--;
                        }
                    } else {
                        bossHealth = bossMaxHealth = actors[0].defaultDirection;
                        // Cells become pixels in 8.8 fixed point and are then divided by 100
                        // (multiplication binds before the shift): 50 gives 50*22<<8 = 281600,
                        // then 2816.
                        attackTable[2] = (attackTable[2] * 22 << 8) / 100;
                    }
                    AnimatedSprite leader = actors[0];
                    // Every enemy is locked first, then only the leader is marked as controlled.
                    for (int index = 0; index < actors.length; index++) {
                        actors[index].pendingRestart = true;
                    }
                    leader.stopped = true;
                    leader.directionOverride = 3;
                    leader.setSequence(16);
                    leader.updateAnimation();
                    leader.setVisible(true);
                    leader.timeout = 100;
                    // The velocities are saved scaled by ten and then zeroed, so the leader starts
                    // the fight standing still.
                    leader.initialSpeedX = leader.fixedVelX * 10;
                    leader.initialSpeedY = leader.fixedVelY * 10;
                    leader.fixedVelX = 0;
                    leader.fixedVelY = 0;
                    for (int index = 0; index < effectSprites.length; index++) {
                        effectSprites[index].setVisible(false);
                        // Each part gets the boss type as its action, and refresh is called after
                        // setting it.
                        effectSprites[index].delay = bossType;
                        effectSprites[index].prepareFrame();
                    }
                    // Needs at least two boss parts; the variant of the second part is narrowed to
                    // a byte.
                    fireOffset = (byte) effectSprites[1].boxHeight;
                    bounds[0] = bounds[0] * 22 + 22;
                    bounds[1] = bounds[1] * 22 + 22;
                    bounds[2] = bounds[2] * 22 + 22;
                    bounds[3] = bounds[3] * 22 + 22;
                    // Entry 4 is the only one here without the extra cell of offset.
                    bounds[4] = bounds[4] * 22;
                    bounds[5] = bounds[5] * 22 + 22;
                    return;
                }
            case 92:
                playerWeapon = attackIndex - 1;
                if (playerWeapon > 2) {
                    playerWeapon = -1;
                }
                attackIndex = 92;
                bossHealth = bossMaxHealth = actors[0].defaultDirection;
                actors[0].reserved = -20;
                actors[0].setSequence(5);
                actors[0].updateAnimation();
                player.jumpSequence = 23;
                // The +11 moves the point to a cell center: cell 4 gives 121 for entry 0 and 77
                // for entry 2, which sits one cell back.
                bounds[0] = bounds[0] * 22 + 22 + 11;
                bounds[1] = bounds[1] * 22;
                bounds[2] = bounds[2] * 22 - 22 + 11;
                bounds[3] = bounds[3] * 22;
                return;
            case 94:
                playerWeapon = attackIndex - 1;
                if (playerWeapon > 2) {
                    playerWeapon = -1;
                }
                // Type 94 stores 92 as the active type, so later playerWeapon values match those of
                // type 92.
                attackIndex = 92;
                bossHealth = bossMaxHealth = actors[0].defaultDirection;
                actors[0].reserved = -20;
                // Both doors start one animation past their base one.
                doors[0].jumpSequence = (byte) (doors[0].restartSequence + 1);
                doors[1].jumpSequence = (byte) (doors[1].restartSequence + 1);
                actors[0].setSequence(4);
                actors[0].updateAnimation();
                bounds[0] = bounds[0] * 22 + 22;
                bounds[1] = bounds[1] * 22 + 22;
                bounds[2] = bounds[2] * 22 + 22;
                bounds[3] = bounds[3] * 22 + 22;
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
        player.setSequence(0);
        player.delay = 0;
        player.updateAnimation();
        player.prepareFrame();
        bullet.prepareFrame();
        // Values below -1 are raised to -1, and playerWeapon then becomes -2.
        if (attackIndex < -1) {
            attackIndex = -1;
        }
        playerWeapon = attackIndex - 1;
        if (playerWeapon > 2) {
            playerWeapon = -1;
        }
        player.moveSteps = -1;
        // The camera centers on the player and is clamped to its bounds: a player at x 30 with
        // cameraMinX 60 gives a camera x of 60.
        this.cameraX = player.x;
        this.cameraY = player.y;
        this.cameraX = this.cameraX < cameraMinX ? cameraMinX : this.cameraX > cameraMaxX ? cameraMaxX : this.cameraX;
        this.cameraY = this.cameraY < cameraMinY ? cameraMinY : this.cameraY > cameraMaxY ? cameraMaxY : this.cameraY;
        cameraFollows = true;
        playerState = 0;
        // Turns the camera center into the top-left corner of the view, using viewHalfWidth across
        // and half of screenHeight down.
        int left = this.cameraX - viewHalfWidth;
        int top = this.cameraY - (screenHeight >> 1);
        tileMap.scrollTo(left, top);
        if (retry) {
            // A retry restores the counters and the stage saved at the start of the level, and
            // resets deaths to 3.
            score = displayedScore = savedScore;
            time = savedTime;
            coins = savedCoins;
            keys = savedKeys;
            MainCanvas2.currentIndex = savedStage;
            deaths = 3;
        } else if (loading) {
            // A new game zeroes the counters, sets the totals from this level only, counts enemies
            // worth points and records the starting stage.
            score = 0;
            displayedScore = 0;
            time = 0;
            coins = 0;
            keys = 0;
            deaths = 3;
            totalCoins = collectibleCodes.length;
            totalCoins = collectibleCodes.length;
            totalKeys = 0;
            savedStage = MainCanvas2.currentIndex;
            for (int index = 0; index < actors.length; index++) {
                if (actors[index].timeout > 0) {
                    totalKeys++;
                }
            }
        } else {
            // A continuing game adds this level's targets and scoring enemies to the running
            // totals.
            totalCoins += collectibleCodes.length;
            for (int index = 0; index < actors.length; index++) {
                if (actors[index].timeout > 0) {
                    totalKeys++;
                }
            }
        }
        // The snapshot is taken after the counters are set, so a later retry returns to these
        // values.
        savedScore = displayedScore;
        savedTime = time;
        savedCoins = coins;
        savedKeys = keys;
        for (int index = 0; index < platforms.length; index++) {
            platforms[index].moveSteps = 0;
            // Only decorations with a positive start animation are restarted; all of them have
            // their phase cleared.
            if (platforms[index].jumpSequence > 0) {
                platforms[index].setSequence(platforms[index].jumpSequence);
                platforms[index].updateAnimation();
                platforms[index].prepareFrame();
            }
        }
        // movement ranges are stored in cells and converted to pixels, smaller bound first
        for (int index = 0; index < actors.length; index++) {
            switch (actors[index].delay) {
                case 1:
                    // Action 1 gets a zero-width range at its own x.
                    actors[index].group = actors[index].x;
                    actors[index].health = actors[index].x;
                    break;
                case 7:
                case 8:
                case 9:
                case 92:
                    // The far bound becomes the pixel center of its cell, and the two bounds are
                    // ordered: cell 10 gives 231, so x 100 yields 100..231 and x 300 yields
                    // 231..300.
                    actors[index].health = actors[index].health * 22 + 11;
                    if (actors[index].health > actors[index].x) {
                        actors[index].group = actors[index].x;
                        break;
                    }
                    actors[index].group = actors[index].health;
                    actors[index].health = actors[index].x;
                    break;
                case 10:
                    // Vertical movers use the top edge of the cell (no +11), and the bounds are
                    // ordered against y.
                    actors[index].group = actors[index].group * 22;
                    if (actors[index].group < actors[index].y) {
                        actors[index].health = actors[index].y;
                        break;
                    }
                    actors[index].health = actors[index].group;
                    actors[index].group = actors[index].y;
                    break;
                default:
                    break;
            }
            // Every enemy timer is set to -1, including any value set by an earlier setupBoss.
            actors[index].reserved = -1;
        }
        if (effectSprites != null) {
            for (int index = 0; index < effectSprites.length; index++) {
                effectSprites[index].reserved = -10;
            }
        }
        elevatorRanges = null;
        // Two entries per elevator, so the array is rebuilt at twice the elevator count each time.
        elevatorRanges = new int[elevators.length << 1];
        // two entries per elevator, larger y first
        for (int index = 0; index < elevators.length; index++) {
            // Example: y 100 and group 10 give 100 and 220, which are swapped to 220, 100.
            elevatorRanges[index << 1] = elevators[index].y;
            elevatorRanges[(index << 1) + 1] = elevators[index].group * 22;
            if (elevatorRanges[index << 1] < elevatorRanges[(index << 1) + 1]) {
                int swap = elevatorRanges[index << 1];
                elevatorRanges[index << 1] = elevatorRanges[(index << 1) + 1];
                elevatorRanges[(index << 1) + 1] = swap;
            }
        }
        // moves row positions from a 22-pixel to a 23-pixel grid
        for (int index = 0; index < collectibles.length; index++) {
            if (collectibles[index].delay == 2) {
                int oldY = collectibles[index].y;
                // Example: y 55 gives (55-11)/22 = 2, then 2*23 + 2 + 11 = 59.
                collectibles[index].y = (oldY - 11) / 22 * 23 + 2 + 11;
            }
        }
        // Runs only after all the ranges and positions above are in pixels.
        placeObjects();
        bonusShown = false;
        if (entrySpeed > 0) {
            // Entry sequence: the camera stops following, helper 0 moves from the player to the
            // first door at entrySpeed, the player is held in action 18 with no velocity, and the
            // bars start at full height.
            cameraFollows = false;
            helpers[0].setVisible(true);
            helpers[0].x = player.x;
            helpers[0].y = player.y;
            helpers[0].fixedX = helpers[0].x << 8;
            helpers[0].fixedY = helpers[0].y << 8;
            helpers[0].moveTo(doors[0].x, doors[0].y, entrySpeed);
            helpers[0].setSequence(8);
            helpers[0].updateAnimation();
            helpers[0].setVisible(true);
            playerState = 10;
            player.setSequence(18);
            player.updateAnimation();
            playerAnimState = 18;
            player.delay = 18;
            player.fixedVelX = 0;
            player.fixedVelY = 0;
            moveDelay = 3;
            entrySpeed += 4;
            cameraTargetX = this.cameraX = cameraMinX;
            // The camera starts at the left bound; y is capped only at the upper bound here.
            cameraTargetY = this.cameraY = player.y > cameraMaxY ? cameraMaxY : player.y;
            cinematic = true;
            barHeight = 55;
        } else if (introScript >= 0) {
            // When no entry sequence runs, a pending event starts script step 66 and takes control
            // away from the player.
            playerState = 66;
            player.visible = false;
        }
        saveCheckpoint(false);
    }

    /**
     * Places the collectibles at the pixel positions resetLevel has just worked out: each one
     * takes its current position as its start and fixed-point position, so a later reset or move
     * starts from the 23-pixel grid rather than from the cell it was loaded in.
     */
    private final void placeObjects() {
        for (int index = 0; index < collectibles.length; index++) {
            AnimatedSprite item = collectibles[index];
            item.startX = (short) item.x;
            item.startY = (short) item.y;
            item.fixedX = item.x << 8;
            item.fixedY = item.y << 8;
        }
    }

    /**
     * Selects the next stage when asked and records the finished level through MainCanvas2. Clearing
     * retry stops the next resetLevel from restoring the old snapshot, and clearing inputBits
     * drops keys held across the change.
     */
    private void advanceStage(boolean nextStage) {
        // Only nextAction -2 switches to mode 1 before the level begins.
        if (nextAction == -2) {
            gameMode = 1;
        }
        if (nextStage) {
            MainCanvas2.tryAdvance(MainCanvas2.currentIndex + 1);
        }
        retry = false;
        levelChanged = true;
        MainCanvas2.recordTime();
        inputBits = 0;
    }

    /**
     * Clears inputBits so no key stays held from before, then lets input and drawing through.
     */
    protected final void resume() {
        inputBits = 0;
        suspended = false;
    }

    /**
     * Clears inputBits at the same moment input is blocked, since releases are ignored while
     * suspended.
     */
    protected final void suspend() {
        inputBits = 0;
        suspended = true;
    }

    /**
     * Selects MainCanvas.level + 1 and clears the retry and key state; unlike advanceStage, it
     * does not call MainCanvas2.recordTime.
     */
    private void leaveBonusStage() {
        MainCanvas2.tryAdvance(MainCanvas.level + 1);
        retry = false;
        levelChanged = true;
        inputBits = 0;
    }

    /**
     * Ends the scene a script has played out (opcode 48, or the victory or game-over script
     * finishing). A true flag finishes the level as the "51*" code does, so the level is recorded
     * and runFrame returns true; false reloads the current level, as running out of lives does
     * when there is no game-over script.
     */
    private void endScene(boolean won) {
        if (!won) {
            changeState(MainCanvas.level, false);
        } else if (gameMode == 8) {
            leaveBonusStage();
        } else {
            advanceStage(true);
        }
    }

    /**
     * Held keys build up in inputBits as bits from keyToMask.
     */
    public final void keyPressed(int key) {
        if (suspended) {
            return;
        }
        inputBits |= keyToMask(key);
    }

    /**
     * Clears only this key's bit; any other keys still held stay set.
     */
    public final void keyReleased(int key) {
        if (suspended) {
            return;
        }
        int bit = keyToMask(key);
        inputBits &= ~bit;
    }

    /**
     * Modes 1, 3 and 8 show the score; modes 2, 5, 6 and 7 show the boss health bar instead. Any
     * other mode draws no scene, but the bars and the message box below are still drawn.
     */
    protected final void paint() {
        if (suspended) {
            return;
        }
        int height = MainCanvas.height;
        switch (gameMode) {
            case 1:
            case 3:
            case 8:
                {
                    drawScene();
                    GMIDlet.drawNumber(9, displayedScore, 6, screenWidth - 15, 10, true);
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
            graphics.setClip(0, messageBoxY, MainCanvas.width, MainCanvas.height);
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
            GMIDlet.drawImageTile(11, 0, messageBoxY, 2, 2, 0, 0);
            GMIDlet.drawImageTile(11, screenWidth - 6, messageBoxY, 2, 2, 1, 0);
            GMIDlet.drawImageTile(11, 0, messageBoxY + messageBoxHeight - 6, 2, 2, 0, 1);
            GMIDlet.drawImageTile(11, screenWidth - 6, messageBoxY + messageBoxHeight - 6, 2, 2, 1, 1);
            if (messageArrowFrame > 0) {
                GMIDlet.drawImageTile(17, screenWidth - 42, messageBoxY + messageBoxHeight - 15, 5, 1, messageArrowFrame, 0);
            } else if (messageArrowFrame > -1) {
                GMIDlet.drawImageTile(17, 0, messageBoxY + messageBoxHeight - 15, 5, 1, 0, 0);
            }
            int textY = messageBoxY + 4;
            // messageFirstLine + messageLineCount must not go past the end of messageLines; line
            // spacing comes from BitmapFont.getLineHeight(1).
            for (int line = messageFirstLine; line < messageFirstLine + messageLineCount; line++) {
                BitmapFont.drawString(1, messageLines[line], 10, textY, 20);
                textY += BitmapFont.getLineHeight(1);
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
            int clamped = value < 0 ? 0 : value;
            int filled = clamped * 110 / max;
            // Negative values count as 0; for example, max 40 and value 10 give 10*110/40 = 27
            // filled pixels.
            if (filled > 0) {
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
            GMIDlet.drawImageTile(18, left - 2, y + 1, 2, 1, 0, 0);
            GMIDlet.drawImageTile(18, left + 110, y + 1, 2, 1, 1, 0);
        }
    }

    /*
     * Runs one play screen: it draws the scrolling background, the tile map, every object layer and
     * the HUD, and sets up the wrapped text box for each state. setState and changeState update the
     * static flags and the text, and layoutText sizes the box from that text. drawScene, drawHud and
     * drawSoftKeys read these fields every frame. The static fields such as graphics, screenWidth and screenHeight must be
     * set before any drawing method runs.
     */
   /**
    * Every mode sets player.delay to 15 first, and only mode 5 can raise it to 17. Modes 0, 1, 3 and
    * 5 add 10 to playerState when it is below 10, so 3 becomes 13 and 12 stays 12. After the switch,
    * all modes clear the inputBits/inputLatched inputs and busy, load the text, wrap it and lay out the box
    * from its first line.
    */
   private final void setState(int arrowFrame, int textGroup, int textIndex, int mode) {
      player.delay = 15;
      switch (mode) {
         case 0:
            bonusShown = false;
            this.cameraFollows = false;
            dropToGround = true;
            this.goTo();
            if (playerState < 10) {
               playerState += 10;
            }
            break;
         case 1:
            bonusShown = true;
            if (playerState < 10) {
               playerState += 10;
            }
            break;
         case 2:
            this.goTo();
            bonusShown = false;
            break;
         case 3:
            bonusShown = false;
            dropToGround = true;
            if (playerState < 10) {
               playerState += 10;
            }
            break;
         case 4:
            this.closeCondition = 100;
            bonusShown = false;
            break;
         case 5:
            bonusShown = false;
            // This test uses playerState before the bump below, so a value of exactly 1 still leaves
            // dropToGround false.
            if (playerState != 1 && gameMode != 3) {
               dropToGround = true;
            } else {
               dropToGround = false;
               player.delay = 17;
            }
            this.goTo();
            if (playerState < 10) {
               playerState += 10;
            }
            break;
         default:
      }

      messageArrowFrame = arrowFrame;
      player.fixedVelX = 0;
      inputBits = 0;
      inputLatched = 0;
      busy = false;
      String text = MainCanvas2.getHelpText(textGroup, textIndex);
      // Wraps the text to 20 pixels less than the screen width.
      messageLines = MenuScreen.wrapText(text, screenWidth - 20, 1);
      messageFirstLine = 0;
      // This flag is set before layoutText runs, so messageBoxY always comes out 0 from setState.
      this.messageAtTop = true;
      this.layoutText();
   }

   /**
    * Points the camera target at the player, so a text box opened in modes 0, 2 and 5 shows the
    * player even when camera tracking has been turned off.
    */
   private void goTo() {
      this.cameraTargetX = player.x;
      this.cameraTargetY = player.y;
   }

   // Height and vertical position of the text box
   private void layoutText() {
      // Shows at most linesPerPage lines, counted from messageFirstLine. Example: linesPerPage 4, 6 wrapped
      // lines, messageFirstLine 0 gives 4 lines. messageFirstLine must not pass messageLines.length, or the
      // count goes negative.
      messageLineCount = Math.min(linesPerPage, messageLines.length - messageFirstLine);
      // The height is 18 pixels of padding plus one font advance per line. With an advance of 12,
      // four lines give 48 + 18 = 66.
      messageBoxHeight = messageLineCount * BitmapFont.getLineHeight(1) + 6 * 3;
      this.messageBoxY = this.messageAtTop ? 0 : 0 + screenHeight - messageBoxHeight;
   }

   private void changeState(int levelIndex, boolean sessionFlag) {
      loading = sessionFlag;
      retry = false;
      // The level a script or cheat moves to is the one recordTime and advanceStage then count.
      MainCanvas2.currentIndex = levelIndex;
      // Only the level just before MainCanvas2.level2 calls tryAdvance, and it does so before that
      // level starts.
      if (levelIndex == MainCanvas2.level2 - 1) {
         MainCanvas2.tryAdvance(MainCanvas.level);
      }

      this.loadLevel(levelIndex);
   }

   // Draws the background, the tile map and all level objects
   private void drawScene() {
      // The camera offset places the point (cameraX, cameraY) at screen position (viewHalfWidth, screenHeight/2). Every
      // layer below is drawn shifted by its negation.
      int offsetX = this.cameraX - viewHalfWidth;
      int offsetY = this.cameraY - (screenHeight >> 1);
      int bgOffsetY = offsetY;
      int bgOffsetX = offsetX;
      if (this.bgIndex >= 0) {
         int i;
         // Outside mode 3, the sky splits into two colors at half height plus horizonOffset. The image is
         // drawn twice, bgWidth apart, scrolled left by bgScrollX. In mode 3 the split is at x = viewHalfWidth, and
         // the image is stacked three times, bgHeight apart, scrolled up by bgScrollY.
         if (gameMode != 3) {
            graphics.setColor(this.skyColor);
            graphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) + this.horizonOffset);
            graphics.setColor(this.groundColor);
            graphics.fillRect(0, (screenHeight >> 1) + this.horizonOffset, screenWidth, screenHeight);
            GMIDlet.drawImageById(this.bgIndex, -this.bgScrollX, (screenHeight >> 1) + this.horizonOffset, 6);
            GMIDlet.drawImageById(this.bgIndex, -this.bgScrollX + this.bgWidth, (screenHeight >> 1) + this.horizonOffset, 6);
         } else {
            graphics.setColor(this.skyColor);
            graphics.fillRect(0, 0, viewHalfWidth, screenHeight);
            graphics.setColor(this.groundColor);
            graphics.fillRect(viewHalfWidth, 0, viewHalfWidth, screenHeight);
            GMIDlet.drawImageById(this.bgIndex, viewHalfWidth, -this.bgScrollY, 17);
            GMIDlet.drawImageById(this.bgIndex, viewHalfWidth, -this.bgScrollY + this.bgHeight, 17);
            GMIDlet.drawImageById(this.bgIndex, viewHalfWidth, -this.bgScrollY + 2 * this.bgHeight, 17);
         }

         // With a background, the doors are painted before the tile map, so the map covers them.
         // Without one, they are painted after it.
         for(i = 0; i < this.doors.length; ++i) {
            if (this.isNearHorizontally(this.doors[i], 3)) {
               this.doors[i].paint(-bgOffsetX, -bgOffsetY);
               this.doors[i].updateAnimation();
            }
         }

         this.tileMap.draw(bgOffsetX, bgOffsetY);
      } else {
         this.tileMap.draw(bgOffsetX, bgOffsetY);
         graphics.setClip(0, 0, screenWidth, screenHeight);

         for(int i = 0; i < this.doors.length; ++i) {
            if (this.isInView(this.doors[i], 2)) {
               this.doors[i].paint(-bgOffsetX, -bgOffsetY);
               this.doors[i].updateAnimation();
            }
         }
      }

      // Resets the clip to the full screen, because the tile map paint may have changed it.
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int i;
      for(i = 0; i < this.platforms.length; ++i) {
         this.platforms[i].paint(-offsetX, -offsetY);
         this.platforms[i].updateAnimation();
      }

      for(i = 0; i < this.iconSprites.length; ++i) {
         if (this.isInView(this.iconSprites[i], 1)) {
            this.iconSprites[i].paint(-offsetX, -offsetY);
         }

         // Props and coins advance their animation even when they are out of view, which keeps
         // them in step.
         this.iconSprites[i].updateAnimation();
      }

      for(i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].stopped) {
            this.enemies[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.elevators.length; ++i) {
         if (this.elevators[i].stopped) {
            this.elevators[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.actors.length; ++i) {
         if (this.actors[i].stopped) {
            this.actors[i].paint(-offsetX, -offsetY);
         }
      }

      player.paint(-offsetX, -offsetY);
      bullet.paint(-offsetX, -offsetY);
      if (this.effectSprites != null) {
         // Effects are drawn from the last index down, so effectSprites[0] ends up on top.
         for(i = this.effectSprites.length - 1; i >= 0; --i) {
            this.effectSprites[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.collectibles.length; ++i) {
         if (this.collectibles[i].stopped) {
            this.collectibles[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.platforms.length; ++i) {
         this.platforms[i].paint(-offsetX, -offsetY);
         this.platforms[i].updateAnimation();
      }

      for(i = 0; i < this.playerEffects.length; ++i) {
         this.playerEffects[i].paint(-offsetX, -offsetY);
      }

      for(i = 0; i < this.helpers.length; ++i) {
         // Only items whose paint returns true animate and move. Each painted frame moves the item
         // once and lowers moveSteps by one, so a moveSteps of 3 gives three steps of movement.
         AnimatedSprite item = this.helpers[i];
         if (item.paint(-offsetX, -offsetY)) {
            item.updateAnimation();
            if (item.moveSteps > 0) {
               this.helpers[i].moveByVelocity();
               --item.moveSteps;
               if (item.moveSteps < 0) {
                  item.fixedVelX = 0;
                  item.fixedVelY = 0;
               }
            }
         }
      }

      for(i = 0; i < this.switches.length; ++i) {
         if (this.isInView(this.switches[i], 1)) {
            this.switches[i].paint(-offsetX, -offsetY);
         }

         this.switches[i].updateAnimation();
      }

   }

    private static void drawHud() {
        GMIDlet.drawImageById(14, 2, 2, 20);
        // ticks to seconds
        int totalSeconds = time * 70 >> 10;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        int digitScale = GMIDlet.charOffsets[1];
        // Each drawNumber or drawDigit call returns an x position that feeds the next piece. The
        // seconds are drawn first, two digits padded, then glyph 11, then the minutes, with a
        // quarter of digitScale between them.
        GMIDlet.drawNumber(9, minutes, 2, GMIDlet.drawDigit(9, GMIDlet.drawNumber(9, seconds, 2, (digitScale + 1) * 6, 10, true) + (digitScale >> 2), 10, 11) + (digitScale >> 2), 10, true);
        int bottomRowY = screenHeight - 41;
        // The bonus counter is hidden only in gameMode 8.
        if (gameMode != 8) {
            GMIDlet.drawImageById(13, viewHalfWidth + 15, bottomRowY + 2, 24);
            GMIDlet.drawDigit(15, GMIDlet.drawNumber(15, deaths, 1, viewHalfWidth + 20 + 15, bottomRowY, false) + 2, bottomRowY, 10);
        }
        if (playerWeapon > -1) {
            int tileRow = bullet.visible ? 1 : 0;
            // Image 12 is cut into a 3 by 2 grid. playerWeapon picks the column, and bullet.visible
            // picks the row.
            int tileWidth = GMIDlet.getImageWidth(12) / 3;
            GMIDlet.drawImageTile(12, screenWidth - 18 - tileWidth, bottomRowY, 3, 2, playerWeapon, tileRow);
        }

        GMIDlet.drawImageById(16, 18, bottomRowY, 20);
        GMIDlet.drawDigit(15, GMIDlet.drawNumber(15, coins, 2, 84, bottomRowY, true) + 2, bottomRowY, 10);
    }

    private static void drawSoftKeys() {
        // The bar sits 18 pixels above the bottom of MainCanvas.height. Frame 0 always shows at
        // the left edge.
        int barY = MainCanvas.height - 20 + 2;
        int slotX = 2;
        graphics.setColor(16777215);
        GMIDlet.drawImageTile(10, slotX, barY, softKeyCols, softKeyRows, 0, 0);
        slotX = screenWidth - 20 - 2;
        if (messageLines != null) {
            graphics.setColor(65280);
            // The softKeyFrame slot at the right shows only while there is text, play is not paused and
            // choiceOffset has run out.
            if (!bonusShown && choiceOffset <= 0) {
                GMIDlet.drawImageTile(10, slotX, barY, softKeyCols, softKeyRows, softKeyFrame, 0);
            }
        }

        // While choiceOffset is positive, frames choiceFrame and choiceFrame + 1 fill the two right-hand
        // slots in place of softKeyFrame.
        if (choiceOffset > 0) {
            slotX = screenWidth - 40 + 2;
            GMIDlet.drawImageTile(10, slotX, barY, softKeyCols, softKeyRows, choiceFrame, 0);
            slotX = screenWidth - 20 - 2;
            GMIDlet.drawImageTile(10, slotX, barY, softKeyCols, softKeyRows, choiceFrame + 1, 0);
        }
    }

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
            elevators       = null;
            collectibles    = null;
            platforms     = null;
            iconSprites   = null;
            playerEffects   = null;
            collectibleCodes   = null;
            spawnTable     = null;
            effectSprites = null;
            switches         = null;
            doors       = null;
            helpers       = null;
            attackTable   = null;
            bounds        = null;

            MainCanvas2.resetMenu();
            System.gc();

            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l" + MainCanvas.level));
            stream.readInt();
            // Spawn tile coordinates become pixels: x at the tile's centre and y at its bottom
            // edge. With a tile size of 16, tile (3, 5) gives x = 48 + 8 = 56 and y = 80 + 16 =
            // 96.
            int spawnX = stream.readShort() * TileMap.sTile + (TileMap.sTile >> 1);
            int spawnY = stream.readShort() * TileMap.sTile + TileMap.sTile;
            stream.readShort();
            gameMode = stream.readByte();

            // Defaults for every per-level setting, applied before the phase block so that values
            // from the previous level do not carry into this one. followerSpriteId starts from
            // defaultFollowerSpriteId unless an option overrides it.
            byte layoutId        = -1;
            bgIndex              = -1;
            int  hasLayout       = 0;
            entrySpeed            = 0;
            victoryScript           = -1;
            introScript           = -1;
            scoreSpriteBase           = -1;
            gameOverScript      = -1;
            startObjFrame        = -1;
            linesPerPage         = 4;
            nextAction            = 0;
            animating            = false;
            byte followerSpriteId = defaultFollowerSpriteId;
            byte leaderSpriteId  = -1;
            collisionOff         = false;

            ((MainCanvas) canvas).flushRepaint();
            // Each phase reads its own fixed block from the stream; a phase value with no case
            // reads nothing more here.
            switch (gameMode) {
                case 0:
                    // Phase 0 sets no layout, so loadLayout is not called for it, and its scrollY
                    // of 20 below makes screenHeight 20 pixels shorter than the canvas.
                    hasLayout           = 0;
                    layoutId            = stream.readByte();
                    MainCanvas.levelSoundId = stream.readByte();
                    stream.readInt();
                    byte sectionCount   = stream.readByte();
                    nextAction           = stream.readByte();
                    stream.readShort();
                    // Two entries per section: a frame list and a table of 5-value records
                    spawnTable = new short[sectionCount << 1][];

                    // section steps by 2 so each pass fills one even and one odd entry; with 3
                    // sections, entries 0 to 5 are filled.
                    for (int section = 0; section < sectionCount << 1; section += 2) {
                        byte firstValue = stream.readByte();
                        short frameCountInSection = stream.readShort();
                        spawnTable[section] = new short[frameCountInSection + 1];
                        // Slot 0 holds the leading byte, so a section with 4 frames uses an array
                        // of 5.
                        spawnTable[section][0] = firstValue;

                        for (int k = 1; k < frameCountInSection + 1; k++) {
                            spawnTable[section][k] = stream.readShort();
                        }

                        byte recordCount = stream.readByte();
                        stream.readShort();
                        spawnTable[section + 1] = new short[recordCount * 5];

                        for (int k = 0; k < recordCount; k++) {
                            // Bytes keep their sign, so a stored 0xFF
                            // becomes -1 rather than 255. The trailing short of each record is
                            // read and discarded.
                            spawnTable[section + 1][k * 5]     = stream.readByte();
                            spawnTable[section + 1][k * 5 + 1] = stream.readShort();
                            spawnTable[section + 1][k * 5 + 2] = stream.readShort();
                            spawnTable[section + 1][k * 5 + 3] = stream.readByte();
                            spawnTable[section + 1][k * 5 + 4] = stream.readByte();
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
                    bgScale               = stream.readByte();
                    horizonOffset        = stream.readByte();
                    skyColor           = stream.readInt();
                    groundColor         = stream.readInt();
                    attackIndex        = stream.readByte();
                    entrySpeed           = stream.readByte();
                    MainCanvas.levelSoundId = stream.readByte();

                    // Options are tag-prefixed, and each tag byte decides how much data follows.
                    // An unknown tag consumes only its tag byte, so every tag in the file must be
                    // one handled here for the later reads to stay aligned.
                    short optionCount = stream.readShort();

                    for (int option = 0; option < optionCount; option++) {
                        switch (stream.readByte()) {
                            case 0:
                                introScript = stream.readByte();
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
                    actorUpdateRange = 11;
                    break;
                }

                case 2:
                case 5:
                case 6:
                case 7: {
                    hasLayout           = 1;
                    layoutId            = stream.readByte();
                    bgIndex             = stream.readByte();
                    bgScale               = stream.readByte();
                    horizonOffset        = stream.readByte();
                    skyColor           = stream.readInt();
                    groundColor         = stream.readInt();
                    attackIndex        = stream.readByte();
                    bossType          = stream.readByte();
                    fireOffset          = stream.readShort();
                    MainCanvas.levelSoundId = stream.readByte();
                    // The short is scaled by 1024/70 using integer division, so a stored 140 gives
                    // 140 * 1024 / 70 = 2048.
                    timeBudget            = (stream.readShort() << 10) / 70;

                    short optionCount = stream.readShort();

                    for (int option = 0; option < optionCount; option++) {
                        switch (stream.readByte()) {
                            case 0:
                                victoryScript = stream.readByte();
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
                                nextAction = stream.readByte();
                                break;
                            case 6:
                                gameOverScript = stream.readByte();
                                break;
                            case 7:
                                // The value is read only to keep the stream aligned.
                                stream.readByte();
                                break;
                            default:
                                break;
                        }
                    }

                    actorUpdateRange = 99;
                    scrollX       = 0;
                    scrollY       = 0;
                    break;
                }

                case 3:
                    hasLayout           = 1;
                    layoutId            = stream.readByte();
                    bgIndex             = stream.readByte();
                    bgScale               = stream.readByte();
                    // Phase 3's block has no speed, image variant or flag, so fixed values are set
                    // instead; attackIndex -1 later gives the background sprite an image offset
                    // of 0.
                    horizonOffset        = 0;
                    skyColor           = stream.readInt();
                    groundColor         = stream.readInt();
                    attackIndex        = -1;
                    entrySpeed           = -1;
                    MainCanvas.levelSoundId = stream.readByte();
                    stream.readShort();
                    scrollX       = 0;
                    scrollY       = 0;
                    actorUpdateRange = 11;
                    break;

                default:
                    break;
            }

            // Keeps levelSoundId in the range 0 to 7; any value outside it, such as 9 or -2, falls
            // back to 1.
            if (MainCanvas.levelSoundId < 0 || MainCanvas.levelSoundId > 7) {
                MainCanvas.levelSoundId = 1;
            }

            ((MainCanvas) canvas).flushRepaint();
            // screenWidth, viewHalfWidth and screenHeight must be set before loadLayout, which
            // sizes the tile map and camera limits from them. With a 240x320 canvas and scrollY
            // 20, viewHalfWidth is 120 and screenHeight is 300.
            screenWidth = MainCanvas.width;
            viewHalfWidth = screenWidth >> 1;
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
            elevators = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, elevators, (byte) 16);

            // templates is local: its entries are used only as sources for the sprites copied into
            // collectibles below.
            AnimatedSprite[] templates = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, templates, (byte) 64);

            ((MainCanvas) canvas).flushRepaint();
            platforms = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, platforms, (byte) 32);

            iconSprites = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, iconSprites, (byte) 32);

            ((MainCanvas) canvas).flushRepaint();
            playerEffects = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, playerEffects, (byte) 65);

            ((MainCanvas) canvas).flushRepaint();
            helpers = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, helpers, (byte) 65);

            ((MainCanvas) canvas).flushRepaint();
            collectibleCodes = new int[stream.readShort()];

            for (int k = 0; k < collectibleCodes.length; k++) {
                collectibleCodes[k] = stream.readInt();
            }

            // With no templates, the packed codes just read are discarded, since no sprite can be
            // built from them.
            if (templates.length == 0) {
                collectibles  = new AnimatedSprite[0];
                collectibleCodes = new int[0];
            } else {
                int spriteIndex = 0;
                if (gameMode == 8) {
                    // One sprite per template
                    collectibles = new AnimatedSprite[templates.length];
                    for (int templateIndex = 0; templateIndex < templates.length; templateIndex++) {
                        // spriteIndex and templateIndex advance together in this loop, so both
                        // indexes refer to the same new sprite.
                        collectibles[spriteIndex] = new AnimatedSprite(templates[templateIndex]);
                        collectibles[spriteIndex].active = true;
                        collectibles[spriteIndex].resetPosition();
                        collectibles[spriteIndex].setSequence(collectibles[templateIndex].restartSequence);
                        collectibles[spriteIndex].updateAnimation();
                        spriteIndex++;
                    }
                } else {
                    // Sized for the actors plus the packed codes. The actor placeholders fill the
                    // front, so index k of actors matches index k of collectibles.
                    int actorCount = actors != null ? actors.length : 0;
                    collectibles = new AnimatedSprite[actorCount + (collectibleCodes != null ? collectibleCodes.length : 0)];

                    if (actors != null && actors.length > 0) {
                        scoreSpriteBase = 0;

                        for (int k = 0; k < actors.length; k++) {
                            // Placeholders copy templates[1], so a level with actors needs at
                            // least two templates; each placeholder starts hidden on sequence 3.
                            collectibles[spriteIndex] = new AnimatedSprite(templates[1]);
                            collectibles[spriteIndex].active = true;
                            collectibles[spriteIndex].resetPosition();
                            collectibles[spriteIndex].setSequence(3);
                            collectibles[spriteIndex].updateAnimation();
                            collectibles[spriteIndex].setVisible(false);
                            spriteIndex++;
                        }
                    }

                    if (collectibleCodes != null && collectibleCodes.length > 0) {
                        for (int k = 0; k < collectibleCodes.length; k++) {
                            // Code packs the template index (bits 26-27), x (bits 13-25) and y (bits 0-12)
                            int templateIndex = collectibleCodes[k] >> 26 & 3;
                            int x = collectibleCodes[k] >> 13 & 0x1fff;
                            int y = collectibleCodes[k] & 0x1fff;
                            collectibles[spriteIndex] = new AnimatedSprite(templates[templateIndex]);
                            collectibles[spriteIndex].active = true;
                            collectibles[spriteIndex].x = x;
                            collectibles[spriteIndex].y = y;
                            collectibles[spriteIndex].delay = templateIndex;
                            collectibles[spriteIndex].resetPosition();
                            collectibles[spriteIndex].setSequence(collectibles[spriteIndex].restartSequence);
                            collectibles[spriteIndex].updateAnimation();
                            spriteIndex++;
                        }
                    }
                }
            }

            ((MainCanvas) canvas).flushRepaint();
            // This short is read and discarded to keep the stream aligned.
            stream.readShort();
            switches = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, switches, (byte) 68);

            doors = new AnimatedSprite[stream.readShort()];
            loadSprites(stream, doors, (byte) 69);

            ((MainCanvas) canvas).flushRepaint();
            try {
                // If reading the frame lists fails, for example because the stream ends early, an
                // empty table is left in place instead of aborting the load.
                scripts = new short[stream.readShort()][];

                for (int k = 0; k < scripts.length; k++) {
                    // The stored count is halved, so a value of 8 gives four shorts, placed at
                    // indexes 5 to 8 of a 9-slot array.
                    short[] frames = new short[stream.readShort() / 2 + 5];

                    for (int f = 5; f < frames.length; f++) {
                        frames[f] = stream.readShort();
                    }

                    scripts[k] = frames;
                }
            } catch (Exception e) {
                scripts = new short[0][];
                stream.close();
            }

            stream.close();
            ((MainCanvas) canvas).flushRepaint();

            if (gameMode != 0) {
                // Create the player sprite once
                if (player == null) {
                    // The player is built from sprite id playerSpriteId only when no player exists
                    // yet; later loads reuse it and go straight on to the spawn placement below.
                    player = new AnimatedSprite(AnimatedSprite.sprites[playerSpriteId]);
                    player.activate();
                    player.setVisible(true);
                    player.setSequence(0);
                    player.updateAnimation();
                    AnimatedSprite.loadSprite(playerSpriteId);
                    player.mode = 1;
                    player.directionOverride = 1;
                    player.restartSequence   = 0;
                }

                ((MainCanvas) canvas).flushRepaint();
                // Rebuilt on every load from sprite id bulletSpriteId; it starts hidden and has a box 2
                // wide and 2 high.
                bullet = new AnimatedSprite(AnimatedSprite.sprites[bulletSpriteId]);
                bullet.activate();
                // attackIndex 1 to 3 selects image offset 0 to 2; any other value, including the
                // -1 set by phase 3, uses 0.
                if (attackIndex > 0 && attackIndex <= 3) {
                    bullet.imageOffset = attackIndex - 1;
                } else {
                    bullet.imageOffset = 0;
                }

                bullet.setVisible(false);
                bullet.setSequence(0);
                bullet.updateAnimation();
                AnimatedSprite.loadSprite(bulletSpriteId);
                bullet.mode = 4;
                bullet.halfWidth = 2;
                bullet.boxHeight = 2;

                // Initialize effect sprites
                if (gameMode != 1 && gameMode != 3 && gameMode != 8) {
                    if (gameMode == 2 || gameMode == 5 || gameMode == 6 || gameMode == 7) {
                        switch (bossType) {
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
            enterMode();
            suspend();

            ((MainCanvas) canvas).flushRepaint();
            frameCount = 0;
            active = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restore the previous canvas mode
        if (gameMode != 0) {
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
            tileMap = new TileMap(screenWidth, screenHeight);
            tileMap.load(stream);
            tileMap.createBuffer(screenWidth, screenHeight);
            // iStartX + 1 and iStartY + 1 become the viewport width and height, and both origins
            // are then reset to 0.
            int width = tileMap.iStartX + 1;
            tileMap.iStartX = 0;
            int height = tileMap.iStartY + 1;
            tileMap.iStartY = 0;
            tileMap.init(0, 0, width, height);
            stream.close();
            // Both image slots are cleared before reloading, so a failed tileset or backdrop load
            // leaves the slot empty rather than holding the previous level's image.
            GMIDlet.images[7] = null;
            GMIDlet.images[8] = null;

            try {
                tilesetId     = tileMap.version;
                tilesetVariant = 0;
                stream = new DataInputStream(getClass().getResourceAsStream("/bg" + tilesetId));
                GMIDlet.loadImageFrames(stream,
                        GMIDlet.images, GMIDlet.frameFlags, 8, tilesetVariant, false);
                stream.close();
                tileMap.tiles_pic = GMIDlet.images[8];
                // Number of tile columns in the tileset image; for example, a 160-pixel-wide image
                // with 16-pixel tiles has 10.
                tileMap.tiles_pic_nC = tileMap.tiles_pic.getWidth() / TileMap.sTile;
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
            cameraMinX = viewHalfWidth;
            cameraMinY = screenHeight >> 1;
            cameraTargetX = cameraMinX;
            cameraX = cameraMinX;
            cameraTargetY = cameraMinY;
            cameraY = cameraMinY;
            cameraMaxX = tileMap.sizeX - viewHalfWidth;
            cameraMaxY = tileMap.sizeY - (screenHeight >> 1);
            levelMaxX = cameraMaxX;
            levelMinX = cameraMinX;
            cameraLeftLimit = levelMinX;
            // Without a backdrop, the backdrop limits equal the camera limits, so both ratios come
            // out as 256, meaning one to one.
            if (bgIndex < 0) {
                bgMinX = cameraMinX;
                bgMaxX = tileMap.sizeX - viewHalfWidth;
                bgMinY = cameraMinY;
                bgMaxY = tileMap.sizeY - (screenHeight >> 1);
                bgRatioX = (bgMaxX - bgMinX << 8) / (cameraMaxX - cameraMinX);
                bgRatioY = (bgMaxY - bgMinY << 8) / (cameraMaxY - cameraMinY);
                return;
            }

            bgWidth = GMIDlet.getImageWidth(bgIndex);
            bgHeight = GMIDlet.getImageHeight(bgIndex);

            // In phase 6 the backdrop width is clamped to at most 300 and then to at least
            // screenWidth. The second check runs last, so a screen wider than 300 wins.
            if (gameMode == 6) {
                if (bgWidth > 300) {
                    bgWidth = 300;
                }

                if (bgWidth < screenWidth) {
                    bgWidth = screenWidth;
                }
            }

            bgMinX = cameraMinX;
            // The backdrop limit is the scaled backdrop width minus half a screen. With sizeX
            // 1000, viewHalfWidth 120, backdrop width 400 and scale 2, cameraMinX is 120, cameraMaxX is 880
            // and bgMaxX is 680. bgRatioX is then (560 << 8) / 760 = 188, so the backdrop
            // moves about 0.73 pixels per camera pixel.
            bgMaxX = bgWidth * bgScale - viewHalfWidth;
            bgRatioX = (bgMaxX - bgMinX << 8) / (cameraMaxX - cameraMinX);
            // Only phase 3 gets a vertical backdrop ratio; in other phases that have a backdrop,
            // bgMinY, bgMaxY and bgRatioY keep their previous values.
            if (gameMode == 3) {
                bgMinY = cameraMinY;
                bgMaxY = bgHeight * bgScale - (screenHeight >> 1);
                bgRatioY = (bgMaxY - bgMinY << 8) / (cameraMaxY - cameraMinY);
            }
        } catch (Exception e) {
        }
    }

    /*
     * Builds a level's sprites from a data stream, releases them again, and drives the player's death,
     * pause and restart states. loadSprites fills each sprite array from records in the stream,
     * turning tile coordinates into pixel positions and speeds into 8-bit fixed-point velocities. Most
     * state is static (player, playerState, playerAnimState, playerAnimFrame, deaths), so instances share it.
     * hitPlayer and killPlayer act only after cameraFollows is set and while collisionOff is false.
     * restartLevel then puts the player back and resets doors, enemies, effects, actors and hazards;
     * once deaths drops below zero it starts from the checkpoint that saveCheckpoint saved.
     */
    /**
     * Reads one record per array slot, so the array length sets how many records are read. An
     * exception ends the loop quietly and leaves the later slots as they were. Images no longer
     * used are released afterwards only when the array is non-empty.
     */
    private static void loadSprites(DataInputStream dis, AnimatedSprite[] sprites, byte mode)
    {
        try
        {
            for(int i = 0; i < sprites.length; i++)
            {
                AnimatedSprite sp = new AnimatedSprite();
                sp.readSpriteData(dis);
                sp.active = true;
                // Convert tile coordinates to pixels (22 per tile); modes 'D' and 'E'
                // keep the current position when no start position is given.
                switch(mode)
                {
                case 68: // 'D'
                case 69: // 'E'
                    // Example: startX 3 gives 3*22+11 = 77, the middle of the 66..88 column;
                    // startY 3 gives (3+1)*22 = 88, that row's lower edge.
                    if(sp.startX <= 0)
                        sp.startX = (short)sp.x;
                    else
                        sp.startX = (short)(sp.startX * 22 + 11);
                    if(sp.startY <= 0)
                        sp.startY = (short)sp.y;
                    else
                        sp.startY = (short)((sp.startY + 1) * 22);
                    break;

                default:
                    sp.startX = (short)(sp.startX * 22 + 11);
                    sp.startY = (short)((sp.startY + 1) * 22);
                    break;
                }
                sp.x = sp.startX;
                sp.y = sp.startY;
                // A negative start direction means none was given, so both the start direction and
                // the current direction default to 1.
                if(sp.startDirection > -1)
                {
                    sp.directionOverride = sp.startDirection;
                } else
                {
                    sp.directionOverride = 1;
                    sp.startDirection = 1;
                }
                sp.startIndex = -1;
                // A negative restart sequence leaves the animation as it was read.
                if(sp.restartSequence >= 0)
                {
                    sp.setSequence(sp.restartSequence);
                    sp.updateAnimation();
                }
                sp.resetPosition();
                // Sprites with halfWidth 22 move right by half a tile. fixedX is worked out again
                // from x because x changed after resetPosition.
                if(sp.halfWidth == 22)
                {
                    sp.startX += 11;
                    sp.x += 11;
                    sp.fixedX = sp.x << 8;
                }
                // Speed becomes 8-bit fixed point divided by 10. Example: initialSpeedX 5 gives
                // 5*22 = 110, shifted to 28160, /10 = 2816, /22 = 128, which is 0.5. Multiplying
                // and then dividing by 22 cancels except for integer truncation.
                sp.fixedVelX = sp.initialSpeedX * 22 << 8;
                sp.fixedVelX /= 10;
                sp.fixedVelX /= 22;
                sp.fixedVelY = sp.initialSpeedY * 22 << 8;
                sp.fixedVelY /= 10;
                sp.fixedVelY /= 22;
                sp.savedDirection = sp.defaultDirection;
                // Each sprite's image is loaded here, before the releaseUnusedImages call after
                // the loop.
                AnimatedSprite.loadSprite(sp.spriteIndex);
                sp.mode = mode;
                sprites[i] = sp;
            }

        }
        catch(Exception e) { }
        if(sprites != null && sprites.length > 0)
            AnimatedSprite.releaseUnusedImages();
    }

    /**
     * Clears every sprite reference and unloads its image through releaseSprite. An exception
     * stops the remaining releases quietly, but image slots 7 and 8 are always cleared.
     */
    public final void unload()
    {
        try
        {
            if(player != null)
                player = releaseSprite(player);
            if(bullet != null)
                bullet = releaseSprite(bullet);
            if(exitSprite != null)
                exitSprite = releaseSprite(exitSprite);
            if(actors != null)
            {
                for(int i = 0; i < actors.length; i++)
                    actors[i] = releaseSprite(actors[i]);

            }
            if(enemies != null)
            {
                for(int i = 0; i < enemies.length; i++)
                    enemies[i] = releaseSprite(enemies[i]);

            }
            if(elevators != null)
            {
                for(int i = 0; i < elevators.length; i++)
                    elevators[i] = releaseSprite(elevators[i]);

            }
            if(collectibles != null)
            {
                for(int i = 0; i < collectibles.length; i++)
                    collectibles[i] = releaseSprite(collectibles[i]);

            }
            if(platforms != null)
            {
                for(int i = 0; i < platforms.length; i++)
                    platforms[i] = releaseSprite(platforms[i]);

            }
            if(iconSprites != null)
            {
                for(int i = 0; i < iconSprites.length; i++)
                    iconSprites[i] = releaseSprite(iconSprites[i]);

            }
            if(playerEffects != null)
            {
                for(int i = 0; i < playerEffects.length; i++)
                    playerEffects[i] = releaseSprite(playerEffects[i]);

            }
            if(effectSprites != null)
            {
                for(int i = 0; i < effectSprites.length; i++)
                    effectSprites[i] = releaseSprite(effectSprites[i]);

            }
            if(switches != null)
            {
                for(int i = 0; i < switches.length; i++)
                    switches[i] = releaseSprite(switches[i]);

            }
            if(doors != null)
            {
                for(int i = 0; i < doors.length; i++)
                    doors[i] = releaseSprite(doors[i]);

            }
            if(helpers != null)
            {
                for(int i = 0; i < helpers.length; i++)
                    helpers[i] = releaseSprite(helpers[i]);

            }
        }
        catch(Exception ex) { }
        GMIDlet.images[7] = null;
        GMIDlet.images[8] = null;
    }

    /**
     * Returns null so a caller can unload the image and clear its own reference in one assignment.
     */
    private static AnimatedSprite releaseSprite(AnimatedSprite sp)
    {
        if(sp != null)
            AnimatedSprite.unloadSprite(sp.spriteIndex);
        return null;
    }

    /**
     * A true flag takes the x start from TileMap.CentreTileX instead of the current x; y and
     * direction always come from the current pose.
     */
    private static void savePlayerStartPose(boolean useCentreTileX)
    {
        player.startX = useCentreTileX ? (short)TileMap.CentreTileX : (short)player.x;
        player.startY = (short)player.y;
        player.startDirection = player.directionOverride;
    }

    /**
     * Saves the start pose in the cursor fields as the checkpoint that restartLevel falls back to.
     */
    private final void saveCheckpoint(boolean useCentreTileX)
    {
        savePlayerStartPose(useCentreTileX);
        checkpointX = player.startX;
        checkpointY = player.startY;
        checkpointDir = player.startDirection;
    }

    /**
     * action becomes the player's delay, and also its animation sequence when it is 22 or phase is 2.
     * playerAnimFrame is 1 - waitFrames, so waitFrames = 3 gives -2.
     */
    private final void hitPlayer(int action, int waitFrames)
    {
        if(!cameraFollows)
            return;
        if(collisionOff)
            return;
        if(playerState != 14)
        {
            player.delay = action;
            if(action == 22 || gameMode == 2)
            {
                playerAnimState = action;
                player.setSequence(action);
                player.updateAnimation();
            }
            playerAnimFrame = waitFrames * -1 + 1;
            stopPlayer();
            playerState = 14;
            SoundPlayer.playSound(16);
        }
    }

    /**
     * Runs only once while playerAnimState is not 10. It stops motion, sets playerState to 13, hides any
     * visible door sprites and plays sound 15.
     */
    private final void killPlayer()
    {
        if(!cameraFollows)
            return;
        if(collisionOff)
            return;
        if(playerAnimState != 10)
        {
            player.delay = 10;
            playerAnimState = 10;
            playerAnimFrame = -1;
            stopPlayer();
            playerState = 13;
            if(playerEffects != null)
            {
                for(int i = 0; i < playerEffects.length; i++)
                    if(playerEffects[i].visible)
                        playerEffects[i].setVisible(false);

            }
            SoundPlayer.playSound(15);
        }
    }

    /**
     * In phase 8 it only clears the state codes and returns. Otherwise each call takes one from
     * deaths; once that goes below zero, deaths is set back to 3 and the player starts again
     * from the checkpoint.
     */
    private final void restartLevel()
    {
        if(gameMode == 8)
        {
            playerState = 0;
            playerAnimState = 0;
            reloadLevel();
            return;
        }
        deaths--;
        if(deaths < 0)
        {
            deaths = 3;
            player.startX = (short)checkpointX;
            player.startY = (short)checkpointY;
            player.startDirection = (short)checkpointDir;
            // A blocked checkpoint lifts the player one tile (22) and then half a tile (11) more
            // if still blocked, at most 33 pixels, with no further check.
            if(tileMap.isBlockedAt(player.startX, player.startY))
            {
                player.startY -= 22;
                if(tileMap.isBlockedAt(player.startX, player.startY))
                    player.startY -= 11;
            }
        }
        for(int i = 0; i < playerEffects.length; i++)
            playerEffects[i].setVisible(false);

        player.reset();
        stopPlayer();
        inputBits = 0;
        inputLatched = 0;
        playerState = 0;
        player.setSequence(0);
        player.delay = 0;
        playerAnimState = 0;
        bullet.setVisible(false);
        // Enemies whose delay is 8 keep their current state.
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].delay != 8)
                enemies[i].reset();

        if(effectSprites != null)
        {
            for(int i = 0; i < effectSprites.length; i++)
                releaseEffect(i);

        }
        for(int i = 0; i < actors.length; i++)
            actors[i].reset();

        // Only hazards that are hidden or have a positive sequenceId are reset, and each of these
        // clears startObjFrame to -1.
        for(int i = 0; i < elevators.length; i++)
            if(!elevators[i].visible || elevators[i].sequenceId > 0)
            {
                elevators[i].reset();
                startObjFrame = -1;
            }

    }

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
    /**
     * Runs exactly one frame and returns the levelChanged field as it stands afterwards.
     */
    public final boolean runFrame() {
        // One-time start-up. frameCount is only incremented after this test, so activation waits
        // for at least two earlier calls. It then drops the menu form, forces a paint, plays the
        // start sound and launches introScript if that is set.
        if (!active && frameCount > 1) {
            active = true;
            canvas.setForm(null);
            canvas.serviceRepaints();
            SoundPlayer.playSound(MainCanvas.levelSoundId);
            if (introScript >= 0) {
                startScript(introScript, (short) 0, (short) 0);
            }
        }
        // Taken before any work so the pacing at the end subtracts the whole update and paint
        // time.
        frameStart = System.currentTimeMillis();
        frameCount++;
        if (!suspended) {
            // Scripts advance only when no text box is open or while a bonus text is showing.
            if (messageLines == null || bonusShown) {
                for (int k = 0; k < scripts.length; k++) {
                    runScript(k);
                }
            }

            // Copied before text handling, so checkObjects later sees this frame's bit 16 even
            // if paging consumed inputBits.
            inputLatched = inputBits;

            // Paging through the text lines shown on screen
            textBox:
            {
                // Paging example with 10 lines and 4 per page: forward keys move messageFirstLine 0 → 4 →
                // 8. At 8, 8 + 4 is not below 10, so the closing keys set closeBox instead.
                if (messageLines != null) {
                    boolean closeBox = false;
                    if (inputBits != 0) {
                        // Bit 32 steps back a page, clamping at 0. From 8 it goes to 4 then 0, and
                        // a further press leaves it at 0.
                        if ((inputBits & 32) != 0) {
                            messageFirstLine -= linesPerPage;
                            if (messageFirstLine < 0) {
                                messageFirstLine = 0;
                            }
                        } else if ((inputBits & 64) != 0) {
                            if (messageFirstLine + linesPerPage < messageLines.length) {
                                messageFirstLine += linesPerPage;
                            }
                        } else if ((inputBits & 128) != 0) {
                            if (messageFirstLine + linesPerPage < messageLines.length) {
                                messageFirstLine += linesPerPage;
                            } else {
                                closeBox = true;
                            }
                        } else if (gameMode == 0 && (inputBits & 8) != 0) {
                            if (messageFirstLine + linesPerPage < messageLines.length) {
                                messageFirstLine += linesPerPage;
                                inputBits = inputLatched = 0;
                            }
                        } else {
                            // In phase 0, bit 256 leaves textBox at once, skipping both the
                            // closeCondition checks and the close below.
                            if (gameMode == 0 && (inputBits & 256) != 0) {
                                break textBox;
                            }
                            // 272 is bits 16 and 256 together. Bit 256 with a positive choiceOffset
                            // runs the choiceScript script and closes. Otherwise either bit pages
                            // forward, consuming the input, or closes on the last page.
                            if ((inputBits & 272) != 0) {
                                if ((inputBits & 256) != 0 && choiceOffset > 0) {
                                    runScript(choiceScript);
                                    closeBox = true;
                                } else if (messageFirstLine + linesPerPage < messageLines.length) {
                                    messageFirstLine += linesPerPage;
                                    inputBits = inputLatched = 0;
                                } else {
                                    closeBox = true;
                                }
                            }
                        }

                        // Re-lays the text after any key, even one that left messageFirstLine unchanged.
                        layoutText();
                    }
                    // Extra close conditions. Each case may set closeBox, or close the box itself; a
                    // closeBox already set by a key is not cleared here.
                    if (closeCondition >= 0) {
                        switch (closeCondition) {
                            default:
                                break;
                            case 100:
                                // Post-decrement: with bossWaitTimer = 2 the values seen are 2, 1,
                                // then 0. The box therefore closes on the third frame, unless a
                                // key set closeBox sooner, which also ends the wait.
                                if (bossWaitTimer-- == 0) {
                                    closeBox = true;
                                    closeCondition = -1;
                                    bossWaitTimer = -1;
                                } else if (closeBox) {
                                    closeCondition = -1;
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
                                if (closeCondition == player.delay) {
                                    closeCondition = -1;
                                    closeBox = true;
                                }
                                break;
                            case 2:
                            case 3:
                                // Waits for player.delay 2 or 3, then closes the box directly
                                // here, marking cameraFollows and hiding bullet.
                                if (player.delay == 3 || player.delay == 2) {
                                    closeCondition = -1;
                                    resetMessage();
                                    cameraFollows = true;
                                    // Example: playerState 14 becomes 4 and 65 becomes 55; 13, 9 and 66
                                    // are left unchanged.
                                    if (playerState >= 10 && playerState != 13 && playerState < 66) {
                                        playerState -= 10;
                                    }

                                    bonusShown = false;
                                    bullet.setVisible(false);
                                }
                                break;
                            // Waits for bit 16 to close. Bit 256 only drops the wait condition,
                            // and any other key is swallowed. Every path leaves textBox, so the
                            // generic close below never runs for 101.
                            case 101:
                                if ((inputBits & 16) != 0) {
                                    closeCondition = -1;
                                    resetMessage();
                                    if (fastMode) {
                                        cameraFollows = true;
                                        if (playerState >= 10 && playerState != 13 && playerState < 66) {
                                            playerState -= 10;
                                        }
                                    }
                                    // Leaves only bit 16 set, so the phase code later this frame
                                    // still sees that key.
                                    inputBits = 16;
                                    bonusShown = false;
                                } else if ((inputBits & 256) != 0) {
                                    closeCondition = -1;
                                } else {
                                    inputBits = 0;
                                }
                                break textBox;
                        }
                    }
                    // Generic close when closeBox is set. With fastMode it also marks cameraFollows and
                    // applies the playerState rule.
                    if (closeBox && !bonusShown) {
                        resetMessage();
                        if (fastMode) {
                            cameraFollows = true;
                            if (playerState >= 10 && playerState != 13 && playerState < 66) {
                                playerState -= 10;
                            }
                        }
                        if (bullet != null) {
                            bullet.setVisible(false);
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
            switch (gameMode) {
                // Phase 6: enemies walk into two towers. Each contact shoves the towers and
                // actors[0] and counts down cooldown.
                case 6:
                    if (!animating) {
                        updatePlayerInput();
                        updateProjectiles();
                        moveEnemies();
                        int towerIndex;
                        for (int i = 0; i < enemies.length; i++) {
                            // An enemy in the sequence after its restartSequence counts moveSteps
                            // up to 7, then is reset and hidden.
                            if (enemies[i].sequenceId == enemies[i].restartSequence + 1) {
                                enemies[i].moveSteps++;
                                if (enemies[i].moveSteps >= 7) {
                                    enemies[i].savedDirection = 1;
                                    enemies[i].timeout = 0;
                                    enemies[i].reset();
                                    enemies[i].delay = 0;
                                    enemies[i].moveSteps = 1;
                                    enemies[i].setVisible(false);
                                    boolean anyEnemyVisible = false;
                                    for (int k = 0; k < enemies.length; k++) {
                                        anyEnemyVisible |= enemies[k].visible;

                                    }

                                    // When no enemy is left visible, every enemy's delay is set to
                                    // -5.
                                    if (!anyEnemyVisible) {
                                        for (int k = 0; k < enemies.length; k++) {
                                            enemies[k].delay = -5;

                                        }

                                    }
                                }
                            } else if (enemies[i].savedDirection > 0) {
                                // Below bounds[1], an enemy past the left or right limit hits that
                                // tower. savedDirection becomes a negative frame count, and
                                // timeout records the tower index plus one.
                                if (enemies[i].y > bounds[1]) {
                                    towerIndex = -1;
                                    if (enemies[i].x < bounds[0]) {
                                        enemies[i].savedDirection = (byte) (-1 * attackTable[2]);
                                        enemies[i].timeout = 1;
                                        towerIndex = 0;
                                    } else if (enemies[i].x > bounds[2]) {
                                        enemies[i].savedDirection = (byte) (-1 * attackTable[2]);
                                        towerIndex = 1;
                                        enemies[i].timeout = 2;
                                    } else {
                                        enemies[i].savedDirection = 0;
                                    }
                                    // Below sequence 12 a tower hit also costs one cooldown. At 12
                                    // or beyond, jumpSequence is pinned to 11.
                                    if (towerIndex > -1) {
                                        if (doors[towerIndex].sequenceId < 12) {
                                            doors[towerIndex].setSequence(doors[towerIndex].sequenceId + 1);
                                            doors[towerIndex].updateAnimation();
                                            bossHealth--;
                                        } else {
                                            doors[towerIndex].setSequence(doors[towerIndex].sequenceId + 1);
                                            doors[towerIndex].updateAnimation();
                                            doors[towerIndex].jumpSequence = 11;
                                        }
                                    }
                                }
                            } else if (enemies[i].timeout > 0) {
                                if (doors[enemies[i].timeout - 1].sequenceId < 12) {
                                    // While the hit tower is below sequence 12, actors[0] and all
                                    // towers move down by attackTable[3] each frame. Their scaled
                                    // positions and startY are kept in step.
                                    actors[0].y += attackTable[3];
                                    actors[0].fixedY = actors[0].y << 8;
                                    actors[0].startY = (short) actors[0].y;
                                    for (int k = 0; k < doors.length; k++) {
                                        doors[k].y += attackTable[3];
                                        doors[k].fixedY = doors[k].y << 8;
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
                                    SoundPlayer.playSound(14);
                                    boolean anyEnemyVisible = false;
                                    for (int k = 0; k < enemies.length; k++) {
                                        anyEnemyVisible |= enemies[k].visible;

                                    }

                                    if (!anyEnemyVisible) {
                                        for (int k = 0; k < enemies.length; k++) {
                                            enemies[k].delay = -5;

                                        }

                                    }
                                    // When cooldown is used up, the restart script starts,
                                    // actors[0] switches to sequence 4, and every visible effect
                                    // is unloaded.
                                    if (bossHealth == 0) {
                                        startScript(victoryScript, (short) 0, (short) 0);
                                        actors[0].setSequence(4);
                                        actors[0].updateAnimation();
                                        for (int k = 0; k < effectSprites.length; k++) {
                                            if (effectSprites[k].visible) {
                                                releaseEffect(k);
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        actors[0].stopped = true;

                        // actors[0] sequence 0 counts reserved up from below -1 and spawns an
                        // effect each frame it sits at -1. Sequence 3 counts moveSteps down,
                        // playing a sound at 3 and chaining to an effect at 0.
                        switch (actors[0].sequenceId) {
                            case 0:
                                if (actors[0].reserved < -1) {
                                    actors[0].reserved++;
                                } else if (actors[0].reserved == -1) {
                                    spawnEffect(actors[0], 0, actors[0].delay);
                                }
                                break;

                            case 3:
                                if (--actors[0].moveSteps == 0) {
                                    chainToEffect(actors[0]);
                                } else if (actors[0].moveSteps == 3) {
                                    SoundPlayer.playSound(13);
                                }
                                break;
                        }
                        actors[0].updateAnimation();
                        updateEffects();
                        // Uses the latched copy of bit 16, so a key consumed by the text box this
                        // frame still counts here.
                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                        if (cameraFollows) {
                            cameraSpeed = 11;
                            // The player is near the edge of the view: within 22 pixels
                            // horizontally or at the bottom, or within boxHeight + 1 at the top,
                            // of the camera centre.
                            if (player.x < cameraX - viewHalfWidth + 22 || player.x > cameraX + viewHalfWidth - 22 || player.y < cameraY - (screenHeight >> 1) + (player.boxHeight + 1) || player.y > cameraY + (screenHeight >> 1) - 22) {
                                // Keeps the player inside the world, at most viewHalfWidth - 11
                                // beyond cameraLeftLimit or cameraMaxX, stopping horizontal motion at the limit.
                                if (player.x < cameraLeftLimit - viewHalfWidth + 11) {
                                    player.x = cameraLeftLimit - viewHalfWidth + 11;
                                    player.fixedVelX = 0;
                                } else if (player.x > cameraMaxX + viewHalfWidth - 11) {
                                    player.x = cameraMaxX + viewHalfWidth - 11;
                                    player.fixedVelX = 0;
                                }
                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    if (--deaths < 0) {
                                        if (gameOverScript >= 0) {
                                            startScript(gameOverScript, (short) 0, (short) 0);
                                            animating = true;
                                            // This break leaves the whole phase switch, so
                                            // moveCamera and updateActorLogic are skipped this frame.
                                            break;
                                        }
                                        changeState(MainCanvas.level, false);
                                        break;
                                    }
                                    // Respawn: player reset with motion and input cleared, playerState
                                    // set to 0 and bullet hidden.
                                    player.reset();
                                    stopPlayer();
                                    inputBits = inputLatched = 0;
                                    playerState = 0;
                                    player.setSequence(0);
                                    player.delay = 0;
                                    playerAnimState = 0;
                                    bullet.setVisible(false);
                                }
                                // Rebuilds the scaled position from the clamped pixel position so
                                // the next move starts from it. cameraSpeed becomes 36 on these
                                // edge frames and stays 11 otherwise.
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                cameraSpeed = 36;
                            }
                            // Leads the camera a quarter screen ahead of the facing direction.
                            // With screenWidth 176, a player at x = 300 facing direction 1 gives
                            // cameraTargetX = 344.
                            cameraTargetX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            cameraTargetY = player.y + (screenHeight >> 2);
                        }
                        moveCamera();
                        if (bgIndex >= 0) {
                            // horizonOffset places the background relative to bounds[1] and the camera
                            // centre, shifted up by half of bgHeight.
                            horizonOffset = bounds[1] - cameraY - (bgHeight >> 1);
                        }
                        updateActorLogic();
                    }
                    break;

                case 2:
                    if (!animating) {
                        updatePlayerInput();
                        updateProjectiles();
                        updateEnemyInteractions();
                        updateSprites();
                        updateEffects();
                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                        updateTrackingTarget();
                        moveCamera();
                        if (bgIndex >= 0) {
                            bgMaxX = 0;
                            // + binds tighter than >>, so this is the arena's middle x. With
                            // bounds 100 and 300 and cameraX = 250: 250 - 200 + 11 = 61.
                            bgScrollX = cameraX - (bounds[0] + bounds[2] >> 1) + 11;
                            horizonOffset = bounds[3] - cameraY - (bgHeight >> 1);
                        }
                        updateActorLogic();
                    }
                    break;

                case 5:
                    if (!animating) {
                        updatePlayerInput();
                        updateProjectiles();
                        // Contact damage is off while playerEffects[1] is visible or playerState is 14.
                        boolean invulnerable = playerEffects[1].visible || playerState == 14;
                        for (int j = 0; j < actors.length; j++) {
                            if (!actors[j].visible) {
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
                                if (!invulnerable && actors[j].collidesWith(player)) {
                                    hitPlayer(19, 6);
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
                                            actors[j].fixedY = actors[j].y << 8;
                                        }
                                        actors[j].moveByVelocity();

                                        // For boss type 91, cooldown drops every frame until the
                                        // boss reaches sequence 16, so there it acts as a timer.
                                        if (bossType == 91 && actors[j].sequenceId < 16) {
                                            bossHealth--;

                                        }
                                        if (actors[j].collidesWith(bullet)) {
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
                                            // from index 1 for a free actor; setting k to 99 ends
                                            // the scan at the first hit. If none is free, nothing
                                            // fires and moveSteps keeps falling.
                                            case 6:
                                                actors[j].moveSteps--;
                                                if (actors[j].moveSteps == 0) {
                                                    AnimatedSprite shot = null;
                                                    for (int k = 1; k < actors.length; k++) {
                                                        if (!actors[k].visible) {
                                                            shot = actors[k];
                                                            k = 99;
                                                        }

                                                    }
                                                    if (shot != null) {
                                                        shot.x = actors[j].x + 10;
                                                        shot.y = actors[j].y - 26;
                                                        shot.fixedX = shot.x << 8;
                                                        shot.fixedY = shot.y << 8;
                                                        shot.directionOverride = 1;
                                                        shot.setSequence(0);
                                                        shot.updateAnimation();
                                                        shot.setVisible(true);
                                                        shot.moveSteps = (short) attackTable[1];
                                                        // reserved counts shots fired, and moveSteps reloads
                                                        // to fireOffset frames before the next one.
                                                        actors[j].reserved++;
                                                        actors[j].moveSteps = fireOffset;
                                                        // 7071/10000 is about 1/√2, so the speed is split
                                                        // equally between both axes. attackTable[0] = 1000
                                                        // gives 707 on each.
                                                        shot.fixedVelX = attackTable[0] * 7071 / 10000;
                                                        shot.fixedVelY = attackTable[0] * 7071 / 10000;
                                                        shot.timeout = 45;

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
                                                        boolean anyShotVisible = false;
                                                        for (int k = 1; k < actors.length; k++) {
                                                            anyShotVisible |= actors[k].visible;

                                                        }

                                                        if (!anyShotVisible) {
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
                                                if (effectSprites[0].sequenceId == 1) {
                                                    for (int k = 0; k < effectSprites.length; k++) {
                                                        effectSprites[k].setSequence(2);
                                                        effectSprites[k].updateAnimation();
                                                    }

                                                }
                                                break;

                                            case 9:
                                                if (actors[j].fixedVelX == 0) {
                                                    // On the first frame the step value is the distance
                                                    // to bounds[2], scaled by 256, over initialSpeedY.
                                                    // Example: 100 pixels with initialSpeedY 512 gives
                                                    // (25600)/512 = 50.
                                                    int steps = ((bounds[2] - actors[j].x) << 8) / actors[j].initialSpeedY;
                                                    actors[j].moveTo(bounds[2], bounds[1], (short) steps);
                                                } else if (actors[j].x > bounds[2]) {
                                                    actors[j].setSequence(10);
                                                    actors[j].fixedVelX = 0;
                                                    actors[j].fixedVelY = 0;
                                                    for (int k = 0; k < effectSprites.length; k++) {
                                                        effectSprites[k].setVisible(false);
                                                    }

                                                } else {
                                                    // The beam floor is bounds[3], or bounds[1] + 22
                                                    // while the boss is between bounds[4] - 5 and
                                                    // bounds[5] + 5.
                                                    int beamFloor = bounds[3];
                                                    if (actors[j].x <= bounds[5] + 5 && actors[j].x > bounds[4] - 5) {
                                                        beamFloor = bounds[1] + 22;
                                                    }
                                                    effectSprites[0].x = actors[j].x;
                                                    effectSprites[0].y = beamFloor;
                                                    int k = 1;
                                                    // Effects 1 onward form a column below the boss,
                                                    // fireOffset apart, shown only above the floor. With
                                                    // y 50, fireOffset 10 and floor 80: 60 and 70 are
                                                    // shown, 80 and beyond hidden.
                                                    for (int pieceY = actors[j].y + fireOffset; k < effectSprites.length; pieceY += fireOffset) {
                                                        effectSprites[k].y = pieceY;
                                                        if (pieceY < beamFloor) {
                                                            effectSprites[k].visible = true;
                                                        } else {
                                                            effectSprites[k].visible = false;
                                                        }
                                                        effectSprites[k].x = actors[j].x;
                                                        k++;

                                                    }

                                                }
                                                break;

                                            // Sequence 17 hides every effect and freezes every
                                            // projectile still below sequence 3 into sequence 3.
                                            case 17:
                                                for (int k = 0; k < effectSprites.length; k++) {
                                                    effectSprites[k].setVisible(false);

                                                }

                                                System.out.println("DEATH");
                                                for (int k = 1; k < actors.length; k++) {
                                                    if (actors[k].visible && actors[k].sequenceId < 3) {
                                                        actors[k].fixedVelX = 0;
                                                        actors[k].fixedVelY = 0;
                                                        actors[k].setSequence(3);
                                                        actors[k].updateAnimation();
                                                    }
                                                }

                                                break;

                                            // Boss type 91 finishes here once cooldown is used up.
                                            // Sequence 16 with timeout -1 hands it to the plain
                                            // animate-and-move branch above, and the restart
                                            // script begins.
                                            case 13:
                                                if (bossType == 91 && bossHealth <= 0) {
                                                    actors[j].setSequence(16);
                                                    actors[j].updateAnimation();
                                                    actors[j].timeout = -1;
                                                    startScript(victoryScript, (short) 0, (short) 0);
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
                                                if (bossHealth <= 0) {
                                                    actors[j].timeout = -1;
                                                    startScript(victoryScript, (short) 0, (short) 0);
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
                                                AnimatedSprite firstEffect = effectSprites[0];
                                                // Once the first effect is showing, the column is
                                                // filled from fireOffset below the boss down to
                                                // bounds[3]. Newly shown pieces start at sequence 0
                                                // under the boss.
                                                if (firstEffect.visible) {
                                                    int k = 1;
                                                    for (int pieceY = actors[j].y + fireOffset; pieceY < bounds[3]; pieceY += fireOffset) {
                                                        effectSprites[k++].y = pieceY;
                                                        if (!effectSprites[k - 1].visible) {
                                                            effectSprites[k - 1].setVisible(true);
                                                            effectSprites[k - 1].x = actors[j].x;
                                                            effectSprites[k - 1].setSequence(0);
                                                            effectSprites[k - 1].updateAnimation();
                                                        }
                                                    }

                                                } else {
                                                    // The first effect is placed at the boss's x on
                                                    // bounds[3] before the column is built.
                                                    firstEffect.setVisible(true);
                                                    firstEffect.setSequence(0);
                                                    firstEffect.updateAnimation();
                                                    firstEffect.x = actors[j].x;
                                                    firstEffect.y = bounds[3];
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
                                                            steerToward(actors[j], player, 5, attackTable[0]);
                                                        } else {
                                                            steerToward(actors[j], player, 10, attackTable[0]);
                                                        }
                                                    }
                                                    actors[j].moveByVelocity();
                                                    // Striking the visible bullet reflects the
                                                    // shot and hides that sprite. The shot switches to
                                                    // sequence 1 with fresh steering time.
                                                    if (bullet.visible && bullet.isStandingOn(actors[j])) {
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
                                                        bullet.setVisible(false);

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
                                                        steerToward(actors[j], actors[0], 10, attackTable[2]);
                                                    }
                                                    actors[j].moveByVelocity();
                                                    if (actors[j].collidesWith(actors[0])) {
                                                        actors[j].setSequence(3);
                                                        SoundPlayer.playSound(11);
                                                        // A reflected hit costs one cooldown. At zero the
                                                        // boss enters sequence 17; otherwise, unless it is
                                                        // in sequence 6, it shows sequence 15 and then
                                                        // resumes at 7.
                                                        if (actors[0].sequenceId != 17 && actors[0].visible) {
                                                            if (--bossHealth <= 0) {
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
                        // unless invulnerable is set.
                        for (int k = 0; k < effectSprites.length; k++) {
                            if (effectSprites[k].visible) {
                                effectSprites[k].updateAnimation();
                                if (!invulnerable && effectSprites[k].collidesWith(player)) {
                                    hitPlayer(19, 6);
                                }
                            }
                        }

                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                        if (bossType == 91) {
                            updateTrackingTarget();
                        } else if (cameraFollows) {
                            cameraSpeed = 10;
                            // Outside the view the player is clamped to the world horizontally and
                            // to boxHeight at the top. A fall below the world restarts the level,
                            // and cameraSpeed marks the frame with 36.
                            if (!isInView(player, -1)) {
                                player.x = player.x < cameraLeftLimit - viewHalfWidth + 11 ? cameraLeftLimit - viewHalfWidth + 11 : player.x > cameraMaxX + viewHalfWidth - 11 ? cameraMaxX + viewHalfWidth - 11 : player.x;

                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    restartLevel();
                                }
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                cameraSpeed = 36;
                            }
                            // While the boss is active, the camera aims between player and boss.
                            // The boss's box centre is replaced by an arena edge when either it or
                            // the boss is within 44 pixels of that edge.
                            if (actors[0].timeout > 0 && actors[0].sequenceId != 16) {
                                int bossCentreX = actors[0].x + (actors[0].getLeft() + actors[0].getRight() >> 1);
                                if (bossCentreX < bounds[0] + 44 || actors[0].x < bounds[0] + 44) {
                                    bossCentreX = bounds[0];

                                }
                                if (bossCentreX > bounds[2] - 44 || actors[0].x > bounds[2] - 44) {
                                    bossCentreX = bounds[2];

                                }
                                // + binds before >>, so the sum is halved. With bossCentreX = 300 and the
                                // player at 200 facing direction 1: (300 + 200 + 66) >> 1 = 283,
                                // then limited to within viewHalfWidth - 11 of the player.
                                cameraTargetX = bossCentreX + player.x + (player.directionOverride == 1 ? 66 : -66) >> 1;
                                if (cameraTargetX < player.x - viewHalfWidth + 11) {
                                    cameraTargetX = player.x - viewHalfWidth + 11;

                                }
                                if (cameraTargetX > player.x + viewHalfWidth - 11) {
                                    cameraTargetX = player.x + viewHalfWidth - 11;

                                }
                            } else {
                                cameraTargetX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            }
                            // The camera stays low, at half a screen plus 11, and rises only when
                            // the player climbs within 44 pixels of the top of that view.
                            cameraTargetY = (screenHeight >> 1) + 11;
                            if (cameraTargetY < player.y - (screenHeight >> 1) + 44) {
                                cameraTargetY = player.y - (screenHeight >> 1) + 44;

                            }
                            // Bit 2 while not moving vertically looks down by an eighth of the
                            // screen plus 22.
                            if ((inputBits & 2) != 0 && player.fixedVelY == 0) {
                                cameraTargetY = player.y + (screenHeight >> 3) + 22;

                            }
                        }

                        moveCamera();
                        // Same as phase 2 but offset by 66 instead of 11.
                        if (bgIndex >= 0) {
                            bgMaxX = 0;
                            bgScrollX = cameraX - (bounds[0] + bounds[2] >> 1) + 66;
                            horizonOffset = bounds[3] - cameraY - (bgHeight >> 1);
                        }
                        updateActorLogic();
                    }
                    break;

                case 7:
                    if (!animating) {
                        updatePlayerInput();
                        updateProjectiles();
                        updateSprites();
                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                        if (cameraFollows) {
                            cameraSpeed = 11;
                            if (!isInView(player, -1)) {
                                player.x = player.x < cameraLeftLimit - viewHalfWidth + 11 ? cameraLeftLimit - viewHalfWidth + 11 : player.x > cameraMaxX + viewHalfWidth - 11 ? cameraMaxX + viewHalfWidth - 11 : player.x;

                                if (player.y < player.boxHeight) {
                                    player.y = player.boxHeight;
                                    player.fixedVelY = 0;
                                } else if (player.y > cameraMaxY + (screenHeight >> 1)) {
                                    restartLevel();
                                }
                                player.fixedY = player.y << 8;
                                player.fixedX = player.x << 8;
                                cameraSpeed = 36;
                            }
                            // The camera aims halfway between the player and actors[1]'s box
                            // centre, clamped to the arena's x limits, keeping the player within
                            // viewHalfWidth. Without actors[1] it aims halfway to actors[0], or
                            // just leads the player.
                            if (actors[1].visible && actors[1].sequenceId != 5 && actors[1].sequenceId != 4) {
                                int actorCentreX = actors[1].x + (actors[1].getLeft() + actors[1].getRight() >> 1);
                                if (actorCentreX < bounds[0]) {
                                    actorCentreX = bounds[0];

                                }
                                if (actorCentreX > bounds[2]) {
                                    actorCentreX = bounds[2];

                                }
                                cameraTargetX = actorCentreX + player.x >> 1;
                                if (cameraTargetX < player.x - viewHalfWidth) {
                                    cameraTargetX = player.x - viewHalfWidth;

                                }
                                if (cameraTargetX > player.x + viewHalfWidth) {
                                    cameraTargetX = player.x + viewHalfWidth;

                                }
                            } else if (actors[0].visible && actors[0].sequenceId != 5) {
                                cameraTargetX = actors[0].x + player.x >> 1;
                            } else {
                                cameraTargetX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
                            }
                            // A fast rise (below -2065) looks a quarter screen up and a fast fall
                            // (above 2478) a quarter screen down. In between, the camera sits an
                            // eighth plus 22 above the player.
                            cameraTargetY = player.y + (player.fixedVelY < -2065 ? -(screenHeight >> 2) : player.fixedVelY > 2478 ? screenHeight >> 2 : -((screenHeight >> 3) + 22));
                            // While rising, the target never drops below the current camera
                            // centre, so a jump does not pull the view down.
                            if (player.fixedVelY < 0 && cameraTargetY > cameraY) {
                                cameraTargetY = cameraY;

                            }
                            if ((inputBits & 2) != 0 && player.fixedVelY == 0) {
                                cameraTargetY = player.y + (screenHeight >> 3) + 22;

                            }
                        }
                        moveCamera();
                        updateActorLogic();
                    }
                    break;

                case 1:
                case 8:
                    // Catch-up example with score 100: 0 → 13 → 24. Near the end a gap of 1
                    // gives a step of 3, which the clamp cuts back to exactly 100.
                    if (displayedScore < score) {
                        displayedScore += (score - displayedScore + 20) / 10 + 1;
                        if (displayedScore > score) {
                            displayedScore = score;
                        }
                    }
                    updatePlayerInput();
                    updateProjectiles();
                    moveEnemies();
                    updateEnemyInteractions();
                    updateSprites();
                    updateEffects();

                    for (int idx = 0; idx < elevators.length; idx++) {
                        // Hazards beyond sequence 1 are rideable while visible: they animate in
                        // place, and the player standing on them gets its delay and is snapped
                        // onto them.
                        if (elevators[idx].sequenceId > 1) {
                            if (elevators[idx].visible) {
                                elevators[idx].updateAnimation();
                                elevators[idx].fixedY = elevators[idx].y << 8;
                                int savedHeight = elevators[idx].boxHeight;
                                // The height is grown by 3 only for the standing test, so a player
                                // slightly above still counts. It is restored before snapOnto and
                                // again afterwards.
                                elevators[idx].boxHeight += 3;

                                if (elevators[idx].isStandingOn(player)) {
                                    // On a platform the player's delay becomes 14 in states 4 and
                                    // 5, 0 when still, and 1 when moving, unless it is already 9.
                                    if (player.fixedVelX == 0) {
                                        if (playerAnimState == 4 || playerAnimState == 5) {
                                            player.delay = 14;
                                        } else {
                                            player.delay = 0;

                                        }
                                    } else if (player.delay != 9) {
                                        player.delay = 1;

                                    }
                                    elevators[idx].boxHeight = savedHeight;
                                    elevators[idx].snapOnto(player, inputLatched);
                                }

                                elevators[idx].boxHeight = savedHeight;
                            } else {
                                elevators[idx].stopped = false;
                            }

                        } else if (elevators[idx].visible && isNearHorizontally(elevators[idx], 4)) {
                            if (isInView(elevators[idx], 2)) {
                                elevators[idx].stopped = true;
                            } else {
                                elevators[idx].stopped = false;
                            }
                            // Other hazards patrol vertically while near the player. Movement
                            // stops whenever delay equals timeout, so timeout 0 stops at the
                            // bottom (delay 0) and timeout 1 stops at the top.
                            if (elevators[idx].delay != elevators[idx].timeout) {
                                elevators[idx].fixedY += elevators[idx].fixedVelY;
                                elevators[idx].y = elevators[idx].fixedY >> 8;
                            }
                            // At the bottom limit, delay becomes 0 and the hazard turns upward
                            // only when timeout is not 0.
                            if (elevators[idx].y > elevatorRanges[idx << 1]) {
                                elevators[idx].y = elevatorRanges[idx << 1];
                                elevators[idx].fixedY = elevators[idx].y << 8;
                                elevators[idx].delay = 0;
                                if (elevators[idx].timeout != 0) {
                                    if (elevators[idx].fixedVelY > 0) {
                                        elevators[idx].fixedVelY = -elevators[idx].fixedVelY;
                                    }

                                }
                            } else if (elevators[idx].y < elevatorRanges[(idx << 1) + 1]) {
                                // At the top limit, delay becomes 1 and the hazard always turns
                                // downward.
                                elevators[idx].y = elevatorRanges[(idx << 1) + 1];
                                elevators[idx].fixedY = elevators[idx].y << 8;
                                elevators[idx].delay = 1;
                                if (elevators[idx].fixedVelY < 0) {
                                    elevators[idx].fixedVelY = -elevators[idx].fixedVelY;

                                }
                            }

                            int savedHeight = elevators[idx].boxHeight;
                            elevators[idx].boxHeight += 3;

                            if (elevators[idx].isStandingOn(player)) {
                                if (player.fixedVelX == 0) {
                                    if (playerAnimState != 4 && playerAnimState != 5) {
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
                                elevators[idx].boxHeight = savedHeight;
                                elevators[idx].snapOnto(player, inputLatched);
                            }

                            elevators[idx].boxHeight = savedHeight;

                        } else {
                            elevators[idx].stopped = false;
                        }
                    }

                    updateCollectibles();
                    // playerState 13 blocks object triggers in phases 1, 3 and 8.
                    if (playerState != 13) {
                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                    }
                    updateTrackingTarget();
                    moveCamera();
                    updateActorLogic();
                    break;

                case 3:
                    if (displayedScore < score) {
                        displayedScore += (score - displayedScore + 20) / 10 + 1;
                        if (displayedScore > score) {
                            displayedScore = score;

                        }
                    }
                    // Phase 3 descends. By default the player falls at 1280 per frame with no
                    // sideways motion, and keys adjust that; playerState 10–13 suspend control.
                    switch (playerState) {
                        default:
                            // Counts frames of normal descent.
                            time++;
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
                                // Result 16 from the map calls killPlayer, and 4 or 8 set the player's
                                // delay back to 29.
                                switch (tileMap.checkWalls(player)) {
                                    default:
                                        break;

                                    case 16:
                                        killPlayer();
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
                            // Movement resumes only after moveDelay counts below zero.
                            if (messageLines != null) {
                                player.fixedVelX = 0;
                                player.fixedVelY = 0;
                            }
                            inputBits = 0;
                            inputLatched = 0;
                            if (--moveDelay < 0) {
                                player.moveByVelocity();
                            }
                            break;

                        case 13:
                            inputBits = inputLatched = 0;
                            break;
                    }
                    updateSprites();
                    updateEffects();
                    updateCollectibles();
                    if (playerState != 13) {
                        tileMap.checkObjects(player, (inputLatched & 16) != 0);
                    }
                    if (cameraFollows) {
                        cameraSpeed = 11;
                        if (!isInView(player, -1)) {
                            // Here the left clamp uses cameraMinX instead of cameraLeftLimit.
                            player.x = player.x < cameraMinX - viewHalfWidth + 11 ? cameraMinX - viewHalfWidth + 11 : player.x > cameraMaxX + viewHalfWidth - 11 ? cameraMaxX + viewHalfWidth - 11 : player.x;

                            player.fixedX = player.x << 8;
                            cameraSpeed = 36;
                        }
                        // Leads by a sixteenth of the screen. Slower than the default fall looks a
                        // quarter screen below, faster looks an eighth above, and exactly 1280
                        // looks an eighth below.
                        cameraTargetX = player.x + (player.directionOverride == 1 ? screenWidth >> 4 : -(screenWidth >> 4));
                        cameraTargetY = player.y + (player.fixedVelY < 1280 ? screenHeight >> 2 : player.fixedVelY > 1280 ? -(screenHeight >> 3) : screenHeight >> 3);
                    }
                    moveCamera();
                    if (bgIndex >= 0) {
                        // Scales the camera's vertical offset from cameraMinY by bgRatioY/256,
                        // centres it, then keeps the remainder by bgHeight. Java's division
                        // truncates toward zero, so 250 with step 100 gives 50 and -250 gives -50.
                        bgScrollY = ((bgRatioY * (cameraY - cameraMinY)) >> 8) + bgMinY;
                        bgScrollY -= screenHeight >> 1;
                        bgScrollY -= (bgScrollY / bgHeight) * bgHeight;
                    }
                    switch (playerAnimState) {
                        case 10:
                            player.updateAnimation();
                            player.fixedX = player.x << 8;
                            player.fixedY = player.y << 8;

                            // playerAnimState 10 plays out: negative playerAnimFrame counts up while forcing
                            // the delay sequence. After 30 more frames the state resets and the
                            // level restarts.
                            if (playerAnimFrame < 0) {
                                player.setSequence(player.delay);
                                playerAnimFrame++;
                            } else if (++playerAnimFrame > 30) {
                                playerAnimState = 0;
                                restartLevel();
                            }
                            break;

                        default:
                            // When the requested delay changes, the player switches to that
                            // sequence at once and playerAnimFrame restarts. Otherwise playerAnimFrame counts
                            // frames spent in the current one.
                            if (player.delay != playerAnimState) {
                                player.setSequence(player.delay);
                                player.updateAnimation();
                                player.prepareFrame();

                                playerAnimState = player.delay;
                                playerAnimFrame = 0;
                            } else {
                                playerAnimFrame++;
                                player.updateAnimation();
                            }
                            break;
                    }
                    break;
            }
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // Keep each frame at about 70 ms
        lastFrameTime = (frameStart + 70L) - System.currentTimeMillis();
        // Pacing: 70 ms after frameStart. A frame that finished early waits out the remainder; one
        // that ran over only yields.
        if (lastFrameTime > 0L) {
            synchronized (this) {
                try {
                    // Waits on this object's monitor, so a notify on it ends the wait early. An
                    // interrupt is ignored and the frame simply ends sooner.
                    wait(lastFrameTime);
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            Thread.yield();
        }
        // Returned whether or not the frame was paused.
        return levelChanged;
    }

    /**
     * Runs per-frame play logic for a side-view level: player movement, one player bullet, helper
     * sprites that follow the player or an actor, and paired platform sprites that change when
     * something lands on them. Most state is held in static fields shared by every method here.
     * `playerState` selects the movement mode used by updatePlayerInput, and `inputBits` carries key
     * bits: 1 up, 2 down, 4 left, 8 right, 16 fire. Positions exist both as pixels (x, y) and as
     * fixed-point values shifted left by 8 bits, and every block that edits one rewrites the other to
     * match. updatePlayerInput writes an animation code into player.delay, and updateActorLogic later
     * turns that code into a sequence change.
     */
    /**
     * Clears the active message and resets dropToGround, the flag that makes states 10 to 12 drop
     * the player onto the ground.
     */
    private static final void resetMessage() {
        messageLines = null;
        messageFirstLine = 0;
        messageBoxHeight = -1;
        messageLineCount = -1;
        dropToGround = false;
    }

    // Debug codes typed on the keypad
    public final void applyCheat(String code) {
        // code must be non-null, since equals is called on it directly. Unknown codes are ignored.
        if (code.equals("66*")) {
            // Each entry moves attackIndex through 0, 1, 2, 3 and then wraps to -1.
            // playerWeapon is one less, giving -1, 0, 1, 2 and then -2 after the wrap. Any
            // negative value disables firing.
            attackIndex++;
            if (attackIndex > 3) {
                attackIndex = -1;
            }
            playerWeapon = attackIndex - 1;
            if (playerWeapon > 2) {
                playerWeapon = 0;
            }
        } else if (code.equals("44*")) {
            collisionOff = !collisionOff;
        } else if (code.equals("51*")) {
            // Stage type 8 is left through leaveBonusStage. Any other stage is completed through
            // advanceStage(true).
            if (gameMode == 8) {
                leaveBonusStage();
            } else {
                advanceStage(true);
            }
        } else if (code.equals("53*")) {
            // Jumps to the table entry for the current level. MainCanvas.level must be below 35,
            // the table length, or the lookup throws ArrayIndexOutOfBoundsException. Movement
            // flags are cleared so held keys do not carry into the new level.
            this.suspended = true;
            gameMode = -1;
            changeState(nextLevelTable[MainCanvas.level], false);
            inputBits = 0;
        } else if (code.equals("52*")) {
            // Restores the coins and item snapshot and resets time to 1 and deaths to 3.
            coins = totalCoins;
            keys = totalKeys;
            time = 1;
            deaths = 3;
        } else if (code.equals("21*")) {
            bossHealth = 1;
        }
    }

    /**
     * Turns the animation code left in player.delay by updatePlayerInput into sequence changes,
     * then repositions the helper projectile sprites relative to the player or to an actor.
     */
    private final void updateActorLogic() {
        int playerHeight;
        int playerWidth;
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
                    this.inputBits &= -2;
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
        // actors[reserved], copying that actor's visibility.
        for (int i = 0; i < this.playerEffects.length; i++) {
            if (this.playerEffects[i].visible) {
                switch (this.playerEffects[i].delay) {
                    case 0:
                        // For example, with a player 30 wide and 48 tall facing direction 1, the
                        // helper is placed 30/3 = 10 pixels ahead and (48*2)/3 = 32 pixels above
                        // player.y.
                        playerWidth = this.player.getRight() - this.player.getLeft();
                        playerHeight = Math.abs(this.player.getBottom() - this.player.getTop());
                        this.playerEffects[i].x = this.player.x + (this.player.directionOverride == 1 ? 1 : -1) * (playerWidth / 3);
                        this.playerEffects[i].y = this.player.y - (playerHeight << 1) / 3;
                        this.playerEffects[i].directionOverride = this.player.directionOverride;
                        // When this countdown goes below zero, player.flagIndex goes back to -1;
                        // firing sets it to 1. The helper itself stays visible.
                        this.playerEffects[i].moveSteps--;
                        if (this.playerEffects[i].moveSteps < 0) {
                            this.player.flagIndex = -1;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        this.playerEffects[i].x = this.player.x;
                        this.playerEffects[i].y = this.player.y;
                        this.playerEffects[i].moveSteps--;
                        if (this.playerEffects[i].moveSteps < 0) {
                            this.playerEffects[i].setVisible(false);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        this.playerEffects[i].x = this.player.x;
                        this.playerEffects[i].y = this.player.y;
                        break;
                    case 3:
                        // reserved must be a valid index into actors for code-3 helpers.
                        this.playerEffects[i].x = this.actors[this.playerEffects[i].reserved].x;
                        this.playerEffects[i].y = this.actors[this.playerEffects[i].reserved].y;
                        this.playerEffects[i].visible = this.actors[this.playerEffects[i].reserved].visible;
                        break;
                }
            }
            // Every helper's animation advances each frame, whether or not it is visible.
            this.playerEffects[i].updateAnimation();
        }
    }

    /**
     * Calls changeState with the current level on every call while levelChanged is false. This
     * method does not set that flag.
     */
    private void reloadLevel() {
        if (!this.levelChanged) {
            changeState(MainCanvas.level, true);
        }
    }

    /**
     * Reads inputBits and the current `playerState` to set the player's fixed-point velocity, facing
     * (1 right, 3 left) and the animation code in player.delay. It then moves the player through
     * the camera and platform collision checks.
     */
    private void updatePlayerInput() {
        // A positive moveSteps counts down to -1 and rests there. A value already below -1 is
        // pulled back to -1, and in that case animation code 7 becomes 4.
        if (this.player.moveSteps != -1) {
            this.player.moveSteps--;
            if (this.player.moveSteps < -1) {
                this.player.moveSteps = -1;
                if (this.player.delay == 7) {
                    this.player.delay = 4;
                }
            }
        }
        // Bit 256 is cleared before any state logic reads the flags, so it never reaches
        // tileMap.moveSprite.
        this.inputBits = this.inputBits & -257;
        this.inputLatched = this.inputLatched & -257;
        switch (this.playerState) {
            // Free flight with gravity. A fast climb below -609 slows by 413 per frame; for
            // example, -1000 becomes -587. Otherwise velocity grows by 78 per frame, capped at
            // 468.
            case 1:
                this.time++;
                if (this.player.fixedVelY < -609) {
                    this.player.fixedVelY += 413;
                } else {
                    this.player.fixedVelY += 78;
                }
                if (this.player.fixedVelY > 468) {
                    this.player.fixedVelY = 468;
                }
                if (this.inputBits != 0) {
                    if ((this.inputBits & 1) != 0) {
                        this.player.fixedVelY = -609;
                    }
                    if ((this.inputBits & 2) != 0) {
                        // This is set after the cap, so the 936 dive speed applies in full this
                        // frame.
                        this.player.fixedVelY = 936;
                    }
                    // Each left press moves speed one step: stopped to -844, already going left to
                    // -1689, going right to 0. Clearing all flags afterwards means right and fire
                    // are not handled in the same frame.
                    if ((this.inputBits & 4) != 0) {
                        if (this.player.fixedVelX > 0) {
                            this.player.fixedVelX = 0;
                        } else if (this.player.fixedVelX == 0) {
                            this.player.fixedVelX = -844;
                            this.player.directionOverride = 3;
                        } else if (this.player.fixedVelX < 0) {
                            this.player.fixedVelX = -1689;
                            this.player.directionOverride = 3;
                        }
                        this.inputBits = 0;
                        this.player.moveSteps = -1;
                    }
                    if ((this.inputBits & 8) != 0) {
                        if (this.player.fixedVelX < 0) {
                            this.player.fixedVelX = 0;
                        } else if (this.player.fixedVelX == 0) {
                            this.player.fixedVelX = 844;
                            this.player.directionOverride = 1;
                        } else if (this.player.fixedVelX > 0) {
                            this.player.fixedVelX = 1689;
                            this.player.directionOverride = 1;
                        }
                        this.inputBits = 0;
                        this.player.moveSteps = -1;
                    }
                    // Fire ends flight and returns to state 0, except in stage type 8.
                    if ((this.inputBits & 16) != 0 && gameMode != 8) {
                        this.playerState = 0;
                        this.inputBits = 0;
                        if (this.playerEffects != null && this.playerEffects.length > 1) {
                            this.playerEffects[1].setSequence(2);
                        }
                        return;
                    }
                }
                // While flying, helper sprite 1 is shown on the player with sequence 1, and
                // animation code 16 is used.
                if (this.playerEffects != null && this.playerEffects.length > 1 && !this.playerEffects[1].visible) {
                    this.player.delay = 16;
                    this.playerEffects[1].x = this.player.x;
                    this.playerEffects[1].y = this.player.y;
                    this.playerEffects[1].setSequence(1);
                    this.playerEffects[1].setVisible(true);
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
                // state 0 resumes. In stage type 8 with collision enabled, killPlayer is called
                // instead of the helper change.
                if (this.tileMap.checkCorners(this.player)) {
                    this.player.fixedX -= this.player.fixedVelX;
                    this.player.fixedY -= this.player.fixedVelY;
                    this.player.x = this.player.fixedX >> 8;
                    this.player.y = this.player.fixedY >> 8;
                    this.player.fixedVelX = 0;
                    this.player.fixedVelY = -1;
                    this.playerState = 0;
                    if (gameMode != 8) {
                        if (this.playerEffects != null && this.playerEffects.length > 1) {
                            this.playerEffects[1].setSequence(2);
                        }
                    } else if (!collisionOff) {
                        killPlayer();
                    } else if (this.playerEffects != null && this.playerEffects.length > 1) {
                        this.playerEffects[1].setSequence(2);
                    }
                }
                break;
            // Horizontal-only mode at speed 2534, using code 24 while moving and 23 while still.
            // Sequence 25 holds the player in place. x is clamped to
            // bounds[0]..bounds[2].
            case 3:
                this.time++;
                if (this.player.sequenceId == 25) {
                    this.player.fixedVelX = 0;
                } else if (this.inputBits != 0) {
                    if ((this.inputBits & 4) != 0) {
                        this.player.fixedVelX = -2534;
                        this.player.directionOverride = 3;
                        this.player.delay = 24;
                    } else if ((this.inputBits & 8) != 0) {
                        this.player.fixedVelX = 2534;
                        this.player.directionOverride = 1;
                        this.player.delay = 24;
                    }
                } else {
                    this.player.fixedVelX = 0;
                    this.player.delay = 23;
                }
                this.player.moveByVelocity();
                if (this.player.x < this.bounds[0]) {
                    this.player.x = this.bounds[0];
                    this.player.fixedX = this.player.x << 8;
                    break;
                } else if (this.player.x > this.bounds[2]) {
                    this.player.x = this.bounds[2];
                    this.player.fixedX = this.player.x << 8;
                    break;
                }
                break;
            // Scripted states discard input. While dropToGround is set, the player is moved with
            // no horizontal speed until collision bit 2 reports ground, showing code 4 meanwhile.
            case 10:
            case 11:
            case 12:
                if (this.dropToGround) {
                    this.player.fixedVelX = 0;
                    this.playerCollisionFlags = this.tileMap.moveSprite(this.player, 0);
                    if ((this.playerCollisionFlags & 2) != 0) {
                        this.dropToGround = false;
                    } else {
                        this.player.delay = 4;
                    }
                }
                this.inputBits = 0;
                this.inputLatched = 0;
                // With cinematic set, the player is pinned to helpers[0] each frame. At
                // zero the counter restarts at 10. The second countdown then swaps
                // helpers[0] for doors[0], returns to state 0 and plays sequence 15.
                if (this.entrySpeed > 0) {
                    if (this.cinematic) {
                        this.entrySpeed--;
                        if (this.entrySpeed == 0) {
                            this.entrySpeed = 10;
                            this.cinematic = false;
                            this.player.fixedVelX = 0;
                            this.player.fixedVelY = 0;
                            this.helpers[0].setSequence(5);
                            this.helpers[0].updateAnimation();
                        }
                        this.player.x = this.helpers[0].x;
                        this.player.y = this.helpers[0].y;
                        this.player.fixedX = this.player.x << 8;
                        this.player.fixedY = this.player.y << 8;
                    } else {
                        this.entrySpeed--;
                        if (this.entrySpeed == 0) {
                            this.helpers[0].setVisible(false);
                            this.doors[0].setVisible(true);
                            this.doors[0].setSequence(4);
                            this.doors[0].updateAnimation();
                            this.cinematic = false;
                            this.cameraFollows = true;
                            this.playerState = 0;
                            this.inputBits = 0;
                            this.player.setSequence(15);
                            this.player.updateAnimation();
                            this.playerAnimState = 0;
                            this.player.delay = 0;
                        }
                    }
                }
                // Movement by velocity resumes only once the timer is negative.
                this.moveDelay--;
                if (this.moveDelay < 0) {
                    this.player.moveByVelocity();
                    break;
                }
                break;
            case 13:
                this.inputBits = 0;
                this.inputLatched = 0;
                break;
            // Respawn runs once playerAnimFrame reaches 0, then moves to state 3 or 0, so it acts
            // only once. Helper sprite 1 is shown with moveSteps 22. When deaths drop below 0 they
            // are clamped to 0 and the game-over path is chosen.
            case 14:
                if (this.playerAnimFrame >= 0) {
                    switch (this.bossType) {
                        case 92:
                            this.playerAnimState = 15;
                            this.playerState = 3;
                            break;
                        default:
                            this.playerAnimState = 0;
                            this.playerState = 0;
                            break;
                    }
                    this.playerEffects[1].x = this.player.x;
                    this.playerEffects[1].y = this.player.y;
                    this.playerEffects[1].moveSteps = 22;
                    this.playerEffects[1].setVisible(true);
                    this.playerEffects[1].setSequence(0);
                    this.deaths--;
                    if (this.deaths < 0) {
                        this.deaths = 0;
                        if (this.gameOverScript >= 0) {
                            startScript(this.gameOverScript, (short) 0, (short) 0);
                            this.animating = true;
                        } else {
                            changeState(MainCanvas.level, false);
                        }
                    }
                }
                this.inputBits = 0;
                this.inputLatched = 0;
                break;
            case 66:
                break;
            // Normal walking and jumping.
            default:
                this.time++;
                if (this.inputBits != 0) {
                    if ((this.inputBits & 1) != 0) {
                        // A jump needs zero vertical velocity and ground bit 2. -4130 equals about
                        // 16 pixels after the 8-bit shift. With code 8, up instead pushes 633 in
                        // the facing direction.
                        if (this.player.fixedVelY == 0 && (this.playerCollisionFlags & 2) != 0) {
                            this.player.fixedVelY = -4130;
                            this.player.moveSteps = -1;
                        } else if (this.player.delay == 8) {
                            this.player.fixedVelX = (this.player.directionOverride == 1 ? 1 : -1) * 633;
                        }
                    } else if ((this.inputBits & 2) != 0) {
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
                            this.player.moveSteps = 0;
                        }
                        if ((this.inputBits & 4) == 0 && (this.inputBits & 8) == 0) {
                            this.player.fixedVelX = 0;
                        }
                    }
                    // Turning left out of code 7 or 8 drops to code 4, and code 8 also starts a
                    // fall with velocity 1. Walking speed is 2534.
                    if ((this.inputBits & 4) != 0) {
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
                        this.player.moveSteps = -1;
                    }
                    if ((this.inputBits & 8) != 0) {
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
                        this.player.moveSteps = -1;
                    }
                    if ((this.inputBits & 16) != 0) {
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
                                this.bulletWallHits = 0;
                                this.playerEffects[0].setVisible(true);
                                this.playerEffects[0].setSequence(0);
                                this.playerEffects[0].moveSteps = 5;
                                this.player.flagIndex = 1;
                                SoundPlayer.playSound(8);
                            }
                        } else if (this.bullet.visible && this.bullet.sequenceId == 0) {
                            switch (this.playerWeapon + 1) {
                                case 2:
                                    this.player.fixedVelY = -3097;
                                    this.bullet.setVisible(false);
                                    this.playerState = 1;
                                    break;
                            }
                        }
                        // The fire bit is cleared before the flags are passed to moveSprite.
                        this.inputBits = this.inputBits & -17;
                    }
                } else {
                    this.player.fixedVelX = 0;
                }
                // Bit 0x8000 is added to the flags for the player move. A result of exactly 16
                // kills the player via killPlayer and skips the rest of the frame.
                this.playerCollisionFlags = this.tileMap.moveSprite(this.player, this.inputBits | 0x8000);
                if (this.playerCollisionFlags == 16) {
                    killPlayer();
                    break;
                } else {
                    // Picks the animation code from velocity. On ground: 1 when moving, 20 when
                    // pressing into a wall, otherwise 0, keeping 14, 26 and 27. Rising: 3 or 2.
                    // Falling: 5 when moving, 6 at 4956 or more, otherwise 4.
                    if (this.player.fixedVelY == 0) {
                        if (this.player.fixedVelX != 0) {
                            this.player.delay = 1;
                        } else if ((this.playerCollisionFlags & 12) == 0 || (this.inputBits & 12) == 0) {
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
                    int collision = resolveCollisions(this.platforms, this.player, -99, true);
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
        player.velocityX = 0;
        player.fixedVelX = 0;
        player.velocityY = 0;
        player.fixedVelY = 0;
    }

    /**
     * Handles paired platform sprites. savedDirection > 0 names the partner as index
     * savedDirection - 1. A nonzero partner.reserved counts as a landing and is copied into
     * moveSteps, with -99 mapped to 0. A negative moveSteps encodes an enemy index; for example,
     * -3 checks enemies[2].
     */
    private final void updateEnemyInteractions() {
        boolean landed;
        for (int i = 0; i < this.platforms.length; i++) {
            if (this.platforms[i].savedDirection > 0) {
                AnimatedSprite sprite = this.platforms[i];
                AnimatedSprite partner = this.platforms[sprite.savedDirection - 1];
                if (partner.reserved != 0) {
                    landed = true;
                    sprite.moveSteps = partner.reserved;
                    if (sprite.moveSteps == -99) {
                        sprite.moveSteps = 0;
                    }
                } else {
                    landed = false;
                    if (sprite.moveSteps < 0) {
                        int enemyCode = sprite.moveSteps;
                        int savedHeight = partner.boxHeight;
                        // The partner's box is raised 3 pixels for the standing test and restored
                        // right after.
                        partner.boxHeight += 3;
                        if (partner.isStandingOn(this.enemies[-(enemyCode + 1)])) {
                            landed = true;
                        } else {
                            sprite.moveSteps = 0;
                        }
                        partner.boxHeight = savedHeight;
                    }
                }
                // reserved is cleared every frame, so a landing must be reported again each frame
                // to persist.
                partner.reserved = 0;
                // The sprite must be at restartSequence + 0 when landed, or + 2 when not. The
                // partner always switches to restartSequence + 2 or + 0, whatever tryStomp
                // returns.
                if (sprite.sequenceId == sprite.restartSequence + ((landed ? 0 : 1) << 1)) {
                    tryStomp(this.platforms, i, landed ? 1 : 0, 8);
                    partner.setSequence(partner.restartSequence + ((landed ? 1 : 0) << 1));
                    SoundPlayer.playSound(10);
                }
            }
        }
    }

    /**
     * Advances sprites[index] one sequence and hides the bullet if delay has the given bit. A
     * negative landOnObstacle skips the sequence test. Otherwise the sequence must equal
     * restartSequence + 2*(1 - landOnObstacle). Returns whether it advanced.
     */
    private static boolean tryStomp(AnimatedSprite[] sprites, int index, int landOnObstacle, int delayBit) {
        AnimatedSprite sprite = sprites[index];
        if ((sprite.delay & delayBit) == 0) {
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
                this.bulletMoveResult = this.tileMap.moveBouncing(this.bullet, 7, 7, 0);
                // Each blocked move counts one hit. With maxBulletWallHits 2, the bullet disappears
                // on the third blocked frame.
                if (this.bulletMoveResult != 0) {
                    this.bulletWallHits++;
                    if (this.bulletWallHits > maxBulletWallHits) {
                        this.bullet.setVisible(false);
                    }
                } else if (!isInView(this.bullet, bulletViewMargin) || this.bullet.x < 0 || this.bullet.x > this.cameraMaxX + this.viewHalfWidth || this.bullet.y < 0 || this.bullet.y > this.cameraMaxY + (this.screenHeight >> 1)) {
                    this.bullet.setVisible(false);
                }
                // Widen the bullet while testing it against platforms
                int saveHalfWidth = this.bullet.halfWidth;
                // For example, a halfWidth of 4 becomes 3 * 5 = 15. It is restored before the icon
                // tests.
                this.bullet.halfWidth = 3 * (saveHalfWidth + 1);
                for (int i = 0; i < this.platforms.length; i++) {
                    if (this.bullet.isStandingOn(this.platforms[i])) {
                        this.bullet.setVisible(false);
                    }
                }
                this.bullet.halfWidth = saveHalfWidth;
                for (int i = 0; i < this.iconSprites.length; i++) {
                    AnimatedSprite sprite = this.iconSprites[i];
                    // Icons with delay bit 2 are triggered and advance to restartSequence + 1.
                    // delay is set to 0 so the same icon cannot be hit again.
                    if ((sprite.delay & 2) != 0 && this.bullet.isStandingOn(sprite)) {
                        this.tileMap.checkObjects(sprite, true);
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

    /**
     * Runs the per-tick behaviour of the level's actors and the projectiles they fire. updateSprites
     * walks the actor array, animates each visible nearby actor, and dispatches first on its sequence
     * offset from restartSequence and then, in the base state, on its delay value, which acts as a
     * behaviour type. The movement helpers reverseAtEdges, bounceOffTiles and steerToward steer actors
     * within patrol bounds stored in group and health. spawnEffect and chainToEffect hand out and
     * re-arm slots from the shared effectSprites pool, linking owner and projectile through their
     * reserved fields. Player collisions go through handlePlayerContact and handleBossContact, which either
     * bounce the player off an actor's top or call the penalty paths, and every position is kept both
     * in whole pixels and in 8-bit fixed point.
     */
    /**
     * Per-tick driver. Hidden actors and those not near in actorUpdateRange get stopped cleared and
     * are skipped; the rest are flagged pendingRestart, animated, and have stopped set from
     * isInView, which the spawn gates in cases 2, 9 and 92 read as being on screen.
     */
    private final void updateSprites() {
        for (int i = 0; i < this.actors.length; i++) {
            AnimatedSprite actor = this.actors[i];
            if (!actor.visible || !isNearHorizontally(actor, actorUpdateRange)) {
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
                            if (player.y > actor.y - actor.boxHeight && player.y <= actor.y && playerAnimState != 10 && (actor.directionOverride == 1 && player.x > actor.x || actor.directionOverride != 1 && player.x < actor.x)) {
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
                            applyAttack(actor, i);
                            handlePlayerContact(actor, i);
                            handleEnemyContact(actor, i);
                            bounceOffPlatforms(actor);
                            continue;
                        case 2:
                            // reserved works as a counter: values below -1 tick up toward -1 as a
                            // delay, -1 means ready to fire, and 0 or more is the index of an
                            // owned projectile.
                            if (actor.reserved < -1) {
                                actor.reserved++;
                            } else if (actor.reserved == -1 && player.y > actor.y - actor.boxHeight && player.y <= actor.y && actor.stopped && playerAnimState != 10) {
                                spawnEffect(actor, i, 2);
                            }
                            bounceOffTiles(actor);
                            applyAttack(actor, i);
                            handlePlayerContact(actor, i);
                            handleEnemyContact(actor, i);
                            bounceOffPlatforms(actor);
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
                            applyAttack(actor, i);
                            handlePlayerContact(actor, i);
                            handleEnemyContact(actor, i);
                            bounceOffPlatforms(actor);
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
                        // calls killPlayer, with no landing check.
                        case 7:
                            reverseAtEdges(actor);
                            applyAttack(actor, i);
                            if (actor.isStandingOn(player)) {
                                killPlayer();
                            }
                            handleEnemyContact(actor, i);
                            continue;
                        case 8:
                            // This chase band also accepts the player up to one player height
                            // below the actor's base, and only while the player stands inside the
                            // patrol range between group and health.
                            if (player.y > actor.y - actor.boxHeight && player.y <= actor.y + player.boxHeight && playerAnimState != 10 && player.x > actor.group && player.x < actor.health) {
                                int dir = player.x < actor.x ? -1 : 1;
                                actor.directionOverride = dir == -1 ? 3 : 1;
                                // Same 30% speed as case 1; the abs is taken after multiplying by
                                // 22, which gives the same value while the product fits in an int.
                                actor.fixedVelX = (Math.abs(actor.initialSpeedX * 30 * 22) << 8) / 100 * dir / 22;
                            }
                            reverseAtEdges(actor);
                            applyAttack(actor, i);
                            if (actor.isStandingOn(player)) {
                                killPlayer();
                            }
                            handleEnemyContact(actor, i);
                            continue;
                        // When armed and in view it spawns a falling projectile; while owning one
                        // it calls chainToEffect to re-show it or to start the -10 cooldown.
                        case 9:
                            if (actor.reserved < -1) {
                                actor.reserved++;
                            } else if (actor.reserved == -1) {
                                if (actor.stopped && playerAnimState != 10) {
                                    spawnEffect(actor, i, 9);
                                }
                            } else {
                                chainToEffect(actor);
                            }
                            reverseAtEdges(actor);
                            applyAttack(actor, i);
                            if (actor.isStandingOn(player)) {
                                killPlayer();
                            }
                            handleEnemyContact(actor, i);
                            continue;
                        case 10: {
                            // Vertical patrol between the two bounds
                            if (actor.y < actor.group && actor.fixedVelY < 0 || actor.y > actor.health && actor.fixedVelY > 0) {
                                // Only flips while still moving outward past a bound, so an actor
                                // that overshoots heads back instead of flipping every tick.
                                actor.fixedVelY = -actor.fixedVelY;
                            }
                            actor.moveByVelocity();
                            applyAttack(actor, i);
                            if (actor.isStandingOn(player)) {
                                killPlayer();
                            }
                            handleEnemyContact(actor, i);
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
                                // within viewHalfWidth of cameraX; it does not read the stopped
                                // flag.
                                if (player.y > actor.y - actor.boxHeight && player.y <= actor.y && this.cameraX + viewHalfWidth > actor.x && this.cameraX - viewHalfWidth < actor.x
                                        && playerAnimState != 10) {
                                    spawnEffect(actor, i, 12);
                                }
                            } else {
                                chainToEffect(actor);
                            }
                            applyAttack(actor, i);
                            handlePlayerContact(actor, i);
                            handleEnemyContact(actor, i);
                            continue;
                        case 14:
                            if (actor.collidesWith(player)) {
                                killPlayer();
                            }
                            continue;
                        // Slot 0 is handled by the first branch; any other slot with delay 90
                        // takes the second branch, which drags slot 0 along with it.
                        case 90: {
                            if (i == 0) {
                                // The lead only chases, fires and resolves walls while its partner
                                // in slot 1 stands still.
                                if (this.actors[1].fixedVelX == 0) {
                                    if (playerAnimState != 22 && !this.playerEffects[1].visible && (actor.directionOverride == 1 && player.x > actor.x
                                            || actor.directionOverride != 1 && player.x < actor.x)) {
                                        int dir = player.x < actor.x ? -1 : 1;
                                        actor.directionOverride = dir == -1 ? 3 : 1;
                                        actor.fixedVelX = (Math.abs(actor.initialSpeedX * 30) * 22 << 8) / 100 * dir / 22;
                                    }
                                    bounceOffTiles(actor);
                                    handleBossContact(actor, i);
                                    applyAttack(actor, i);
                                }
                                continue;
                            }
                            boolean blocked;
                            // A wall bit in the probe cancels this tick's move; otherwise the
                            // actor advances by its velocity.
                            if ((this.tileMap.checkLedge(actor) & 12) != 0) {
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
                                if (bossHealth <= 0 && actor.directionOverride == 1) {
                                    if (actor.fixedVelX != 0) {
                                        actor.initialSpeedX = 0;
                                        actor.initialSpeedY = 0;
                                        actor.fixedVelX = 0;
                                        actor.fixedVelY = 0;
                                        actor.visible = false;
                                        AnimatedSprite wreck = this.doors[1];
                                        wreck.x = actor.x;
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
                                        // bossMaxHealth take that animation's frame count, so
                                        // another wreck waits until cooldown is 0 or below again.
                                        this.actors[0].restartSequence = this.actors[0].jumpSequence;
                                        this.actors[0].setSequence(this.actors[0].restartSequence + 4);
                                        this.actors[0].updateAnimation();
                                        this.actors[0].prepareFrame();
                                        bossHealth = bossMaxHealth = this.actors[0].defaultDirection;
                                        this.actors[0].savedDirection = (byte) bossMaxHealth;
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
                                applyAttack(actor, i);
                                handleBossContact(actor, i);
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
                                    if (actor.stopped && playerAnimState != 10) {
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
                            applyAttack(actor, i);
                            if (actor.isStandingOn(player)) {
                                killPlayer();
                            }
                            handleEnemyContact(actor, i);
                            continue;
                        case 99:
                            // Eases the actor toward a fixed spot relative to the camera
                            if (messageLines == null) {
                                // Steps shrink as the actor nears the right of the view: with
                                // cameraX 500 and viewHalfWidth 120, x below 380 snaps to 390,
                                // then moves +12 up to 530, +9 up to 560, +4 up to 620, +1 up to
                                // 642, and rests from 642 on.
                                if (actor.x < this.cameraX - viewHalfWidth) {
                                    actor.x = this.cameraX - viewHalfWidth + 10;
                                } else if (actor.x < this.cameraX + (viewHalfWidth >> 2)) {
                                    actor.x += 12;
                                } else if (actor.x < this.cameraX + (viewHalfWidth >> 1)) {
                                    actor.x += 9;
                                } else if (actor.x < this.cameraX + viewHalfWidth) {
                                    actor.x += 4;
                                } else if (actor.x < this.cameraX + (viewHalfWidth + 22)) {
                                    actor.x++;
                                }
                                // Vertically it settles between top+66 and top+88, where top is
                                // cameraY minus half the screen height; farther out it moves 11,
                                // 2, 5 or 2 pixels toward that band.
                                if (actor.y < this.cameraY - (screenHeight >> 1)) {
                                    actor.y += 11;
                                } else if (actor.y < this.cameraY - (screenHeight >> 1) + 66) {
                                    actor.y += 2;
                                } else if (actor.y > this.cameraY - (screenHeight >> 1) + 132) {
                                    actor.y -= 5;
                                } else if (actor.y > this.cameraY - (screenHeight >> 1) + 88) {
                                    actor.y -= 2;
                                }
                                // Moves were made in whole pixels, so fixed-point and draw
                                // coordinates are rebuilt from x and y; startX sits 22 pixels left
                                // of x.
                                actor.fixedX = actor.x << 8;
                                actor.fixedY = actor.y << 8;
                                actor.startX = (short) (actor.x - 22);
                                actor.startY = (short) actor.y;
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
                    applyAttack(actor, i);
                    handlePlayerContact(actor, i);
                    handleEnemyContact(actor, i);
                    break;
                // Offset 1 drifts by its velocity only while timeout is negative.
                case 1:
                    if (actor.timeout < 0) {
                        actor.moveByVelocity();
                    }
                    break;
                // At offset 2 contact never calls killPlayer, because handlePlayerContact skips it for
                // this offset.
                case 2:
                    handlePlayerContact(actor, i);
                    handleEnemyContact(actor, i);
                    applyAttack(actor, i);
                    break;
                case 3:
                case 4:
                case 5:
                default:
                    break;
                case 6:
                case 7:
                    // During phase 2 or 7 the actor only checks weapon contact and
                    // bullet, skipping walls; in other phases it resolves walls and
                    // contact.
                    if (gameMode == 2 || gameMode == 7) {
                        handleBossContact(actor, i);
                        if (bullet.visible && bullet.collidesWith(this.actors[i])) {
                            stepActor(actor, attackIndex, i);
                            bullet.setVisible(false);
                            continue;
                        } else {
                            continue;
                        }
                    }
                    applyAttack(actor, i);
                    handlePlayerContact(actor, i);
                    break;
                case 8:
                    applyAttack(actor, i);
                    handlePlayerContact(actor, i);
                    handleEnemyContact(actor, i);
                    break;
            }
        }
    }

    // Turns the sprite's heading a step toward the target and rescales its velocity
    private static void steerToward(AnimatedSprite sprite, AnimatedSprite target, int turnStep, int speed) {
        // The target point is at half of target's box height above its base, in fixed point.
        int dx = target.fixedX - sprite.fixedX;
        int dy = target.fixedY - ((target.boxHeight >> 1) << 8) - sprite.fixedY;
        // Forcing dx to 1 avoids a division by zero in the slope below.
        if (dx == 0) {
            dx = 1;
        }
        int prodX = sprite.fixedVelX * dx;
        int prodY = sprite.fixedVelY * dy;
        // Turn step in degrees: turnStep plus 20 for each axis on which the velocity points away from
        // the target; e.g. turnStep 10 with both axes pointing away gives 50.
        int step = turnStep + (prodX < 0 ? 20 : 0) + (prodY < 0 ? 20 : 0);
        // Compares the target line's slope times fixedVelX with fixedVelY, both scaled by 256, to choose the
        // turn direction; the sense flips when the target lies to the left (dx negative).
        long scaledSlope = ((dy << 8) / dx) * sprite.fixedVelX;
        long threshold = sprite.fixedVelY << 8;
        if (dx > 0) {
            if (scaledSlope > threshold) {
                sprite.timeout += step;
            } else {
                sprite.timeout -= step;
            }
        } else if (scaledSlope < threshold) {
            sprite.timeout += step;
        } else {
            sprite.timeout -= step;
        }
        // Wraps the heading into 0..360: 370 becomes 10 and -5 becomes 355, while exactly 360 is
        // kept and reads index 36.
        sprite.timeout = sprite.timeout > 360 ? sprite.timeout - 360 : sprite.timeout < 0 ? sprite.timeout + 360 : sprite.timeout;
        // The new velocity has magnitude speed: table value times speed divided by 10000. X reads
        // index timeout/10 and Y reads (450-timeout)/10, so Y uses indices 9 to 45.
        sprite.fixedVelX = SINE_TABLE[sprite.timeout / 10] * speed / 10000;
        sprite.fixedVelY = -1 * SINE_TABLE[(450 - sprite.timeout) / 10] * speed / 10000;
    }

    /**
     * For an owner holding a slot whose projectile is hidden but still claimed and not marked -99:
     * a -10 mark is copied to the owner, which then counts from -10 up to -1 over 9 ticks before
     * firing again; any other value re-shows the projectile. A negative reserved is ignored.
     */
    private final void chainToEffect(AnimatedSprite owner) {
        AnimatedSprite effect;
        if (owner.reserved >= 0 && !(effect = this.effectSprites[owner.reserved]).visible && effect.pendingRestart && effect.reserved != -99) {
            if (effect.reserved == -10) {
                owner.reserved = -10;
            } else {
                effect.setVisible(true);
            }
        }
    }

    /**
     * Claims the first slot that is neither visible nor pendingRestart; with none free nothing
     * changes, so the owner stays at -1 and retries next tick. Otherwise owner and projectile
     * record each other's index, delay holds the effect type, and pendingRestart keeps the slot
     * taken. Unlisted types claim nothing.
     */
    private final void spawnEffect(AnimatedSprite owner, int ownerIndex, int effectType) {
        int freeSlot = -1;
        int i = 0;
        while (true) {
            if (i >= this.effectSprites.length) {
                break;
            } else if (!this.effectSprites[i].visible && !this.effectSprites[i].pendingRestart) {
                freeSlot = i;
                break;
            } else {
                i++;
            }
        }
        if (freeSlot > -1) {
            switch (effectType) {
                // Starts two thirds of the box up the owner, flies horizontally toward the player
                // at walkSpeed, and is the only type made visible at once; the others stay
                // hidden until chainToEffect shows them.
                case 2: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    effect.x = owner.x;
                    effect.y = owner.y - (owner.boxHeight << 1) / 3;
                    effect.fixedX = effect.x << 8;
                    effect.fixedY = effect.y << 8;
                    effect.fixedVelX = 0;
                    effect.fixedVelY = 0;
                    int dir = 1;
                    if (player.x < owner.x) {
                        dir = -1;
                        owner.directionOverride = 3;
                        // The owner turns to face the player at 10% of initialSpeedX: for 5, 110
                        // shifted left 8 is 28160, /10 is 2816, /22 is 128, half a pixel per tick.
                        owner.fixedVelX = -((owner.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        owner.directionOverride = 1;
                        owner.fixedVelX = (owner.initialSpeedX * 22 << 8) / 10 / 22;
                    }
                    effect.fixedVelX = walkSpeed * dir;
                    effect.directionOverride = dir > 0 ? 1 : 3;
                    effect.setSequence(4);
                    effect.updateAnimation();
                    effect.setVisible(true);
                    effect.pendingRestart = true;
                    return;
                }
                case 5:
                case 6:
                case 15:
                case 16: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    int baseSpeed = 0;
                    short steps = 0;
                    // Speed and moveSteps follow the owner's delay, not effectType; any other delay
                    // leaves both at 0.
                    switch (owner.delay) {
                        case 5:
                        case 6:
                            baseSpeed = levelSpeeds[0];
                            steps = (short) levelSpeeds[1];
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
                            baseSpeed = levelSpeeds[2];
                            steps = (short) levelSpeeds[3];
                            break;
                    }
                    // Aimed diagonally: each axis gets baseSpeed*7071/10000, e.g. 1000 gives 707.
                    // timeout records the heading, 45 rightward or 315 leftward, remapped to 135
                    // or 225 when the player is not above the owner.
                    if (player.fixedX < owner.fixedX) {
                        // Spawns 10 pixels beyond the owner's half width on the player's side.
                        effect.x = owner.x - owner.halfWidth - 10;
                        effect.fixedVelX = -1 * (baseSpeed * 7071 / 10000);
                        effect.timeout = 315;
                        owner.directionOverride = 3;
                        owner.fixedVelX = -1 * ((owner.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        effect.x = owner.x + owner.halfWidth + 10;
                        effect.fixedVelX = 1 * (baseSpeed * 7071 / 10000);
                        effect.timeout = 45;
                        owner.directionOverride = 1;
                        owner.fixedVelX = 1 * ((owner.initialSpeedX * 22 << 8) / 10) / 22;
                    }
                    effect.fixedX = effect.x << 8;
                    if (player.fixedY < owner.fixedY) {
                        effect.y = owner.y - (owner.boxHeight >> 1);
                        effect.fixedVelY = -1 * (baseSpeed * 7071 / 10000);
                        owner.setSequence(owner.restartSequence + 7);
                    } else {
                        effect.y = owner.y - (owner.boxHeight >> 1);
                        effect.fixedVelY = 1 * (baseSpeed * 7071 / 10000);
                        effect.timeout = effect.timeout < 180 ? 135 : 225;
                        owner.setSequence(owner.restartSequence + 7);
                    }
                    owner.updateAnimation();
                    effect.fixedY = effect.y << 8;
                    effect.setSequence(6);
                    effect.updateAnimation();
                    effect.setVisible(false);
                    effect.pendingRestart = true;
                    effect.moveSteps = steps;
                    return;
                }
                // Dropped straight down from the owner's position at runSpeed speed while the
                // owner shows offset 8.
                case 9: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    effect.x = owner.x;
                    effect.y = owner.y;
                    effect.fixedX = effect.x << 8;
                    effect.fixedY = effect.y << 8;
                    effect.fixedVelX = 0;
                    effect.fixedVelY = 0;
                    owner.setSequence(owner.restartSequence + 8);
                    owner.updateAnimation();
                    effect.fixedVelY = runSpeed;
                    effect.setSequence(2);
                    effect.updateAnimation();
                    effect.setVisible(false);
                    effect.pendingRestart = true;
                    return;
                }
                // Thrown at climbSpeed toward the player from one third up the owner; the owner
                // faces the player at 10% speed and shows offset 8.
                case 12:
                case 13: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    effect.x = owner.x;
                    effect.y = owner.y - owner.boxHeight / 3;
                    effect.fixedX = effect.x << 8;
                    effect.fixedY = effect.y << 8;
                    effect.fixedVelX = 0;
                    effect.fixedVelY = 0;
                    int dir = 1;
                    if (player.x < owner.x) {
                        dir = -1;
                        owner.directionOverride = 3;
                        owner.fixedVelX = -((owner.initialSpeedX * 22 << 8) / 10) / 22;
                    } else {
                        owner.directionOverride = 1;
                        owner.fixedVelX = (owner.initialSpeedX * 22 << 8) / 10 / 22;
                    }
                    owner.setSequence(owner.restartSequence + 8);
                    owner.updateAnimation();
                    effect.fixedVelX = climbSpeed * dir;
                    effect.directionOverride = dir > 0 ? 1 : 3;
                    effect.setSequence(0);
                    effect.updateAnimation();
                    effect.setVisible(false);
                    effect.pendingRestart = true;
                    return;
                }
                case 92: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    // Starts 48 pixels ahead in the facing direction and 8 below the owner.
                    effect.x = owner.x + (owner.directionOverride == 1 ? 48 : -48);
                    effect.y = owner.y + 8;
                    effect.fixedX = effect.x << 8;
                    effect.fixedY = effect.y << 8;
                    effect.fixedVelX = 0;
                    effect.fixedVelY = 0;
                    owner.setSequence(owner.restartSequence + 8);
                    owner.updateAnimation();
                    // Picks one of three drop directions from the clock
                    switch ((int) (System.currentTimeMillis() % 3L)) {
                        case 0:
                            // The diagonal choices scale both axes by 8000/10000, so runSpeed
                            // 1000 gives 800 each way; the straight drop keeps the full runSpeed.
                            effect.fixedVelX = runSpeed * 8000 / 10000;
                            effect.fixedVelY = runSpeed * 8000 / 10000;
                            break;
                        case 1:
                            effect.fixedVelY = runSpeed;
                            break;
                        case 2:
                            effect.fixedVelX = -1 * runSpeed * 8000 / 10000;
                            effect.fixedVelY = runSpeed * 8000 / 10000;
                            break;
                        default:
                            effect.fixedVelY = runSpeed;
                            break;
                    }
                    effect.moveSteps = -1;
                    effect.setSequence(2);
                    effect.updateAnimation();
                    effect.setVisible(false);
                    effect.pendingRestart = true;
                    break;
                }
                case 94: {
                    owner.reserved = (byte) freeSlot;
                    AnimatedSprite effect = this.effectSprites[freeSlot];
                    effect.reserved = (byte) ownerIndex;
                    effect.delay = effectType;
                    // Launched 40 left of and 70 above the owner at heading 330, using SINE_TABLE
                    // indices 33 and 12, the same ones steerToward derives from timeout/10 and
                    // (450-timeout)/10; the owner shows sequence 3 with moveSteps 8.
                    int baseSpeed = attackTable[0];
                    short steps = (short) attackTable[1];
                    effect.x = owner.x - 40;
                    effect.fixedVelX = baseSpeed * SINE_TABLE[33] / 10000;
                    effect.fixedVelY = -1 * baseSpeed * SINE_TABLE[12] / 10000;
                    effect.timeout = 330;
                    effect.y = owner.y - 70;
                    owner.setSequence(3);
                    owner.updateAnimation();
                    owner.moveSteps = 8;
                    effect.fixedY = effect.y << 8;
                    effect.fixedX = effect.x << 8;
                    effect.setSequence(8);
                    effect.updateAnimation();
                    effect.setVisible(false);
                    effect.pendingRestart = true;
                    effect.moveSteps = steps;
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
        if ((this.tileMap.checkLedge(spr) & 12) != 0) {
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
     * a delay-90 actor from side 4 bounces the player; any other touch calls hitPlayer with
     * 22,8 for 90 or 19,6 for 91, and other delays do nothing.
     */
    private final void handleBossContact(AnimatedSprite actor, int actorIndex) {
        if (this.playerEffects[1].visible) {
            return;
        }
        if (player.collidesWith(actor)) {
            switch (actor.delay) {
                case 90: {
                    if (actor.collisionSide(player) == 4) {
                        // The player is placed one pixel above the actor's box, given vertical
                        // velocity -3097 and its input cleared before stepActor runs.
                        player.y = actor.y - actor.boxHeight - 1;
                        player.fixedY = player.y << 8;
                        player.fixedVelY = -3097;
                        inputBits = 0;
                        inputLatched = 0;
                        stepActor(actor, bossType, actorIndex);
                        return;
                    }
                    hitPlayer(22, 8);
                    return;
                }
                case 91: {
                    hitPlayer(19, 6);
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Contact for walking actors, run after the actor has moved for this tick. On the last life it
     * calls reloadLevel in phase 8, or else, if door sprite 1 is visible at sequence 0, advances
     * it to sequence 2 and sets playerState to 0.
     */
    private final void handlePlayerContact(AnimatedSprite actor, int actorIndex) {
        if (actor.isStandingOn(player)) {
            if (playerState == 1) {
                if (gameMode == 8) {
                    reloadLevel();
                } else if (this.playerEffects != null && this.playerEffects.length > 1 && this.playerEffects[1].visible && this.playerEffects[1].sequenceId == 0) {
                    this.playerEffects[1].setSequence(2);
                    playerState = 0;
                }
            }
            // A landing from side 4 bounces the player and launches bossType for delays above
            // 89, or 0 for the others.
            if (actor.collisionSide(player) == 4) {
                player.y = actor.y - actor.boxHeight - 1;
                player.fixedY = player.y << 8;
                player.fixedVelY = -3097;
                inputBits = 0;
                inputLatched = 0;
                stepActor(actor, actor.delay > 89 ? bossType : 0, actorIndex);
                return;
            }
            // Any other contact calls killPlayer, except for actors at offset 2.
            if (actor.sequenceId - actor.restartSequence != 2) {
                killPlayer();
            }
        }
    }

    /**
     * Main game world.
     */
    // -------------------------------------------------------------------------
    // Per-state logic
    // -------------------------------------------------------------------------

    /**
     * Applies action to actor a.
     * Returns true if the action was applied.
     */
    private boolean stepActor(AnimatedSprite a, int action, int slotIdx) {
        // Reports whether the action took effect. Several branches change the sequence yet still
        // return false.
        boolean applied = false;
        switch (action) {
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
                            if (playerEffects.length > 2) {
                                AnimatedSprite door = playerEffects[2];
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
                // zero before this call. With bossHealth at 1, the actor below collects but the
                // method still returns false.
                if (--bossHealth < 0) {
                    bossHealth = 0;
                    applied = true;
                }
                if (actors[1].visible) {
                    // While actors[1] is shown, the first action 90 step moves both actors from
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
                    if (bossHealth == 0) {
                        a.setSequence(a.restartSequence + 1);
                        a.updateAnimation();
                        startObjFrame = -1;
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
        // Releases the effect linked to this actor
        if (a.reserved > -1) {
            releaseEffect(a.reserved);
        }
        // reserved is reset even when it held a negative marker such as -10, so the actor never
        // keeps a link to its effect after any step.
        a.reserved = -1;
        return applied;
    }

    /**
     * Collects the item of actor a and shows the score sprite in the matching slot.
     */
    private final void collectItem(AnimatedSprite a, int slotIdx) {
        // Restores the values saved in levelMaxX and levelMinX before the score is shown.
        cameraMaxX = levelMaxX;
        cameraMinX = levelMinX;
        cameraLeftLimit    = levelMinX;

        SoundPlayer.playSound(11);

        // timeout holds the item's bonus. Zeroing it means a second collect of the same actor adds
        // no score and shows no score sprite.
        if (a.timeout > 0) {
            score += a.timeout;
            keys++;
            a.timeout = 0;
            if (scoreSpriteBase >= 0) {
                // Uses the same slot index as the actor, so each slot has its own score sprite.
                AnimatedSprite scoreSprite = collectibles[scoreSpriteBase + slotIdx];
                scoreSprite.x = a.x;
                // Delays 7 to 9 show the score at the actor's height. The 90s group keeps the
                // score sprite's current y, and every other delay shows it 22 pixels higher.
                switch (a.delay) {
                    case 7:
                    case 8:
                    case 9:
                        scoreSprite.y = a.y;
                        break;
                    case 90:
                    case 91:
                    case 92:
                    case 95:
                        break;
                    default:
                        scoreSprite.y = a.y - 22;
                        break;
                }
                scoreSprite.setVisible(true);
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
    // Per-slot update
    // -------------------------------------------------------------------------

    /**
     * Applies the current attack to actor a when the bullet hits it.
     */
    private final void applyAttack(AnimatedSprite a, int slotIdx) {
        // Needs both a visible projectile and a touch. Delay decides what the hit does inside
        // stepActor.
        if (bullet.visible && bullet.isStandingOn(a)) {
            stepActor(a, attackIndex, slotIdx);
            // Attack 2 lets the projectile go on and hit more actors.
            if (attackIndex != 2) bullet.setVisible(false);
        }
    }

    /**
     * Checks the actor's contact with the active enemies and reacts.
     */
    private final void handleEnemyContact(AnimatedSprite actor, int actorIndex) {
        for (int j = 0; j < enemies.length; j++) {
            AnimatedSprite en = enemies[j];
            // stopped is set by moveEnemies only for enemies that are on screen this frame, so
            // enemies off screen are ignored.
            if (!en.visible || !en.stopped) continue;
            // Odd sequences are hurt or transition states and cannot be touched.
            if (en.isStandingOn(actor) && (en.sequenceId & 1) == 0) {
                int side = actor.collisionSide(en);
                // Side value 4 is a hit from above: the actor takes action 13 and the enemy moves
                // on one sequence.
                if (side == 4) {
                    // The actor lands on top of the enemy
                    stepActor(actor, 13, actorIndex);
                    en.setSequence(en.sequenceId + 1);
                    en.updateAnimation();
                } else {
                    // Side collision
                    if (en.moved != 0) {
                        // A pushed enemy hits the actor
                        startHurt(en);
                    } else {
                        // The actor backs off in the opposite direction
                        boolean goLeft = actor.x < en.x;
                        actor.directionOverride = goLeft ? 3 : 1;
                        // Velocity is 8.8 fixed point at one tenth of the speed shifted by 8. For
                        // example, initialSpeedX 20 gives (20 << 8) / 10 = 512, so -512 moves two
                        // pixels left each frame.
                        actor.fixedVelX = (actor.initialSpeedX << 8) / 10 * (goLeft ? -1 : 1);
                        // The x where the actor turned is kept in health when it turns left and in
                        // group when it turns right.
                        if (goLeft) actor.health = actor.x;
                        else actor.group = actor.x;
                    }
                }
            }
        }
    }

    /**
     * Reverses the direction of actor a when it hits a platform from the side.
     */
    private final void bounceOffPlatforms(AnimatedSprite a) {
        // Index -1 stands for no enemy index, unlike the -(i + 1) that moveEnemies passes.
        if ((resolveCollisions(platforms, a, -1, false) & 0x0c) != 0) {
            boolean goLeft = a.directionOverride == 1;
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
     * Updates all active effects.
     */
    private final void updateEffects() {
        // Levels without effects leave this array null.
        if (effectSprites == null) return;
        for (int i = 0; i < effectSprites.length; i++) {
            if (!effectSprites[i].pendingRestart) continue;
            AnimatedSprite e = effectSprites[i];

            if (e.visible) {
                e.moveByVelocity();
                e.updateAnimation();
            }

            // Effects more than the margin of 4 outside the view are released before any hit test.
            if (!isInView(e, 4)) { releaseEffect(i); continue; }

            switch (e.delay) {

                // Delay 2 uses a point test against the player. Touching the player releases the
                // effect and calls killPlayer.
                case 2:
                    if (player.containsPoint(e.x, e.y)) {
                        releaseEffect(i);
                        killPlayer();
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
                        // Hits the player
                        actors[e.reserved].reserved = -10;
                        // Player delay 10 leaves the effect flying instead of stopping it.
                        if (player.delay != 10 && e.sequenceId == 6) {
                            e.fixedVelX = e.fixedVelY = 0;
                            e.setSequence(7);
                            killPlayer();
                        }
                    } else if (e.moveSteps-- > 0) {
                        // Chases the player
                        int speed = 0, slowStep = 0;
                        switch (e.delay) {
                            case 5:
                            case 6:
                                speed = levelSpeeds[0];
                                slowStep = levelSpeeds[1];
                                break;
                            case 15:
                            case 16:
                                speed = levelSpeeds[2];
                                slowStep = levelSpeeds[3];
                                break;
                            default:
                                break;
                        }
                        // The turnStep drops to 5 only on the frame where the remaining steps equal the
                        // slow-down step. For example, with slowStep at 3, moveSteps going from 4 to 3
                        // gives turnStep 5.
                        int turnStep = e.moveSteps == slowStep ? 5 : 10;
                        steerToward(e, player, turnStep, speed);
                    }
                    break;

                case 12:
                case 13:
                    if (player.collidesWith(e)) {
                        // Only sequence 0 can hit; the effect ignores the player once it has
                        // changed sequence.
                        if (e.sequenceId != 0) break;
                        // Hits the player
                        actors[e.reserved].reserved = -10;
                        if (player.delay != 10) {
                            e.fixedVelX = 0;
                            e.setSequence(1);
                            killPlayer();
                        }
                    } else if (tileMap.isBlockedAt(e.x, e.y)) {
                        // Hits the scenery
                        e.setSequence(1);
                        byte owner = e.reserved;
                        if (owner >= 0) {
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
                        // Hits the player
                        actors[e.reserved].reserved = -10;
                        if (player.delay != 10) {
                            e.fixedVelY = 0;
                            killPlayer();
                        }

                    } else {
                        // Sequence 2 falls until it hits a tile and then turns to sequence 3.
                        // Other sequences stop at the first downward motion.
                        if (e.sequenceId == 2) {
                            if (tileMap.isBlockedAt(e.x, e.y)) {
                                actors[e.reserved].reserved = -10;
                                e.fixedVelY = 0;
                                e.setSequence(3);
                                SoundPlayer.playSound(13);
                            }
                        } else if (e.fixedVelY > 0) {
                            actors[e.reserved].reserved = -10;
                            e.fixedVelY = 0;
                            SoundPlayer.playSound(13);
                        }
                    }
                    break;

                case 92:
                    // Delay-92 effects freeze while the player is in delay 19 or playerEffects[1] is
                    // visible.
                    if (player.delay == 19 || playerEffects[1].visible || !e.pendingRestart) break;

                    if (e.moveSteps > 0) {
                        // Entry countdown: follows the player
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
                                // The player bounces the projectile back from above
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
                                // hitPlayer, unless the player is already in delay 19.
                                hitPlayer(19, 6);
                            }
                        } else {
                            if (e.sequenceId == 2) {
                                // Bounces off the edges of the arena
                                if      (e.x < bounds[0] && e.fixedVelX < 0) e.fixedVelX = -e.fixedVelX;
                                else if (e.x > bounds[2] && e.fixedVelX > 0) e.fixedVelX = -e.fixedVelX;
                                if (e.y > bounds[1]) {
                                    // Reaches the floor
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
                                    // Rising: checks whether it hit actors[0]
                                    AnimatedSprite boss;
                                    // Hits only while rising, and only when actors[0] is not
                                    // already in its restartSequence + 1 or + 4 state.
                                    if (e.fixedVelY < 0 && (boss = actors[0]).collidesWith(e)
                                            && boss.sequenceId != boss.restartSequence + 4
                                            && boss.sequenceId != boss.restartSequence + 1) {
                                        e.setSequence(3);
                                        e.updateAnimation();
                                        // The last hit releases every effect, this one too, then
                                        // adds the remaining timeout to score, sets timeout
                                        // to -1 and runs the victoryScript script.
                                        if (--bossHealth == 0) {
                                            // Last hit
                                            SoundPlayer.playSound(11);
                                            score += boss.timeout;
                                            boss.timeout = -1;
                                            for (int fi = 0; fi < effectSprites.length; fi++) {
                                                releaseEffect(fi);
                                            }
                                            boss.setSequence(boss.restartSequence + 4);
                                            boss.updateAnimation();
                                            startScript(victoryScript, (short) 0, (short) 0);
                                        } else {
                                            SoundPlayer.playSound(13);
                                            // Releases the effect linked to actors[0] and marks
                                            // its reserved field with -10. This is the step that
                                            // stepActor does for its own actions.
                                            if (boss.reserved > -1) {
                                                releaseEffect(boss.reserved);
                                                boss.reserved = -10;
                                            }
                                            boss.setSequence(boss.restartSequence + 4);
                                            boss.updateAnimation();
                                        }
                                    }
                                }
                                // Keeps it within the horizontal limits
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
                                    SoundPlayer.playSound(13);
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
                            // Hits the player
                            if (e.sequenceId == 8 && playerState != 14) {
                                actors[e.reserved].reserved = -20;
                                if (!playerEffects[1].visible) hitPlayer(19, 6);
                                e.setSequence(9);
                            }
                        } else if (e.moveSteps-- > 0) {
                            // Chases the player
                            // Chases at the speed in attackTable[0] with turnStep 10.
                            steerToward(e, player, 10, attackTable[0]);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Releases the i-th effect and frees the actor that fired it.
     */
    private final void releaseEffect(int i) {
        AnimatedSprite e = effectSprites[i];
        int owner;

        // Delays 91 and 95 are never released here and stay active. Delay 92 leaves its owner
        // untouched, and 94 hands fireOffset to the owner.
        switch (e.delay) {
            case -10:
                // Already released: this only hides it and clears pendingRestart again.
                e.setVisible(false);
                e.pendingRestart = false;
                return;
            case 91:
                return;
            case 92:
                e.setVisible(false);
                break;
            case 94:
                e.setVisible(false);
                if ((owner = e.reserved) >= 0)
                    actors[owner].reserved = (byte) fireOffset;
                e.delay    = -10;
                e.pendingRestart = false;
                return;
            case 95:
                return;
            default:
                e.setVisible(false);
                if ((owner = e.reserved) >= 0) {
                    actors[owner].reserved = -10;
                }
                break;
        }
        // Shared end for 92 and the default case, which leaves the slot free for reuse.
        e.delay     = -10;
        e.pendingRestart = false;
    }

    /**
     * Moves the enemies, resolves contact with the player and reactivates the hidden ones.
     */
    private final void moveEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            AnimatedSprite en = enemies[i];
            // stopped tells handleEnemyContact that this enemy is active this frame.
            if (en.visible && isInView(en, 1)) {
                en.updateAnimation();
                en.stopped = true;

                // Enemies in an odd sequence only animate and skip movement and contact.
                if ((en.sequenceId & 1) == 0) {

                    tileMap.applyGravity(en);

                    // Collisions are checked only on frames where the enemy actually moved.
                    if (en.moveByVelocity() != 0) {
                        // Falls out of the area
                        if (en.y - (screenHeight >> 1) > cameraMaxY) {
                            en.reset();
                            continue;
                        }
                        resolveCollisions(enemies, en, i, false);
                        resolveCollisions(platforms, en, -1 * (i + 1), false);
                    }

                    if (en.isStandingOn(player)) {

                        // playerState == 1 turns contact into a one-shot switch of playerEffects[1] from
                        // sequence 0 to 2, with no push or landing.
                        if (playerState == 1) {
                            if (playerEffects != null && playerEffects.length > 1) {
                                AnimatedSprite flightSprite = playerEffects[1];
                                if (flightSprite.visible && flightSprite.sequenceId == 0) {
                                    flightSprite.setSequence(2);
                                    playerState = 0;
                                }
                            }
                        } else if (en.fixedVelY != 0) {
                            // Enemy moving vertically
                            if ((player.fixedVelY+1) <= player.fixedY - (en.fixedY - ((en.boxHeight-1) << 8))) {

                                // Same test the other way round: the enemy's fall covers the gap
                                // to the player's top.
                                if ((en.fixedVelY+1) > en.fixedY - (player.fixedY - ((player.boxHeight-1) << 8))) {
                                    // The enemy falls onto the player
                                    en.setSequence(en.sequenceId+1);
                                    en.updateAnimation();
                                    killPlayer();
                                } else {
                                    // Pushes the player aside
                                    if (player.x < en.x) player.x = en.x + 1 - en.halfWidth - player.halfWidth;
                                    else                    player.x = en.x - 1 + en.halfWidth + player.halfWidth;
                                    player.delay = 20;
                                    player.fixedX = player.x << 8;
                                }
                            }
                        } else if ((player.fixedVelY+1) > player.fixedY - (en.fixedY - ((en.boxHeight-1) << 8))) {
                            // The player lands on the enemy
                            if (player.fixedVelX == 0) player.delay = playerAnimState != 4 && playerAnimState != 5 ? 0 : 14;
                            else                             player.delay = 1;
                            if (player.fixedVelY == 5368) startHurt(en);
                            player.y = en.y - en.boxHeight;
                            player.fixedY = player.y << 8;
                            // Takes the smaller of the two vertical speeds, so the player rides an
                            // enemy that is moving up.
                            player.fixedVelY = player.fixedVelY < en.fixedVelY ? player.fixedVelY : en.fixedVelY;
                            // Bit 2 of playerCollisionFlags records that the player is standing on an enemy.
                            playerCollisionFlags |= 2;

                        } else if (player.fixedVelX != 0) {
                            // The player pushes the enemy sideways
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
                            byte moveFlags=tileMap.moveSprite(en,0);
                            // A moveSprite result of 16 hurts the enemy and skips the push for
                            // this frame.
                            if (moveFlags==16) {
                                startHurt(en);
                                continue;
                            }
                            en.fixedX += en.fixedVelX;
                            en.x      = en.fixedX >> 8;

                            // Blocked: the player stays against the enemy
                            if ((moveFlags&0x0c)!=0 ||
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

                    // The bullet hits the enemy
                    if (bullet.visible && bullet.collidesWith(en)) {
                        bullet.setVisible(false);
                        startHurt(en);
                    }
                }

            } else {
                // Enemies that are off screen lose their active flag and their push record.
                en.stopped    = false;
                en.moved = 0;

                // Hidden enemy waiting to reappear
                if (!en.visible && en.delay < 0) {
                    if (en.moveSteps > 0) {
                        // When the countdown reaches 1, the enemy respawns only if the player and
                        // the other visible enemies are clear of its spot.
                        if(--en.moveSteps==1) {
                            // Only reappears if nothing is occupying its spot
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

    /** Advances the animation of the actor that was hit and plays the hit sound. */
    private static void startHurt(AnimatedSprite en) {
        // Called on enemies in an even sequence, so the +1 moves them to an odd state that the
        // update loops skip.
        en.setSequence(en.sequenceId + 1);
        en.updateAnimation();
        SoundPlayer.playSound(14);
    }

    /**
     * Updates the collectible items.
     */
    private final void updateCollectibles() {
        // No item is updated or collected while the player is in delay 10.
        if (player.delay == 10) return;

        for (int i = 0; i < collectibles.length; i++) {
            AnimatedSprite a = collectibles[i];
            if (!a.visible || !isNearHorizontally(a, 1)) {
                a.stopped = false;
                continue;
            }

            a.updateAnimation();

            a.stopped    = true;

            // An odd sequence means the item is already taken or opened.
            if ((a.sequenceId & 1) != 0) continue;

            boolean hit;
            boolean totalAtivo;
            switch (a.delay) {

                case 1:
                    // Delay 1 adds score but, unlike the default case, does not increase
                    // coins.
                    if (!player.isStandingOn(a)) break;
                    a.setSequence(collectibles[i].sequenceId + 1);
                    a.updateAnimation();
                    score += a.timeout;
                    SoundPlayer.playSound(12);
                    break;

                // Block that opens after several hits from below
                case 2:
                    hit = player.isStandingOn(a);
                    if (bullet.visible && bullet.isStandingOn(a)) {
                        hit = true;
                        bullet.setVisible(false);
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

                // Only collectable after the earlier ones; the last one moves to the next screen
                case 3:
                    if (!player.collidesWith(a)) break;
                    totalAtivo = false;
                    // Every item with a lower index must already be hidden. For example, item 2 is
                    // ignored while item 0 is still visible.
                    for (int j2 = 0; j2 < i; j2++) totalAtivo |= collectibles[j2].visible;
                    if (totalAtivo) break;
                    a.setSequence(collectibles[i].sequenceId + 1);
                    a.updateAnimation();
                    score += a.timeout;
                    coins++;
                    SoundPlayer.playSound(12);
                    // Collecting the last item in the array moves to the next screen.
                    if (i == collectibles.length-1) leaveBonusStage();
                    break;

                default:
                    // The default case is a simple touch to collect that also increases
                    // coins.
                    if (!player.isStandingOn(a)) break;
                    a.setSequence(collectibles[i].sequenceId + 1);
                    a.updateAnimation();
                    score += a.timeout;
                    coins++;
                    SoundPlayer.playSound(12);
                    break;
            }
        }
    }

    // Game world logic: camera tracking and scrolling, sprite collision resolution,
    // key-code to input-mask mapping and the interpreter that runs level event scripts.
  /**
   * Runs only while cameraFollows is set. The camera target is derived from the player, and the player
   * is held inside the eased view (cameraX/cameraY). If the player strays outside that view, it
   * is pulled back inside the level limits, stopped at the top, or the level restarts when it
   * falls below the bottom. cameraSpeed is 11 normally and 36 for any frame in which the player
   * had to be corrected, so the camera catches up faster.
   */
  private final void updateTrackingTarget() {
    if (cameraFollows) {
      cameraSpeed = 11;
      // The test is against the eased camera, not the target. It uses a 22 pixel margin on the
      // left, right and bottom, and boxHeight + 1 at the top, so a sprite whose y is its bottom
      // edge keeps its whole box on screen.
      if (player.x < cameraX - viewHalfWidth + 22
          || player.x > cameraX + viewHalfWidth - 22
          || player.y < cameraY - (screenHeight >> 1) + player.boxHeight + 1
          || player.y > cameraY + (screenHeight >> 1) - 22) {
        // Clamps x to the level span widened by half a view minus 11. For example, cameraLeftLimit 200
        // with viewHalfWidth 120 gives a minimum x of 91.
        player.x =
            player.x < cameraLeftLimit - viewHalfWidth + 11
                ? cameraLeftLimit - viewHalfWidth + 11
                : player.x > cameraMaxX + viewHalfWidth - 11
                    ? cameraMaxX + viewHalfWidth - 11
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
        cameraSpeed = 36;
      }
      // Leads the player horizontally by a quarter of the screen in the facing direction:
      // directionOverride 1 looks right, any other value looks left.
      cameraTargetX = player.x + (player.directionOverride == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
      // A fast rise (below -2065) looks up a quarter screen and a fast fall (above 2478) looks
      // down a quarter screen. Otherwise the camera sits screenHeight / 8 + 22 above the player;
      // with screenHeight 320 that is 62 pixels.
      cameraTargetY =
          player.y
              + (player.fixedVelY < -2065
                  ? -(screenHeight >> 2)
                  : player.fixedVelY > 2478
                      ? screenHeight >> 2
                      : -((screenHeight >> 3) + 22));
      // While the player is rising, the target is never set lower than the current eased camera
      // position.
      if (player.fixedVelY < 0 && cameraTargetY > cameraY) {
        cameraTargetY = cameraY;
      }
      // With input bit 0x02 held and no vertical speed, the camera looks below the player by the
      // same screenHeight / 8 + 22 distance.
      if ((inputBits & 0x02) != 0 && player.fixedVelY == 0) {
        cameraTargetY = player.y + (screenHeight >> 3) + 22;
      }
    }
  }

  /**
   * Moves the eased position cameraX/cameraY toward the target cameraTargetX/cameraTargetY by cameraSpeed
   * per call, then clamps it to the level limits. After that it either updates the background
   * scroll offset (when bgIndex >= 0) or scrolls the tile map.
   */
  private final void moveCamera() {
    boolean changed = false;
    int dx = cameraTargetX - cameraX;
    if (dx != 0) {
      int dist = Math.abs(dx);
      // When the distance left is smaller than one step, the camera snaps to the target, so it
      // never overshoots. With a step of 11, a gap of 30 moves 11 while a gap of 5 snaps. A step
      // of Integer.MAX_VALUE therefore always snaps.
      if (dist < cameraSpeed) {
        cameraX = cameraTargetX;
      } else {
        // The step is doubled while the target is more than half a view width away.
        int step = dist > viewHalfWidth ? 2 * cameraSpeed : cameraSpeed;
        if (dx > 0) {
          cameraX += step;
        } else {
          cameraX -= step;
        }
      }
      changed = true;
    }
    int dy = cameraTargetY - cameraY;
    if (dy != 0) {
      int dist = Math.abs(dy);
      if (dist < cameraSpeed) {
        cameraY = cameraTargetY;
      } else {
        // Vertically, the step is doubled once the distance exceeds a third of the screen height.
        int step = dist > screenHeight / 3 ? 2 * cameraSpeed : cameraSpeed;
        if (dy > 0) {
          cameraY += step;
        } else {
          cameraY -= step;
        }
      }
      changed = true;
    }
    // When cameraMinX lies right of levelMinX, the left limit works like a ratchet. While the camera is
    // left of cameraMinX, cameraLeftLimit follows it one pixel past its position, so the camera can move
    // right but never back. Once cameraMinX is reached, the normal range from cameraMinX to cameraMaxX applies, or
    // the camera is pinned to cameraMaxX if that range is empty.
    if (cameraMinX > levelMinX) {
      if (cameraX < cameraMinX) {
        if (cameraX >= cameraLeftLimit) {
          cameraLeftLimit = cameraX + 1;
        } else {
          cameraX = cameraLeftLimit;
        }
      } else {
        cameraLeftLimit = cameraMinX;
        if (cameraMinX <= cameraMaxX) {
          cameraX = cameraX < cameraMinX ? cameraMinX : cameraX > cameraMaxX ? cameraMaxX : cameraX;
        } else {
          cameraX = cameraMaxX;
        }
      }
    } else {
      cameraX = cameraX < cameraMinX ? cameraMinX : cameraX > cameraMaxX ? cameraMaxX : cameraX;
    }
    // The vertical clamp is [cameraMinY, cameraMaxY]. It is applied after the easing step, so a target
    // outside the range is never reached.
    cameraY = cameraY < cameraMinY ? cameraMinY : cameraY > cameraMaxY ? cameraMaxY : cameraY;
    // Parallax offset: bgRatioX is an 8.8 factor, so 128 with a camera travel of 100 gives 50.
    // bgMinX is added and half the view is taken off, and the result is reduced modulo
    // bgWidth, which must be non-zero. Java's % keeps the sign of the dividend, so negative
    // offsets stay negative.
    if (bgIndex >= 0) {
      bgScrollX = bgRatioX * (cameraX - levelMinX) >> 8;
      bgScrollX += bgMinX;
      bgScrollX -= viewHalfWidth;
      bgScrollX = bgScrollX - (bgScrollX / bgWidth) * bgWidth;
      // In phase 1 with bounds set, horizonOffset is also derived from bounds[1] relative to the
      // camera, and the tile map is not scrolled.
      if (bounds != null && gameMode == 1) {
        horizonOffset = bounds[1] - cameraY - (bgHeight >> 1);
        return;
      }
    } else if (changed) {
      int left = cameraX - viewHalfWidth;
      int top = cameraY - (screenHeight >> 1);
      tileMap.scrollTo(left, top);
    }
  }

  /**
   * True when the sprite lies strictly inside the view rectangle around the eased camera, widened
   * by tiles * 22 on every side. With tiles 0 a sprite exactly on an edge counts as outside.
   */
  private boolean isInView(AnimatedSprite sprite, int tiles) {
    int pad = tiles * 22;
    if (sprite.x > cameraX - viewHalfWidth - pad
        && sprite.x < cameraX + viewHalfWidth + pad
        && sprite.y > cameraY - (screenHeight >> 1) - pad
        && sprite.y < cameraY + (screenHeight >> 1) + pad) {
      return true;
    }
    return false;
  }

  /**
   * Checks only the horizontal axis. The sprite counts as near when its distance from the camera
   * centre, minus tiles * 22, is less than half the view width.
   */
  private boolean isNearHorizontally(AnimatedSprite sprite, int tiles) {
    int distance = Math.abs(sprite.x - cameraX);
    if (distance - tiles * 22 < viewHalfWidth) {
      return true;
    }
    return false;
  }

  /**
   * Resolves sprite against every visible entry of sprites except ignoreIndex. Each overlap is
   * corrected in place. The result is the code of the last correction made: 1 for a head bump or a
   * probe stop, 2 for landing on top, 4 for being pushed left, 8 for being pushed right, and 0 for
   * none. fullChecks enables head bumps, jumping from latched input, and the one-pixel probe.
   */
  private static int resolveCollisions(
      AnimatedSprite[] sprites, AnimatedSprite sprite, int ignoreIndex, boolean fullChecks) {
    int result = 0;
    for (int i = 0; i < sprites.length; i++) {
      AnimatedSprite other = sprites[i];
      if (other.visible && i != ignoreIndex) {
        if (sprite.isStandingOn(other)) {
          // Head bump: the sprite is moving up and its y is below the other's y. If its top has
          // passed the other's middle, the sprite is pushed down so that its top meets that
          // middle, and its velocity is set to 1 so it falls.
          if (fullChecks && sprite.fixedVelY < 0 && sprite.y > other.y) {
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
            // Jumping is allowed only from a landing, and only with fullChecks set. It needs latched bit
            // 0x01 and sets a fixed-point velocity of -4130, about 16 pixels per step.
            if (fullChecks && (inputLatched & 0x01) != 0) {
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
        } else if (fullChecks) {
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
      choiceOffset = 0;
      choiceScript = -1;
      // Starting the script queued in victoryScript also plays a sound.
      if (index == victoryScript) {
        SoundPlayer.playSound(MainCanvas.levelSoundId);
      }
      short[] seq = scripts[index];
      if (!(seq != null && seq[0] > 0)) {
        short oldState = seq[6];
        seq[0] = 7;
        seq[2] = 0;
        seq[1] = 0;
        seq[3] = arg1;
        seq[4] = arg2;
        // Slot 7 holds the first command's opcode. Any opcode other than 5, 99 or 100 hides
        // bullet. Opcode 5 with level names loaded resets the state at once and reports
        // -1.
        if (seq.length > 7) {
          switch (seq[7]) {
            default:
              bullet.setVisible(false);
              // fall through
            case 99: // fall through
            case 100:
              break;
            case 5:
              if (messageLines != null) {
                bonusShown = false;
                inputBits = 0;
                resetMessage();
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
    short[] seq = scripts[index];
    if (seq != null && seq[0] > 0) {
      // A jump armed by opcode 14 of this same script fires when input bit 0x100 is held. The read
      // position moves to 7 + choiceOffset, and the wait is set to 0 so the loop below runs it in
      // this call. A target past the end stops the script instead. When level names are loaded,
      // nothing more runs in this call.
      if (choiceScript == index && choiceOffset > 0 && (inputBits & 0x100) != 0) {
        seq[1] = 0;
        seq[0] = (short) (choiceOffset + 7);
        inputBits = 0;
        choiceOffset = 0;
        if (seq[0] >= seq.length) {
          choiceScript = -1;
          seq[0] = 0;
          return;
        }
        if (messageLines != null) {
          return;
        }
      }
      while (--seq[1] == -1) {
        // Once bonusShown is set, messageLines is released the next time a command runs.
        if (bonusShown) {
          messageLines = null;
          bonusShown = false;
        }
        // At the end of the commands, the loop counter in slot 2 is incremented. The script stops
        // once the counter reaches slot 5, and only if slot 5 is positive; otherwise it replays
        // from 7. For example, slot 5 = 2 replays once and then stops.
        if (seq[0] == seq.length) {
          choiceOffset = 0;
          choiceScript = -1;
          if (++seq[2] >= seq[5] && seq[5] > 0) {
            seq[0] = 0;
            // A finishing script that was queued clears both queue slots. It then calls endScene
            // with true only for victoryScript.
            if (index == victoryScript || index == gameOverScript) {
              boolean won = index == victoryScript;
              victoryScript = gameOverScript = -1;
              endScene(won);
            }
            return;
          } else {
            seq[0] = 7;
            seq[1] = 0;
          }
        } else if (seq[0] >= 7 + choiceOffset) {
          choiceOffset = 0;
          choiceScript = -1;
        }
        // The opcode and its wait count are read first. Each case must consume exactly as many
        // argument words as it has, or every later command is read out of step. Java evaluates
        // method arguments left to right, so inline reads keep their order.
        short cmd = seq[seq[0]++];
        seq[1] = seq[seq[0]++];
        switch (cmd) {
          // Fixes the camera target on a tile and clears cameraFollows, so that updateTrackingTarget
          // no longer moves it. A step of 0 or less becomes Integer.MAX_VALUE, which makes the
          // camera snap.
          case 0:
            {
              cameraFollows = false;
              // Here and in several opcodes below, playerState below 10 is raised by 10. Opcode 3 takes
              // the 10 off again.
              if (playerState < 10) {
                playerState += 10;
              }
              short col = seq[seq[0]++];
              short row = seq[seq[0]++];
              cameraTargetX = col * 22;
              cameraTargetY = row * 22;
              cameraSpeed = seq[seq[0]++];
              if (cameraSpeed <= 0) {
                cameraSpeed = Integer.MAX_VALUE;
              }
            }
            break;
          // Returns the camera to player tracking and sets its step, with a step of 0 or less
          // again meaning snap.
          case 1:
            cameraFollows = true;
            cameraSpeed = seq[seq[0]++];
            if (cameraSpeed <= 0) {
              cameraSpeed = Integer.MAX_VALUE;
            }
            break;
          // Clears all input and motion, then applies the mode. Mode 3 sets playerState to 66, a value
          // that opcodes 3 and 41 reset to 0.
          case 2:
            {
              short mode = seq[seq[0]++];
              inputBits = 0;
              inputLatched = 0;
              player.fixedVelX = 0;
              stopPlayer();
              switch (mode) {
                default:
                  if (playerState < 10) {
                    playerState += 10;
                  }
                  break;
                case 1:
                  if (playerState < 10) {
                    playerState += 10;
                  }
                  cameraFollows = false;
                  break;
                case 2:
                  if (playerState < 10) {
                    playerState += 10;
                  }
                  cameraFollows = false;
                  fastMode = false;
                  break;
                case 3:
                  playerState = 66;
                  cameraFollows = false;
                  break;
              }
              player.delay = 0;
            }
            break;
          // Undoes the +10: 66 becomes 0, and any value of 10 or more other than 13 loses 10.
          case 3:
            cameraFollows = true;
            fastMode = true;
            if (playerState == 66) {
              playerState = 0;
            } else if (playerState >= 10 && playerState != 13) {
              playerState -= 10;
            }
            break;
          // Reads one argument and skips the next word. The following three words are passed to
          // setState in order.
          case 4:
            {
              short selection = seq[seq[0]++];
              seq[0]++;
              setState(selection, seq[seq[0]++], seq[seq[0]++], seq[seq[0]++]);
            }
            break;
          case 5:
            closeCondition = seq[seq[0]++];
            bonusShown = false;
            inputBits = 0;
            resetMessage();
            break;
          case 6:
            startObjFrame = seq[seq[0]++];
            break;
          // Sets the right limit so that the right edge of the view stops at the given tile
          // column.
          case 7:
            cameraMaxX = seq[seq[0]++] * 22 - viewHalfWidth;
            break;
          // The limits become the tile after the argument, plus or minus span tiles. One word is
          // skipped and a negative span counts as 0. For example, argument 9 with span 2 gives a
          // base of 220, so cameraMinX is 176 and cameraMaxX is 264.
          case 8:
            {
              int tile = seq[seq[0]++] + 1;
              seq[0]++;
              short span = seq[seq[0]++];
              if (span < 0) {
                span = 0;
              }
              int base = tile * 22;
              cameraMinX = base - span * 22;
              cameraMaxX = base + span * 22;
            }
            break;
          // The two tile columns mark the left and right view edges. If they leave no room, both
          // limits are set to the midpoint: cameraMinX + cameraMaxX >> 1 parses as (cameraMinX + cameraMaxX) >> 1, so
          // 300 and 260 give 280.
          case 9:
            {
              short leftCol = seq[seq[0]++];
              short rightCol = seq[seq[0]++];
              cameraMinX = leftCol * 22 + viewHalfWidth;
              cameraMaxX = rightCol * 22 - viewHalfWidth;
              if (cameraMaxX <= cameraMinX) {
                cameraMaxX = cameraMinX + cameraMaxX >> 1;
                cameraMinX = cameraMaxX;
              }
              lastKeyA = seq[seq[0]++];
              lastKeyB = seq[seq[0]++];
              bossWaitTimer = seq[seq[0]++];
            }
            break;
          // A value of 1 saves the current phase and switches to phase 4. Any other value restores
          // the saved phase.
          case 10:
            {
              boolean on = seq[seq[0]++] == 1;
              if (on) {
                previousMode = gameMode;
                gameMode = 4;
              } else {
                gameMode = previousMode;
              }
            }
            break;
          // The hazard's timeout is set only when it still equals its delay.
          case 11:
            {
              short elevatorIndex = seq[seq[0]++];
              short timeout = seq[seq[0]++];
              if (elevators[elevatorIndex].timeout == elevators[elevatorIndex].delay) {
                elevators[elevatorIndex].timeout = timeout;
              }
            }
            break;
          case 12:
            lastKeyA = seq[seq[0]++];
            lastKeyB = seq[seq[0]++];
            break;
          // Only a visible hazard that is still in sequence 0 is switched to sequence 2. That
          // records this script index in startObjFrame.
          case 13:
            {
              short elevatorIndex = seq[seq[0]++];
              if (elevators[elevatorIndex].sequenceId == 0 && elevators[elevatorIndex].visible) {
                elevators[elevatorIndex].setSequence(2);
                elevators[elevatorIndex].updateAnimation();
                startObjFrame = index;
              }
            }
            break;
          // Arms the jump that fires on input 0x100. The offset counts from 7, and the jump
          // applies only while this script is running.
          case 14:
            choiceOffset = seq[seq[0]++];
            choiceScript = (short) index;
            break;
          // Puts helpers[0] where actors[1] (argument 0) or doors[1] stood and hides that
          // source. It then moves the player onto it facing direction 1, sets delay and playerAnimState
          // to 18, and clears input.
          case 20:
            {
              short arg1 = seq[seq[0]++];
              AnimatedSprite sprite = helpers[0];
              if (arg1 == 0) {
                sprite.x = actors[1].x;
                sprite.y = actors[1].y;
                actors[1].setVisible(false);
              } else {
                sprite.x = doors[1].x;
                sprite.y = doors[1].y;
                doors[1].setVisible(false);
              }
              SoundPlayer.playSound(9);
              if (playerState < 10) {
                playerState += 10;
              }
              cameraFollows = false;
              sprite.setVisible(true);
              sprite.setSequence(5);
              sprite.updateAnimation();
              sprite.fixedX = sprite.x << 8;
              sprite.fixedY = sprite.y << 8;
              sprite.fixedVelX = 0;
              sprite.fixedVelY = 0;
              player.delay = 18;
              playerAnimState = 18;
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
          // Restores the horizontal range from levelMinX to levelMaxX. It also resets the left ratchet
          // by setting cameraMinX and cameraLeftLimit to levelMinX.
          case 21:
            cameraMaxX = levelMaxX;
            cameraLeftLimit = cameraMinX = levelMinX;
            break;
          // Like opcode 4, except that the last setState argument is always 4 and an extra word is
          // stored in bossWaitTimer.
          case 22:
            {
              short selection = seq[seq[0]++];
              seq[0]++;
              short textGroup = seq[seq[0]++];
              short textIndex = seq[seq[0]++];
              bossWaitTimer = seq[seq[0]++];
              setState(selection, textGroup, textIndex, 4);
            }
            break;
          case 30:
            bossHealth = bossMaxHealth = seq[seq[0]++];
            break;
          case 31:
            {
              short velocityY = seq[seq[0]++];
              actors[0].velocityY = velocityY;
              for (int i = 0; i < doors.length; i++) {
                doors[i].velocityY = velocityY;
              }
            }
            break;
          // playerWeapon becomes the argument minus 1, wrapped to 0 when above 2. So 5 gives 0 and 2
          // gives 1.
          case 40:
            attackIndex = seq[seq[0]++];
            if ((playerWeapon = attackIndex - 1) > 2) {
              playerWeapon = 0;
            }
            break;
          case 41:
            {
              boolean visible = seq[seq[0]++] == 1;
              player.setVisible(visible);
              if (visible) {
                cameraFollows = true;
              }
              if (playerState == 66) {
                playerState = 0;
              }
            }
            break;
          // A negative target means the level after MainCanvas.level.
          case 46:
            {
              int target = seq[seq[0]++];
              if (target < 0) {
                target = MainCanvas.level + 1;
              }
              changeState(target, false);
            }
            break;
          case 48:
            endScene(seq[seq[0]++] == 0);
            break;
          case 50:
            {
              short helperIndex = seq[seq[0]++];
              short flagIndex = seq[seq[0]++];
              helpers[helperIndex].flagIndex = flagIndex;
            }
            break;
          case 53:
            cinematic = seq[seq[0]++] == 1;
            break;
          // Scripted walk. Tile n maps to pixel n * 22 + 22, and only the low 8 bits of the last
          // word reach moveTo. Facing becomes 3 when the target is left of the player and 1 when
          // it is right; an equal x keeps the current facing.
          case 54:
            {
              moveDelay = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              player.setSequence(seqId);
              player.updateAnimation();
              player.delay = seqId;
              playerAnimState = seqId;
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
              short helperIndex = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              AnimatedSprite sprite = helpers[helperIndex];
              sprite.setSequence(seqId);
              sprite.updateAnimation();
              sprite.moveTo(
                  seq[seq[0]++] * 22 + 22, seq[seq[0]++] * 22 + 22, (short) (seq[seq[0]++] & 0xFF));
              sprite.setVisible(true);
            }
            break;
          // Places an helpers entry on a tile with all velocities cleared. A negative direction
          // keeps its current facing.
          case 56:
            {
              short helperIndex = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              AnimatedSprite sprite = helpers[helperIndex];
              sprite.x = seq[seq[0]++] * 22 + 22;
              sprite.y = seq[seq[0]++] * 22 + 22;
              sprite.fixedX = sprite.x << 8;
              sprite.fixedY = sprite.y << 8;
              sprite.fixedVelX = 0;
              sprite.fixedVelY = 0;
              sprite.velocityX = 0;
              sprite.velocityY = 0;
              short dir = seq[seq[0]++];
              if (dir >= 0) {
                sprite.directionOverride = dir;
              }
              sprite.setSequence(seqId);
              sprite.updateAnimation();
              sprite.setVisible(true);
              sprite.moveSteps = 0;
            }
            break;
          // A negative sequence hides the helpers entry and stops it instead of switching its
          // animation.
          case 57:
            {
              short helperIndex = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              AnimatedSprite sprite = helpers[helperIndex];
              if (seqId >= 0) {
                sprite.setSequence(seqId);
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
              short actorIndex = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              if (seqId >= 0) {
                actors[actorIndex].setSequence(seqId);
              } else {
                actors[actorIndex].setVisible(false);
              }
            }
            break;
          case 59:
            {
              short actorIndex = seq[seq[0]++];
              boolean visible = seq[seq[0]++] == 1;
              actors[actorIndex].setVisible(visible);
            }
            break;
          // Only a change away from the value 1 switches playerEffects[1] to sequence 2, and only
          // when at least two door sprites exist.
          case 60:
            {
              int oldState = playerState;
              playerState = seq[seq[0]++];
              if (oldState == 1
                  && oldState != playerState
                  && playerEffects != null
                  && playerEffects.length > 1) {
                playerEffects[1].setSequence(2);
              }
            }
            break;
          case 65:
            {
              short actorIndex = seq[seq[0]++];
              short seqId = seq[seq[0]++];
              AnimatedSprite sprite = actors[actorIndex];
              sprite.setSequence(seqId);
              sprite.updateAnimation();
              sprite.moveTo(
                  seq[seq[0]++] * 22 + 22, seq[seq[0]++] * 22 + 22, (short) (seq[seq[0]++] & 0xFF));
              sprite.setVisible(true);
            }
            break;
          case 70:
            closing = seq[seq[0]++] == 1;
            linesPerPage = seq[seq[0]++];
            cinematic = false;
            break;
          case 99:
            saveCheckpoint(seq[seq[0]++] == 1);
            break;
          case 100:
            {
              savePlayerStartPose(seq[seq[0]++] == 1);
            }
            break;
          // The read position is 9 only for the first command of a script. There steps is 1; any
          // later command uses 4.
          case 101:
            {
              int steps = seq[0] > 9 ? 4 : 1;
              short platformIndex = seq[seq[0]++];
              short landOnObstacle = seq[seq[0]++];
              tryStomp(platforms, platformIndex, landOnObstacle, steps);
              SoundPlayer.playSound(10);
            }
            break;
          case 102:
            {
              int steps = seq[0] > 8 ? 4 : 3;
              short iconIndex = seq[seq[0]++];
              short platformIndex = seq[seq[0]++];
              // The platform stomp and the sound follow only when the icon stomp succeeds. A
              // negative platform index skips the platform stomp.
              if (tryStomp(iconSprites, iconIndex, -1, steps)) {
                if (platformIndex >= 0) {
                  tryStomp(platforms, platformIndex, -1, 4);
                }
                SoundPlayer.playSound(10);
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
              short percent = seq[seq[0]++];
              player.fixedVelY = (-1 * (percent * 4130)) / 100;
              break;
            }
        }
      }
    }
  }

}
