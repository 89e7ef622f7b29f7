import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the soft keys on the canvas as Commands, for phones that hand soft keys over that way.
 * GameScreen.commandAction tells them apart by their label objects, so the two labels differ.
 */
public final class MenuView {

    public MenuView(Display display) {
        GameScreen.leftCommand = new Command("Left", Command.BACK, 1);
        GameScreen.rightCommand = new Command("Right", Command.SCREEN, 1);
        // The display's setCurrent may not have taken effect yet; the canvas is its current then.
        Displayable current = display.getCurrent() != null ? display.getCurrent() : GameScreen.instance;
        // Both commands go on the same displayable as each other, so a phone gets both soft keys
        // there.
        current.addCommand(GameScreen.leftCommand);
        current.addCommand(GameScreen.rightCommand);
    }
}
