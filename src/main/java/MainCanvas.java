/*
 * Runs a MIDP game's single canvas. run() is a state machine that goes from startup (1) to onStart
 * (2), then alternates between the menu loop (3) and the game loop (5) through level loading (4),
 * and stops sound and destroys the MIDlet once state becomes -1. paint() chooses what to draw by
 * mode: -3 is the splash, -1 is the idle hook, 1 is the GameWorld, and any other mode paints the
 * current MenuScreen. Key presses are parked in pendingKey for the loops, except during play, when
 * most go straight to the game. createForm builds the menus, and handleAction reacts to the ids of
 * their chosen items. Language text, the language list and one saved record in the "op" record
 * store are handled by static helpers that share static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The hooks onStart, onFrame, onIdle, onExit, onText, saveState and readExtra are empty here.
 * loadTexts casts instance to MainCanvas2, so that call throws unless the canvas is that subclass.
 */
public class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; the static loaders use it to reach resources and the main form.
	 */
	public static MainCanvas instance = null;
 	/**
 	 * Time after which the menu loop resets this to Long.MAX_VALUE and, if no game exists, plays
 	 * sound 0. checkPending sets it to one second after the canvas reappears, and hideNotify
 	 * cancels it.
 	 */
 	private long deadline = Long.MAX_VALUE;
	public static GMIDlet midlet;
	
	/** Graphics object that can be used for rendering */
	 public static Graphics graphics;

	public static GameWorld game;
	private Display display;
	private Image splash;
    /**
     * Picks the resource "/br" + splashIndex. Because tick leaves splash mode once this reaches 1,
     * only index 0 is ever loaded.
     */
    protected byte splashIndex;

	static int width;
	static int height;
	
	/** Sound index played when a game is started */
	public static int levelSoundId = 1;
	
	/** Mode of the canvas */
	protected int mode = -3;

	/** Current state */
	public int state = 1;
	
	/**
	 * Collects the three key codes that follow '#', stored as chars; inCommand is true while it is
	 * filling.
	 */
	private StringBuffer commandBuffer = new StringBuffer(3);
	private boolean inCommand;

	private static Thread gameThread;

	/**
	 * Processed input key code. This is set in <code>keyPressed</code> and handled by the main loop.
	 */
	public int pendingKey;
	
	/**
	 * Time (in milliseconds) at which this canvas was last shown. Zeroed out in <code>hideNotify()</code>.
	 */
	private long lastShown;
	
	/**
	 * <p>Time at which the canvas was last hidden. The value 0 indicates no pending hide event.
	 * This is set in <code>hideNotify()</code> and is zeroed out in the main thread.
	 */
	private long lastHidden;
	
	/**
	 * <p>Locked while painting forms that have the 0x2000 flag set.
	 */
	private final Object paintLock = new Object();
	
	/**
	 * <p>Main thread sleep lock, waited on between frames and while the canvas is hidden.
	 */
	private final Object sleepLock = new Object();
	
	/**
	 * totalScore goes into the signed URL of action 60; level is passed to loadLevel in state 4.
	 */
	static int totalScore;
	static int level;
	
	/**
	 * Screen painted in menu modes and given keys by the menu loop; replaced only through setForm.
	 */
	MenuScreen form;
	MenuScreen mainForm;
	private MenuScreen helpForm;
	
	/**
	 * Three setting bytes written first in the saved record. Index 2 is the music switch handled
	 * by setState, and action 20 writes index 1.
	 */
	private static byte []stateBytes = {0, 0, 0};
	public static String[] texts;

	/**
	 * Number of languages whose text file opened; those codes are packed at the front of langs.
	 */
	private static byte langCount;
	public static byte langIndex;
	public static String[] langs;
	
	/** URL to the portal */
	private static String portalUrl;
	
	/** Counters stored in the record store */
	private static int[] counters;
	
	/** Strings stored in the record store alongside the counters */
	private static String[] savedStrings;
	
	/** Active animated sprite, displayed on the language selection screen */
	private AnimatedSprite anim = null;
	
	/** Pause state. Set to <code>true</code> only during language change, otherwise allowed to be <code>false</code> */
	private boolean paused = false;

	/** Additional strings, read from the language file after <code>texts</code> */
	public static String []strings;
	  
	/** Help texts of the current language */
	public static String[][] helpTexts;                          

	/** Set when the language file contains the "demo" key */
	static boolean demoMode;

	/**
	 * Filled by readDemoMessage for the current language; when null, the demo form offers no open
	 * action.
	 */
	private static String demoUrl;

	static boolean ready = false;

	public MainCanvas(GMIDlet app)
	{
		midlet = app;
		display = Display.getDisplay(app);
		instance = this;
		MenuScreen.display = this;
		// -1 means no language chosen yet, so loadLanguages picks one from the locale and asks for
		// the picker; loadRecord can overwrite it with the saved index.
		MainCanvas.langIndex = -1;
		
		UrlSigner.sessionId = System.currentTimeMillis();
	}

	/**
	 * Runs run() in the caller's thread. In state 1 that shows the canvas, starts gameThread on
	 * this same run() in state 2, and returns.
	 */
	public final void start()
	{
		run();
	}

	public final void paint(Graphics graphics) 
	{
		// While a language change reloads texts and fonts, painting is skipped so no screen is
		// drawn with half-replaced strings.
		if (paused)
			return;

		// Initialize reference values used in static methods
		MainCanvas.graphics = graphics;
		// The MIDP Graphics passed to paint is only meant to be used during this call, so the
		// static copies are refreshed on every paint.
		GMIDlet.graphics = graphics;
		BitmapFont.graphics = MainCanvas.graphics;
		GameWorld.graphics = MainCanvas.graphics;

		if (mode == 1)
		{
			game.paint();
			return;
		}
		else if (mode == -3)
		{
			drawSplash();
		}
		else if (mode == -1)
			onIdle();
		else if (form != null)
		{
			clearScreen();

			// Forms with flag 0x2000 (the options screen when it holds a language selector) are
			// painted while holding paintLock.
			if ((form.flags & 0x2000) != 0)
			{
				synchronized (paintLock)
				{
					form.paint(GMIDlet.graphics);
				}
			}
            else
			{
				form.paint(MainCanvas.graphics);
			}
		
			onFrame();
		}
	}
	
	/**
	 * Fills the whole canvas white and centers the splash image. If the image failed to load, only
	 * the white fill appears.
	 */
	protected void drawSplash()
	{
		int w = getWidth();
		int h = getHeight();
		
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, w, h);
		graphics.fillRect(0, 0, w, h);

		int x = w/2;
		int y = h/2;
		
		if (splash != null)
			graphics.drawImage(splash, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Uses width and height captured when run() started, not the live canvas size.
	 */
	protected void clearScreen()
	{
		GMIDlet.graphics.setColor(0xffffff);
		GMIDlet.graphics.fillRect(0, 0, width, height);	
	}
	
	protected void onFrame()
	{
	}
	
	/**
	 * Acts only on forms with flag 0x10000 (the language picker from createForm(7)) and only for
	 * the focused item. It draws the language sprite 4 pixels right of x and advances its
	 * animation. With anchor bit 1 set, x becomes minus half the canvas width, e.g. -120 on a
	 * 240-pixel canvas, so the sprite is drawn at -116.
	 */
	void drawItems(Graphics graphics, int anchor,  MenuScreen form, UiElement item, boolean focused)
	{
		if ((form.flags & 0x10000) != 0 && focused)
		{
			int x = 0;
			graphics.getColor();
			item.getHeight();
			
			if ((anchor & 1) != 0)
				x -= width >> 1;

			if (anim != null)
			{				
				anim.paint(x + 4, item.marginY);
				anim.updateAnimation();
			}
		}
	}

	protected void onIdle()
	{
	}
	
	/**
	 * Any failure is swallowed and leaves splash unchanged, so drawSplash shows only white when
	 * nothing was ever loaded.
	 */
	protected final void loadSplash()
	{
		try
		{
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/br" + splashIndex));
			splash = GMIDlet.readImageAt(is, -1);
			is.close();
		}
		catch (Exception err)
		{
		}
	}
	
	/**
	 * Performs the splash state transitions once the current splash image has been shown long enough.
	 * 
	 * @param tickTime time at which the splash sequence started
	 * @return <code>true</code> iff the splash sequence is over
	 */
	protected final boolean tick(long tickTime)
	{
		// The limit grows with splashIndex: (index + 1) * 1500 ms. Example: at 1600 ms in mode -3
		// with index 0, the index becomes 1 and mode becomes -1. At 3100 ms the idle phase ends
		// against the new 3000 ms limit, mode becomes 2 if mainForm exists, and true is returned.
		long now = System.currentTimeMillis();
		long elapsed = now - tickTime;
		long deadline = (splashIndex + 1) * 1500;
		
		if (mode == -3 && elapsed > deadline)
		{
			++splashIndex;
			
			if (splashIndex >= 1)
			{
				mode = -1;
				splash = null;
			}
			else
			{
				loadSplash();
			}
			
			flushRepaint();
			return false;
		}
		else if (mode == -1 && elapsed > deadline)
		{
			if (mainForm != null)
				mode = 2;
			return true;
		}
		
		return false;
	}

	protected void onStart() {}

	/**
	 * A non-zero lastShown is what releases the wait in checkPending.
	 */
	public void showNotify() 
	{
		lastShown = System.currentTimeMillis();
	  
		new StringBuffer().append("---- showNotify() ").append(lastShown).append(" ----").toString();
	}

	/**
	 * Zeroing lastShown makes the next checkPending block until showNotify runs again. Sound is
	 * stopped and any running game is suspended while hidden.
	 */
	public void hideNotify() 
	{
		lastHidden = System.currentTimeMillis();
	  
		new StringBuffer().append("---- hideNotify() ").append(lastHidden).append(" ----").toString();

		lastShown = 0;
		deadline = Long.MAX_VALUE;
		
		SoundPlayer.stop();
		
		if (game != null)
			game.suspend();
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the loops' frame timing
	 * includes drawing time.
	 */
	public final void flushRepaint()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Called twice: first from start() in state 1, then on gameThread, where states 2 to 5 run
	 * until state is -1.
	 */
	public final void run()
	{
		width = getWidth();
		height = getHeight();

		while (state != -1)
		{
			long time;

			switch (state)
			{
				// The canvas is shown here. The caller's thread then returns, and the new thread
				// continues with state 2.
				case 1:
					// Check if canvas is already showing
					if (display.getCurrent() != this)
						display.setCurrent(this);
					
					state = 2;
					gameThread = new Thread(this);
					gameThread.start();
					return;
					
				case 2: 
					onStart();
					state = 3;
					break;
					
				case 3:
				{
					int key;
					
					// Menu loop: each pass handles a hide/show cycle, the sound deadline and one
					// key, repaints, then pads the pass to about 70 ms.
					while (state == 3)
					{
						checkPending();

						time = System.currentTimeMillis();
					
						if (time > deadline)
						{
							deadline = Long.MAX_VALUE;
							if (null == game)
								SoundPlayer.playSound(0);
						}
					
						// Taking and clearing pendingKey together means each key press is handled
						// at most once; a newer press overwrites an unread one.
						key = pendingKey;
						pendingKey = 0;
					
						if (key != 0)
						{
							if (form != null)
							{
								// Forms of type 9 ignore key codes 20, 53, 52 and 54; all other
								// forms get every key.
								if (form.type != 9 || (key != 20 && key != 53 && key != 52 && key != 54))
								{
									form.handleKey(key);
								}
							}
						}
						flushRepaint();
						// Desired time to delay the loop, in milliseconds
						final int DELAY_PER_FRAME = 70;
						
						// Compute the time the thread spent, and sleep accordingly
						time = System.currentTimeMillis() - time;
					
						// Example: if the pass took 30 ms, the thread waits 40 ms on sleepLock; a
						// pass of 70 ms or more goes straight on.
						Thread.yield();
						
						// If we finished too quickly in the current iteration, sleep some more
						if (time < DELAY_PER_FRAME)
						{
							synchronized (sleepLock)
							{
								try
								{
									sleepLock.wait(DELAY_PER_FRAME - time);
								}
								catch (InterruptedException errIgnored)
								{
								}
							}
						}

					}
					break;
				}	
				  
				// Loads the level given by the static level field with the loading flag raised,
				// then enters the game loop.
				case 4:
					GameWorld.loading = true;
					game.loadLevel(level);
					state = 5;
					break;
				  
				case 5:
				// Game loop: one runFrame per pass while the canvas stayed visible and no pause
				// key (21) is pending.
				while (state == 5)
					{ 
						boolean uncovered = checkPending();
						
						if (!uncovered && pendingKey != 21)
						{
							// runFrame returning true ends the level. The result form (75 in game
							// mode 8, otherwise 68) and form 66 are built and the record saved
							// while the game still exists; only then is the game unloaded and
							// onExit called.
							if (game.runFrame())
							{
								MenuScreen prev = createForm(GameWorld.gameMode == 8 ? 75 : 68, null);
								setForm(createForm(66, null));
								saveRecord();
								state = 3;
								setForm (prev);
								game.unload();
								game = null;

								onExit();

								pendingKey = 0;
								break;
							}
						}
						else
						{
							// Pause path, taken after a hide/show cycle or key 21. The game is
							// suspended and the refreshed help form is shown. Sound is stopped
							// here only for the key case, because hideNotify already stopped it
							// for the hide case.
							pendingKey = 0;
							state = 3;
							game.suspend();
							helpForm.refresh();
							setForm(helpForm);
							
							if (!uncovered)
								SoundPlayer.stop();
							break;
						}
					}
					break;
			}
		}
		
		// Reached only after state becomes -1.
		SoundPlayer.stop();
		
		midlet.notifyDestroyed();
	}

	
	public void onExit() {}
	protected void onText(String text){}

	/**
	 * On the first press, while requestCounter is still 0, the counter and client id are seeded
	 * from the clock and a random value. A negative key code is made positive, e.g. -5 becomes 5.
	 */
	public final void keyPressed(int code)
	{
		if (UrlSigner.requestCounter == 0)
		{
			UrlSigner.requestCounter = (int) System.currentTimeMillis();
			UrlSigner.clientId = UrlSigner.nextRandom(32);
		}
		
		if (code < 0)
			code = -code;
		
		// Three-key command typed after '#'
		if (inCommand)
		{
			// After '#' (35), the next three codes are gathered as characters. "71*" turns the
			// current press into code 21 and "93*" into 22, while "57*" is dropped. Any other text
			// goes to onText in the menu state or to applyCheat in the game state. The '#' and the
			// typed keys are still delivered as normal keys.
			commandBuffer.append((char) code);
			
			if (commandBuffer.length() == 3)
			{
				String text = commandBuffer.toString();

				if (!text.equals("57*"))
				{
					if (text.equals("71*"))
					{
						code = 21;
					}
					else if (text.equals("93*"))
					{
						code = 22;
					}
					else
					{
						switch (state)
						{
							case 3:
								onText(text);
								break;
							
							case 5:
								game.applyCheat(text);
								break;
						}
					}
				}
					
				commandBuffer.setLength(0);
				inCommand = false;
			}
		}
		else if (code == 35)
		{
			inCommand = true;
		}
		
		if (code < 0)
			code = -code;
		
		// During play, keys go straight to the game, except 21, which is parked in pendingKey so
		// the game loop pauses.
		if (mode == 1 && code != 21)
		{
			game.keyPressed(code);
		}
		else
		{
			pendingKey = code;
		}
	}
	
	/**
	 * Releases matter only during play; in menus they are ignored.
	 */
	public final void keyReleased(int code)
	{
		if (code < 0)
			code = -code;
			
		if (mode == 1)
			game.keyReleased(code);
	}
	
	protected void saveState(DataOutputStream ds)
	{
	}

	/**
	 * Called by loadText right after the main string list, on the same stream. It reads an extra
	 * string list and then exactly 26 help sections, each a count-prefixed string list. Entries 43
	 * to 45 and 55 are set in code instead of being read, so the file's values for those indexes
	 * are replaced.
	 */
	private static void loadTexts(DataInputStream is) throws IOException
	{
		texts[43] = "II";
		texts[44] = "IIII";
		texts[45] = "IIIIII";
		
		texts[55] = texts[47] + " + " + texts[56];

		strings = readStrings(is);
		helpTexts = new String[26][];

		for (int i = 0; i < 26; ++i)
			helpTexts[i] = readStrings(is);
			
		if (instance.mainForm != null)
		{
			UiElement item = (UiElement) instance.mainForm.items.elementAt(1);
			item.value = strings[29];
		}
		
		GMIDlet.images[0] = ((MainCanvas2) instance).loadLanguageImage("/title__");
	}
	
	/**
	 * Record layout: the three state bytes, the language index, whatever saveState writes, then
	 * the session data and counters added by writeRecord. Any failure leaves the previous record
	 * in place.
	 */
	final void saveRecord()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream dos = new DataOutputStream(baos) ;
			dos.write(stateBytes);
			dos.writeByte(MainCanvas.langIndex);
			saveState(dos);
			writeRecord(dos, baos, true);
		}
		catch (Exception err)
		{
			// Not saved
		}
	}

	public static final byte getState(int index)
	{
        return stateBytes[2];
	}
	
	/**
	 * Stores value truncated to a byte. For index 2, a value of 0 stops sound. Going from 0 to
	 * non-zero while no game exists starts sound 0.
	 */
	private static void setState(int index, int value)
	{
		byte oldValue = stateBytes[index];
		stateBytes[index] = (byte) value;
		
		if (index == 2)
		{
			// If music was just disabled
			if (value == 0)
			{
				SoundPlayer.stop();
				return;
			}
			// If music was just enabled, outside of the game
			if (oldValue == 0 && null == game)
			{
				SoundPlayer.playSound(0);
			}
		}
	}

	/**
	 * The language picker appears only when requested and more than one language exists. Otherwise
	 * the font is loaded and the title screen shown.
	 */
	protected final void startMenu(boolean chooseLanguage)
	{
		if (chooseLanguage && langCount > 1)
		{
			setForm(createForm(7, null));
			return;
		}

		BitmapFont.loadFont(getClass());
		resetMenu();
	}
	
	/**
	 * Music is switched off before the title screen. Its left item (id 21) switches it on; its
	 * right item (id 22) leaves it off.
	 */
	private void resetMenu()
	{
		setState(2, 0);
		setForm(this.createForm(10, this.mainForm));
	}

	/**
	 * Builds the form for a type and returns it, or null for types it does not handle. Types 4 and
	 * 6 also store their result in mainForm and helpForm; type 4 builds the help form as a side
	 * effect.
	 */
	public MenuScreen createForm(int type, MenuScreen parent)
	{
		MenuScreen form = null;

		// Types 14 to 17 map to text sections 28 to 31, e.g. type 15 gives 15 - 14 + 1 + 27 = 29.
		if (type >= 14 && type < 18)
		{
			form = createTextForm(type - 14 + 1 + 27, parent);
		}

		switch (type)
		{
			case 1:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);			
				form.textAnchor = 5;
				form.marginLeft = form.width / 2;
				form.createItemWithText(2, 30, null);		
				form.leftItem = new UiElement(0, 23);
				form.rightItem = new UiElement(3, 24, parent);
				form.listener = this;
				form.refresh();
				break;
			}
				
			case 2:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);			
				form.textAnchor = 17;
				form.marginLeft = form.width / 2;
				form.createItem(2, texts[40]);		
				UiElement ok = new UiElement(0, 23, mainForm);
				ok.id = 6;
				form.leftItem = ok;
				form.rightItem = new UiElement(3, 24, helpForm);
				form.listener = this;
				form.refresh();
				break;
			}

			case 3:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.labelFont = 1;
				UiElement item;

				item = new UiElement(0, new int[] {22, 21}, null);
				item.labelIndex = 18;
				item.id = 8;
				item.setSelectedIndex(stateBytes[2]);
				form.addItemWithId(item, item.id);

				item = new UiElement(0, new int[] {22, 21}, null);
				item.labelIndex = 19;
				item.id = 9;
				
				// The language selector is offered only outside a game and with several languages.
				// Its entries all use label 12, and its initial choice is the current langIndex.
				if (game == null && langCount > 1)
				{
					int[] labels = new int[langCount];
					for (int i = 0; i < langCount; ++i)
						labels[i] = 12;

					item = new UiElement(0, labels, null);
					item.labelIndex = 11;
					item.id = 10;
					item.setSelectedIndex(langIndex);
					item.marginY = 5;
					form.addItemWithId(item, item.id);
					form.flags |= 0x2000;
				}

				item = new UiElement(3, 14, parent);
				item.id = 11;
				form.rightItem = item;
				form.listener = this;
				form.refresh();
				break;
			}

			case 4:
			{
				mainForm = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				mainForm.flags |= 1;
				mainForm.textAnchor = 20;				
				UiElement item;
				item = new UiElement(0, 4);
				mainForm.addItemWithId(item, 12);

				item = new UiElement(0, 28);
				mainForm.addItemWithId(item, 3);

				if (portalUrl != null)
				{
					item = new UiElement(0, 41);
					mainForm.addItemWithId(item, 18);
				}

				item = new UiElement(0, 3);
				mainForm.addItemWithId(item, 7);
				
				item = new UiElement(0, 7);
				mainForm.addItemWithId(item, 13);
				
				item = new UiElement(0, 8);
				mainForm.addItemWithId(item, 14);

				item = new UiElement(0, 1);
				mainForm.addItemWithId(item, 202);

				mainForm.refresh();
				mainForm.listener = this;
				createForm(6, null);
				form = mainForm;
				break;
			}

			case 6:
			{
				helpForm = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				helpForm.flags |= 1;
				UiElement item;
				item = new UiElement(0, 17);
				helpForm.addItemWithId(item, 16);
				
				item = new UiElement(0, 5);
				helpForm.addItemWithId(item, 17);
				
				item = new UiElement(0, 3);
				helpForm.addItemWithId(item, 7);
				
				item = new UiElement(0, 7);
				helpForm.addItemWithId(item, 13);
				
				item = new UiElement(0, 13);
				helpForm.addItemWithId(item, 5);

				helpForm.refresh();
				helpForm.listener = this;
				form = helpForm;
				break;
			}
				
			case 7:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.textAnchor = 17;
				form.marginLeft = (mainForm.width >> 1) + 7;
				form.flags |= 0x10000;
				
				form.overrideHeight = height - form.margin - 31 - GMIDlet.getImageHeight(5) - 10;
				UiElement item;
				
				// Each language gets its picture from "/lp__" plus the language code and an item
				// id of index + 25, which handleAction's default branch maps back to a language. A
				// picture that fails to load is skipped with a console message.
				for (int i = 0; i < langCount; ++i)
				{	
					DataInputStream is = null;

					try
					{
						is = new DataInputStream(getClass().getResourceAsStream("/lp__" + langs[i]));
						item = form.createItem(0, GMIDlet.readImage(is));
						item.id = i + 25;
					}
					catch (Exception err)
					{
						System.out.println("language picture read error:" + langs[i]);
					}
					finally
					{
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (Exception err) {}
						}
					}
				}

				item = new UiElement(4, null, GMIDlet.images[41]);
				item.labelIndex = 0;
				form.leftItem = item;
				form.refresh();
				form.listener = this;

				// The sprite shown next to the focused language in drawItems is created only when
				// MainCanvas2.savedIndex is non-negative.
				if (MainCanvas2.savedIndex >= 0)
				{
					anim = new AnimatedSprite(AnimatedSprite.sprites[MainCanvas2.savedIndex]);
					anim.activate();
					AnimatedSprite.activateChildren(MainCanvas2.savedIndex, 0);
					AnimatedSprite.releaseUnusedImages();
					anim.setVisible(true);
					anim.setSequence(4);
				}
				break;
			}

			case 8:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.textAnchor = 17;
				form.marginLeft = (mainForm.width >> 1) + 7;
				form.createItem(2, texts[42]);
				form.leftItem = new UiElement(0, 23, mainForm);
				form.leftItem.id = 19;
				form.rightItem = new UiElement(3, 24, mainForm);
				form.refresh();
				form.listener = this;
				break;
			}

			case 10:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), -1,  -1, type);
				form.textAnchor = 17;
				form.marginLeft = form.width / 2;
				
				// Center the title image and the label vertically
                int marginTop = (form.height - GMIDlet.getImageHeight(3) - BitmapFont.getLineHeight(1) - 40) / 2;
                form.margin = marginTop;  
                form.addItem(new UiElement(4, null, GMIDlet.images[3]));

				UiElement item = new UiElement(1, 46, null);
				item.font = 1;
				item.marginY = 20;
				form.addItem(item);

				item = new UiElement(0, 23);
				item.id = 21;
				form.leftItem = item;
				form.rightItem = new UiElement(3, 24, parent);
				form.rightItem.id = 22;
				form.listener = this;
				form.refresh();
				break;
			}

			case 13:
				form = createTextForm(33, parent);
				break;

			case 20:
				form = new MenuScreen(width - 15, height, 0, -1, -1);
				form.flags = 256;
				form.textAnchor = 17;
				form.marginLeft = width >> 1;
				// The message comes from the language list file for the current language. The open
				// action (id 58) is added only if readDemoMessage also found a demo URL.
				form.createItem(2, readDemoMessage());

				if (demoUrl != null)
				{
					form.leftItem = new UiElement(0, 23);
					form.leftItem.id = 58;
					form.rightItem = new UiElement(3, 24, mainForm);
				}
				else
				{
					form.rightItem = new UiElement(3, 14, mainForm);
				}
				form.listener = this;
				form.refresh();
				break;

			case 21:
				form = new MenuScreen(width - 15, height, 0, -1, -1);
				form.flags = 256;
				form.textAnchor = 17;
				form.marginLeft = width >> 1;
				// Its left item (id 60) opens the signed URL built from totalScore and the current
				// language code.
				form.createItemWithText(2, 59, null);
				form.leftItem = new UiElement(0, 23);
				form.leftItem.id = 60;
				form.rightItem = new UiElement(3, 24, parent);
				form.refresh();
				form.listener = this;
				break;

			case 77:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.textAnchor = 17;
				form.marginLeft = form.width / 2;
				form.createItem(2, texts[58]);
				UiElement ok = new UiElement(0, 23, null);
				ok.id = 4;
				form.leftItem = ok;
				form.rightItem = new UiElement(3, 24, mainForm);
				form.listener = this;
				form.refresh();
				break;
			}
		}

		return form;
	}

	/**
	 * Dispatches on the id of the chosen item. Most branches replace the current form, and null
	 * actions are ignored.
	 */
	public void handleAction(UiElement action, MenuScreen form)
	{
		if (action == null)
			return;

		switch (action.id)
		{
			case 3:
				setForm(createForm(9, form));
				return;

			case 4:
				GMIDlet.exitGame();
				return;

			case 5:
				setForm(createForm(2, form));
				return;
				
			// Returns to the main menu and releases any game, so a later start builds a fresh one.
			case 6:
				setForm(mainForm);
				if (game != null)
					game.unload();
				game = null;
				onExit();
				return;
				
			case 7:
				setForm(createForm(3, form));
				return;

			case 8:
				setState(2, action.getSelectedIndex());
				return;
				
			case 10:
				if (langCount > 1)
				{
					// The paused flag keeps paint from running while texts and fonts are swapped,
					// and the soft keys are relabelled in the new language.
					langIndex = (byte) action.getSelectedIndex();

					paused = true;
					loadText();
					BitmapFont.loadFont(getClass());			
					this.form.updateSoftKeys();
					paused = false;					
					return;
				}
				break;

			case 11:
				saveRecord();
				return;
				
			case 14:
				setForm(createForm(13, form));
				return;
				
			// Hands the screen to the game (setForm(null) resumes it) and switches run() to the
			// game loop.
			case 16:
				setForm(null);
				state = 5;
				SoundPlayer.playSound(levelSoundId);
				return;

			case 18:
				setForm(createForm(8, form));
				return;

			case 19:
				openUrl(portalUrl);
				return;

			case 20:
				setState(1, action.getSelectedIndex());
				return;
				
			case 21:
				setState(2, 1);
				setForm(mainForm);
				GMIDlet.images[3] = null;
				mainForm.refresh();
				return;
				
			case 22:
				GMIDlet.images[3] = null;
				mainForm.refresh();
				return;

			case 57:
				setForm(createForm(20, form));
				return;
				
			case 58:
				try
				{
					midlet.platformRequest(demoUrl);
				}
				catch (Exception err) {}
				setForm(mainForm);
				return;

			case 59:
				setForm(createForm(21, mainForm));
				return;

			case 60:
				openUrl(UrlSigner.buildSignedUrl(totalScore, langs[langIndex]));
				return;

			case 202:
				setForm(createForm(77, form));
				return;
				
			default:
				// Language chosen on the language selection screen
				if (action.id >= 25 && action.id <= 45 && langCount > 1)
				{
					langIndex = (byte) (action.id - 25);
					loadText();
					BitmapFont.loadFont(getClass());			
					saveRecord();
					resetMenu();
				}
				break;
		}
	}
	
	/**
	 * A null form means play: the menu repaint thread is cleared, mode becomes 1 and the game
	 * resumes, so game must exist. A real form switches to menu mode when leaving the game or the
	 * idle phase, and showing the main menu starts sound 0.
	 */
	public final void setForm(MenuScreen form)
	{
		if (form != null)
		{
			this.form = form;
				
			if ((mode == -1 && form == mainForm) || mode == 1)
				mode = 2;

			this.form.updateSoftKeys();
			
			if (form == mainForm)
				SoundPlayer.playSound(0);
		}
		else
		{
			MenuScreen.repaintThread = null;
			mode = 1;
			game.resume();
		}
	}
	
	/**
	 * If the canvas has been hidden since the last check, waits until it is shown again.
	 *
	 * @return <code>true</code> iff the canvas had been hidden since the last check
	 */
	private boolean checkPending()
	{
		// lastHidden is consumed here so one hide is reported once. The thread then polls every
		// 100 ms until showNotify sets lastShown. Back in the menu without a game, sound restarts
		// one second after the canvas reappears.
		if (lastHidden > 0)
		{
			lastHidden = 0;
			
			while (lastShown <= 0)
			{
				synchronized (sleepLock)
				{
					try
					{
						sleepLock.wait(100);
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}
			
			if (mode == 2 && (null == game))
			{
				deadline = lastShown + 1000;
			}

			return true;
		}
		
		return false;
	}
	
	private static String[] readStrings(DataInputStream is) throws IOException
	{
		// Format: a signed short count followed by that many modified-UTF-8 strings.
		String[] strings = new String[is.readShort()];
		
		for (int i = 0; i < strings.length; ++i)
		{
			strings[i] = is.readUTF();
		}
		
		return strings;
	}
	
	/** Load text strings from the current language file */
	public static final synchronized void loadText()
	{
		try
		{
			// The section order in the text file is texts, then what loadTexts reads. On failure,
			// the method retries once with language 0. If reading fails after texts was cleared
			// and the fallback also fails, texts stays null.
			DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + langs[langIndex] + ".txt"));

			texts = null;
			texts = readStrings(is);

			loadTexts(is);
			is.close();
		}
		catch (Exception err)
		{
			if (langIndex != 0)
			{
				langIndex = 0;
				loadText();
			}
		}			
	}
	
	protected final boolean loadLanguages()
	{
		int i;
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lang"));
		
		try
		{
			langs = GMIDlet.readStrings(is);
			langCount = 0;
			
			// Keep only the languages that have a text file
			for (i = 0; i < langs.length; ++i)
			{
				try
				{
					DataInputStream probe = new DataInputStream(getClass().getResourceAsStream("/text__" + langs[i] + ".txt"));
					probe.close();
					System.gc();
				}
				catch (Exception err)
				{
					langs[i] = null;
					continue;
				}
				
				langs[langCount++] = langs[i];
			}
			
			// Read remaining contents of the language file
			String key;
			
			// Key/value pairs after the list, read until the stream ends; the end-of-file
			// exception is what leaves this loop. "demo" carries no value, and unknown keys
			// consume no value.
			while (true)
			{
				key = is.readUTF();
				
				if ("portalJadURL".equals(key) || "portalURL".equals(key))
				{
					portalUrl = resolveUrl(is.readUTF());
				}
				
				if ("communityURL".equals(key))
				{
					UrlSigner.baseUrl = resolveUrl(is.readUTF());
				}

				if ("demo".equals(key))
				{
					demoMode = true;
				}
			}
		}
		catch (Exception err)
		{
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception err)
			{
			}
		}
		
		boolean chooseLanguage = false;
		
		/* Sets the default language to that of the phone */
		if (langIndex < 0)
		{
			String locale = System.getProperty("microedition.locale");
			
			if (locale == null)
			{
				langIndex = 0;
			}
			else
			{
				// Try and find the language, based on the current locale
				for (langIndex = 0; langIndex < langCount && !locale.startsWith(langs[langIndex]); ++langIndex);

				if (langIndex >= langCount)
					langIndex = 0;
			}

			// True only when no language was restored, so the picker is offered when no saved
			// record supplied a language.
			chooseLanguage = true;
		}

		return chooseLanguage;
	}
	
	/**
	 * Plain URLs pass through. "jad:Name" or "jad:Name|" returns the application property Name.
	 * "jad:Name|pre" returns pre + "&url=" + the encoded property, e.g. property "a b" gives
	 * "pre&url=a+b". A result over 128 characters falls back to the raw property, and a missing
	 * property gives null.
	 */
	private static String resolveUrl(String url)
	{
		if (!url.startsWith("jad:"))
		{
			return url;
		}

		String key = url.substring(4);
		int barPos = key.lastIndexOf('|');

		if (barPos == -1 || key.substring(barPos + 1).trim().length() == 0)
		{
			String name = barPos == -1 ? key : key.substring(0, barPos);
			return midlet.getAppProperty(name);
		}
			
		String prefix = key.substring(barPos + 1);
		String name = key.substring(0, barPos);
			
		String realUrl = midlet.getAppProperty(name);
			
		if (realUrl == null)
			return null;
			
		String resolved = prefix + "&url=";
		resolved += MainCanvas.urlEncode(realUrl);
			
		if (resolved.length() > 128)
			resolved = realUrl;

		return resolved;
	}
	
	/** Encode the specified string for use in a query string */
	private static String urlEncode(String s)
	{
		StringBuffer enc = new StringBuffer();
		
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);

			if (c == ' ')
				enc.append("+");
			else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
				enc.append(c);
			else if (c == '-' || c == '_' || c == '.')
				// These are not encoded
				enc.append(c);
			else
			{
				enc.append("%");
				// Characters below 0x10 get a leading zero, e.g. '\n' becomes "%0A"; characters
				// above 0xFF give more than two digits.
				if (c < 0x10)
					enc.append('0');
				// Example: '/' (0x2F) becomes "%2F".
				enc.append(Integer.toHexString(c).toUpperCase());
			}
		}
		
		return enc.toString();
	}
	
	/**
	 * Reads section type of the current text file, where each section is a short line count
	 * followed by that many UTF strings. Text forms are narrower (width - 30) with a 15-pixel left
	 * margin and a back item to parent.
	 */
	public final MenuScreen createTextForm(int type, MenuScreen parent)
	{
		MenuScreen form = null;
		
		try
		{
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/text__" + langs[langIndex] +  ".txt"));
	
			form = new MenuScreen(getWidth() - 30, getHeight(), 0, -1, 1024);
			form.flags = 256;
			form.textAnchor = 20;
			form.marginLeft = 15;
			
			// Skip to the desired type of text
			for (int i = 0; i < type; ++i)
			{				
				short lineCount = is.readShort();
				
				for (int j = 0; j < lineCount; ++j)
				{
					// A modified-UTF-8 string starts with its two-byte length, so skipping that
					// many bytes after reading it passes over one line.
					is.skipBytes(is.readShort());
				}
			}
			
			// Read the necessary text
			short lineCount = is.readShort();		
			
			for (int i = 0; i < lineCount; ++i)
			{
				form.createItem(2, is.readUTF());
			}
			
			is.close ();
			
			// Section 33 (the about text) also gets a line with the MIDlet-Version property.
			if (type == 33)
			{
				String version = texts[25] + ": " + midlet.getAppProperty("MIDlet-Version");
				form.createItem(1, version);
			}

			form.rightItem = new UiElement(3, 14, parent);
			form.refresh();			
		}
		catch (Exception err)
		{
		}
		
		return form;
	}

	/**
	 * Appends the session data and five counter/string pairs, with null strings written as "". The
	 * whole buffer is stored as record 1 of "op": it is added when the store is empty and
	 * overwritten otherwise. Store errors are swallowed.
	 */
	private static void writeRecord(DataOutputStream dos, ByteArrayOutputStream baos, boolean writeRecord) throws IOException
	{
		// Session data
		dos.writeLong(UrlSigner.sessionId);
		dos.writeInt(UrlSigner.requestCounter);
		dos.writeInt(UrlSigner.clientId);
		
		for (int i = 0; i < 5; ++i)
		{
			dos.writeInt(counters[i]);
			
			if (savedStrings[i] != null)
				dos.writeUTF(savedStrings[i]);
			else
				dos.writeUTF("");
		}

		baos.close();
		dos.close();
		
		byte[] data = baos.toByteArray();
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore("op", true);
			
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{	
				rs.setRecord(1, data, 0, data.length);
			}
		}
		catch (Exception err)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (RecordStoreException err)
			{
			}
		}
	}
	
	protected void readExtra(DataInputStream dis)
	{
	}
	
	/**
	 * Reads record 1 of "op" in the order saveRecord wrote it, so readExtra must consume exactly
	 * what saveState produced. An unreadable store is deleted. A read that fails midway resets the
	 * counters and strings, but values read before the failure stay.
	 */
	final void loadRecord()
	{	
		DataInputStream dis = null;
		RecordStore rs = null;

		if (RecordStore.listRecordStores() != null)
		{
			try
			{
				rs = RecordStore.openRecordStore("op", false);
				
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			}
			catch (Exception err)
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (RecordStoreException err2)
					{
					}
				}
				rs = null;
				
				// The record store cannot be read, discard it
				try
				{
					RecordStore.deleteRecordStore("op");
				}
				catch (RecordStoreException err2)
				{
				}
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.closeRecordStore();
					}
					catch (RecordStoreException err)
					{
					}
				}
			}
		}
		
		counters = new int[5];
		savedStrings = new String[5];
		
		if (dis != null)
		{
			try
			{
				dis.readFully(stateBytes);			
				langIndex = dis.readByte();
				
				readExtra(dis);
				UrlSigner.sessionId = dis.readLong();
				UrlSigner.requestCounter = dis.readInt();
				UrlSigner.clientId = dis.readInt();

				for (int i = 0; i < 5; ++i)
				{
					counters[i] = dis.readInt();
					savedStrings[i] = dis.readUTF();
				}
			}
			catch (Exception err)
			{
				for (int i = 0; i < 5; ++i)
				{
					counters[i] = 0;
					savedStrings[i] = null;
				}
			}
			finally
			{
				try
				{
					dis.close();
				}
				catch (IOException err)
				{
				}
			}
		}
	}
	
	/**
	 * Scans the language list file past the code list for "demoMsg__" and "demoURL__" keys with
	 * the current code in lower case. The loop ends when reading hits the end of the stream.
	 * Returns null when no message is found.
	 */
	private String readDemoMessage()
	{
		InputStream is = getClass().getResourceAsStream("/lang");
		String msg = null;
		String msgKey;
		String urlKey;
		String key;
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(is);
			GMIDlet.readStrings(dis);
			
			msgKey = "demoMsg__" + langs[MainCanvas.langIndex].toLowerCase();
			urlKey = "demoURL__" + langs[MainCanvas.langIndex].toLowerCase();
			demoUrl = null;

			while (true)
			{
				key = dis.readUTF();
				
				if (msgKey.equals(key))
				{
					msg = dis.readUTF();
				}
				
				if (urlKey.equals(key))
				{
					demoUrl = dis.readUTF();
				}
			}
		}
		catch (Exception err)
		{
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception err)
			{
			}
		}

		return msg;
	}
	
	/**
	 * A null URL does nothing. Otherwise the platform request is made, its errors are ignored, and
	 * the main menu is shown.
	 */
	private final void openUrl(String url)
	{
		if (url == null)
			return;
			
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception err) {}
		
		setForm(mainForm);
	}
}
