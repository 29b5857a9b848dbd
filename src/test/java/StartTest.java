/*
 * Runs a first start in the emulator through the language choice and the next screen to the main
 * menu, then checks the menu's first two item ids, a loaded text and state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartGoesThroughLanguageAndTitleToTheMainMenu() throws Exception {
		Emulator.start();
		// no record yet and two languages: the language choice comes first
		Emulator.waitForForm(7);
		Emulator.press(20);
		// The language confirmed on form 7 must be English.
		assertEquals("en", MainCanvas.langs[MainCanvas.langIndex]);
		Emulator.waitForForm(10);
		Emulator.press(22);
		MenuScreen menu = Emulator.waitForForm(4);
		assertEquals(12, ((UiElement) menu.items.elementAt(0)).id);
		assertEquals(200, ((UiElement) menu.items.elementAt(1)).id);
		assertTrue(MainCanvas.texts[4].length() > 0);
		assertEquals(0, MainCanvas.getState(2));
	}
}
