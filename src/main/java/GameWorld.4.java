/*
 * Builds a level's sprites from a data stream, releases them again, and drives the player's death,
 * pause and restart states. loadSprites fills each sprite array from records in the stream,
 * turning tile coordinates into pixel positions and speeds into 8-bit fixed-point velocities. Most
 * state is static (player, lives, actorState, animMax, ammoCount), so instances share it.
 * triggerAction and pause2 act only after completed is set and while collisionOff is false.
 * restartLevel then puts the player back and resets doors, enemies, effects, actors and hazards;
 * once ammoCount drops below zero it starts from the checkpoint that resetPlayer saved.
 */
import java.io.DataInputStream;

public final class GameWorld
{

    /**
     * While true, triggerAction and pause2 return without changing anything.
     */
    private static boolean collisionOff = false;
    private static int[] spriteBitmap = {
        1, 1, 3, 3, 5, 5, 7, 7, 8, 10,
        10, 12, 12, 25, 14, 15, 16, 17, 19, 23,
        21, 22, 22, 24, 24, 25, 26, 27, 28, 29,
        30, 31, 32, 33, 34
    };
    private static int globalCounter;
    static int sharedState;
    private static int auxCounter;
    private static int auxTimer;
    public static int ammoCount;
    private static int auxState;
    public static int focusIndex;
    /**
     * Gate for triggerAction and pause2: both do nothing until this is true.
     */
    private boolean completed;
    private boolean pending;
    public static byte phase;
    private static AnimatedSprite player;
    /**
     * Holds a state code rather than a count: restartLevel sets 0, pause2 sets 13 and
     * triggerAction sets 14, and triggerAction won't run again while it is 14.
     */
    private static int lives;
    private static int actorState;
    private static int animMax;
    /**
     * Checkpoint pose that resetPlayer copies from the player's start fields; restartLevel
     * restores it when ammoCount falls below zero.
     */
    private int cursorX;
    private int cursorY;
    private int cursorZ;
    private static AnimatedSprite backgroundSprite;
    private AnimatedSprite actors[];
    private AnimatedSprite effectSprites[];
    private AnimatedSprite enemies[];
    private TileMap camera;
    private AnimatedSprite platforms[];
    private AnimatedSprite iconSprites[];
    private AnimatedSprite hazards[];
    private AnimatedSprite allSprites[];
    private AnimatedSprite doorSprites[];
    private AnimatedSprite actors2[];
    private AnimatedSprite coins[];
    private AnimatedSprite actors3[];
    private AnimatedSprite exitSprite;
    private static int inputBits;
    private static int inputLatched;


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
            if(backgroundSprite != null)
                backgroundSprite = releaseSprite(backgroundSprite);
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
            if(hazards != null)
            {
                for(int i = 0; i < hazards.length; i++)
                    hazards[i] = releaseSprite(hazards[i]);

            }
            if(allSprites != null)
            {
                for(int i = 0; i < allSprites.length; i++)
                    allSprites[i] = releaseSprite(allSprites[i]);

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
            if(doorSprites != null)
            {
                for(int i = 0; i < doorSprites.length; i++)
                    doorSprites[i] = releaseSprite(doorSprites[i]);

            }
            if(effectSprites != null)
            {
                for(int i = 0; i < effectSprites.length; i++)
                    effectSprites[i] = releaseSprite(effectSprites[i]);

            }
            if(coins != null)
            {
                for(int i = 0; i < coins.length; i++)
                    coins[i] = releaseSprite(coins[i]);

            }
            if(actors3 != null)
            {
                for(int i = 0; i < actors3.length; i++)
                    actors3[i] = releaseSprite(actors3[i]);

            }
            if(actors2 != null)
            {
                for(int i = 0; i < actors2.length; i++)
                    actors2[i] = releaseSprite(actors2[i]);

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
     * A true flag takes the x start from TileMap.respawnX instead of the current x; y and
     * direction always come from the current pose.
     */
    private static void restorePlayerPose(boolean flag)
    {
        player.startX = flag ? (short)TileMap.respawnX : (short)player.x;
        player.startY = (short)player.y;
        player.startDirection = player.directionOverride;
    }

    /**
     * Saves the start pose in the cursor fields as the checkpoint that restartLevel falls back to.
     */
    private final void resetPlayer(boolean flag)
    {
        restorePlayerPose(flag);
        cursorX = player.startX;
        cursorY = player.startY;
        cursorZ = player.startDirection;
    }

    /**
     * i becomes the player's delay, and also its animation sequence when it is 22 or phase is 2.
     * animMax is 1 - j, so j = 3 gives -2.
     */
    private final void triggerAction(int i, int j)
    {
        if(!completed)
            return;
        if(collisionOff)
            return;
        if(lives != 14)
        {
            player.delay = i;
            if(i == 22 || phase == 2)
            {
                actorState = i;
                player.setSequence(i);
                player.updateAnimation();
            }
            animMax = j * -1 + 1;
            clearMotion();
            lives = 14;
            SoundPlayer.playSound2(16);
        }
    }

    /**
     * Runs only once while actorState is not 10. It stops motion, sets lives to 13, hides any
     * visible door sprites and plays sound 15.
     */
    private final void pause2()
    {
        if(!completed)
            return;
        if(collisionOff)
            return;
        if(actorState != 10)
        {
            player.delay = 10;
            actorState = 10;
            animMax = -1;
            clearMotion();
            lives = 13;
            if(doorSprites != null)
            {
                for(int i = 0; i < doorSprites.length; i++)
                    if(doorSprites[i].visible)
                        doorSprites[i].setVisible(false);

            }
            SoundPlayer.playSound2(15);
        }
    }

    /**
     * In phase 8 it only clears the state codes and returns. Otherwise each call takes one from
     * ammoCount; once that goes below zero, ammoCount is set back to 3 and the player starts again
     * from the checkpoint.
     */
    private final void restartLevel()
    {
        if(phase == 8)
        {
            lives = 0;
            actorState = 0;
            startIfIdle();
            return;
        }
        ammoCount--;
        if(ammoCount < 0)
        {
            ammoCount = 3;
            player.startX = (short)cursorX;
            player.startY = (short)cursorY;
            player.startDirection = (short)cursorZ;
            // A blocked checkpoint lifts the player one tile (22) and then half a tile (11) more
            // if still blocked, at most 33 pixels, with no further check.
            if(camera.isBlockedAt(player.startX, player.startY))
            {
                player.startY -= 22;
                if(camera.isBlockedAt(player.startX, player.startY))
                    player.startY -= 11;
            }
        }
        for(int i = 0; i < doorSprites.length; i++)
            doorSprites[i].setVisible(false);

        player.reset();
        clearMotion();
        inputBits = 0;
        inputLatched = 0;
        lives = 0;
        player.setSequence(0);
        player.delay = 0;
        actorState = 0;
        backgroundSprite.setVisible(false);
        // Enemies whose delay is 8 keep their current state.
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].delay != 8)
                enemies[i].reset();

        if(effectSprites != null)
        {
            for(int i = 0; i < effectSprites.length; i++)
                collapseFrame(i);

        }
        for(int i = 0; i < actors.length; i++)
            actors[i].reset();

        // Only hazards that are hidden or have a positive sequenceId are reset, and each of these
        // clears focusIndex to -1.
        for(int i = 0; i < hazards.length; i++)
            if(!hazards[i].visible || hazards[i].sequenceId > 0)
            {
                hazards[i].reset();
                focusIndex = -1;
            }

    }
}
