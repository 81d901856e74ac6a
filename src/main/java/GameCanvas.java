/*
 * Runs a MIDP game's full-screen canvas. A loop thread created in the constructor ticks about
 * every 100 ms: first it feeds loadStep one stage per frame behind splash images and a loading
 * bar, then it handles buffered key input, advances the menu or gameplay logic and repaints
 * synchronously. keyPressed and keyReleased only record keys in static fields; processKeyPress and
 * handleKeyRelease act on them later on the loop thread. Menus are MenuScreen and ChoiceScreen
 * objects linked by parent fields and switched through switchScreen. Settings persist in a record
 * store via saveState and loadState, music plays through a Player, and an upload thread reports
 * back through setUploadResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so LevelScreen, MenuScreen and the worker threads reach it directly; the
 * constructor stores itself in instance.
 */
public final class GameCanvas extends Canvas {
    /**
     * When true, switchScreen activates the target screen at once instead of starting a
     * transition; processKeyPress sets it only around the back-key jump on the home and pause
     * menus.
     */
    public static boolean skipTransition;
    /**
     * playMusic does nothing until this is true; it is set when the player answers the sound
     * prompt, whichever answer is given.
     */
    public static boolean soundChosen = false;
    public static Image[] menuImages;
    public static Image[] loadingImages;
    public static int menuTop;
    public static int screenStyle;
    /**
     * Set false by updateState; the next processed key press then calls playMusic for currentSong
     * and sets it back, so music returns on the first key after the canvas comes back.
     */
    public static boolean musicResumed = true;
    public Thread gameThread = null;
    public static BPGameMIDlet midlet;
    public static GameCanvas instance;
    public static int menuStyle = 1;
    /**
     * 101 and 102 select the more-games views in processKeyPress and paint, while 0 draws the
     * normal menus; on 101 the back key returns home, on 102 it shuts down.
     */
    public static int screenId = 0;
    // 0 = menus, 1 = gameplay
    public static int mode = 0;
    public static Image[] softKeyImages;
    /**
     * Cleared by the loop thread once loadCounter passes 7 plus splashCount; while it is true,
     * paint draws the loading bar or the splash.
     */
    public boolean loading = true;
    public boolean splashShowing = true;
    /**
     * Stage number handed to loadStep, one per frame; key input and runLogic only run once it
     * exceeds 6 plus splashCount, that is after the stage that picks the first screen.
     */
    public static int loadCounter = 0;
    /**
     * Index into splashImages used by paint; the loop advances it every 1.5 s, measured from
     * splashTime.
     */
    public int splashFrame = 0;
    public long splashTime = 0L;
    public static Image[] splashImages;
    /**
     * Volume index read by loadState; 0 means none stored or sound off, in which case the sound
     * prompt's yes uses 3.
     */
    public static int savedVolume = 0;
    /**
     * Number of splash images; every loadStep stage after 0 is offset by it, so it must be known
     * before the loop starts loading.
     */
    public static int splashCount = 0;
    /**
     * -1 until a language is chosen; while it is -1, loadStep opens the language menu first when
     * more than one language is available.
     */
    public static int language = -1;
    /**
     * Vibration toggle read by loadState and copied into vibrationToggle at stage splashCount + 5.
     */
    public static byte savedToggle;
    /**
     * True while the name entry in textInput owns input: keys go to it, paint draws only it, and
     * mapKey leaves direction and fire codes unmapped.
     */
    public static boolean inputActive = false;
    public static ScoreScreen textInput;
    /**
     * Key held during name entry, repeated to textInput on each tick by runLogic; -100 means none.
     */
    public int heldKey = -100;
    public static Image[] moreGamesImages;
    /**
     * When true, loadImages sleeps 5 ms after each image so a background load leaves time for the
     * loop thread.
     */
    public static boolean throttleLoading = false;
    /**
     * False while a background thread loads moreGamesImages, true once it has finished.
     */
    public static boolean moreGamesLoaded;
    /**
     * Vertical scroll of the more-games description in lines, from 0 up to moreGamesMaxScroll for
     * the shown entry.
     */
    public static int moreGamesScroll = 0;
    /**
     * Cleared by loadMoreGames when the more-games images cannot be read; the home menu then gets
     * no more-games item.
     */
    public static boolean moreGamesEnabled = true;
    /**
     * Per entry, at most three: an optional link from the WAP-n application property, the wrapped
     * description lines, and the last allowed scroll step.
     */
    public static String[] moreGamesUrls;
    public static String[][] moreGamesTexts;
    public static int[] moreGamesMaxScroll;
    /**
     * Set just before shutdown when the player picks a more-games entry that has a link.
     */
    public boolean openUrlOnExit = false;
    public static int moreGamesIndex = 0;
    /**
     * Number of more-games images, which bounds moreGamesIndex when paging left and right.
     */
    public int moreGamesCount = 0;
    public static int moreGamesImageY = 0;
    public static LevelScreen levelScreen;
    /**
     * Counts paints while the cheat message blinks; at 10 the message is hidden and the count
     * reset.
     */
    public int cheatBlink = 0;
    /**
     * True only after the key press that completes the cheat code; the next key press clears it.
     */
    public boolean cheatToggle = false;
    public boolean showCheatMessage = false;
    public boolean cheatsEnabled = false;
    /**
     * Holds at most the last six recorded digit keys, compared with the cheat code on each press.
     */
    public StringBuffer cheatBuffer = new StringBuffer();
    /**
     * The loop thread runs while this is true; shutdown clears it, after which the thread destroys
     * the MIDlet.
     */
    public static boolean running = true;
    /**
     * Whether the canvas counts as running; updateState clears it so a hidden canvas is paused
     * only once.
     */
    public boolean active;
    /**
     * Key code of the first press of the current frame; -100 after updateState.
     */
    public static int pressedKey = 0;
    public int releasedKey = 0;
    /**
     * Written by keyPressed on the event thread and cleared by the loop thread after processing,
     * hence volatile.
     */
    public static volatile boolean keyPressPending = false;
    /**
     * Extra presses in one frame during gameplay game types 0 and 3; the bound check in keyPressed
     * lets at most two of the three slots fill.
     */
    public static int[] queuedKeys = new int[3];
    public static byte queuedKeyCount;
    public static boolean keyReleasePending = false;
    /**
     * Horizontal offset of the more-games description, moved 5 px left on each paint.
     */
    public static short marqueeX;
    /**
     * Panel top and height measured in one drawMoreGames call and used to draw the panel on the
     * next call.
     */
    public static short moreGamesBoxY;
    public static short moreGamesBoxHeight;
    /**
     * Screen receiving menu input and drawing; null during gameplay after resuming.
     */
    public static MenuScreen currentScreen;
    public static ChoiceScreen soundPrompt;
    public static MenuScreen homeMenu;
    public static MenuScreen playMenu;
    public static MenuScreen leagueMenu;
    public static MenuScreen pauseMenu;
    public static MenuScreen pauseOptionsMenu;
    public static MenuScreen helpMenu;
    public static MenuScreen optionsMenu;
    public static ChoiceScreen exitScreen;
    public static ChoiceScreen aboutScreen;
    public static ChoiceScreen transitionScreen;
    public static ChoiceScreen tipOne;
    public static ChoiceScreen tipTwo;
    public static ChoiceScreen tipThree;
    public static ChoiceScreen pauseTip;
    public static MenuItem playItem;
    public static MenuItem leagueItem;
    public static MenuItem newGameItem;
    public static MenuItem easyItem;
    public static MenuItem mediumItem;
    public static MenuItem hardItem;
    public static MenuItem extremeItem;
    public static MenuItem masterItem;
    public static MenuItem legendItem;
    public static MenuItem tipOneItem;
    public static MenuItem tipTwoItem;
    public static MenuItem tipThreeItem;
    public static MenuItem pauseTipItem;
    public static MenuItem continueOption;
    public static MenuItem resumeItem;
    public static MenuItem quitToMenuItem;
    public static MenuItem optionsItem;
    public static MenuItem pauseOptionsItem;
    public static MenuItem resetScoresItem;
    public static MenuItem pauseResetScoresItem;
    public static MenuItem vibrationToggle;
    public static MenuItem helpItem;
    public static MenuItem aboutItem;
    public static MenuItem rankingItem;
    public static MenuItem moreGamesItem;
    public static MenuItem exitItem;
    public static MenuItem volumeOption;
    public static MenuScreen languageMenu;
    public static MenuItem[] languageItems;
    public static MenuItem languageOption;
    public static ChoiceScreen rankingMenu;
    public static ChoiceScreen replaceGameScreen;
    /**
     * Seven competitions by five places, with names alongside; startUpload sends place 0, and
     * rankingMenu only offers sending when that score is non-zero.
     */
    public static short[][] levelScores;
    public static String[][] levelNames;
    /**
     * Competition index into levelScores, levelNames and competitionNames for the upload.
     */
    public static byte selectedCompetition;
    /**
     * Indexed by selectedCompetition; the chosen name becomes part of the upload request.
     */
    public static final String[] competitionNames;
    public static ChoiceScreen sendScoreScreen;
    public static ChoiceScreen connectingScreen;
    public static ChoiceScreen scoreAcceptedScreen;
    public static ChoiceScreen sendFailedScreen;
    public static ChoiceScreen resetScoresScreen;
    public static ChoiceScreen pauseResetScoresScreen;
    /**
     * Index of the song last asked for, -1 for none; it is kept even while the volume is 0 so that
     * raising the volume can start that song.
     */
    public static byte currentSong;
    /**
     * Current MIDI player, null when stopped.
     */
    public static Player player;
    public ContentLoader score_uploader;
    private Thread uploader_thread;
    /**
     * Written by setUploadResult together with uploadFinished; runLogic picks the result up on its
     * next tick and clears the flag.
     */
    public static String uploadResult;
    public boolean uploadFinished = false;

