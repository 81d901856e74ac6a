/*
 * Writes the binary resources the game loads into src/main/resources: main builds the
 * text-and-font file, six image packs, the sprite frame and image files and two identical music
 * files, each assembled in memory and saved with one Files.write. Text goes through readTexts,
 * writeLines and encode, whose byte codes index the glyph tables that writeFont emits from the
 * same PLAIN, PAIRS and BASES strings. writeText writes the font and labels first, because the
 * header's page offsets are measured past them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Rebuilds the packed resources in src/main/resources from src/main/texts: the text and font file
 * "r", the image packs, the sprite pair and the music. Art and music are blank placeholders.
 * Run from the repository root: java tools/Pack.java
 */
public class Pack {
    /**
     * Relative path resolved against the working directory, so running from anywhere but the
     * repository root writes elsewhere or fails.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * A character's index here is both its byte code in encode and its glyph slot on the sheet;
     * the string holds 85 characters and must stay under 128 so the (byte) casts never turn
     * negative and collide with the Polish codes.
     */
    static final String PLAIN = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?'\"-+/()@*_%&#=<>";
    /**
     * Parallel to BASES by index: the letter at p is drawn as BASES[p] plus its own mark, and
     * encode gives it -(p + 1), so ą is -1 and Ż is -18.
     */
    static final String PAIRS = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
    static final String BASES = "acelnoszzACELNOSZZ";
    static final int HEIGHT = 16;
    static final int BASELINE = 12;
    /**
     * A mark that would cross this width starts a new HEIGHT-tall row, and the mask image is only
     * two rows tall.
     */
    static final int MASK_WIDTH = 120;


