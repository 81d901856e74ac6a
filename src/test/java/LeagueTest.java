/*
 * Walks the league path. The league item stays locked until a cheat is entered, and the master
 * competition needs further cheats. A league game of type 4 that places first goes straight to
 * name entry, then to the ranking of level 5 with the entered name and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeagueTest {
    @Test
    public void lockedNoticesTheCheatAndOneCompetitionToItsRanking() {
        Game.start();
        Game.toHome();
        Game.press(Game.FIRE);
        Game.select(GameCanvas.leagueItem);
        Game.press(Game.FIRE);
        assertEquals("leagueLockedScreen", Game.screen());
        Game.press(Game.SOFT_RIGHT);
        assertEquals("playMenu", Game.screen());
        Game.cheat();
        assertTrue(GameCanvas.instance.cheatsEnabled);
        Game.press(Game.FIRE);
        assertEquals("leagueMenu", Game.screen());
        // A second cheat still leaves master locked; it opens only after the third cheat, entered
        // further down.
        Game.cheat();
        Game.select(GameCanvas.masterItem);
        Game.press(Game.FIRE);
        assertEquals("masterLockedScreen", Game.screen());
        Game.press(Game.SOFT_RIGHT);
        Game.cheat();
        Game.select(GameCanvas.masterItem);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.mode);
        assertEquals(4, LevelScreen.gameType);
        assertTrue(LevelScreen.leagueMode);
        // Fire leaves the event's intro, and Game.play(4) plays game type 4 to its end.
        Game.press(Game.FIRE);
        Game.play(4);
        // a placed score goes to name entry at once, for slot 0 of level 5
        assertTrue(GameCanvas.inputActive);
        assertEquals(0, ScoreScreen.promptSlot);
        assertEquals("the prompt stands on screen", 0, ChoiceScreen.slideX);
        // Key '8' enters one letter, T, and soft left confirms it, storing the name beside the
        // score in slot 0 of level 5.
        Game.press('8', Game.SOFT_LEFT);
        assertEquals("rankingMenu", Game.screen());
        assertEquals(5, GameCanvas.selectedCompetition);
        assertEquals("T", GameCanvas.levelNames[5][0]);
        assertEquals(LevelScreen.score, GameCanvas.levelScores[5][0]);
        assertTrue(LevelScreen.finished);
    }
}
