import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet headless in MicroEmulator on the game's 240x320 device, with its records in memory and
 * the JAD's properties, and drives the canvas the MIDlet creates. Each test JVM runs one MIDlet.
 */
final class Emulator {

	static MainCanvas canvas;

	static MainCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--device", "device/device.xml",
					"GMIDlet", "--propertiesjad", "target/game.jad"});
			for (int i = 0; i < 200 && MainCanvas.instance == null; i++) {
				Thread.sleep(50);
			}
			canvas = MainCanvas.instance;
		}
		return canvas;
	}

	/** Starts the MIDlet once, chooses English and no sound as a first start asks, and waits for the main menu. */
	static MenuScreen toMainMenu() throws Exception {
		if (canvas == null) {
			start();
			waitForForm(7);
			press(20);
			waitForForm(10);
			press(22);
		}
		return waitForForm(4);
	}

	/** Waits until the canvas shows a form of this type. */
	static MenuScreen waitForForm(int type) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			MenuScreen form = canvas.form;
			if (form != null && form.type == type && canvas.state == 3) {
				return form;
			}
			Thread.sleep(50);
		}
		fail("form " + type + " not shown; showing " + (canvas.form == null ? "none" : "" + canvas.form.type));
		return null;
	}

	/** Presses and releases a key, then gives the menu loop time to take it. */
	static void press(int code) throws InterruptedException {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		Thread.sleep(250);
	}

	/** Types a '#' code, such as "12*". */
	static void code(String text) throws InterruptedException {
		press('#');
		for (int i = 0; i < text.length(); i++) {
			press(text.charAt(i));
		}
	}
}