    static {
        // The seven rows match the seven competition names below.
        levelScores = new short[7][5];
        levelNames = new String[7][5];
        competitionNames = new String[]{"Quest", "Silownia", "Spacer", "Zapasy", "Pociag", "Parking", "Chat"};
        currentSong = -1;
        player = null;
    }

    /**
     * Order matters: splash images are read first so splashCount is known before the loop
     * schedules its stages, and levelScreen is created before the thread starts because loading
     * stage splashCount + 5 calls it.
     */
    public GameCanvas(BPGameMIDlet midlet) {
        currentSong = -1;
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        instance = this;
        loadSplashImages();
        // Soft key images are needed early by layout code in later stages, for example the
        // more-games scroll limits and the menu scroll loops.
        softKeyImages = loadImages("/m", true, false);
        screenId = 0;
        inputActive = false;
        this.gameThread = new Thread() {
            // Time of the last tick; run briefly reuses it to hold the time elapsed since that
            // tick.
            private long lastTick;
            private long frameTime = 100L;

            public final void run() {
                // Starting 100 ms in the past makes the first sleep only 1 ms: the elapsed time is
                // about 100, and 100 - 100 is not above 1.
                this.lastTick = System.currentTimeMillis() - 100L;
                GameCanvas.this.active = true;
                GameCanvas.this.splashTime = System.currentTimeMillis();
                while (GameCanvas.running) {
                    if (GameCanvas.this.isShown()) {
                        this.lastTick = System.currentTimeMillis() - this.lastTick;
                        try {
                            // Sleeps what remains of the 100 ms frame, at least 1 ms: if the last
                            // frame took 30 ms it sleeps 70 ms, if it took 120 ms it sleeps 1 ms.
                            Thread.sleep(this.frameTime - this.lastTick > 1L ? this.frameTime - this.lastTick : 1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        this.lastTick = System.currentTimeMillis();
                        GameCanvas.this.active = true;
                        // One loading stage per frame, so the loading bar repaints between stages.
                        // Trace with splashCount 2: stages 0 to 9 are called, and loading ends
                        // when loadCounter reaches 10.
                        if (GameCanvas.this.loading) {
                            GameCanvas.this.loadStep(GameCanvas.loadCounter);
                            if (!GameCanvas.this.splashShowing) {
                                LevelScreen.loadProgress = 0;
                            }
                            LevelScreen.loadTotal = 0;
                            if (++GameCanvas.loadCounter > 6 + GameCanvas.splashCount + 1) {
                                GameCanvas.this.loading = false;
                            }
                            // Keys pressed during loading are discarded.
                            GameCanvas.keyPressPending = false;
                            GameCanvas.keyReleasePending = false;
                        }
                        // Every 1.5 s the splash advances. With two images, the first step moves
                        // splashFrame to 1, the last index, so the images are released and the
                        // splash ends; frame 0 alone shows both images.
                        if (GameCanvas.this.splashShowing && System.currentTimeMillis() - GameCanvas.this.splashTime > 1500L) {
                            if (GameCanvas.this.splashFrame == 0) {
                                GameCanvas.this.splashFrame++;
                            }
                            if (GameCanvas.this.splashFrame + 1 >= GameCanvas.splashCount) {
                                GameCanvas.releaseSplashImages();
                                GameCanvas.this.splashShowing = false;
                            }
                            if (GameCanvas.this.splashFrame + 1 != GameCanvas.splashCount) {
                                GameCanvas.this.splashFrame++;
                            }
                            GameCanvas.this.splashTime = System.currentTimeMillis();
                        }
                        // Input and logic start only once the stage that opens the first screen
                        // has run.
                        if (GameCanvas.loadCounter > 6 + GameCanvas.splashCount) {
                            if (GameCanvas.keyPressPending) {
                                // The first press is handled, then each queued press replaces
                                // pressedKey and is handled in order.
                                GameCanvas.this.processKeyPress();
                                for (int i = 0; i < GameCanvas.queuedKeyCount; i++) {
                                    GameCanvas.pressedKey = GameCanvas.queuedKeys[i];
                                    GameCanvas.this.processKeyPress();
                                }
                                GameCanvas.queuedKeyCount = 0;
                                GameCanvas.keyPressPending = false;
                            }
                            GameCanvas.this.runLogic();
                            if (GameCanvas.keyReleasePending) {
                                GameCanvas.handleKeyRelease(GameCanvas.mapKey(GameCanvas.this.releasedKey));
                                GameCanvas.keyReleasePending = false;
                            }
                        }
                        // repaint followed by serviceRepaints makes paint finish before the next
                        // sleep, tying drawing to the tick.
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                        continue;
                    }
                    // While hidden, updateState runs once because it clears active, and the thread
                    // then polls every 500 ms.
                    if (GameCanvas.this.active) {
                        GameCanvas.this.updateState(true);
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException interruptedException) {
                    }
                }
                // Reached after shutdown clears running; the MIDlet is destroyed from this thread.
                GameCanvas.midlet.destroyApp(true);
                GameCanvas.midlet.notifyDestroyed();
            }
        };
        levelScreen = new LevelScreen(this);
        this.gameThread.start();
    }

    /**
     * Puts the game into a paused, key-free state when the canvas loses focus: gameplay moves to
     * the pause menu, held keys are released, music may be stopped and every pending key is
     * cleared. Screens and music are only touched once loading has finished.
     */
    public final void updateState(boolean stopSound) {
        musicResumed = false;
        if (loadCounter > 6 + splashCount) {
            // While LevelScreen locks input the screen is left as it is, but keys are still reset
            // below.
            if (!LevelScreen.inputLocked) {
                if (mode == 1) {
                    currentScreen = pauseMenu;
                    // Selection 100 keeps the pause menu's current selection, and pauseMenu is one
                    // of the screens switchScreen activates without a transition.
                    switchScreen(currentScreen, null, 100);
                    mode = 0;
                    if (currentScreen.needsScroll()) {
                        currentScreen.scrollOffset = 0;
                        switchScreen(currentScreen, null, 100);
                    }
                }
                // Fakes a release of the last pressed key so no key stays held in the menu or
                // level logic.
                keyReleased(pressedKey);
                if (pressedKey != 0) {
                    handleKeyRelease(pressedKey);
                }
                if (currentScreen != null) {
                    currentScreen.stopRepeat();
                }
                if (mode == 1) {
                    LevelScreen.pause();
                }
            }
            if (stopSound) {
                stopMusic();
            }
        }
        // -100 marks no key in all three key fields.
        this.active = false;
        pressedKey = -100;
        this.releasedKey = -100;
        this.heldKey = -100;
        keyPressPending = false;
        keyReleasePending = false;
        // Mode is still 1 here only when the pause branch above was skipped, so the level's own
        // held-key flags are cleared directly.
        if (mode == 1) {
            LevelScreen.softKeyLeftDown = false;
            LevelScreen.softKeyRightDown = false;
            if (LevelScreen.gameType == 1) {
                LevelScreen.fireKeyDown = false;
                LevelScreen.actionKeyDown = false;
                LevelScreen.altKeyDown = false;
            } else if (LevelScreen.gameType == 4) {
                // In game type 4 a running turn is flagged as interrupted instead of having its
                // keys cleared.
                if (LevelScreen.turnState != 0) {
                    LevelScreen.turnInterrupted = true;
                } else {
                    LevelScreen.upKeyDown = false;
                    LevelScreen.downKeyDown = false;
                    LevelScreen.rightKeyDown = false;
                    LevelScreen.leftKeyDown = false;
                    LevelScreen.actionKeyDown = false;
                }
            } else if (LevelScreen.gameType == 2) {
                LevelScreen.leftKeyDown = false;
                LevelScreen.rightKeyDown = false;
            }
            LevelScreen.lastKey = -1;
        }
    }

    /**
     * Called by the platform when the canvas is hidden; pauses only if the canvas was running and
     * loading is over.
     */
    public final void hideNotify() {
        if (this.active && loadCounter > 6 + splashCount) {
            this.updateState(true);
        }
    }

    /**
     * If the canvas is still marked active when it is shown again, the same pause path runs;
     * either way it is marked active afterwards.
     */
    public final void showNotify() {
        if (currentScreen != null) {
            currentScreen.stopRepeat();
        }
        if (this.active && loadCounter > 6 + splashCount) {
            this.updateState(true);
        }
        this.active = true;
    }

    /**
     * Settings are saved before the loop is stopped; the loop thread then destroys the MIDlet on
     * its next pass.
     */
    public static void shutdown() {
        saveState();
        running = false;
        stopMusic();
    }

    /**
     * One logic tick on the loop thread. Name entry takes the whole tick, and an arrived upload
     * result first switches to the matching screen; then the menu screen or the level advances.
     */
    public final void runLogic() {
        if (inputActive) {
            textInput.onKeyPressed(this.heldKey);
            return;
        }
        if (this.uploadFinished) {
            // The upload result text decides which screen is shown; only an exact match on the
            // accepted message leads to scoreAcceptedScreen.
            switchScreen(uploadResult.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? scoreAcceptedScreen : sendFailedScreen, null, 100);
            this.uploadFinished = false;
        }
        // On more-games view 101, a running transition is driven through transitionScreen instead
        // of currentScreen.
        if (screenId == 101 && (MenuScreen.transitionIn || MenuScreen.transitionOut)) {
            transitionScreen.tick();
            return;
        }
        if (mode == 0) {
            currentScreen.tick();
            return;
        }
        LevelScreen.update();
    }

    /**
     * Runs on the platform event thread and only records the key for processKeyPress on the loop
     * thread. A second press in the same frame is dropped, except in gameplay for game types 0 and
     * 3 with no screen open, where up to two more are queued.
     */
    public final void keyPressed(int keyCode) {
        if (!keyPressPending) {
            keyPressPending = true;
            pressedKey = keyCode;
        } else if (mode == 1 && (LevelScreen.gameType == 0 || LevelScreen.gameType == 3) && currentScreen == null && queuedKeyCount < queuedKeys.length - 1) {
            queuedKeys[queuedKeyCount++] = keyCode;
        }
        this.showCheatMessage = false;
        if (this.cheatToggle) {
            this.cheatToggle = false;
        }
        // the last six digits typed are compared against the cheat code
        if (this.cheatBuffer.toString().length() >= "193913".length()) {
            this.cheatBuffer.delete(0, 1);
        }
        // Only keys 1, 3 and 9 (codes 49, 51 and 57) are recorded; other keys add nothing to the
        // buffer.
        if (pressedKey == 49) {
            this.cheatBuffer.append("1");
        } else if (pressedKey == 51) {
            this.cheatBuffer.append("3");
        } else if (pressedKey == 57) {
            this.cheatBuffer.append("9");
        }
        // A match flips cheatsEnabled, which lets the locked league and competition entries open
        // in processKeyPress, and shows the message in paint.
        if (this.cheatBuffer.toString().equals("193913")) {
            this.cheatToggle = !this.cheatToggle;
            if (!this.cheatsEnabled) {
                this.enableCheats();
            } else {
                this.disableCheats();
            }
        }
        // During name entry the key is also held, so runLogic repeats it.
        if (inputActive) {
            this.heldKey = pressedKey;
        }
    }

    /**
     * Records one release per frame for the loop thread; a second release before the first is
     * handled is dropped.
     */
    public final void keyReleased(int keyCode) {
        if (!keyReleasePending) {
            int action;
            // In game type 4 without acceptsAllKeys only up, down, left and right releases are
            // kept; releasing 5 (fire) is ignored here.
            if (mode == 1 && !LevelScreen.acceptsAllKeys && LevelScreen.gameType == 4 && (action = mapKey(keyCode)) != 300 && action != 301 && action != 302 && action != 303) {
                return;
            }
            this.releasedKey = keyCode;
            keyReleasePending = true;
            // Ends key repeat in the name entry.
            if (inputActive) {
                textInput.reset();
                this.heldKey = -100;
            }
        }
    }

    /**
     * Acts on pressedKey on the loop thread. Name entry takes every key first. In menus the action
     * is routed in turn to the more-games view, the options adjustments, the right soft key as
     * back, other navigation, and finally fire or the left soft key as select on the current
     * screen. In gameplay the key goes to LevelScreen.
     */
    public final void processKeyPress() {
        int action = mapKey(pressedKey);
        // The first key after updateState restarts the song that was playing.
        if (!musicResumed) {
            playMusic(currentSong);
            musicResumed = true;
        }
        if (inputActive) {
            // The left soft key ends name entry only when at least one character was entered;
            // other keys edit the text.
            if (action == 304 && textInput.getText().length() > 0) {
                MenuScreen.transitionOut = true;
                return;
            }
            textInput.handleKey(pressedKey);
            return;
        }
        if (mode == 0) {
            // On the more-games views, fire or the left soft key skip this block and open the
            // shown entry's link further down.
            if (screenId != 101 && screenId != 102 || action != 299 && action != 304) {
                if (screenId == 101 || screenId == 102) {
                    // Up and down scroll only when the image plus the text lines plus two spare
                    // lines exceed 260 px.
                    if (moreGamesImages[moreGamesIndex] != null && moreGamesImages[moreGamesIndex].getHeight() + (moreGamesTexts[moreGamesIndex].length + 2) * TextRenderer.lineHeight(22) > 260) {
                        if (action == 300 && moreGamesScroll > 0) {
                            moreGamesScroll--;
                        }
                        if (action == 301 && moreGamesScroll < moreGamesMaxScroll[moreGamesIndex]) {
                            moreGamesScroll++;
                        }
                    }
                    if (action == 302) {
                        moreGamesScroll = 0;
                        // Left wraps index 0 round to moreGamesCount - 1, and right wraps from the
                        // last entry to 0; each change restarts the scroll at the top.
                        moreGamesIndex = (moreGamesIndex > 0 ? moreGamesIndex : this.moreGamesCount) - 1;
                    }
                    if (action == 303) {
                        moreGamesScroll = 0;
                        moreGamesIndex = moreGamesIndex < this.moreGamesCount - 1 ? moreGamesIndex + 1 : 0;
                    }
                    if (screenId == 101) {
                        if (action == 305) {
                            MenuScreen.transitionOut = true;
                            MenuScreen.nextScreen = homeMenu;
                        }
                        return;
                    }
                    if (screenId == 102) {
                        if (action == 305) {
                            shutdown();
                        }
                        return;
                    }
                }
                if (inputActive) {
                    if (action == 304) {
                        inputActive = false;
                        currentScreen = playMenu;
                        switchScreen(currentScreen, null, 100);
                        return;
                    }
                    textInput.handleKey(pressedKey);
                    switchScreen(currentScreen, null, 100);
                    return;
                }
                // Left on an options menu lowers the volume or flips vibration, and the settings
                // are saved only if something changed.
                if (action == 302 && (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu)) {
                    boolean changed = false;
                    MenuItem item;
                    if ((item = currentScreen.selectedItem()) == volumeOption) {
                        // Volume 1 goes to 0 and stops the music; volume 0 stays 0 and stops the
                        // music again.
                        if (--volumeOption.index <= 0) {
                            volumeOption.index = 0;
                            stopMusic();
                        } else {
                            updateVolume();
                        }
                        changed = true;
                    }
                    if (item == vibrationToggle) {
                        vibrationToggle.index = vibrationToggle.index == 1 ? 0 : 1;
                        changed = true;
                    }
                    if (changed) {
                        saveState();
                    }
                    return;
                }
                // Right raises the volume up to 5; at 5 it stays there and nothing is saved.
                if (action == 303 && (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu)) {
                    MenuItem item = currentScreen.selectedItem();
                    boolean changed = false;
                    if (item == volumeOption) {
                        if (++volumeOption.index == 6) {
                            volumeOption.index--;
                        } else {
                            // Going from 0 to 1 there is no player, so currentSong is cleared
                            // first to get past playMusic's same-song check, and the stored song
                            // starts.
                            if (volumeOption.index == 1) {
                                byte song = currentSong;
                                currentSong = -1;
                                playMusic(song);
                            } else {
                                updateVolume();
                            }
                            changed = true;
                        }
                    }
                    if (item == vibrationToggle) {
                        vibrationToggle.index = vibrationToggle.index == 1 ? 0 : 1;
                        changed = true;
                    }
                    if (changed) {
                        saveState();
                    }
                    return;
                }
                // The right soft key works as back or no.
                if (action == 305) {
                    // On the sound prompt this is no: sound is marked chosen with volume 0, so
                    // playMusic only records song 0.
                    if (currentScreen == soundPrompt) {
                        soundChosen = true;
                        volumeOption.index = 0;
                        switchScreen(homeMenu, null, 0);
                        playMusic(0);
                        return;
                    }
                    if (currentScreen == pauseMenu) {
                        mode = 1;
                        currentScreen = null;
                        return;
                    }
                    if (currentScreen == scoreAcceptedScreen) {
                        switchScreen(rankingMenu, null, 100);
                        return;
                    }
                    // The first-run language menu cannot be left with back.
                    if (currentScreen == languageMenu && currentScreen.parent == soundPrompt) {
                        return;
                    }
                    // Going back from playMenu restarts the menu song when sound is on.
                    if (currentScreen == playMenu && volumeOption.index > 0) {
                        playMusic(0);
                    }
                    if (currentScreen != homeMenu && currentScreen != pauseMenu) {
                        // A ChoiceScreen handles its own back key. Other screens return to their
                        // parent: pause-related parents are switched to directly, the rest through
                        // a transition.
                        if (currentScreen instanceof ChoiceScreen) {
                            currentScreen.keyPressed(action);
                            return;
                        }
                        if (currentScreen.parent != null) {
                            if (currentScreen.parent != pauseMenu && currentScreen.parent != pauseOptionsMenu && currentScreen.parent != pauseTip) {
                                MenuScreen.nextScreen = currentScreen.parent;
                                MenuScreen.transitionOut = true;
                                return;
                            }
                            switchScreen(currentScreen.parent, null, 100);
                            return;
                        }
                        // A screen without a parent is just reactivated.
                        switchScreen(currentScreen, null, 100);
                        return;
                    }
                    // On the home and pause menus back selects the last item and scrolls it into
                    // view, without a transition.
                    if (!MenuScreen.transitionOut && !MenuScreen.transitionIn) {
                        skipTransition = true;
                        currentScreen.selectedIndex = (byte) (currentScreen.items.size() - 1);
                        if (currentScreen.needsScroll()) {
                            int hidden = 0;
                            // A disabled continue item takes no row, so one fewer row counts.
                            if (currentScreen == homeMenu && !continueOption.enabled) {
                                hidden = 1;
                            }
                            int step = 0;
                            // Moves the list up a row at a time until the last row ends above the
                            // soft keys. With 30 px rows, eight items, menuTop 40 and a 20 px soft
                            // key the limit is 278: offset 0 gives 280, so after two passes the
                            // offset is -30 and 250 fits.
                            while (currentScreen.scrollOffset + (currentScreen.items.size() - hidden) * menuImages[2].getHeight() + menuTop
                                    > 300 - softKeyImages[0].getHeight() - 2) {
                                currentScreen.scrollOffset = (short) (0 - step * menuImages[2].getHeight());
                                step++;
                            }
                        }
                        switchScreen(currentScreen, null, 100);
                        skipTransition = false;
                    }
                    return;
                }
                // Anything other than fire or the left soft key goes to the screen itself.
                if (action != 299 && action != 304) {
                    currentScreen.keyPressed(action);
                    return;
                }
                // After a result, a score that earns a place in competition 0 starts name entry
                // with the prompt for that place; otherwise the league menu opens.
                if (currentScreen == LevelScreen.resultScreen) {
                    byte slot;
                    if ((slot = LevelScreen.findHighScoreSlot(0, LevelScreen.score)) > -1) {
                        inputActive = true;
                        ScoreScreen.promptSlot = slot;
                        TextRenderer.wrapEntry(111 + slot, 200, true);
                        return;
                    }
                    switchScreen(leagueMenu, null, 0);
                    return;
                }
                // Confirming a replace starts the chosen league game, or resets the counters and
                // shows the intro for a plain game.
                if (currentScreen == replaceGameScreen) {
                    if (LevelScreen.leagueMode) {
                        levelScreen.startGame(LevelScreen.gameType);
                        return;
                    }
                    LevelScreen.score = 0;
                    LevelScreen.eventIndex = 0;
                    LevelScreen.points = 0;
                    LevelScreen.introScreen = new ChoiceScreen(74, playMenu, screenStyle, 1, 5, true);
                    MenuScreen.nextScreen = LevelScreen.introScreen;
                    MenuScreen.transitionOut = true;
                    return;
                }
                // Confirming the intro starts a plain game: game type 0, no league, counters
                // reset, and currentScreen set to null so input goes to the level.
                if (currentScreen == LevelScreen.introScreen) {
                    mode = 1;
                    LevelScreen.eventIndex = 0;
                    LevelScreen.started = 1;
                    LevelScreen.points = 0;
                    LevelScreen.timer = 0;
                    LevelScreen.firstFrame = true;
                    LevelScreen.leagueMode = false;
                    LevelScreen.attempt = 0;
                    LevelScreen.gameType = 0;
                    LevelScreen.timer = 0;
                    LevelScreen.resetGame();
                    levelScreen.startGame(LevelScreen.gameType);
                    LevelScreen.frame = 0;
                    LevelScreen.showText(LevelScreen.eventIndex + 75, 130, 50, 151, 245, true);
                    currentScreen = null;
                    return;
                }
                // During first run the language choice is followed by the sound prompt; from
                // options it returns to the options menu.
                if (currentScreen == languageMenu && (action == 304 || action == 299)) {
                    setLanguage(currentScreen.selectedIndex);
                    if (currentScreen.parent != optionsMenu) {
                        switchScreen(soundPrompt, null, 0);
                    } else {
                        switchScreen(currentScreen.parent, null, 100);
                    }
                    return;
                }
                // Confirming exit releases level resources, starts the transition and loads the
                // more-games images on a separate, throttled thread so drawing continues
                // meanwhile.
                if (currentScreen == exitScreen) {
                    MenuScreen.transitionOut = true;
                    throttleLoading = true;
                    LevelScreen.releaseResources();
                    new Thread() {
                        public final void run() {
                            if (GameCanvas.moreGamesImages == null) {
                                GameCanvas.moreGamesLoaded = false;
                                GameCanvas.moreGamesImages = GameCanvas.this.loadImages("/mg", true, false);
                                GameCanvas.moreGamesLoaded = true;
                            }
                        }
                    }.start();
                    return;
                }
                // currentScreen is set to the connecting screen before startUpload, which
                // reactivates it with the competition's caption.
                if (currentScreen == sendScoreScreen) {
                    currentScreen = connectingScreen;
                    startUpload();
                    return;
                }
                // Sending is offered only when the competition's best score is non-zero; there is
                // no return, so the checks below still run.
                if (currentScreen == rankingMenu && levelScores[selectedCompetition][0] != 0) {
                    sendScoreScreen.parent = rankingMenu;
                    MenuScreen.transitionOut = true;
                    MenuScreen.nextScreen = sendScoreScreen;
                }
                if (currentScreen == soundPrompt) {
                    if (action == 304 || action == 299) {
                        soundChosen = true;
                        // Yes restores the saved volume, or 3 if none was saved.
                        volumeOption.index = savedVolume != 0 ? savedVolume : 3;
                        playMusic(0);
                        musicResumed = true;
                    }
                    switchScreen(homeMenu, null, 0);
                    return;
                }
                // The two reset-score confirm screens skip to the end of this method.
                if (currentScreen != resetScoresScreen && currentScreen != pauseResetScoresScreen) {
                    MenuItem item;
                    if ((item = currentScreen.selectedItem()) != null && item.enabled) {
                        // League items pick game type 0 to 5; the last three need their unlock
                        // flag or cheats, otherwise their locked notice opens. An existing saved
                        // game first asks for confirmation.
                        if (currentScreen == leagueMenu) {
                            LevelScreen.leagueMode = true;
                            if (item == easyItem) {
                                LevelScreen.gameType = 0;
                            } else if (item == mediumItem) {
                                LevelScreen.gameType = 1;
                            } else if (item == hardItem) {
                                LevelScreen.gameType = 2;
                            } else if (item == extremeItem) {
                                if (!LevelScreen.extremeUnlocked && !this.cheatsEnabled) {
                                    switchScreen(LevelScreen.extremeLockedScreen, leagueMenu, 0);
                                    return;
                                }
                                LevelScreen.gameType = 3;
                            } else if (item == masterItem) {
                                if (!LevelScreen.masterUnlocked && !this.cheatsEnabled) {
                                    switchScreen(LevelScreen.masterLockedScreen, leagueMenu, 0);
                                    return;
                                }
                                LevelScreen.gameType = 4;
                            } else if (item == legendItem) {
                                if (!LevelScreen.legendUnlocked && !this.cheatsEnabled) {
                                    switchScreen(LevelScreen.legendLockedScreen, leagueMenu, 0);
                                    return;
                                }
                                LevelScreen.gameType = 5;
                            }
                            if (continueOption.enabled) {
                                switchScreen(replaceGameScreen, null, 0);
                                return;
                            }
                            levelScreen.startGame(LevelScreen.gameType);
                            return;
                        }
                        if (currentScreen == playMenu) {
                            if (item == newGameItem) {
                                LevelScreen.leagueMode = false;
                                // New game asks before replacing a saved game; otherwise it clears
                                // the score and opens the intro.
                                if (continueOption.enabled) {
                                    switchScreen(replaceGameScreen, null, 0);
                                    return;
                                }
                                LevelScreen.score = 0;
                                LevelScreen.introScreen = new ChoiceScreen(74, playMenu, screenStyle, 1, 5, true);
                                switchScreen(LevelScreen.introScreen, null, 0);
                                LevelScreen.started = 0;
                                return;
                            }
                            if (item == leagueItem) {
                                // The league entry opens only when it is unlocked or cheats are
                                // on.
                                if (!LevelScreen.leagueUnlocked && !this.cheatsEnabled) {
                                    switchScreen(LevelScreen.leagueLockedScreen, null, 0);
                                    return;
                                }
                                item.open(playMenu);
                                return;
                            }
                        }
                        if (currentScreen == pauseMenu) {
                            // Quitting releases level resources and shows home at once with an
                            // incoming transition; the menu song starts further down.
                            if (item == quitToMenuItem) {
                                LevelScreen.releaseResources();
                                mode = 0;
                                currentScreen = homeMenu;
                                switchScreen(currentScreen, null, 0);
                                MenuScreen.transitionOut = false;
                                MenuScreen.transitionIn = true;
                                currentScreen.activate();
                                return;
                            }
                            if (item == resumeItem) {
                                mode = 1;
                                currentScreen = null;
                                return;
                            }
                            // Exit from the pause menu uses an incoming transition rather than a
                            // transition out.
                            if (item == exitItem) {
                                MenuScreen.transitionOut = false;
                                MenuScreen.transitionIn = true;
                            }
                            item.open(pauseMenu);
                            // Shifts the pause options list up one pixel at a time until all rows
                            // end 10 px above the soft keys: with eight 40 px rows and a 20 px
                            // soft key the limit is 270, reached at offset -51 (269).
                            if (item == pauseOptionsItem) {
                                int offset = 0;
                                while (true) {
                                    currentScreen.scrollOffset = offset;
                                    if (currentScreen.scrollOffset + currentScreen.items.size() * currentScreen.selectedItem().rowHeight < 300 - softKeyImages[0].getHeight() - 10) {
                                        break;
                                    }
                                    offset = currentScreen.scrollOffset - 1;
                                }
                                switchScreen(currentScreen, null, 0);
                            }
                            if (item == quitToMenuItem) {
                                playMusic(0);
                            }
                            return;
                        }
                        if (currentScreen != pauseOptionsMenu && currentScreen != optionsMenu) {
                            if (currentScreen == transitionScreen || currentScreen == exitScreen) {
                                shutdown();
                                return;
                            }
                        } else {
                            // Select on the volume item raises it like the right key, but does not
                            // save.
                            if (item == volumeOption) {
                                if (++volumeOption.index == 6) {
                                    volumeOption.index--;
                                    return;
                                }
                                if (volumeOption.index == 1) {
                                    byte song = currentSong;
                                    currentSong = -1;
                                    playMusic(song);
                                    return;
                                }
                                updateVolume();
                                return;
                            }
                            // Language opens the language menu with optionsMenu as its parent.
                            if (item == languageOption) {
                                switchScreen(languageMenu, optionsMenu, 0);
                                return;
                            }
                            // Reset scores opens the confirm screen that belongs to the current
                            // options menu.
                            if (item == resetScoresItem || item == pauseResetScoresItem) {
                                if (currentScreen == pauseOptionsMenu) {
                                    item.open(pauseOptionsMenu);
                                    return;
                                }
                                item.open(optionsMenu);
                                return;
                            }
                        }
                        if (currentScreen == helpMenu) {
                            item.open(helpMenu);
                            return;
                        }
                        // When open returns false: continue restores the saved game, more games
                        // loads its images in the background, and any other item goes to the
                        // screen.
                        if (!item.open(homeMenu)) {
                            if (item == continueOption) {
                                mode = 1;
                                levelScreen.restoreGame(false);
                                currentScreen = null;
                                return;
                            }
                            if (item == moreGamesItem) {
                                MenuScreen.transitionOut = true;
                                throttleLoading = true;
                                new Thread() {
                                    public final void run() {
                                        if (GameCanvas.moreGamesImages == null) {
                                            GameCanvas.moreGamesLoaded = false;
                                            GameCanvas.moreGamesImages = GameCanvas.this.loadImages("/mg", true, false);
                                            GameCanvas.moreGamesLoaded = true;
                                        }
                                    }
                                }.start();
                                return;
                            }
                            currentScreen.keyPressed(action);
                        }
                        return;
                    }
                    return;
                }
                // Reached for fire or the left soft key on resetScoresScreen or
                // pauseResetScoresScreen: both clear every high score, then the screen returns to its
                // parent's parent.
                clearHighScores();
                // With the parents set at construction, resetScoresScreen returns to optionsMenu
                // under homeMenu, and the pause version to pauseOptionsMenu under pauseMenu.
                switchScreen(currentScreen.parent, currentScreen.parent.parent, 0);
                return;
            }
            // Fire or the left soft key on a more-games entry with a link marks the link to be
            // opened and shuts down; without a link nothing happens.
            if (moreGamesUrls[moreGamesIndex] != null) {
                this.openUrlOnExit = true;
                shutdown();
            }
            return;
        }
        // In gameplay both the action and the raw code go to the level.
        LevelScreen.handleKey(action, pressedKey);
    }

    /**
     * Menus stop key repeat, gameplay passes the code to the level, and name entry ignores it.
     */
    public static void handleKeyRelease(int keyCode) {
        if (!inputActive) {
            if (mode == 0) {
                currentScreen.stopRepeat();
                return;
            }
            LevelScreen.handleKeyRelease(keyCode);
        }
    }

    /**
     * Runs one loading stage per call, numbered from splashCount. Order matters: loadState at
     * stage splashCount + 1 sets the language before texts load at + 2, and sets savedVolume and
     * savedToggle before + 5 copies them into items; the screens built at + 3 must exist before +
     * 5 adds items to them.
     */
    public final void loadStep(int step) {
        LevelScreen.loadProgress = 0;
        LevelScreen.loadTotal = 0;
        if (step == 0) {
            // Stage 0 always loads the loading-bar images; with no splash images it is also stage
            // splashCount + 0.
            loadingImages = loadImages("/ld", false, false);
        }
        if (step == splashCount + 0) {
            menuImages = loadImages("/l", true, false);
            menuImages[0].getHeight();
            return;
        }
        if (step == splashCount + 1) {
            LevelScreen.gameImages = loadImages("/im", false, false);
            loadState();
            LevelScreen.prepareImages();
            return;
        }
        if (step == splashCount + 2) {
            TextRenderer.loadResources(midlet, false, true);
            setProgress(1, 2, 7);
            int lang = 0;
            // With no saved language, page 0 is loaded.
            if (language != -1) {
                lang = language;
            }
            TextRenderer.loadPage(midlet, lang);
            return;
        }
        if (step == splashCount + 3) {
            // The parents set here drive the back key in processKeyPress.
            homeMenu = new MenuScreen(menuStyle, null);
            playMenu = new MenuScreen(menuStyle, homeMenu);
            optionsMenu = new MenuScreen(menuStyle, homeMenu);
            helpMenu = new MenuScreen(menuStyle, homeMenu);
            rankingMenu = new ChoiceScreen(0, homeMenu, screenStyle, 1, 5, false);
            replaceGameScreen = new ChoiceScreen(110, homeMenu, screenStyle, 1, 5, true);
            pauseMenu = new MenuScreen(menuStyle, null);
            pauseOptionsMenu = new MenuScreen(menuStyle, pauseMenu);
            leagueMenu = new MenuScreen(menuStyle, playMenu);
            LevelScreen.leagueLockedScreen = new ChoiceScreen(127, playMenu, screenStyle, 1, 5, true);
            LevelScreen.extremeLockedScreen = new ChoiceScreen(128, leagueMenu, screenStyle, 1, 5, true);
            LevelScreen.masterLockedScreen = new ChoiceScreen(129, leagueMenu, screenStyle, 1, 5, true);
            LevelScreen.legendLockedScreen = new ChoiceScreen(130, leagueMenu, screenStyle, 1, 5, true);
            LevelScreen.resultScreen = new ChoiceScreen(107, leagueMenu, screenStyle, 1, 5, true);
            soundPrompt = new ChoiceScreen(5, homeMenu, screenStyle, 1, 5, false);
            exitScreen = new ChoiceScreen(15, homeMenu, screenStyle, 1, 5, false);
            sendScoreScreen = new ChoiceScreen(36, rankingMenu, screenStyle, 1, 5, false);
            connectingScreen = new ChoiceScreen(41, rankingMenu, screenStyle, 1, 5, true);
            scoreAcceptedScreen = new ChoiceScreen(38, homeMenu, screenStyle, 1, 5, true);
            sendFailedScreen = new ChoiceScreen(39, homeMenu, screenStyle, 1, 5, true);
            transitionScreen = new ChoiceScreen(15, exitScreen, screenStyle, 1, 5, true);
            aboutScreen = new ChoiceScreen(14, homeMenu, screenStyle, 1, 5, true);
            tipOne = new ChoiceScreen(104, helpMenu, screenStyle, 1, 5, true);
            tipTwo = new ChoiceScreen(105, helpMenu, screenStyle, 1, 5, true);
            tipThree = new ChoiceScreen(106, helpMenu, screenStyle, 1, 5, true);
            pauseTip = new ChoiceScreen(106, pauseMenu, screenStyle, 1, 5, true);
            resetScoresScreen = new ChoiceScreen(49, optionsMenu, screenStyle, 1, 5, false);
            pauseResetScoresScreen = new ChoiceScreen(49, pauseOptionsMenu, screenStyle, 1, 5, false);
            return;
        }
        if (step == splashCount + 4) {
            languageMenu = new MenuScreen(menuStyle, null);
            // One item per available language, with text indexes from 1000 upward.
            languageItems = new MenuItem[TextRenderer.entryCount()];
            for (int i = 0; i < TextRenderer.entryCount(); i++) {
                languageItems[i] = new MenuItem(1000 + i, null);
                languageMenu.addItem(languageItems[i]);
            }
            return;
        }
        if (step == splashCount + 5) {
            continueOption = new MenuItem(27, null);
            resumeItem = new MenuItem(27, null);
            playItem = new MenuItem(8, playMenu);
            optionsItem = new MenuItem(9, optionsMenu);
            pauseOptionsItem = new MenuItem(9, pauseOptionsMenu);
            helpItem = new MenuItem(10, helpMenu);
            resetScoresItem = new MenuItem(24, resetScoresScreen);
            pauseResetScoresItem = new MenuItem(24, pauseResetScoresScreen);
            vibrationToggle = new MenuItem(47, 18, 2);
            vibrationToggle.index = savedToggle;
            rankingItem = new MenuItem(26, rankingMenu);
            aboutItem = new MenuItem(11, aboutScreen);
            if (moreGamesEnabled) {
                moreGamesItem = new MenuItem(22, null);
            }
            exitItem = new MenuItem(12, exitScreen);
            volumeOption = new MenuItem(16, 19, 6);
            volumeOption.index = savedVolume;
            languageOption = new MenuItem(20, languageMenu);
            homeMenu.addItem(continueOption);
            // When restoreGame(true) returns false, continue is disabled, its row height is taken
            // off the menu and item 1 is selected.
            if (!levelScreen.restoreGame(true)) {
                continueOption.enabled = false;
                homeMenu.contentHeight -= continueOption.rowHeight;
                homeMenu.selectedIndex = 1;
            } else {
                continueOption.enabled = true;
            }
            homeMenu.addItem(playItem);
            homeMenu.addItem(optionsItem);
            homeMenu.addItem(rankingItem);
            homeMenu.addItem(helpItem);
            homeMenu.addItem(aboutItem);
            // Must run before the more-games item is added, since it can turn moreGamesEnabled
            // off.
            loadMoreGames();
            if (moreGamesEnabled) {
                homeMenu.addItem(moreGamesItem);
            }
            homeMenu.addItem(exitItem);
            tipOneItem = new MenuItem(109, tipOne);
            tipTwoItem = new MenuItem(131, tipTwo);
            tipThreeItem = new MenuItem(132, tipThree);
            pauseTipItem = new MenuItem(132, pauseTip);
            helpMenu.addItem(tipOneItem);
            helpMenu.addItem(tipTwoItem);
            helpMenu.addItem(tipThreeItem);
            quitToMenuItem = new MenuItem(45, homeMenu);
            pauseMenu.addItem(resumeItem);
            pauseMenu.addItem(pauseOptionsItem);
            pauseMenu.addItem(pauseTipItem);
            pauseMenu.addItem(quitToMenuItem);
            pauseMenu.addItem(exitItem);
            leagueItem = new MenuItem(108, leagueMenu);
            newGameItem = new MenuItem(41, null);
            easyItem = new MenuItem(51, null);
            mediumItem = new MenuItem(52, null);
            hardItem = new MenuItem(53, null);
            extremeItem = new MenuItem(54, null);
            masterItem = new MenuItem(55, null);
            legendItem = new MenuItem(56, null);
            playMenu.addItem(newGameItem);
            playMenu.addItem(leagueItem);
            leagueMenu.addItem(easyItem);
            leagueMenu.addItem(mediumItem);
            leagueMenu.addItem(hardItem);
            leagueMenu.addItem(extremeItem);
            leagueMenu.addItem(masterItem);
            leagueMenu.addItem(legendItem);
            optionsMenu.addItem(volumeOption);
            // The same volume and vibration items sit in both options menus, so a change shows in
            // both.
            pauseOptionsMenu.addItem(volumeOption);
            // The language entry is offered only when there is more than one language.
            if (TextRenderer.entryCount() > 1) {
                optionsMenu.addItem(languageOption);
            }
            optionsMenu.addItem(vibrationToggle);
            optionsMenu.addItem(resetScoresItem);
            pauseOptionsMenu.addItem(vibrationToggle);
            pauseOptionsMenu.addItem(pauseResetScoresItem);
            // The name entry is as wide as eight W's and centered on the 240 px screen.
            int width = TextRenderer.measureString("WWWWWWWW", 0, 0);
            textInput = new ScoreScreen(120 - (width >> 1), width, 20);
            return;
        }
        if (step == splashCount + 6) {
            MenuScreen first;
            MenuScreen parent;
            // First run with several languages opens the language menu, which returns to the sound
            // prompt; otherwise the sound prompt comes first, after loading the saved language's
            // page.
            if (language == -1) {
                if (TextRenderer.entryCount() > 1) {
                    first = languageMenu;
                    parent = soundPrompt;
                } else {
                    first = soundPrompt;
                    parent = homeMenu;
                }
            } else {
                TextRenderer.loadPage(midlet, language);
                first = soundPrompt;
                parent = homeMenu;
            }
            switchScreen(first, parent, 0);
        }
    }

    /**
     * Shows a screen either at once or by handing it to MenuScreen as nextScreen with
     * transitionOut set, in which case currentScreen is not changed here. Selection 100 keeps the
     * screen's current selection.
     */
    public static void switchScreen(MenuScreen screen, MenuScreen parent, int selection) {
        // Non-special screens need the loading and menu images, which may have been released, so
        // they are read again.
        if (!screen.isSpecial()) {
            if (loadingImages == null || loadingImages[0] == null || loadingImages[1] == null || loadingImages[2] == null) {
                loadingImages = LevelScreen.canvas.loadImages("/ld", false, false);
            }
            // Menu images are not reloaded when going from the pause menu to exitScreen.
            if ((menuImages == null || menuImages[4] == null) && (currentScreen != pauseMenu || screen != exitScreen)) {
                menuImages = LevelScreen.canvas.loadImages("/l", false, false);
            }
        }
        if (parent != null) {
            screen.parent = parent;
        }
        if (selection != 100) {
            screen.selectedIndex = (byte) selection;
            // Item 0 of the home menu is continue; when it is disabled, the selection moves to
            // item 1.
            if (screen == homeMenu && !continueOption.enabled) {
                screen.selectedIndex = 1;
            }
        }
        // Selecting the first row resets the scroll.
        if (screen.selectedIndex == 0) {
            screen.scrollOffset = 0;
        }
        // A pending intro replaces the transition out with an immediate incoming one.
        if (MenuScreen.introPending) {
            MenuScreen.transitionIn = true;
            currentScreen = screen;
            currentScreen.activate();
            MenuScreen.introPending = false;
            return;
        }
        // Pause screens, the connecting screen, the result screen, anything shown from the pause
        // menu and calls made with skipTransition are activated directly.
        if (screen != pauseMenu && screen != connectingScreen && screen != pauseResetScoresScreen && screen != pauseOptionsMenu && screen != pauseTip && currentScreen != pauseMenu && !skipTransition
                && screen != LevelScreen.resultScreen) {
            MenuScreen.nextScreen = screen;
            MenuScreen.transitionOut = true;
            return;
        }
        currentScreen = screen;
        currentScreen.activate();
    }

    /**
     * Saves the choice even if it is unchanged; only a different index reloads the texts and
     * refreshes the items of these screens.
     */
    private static void setLanguage(int index) {
        language = index;
        saveState();
        if (index == TextRenderer.currentIndex) {
            return;
        }
        TextRenderer.loadPage(midlet, index);
        homeMenu.updateItems();
        pauseMenu.updateItems();
        transitionScreen.updateItems();
        soundPrompt.updateItems();
        sendFailedScreen.updateItems();
        sendScoreScreen.updateItems();
        scoreAcceptedScreen.updateItems();
        connectingScreen.updateItems();
    }

    /**
     * Reads an image bundle: an int count, then for each image an int length and that many bytes,
     * where a length of 0 or less leaves the slot null. Returns null if the resource is missing or
     * the count cannot be read; a later read failure returns the array with the remaining slots
     * null, and an image that fails to decode stays null. firstOnly stops after index 0.
     */
    public final Image[] loadImages(String path, boolean trackProgress, boolean firstOnly) {
        InputStream stream = null;
        DataInputStream input = null;
        Image[] images = null;
        try {
            stream = getClass().getResourceAsStream(path);
            input = new DataInputStream(stream);
            int count = input.readInt();
            // loadTotal and loadProgress drive the partial fill of the loading bar.
            if (trackProgress || this.loading) {
                LevelScreen.loadTotal = (short) count;
                LevelScreen.loadProgress = 0;
            }
            images = new Image[count];
            for (int i = 0; i < count && (!firstOnly || i != 1); i++) {
                if (trackProgress) {
                    LevelScreen.loadProgress++;
                }
                int length;
                if ((length = input.readInt()) > 0) {
                    byte[] data = new byte[length];
                    int offset = 0;
                    int read;
                    // Reads until length bytes have arrived or the stream ends.
                    while (offset < length && (read = input.read(data, offset, length - offset)) > 0) {
                        offset += read;
                    }
                    try {
                        images[i] = Image.createImage(data, 0, data.length);
                    } catch (Exception e) {
                    }
                } else {
                    images[i] = null;
                }
                if (trackProgress || this.loading) {
                    // setProgress forces a repaint, so the bar moves after each image.
                    setProgress(i, count, 7);
                }
                if (throttleLoading) {
                    Thread.sleep(5L);
                }
            }
            input.close();
            input = null;
            stream = null;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception exception) {
                }
            }
        }
        return images;
    }

