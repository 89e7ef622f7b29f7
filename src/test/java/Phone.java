import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in the emulator without a window and works its keys as the phone does.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Starts Init; extra emulator options go before it. */
    static void start(String... options) throws Exception {
        // The flag goes first and the MIDlet class last; start("--rms", "file") gives
        // "--usesystemclassloader", "--rms", "file", "Init".
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "Init";
        Headless.main(args);
        // Waits with no limit until the game has made its screen.
        while (GameScreen.instance == null) {
            Thread.sleep(10);
        }
    }

    /** Starts and goes through the language list to the menu. */
    static void startToMenu() throws Exception {
        start();
        waitFor(12);
        press(FIRE);
        waitFor(1);
    }

    static int state() throws Exception {
        return ((Integer) get(GameScreen.class, "state")).intValue();
    }

    static void waitFor(int state) throws Exception {
        // Polls for up to 500 × 20 ms, about 10 s, then fails with the state actually reached.
        for (int i = 0; i < 500 && state() != state; i++) {
            Thread.sleep(20);
        }
        if (state() != state) {
            fail("state " + state() + " instead of " + state);
        }
    }

    /** Presses and releases a key, then waits until the loop has handled it. */
    static void press(int key) throws Exception {
        // Both go in before settling, so the loop sees the key as one whole press.
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        settle();
    }

    /** Waits until no key is pending and a frame has passed. */
    static void settle() throws Exception {
        // Polls for up to 1000 × 10 ms, about 10 s, and goes on without failing if the key is
        // still pending.
        for (int i = 0; i < 1000 && (((Integer) get(GameScreen.class, "pendingKey")).intValue() != 0 || GameScreen.busy); i++) {
            Thread.sleep(10);
        }
        // Always waits another 200 ms so a frame is drawn after the key.
        Thread.sleep(200);
    }

    /** Moves the menu cursor down to the entry that opens the state. */
    static void select(int entry) throws Exception {
        // Has no limit, so the entry must be among menuItems.
        while (GameScreen.menuItems[GameScreen.menuCursor] != entry) {
            press(DOWN);
        }
    }

    static void choose(int entry) throws Exception {
        select(entry);
        press(FIRE);
    }

    /** A field of a class (static) or of an object. */
    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null receiver.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, private ones included,
        // not inherited ones.
        Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
