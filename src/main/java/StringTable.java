import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The texts in several languages, read from a UTF-8 resource. The first line names the languages
 * as code=Name separated by |, each other line is key=text|text with one text a language in that
 * order, and ^ in a text is a line break.
 */
public final class StringTable {
    // The language whose code begins the phone's microedition.locale, else 0.
    public static int defaultIndex;
    private static Vector names = new Vector();
    private static Hashtable texts = new Hashtable();
    // -1 until a language is chosen.
    private static int currentIndex = -1;

    public StringTable(String path) {
        String data = read(path);
        String locale = System.getProperty("microedition.locale");
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            start = end + 1;
            int equals = line.indexOf('=');
            // Lines without '=', such as blank lines, are skipped.
            if (equals < 0) {
                continue;
            }
            // The first line holding '=' is taken as the language line.
            if (names.size() == 0) {
                // The first line: code=Name|code=Name
                Vector languages = split(line);
                for (int i = 0; i < languages.size(); i++) {
                    String language = (String) languages.elementAt(i);
                    String code = language.substring(0, language.indexOf('='));
                    // A prefix match: code "de" matches locale "de-DE". When more than one
                    // matches, the last one wins.
                    if (locale != null && locale.startsWith(code)) {
                        defaultIndex = i;
                    }
                    // Keeps only the Name after '='; the list position is the language index.
                    names.addElement(language.substring(code.length() + 1));
                }
            } else {
                // ^ is replaced before splitting. A row needs one text for each language, since
                // text indexes it by language.
                Vector values = split(line.substring(equals + 1).replace('^', '\n'));
                String[] row = new String[values.size()];
                values.copyInto(row);
                // A repeated key replaces the earlier row.
                texts.put(line.substring(0, equals), row);
            }
        }
    }

    private static Vector split(String line) {
        Vector parts = new Vector();
        int start = 0;
        int bar;
        while ((bar = line.indexOf('|', start)) >= 0) {
            parts.addElement(line.substring(start, bar));
            start = bar + 1;
        }
        parts.addElement(line.substring(start));
        return parts;
    }

    private static String read(String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream in = StringTable.class.getResourceAsStream(path);
            int b;
            while ((b = in.read()) != -1) {
                baos.write(b);
            }
            in.close();
            // The bytes are decoded as UTF-8 all together. A missing resource gives "", so there
            // are no languages or texts.
            return new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static int count() {
        return names.size();
    }

    public static Vector entries() {
        return names;
    }

    public static void setCurrent(String name) {
        // A name that is not in the list gives -1, so the default language is used again.
        currentIndex = names.indexOf(name);
    }

    public static String current() {
        return currentIndex < 0 ? null : (String) names.elementAt(currentIndex);
    }

    /**
     * The text in the current language, or in the default one while none is chosen. An unknown
     * key gives the key itself.
     */
    public static String text(String key) {
        String[] row = (String[]) texts.get(key);
        if (row == null) {
            return key;
        }
        return row[currentIndex < 0 ? defaultIndex : currentIndex];
    }
}
