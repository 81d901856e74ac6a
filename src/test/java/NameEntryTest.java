/*
 * Reaches name entry after a league game of type 0 and checks the multi-tap rules. Repeated taps
 * on one key cycle its letters, and a pause commits a letter. Clear deletes the last letter, only
 * six letters are taken, and confirming an empty name keeps the prompt open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameEntryTest {
    @Test
    public void multiTapLettersDeleteSixLetterCapAndNoEmptyConfirm() {
        Game.start();
        Game.toHome();
        Game.press(Game.FIRE);
        Game.cheat();
        Game.select(GameCanvas.leagueItem);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.play(0);
        assertTrue(GameCanvas.inputActive);
        ScoreScreen input = GameCanvas.textInput;
        // Two quick taps on '2' give B. After the one-second pause, the next tap on '2' starts a
        // new letter, A.
        Game.tap('2');
        Game.tap('2');
        assertEquals("B", input.getText());
        Game.sleep(1000);
        Game.tap('2');
        assertEquals("BA", input.getText());
        Game.tap(Game.CLEAR);
        assertEquals("B", input.getText());
        // Each key from 3 to 9 adds one letter, but only D, G, J, M and P fit under the six-letter
        // cap, so 8 and 9 are dropped.
        for (char key = '3'; key <= '9'; key++) {
            Game.tap(key);
        }
        assertEquals("BDGJMP", input.getText());
        for (int i = 0; i < 6; i++) {
            Game.tap(Game.CLEAR);
        }
        assertEquals("", input.getText());
        Game.press(Game.SOFT_LEFT);
        assertTrue(GameCanvas.inputActive);
        // Key '4' enters G, and soft left then confirms a non-empty name.
        Game.press('4', Game.SOFT_LEFT);
        assertEquals("rankingMenu", Game.screen());
        assertEquals("G", GameCanvas.levelNames[1][0]);
    }
}
