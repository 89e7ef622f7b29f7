import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashMovesOnByItselfToTheLanguageListOnTheFirstStart() throws Exception {
        System.setProperty("microedition.locale", "de-DE");
        Phone.start();
        assertEquals(0, Phone.state());
        Phone.waitFor(12);
        // The list opens on the phone's language, whose texts show while none is chosen.
        assertEquals(1, GameScreen.languageIndex);
        assertEquals(null, StringTable.current());
        assertEquals("Neues Spiel", StringTable.text("mst"));
        assertEquals("nokey", StringTable.text("nokey"));
    }
}
