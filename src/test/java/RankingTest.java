/*
 * Checks the ranking screen by comparing drawn pixels. Two league scores are stored, then left and
 * right wrap across the seven levels. The first row shows 0000 on an empty level and 0042 on level
 * 1. On level 3 it shows 1:05 for a score of 65, which is minutes and seconds, not a padded
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RankingTest {
    /**
     * The right edge of the score column, where the score text is right-aligned.
     */
    static final int SCORE_X = 185;

    /** Whether the frame the game draws now shows the text right-aligned at x on the first row. */
    static boolean shows(String text) {
        // The first row sits two glyph heights below y 100 in a 240 by 300 frame.
        int y = 100 + (TextRenderer.glyphHeight(0) << 1);
        Image frame = Image.createImage(240, 300);
        GameCanvas.instance.paint(frame.getGraphics());
        Image expected = Image.createImage(240, 300);
        // The wanted text is drawn alone on a blank image of the same size, so only the score
        // itself can differ from the game's frame.
        TextRenderer.drawString(text, SCORE_X, y, 0, 0, expected.getGraphics(), 8, 10000);
        int w = 60;
        int h = TextRenderer.glyphHeight(0);
        int[] shown = new int[w * h];
        int[] wanted = new int[w * h];
        // Only a 60-pixel strip running from x 127 to just past SCORE_X is compared, so other
        // parts of the screen don't affect the result.
        frame.getRGB(shown, 0, w, SCORE_X - w + 2, y, w, h);
        expected.getRGB(wanted, 0, w, SCORE_X - w + 2, y, w, h);
        for (int i = 0; i < shown.length; i++) {
            // Each pixel is compared only as black or not black, with alpha masked off. An opaque
            // black pixel therefore matches an empty one.
            if (((shown[i] & 0xFFFFFF) == 0) != ((wanted[i] & 0xFFFFFF) == 0)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void leftAndRightBrowseTheSevenLevelsWithMinutesOnLevelThree() {
        Game.start();
        Game.toHome();
        LevelScreen.leagueMode = true;
        LevelScreen.submitScore(3, 65, "ANNA");
        LevelScreen.submitScore(1, 42, "OLA");
        Game.select(GameCanvas.rankingItem);
        Game.press(Game.FIRE);
        assertEquals("rankingMenu", Game.screen());
        assertEquals(0, GameCanvas.selectedCompetition);
        assertTrue(shows("0000"));
        Game.press(Game.LEFT);
        assertEquals(6, GameCanvas.selectedCompetition);
        // From level 6, two rights wrap through level 0 to level 1.
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, GameCanvas.selectedCompetition);
        assertTrue(shows("0042"));
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(3, GameCanvas.selectedCompetition);
        assertTrue(shows("1:05"));
        assertFalse(shows("0065"));
    }
}
