import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the six events of the Quest and the league competitions, their keys, clock and
 * points, the five-best tables and the saved game. Like GameCanvas it keeps its state in statics.
 * Event k is game type k; a Quest plays them in order, a league game plays one.
 */
public final class LevelScreen {
    public static GameCanvas canvas;
    public static short loadProgress;
    public static short loadTotal;
    public static boolean hideFooter;
    public static Image[] gameImages;
    public static Vector keptImages = new Vector();
    public static ChoiceScreen introScreen;
    public static ChoiceScreen resultScreen;
    public static ChoiceScreen leagueLockedScreen;
    public static ChoiceScreen extremeLockedScreen;
    public static ChoiceScreen masterLockedScreen;
    public static ChoiceScreen legendLockedScreen;
    public static boolean leagueUnlocked;
    public static boolean extremeUnlocked;
    public static boolean masterUnlocked;
    public static boolean legendUnlocked;
    public static int gameType;
    public static boolean leagueMode;
    public static int score;
    public static int points;
    public static int eventIndex;
    // frames left on the clock; the game loop runs about ten frames a second
    public static int timer;
    // fire presses in game type 5
    public static int attempt;
    public static int frame;
    public static boolean firstFrame;
    public static int started;
    // set while loading and while a move of game type 4 runs: a hide then does not pause the game
    public static boolean inputLocked;
    public static boolean acceptsAllKeys;
    // frames left of the move in game type 4; 0 when no move runs
    public static int turnState;
    public static boolean turnInterrupted;
    public static int lastKey = -1;
    public static boolean fireKeyDown;
    public static boolean actionKeyDown;
    public static boolean altKeyDown;
    public static boolean upKeyDown;
    public static boolean downKeyDown;
    public static boolean leftKeyDown;
    public static boolean rightKeyDown;
    public static boolean softKeyLeftDown;
    public static boolean softKeyRightDown;
    // 0 while an event runs, 2 when a Quest event is over, 1 when the game is over
    public static int gameState;
    public static boolean showResult;
    public static boolean finished;
    public static SpriteAnimation sprite;
    // the open text panel: its entry, or -1, and where it stands
    public static int textEntry = -1;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static boolean textCentred;
    // game type 2: steps pushed; game type 4: the player's square
    public static int position;
    public static int squareX;
    public static int squareY;
    public static int moveX;
    public static int moveY;
    // game type 4: the goal squares still to reach (first x, second y); game type 5: the markers
    // on the bar (first x)
    public static Marker chain;
    public static Image[] panelCorners;

    public static final int EVENT_TIME = 100;
    // game type 2 is timed in minutes and seconds, so it gets longer
    public static final int PUSH_TIME = 900;
    public static final int PUSH_GOAL = 60;
    public static final int GRID = 6;
    public static final int SQUARE = 30;
    public static final int TURN_FRAMES = 5;
    public static final int GOAL_COUNT = 20;
    public static final int ZONE_LEFT = 100;
    public static final int ZONE_RIGHT = 140;
    public static final int BAR_LEFT = 20;
    public static final int BAR_RIGHT = 220;
    public static final int MARKER_SPEED = 4;
    public static final int MARKER_GAP = 15;
    private static final int[] BACKGROUNDS = {0x7AA95C, 0xB0B0B0, 0x9CC8E8, 0xC8A070, 0x707888, 0x5C7AA9};
    private static final Random random = new Random();

