import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game, the level screen (state 60) and the help screen. Rocks fall from the top, faster on a
 * higher level; the ship at the bottom steers while a direction key is held, and fire shoots the
 * lowest rock above it for a point. A rock that reaches the ship ends the game.
 */
public final class GameLogic {
    // The frame delay in ms that GameScreen's loop copies while a game runs.
    public static int delay = 50;
    /**
     * The ship is a SHIP by SHIP square and each rock a ROCK by ROCK square, in pixels.
     */
    private static final int SHIP = 12;
    private static final int ROCK = 10;
    private static int width;
    private static int height;
    private static Random random;
    // A rock's y is -1 while its slot is free.
    private static int[] rockX;
    private static int[] rockY;
    private static int shipX;
    private static int score;
    private static boolean over;

    public static void init() {
        random = new Random();
        rockX = new int[8];
        rockY = new int[8];
    }

    public static void onResize(int w, int h) {
        width = w;
        height = h;
    }

    public static void reset() {
        for (int i = 0; i < rockY.length; i++) {
            rockY[i] = -1;
        }
        // Centres the ship: a 176 pixel screen gives (176 - 12) / 2 = 82.
        shipX = (width - SHIP) / 2;
        score = 0;
        over = false;
        // Drops the menu's header image while a game runs.
        release();
    }

    private static int shipY() {
        // The ship's top, three ship heights above the bottom: a 220 pixel screen gives 184.
        return height - 3 * SHIP;
    }

    private static boolean aboveShip(int i) {
        // True when the rock and ship overlap across the screen. With shipX 80 the ship covers 80
        // to 91, so a rock at 75 counts and one at 120 does not.
        return rockX[i] + ROCK > shipX && rockX[i] < shipX + SHIP;
    }

    public static void update() {
        if (KeyMap.isLeft(KeyMap.heldKey)) {
            // Each update moves the ship half its width, 6 pixels, and stops it at the screen's
            // edges.
            shipX = Math.max(0, shipX - SHIP / 2);
        } else if (KeyMap.isRight(KeyMap.heldKey)) {
            shipX = Math.min(width - SHIP, shipX + SHIP / 2);
        }
        for (int i = 0; i < rockY.length; i++) {
            if (rockY[i] < 0) {
                // A free slot gets a new rock now and then.
                if (random.nextInt(20) == 0) {
                    // Keeps the whole rock on screen. The width must exceed ROCK, or nextInt
                    // throws.
                    rockX[i] = random.nextInt(width - ROCK);
                    rockY[i] = 0;
                }
            } else if ((rockY[i] += 2 + 2 * GameScreen.level) > height) {
                rockY[i] = -1;
            } else if (rockY[i] + ROCK > shipY() && rockY[i] < shipY() + SHIP && aboveShip(i)) {
                over = true;
            }
        }
    }

    public static void onGameKey(int key) {
        if (!KeyMap.isFire(key)) {
            return;
        }
        int lowest = -1;
        for (int i = 0; i < rockY.length; i++) {
            // Only a rock wholly above the ship's top counts, so a rock already touching the ship
            // cannot be shot. Of those, the one with the largest y is taken.
            if (rockY[i] >= 0 && rockY[i] + ROCK <= shipY() && aboveShip(i) && (lowest < 0 || rockY[i] > rockY[lowest])) {
                lowest = i;
            }
        }
        if (lowest >= 0) {
            rockY[lowest] = -1;
            score++;
        }
    }

    /**
     * Draws the game. Once it has ended the score goes to GameScreen and false is returned.
     */
    public static boolean renderFrame(Graphics g) {
        if (over) {
            // Hands the score over once; the caller stops drawing the game on false.
            GameScreen.endGame(true, score);
            return false;
        }
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, 0, 0, width, height);
        GfxUtil.setColor(g, 8421504);
        for (int i = 0; i < rockY.length; i++) {
            if (rockY[i] >= 0) {
                GfxUtil.fillRect(g, rockX[i], rockY[i], ROCK, ROCK);
            }
        }
        GfxUtil.setColor(g, 16777215);
        GfxUtil.fillRect(g, shipX, shipY(), SHIP, SHIP);
        // Anchor 1 with x 0 centres the score across the screen.
        GfxUtil.drawString(g, String.valueOf(score), 0, 2, 1);
        return true;
    }

    public static int nextAction() {
        return -1;
    }

    // The menu's header image is not needed while the game runs; initMenu loads it again.
    public static void release() {
        GameScreen.headerImage = null;
    }

    public static void prepareFrame(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    public static int navigate(int state) {
        return state;
    }

    public static String textFor(int item) {
        if (item == 60) {
            // The level is shown counting from 1, so level 2 reads as 3.
            return new StringBuffer(StringTable.text("mlv")).append(' ').append(GameScreen.level + 1).toString();
        }
        return "";
    }

    public static boolean renderScreen(Graphics g, int state) {
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, 0, 0, width, height);
        if (state == 60) {
            GfxUtil.setColor(g, 16777215);
            // Anchor 135 centres the text on the screen's centre point.
            GfxUtil.drawString(g, textFor(60), width / 2, height / 2, 135);
        }
        return true;
    }

    /**
     * The level screen: left/right change the level, fire or a soft key returns to the menu.
     */
    public static int handleKey(int key) {
        if (KeyMap.isLeft(key)) {
            // The level stays within 0 to 2.
            GameScreen.level = Math.max(0, GameScreen.level - 1);
        } else if (KeyMap.isRight(key)) {
            GameScreen.level = Math.min(2, GameScreen.level + 1);
        } else if (KeyMap.isFire(key) || KeyMap.isLeftSoft(key) || KeyMap.isRightSoft(key)) {
            // 1 leaves for the menu; -1 stays on this screen.
            return 1;
        }
        return -1;
    }

    public static void drawHelp(Graphics g) {
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, 0, 0, width, height);
        GfxUtil.setColor(g, 16777215);
        String text = StringTable.text("hlp");
        int lineHeight = GfxUtil.fontHeight(GfxUtil.getFont(g));
        int y = 4;
        int start = 0;
        // Uses <= so the text after the last break is drawn, even when it is empty.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Anchor 1 with x 0 centres each line across the screen.
            GfxUtil.drawSubstring(g, text, start, end - start, 0, y, 1);
            y += lineHeight;
            start = end + 1;
        }
    }

    public static void onKeyDown(int key) {
        if (KeyMap.isFire(key) || KeyMap.isLeftSoft(key) || KeyMap.isRightSoft(key)) {
            GameScreen.returnToPrevious();
        }
    }
}
