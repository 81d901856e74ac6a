/*
 * Loads bitmap fonts and text tables from the packaged resource "r" and draws text with them on a
 * MIDP Graphics. loadResources must run first: it fills the per-font glyph tables, the label
 * tables and the page offset table. loadPage then reads one page record into the page tables that
 * most draw, measure and wrap methods index. Text is held either as strings or as byte lines, in
 * which a code of zero or more selects a plain glyph and a negative code selects a composite glyph
 * made of a base glyph plus a mark. Drawing shares clipX and clipWidth through saveClip and
 * restoreClip, and each glyph is clipped out of a font sheet whose rows wrap.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer {
    /**
     * Y just below the last line drawParagraph stepped past, with its dy added; it is set only
     * when every line of the entry fit above the bottom limit.
     */
    public static short cursorY;
    /**
     * Clip x and width captured by the latest saveClip. restoreClip puts them back, and the glyph
     * draw methods use them as the visible horizontal range, so a nested saveClip overwrites what
     * an outer caller saved.
     */
    public static int clipX;
    public static int clipWidth;
    /**
     * Per page entry: the decoded string lines for entries stored as text (kinds 0, 1 and
     * negative), and null for glyph-code entries.
     */
    public static String[][] strings;
    public static String[][] labels;
    /**
     * Per page entry: lines of glyph codes, for entries whose kind byte is 2 or more.
     */
    public static byte[][][] lines;
    public static byte[][][] labelLines;
    /**
     * Per font: the characters of the plain glyphs in glyph order; a character's position in this
     * array is its glyph code.
     */
    public static char[][] glyphChars;
    /**
     * Per font: start positions of the glyphs in the font image, counted as if its rows were laid
     * end to end. Glyph g is offsets[g+1] minus offsets[g] pixels wide, so the last glyph needs
     * one extra closing entry.
     */
    public static short[][] glyphOffsets;
    /**
     * Per font: characters drawn as a base glyph plus a mark; pair p is written in glyph-code
     * lines as -(p+1).
     */
    public static char[][] pairChars;
    /**
     * Per font and pair: the base glyph index, then the index of the source rectangle in the mark
     * image.
     */
    public static byte[][][] pairIndexes;
    /**
     * Per font: rectangles in markImages, given as left, right, top and bottom edges.
     */
    public static short[][] srcStarts;
    public static short[][] srcEnds;
    public static byte[][] srcTops;
    public static byte[][] srcBottoms;
    /**
     * Per font and pair: where the mark is placed relative to the top-left of the base glyph.
     */
    public static byte[][] offsetX;
    public static byte[][] offsetY;
    /**
     * One font sheet per font; markImages holds the matching mark sheet, or null when the resource
     * gives none.
     */
    public static Image[] images;
    public static Image[] markImages;
    public static byte[] glyphHeights;
    public static short[] baselines;
    public static short[] fontIndexes;
    public static short[] labelFonts;
    public static short[] spacings;
    public static short[] labelSpacings;
    /**
     * Byte position of each page record, counted from the first byte after the header; the header
     * carries one more value than its record count.
     */
    public static int[] recordOffsets;
    /**
     * Page currently loaded; it starts at a value no record uses, so the first loadPage call
     * always reads.
     */
    public static int currentIndex = -100;

    /**
     * Reads the header, the images and, unless skipText is set, the per-font glyph tables and the
     * label tables from "r". Any Exception ends loading at that point without being passed on, so
     * the tables after it keep their old contents; other Throwables are rethrown after closing.
     */
    public static void loadResources(MIDlet midlet, boolean skipText, boolean keepImages) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(midlet.getClass().getResourceAsStream("r"));
            // The first header byte is skipped; loadPage skips it the same way.
            dis.readByte();
            byte recordCount = dis.readByte();
            recordOffsets = new int[recordCount + 1];
            recordOffsets[0] = dis.readInt();
            for (short r = 0; r < recordCount; r++) {
                recordOffsets[r + 1] = dis.readInt();
            }
            byte imageCount = dis.readByte();
            images = new Image[imageCount];
            markImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte[] imageData = new byte[dis.readInt()];
                for (short s = 0; s < imageData.length; s++) {
                    imageData[s] = dis.readByte();
                }
                // Each image is decoded even when keepImages is false, and its bytes are consumed
                // either way, so the stream stays aligned for the next field.
                Image pending = Image.createImage(imageData, 0, imageData.length);
                if (keepImages) {
                    images[i] = pending;
                }
                byte[] maskData = new byte[dis.readInt()];
                if (maskData.length != 0) {
                    for (short s = 0; s < maskData.length; s++) {
                        maskData[s] = dis.readByte();
                    }
                    Image mask = Image.createImage(maskData, 0, maskData.length);
                    if (keepImages) {
                        markImages[i] = mask;
                    }
                } else {
                    // A zero length means the font has no mark sheet.
                    markImages[i] = null;
                }
            }
            if (skipText) {
                try {
                    dis.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // There is one font per image: font f uses images[f], markImages[f] and every per-font
            // table at index f.
            glyphHeights = new byte[imageCount];
            baselines = new short[imageCount];
            glyphChars = new char[imageCount][];
            glyphOffsets = new short[imageCount][];
            pairChars = new char[imageCount][];
            pairIndexes = new byte[imageCount][][];
            srcStarts = new short[imageCount][];
            srcEnds = new short[imageCount][];
            srcTops = new byte[imageCount][];
            srcBottoms = new byte[imageCount][];
            offsetX = new byte[imageCount][];
            offsetY = new byte[imageCount][];
            for (short font = 0; font < imageCount; font++) {
                glyphHeights[font] = dis.readByte();
                int offsetCount = dis.readInt();
                glyphOffsets[font] = new short[offsetCount];
                for (short s = 0; s < offsetCount; s++) {
                    // Offsets are written as ints but kept as shorts.
                    glyphOffsets[font][s] = (short) dis.readInt();
                }
                int charCount = dis.readInt();
                glyphChars[font] = new char[charCount];
                for (short s = 0; s < charCount; s++) {
                    // characters are stored XOR-ed with their index
                    glyphChars[font][s] = (char) (dis.readChar() ^ s);
                }
                byte srcCount = dis.readByte();
                srcStarts[font] = new short[srcCount];
                srcEnds[font] = new short[srcCount];
                srcTops[font] = new byte[srcCount];
                srcBottoms[font] = new byte[srcCount];
                for (int s = 0; s < srcCount; s++) {
                    // The left and right edges arrive as bytes widened to short.
                    srcStarts[font][s] = (short) dis.readByte();
                    srcEnds[font][s] = (short) dis.readByte();
                    srcTops[font][s] = dis.readByte();
                    srcBottoms[font][s] = dis.readByte();
                }
                byte pairCount = dis.readByte();
                pairChars[font] = new char[pairCount];
                pairIndexes[font] = new byte[pairCount][2];
                offsetX[font] = new byte[pairCount];
                offsetY[font] = new byte[pairCount];
                for (int s = 0; s < pairCount; s++) {
                    // Pair characters use the same XOR with their index as the plain glyph
                    // characters.
                    pairChars[font][s] = (char) (dis.readChar() ^ s);
                    pairIndexes[font][s][0] = dis.readByte();
                    pairIndexes[font][s][1] = dis.readByte();
                    offsetX[font][s] = dis.readByte();
                    offsetY[font][s] = dis.readByte();
                }
            }
            byte labelCount = dis.readByte();
            labels = new String[labelCount][];
            labelFonts = new short[labelCount];
            labelSpacings = new short[labelCount];
            labelLines = new byte[labelCount][][];
            for (int i = 0; i < labelCount; i++) {
                // The leading UTF string of each label is read and discarded.
                dis.readUTF();
                byte kind = dis.readByte();
                // Kind 0 or 1 holds strings. Any other kind holds glyph-code lines in font kind-2,
                // so kind 2 selects font 0.
                if (!(kind == 0 || kind == 1)) {
                    labelFonts[i] = (short) (kind - 2);
                    labelSpacings[i] = (short) dis.readByte();
                    int lineCount = dis.readInt();
                    labelLines[i] = new byte[lineCount][];
                    for (int j = 0; j < lineCount; j++) {
                        int length = dis.readInt();
                        labelLines[i][j] = new byte[length];
                        for (int k = 0; k < length; k++) {
                            labelLines[i][j][k] = dis.readByte();
                        }
                    }
                } else {
                    int count = dis.readInt();
                    labels[i] = new String[count];
                    for (int j = 0; j < count; j++) {
                        labels[i][j] = new String(decodeChars(dis.readUTF()));
                    }
                }
            }
            try {
                dis.close();
            } catch (Exception e2) {
            }
        } catch (Exception e3) {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e4) {
            }
        } catch (Throwable th) {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e5) {
            }
            throw th;
        }
    }

    /**
     * Replaces the page tables with the entries of record, and does nothing when that record is
     * already loaded. The early returns inside the try leave the page tables null and skip the
     * entry 14 rewrite below. currentIndex is already updated at that point, so a repeat call with
     * the same record also returns at once.
     */
    public static void loadPage(MIDlet midlet, int record) {
        if (record == currentIndex) {
            return;
        }
        currentIndex = record;
        strings = null;
        fontIndexes = null;
        spacings = null;
        lines = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(midlet.getClass().getResourceAsStream("r"));
            // The header is read again only to move past it; the offsets themselves come from
            // recordOffsets, filled by loadResources.
            dis.readByte();
            byte pages = dis.readByte();
            dis.readInt();
            for (int i = 0; i < pages; i++) {
                dis.readInt();
            }
            // record needs a following offset in the table; otherwise nothing is read.
            if (record + 1 >= recordOffsets.length) {
                return;
            }
            int readPos = 0;
            int attempts = 0;
            // skipBytes may skip fewer bytes than asked, so it is repeated until the record offset
            // is reached. The attempt limit, equal to that offset, bounds the loop if the stream
            // stops advancing.
            do {
                readPos += dis.skipBytes(recordOffsets[record] - readPos);
                attempts++;
            } while (readPos < recordOffsets[record] && attempts <= recordOffsets[record]);
            if (attempts > recordOffsets[record]) {
                return;
            }
            dis.readUTF();
            int size = dis.readInt();
            strings = new String[size][];
            // These three arrays get one slot more than the entry count; strings gets exactly
            // size.
            fontIndexes = new short[(size + 1)];
            spacings = new short[(size + 1)];
            lines = new byte[(size + 1)][][];
            for (int entry = 0; entry < size; entry++) {
                byte kind = dis.readByte();
                // A negative kind carries an int spacing and font (-kind)-2, and the entry is then
                // read as strings. For example, kind -3 gives font 1 and falls into the kind 1
                // branch.
                if (kind < 0) {
                    spacings[entry] = (short) dis.readInt();
                    fontIndexes[entry] = (short) ((-kind) - 2);
                    kind = 1;
                }
                // Kinds 2 and up are glyph-code lines with font kind-2 and a byte spacing.
                if (!(kind == 0 || kind == 1)) {
                    fontIndexes[entry] = (short) (kind - 2);
                    spacings[entry] = (short) dis.readByte();
                    int lineCount = dis.readInt();
                    lines[entry] = new byte[lineCount][];
                    for (int j = 0; j < lineCount; j++) {
                        int length = dis.readInt();
                        lines[entry][j] = new byte[length];
                        for (int k = 0; k < length; k++) {
                            lines[entry][j][k] = dis.readByte();
                        }
                    }
                } else {
                    int count = dis.readInt();
                    strings[entry] = new String[count];
                    for (int j = 0; j < count; j++) {
                        strings[entry][j] = new String(decodeChars(dis.readUTF()));
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        // This runs after the stream has been closed in finally.
        System.gc();
        // Entry 14 gets the upper-cased MIDlet name and the version in front of its own lines
        String str = GameCanvas.midlet.getAppProperty("MIDlet-Name");
        // split is the index of the first space + 1, so name1 keeps the trailing space. For "Foo
        // Bar", indexOf is 3, split is 4, name1 is "Foo " and name2 is "Bar". With no space, split
        // is 0 and name2 holds the whole name.
        int split = str.indexOf(" ") + 1;
        String name1 = str.substring(0, split);
        String name2 = str.substring(split);
        String upperName1 = name1.toUpperCase();
        String upperName2 = name2.toUpperCase();
        String version = " : " + GameCanvas.midlet.getAppProperty("MIDlet-Version");
        // Each part is encoded in entry 14's font, so its characters must exist in that font's
        // tables.
        byte[] line1 = encodeString(upperName1, fontIndexes[14]);
        byte[] line2 = encodeString(upperName2, fontIndexes[14]);
        byte[] line3 = encodeString(version, fontIndexes[14]);
        // The new line order for entry 14 is: upper-cased first word with its space, upper-cased
        // rest of the name, an empty line, the first line of entry 21 followed by " : " and the
        // version, another empty line, then the original lines. Entries 14 and 21 must both be
        // glyph-code entries on the loaded page.
        byte[][] fixedSection = new byte[(lines[14].length + 5)][];
        fixedSection[0] = line1;
        fixedSection[1] = line2;
        fixedSection[2] = new byte[0];
        fixedSection[3] = new byte[(lines[21][0].length + line3.length)];
        fixedSection[4] = new byte[0];
        int j;
        // j is left at the length of entry 21's first line, which is where the version codes
        // start.
        for (j = 0; j < lines[21][0].length; j++) {
            fixedSection[3][j] = lines[21][0][j];
        }
        for (int i = 0; i < line3.length; i++) {
            fixedSection[3][j + i] = line3[i];
        }
        for (int i = 0; i < lines[14].length; i++) {
            fixedSection[i + 5] = lines[14][i];
        }
        lines[14] = fixedSection;
    }

    /**
     * Entry indexes of 1000 and above select the label tables (labelLines, labelFonts). Lower
     * indexes select the current page. Align 8 puts the right edge at x, align 1 centres on x,
     * anything else starts at x.
     */
    public static void drawEntry(int entryIndex, int lineIndex, int x, int y, Graphics graphics, int align, int clipMax) {
        byte[] line = null;
        short font = 0;
        saveClip(graphics);
        // Any exception, such as a missing entry or line, skips the drawing; the clip is still
        // restored after the catch.
        try {
            if (entryIndex >= 1000) {
                entryIndex -= 1000;
                line = labelLines[entryIndex][lineIndex];
                font = labelFonts[entryIndex];
                // entryIndex is put back into the 1000+ range so that measureEntry and the spacing
                // lookup below still see a label.
                entryIndex += 1000;
            } else {
                line = lines[entryIndex][lineIndex];
                font = fontIndexes[entryIndex];
            }
            images[font].getWidth();
            // Measuring goes through measureEntry, which looks up the same entry and line again.
            if (align == 8) {
                x -= measureEntry(entryIndex, lineIndex);
            } else if (align == 1) {
                x -= measureEntry(entryIndex, lineIndex) >> 1;
            }
            // The spacing comes from spacings at the index with 1000 removed, for labels as well
            // as page entries. No baseline is added here, unlike in drawBytes.
            drawBytesAt(spacings[entryIndex - (entryIndex >= 1000 ? 1000 : 0)], font, line, graphics, x, y, clipMax);
        } catch (Exception e) {
        }
        restoreClip(graphics);
    }

    /**
     * Draws one glyph-code line in a given font and spacing, with the same alignment codes as
     * drawEntry. y is moved down by the font's baseline and the right limit is 240.
     */
    private static void drawBytes(byte[] line, int x, int y, Graphics graphics, int align, int font, int spacing) {
        saveClip(graphics);
        try {
            images[font].getWidth();
            if (align == 8) {
                x -= measureBytes(line, font, spacing);
            } else if (align == 1) {
                x -= measureBytes(line, font, spacing) >> 1;
            }
            drawBytesAt(spacing, font, line, graphics, x, y + baselines[font], 240);
        } catch (Exception e) {
        }
        restoreClip(graphics);
    }

    private static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipWidth = graphics.getClipWidth();
        // A full 240 clip width is widened to 250 before saving. Restoring then gives a wider
        // clip, and the glyph visibility tests allow glyphs up to ten pixels past 240.
        if (clipWidth == 240) {
            clipWidth = 250;
        }
    }

    private static void restoreClip(Graphics graphics) {
        // Only x and width are restored; y is reset to 0 and height to 300, whatever they were
        // before.
        graphics.setClip(clipX, 0, clipWidth, 300);
    }

    /**
     * align is tested as bit flags here: 8 right-aligns and 1 centres, and bit 8 wins if both are
     * set.
     */
    public static void drawString(String line, int x, int y, int fontIndex, int spacing, Graphics graphics, int align, int clipMax) {
        images[fontIndex].getWidth();
        if ((align & 8) > 0) {
            x -= measureString(line, fontIndex, spacing);
        } else if ((align & 1) > 0) {
            x -= measureString(line, fontIndex, spacing) >> 1;
        }
        int baseline = y + baselines[fontIndex];
        saveClip(graphics);
        // A character whose glyph would end past clipMax, or that is in neither table, is not
        // drawn and moves x by spacing only; the characters after it are still tried.
        for (int i = 0; i < line.length(); i++) {
            int index = 0;
            int width = 0;
            boolean found = false;
            char value = line.charAt(i);
            while (index < glyphChars[fontIndex].length) {
                if (glyphChars[fontIndex][index] != value) {
                    index++;
                    continue;
                }
                found = true;
                // The x - i term shifts the nth glyph n pixels left, so each step is width +
                // spacing - 1, which matches measureString.
                if (x - i + (glyphOffsets[fontIndex][index + 1] - glyphOffsets[fontIndex][index]) <= clipMax) {
                    width = drawDirectGlyph(i, x, baseline, fontIndex, index, graphics);
                }
                break;
            }
            if (!found) {
                for (int pair = 0; pair < pairChars[fontIndex].length; pair++) {
                    if (pairChars[fontIndex][pair] == value) {
                        if (x - i + (glyphOffsets[fontIndex][pairIndexes[fontIndex][pair][0] + 1] - glyphOffsets[fontIndex][pairIndexes[fontIndex][pair][0]]) > clipMax) {
                            break;
                        }
                        width = drawCharGlyph(i, x, baseline, fontIndex, pair, graphics);
                        break;
                    }
                }
            }
            x += width + spacing;
        }
        restoreClip(graphics);
    }

    // Draws a base glyph and then the mark image over it
    private static int drawCharGlyph(int index, int x, int y, int font, int pair, Graphics graphics) {
        // Draws the base glyph, then the mark from markImages through its source rectangle.
        int imageWidth = images[font].getWidth();
        int glyphWidth = glyphOffsets[font][pairIndexes[font][pair][0] + 1] - glyphOffsets[font][pairIndexes[font][pair][0]];
        // Offsets run along the sheet row by row. With sheet width 100, glyph height 12 and offset
        // 230, the glyph is in row 2 at column 30, so the sheet is drawn at x-30, y-24 and clipped
        // to the glyph.
        int rowIndex = glyphOffsets[font][pairIndexes[font][pair][0]] / imageWidth;
        int colOffset = glyphOffsets[font][pairIndexes[font][pair][0]] - (rowIndex * imageWidth);
        // The glyph is skipped only when its left edge lies outside clipX..clipX+clipWidth, and
        // its right edge is not tested. A skipped glyph still returns its width, so the caller
        // keeps advancing.
        if (x - index < clipX || x - index > clipX + clipWidth) {
            return glyphWidth;
        }
        graphics.setClip(x - index, y, glyphWidth, glyphHeights[font]);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner goes at the
        // given point.
        graphics.drawImage(images[font], (x - colOffset) - index, y - (rowIndex * glyphHeights[font]), 20);
        byte src = pairIndexes[font][pair][1];
        short srcStart = srcStarts[font][src];
        // The mark is clipped to its source rectangle at the pair's offset from the glyph's
        // top-left. The mark sheet is shifted by the rectangle's left and top edges so that the
        // rectangle lands there.
        graphics.setClip(x - index + offsetX[font][pair], y + offsetY[font][pair], srcEnds[font][src] - srcStarts[font][src], srcBottoms[font][src] - srcTops[font][src]);
        graphics.drawImage(markImages[font], ((x - index) + offsetX[font][pair]) - srcStart, (y + offsetY[font][pair]) - srcTops[font][src], 20);
        return glyphWidth;
    }

    /**
     * Draws plain glyph number glyph with its top-left at x - index, y. It returns the glyph's
     * width whether or not it was drawn.
     */
    private static int drawDirectGlyph(int index, int x, int y, int font, int glyph, Graphics graphics) {
        int imageWidth = images[font].getWidth();
        short localOffset = glyphOffsets[font][glyph];
        int localWidth = glyphOffsets[font][glyph + 1] - localOffset;
        int rowIndex = localOffset / imageWidth;
        int colOffset = localOffset - (imageWidth * rowIndex);
        // The glyph is drawn only when it lies wholly inside clipX..clipX+clipWidth. For example,
        // with clipX 0 and width 250, a glyph at 245 that is 8 wide ends at 253 and is skipped.
        if (x - index < clipX || (x - index) + localWidth > clipX + clipWidth) {
            return localWidth;
        }
        graphics.setClip(x - index, y, localWidth, glyphHeights[font]);
        graphics.drawImage(images[font], (x - index) - colOffset, y - (rowIndex * glyphHeights[font]), 20);
        return localWidth;
    }

    /**
     * Draws every line of a page entry through drawEntry with a right limit of 240, stepping y by
     * spacing plus the height of the entry's font.
     */
    public static void drawLines(int entryIndex, int x, int y, Graphics graphics, int align, int spacing) {
        saveClip(graphics);
        for (int i = 0; i < lines[entryIndex].length; i++) {
            drawEntry(entryIndex, i, x, y, graphics, align, 240);
            y += spacing + glyphHeights[fontIndexes[entryIndex]];
        }
        restoreClip(graphics);
    }

    /**
     * Draws the entry's lines from y downward, offset by dx and dy, and returns how many lines
     * were not drawn. Lines starting above 0 are not drawn but still advance y, so a negative y
     * scrolls the paragraph.
     */
    public static int drawParagraph(int entryIndex, int x, int y, int dx, int dy, int clipBottom, Graphics graphics, int align, int spacing) {
        byte[][] linesToDraw = lines[entryIndex];
        int remainingLines = linesToDraw.length;
        for (int i = 0; i < linesToDraw.length; i++) {
            // Stops at the first line whose bottom would pass clipBottom, before cursorY is
            // updated.
            if (y + glyphHeights[fontIndexes[entryIndex]] > clipBottom) {
                return remainingLines;
            }
            // For example, with height 10, spacing 2, y -20, clipBottom 30 and 5 lines: lines at
            // -20 and -8 are skipped, lines at 4 and 16 are drawn, and the line at 28 would end at
            // 38, so 3 is returned.
            if (y >= 0) {
                drawBytes(linesToDraw[i], x + dx, y + dy, graphics, align, fontIndexes[entryIndex], spacings[entryIndex]);
                remainingLines--;
            }
            y += spacing + glyphHeights[fontIndexes[entryIndex]];
        }
        cursorY = (short) (y + dy);
        return remainingLines;
    }

    /**
     * Draws an entry line followed by a string as one run. Alignment uses their summed width, then
     * both parts are drawn with align 4, which falls into the start-at-x case.
     */
    public static void drawLabel(int entryIndex, int lineIndex, String text, int x, int y, int fontIndex, int spacing, Graphics graphics, int align, int clipMax) {
        int drawX = x;
        if (align == 8) {
            drawX -= measureEntry(entryIndex, lineIndex) + measureString(text, fontIndex, spacing);
        } else if (align == 1) {
            drawX -= (measureEntry(entryIndex, lineIndex) + measureString(text, fontIndex, spacing)) >> 1;
        }
        drawEntry(entryIndex, lineIndex, drawX, y, graphics, 4, clipMax);
        drawString(text, drawX + measureEntry(entryIndex, lineIndex), y, fontIndex, spacing, graphics, 4, clipMax);
    }

    /**
     * Works like drawLabel, with a second entry line placed after the string.
     */
    public static void drawTripleLabel(int entryIndex, int lineIndex, String text, int secondEntry, int secondLine, int x, int y, int fontIndex, int spacing, Graphics graphics, int align, int clipMax) {
        int drawX = x;
        if (align == 8) {
            drawX -= measureEntry(entryIndex, lineIndex) + measureString(text, fontIndex, spacing) + measureEntry(secondEntry, secondLine);
        } else if (align == 1) {
            drawX -= (measureEntry(entryIndex, lineIndex) + measureString(text, fontIndex, spacing) + measureEntry(secondEntry, secondLine)) >> 1;
        }
        drawEntry(entryIndex, lineIndex, drawX, y, graphics, 4, clipMax);
        int x2 = drawX + measureEntry(entryIndex, lineIndex);
        drawString(text, x2, y, fontIndex, spacing, graphics, 4, clipMax);
        drawEntry(secondEntry, secondLine, x2 + measureString(text, fontIndex, spacing), y, graphics, 4, clipMax);
    }

    /**
     * Adds each glyph width plus letterSpacing - 1 and drops the last gap. Widths 5 and 7 with
     * spacing 2 give 6 + 8 - 1 = 13. An unknown character adds only the gap, and an empty string
     * returns 1 - letterSpacing.
     */
    public static int measureString(String text, int fontIndex, int letterSpacing) {
        int spacing = letterSpacing - 1;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = 0;
            boolean found = false;
            char value = text.charAt(i);
            for (int offset = 0; offset < glyphChars[fontIndex].length; offset++) {
                if (glyphChars[fontIndex][offset] == value) {
                    found = true;
                    charWidth = glyphOffsets[fontIndex][offset + 1] - glyphOffsets[fontIndex][offset];
                    break;
                }
            }
            if (!found) {
                for (int pair = 0; pair < pairChars[fontIndex].length; pair++) {
                    if (pairChars[fontIndex][pair] == value) {
                        byte offsetIndex = pairIndexes[fontIndex][pair][0];
                        charWidth = glyphOffsets[fontIndex][offsetIndex + 1] - glyphOffsets[fontIndex][offsetIndex];
                        break;
                    }
                }
            }
            width += charWidth + spacing;
        }
        return width - spacing;
    }

    /**
     * Uses the same sum as measureString over glyph codes; a negative code c uses the base glyph
     * of pair -c-1. The spacing is read from spacings after the 1000 offset is removed.
     */
    public static int measureEntry(int entryIndex, int lineIndex) {
        byte[][][] source;
        int font = 0;
        if (entryIndex >= 1000) {
            entryIndex -= 1000;
            font = labelFonts[entryIndex];
            source = labelLines;
        } else {
            font = fontIndexes[entryIndex];
            source = lines;
        }
        byte[] codes = source[entryIndex][lineIndex];
        int width = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] < 0) {
                int idx = (-codes[i]) - 1;
                int offsetIndex = pairIndexes[font][idx][0];
                width += (glyphOffsets[font][offsetIndex + 1] - glyphOffsets[font][offsetIndex]) + spacings[entryIndex] - 1;
            } else {
                int offsetIndex2 = codes[i];
                width += (glyphOffsets[font][offsetIndex2 + 1] - glyphOffsets[font][offsetIndex2]) + spacings[entryIndex] - 1;
            }
        }
        return width - (spacings[entryIndex] - 1);
    }

    /**
     * Returns the number of labels loaded by loadResources.
     */
    public static int entryCount() {
        return labelLines.length;
    }

    /**
     * Indexes of 1000 and above use the label's font.
     */
    public static int lineHeight(int index) {
        return index >= 1000 ? glyphHeights[labelFonts[index - 1000]] : glyphHeights[fontIndexes[index]];
    }

    public static int glyphHeight(int index) {
        return glyphHeights[index];
    }

    /**
     * Joins the entry's lines into one string with single spaces, turning codes back into
     * characters through buildLine.
     */
    public static String buildText(int entryIndex) {
        String text = "";
        for (int i = 0; i < lines[entryIndex].length; i++) {
            if (i != 0) {
                text = text + " ";
            }
            text = text + buildLine(entryIndex, i);
        }
        return text;
    }

    private static String buildLine(int entryIndex, int lineIndex) {
        String text = "";
        short font = fontIndexes[entryIndex];
        for (int i = 0; i < lines[entryIndex][lineIndex].length; i++) {
            if (lines[entryIndex][lineIndex][i] >= 0) {
                text = text + glyphChars[font][lines[entryIndex][lineIndex][i]];
            } else {
                // Code -(p+1) maps back to pair p.
                text = text + pairChars[font][(-lines[entryIndex][lineIndex][i]) - 1];
            }
        }
        return text;
    }

    /**
     * Measures a glyph-code line with the same gap rule as measureString; an empty line gives 1 -
     * spacing.
     */
    private static int measureBytes(byte[] line, int font, int spacing) {
        int width = 0;
        for (int i = 0; i < line.length; i++) {
            if (line[i] < 0) {
                int idx = (-line[i]) - 1;
                int offsetIndex = pairIndexes[font][idx][0];
                width += (glyphOffsets[font][offsetIndex + 1] - glyphOffsets[font][offsetIndex]) + spacing - 1;
            } else {
                int offsetIndex2 = line[i];
                width += (glyphOffsets[font][offsetIndex2 + 1] - glyphOffsets[font][offsetIndex2]) + spacing - 1;
            }
        }
        return width - (spacing - 1);
    }

    /**
     * Returns the plain glyph code of c, or -1 when the font has no plain glyph for it.
     */
    public static byte indexOfChar(char c, int fontIndex) {
        for (int i = 0; i < glyphChars[fontIndex].length; i++) {
            if (glyphChars[fontIndex][i] == c) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Rewraps a page entry to maxWidth, keeping its existing line breaks. A line that is too wide
     * is cut at space codes and its words are packed greedily, rejoined with one space code.
     */
    public static byte[][] wrapEntry(int entryIndex, int maxWidth, boolean stored) {
        byte[][] wrapped;
        short fontIndex = fontIndexes[entryIndex];
        byte spaceIndex = indexOfChar(' ', fontIndex);
        int lineCount = lines[entryIndex].length;
        short spacing = spacings[entryIndex];
        byte[] space = new byte[1];
        space[0] = spaceIndex;
        int spaceWidth = measureBytes(space, fontIndex, spacing);
        Vector collected = new Vector();
        for (int i = 0; i < lineCount; i++) {
            byte[] line;
            if (measureBytes(lines[entryIndex][i], fontIndex, spacing) <= maxWidth) {
                line = lines[entryIndex][i];
            } else {
                byte[][] split = splitBytes(lines[entryIndex][i], spaceIndex);
                // A line with no space code to break at stays whole, even if it is too wide.
                if (split.length == 1) {
                    line = lines[entryIndex][i];
                } else {
                    byte[] line2 = split[0];
                    for (int j = 1; j < split.length; j++) {
                        // A word joins the current line when both widths plus a space fit. With
                        // maxWidth 50, space 4 and words 20, 20, 20: 20+20+4 = 44 joins, then
                        // 44+20+4 = 68 starts a new line.
                        if (measureBytes(line2, fontIndex, spacing) + measureBytes(split[j], fontIndex, spacing) + spaceWidth <= maxWidth) {
                            byte[] current = new byte[(line2.length + split[j].length + 1)];
                            System.arraycopy(line2, 0, current, 0, line2.length);
                            current[line2.length] = spaceIndex;
                            System.arraycopy(split[j], 0, current, line2.length + 1, split[j].length);
                            line2 = new byte[current.length];
                            System.arraycopy(current, 0, line2, 0, current.length);
                        } else {
                            collected.addElement(line2);
                            line2 = split[j];
                        }
                    }
                    // The last packed line is added by the shared addElement below, so it is not
                    // lost.
                    if (line2.length <= 0) {
                        continue;
                    }
                    line = line2;
                }
            }
            collected.addElement(line);
        }
        wrapped = new byte[collected.size()][];
        for (int k = 0; k < collected.size(); k++) {
            wrapped[k] = (byte[]) collected.elementAt(k);
        }
        // With stored set, the entry keeps the wrapped lines, so later draws, measures and
        // buildText use them.
        if (stored) {
            lines[entryIndex] = wrapped;
        }
        return wrapped;
    }

    /**
     * Splits at every separator, and keepSeparators leaves the separator at the end of its piece.
     * Empty pieces between adjacent separators are kept but a trailing empty one is not, so "a,,b"
     * gives "a", "", "b".
     */
    private static String[] splitString(String line, char separator, boolean keepSeparators) {
        Vector words = new Vector();
        String current = new String();
        for (int i = 0; i < line.length(); i++) {
            char value = line.charAt(i);
            if (value != separator) {
                current = current + value;
            } else {
                if (keepSeparators) {
                    current = current + value;
                }
                words.addElement(current);
                current = new String();
            }
        }
        if (current.length() != 0) {
            words.addElement(current);
        }
        String[] wordArray = new String[words.size()];
        for (int i = 0; i < words.size(); i++) {
            wordArray[i] = (String) words.elementAt(i);
        }
        return wordArray;
    }

    /**
     * Each separator piece starts its own line. A piece wider than maxWidth is broken at spaces
     * and greedily packed, rejoined with a single space; a one-word piece is left whole however
     * wide it is.
     */
    public static String[] wrapText(String text, int maxWidth, int fontIndex, int spacing, char separator, boolean keepSeparators) {
        String[] wrapped;
        String[] words = splitString(text, separator, keepSeparators);
        int spaceWidth = measureString(" ", fontIndex, spacing);
        Vector collected = new Vector();
        for (int i = 0; i < words.length; i++) {
            String line;
            if (measureString(words[i], fontIndex, spacing) <= maxWidth) {
                line = words[i];
            } else {
                String[] split = splitWords(words[i]);
                if (split.length == 1) {
                    line = words[i];
                } else {
                    String line2 = split[0];
                    for (int j = 1; j < split.length; j++) {
                        if (measureString(line2, fontIndex, spacing) + measureString(split[j], fontIndex, spacing) + spaceWidth <= maxWidth) {
                            line2 = line2 + " " + split[j];
                        } else {
                            collected.addElement(line2);
                            line2 = split[j];
                        }
                    }
                    if (line2 == null) {
                        continue;
                    }
                    line = line2;
                }
            }
            collected.addElement(line);
        }
        wrapped = new String[collected.size()];
        for (int k = 0; k < collected.size(); k++) {
            wrapped[k] = (String) collected.elementAt(k);
        }
        return wrapped;
    }

    // A space right after a word ends that word; further spaces go into the next word
    private static String[] splitWords(String text) {
        Vector words = new Vector();
        boolean inWord = false;
        String buffer = new String();
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (value != ' ') {
                buffer = buffer + value;
                inWord = true;
            } else if (!inWord || value != ' ') {
                buffer = buffer + value;
                inWord = false;
            } else {
                words.addElement(buffer);
                inWord = false;
                buffer = new String();
            }
        }
        if (buffer.length() != 0) {
            words.addElement(buffer);
        }
        String[] wordArray = new String[words.size()];
        for (int j = 0; j < words.size(); j++) {
            wordArray[j] = (String) words.elementAt(j);
        }
        return wordArray;
    }

    /**
     * Byte form of splitWords: a separator code right after a glyph ends the group and is dropped,
     * and any other separator stays in the next group. So codes a S S b give [a] and [S b].
     */
    private static byte[][] splitBytes(byte[] line, byte separator) {
        Vector groups = new Vector();
        boolean word = false;
        Vector current = new Vector();
        for (int i = 0; i < line.length; i++) {
            if (line[i] != separator) {
                current.addElement(new Byte(line[i]));
                word = true;
            } else {
                if (word && line[i] == separator) {
                    groups.addElement(current);
                    current = new Vector();
                } else {
                    current.addElement(new Byte(line[i]));
                }
                word = false;
            }
        }
        if (current.size() != 0) {
            groups.addElement(current);
        }
        byte[][] result = new byte[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            Vector part = (Vector) groups.elementAt(i);
            result[i] = new byte[part.size()];
            for (int j = 0; j < part.size(); j++) {
                result[i][j] = ((Byte) part.elementAt(j)).byteValue();
            }
        }
        return result;
    }

    // Negative codes index the pair glyphs, others the plain glyphs
    private static void drawBytesAt(int spacing, int font, byte[] line, Graphics g, int x, int y, int clipMax) {
        int clipX2 = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth2 = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < line.length; i++) {
            if (line[i] < 0) {
                if (x - i + (glyphOffsets[font][pairIndexes[font][(-line[i]) - 1][0] + 1] - glyphOffsets[font][pairIndexes[font][(-line[i]) - 1][0]]) > clipMax) {
                    return;
                }
            } else if (x - i + (glyphOffsets[font][line[i] + 1] - glyphOffsets[font][line[i]]) > clipMax) {
                return;
            }
            int width = line[i] < 0 ? drawCharGlyph(i, x, y, font, (-line[i]) - 1, g) : drawDirectGlyph(i, x, y, font, line[i], g);
            // Each glyph draw changes the clip, so the clip read on entry is put back before the
            // next glyph.
            g.setClip(clipX2, clipY, clipWidth2, clipHeight);
            x += width + spacing;
        }
    }

    // Each character is stored XOR-ed with its index
    private static char[] decodeChars(String chars) {
        char c = 0;
        char[] decodedChars = new char[chars.length()];
        while (true) {
            if (c >= chars.length()) {
                return decodedChars;
            }
            decodedChars[c] = (char) (chars.charAt(c) ^ c);
            c++;
        }
    }

    /**
     * Encodes text into glyph codes for a font: plain glyph g gives g and pair p gives -(p+1), so
     * pair 2 becomes -3. Plain glyphs are searched first.
     */
    private static byte[] encodeString(String text, int fontIndex) {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean found = false;
            int codeIndex = 0;
            while (true) {
                if (codeIndex >= glyphChars[fontIndex].length) {
                    break;
                } else if (glyphChars[fontIndex][codeIndex] == c) {
                    found = true;
                    break;
                } else {
                    codeIndex++;
                }
            }
            if (!found) {
                codeIndex = 0;
                while (true) {
                    if (codeIndex >= pairChars[fontIndex].length) {
                        break;
                    } else if (pairChars[fontIndex][codeIndex] == c) {
                        // The pair index is stored negated and shifted by one, so that pair 0 does
                        // not collide with plain glyph 0.
                        codeIndex = -(codeIndex + 1);
                        break;
                    } else {
                        codeIndex++;
                    }
                }
            }
            result[i] = (byte) codeIndex;
        }
        return result;
    }
}
