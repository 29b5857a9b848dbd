import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: key 21, "#71*" or hiding the canvas open it; continue, restart and quit. */
public class PauseTest {

	@Test
	public void pauseThenContinueOrQuitToTheMainMenu() throws Exception {
		Emulator.toMainMenu();
		MainCanvas canvas = Emulator.canvas;
		Emulator.code("010");
		PlayLevelTest.waitForPlay(1);

		Emulator.press(21);
		MenuScreen pause = Emulator.waitForForm(6);
		assertEquals(16, pause.selectedItem.id);
		int time = GameWorld.time;
		Thread.sleep(300);
		assertEquals(time, GameWorld.time);
		// continue (16): play goes on
		Emulator.press(20);
		PlayLevelTest.waitForPlay(1);
		Thread.sleep(300);
		assertTrue(GameWorld.time > time);

		// hidden and shown again: the pause menu; restart (17) plays the level again from its start
		canvas.keyPressed(5);
		Thread.sleep(500);
		canvas.keyReleased(5);
		assertTrue(((AnimatedSprite) PlayLevelTest.world("player")).x > 55);
		int played = GameWorld.time;
		canvas.hideNotify();
		canvas.showNotify();
		Emulator.waitForForm(6);
		Emulator.press(6);
		Emulator.press(20);
		PlayLevelTest.waitForPlay(1);
		assertEquals(55, ((AnimatedSprite) PlayLevelTest.world("player")).x);
		assertTrue(GameWorld.time < played);

		// "#71*", then quit (5) -> form 2 -> its left key (6) -> the main menu, the level dropped
		Emulator.code("71*");
		Emulator.waitForForm(6);
		for (int i = 0; i < 4; i++) {
			Emulator.press(6);
		}
		Emulator.press(20);
		Emulator.waitForForm(2);
		Emulator.press(21);
		Emulator.waitForForm(4);
		assertNull(MainCanvas.game);
	}
}
