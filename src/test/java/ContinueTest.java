import static org.junit.Assert.assertEquals;

import java.util.Properties;
import org.junit.Test;

public class ContinueTest {
    @Test
    public void aGameLeftOnExitIsResumedOnTheNextStart() throws Exception {
        Game.start();
        Game.toHome();
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.waitFor(() -> LevelScreen.showResult);
        Game.press(Game.FIRE);
        assertEquals(1, LevelScreen.gameType);
        // the phone closes the game during the second event
        GameCanvas.midlet.destroyApp(true);
        Properties resumed = Game.restart("SOFT_RIGHT", "FIRE");
        assertEquals("1", resumed.getProperty("mode"));
        assertEquals("1", resumed.getProperty("gameType"));
        assertEquals("1", resumed.getProperty("eventIndex"));
        assertEquals("2", resumed.getProperty("score"));
        assertEquals("false", resumed.getProperty("leagueMode"));
    }
}
