/*
 * Runs one play screen: it draws the scrolling background, the tile map, every object layer and
 * the HUD, and sets up the wrapped text box for each state. setState and changeState update the
 * static flags and the text, and layoutText sizes the box from that text. paint2, drawHud and
 * drawBonusBar read these fields every frame. The static fields such as grap, sW and sH must be
 * set before any drawing method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
   private static int[] sFr = new int[]{
      1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12,
		12, 25, 14, 15, 16, 17, 19, 23,
		21, 22, 22, 24, 24, 25, 26, 27,
		28, 29, 30, 31, 32, 33, 34
   };
   static Graphics grap;
   static int sW;
   private static int sH;
   private static int sW2;
   private static int delaySK;
   private static int skFrame;
   private static int bonusFrnr;
   private static int normalTileW;
   private static int nTileH;
   public static boolean session;
   public static int time;
   public static int bonus;
   public static int elapsedTicks;
   public static int level;
   public static boolean canCtrl;
   private static int mCntr;
   private static String[] itemText;
   private static int maxLines;
   private static int startingLine;
   private static int textBoxH;
   private static int lineCount;
   private static int selectoH;
   private int oldHeight;
   private boolean loadedItemH;
   /**
    * Starts at -1. Only setState mode 4 changes it, to 100.
    */
   private int last = -1;
   private static boolean paused;
   private static boolean stopTime;
   private static short bonusWait;
   public static int levelName;
   private static boolean dead;
   private static boolean blocked;
   private boolean canEnp;
   private boolean noPlatform;
   public static byte levelMode;
   private static GAnimation pawn;
   private static int initHp;
   private static GAnimation load;
   public static byte levelTimeOut;
   /**
    * Any value of -1 or lower hides the HUD tile. Otherwise it picks the tile column.
    */
   private static int keysTimer;
   private GAnimation[] predator;
   private GAnimation[] players;
   private GAnimation[] forniture;
   private TileMap textMap;
   private int bar2y2;
   private int backLX2;
   private int backLYw;
   private int xVels;
   private int y2;
   private int xVel;
   private int color;
   private int color2;
   private int yVel;
   private int syVel;
   private GAnimation[] platforms;
   private GAnimation[] props;
   private GAnimation[] aims;
   private GAnimation[] weapon;
   private GAnimation[] jumpSpring;
   private GAnimation[] items;
   private GAnimation[] coins;
   private GAnimation[] uav;
   private static int kL;
   private static int kR;

   /**
    * Every mode sets pawn.delay to 15 first, and only mode 5 can raise it to 17. Modes 0, 1, 3 and
    * 5 add 10 to initHp when it is below 10, so 3 becomes 13 and 12 stays 12. After the switch,
    * all modes clear the kL/kR inputs and stopTime, load the text, wrap it and lay out the box
    * from its first line.
    */
   private final void setState(int selection, int textGroup, int textIndex, int mode) {
      pawn.delay = 15;
      switch (mode) {
         case 0:
            paused = false;
            this.canEnp = false;
            dead = true;
            this.goTo();
            if (initHp < 10) {
               initHp += 10;
            }
            break;
         case 1:
            paused = true;
            if (initHp < 10) {
               initHp += 10;
            }
            break;
         case 2:
            this.goTo();
            paused = false;
            break;
         case 3:
            paused = false;
            dead = true;
            if (initHp < 10) {
               initHp += 10;
            }
            break;
         case 4:
            this.last = 100;
            paused = false;
            break;
         case 5:
            paused = false;
            // This test uses initHp before the bump below, so a value of exactly 1 still leaves
            // dead false.
            if (initHp != 1 && levelMode != 3) {
               dead = true;
            } else {
               dead = false;
               pawn.delay = 17;
            }
            this.goTo();
            if (initHp < 10) {
               initHp += 10;
            }
            break;
         default:
      }

      selectoH = selection;
      pawn.previousA = 0;
      kL = 0;
      kR = 0;
      stopTime = false;
      String text = GameData.getText(textGroup, textIndex);
      // Wraps the text to 20 pixels less than the screen width.
      itemText = MenuScreen.wrapText(text, sW - 20, 1);
      startingLine = 0;
      // This flag is set before layoutText runs, so oldHeight always comes out 0 from setState.
      this.loadedItemH = true;
      this.layoutText();
   }

   // Height and vertical position of the text box
   private void layoutText() {
      // Shows at most maxLines lines, counted from startingLine. Example: maxLines 4, 6 wrapped
      // lines, startingLine 0 gives 4 lines. startingLine must not pass itemText.length, or the
      // count goes negative.
      lineCount = Math.min(maxLines, itemText.length - startingLine);
      // The height is 18 pixels of padding plus one font advance per line. With an advance of 12,
      // four lines give 48 + 18 = 66.
      textBoxH = lineCount * GFont.getAdvance(1) + 6 * 3;
      this.oldHeight = this.loadedItemH ? 0 : 0 + sH - textBoxH;
   }

   private void changeState(int levelIndex, boolean sessionFlag) {
      session = sessionFlag;
      canCtrl = false;
      // Only the level just before GameData.level2 calls tryAdvance, and it does so before that
      // level starts.
      if (levelIndex == GameData.level2 - 1) {
         GameData.tryAdvance(GameScreen.level);
      }

      this.startLevel(levelIndex);
   }

   // Draws the background, the tile map and all level objects
   private void paint2() {
      // The camera offset places the point (bar2y2, backLX2) at screen position (sW2, sH/2). Every
      // layer below is drawn shifted by its negation.
      int offsetX = this.bar2y2 - sW2;
      int offsetY = this.backLX2 - (sH >> 1);
      int bgOffsetY = offsetY;
      int bgOffsetX = offsetX;
      if (this.backLYw >= 0) {
         int i;
         // Outside mode 3, the sky splits into two colors at half height plus xVel. The image is
         // drawn twice, xVels apart, scrolled left by yVel. In mode 3 the split is at x = sW2, and
         // the image is stacked three times, y2 apart, scrolled up by syVel.
         if (levelMode != 3) {
            grap.setColor(this.color);
            grap.fillRect(0, 0, sW, (sH >> 1) + this.xVel);
            grap.setColor(this.color2);
            grap.fillRect(0, (sH >> 1) + this.xVel, sW, sH);
            GMIDlet.drawImageById(this.backLYw, -this.yVel, (sH >> 1) + this.xVel, 6);
            GMIDlet.drawImageById(this.backLYw, -this.yVel + this.xVels, (sH >> 1) + this.xVel, 6);
         } else {
            grap.setColor(this.color);
            grap.fillRect(0, 0, sW2, sH);
            grap.setColor(this.color2);
            grap.fillRect(sW2, 0, sW2, sH);
            GMIDlet.drawImageById(this.backLYw, sW2, -this.syVel, 17);
            GMIDlet.drawImageById(this.backLYw, sW2, -this.syVel + this.y2, 17);
            GMIDlet.drawImageById(this.backLYw, sW2, -this.syVel + 2 * this.y2, 17);
         }

         // With a background, uav objects are painted before the tile map, so the map covers them.
         // Without one, they are painted after it.
         for(i = 0; i < this.uav.length; ++i) {
            if (this.isNearHorizontally(this.uav[i], 3)) {
               this.uav[i].paint(-bgOffsetX, -bgOffsetY);
               this.uav[i].updateAnimation();
            }
         }

         this.textMap.paint(bgOffsetX, bgOffsetY);
      } else {
         this.textMap.paint(bgOffsetX, bgOffsetY);
         grap.setClip(0, 0, sW, sH);

         for(int i = 0; i < this.uav.length; ++i) {
            if (this.isInView(this.uav[i], 2)) {
               this.uav[i].paint(-bgOffsetX, -bgOffsetY);
               this.uav[i].updateAnimation();
            }
         }
      }

      // Resets the clip to the full screen, because the tile map paint may have changed it.
      grap.setClip(0, 0, sW, sH);

      int i;
      for(i = 0; i < this.platforms.length; ++i) {
         this.platforms[i].paint(-offsetX, -offsetY);
         this.platforms[i].updateAnimation();
      }

      for(i = 0; i < this.props.length; ++i) {
         if (this.isInView(this.props[i], 1)) {
            this.props[i].paint(-offsetX, -offsetY);
         }

         // Props and coins advance their animation even when they are out of view, which keeps
         // them in step.
         this.props[i].updateAnimation();
      }

      GAnimation item;
      for(i = 0; i < this.forniture.length; ++i) {
         if (this.forniture[i].stopped) {
            this.forniture[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.aims.length; ++i) {
         if (this.aims[i].stopped) {
            this.aims[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.predator.length; ++i) {
         if (this.predator[i].stopped) {
            this.predator[i].paint(-offsetX, -offsetY);
         }
      }

      pawn.paint(-offsetX, -offsetY);
      load.paint(-offsetX, -offsetY);
      if (this.players != null) {
         // Players are drawn from the last index down, so players[0] ends up on top.
         for(i = this.players.length - 1; i >= 0; --i) {
            this.players[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.weapon.length; ++i) {
         if (this.weapon[i].stopped) {
            this.weapon[i].paint(-offsetX, -offsetY);
         }
      }

      for(i = 0; i < this.platforms.length; ++i) {
         this.platforms[i].paint(-offsetX, -offsetY);
         this.platforms[i].updateAnimation();
      }

      for(i = 0; i < this.jumpSpring.length; ++i) {
         this.jumpSpring[i].paint(-offsetX, -offsetY);
      }

      for(i = 0; i < this.items.length; ++i) {
         // Only items whose paint returns true animate and move. Each painted frame moves the item
         // once and lowers velX by one, so a velX of 3 gives three steps of movement.
         if ((item = this.items[i]).paint(-offsetX, -offsetY)) {
            item.updateAnimation();
            if (item.velX > 0) {
               this.items[i].moveByVelocity();
               --item.velX;
               if (item.velX < 0) {
                  item.previousA = 0;
                  item.velY = 0;
               }
            }
         }
      }

      for(i = 0; i < this.coins.length; ++i) {
         if (this.isInView(this.coins[i], 1)) {
            this.coins[i].paint(-offsetX, -offsetY);
         }

         this.coins[i].updateAnimation();
      }

   }

    private static void drawHud() {
        int originX = 0;
        GMIDlet.drawImageById(14, 2, 2, 20);
        // ticks to seconds
        int totalSeconds = elapsedTicks * 70 >> 10;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        int digitScale = GMIDlet.charOffsets[1];
        // Each drawNumber or drawDigit call returns an x position that feeds the next piece. The
        // seconds are drawn first, two digits padded, then glyph 11, then the minutes, with a
        // quarter of digitScale between them.
        GMIDlet.drawNumber(9, minutes, 2, GMIDlet.drawDigit(9, GMIDlet.drawNumber(9, seconds, 2, (digitScale + 1) * 6, 10, true) + (digitScale >> 2), 10, 11) + (digitScale >> 2), 10, true);
        int ypos = sH - 41;
        // The bonus counter is hidden only in levelMode 8.
        if (levelMode != 8) {
            GMIDlet.drawImageById(13, sW2 + 15, ypos + 2, 24);
            GMIDlet.drawDigit(15, GMIDlet.drawNumber(15, bonus, 1, sW2 + 20 + 15, ypos, false) + 2, ypos, 10);
        }
        if (keysTimer > -1) {
            int index = load.mirrored ? 1 : 0;
            // Image 12 is cut into a 3 by 2 grid. keysTimer picks the column, and load.mirrored
            // picks the row.
            int numWidth = GMIDlet.getImageWidth(12) / 3;
            GMIDlet.drawImageTile(12, sW - 18 - numWidth, ypos, 3, 2, keysTimer, index);
        }

        GMIDlet.drawImageById(16, 18, ypos, 20);
        GMIDlet.drawDigit(15, GMIDlet.drawNumber(15, level, 2, 84, ypos, true) + 2, ypos, 10);
    }

    private static void drawBonusBar() {
        // The bar sits 18 pixels above the bottom of GameScreen.height. Frame 0 always shows at
        // the left edge.
        int yc = GameScreen.height - 20 + 2;
        int xc = 2;
        grap.setColor(16777215);
        GMIDlet.drawImageTile(10, xc, yc, normalTileW, nTileH, 0, 0);
        xc = sW - 20 - 2;
        if (itemText != null) {
            grap.setColor('\uff00');
            // The skFrame slot at the right shows only while there is text, play is not paused and
            // bonusWait has run out.
            if (!paused && bonusWait <= 0) {
                GMIDlet.drawImageTile(10, xc, yc, normalTileW, nTileH, skFrame, 0);
            }
        }

        // While bonusWait is positive, frames bonusFrnr and bonusFrnr + 1 fill the two right-hand
        // slots in place of skFrame.
        if (bonusWait > 0) {
            xc = sW - 40 + 2;
            GMIDlet.drawImageTile(10, xc, yc, normalTileW, nTileH, bonusFrnr, 0);
            xc = sW - 20 - 2;
            GMIDlet.drawImageTile(10, xc, yc, normalTileW, nTileH, bonusFrnr + 1, 0);
        }
    }

}
