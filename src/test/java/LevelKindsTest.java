import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Each kind of level plays from where the player reaches it, to its end. */
public class LevelKindsTest {

	/** The MIDlet at a menu that takes '#' codes (started on the first call; a level left in play is ended). */
	static void menu() throws Exception {
		if (Emulator.canvas == null) {
			Emulator.toMainMenu();
		}
		if (Emulator.canvas.state == 5) {
			Emulator.code("51*");
		}
		for (int i = 0; i < 200 && Emulator.canvas.state != 3; i++) {
			Thread.sleep(50);
		}
		PlayLevelTest.waitForMenu();
	}

	static int[] bestTimes() throws Exception {
		return (int[]) ProgressRulesTest.get("bestTimes");
	}

	/** Holds a key for a couple of frames. */
	static void tap(int key) throws InterruptedException {
		Emulator.canvas.keyPressed(key);
		Thread.sleep(200);
		Emulator.canvas.keyReleased(key);
		Thread.sleep(200);
	}

	@Test
	public void theClosingSceneShowsItsTextBetweenTheBarsPagedWithTheKeysThenEndsTheStory() throws Exception {
		menu();
		// level 21: its start-up script closes the bars, opens a text box and, once it is paged
		// through, opens the bars and finishes the level
		Emulator.code("210");
		PlayLevelTest.waitForPlay(21);
		for (int i = 0; i < 100 && PlayLevelTest.world("messageLines") == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(700);
		assertEquals(55, PlayLevelTest.world("barHeight"));
		assertTrue(((String[]) PlayLevelTest.world("messageLines")).length > 4);
		// fire shows the next page of 4 lines, then closes the box on the last one
		tap(20);
		assertEquals(4, PlayLevelTest.world("messageFirstLine"));
		tap(20);
		assertEquals(null, PlayLevelTest.world("messageLines"));
		assertEquals(Boolean.FALSE, field("cinematic"));
		MenuScreen result = Emulator.waitForForm(68);
		assertEquals(22, MainCanvas2.level2);
		assertEquals(6, result.leftItem.id);
	}

	@Test
	public void bossSequencesEndWhereTheBossLogicWaitsForThem() throws Exception {
		menu();
		// type 92 firing (13) and hit (9) go back to the base (restartSequence); the base loops
		assertEquals(5, animate(9, 13, 12).sequenceId);
		assertEquals(5, animate(9, 9, 12).sequenceId);
		assertEquals(5, animate(9, 5, 100).sequenceId);
		// type 90's turn (11) turns round into 12, which goes back to the base
		AnimatedSprite charger = animate(11, 11, 4);
		assertEquals(12, charger.sequenceId);
		assertEquals(1, charger.directionOverride);
		assertEquals(5, animate(11, 12, 4).sequenceId);
		// types 91/95 leave setupBoss's sequence 16 for jumpSequence; a hit bomb hides and frees its slot
		assertEquals(1, animate(12, 16, 8).sequenceId);
		AnimatedSprite bomb = animate(14, 3, 8);
		assertEquals(false, bomb.visible);
		assertEquals(false, bomb.pendingRestart);
	}

	/** A copy of /spr sprite id (restartSequence 5, jumpSequence 1, facing left) run for n frames from seq. */
	static AnimatedSprite animate(int id, int seq, int n) {
		AnimatedSprite sprite = new AnimatedSprite(AnimatedSprite.sprites[id]);
		sprite.activate();
		sprite.restartSequence = 5;
		sprite.jumpSequence = 1;
		sprite.directionOverride = 3;
		sprite.pendingRestart = true;
		sprite.setSequence(seq);
		for (int i = 0; i < n; i++) {
			sprite.updateAnimation();
		}
		return sprite;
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
		assertTrue(bestTimes()[6] > 0);
		assertEquals(-1, ((int[]) ProgressRulesTest.get("targetTimes"))[6]);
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
		for (int i = 0; i < 100 && GameWorld.displayedScore == 0; i++) {
			Thread.sleep(50);
		}
		Emulator.canvas.keyReleased(5);
		assertEquals(1, GameWorld.coins);
		assertTrue(GameWorld.displayedScore > 0);
		// #51* leaves it: back to the bonus list, the next bonus level unlocked and chosen
		Emulator.code("51*");
		MenuScreen list = Emulator.waitForForm(75);
		assertEquals(2, list.items.size());
		assertEquals(162, list.selectedItem.id);
	}

	static AnimatedSprite[] sprites(String name) throws Exception {
		return (AnimatedSprite[]) field(name);
	}

	static Object field(String name) throws Exception {
		Field field = GameWorld.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(MainCanvas.game);
	}

	static int bossHealth() throws Exception {
		return ((Integer) PlayLevelTest.world("bossHealth")).intValue();
	}

	/** Holds exactly the keys given (2 left, 5 right, 1 jump, 20 fire), releasing the others. */
	static void hold(int... keys) {
		int[] all = {2, 5, 1, 20};
		for (int k : all) {
			boolean down = false;
			for (int h : keys) {
				down |= h == k;
			}
			if (down) {
				Emulator.canvas.keyPressed(k);
			} else {
				Emulator.canvas.keyReleased(k);
			}
		}
	}

	static int[] toward(int from, int to) {
		return from < to - 3 ? new int[] {5} : from > to + 3 ? new int[] {2} : new int[0];
	}

	interface Play {
		int[] keys(AnimatedSprite player) throws Exception;
	}

	/** Starts the boss level from the menu as '#NN0' and plays it with the given keys until it ends. */
	static void fight(int level, int phase, int type, int maxHealth, Play play) throws Exception {
		menu();
		Emulator.code((level < 10 ? "0" : "") + level + "0");
		PlayLevelTest.waitForPlay(level);
		assertEquals(phase, GameWorld.gameMode);
		assertEquals((byte) type, PlayLevelTest.world("bossType"));
		assertEquals(maxHealth, PlayLevelTest.world("bossMaxHealth"));
		int health = bossHealth();
		for (int i = 0; i < 2000 && Emulator.canvas.state == 5; i++) {
			AnimatedSprite player = (AnimatedSprite) PlayLevelTest.world("player");
			hold(play.keys(player));
			health = bossHealth();
			Thread.sleep(40);
		}
		hold();
		Emulator.waitForForm(68);
		assertTrue(health <= 0);
		// a timed level: its time budget is stored with the time
		assertTrue(((int[]) ProgressRulesTest.get("targetTimes"))[level] > 0);
	}

	@Test
	public void theBomberIsBeatenByHeadingItsBombsBackUp() throws Exception {
		// type 92 drops bombs ahead of it; a bomb that falls on the player's head flies back up and
		// hits the boss on its way
		fight(3, 2, 92, 3, new Play() {
			public int[] keys(AnimatedSprite player) throws Exception {
				return underAFallingBomb(player);
			}
		});
	}

	/** The keys that take the player to where the lowest falling bomb will meet its head. */
	static int[] underAFallingBomb(AnimatedSprite player) throws Exception {
		AnimatedSprite bomb = null;
		for (AnimatedSprite e : sprites("effectSprites")) {
			if (e.visible && e.sequenceId == 2 && e.fixedVelY > 0 && (bomb == null || e.y > bomb.y)) {
				bomb = e;
			}
		}
		int head = player.y - player.boxHeight;
		return bomb == null ? new int[0] : toward(player.x, bomb.x + (head - bomb.y) * bomb.fixedVelX / bomb.fixedVelY);
	}

	/** Walks into landed bombs (they roll, stop and explode on the player) until the lives left are down to lives. */
	static void hitByALandedBomb(int lives) throws Exception {
		for (int i = 0; i < 1500 && GameWorld.deaths > lives; i++) {
			int x = ((AnimatedSprite) PlayLevelTest.world("player")).x;
			int to = x;
			for (AnimatedSprite e : sprites("effectSprites")) {
				if (e.visible && (e.sequenceId == 4 || e.sequenceId == 3)) {
					to = e.x;
				}
			}
			hold(toward(x, to));
			Thread.sleep(40);
		}
		assertEquals(lives, GameWorld.deaths);
	}

	@Test
	public void aHitInTheBomberFightShieldsThePlayerForAWhileThenTheBombsHurtAgain() throws Exception {
		menu();
		Emulator.code("030");
		PlayLevelTest.waitForPlay(3);
		AnimatedSprite shield = sprites("playerEffects")[1];
		for (int lives = 2; lives >= 1; lives--) {
			hitByALandedBomb(lives);
			assertTrue(shield.visible);
			// the level goes on, and the shield hides once its 22 frames have passed
			for (int i = 0; i < 100 && shield.visible; i++) {
				Thread.sleep(40);
			}
			assertEquals(false, shield.visible);
		}
		hold();
		assertEquals(5, Emulator.canvas.state);
	}

	@Test
	public void afterAHitInTheBomberFightHeadingABombHoldsThePlayerOnlyForAMoment() throws Exception {
		menu();
		Emulator.code("030");
		PlayLevelTest.waitForPlay(3);
		// after a hit the fight's horizontal mode (playerState 3) runs the player's sequences 23-25
		hitByALandedBomb(2);
		AnimatedSprite player = (AnimatedSprite) PlayLevelTest.world("player");
		for (int i = 0; i < 1500 && player.sequenceId != 25; i++) {
			hold(underAFallingBomb(player));
			Thread.sleep(40);
		}
		hold();
		assertEquals(25, player.sequenceId);
		// sequence 25 holds the player in place, then hands on to 23 and a held key walks again
		int x = player.x;
		hold(x < 264 ? 5 : 2);
		for (int i = 0; i < 50 && player.x == x; i++) {
			Thread.sleep(40);
		}
		hold();
		assertTrue(player.x != x);
	}

	/** type 94: pushed off the central platform's edge, the enemy falls into a tower (doors[0/1]) */
	static final Play PUSH_OFF_THE_PLATFORM = new Play() {
		public int[] keys(AnimatedSprite player) throws Exception {
			AnimatedSprite enemy = sprites("enemies")[0];
			boolean onFloor = player.y > 280;
			if (!onFloor) {
				return player.x > enemy.x ? new int[] {2} : new int[] {5};
			}
			if (player.x > 100 && player.x < 430) {
				return player.x < 264 ? new int[] {2} : new int[] {5};
			}
			return new int[] {1, player.x < 264 ? 5 : 2};
		}
	};

	@Test
	public void theTowersFallWhenTheEnemyIsPushedOffThePlatformIntoThem() throws Exception {
		fight(11, 6, 94, 3, PUSH_OFF_THE_PLATFORM);
	}

	@Test
	public void anEnemyBackOnTheFloorBetweenTheTowersHitsNeitherAndTheFightGoesOn() throws Exception {
		menu();
		Emulator.code("110");
		PlayLevelTest.waitForPlay(11);
		// a first round: the enemy hits a tower, then comes back
		for (int i = 0; i < 2000 && bossHealth() == 3; i++) {
			hold(PUSH_OFF_THE_PLATFORM.keys((AnimatedSprite) PlayLevelTest.world("player")));
			Thread.sleep(40);
		}
		hold();
		AnimatedSprite enemy = sprites("enemies")[0];
		for (int i = 0; i < 400 && !(enemy.visible && enemy.savedDirection > 0); i++) {
			Thread.sleep(50);
		}
		int[] bounds = (int[]) field("bounds");
		enemy.x = (bounds[0] + bounds[2]) / 2;
		enemy.y = bounds[1] + 66;
		enemy.fixedX = enemy.x << 8;
		enemy.fixedY = enemy.y << 8;
		int frames = ((Integer) PlayLevelTest.world("frameCount")).intValue();
		Thread.sleep(2000);
		assertTrue(((Integer) PlayLevelTest.world("frameCount")).intValue() > frames + 25);
		assertEquals(2, bossHealth());
	}

	@Test
	public void theChargerIsShotToAWreckAndItsRiderStompedWhileStunned() throws Exception {
		// type 90: from the ledge the player's shots cost the charger (actors[1]) its hits; then the
		// rider (actors[0]) is stunned by a shot and stomped
		fight(12, 7, 90, 3, new Play() {
			public int[] keys(AnimatedSprite player) throws Exception {
				AnimatedSprite[] actors = sprites("actors");
				AnimatedSprite target = actors[1].visible ? actors[1] : actors[0];
				if (!actors[1].visible && target.sequenceId == target.restartSequence + 2) {
					return toward(player.x, target.x);
				}
				if (player.x < 96) {
					return new int[] {5};
				}
				return target.x > 120 && target.x < 175 ? new int[] {20} : new int[0];
			}
		});
	}

	@Test
	public void theBeamBossIsBeatenByShootingItsShotsBackAtIt() throws Exception {
		// type 95: the player's shot turns a homing shot (actors[1..3], delay 96) back onto the boss
		fight(13, 5, 95, 3, new Play() {
			int steps, start;

			public int[] keys(AnimatedSprite player) throws Exception {
				AnimatedSprite[] actors = sprites("actors");
				// held right, the player stops at the arena's wall and the fight goes on; then back to the start
				if (steps++ == 0) {
					start = player.x;
				}
				if (steps < 100) {
					return new int[] {5};
				}
				if (player.directionOverride != 3 || player.x > start) {
					return new int[] {2};
				}
				for (int i = 1; i < actors.length; i++) {
					if (actors[i].visible && actors[i].sequenceId == 0 && player.x - actors[i].x > 8 && player.x - actors[i].x < 35) {
						return new int[] {20};
					}
				}
				return new int[0];
			}
		});
	}

	@Test
	public void theBeamBossWithoutHealthBarIsOutlastedUntilItsCountdownEnds() throws Exception {
		// type 91: bossHealth (999) counts frames down while the boss attacks; at 0 its attack cycle's
		// end (sequence 13) beats it. #21* leaves one frame of the countdown
		fight(8, 5, 91, -1, new Play() {
			boolean once;

			public int[] keys(AnimatedSprite player) throws Exception {
				if (!once) {
					once = true;
					Emulator.code("21*");
				}
				return new int[0];
			}
		});
	}
}
