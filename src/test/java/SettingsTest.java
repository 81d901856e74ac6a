/*
 * Changes the volume and the on/off item in the options menu, then restarts. It checks that both
 * values were saved as the volume and toggle properties.
 */
import static org.junit.Assert.assertEquals;

import java.util.Properties;
import org.junit.Test;

public class SettingsTest {
    @Test
    public void volumeRunsFromZeroToFiveAndTheOnOffItemToggles() throws Exception {
        Game.start();
        Game.toHome();
        Game.select(GameCanvas.optionsItem);
        Game.press(Game.FIRE);
        assertEquals("optionsMenu", Game.screen());
        MenuItem volume = GameCanvas.volumeOption;
        Game.press(Game.LEFT);
        assertEquals(0, volume.index);
        // Seven rights from 0 end at 5, so the volume stops at its top value instead of wrapping.
        for (int i = 0; i < 7; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(5, volume.index);
        Game.press(Game.LEFT);
        assertEquals(4, volume.index);
        Game.select(GameCanvas.vibrationToggle);
        // Right on the on/off item switches it to 1.
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.vibrationToggle.index);
        Properties again = Game.restart();
        assertEquals("4", again.getProperty("volume"));
        assertEquals("1", again.getProperty("toggle"));
    }
}
