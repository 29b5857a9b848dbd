/*
 * Checks MainCanvas's private URL helpers by reflection, the byte layout of the saved record and
 * its reload, and MenuScreen's word wrapping; each test first reaches the main menu so JAD
 * properties, fonts and records are loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the menu jobs rest on, run inside the started MIDlet (JAD properties, font, records). */
public class MenuRulesTest {

	/**
	 * Only static methods work here, since invoke gets a null receiver.
	 */
	private static Object call(String name, String arg) throws Exception {
		Method m = MainCanvas.class.getDeclaredMethod(name, String.class);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	@Test
	public void jadUrlsNameAPropertyAndAnOptionalPrefix() throws Exception {
		MenuJobsTest.mainMenu();
		assertEquals("http://localhost/x", call("resolveUrl", "http://localhost/x"));
		assertEquals("game.jar", call("resolveUrl", "jad:MIDlet-Jar-URL"));
		// A blank prefix after '|' gives the bare property.
		assertEquals("game.jar", call("resolveUrl", "jad:MIDlet-Jar-URL| "));
		// The property value is encoded (spaces to '+', commas to %2C) and appended as the url
		// parameter.
		assertEquals("http://localhost/p?g=1&url=Game%2C+%2C+GMIDlet", call("resolveUrl", "jad:MIDlet-1|http://localhost/p?g=1"));
		assertNull(call("resolveUrl", "jad:No-Such-Key|http://localhost/p"));
		// past 128 characters the bare property is used
		String longPrefix = "http://localhost/" + new String(new char[120]).replace('\0', 'a');
		// This prefix is 17 + 120 = 137 characters.
		assertEquals("game.jar", call("resolveUrl", "jad:MIDlet-Jar-URL|" + longPrefix));
		// é comes out as the single byte %E9.
		assertEquals("a-Z_9.%2F%3F%0A%E9", call("urlEncode", "a-Z_9./?\n\u00e9"));
	}

	@Test
	public void recordKeepsSettingsProgressAndSession() throws Exception {
		MenuScreen menu = MenuJobsTest.mainMenu();
		MainCanvas canvas = Emulator.canvas;
		MainCanvas2.level2 = 7;
		MainCanvas.totalScore = 1234;
		canvas.saveRecord();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(MenuJobsTest.record()));
		in.skipBytes(3);
		assertEquals(MainCanvas.langIndex, in.readByte());
		assertEquals(7, in.readByte());
		int entries = in.readByte();
		assertEquals(1234, in.readInt());
		// Entries take 12 bytes each; after them come a zero byte and the session id.
		in.skipBytes(entries * 12);
		assertEquals(0, in.readByte());
		assertEquals(UrlSigner.sessionId, in.readLong());

		MainCanvas2.level2 = 1;
		MainCanvas.totalScore = 0;
		// -1 clears the language so that loadRecord has to restore it.
		MainCanvas.langIndex = -1;
		canvas.loadRecord();
		assertEquals(7, MainCanvas2.level2);
		assertEquals(1234, MainCanvas.totalScore);
		// a record with a language skips the language choice at the next start
		assertFalse(canvas.loadLanguages());
		assertEquals("en", MainCanvas.langs[MainCanvas.langIndex]);
	}

	@Test
	public void textIsWrappedAtWordsBarsAndLineBreaks() throws Exception {
		MenuJobsTest.mainMenu();
		int word = BitmapFont.stringWidth(0, "word");
		assertArrayEquals(new String[] {"word word"}, MenuScreen.wrapText("word word", 4 * word, 0));
		// A width of one word plus 4 pixels holds no second word, so each goes on its own line.
		assertArrayEquals(new String[] {"word", "word"}, MenuScreen.wrapText("word word", word + 4, 0));
		assertArrayEquals(new String[] {"word", "word"}, MenuScreen.wrapText("word|word", 4 * word, 0));
		// a word wider than the line is cut one character before it would overflow
		assertArrayEquals(new String[] {"wordwo", "rd"}, MenuScreen.wrapText("wordword", 2 * word - 1, 0));
		// a text form keeps the paragraph after an empty line
		MenuScreen form = new MenuScreen(240, 320, -1, -1, 0);
		// The blank line splits the text into three rows, the third holding the second paragraph.
		form.createItem(2, "word\n\nword word");
		assertEquals(3, form.items.size());
		assertEquals("word word", ((UiElement) form.items.elementAt(2)).value);
	}
}
