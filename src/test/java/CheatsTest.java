import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The '#' codes: in play (GameWorld.applyCheat) and in the menus (MainCanvas2.onText). */
public class CheatsTest {

	static Object world(String name) throws Exception {
		return PlayLevelTest.world(name);
	}

	@Test
	public void codesInPlayAndInTheMenus() throws Exception {
		Emulator.toMainMenu();
		// menus: 12* unlocks level level2 + 1 (tryAdvance), 11* all named ones (the hidden 14..21 stepped back over)
		Emulator.code("12*");
		assertEquals(3, MainCanvas2.level2);
		Emulator.code("11*");
		assertEquals(14, MainCanvas2.level2);
		// 21* / 23* unlock the first / all bonus levels and rebuild the main menu
		Emulator.code("21*");
		assertEquals(26, ProgressRulesTest.get("maxLevelReached"));
		Emulator.code("23*");
		assertEquals(30, ProgressRulesTest.get("maxLevelReached"));

		Emulator.code("020");
		PlayLevelTest.waitForPlay(2);
		// 66*: the next weapon; 44*: collisions off; 52*: every coin and key, time 1, three lives; 21*: boss health 1
		int weapon = (Integer) world("attackIndex");
		Emulator.code("66*");
		assertEquals(weapon + 1, world("attackIndex"));
		Emulator.code("44*");
		assertEquals(true, world("collisionOff"));
		Emulator.code("44*");
		assertEquals(false, world("collisionOff"));
		Emulator.code("52*");
		assertEquals(GameWorld.totalCoins, GameWorld.coins);
		assertEquals(GameWorld.totalKeys, GameWorld.keys);
		assertEquals(3, GameWorld.deaths);
		Emulator.code("21*");
		assertEquals(1, world("bossHealth"));
		// 53*: skip to the next level of the table (2 -> 3)
		Emulator.code("53*");
		PlayLevelTest.waitForPlay(3);
		// 51*: the level is done
		Emulator.code("51*");
		Emulator.waitForForm(68);
		assertTrue(MainCanvas2.level2 >= 14);
		// a replay (level2 is past it): the left key goes to the level hub, where "#93*", the back key, returns
		PlayLevelTest.waitForMenu();
		Emulator.press(21);
		Emulator.waitForForm(67);
		Emulator.code("93*");
		Emulator.waitForForm(4);
	}
}
