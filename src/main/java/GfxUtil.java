/*
 * Wraps the MIDP Graphics and Font calls, keeps an image cache, reads and writes single-record
 * stores, and holds the ten-row score table. Each draw call measures its text or image, turns its
 * own anchor into a top-left corner with left and top, and always hands the platform Graphics.TOP
 * | Graphics.LEFT. attach must come before any draw that centres across the screen, since that
 * case reads the canvas width. The table lives in two parallel arrays: init fills it from the
 * record "Scores", submitScore inserts into it in memory, and only saveScores writes it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, fonts, images, record stores and the score table. The draw calls take their own
 * anchors: bit 1 centres across the screen (x is an offset), or on x when bit 4 is set too; bit 2
 * centres on y; bit 128 moves nothing. Each works out the top-left corner and draws from there.
 */
public final class GfxUtil {
    /**
     * Read only by left, for the screen width, and null until attach.
     */
    private static Canvas canvas;
    private static Hashtable images = new Hashtable();
    private static boolean enabled;
    private static boolean secondaryEnabled;
    /**
     * Parallel to scores: index i of both is one row, index 0 the highest, in the order the record
     * stores them.
     */
    private static String[] names = new String[10];
    private static int[] scores = new int[10];

    static {
        // Every name starts as an empty string, so saveScores can write all ten rows with
        // writeUTF, which throws on null, before any table is loaded.
        for (int i = 0; i < names.length; i++) {
            names[i] = "";
        }
    }

    public static void attach(Canvas target) {
        canvas = target;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setSecondaryEnabled(boolean on) {
        secondaryEnabled = on;
    }

    /**
     * Without bit 1, x is already the left edge. On a 176 pixel canvas, a 20 pixel wide item at x
     * 10 with anchor 1 starts at (176 - 20) / 2 + 10 = 88, and with anchor 5 at 10 - 10 = 0;
     * anchor 4 alone leaves 10, as bit 4 counts only with bit 1.
     */
    private static int left(int x, int width, int anchor) {
        if ((anchor & 1) == 0) {
            return x;
        }
        if ((anchor & 4) != 0) {
            return x - width / 2;
        }
        return (canvas.getWidth() - width) / 2 + x;
    }

    /**
     * The half height rounds down: a 15 pixel font centred on y 20 starts at 20 - 7 = 13.
     */
    private static int top(int y, int height, int anchor) {
        return (anchor & 2) != 0 ? y - height / 2 : y;
    }

    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static Font getFont(Graphics g) {
        return g.getFont();
    }

    public static int stringWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setRgb(Graphics g, int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font font = g.getFont();
        g.drawString(text, left(x, font.stringWidth(text), anchor), top(y, font.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        Font font = g.getFont();
        // Only the drawn part is measured, so centring uses the substring's own width.
        g.drawSubstring(text, offset, length, left(x, font.substringWidth(text, offset, length), anchor), top(y, font.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        Font font = g.getFont();
        g.drawChar(c, left(x, font.charWidth(c), anchor), top(y, font.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, left(x, image.getWidth(), anchor), top(y, image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A preloaded image comes from the cache. null when the image cannot be read.
     */
    public static Image loadImage(String path) {
        // A cache hit returns the shared image; a miss builds a new image on every call and does
        // not store it. Any failure, a missing resource included, gives null.
        Image image = (Image) images.get(path);
        if (image != null) {
            return image;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void preloadImage(String path) {
        // Only an image that loaded is cached, so a failing path keeps returning null.
        Image image = loadImage(path);
        if (image != null) {
            images.put(path, image);
        }
    }

    /**
     * The first record of the store, or null when there is none.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            // Opened without creating, so a missing store throws and ends in null instead of
            // leaving an empty store behind.
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // A fresh store takes the data as its first record, and after that record 1 is
            // overwritten, so repeated writes replace rather than add. The store is closed in
            // finally, and any failure, such as null data, reaches the caller.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reads the score table from the record "Scores"; without one the table stays empty.
     */
    public static void init() {
        byte[] data = readRecord("Scores");
        if (data == null) {
            return;
        }
        // Reads name then score ten times, the order saveScores writes them. Short or broken data
        // stops at the failing read: rows before it keep the stored values, the rest keep what
        // they held.
        DataInputStream dStream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < names.length; i++) {
                names[i] = dStream.readUTF();
                scores[i] = dStream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The index the score would take, or -1. It must be higher than the entry it displaces.
     */
    public static int rankOf(int score) {
        // submitScore keeps the table sorted high to low, so the first lower row is the slot. With
        // 50, 40, 30 and seven zeros, 45 gives 1, 40 gives 2 because a tie is not higher, and 0
        // gives -1.
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                return i;
            }
        }
        return -1;
    }

    public static void submitScore(String name, int score) {
        int rank = rankOf(score);
        if (rank < 0) {
            return;
        }
        // Copies from the bottom up so each row moves before it is overwritten; the last row falls
        // off.
        for (int i = scores.length - 1; i > rank; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank] = name;
        scores[rank] = score;
    }

    public static void saveScores() {
        // The whole table becomes one record; a failed write is swallowed, leaving the table only
        // in memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dStream = new DataOutputStream(baos);
        try {
            for (int i = 0; i < names.length; i++) {
                dStream.writeUTF(names[i]);
                dStream.writeInt(scores[i]);
            }
            writeRecord("Scores", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    public static String nameAt(int index) {
        return names[index];
    }

    public static int scoreAt(int index) {
        return scores[index];
    }
}