    public static void main(String[] args) throws IOException {
        writeText(new String[] {"en", "pl"});
        // In every pack an image's position in the call is its index in the file, so removing one
        // shifts all that follow.
        pack("s", image(200, 30, 0x3060A0), image(160, 120, 0xF0C040));
        pack("ld", image(240, 300, 0xDCE6F0), image(200, 224, 0xB8C8D8), image(8, 10, 0x3070C0));
        pack("l", image(240, 50, 0x3060A0), image(10, 34, 0xE0A020), image(10, 34, 0xF0C040), image(40, 40, 0x6080B0),
                image(50, 180, 0x90A8C8), image(50, 180, 0x90A8C8));
        byte[] key = image(20, 14, 0x808080);
        pack("m", image(20, 14, 0xC04040), image(20, 14, 0x802020), image(20, 14, 0x4060C0), image(12, 12, 0x606060),
                image(20, 14, 0x40A040), key, image(12, 12, 0x606060), key, key, image(12, 12, 0x606060), image(12, 12, 0x606060));
        pack("im", image(6, 6, 0x604020), image(240, 120, 0xA0B890), image(10, 10, 0xE04040));
        pack("mg", image(120, 80, 0xC05050), image(120, 80, 0x50A050), image(120, 80, 0x5050C0));
        writeSprite();
        byte[] silent = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        Files.write(new File(OUT, "0.mid").toPath(), silent);
        Files.write(new File(OUT, "1.mid").toPath(), silent);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] image(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** GameCanvas.loadImages: an int count, then each image as an int length and its bytes. */
    static void pack(String name, byte[]... images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Example: images of 120 and 90 bytes give int 2, int 120, 120 bytes, int 90, 90 bytes,
        // 222 bytes in all.
        out.writeInt(images.length);
        for (byte[] image : images) {
            out.writeInt(image.length);
            out.write(image);
        }
        Files.write(new File(OUT, name).toPath(), bytes.toByteArray());
    }

    /**
     * SpriteAnimation, encoding 1: sequence 0 waits (frames 0 and 1), sequence 1 + t plays game type
     * t (frames 2 + 2t and 3 + 2t); each frame is a body and a head.
     */
    static void writeSprite() throws IOException {
        int[] colours = {0x2050C0, 0xC03030, 0x30A030, 0xC0A020, 0x8030A0, 0x20A0A0, 0xA06020};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(14);
        out.writeShort(7);
        out.writeByte(1);
        for (int f = 0; f < 14; f++) {
            // Two parts per frame, each an image index in pwi and two bytes; bodies start at index
            // 1, so frame f uses 1 + f / 2. Example: frame 3 is body 2 with 4, 20 and head 0 with
            // 8, 4.
            out.writeByte(2);
            out.writeByte(1 + f / 2);
            out.writeByte(f % 2 * 4);
            out.writeByte(20);
            out.writeByte(0);
            out.writeByte(f % 2 * 4 + 4);
            out.writeByte(6 - f % 2 * 2);
        }
        for (int s = 0; s < 7; s++) {
            // Each sequence lists two entries, frame 2s + i and two zero bytes, so sequence 3
            // plays frames 6 and 7.
            out.writeByte(2);
            for (int i = 0; i < 2; i++) {
                out.writeShort(2 * s + i);
                out.writeByte(0);
                out.writeByte(0);
            }
        }
        Files.write(new File(OUT, "pwf").toPath(), bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.write(new byte[] {'P', 'W', 1});
        // Eight images follow, head then the seven bodies, matching the indices written into the
        // frames above.
        out.writeByte(8);
        byte[] head = image(12, 14, 0xF0C8A0);
        out.writeByte(0x80);
        // writeShort keeps only the low 16 bits, so each PNG must stay under 65536 bytes for this
        // length to hold.
        out.writeShort(head.length);
        out.write(head);
        for (int s = 0; s < 7; s++) {
            byte[] body = image(20, 50, colours[s]);
            out.writeByte(0x80);
            out.writeShort(body.length);
            out.write(body);
        }
        Files.write(new File(OUT, "pwi").toPath(), bytes.toByteArray());
    }

    /** Page entries "NNN text", lines split by " | "; the "name" line is the language's label. */
    static TreeMap<Integer, String> readTexts(String lang, String[] name) throws IOException {
        // Sorted keys let writeText take lastKey as the highest number; a repeated number keeps
        // the later line, and a line without a space or with a non-numeric key throws.
        TreeMap<Integer, String> entries = new TreeMap<>();
        for (String line : Files.readAllLines(new File("src/main/texts/" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = line.substring(0, space);
            if (key.equals("name")) {
                name[0] = line.substring(space + 1);
            } else {
                entries.put(Integer.parseInt(key), line.substring(space + 1));
            }
        }
        return entries;
    }

    static byte[] encode(String text) {
        // One byte per char: its PLAIN index if present, else -(PAIRS index + 1). Example: "Aą"
        // gives 1, -1; any other character aborts the build.
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int plain = PLAIN.indexOf(c);
            int pair = PAIRS.indexOf(c);
            if (plain < 0 && pair < 0) {
                throw new IllegalArgumentException("no glyph for '" + c + "' in: " + text);
            }
            codes[i] = (byte) (plain >= 0 ? plain : -(pair + 1));
        }
        return codes;
    }

    static void writeLines(DataOutputStream out, String text) throws IOException {
        // The separator needs a space on both sides and trailing empty lines are kept; an empty
        // text gives zero lines, not one empty line. Example: "Go | on" gives two lines.
        String[] lines = text.isEmpty() ? new String[0] : text.split(" \\| ", -1);
        out.writeInt(lines.length);
        for (String line : lines) {
            byte[] codes = encode(line);
            out.writeInt(codes.length);
            out.write(codes);
        }
    }

    /**
     * TextRenderer.loadResources and loadPage: a header with the page offsets (counted from the end
     * of the header), the font (glyph sheet, mark image and tables; characters XOR-ed with their
     * index), one label per language, then one page per language. Every entry is encoded lines in
     * font 0 with spacing 1.
     */
    static void writeText(String[] langs) throws IOException {
        // The font and then every language label go into this one buffer, so its size is where the
        // first page begins.
        ByteArrayOutputStream fontBytes = new ByteArrayOutputStream();
        DataOutputStream font = new DataOutputStream(fontBytes);
        writeFont(font);
        List<byte[]> pages = new ArrayList<>();
        font.writeByte(langs.length);
        for (String lang : langs) {
            String[] name = new String[1];
            TreeMap<Integer, String> entries = readTexts(lang, name);
            font.writeUTF(lang);
            font.writeByte(2);
            font.writeByte(1);
            writeLines(font, name[0]);
            ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
            DataOutputStream page = new DataOutputStream(pageBytes);
            page.writeUTF(lang);
            // Every number from 0 to the highest key is written, missing ones as entries with zero
            // lines, so keys 0, 1 and 4 give five entries; a file with no numbered lines throws
            // here.
            int size = entries.lastKey() + 1;
            page.writeInt(size);
            for (int i = 0; i < size; i++) {
                page.writeByte(2);
                page.writeByte(1);
                writeLines(page, entries.getOrDefault(i, ""));
            }
            pages.add(pageBytes.toByteArray());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // A byte 1, the page count, then pages.size() + 1 ints marking where each page starts and
        // the last one ends.
        out.writeByte(1);
        out.writeByte(pages.size());
        // Example: 1000 bytes of font and labels with pages of 300 and 400 bytes give offsets
        // 1000, 1300 and 1700.
        int offset = fontBytes.size();
        out.writeInt(offset);
        for (byte[] page : pages) {
            offset += page.length;
            out.writeInt(offset);
        }
        out.write(fontBytes.toByteArray());
        for (byte[] page : pages) {
            out.write(page);
        }
        Files.write(new File(OUT, "r").toPath(), file.toByteArray());
    }

    static BufferedImage cell(Font f, char c, int width) {
        BufferedImage img = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off each pixel is either untouched (0) or opaque black, so writeFont's
        // getRGB != 0 tests see exact glyph coverage.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(c), 0, BASELINE);
        g.dispose();
        return img;
    }

    /**
     * One font: the plain glyphs side by side in one row, and each Polish letter as its base glyph
     * plus the mark pixels that the letter has and the base has not, packed into the mark image.
     */
    static void writeFont(DataOutputStream out) throws IOException {
        Font f = new Font("DejaVu Sans", Font.BOLD, 11);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int[] offsets = new int[PLAIN.length() + 1];
        for (int i = 0; i < PLAIN.length(); i++) {
            // Glyph i spans columns offsets[i] to offsets[i + 1], at least 3 wide so narrow glyphs
            // still get a slot. Example: widths 2 and 7 give offsets 0, 3, 10.
            offsets[i + 1] = offsets[i] + Math.max(3, metrics.charWidth(PLAIN.charAt(i)));
        }
        BufferedImage sheet = new BufferedImage(offsets[PLAIN.length()], HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < PLAIN.length(); i++) {
            g.drawImage(cell(f, PLAIN.charAt(i), offsets[i + 1] - offsets[i]), offsets[i], 0, null);
        }
        g.dispose();
        BufferedImage mask = new BufferedImage(MASK_WIDTH, HEIGHT * 2, BufferedImage.TYPE_INT_ARGB);
        int[][] marks = new int[PAIRS.length()][6];
        int maskX = 0;
        int maskY = 0;
        for (int p = 0; p < PAIRS.length(); p++) {
            // Two extra columns so a mark reaching past the advance width is still drawn in the
            // cell.
            int w = metrics.charWidth(PAIRS.charAt(p)) + 2;
            BufferedImage letter = cell(f, PAIRS.charAt(p), w);
            BufferedImage base = cell(f, BASES.charAt(p), w);
            int minX = w, minY = HEIGHT, maxX = -1, maxY = -1;
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < w; x++) {
                    if (letter.getRGB(x, y) != 0 && base.getRGB(x, y) == 0) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            if (maskX + maxX - minX + 1 > MASK_WIDTH) {
                maskX = 0;
                maskY += HEIGHT;
            }
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    if (letter.getRGB(x, y) != 0 && base.getRGB(x, y) == 0) {
                        // Only mark pixels are copied, moved so the box's top-left lands at maskX,
                        // maskY.
                        mask.setRGB(maskX + x - minX, maskY + y - minY, letter.getRGB(x, y));
                    }
                }
            }
            // Left, right, top, bottom in the mask (ends exclusive), then the box's place in the
            // letter cell. Example: box x 2..4, y 0..1 placed at 10, 0 gives 10, 13, 0, 2, 2, 0.
            marks[p] = new int[] {maskX, maskX + maxX - minX + 1, maskY, maskY + maxY - minY + 1, minX, minY};
            maskX += maxX - minX + 2;
        }
        byte[] sheetPng = png(sheet);
        byte[] maskPng = png(mask);
        out.writeByte(1);
        out.writeInt(sheetPng.length);
        out.write(sheetPng);
        out.writeInt(maskPng.length);
        out.write(maskPng);
        out.writeByte(HEIGHT);
        out.writeInt(offsets.length);
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        out.writeInt(PLAIN.length());
        for (int i = 0; i < PLAIN.length(); i++) {
            // Example: 'A' at index 1 is written as 0x41 ^ 1 = 0x40.
            out.writeChar(PLAIN.charAt(i) ^ i);
        }
        out.writeByte(PAIRS.length());
        for (int[] mark : marks) {
            for (int i = 0; i < 4; i++) {
                out.writeByte(mark[i]);
            }
        }
        out.writeByte(PAIRS.length());
        for (int p = 0; p < PAIRS.length(); p++) {
            out.writeChar(PAIRS.charAt(p) ^ p);
            // Per Polish letter: its base's glyph index in PLAIN, its mark's index p, then where
            // that mark is drawn in the cell.
            out.writeByte(PLAIN.indexOf(BASES.charAt(p)));
            out.writeByte(p);
            out.writeByte(marks[p][4]);
            out.writeByte(marks[p][5]);
        }
    }
}
