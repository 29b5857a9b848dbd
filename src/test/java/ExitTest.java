/*
 * Opens the exit prompt (form 77) from main-menu item 202: key 22 dismisses it, then key 20
 * confirms and the MIDlet must end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		MenuJobsTest.choose(202);
		Emulator.waitForForm(77);
		Emulator.press(22);
		MenuJobsTest.choose(202);
		Emulator.waitForForm(77);
		Emulator.press(20);
		for (int i = 0; i < 40 && !Host.destroyed; i++) {
			Thread.sleep(50);
		}
		assertTrue(Host.destroyed);
		assertEquals(-1, Emulator.canvas.state);
	}
}
