/*
 * Picks the second language on the first screen and checks several things: the text entries are
 * rebuilt in Polish, menu item widths are measured again for the new text, and a restart keeps the
 * choice as page 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void choosingPolishReloadsTheTextsAndIsKept() throws Exception {
        Game.start();
        assertEquals("Play", TextRenderer.buildText(8));
        // Down moves to the second language and fire picks it, which goes on to the sound prompt.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals("soundPrompt", Game.screen());
        assertEquals(1, TextRenderer.currentIndex);
        assertEquals("Graj", TextRenderer.buildText(8));
        assertEquals("Grać z dźwiękiem?", TextRenderer.buildText(5));
        assertEquals(TextRenderer.measureEntry(8, 0), GameCanvas.playItem.width);
        assertEquals("1", Game.restart().getProperty("page"));
    }
}
