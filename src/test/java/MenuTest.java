/*
 * Checks home menu navigation. Up from the first selectable row wraps to Exit and scrolls the
 * list, and down wraps back with the scroll reset to 0. A submenu opened with fire returns home on
 * soft right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownWrapAndScrollAndASubmenuGoesBack() {
        Game.start();
        Game.toHome();
        MenuScreen home = GameCanvas.homeMenu;
        // without a saved game Continue is skipped
        assertEquals(1, home.selectedIndex);
        Game.press(Game.UP);
        assertSame(GameCanvas.exitItem, home.selectedItem());
        // A negative offset shifts the rows up, so the bottom row comes into view.
        assertTrue("the list scrolls to show its last row", home.scrollOffset < 0);
        Game.press(Game.DOWN);
        assertEquals(1, home.selectedIndex);
        assertEquals(0, home.scrollOffset);
        Game.press(Game.FIRE);
        assertEquals("playMenu", Game.screen());
        // Down moves from the first play menu item to the league item.
        Game.press(Game.DOWN);
        assertSame(GameCanvas.leagueItem, GameCanvas.playMenu.selectedItem());
        Game.press(Game.SOFT_RIGHT);
        assertEquals("homeMenu", Game.screen());
    }
}
