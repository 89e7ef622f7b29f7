/*
 * Starts the phone fresh on the language list, picks the second language and checks the texts and
 * the saved setting, then reopens the list from the menu and returns to the first language.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void choosingALanguageSwitchesTheTextsAndIsSaved() throws Exception {
        Phone.start();
        Phone.waitFor(12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1);
        assertEquals("Deutsch", StringTable.current());
        assertEquals("Neues Spiel", StringTable.text("mst"));
        // The four bytes after the record's first byte hold the chosen language's index.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(GfxUtil.readRecord("Cfg"), 1, 4)).readInt());
        // The menu entry opens the list again.
        Phone.choose(12);
        Phone.waitFor(12);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        assertEquals("English", StringTable.current());
        assertEquals("New game", StringTable.text("mst"));
    }
}
