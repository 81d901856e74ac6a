import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import org.junit.Test;

public class ContinueTest {
    @Test
    public void aGameLeftOnExitIsResumedOnTheNextStart() throws Exception {
        Game.start();
        Game.toHome();
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        // Two fire taps in the first event, one point each, give the saved score of 2 checked
        // below.
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        // The clock of the first event runs out.
        Game.waitFor(() -> LevelScreen.showResult);
        // Closes the result, and the second event, type 1, opens.
        Game.press(Game.FIRE);
        assertEquals(1, LevelScreen.gameType);
        // the phone closes the game during the second event
        GameCanvas.midlet.destroyApp(true);
        // In the child, FIRE takes up the stored game; mode 1 shows it is back in play.
        Properties resumed = Game.restart("SOFT_RIGHT", "FIRE");
        assertEquals("1", resumed.getProperty("mode"));
        assertEquals("1", resumed.getProperty("gameType"));
        assertEquals("1", resumed.getProperty("eventIndex"));
        // Only the first event counts, because the game was stored during the second.
        assertEquals("2", resumed.getProperty("score"));
        assertEquals("false", resumed.getProperty("leagueMode"));

        // closed at Walk's result panel: the next start resumes at the third event, Walk counted once
        Game.press(Game.FIRE);
        Game.play(1);
        int score = LevelScreen.score;
        GameCanvas.midlet.destroyApp(true);
        resumed = Game.restart("SOFT_RIGHT", "FIRE");
        assertEquals("2", resumed.getProperty("gameType"));
        // Stored at Walk's result panel, so type and index point at the next event.
        assertEquals("2", resumed.getProperty("eventIndex"));
        assertEquals(Integer.toString(score), resumed.getProperty("score"));

        // closed at the sixth result panel: the Quest is over and the League is open on the next start
        for (int event = 2; event < 6; event++) {
            // The first FIRE closes a result and opens the next event; the second closes that
            // event's text.
            Game.press(Game.FIRE, Game.FIRE);
            Game.play(event);
        }
        assertTrue(LevelScreen.finished);
        GameCanvas.midlet.destroyApp(true);
        resumed = Game.restart("SOFT_RIGHT");
        assertEquals("true", resumed.getProperty("leagueUnlocked"));
        // finishLevel removed the stored game, so Continue is not offered.
        assertEquals("false", resumed.getProperty("continue"));
    }
}
