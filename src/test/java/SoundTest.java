import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Needs an audio output; the build points ALSA at a null device (src/test/resources/asound.conf). */
public class SoundTest {

	private static Object soundPlayer(String name) throws Exception {
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** SoundPlayer keeps a player as the current one only when its start succeeded. */
	private static void assertStarted(int id) throws Exception {
		int index = ((int[]) soundPlayer("soundIndex"))[id];
		assertEquals(index, soundPlayer("currentSoundId"));
		assertSame(((Object[]) soundPlayer("sounds"))[index], soundPlayer("currentPlayer"));
		assertTrue(soundPlayer("currentPlayer") instanceof Player);
	}

	@Test
	public void theSoundOptionSwitchesMenuAndLevelMusic() throws Exception {
		// no sound asked for at the start: nothing plays in the menus
		Emulator.toMainMenu();
		assertNull(soundPlayer("currentPlayer"));

		// Options, then the sound row switched on: the menu music starts at once, looped
		for (int i = 0; i < 4; i++) {
			Emulator.press(6);
		}
		Emulator.press(20);
		Emulator.waitForForm(3);
		Emulator.press(5);
		assertStarted(0);

		// a level plays its own music instead
		Emulator.press(22);
		Emulator.waitForForm(4);
		Emulator.code("010");
		for (int i = 0; i < 100 && Emulator.canvas.state != 5; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		assertStarted(MainCanvas.levelSoundId);
	}
}
