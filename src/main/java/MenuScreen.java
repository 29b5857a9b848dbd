/*
 * Keeps a scrolling list of UiElement rows, some built by word-wrapping text with wrapText, and
 * shows only the rows that fit below a header and above a soft-key line. refresh selects the first
 * selectable visible row. handleKey then moves the selection through moveSelection, cycles option
 * values, or passes an action item to the listener or to the display. updateSoftKeys runs after
 * each selection change and works out the soft-key labels and icons that paint draws. The static
 * display must be set before handleKey or paint runs. run repaints every 100 ms while the static
 * repaintThread is non-null, and each paint call clears that field, which ends the loop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {

	/**
	 * Receives handleAction for every activated item; when null, activation still switches forms
	 * or plays the sound.
	 */
	public MainCanvas listener;

	/**
	 * Shared by every instance for repaint, setForm and screen size.
	 */
	public static MainCanvas display;

	private boolean active = false;
	/**
	 * An item of type 4 gives the left label and icon directly; types 0 and 3 give a label through
	 * labelOf; a marker of 0 or more picks an icon from GMIDlet.images.
	 */
	public UiElement leftItem;
	public UiElement rightItem;
	private String leftText;
	private String rightText;
	private Image leftIcon;
	private Image rightIcon;
	/**
	 * Passed as the anchor to drawItems and to each row's paint; 20 is the MIDP TOP|LEFT
	 * combination.
	 */
	public int textAnchor = 20;

	/**
	 * Both margins translate the rows in paint; margin also comes off the available height in
	 * computeVisibleCount.
	 */
	public int marginLeft = 0;
	public int margin = 15;
	/**
	 * Vector order is display order; selectedIndex and topIndex index into it.
	 */
	final Vector items = new Vector();
	public UiElement selectedItem;

	public int selectedIndex = -1;
	private int topIndex;
	/**
	 * Number of rows that fit starting at topIndex; -1 until computeVisibleCount first runs.
	 */
	private int visibleCount = -1;

	/**
	 * Usable height after header deductions; the soft keys and scroll arrows are placed relative
	 * to it.
	 */
	public int height;
	public final int width;
	/**
	 * A positive value replaces height minus margin as the available height; a negative value is
	 * subtracted, so the default -1 adds one pixel.
	 */
	public int overrideHeight = -1;
	private int headerImage = -1;

	private int titleIndex = -1;
	/**
	 * Bit 0x100 turns off the wrap-around from first to last row in moveSelection.
	 */
	public int flags;
	public final int type;
	/**
	 * Written into each type 0 or 8 item's font field by paint, with focusedState going to the
	 * selected row.
	 */
	private int normalState = 1;
	private int focusedState = 2;
	public int labelFont = 0;
	/**
	 * wrapText breaks after the earliest of these characters, and the character stays at the end
	 * of the word before the break.
	 */
	private static char wordBreakChars[] = {
			'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'

	};

	/**
	 * run loops while this is non-null.
	 */
	public static Thread repaintThread;

	public MenuScreen(final int width, final int height, final int headerImageIndex, final int unused, final int type) {
		// The fourth argument is not used (callers pass -1); updateSoftKeys compares type with 7.
		this.type = type;
		this.width = width;
		this.height = height;
		// A header costs its own image height plus 31 pixels, matching the two translations paint
		// applies; for example a 40-pixel header on a 320-pixel screen leaves 249.
		if (headerImageIndex >= 0) {
			this.headerImage = headerImageIndex;
			this.height -= GMIDlet.getImageHeight(headerImageIndex);
		}
		if (headerImageIndex >= 0) {
			this.height -= 31;
		}
		marginLeft = 18;
		// This tests the argument, so on 320-pixel screens margin becomes 35 even after the header
		// deduction.
		if (height == 320)
			margin = margin + 20;
	}

	public final void addItemWithId(final UiElement element, final int id) {
		element.id = id;
		this.addItem(element);
	}

	public final void addItem(final UiElement element) {
		this.items.addElement(element);
		// The back-reference ties the element to this menu.
		element.menu = this;
	}

	public final UiElement createItem(final int type, final Object value) {
		// Type 2 text becomes unselectable type 1 rows and returns null. Newlines split it; a ';'
		// splits only where no newline is left from the current start. So "a\nb;c" gives rows "a",
		// "b" and "c".
		if ((type == 2) && (value != null)) {
			if (value instanceof String) {
				final String text = (String) value;
				int start = 0;
				int end = text.indexOf("\n");
				if (end < 0)
					if ((end = text.indexOf(";")) < 0)
						end = text.length();
				// Text starting with a newline is added whole as one unwrapped row.
				if (end == 0)
					this.items.addElement(new UiElement(1, null, text));
				else
					while (start < text.length()) {
						// The wrap width leaves 15 pixels spare, and marginY is zeroed so that
						// wrapped rows stack with no gap.
						final String[] lines = wrapText(text.substring(start, end), this.width - 15, 0);
						for (int k = 0; k < lines.length; k++) {
							final UiElement element = new UiElement(1, null, lines[k]);
							element.marginY = 0;
							this.items.addElement(element);
						}

						start = end + 1;
						if ((end = text.indexOf("\n", start)) < 0)
							if ((end = text.indexOf(";", start)) < 0)
								end = text.length();
					}
			} else {
				// Any non-String value is taken as a String[], and each entry goes through the
				// same splitting.
				final int n = ((String[]) value).length;
				for (int i = 0; i < n; i++)
					this.createItem(2, ((String[]) value)[i]);

			}
			return null;
		}

		final UiElement element = new UiElement(type, null, value);

		this.items.addElement(element);
		element.menu = this;

		return element;
	}

	/**
	 * Like createItem, but type 2 always ends by appending the wrapped text
	 * MainCanvas.texts[textIndex], or the text "Error!" when textIndex is negative and there is
	 * no value. Only newlines split the text here, and the full width is used.
	 */
	public final UiElement createItemWithText(final int type, final int textIndex, final Object value) {
		if (type == 2) {
			if (value != null) {
				if (value instanceof String) {
					final String text = (String) value;
					int start = 0;
					int end = text.indexOf("\n");
					if (end < 0)
						end = text.length();
					while (start < text.length()) {
						final String[] lines = wrapText(text.substring(start, end), this.width, 0);
						for (int k = 0; k < lines.length; k++)
							this.items.addElement(new UiElement(1, null, lines[k]));

						start = end + 1;
						if ((end = text.indexOf("\n", start)) < 0)
							end = text.length();
					}
				} else {
					final int n = ((String[]) value).length;
					for (int i = 0; i < n; i++)
						this.createItemWithText(2, -1, ((String[]) value)[i]);

				}
			}
			if (textIndex >= 0) {
				final String text = MainCanvas.texts[textIndex];
				int start = 0;
				int end = text.indexOf("\n");
				if (end < 0)
					end = text.length();
				while (start < text.length()) {
					final String[] lines = wrapText(text.substring(start, end), this.width, 0);
					for (int k = 0; k < lines.length; k++)
						this.items.addElement(new UiElement(1, null, lines[k]));

					start = end + 1;
					if ((end = text.indexOf("\n", start)) < 0)
						end = text.length();
				}
			} else if (value == null)
				this.createItemWithText(2, -1, "Error!");
			return null;
		}

		UiElement element;
		// A text index other than -1 is handed to the UiElement constructor in place of null.
		if (textIndex != -1)
			element = new UiElement(type, textIndex, value);
		else
			element = new UiElement(type, null, value);
		this.items.addElement(element);
		element.menu = this;
		return element;
	}

	public final void refresh() {
		// Starting from the top, the first selectable row within the visible window is chosen. If
		// none is selectable, the last visible row is chosen. For an empty list, selectedIndex
		// ends at -1 and selectedItem keeps its old value.
		this.topIndex = 0;
		this.selectedIndex = -1;
		this.computeVisibleCount();
		int n = Math.min(this.visibleCount, this.items.size());
		while (++this.selectedIndex < n && !((UiElement) this.items.elementAt(this.selectedIndex)).isSelectable())
			;
		if (this.selectedIndex == n)
			this.selectedIndex = n - 1;
		if (this.selectedIndex >= 0)
			this.selectedItem = (UiElement) this.items.elementAt(this.selectedIndex);
		this.updateSoftKeys();
	}

	private void computeVisibleCount() {
		int usedHeight = 0;
		final int size = this.items.size();
		// Example: height 289, margin 15 and a 12-pixel line give 289-15-23 = 251, so rows of 20
		// pixels with marginY 2 fit eleven (242), and the twelfth (264) stops the count.
		int availableHeight = this.height - this.margin;
		if (this.overrideHeight > 0) {
			availableHeight = this.overrideHeight;
		}
		// Reserves one font line plus 11 pixels for the soft-key line.
		availableHeight -= (BitmapFont.getLineHeight(0) - 1 + 12);
		if (this.overrideHeight < 0)
			availableHeight -= this.overrideHeight;
		int j;
		for (j = this.topIndex; j < size; j++) {
			final UiElement uiElement = (UiElement) this.items.elementAt(j);
			if ((usedHeight += uiElement.getHeight() + uiElement.marginY) > availableHeight)
				break;
		}
		this.visibleCount = j - this.topIndex;
	}

	private void moveSelection(final boolean up) {
		if (this.items.size() == 0)
			return;
		if (up) {
			// Selection may go one row above the window, which makes the window scroll. At that
			// bound, with wrapping allowed, the selection jumps to the last item. The window is
			// then placed using the current visibleCount.
			final int firstReachable = Math.max(0, this.topIndex - 1);
			if ((this.selectedIndex == firstReachable) && (this.flags & 0x100) == 0) {
				this.selectedIndex = this.items.size() - 1;
				this.selectedItem = (UiElement) this.items.elementAt(this.selectedIndex);
				this.topIndex = this.items.size() - this.visibleCount;
				this.computeVisibleCount();
				this.updateSoftKeys();
				return;
			}
			// Non-selectable rows are skipped, but if the bound is reached first, the selection
			// stops on it anyway.
			while (this.selectedIndex > firstReachable)
				if (((UiElement) this.items.elementAt(--this.selectedIndex)).isSelectable())
					break;
			// Scrolls one row at a time and recomputes, because rows differ in height.
			while (this.selectedIndex < this.topIndex) {
				--this.topIndex;
				this.computeVisibleCount();
			}
		} else {
			// The downward bound is the first row below the window, capped at the last item; at
			// that bound the selection wraps to the top.
			final int lastReachable = Math.min(this.items.size() - 1, this.topIndex + this.visibleCount);
			if ((this.selectedIndex == lastReachable) && (this.flags & 0x100) == 0) {
				this.selectedIndex = 0;
				this.selectedItem = (UiElement) this.items.elementAt(this.selectedIndex);
				this.topIndex = 0;
				this.computeVisibleCount();
				this.updateSoftKeys();
				return;
			}
			while (this.selectedIndex < lastReachable)
				if (((UiElement) this.items.elementAt(++this.selectedIndex)).isSelectable())
					break;
			// Scrolls down until the selected row falls inside the window, recomputing after each
			// step.
			while (this.selectedIndex >= this.topIndex + this.visibleCount) {
				++this.topIndex;
				this.computeVisibleCount();
			}
		}
		this.selectedItem = (UiElement) this.items.elementAt(this.selectedIndex);
		this.updateSoftKeys();
	}

	public final void updateSoftKeys() {
		this.leftText = null;
		this.rightText = null;
		this.leftIcon = null;
		this.rightIcon = null;
		// Left label priority: a type 4 left item, then the selected item's kind, then labelOf.
		// For a selected type 0 item, texts[15] is used when it carries a String, UiElement or
		// index array with no labelIndex. Otherwise texts[16] is used, unless this menu's type is
		// 7. rightText is only ever set by labelOf.
		if (this.selectedItem != null)
			if ((this.leftItem != null) && (this.leftItem.type == 4)) {
				this.leftText = MainCanvas.texts[this.leftItem.labelIndex];
				this.leftIcon = (Image) this.leftItem.value;
			} else if (this.selectedItem.type == 0) {
				if (((this.selectedItem.value instanceof String) || (this.selectedItem.value instanceof UiElement) || (this.selectedItem.valueIndices != null)) &&
						(this.selectedItem.labelIndex == -1))

					this.leftText = MainCanvas.texts[15];
				else if (this.type != 7)

					this.leftText = MainCanvas.texts[16];

			} else if (this.selectedItem.type == 8) {
				this.leftText = MainCanvas.texts[15];
			}
		if (this.leftText == null)
			this.leftText = labelOf(this.leftItem);
		if (this.rightText == null)
			this.rightText = labelOf(this.rightItem);
		// Marker icons win over icons looked up by label.
		if ((this.leftItem != null) && (this.leftItem.marker >= 0))
			this.leftIcon = GMIDlet.images[this.leftItem.marker];
		if ((this.rightItem != null) && (this.rightItem.marker >= 0))
			this.rightIcon = GMIDlet.images[this.rightItem.marker];
		if (this.leftIcon == null)
			this.leftIcon = iconForLabel(this.leftText);
		if (this.rightIcon == null)
			this.rightIcon = iconForLabel(this.rightText);
	}

	/**
	 * Label equality with four texts entries picks an icon; any other label returns null, so paint
	 * draws the text.
	 */
	private static Image iconForLabel(final String label) {
		if (label != null) {
			if ((label.equals(MainCanvas.texts[15])) || (label.equals(MainCanvas.texts[23])) || (label.equals(MainCanvas.texts[6])))
				return GMIDlet.images[41];
			if (label.equals(MainCanvas.texts[16]))
				return GMIDlet.images[40];
			if (label.equals(MainCanvas.texts[14]))
				return GMIDlet.images[38];
			if (label.equals(MainCanvas.texts[24]))
				return GMIDlet.images[39];
		}
		return null;
	}

	/**
	 * Type 0 uses a String value directly or else the first entry of valueIndices; type 3 uses
	 * that first entry; other types and null give no label.
	 */
	private static String labelOf(final UiElement uiElement) {
		if (uiElement != null)
			if (uiElement.type == 0) {
				if (uiElement.value instanceof String)
					return (String) uiElement.value;
				return MainCanvas.texts[uiElement.valueIndices[0]];
			} else if (uiElement.type == 3) {
				return MainCanvas.texts[uiElement.valueIndices[0]];
			}
		return null;
	}

	public final void handleKey(final int keyCode) {
		UiElement actionItem = null;
		// Codes 6 and 56 move down and codes 1 and 50 move up; any other key falls through to the
		// activation checks.
		if ((keyCode == 6) || (keyCode == 56)) {
			this.moveSelection(false);
			display.repaint();
		} else if ((keyCode == 1) || (keyCode == 50)) {
			this.moveSelection(true);
			display.repaint();
		} else if ((this.selectedItem != null) && ((this.selectedItem.type == 0) || (this.selectedItem.type == 8))) {
			if ((keyCode == 2) ||
					(keyCode == 5) || (keyCode == 10) || (keyCode == 21) || (keyCode == 20) || (keyCode == 53) || (keyCode == 52) || (keyCode == 54)) {

				actionItem = this.selectedItem;
				// Option items step through their values with wrap-around: keys 2 and 52 go back
				// and the others go forward. With three values at index 0, key 2 gives -1, which
				// becomes 2. The item still counts as activated, so the listener is notified and
				// the sound plays.
				if ((this.selectedItem.value instanceof Object[]) &&
						(this.selectedItem.type == 0)) {
					if ((keyCode == 2) || (keyCode == 52)) {
						if (--this.selectedItem.selectedIndex < 0) {
							this.selectedItem.selectedIndex = ((Object[]) this.selectedItem.value).length - 1;
						}
					} else if (++this.selectedItem.selectedIndex == ((Object[]) this.selectedItem.value).length) {
						this.selectedItem.selectedIndex = 0;
					}
				} else if ((this.selectedItem.valueIndices != null) && (this.selectedItem.valueIndices.length > 1) &&
						(this.selectedItem.type == 0)) {
					if ((keyCode == 2) || (keyCode == 52)) {
						if (--this.selectedItem.selectedIndex < 0) {
							this.selectedItem.selectedIndex = this.selectedItem.valueIndices.length - 1;
						}
					} else if (++this.selectedItem.selectedIndex >= this.selectedItem.valueIndices.length) {
						this.selectedItem.selectedIndex = 0;
					}
				} else if ((keyCode == 2) || (keyCode == 5) || (keyCode == 52) || (keyCode == 54)) {
					actionItem = null;
				}
			}
			display.repaint();
		}
		// When nothing was activated, 10, 20, 21 and 53 go to the left soft key and 22 to the
		// right.
		if ((actionItem == null)
				&& ((keyCode == 21) || (keyCode == 20) || (keyCode == 10) || (keyCode == 53)) &&
				(this.leftItem != null))
			actionItem = this.leftItem;
		if ((actionItem == null) && (keyCode == 22) &&
				(this.rightItem != null))
			actionItem = this.rightItem;
		// A type 3 action carries the target MenuScreen in its value: the listener hears first,
		// then the display switches, and no sound is played.
		if ((actionItem != null) && (actionItem.type == 3)) {
			if (this.listener != null)
				this.listener.handleAction(actionItem, this);
			display.setForm((MenuScreen) actionItem.value);
			actionItem = null;
		}
		if (actionItem != null) {

			if (this.listener != null)
				this.listener.handleAction(actionItem, this);
			SoundPlayer.playSound(102);
		}
	}

	public final void paint(final Graphics graphics) {
		// Clearing this ends run's repaint loop.
		repaintThread = null;
		if (this.headerImage >= 0) {
			// Subtracting the current X translation centres the header on the display whatever
			// offset the caller applied.
			GMIDlet.drawImageById(this.headerImage, -graphics.getTranslateX() + (display.getWidth() >> 1), 31, 17);
			graphics.translate(0, GMIDlet.getImageHeight(this.headerImage));
		}
		if (this.titleIndex >= 0) {
			graphics.setColor(0xFF5900);
			BitmapFont.drawString(0, MainCanvas.texts[this.titleIndex], this.width >> 1, 35, 17);
			graphics.translate(0, BitmapFont.getLineHeight(0));
		}
		if ((this.headerImage >= 0) || (this.titleIndex >= 0))
			graphics.translate(0, 31);
		if ((this.leftText != null) || (this.rightText != null)) {
			// Soft keys sit two pixels from each display edge, bottom-aligned at height-1: icons
			// by their top edge, text with bottom anchors 36 and 40.
			final int leftX = -graphics.getTranslateX() + 2;
			int leftPad = 0;
			final int rightX = -graphics.getTranslateX() + MainCanvas.width - 2;
			int rightPad = 0;
			if (this.leftIcon != null)
				graphics.drawImage(this.leftIcon, leftX, this.height - 1 - this.leftIcon.getHeight(), 20);
			else if (this.leftText != null)
				BitmapFont.drawString(0, this.leftText, leftX, this.height - 1, 36);
			if (this.rightIcon != null)
				graphics.drawImage(this.rightIcon, rightX, this.height - 1 - this.rightIcon.getHeight(), 24);
			else if (this.rightText != null)
				BitmapFont.drawString(0, this.rightText, rightX, this.height - 1, 40);
		}
		final int centerX = this.width >> 1;
		final boolean canScrollDown = this.topIndex + this.visibleCount < this.items.size();
		final boolean canScrollUp = this.topIndex > 0;
		// Image 5 holds the arrows as two tiles; when both show they sit side by side around the
		// centre, and a single arrow is shifted by a quarter of the image width.
		if (canScrollDown || canScrollUp) {
			final Image arrows = GMIDlet.images[5];
			final int arrowHalfWidth = arrows.getWidth() >> 1;
			final int arrowHeight = arrows.getHeight();
			final int arrowY = this.height - (arrowHeight >> 1) - 10;
			if (canScrollDown)
				GMIDlet.drawImageTile(5, centerX + (canScrollUp ? (-arrowHalfWidth) : (-(arrowHalfWidth >> 1))), arrowY, 2, 1, 1, 0);
			if (canScrollUp)
				GMIDlet.drawImageTile(5, centerX + (canScrollDown ? 0 : (-(arrowHalfWidth >> 1))), arrowY, 2, 1, 0, 0);
		}
		graphics.translate(this.marginLeft, this.margin);
		final int screenWidth = display.getWidth();
		final int screenHeight = display.getHeight();
		int rowsLeft = this.visibleCount;
		for (int row = this.topIndex; row < this.items.size(); ++row) {
			final UiElement uiElement = (UiElement) this.items.elementAt(row);
			// Only a type 0 or 8 item that is the selected item is drawn focused.
			final boolean focused = this.selectedItem != null && uiElement == this.selectedItem && (this.selectedItem.type == 0 || this.selectedItem.type == 8);
			if (uiElement.type == 0 || uiElement.type == 8)
				if (row == this.selectedIndex)
					uiElement.font = this.focusedState;
				else
					uiElement.font = this.normalState;
			if (focused)

				graphics.translate(0, 0);

			// The clip is reset to the full screen in current coordinates so each row can draw
			// anywhere.
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth, screenHeight);

			MainCanvas.instance.drawItems(graphics, this.textAnchor, this, uiElement, focused);
			uiElement.paint(graphics, this.textAnchor);
			if (focused)
				graphics.translate(0, 0);
			// Stops after visibleCount rows.
			if (--rowsLeft <= 0)
				break;
		}
	}

	// Word wrap for bitmap fonts; in Greek '?' is shown as ';'
	public static String[] wrapText(String fullString, final int maxWidth, final int fontId) {
		try {

			// The lookup sits inside a try, so a bad language index leaves the text unchanged.
			if ("el".equals(MainCanvas.langs[MainCanvas.langIndex])) {
				fullString = fullString.replace('?', ';');
			}
		} catch (final Exception e) {
		}

		String hWord = "";
		int hWordWidth;
		String currentLine = "";
		String temp = "";
		int lineWidth = 0;
		int spaceWidth;
		int lines = 0;
		int idxW = 0;
		// '|' is treated as a line break.
		fullString = fullString.replace('|', '\n');
		while ((fullString != null) && (fullString.length() > 0)) {

			int pos = fullString.length();
			for (int i = 0; i < MenuScreen.wordBreakChars.length; i++) {
				idxW = fullString.indexOf(MenuScreen.wordBreakChars[i]);

				if ((idxW < pos) && (idxW != -1)) {
					pos = idxW;
				}
			}

			if (pos == fullString.length()) {
				hWord = fullString.substring(0, pos);
				fullString = "";
			} else {
				hWord = fullString.substring(0, pos + 1);
				fullString = fullString.substring(pos + 1, fullString.length());
			}

			// A one-character word is measured untrimmed so a lone space keeps its width; any
			// surrounding whitespace is counted once as spaceWidth.
			if (hWord.length() <= 1) {
				hWordWidth = BitmapFont.stringWidth(fontId, hWord);
			} else {
				hWordWidth = BitmapFont.stringWidth(fontId, hWord.trim());
			}

			spaceWidth = 0;
			if (hWord.trim().length() != hWord.length()) {
				spaceWidth = BitmapFont.stringWidth(fontId, " ");
			}

			// The word joins the current line when the total stays below maxWidth-1 and the line
			// holds no newline yet.
			if (((lineWidth + hWordWidth + spaceWidth) < (maxWidth - 1)) && (currentLine.indexOf('\n') == -1)) {
				currentLine = currentLine + hWord;
				lineWidth += (hWordWidth + spaceWidth);

			} else {
				pos = 0;

				// A word wider than the line is cut character by character. The part that fits
				// goes on the current line and the rest starts a new one, or, if still too wide,
				// the line is flushed and cutting continues.
				if (hWordWidth > maxWidth) {
					// split a word that is wider than the line
					while (pos < hWord.length()) {
						if (((lineWidth + BitmapFont.charWidth(fontId, hWord.charAt(pos))) < maxWidth)) {
							lineWidth += BitmapFont.charWidth(fontId, hWord.charAt(pos));
							pos++;
						} else {

							if (pos > 1) {
								currentLine = currentLine + hWord.substring(0, pos - 1);
								hWord = hWord.substring(pos - 1, hWord.length());
								hWordWidth = BitmapFont.stringWidth(fontId, hWord.trim());
							}

							if (hWordWidth < maxWidth) {
								if (currentLine.indexOf('\n') == 0) {
									lines++;
								}

								temp = temp + currentLine;
								if ((currentLine.indexOf('\n') == -1) || (currentLine.indexOf('\n') == 0)) {
									temp += '\n';

								}
								currentLine = hWord;
								lineWidth = (hWordWidth + spaceWidth);
								lines++;
								break;
							} else {
								if (currentLine.indexOf('\n') == 0) {
									lines++;
								}

								temp = temp + currentLine;
								if ((currentLine.indexOf('\n') == -1) || (currentLine.indexOf('\n') == 0)) {
									temp += '\n';
								}
								currentLine = "";
								lines++;
								lineWidth = 0;
								pos = 0;

							}
						}
					}

				} else if (currentLine.length() > 0) {
					// The finished line moves to temp with a newline and the word starts the next
					// line; lines counts these breaks and sizes the result. Example: "Hello world"
					// where only "Hello " fits gives ["Hello", "world"].
					temp = temp + currentLine;
					if ((currentLine.indexOf('\n') == -1) && (hWord.indexOf('\n') != 0)) {
						temp += '\n';
					}

					if ((hWord.indexOf('\n') != 0) || ((fullString.indexOf('\n') == 0) && (hWord.indexOf('\n') == 0)) || (currentLine.indexOf('\n') != -1)) {

						lines++;
					}

					currentLine = hWord;

					lineWidth = (hWordWidth + spaceWidth);
				} else {
					currentLine = hWord;
					lineWidth = (hWordWidth + spaceWidth);
				}

			}
			// After the last word, the open line is flushed.
			if ((fullString.length() == 0) && (hWord.length() > 0)) {
				temp = temp + currentLine;

			}
		}

		final String[] res = new String[lines + 1];
		idxW = 0;

		// temp is split at each newline and every piece is trimmed.
		for (int t = 0; (idxW != -1) && (t < res.length); t++) {
			idxW = temp.indexOf('\n');
			if (idxW == -1) {
				res[t] = temp.substring(0, temp.length()).trim();
			} else {
				res[t] = temp.substring(0, idxW).trim();
			}
			if ((idxW >= temp.length()) || (idxW == -1)) {
				break;
			} else {
				temp = temp.substring(idxW + 1, temp.length());
			}

		}

		return res;
	}

	public final void run() {
		while (MenuScreen.repaintThread != null) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException ie) {
			}
			// Checked again after the sleep so that a paint in the meantime ends the loop without
			// an extra repaint.
			if (MenuScreen.repaintThread == null)
				break;
			display.repaint();
		}
	}

}
