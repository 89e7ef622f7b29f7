import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It makes the one GameScreen, which runs everything else.
 */
public final class Init extends MIDlet {

    public final void startApp() {
        // startApp comes again after a pause, but the canvas is made only once.
        if (GameScreen.instance == null) {
            new GameScreen(this, Display.getDisplay(this));
        }
    }

    public final void pauseApp() {
        // GameScreen.hideNotify already pauses a running game.
    }

    public final void destroyApp(boolean unconditional) {
        // Tells the host that the MIDlet has finished, whether or not unconditional is set.
        notifyDestroyed();
    }
}
