/*
 * Stores a league score, resets all scores from the options menu, and checks the result. The
 * level's first slot goes back to 0 with the default name BP, and the HighScores record store no
 * longer exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ResetScoresTest {
    /**
     * listRecordStores returns null when the MIDlet has no stores at all, so null counts as not
     * stored.
     */
    static boolean stored() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("HighScores");
    }

    @Test
    public void resetClearsTheTablesAndDeletesTheStore() {
        Game.start();
        Game.toHome();
        LevelScreen.leagueMode = true;
        LevelScreen.submitScore(2, 50, "EWA");
        // submitScore has already written the store, before any menu is used.
        assertTrue(stored());
        Game.select(GameCanvas.optionsItem);
        Game.press(Game.FIRE);
        Game.select(GameCanvas.resetScoresItem);
        Game.press(Game.FIRE);
        assertEquals("resetScoresScreen", Game.screen());
        // Fire confirms the reset and returns to the options menu.
        Game.press(Game.FIRE);
        assertEquals("optionsMenu", Game.screen());
        assertEquals(0, GameCanvas.levelScores[2][0]);
        assertEquals("BP", GameCanvas.levelNames[2][0]);
        assertFalse(stored());
    }
}
