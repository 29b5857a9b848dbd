/*
 * Extends the base canvas with this game's loading sequence, menu screens and record keeping.
 * onStart reads the image table, sounds, gameplay tuning and level tables from "/l" and sprites
 * from "/spr", then waits before opening the menu. Progress lives in static state: level2,
 * maxLevelReached, totalScore and the per-level arrays bestTimes, targetTimes and stats, which
 * readExtra and saveState read and write in one shared order. createForm builds screens by numeric
 * type and handleAction turns item ids into new screens or a level start through enterState.
 * tryAdvance and recordTime update progress; clearScreen, onFrame and drawItems paint backgrounds
 * and record details.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas2 extends MainCanvas
{
	public MainCanvas2(GMIDlet midlet)
	{
		super(midlet);
	}

	/**
	 * Reloads image slots 19 to 34 from "/mi" and builds the menu sprites. frontSprite is rebuilt
	 * on every call when frontIndex is set, while the back and pair sprites are built only when
	 * they are null. A read failure stops the image loop silently, and the remaining slots keep
	 * whatever they held.
	 */
	public final void onExit()
	{
		super.onExit();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mi"));
		try
		{
			// Slots 19 through 34 inclusive, sixteen of them, are filled in stream order, so the
			// resource must hold them in this order.
			for (int i = 19; i <= 34; i++)
			{
				GMIDlet.loadImageFrames(stream, GMIDlet.images, GMIDlet.frameFlags, i, -1, false);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
		if (frontIndex >= 0)
		{
			frontSprite = new AnimatedSprite(AnimatedSprite.sprites[frontIndex]);
			frontSprite.activate();
			frontSprite.setVisible(true);
			frontSprite.setSequence(0);
			AnimatedSprite.loadSprite(frontIndex);
		}
		if (backSprite == null)
		{
			backSprite = new AnimatedSprite(AnimatedSprite.sprites[backIndex]);
			backSprite.activate();
			backSprite.setVisible(true);
			backSprite.setSequence(0);
			backSprite.updateAnimation();
			AnimatedSprite.loadSprite(backIndex);
		}
		// pairSprites[1] is a second instance of the same sprite on sequence 1. The record screens
		// paint index 0 when a count or time reaches its goal and index 1 otherwise.
		if (pairSprites == null)
		{
			pairSprites = new AnimatedSprite[2];
			pairSprites[0] = AnimatedSprite.sprites[pairIndex];
			pairSprites[0].activate();
			pairSprites[0].setVisible(true);
			pairSprites[0].setSequence(0);
			pairSprites[0].updateAnimation();
			pairSprites[1] = new AnimatedSprite(AnimatedSprite.sprites[pairIndex]);
			pairSprites[1].activate();
			pairSprites[1].setVisible(true);
			pairSprites[1].setSequence(1);
			pairSprites[1].updateAnimation();
			AnimatedSprite.loadSprite(pairIndex);
		}
		AnimatedSprite.releaseUnusedImages();
	}

	/**
	 * Builds the path from the prefix and the current language code, so "/title__" with code "de"
	 * opens "/title__de". Returns null if reading fails.
	 */
	protected final javax.microedition.lcdui.Image loadLanguageImage(String prefix)
	{
		javax.microedition.lcdui.Image image = null;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(prefix + langs[langIndex]));
		try
		{
			image = GMIDlet.readImage(stream);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
		return image;
	}

	/**
	 * Drops image slots 22 to 34, the subtitle in slot 37 and the front and pair sprites, and
	 * keeps the back sprite and slots 19 to 21. A later onExit reloads slots 19 to 34 and rebuilds
	 * the pair sprites because pairSprites is then null. Slot 37 is only loaded in onStart.
	 */
	public static void resetMenu()
	{
		for (int i = 22; i <= 34; i++)
		{
			GMIDlet.images[i] = null;
		}
		GMIDlet.images[37] = null;
		if (frontIndex >= 0)
		{
			frontSprite = null;
			AnimatedSprite.unloadSprite(frontIndex);
		}
		if (pairIndex >= 0)
		{
			pairSprites = null;
			AnimatedSprite.unloadSprite(pairIndex);
		}
		AnimatedSprite.releaseUnusedImages();
	}

	/**
	 * One-based count of unlocked main levels, so level2 - 1 is the index of the newest one.
	 * tryAdvance keeps it at most 22, or 5 in demo mode.
	 */
	static int level2 = 1;
	/**
	 * Number of record slots. Zero means the record arrays have not been allocated yet; onStart
	 * tests this.
	 */
	private static int entryCount = 0;
	/**
	 * Level index that recordTime writes to; enterState sets it.
	 */
	static int currentIndex;
	/**
	 * One byte per level. A negative value makes tryAdvance skip the level; otherwise the value
	 * picks its name as strings[11 + value].
	 */
	private static byte[] levelFlags;
	/**
	 * Type of each level, 0 to 3, which picks both the record category and the art image 29 +
	 * type.
	 */
	private static byte[] levelWorlds;
	private static int frontIndex = -1;
	public static int savedIndex = -1;
	private static AnimatedSprite frontSprite;
	private static int backIndex;
	private static AnimatedSprite backSprite;
	private static int pairIndex;
	private static AnimatedSprite[] pairSprites;
	/**
	 * Zero means the level was never finished.
	 */
	private static int[] bestTimes;
	/**
	 * -1 marks a level scored by collectibles; 0 means nothing is recorded.
	 */
	private static int[] targetTimes;
	/**
	 * Four bytes per level. A timed level uses the first byte for 3 minus deaths; a collectible
	 * level stores coins, total coins, keys and total keys.
	 */
	private static byte[] stats;
	/**
	 * Set by tryAdvance when it unlocks a level; setupMenuItem reads it to offer the next level.
	 */
	private static boolean flag = false;
	/**
	 * Zero until the bonus set unlocks; after that it holds the highest bonus level index, from 26
	 * to 30.
	 */
	private static int maxLevelReached = 0;
	/**
	 * Position within the bonus list of the last bonus level started, or -1. createForm type 75
	 * preselects the entry after it.
	 */
	private int lastSelected = -1;
	private String[] rankLines = null;

	/**
	 * The saved record is loaded before the resource tables, so a saved entryCount takes priority
	 * over the count in "/l". Any exception in the outer try abandons the rest of startup
	 * silently.
	 */
	protected final void onStart()
	{
		long startTime = System.currentTimeMillis();
		mode = -3;
		loadSplash();
		flushRepaint();
		loadRecord();
		boolean chooseLanguage = loadLanguages();
		try
		{
			int i = 0;
			// The title image is loaded before the image table exists. The resource's own slot 0
			// image is still read so the stream stays in position, and then the title overwrites
			// it.
			javax.microedition.lcdui.Image title = loadLanguageImage("/title__");
			SoundPlayer.initPlatform();
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l"));
			// The stream opens with the image count and one skipped byte, then one image per slot
			// in order.
			byte imageCount = dis.readByte();
			dis.readByte();
			GMIDlet.allocateImages(imageCount);
			i++;
			GMIDlet.readImageAt(dis, 0);
			GMIDlet.images[0] = title;
			i++;
			GMIDlet.readImageAt(dis, 1);
			while (i < imageCount)
			{
				GMIDlet.readImageAt(dis, i++);
			}
			if (!demoMode)
			{
				// Slot 4 is only drawn in demo mode, so it is released otherwise.
				GMIDlet.images[4] = null;
			}
			String lang = langs[langIndex];
			if (!lang.equals("it") && !lang.equals("de"))
			{
				GMIDlet.images[37] = loadLanguageImage("/subtitle__");
			}
			GMIDlet.charOffsets = new int[2];
			// One twelfth of the widths of images 9 and 15; an image 120 pixels wide gives 10.
			GMIDlet.charOffsets[0] = GMIDlet.getImageWidth(9) / 12;
			GMIDlet.charOffsets[1] = GMIDlet.getImageWidth(15) / 12;
			// When readExtra has already set entryCount, the saved arrays are kept and the count
			// byte in the resource is only skipped.
			if (entryCount == 0)
			{
				entryCount = dis.readByte();
				bestTimes = new int[entryCount];
				targetTimes = new int[entryCount];
				stats = new byte[entryCount << 2];
			}
			else
			{
				dis.readByte();
			}
			SoundPlayer.loadSounds(dis);
			dis.readShort();
			GameWorld.playerSpriteId = dis.readByte();
			GameWorld.bulletSpriteId = dis.readByte();
			dis.readShort();
			// The byte is read unsigned, doubled and multiplied by 22; a stored 5 gives 220.
			GameWorld.bulletSpeed = ((dis.readByte() & 0xFF) << 1) * 22;
			GameWorld.maxBulletWallHits = dis.readByte();
			GameWorld.bulletViewMargin = dis.readByte();
			GameWorld.defaultFollowerSpriteId = dis.readByte();
			// Speeds become 8.8 fixed point: byte times 22, shifted left by 8, divided by 100. A
			// stored 50 gives 1100, then 281600, then 2816, which is 11.0.
			GameWorld.walkSpeed = (dis.readByte() * 22 << 8) / 100;
			GameWorld.runSpeed = (dis.readByte() * 22 << 8) / 100;
			GameWorld.climbSpeed = (dis.readByte() * 22 << 8) / 100;
			GameWorld.levelSpeeds = new int[dis.readShort()];
			// Even positions hold speeds converted the same way; odd positions keep the raw byte.
			for (i = 0; i < GameWorld.levelSpeeds.length; i++)
			{
				if ((i & 1) == 1)
				{
					GameWorld.levelSpeeds[i] = dis.readByte();
				}
				else
				{
					GameWorld.levelSpeeds[i] = (dis.readByte() * 22 << 8) / 100;
				}
			}
			levelFlags = new byte[dis.readShort()];
			dis.readFully(levelFlags);
			levelWorlds = new byte[dis.readShort()];
			dis.readFully(levelWorlds);
			// The byte between backIndex and pairIndex is skipped.
			backIndex = dis.readByte();
			dis.readByte();
			pairIndex = dis.readByte();
			// Tagged entries: tag 0 sets frontIndex, tag 1 sets savedIndex, and any other tag
			// value reads nothing further.
			int tagCount = dis.readShort();
			while (--tagCount >= 0)
			{
				byte tag = dis.readByte();
				switch (tag)
				{
					case 0: // front
					{
						frontIndex = dis.readByte();
						break;
					}
					case 1:
					{
						savedIndex = dis.readByte();
						break;
					}
				}
			}
			// The remaining four-byte records are read and discarded, which leaves the stream at
			// its end before it is closed.
			int count = dis.readShort();
			for (i = 0; i < count; i++)
			{
				dis.readByte();
				dis.readByte();
				dis.readShort();
			}
			dis.close();
			InputStream spriteStream = getClass().getResourceAsStream("/spr");
			try
			{
				dis = new DataInputStream(spriteStream);
				// The sprite file holds an unsigned image count, the shared frame data, a sprite
				// count, and then each sprite's frames in index order.
				AnimatedSprite.allocateImages(dis.readByte() & 0xFF);
				AnimatedSprite.loadFrameData(dis);
				short spriteCount = dis.readShort();
				AnimatedSprite.allocateSprites(spriteCount);
				for (i = 0; i < spriteCount; i++)
				{
					AnimatedSprite sprite = new AnimatedSprite();
					sprite.spriteIndex = i;
					sprite.readFrames(dis);
					AnimatedSprite.sprites[i] = sprite;
					tick(startTime);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					spriteStream.close();
				}
				catch (Exception ex)
				{
				}
			}
			loadText();
			// onExit loads the menu images and sprites; this reuse covers the first load.
			onExit();
			createForm(4, null);
			// Polls every 20 ms, ticking each time, until code elsewhere sets mode to 2.
			while (mode != 2)
			{
				tick(startTime);
				try
				{
					Thread.sleep(20);
				}
				catch (Exception ex)
				{
				}
			}
			pendingKey = 0;
			startMenu(chooseLanguage);
			// Releasing slot 1 ends onIdle's loading screen, because onIdle draws only while that
			// slot is set.
			GMIDlet.images[1] = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads in the order saveState writes: level2, entryCount, totalScore, one best and target
	 * time pair per entry, four stats bytes per entry, then maxLevelReached. The arrays are
	 * reallocated to the saved count. If a read fails, the fields read after that point keep their
	 * current values.
	 */
	protected final void readExtra(DataInputStream dis)
	{
		try
		{
			level2 = dis.readByte();
			entryCount = dis.readByte();
			bestTimes = new int[entryCount];
			targetTimes = new int[entryCount];
			stats = new byte[entryCount << 2];
			totalScore = dis.readInt();
			for (int i = 0; i < bestTimes.length; i++)
			{
				bestTimes[i] = dis.readInt();
				targetTimes[i] = dis.readInt();
			}
			dis.readFully(stats);
			maxLevelReached = dis.readByte();
		}
		catch (Exception e)
		{
		}
	}

	protected final void saveState(DataOutputStream dos)
	{
		try
		{
			// writeByte keeps only the low 8 bits, and readExtra reads these values back as signed
			// bytes, so level2, entryCount and maxLevelReached must stay within 0 to 127.
			dos.writeByte(level2);
			dos.writeByte(entryCount);
			dos.writeInt(totalScore);
			for (int i = 0; i < bestTimes.length; i++)
			{
				dos.writeInt(bestTimes[i]);
				dos.writeInt(targetTimes[i]);
			}
			dos.write(stats);
			dos.writeByte(maxLevelReached);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The text needs at least three characters: two digits for an index and a command digit. "050"
	 * gives index 5 and command 0, which starts level 5 if it is below entryCount. In "12*", '*'
	 * minus '0' is -6, masked to 250, so it reaches the default branch and its exact string match.
	 */
	protected final void onText(String text)
	{
		short cmd = (short) (text.charAt(2) - '0' & 0xFF);
		short index = (short) (10 * (text.charAt(0) - '0' & 0xFF) + (text.charAt(1)
				- '0' & 0xFF));
		switch (cmd)
		{
			case 0:
				if (index < entryCount)
				{
					level = index;
					GameWorld.retry = false;
					enterState();
				}
				break;
			default:
				if (text.equals("12*"))
				{
					// Unlocks the level after the newest one through the normal advancement rules.
					tryAdvance(level2 + 1);
				}
				else if (text.equals("11*"))
				{
					// Unlocks every main level, then steps back over trailing levels whose
					// levelFlags entry is negative.
					level2 = 22;
					while (levelFlags[level2 - 1] < 0)
					{
						level2--;
					}
				}
				else if (text.equals("13*"))
				{
				}
				else if (text.equals("21*"))
				{
					// Unlocks the bonus set from its first level and rebuilds the main menu; "23*"
					// unlocks all five.
					maxLevelReached = 26;
					setForm(createForm(4, null));
				}
				else if (text.equals("23*"))
				{
					maxLevelReached = 30;
					setForm(createForm(4, null));
				}
				break;
		}
	}

	protected final void drawSplash()
	{
		// Splash index 2 is left undrawn.
		if (splashIndex != 2)
		{
			super.drawSplash();
		}
	}

	/**
	 * Draws the loading screen while slot 1 holds its image. Slot 1 is centred 8 pixels below the
	 * middle, slots 35 and 37 go at fixed top-left positions, and the title in slot 0 sits 10
	 * pixels above the bottom edge.
	 */
	protected final void onIdle()
	{
		javax.microedition.lcdui.Image image = GMIDlet.images[1];
		if (image != null)
		{
			int width = MainCanvas.width;
			int height = MainCanvas.height;
			graphics.setColor(0x12004D);
			graphics.fillRect(0, 0, width, height);
			int x = width >> 1;
			int y = height >> 1;
			y += 8;
			graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
			image = GMIDlet.images[35];
			if (image != null)
			{
				graphics.drawImage(image, 10, 10, Graphics.TOP | Graphics.LEFT);
			}
			image = GMIDlet.images[37];
			if (image != null)
			{
				graphics.drawImage(image, 8, 36, Graphics.TOP | Graphics.LEFT);
			}
			image = GMIDlet.images[0];
			if (image != null)
			{
				graphics.drawImage(image, x, MainCanvas.height - 10,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (demoMode)
			{
				GMIDlet.drawImageById(4, MainCanvas.width, 0, Graphics.TOP
						| Graphics.RIGHT);
			}
		}
	}

	final void drawItems(Graphics g, int anchor, MenuScreen form,
			UiElement item, boolean focused)
	{
		super.drawItems(g, anchor, form, item, focused);
		// Item 500 is the progress row built by form type 9. It gets the pair icon and a bar of
		// countCompleted against 26, the same cap countCompleted applies.
		if (item.id == 500)
		{
			pairSprites[0].paint(125, item.marginY + 8);
			pairSprites[0].updateAnimation();
			GameWorld.drawBar(26, countCompleted(), 0, 40, 13, 110, 6404091, 4555680, 13548964, 13259264, 15625984, 11590653, 4018539, 0);
		}
	}

	/**
	 * Adds per-screen overlays. Positions subtract the graphics translation so they stay fixed on
	 * screen however the form has scrolled.
	 */
	protected final void onFrame()
	{
		Graphics g = GMIDlet.graphics;
		int valueX;
		UiElement item;
		int x;
		int y;
		int lineHeight;
		int lineStep;
		int minutes;
		int seconds;
		int iconX;
		boolean timed;
		switch (form.type)
		{
			case 5:
				if (backSprite != null)
				{
					// Form type 5 is the level intro; its back sprite animates one third of the
					// way down the screen.
					backSprite.paint(0, -g.getTranslateY() + MainCanvas.height / 3);
					backSprite.updateAnimation();
				}
				break;
			// Result screen after a level. Rank text comes first, then the time. Timed levels add
			// the target time and the first stats byte; other levels add key and coin counts.
			case 68:
				x = -g.getTranslateX() + 12;
				valueX = -g.getTranslateX() + 205;
				y = -g.getTranslateY() + 132;
				iconX = -g.getTranslateX() + 222;
				int i = 0;
				lineHeight = BitmapFont.getLineHeight(0);
				lineStep = BitmapFont.getLineHeight(1) + 2;
				// The same test that recordTime uses: game modes 1, 3 and 8 are scored by
				// collectibles and every other mode is timed.
				timed = GameWorld.gameMode != 1
						&& GameWorld.gameMode != 3 && GameWorld.gameMode != 8;
				BitmapFont.drawString(0, strings[6], x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
				for (i = 0; i < rankLines.length; i++)
				{
					BitmapFont.drawString(1, rankLines[i], x, y, Graphics.TOP | Graphics.LEFT);
					y += lineStep;
				}
				y += lineHeight;
				// time * 70 >> 10 converts ticks to whole seconds, about 70/1024 seconds per tick;
				// for example 8778 ticks give 600 seconds, shown as 10:00. minutes first holds the
				// whole seconds: after the next two lines it holds minutes.
				minutes = GameWorld.time * 70 >> 10;
				seconds = minutes % 60;
				minutes /= 60;
				BitmapFont.drawString(1, strings[32], x, y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawString(1, minutes + (seconds < 10 ? ":0" : ":") + seconds, valueX, y, Graphics.TOP | Graphics.RIGHT);
				// The goal icon appears only when the run finished within the budget.
				if (timed && GameWorld.time <= GameWorld.timeBudget && pairSprites != null)
				{
					pairSprites[0].paint(iconX, y + 13);
				}
				y += lineStep;
				int targetMinutes;
				byte livesLost;
				if (timed)
				{
					targetMinutes = GameWorld.timeBudget * 70 >> 10;
					seconds = targetMinutes % 60;
					targetMinutes /= 60;
					BitmapFont.drawString(1, strings[33], x, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(1, targetMinutes + (seconds < 10 ? ":0" : ":") + seconds, valueX, y, Graphics.TOP | Graphics.RIGHT);
					y += lineStep;
					// Shows the value recordTime stored for this level, 3 minus deaths or a lower
					// earlier value; the icon appears when it is 0.
					livesLost = stats[currentIndex << 2];
					BitmapFont.drawString(1, strings[36], x, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(1, "" + livesLost, valueX, y, Graphics.TOP | Graphics.RIGHT);
					if (livesLost == 0 && pairSprites != null)
					{
						pairSprites[0].paint(iconX, y + 13);
					}
				}
				else
				{
					if (GameWorld.totalKeys > 0)
					{
						BitmapFont.drawString(1, strings[34], x, y, Graphics.TOP | Graphics.LEFT);
						BitmapFont.drawString(1, GameWorld.keys + "/" + GameWorld.totalKeys, valueX, y, Graphics.TOP | Graphics.RIGHT);
						if (pairSprites != null)
						{
							// Sequence 0 when all keys were collected, sequence 1 otherwise.
							pairSprites[GameWorld.keys == GameWorld.totalKeys ? 0 : 1].paint(iconX, y + 13);
						}
						y += lineStep;
					}
					if (GameWorld.totalCoins > 0)
					{
						BitmapFont.drawString(1, strings[35], x, y, Graphics.TOP | Graphics.LEFT);
						BitmapFont.drawString(1, GameWorld.coins + "/" + GameWorld.totalCoins, valueX, y, Graphics.TOP | Graphics.RIGHT);
						if (pairSprites != null)
						{
							pairSprites[GameWorld.coins == GameWorld.totalCoins ? 0 : 1].paint(iconX, y + 13);
						}
					}
				}
				if (pairSprites != null)
				{
					// Advanced once per frame after all paints, so both icon rows animate
					// together.
					pairSprites[0].updateAnimation();
				}
				break;
			case 69:
			case 70:
			case 71:
			case 72:
				item = form.selectedItem;
				// The selected item's id is 100 plus its level index, so subtracting 100 recovers
				// the slot in bestTimes, targetTimes and stats.
				int recordIndex = item.id - 100;
				int bestTime = bestTimes[recordIndex];
				// Nothing is drawn for a level that was never finished.
				if (bestTime != 0)
				{
					int targetTime = targetTimes[recordIndex];
					x = -g.getTranslateX() + 18;
					y = -g.getTranslateY() + 174;
					valueX = -g.getTranslateX() + 176;
					iconX = -g.getTranslateX() + 194;
					lineStep = BitmapFont.getLineHeight(0) + 5;
					minutes = bestTime * 70 >> 10;
					seconds = minutes % 60;
					minutes /= 60;
					BitmapFont.drawString(0, strings[32], x, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(0, minutes + (seconds < 10 ? ":0" : ":") + seconds, valueX, y, Graphics.TOP | Graphics.RIGHT);
					// A target of -1 marks a collectible level, which has no time to compare
					// against.
					if (targetTime != -1)
					{
						pairSprites[bestTime <= targetTime ? 0 : 1].paint(iconX, y + 8);
					}
					y += lineStep;
					if (targetTime != -1)
					{
						int offset = recordIndex << 2;
						byte lost = stats[offset];
						BitmapFont.drawString(0, strings[33], x, y, Graphics.TOP | Graphics.LEFT);
						minutes = targetTime * 70 >> 10;
						seconds = minutes % 60;
						minutes /= 60;
						BitmapFont.drawString(0, minutes + (seconds < 10 ? ":0" : ":") + seconds, valueX, y, Graphics.TOP | Graphics.RIGHT);
						y += lineStep;
						BitmapFont.drawString(0, strings[36], x, y, Graphics.TOP | Graphics.LEFT);
						BitmapFont.drawString(0, lost + "", valueX, y, Graphics.TOP | Graphics.RIGHT);
						pairSprites[lost == 0 ? 0 : 1].paint(iconX, y + 8);
					}
					else
					{
						// Collectible levels store coins, total coins, keys and total keys in that
						// order.
						int offset = recordIndex << 2;
						int coins = stats[offset++];
						int totalCoins = stats[offset++];
						int keys = stats[offset++];
						int totalKeys = stats[offset];
						if (totalKeys > 0)
						{
							BitmapFont.drawString(0, strings[34], x, y, Graphics.TOP | Graphics.LEFT);
							BitmapFont.drawString(0, keys + "/" + totalKeys, valueX, y, Graphics.TOP | Graphics.RIGHT);
							pairSprites[keys == totalKeys ? 0 : 1].paint(iconX, y + 8);
							y += lineStep;
						}
						if (totalCoins > 0)
						{
							BitmapFont.drawString(0, strings[35], x, y, Graphics.TOP | Graphics.LEFT);
							BitmapFont.drawString(0, coins + "/" + totalCoins, valueX, y, Graphics.TOP | Graphics.RIGHT);
							pairSprites[coins == totalCoins ? 0 : 1].paint(iconX, y + 8);
						}
					}
					pairSprites[0].updateAnimation();
				}
				break;
		}
	}

	/**
	 * Clears to white first; form type 10 gets nothing more. Forms with flag 0x100 skip the side
	 * art but still get the header band.
	 */
	protected final void clearScreen()
	{
		Graphics g = GMIDlet.graphics;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (form.type == 10)
		{
			return;
		}
		if ((form.flags & 0x100) == 0)
		{
			if (form.type == 67)
			{
				if (GMIDlet.images[21] != null)
				{
					GMIDlet.drawImageById(21, 0, height,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null)
				{
					GMIDlet
							.drawImageById(20, width, height,
									Graphics.BOTTOM | Graphics.RIGHT);
				}
				int id = -1;
				// Art follows the focused entry: 151 shows the newest level's type, and 152 to 155
				// show types 0 to 3 as images 29 to 32.
				switch (form.selectedItem.id)
				{
					case 151:
						id = 29 + levelWorlds[level2 - 1];
						break;
					case 152:
						id = 29;
						break;
					case 153:
						id = 30;
						break;
					case 154:
						id = 31;
						break;
					case 155:
						id = 32;
						break;
				}
				if (id != -1)
				{
					GMIDlet.drawImageById(id, 0, height - 19,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else if (form.type == 74)
			{
				if (GMIDlet.images[21] != null)
				{
					GMIDlet.drawImageById(21, 0, height,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null)
				{
					GMIDlet
							.drawImageById(20, width, height,
									Graphics.BOTTOM | Graphics.RIGHT);
				}
				// Images 29..32 are one per level type, so levelWorlds must stay within 0..3.
				int id = 29 + levelWorlds[level2 - 1];
				GMIDlet.drawImageById(id, 0, height - 19,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			else if (form.type == 9)
			{
				GMIDlet.drawImageById(34, width, 71, Graphics.TOP
						| Graphics.RIGHT);
				GMIDlet.drawImageTile(33, 178, 98, 5, 1, levelToPage(countCompleted()), 0);
			}
			else if (form.type == 68)
			{
				GMIDlet.drawImageById(34, width, 71, Graphics.TOP
						| Graphics.RIGHT);
				GMIDlet.drawImageTile(33, 178, 98, 5, 1, levelToPage(countCompleted()), 0);
				if (GMIDlet.images[21] != null)
				{
					GMIDlet.drawImageById(21, 0, height,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else
			{
				int id = -1;
				switch (form.type)
				{
					case 3:
						if (game == null)
						{
							id = 25;
						}
						break;
					case 2:
						id = 28;
						break;
					case 4:
						if (form.selectedItem.id == 12)
						{
							id = 22;
						}
						else if (form.selectedItem.id == 200)
						{
							id = 26;
						}
						else
						{
							// Other main menu entries map by position, so selectedIndex 3 gives
							// image 24. Item 200 sits at index 1 and has its own image.
							id = 22 + form.selectedIndex - 1;
						}
						break;
					case 8:
						id = 24;
						break;
					case 73:
					case 75:
						id = 26;
						break;
				}
				// Form type 7 gets neither corner image.
				if (GMIDlet.images[21] != null && form.type != 7)
				{
					GMIDlet.drawImageById(21, 0, height,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				if (id != -1 && GMIDlet.images[id] != null)
				{
					GMIDlet.drawImageById(id, 85, 160, Graphics.TOP
							| Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null && form.type != 7)
				{
					GMIDlet
							.drawImageById(20, width, height,
									Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
		// The header band is 7 pixels plus the heights of images 35 and 0, followed by a 5-pixel
		// black line.
		int headerHeight = 7 + GMIDlet.getImageHeight(35)
		+ GMIDlet.getImageHeight(0);
		g.setColor(0x12004D);
		g.fillRect(0, 0, width, headerHeight);
		g.setColor(0x000000);
		g.fillRect(0, headerHeight, width, 5);
		if (demoMode)
		{
			GMIDlet.drawImageById(4, width, 0, Graphics.TOP
					| Graphics.RIGHT);
		}
		GMIDlet.drawImageById(35, 18, 7, Graphics.TOP
				| Graphics.LEFT);
		// The level intro replaces the header with a 180-pixel dark band over a white lower area.
		if (form.type == 5)
		{
			g.setColor(0x12004D);
			g.fillRect(0, 0, width, 180);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 180, width, height - 180);
			g.setColor(0x000000);
			g.fillRect(0, 180, width, 5);
			if (demoMode)
			{
				GMIDlet.drawImageById(4, width, 0, Graphics.TOP
						| Graphics.RIGHT);
			}
		}
	}

	/**
	 * Base screens come from the superclass, and only type 4 is changed: the bonus entry, id 200,
	 * is inserted at position 1. Every other type is built here, and unknown types return null.
	 */
	public final MenuScreen createForm(int type, MenuScreen parent)
	{
		MenuScreen form = super.createForm(type, parent);
		if (form != null)
		{
			if (type == 4)
			{
				UiElement item;
				if (maxLevelReached >= 26)
				{
					item = new UiElement(0, -1, strings[29]);
				}
				else
				{
					item = new UiElement(0, -1, strings[29]);
				}
				item.id = 200;
				form.items.insertElementAt(item, 1);
				form.refresh();
			}
			return form;
		}
		switch (type)
		{
			case 5:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), -1, -1, type);
				form.flags |= 1;
				form.textAnchor = 17;
				form.marginLeft = (mainForm.width >> 1) + 7;
				form.margin = 200;
				form.createItemWithText(1, 31, null);
				// Bonus levels are labelled with strings[30] and a number, so level 28 shows
				// number 3. Other levels get a name only when their levelFlags entry is
				// non-negative.
				if (level >= 26 && level <= 30)
				{
					UiElement item = new UiElement(1, -1, strings[30] + " " + (level - 26 + 1));
					item.font = 1;
					form.addItem(item);
				}
				else
				{
					byte nameIndex = levelFlags[level];
					if (nameIndex >= 0)
					{
						UiElement item = new UiElement(1, -1, strings[nameIndex + 7 + 4]);
						item.font = 1;
						form.addItem(item);
					}
				}
				form.refresh();
				break;
			}
			case 9:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 0x109;
				form.createItem(1, texts[32] + ":");
				UiElement item;
				item = form.createItem(1, Integer.toString(totalScore));
				item.font = 1;
				int completed = countCompleted();
				item = form.createItem(1, strings[5] + ":");
				item.id = 500;
				item.marginY = 20;
				int page = levelToPage(completed);
				item = form.createItem(1, strings[6] + ":");
				item.marginY = 40;
				// The rank text for the current completion page is wrapped, and every wrapped row
				// is switched to font 1.
				String[] rows = MenuScreen.wrapText(strings[page], getWidth() - 15, 1);
				int firstRow = form.items.size();
				form.createItem(2, rows);
				for (int i = 0; i < rows.length; i++)
				{
					item = (UiElement) form.items.elementAt(i + firstRow);
					item.font = 1;
				}
				// With a base URL set, a spacer item and a left soft item with id 59 are added.
				if (UrlSigner.baseUrl != null)
				{
					item = new UiElement(1, 60);
					item.marginY <<= 2;
					item.font = 2;
					form.addItem(item);
					item = new UiElement(4, null, GMIDlet.images[42]);
					item.labelIndex = 60;
					item.id = 59;
					form.leftItem = item;
				}
				form.rightItem = new UiElement(3, 14, mainForm);
				form.listener = this;
				form.refresh();
				break;
			}
			case 66:
			{
				form = new MenuScreen(width - 15, height, 0, -1, type);
				form.flags |= 0x20000;
				form.textAnchor = 17;
				form.marginLeft = (mainForm.width >> 1) + 7;
				UiElement item = form.createItem(1, "");
				item.labelIndex = 38;
				form.leftItem = null;
				form.rightItem = null;
				form.refresh();
				break;
			}
			case 67:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 1;
				form.listener = this;
				form.rightItem = new UiElement(3, 14, mainForm);
				// The first entry continues: id 57 when the demo limit is reached, 151 to play the
				// newest level, or 501 to reset once all 22 are unlocked.
				if (demoMode && level2 >= 5)
				{
					form.addItemWithId(new UiElement(0, 6), 57);
				}
				else if (level2 < 22)
				{
					form.addItemWithId(new UiElement(0, 6), 151);
				}
				else
				{
					form.addItemWithId(new UiElement(0, 61), 501);
				}
				// Shows one record category per type reached so far: levelWorlds of the current
				// level plus one entries, labelled strings[7] onward.
				int worldCount = levelWorlds[level2 - 1] + 1;
				for (int i = 0; i < worldCount; i++)
				{
					form.addItemWithId(new UiElement(0, -1, strings[i + 7]), 152 + i);
				}
				form.refresh();
				break;
			}
			case 68:
			{
				form = new MenuScreen(width - 15, height, 0, -1, type);
				form.leftItem = new UiElement(0, 6);
				if (demoMode && ready)
				{
					ready = false;
					form.leftItem.id = 57;
				}
				else
				{
					// Reaching 13 completion points for the first time unlocks the bonus set and
					// enables main menu item 1, the bonus entry that type 4 inserts.
					if (maxLevelReached == 0 && countCompleted() >= 13)
					{
						maxLevelReached = 26;
						UiElement item = (UiElement) mainForm.items.elementAt(1);
						item.type = 0;
						item.font = 1;
						form.leftItem.id = 201;
					}
					else if (level2 == 22)
					{
						form.leftItem.id = 6;
						form.rightItem = null;
					}
					else
					{
						setupMenuItem(form);
					}
				}
				form.listener = this;
				form.refresh();
				int page = levelToPage(countCompleted());
				// Kept for onFrame, which draws these lines on this screen.
				rankLines = MenuScreen.wrapText(strings[page], getWidth() - 15, 1);
				break;
			}
			case 76:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 1;
				String[] confirmLines = MenuScreen.wrapText(strings[31], getWidth() - 15, 0);
				for (byte i = 0; i < confirmLines.length; i++)
				{
					form.createItem(1, confirmLines[i]);
				}
				form.listener = this;
				form.leftItem = new UiElement(0, 6);
				setupMenuItem(form);
				form.refresh();
				break;
			}
			case 78:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.textAnchor = 17;
				form.marginLeft = form.width / 2;
				form.createItem(2, texts[62]);
				UiElement ok = new UiElement(0, 23, mainForm);
				ok.id = 502;
				form.leftItem = ok;
				form.rightItem = new UiElement(3, 24, parent);
				form.listener = this;
				form.refresh();
				break;
			}
			case 73:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 1;
				form.listener = this;
				form.rightItem = new UiElement(3, 14, parent);
				for (int i = 0; i < 4; i++)
				{
					// Category items use ids 157 to 160, which handleAction turns into form types
					// 14 to 17.
					form.addItemWithId(new UiElement(0, -1, strings[25 + i]), 157 + i);
				}
				form.refresh();
				break;
			}
			case 69:
			case 70:
			case 71:
			case 72:
			{
				// Types 69 to 72 list the unlocked levels of types 0 to 3. Each item id is 100
				// plus the level index, and unnamed levels are left out.
				int world = type - 69;
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 1;
				form.listener = this;
				form.rightItem = new UiElement(0, 14);
				form.rightItem.id = 12;
				for (int i = 0; i < level2; i++)
				{
					if (levelWorlds[i] == world)
					{
						byte nameIndex = levelFlags[i];
						if (nameIndex >= 0)
						{
							form.addItemWithId(new UiElement(0, -1, strings[7 + 4 + nameIndex]), 100 + i);
						}
					}
				}
				form.refresh();
				break;
			}
			case 74:
			{
				form = new MenuScreen(width - 15, height, 0, -1, type);
				form.textAnchor = 17;
				form.marginLeft = width >> 1;
				UiElement worldLabel = new UiElement(1, -1, strings[7 + levelWorlds[level2 - 1]]);
				worldLabel.marginY = height >> 2;
				worldLabel.font = 1;
				form.addItem(worldLabel);
				form.leftItem = new UiElement(0, 6);
				form.leftItem.id = 151;
				form.listener = this;
				form.refresh();
				break;
			}
			case 75:
			{
				form = new MenuScreen(getWidth() - 15, getHeight(), 0, -1, type);
				form.flags |= 1;
				// Lists one item per unlocked bonus level, so maxLevelReached 28 gives three items
				// with ids 161 to 163.
				int rows = maxLevelReached - 26;
				for (int i = 0; i <= rows; i++)
				{
					form.addItemWithId(new UiElement(0, -1, strings[30] + " " + (i + 1)), 161 + i);
				}
				form.listener = this;
				form.rightItem = new UiElement(3, 14, mainForm);
				form.refresh();
				// Preselects the bonus level after the last one started, wrapping after five;
				// lastSelected -1 selects the first item.
				int selected = (lastSelected + 1) % 5;
				form.selectedIndex = selected;
				form.selectedItem = (UiElement) form.items.elementAt(selected);
				break;
			}
		}
		return form;
	}

	/**
	 * Picks the result screen's soft items. After an unlock, the left item opens the type intro
	 * (156) if the new level's type differs from the previous one and plays it directly (151)
	 * otherwise, and the right item returns to the hub. This needs level2 of at least 2, which
	 * holds whenever tryAdvance sets flag.
	 */
	private static void setupMenuItem(MenuScreen form)
	{
		if (flag)
		{
			boolean worldChanged = levelWorlds[level2 - 2] != levelWorlds[level2 - 1];
			form.leftItem.id = worldChanged ? 156 : 151;
			form.rightItem = new UiElement(0, 14);
			form.rightItem.id = 150;
		}
		else if (currentIndex == 20)
		{
			form.leftItem.id = 3;
		}
		else
		{
			form.leftItem.id = 150;
		}
	}

	public final void handleAction(UiElement item, MenuScreen form)
	{
		super.handleAction(item, form);
		if (item == null)
		{
			return;
		}
		// Ids 157 to 160 map to form types 14 to 17, ids 100 to 131 start that level index, and
		// ids 161 to 165 start bonus levels 26 to 30.
		if (item.id >= 157 && item.id < 161)
		{
			setForm(createForm(item.id - 157 + 14, form));
		}
		else if (item.id >= 100 && item.id < 132)
		{
			level = item.id - 100;
			GameWorld.retry = false;
			enterState();
		}
		else if (item.id >= 161 && item.id <= 165)
		{
			// Id 163 gives level 28 and lastSelected 2.
			level = 26 + (item.id - 161);
			GameWorld.retry = false;
			lastSelected = item.id - 161;
			enterState();
		}
		else
		{
			int formType;
			switch (item.id)
			{
				// Clears progress and saves, then falls through on purpose so case 12 opens the
				// type intro, because level2 is now 1. maxLevelReached is left as it is.
				case 502:
					level2 = 1;
					for (int i = 0; i < entryCount; i++)
					{
						bestTimes[i] = 0;
						targetTimes[i] = 0;
					}
					for (int i = 0; i < entryCount << 2; i++)
					{
						stats[i] = 0;
					}
					totalScore = 0;
					saveRecord();
				case 12:
					// With only the first level unlocked, the type intro comes before the hub.
					formType = level2 == 1 ? 74 : 67;
					break;
				case 17:
					GameWorld.retry = true;
					enterState();
					return;
				case 13:
					formType = 73;
					break;
				case 10:
					GMIDlet.images[0] = loadLanguageImage("/title__");
					return;
				case 200:
					// The bonus list opens only once unlocked; otherwise text 32 is shown.
					lastSelected = -1;
					if (maxLevelReached > 0)
					{
						formType = 75;
					}
					else
					{
						setForm(createTextForm(32, form));
						return;
					}
					break;
				case 150:
					setForm(createForm(67, null));
					return;
				case 501:
					formType = 78;
					break;
				case 151:
					level = level2 - 1;
					GameWorld.retry = false;
					enterState();
					return;
				case 152:
					setForm(createForm(69, null));
					return;
				case 153:
					setForm(createForm(70, null));
					return;
				case 154:
					setForm(createForm(71, null));
					return;
				case 155:
					setForm(createForm(72, null));
					return;
				case 201:
					formType = 76;
					break;
				case 156:
					formType = 74;
					break;
				default:
					// Any other id keeps the current screen.
					return; // don't change form
			}
			setForm(createForm(formType, form));
		}
	}

	/**
	 * The previous world is unloaded before a new one is built. currentIndex is set so recordTime
	 * writes to the level being played, and the intro screen is shown before state switches to 4.
	 */
	private void enterState()
	{
		if (game != null)
		{
			game.unload();
		}
		currentIndex = level;
		game = new GameWorld(this);
		setForm(createForm(5, null));
		state = 4;
	}

	/**
	 * Ids above 26 only raise maxLevelReached, up to 30, and return false. A main-level id at or
	 * beyond level2 unlocks id + 1 and returns true. With level2 = 3 and id = 3, level2 becomes 4;
	 * if levelFlags[3] is negative, the recursive call moves it to 5. An id of 26 itself takes the
	 * main path and is capped at 22.
	 */
	public static boolean tryAdvance(final int id)
	{
		if (id > 26)
		{
			if (id <= 30 && id > maxLevelReached)
			{
				maxLevelReached = id;
			}
			return false;
		}
		if (id >= level2)
		{
			level2 = id + 1;
			flag = true;
			if (demoMode && level2 > 5)
			{
				level2 = 5;
				ready = true;
				flag = false;
			}
			else if (level2 > 22)
			{
				level2 = 22;
				flag = false;
			}
			else if (levelFlags[level2 - 1] < 0)
			{
				tryAdvance(level2);
				// The recursive call may clear flag through its cap branches, so it is set again
				// here.
				flag = true;
			}
			return true;
		}
		// Replaying an older level leaves progress as it is and clears flag.
		flag = false;
		return false;
	}

	/**
	 * The first completion stores the values directly. Later runs keep the best of each: the
	 * lowest time, the highest coin and key counts and the lowest first stats byte for timed
	 * levels. Every call adds the run's score to totalScore.
	 */
	public static void recordTime()
	{
		if (bestTimes[currentIndex] == 0)
		{
			bestTimes[currentIndex] = GameWorld.time;
			if (GameWorld.gameMode != 1
					&& GameWorld.gameMode != 3 && GameWorld.gameMode != 8)
			{
				targetTimes[currentIndex] = GameWorld.timeBudget;
				int offset = currentIndex << 2;
				stats[offset] = (byte) (3 - GameWorld.deaths);
			}
			else
			{
				// A target time of -1 marks a level scored by collectibles rather than time;
				// countCompleted and the record screen branch on this value.
				targetTimes[currentIndex] = -1;
				int offset = currentIndex << 2;
				stats[offset++] = (byte) GameWorld.coins;
				stats[offset++] = (byte) GameWorld.totalCoins;
				stats[offset++] = (byte) GameWorld.keys;
				stats[offset] = (byte) GameWorld.totalKeys;
			}
		}
		else
		{
			if (GameWorld.gameMode != 1
					&& GameWorld.gameMode != 3 && GameWorld.gameMode != 8)
			{
				// For timed levels the stored target time can only shrink: it takes the smallest of
				// the previous target, the previous best time and the new budget, and that value
				// becomes the next budget.
				int lowest = Math.min(targetTimes[currentIndex], bestTimes[currentIndex]);
				targetTimes[currentIndex] = Math.min(GameWorld.timeBudget, lowest);
				GameWorld.timeBudget = targetTimes[currentIndex];
				bestTimes[currentIndex] = Math.min(GameWorld.time, bestTimes[currentIndex]);
				int offset = currentIndex << 2;
				stats[offset] = (byte) Math.min(3 - GameWorld.deaths, stats[offset]);
			}
			else
			{
				bestTimes[currentIndex] = Math.min(GameWorld.time, bestTimes[currentIndex]);
				targetTimes[currentIndex] = -1;
				int offset = currentIndex << 2;
				// The array index is evaluated before the right side, so offset - 1 there is the
				// slot being written and the new count is compared with its previous value.
				stats[offset++] = (byte) Math.max(GameWorld.coins, stats[offset - 1]);
				stats[offset++] = (byte) GameWorld.totalCoins;
				stats[offset++] = (byte) Math.max(GameWorld.keys, stats[offset - 1]);
				stats[offset] = (byte) GameWorld.totalKeys;
			}
		}
		totalScore += GameWorld.displayedScore;
		SoundPlayer.playSound(0);
	}

	public static String getHelpText(int page, int index)
	{
		return MainCanvas.helpTexts[page][index];
	}

	/**
	 * Maps 0 to 26 completion points onto rank pages 0 to 4: 1 gives 0, 13 gives 60 / 26 = 2, and
	 * 26 gives 125 / 26 = 4.
	 */
	private static int levelToPage(int completed)
	{
		if (completed > 0)
		{
			return (completed - 1) * 5 / 26;
		}
		return 0;
	}

	/**
	 * Each level earns up to two points. A collectible level scores one for all coins and one for
	 * all keys, each only when its total is above zero. A timed level scores one for a best time
	 * within its target and one when its first stats byte is 0. Unplayed levels, with target 0,
	 * score nothing, and the sum is capped at 26.
	 */
	private static int countCompleted()
	{
		int completed = 0;
		for (int i = 0; i < bestTimes.length; i++)
		{
			int targetTime = targetTimes[i];
			if (targetTime == -1)
			{
				int offset = i << 2;
				int collected = stats[offset++];
				int total = stats[offset++];
				if (collected == total && stats[offset - 1] > 0)
				{
					completed++;
				}
				collected = stats[offset++];
				total = stats[offset++];
				if (collected == total && stats[offset - 1] > 0)
				{
					completed++;
				}
			}
			else if (targetTime != 0)
			{
				if (bestTimes[i] <= targetTimes[i])
				{
					completed++;
				}
				if (stats[i << 2] == 0)
				{
					completed++;
				}
			}
		}
		if (completed > 26)
		{
			completed = 26;
		}
		return completed;
	}
}
