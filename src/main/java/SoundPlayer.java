import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
implements PlayerListener {
    private static final SoundPlayer listener = new SoundPlayer();
    private static final String[] mimeTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    private static int[] soundIndex = null;
    private static Player currentPlayer = null;
    private static volatile int currentSoundId = -1;
    private static boolean isW910i = false;
    private static boolean isZ750i = false;
    private static Object[] sounds;

    public static void initPlatform() {
        // The table is created only once, so calling this again keeps the mappings loadSounds has
        // made. -1 marks an id with no sound.
        if (SoundPlayer.soundIndex == null) {
            SoundPlayer.soundIndex = new int[17];
            for (int i = 0; i < SoundPlayer.soundIndex.length; ++i) {
                SoundPlayer.soundIndex[i] = -1;
            }
        }
        try {
            String string2 = System.getProperty("microedition.platform");
            if (string2 == null) {
                return;
            }
            string2.toUpperCase().startsWith("SONYERICSSONK770");
            string2.toUpperCase().startsWith("SONYERICSSONK850I");
            SoundPlayer.isW910i = string2.toUpperCase().startsWith("SONYERICSSONW910I");
            SoundPlayer.isZ750i = string2.toUpperCase().startsWith("SONYERICSSONZ750I");
            if (SoundPlayer.isW910i || SoundPlayer.isZ750i) {
                byte[] soundParams = new byte[]{55, 75, 99};
            }
            if (string2.toUpperCase().startsWith("NOKIA6288")) {
                byte[] soundParams = new byte[]{5, 55, 100};
            }
        }
        catch (Exception exception) {
        }
    }

    public static void stop() {
        SoundPlayer.releasePlayer();
    }

    private static final void releasePlayer() {
        if (currentPlayer != null) {
            // stop and deallocate each have their own try, so a failed stop still releases the
            // resources.
            try {
                currentPlayer.stop();
            }
            catch (Exception exception) {
                new StringBuffer().append("stop EXC: ").append(exception.toString()).toString();
            }
            try {
                currentPlayer.deallocate();
            }
            catch (Exception exception) {
                new StringBuffer().append("deallocate EXC: ").append(exception.toString()).toString();
            }
            currentPlayer = null;
        }
        // The id is cleared even when no player exists, so the next play never sees a stale id.
        currentSoundId = -1;
    }

    public static void playSound2(int n) {
        // Ids outside 0..16 or never mapped by loadSounds are ignored, and so is every call when
        // option 2 is 0.
        if (SoundPlayer.soundIndex == null || n < 0 || n >= SoundPlayer.soundIndex.length || SoundPlayer.soundIndex[n] < 0) {
            new StringBuffer().append("Unknown snd id: ").append(n).append(", returning").toString();
            return;
        }
        if (MainCanvas.getState(2) == 0) {
            return;
        }
        new StringBuffer().append("-- playSound(").append(n).append(") --").toString();
        // Ids above 7 count as effects. An effect never interrupts a sound that is still playing,
        // while other ids replace it.
        boolean bl = n > 7;
        new StringBuffer().append("isSfx : ").append(bl).toString();
        int n2 = SoundPlayer.soundIndex[n];
        new StringBuffer().append("Sound ID ").append(n).append(" maps to #").append(n2).toString();
        try {
            Player player;
            if (currentSoundId >= 0) {
                // State 400 is Player.STARTED. Asking for the sound that is already playing does
                // nothing, so it is not restarted from the beginning.
                if (currentPlayer != null && currentPlayer.getState() == 400) {
                    if (n2 == currentSoundId) {
                        return;
                    }
                    if (bl) {
                        return;
                    }
                    SoundPlayer.releasePlayer();
                }
                // The previous player is not started here, so it is treated as finished and its id
                // is cleared.
                currentSoundId = -1;
            }
            // Sounds are kept as raw bytes until first played, then replaced by their player
            if (SoundPlayer.sounds[n2] instanceof byte[]) {
                new StringBuffer().append("loadSound(#").append(n2).append(")").toString();
                SoundPlayer.sounds[n2] = SoundPlayer.createPlayer((byte[])SoundPlayer.sounds[n2]);
                if (SoundPlayer.sounds[n2] == null) {
                    return;
                }
            }
            currentPlayer = player = (Player)SoundPlayer.sounds[n2];
            int loopCount = 1;
            // A loop count of -1 repeats the sound without end. This applies to id 0 and to the id
            // in MainCanvas.stepSize.
            if (n == MainCanvas.stepSize || n == 0) {
                loopCount = -1;
            }
            new StringBuffer().append("handleLoop() : ").append(loopCount).toString();
            player.setLoopCount(loopCount);
            if (SoundPlayer.startPlayer(currentPlayer)) {
                currentSoundId = n2;
                return;
            }
            ((Player)SoundPlayer.sounds[n2]).removePlayerListener(listener);
            SoundPlayer.sounds[n2] = null;
            currentSoundId = -1;
            currentPlayer = null;
            return;
        }
        catch (Exception exception) {
            new StringBuffer().append("playSndEXC!!!: ").append(exception.toString()).toString();
            return;
        }
    }

    private static boolean startPlayer(Player player) {
        if (player != null) {
            try {
                player.addPlayerListener(listener);
                new StringBuffer().append("STATE: ").append(player.getState()).toString();
                // prefetch acquires the resources before start, so a failure shows up here and the
                // player is cleaned up below.
                player.prefetch();
                player.start();
                return true;
            }
            catch (Exception exception) {
                new StringBuffer().append("startsndEXC1: ").append(exception.toString()).toString();
            }
        }
        if (player != null) {
            try {
                player.removePlayerListener(listener);
            }
            catch (Exception exception) {
                new StringBuffer().append("startsndEXC2: ").append(exception.toString()).toString();
            }
            try {
                player.close();
            }
            catch (Exception exception) {
                new StringBuffer().append("startsndEXC3: ").append(exception.toString()).toString();
            }
        }
        return false;
    }

    // The last byte of the data is an index into mimeTypes; the rest is the audio
    private static final Player createPlayer(byte[] byArray) {
        Player player = null;
        // The stream leaves out the trailing type byte. For example, data ending in 1 is opened as
        // "audio/x-wav" from all bytes but the last.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray, 0, byArray.length - 1);
        try {
            player = Manager.createPlayer(byteArrayInputStream, new StringBuffer().append("audio/").append(mimeTypes[byArray[byArray.length - 1]]).toString());
            player.realize();
            player.addPlayerListener(listener);
        }
        catch (Exception exception) {
            new StringBuffer().append("realize EXC: ").append(exception.toString()).toString();
            try {
                // If Manager.createPlayer throws, player is still null here and the inner catch
                // leaves it null.
                player.close();
                player = null;
            }
            catch (Exception exception0) {
                player = null;
            }
        }
        finally {
            try {
                ((InputStream)byteArrayInputStream).close();
            }
            catch (IOException iOException) {}
        }
        return player;
    }

    public static final void loadSounds(DataInputStream dataInputStream) {
        try {
            Object object = null;
            short s = dataInputStream.readShort();
            new StringBuffer().append("- reading ").append(s).append(" sounds -").toString();
            Object[] objectArray = new Object[s];
            SoundPlayer.sounds = objectArray;
            int n = 0;
            while (n < s) {
                try {
                    int n2;
                    // Each record starts with a type byte. Type 4 is a length short followed by
                    // length + 1 bytes, which are the audio plus the type byte that createPlayer
                    // reads. Type 5 is a byte, a short and a byte kept as a short[3].
                    byte by = dataInputStream.readByte();
                    switch (by) {
                        case 4: {
                            short s2 = dataInputStream.readShort();
                            byte[] byArray = new byte[s2 + 1];
                            dataInputStream.readFully(byArray);
                            object = byArray;
                            break;
                        }
                        case 5: {
                            short[] sArray = new short[3];
                            sArray[0] = dataInputStream.readByte();
                            sArray[1] = dataInputStream.readShort();
                            sArray[2] = dataInputStream.readByte();
                            object = sArray;
                            break;
                        }
                        default:
                            // An unknown record type ends loading. Slots not yet read stay null.
                            return;
                    }
                    // The record is followed by a count and then that many sound id bytes, each
                    // mapped to this record's index. initPlatform must have created soundIndex
                    // first.
                    n2 = dataInputStream.readShort();
                    SoundPlayer.sounds[n] = object;
                    while (n2 > 0) {
                        byte by2 = dataInputStream.readByte();
                        new StringBuffer().append("Sound ID:").append(by2).append(" maps to sound #").append(n).toString();
                        SoundPlayer.soundIndex[by2] = n;
                        --n2;
                    }
                    // This short is read only to skip it.
                    dataInputStream.readShort();
                }
                catch (Exception exception) {
                }
                ++n;
            }
        }
        catch (IOException iOException) {
            throw SoundPlayer.<RuntimeException>rethrowUnchecked(iOException);
        }
    }

    public final void playerUpdate(Player player, String string2, Object object) {
        new StringBuffer().append("-- PLUPD: ").append(string2).append(" at ").append(System.currentTimeMillis()).toString();
    }

    // Lets a checked exception escape a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        byte[] soundParams = new byte[]{33, 66, 100};
    }
}
