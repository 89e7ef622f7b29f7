/*
 * Drives the menu and its screens with key presses, and checks drawing and the score table
 * directly. Recorder stands in for Graphics so a test can read what GfxUtil would draw. The score
 * table, level and sound setting are static and carry over between tests, which is why the table
 * test clears the table in place first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The menu and the screens it opens, with no game started. Each test begins and ends in the menu.
 */
public class MenuTest {

    /** Keeps what is drawn instead of drawing it. */
    static class Recorder extends Graphics {
        /**
         * Every drawString text in order; x, y and anchor keep only the last call's values, the
         * coordinates GfxUtil computed.
         */
        Vector texts = new Vector();
        int x;
        int y;
        int anchor;

        /**
         * A real font, so GfxUtil measures with the same font the test uses for its expectations.
         */
        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
            this.x = x;
            this.y = y;
            this.anchor = anchor;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void cursorWrapsSkipsResumeAndChooses() throws Exception {
        Phone.select(2);
        // Up from the first entry passes the hidden resume and wraps to the last.
        Phone.press(Phone.UP);
        assertEquals(5, GameScreen.menuItems[GameScreen.menuCursor]);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.menuItems[GameScreen.menuCursor]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(60);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
        // Fire on the level screen makes handleKey return 1, and the menu comes back with the
        // level entry still selected.
        assertEquals(60, GameScreen.menuItems[GameScreen.menuCursor]);
    }

    @Test
    public void highscoresShowTheTableAndGoBack() throws Exception {
        GfxUtil.submitScore("Ann", 1000);
        Phone.choose(40);
        Phone.waitFor(40);
        StringBuffer[] lines = (StringBuffer[]) Phone.get(GameScreen.class, "scoreLines");
        assertTrue(lines[0].toString().startsWith("Ann"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
    }

    @Test
    public void levelScreenChangesTheLevel() throws Exception {
        Phone.choose(60);
        Phone.waitFor(60);
        // Three presses stop at 2, where handleKey clamps; textFor shows level + 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameScreen.level);
        assertEquals("Level 3", GameLogic.textFor(60));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        // The soft key leaves the screen but keeps the lowered level.
        assertEquals(1, GameScreen.level);
    }

    @Test
    public void helpShowsTheHelpTextAndGoesBack() throws Exception {
        Phone.choose(3);
        Phone.waitFor(3);
        Recorder recorder = new Recorder();
        GameLogic.drawHelp(recorder);
        assertEquals("Rocks fall from the sky.", recorder.texts.elementAt(0));
        // One text is recorded for each line of the help text.
        assertEquals(StringTable.text("hlp").split("\n").length, recorder.texts.size());
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
    }

    @Test
    public void soundTogglesInPlaceAndIsSaved() throws Exception {
        Phone.select(10);
        Phone.press(Phone.FIRE);
        // The sound entry toggles without leaving the menu; byte 5 of the record "Cfg" is 1 while
        // sound is off.
        assertEquals(1, Phone.state());
        assertEquals("Sound off", GameScreen.labelBuffer.toString());
        assertEquals(1, GfxUtil.readRecord("Cfg")[5]);
        // While off, nothing plays.
        GameScreen.playMusic(GameScreen.menuMusic, 0);
        assertEquals(-2, Phone.get(GameScreen.class, "currentMusic"));
        Phone.press(Phone.FIRE);
        assertEquals("Sound on", GameScreen.labelBuffer.toString());
        assertEquals(0, GfxUtil.readRecord("Cfg")[5]);
    }

    @Test
    public void commandsOnTheCanvasActAsTheSoftKeys() throws Exception {
        // Displayable's command list is not public, so it is read by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector onCanvas = (Vector) commands.invoke(GameScreen.instance);
        assertTrue(onCanvas.contains(GameScreen.leftCommand) && onCanvas.contains(GameScreen.rightCommand));
        // As a phone hands them over: through the display to the canvas's listener.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Phone.select(3);
        // With entry 3 selected, the left command opens it the way the left soft key does, and the
        // right command then goes back to the menu.
        display.commandAction(GameScreen.leftCommand, display.getCurrent());
        Phone.settle();
        Phone.waitFor(3);
        display.commandAction(GameScreen.rightCommand, display.getCurrent());
        Phone.settle();
        Phone.waitFor(1);
    }

    @Test
    public void anchorsPlaceTheTopLeftCorner() {
        Recorder g = new Recorder();
        Font font = Font.getDefaultFont();
        int width = font.stringWidth("ab");
        int height = font.getHeight();
        // Each row is anchor, expected x and expected y for "ab" at 10, 20 on the 176 pixel
        // canvas. 133 is 128 + 4 + 1 and centres on x; 134 is 128 + 4 + 2, where bit 4 without bit
        // 1 does nothing, so only y is centred.
        int[][] cases = {{0, 10, 20}, {128, 10, 20}, {1, (176 - width) / 2 + 10, 20}, {129, (176 - width) / 2 + 10, 20},
                {133, 10 - width / 2, 20}, {134, 10, 20 - height / 2}, {135, 10 - width / 2, 20 - height / 2}};
        for (int i = 0; i < cases.length; i++) {
            GfxUtil.drawString(g, "ab", 10, 20, cases[i][0]);
            assertEquals("x for " + cases[i][0], cases[i][1], g.x);
            assertEquals("y for " + cases[i][0], cases[i][2], g.y);
            assertEquals(Graphics.TOP | Graphics.LEFT, g.anchor);
        }
    }

    @Test
    public void scoreTableRanksAboveTheEntryItDisplaces() throws Exception {
        // Cleared through the live arrays so the table starts empty whatever earlier tests stored.
        Arrays.fill((int[]) Phone.get(GfxUtil.class, "scores"), 0);
        Arrays.fill((String[]) Phone.get(GfxUtil.class, "names"), "");
        assertEquals(-1, GfxUtil.rankOf(0));
        GfxUtil.submitScore("A", 50);
        GfxUtil.submitScore("B", 30);
        // C at 40 goes between A at 50 and B at 30, pushing B down to row 2.
        GfxUtil.submitScore("C", 40);
        assertEquals("C", GfxUtil.nameAt(1));
        assertEquals("B", GfxUtil.nameAt(2));
        assertEquals(0, GfxUtil.rankOf(60));
        // A tie does not displace.
        assertEquals(2, GfxUtil.rankOf(40));
        // Seven rows of 10 fill rows 3 to 9, so the table is full and another 10 no longer ranks.
        for (int i = 0; i < 7; i++) {
            GfxUtil.submitScore("D", 10);
        }
        assertEquals(-1, GfxUtil.rankOf(10));
        // 20 takes row 3 and pushes the last 10 off the end, so row 9 is still one of the D rows.
        GfxUtil.submitScore("E", 20);
        assertEquals("E", GfxUtil.nameAt(3));
        assertEquals(10, GfxUtil.scoreAt(9));
        assertEquals("D", GfxUtil.nameAt(9));
    }

    @Test
    public void readRecordOfAMissingStoreIsNull() {
        // Opening without create fails for an unknown store, and readRecord turns that into null.
        assertNull(GfxUtil.readRecord("Missing"));
    }
}
