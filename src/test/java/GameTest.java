/*
 * Plays GameLogic through the running GameScreen, reading and setting its private static fields by
 * name with Phone.get and Phone.set to place rocks and fix the score. The expected positions
 * assume a 176 by 220 screen, which the resize test restores before it returns. Since the fields
 * are static, what one test leaves reaches the next, so each test sets the values it relies on and
 * puts level back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game from the menu. Each test begins and ends in the menu.
 */
public class GameTest {
    // The ship's top, 3 ship heights above the 220 pixel screen's bottom.
    private static final int SHIP_Y = 220 - 36;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu();
    }

    private static int score() throws Exception {
        return ((Integer) Phone.get(GameLogic.class, "score")).intValue();
    }

    private static int shipX() throws Exception {
        return ((Integer) Phone.get(GameLogic.class, "shipX")).intValue();
    }

    /** Puts rock 0 at x, y and frees the others. */
    private static void placeRock(int x, int y) throws Exception {
        // Writes into the game's live arrays; free slots may get new rocks on later updates, but
        // rock 0 is the one the tests watch.
        int[] rockX = (int[]) Phone.get(GameLogic.class, "rockX");
        int[] rockY = (int[]) Phone.get(GameLogic.class, "rockY");
        for (int i = 1; i < rockY.length; i++) {
            rockY[i] = -1;
        }
        rockX[0] = x;
        rockY[0] = y;
    }

    private static void newGame() throws Exception {
        Phone.choose(2);
        Phone.waitFor(2);
    }

    @Test
    public void gamePausesIntoTheMenuAndResumesTheSameGame() throws Exception {
        newGame();
        int x = shipX();
        // The ship moves SHIP / 2 = 6 pixels on each update while the key stays held, so 300 ms of
        // holding moves it right.
        GameScreen.instance.keyPressed(Phone.RIGHT);
        Thread.sleep(300);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        assertTrue(shipX() > x);
        // A rock at the ship's x whose bottom is above the ship is a target, so fire scores it.
        placeRock(shipX(), 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, score());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        assertEquals(4, GameScreen.menuItems[GameScreen.menuCursor]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(2);
        // Resuming keeps the score; only a new game resets it to 0.
        assertEquals(1, score());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        newGame();
        assertEquals(0, score());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
    }

    @Test
    public void gameOverTakesARankingScoreThroughNameEntryIntoTheTable() throws Exception {
        newGame();
        Phone.set(GameLogic.class, "score", new Integer(5));
        // The rock's bottom sits at 184, the ship's top, so its next step moves it into the ship
        // and ends the game with 5, which ranks in the table.
        placeRock(shipX(), SHIP_Y - 10);
        // A key pressed as the game ends reaches name entry before its first frame and is dropped.
        while (!((Boolean) Phone.get(GameLogic.class, "over")).booleanValue()) {
            Thread.yield();
        }
        Phone.press(Phone.UP);
        Phone.waitFor(41);
        // Up turns the first letter of "Nova" into the next one.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(40);
        assertEquals("Oova", GfxUtil.nameAt(0));
        assertEquals(5, GfxUtil.scoreAt(0));
        assertEquals(0, GameScreen.highlightedRank);
        assertNotNull(GfxUtil.readRecord("Scores"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
        // A score that does not rank goes straight to the table.
        newGame();
        placeRock(shipX(), SHIP_Y - 10);
        Phone.waitFor(40);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
    }

    @Test
    public void hideNotifyPausesAndSizeChangedResizesThePlayfield() throws Exception {
        newGame();
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        Phone.waitFor(1);
        assertEquals(4, GameScreen.menuItems[GameScreen.menuCursor]);
        // On a 120 pixel wide screen a new game centres the ship at (120 - 12) / 2 = 54; the size
        // is then put back for the other tests.
        GameScreen.instance.sizeChanged(120, 160);
        newGame();
        assertEquals((120 - 12) / 2, shipX());
        GameScreen.instance.sizeChanged(176, 220);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
    }

    @Test
    public void shootingScoresOnlyARockAboveTheShip() throws Exception {
        Phone.set(GameLogic.class, "score", new Integer(0));
        Phone.set(GameLogic.class, "shipX", new Integer(80));
        // With the ship spanning 80 to 92, a rock at 120 to 130 misses it and scores nothing,
        // while one at 75 to 85 overlaps it, is shot, and its slot goes back to -1.
        placeRock(120, 50);
        GameLogic.onGameKey(Phone.FIRE);
        assertEquals(0, score());
        placeRock(75, 50);
        GameLogic.onGameKey(Phone.FIRE);
        assertEquals(1, score());
        assertEquals(-1, ((int[]) Phone.get(GameLogic.class, "rockY"))[0]);
    }

    @Test
    public void aRockThatReachesTheShipEndsTheGame() throws Exception {
        GameScreen.level = 2;
        Phone.set(GameLogic.class, "over", Boolean.FALSE);
        Phone.set(GameLogic.class, "shipX", new Integer(80));
        // Level 3 moves a rock 6 pixels a step.
        placeRock(80, SHIP_Y - 16);
        // From 168 the first step reaches 174, whose bottom 184 does not pass the ship's top; the
        // second reaches 180, whose bottom 190 does.
        GameLogic.update();
        assertEquals(Boolean.FALSE, Phone.get(GameLogic.class, "over"));
        GameLogic.update();
        assertEquals(Boolean.TRUE, Phone.get(GameLogic.class, "over"));
        GameScreen.level = 0;
    }
}
