/*
 * Starts a score server as a separate Java process, stores a league score of 77 for level 2, and
 * sends it from that level's ranking. It expects the accepted screen and a log line from the
 * server naming the upload. After the server is stopped, a second send must end on the failed
 * screen.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;

public class OnlineRankingTest {
    @Test
    public void anUploadToTheStandInShowsAcceptedAndWithNoServerFailed() throws Exception {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
        try {
            // Reading the server's first line waits until it has printed that it is listening, so
            // the game does not connect too early.
            assertEquals("score server on 127.0.0.1:8080", log.readLine());
            Game.start();
            Game.toHome();
            LevelScreen.leagueMode = true;
            LevelScreen.submitScore(2, 77, "ADAM");
            Game.select(GameCanvas.rankingItem);
            // Fire opens the ranking, two rights move from level 0 to level 2, and soft left
            // offers to send that level's score.
            Game.press(Game.FIRE, Game.RIGHT, Game.RIGHT, Game.SOFT_LEFT);
            assertEquals("sendScoreScreen", Game.screen());
            Game.press(Game.FIRE);
            Game.waitFor(() -> GameCanvas.currentScreen == GameCanvas.scoreAcceptedScreen);
            assertEquals("kept ADAM Spacer 77", log.readLine());
        } finally {
            // The process is destroyed and waited for, so it has ended before the second send,
            // which then finds no server.
            server.destroy();
            server.waitFor();
        }
        Game.settle();
        Game.press(Game.SOFT_RIGHT);
        assertEquals("rankingMenu", Game.screen());
        // Soft left offers the send again, and fire starts it.
        Game.press(Game.SOFT_LEFT, Game.FIRE);
        Game.waitFor(() -> GameCanvas.currentScreen == GameCanvas.sendFailedScreen);
    }
}
