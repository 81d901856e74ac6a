/*
 * Drives the game from the home menu into help, opens each of the three tips in turn, then opens
 * About. It checks that the About text, built from entry 14, starts with the game's name and
 * version line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void eachTipOpensAndAboutShowsNameAndVersion() {
        Game.start();
        Game.toHome();
        Game.select(GameCanvas.helpItem);
        Game.press(Game.FIRE);
        assertEquals("helpMenu", Game.screen());
        for (ChoiceScreen tip : new ChoiceScreen[] {GameCanvas.tipOne, GameCanvas.tipTwo, GameCanvas.tipThree}) {
            Game.press(Game.FIRE);
            assertSame(tip, GameCanvas.currentScreen);
            // Soft right leaves the tip for the help menu, and down moves to the next tip, so the
            // next fire opens that tip.
            Game.press(Game.SOFT_RIGHT, Game.DOWN);
        }
        Game.press(Game.SOFT_RIGHT);
        Game.select(GameCanvas.aboutItem);
        Game.press(Game.FIRE);
        assertEquals("aboutScreen", Game.screen());
        String about = TextRenderer.buildText(14);
        assertTrue(about, about.startsWith("BP  GAME  Version : 1.0.0  A strongman game"));
    }
}
