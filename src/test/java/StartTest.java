import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public class StartTest {

    @Test
    public void splashMovesOnByItselfToTheLanguageListOnTheFirstStart() throws Exception {
        // Set before start, so the language list opens on German, index 1.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start();
        assertEquals(0, Phone.state());
        // While loading, each progress step paints the splash once, not over and over.
        int painted = ((Integer) Phone.get(GameScreen.class, "paintCount")).intValue();
        // Fewer than 100 paints in 200 ms shows the splash is not repainted in a loop.
        Thread.sleep(200);
        assertTrue(((Integer) Phone.get(GameScreen.class, "paintCount")).intValue() - painted < 100);
        Phone.waitFor(12);
        // The list opens on the phone's language, whose texts show while none is chosen.
        assertEquals(1, GameScreen.languageIndex);
        // With no language chosen, text() uses the phone language's texts and returns an unknown
        // key unchanged.
        assertEquals(null, StringTable.current());
        assertEquals("Neues Spiel", StringTable.text("mst"));
        assertEquals("nokey", StringTable.text("nokey"));
        // The host's display shows the list's black background.
        Thread.sleep(300);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        // The mask drops alpha, so the pixel at (5, 5) must be black.
        assertEquals(0, shown.getRGB(5, 5) & 0xffffff);
    }
}
