/*
 * Drives one start-up run through the Game API and checks each step: after two splash screens and
 * loading, the language menu shows, FIRE leads to the sound prompt and SOFT_LEFT to the home menu
 * with volume option 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingLeadToTheLanguageListThenTheSoundPromptAndHome() throws Exception {
        Game.start();
        assertEquals(2, GameCanvas.splashCount);
        assertFalse(GameCanvas.instance.splashShowing);
        assertFalse(GameCanvas.instance.loading);
        assertEquals("languageMenu", Game.screen());
        Game.press(Game.FIRE);
        assertEquals("soundPrompt", Game.screen());
        Game.press(Game.SOFT_LEFT);
        assertEquals("homeMenu", Game.screen());
        assertEquals(3, GameCanvas.volumeOption.index);
        // with a language chosen, the next start opens on the sound prompt
        assertEquals("soundPrompt", Game.restart().getProperty("screen"));
    }
}
