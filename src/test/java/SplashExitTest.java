/*
 * Checks that the right soft key on the splash ends the game thread within 20 seconds while the
 * state stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SplashExitTest {

    @Test
    public void rightSoftKeyOnTheSplashEndsTheProgram() throws Exception {
        Phone.start();
        GameScreen.instance.keyPressed(Phone.SOFT_RIGHT);
        GameScreen.thread.join(20000);
        assertFalse(GameScreen.thread.isAlive());
        assertEquals(0, Phone.state());
    }
}
