import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: each kind of level plays from where the player reaches it, to its end. */
public class LevelKindsTest {

	/** The MIDlet at a menu that takes '#' codes (started on the first call; a level left in play is ended). */
	static void menu() throws Exception {
		if (Emulator.canvas == null) {
			Emulator.start();
			Emulator.waitForForm(7);
			Emulator.press(20);
			Emulator.waitForForm(10);
			Emulator.press(22);
			Emulator.waitForForm(4);
		}
		if (Emulator.canvas.state == 5) {
			Emulator.code("51*");
		}
		for (int i = 0; i < 200 && Emulator.canvas.state != 3; i++) {
			Thread.sleep(50);
		}
		PlayLevelTest.waitForMenu();
	}

	static int[] records() throws Exception {
		return (int[]) ProgressRulesTest.get("records");
	}

	@Test
	public void aCutSceneThatEndsTheStoryGoesStraightToTheResult() throws Exception {
		menu();
		// level 21: phase 0 with next action -1 finishes the level as it loads
		Emulator.code("210");
		MenuScreen result = Emulator.waitForForm(68);
		assertEquals(0, GameWorld.gameMode);
		assertEquals(22, MainCanvas2.level2);
		assertEquals(6, result.leftItem.padding);
	}

	@Test
	public void aDescendingLevelIsFallenThroughToTheExitRow() throws Exception {
		menu();
		Emulator.code("060");
		PlayLevelTest.waitForPlay(6);
		assertEquals(3, GameWorld.gameMode);
		// down falls twice as fast; the coins on the way down are taken
		Emulator.canvas.keyPressed(6);
		for (int i = 0; i < 600 && Emulator.canvas.state == 5; i++) {
			Thread.sleep(50);
		}
		Emulator.canvas.keyReleased(6);
		Emulator.waitForForm(68);
		assertTrue(GameWorld.coins > 0);
		// scored by coins (budget -1), with its time
		assertTrue(records()[6] > 0);
		assertEquals(-1, ((int[]) ProgressRulesTest.get("bestTimes"))[6]);
	}

	@Test
	public void aBonusLevelFromTheBonusListTakesItsFirstItemAndLeavesBackToTheList() throws Exception {
		menu();
		// #21* unlocks the first bonus level; main menu item 200 opens the list (form 75), 161 starts level 26
		Emulator.code("21*");
		Emulator.waitForForm(4);
		Emulator.press(6);
		Emulator.press(20);
		Emulator.waitForForm(75);
		Emulator.press(20);
		PlayLevelTest.waitForPlay(26);
		assertEquals(8, GameWorld.gameMode);
		Emulator.canvas.keyPressed(5);
		for (int i = 0; i < 100 && GameWorld.timeStep == 0; i++) {
			Thread.sleep(50);
		}
		Emulator.canvas.keyReleased(5);
		assertEquals(1, GameWorld.coins);
		assertTrue(GameWorld.timeStep > 0);
		// #51* leaves it: back to the bonus list, the next bonus level unlocked and chosen
		Emulator.code("51*");
		MenuScreen list = Emulator.waitForForm(75);
		assertEquals(2, list.items.size());
		assertEquals(162, list.selectedItem.padding);
	}

	@Test
	public void everyBossFightLoadsWithItsHealthBarRunsAndEndsAtTheArenaExit() throws Exception {
		// level: phase, boss type, health bar max (type 91 has none: -1, with 999 health)
		int[][] bosses = {{3, 2, 92, 3}, {8, 5, 91, -1}, {11, 6, 94, 3}, {12, 7, 90, 3}, {13, 5, 95, 3}};
		for (int[] boss : bosses) {
			menu();
			Emulator.code((boss[0] < 10 ? "0" : "") + boss[0] + "0");
			PlayLevelTest.waitForPlay(boss[0]);
			assertEquals(boss[1], GameWorld.gameMode);
			assertEquals((byte) boss[2], PlayLevelTest.world("bossType"));
			assertEquals(boss[3], PlayLevelTest.world("bossMaxHealth"));
			assertEquals(boss[3] < 0 ? 999 : boss[3], PlayLevelTest.world("bossHealth"));
			// #21* leaves the boss one hit; with collisions off (#44*) the player walks past it to the exit
			Emulator.code("21*");
			assertEquals(1, PlayLevelTest.world("bossHealth"));
			Emulator.code("44*");
			Emulator.canvas.keyPressed(5);
			for (int i = 0; i < 300 && Emulator.canvas.state == 5; i++) {
				Thread.sleep(50);
			}
			Emulator.canvas.keyReleased(5);
			Emulator.code("44*");
			Emulator.waitForForm(68);
			// a timed level: its time budget is stored with the time
			assertTrue(((int[]) ProgressRulesTest.get("bestTimes"))[boss[0]] > 0);
		}
	}
}