    /**
     * Without a splash bundle the splash is skipped and splashCount stays 0, so the loading stages
     * start at 0.
     */
    private void loadSplashImages() {
        splashImages = loadImages("/s", true, false);
        if (splashImages == null) {
            this.splashShowing = false;
            return;
        }
        splashCount = splashImages.length;
    }

    /**
     * Builds up to three more-games entries from application properties, fits their letter case to
     * the font, wraps them, and loads the images only to measure how far each entry can scroll;
     * the images are dropped again afterwards.
     */
    private void loadMoreGames() {
        this.moreGamesCount = 0;
        moreGamesUrls = new String[3];
        moreGamesMaxScroll = new int[3];
        moreGamesTexts = new String[3][10];
        int last = 0;
        for (int i = 0; i < 3; i++) {
            moreGamesUrls[i] = midlet.getAppProperty(new StringBuffer().append("WAP-").append(i + 1).toString());
            moreGamesTexts[i][0] = midlet.getAppProperty(new StringBuffer().append("MoreGames-").append(i + 1).toString());
            // last ends as the index of the last entry with its own text, 0 if none; entries
            // without text get text built from entry 50.
            if (moreGamesTexts[i][0] != null) {
                last = i;
            } else {
                moreGamesTexts[i][0] = TextRenderer.buildText(50);
            }
        }
        // make the texts use the letter case that the font can draw
        boolean found = false;
        // The first character of that entry is looked up in the font's glyph table; if it is
        // absent, upper case is tried, then lower case, and a case that is found is applied to all
        // three texts.
        boolean upperCase = false;
        if (moreGamesTexts[last][0] != null) {
            char first = moreGamesTexts[last][0].charAt(0);
            for (int i = 0; i < TextRenderer.glyphChars.length; i++) {
                for (int j = 0; j < TextRenderer.glyphChars[i].length; j++) {
                    if (TextRenderer.glyphChars[i][j] == first) {
                        found = true;
                    }
                }
            }
            if (!found) {
                moreGamesTexts[last][0] = moreGamesTexts[last][0].toUpperCase();
                char upper = moreGamesTexts[last][0].charAt(0);
                for (int i = 0; i < TextRenderer.glyphChars.length; i++) {
                    for (int j = 0; j < TextRenderer.glyphChars[i].length; j++) {
                        if (TextRenderer.glyphChars[i][j] == upper) {
                            upperCase = true;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    moreGamesTexts[last][0] = moreGamesTexts[last][0].toLowerCase();
                    char lower = moreGamesTexts[last][0].charAt(0);
                    for (int i = 0; i < TextRenderer.glyphChars.length; i++) {
                        for (int j = 0; j < TextRenderer.glyphChars[i].length; j++) {
                            if (TextRenderer.glyphChars[i][j] == lower) {
                                found = true;
                            }
                        }
                    }
                }
                if (found) {
                    for (int i = 0; i < moreGamesTexts.length; i++) {
                        if (moreGamesTexts[i][0] != null) {
                            moreGamesTexts[i][0] = upperCase ? moreGamesTexts[i][0].toUpperCase() : moreGamesTexts[i][0].toLowerCase();
                        }
                    }
                }
            }
        }
        // Wraps each text at 227 px; the loop stops at the first missing text.
        for (int i = 0; i < 3 && moreGamesTexts[i][0] != null; i++) {
            moreGamesTexts[i] = TextRenderer.wrapText(moreGamesTexts[i][0], 227, 0, 0, ' ', true);
        }
        moreGamesImages = loadImages("/mg", true, false);
        if (moreGamesImages == null) {
            moreGamesEnabled = false;
            return;
        }
        this.moreGamesCount = moreGamesImages.length;
        for (int i = 0; i < 3 && i < this.moreGamesCount; i++) {
            int steps = 0;
            // Counts how many line heights the image top must move up from 15 until the image and
            // text plus a line fit above the soft keys, then adds one. Example: a 100 px image,
            // three 20 px lines and a 20 px soft key give 15 + 100 + 80 = 195, which fits under
            // 253, so the max scroll is 1.
            for (int y = 15; moreGamesImages[i] != null && y + moreGamesImages[i].getHeight() + (moreGamesTexts[i].length + 1) * TextRenderer.lineHeight(22) > 275 - softKeyImages[3].getHeight() - 2; y -= TextRenderer.lineHeight(22)) {
                steps++;
            }
            steps++;
            moreGamesMaxScroll[i] = steps;
        }
        // Dropped after measuring; the images are read again on a background thread when more
        // games or exit is chosen.
        moreGamesImages = null;
    }

    public static void releaseSplashImages() {
        if (splashImages != null) {
            for (int i = 0; i < splashImages.length; i++) {
                splashImages[i] = null;
            }
            splashImages = null;
        }
    }

    private void enableCheats() {
        this.cheatsEnabled = true;
        this.showCheatMessage = true;
    }

    private void disableCheats() {
        this.cheatsEnabled = false;
        this.showCheatMessage = true;
    }

    /**
     * The arrays are reset before the store is deleted, so the in-memory table is cleared even if
     * the deletion fails; an exception such as a missing store is ignored.
     */
    private static void clearHighScores() {
        try {
            for (int i = 0; i < levelScores.length; i++) {
                for (int j = 0; j < levelScores[i].length; j++) {
                    levelScores[i][j] = 0;
                    levelNames[i][j] = "BP";
                }
            }
            RecordStore.deleteRecordStore("HighScores");
        } catch (Exception e) {
        }
    }

    /**
     * Tiles the first loading image across the 240 px width along the bottom edge, unless the
     * level sets hideFooter. If that image is missing, only it is read; the do-while draws at
     * least one tile.
     */
    public static void drawFooter(Graphics graphics) {
        if (LevelScreen.hideFooter) {
            return;
        }
        if (loadingImages == null || loadingImages[0] == null) {
            loadingImages = LevelScreen.canvas.loadImages("/ld", false, true);
        }
        int x = 0;
        do {
            graphics.drawImage(loadingImages[0], x, 300 - loadingImages[0].getHeight(), 0);
        } while ((x += loadingImages[0].getWidth()) < 240);
    }

    /**
     * The clip is the 240 by 300 screen. Name entry covers everything. After loading, the menus,
     * the more-games view or the level are drawn, with the cheat message on top; before that, the
     * loading bar and the splash.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 300);
        if (inputActive) {
            textInput.paint(graphics);
            return;
        }
        if (!this.splashShowing && !this.loading) {
            if (mode == 0) {
                if (screenId != 101 && screenId != 102) {
                    if (screenId == 0) {
                        // The connecting screen is drawn by hand: footer, the title image centered
                        // at the top (anchor 17 is HCENTER|TOP), and the caption inside a panel
                        // half the image height lower.
                        if (currentScreen == connectingScreen) {
                            drawFooter(graphics);
                            int y = menuTop;
                            if (menuImages != null && menuImages[0] != null) {
                                graphics.drawImage(menuImages[0], 120, 0, 17);
                                y += menuImages[0].getHeight() >> 1;
                            }
                            LevelScreen.drawPanel(graphics, 5, y - 15, 230, TextRenderer.glyphHeight(0) + 30);
                            LevelScreen.drawCaption(graphics, 37, y);
                        } else if (currentScreen != pauseMenu && currentScreen != pauseOptionsMenu && currentScreen != pauseTip && currentScreen != pauseResetScoresScreen) {
                            graphics.setClip(0, 0, 240, 300);
                            currentScreen.render(graphics, menuTop);
                        } else {
                            LevelScreen.paint(graphics);
                            currentScreen.render(graphics, menuTop);
                        }
                    }
                } else {
                    drawMoreGames(graphics);
                }
            } else {
                LevelScreen.paint(graphics);
            }
            if (this.showCheatMessage) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, 240, 300);
                graphics.setColor(16777215);
                graphics.fillRect(80, 150, TextRenderer.measureEntry(43, 0) + 3, TextRenderer.lineHeight(42));
                // Blinks by drawing the text on every second paint; on the tenth paint the message
                // ends.
                if (++this.cheatBlink % 2 == 0) {
                    TextRenderer.drawLabel(this.cheatsEnabled ? 42 : 43, 0, "", 120, 150, 0, 0, graphics, 1, 240);
                    if (this.cheatBlink == 10) {
                        this.showCheatMessage = false;
                        this.cheatBlink = 0;
                    }
                }
            }
        } else {
            if (this.loading && !this.splashShowing) {
                // The loading bar step counts from 1 once the splash is gone, out of 8.
                drawLoadingBar(graphics, loadCounter - splashCount + 1, 8);
            }
            if (splashImages != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                graphics.setColor(255);
                // Frame 0 shows image 1 centered (anchor 3 is HCENTER|VCENTER) with image 0 near
                // the bottom; later frames show a single centered image.
                if (this.splashFrame == 0) {
                    if (splashImages[this.splashFrame + 1] != null) {
                        graphics.drawImage(splashImages[this.splashFrame + 1], 120, 150, 3);
                        if (splashImages[this.splashFrame] != null) {
                            graphics.drawImage(splashImages[this.splashFrame], 120, 295 - splashImages[this.splashFrame].getHeight(), 3);
                        }
                    }
                } else if (splashImages[this.splashFrame] != null) {
                    graphics.drawImage(splashImages[this.splashFrame], 120, 150, 3);
                }
            }
        }
    }

    /**
     * Synchronous repaint usable from static code through LevelScreen.canvas.
     */
    public static void repaint_sync() {
        LevelScreen.canvas.repaint();
        LevelScreen.canvas.serviceRepaints();
    }

    /**
     * Index -100 leaves that side empty. The translation is undone first so the keys sit at the
     * screen corners; during menu transitions they are hidden unless the game is in gameplay mode.
     */
    public static final void drawSoftKeys(Graphics graphics, int left, int right) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (!MenuScreen.transitionOut && !MenuScreen.transitionIn || mode == 1) {
            graphics.setClip(0, 0, 240, 300);
            if (right != -100) {
                graphics.drawImage(softKeyImages[right], 238 - softKeyImages[right].getWidth(), 298 - softKeyImages[right].getHeight(), 0);
            }
            if (left != -100) {
                graphics.drawImage(softKeyImages[left], 2, 298 - softKeyImages[left].getHeight(), 0);
            }
        }
    }

    /**
     * Fills the bar in proportion to step out of steps, 153 px when full, plus the progress of the
     * current stage. Example: step 3 of 8 gives 3*100/8 = 37, then 37*153/100 = 56 px; step 4
     * would give 76, so a half-loaded resource gives 56 + 20*50/100 = 66 px.
     */
    public final void drawLoadingBar(Graphics graphics, int step, int steps) {
        graphics.setColor(238, 238, 238);
        graphics.fillRect(0, 0, 240, 300);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, 240, 300);
        // If the bar images were released they are reloaded, and the first (footer) image is
        // nulled again.
        if (loadingImages[1] == null) {
            loadingImages = loadImages("/ld", false, false);
            loadingImages[0] = null;
        }
        int x = 120 - (loadingImages[1].getWidth() >> 1);
        int y = 150 - (loadingImages[1].getHeight() >> 1);
        if (step > steps) {
            step = steps;
        }
        int width = step * 100 / steps * 153 / 100;
        // advance within the current step by the progress of the resource being loaded
        if (step < steps && LevelScreen.loadTotal > 0) {
            int nextWidth = (step + 1) * 100 / steps * 153 / 100;
            int range = nextWidth - width;
            width = width + range > nextWidth ? nextWidth : width + range * (LevelScreen.loadProgress * 100 / LevelScreen.loadTotal) / 100;
        }
        // The clip limits the tiled fill to width pixels, starting 43 px into the bar image.
        graphics.setClip(x + 43, 0, width, 300);
        int offset = 0;
        while (offset < width) {
            graphics.drawImage(loadingImages[2], offset + x + 43, 207 + y, 0);
            offset += loadingImages[2].getWidth();
        }
        graphics.setClip(0, 0, 240, 300);
        graphics.drawImage(loadingImages[1], x, y, 0);
        LevelScreen.drawLoadingOverlay(graphics);
        graphics.setColor(0);
    }

