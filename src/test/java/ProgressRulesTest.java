import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules MainCanvas2 keeps results and progress by: recordTime, countCompleted, levelToPage, tryAdvance. */
public class ProgressRulesTest {

	static int[] bestTimes = new int[32];
	static int[] targetTimes = new int[32];
	static byte[] stats = new byte[128];
	static byte[] levelFlags = new byte[32];

	static void set(String name, Object value) throws Exception {
		Field field = MainCanvas2.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object get(String name) throws Exception {
		Field field = MainCanvas2.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static int call(String name, Object... args) throws Exception {
		Method method = MainCanvas2.class.getDeclaredMethod(name, args.length == 0 ? new Class[0] : new Class[] {int.class});
		method.setAccessible(true);
		return ((Number) method.invoke(null, args)).intValue();
	}

	static void finish(int level, int mode, int time, int budget, int deaths, int coins, int keys) {
		MainCanvas2.currentIndex = level;
		GameWorld.gameMode = (byte) mode;
		GameWorld.time = time;
		GameWorld.timeBudget = budget;
		GameWorld.deaths = deaths;
		GameWorld.coins = coins;
		GameWorld.totalCoins = 5;
		GameWorld.keys = keys;
		GameWorld.totalKeys = 2;
		GameWorld.displayedScore = 10;
		MainCanvas2.recordTime();
	}

	@Before
	public void clear() throws Exception {
		java.util.Arrays.fill(bestTimes, 0);
		java.util.Arrays.fill(targetTimes, 0);
		java.util.Arrays.fill(stats, (byte) 0);
		java.util.Arrays.fill(levelFlags, (byte) 0);
		set("bestTimes", bestTimes);
		set("targetTimes", targetTimes);
		set("stats", stats);
		set("levelFlags", levelFlags);
		set("maxLevelReached", 0);
		MainCanvas2.level2 = 1;
		MainCanvas.demoMode = false;
	}

	@Test
	public void recordTimeKeepsTheBestTimeBudgetAndStats() throws Exception {
		// timed (boss) level: first finish stores time, budget and 3 - deaths
		finish(3, 2, 500, 400, 1, 0, 0);
		assertEquals(500, bestTimes[3]);
		assertEquals(400, targetTimes[3]);
		assertEquals(2, stats[12]);
		// later: the budget shrinks to the least of budget, best and record; record and stat keep their least
		finish(3, 2, 300, 450, 3, 0, 0);
		assertEquals(300, bestTimes[3]);
		assertEquals(400, targetTimes[3]);
		assertEquals(400, GameWorld.timeBudget);
		assertEquals(0, stats[12]);
		finish(3, 2, 350, 900, 0, 0, 0);
		assertEquals(300, bestTimes[3]);
		assertEquals(300, targetTimes[3]);
		assertEquals(0, stats[12]);

		// level scored by coins and keys: budget -1, coins/total/keys/total, the most coins and keys kept
		int score = MainCanvas.totalScore;
		finish(1, 1, 90, 0, 3, 4, 1);
		assertEquals(-1, targetTimes[1]);
		assertEquals("4 5 1 2", stats[4] + " " + stats[5] + " " + stats[6] + " " + stats[7]);
		finish(1, 8, 80, 0, 3, 2, 2);
		assertEquals(80, bestTimes[1]);
		assertEquals("4 5 2 2", stats[4] + " " + stats[5] + " " + stats[6] + " " + stats[7]);
		assertEquals(score + 20, MainCanvas.totalScore);
	}

	@Test
	public void completionPointsAndTheirPage() throws Exception {
		assertEquals(0, call("countCompleted"));
		// coins level: all coins (5/5) counts, 1 of 2 keys does not; then all keys counts too
		finish(1, 1, 90, 0, 3, 5, 1);
		assertEquals(1, call("countCompleted"));
		finish(1, 1, 90, 0, 3, 5, 2);
		assertEquals(2, call("countCompleted"));
		// a pair with a total of 0 adds nothing
		bestTimes[2] = 1;
		targetTimes[2] = -1;
		stats[8] = 5;
		stats[9] = 5;
		assertEquals(3, call("countCompleted"));
		// timed level: within the budget and no life lost (stat 3 - deaths = 0) gives two
		finish(3, 5, 100, 200, 3, 0, 0);
		assertEquals(5, call("countCompleted"));
		// capped at 26
		for (int i = 4; i < 20; i++) {
			bestTimes[i] = 1;
			targetTimes[i] = 5;
		}
		assertEquals(26, call("countCompleted"));

		assertEquals(0, call("levelToPage", 0));
		assertEquals(0, call("levelToPage", 1));
		assertEquals(2, call("levelToPage", 13));
		assertEquals(4, call("levelToPage", 26));
	}

	@Test
	public void tryAdvanceUnlocksTheNextPlayableLevel() throws Exception {
		MainCanvas2.level2 = 3;
		// a replay of an earlier level moves nothing
		assertFalse(MainCanvas2.tryAdvance(1));
		assertFalse((Boolean) get("flag"));
		assertEquals(3, MainCanvas2.level2);
		assertTrue(MainCanvas2.tryAdvance(3));
		assertEquals(4, MainCanvas2.level2);
		assertTrue((Boolean) get("flag"));
		// levels with a negative flag are stepped over
		levelFlags[4] = -1;
		levelFlags[5] = -1;
		assertTrue(MainCanvas2.tryAdvance(4));
		assertEquals(7, MainCanvas2.level2);
		assertTrue((Boolean) get("flag"));
		// capped at 22 (the flag is then cleared)
		assertTrue(MainCanvas2.tryAdvance(22));
		assertEquals(22, MainCanvas2.level2);
		assertFalse((Boolean) get("flag"));
		// bonus ids 27..30 raise maxLevelReached, never level2; 26 is a campaign id
		assertFalse(MainCanvas2.tryAdvance(28));
		assertEquals(28, get("maxLevelReached"));
		assertFalse(MainCanvas2.tryAdvance(27));
		assertFalse(MainCanvas2.tryAdvance(31));
		assertEquals(28, get("maxLevelReached"));
		assertEquals(22, MainCanvas2.level2);
		// the demo stops at level 5
		MainCanvas2.level2 = 4;
		MainCanvas.demoMode = true;
		assertTrue(MainCanvas2.tryAdvance(6));
		assertEquals(5, MainCanvas2.level2);
		assertTrue(MainCanvas.ready);
	}
}
