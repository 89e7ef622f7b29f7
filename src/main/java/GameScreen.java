/*
 * Runs a MIDP game canvas. A single worker thread, started by the constructor, first loads fonts,
 * sounds, strings and saved settings while a splash progress bar is drawn. It then loops: take the
 * latest key press, advance GameLogic while playing, paint into the canvas's off-screen buffer,
 * and sleep out the rest of the frame delay. The int state picks what paint draws and which key
 * handler runs: splash, menu, play, help, language list, high score table or name entry, with
 * other values passed to GameLogic. State changes only inside changeScreen, which records the
 * screen to return to, rebuilds the soft-key labels and starts games. The flags busy and painting
 * keep key handling and drawing from overlapping, and language, sound, level and player name
 * persist in the "Cfg" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Screen to go back to. changeScreen stores the outgoing state here, except when the target is
     * 10 or -1, and returnToPrevious jumps to it.
     */
    private static int previousState = -1;
    private static Graphics screenGraphics;
    public static Init midlet;
    /**
     * Holds only the most recent key code. A second press before the run loop consumes it replaces
     * the first, and 0 means nothing is waiting.
     */
    private static int pendingKey;
    public static GameScreen instance;
    public static Thread thread;
    public static Font menuFont;
    public static Font messageFont;
    public static MenuView menuView;
    public static SoundManager soundManager;
    public static StringTable stringTable;
    public static SaveData saveData;
    public Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Minimum length of one run-loop pass in milliseconds. It starts at 80 and takes
     * GameLogic.delay whenever the play screen is entered or drawn.
     */
    private static int frameDelay;
    private static int paintCount;
    /**
     * Splash bar fill in percent, kept in 0..100 and only ever raised by setLoadProgress.
     */
    private static int loadProgress;
    /**
     * The menu, list, name and score screens cycle an index modulo this array's length; with a
     * single entry that index is always 0.
     */
    public static final int[] highlightColors;
    public static StringBuffer labelBuffer;
    public static int languageIndex;
    /**
     * Language row drawn by the last full list redraw, compared with languageIndex to detect a
     * cursor move.
     */
    private static int shownLanguageIndex;
    private static int listTop;
    /**
     * Gap between language rows. It is -1 until drawList first computes it, and is then kept for
     * later redraws.
     */
    private static int listSpacing;
    public static byte[] menuItems;
    public static int menuOffsetX;
    public static int menuOffsetY;
    /**
     * Index into menuItems, not a row number. Entries with negative values are separators the
     * cursor skips.
     */
    public static int menuCursor;
    public static int savedMenuCursor;
    private static String selectedLanguage;
    private static String rightLabel;
    private static String okLabel;
    private static String cancelLabel;
    public static Command leftCommand;
    public static Command rightCommand;
    private static int rightLabelHidden;
    private static String leftMessage;
    private static String rightMessage;
    private static int leftMsgX;
    private static int leftMsgY;
    private static int leftMsgWidth;
    private static int leftMsgHeight;
    private static int rightMsgX;
    private static int rightMsgY;
    private static int rightMsgWidth;
    private static int rightMsgHeight;
    private static int messageLineHeight;
    private static int spaceWidth;
    /**
     * Time of the key press that starts hiding the soft-key labels; 0 means the hide timer is not
     * running.
     */
    private static long messageHideStart;
    /**
     * How many pixels the soft-key labels have slid down, or -1 once they are fully hidden until
     * setMessage or changeScreen resets it.
     */
    private static int messageSlide;
    /**
     * Current screen. Only changeScreen assigns it.
     */
    private static int state;
    private static int initialized;
    /**
     * 1 while paint is drawing a frame. processPendingKey waits while it is set, and pauseGame
     * defers work to the end of the frame.
     */
    private static int painting;
    private static int gamePaused;
    public static int soundOff;
    private static int currentMusic;
    public static int level;
    public static int gameStarted;
    private static int configLoaded;
    /**
     * True during startup until run has read the screen size, and while a key handler runs; paint
     * draws nothing new while it is set.
     */
    public static boolean busy;
    public static boolean fullRedraw;
    private static Graphics offscreenGraphics;
    private static int exitRequested;
    /**
     * Set when a pause arrives during a paint, so paint asks GameLogic.nextAction after the frame
     * is flushed.
     */
    private static int pauseRequested;
    private static Image splashLogo;
    private static Image splashBar;
    private static long splashStart;
    public static int menuMusic;
    public static Font scoreFont;
    private static String scoreTitle;
    private static StringBuffer[] scoreLines;
    private static int scoreTitleX;
    private static int scoreTitleY;
    private static int colorIndex;
    private static int scoreWidth;
    private static int scoreListHeight;
    private static int scrollOffset;
    private static int scrollDirection;
    private static int scoreLineHeight;
    private static int scoreLeft;
    private static int scoreTop;
    private static int scoreAreaHeight;
    private static int scoreLineLength;
    private static int scoreColumnWidth;
    private static int nameConfirmed;
    private static String nameChars;
    private static String nameTitle;
    private static String rankText;
    public static String playerName;
    private static Font nameFont;
    public static int highlightedRank;
    private static int nameTitleX;
    private static int rankTextX;
    private static int nameTitleY;
    private static int rankTextY;
    /**
     * Score waiting for a name, read by drawNameEntry for the rank text and when saving.
     */
    private static int pendingScore;
    private static int nameCursor;
    private static int charIndex;
    /**
     * Five editable name slots, created by the constructor.
     */
    private static char[] nameBuffer;
    private static int glyphWidth;
    private static int glyphHeight;
    private static int glyphGap;
    private static int nameX;
    private static int nameY;
    /**
     * Distance in pixels of the two bouncing arrows from the selected letter, moved by arrowStep
     * each frame.
     */
    private static int arrowOffset;
    private static int arrowStep;
    public static int musicRestart;
    public static Image headerImage;
    /**
     * Set by moveMenuCursor; while it is 1, drawMenuItems skips clearing fullRedraw once.
     */
    public static int keepFullRedraw;
    private static int menuColorIndex;
    private static int markerWidth;
    private static int markerSpread;
    private static int markerX;
    private static int markerColorIndex;
    /**
     * enterGame and newGame are set inside changeScreen to request entering play and resetting the
     * game; both are cleared at the top of every changeScreen call.
     */
    private static int enterGame;
    private static int newGame;
    /**
     * Number of menu entries currently visible, counted by initMenu with the same filters
     * drawMenuItems and moveMenuCursor apply.
     */
    public static int menuItemCount;

    static {
        pendingKey = 0;
        frameDelay = 80;
        paintCount = 0;
        highlightColors = new int[]{16777215};
        listSpacing = -1;
        // Index 2 of menuItems, the first entry visible both with and without a running game.
        menuCursor = 2;
        rightLabelHidden = 0;
        state = 0;
        busy = true;
        fullRedraw = true;
        menuMusic = -1;
        // Negative until drawHighscores builds its lines and sets it to the height of the score
        // area.
        scrollOffset = -1;
        playerName = "Nova";
        highlightedRank = -1;
        keepFullRedraw = 1;
        markerSpread = 0;
    }

    public GameScreen(Init owner, Display display) {
        // With false, GameCanvas still delivers key events to keyPressed and keyReleased, which
        // this class relies on.
        super(false);
        setFullScreenMode(true);
        instance = this;
        splashLogo = GfxUtil.loadImage("/de1.png");
        splashBar = GfxUtil.loadImage("/de2.png");
        GfxUtil.attach(this);
        KeyMap.bind(this);
        midlet = owner;
        this.display = display;
        // The canvas is made current before the worker thread starts, so its first repaint targets
        // a shown screen.
        this.display.setCurrent(this);
        nameBuffer = new char[5];
        System.gc();
        // The thread runs run(), which loads resources and drives every frame until exit.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * When the canvas is hidden during an unpaused game, the game is paused. Held keys and sound
     * are cleared so nothing stays pressed or playing while away.
     */
    public final void hideNotify() {
        int action = -1;
        fullRedraw = true;
        if (state == 2 && gamePaused == 0) {
            // pauseGame returns an action from GameLogic.nextAction, or -1 after it has already
            // switched to the menu itself.
            action = pauseGame();
        }
        KeyMap.heldKey = 0;
        stopSound();
        if (action != -1) {
            changeScreen(action);
        }
    }

    /**
     * On return to view while the play screen is current, pauseGame runs again whether or not play
     * was already paused, so play never resumes on its own.
     */
    public final void showNotify() {
        int action = -1;
        fullRedraw = true;
        if (state == 2) {
            action = pauseGame();
        }
        // Tells the next screen that checks it to start its music again.
        musicRestart = 1;
        KeyMap.heldKey = 0;
        if (action != -1) {
            changeScreen(action);
        }
    }

    /**
     * Called both by the run loop with offscreenGraphics and by the host with its own Graphics;
     * the two cases end differently below.
     */
    public final void paint(Graphics g) {
        paintCount++;
        boolean success = true;
        if (exitRequested == 1) {
            painting = 0;
            return;
        }
        // Skips drawing while another paint is in progress or a key handler or startup runs; a
        // host paint still gets the last finished buffer.
        if (painting == 1 || busy) {
            // A host whose flushGraphics repaints through paint gets the frame already drawn.
            if (g != offscreenGraphics) {
                super.paint(g);
            }
            return;
        }
        painting = 1;
        // Fetched lazily because a host paint can arrive before run has fetched it.
        if (offscreenGraphics == null) {
            offscreenGraphics = getGraphics();
        }
        // Both branches use the off-screen buffer, whatever Graphics the caller passed in.
        screenGraphics = offscreenGraphics;
        if (menuFont != null) {
            GfxUtil.setFont(screenGraphics, menuFont);
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (state != -1) {
            if (state == 0) {
                drawSplash(screenGraphics);
            } else if (state == 12) {
                drawList(screenGraphics);
            } else if (state == 1) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                GfxUtil.setColor(screenGraphics, 0);
                GfxUtil.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                // The header image is centred across the full width at y 4; menu rows start 2
                // pixels below it and end 4 pixels above the bottom.
                drawImageWithText(screenGraphics, 0, 4, screenWidth, headerImage.getHeight(), headerImage, 0, 0, 0, 0, null, 0, 4);
                drawMenuItems(screenGraphics, menuItems, 0 + menuOffsetX, 4 + headerImage.getHeight() + 2 + menuOffsetY, screenWidth,
                        screenHeight - (4 + headerImage.getHeight() + 2) - 4, 16777215, highlightColors[menuColorIndex], menuItemCount);
                // Advances the highlight colour each frame so the selected entry cycles through
                // highlightColors.
                menuColorIndex++;
                menuColorIndex %= highlightColors.length;
            } else if (state == 3) {
                drawHelp();
            } else if (state == 2) {
                // A paused game draws nothing new, leaving the last frame and the labels.
                if (gamePaused == 0) {
                    success = GameLogic.renderFrame(screenGraphics);
                    // state is read again after renderFrame, so fullRedraw and frameDelay are only
                    // taken over when the play screen is still current.
                    if (state == 2) {
                        fullRedraw = false;
                        frameDelay = GameLogic.delay;
                    }
                }
            } else if (state == 41) {
                drawNameEntry(screenGraphics);
            } else if (state == 40) {
                drawHighscores(screenGraphics);
            } else {
                // The exit screen blanks the display once and returns before flushing; the run
                // loop then sees exitRequested and leaves.
                if (state == 5) {
                    if (fullRedraw) {
                        GfxUtil.setRgb(screenGraphics, 0, 0, 0);
                        GfxUtil.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    exitRequested = 1;
                    return;
                }
                // Any state not handled here is drawn by GameLogic, which reports whether the
                // labels should go on top.
                success = GameLogic.renderScreen(screenGraphics, state);
            }
        }
        // The soft-key labels are drawn last so they overlay the screen's content.
        if (success) {
            drawMessage(screenGraphics, 0);
            drawMessage(screenGraphics, 1);
        }
        // A paint from the host shows the frame in its own Graphics. flushGraphics there would make
        // a host whose flushGraphics repaints call paint again without end.
        if (g != offscreenGraphics) {
            super.paint(g);
        } else {
            flushGraphics();
        }
        // Finishes a pause raised while this frame was being drawn, now that the frame is shown
        // and painting is still 1.
        if (pauseRequested == 1) {
            int action = GameLogic.nextAction();
            pauseRequested = 0;
            if (action != -1) {
                changeScreen(action);
            }
        }
        // Clearing this lets processPendingKey handle keys again.
        painting = 0;
    }

    public final void keyPressed(int keyCode) {
        // KeyMap tracks held keys for the game; the code is also queued for the screen handlers
        // unless it is 0, which pendingKey uses to mean empty.
        KeyMap.press(keyCode);
        if (keyCode != 0) {
            pendingKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        KeyMap.release(keyCode);
    }

    /**
     * Maps a command to the soft-key code for its side by comparing label Strings with ==, then
     * handles it as an ordinary key press; other commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int key;
        if (leftCommand != null && leftCommand.getLabel() == command.getLabel()) {
            key = KeyMap.softLeft();
        } else if (rightCommand == null || rightCommand.getLabel() != command.getLabel()) {
            return;
        } else {
            key = KeyMap.softRight();
        }
        instance.keyPressed(key);
    }

    /**
     * GameLogic is told first, then the stored size is updated and the next frame is drawn in
     * full.
     */
    public final void sizeChanged(int width, int height) {
        GameLogic.onResize(width, height);
        screenWidth = width;
        screenHeight = height;
        fullRedraw = true;
    }

    /**
     * States 4, 40, -1, 3 and 2 show rightLabel on the right unless rightLabelHidden is set; 12
     * and 41 show okLabel there, and 41 also shows cancelLabel on the left. Other states get no
     * label because changeScreen cleared both beforehand.
     */
    private static void updateSoftLabels() {
        if (state != 4 && state != 40 && state != -1 && state != 3 && state != 2) {
            if (state == 12 || state == 41) {
                setMessage(okLabel, 1);
            }
        } else if (rightLabelHidden == 0) {
            setMessage(rightLabel, 1);
        }
        if (state == 41) {
            setMessage(cancelLabel, 0);
        }
    }

    // side 0 is the bottom-left label, side 1 the bottom-right one; both share one width when shown together
    private static void setMessage(String text, int side) {
        // A null text clears that side and returns before the slide state is reset.
        if (side == 0) {
            leftMessage = text;
            if (leftMessage == null) {
                return;
            }
            // Each label is as wide as its text plus one space. When both are shown they take the
            // larger width, so text 30 with space 3 against a right label of 40 makes both 40.
            int textWidth = GfxUtil.stringWidth(messageFont, leftMessage);
            if (rightMessage != null) {
                leftMsgWidth = Math.max(textWidth + spaceWidth, rightMsgWidth);
                rightMsgWidth = leftMsgWidth;
                // The right label is re-anchored to the bottom-right corner because its width may
                // have grown.
                rightMsgX = screenWidth - rightMsgWidth;
                rightMsgY = screenHeight - rightMsgHeight;
            } else {
                leftMsgWidth = textWidth + spaceWidth;
            }
            leftMsgHeight = messageLineHeight;
            leftMsgX = 0;
            leftMsgY = screenHeight - leftMsgHeight;
        } else if (side == 1) {
            rightMessage = text;
            if (rightMessage == null) {
                return;
            }
            int textWidth = GfxUtil.stringWidth(messageFont, rightMessage);
            if (leftMessage != null) {
                rightMsgWidth = Math.max(textWidth + spaceWidth, leftMsgWidth);
                leftMsgWidth = rightMsgWidth;
                leftMsgX = 0;
                leftMsgY = screenHeight - leftMsgHeight;
            } else {
                rightMsgWidth = textWidth + spaceWidth;
            }
            rightMsgHeight = messageLineHeight;
            rightMsgX = screenWidth - rightMsgWidth;
            rightMsgY = screenHeight - rightMsgHeight;
        }
        // Showing a label restarts it fully visible with the hide timer stopped.
        messageHideStart = 0L;
        messageSlide = 0;
    }

    private static void clearMessage(int side) {
        if (side == 0) {
            leftMessage = null;
            return;
        }
        if (side == 1) {
            rightMessage = null;
        }
    }

    /**
     * Draws one soft-key label into its own clip and restores the caller's clip afterwards, so
     * later drawing is not cut off.
     */
    private static void drawMessage(Graphics g, int side) {
        int textWidth = -1;
        int x;
        int y;
        int width;
        int height;
        String text;
        if (side == 0) {
            x = leftMsgX;
            y = leftMsgY;
            width = leftMsgWidth;
            height = leftMsgHeight;
            text = leftMessage;
        } else {
            x = rightMsgX;
            y = rightMsgY;
            width = rightMsgWidth;
            height = rightMsgHeight;
            text = rightMessage;
        }
        if (text == null) {
            return;
        }
        // A fully hidden label stays hidden until setMessage or changeScreen resets messageSlide.
        if (messageSlide < 0) {
            return;
        }
        // two seconds after a key press the labels slide down out of view
        if (messageHideStart != 0L) {
            if (System.currentTimeMillis() - messageHideStart > 2000L) {
                // After two seconds the labels move one pixel per 125 ms, so 2500 ms after the key
                // press they are 4 pixels down.
                messageSlide = (int) ((System.currentTimeMillis() - messageHideStart - 2000L) / 125L);
            }
            // Both sides share messageSlide, so they vanish together once it reaches the taller
            // label's height.
            if (messageSlide >= Math.max(leftMsgHeight, rightMsgHeight)) {
                messageSlide = -1;
                messageHideStart = 0L;
                return;
            }
        }
        if (text != null) {
            textWidth = GfxUtil.stringWidth(messageFont, text);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip shrinks from the top as the label slides, cutting off the part pushed below the
        // screen.
        g.setClip(x, y + messageSlide, width, height - messageSlide);
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRoundRect(g, x, y + messageSlide, width, height - messageSlide, 0, 0);
        GfxUtil.setColor(g, 16777215);
        GfxUtil.setFont(g, messageFont);
        // Text is centred horizontally in the label and vertically in its height, then shifted
        // down by the slide.
        GfxUtil.drawString(g, text, x + (width - textWidth) / 2, messageSlide + y + (height - messageLineHeight) / 2, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void run() {
        pauseRequested = 0;
        if (offscreenGraphics == null) {
            offscreenGraphics = getGraphics();
        }
        // Painted while busy is still true, so this only shows the buffer; the size is read after
        // the canvas has been shown.
        repaint();
        serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameLogic.onResize(screenWidth, screenHeight);
        // Clearing busy lets the repaints forced by setLoadProgress draw the splash while
        // resources load.
        busy = false;
        loadResources();
        while (exitRequested == 0) {
            long frameStart = System.currentTimeMillis();
            processPendingKey();
            if (state == 2 && gamePaused == 0) {
                GameLogic.update();
            }
            paint(offscreenGraphics);
            long elapsed;
            // Sleeps only the part of frameDelay not used by the frame, so a 30 ms frame with
            // delay 80 sleeps 50 ms; a longer frame runs the next one at once.
            if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        // After the loop the sound is stopped and settings are saved before the MIDlet is
        // destroyed.
        stopSound();
        saveConfig();
        midlet.destroyApp(false);
    }

    /**
     * Takes the queued key and passes it to the current screen's handler. While a paint or another
     * handler is running, the key is left queued for the next pass.
     */
    private static void processPendingKey() {
        int action = -1;
        if (pendingKey == 0 || painting == 1 || busy) {
            return;
        }
        int key = pendingKey;
        pendingKey = 0;
        // Keeps paint from drawing while handlers change screen state.
        busy = true;
        // A key on the play, score or help screen starts the two-second timer that slides the
        // labels away, unless it is already running.
        if ((state == 2 || state == 40 || state == 3) && messageHideStart == 0L) {
            messageHideStart = System.currentTimeMillis();
        }
        switch (state) {
            case 0:
                handleIntroKey(key);
                break;
            case 1:
                moveMenuCursor(key, menuItems, 0);
                break;
            case 2:
                handleGameKey(key);
                break;
            case 3:
                handleHelpKey(key);
                break;
            case 5:
                exitRequested = 1;
                return;
            case 12:
                handleListKey(key);
                break;
            case 40:
                handleHighscoreKey(key);
                break;
            case 41:
                handleNameKey(key);
                break;
            // Only this branch yields a new screen; GameLogic.handleKey returns -1 to stay.
            default:
                action = GameLogic.handleKey(key);
                break;
        }
        if (action > -1) {
            changeScreen(action);
        }
        busy = false;
        // Outside play, held keys are dropped so one press is not seen again later.
        if (state != 2) {
            KeyMap.heldKey = 0;
        }
    }

    /**
     * Only increases the bar. Lower values are ignored, so the calls with 14 after 15 and 63 after
     * 70 change nothing. Each accepted value forces a synchronous repaint so the splash shows it
     * during loading.
     */
    public static void setLoadProgress(int progress) {
        if (progress <= loadProgress) {
            return;
        }
        loadProgress = progress > 100 ? 100 : progress;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Loads everything once, in an order the code depends on: fonts before text widths, config
     * before the sound manager's mute, the string table before the translated labels, and the
     * message font metrics before any setMessage call.
     */
    private static void loadResources() {
        if (initialized == 1) {
            return;
        }
        currentMusic = -2;
        messageFont = GfxUtil.createFont(0, 0, 8);
        int nameFace;
        int nameStyle;
        int nameSize;
        // Both sides above 230 pixels get the largest fonts, both above 120 the medium set, and
        // anything smaller the small fonts.
        if (screenHeight > 120 && screenWidth > 120) {
            int scoreFace;
            int scoreStyle;
            int scoreSize;
            if (screenHeight > 230 && screenWidth > 230) {
                menuFont = GfxUtil.createFont(0, 1, 16);
                scoreFace = 32;
                scoreStyle = 1;
                scoreSize = 16;
            } else {
                menuFont = GfxUtil.createFont(0, 1, 0);
                scoreFace = 32;
                scoreStyle = 1;
                scoreSize = 0;
            }
            scoreFont = GfxUtil.createFont(scoreFace, scoreStyle, scoreSize);
            nameFace = 0;
            nameStyle = 1;
            nameSize = 16;
        } else {
            menuFont = GfxUtil.createFont(0, 0, 8);
            scoreFont = GfxUtil.createFont(32, 0, 8);
            nameFace = 0;
            nameStyle = 1;
            nameSize = 0;
        }
        nameFont = GfxUtil.createFont(nameFace, nameStyle, nameSize);
        setLoadProgress(0);
        rightLabel = "Stop";
        instance.setCommandListener(instance);
        setLoadProgress(5);
        configLoaded = loadConfig();
        setLoadProgress(10);
        soundManager = new SoundManager(11);
        soundManager.setVolume(40);
        // A saved sound-off setting mutes the manager only if a config record was read.
        if (configLoaded == 1 && soundOff == 1) {
            soundManager.setMuted(true);
        }
        setLoadProgress(15);
        setLoadProgress(14);
        menuView = new MenuView(instance.display);
        setLoadProgress(17);
        setLoadProgress(21);
        GfxUtil.init();
        setLoadProgress(38);
        GfxUtil.preloadImage("/taitoi.png");
        GfxUtil.setSecondaryEnabled(true);
        GfxUtil.setEnabled(true);
        setLoadProgress(42);
        saveData = new SaveData();
        labelBuffer = new StringBuffer();
        stringTable = new StringTable("/t");
        setLoadProgress(49);
        // A saved language is applied only when its index still exists in the loaded string table.
        if (configLoaded == 1 && languageIndex < StringTable.count()) {
            StringTable.setCurrent((String) StringTable.entries().elementAt(languageIndex));
        }
        okLabel = StringTable.text("mok");
        cancelLabel = StringTable.text("mca");
        // Replaces the placeholder "Stop" label with the translated text.
        rightLabel = StringTable.text("m");
        setLoadProgress(56);
        setLoadProgress(59);
        setLoadProgress(70);
        setLoadProgress(63);
        menuMusic = soundManager.load("/bgm_02.mid");
        GameLogic.init();
        spaceWidth = GfxUtil.charWidth(messageFont, ' ');
        messageLineHeight = GfxUtil.fontHeight(messageFont);
        setLoadProgress(100);
        System.gc();
        // The splash's one-second timer starts only now, after loading has finished.
        splashStart = System.currentTimeMillis();
        musicRestart = 1;
        paintCount = 0;
        initialized = 1;
    }

    /**
     * Switches to nextState, running the exit steps of the old screen and the entry steps of the
     * new one. Some targets, such as 4 or a GameLogic target that navigates to 2, end in the play
     * state instead.
     */
    private static void changeScreen(int nextState) {
        enterGame = 0;
        newGame = 0;
        // Re-entering the current state does nothing beyond clearing the enter flags.
        if (state == nextState) {
            return;
        }
        // Remembers the screen being left and its menu cursor, so returnToPrevious and the list
        // screen can go back.
        if (previousState != state && nextState != 10 && nextState != -1) {
            previousState = state;
            savedMenuCursor = menuCursor;
        }
        // Coming back to the menu from a state above 50 restores the saved cursor; from states 5
        // to 50 with no game running it resets to index 2.
        if (state > 50 && nextState == 1) {
            menuCursor = savedMenuCursor;
        } else if (state > 4 && nextState == 1 && gameStarted == 0) {
            menuCursor = 2;
        }
        // entry 10 toggles the sound without leaving the menu
        if (nextState == 10) {
            // Each toggle flips soundOff, adjusts the volume and saves at once, and the current
            // screen stays.
            if (soundOff == 1) {
                soundOff = 0;
                soundManager.setMuted(false);
                soundManager.setVolume(40);
            } else {
                soundManager.setVolume(0);
                soundOff = 1;
            }
            saveConfig();
            return;
        }
        try {
            // Short pause between screens before the labels are cleared.
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        clearMessage(0);
        clearMessage(1);
        rightLabelHidden = 0;
        // Going from the menu straight to play skips all entry steps and marks a fresh game.
        if (nextState != 2 || state != 1) {
            if (nextState == 5) {
                stopSound();
            } else if (nextState == 1) {
                initMenu();
            } else if (nextState == 4) {
                stopSound();
                GameLogic.release();
                enterGame = 1;
            } else if (nextState == 40) {
                // Arriving from name entry keeps the music; from anywhere else it is restarted.
                // The score lines are rebuilt on the next draw.
                if (state != 41) {
                    musicRestart = 1;
                }
                clearHighscoreCache();
            } else if (nextState == 41) {
                resetArrow();
            } else if (nextState == 12) {
                prepareLanguageList();
            } else if (nextState != 3) {
                // Before handing an unknown target to GameLogic, the menu cursor is saved; if
                // navigate maps it to play, a new game starts.
                if (state == 1) {
                    savedMenuCursor = menuCursor;
                }
                if ((nextState = GameLogic.navigate(nextState)) == 2) {
                    enterGame = 1;
                    newGame = 1;
                }
            }
        } else {
            enterGame = 1;
            newGame = 1;
        }
        if (previousState != state && nextState != 10 && nextState != -1) {
            previousState = state;
            savedMenuCursor = menuCursor;
        }
        // Labels and redraw state are rebuilt for the new screen, and the hide timer is stopped.
        state = nextState;
        updateSoftLabels();
        fullRedraw = true;
        messageHideStart = 0L;
        messageSlide = 0;
        // Play entry overrides whatever state was just set, so every path that sets enterGame ends
        // with state 2 and an unpaused game.
        if (enterGame == 1) {
            enterGame = 0;
            runGc();
            frameDelay = GameLogic.delay;
            state = 2;
            updateSoftLabels();
            gamePaused = 0;
            if (newGame == 1) {
                newGame = 0;
                stopSound();
                // Called only for fresh games, after any music has been stopped.
                startNewGame();
            }
        }
        System.gc();
    }

    private static void startNewGame() {
        GameLogic.reset();
        gamePaused = 0;
        gameStarted = 1;
    }

    /**
     * Pauses a running game. If a frame is being drawn, the GameLogic query waits for the end of
     * paint; otherwise GameLogic.nextAction may return a screen for the caller to open. In every
     * other case the menu opens with the cursor at index 1.
     */
    private static int pauseGame() {
        if (gamePaused == 0) {
            gamePaused = 1;
            if (painting == 1) {
                pauseRequested = 1;
            } else {
                int action;
                if ((action = GameLogic.nextAction()) != -1) {
                    return action;
                }
            }
        }
        menuCursor = 1;
        changeScreen(1);
        return -1;
    }

    /**
     * Ends a game. With withName false it returns to the menu with the cursor at index 2;
     * otherwise it opens either the score table or name entry, depending on whether the score
     * ranks.
     */
    public static void endGame(boolean withName, int score) {
        clearMessage(0);
        clearMessage(1);
        gameStarted = 0;
        menuCursor = 2;
        if (withName) {
            // A score that gets no rank skips name entry and goes straight to the table. Either way
            // previousState is forced to 1 so going back reaches the menu.
            if (GfxUtil.rankOf(score) < 0) {
                changeScreen(40);
                previousState = 1;
                return;
            }
            // Resetting nameChars makes drawNameEntry rebuild the name layout for this score on
            // its first frame.
            nameCursor = 0;
            nameChars = null;
            nameConfirmed = 0;
            pendingScore = score;
            changeScreen(41);
            previousState = 1;
            return;
        }
        initMenu();
        changeScreen(1);
    }

    private static void handleGameKey(int key) {
        // The right soft key pauses; every other key goes to GameLogic.
        if (KeyMap.isRightSoft(key)) {
            int action;
            if ((action = pauseGame()) != -1) {
                changeScreen(action);
            }
            return;
        }
        GameLogic.onGameKey(key);
    }

    private static void showNextScreen() {
        // The language list appears first only when more than one language exists and no valid
        // saved choice is present. previousState 1 and cursor 2 make leaving the list land on the
        // menu.
        if (StringTable.count() > 1 && (configLoaded != 1 || languageIndex >= StringTable.count())) {
            languageIndex = StringTable.defaultIndex;
            changeScreen(12);
            previousState = 1;
            savedMenuCursor = 2;
        } else {
            changeScreen(1);
        }
        // The splash images are no longer needed once past the splash.
        splashLogo = null;
        splashBar = null;
        System.gc();
    }

    private static void handleIntroKey(int key) {
        // The right soft key on the splash exits; any other key skips the splash once loading has
        // finished.
        if (KeyMap.isRightSoft(key)) {
            stopSound();
            exitRequested = 1;
            return;
        }
        if (initialized == 1) {
            showNextScreen();
        }
    }

    private static final void drawSplash(Graphics g) {
        processPendingKey();
        GfxUtil.setColor(g, 16777215);
        int width = instance.getWidth();
        int height = instance.getHeight();
        // Once a second has passed after loading ended, the splash moves on by itself.
        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            showNextScreen();
            return;
        }
        GfxUtil.fillRect(g, 0, 0, width, height);
        if (splashLogo != null && splashBar != null) {
            // Logo and bar are centred vertically as one block with a 3-pixel gap between them.
            GfxUtil.drawImage(g, splashLogo, 0, (height - (splashLogo.getHeight() + splashBar.getHeight() + 3)) / 2, 1);
            if (loadProgress != 0) {
                // The bar is covered equally from both ends, so a 100-pixel bar at 40 percent
                // hides 30 pixels on each side and shows the middle 40.
                int hiddenWidth = (splashBar.getWidth() - splashBar.getWidth() * loadProgress / 100) / 2;
                int barY = (height - (splashLogo.getHeight() + splashBar.getHeight() + 3)) / 2 + splashLogo.getHeight() + 3;
                int barX = (width - splashBar.getWidth()) / 2;
                GfxUtil.drawImage(g, splashBar, barX, barY, 0);
                if (loadProgress < 100) {
                    GfxUtil.setColor(g, 16777215);
                    GfxUtil.fillRect(g, barX, barY, hiddenWidth, splashBar.getHeight());
                    GfxUtil.fillRect(g, barX + splashBar.getWidth() - hiddenWidth, barY, hiddenWidth, splashBar.getHeight());
                }
            }
        }
    }

    /**
     * Position of c among the allowed name characters, or 0 when absent, which maps any unknown
     * character to the first allowed one.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < nameChars.length(); i++) {
            if (nameChars.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }

    private static void drawBackground(Graphics g) {
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
    }

    private static void resetArrow() {
        musicRestart = 1;
        arrowOffset = 2;
        arrowStep = 1;
    }

    private static void drawNameEntry(Graphics g) {
        GfxUtil.setFont(g, nameFont);
        // Setup runs once per name entry, because endGame clears nameChars. Unused slots are
        // padded with the first allowed character.
        if (nameChars == null) {
            nameChars = StringTable.text("sch");
            nameTitle = StringTable.text("sti");
            rankText = new StringBuffer().append(StringTable.text("sgr")).append(" ").append(GfxUtil.rankOf(pendingScore) + 1).toString();
            int i;
            // Starts from the saved player name, cut to five characters and padded with the first
            // allowed character.
            for (i = 0; i < nameBuffer.length && i < playerName.length(); i++) {
                nameBuffer[i] = playerName.charAt(i);
            }
            for (; i < nameBuffer.length; i++) {
                nameBuffer[i] = nameChars.charAt(0);
            }
            charIndex = indexOfChar(nameBuffer[0]);
            glyphWidth = 0;
            // Every slot is as wide as the widest allowed character, rounded up to an even number.
            for (int c = 0; c < nameChars.length(); c++) {
                int width;
                if ((width = GfxUtil.charWidth(nameFont, nameChars.charAt(c))) > glyphWidth) {
                    glyphWidth = width;
                }
            }
            if ((glyphWidth & 1) != 0) {
                glyphWidth++;
            }
            glyphHeight = GfxUtil.fontHeight(nameFont);
            // Spreads the spare width over the four gaps between five slots, capped at one glyph
            // width. Two extra glyph widths are held back as margin. With width 176 and glyph 12,
            // 92 spare pixels give 23, capped to 12.
            glyphGap = screenWidth - glyphWidth * (nameBuffer.length + 2);
            if (glyphGap > 0) {
                glyphGap /= nameBuffer.length - 1;
                if (glyphGap > glyphWidth) {
                    glyphGap = glyphWidth;
                }
            } else {
                glyphGap = 0;
            }
            // Centres the row. With the numbers above, (176 - 60 - 48) / 2 puts the first slot at
            // x 34.
            nameX = (screenWidth - glyphWidth * nameBuffer.length - glyphGap * (nameBuffer.length - 1)) / 2;
            nameTitleX = (screenWidth - GfxUtil.stringWidth(menuFont, nameTitle)) / 2;
            rankTextX = (screenWidth - GfxUtil.stringWidth(menuFont, rankText)) / 2;
            // The name row sits at two thirds of the height, with the title and rank text placed
            // in the space above it.
            nameY = screenHeight * 2 / 3;
            nameTitleY = (nameY - 2 * glyphHeight) / 2;
            rankTextY = (nameY - nameTitleY - glyphHeight) / 2 + nameTitleY;
        }
        // A confirmed name is handled on the next frame: it becomes playerName, is saved with the
        // score, and the table opens with the new rank highlighted.
        if (nameConfirmed == 1) {
            nameConfirmed = 0;
            highlightedRank = GfxUtil.rankOf(pendingScore);
            playerName = new String(nameBuffer);
            saveConfig();
            GfxUtil.submitScore(playerName.trim(), pendingScore);
            GfxUtil.saveScores();
            changeScreen(40);
            previousState = 1;
            savedMenuCursor = 2;
            return;
        }
        // A full frame restarts the menu music if requested; later frames only repaint the band
        // holding the letters and arrows.
        if (fullRedraw) {
            if (musicRestart == 1) {
                musicRestart = 0;
                playMusic(menuMusic, 0);
            }
            fullRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            g.setClip(nameX - glyphWidth, nameY - glyphHeight - 6,
                    glyphWidth * (nameBuffer.length + 2) + (nameBuffer.length - 1) * glyphGap, 3 * glyphHeight + 12);
        }
        drawBackground(g);
        for (int i = 0; i < nameBuffer.length; i++) {
            int offset = 1 + (glyphWidth - GfxUtil.charWidth(nameFont, nameBuffer[i])) / 2;
            GfxUtil.setColor(g, 16777215);
            GfxUtil.drawChar(g, nameBuffer[i], nameX + i * (glyphWidth + glyphGap) + offset, nameY, 128);
        }
        // Advances the shared colour index each frame, as on the score screen.
        if (++colorIndex >= highlightColors.length) {
            colorIndex = 0;
        }
        GfxUtil.setFont(g, menuFont);
        GfxUtil.drawString(g, nameTitle, nameTitleX, nameTitleY, 128);
        GfxUtil.drawString(g, rankText, rankTextX, rankTextY, 128);
        GfxUtil.setFont(g, nameFont);
        // the arrows above and below the selected letter bounce between 2 and 6 pixels
        arrowOffset += arrowStep;
        if (arrowOffset >= 6) {
            arrowOffset = 6;
            arrowStep *= -1;
        } else if (arrowOffset <= 2) {
            arrowOffset = 2;
            arrowStep *= -1;
        }
        int offset = 1 + (glyphWidth - GfxUtil.charWidth(nameFont, nameBuffer[nameCursor])) / 2;
        int cursorX = nameX + nameCursor * (glyphWidth + glyphGap);
        int fontHeight = GfxUtil.fontHeight(nameFont);
        // The selected slot is drawn again between an arrow above and one below, both moving with
        // arrowOffset.
        GfxUtil.drawChar(g, '{', cursorX + offset, nameY - arrowOffset - fontHeight, 128);
        GfxUtil.drawChar(g, '}', cursorX + offset, nameY + arrowOffset + fontHeight, 128);
        GfxUtil.drawChar(g, nameBuffer[nameCursor], cursorX + offset, nameY, 128);
    }

    private static void handleNameKey(int key) {
        // A key that arrives before the first frame of name entry has set it up is dropped.
        if (nameChars == null) {
            return;
        }
        // The left soft key leaves for the menu without saving the name or the score.
        if (KeyMap.isLeftSoft(key)) {
            changeScreen(1);
            return;
        }
        // Left and right move between the five slots, clamped at the ends, and resynchronise
        // charIndex with the letter already in the new slot.
        if (KeyMap.isLeft(key)) {
            if (nameCursor > 0) {
                nameCursor--;
            }
            charIndex = indexOfChar(nameBuffer[nameCursor]);
            return;
        }
        if (KeyMap.isRight(key)) {
            if (++nameCursor >= nameBuffer.length) {
                nameCursor = nameBuffer.length - 1;
            }
            charIndex = indexOfChar(nameBuffer[nameCursor]);
            return;
        }
        // Down steps back through the allowed characters, wrapping from the first to the last; up
        // steps forward, wrapping back to the first.
        if (KeyMap.isDown(key)) {
            charIndex = (charIndex > 0 ? charIndex : nameChars.length()) - 1;
            nameBuffer[nameCursor] = nameChars.charAt(charIndex);
            return;
        }
        if (KeyMap.isUp(key)) {
            if (++charIndex >= nameChars.length()) {
                charIndex = 0;
            }
            nameBuffer[nameCursor] = nameChars.charAt(charIndex);
            return;
        }
        // Confirmation only sets a flag; drawNameEntry does the saving on its next frame.
        if (KeyMap.isRightSoft(key) || KeyMap.isFire(key)) {
            nameConfirmed = 1;
        }
    }

    private static void clearHighscoreCache() {
        scoreLines = null;
    }

    private static void drawHighscores(Graphics g) {
        // While the labels are sliding away, the whole screen is redrawn so their old area is
        // cleared.
        if (messageSlide > 0 && messageHideStart != 0L) {
            fullRedraw = true;
        }
        GfxUtil.setFont(g, scoreFont);
        // The lines are built once per visit to the table, from the ten stored ranks.
        if (scoreLines == null) {
            scoreColumnWidth = -1;
            scrollDirection = 0;
            StringBuffer nameText = new StringBuffer(16);
            StringBuffer scoreText = new StringBuffer(16);
            scoreLines = new StringBuffer[10];
            for (int i = 0; i < scoreLines.length; i++) {
                scoreLines[i] = new StringBuffer(20);
            }
            for (int rank = 1; rank <= scoreLines.length; rank++) {
                nameText.setLength(0);
                nameText.append(GfxUtil.nameAt(rank - 1));
                // Each name is padded or cut to exactly five characters.
                for (int length = nameText.length(); length < 5; length++) {
                    nameText.append(' ');
                }
                nameText.setLength(5);
                scoreText.setLength(0);
                scoreText.append(GfxUtil.scoreAt(rank - 1));
                // Scores are right-aligned by padding them to the digit count of the top-ranked
                // score.
                if (scoreColumnWidth == -1) {
                    scoreColumnWidth = scoreText.length();
                } else {
                    for (int length = scoreText.length(); length < scoreColumnWidth; length++) {
                        scoreText.insert(0, ' ');
                    }
                }
                scoreLines[rank - 1].append(nameText);
                scoreLines[rank - 1].append(scoreText);
            }
            scoreTitle = StringTable.text("msc");
            scoreTitleX = (screenWidth - GfxUtil.stringWidth(scoreFont, scoreTitle)) / 2;
            scoreLineHeight = GfxUtil.fontHeight(scoreFont);
            scoreListHeight = scoreLines.length * scoreLineHeight;
            scoreWidth = screenWidth - 14;
            scoreLeft = (screenWidth - scoreWidth) / 2;
            scoreLineLength = scoreLines[0].length();
            // The title band is three lines tall, and one line is left free at the bottom for the
            // labels.
            scoreTop = 3 * scoreLineHeight;
            scoreAreaHeight = screenHeight - scoreTop - scoreLineHeight;
            // Line pitch is one and a half font heights, stretched to fill the area when the list
            // is shorter. A 10-pixel font on a 200-pixel screen gives area 160, pitch 15 and list
            // height 150; the stretch adds (160 - 150 - 1) / 10 = 0.
            scoreLineHeight += scoreLineHeight / 2;
            scoreListHeight = scoreLines.length * scoreLineHeight;
            if (scoreListHeight < scoreAreaHeight) {
                scoreLineHeight += (scoreAreaHeight - scoreListHeight - 1) / scoreLines.length;
                scoreListHeight = scoreLines.length * scoreLineHeight;
            }
            // The list starts just below the visible area and scrolls up into view.
            scrollOffset = scoreAreaHeight;
            scoreTitleY = (scoreTop - scoreLineHeight) / 2;
            if (scoreTitleY <= 0) {
                scoreTitleY = 1;
            }
        }
        // Normal frames clear only the list area; a full frame clears everything, restarts music
        // if asked, then clips to the list.
        if (!fullRedraw && (messageSlide <= 0 || messageHideStart == 0L)) {
            g.setClip(0, scoreTop - 1, screenWidth, scoreAreaHeight + 1);
            drawBackground(g);
        } else {
            if (musicRestart == 1) {
                musicRestart = 0;
                playMusic(menuMusic, 0);
            }
            fullRedraw = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            g.setClip(0, scoreTop - 1, screenWidth, scoreAreaHeight + 1);
        }
        if (++colorIndex >= highlightColors.length) {
            colorIndex = 0;
        }
        // the list scrolls up and down, turning around at either end
        if (scrollDirection == 0
                ? scoreAreaHeight - scoreListHeight > 0 ? --scrollOffset <= 0 : --scrollOffset < scoreAreaHeight - scoreListHeight
                : scoreAreaHeight - scoreListHeight < 0 && ++scrollOffset >= 0) {
            scrollDirection ^= 1;
        }
        int lineColor = colorIndex;
        for (int i = 0; i < scoreLines.length; i++) {
            int lineY = scrollOffset + scoreTop + i * scoreLineHeight;
            // Lines wholly outside the score area are skipped.
            if (scoreTop <= lineY + scoreLineHeight && scoreTop + scoreAreaHeight >= lineY) {
                String line = scoreLines[i].toString();
                // Colours step along the rows in the direction opposite to the scroll.
                if (scrollDirection == 0) {
                    if (--lineColor < 0) {
                        lineColor = highlightColors.length - 1;
                    }
                } else {
                    lineColor++;
                    if (lineColor >= highlightColors.length) {
                        lineColor = 0;
                    }
                }
                int scoreStart;
                for (scoreStart = scoreLineLength - scoreColumnWidth; scoreStart < scoreColumnWidth && line.charAt(scoreStart) == ' '; scoreStart++) {
                }
                int color;
                // The newly entered rank gets the highlight colour with 0xff0000 OR-ed in.
                if (i == highlightedRank) {
                    color = highlightColors[lineColor] | 0xff0000;
                } else {
                    color = highlightColors[lineColor];
                }
                GfxUtil.setColor(g, color);
                // The five name characters go at the left edge; the score, without its leading
                // spaces, is right-aligned at scoreLeft + scoreWidth.
                GfxUtil.drawSubstring(g, line, 0, 5, scoreLeft, lineY, 0);
                GfxUtil.drawSubstring(g, line, scoreStart, line.length() - scoreStart,
                        scoreLeft + scoreWidth - GfxUtil.stringWidth(scoreFont, line.substring(scoreStart)),
                        lineY, 0);
            }
        }
        // The clip is reset so the title above the list area is not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);
        GfxUtil.setColor(g, highlightColors[colorIndex]);
        GfxUtil.drawString(g, scoreTitle, scoreTitleX, scoreTitleY, 128);
    }

    private static void handleHighscoreKey(int key) {
        // Only the soft keys and fire leave the table; the lines are dropped so the next visit
        // rebuilds them.
        if (!KeyMap.isLeftSoft(key) && !KeyMap.isRightSoft(key) && !KeyMap.isFire(key)) {
            return;
        }
        changeScreen(1);
        scoreLines = null;
        System.gc();
    }

    private static void drawHelp() {
        if (messageSlide > 0 && messageHideStart != 0L) {
            fullRedraw = true;
        }
        GameLogic.drawHelp(screenGraphics);
        fullRedraw = false;
    }

    public static void returnToPrevious() {
        changeScreen(previousState);
    }

    private static void handleHelpKey(int key) {
        GameLogic.onKeyDown(key);
    }

    private static void prepareLanguageList() {
        // Without a current language there is no translation yet, so the list's OK label falls
        // back to a fixed text.
        if (StringTable.current() == null) {
            okLabel = "Ok";
        }
        markerWidth = Math.max(GfxUtil.charWidth(menuFont, '&'), GfxUtil.charWidth(menuFont, '\u00a7'));
    }

    private static void handleListKey(int key) {
        // Up and down move through the languages, clamped at both ends.
        if (KeyMap.isUp(key)) {
            if (languageIndex > 0) {
                languageIndex--;
                return;
            }
        } else if (KeyMap.isDown(key)) {
            if (++languageIndex >= StringTable.count()) {
                languageIndex = StringTable.count() - 1;
                return;
            }
        } else if (KeyMap.isLeftSoft(key) || KeyMap.isFire(key) || KeyMap.isRightSoft(key)) {
            // A confirmed choice is applied and saved only when it differs from the current
            // language or no config has been saved yet; labels are reloaded in the new language.
            if (configLoaded == 0 || StringTable.current() == null
                    || StringTable.current().compareTo((String) StringTable.entries().elementAt(languageIndex)) != 0) {
                StringTable.setCurrent((String) StringTable.entries().elementAt(languageIndex));
                rightLabel = StringTable.text("m");
                okLabel = StringTable.text("mok");
                cancelLabel = StringTable.text("mca");
                saveConfig();
            }
            // A list opened from a state of 50 or higher returns there and restores the menu
            // cursor; otherwise it goes to the menu.
            if (previousState >= 50) {
                changeScreen(previousState);
                menuCursor = savedMenuCursor;
                return;
            }
            changeScreen(1);
        }
    }

    private static void drawList(Graphics g) {
        // The whole list is drawn only on a full redraw, a cursor move, or while the labels slide;
        // other frames repaint just the selected row.
        if (fullRedraw || languageIndex != shownLanguageIndex || messageSlide > 0 && messageHideStart != 0L) {
            int fontHeight = GfxUtil.fontHeight(GfxUtil.getFont(g));
            int count = StringTable.count();
            Vector entries = StringTable.entries();
            shownLanguageIndex = languageIndex;
            fullRedraw = false;
            if (listSpacing < 0) {
                // The paths shown here open the list only when more than one language exists, so
                // count - 1 is not zero. The gap is clamped to 0..font height: with height 160,
                // font 12 and four entries, (160 - 48) / 3 = 37 is capped to 12.
                listSpacing = (screenHeight - fontHeight * count) / (count - 1);
                if (listSpacing > fontHeight) {
                    listSpacing = fontHeight;
                } else if (listSpacing < 0) {
                    listSpacing = 0;
                }
            }
            // Centres the block of rows; with the numbers above, (160 - 48 - 36) / 2 gives a top
            // of 38.
            listTop = (screenHeight - fontHeight * count - (count - 1) * listSpacing) / 2;
            if (listTop < 0) {
                listTop = 0;
            }
            GfxUtil.setColor(g, 0);
            GfxUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GfxUtil.setColor(g, 16777215);
            for (int i = 0; i < count; i++) {
                String entry = (String) entries.elementAt(i);
                if (i == languageIndex) {
                    drawScrollingChars(g, 1, '&', '\u00a7', listTop + i * (fontHeight + listSpacing), markerWidth / 2, entry,
                            highlightColors, true, 1, screenWidth, 0);
                    selectedLanguage = entry;
                }
                GfxUtil.setColor(g, 16777215);
                GfxUtil.drawString(g, entry, 0, listTop + i * (fontHeight + listSpacing), 129);
            }
            // After a full draw listTop points at the selected row, which the per-frame lines
            // below recolour.
            listTop += languageIndex * (fontHeight + listSpacing);
        }
        menuColorIndex++;
        menuColorIndex %= highlightColors.length;
        GfxUtil.setColor(g, highlightColors[menuColorIndex]);
        GfxUtil.drawString(g, selectedLanguage, 0, listTop, 129);
        drawScrollingChars(g, 1, '&', '\u00a7', listTop, markerWidth / 2, selectedLanguage, highlightColors, true, 0, screenWidth, 0);
    }

    private static void initMenu() {
        clearMessage(0);
        clearMessage(1);
        markerWidth = Math.max(GfxUtil.charWidth(menuFont, '&'), GfxUtil.charWidth(menuFont, '\u00a7'));
        stopSound();
        // Values are target states for changeScreen; negative values are separators. Both ends are
        // separators, which moveMenuCursor's wrap-around depends on.
        menuItems = new byte[]{-1, 4, 2, 60, 40, 3, -1, 10, -1, 12, 5, -1};
        menuItemCount = 0;
        for (int i = 0; i < menuItems.length; i++) {
            // Entry 4 counts only while a game is running, and entry 12 only when more than one
            // language exists.
            if (menuItems[i] >= 0 && (menuItems[i] != 4 || gameStarted != 0) && (menuItems[i] != 12 || StringTable.count() > 1)) {
                menuItemCount++;
            }
        }
        if (headerImage == null) {
            headerImage = GfxUtil.loadImage("/h.png");
        }
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Draws the visible menu entries centred in the given area, spacing them evenly. When not all
     * fit, it scrolls the window so the cursor sits near its middle.
     */
    private static void drawMenuItems(Graphics g, byte[] items, int x, int y, int width, int height, int color, int selectedColor,
            int visibleCount) {
        int areaHeight = height == 0 ? screenHeight - y : height;
        int fontHeight = GfxUtil.fontHeight(GfxUtil.getFont(g));
        int rows;
        // Drops rows until they fit the area at one font height each.
        for (rows = visibleCount; rows * fontHeight > areaHeight; rows--) {
        }
        int gap = (areaHeight - rows * fontHeight) / (rows - 1);
        int top = y + (areaHeight - (rows * fontHeight + (rows - 1) * gap)) / 2;
        int itemsBelow = 0;
        int item = 0;
        if (rows == 1) {
            item = menuCursor;
        } else if (rows != visibleCount) {
            // not every item fits: pick the first visible item so the cursor stays near the middle
            for (int i = menuCursor + 1; i < items.length; i++) {
                if (items[i] >= 0 && (items[i] != 4 || gameStarted != 0) && (items[i] != 12 || StringTable.count() > 1)) {
                    itemsBelow++;
                }
            }
            // Counts how many visible entries to step back from the cursor. With five rows and at
            // least three entries below, skip is 2, so the cursor is the third row; with one entry
            // below it is 3, putting the cursor on the fourth row.
            int skip = (itemsBelow < rows - rows / 2 ? rows / 2 - itemsBelow : 0) + (rows - rows / 2 - 1);
            for (int index = menuCursor; index >= 0; index--) {
                if (items[index] >= 0 && (items[index] != 4 || gameStarted != 0) && (items[index] != 12 || StringTable.count() > 1)) {
                    if (skip == 0) {
                        // The draw loop increments item before use, so the window starts one index
                        // earlier.
                        item = index - 1;
                        break;
                    }
                    skip--;
                }
            }
        }
        GameLogic.prepareFrame(g);
        for (int row = 0; row < rows; row++) {
            // Advances to the next visible entry, using the same filters as initMenu.
            do {
                item++;
            } while (items[item] < 0 || items[item] == 4 && gameStarted == 0 || items[item] == 12 && StringTable.count() <= 1);
            int itemColor = item == menuCursor ? selectedColor : color;
            GfxUtil.setFont(g, menuFont);
            GfxUtil.setColor(g, itemColor);
            GfxUtil.drawString(g, labelFor(items[item]), x + width / 2, top + row * (gap + fontHeight), 133);
            if (item == menuCursor) {
                drawScrollingChars(g, 1, '&', '\u00a7', top + row * (gap + fontHeight), 10, labelFor(items[item]), highlightColors, true, 1,
                        width, x);
            }
        }
        // After a cursor move, fullRedraw stays set for one more frame.
        if (keepFullRedraw == 1) {
            keepFullRedraw = 0;
            return;
        }
        fullRedraw = false;
    }

    /**
     * Draws an image, optionally followed by text. Zero width or height arguments fall back to the
     * image size, or to the screen width.
     */
    private static void drawImageWithText(Graphics g, int x, int y, int width, int height, Image image, int srcX, int srcY,
            int imageWidth, int imageHeight, String text, int color, int spacing) {
        GfxUtil.setColor(g, color);
        if (image != null) {
            if (imageWidth == 0) {
                imageWidth = image.getWidth();
            }
            if (imageHeight == 0) {
                imageHeight = image.getHeight();
            }
            if (height == 0) {
                height = imageHeight;
            }
            // Without text the image is centred in the box and clipped to its own size.
            if (text == null) {
                if (width == 0) {
                    width = screenWidth;
                }
                g.setClip(x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, imageWidth, imageHeight);
                GfxUtil.drawImage(g, image, x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            // With a width of 0, the image and text together are centred on the screen, spacing
            // pixels apart.
            if (width == 0) {
                width = imageWidth + spacing + GfxUtil.stringWidth(menuFont, text);
                x += (screenWidth - width) / 2;
            }
            // Only the imageWidth by imageHeight part starting at srcX, srcY is shown; the text is
            // right-aligned in the box, level with the image's middle.
            g.setClip(x, y, imageWidth, imageHeight);
            GfxUtil.drawImage(g, image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            GfxUtil.drawString(g, text, x + width - GfxUtil.stringWidth(menuFont, text), y + imageHeight / 2, 134);
            return;
        }
        if (text == null) {
            return;
        }
        GfxUtil.drawString(g, text, x, y, 135);
    }

    /**
     * Moves the cursor to the next or previous visible entry, or opens the selected one.
     * horizontal 1 also accepts left and right as up and down.
     */
    private static void moveMenuCursor(int key, byte[] items, int horizontal) {
        keepFullRedraw = 1;
        if (KeyMap.isDown(key) || horizontal == 1 && KeyMap.isRight(key)) {
            // Reaching the last index while searching forward restarts at 0, and reaching 0
            // backward restarts at the end. The separators at both ends keep the cursor off them.
            while (items[++menuCursor] < 0 || state == 1 && items[menuCursor] == 4 && gameStarted == 0
                    || state == 1 && items[menuCursor] == 12 && StringTable.count() <= 1) {
                if (menuCursor == items.length - 1) {
                    menuCursor = 0;
                }
            }
            return;
        }
        if (KeyMap.isUp(key) || horizontal == 1 && KeyMap.isLeft(key)) {
            while (items[--menuCursor] < 0 || state == 1 && items[menuCursor] == 4 && gameStarted == 0
                    || state == 1 && items[menuCursor] == 12 && StringTable.count() <= 1) {
                if (menuCursor == 0) {
                    menuCursor = items.length - 1;
                }
            }
            return;
        }
        // The value of the selected entry is the target state.
        if (KeyMap.isLeftSoft(key) || KeyMap.isFire(key)) {
            changeScreen(items[menuCursor]);
        }
    }

    private static String labelFor(int item) {
        if (state == 1) {
            // On the menu, known entries get their translated labels and others go to
            // GameLogic.textFor.
            if (item == -1) {
                return "n/a";
            }
            if (item == 4) {
                if (gameStarted == 1) {
                    return StringTable.text("mre");
                }
                // Entry 4 without a running game yields an empty label and also moves the cursor
                // back to index 2.
                menuCursor = 2;
                return "";
            }
            if (item == 2) {
                return StringTable.text("mst");
            }
            if (item == 3) {
                return StringTable.text("mhe");
            }
            if (item == 10) {
                labelBuffer.setLength(0);
                labelBuffer.append(StringTable.text("mso"));
                labelBuffer.append(" ");
                // The sound entry shows its current on or off setting after the label.
                return labelBuffer.append(StringTable.text(soundOff == 1 ? "off" : "on")).toString();
            }
            if (item == 40) {
                return StringTable.text("msc");
            }
            if (item == 12) {
                return StringTable.text("mla");
            }
            if (item == 5) {
                return StringTable.text("mqu");
            }
            return GameLogic.textFor(item);
        }
        return GameLogic.textFor(item);
    }

    private static int loadConfig() {
        int loaded = 0;
        byte[] data;
        // Without a stored record nothing changes, so the defaults stay and 0 tells loadResources
        // no config exists.
        if ((data = GfxUtil.readRecord("Cfg")) == null) {
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dStream = new DataInputStream(bais);
        try {
            // The layout is a non-zero flag byte, then the int language, the sound byte, the
            // level byte and the UTF name. saveConfig must write the same order. If reading fails
            // partway, fields already read keep their new values and 0 is returned.
            if (dStream.readByte() != 0) {
                languageIndex = dStream.readInt();
                soundOff = dStream.readByte();
                level = dStream.readByte();
                playerName = dStream.readUTF();
                loaded = 1;
            }
        } catch (Exception e) {
        }
        // The streams are closed separately so a failure in one does not skip the other.
        try {
            dStream.close();
        } catch (Exception e) {
        }
        try {
            bais.close();
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Writes the layout loadConfig expects. A successful write marks the config as loaded, so the
     * saved language counts as valid from then on; failures are ignored.
     */
    private static void saveConfig() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dStream = new DataOutputStream(baos);
        try {
            dStream.writeByte(1);
            dStream.writeInt(languageIndex);
            dStream.writeByte(soundOff);
            dStream.writeByte(level);
            dStream.writeUTF(playerName);
            GfxUtil.writeRecord("Cfg", baos.toByteArray());
            configLoaded = 1;
        } catch (Exception e) {
        }
        try {
            dStream.close();
        } catch (Exception e) {
        }
        try {
            baos.close();
        } catch (Exception e) {
        }
    }

    // draws rows of marker characters left and right of the text with cycling colours
    private static void drawScrollingChars(Graphics g, int count, char leftChar, char rightChar, int y, int padding, String text,
            int[] colors, boolean swap, int recenter, int width, int x) {
        // Draws count marker characters on each side of text, cycling their colours each call.
        if (markerWidth == 0) {
            markerWidth = Math.max(GfxUtil.charWidth(menuFont, leftChar), GfxUtil.charWidth(menuFont, rightChar));
        }
        // With recenter 1, markerX becomes the left edge of text centred in width from x.
        // Otherwise the previous call's value is reused, which drawList's per-frame call does.
        if (recenter == 1) {
            markerX = (width - GfxUtil.stringWidth(GfxUtil.getFont(g), text)) / 2 + x;
        }
        // A count of 0 fills the space from the left edge of the screen to the text.
        if (count == 0) {
            count = markerX / markerWidth + 1;
        }
        markerColorIndex++;
        markerColorIndex %= colors.length;
        // swap exchanges the two characters and which side gets the forward colour order.
        if (swap) {
            char temp = leftChar;
            leftChar = rightChar;
            rightChar = temp;
        }
        int forwardColor = markerColorIndex;
        int backwardColor = markerColorIndex + count;
        while (backwardColor >= colors.length) {
            backwardColor -= colors.length;
        }
        // With one marker the left one ends padding pixels before the text and the right one
        // starts padding pixels after it. markerX 50, padding 10, marker width 8 and text 60 put
        // them at x 32 and x 120.
        int leftStart = markerX + markerSpread - padding - markerWidth;
        int rightStart = markerX - markerSpread + padding - markerWidth + GfxUtil.stringWidth(GfxUtil.getFont(g), text) + count * markerWidth;
        for (int i = 0; i < count; i++) {
            forwardColor++;
            forwardColor %= colors.length;
            if (--backwardColor < 0) {
                backwardColor = colors.length - 1;
            }
            int rightColor;
            int leftColor;
            if (swap) {
                rightColor = forwardColor;
                leftColor = backwardColor;
            } else {
                leftColor = forwardColor;
                rightColor = backwardColor;
            }
            // Extra markers stack outward one marker width apart, the last one drawn nearest the
            // text.
            int shift = (i + 1 - count) * markerWidth;
            int rightX = rightStart + shift;
            int leftX = shift + leftStart;
            GfxUtil.setColor(g, colors[leftColor]);
            GfxUtil.drawChar(g, leftChar, leftX, y, 0);
            GfxUtil.setColor(g, colors[rightColor]);
            GfxUtil.drawChar(g, rightChar, rightX, y, 0);
        }
    }

    /**
     * With loop 0, a request for the track already playing is ignored, and nothing plays while
     * sound is off.
     */
    public static void playMusic(int index, int loop) {
        if (loop == 0 && currentMusic == index || soundManager == null) {
            return;
        }
        if (soundOff == 0) {
            currentMusic = index;
            soundManager.play(index, loop);
        }
        // A looping request clears currentMusic to -1, so a later request for the same index goes
        // through even with loop 0.
        if (loop != 0 && currentMusic > -1) {
            currentMusic = -1;
        }
    }

    public static void stopSound() {
        // -2 means nothing playing, so the next playMusic for any index goes through.
        currentMusic = -2;
        if (soundManager != null) {
            soundManager.stop();
        }
    }
}