    /**
     * Draws the shown more-games entry, shifted by ChoiceScreen.slideX.
     */
    public static void drawMoreGames(Graphics graphics) {
        moreGamesImageY = 0;
        if (loadingImages[0] != null) {
            drawFooter(graphics);
        }
        graphics.translate(ChoiceScreen.slideX, 0);
        // The panel uses the top and height from the previous paint; they are measured further
        // down.
        LevelScreen.drawPanel(graphics, 8, moreGamesBoxY - 15, 227, moreGamesBoxHeight + 35);
        if (moreGamesImages[moreGamesIndex] != null) {
            moreGamesImageY = 150 - (moreGamesImages[moreGamesIndex].getHeight() >> 1) - softKeyImages[0].getHeight();
            graphics.drawImage(moreGamesImages[moreGamesIndex], 120, 150 - softKeyImages[0].getHeight(), 3);
        }
        moreGamesBoxY = (short) moreGamesImageY;
        int textY = 0;
        if (moreGamesTexts[moreGamesIndex][0] != null) {
            try {
                textY = moreGamesImageY + moreGamesImages[moreGamesIndex].getHeight() + TextRenderer.lineHeight(22);
                graphics.setClip(16, 0, 211, 300);
                TextRenderer.drawString(moreGamesTexts[moreGamesIndex][0], 8 + marqueeX + 5, textY, 0, 0, graphics, 0, 240);
                // scroll the description as a marquee
                marqueeX -= 5;
                // When the text has scrolled fully to the left it restarts at 211, the width of
                // the text clip.
                if (-marqueeX > TextRenderer.measureString(moreGamesTexts[moreGamesIndex][0], 0, 0)) {
                    marqueeX = 211;
                }
            } catch (Exception e) {
            }
            moreGamesBoxHeight = (short) (textY - moreGamesBoxY);
            graphics.setClip(0, 0, 240, 300);
            if (screenId == 101) {
                // Left soft key image 2 appears only when the entry has a link; the right key
                // shows image 0 on view 101 and image 1 on view 102.
                drawSoftKeys(graphics, moreGamesUrls[moreGamesIndex] != null ? 2 : -100, 0);
            } else if (screenId == 102) {
                drawSoftKeys(graphics, moreGamesUrls[moreGamesIndex] != null ? 2 : -100, 1);
            }
        }
        if (!MenuScreen.transitionOut && !MenuScreen.transitionIn) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, 240, 300);
            // Images 3 and 6 are drawn on either side of the center at the bottom.
            graphics.drawImage(softKeyImages[3], 115 - softKeyImages[3].getWidth(), 298 - softKeyImages[3].getHeight(), 0);
            graphics.drawImage(softKeyImages[6], 125, 298 - softKeyImages[6].getHeight(), 0);
        }
    }

    /**
     * The arguments are ignored; it only repaints synchronously so the bar updates between images.
     */
    private void setProgress(int pos, int max, int color) {
        repaint();
        serviceRepaints();
    }

    // Maps key codes to actions: 299 fire, 300 up, 301 down, 302 left, 303 right,
    // 304 left soft key, 305 right soft key, 306 clear
    public static int mapKey(int keyCode) {
        // Both signs of a code match, so -21 and 21 both give 304.
        if (Math.abs(keyCode) == Math.abs(-21)) {
            return 304;
        }
        if (Math.abs(keyCode) == Math.abs(-22)) {
            return 305;
        }
        if (Math.abs(keyCode) == Math.abs(-8)) {
            return 306;
        }
        // During name entry only the soft keys and clear are mapped, so digit keys reach the text
        // input unchanged.
        if (!inputActive) {
            // Digits are matched by their character codes: 53 is '5', 50 '2', 56 '8', 52 '4' and
            // 54 '6'.
            if (Math.abs(keyCode) == Math.abs(-20) || keyCode == 53) {
                return 299;
            }
            if (Math.abs(keyCode) == Math.abs(-1) || keyCode == 50) {
                return 300;
            }
            if (Math.abs(keyCode) == Math.abs(-6) || keyCode == 56) {
                return 301;
            }
            if (Math.abs(keyCode) == Math.abs(-2) || keyCode == 52) {
                return 302;
            }
            if (Math.abs(keyCode) == Math.abs(-5) || keyCode == 54) {
                return 303;
            }
        }
        // Unmapped codes are returned as they are.
        return keyCode;
    }

    /**
     * The settings are one record: volume, language, vibration toggle, four unlock flags, the
     * entered name, its visible part and the caret offset, in that order, which loadState must read
     * back in the same order. The newest record is replaced; any failure is silently ignored.
     */
    public static void saveState() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Works only after loadStep has built volumeOption and vibrationToggle; before that
            // the null access throws, the exception is swallowed and nothing is saved.
            dataOutputStream.writeInt(volumeOption.index);
            dataOutputStream.writeInt(language);
            dataOutputStream.writeByte(vibrationToggle.index);
            dataOutputStream.writeBoolean(LevelScreen.leagueUnlocked);
            dataOutputStream.writeBoolean(LevelScreen.extremeUnlocked);
            dataOutputStream.writeBoolean(LevelScreen.masterUnlocked);
            dataOutputStream.writeBoolean(LevelScreen.legendUnlocked);
            dataOutputStream.writeUTF(ScoreScreen.text.toString());
            dataOutputStream.writeUTF(ScoreScreen.visibleText);
            dataOutputStream.writeInt(ScoreScreen.caretShift);
            RecordStore recordStore;
            // getNextRecordID() - 1 is the ID of the most recently added record, so each save
            // replaces the previous record.
            if ((recordStore = RecordStore.openRecordStore("Pudzian", true)).getNumRecords() != 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            byte[] byArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the newest record in the order saveState writes it; a failure leaves the remaining
     * fields at their earlier values. The caret is put at the end of the visible name.
     */
    private static void loadState() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("Pudzian", true)).getNumRecords() != 0) {
                byte[] byArray = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                savedVolume = dataInputStream.readInt();
                language = dataInputStream.readInt();
                savedToggle = dataInputStream.readByte();
                LevelScreen.leagueUnlocked = dataInputStream.readBoolean();
                LevelScreen.extremeUnlocked = dataInputStream.readBoolean();
                LevelScreen.masterUnlocked = dataInputStream.readBoolean();
                LevelScreen.legendUnlocked = dataInputStream.readBoolean();
                ScoreScreen.text = new StringBuffer(dataInputStream.readUTF());
                ScoreScreen.visibleText = dataInputStream.readUTF();
                ScoreScreen.caretShift = dataInputStream.readInt();
                ScoreScreen.caretPos = ScoreScreen.visibleText.length();
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (Exception exception) {
        } catch (Error error) {
        } finally {
            try {
                // If opening failed, recordStore is null and the resulting exception is ignored.
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns early when song equals currentSong while musicResumed is true, before sound is
     * chosen, or for -1. currentSong is recorded before the volume check, so with volume 0 the
     * song is remembered but not started.
     */
    public static void playMusic(int song) {
        if (currentSong == song && musicResumed || !soundChosen || song == -1) {
            return;
        }
        try {
            stopMusic();
            currentSong = (byte) song;
            if (volumeOption.index <= 0) {
                return;
            }
            player = null;
            InputStream stream = midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(song).append(".mid").toString());
            player = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 repeats the song indefinitely.
            player.setLoopCount(-1);
            player.realize();
            VolumeControl control;
            if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                // The level rises 20 per step: volume 3 gives 60, and the maximum of 5 gives 100.
                control.setLevel(20 * volumeOption.index);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Without a player, as after volume 0, it starts the current song instead.
     */
    private static void updateVolume() {
        if (player == null) {
            playMusic(currentSong);
            return;
        }
        VolumeControl control;
        if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
            control.setLevel(20 * volumeOption.index);
        }
    }

    /**
     * The loop body runs once, since it nulls player; a MediaException from stop leaves player
     * set.
     */
    private static void stopMusic() {
        try {
            while (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Shows the connecting screen with a caption for the competition: competition 0 uses entry 41,
     * the others 50 plus the index, so competition 2 uses 52. The request joins place 0's name,
     * the competition name and its score, and ContentLoader runs on its own thread.
     */
    private void startUpload() {
        connectingScreen.entryIndex = selectedCompetition == 0 ? 41 : selectedCompetition + 51 - 1;
        switchScreen(currentScreen, null, 0);
        String name = levelNames[selectedCompetition][0];
        String score = new StringBuffer().append(levelScores[selectedCompetition][0]).toString();
        String request = new StringBuffer().append("MAXX/R/").append(name).append("/Pudzian_").append(competitionNames[selectedCompetition]).append("/")
                .append(score).toString();
        this.score_uploader = new ContentLoader(request);
        this.uploader_thread = new Thread(this.score_uploader);
        this.uploader_thread.start();
    }

    /**
     * Synchronized store of the upload outcome; runLogic compares it with the accepted message on
     * its next tick and clears uploadFinished.
     */
    public final synchronized void setUploadResult(String result) {
        uploadResult = result;
        this.uploadFinished = true;
    }
}
