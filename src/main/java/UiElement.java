/*
 * A menu row that paints at the current translate origin and then moves the origin down, so rows
 * painted one after another stack vertically. type selects the content: text or an image or a
 * nested element (0), a single string (1), an image by id or a tile (4), a progress bar (5), an
 * animated sprite (6), several lines (8) or a left/right string pair (9). Content comes from value
 * or, if value is null, from MainCanvas.texts through valueIndices. getHeight mirrors paint so
 * that the final translate matches what was drawn, and an optional label line drawn in
 * menu.labelFont precedes the content.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiElement {

    /**
     * Used as the vertical draw offset in drawing calls and added to the translate step after
     * painting.
     */
    public int marginY = 5;
    /**
     * Chooses both the paint branch and the getHeight branch; the two switches must stay in step.
     */
    int type;
    /**
     * Picks the entry shown from a String[], a UiElement[] or valueIndices; for type 9 it is the x
     * position of the right-hand string.
     */
    protected int selectedIndex;
    Object value;
    /**
     * Indices into MainCanvas.texts; null when a constructor is given a negative index.
     */
    protected int[] valueIndices = null;
    /**
     * -1 means no label; any other value needs menu to be set, because its labelFont is read.
     */
    protected int labelIndex;
    int marker = -1;
    public MenuScreen menu;
    /**
     * Set by initType: font 1 for type 0 and font 0 for all other types.
     */
    public int font;
    int id;

    public UiElement(int type, int[] valueIndices, Object value) {
        this.type = type;
        this.valueIndices = valueIndices;
        this.value = value;
        labelIndex = -1;
        initType(type);
    }

    /**
     * A negative valueIndex leaves valueIndices null, so only value is painted.
     */
    public UiElement(int type, int valueIndex, Object value) {
        this.type = type;
        if (valueIndex >= 0) {
            valueIndices = new int[1];
            valueIndices[0] = valueIndex;
        }
        this.value = value;
        labelIndex = -1;
        initType(type);
    }

    public UiElement(int type, int valueIndex) {
        this.type = type;
        if (valueIndex >= 0) {
            valueIndices = new int[1];
            valueIndices[0] = valueIndex;
        }
        value = null;
        labelIndex = -1;
        initType(type);
    }

    /**
     * For type 6, value must be an AnimatedSprite; it is activated and made visible when the
     * element is built.
     */
    private void initType(int type) {
        switch (type) {
            case 0:
                font = 1;
                return;
            default:
                break;
            case 6:
                ((AnimatedSprite) value).activate();
                ((AnimatedSprite) value).visible = true;
                break;
        }

        font = 0;
    }

    /**
     * Draws the label at marginY, then translates down by the label line so the content starts
     * below it. The final translate adds marginY + getHeight - iconHeight, so the total move is
     * marginY + getHeight; with a label 12 high and content 14 high it is 12 + (5 + 26 - 12) = 31.
     */
    public final void paint(Graphics g, int anchor) {
        int iconHeight = 0;
        // Label height is the font's line height plus 2 pixels of gap.
        if (labelIndex != -1) {
            iconHeight = BitmapFont.getLineHeight(menu.labelFont) + 2;
            if (MainCanvas.texts != null && MainCanvas.texts[labelIndex] != null) {
                BitmapFont.drawString(menu.labelFont, MainCanvas.texts[labelIndex], 0, marginY, anchor);
            }

            // The label height is undone in the final translate, because getHeight already
            // includes it.
            g.translate(0, iconHeight);
        }

        // A non-null value takes precedence; valueIndices is still painted afterwards for types 0
        // and 1.
        if (value != null) {
            switch (type) {
                case 0:
                    int lineAdvance = 0;

                    if (value instanceof String) {
                        BitmapFont.drawString(font, (String) value, 0, marginY, anchor);
                    } else if (value instanceof String[]) {
                        // The element shown is chosen by selectedIndex.
                        BitmapFont.drawString(font, ((String[]) value)[selectedIndex], 0, marginY, anchor);
                    } else if (value instanceof UiElement) {
                        ((UiElement) value).paint(g, anchor);
                    } else if (value instanceof Image) {
                        GMIDlet.drawImage((Image) value, 0, marginY, anchor);
                    } else if (value instanceof UiElement[]) {
                        ((UiElement[]) value)[selectedIndex].paint(g, anchor);
                    }
                    break;
                case 1:
                    BitmapFont.drawString(font, (String) value, 0, marginY, anchor);
                    break;
                default:
                    break;
                case 4:
                    if (value instanceof byte[]) {
                        // A two-byte value holds an image id and the anchor passed on; longer
                        // arrays are drawn as a tile shifted left by valueIndices[0].
                        if (((byte[]) value).length == 2) {
                            GMIDlet.drawImageById(((byte[]) value)[0], 0, marginY, ((byte[]) value)[1]);
                        } else {
                            int index = 0;
                            if (valueIndices != null) {
                                index = valueIndices[0];
                            }

                            GMIDlet.drawImageTile(((byte[]) value)[0], -index, marginY, ((byte[]) value)[1], ((byte[]) value)[2], ((byte[]) value)[3], ((byte[]) value)[4]);
                        }
                    } else if (value instanceof Image) {
                        GMIDlet.drawImage((Image) value, 0, marginY, anchor);
                    }
                    break;
                // The bar is centred on x = 0 and width is byte 1. With three bytes it is a fill
                // proportional to byte 0, capped at 100: width 60 at 50 fills 30 pixels from -30.
                case 5:
                    g.setColor(14737632);
                    byte progress = ((byte[]) value)[0];
                    int temp;
                    if (((byte[]) value).length == 3) {
                        g.fillRect(-(((byte[]) value)[1] >> 1), marginY, ((byte[]) value)[1] * Math.min(progress, 100) / 100, ((byte[]) value)[2]);
                    } else {
                        // Without the three-byte form, a block a quarter of the bar wide slides
                        // across it: width 80 at progress 50 puts a 20-wide block at 50 * 60 / 100
                        // - 40 = -10.
                        temp = ((byte[]) value)[1] >> 2;
                        g.fillRect(progress * (((byte[]) value)[1] - temp) / 100 - (((byte[]) value)[1] >> 1), marginY, temp, ((byte[]) value)[2]);
                        // Progress advances by byte 3 on each paint and wraps modulo 101, so it
                        // stays within 0 to 100.
                        temp = progress + ((byte[]) value)[3];
                        ((byte[]) value)[0] = (byte) (temp % 101);
                    }

                    // The outline is drawn after the fill so it stays on top.
                    g.setColor(16770816);
                    g.drawRect(-(((byte[]) value)[1] >> 1), marginY, ((byte[]) value)[1], ((byte[]) value)[2]);
                    break;
                case 6:
                    ((AnimatedSprite) value).paint(0, marginY);
                    break;
                case 8:
                    temp = marginY;
                    lineAdvance = BitmapFont.getLineHeight(font) + 2;

                    // Each line steps down by the line height plus 2, which matches the type 8
                    // height in getHeight.
                    for (int line = 0; line < ((String[]) value).length; ++line) {
                        BitmapFont.drawString(font, ((String[]) value)[line], 0, temp, anchor);
                        temp += lineAdvance;
                    }
                    break;
                case 9:
                    String strs[] = (String[]) value;
                    int top = marginY;
                    // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the first string starts at x =
                    // 0 and the second ends at x = selectedIndex.
                    BitmapFont.drawString(font, strs[0], 0, top, 20);
                    BitmapFont.drawString(font, strs[1], 0 + selectedIndex, top, 24);
            }

            // Nested elements have already translated themselves in their own paint, so returning
            // here avoids moving the origin twice.
            if (type == 0 && (value instanceof UiElement || value instanceof UiElement[])) {
                return;
            }
        }

        if (valueIndices != null) {
            switch (type) {
                case 0:
                    // With several indices, selectedIndex picks the text; otherwise, or when it is
                    // out of range, the first index is used.
                    if (valueIndices.length > 1 && selectedIndex < valueIndices.length) {
                        if (MainCanvas.texts != null) {
                            BitmapFont.drawString(font, MainCanvas.texts[valueIndices[selectedIndex]], 0, marginY, anchor);
                        }

                        break;
                    }

                    BitmapFont.drawString(font, MainCanvas.texts[valueIndices[0]], 0, marginY, anchor);
                    break;
                case 1:
                    BitmapFont.drawString(font, MainCanvas.texts[valueIndices[0]], 0, marginY, anchor);
                    break;
                case 8:
                    int lineOffset = 0;
                    int lineAdvance = BitmapFont.getLineHeight(font) + 2;

                    // A value was painted above; the text indices are painted only without one.
                    for (int k = 0; value == null && k < valueIndices.length; ++k) {
                        BitmapFont.drawString(font, MainCanvas.texts[valueIndices[k]], 0, marginY + lineOffset, anchor);
                        lineOffset += lineAdvance;
                    }

                    break;
            }
        }


        // iconHeight is subtracted because getHeight already counts the label and paint translated
        // by it earlier.
        g.translate(0, marginY + getHeight() - iconHeight);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    /**
     * Only types 0, 3 and 8 report themselves as selectable.
     */
    public final boolean isSelectable() {
        return type == 3 || type == 0 || type == 8;
    }

    /**
     * Height that paint translates by, not counting marginY. It includes the label line when
     * labelIndex is set.
     */
    public final int getHeight() {
        // Starts from the label line height, the same gap that paint uses.
        int h = 0;
        if (labelIndex != -1) {
            h = BitmapFont.getLineHeight(menu.labelFont) + 2;
        }

        if (value != null) {
            switch (type) {
                // A type 0 value that is a String or a String[] matches none of these checks and
                // falls through to case 1, which returns one line height.
                case 0:
                    if (value instanceof UiElement) {
                        return h + ((UiElement) value).getHeight();
                    }

                    if (value instanceof UiElement[]) {
                        return h + ((UiElement[]) value)[selectedIndex].getHeight();
                    }

                    if (value instanceof Image) {
                        return h + ((Image) value).getHeight();
                    }
                case 1:
                case 9:
                    if (value instanceof UiElement) {
                        return h + ((UiElement) value).getHeight();
                    }

                    if (value instanceof UiElement[]) {
                        return h + ((UiElement[]) value)[selectedIndex].getHeight();
                    }

                    return h + BitmapFont.getLineHeight(font);
                default:
                    break;
                case 4:
                    if (value instanceof byte[]) {
                        if (((byte[]) value).length == 2) {
                            h += GMIDlet.getImageHeight(((byte[]) value)[0]);
                        } else {
                            // For a tile, the image height is divided by byte 2 of the value.
                            h += GMIDlet.getImageHeight(((byte[]) value)[0]) / ((byte[]) value)[2];
                        }

                        return h;
                    } else {
                        if (value instanceof Image) {
                            return h + ((Image) value).getHeight();
                        }

                        return h + ((byte[]) value)[2];
                    }
                case 5:
                    return h + ((byte[]) value)[2];
                // A sprite's height is its top extent plus its bottom extent.
                case 6:
                    return h + ((AnimatedSprite) value).getTop() + ((AnimatedSprite) value).getBottom();
                // Lines multiplied by line height plus 2, the same step that paint uses for type
                // 8.
                case 8:
                    return h + ((String[]) value).length * (BitmapFont.getLineHeight(font) + 2);
            }
        }

        // Reached only when value is null, or when the value case above did not return.
        if (valueIndices != null) {
            switch (type) {
                case 0:
                    return h + BitmapFont.getLineHeight(font);
                case 1:
                    return h + BitmapFont.getLineHeight(font);
                default:
                    break;
                case 8:
                    return h + valueIndices.length * (BitmapFont.getLineHeight(font) + 2);
            }
        }

        // Types with no content, or with no matching case, take only the label height, which is 0
        // when there is no label.
        return h;
    }
}
