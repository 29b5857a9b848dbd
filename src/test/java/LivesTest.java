import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: walking takes coins; touching the walker costs a life; losing every life starts the level over. */
public class LivesTest {

	static AnimatedSprite player() throws Exception {
		return (AnimatedSprite) PlayLevelTest.world("player");
	}

	/** Holds right until deaths reaches n and the player stands again. */
	static void walkUntilDeaths(int n) throws Exception {
		Emulator.canvas.keyPressed(5);
		for (int i = 0; i < 300 && !(GameWorld.deaths == n && (Integer) PlayLevelTest.world("playerState") == 0); i++) {
			Thread.sleep(50);
		}
		Emulator.canvas.keyReleased(5);
		assertEquals(n, GameWorld.deaths);
	}

	@Test
	public void touchingTheWalkerCostsALifeAndLosingEveryLifeStartsOver() throws Exception {
		Emulator.toMainMenu();
		// "#010" starts level 1 from a menu
		Emulator.code("010");
		PlayLevelTest.waitForPlay(1);
		assertEquals(3, GameWorld.deaths);
		assertEquals(55, player().x);

		// the coins before the walker are taken, then the walker is touched: back to the start, one life less
		walkUntilDeaths(2);
		assertEquals(3, GameWorld.coins);
		assertTrue(GameWorld.displayedScore > 0);
		assertEquals(55, player().x);
		walkUntilDeaths(1);
		walkUntilDeaths(0);
		// the last life lost: the level starts over with three lives
		walkUntilDeaths(3);
		assertEquals(55, player().x);
		assertEquals(1, MainCanvas.level);
	}
}
