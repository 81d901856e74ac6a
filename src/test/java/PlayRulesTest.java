/*
 * Tests the input rules of the game types on events opened directly through startGame. Type 0
 * counts fire presses, type 1 counts steps with fire held, and type 2 pushes in turn. Type 4 moves
 * one square toward a chain of goals, and type 5 times fire against a zone. The game is started
 * once for the whole class, and each test reopens its own event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The keys of each game type, played on an event that GameCanvas's own start call opens (as a Quest
 * event, so that its end opens no name entry).
 */
public class PlayRulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.toHome();
    }

    /**
     * Clears leagueMode and sets eventIndex to the type before startGame. The fire press then
     * leaves the intro text, which a textEntry of -1 confirms.
     */
    static void open(int type) {
        LevelScreen.leagueMode = false;
        LevelScreen.eventIndex = type;
        GameCanvas.levelScreen.startGame(type);
        Game.settle();
        Game.press(Game.FIRE);
        assertEquals(-1, LevelScreen.textEntry);
    }

    @Test
    public void fireCountsEveryPressAndFastPressesAreQueued() {
        open(0);
        // Waiting until no press is pending lets the three direct keyPressed calls below start
        // from an empty queue, so each of them is counted.
        Game.waitFor(() -> !GameCanvas.keyPressPending);
        for (int i = 0; i < 3; i++) {
            GameCanvas.instance.keyPressed(Game.FIRE);
        }
        Game.settle();
        assertEquals(3, LevelScreen.points);
        // Left is not a scoring key in type 0.
        Game.tap(Game.LEFT);
        assertEquals(3, LevelScreen.points);
    }

    @Test
    public void stepsCountOnlyWhileFireIsHeldAndTheSideChanges() {
        open(1);
        Game.tap(Game.LEFT);
        Game.tap(Game.RIGHT);
        assertEquals(0, LevelScreen.points);
        Game.hold(Game.FIRE);
        // With fire held, only a change of side counts. Left scores 1, the second left scores
        // nothing, and right scores 2.
        Game.tap(Game.LEFT);
        Game.tap(Game.LEFT);
        Game.tap(Game.RIGHT);
        assertEquals(2, LevelScreen.points);
        Game.release(Game.FIRE);
        Game.tap(Game.LEFT);
        assertEquals(2, LevelScreen.points);
    }

    @Test
    public void pushingInTurnReachesTheGoalAndScoresTheSecondsLeft() {
        open(2);
        // Two rights in a row push only once, because a push needs the side to alternate.
        Game.tap(Game.RIGHT);
        Game.tap(Game.RIGHT);
        assertEquals(1, LevelScreen.position);
        Game.play(2);
        assertEquals(LevelScreen.PUSH_GOAL, LevelScreen.position);
        // Reaching PUSH_GOAL scores the timer divided by 10; for example, 650 left on the timer
        // gives 65 points.
        assertEquals(LevelScreen.timer / 10, LevelScreen.points);
        assertTrue(LevelScreen.points > 60);
    }

    @Test
    public void eachArrowMovesOneSquareAndAHideDuringTheMoveLetsItEnd() {
        open(4);
        Marker goal = LevelScreen.chain;
        int x = LevelScreen.squareX;
        // The chain's first and second hold the goal square's x and y, and the arrow key is chosen
        // toward the goal's column.
        int key = goal.first > x ? Game.RIGHT : Game.LEFT;
        if (goal.first == x) {
            // the first goal is never the start square, so it lies below
            Game.tap(Game.DOWN);
            Game.waitFor(() -> LevelScreen.turnState == 0);
            assertEquals(1, LevelScreen.squareY);
        } else {
            // Holding the key keeps it down through the move, so the canvas can be hidden while
            // turnState is still nonzero.
            Game.hold(key);
            assertTrue(LevelScreen.turnState != 0);
            Display display = Display.getDisplay(GameCanvas.midlet);
            display.setCurrent(new Form(""));
            Game.waitFor(() -> LevelScreen.turnInterrupted);
            display.setCurrent(GameCanvas.instance);
            Game.waitFor(() -> LevelScreen.turnState == 0);
            Game.sleep(1000);
            // the move ended without a pause, and the key kept down moved no further
            assertEquals(1, GameCanvas.mode);
            assertEquals(x + (key == Game.RIGHT ? 1 : -1), LevelScreen.squareX);
            assertFalse(LevelScreen.turnInterrupted);
        }
        Game.play(4);
        // Reaching the goal moves the chain on to a new marker, while the square stays at the old
        // goal.
        assertTrue(LevelScreen.chain != goal);
        assertEquals(goal.first, LevelScreen.squareX);
        assertEquals(goal.second, LevelScreen.squareY);
    }

    @Test
    public void fireCountsOnlyWhileAMarkerIsInTheZone() {
        open(5);
        // Waits until a single marker is outside the zone, so the tap below misses: attempt goes
        // to 1 and points stay 0.
        Game.waitFor(() -> LevelScreen.chain != null && !Game.markerInZone() && LevelScreen.chain.next == null);
        Game.tap(Game.FIRE);
        assertEquals(1, LevelScreen.attempt);
        assertEquals(0, LevelScreen.points);
        // Game.play(5) then presses fire with the marker in the zone, for attempt 2 and one point.
        Game.play(5);
        assertEquals(2, LevelScreen.attempt);
        assertEquals(1, LevelScreen.points);
    }
}
