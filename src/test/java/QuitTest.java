/*
 * Checks that quitting writes a config and scores that a fresh start reads back. The test runs a
 * first session on file-backed record stores under a temporary user.home, picks a language,
 * changes settings and adds a score, then quits and reads the Cfg record. It then runs this
 * class's main in a new JVM with the same home and compares the line that run prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit, then a second start in a JVM of its own on the same record files.
 */
public class QuitTest {

    /** The second start: prints what it read once the menu shows. */
    public static void main(String[] args) throws Exception {
        Phone.start("--rms", "file");
        Phone.waitFor(1);
        // The parent keeps only the line that starts with "read ", so other output from the child
        // does not matter.
        System.out.println("read " + GameScreen.languageIndex + " " + GameScreen.soundOff + " " + Phone.get(GameScreen.soundManager, "muted") + " "
                + GameScreen.level + " " + GameScreen.playerName + " " + GfxUtil.nameAt(0) + " " + GfxUtil.scoreAt(0));
        // Ends the child process so the parent's read loop reaches end of stream.
        System.exit(0);
    }

    @Test
    public void quitWritesTheConfigThatTheNextStartReads() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Set before start so the record files land in the new directory, which the second JVM
        // gets through -Duser.home.
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.waitFor(12);
        // On the language list, DOWN then FIRE picks the second entry, index 1, which the Cfg
        // record and the second start both expect.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
        Phone.select(10);
        Phone.press(Phone.FIRE);
        Phone.choose(60);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        GameScreen.playerName = "Kim";
        GfxUtil.submitScore("Kim", 9);
        GfxUtil.saveScores();
        Phone.choose(5);
        GameScreen.thread.join(10000);
        assertFalse(GameScreen.thread.isAlive());
        assertNotSame(GameScreen.midlet, MIDletBridge.getCurrentMIDlet());
        // Cfg as read here: one skipped byte, the language index as an int, two flag bytes, then
        // the player name in UTF.
        DataInputStream config = new DataInputStream(new ByteArrayInputStream(GfxUtil.readRecord("Cfg")));
        config.readByte();
        assertEquals(1, config.readInt());
        assertEquals(1, config.readByte());
        assertEquals(1, config.readByte());
        assertEquals("Kim", config.readUTF());

        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "QuitTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String read = null;
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("read ")) {
                read = line;
            }
        }
        assertEquals("read 1 1 true 1 Kim Kim 9", read);
    }
}
