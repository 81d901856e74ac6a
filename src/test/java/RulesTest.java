import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on, on the resources the running game has loaded. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void textMeasuresAndWraps() {
        int a = TextRenderer.measureString("A", 0, 0);
        int b = TextRenderer.measureString("B", 0, 0);
        // An empty string measures 0 whatever the spacing.
        assertEquals(0, TextRenderer.measureString("", 0, 1));
        // spacing - 1 between characters, none after the last
        assertEquals(a + b + 2, TextRenderer.measureString("AB", 0, 3));
        // a character the font lacks adds only the spacing
        assertEquals(a + 2, TextRenderer.measureString("A~", 0, 3));
        // a Polish letter measures as its base glyph
        assertEquals(TextRenderer.measureString("z", 0, 0), TextRenderer.measureString("ż", 0, 0));
        // An entry measures as its built text with spacing 1.
        assertEquals(TextRenderer.measureString(TextRenderer.buildText(8), 0, 1), TextRenderer.measureEntry(8, 0));

        // The width fits "aaa bbb" exactly, so "ccc" goes to the next line.
        int width = TextRenderer.measureString("aaa bbb", 0, 1);
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextRenderer.wrapText("aaa bbb ccc", width, 0, 1, '|', false));
        // '|' forces a break even when the width would fit everything.
        assertArrayEquals(new String[] {"one", "two"}, TextRenderer.wrapText("one|two", 1000, 0, 0, '|', false));
        // A word wider than the width stays whole on one line instead of being split.
        assertArrayEquals(new String[] {"abcdefghij"}, TextRenderer.wrapText("abcdefghij", 10, 0, 0, '|', false));

        String text = TextRenderer.buildText(77);
        // The wrapped lines of entry 77 go to lines[77], each at most 100 wide. The built text is
        // left unchanged.
        TextRenderer.wrapEntry(77, 100, true);
        assertTrue(TextRenderer.lines[77].length > 2);
        for (int i = 0; i < TextRenderer.lines[77].length; i++) {
            assertTrue(TextRenderer.measureEntry(77, i) <= 100);
        }
        assertEquals(text, TextRenderer.buildText(77));
    }

    @Test
    public void theCaretFollowsTheTextAndDeleteTakesTheCharacterBeforeIt() {
        ScoreScreen input = new ScoreScreen(10, 40, 20);
        // text and caretPos are static and shared by every input, so they are reset here.
        ScoreScreen.text = new StringBuffer();
        ScoreScreen.caretPos = 0;
        input.handleKey('2');
        assertEquals("A", input.getText());
        assertEquals(1, ScoreScreen.caretPos);
        // caretShift is the width of the text before the caret plus 1.
        assertEquals(TextRenderer.measureString("A", 0, 2) + 1, ScoreScreen.caretShift);
        for (char key = '3'; key <= '8'; key++) {
            input.handleKey(key);
        }
        // six letters at most
        assertEquals("ADGJMP", input.getText());
        // the view starts late enough that the text up to the caret fits the field
        assertTrue(input.viewStart > 0);
        assertTrue(ScoreScreen.visibleText.length() < 6);
        assertTrue(TextRenderer.measureString(ScoreScreen.visibleText, 0, 2) <= 40);
        assertTrue("ADGJMP".endsWith(ScoreScreen.visibleText));
        // CLEAR deletes the character before the caret.
        input.handleKey(Game.CLEAR);
        assertEquals("ADGJM", input.getText());
        // SOFT_RIGHT deletes as CLEAR does.
        input.handleKey(Game.SOFT_RIGHT);
        assertEquals("ADGJ", input.getText());
        assertEquals(4, ScoreScreen.caretPos);
    }

    @Test
    public void framesStepForwardBackwardAndBackAndForth() {
        // The loader uses gameType to decide which sequences keep their images, so it is set
        // first.
        LevelScreen.gameType = 2;
        SpriteAnimation sprite = new SpriteAnimation(GameCanvas.midlet, "/pwf", "/pwi", 240, 300);
        // only the waiting sequence (head 0, body 1) and sequence 3 of game type 2 (body 4) keep their images
        assertNotNull(sprite.images[0]);
        assertNotNull(sprite.images[1]);
        assertNull(sprite.images[2]);
        assertNotNull(sprite.images[4]);
        // Sequence 1 has two frames. The last argument 1 steps forward, so 1 wraps to 0; 0 steps
        // back, so 0 wraps to 1.
        assertEquals(1, sprite.advanceFrame(1, 0, 0, 1));
        assertEquals(0, sprite.advanceFrame(1, 1, 0, 1));
        assertEquals(1, sprite.advanceFrame(1, 0, 0, 0));
        // back and forth turns at the ends without repeating them
        sprite.direction = 1;
        assertEquals(0, sprite.advanceFrame(1, 1, 0, 2));
        assertEquals(0, sprite.direction);
        assertEquals(1, sprite.advanceFrame(1, 0, 0, 2));
        assertEquals(1, sprite.direction);
        // a sequence past the end plays sequence 0; an index past the end is clamped or wrapped
        assertEquals(sprite.advanceFrame(0, 0, 0, 1), sprite.advanceFrame(99, 0, 0, 1));
        // With the third argument 1, index 5 is clamped to the last frame, 1. With 0 it wraps to
        // 0.
        assertEquals(1, sprite.advanceFrame(1, 5, 1, 0));
        assertEquals(0, sprite.advanceFrame(1, 5, 0, 0));
    }

    @Test
    public void encodingFourReadsTwelveBitOffsets() throws Exception {
        // one frame with one part at (0x1C8, 0x0A0), one sequence with that frame at (0x090, 0x2B4)
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/sprite4"))) {
            out.writeShort(1);
            out.writeShort(1);
            out.writeByte(4);
            // Two 12-bit values share three bytes. The first byte's high nibble tops x and its low
            // nibble tops y: 0x10, 0xC8, 0xA0 give x 0x1C8 and y 0x0A0.
            out.write(new byte[] {1, 0, 0x10, (byte) 0xC8, (byte) 0xA0});
            // The same packing: 0x02, 0x90, 0xB4 give x 0x090 and y 0x2B4.
            out.write(new byte[] {1, 0, 0, 0x02, (byte) 0x90, (byte) 0xB4});
        }
        SpriteAnimation sprite = new SpriteAnimation(GameCanvas.midlet, "/sprite4", "/pwi", 0, 0);
        assertEquals(0x1C8, sprite.partX[0][0]);
        assertEquals(0x0A0, sprite.partY[0][0]);
        assertEquals(0x090, sprite.frameX[0][0]);
        assertEquals(0x2B4, sprite.frameY[0][0]);
    }
}
