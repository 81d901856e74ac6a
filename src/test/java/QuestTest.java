/*
 * Plays the six Quest events in order from the intro screen. After each event it checks that the
 * result shows, the event scored, and the running score equals the sum so far; each event's intro
 * uses text entry 75 plus its index. The finished Quest unlocks the league and its competitions.
 * The result screen then leads to name entry in slot 1, below the earlier score of 1000, and a
 * default BP entry moves down to slot 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {
    @Test
    public void sixEventsLeadToTheResultNameEntryAndTheQuestRanking() {
        Game.start();
        Game.toHome();
        // a better Quest already stands first, so this one takes the second slot
        LevelScreen.submitScore(0, 1000, "BEST");
        // Two fires open the play menu and its first item, which starts on the intro screen.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("introScreen", Game.screen());
        assertFalse(LevelScreen.leagueUnlocked);
        Game.press(Game.FIRE);
        int total = 0;
        for (int event = 0; event < 6; event++) {
            assertEquals(1, GameCanvas.mode);
            assertEquals(event, LevelScreen.gameType);
            assertEquals(75 + event, LevelScreen.textEntry);
            Game.press(Game.FIRE);
            Game.play(event);
            assertTrue(LevelScreen.showResult);
            assertTrue("event " + event + " scores", LevelScreen.points > 0);
            total += LevelScreen.points;
            assertEquals(total, LevelScreen.score);
            // Fire leaves this event's result for the next event, or after the sixth event for the
            // overall result screen.
            Game.press(Game.FIRE);
        }
        assertEquals("resultScreen", Game.screen());
        assertTrue(LevelScreen.leagueUnlocked && LevelScreen.extremeUnlocked && LevelScreen.masterUnlocked && LevelScreen.legendUnlocked);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.inputActive);
        assertEquals(1, ScoreScreen.promptSlot);
        // One tap on '2' enters A, and soft left confirms it.
        Game.press('2', Game.SOFT_LEFT);
        assertEquals("rankingMenu", Game.screen());
        assertEquals(0, GameCanvas.selectedCompetition);
        assertEquals("A", GameCanvas.levelNames[0][1]);
        assertEquals(total, GameCanvas.levelScores[0][1]);
        assertEquals("BP", GameCanvas.levelNames[0][2]);
    }
}
