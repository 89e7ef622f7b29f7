import javax.microedition.lcdui.Canvas;

/**
 * Key codes: the soft keys by their codes, everything else by the canvas's game action.
 */
public final class KeyMap {
    // The key held down now, or 0. GameLogic steers with it.
    public static int heldKey;
    private static Canvas canvas;

    public static void bind(Canvas target) {
        canvas = target;
    }

    public static int softLeft() {
        return -6;
    }

    public static int softRight() {
        return -7;
    }

    public static boolean isLeftSoft(int key) {
        return key == softLeft();
    }

    public static boolean isRightSoft(int key) {
        return key == softRight();
    }

    public static boolean isUp(int key) {
        return action(key) == Canvas.UP;
    }

    public static boolean isDown(int key) {
        return action(key) == Canvas.DOWN;
    }

    public static boolean isLeft(int key) {
        return action(key) == Canvas.LEFT;
    }

    public static boolean isRight(int key) {
        return action(key) == Canvas.RIGHT;
    }

    public static boolean isFire(int key) {
        return action(key) == Canvas.FIRE;
    }

    // A soft key has no game action, whatever the phone maps it to.
    private static int action(int key) {
        // 0 stands for no key, as heldKey is 0 when nothing is held.
        if (key == 0 || isLeftSoft(key) || isRightSoft(key)) {
            return 0;
        }
        return canvas.getGameAction(key);
    }

    public static void press(int key) {
        // The latest press wins, even when an earlier key is still held.
        heldKey = key;
    }

    public static void release(int key) {
        // Releasing an older key leaves a newer held key in place.
        if (heldKey == key) {
            heldKey = 0;
        }
    }
}
