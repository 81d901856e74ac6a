/*
 * Starts an event, hides the canvas behind an empty Form, and shows the canvas again. It checks
 * that the game now stands in the pause menu with the timer stopped. Fire resumes play, with the
 * press made before hiding still counted and the timer running again, and soft right pauses once
 * more.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenuAndTheClockWaits() {
        Game.start();
        Game.toHome();
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        Game.tap(Game.FIRE);
        Display display = Display.getDisplay(GameCanvas.midlet);
        display.setCurrent(new Form(""));
        // Mode 0 is the menu mode, and the game falls into it once the canvas is no longer shown.
        Game.waitFor(() -> GameCanvas.mode == 0);
        display.setCurrent(GameCanvas.instance);
        Game.waitFor(() -> GameCanvas.instance.isShown());
        Game.settle();
        assertEquals("pauseMenu", Game.screen());
        int timer = LevelScreen.timer;
        Game.sleep(500);
        assertEquals(timer, LevelScreen.timer);
        // Fire on the pause menu's first item resumes play, mode 1.
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.mode);
        assertEquals(1, LevelScreen.points);
        Game.waitFor(() -> LevelScreen.timer < timer);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("pauseMenu", Game.screen());
    }
}