    /**
     * Reads the five-best tables of the seven levels from "HighScores"; with none stored every
     * slot holds "BP" and 0, as clearHighScores writes them.
     */
    public LevelScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        for (int i = 0; i < GameCanvas.levelNames.length; i++) {
            for (int j = 0; j < GameCanvas.levelNames[i].length; j++) {
                // The names are set first, so a missing store or a record that ends early leaves
                // "BP" in every slot not read.
                GameCanvas.levelNames[i][j] = "BP";
            }
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("HighScores", false);
            // store keeps one record per store, so the ID before the next one is that record. A
            // missing store throws here, and the throw is ignored.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1)));
            for (int i = 0; i < GameCanvas.levelScores.length; i++) {
                for (int j = 0; j < GameCanvas.levelScores[i].length; j++) {
                    GameCanvas.levelNames[i][j] = input.readUTF();
                    GameCanvas.levelScores[i][j] = input.readShort();
                }
            }
        } catch (Exception e) {
        } finally {
            close(recordStore);
        }
    }

    private static void close(RecordStore recordStore) {
        try {
            // recordStore is null when opening failed. The call then throws and, like any other
            // close failure, is ignored.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the one record of a store.
     */
    private static void store(String name, ByteArrayOutputStream data) {
        try {
            // Deleting the whole store first keeps it at one record, which readers find at
            // getNextRecordID() - 1. A store that does not exist yet throws here, and the throw is
            // ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            close(recordStore);
        }
    }

    /**
     * Builds the panel corners from the first "/im" image once; they outlive releaseResources
     * because every menu panel uses them.
     */
    public static void prepareImages() {
        // Later calls return at once, and nothing is built until the images are loaded.
        if (panelCorners != null || gameImages == null || gameImages[0] == null) {
            return;
        }
        Image corner = gameImages[0];
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
        panelCorners = new Image[4];
        for (int i = 0; i < 4; i++) {
            // Copies 0 to 3 are the corner turned 0, 90, 180 and 270 degrees, which drawPanel
            // places top-left, top-right, bottom-right and bottom-left.
            panelCorners[i] = Image.createImage(corner, 0, 0, corner.getWidth(), corner.getHeight(), transforms[i]);
        }
    }

    public static void finishLoading() {
        loadProgress = 0;
        loadTotal = 0;
    }

    /**
     * Keeps only the images of the sequences the game plays: 0 while waiting, 1 + gameType in play.
     */
    public static void registerAnimation(SpriteAnimation animation) {
        // Each call replaces the list rather than adding to it.
        keptImages = new Vector();
        for (int s = 0; s < 2; s++) {
            // An animation with too few sequences falls back to sequence 0.
            int sequence = s == 0 ? 0 : sequenceOf(animation, 1 + gameType);
            for (int i = 0; i < animation.frameSequences[sequence].length; i++) {
                short[] parts = animation.partImages[animation.frameSequences[sequence][i]];
                for (int p = 0; p < parts.length; p++) {
                    // Vector holds objects, so the part index is wrapped. contains compares by
                    // value, so a part used by several frames is kept once.
                    Short image = new Short(parts[p]);
                    if (!keptImages.contains(image)) {
                        keptImages.addElement(image);
                    }
                }
            }
        }
    }

    private static int sequenceOf(SpriteAnimation animation, int sequence) {
        return sequence < animation.frameSequences.length ? sequence : 0;
    }

    public static void releaseResources() {
        sprite = null;
        // panelCorners is not cleared here, so menu panels keep their corners.
        gameImages = null;
        System.gc();
    }

    /**
     * Names the event being loaded under the bar that the loading screen draws.
     */
    public static void drawLoadingOverlay(Graphics g) {
        if (GameCanvas.mode == 1) {
            drawCaption(g, 51 + gameType, 20);
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xF4E8C8);
        g.fillRect(x, y, w, h);
        g.setColor(0x604020);
        // One less than the size keeps the outline inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
        if (panelCorners != null) {
            g.drawImage(panelCorners[0], x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(panelCorners[1], x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(panelCorners[2], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(panelCorners[3], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static void drawCaption(Graphics g, int entry, int y) {
        TextRenderer.drawLines(entry, 120, y, g, 1, 2);
    }

    /**
     * Opens a text panel w wide and h high at x, y; centred text stands around x. Fire closes it
     * and the clock waits while it is open.
     */
    public static void showText(int entry, int x, int y, int w, int h, boolean centred) {
        // The wrap width leaves 8 pixels on each side, matching the left + 8 inset that paint uses
        // for left-aligned text.
        TextRenderer.wrapEntry(entry, w - 16, true);
        textEntry = entry;
        textX = x;
        textY = y;
        textWidth = w;
        textHeight = h;
        textCentred = centred;
        acceptsAllKeys = true;
    }

    public static void resetGame() {
        finished = false;
        showResult = false;
        gameState = 0;
        score = 0;
        clearKeys();
    }

    private static void clearKeys() {
        fireKeyDown = false;
        actionKeyDown = false;
        altKeyDown = false;
        upKeyDown = false;
        downKeyDown = false;
        leftKeyDown = false;
        rightKeyDown = false;
        turnInterrupted = false;
        lastKey = -1;
    }

    /**
     * Starts event type: loads its images and sprite, sets the clock and opens its text. A Quest
     * that reaches events 3, 4 and 5 unlocks the league competitions of the same type.
     */
    public final void startGame(int type) {
        gameType = type;
        GameCanvas.mode = 1;
        GameCanvas.currentScreen = null;
        // dispose saves a game only once this is 1.
        started = 1;
        finished = false;
        showResult = false;
        gameState = 0;
        points = 0;
        attempt = 0;
        position = 0;
        turnState = 0;
        firstFrame = true;
        clearKeys();
        // A league game scores one event; a Quest carries score from event to event.
        if (leagueMode) {
            score = 0;
        } else {
            // These flags only ever turn on: a Quest reaching type 3 opens extreme, 4 opens master
            // and 5 opens legend.
            extremeUnlocked |= type >= 3;
            masterUnlocked |= type >= 4;
            legendUnlocked |= type >= 5;
        }
        // At about ten frames a second, 100 frames is 10 seconds and 900 is 90.
        timer = type == 2 ? PUSH_TIME : EVENT_TIME;
        chain = null;
        if (type == 4) {
            squareX = 0;
            squareY = 0;
            int x = 0;
            int y = 0;
            Marker last = null;
            for (int i = 0; i < GOAL_COUNT; i++) {
                int nextX;
                int nextY;
                do {
                    nextX = random.nextInt(GRID);
                    nextY = random.nextInt(GRID);
                } while (nextX == x && nextY == y);
                x = nextX;
                y = nextY;
                Marker goal = new Marker(x, y);
                if (last == null) {
                    chain = goal;
                } else {
                    last.next = goal;
                }
                last = goal;
            }
        }
        // Held through loading, so a hide now does not pause a half-built event.
        inputLocked = true;
        sprite = null;
        // Images load once and stay until releaseResources; the sprite is built anew for every
        // event.
        if (gameImages == null) {
            gameImages = canvas.loadImages("/im", false, false);
            prepareImages();
        }
        sprite = new SpriteAnimation(GameCanvas.midlet, "/pwf", "/pwi", 240, 300);
        frame = 0;
        inputLocked = false;
        GameCanvas.playMusic(1);
        // Centred at x 130, the 151-wide panel runs from 55 to 206. The clock stays still until
        // fire closes it.
        showText(75 + type, 130, 50, 151, 245, true);
    }

    public static void pause() {
        firstFrame = true;
        clearKeys();
    }

    /**
     * One frame of play: the sprite steps, and while no panel is open the clock runs and the
     * event's rule moves on.
     */
    public static void update() {
        if (sprite != null) {
            // The sprite steps even while a panel is open, and then shows sequence 0.
            frame = sprite.advanceFrame(sequence(), frame, 0, 1);
        }
        // After a start or a pause, one frame passes without the clock or the rules running.
        if (firstFrame) {
            firstFrame = false;
            return;
        }
        if (textEntry != -1 || showResult || gameState != 0) {
            return;
        }
        if (gameType == 4) {
            // The move ends on the frame where turnState reaches 0.
            if (turnState != 0 && --turnState == 0) {
                completeTurn();
            }
            // gameState is checked again because completeTurn may have ended the event. A
            // direction still held starts the next move in that same frame.
            if (turnState == 0 && gameState == 0) {
                if (upKeyDown) {
                    startTurn(0, -1);
                } else if (downKeyDown) {
                    startTurn(0, 1);
                } else if (leftKeyDown) {
                    startTurn(-1, 0);
                } else if (rightKeyDown) {
                    startTurn(1, 0);
                }
            }
        } else if (gameType == 5) {
            moveMarkers();
        }
        // The clock stops once an event ends, even when it ended earlier in this frame; 0 is the
        // lowest value it keeps.
        if (gameState == 0 && --timer <= 0) {
            timer = 0;
            endEvent();
        }
    }

    private static int sequence() {
        return textEntry == -1 && !showResult && gameState == 0 ? 1 + gameType : 0;
    }

    private static void startTurn(int dx, int dy) {
        // A move off the grid is ignored and does not lock input.
        if (squareX + dx < 0 || squareX + dx >= GRID || squareY + dy < 0 || squareY + dy >= GRID) {
            return;
        }
        moveX = dx;
        moveY = dy;
        turnState = TURN_FRAMES;
        inputLocked = true;
    }

    /**
     * Ends a move of game type 4. A hide during the move kept the held keys; they are dropped now.
     */
    private static void completeTurn() {
        squareX += moveX;
        squareY += moveY;
        inputLocked = false;
        if (turnInterrupted) {
            clearKeys();
        }
        // Only the head goal counts, so goals are reached in order. Reaching all 20 ends the event
        // early with 20 points.
        if (chain != null && squareX == chain.first && squareY == chain.second) {
            points++;
            chain = chain.next;
            if (chain == null) {
                endEvent();
            }
        }
    }

    private static void moveMarkers() {
        Marker previous = null;
        for (Marker marker = chain; marker != null; marker = marker.next) {
            // Markers move 4 pixels a frame from 20 and drop off once past 220, about 50 frames
            // later. Positions are 20 + 4n, so each marker stands inside 100..140 for 11 frames (n
            // = 20 to 30).
            marker.first += MARKER_SPEED;
            if (marker.first > BAR_RIGHT) {
                // previous stays put after an unlink, and marker.next is still valid, so the walk
                // goes on.
                unlink(previous, marker);
            } else {
                previous = marker;
            }
        }
        // A new marker joins at the head every 15 clock frames. 100 is not a multiple of 15, so
        // the first comes at 90.
        if (timer % MARKER_GAP == 0) {
            Marker marker = new Marker(BAR_LEFT, 0);
            marker.next = chain;
            chain = marker;
        }
    }

    private static void unlink(Marker previous, Marker marker) {
        if (previous == null) {
            chain = marker.next;
        } else {
            previous.next = marker.next;
        }
    }

    /**
     * The event's points join the score. A league score that earns a table slot goes to name entry
     * at once; any other result is shown in the game.
     */
    private static void endEvent() {
        score += points;
        acceptsAllKeys = true;
        turnState = 0;
        inputLocked = false;
        // Vibrates only when the toggle's index is 0.
        if (GameCanvas.vibrationToggle.index == 0) {
            Display.getDisplay(GameCanvas.midlet).vibrate(200);
        }
        // Quest events 0 to 4 wait for the next event; the sixth Quest event or any league event
        // ends the game.
        if (!leagueMode && eventIndex < 5) {
            gameState = 2;
        } else {
            gameState = 1;
            // Only a finished Quest opens the league.
            leagueUnlocked |= !leagueMode;
            finishLevel();
            GameCanvas.playMusic(0);
        }
        if (leagueMode) {
            // League tables are levels 1 to 6, one per game type; level 0 belongs to the Quest.
            byte slot = findHighScoreSlot(gameType + 1, score);
            if (slot > -1) {
                // the name prompt is drawn at the panel slide, so it must stand at rest
                ChoiceScreen.slideX = 0;
                ScoreScreen.promptSlot = slot;
                TextRenderer.wrapEntry(111 + slot, 200, true);
                GameCanvas.inputActive = true;
                // showResult stays false, so name entry replaces the result panel.
                return;
            }
        }
        showResult = true;
    }

    public static void handleKey(int action, int keyCode) {
        // 305 opens the pause menu in every state, even over a panel.
        if (action == 305) {
            softKeyRightDown = true;
            GameCanvas.currentScreen = GameCanvas.pauseMenu;
            GameCanvas.switchScreen(GameCanvas.pauseMenu, null, 100);
            GameCanvas.mode = 0;
            pause();
            return;
        }
        if (action == 304) {
            softKeyLeftDown = true;
        }
        // While a panel is open, only 299 and 304 act, and both close it.
        if (textEntry != -1 || showResult) {
            if (action == 299 || action == 304) {
                closePanel();
            }
            return;
        }
        // Keys pressed after the event ends count for nothing.
        if (gameState != 0) {
            return;
        }
        if (gameType == 0 || gameType == 3) {
            if (action == 299) {
                points++;
            }
        } else if (gameType == 1) {
            if (action == 299) {
                fireKeyDown = true;
            } else if (action == 302 || action == 303) {
                actionKeyDown |= action == 302;
                altKeyDown |= action == 303;
                // With fire held, each switch between 302 and 303 scores; the first press after
                // the start and a repeat of the same key do not. Holding fire and tapping 302,
                // 303, 302, 303 gives 3 points.
                if (fireKeyDown && lastKey != -1 && lastKey != action) {
                    points++;
                }
                lastKey = action;
            }
        } else if (gameType == 2) {
            if (action == 302 || action == 303) {
                leftKeyDown |= action == 302;
                rightKeyDown |= action == 303;
                // Only a change of key counts as a step. At 60 steps the points are the frames
                // left divided by 10: with 420 left, 42. An event that runs out of time keeps 0.
                if (lastKey != action && ++position >= PUSH_GOAL) {
                    points = timer / 10;
                    endEvent();
                }
                lastKey = action;
            }
        } else if (gameType == 4) {
            // The held flags let update repeat the move while the key stays down.
            upKeyDown |= action == 300;
            downKeyDown |= action == 301;
            leftKeyDown |= action == 302;
            rightKeyDown |= action == 303;
            if (turnState == 0) {
                startTurn(action == 302 ? -1 : action == 303 ? 1 : 0, action == 300 ? -1 : action == 301 ? 1 : 0);
            }
        } else if (gameType == 5 && action == 299) {
            attempt++;
            Marker previous = null;
            for (Marker marker = chain; marker != null; marker = marker.next) {
                // One press scores and removes every marker inside the zone; attempt counts
                // presses either way.
                if (marker.first >= ZONE_LEFT && marker.first <= ZONE_RIGHT) {
                    points++;
                    unlink(previous, marker);
                } else {
                    previous = marker;
                }
            }
        }
    }

    /**
     * Fire on a panel: the event text starts the clock; a result moves on to the next Quest event,
     * the Quest result screen or the league menu.
     */
    private static void closePanel() {
        if (textEntry != -1) {
            // Closing the event text starts the clock.
            textEntry = -1;
            acceptsAllKeys = false;
            return;
        }
        showResult = false;
        if (gameState == 2) {
            // The next event's type equals its index, so a Quest plays types 0 to 5 in order.
            eventIndex++;
            GameCanvas.levelScreen.startGame(eventIndex);
            return;
        }
        GameCanvas.mode = 0;
        if (leagueMode) {
            GameCanvas.switchScreen(GameCanvas.leagueMenu, null, 0);
            return;
        }
        GameCanvas.saveState();
        GameCanvas.switchScreen(resultScreen, null, 0);
    }

    public static void handleKeyRelease(int keyCode) {
        int action = GameCanvas.mapKey(keyCode);
        if (action == 299) {
            fireKeyDown = false;
        } else if (action == 300) {
            upKeyDown = false;
        } else if (action == 301) {
            downKeyDown = false;
        } else if (action == 302) {
            // 302 sets leftKeyDown or actionKeyDown depending on the game type, so its release
            // clears both; 303 works the same way.
            leftKeyDown = false;
            actionKeyDown = false;
        } else if (action == 303) {
            rightKeyDown = false;
            altKeyDown = false;
        } else if (action == 304) {
            softKeyLeftDown = false;
        } else if (action == 305) {
            softKeyRightDown = false;
        }
    }

    /**
     * The slot the score would take in the level's five best, or -1; higher is better.
     */
    public static byte findHighScoreSlot(int level, int result) {
        // Expects the table sorted best first. A tie goes below the existing score: in 50, 40, 30,
        // 20, 10, a 40 takes slot 2.
        for (byte i = 0; i < GameCanvas.levelScores[level].length; i++) {
            if (result > GameCanvas.levelScores[level][i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Enters a score in the level's table (in level 0 when the game was a Quest) and saves the
     * tables.
     */
    public static void submitScore(int level, int result, String name) {
        if (!leagueMode) {
            level = 0;
        }
        byte slot = findHighScoreSlot(level, result);
        if (slot < 0) {
            return;
        }
        // Shifting down drops the fifth entry.
        for (int i = GameCanvas.levelScores[level].length - 1; i > slot; i--) {
            GameCanvas.levelScores[level][i] = GameCanvas.levelScores[level][i - 1];
            GameCanvas.levelNames[level][i] = GameCanvas.levelNames[level][i - 1];
        }
        // Scores are stored as shorts.
        GameCanvas.levelScores[level][slot] = (short) result;
        GameCanvas.levelNames[level][slot] = name;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Writes in the order the constructor reads: level by level, slot by slot, a name then
            // a score.
            for (int i = 0; i < GameCanvas.levelScores.length; i++) {
                for (int j = 0; j < GameCanvas.levelScores[i].length; j++) {
                    output.writeUTF(GameCanvas.levelNames[i][j]);
                    output.writeShort(GameCanvas.levelScores[i][j]);
                }
            }
        } catch (Exception e) {
        }
        store("HighScores", bytes);
    }

    /**
     * Marks the game finished and forgets the saved one, so Continue is no longer offered.
     */
    public static void finishLevel() {
        finished = true;
        try {
            RecordStore.deleteRecordStore("SavedGame");
        } catch (Exception e) {
        }
        // The guard keeps the home menu from shrinking twice.
        if (GameCanvas.continueOption.enabled) {
            GameCanvas.continueOption.enabled = false;
            GameCanvas.homeMenu.contentHeight -= GameCanvas.continueOption.rowHeight;
        }
    }

    /**
     * Stores the unfinished game for Continue. A Quest event that is over (gameState 2) already
     * counts in score, so the game is stored at the next event.
     */
    public static void dispose() {
        if (started != 1) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // The field order must match restoreGame.
            output.writeBoolean(leagueMode);
            // gameState / 2 is 1 only for gameState 2. Left at event 1's result, the game is
            // stored as type 2, index 2, with event 1's points already in score.
            output.writeByte(gameType + gameState / 2);
            output.writeByte(eventIndex + gameState / 2);
            output.writeInt(score);
        } catch (Exception e) {
        }
        store("SavedGame", bytes);
    }

    /**
     * Tells whether a game is stored; unless checkOnly, loads it and starts its event again.
     */
    public final boolean restoreGame(boolean checkOnly) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SavedGame", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1)));
            // With checkOnly the record is only opened and fetched, and no field changes.
            if (!checkOnly) {
                leagueMode = input.readBoolean();
                gameType = input.readByte();
                eventIndex = input.readByte();
                score = input.readInt();
            }
        } catch (Exception e) {
            return false;
        } finally {
            close(recordStore);
        }
        if (!checkOnly) {
            // The event starts afresh from its text; the restored score carries into a Quest.
            startGame(gameType);
        }
        return true;
    }

    public static void paint(Graphics g) {
        // Undoes any translation left by earlier drawing, so the coordinates below are absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 300);
        // While loading, the bar replaces the whole screen.
        if (loadTotal > 0) {
            canvas.drawLoadingBar(g, loadProgress, loadTotal);
            return;
        }
        // One colour per game type, 0 to 5.
        g.setColor(BACKGROUNDS[gameType]);
        g.fillRect(0, 0, 240, 300);
        if (gameImages != null && gameImages[1] != null) {
            g.drawImage(gameImages[1], 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (sprite != null) {
            sprite.draw(sequence(), frame, 20, 150, 0, g);
        }
        paintField(g);
        g.setClip(0, 0, 240, 300);
        TextRenderer.drawEntry(133, 0, 5, 5, g, 0, 240);
        // Rounds frames up to whole seconds: 91 shows 10, 1 shows 1, and only 0 shows 0.
        TextRenderer.drawString(Integer.toString((timer + 9) / 10), 5 + TextRenderer.measureEntry(133, 0) + 6, 5, 0, 1, g, 0, 240);
        String shown = gameType == 5 ? points + "/" + attempt : Integer.toString(points);
        TextRenderer.drawString(shown, 235, 5, 0, 1, g, 8, 240);
        // The label ends 6 pixels left of the points, which end at 235.
        TextRenderer.drawEntry(134, 0, 229 - TextRenderer.measureString(shown, 0, 1), 5, g, 8, 240);
        if (textEntry != -1) {
            // Centred panels take textX as their middle.
            int left = textCentred ? textX - (textWidth >> 1) : textX;
            drawPanel(g, left, textY, textWidth, textHeight);
            TextRenderer.drawParagraph(textEntry, textCentred ? textX : left + 8, textY + 10, 0, 0, textY + textHeight - 10, g, textCentred ? 1 : 0, 2);
        } else if (showResult) {
            drawPanel(g, 20, 90, 200, 100);
            drawCaption(g, 134, 100);
            TextRenderer.drawString(Integer.toString(points), 120, 125, 0, 1, g, 1, 240);
            if (!leagueMode) {
                drawCaption(g, 135, 150);
                TextRenderer.drawString(Integer.toString(score), 120, 170, 0, 1, g, 1, 240);
            }
        }
        GameCanvas.drawSoftKeys(g, textEntry != -1 || showResult ? 4 : -100, 1);
    }

    private static void paintField(Graphics g) {
        Image mark = gameImages != null ? gameImages[2] : null;
        if (gameType == 2) {
            g.setColor(0x404040);
            g.drawRect(BAR_LEFT, 260, BAR_RIGHT - BAR_LEFT, 10);
            g.setColor(0xE04040);
            // The fill grows with steps: 30 of 60 fills 100 of the 200 pixels.
            g.fillRect(BAR_LEFT, 260, (BAR_RIGHT - BAR_LEFT) * position / PUSH_GOAL, 10);
        } else if (gameType == 4) {
            // Six 30-pixel squares make 180 pixels, so the grid runs from x 30 to 210 and from y
            // 40 to 220.
            int left = 120 - GRID * SQUARE / 2;
            g.setColor(0xFFFFFF);
            for (int i = 0; i <= GRID; i++) {
                g.drawLine(left, 40 + i * SQUARE, left + GRID * SQUARE, 40 + i * SQUARE);
                g.drawLine(left + i * SQUARE, 40, left + i * SQUARE, 40 + GRID * SQUARE);
            }
            if (chain != null) {
                g.setColor(0xF0D020);
                g.fillRect(left + chain.first * SQUARE + 4, 44 + chain.second * SQUARE, SQUARE - 7, SQUARE - 7);
            }
            // Slides the square during a move: at turnState 4, 3, 2 and 1 it stands 6, 12, 18 and
            // 24 pixels along, then completeTurn moves it onto the next square.
            int step = turnState == 0 ? 0 : (TURN_FRAMES - turnState) * SQUARE / TURN_FRAMES;
            g.setColor(0xE04040);
            g.fillRect(left + squareX * SQUARE + moveX * step + 8, 48 + squareY * SQUARE + moveY * step, SQUARE - 15, SQUARE - 15);
        } else if (gameType == 5) {
            g.setColor(0x404040);
            g.fillRect(BAR_LEFT, 250, BAR_RIGHT - BAR_LEFT, 12);
            g.setColor(0x40E040);
            g.fillRect(ZONE_LEFT, 250, ZONE_RIGHT - ZONE_LEFT, 12);
            for (Marker marker = chain; marker != null; marker = marker.next) {
                if (mark != null) {
                    g.drawImage(mark, marker.first, 256, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }
}
