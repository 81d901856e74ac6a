/*
 * Opens the more-games screen (screen id 101) and checks that left and right wrap around its three
 * entries, then returns home. Exit leads to the more-games screen shown on leaving (id 102), where
 * fire ends the MIDlet and reports the chosen entry's link through the emulator's message
 * listener. Last, it writes a shorter more-games pack and checks that a restarted game still
 * reaches the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesExitTest {
    @Test
    public void browseTheEntriesThenExitAsksForTheChosenLink() throws Exception {
        // The listener adds messages while the test polls the list through waitFor, so a
        // copy-on-write list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.start();
        Game.toHome();
        Game.select(GameCanvas.moreGamesItem);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenId == 101);
        assertEquals(0, GameCanvas.moreGamesIndex);
        Game.press(Game.LEFT);
        // Left from entry 0 wraps to the last entry, 2, and two rights go 2, 0, 1.
        assertEquals(2, GameCanvas.moreGamesIndex);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, GameCanvas.moreGamesIndex);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> GameCanvas.screenId == 0);
        Game.settle();
        assertEquals("homeMenu", Game.screen());
        Game.select(GameCanvas.exitItem);
        Game.press(Game.FIRE);
        assertEquals("exitScreen", Game.screen());
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.screenId == 102);
        Game.settle();
        // fire on an entry with a link ends the MIDlet, which then takes no more keys
        GameCanvas.instance.keyPressed(Game.FIRE);
        // keyPressed is called directly, and the test then waits for the game thread to stop after
        // the MIDlet ends.
        Game.waitFor(() -> !GameCanvas.instance.gameThread.isAlive());
        assertFalse(GameCanvas.running);
        Game.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith("http://games.example/wap/2")));

        // a more-games pack of two images, the second one undecodable, still lets the game load
        File dir = new File("target/short-mg");
        dir.mkdirs();
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/mg"));
                DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "mg")))) {
            // The pack starts with an image count, followed by each image as a length and its
            // bytes. Only the first image is copied into the new pack.
            in.readInt();
            byte[] image = new byte[in.readInt()];
            in.readFully(image);
            out.writeInt(2);
            out.writeInt(image.length);
            out.write(image);
            // A length of 3 followed by exactly 3 bytes keeps the stated size in step with the
            // data, so the pack still reads to its end.
            out.writeInt(3);
            out.write(new byte[3]);
        }
        // the restarted game finds this pack ahead of the built one
        System.setProperty("java.class.path", dir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
        // Restart returns the saved properties, whose screen value names the screen the game came
        // up on.
        assertEquals("soundPrompt", Game.restart().getProperty("screen"));
    }
}
