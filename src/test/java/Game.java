import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs BPGameMIDlet in MicroEmulator's headless mode in this JVM (system class loader,
 * the stubs/ device profile, the JAD properties, record stores in files of its own) and plays it
 * through GameCanvas's key entry points with the Motorola codes that mapKey reads.
 */
public final class Game {
    /**
     * Key codes as the device profile sends them; mapKey turns them into actions.
     */
    public static final int FIRE = -20;
    public static final int UP = -1;
    public static final int DOWN = -6;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int SOFT_LEFT = -21;
    public static final int SOFT_RIGHT = -22;
    public static final int CLEAR = -8;
    static String home;

    /** Starts the game on empty record stores and waits for its first screen. */
    public static void start() {
        // A directory per process keeps parallel runs apart, and restart reuses it.
        start(new File("target/home-" + ProcessHandle.current().pid()).getAbsolutePath());
    }

    static void start(String dir) {
        home = dir;
        // The child of restart sets the same directory, so both runs see the same record stores.
        System.setProperty("user.home", dir);
        // The emulator runs on its own thread, so this one can wait and send keys.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
                "device/motorola.xml", "--propertiesjad", "src/main/jad/BPGame.jad", "BPGameMIDlet"})).start();
        waitFor(() -> GameCanvas.instance != null && GameCanvas.loadCounter > 7 + GameCanvas.splashCount && GameCanvas.currentScreen != null);
        settle();
    }

    /** Waits up to 20 s for the condition. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + screen() + ", mode " + GameCanvas.mode);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the game loop has taken the last key and no screen slides. */
    public static void settle() {
        do {
            // Sleeping and then checking again catches a slide that starts only after the key is
            // taken.
            waitFor(() -> !GameCanvas.keyPressPending && !GameCanvas.keyReleasePending && !MenuScreen.transitionOut && !MenuScreen.transitionIn);
            sleep(250);
        } while (GameCanvas.keyPressPending || MenuScreen.transitionOut || MenuScreen.transitionIn);
    }

    public static void hold(int key) {
        // The canvas holds one pending press; waiting afterwards means the game loop has taken
        // this one.
        waitFor(() -> !GameCanvas.keyPressPending);
        GameCanvas.instance.keyPressed(key);
        waitFor(() -> !GameCanvas.keyPressPending);
    }

    public static void release(int key) {
        waitFor(() -> !GameCanvas.keyReleasePending);
        GameCanvas.instance.keyReleased(key);
        waitFor(() -> !GameCanvas.keyReleasePending);
    }

    /** A key pressed and let go, without waiting for screens to slide. */
    public static void tap(int key) {
        hold(key);
        release(key);
    }

    /** A key pressed and let go, then whatever it started has come to rest. */
    public static void press(int... keys) {
        for (int key : keys) {
            tap(key);
            settle();
        }
    }

    /** The name the game gives the screen shown now, or null in play. */
    public static String screen() {
        try {
            for (Class<?> c : new Class<?>[] {GameCanvas.class, LevelScreen.class}) {
                for (Field f : c.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && MenuScreen.class.isAssignableFrom(f.getType()) && !f.getName().equals("currentScreen")
                            && GameCanvas.currentScreen != null && f.get(null) == GameCanvas.currentScreen) {
                        return f.getName();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return GameCanvas.currentScreen == null ? null : "?";
    }

    /** Presses down on the current menu until the item is selected. */
    public static void select(MenuItem item) {
        // Gives up after 20 presses.
        for (int i = 0; i < 20 && GameCanvas.currentScreen.selectedItem() != item; i++) {
            press(DOWN);
        }
        if (GameCanvas.currentScreen.selectedItem() != item) {
            throw new AssertionError("no such item on " + screen());
        }
    }

    /** From the first screen of a fresh start (English, no sound) to the home menu. */
    public static void toHome() {
        if (GameCanvas.currentScreen == GameCanvas.languageMenu) {
            press(FIRE);
        }
        press(SOFT_RIGHT);
    }

    /** Plays the open event of the given type so that it scores, then waits for its end. */
    public static void play(int type) {
        if (type == 0 || type == 3) {
            for (int i = 0; i < 5; i++) {
                tap(FIRE);
            }
        } else if (type == 1) {
            hold(FIRE);
            for (int i = 0; i < 4; i++) {
                tap(i % 2 == 0 ? LEFT : RIGHT);
            }
            release(FIRE);
        } else if (type == 2) {
            for (int i = 0; i < LevelScreen.PUSH_GOAL; i++) {
                tap(i % 2 == 0 ? LEFT : RIGHT);
            }
        } else if (type == 4) {
            // Steps one square toward the head goal, sideways first, then up or down. The head
            // goal never stands on the player's square, so DOWN is chosen only when the goal lies
            // below.
            while (LevelScreen.points == 0) {
                Marker goal = LevelScreen.chain;
                tap(goal.first < LevelScreen.squareX ? LEFT : goal.first > LevelScreen.squareX ? RIGHT : goal.second < LevelScreen.squareY ? UP : DOWN);
                // A new key is sent only once the move is over.
                waitFor(() -> LevelScreen.turnState == 0);
            }
        } else {
            // 8 pixels inside is two frames of marker travel, which leaves time for the press to
            // reach the game loop.
            waitFor(Game::markerInZone);
            tap(FIRE);
        }
        waitFor(() -> LevelScreen.gameState != 0);
        settle();
    }

    /** Whether a marker of game type 5 stands well inside the zone. */
    public static boolean markerInZone() {
        for (Marker marker = LevelScreen.chain; marker != null; marker = marker.next) {
            if (marker.first >= LevelScreen.ZONE_LEFT + 8 && marker.first <= LevelScreen.ZONE_RIGHT - 8) {
                return true;
            }
        }
        return false;
    }

    /** Types the cheat code, which switches cheats on or off. */
    public static void cheat() {
        // The character codes of the digit keys.
        for (int key : new int[] {'1', '9', '3', '9', '1', '3'}) {
            tap(key);
        }
        settle();
    }

    /** Starts the game again in a new JVM on the same record stores, presses the keys there and returns what it then holds. */
    public static Properties restart(String... keys) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("Game");
        command.add(home);
        for (String key : keys) {
            command.add(key);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Properties state = new Properties();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("state ")) {
                    // The state line holds key=value pairs separated by spaces. Spaces become line
                    // breaks for Properties, so no value may contain a space.
                    state.load(new java.io.StringReader(line.substring(6).replace(' ', '\n')));
                }
            }
        }
        process.waitFor();
        return state;
    }

    /** The child of restart: starts on the given record stores, presses the named keys, prints the state. */
    public static void main(String[] args) throws Exception {
        // a game that does not come up ends the child, so that restart does not wait for it
        try {
            start(args[0]);
        } catch (AssertionError e) {
            // restart then reads no state line and returns an empty Properties.
            System.exit(1);
        }
        for (int i = 1; i < args.length; i++) {
            // Key names are field names of Game, such as SOFT_RIGHT.
            press(Game.class.getField(args[i]).getInt(null));
        }
        System.out.println("state screen=" + screen() + " mode=" + GameCanvas.mode + " page=" + TextRenderer.currentIndex + " volume="
                + GameCanvas.volumeOption.index + " toggle=" + GameCanvas.vibrationToggle.index + " continue=" + GameCanvas.continueOption.enabled
                + " gameType=" + LevelScreen.gameType + " eventIndex=" + LevelScreen.eventIndex + " score=" + LevelScreen.score + " leagueMode="
                + LevelScreen.leagueMode + " leagueUnlocked=" + LevelScreen.leagueUnlocked + " legendUnlocked=" + LevelScreen.legendUnlocked);
        // exit ends the child even while the emulator thread runs, so restart's waitFor returns.
        System.exit(0);
    }
}
