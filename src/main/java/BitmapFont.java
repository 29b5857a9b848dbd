/*
 * Draws and measures text using glyph images from a font resource chosen by the current client
 * language. loadFont calls selectLanguage, which sets the uppercase and lowercase code-point
 * ranges and the resource path, and then reads the resource with readFont only when that path
 * changed. readFont fills parallel static arrays indexed by font slot. drawString, stringWidth and
 * charWidth turn each character into an entry of glyphMetrics, which holds five bytes per glyph:
 * uppercase letters first, then lowercase letters, then the symbols of glyphChars, with accent
 * entries in the last ten slots. All state is static and shared, and graphics must be assigned
 * before drawString is called.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Target that drawString paints into; drawString reads it without checking, so it has to be
     * set before any drawing.
     */
    public static Graphics graphics;
    /**
     * Number of font slots in the resource; every per-slot array below is allocated with this
     * length.
     */
    private static int imageCount;
    private static Image[] images;
    /**
     * imageSpans[i] is the number of consecutive slots, starting at i, that share one image and
     * one definition.
     */
    private static short[] imageSpans;
    /**
     * These Latin defaults are replaced by selectLanguage before any font data is read.
     */
    private static int upperStart = 0x41;
    private static int upperEnd = 0x5a;
    private static int lowerStart = 0x61;
    private static int lowerEnd = 0x7a;
    /**
     * Spans are end minus start, so for A to Z upperSpan is 25 and lowercase glyphs start at index
     * upperSpan + 1 = 26.
     */
    private static int upperSpan = upperEnd - upperStart;
    private static int lowerSpan = lowerEnd - lowerStart;
    /**
     * For Latin this is 50, so symbol glyphs begin at letterSpan + 2 = 52, right after the 26
     * uppercase and 26 lowercase letters.
     */
    private static int letterSpan = upperSpan + lowerSpan;
    /**
     * sourceChars[m] is drawn as mappedChars[m] with accent marker mappedFlags[m]; the three
     * arrays are matched by index.
     */
    private static char[] sourceChars;
    private static char[] mappedChars;
    private static byte[] mappedFlags;
    private static char[][] glyphChars;
    private static byte[] lineHeight;        // line height
    private static byte[] glyphTopOffset;
    private static byte[] glyphXOffset;      // accent X offset
    private static byte[] glyphYOffsetAlt;   // accent Y offset for lowercase letters
    private static byte[] glyphYOffset;      // accent Y offset
    /**
     * Five bytes per glyph: source x, source y, width, height and vertical draw offset.
     */
    private static byte[][] glyphMetrics;
    private static boolean[] glyphCompact;   // compact mode: uppercase alphabet only
    private static boolean[] glyphItalic;
    private static byte[] spaceWidth;
    private static byte[] letterSpacing;
    private static String resourcePath;
    /**
     * Reused buffer for drawString; it is grown to the text length when needed and never shrunk.
     */
    private static char[] scratchChars = new char[64];

    /**
     * Reads the font only when selectLanguage reports a new resource path, so repeated calls for
     * the same language do nothing. Any failure, including a missing resource, is swallowed and
     * leaves whatever state had been set up by then.
     */
    protected static void loadFont(Class clazz) {
        if (selectLanguage()) {
            InputStream resource = clazz.getResourceAsStream(resourcePath);
            try {
                readFont(new DataInputStream(resource));
            } catch (Exception exception) {
                // read errors are ignored
            } finally {
                try {
                    resource.close();
                } catch (Exception exception2) {
                }
            }

        }
    }

    /**
     * A langIndex of -1 falls back to the first language. Returns true when the font path differs
     * from the one loaded last, which is always the case on the first call because resourcePath
     * starts out null.
     */
    private static boolean selectLanguage() {
        int langIndex = MainCanvas.langIndex;
        String fontPath;
        if (langIndex == -1) {
            langIndex = 0;
        }
        String clientLang = MainCanvas.langs[langIndex].toLowerCase();

        // Any language other than these two gets the Latin font and ranges.
        if (clientLang.equals("el")) {
            fontPath = "/font__el";
            upperStart = 0x391;
            upperEnd = 0x3a9;
            lowerStart = 0x3b1;
            lowerEnd = 0x3c9;
        } else if (clientLang.equals("ru")) {
            fontPath = "/font__ru";
            upperStart = 0x410;
            upperEnd = 0x42f;
            lowerStart = 0x430;
            lowerEnd = 0x44f;
        } else {
            fontPath = "/font";
            upperStart = 0x41;
            upperEnd = 0x5a;
            lowerStart = 0x61;
            lowerEnd = 0x7a;
        }

        // Russian ranges give upperSpan 31, so its lowercase glyphs start at index 32.
        upperSpan = upperEnd - upperStart;
        lowerSpan = lowerEnd - lowerStart;
        letterSpan = upperSpan + lowerSpan;

        boolean fontChanged = !fontPath.equals(resourcePath);
        // Old images are released only when the font changes, so that switching to another
        // language drops the previous atlas.
        if (fontChanged && images != null && images.length > 0) {
            for (int i = images.length - 1; i > -1; i--) {
                images[i] = null;
            }

        }

        resourcePath = fontPath;
        return fontChanged;
    }

    /**
     * Reads, in this order: slot count, slot images, mapping source and target strings, marker
     * bytes, two discarded shorts, and then one definition per group of shared slots.
     */
    private static void readFont(DataInputStream dataStream) throws IOException {
        // resourcePath already matches at this point, so this call only sets the ranges again and
        // returns false without clearing images.
        selectLanguage();
        imageCount = dataStream.readShort();
        images = new Image[imageCount];
        imageSpans = new short[imageCount];
        // The flag is held true only while the slot images are loaded and is cleared straight
        // after.
        GMIDlet.flagsDisabled = true;

        // Each call fills images and imageSpans starting at slot i, and the loop then jumps by the
        // span it recorded.
        for (int i = 0; i < imageCount; i += imageSpans[i]) {
            GMIDlet.loadImageFrames(dataStream, images, imageSpans, i, -1, false);
        }

        GMIDlet.flagsDisabled = false;
        sourceChars = dataStream.readUTF().toCharArray();

        mappedChars = dataStream.readUTF().toCharArray();

        int mappedFlagCount = dataStream.readShort();
        mappedFlags = new byte[mappedFlagCount];
        if (mappedFlagCount > 0) {
            dataStream.readFully(mappedFlags, 0, mappedFlags.length);
        }

        // the unused field is skipped
        dataStream.readShort();
        glyphChars = new char[imageCount][];
        lineHeight = new byte[imageCount];
        glyphTopOffset = new byte[imageCount];
        glyphXOffset = new byte[imageCount];
        glyphYOffsetAlt = new byte[imageCount];
        glyphYOffset = new byte[imageCount];
        glyphCompact = new boolean[imageCount];
        glyphItalic = new boolean[imageCount];
        glyphMetrics = new byte[imageCount][];
        letterSpacing = new byte[imageCount];
        spaceWidth = new byte[imageCount];
        // A second short is read and discarded before the per-slot definitions.
        dataStream.readShort();

        // Only the first slot of each span reads a definition from the stream; the copy loop below
        // fills the rest.
        for (int i = 0; i < imageCount; i++) {
            int span = imageSpans[i];

            // ---- letter atlas definition ----
            glyphChars[i] = dataStream.readUTF().toCharArray();
            glyphCompact[i] = false;
            glyphMetrics[i] = null;
            letterSpacing[i] = 0;

            // Each attribute is a tag byte followed by its payload; tags that appear more than
            // once overwrite earlier values.
            int attrCount = dataStream.readShort();
            while (--attrCount >= 0) {
                switch (dataStream.readByte()) {
                    case 0: {
                        glyphCompact[i] = dataStream.readBoolean();
                        break;
                    }
                    case 1: {
                        int metricCount = dataStream.readShort();
                        glyphMetrics[i] = new byte[metricCount];
                        if (metricCount > 0) {
                            dataStream.readFully(glyphMetrics[i]);
                        }
                        // Line height defaults to the first glyph's height plus its vertical
                        // offset, for example 12 + 2 = 14; a tag 4 that follows it replaces this
                        // value.
                        lineHeight[i] = (byte) (glyphMetrics[i][3] + glyphMetrics[i][4]);
                        break;
                    }
                    case 2: {
                        letterSpacing[i] = dataStream.readByte();
                        break;
                    }
                    case 3: {
                        glyphYOffset[i] = dataStream.readByte();
                        break;
                    }
                    case 4: {
                        lineHeight[i] = dataStream.readByte();
                        break;
                    }
                    case 5: {
                        glyphXOffset[i] = dataStream.readByte();
                        break;
                    }
                    case 6: {
                        glyphYOffsetAlt[i] = dataStream.readByte();
                        break;
                    }
                    case 7:
                        glyphItalic[i] = dataStream.readByte() != 0;
                        break;
                    case 8: {
                        spaceWidth[i] = dataStream.readByte();
                        break;
                    }
                }
            }
            // if no space width is given, the width of the first letter is used
            if (spaceWidth[i] <= 0) {
                spaceWidth[i] = glyphMetrics[i][2];
            }

            // several font definitions may share one image; copy the following slots
            while (span > 1) {
                // i is advanced here so that the outer loop's i++ lands on the next slot with its
                // own definition; with a span of 3 at slot 0, slots 1 and 2 are copied and reading
                // resumes at slot 3. The array fields are shared by reference, not copied.
                i++;
                span--;
                glyphChars[i] = glyphChars[i - 1];
                lineHeight[i] = lineHeight[i - 1];
                glyphTopOffset[i] = glyphTopOffset[i - 1];
                glyphCompact[i] = glyphCompact[i - 1];
                glyphMetrics[i] = glyphMetrics[i - 1];
                letterSpacing[i] = letterSpacing[i - 1];
                spaceWidth[i] = spaceWidth[i - 1];
                glyphXOffset[i] = glyphXOffset[i - 1];
                glyphYOffsetAlt[i] = glyphYOffsetAlt[i - 1];
                glyphYOffset[i] = glyphYOffset[i - 1];
                glyphItalic[i] = glyphItalic[i - 1];
            }

        }

    }

    /**
     * Draws text whose anchor point is (anchorX, anchorY). The align bits have the values of the
     * Graphics anchors RIGHT (8), HCENTER (1), BOTTOM (32), VCENTER (2) and TOP (16). Each glyph
     * is drawn with TOP|LEFT (20) and the pen then moves right.
     */
    public static void drawString(int fontIndex, String text, int anchorX, int anchorY, int align) {
        int length = text.length();

        if (scratchChars.length < length) {
            scratchChars = new char[length];
        }

        text.getChars(0, length, scratchChars, 0);
        char[] chars = scratchChars;
        int penY = anchorY;
        int penX = anchorX;
        int startIndex = 0;
        // Nothing is drawn before a font has loaded or when fontIndex has no slot.
        if (glyphMetrics != null && fontIndex < glyphMetrics.length) {
            Image glyphImage = images[fontIndex];
            byte xOffset = glyphXOffset[fontIndex];
            byte yOffsetAlt = glyphYOffsetAlt[fontIndex];
            byte yOffset = glyphYOffset[fontIndex];
            boolean compactAlphabet = glyphCompact[fontIndex];
            // Number of glyph entries; the accent entries are the last ten of them.
            int metricCount = glyphMetrics[fontIndex].length / 5;

            // Right alignment moves left by the whole width and centring by half of it: a width of
            // 40 shifts the pen 20 pixels left.
            if ((align & 8) != 0) {
                penX -= charsWidth(fontIndex, chars, startIndex, length);
            } else if ((align & 1) != 0) {
                penX -= charsWidth(fontIndex, chars, startIndex, length) >> 1;
            }
            // The vertical cases use the height of the last metric entry, less the slot's accent Y
            // offset.
            if ((align & 32) != 0) {
                penY -= lineHeight[fontIndex];
            } else if ((align & 2) != 0) {
                penY = penY - (lineHeight[fontIndex] >> 1) + (glyphMetrics[fontIndex][((metricCount - 10) + 9) * 5 + 3] - yOffset);
            } else if ((align & 16) != 0) {
                penY += glyphMetrics[fontIndex][((metricCount - 10) + 9) * 5 + 3] - yOffset;
            }

            // Kept outside the loop; its value is only read in the accent branch that has just set
            // it.
            int accentShift = 0;
            byte spaceAdvance = spaceWidth[fontIndex];
            int glyphIndex = 0;
            byte spacing = letterSpacing[fontIndex];
            // Non-compact fonts place symbols after both letter cases. Compact fonts hold only
            // uppercase, so their symbols start at lowerSpan + 1 (26 for Latin).
            int symbolStart = letterSpan + 2;

            if (compactAlphabet) {
                symbolStart = lowerSpan + 1;
            }

            int endIndex = startIndex + length;

            for (int idx = startIndex; idx < endIndex; idx++) {
                char character = chars[idx];

                // Compact fonts fold letters of either case to uppercase. For non-Latin fonts,
                // ASCII a to z are shifted by the same case offset: with Russian ranges, 0x61 -
                // 0x20 gives 0x41.
                if (compactAlphabet && ((character >= upperStart && character <= upperEnd) || (character >= lowerStart && character <= lowerEnd) || (lowerStart != 'a' && character >= 'a' && character <= 'z'))) {
                    character = normalizeChar(character);
                } else if (lowerStart != 'a' && character >= 'a' && character <= 'z') {
                    character = normalizeChar(character);
                }

                // 0 means no accent; a positive value selects an accent entry in the last ten
                // glyph slots.
                byte accentOrMarker = 0;
                boolean isUpper = (character >= upperStart && character <= upperEnd);
                boolean isLower = false;
                if (!isUpper && !compactAlphabet && character >= lowerStart && character <= lowerEnd) {
                    isLower = true;
                }

                // character in the mapping table: the target letter and accent marker are taken
                if (!isUpper && !isLower) {
                    // The first match in the mapping table wins; a character that is not listed
                    // stays as it is and is looked for among the symbols.
                    int mappedCount = sourceChars.length;
                    for (int m = 0; m < mappedCount; m++) {
                        if (sourceChars[m] == character) {
                            character = mappedChars[m];
                            accentOrMarker = mappedFlags[m];
                            if (compactAlphabet) {
                                character = normalizeChar(character);
                            }
                            break;
                        }
                    }
                    // The mapped character is classified again, so that an accented letter draws
                    // its base letter glyph.
                    isUpper = (character >= upperStart && character <= upperEnd);
                    isLower = false;
                    if (!isUpper && !compactAlphabet && character >= lowerStart && character <= lowerEnd) {
                        isLower = true;
                    }
                }

                // Letter index arithmetic: Latin 'c' gives 2 + 26 = 28, and 'C' gives 2.
                if (isUpper || isLower) {
                    if (isUpper) {
                        glyphIndex = character - upperStart;
                    } else {
                        glyphIndex = character - lowerStart + (upperSpan + 1);
                        // A plain lowercase 'i' gets marker 10, which draws the last metric entry
                        // over the glyph.
                        if (character == 'i' && accentOrMarker == 0) {
                            accentOrMarker = 10;
                        }
                    }

                } else {
                    // Space and code 160 (no-break space) only move the pen by the space width
                    // plus the letter spacing.
                    if (character == ' ' || character == 160) {
                        penX += spaceAdvance + spacing;
                        continue;
                    } else {
                        int glyphCount = glyphChars[fontIndex].length;
                        char altCharacter = character;
                        // In compact fonts these four code points also match the glyph listed
                        // under the paired code point.
                        if (compactAlphabet) {
                            if (character == 0xe7) {
                                altCharacter = 0xc7;
                            } else if (character == 0x105) {
                                altCharacter = 0x104;
                            } else if (character == 0x119) {
                                altCharacter = 0x118;
                            } else if (character == 0x142) {
                                altCharacter = 0x141;
                            }
                        }

                        char[] glyphNames = glyphChars[fontIndex];
                        // If no symbol matches, glyphIndex keeps its value from the previous
                        // character in this call, or 0 for the first.
                        for (int g = 0; g < glyphCount; g++) {
                            char glyphChar = glyphNames[g];
                            if (glyphChar == character || (compactAlphabet && glyphChar == altCharacter)) {
                                glyphIndex = symbolStart + g;
                                break;
                            }
                        }
                    }
                }

                // x and y are masked to read 0 to 255, while width, height and offset stay signed.
                int metricIndex = glyphIndex * 5;
                int srcX = glyphMetrics[fontIndex][metricIndex++] & 0xff;
                int srcY = glyphMetrics[fontIndex][metricIndex++] & 0xff;
                byte srcWidth = glyphMetrics[fontIndex][metricIndex++];
                byte srcHeight = glyphMetrics[fontIndex][metricIndex++];
                byte yOffsetGlyph = glyphMetrics[fontIndex][metricIndex];

                graphics.drawRegion(glyphImage, srcX, srcY, srcWidth, srcHeight, 0, penX, penY + yOffsetGlyph, 20);
                if (accentOrMarker > 0) {
                    // Marker 1 and marker 2 both use entry metricCount - 9, marker n above 1 uses
                    // metricCount - 10 + n - 1, and marker 10 uses the last entry. With 72
                    // entries, marker 3 reads entry 64, bytes 320 to 324.
                    metricIndex = ((metricCount - 10) + (accentOrMarker > 1 ? accentOrMarker - 1 : 1)) * 5;
                    int accentX = glyphMetrics[fontIndex][metricIndex++] & 0xff;
                    int accentY = glyphMetrics[fontIndex][metricIndex++] & 0xff;
                    byte accentWidth = glyphMetrics[fontIndex][metricIndex++];
                    byte accentHeight = glyphMetrics[fontIndex][metricIndex];

                    int baseTop = yOffsetGlyph;
                    // Marker 1 centres the accent rounding up, marker 2 right-aligns it, and
                    // others centre it rounding down. For a glyph 8 wide with an accent 4 wide
                    // this gives 3, 4 and 2.
                    if (accentOrMarker == 1) {
                        accentShift = (srcWidth - accentWidth + 2) >> 1;
                    } else if (accentOrMarker == 2) {
                        accentShift = srcWidth - accentWidth;
                    } else {
                        accentShift = (srcWidth - accentWidth + 1) >> 1;
                    }

                    int accentOffsetX = accentShift + xOffset;
                    int accentOffsetY;
                    // Lowercase letters use their own vertical accent offset. The accent is drawn
                    // at the offset minus its height, so its bottom edge sits at that offset.
                    if (isLower) {
                        accentOffsetY = baseTop + yOffsetAlt;
                    } else {
                        accentOffsetY = baseTop + yOffset;
                    }

                    graphics.drawRegion(glyphImage, accentX, accentY, accentWidth, accentHeight, 0, penX + accentOffsetX, penY + accentOffsetY - accentHeight, 20);
                }

                // The advance matches charWidth, so drawString and the width functions agree on
                // the spacing.
                penX += srcWidth + spacing;
            }
        }
    }

    /**
     * Returns -1 before any font has loaded or when fontIndex has no slot.
     */
    public static int stringWidth(int fontIndex, String text) {
        if (glyphMetrics != null && fontIndex < glyphMetrics.length) {
            int totalWidth = 0;
            int length = text.length();
            for (int idx = 0; idx < length; idx++) {
                totalWidth += charWidth(fontIndex, text.charAt(idx));
            }

            // Every charWidth includes one letter spacing, and one is removed so there is no
            // trailing gap: three glyphs 5 wide with spacing 1 give 18 - 1 = 17.
            return totalWidth - letterSpacing[fontIndex];
        }
        return -1;
    }

    /**
     * Used by drawString for alignment. The loop reads from index 0 whatever startIndex is;
     * drawString always passes 0.
     */
    private static int charsWidth(int fontIndex, char[] text, int startIndex, int length) {
        if (startIndex > text.length) {
            return 0;
        }

        int totalWidth = 0;

        for (int i = 0; i < length; i++) {
            totalWidth += charWidth(fontIndex, text[i]);
        }
        return totalWidth - letterSpacing[fontIndex];
    }

    /**
     * Width of one glyph plus the letter spacing, found the way drawString finds glyphs, except
     * that mapping is done before case folding. A symbol that is not found falls back to the width
     * of glyph 0.
     */
    public static int charWidth(int fontIndex, char character) {
        if (glyphMetrics != null && fontIndex < glyphMetrics.length) {
            boolean isCompact = glyphCompact[fontIndex];
            int charIndex = 0;
            boolean isUpper = character >= upperStart && character <= upperEnd;
            boolean isLower = false;
            if (isUpper == false) {
                if (!isCompact) {
                    isLower = character >= lowerStart && character <= lowerEnd;
                }
            }
            // Only characters outside both letter ranges are looked up in the mapping table; the
            // accent marker is not needed for width.
            if (isUpper == false && isLower == false) {
                int len = sourceChars.length;
                for (int i = 0; i < len; i++) {
                    if (sourceChars[i] == character) {
                        character = mappedChars[i];
                        break;
                    }
                }
            }

            if (isCompact && ((character >= upperStart && character <= upperEnd) || (character >= lowerStart && character <= lowerEnd) || (lowerStart != 'a' && character >= 'a' && character <= 'z'))) {
                character = normalizeChar(character);
            } else if (lowerStart != 'a' && character >= 'a' && character <= 'z') {
                character = normalizeChar(character);
            }

            // The width byte is at offset 2 of each five-byte entry.
            if (character >= upperStart && character <= upperEnd) {
                charIndex = character - upperStart;
            } else if (character >= lowerStart && character <= lowerEnd) {
                // In compact fonts the lowercase offset is taken back out, because those fonts
                // hold no lowercase glyphs.
                charIndex = character - lowerStart + (upperSpan + 1);
                if (isCompact) {
                    charIndex -= upperSpan + 1;
                }
            } else {
                // Matches the space advance in drawString.
                if (character == ' ' || character == 160) {
                    return spaceWidth[fontIndex] + letterSpacing[fontIndex];
                }

                char[] charSet = glyphChars[fontIndex];

                int len = charSet.length;
                for (int i = 0; i < len; i++) {
                    if (charSet[i] == character) {
                        if (isCompact) {
                            // letterSpan - lowerSpan + 1 equals upperSpan + 1, the compact symbol
                            // offset, which matches symbolStart in drawString.
                            charIndex = i + letterSpan - lowerSpan + 1;
                        } else {
                            charIndex = i + letterSpan + 2;
                        }
                        return glyphMetrics[fontIndex][charIndex * 5 + 2] + letterSpacing[fontIndex];
                    }
                }

                // Reached when no symbol matches; charIndex is still 0 here.
                return glyphMetrics[fontIndex][charIndex * 5 + 2] + letterSpacing[fontIndex];
            }

            return glyphMetrics[fontIndex][charIndex * 5 + 2] + letterSpacing[fontIndex];
        }
        return -1;
    }

    /**
     * Folds a letter to uppercase. Characters already in the uppercase range are returned as they
     * are; anything else is shifted by upperStart - lowerStart, which is -0x20 for all three
     * ranges set here, so Latin 'b' (0x62) becomes 0x42.
     */
    private static char normalizeChar(char character) {
        if (character >= upperStart && character <= upperEnd) {
            return character;
        }
        // The final-sigma literal is mapped to 931 rather than shifted by the case offset.
        if (character == 'ς') {
            return 931;
        }

        return (char) (character + upperStart - lowerStart);
    }

    /**
     * Returns -1 before loading or when fontIndex has no slot; callers add to the result without
     * checking.
     */
    public static int getLineHeight(int fontIndex) {
        if (lineHeight != null && fontIndex < lineHeight.length) {
            return lineHeight[fontIndex];
        }
        return -1;
    }
}
