/*
 * Loads a table of sounds from a stream and plays them through the Mobile Media API. loadSounds
 * fills soundData with one entry per sound and soundMap with sound id to entry index, so it must
 * run before playSound can find anything. playSound checks the playing guard, the id and a
 * settings option, then hands the id to a SoundThread. loadSound, applyLoop and playPlayer create,
 * configure and start a Player from the byte data. The single instance is the listener on every
 * player; its playerUpdate, like stopPlayback (also reachable through scheduleStop on the display
 * thread), clears currentPlayer and playingId.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
 /**
  * The last byte of each sound's data is an index into this table; the result is prefixed with
  * "audio/" to form the content type.
  */
 private static final String mimeSubtypes[] = {//internal audioType.... --> mime subtype
   "midi","x-wav", "mpeg", "basic", "x-tone-seq","x-mid","x-smaf","amr","amr-wb"
 };

 private static Player currentPlayer = null;
 /**
  * -1 means nothing is playing. It is volatile so writes made from listener callbacks are visible
  * to other threads.
  */
 protected static volatile int playingId = -1;
 /**
  * Indexed by sound id; each value is an index into soundData, or -1 for an unmapped id.
  */
 private static int[] soundMap = null;
 protected static Object[] soundData = null;
 static boolean pending ;
 public static volatile boolean playing = false;


 private static boolean isW910i = false;
 private static boolean isZ750i = false;

 /**
  * Created at class load, so the constructor's platform check runs once then.
  */
 private static final SoundManager instance = new SoundManager();


 /**
  * Only the W910i and Z750i flags are kept. A missing platform property or any exception returns
  * early with both flags false.
  */
 public SoundManager()
 {
   try
   {
	   //get the platform identifier
    String platform = System.getProperty("microedition.platform");
    if (platform == null)
     return;
    boolean isK850 = platform.toUpperCase().startsWith("SONYERICSSONK770");
    isK850 = platform.toUpperCase().startsWith("SONYERICSSONK850I");
    isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
    isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
    if (isW910i || isZ750i)
    {
     byte[] volumeConfig = {55, 75, 99};
    }
    if (platform.toUpperCase().startsWith("NOKIA6288"))
    {
     byte[] volumeConfig = {5, 55, 100};
    }
   } catch(Exception e)
     {
      return;
     }
 }

 public static void scheduleStop()
 {
 	GMIDlet.display.callSerially(new SoundStopTask());
 }
 
 
 public static void playSound(int snd)
 {
	    // A call made while playing is true is dropped. Each early return below resets the flag so
	    // later calls are not blocked.
	    if (playing)
	      return;
	    playing = true;

	    // Ids must be inside soundMap and mapped; a -1 entry means no sound was loaded for that
	    // id.
	    if (soundMap == null || snd < 0 || snd >= soundMap.length || soundMap[snd] < 0)
	    {
	      new StringBuffer().append("Unknown snd id: ").append(snd).append(", returning").toString();

	      playing = false;
	      return;
	    }

	    {
	      // When option 2 is 0, nothing is played.
	      if (Settings.getOption(2) == 0)
	      {
	        playing = false;
	        return;
	      }
	      new StringBuffer().append("-- playSound(").append(snd).append(") --").toString();
	      // Playback runs on its own thread, so playSound returns without waiting.
	      new SoundThread(snd).start();
	    }
 }

 private static boolean startPlayer(Player p)
 {
  boolean started = false;

  try
  {
   if (p != null)
   {
    p.addPlayerListener(instance);
    int lastState = p.getState();
	new StringBuffer().append("STATE: ").append(lastState).toString();

    // Any exception from prefetch or start leaves started false and goes to the cleanup below.
    p.prefetch();
    p.start();
    started = true;
   }
  }
  catch(Exception e)
  {
   new StringBuffer().append("startsndEXC1: ").append(e.toString()).toString();
  }
  // Each cleanup step has its own try so a failing removal still lets close run. A caller that
  // gets false must not reuse p.
  if (!started) 
  {
   // release a player that could not be started
   if (p != null)
   {
    try
    {
     p.removePlayerListener(instance);
    }
    catch(Exception e)
    {
     new StringBuffer().append("startsndEXC2: ").append(e.toString()).toString();
    }

    try
    {
     p.close();
    }
    catch(Exception e)
    {
     new StringBuffer().append("startsndEXC3: ").append(e.toString()).toString();
    }

   }
  }

  return started;
 }

 private static final Player createPlayer(byte soundBytes[])
 {
  Player player = null;
  // the last byte holds the audio type, the rest is the sound data
  InputStream stream = new ByteArrayInputStream(soundBytes, 0, soundBytes.length - 1);
  try
  {
   {
	String aType="audio/";
	// A type byte outside the table throws here; the catch then returns null.
	aType+=mimeSubtypes[soundBytes[soundBytes.length - 1]]; 
    player = Manager.createPlayer(stream, aType);
    player.realize();
    player.addPlayerListener(instance)	;
   }
  }
  catch(Exception e)
  {
   new StringBuffer().append("realize EXC: ").append(e.toString()).toString();
   // If createPlayer itself threw, player is still null and close throws, but the inner catch also
   // yields null.
   try
   {
    player.close();
    player = null;
   }
   catch(Exception closeError)
   {
    player = null;
   }

  }
  finally
  {
   try
   {
    stream.close();
   }
   catch(IOException closeError)
   {
   }

  }

  return player;
 }


 public static final void loadSounds(DataInputStream in)
 {
  try
  {
   Object data = null;

   // Record layout: a type byte, a payload, a short id count, that many id bytes, then a short
   // that is read and discarded.
   short count = in.readShort();

   new StringBuffer().append("- reading ").append(count).append(" sounds -").toString();

   soundData = new Object[count];
   // Sound ids must be 0 to 16.
   soundMap = new int[17];
   int index;
   for (index = 0; index < soundMap.length; ++index)
   {
    soundMap[index] = -1;//initialize
   }
   
   for (index = 0; index < count; ++index)
   {
    try
    {
     byte loadType = in.readByte();
     switch (loadType)
     {
      case 4:
       // The declared length plus one byte, the type byte that createPlayer reads from the end. A
       // length of 100 gives a 101-byte array.
       data = new byte[(in.readShort()) + 1];
       in.readFully((byte[])data);
       break;
      case 5:
       data = new short[3];
       ((short[])data)[0] = (short)in.readByte();
       ((short[])data)[1] = (short)in.readShort();
       ((short[])data)[2] = (short)in.readByte();
       break;
      default:
       // An unknown type ends loading; later entries stay null and only earlier mappings exist.
       return;
     }
     int idCount = in.readShort();
     soundData[index] = data;
     while (idCount-- > 0)
     {
      byte soundId = (byte)in.readByte();
      new StringBuffer().append("Sound ID:").append(soundId).append(" maps to sound #").append(index).toString();
      soundMap[soundId] = index;
     }

     in.readShort();
    }
    catch(Exception e)
    {
    }
    



   }

   return;
  }
  catch(Throwable t)
  {
   // rethrow lets checked exceptions such as IOException escape without being declared. The throw
   // keyword only satisfies the compiler, because rethrow always throws itself.
   throw SoundManager.<RuntimeException>rethrow(t);
  }

 }


 public final void playerUpdate(Player player, String playerState, Object msgData)
 {
  new StringBuffer().append("-- PLUPD: ").append(playerState).append(" at ").append(System.currentTimeMillis()).toString();
  // On these two events the player is stopped and deallocated but not closed. Failures are ignored
  // before the shared state is cleared.
  if (playerState.equals("stopped") || playerState.equals("deviceUnavailable"))
  {
   try
   {
    player.stop();
   }
   catch(Exception e)
   {
   }

   try
   {
    player.deallocate();
   }
   catch(Exception e)
   {
   }

   currentPlayer = null;
   playingId = -1;
  }

 }

 static void stopPlayback()
 {
  // Each step has its own try so a failing stop does not prevent deallocate or close. playingId is
  // reset even when no player exists.
  if (currentPlayer != null)
  {
   try
   {
    currentPlayer.stop();
   }
   catch(Exception e)
   {
    new StringBuffer().append("stop EXC: ").append(e.toString()).toString();
   }

   try
   {
    currentPlayer.deallocate();
   }
   catch(Exception e)
   {
    new StringBuffer().append("deallocate EXC: ").append(e.toString()).toString();
   }

   try
   {
    currentPlayer.close();
   }
   catch(Exception e)
   {
    new StringBuffer().append("close EXC: ").append(e.toString()).toString();
   }

   currentPlayer = null;
  }

  playingId = -1;
 }

 static int[] getSoundMap()
 {
  return soundMap;
 }

 static Player getCurrentPlayer()
 {
  return currentPlayer;
 }

 static Player setCurrentPlayer(Player p)
 {
  currentPlayer = p;
  return p;
 }

 static Player loadSound(int soundIndex)
 {
  new StringBuffer().append("loadSound(#").append(soundIndex).append(")").toString();
  // The entry must be a byte[] from a type 4 record; a type 5 entry makes this cast throw
  // ClassCastException.
  return createPlayer((byte[])soundData[soundIndex]);
 }

 static void applyLoop(Player p, int snd)
 {
  int loopCount=1;
  // Id 0 and the configured looping id get -1, which loops without end in MMAPI; all other ids
  // play once.
  if (snd == Settings.loopingSoundId || snd == 0)
   loopCount = -1;

  new StringBuffer().append("handleLoop() : ").append(loopCount).toString();

  p.setLoopCount(loopCount);
 }

 static boolean playPlayer(Player p)
 {
  return startPlayer(p);
 }

 static SoundManager getInstance()
 {
  return instance;
 }

 // rethrows any throwable without declaring it
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
 {
  throw (T) thrown;
 }

}
