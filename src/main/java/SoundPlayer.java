/*
 * Loads game sounds from a data stream and plays them one at a time through the MIDP media API.
 * initPlatform must run before loadSounds, because loadSounds writes mappings into soundIndex,
 * which only initPlatform allocates. loadSounds fills the sounds slots and points each game sound
 * id at a slot. playSound looks up the slot, turns its stored bytes into a Player on first use,
 * and manages a single current player. All state is static and shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
implements PlayerListener {
    /**
     * The single listener registered on every player; its playerUpdate only builds a string and
     * changes no state.
     */
    private static final SoundPlayer listener = new SoundPlayer();
    /**
     * Indexed by the last byte of a type 4 sound record; for example, a last byte of 1 gives the
     * content type "audio/x-wav".
     */
    private static final String[] mimeTypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    /**
     * Maps a game sound id from 0 to 16 to a slot in sounds; -1 means the id has no sound.
     */
    private static int[] soundIndex = null;
    private static Player currentPlayer = null;
    /**
     * Holds the slot number, not the sound id, of the sound last started, or -1 when none.
     */
    private static volatile int currentSoundId = -1;
    private static boolean isW910i = false;
    private static boolean isZ750i = false;
    /**
     * Each slot holds a byte array before its first play, a Player after it, a short array for
     * type 5 records, or null once creation or start fails.
     */
    private static Object[] sounds;

    public static void initPlatform() {
        // Allocated only on the first call, so calling this again keeps the mappings made by
        // loadSounds.
        if (SoundPlayer.soundIndex == null) {
            SoundPlayer.soundIndex = new int[17];
            for (int i = 0; i < SoundPlayer.soundIndex.length; ++i) {
                SoundPlayer.soundIndex[i] = -1;
            }
        }
        try {
            String platform = System.getProperty("microedition.platform");
            if (platform == null) {
                return;
            }
            platform.toUpperCase().startsWith("SONYERICSSONK770");
            platform.toUpperCase().startsWith("SONYERICSSONK850I");
            SoundPlayer.isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            SoundPlayer.isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            if (SoundPlayer.isW910i || SoundPlayer.isZ750i) {
                byte[] soundParams = new byte[]{55, 75, 99};
            }
            if (platform.toUpperCase().startsWith("NOKIA6288")) {
                byte[] soundParams = new byte[]{5, 55, 100};
            }
        }
        catch (Exception exception) {
        }
    }

    public static void stop() {
        SoundPlayer.releasePlayer();
    }

    /**
     * Stop and deallocate sit in separate try blocks, so a failing stop still deallocates. The
     * Player stays cached in sounds, and the next start prefetches it again.
     */
    private static final void releasePlayer() {
        if (currentPlayer != null) {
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
        currentSoundId = -1;
    }

    public static void playSound(int soundId) {
        // Ids outside 0 to 16, and ids that no record mapped, play nothing; for example, id 17, or
        // any id before initPlatform runs.
        if (SoundPlayer.soundIndex == null || soundId < 0 || soundId >= SoundPlayer.soundIndex.length || SoundPlayer.soundIndex[soundId] < 0) {
            new StringBuffer().append("Unknown snd id: ").append(soundId).append(", returning").toString();
            return;
        }
        // Nothing plays while MainCanvas.getState(2) returns 0.
        if (MainCanvas.getState(2) == 0) {
            return;
        }
        new StringBuffer().append("-- playSound(").append(soundId).append(") --").toString();
        // Ids 8 and above are effects; ids 0 to 7 are not.
        boolean isSfx = soundId > 7;
        new StringBuffer().append("isSfx : ").append(isSfx).toString();
        int slot = SoundPlayer.soundIndex[soundId];
        new StringBuffer().append("Sound ID ").append(soundId).append(" maps to #").append(slot).toString();
        try {
            Player player;
            if (currentSoundId >= 0) {
                // Asking for the sound that is already playing does
                // nothing, so it is not restarted from the beginning.
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    if (slot == currentSoundId) {
                        return;
                    }
                    // An effect never interrupts a started sound. For example, with slot 3
                    // playing, id 9 on slot 5 returns here, while a non-effect id on slot 4
                    // releases slot 3 and plays.
                    if (isSfx) {
                        return;
                    }
                    SoundPlayer.releasePlayer();
                }
                // Reached also when the previous player has stopped by itself, so only the
                // bookkeeping is reset.
                currentSoundId = -1;
            }
            // Sounds are kept as raw bytes until first played, then replaced by their player
            if (SoundPlayer.sounds[slot] instanceof byte[]) {
                new StringBuffer().append("loadSound(#").append(slot).append(")").toString();
                SoundPlayer.sounds[slot] = SoundPlayer.createPlayer((byte[])SoundPlayer.sounds[slot]);
                // Creation failed, so the slot now holds null and the call plays nothing.
                if (SoundPlayer.sounds[slot] == null) {
                    return;
                }
            }
            currentPlayer = player = (Player)SoundPlayer.sounds[slot];
            int loopCount = 1;
            // A loop count of -1 repeats the sound without end. This applies to id 0 and to the id
            // in MainCanvas.levelSoundId.
            if (soundId == MainCanvas.levelSoundId || soundId == 0) {
                loopCount = -1;
            }
            new StringBuffer().append("handleLoop() : ").append(loopCount).toString();
            player.setLoopCount(loopCount);
            // If the start fails, startPlayer has already closed the player. The slot is then
            // emptied so the closed player is never reused.
            if (SoundPlayer.startPlayer(currentPlayer)) {
                currentSoundId = slot;
                return;
            }
            ((Player)SoundPlayer.sounds[slot]).removePlayerListener(listener);
            SoundPlayer.sounds[slot] = null;
            currentSoundId = -1;
            currentPlayer = null;
            return;
        }
        catch (Exception exception) {
            new StringBuffer().append("playSndEXC!!!: ").append(exception.toString()).toString();
            return;
        }
    }

    /**
     * Adds the listener, prefetches and starts the player. If any step throws, it removes the
     * listener, closes the player and returns false.
     */
    private static boolean startPlayer(Player player) {
        if (player != null) {
            try {
                player.addPlayerListener(listener);
                new StringBuffer().append("STATE: ").append(player.getState()).toString();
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
    private static final Player createPlayer(byte[] data) {
        Player player = null;
        // Leaves out the trailing type byte; for example, 101 bytes of data give 100 audio bytes,
        // with data[100] as the mimeTypes index.
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);
        try {
            // Any failure, including a type byte outside 0 to 8, gives null. If no player was
            // created yet, close throws and the inner catch still sets null.
            player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeTypes[data[data.length - 1]]).toString());
            player.realize();
            player.addPlayerListener(listener);
        }
        catch (Exception exception) {
            new StringBuffer().append("realize EXC: ").append(exception.toString()).toString();
            try {
                player.close();
                player = null;
            }
            catch (Exception exception0) {
                player = null;
            }
        }
        finally {
            try {
                // Runs whether or not creation succeeded.
                stream.close();
            }
            catch (IOException iOException) {}
        }
        return player;
    }

    /**
     * Reads a short record count, then for each record a type byte, its payload, a short id count,
     * that many id bytes and a trailing short that is read and dropped. An unknown type stops
     * loading and leaves the later slots null.
     */
    public static final void loadSounds(DataInputStream dataInputStream) {
        try {
            Object sound = null;
            short count = dataInputStream.readShort();
            new StringBuffer().append("- reading ").append(count).append(" sounds -").toString();
            SoundPlayer.sounds = new Object[count];
            int index = 0;
            while (index < count) {
                try {
                    int idCount;
                    byte recordType = dataInputStream.readByte();
                    switch (recordType) {
                        case 4: {
                            short length = dataInputStream.readShort();
                            // The stored length leaves out the type byte, so length 200 reads 201
                            // bytes, the last being the mimeTypes index.
                            byte[] data = new byte[length + 1];
                            dataInputStream.readFully(data);
                            sound = data;
                            break;
                        }
                        case 5: {
                            short[] params = new short[3];
                            params[0] = dataInputStream.readByte();
                            params[1] = dataInputStream.readShort();
                            params[2] = dataInputStream.readByte();
                            // Holds a byte, a short and a byte, each widened to short.
                            sound = params;
                            break;
                        }
                        default:
                            return;
                    }
                    idCount = dataInputStream.readShort();
                    SoundPlayer.sounds[index] = sound;
                    while (idCount > 0) {
                        byte soundId = dataInputStream.readByte();
                        new StringBuffer().append("Sound ID:").append(soundId).append(" maps to sound #").append(index).toString();
                        // An id outside 0 to 16 throws here, and the catch below skips the rest of
                        // that record's ids.
                        SoundPlayer.soundIndex[soundId] = index;
                        --idCount;
                    }
                    dataInputStream.readShort();
                }
                catch (Exception exception) {
                }
                ++index;
            }
        }
        catch (IOException iOException) {
            // The original IOException leaves unwrapped, though this method declares no checked
            // exception.
            throw SoundPlayer.<RuntimeException>rethrowUnchecked(iOException);
        }
    }

    /**
     * Called by the media system for player events such as end of media; it records nothing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        new StringBuffer().append("-- PLUPD: ").append(event).append(" at ").append(System.currentTimeMillis()).toString();
    }

    // Lets a checked exception escape a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        byte[] soundParams = new byte[]{33, 66, 100};
    }
}
