import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The demo cap on progress, then resetting a finished campaign from the level hub. */
public class ProgressResetTest {

	@Test
	public void demoStopsAtLevelFiveThenResetClearsAFinishedCampaign() throws Exception {
		MenuJobsTest.mainMenu();
		MainCanvas.demoMode = true;
		GMIDlet.images[4] = GMIDlet.images[35]; // a demo build keeps its badge
		Emulator.code("12*");
		Emulator.code("12*");
		Emulator.code("12*");
		assertEquals(5, MainCanvas2.level2);
		assertTrue(MainCanvas.ready);
		MenuJobsTest.choose(12);
		Emulator.waitForForm(67);
		Emulator.press(20);
		Emulator.waitForForm(-1); // form 20, the demo message
		Emulator.press(22);

		MainCanvas.demoMode = false;
		MenuJobsTest.mainMenu();
		// every story level unlocked, then the hidden ones after them: the campaign is done
		Emulator.code("11*");
		Emulator.code("12*");
		assertEquals(22, MainCanvas2.level2);
		MainCanvas.totalScore = 500;
		MenuJobsTest.choose(12);
		MenuScreen hub = Emulator.waitForForm(67);
		assertEquals(501, hub.selectedItem.id);
		Emulator.press(20);
		Emulator.waitForForm(78);
		Emulator.press(20);
		Emulator.waitForForm(74);
		assertEquals(1, MainCanvas2.level2);
		byte[] saved = MenuJobsTest.record();
		assertEquals(1, saved[4]);
		assertEquals(0, ByteBuffer.wrap(saved, 6, 4).getInt());
	}
}
