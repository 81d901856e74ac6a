import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesExitTest {
    @Test
    public void browseTheEntriesThenExitAsksForTheChosenLink() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.start();
        Game.toHome();
        Game.select(GameCanvas.moreGamesOption);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenId == 101);
        assertEquals(0, GameCanvas.moreGamesIndex);
        Game.press(Game.LEFT);
        assertEquals(2, GameCanvas.moreGamesIndex);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, GameCanvas.moreGamesIndex);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameCanvas.screenId == 0);
        Game.settle();
        assertEquals("homeMenu", Game.screen());
        Game.select(GameCanvas.rankingItem);
        Game.press(Game.FIRE);
        assertEquals("onlineMenu", Game.screen());
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenId == 102);
        Game.settle();
        // fire on an entry with a link ends the MIDlet, which then takes no more keys
        GameCanvas.instance.keyPressed(Game.FIRE);
        Game.waitFor(() -> !GameCanvas.instance.gameThread.isAlive());
        assertFalse(GameCanvas.running);
        Game.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith("http://games.example/wap/2")));
    }
}
