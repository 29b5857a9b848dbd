import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** From the main menu through a level to its result, the saved record and the next level. */
public class PlayLevelTest {

	static Object world(String name) throws Exception {
		Field field = GameWorld.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Waits until level n is in play. */
	static void waitForPlay(int n) throws Exception {
		for (int i = 0; i < 200 && !(Emulator.canvas.state == 5 && Emulator.canvas.mode == 1 && MainCanvas.level == n); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, Emulator.canvas.mode);
		assertEquals(n, MainCanvas.level);
	}

	/** Holds right and jumps over the walker and the step of a platform level until the level ends. */
	static void runRight() throws Exception {
		MainCanvas canvas = Emulator.canvas;
		canvas.keyPressed(5);
		for (int i = 0; i < 600 && canvas.state == 5; i++) {
			int x = ((AnimatedSprite) world("player")).x;
			if (x > 180 && x < 240 || x > 330 && x < 370) {
				canvas.keyPressed(1);
				Thread.sleep(100);
				canvas.keyReleased(1);
			}
			Thread.sleep(100);
		}
		canvas.keyReleased(5);
	}

	/** Waits until the menu images are back (onExit), after which the menu takes keys again. */
	static void waitForMenu() throws InterruptedException {
		for (int i = 0; i < 100 && GMIDlet.images[34] == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	@Test
	public void playTheFirstLevelToItsResultThenGoOnToTheNext() throws Exception {
		Emulator.toMainMenu();
		Emulator.press(20);
		// first start: the level-type intro, whose left key (151) starts level 0, a cut-scene that starts level 1
		Emulator.waitForForm(74);
		Emulator.press(21);
		waitForPlay(1);
		runRight();

		MenuScreen result = Emulator.waitForForm(68);
		assertTrue(GameWorld.coins > 0);
		assertTrue(GameWorld.displayedScore > 0);
		assertEquals(3, MainCanvas2.level2);
		assertEquals(151, result.leftItem.id);
		assertEquals(150, result.rightItem.id);
		// the record "op": sound bytes, language, level2, entry count, score, then time and budget per level
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.skipBytes(4);
		assertEquals(3, in.readByte());
		in.readByte();
		assertEquals(GameWorld.displayedScore, in.readInt());
		assertEquals(0, in.readInt());
		in.readInt();
		// level 1's time (counted up to the frame that ended it) and -1: scored by coins and keys
		int time = in.readInt();
		assertTrue(time > 0 && time <= GameWorld.time);
		assertEquals(-1, in.readInt());

		waitForMenu();
		Emulator.press(21);
		waitForPlay(2);

		// the result's right key (150) opens the level hub; its record entry (152) lists the levels of
		// type 0 reached (ids 100 + level), and choosing one replays it
		Emulator.code("51*");
		Emulator.waitForForm(68);
		waitForMenu();
		Emulator.press(22);
		MenuScreen hub = Emulator.waitForForm(67);
		assertEquals(151, ((UiElement) hub.items.elementAt(0)).id);
		Emulator.press(6);
		Emulator.press(20);
		MenuScreen records = Emulator.waitForForm(69);
		// the opening cut-scene (level 0, flag -1) is left out of the list
		assertEquals(101, ((UiElement) records.items.elementAt(0)).id);
		Emulator.press(20);
		waitForPlay(1);
	}
}
