/*
 * A MIDlet that, on its first start, builds one full-screen canvas and shows it, then keeps static
 * helpers that other code calls to load images and strings from a DataInputStream and draw through
 * one shared Graphics. Image readers decode a length-prefixed byte block with Image.createImage,
 * and can also build colour variants by patching single bytes and mirrored copies. The graphics
 * field is never set here, so it must be assigned before any draw helper runs. Likewise allocateImages
 * must size images before readImageAt with a store slot, drawImageById or drawImageTile are used.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet
{
  protected final void startApp()
  {
    // Checking display keeps a resume after pauseApp from building a second canvas.
    if (display == null)
    {
      display = Display.getDisplay(this);
      gameCanvas = new MainCanvas2(this);
      gameCanvas.setFullScreenMode(true);
      // start shows the canvas (run state 1); a second setCurrent of the same canvas is taken
      // as hiding it by hosts that show displayables asynchronously.
      gameCanvas.start();
    }
  }
  
  protected final void pauseApp() {
    if (gameCanvas != null)
    {
      gameCanvas.hideNotify();
    }
  }
  
  protected final void destroyApp(boolean unconditional)
  {
    // exitGame writes the same -1 to field state.
    gameCanvas.state = -1;
  }
  



  static Graphics graphics;
  


  public static int[] charOffsets;
  


  public static boolean flagsDisabled = false;
  




  static Display display;
  




  public static Image[] images;
  

  public static short[] frameFlags;
  

  /**
   * Set by the constructor; vibrate needs it to look up the Display.
   */
  public static GMIDlet instance;
  

  private static MainCanvas gameCanvas;
  


  public GMIDlet()
  {
    instance = this;
  }
  




  public static void exitGame()
  {
    gameCanvas.state = -1;
  }
  
  public static final void allocateImages(int count)
  {
    images = new Image[count];
    frameFlags = new short[images.length];
  }
  
  public static final int getImageWidth(int id) {
    return images[id].getWidth();
  }
  
  public static final int getImageHeight(int id) {
    return images[id].getHeight();
  }
  
  public static final void loadImageFrames(DataInputStream stream, Image[] targets, short[] flags, int start, int count, boolean isDouble)
  {
    try
    {
    // Holds bit 8+n for each colour variant n that was handled.
    short baseFlags = 0;
    Image previousImg = null;
    byte descriptor = stream.readByte();
    short sizeBytes = stream.readShort();
    boolean isStill = false;
    
    // With bit 0x2 clear there is one image, so count becomes 0 and no colour count is read.
    if ((descriptor & 0x2) == 0)
    {
      isStill = true;count = 0;
    }
    // An empty block returns before flags[start] is written.
    if (sizeBytes == 0)
      return;
    byte[] imageBytes = new byte[sizeBytes];
    stream.readFully(imageBytes);
    
    int nColours = 1;
    if (!isStill)
    {
      nColours = stream.readShort();
    }
    
    if (count < 0) {
      // load every colour variant, each one patched from the base bytes
      int slot = start;
      byte[] variantBytes = new byte[sizeBytes];
      
      for (int f = 0; f < nColours; f++) {
        // Each patch list is an entry count (a byte, or a short when that byte is 0) and then
        // entries of a short index and a byte value, which is why skipping uses three bytes per
        // entry.
        baseFlags = (short)(baseFlags | 1 << f + 8);
        
        // Every variant starts from the base bytes, so patches never stack.
        System.arraycopy(imageBytes, 0, variantBytes, 0, imageBytes.length);
        
        if (f > 0)
        {


          int nReplacements = stream.readByte() & 0xFF;
          if (nReplacements == 0)
            nReplacements = stream.readShort();
          for (int i = 0; i < nReplacements; i++) {
            int index = stream.readShort();
            variantBytes[index] = stream.readByte();
          }
        }
        

        // The patch is read before this check, so a slot that is already filled still keeps the
        // stream aligned.
        if (targets[slot] == null) {
          Image variantImage = Image.createImage(variantBytes, 0, variantBytes.length);
          previousImg = variantImage;
          targets[slot] = variantImage;
          
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException e) {}
        }
        slot++;
        

        // mirrored copy of the variant
        if (((descriptor & 0x4) != 0) && 
          (targets[slot] == null)) {
          targets[slot] = Image.createImage(previousImg, 0, 0, 
            previousImg.getWidth(), previousImg.getHeight(), 2);
          
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException e) {}
        }
        
        // With isDouble and mirroring, each variant takes two slots: start+2n for the plain image
        // and the next one for its mirror.
        if (((descriptor & 0x4) != 0) || (flags[start] == -1))
        {
          if (isDouble)
          {

            slot++;
          }
        }
      }
    }
    else {
      // load only the requested colour variant and skip the other patches
      int nChanges;
      int i;
      // Example: nColours 4, count 2 skips variant 1, applies variant 2, then the loop below skips
      // variant 3.
      if (count > 0) {
        for (i = 1; i < count; 
            


            i++)
        {
          nChanges = stream.readByte() & 0xFF;
          if (nChanges == 0)
            nChanges = stream.readShort();
          stream.skipBytes(nChanges * 3);
        }
        


        nChanges = stream.readByte() & 0xFF;
        if (nChanges == 0)
          nChanges = stream.readShort();
        for (int j = 0; j < nChanges; j++) {
          int index = stream.readShort();
          imageBytes[index] = stream.readByte();
        }
      }

      baseFlags = (short)(baseFlags | 1 << count + 8);
      Image image; if (isDouble) {
        // Matches the slot layout of the load-all branch, so variant n sits at start+2n.
        image = targets[start + (count << 1)];
      } else {
        image = targets[start];
      }
      if (image == null) {
        image = Image.createImage(imageBytes, 0, imageBytes.length);
        try
        {
          Thread.sleep(50L);
        } catch (InterruptedException e) {}
        if (isDouble) {
          targets[start + (count << 1)] = image;
        } else {
          targets[start] = image;
        }
        
        if ((descriptor & 0x4) != 0) {
          targets[start + (count << 1) + 1] = Image.createImage(image, 0, 0, 
            image.getWidth(), image.getHeight(), 2);
          
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException e) {}
        }
      }
      


      for (i = count + 1; i < nColours; 
          




          i++)
      {
        nChanges = stream.readByte() & 0xFF;
        if (nChanges == 0)
          nChanges = stream.readShort();
        stream.skipBytes(nChanges * 3);
      }
      

    }
    
    // Low byte holds the colour count. Example: three variants loaded with mirroring gives 3 |
    // 0x700 | 0x80 = 0x783.
    flags[start] = (byte)nColours;
    if (!flagsDisabled)
      flags[start] = (short)(flags[start] | baseFlags);
    if ((descriptor & 0x4) != 0)
      flags[start] = (short)(flags[start] | 0x80);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  public static final Image readImage(DataInputStream stream)
  {
    try
    {
    // The length is a signed short, so a block holds at most 32767 bytes.
    short sizeBytes = stream.readShort(); byte[] imageBytes = new byte[sizeBytes];
    stream.readFully(imageBytes);
    
    return Image.createImage(imageBytes, 0, sizeBytes);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  public static final Image readImageAt(DataInputStream stream, int store) {
    try
    {
    Image img = null;
    // The slot is cleared first, so it stays null when the block is empty.
    if (store >= 0)
      images[store] = null;
    // One leading byte is read and discarded.
    stream.readByte();
    
    short sizeBytes = stream.readShort();
    byte[] imageBytes; if (sizeBytes > 0) {
      imageBytes = new byte[sizeBytes];
      stream.readFully(imageBytes, 0, sizeBytes);
      img = Image.createImage(imageBytes, 0, sizeBytes);
      
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException e) {}
      if (store >= 0) {
        images[store] = img;
      }
    }
    
    return img;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  public static final void drawImage(Image img, int x, int y, int anchor) {
    graphics.drawImage(img, x, y, anchor);
  }
  
  public static final void drawImageById(int id, int x, int y, int anchor) {
    graphics.drawImage(images[id], x, y, anchor);
  }
  
  /**
   * The image is split into columns columns and rows rows. Example: a 120-pixel-wide image with
   * columns 12 gives 10-pixel cells, so frameX 3 reads from x 30. Anchor 20 is TOP|LEFT and
   * transform 0 draws the cell unchanged.
   */
  public static final void drawImageTile(int id, int px, int py, int columns, int rows, int frameX, int frameY) {
    Image img = images[id];
    
    int width = img.getWidth() / columns;
    int height = img.getHeight() / rows;
    
    graphics.drawRegion(img, frameX * width, frameY * height, width, 
      height, 0, 
      px, py, 
      20);
  }
  
  public static final int drawDigit(int glyphID, int left, int top, int font) {
    // Cell 10 of image 15 is drawn one charOffsets[1] width left of left, and that x is returned.
    int x = left - charOffsets[1];
    drawImageTile(15, x, top, 12, 1, 10, 0);
    return x;
  }
  
  public static final int drawNumber(int font, int number, int digits, int left, int top, boolean pack)
  {
    int width = charOffsets[1];
    int x = left - width;
    // digits is the number of digits drawn, right to left from left.
    
    for (int i = 0; i < digits; i++) {
      int frame = 10;
      // A positive number shows its last digit, zero shows cell 0, and a negative one shows cell
      // 10.
      if (number > 0) {
        frame = number % 10;
      } else if (number == 0)
        frame = 0;
      drawImageTile(15, x, top, 12, 1, frame, 0);
      number /= 10;
      
      x -= width;
    }
    
    // The result is the x of the last drawn cell. Example: left 100, width 8, number 47 and digits 2
    // draw cell 7 at x 92 and cell 4 at x 84, and return 84.
    x += width;
    
    return x;
  }
  
  public static void vibrate()
  {
    // Vibrates for 300 ms, and only when MainCanvas.getState(0) returns 1.
    if (MainCanvas.getState(0) == 1) {
      Display.getDisplay(instance).vibrate(300);
    }
  }
  
  public static final String[] readStrings(DataInputStream stream) {
    try
    {
    // The format is a short count followed by that many readUTF strings.
    short count = stream.readShort();
    String[] strings = new String[count];
    
    for (int i = 0; i < count; i++) {
      strings[i] = stream.readUTF();
    }
    return strings;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  // rethrows any exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
