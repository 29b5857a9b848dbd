import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Each main-menu job, reached from the main menu with the keys a player would press. */
public class MenuJobsTest {

	/** Starts the MIDlet once (language English, sound off) and returns to the main menu. */
	static MenuScreen mainMenu() throws Exception {
		boolean first = Emulator.canvas == null;
		MenuScreen menu = Emulator.toMainMenu();
		if (first) {
			Host.watch();
		}
		return menu;
	}

	/** Moves the main-menu selection to the row with this id and selects it. */
	static void choose(int id) throws Exception {
		MenuScreen menu = mainMenu();
		for (int i = 0; i < 10 && menu.selectedItem.id != id; i++) {
			Emulator.press(6);
		}
		assertEquals(id, menu.selectedItem.id);
		Emulator.press(20);
	}

	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("op", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static String text(MenuScreen form, int row) {
		return (String) ((UiElement) form.items.elementAt(row)).value;
	}

	@Test
	public void optionsSwitchSoundAndLanguageAndSaveOnLeaving() throws Exception {
		choose(7);
		Emulator.waitForForm(3);
		Emulator.press(5); // sound: off -> on, at once
		assertEquals(1, MainCanvas.getState(2));
		Emulator.press(6);
		Emulator.press(5); // language: English -> French, at once
		assertEquals("fr", MainCanvas.langs[MainCanvas.langIndex]);
		assertEquals("Jouer", MainCanvas.texts[4]);
		Emulator.press(22); // leaving saves
		mainMenu();
		byte[] saved = record();
		assertEquals(1, saved[2]);
		assertEquals(1, saved[3]);
		choose(7);
		Emulator.waitForForm(3);
		Emulator.press(6);
		Emulator.press(2); // back to English
		Emulator.press(1);
		Emulator.press(2); // sound off
		Emulator.press(22);
		assertEquals("Play", MainCanvas.texts[4]);
		assertEquals(0, record()[2]);
	}

	@Test
	public void helpListOpensItsPages() throws Exception {
		choose(13);
		Emulator.waitForForm(73);
		Emulator.press(6);
		Emulator.press(20);
		MenuScreen page = Emulator.waitForForm(1024); // text forms have type 1024
		assertEquals("Guide your hero to the exit of each", text(page, 0));
		Emulator.press(22);
		Emulator.waitForForm(73);
		Emulator.press(22);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		choose(14);
		MenuScreen about = Emulator.waitForForm(1024);
		assertEquals("A platform adventure for Java ME", text(about, 0));
		assertEquals("Version: 1.0.0", text(about, about.items.size() - 1));
		Emulator.press(22);
	}

	@Test
	public void moreGamesOpensThePortal() throws Exception {
		choose(18);
		Emulator.waitForForm(8);
		Emulator.press(21);
		mainMenu();
		assertEquals("http://localhost/portal/", Host.urls.get(Host.urls.size() - 1));
	}

	@Test
	public void progressLeadsToTheSignedCommunityUrl() throws Exception {
		choose(3);
		MenuScreen progress = Emulator.waitForForm(9);
		assertEquals("0", text(progress, 1));
		assertEquals("Novice", text(progress, 4));
		Emulator.press(21);
		Emulator.waitForForm(-1); // form 21 has type -1
		Emulator.press(20);
		mainMenu();
		String url = Host.urls.get(Host.urls.size() - 1);
		assertTrue(url, url.startsWith("http://localhost/community/score?GID=7&id="));
		assertEquals(UrlSigner.buildSignedUrl(0, "en"), url);
	}

	@Test
	public void bonusLevelsShowTheNoticeUntilUnlocked() throws Exception {
		choose(200);
		MenuScreen notice = Emulator.waitForForm(1024);
		assertEquals("The bonus levels are still locked.", text(notice, 0));
		Emulator.press(22);
		// once unlocked, the same entry lists the bonus levels
		Emulator.code("21*");
		choose(200);
		assertEquals(161, Emulator.waitForForm(75).selectedItem.id);
		Emulator.press(22);
	}
}
