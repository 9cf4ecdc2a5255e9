/*
 * Counts the language files by probing /lang0.txt, /lang1.txt and on until one is absent, and
 * loads the texts of /lang0.txt into a static table. get and languageCount read these statics;
 * Engine shows item 12 only when more than one file exists.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

// The texts of the first language: /lang0.txt, a line "key=text" each (UTF-8); /lang1.txt and on would be more languages.
public final class Strings {

    // What a key that the file does not hold shows.
    public static final String MISSING = "?";

    private static final Hashtable texts = new Hashtable();
    private static int languages;

    public Strings() {
        while (Strings.class.getResourceAsStream("/lang" + languages + ".txt") != null) {
            languages++;
        }
        try {
            InputStream in = Strings.class.getResourceAsStream("/lang0.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\n') {
                    // Carriage returns are dropped, so lines ended by CR LF parse like lines ended
                    // by LF.
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }
                int split = line.toString().indexOf('=');
                // split > 0 skips lines with no '=' or with an empty key. The text keeps any later
                // '=', and a repeated key keeps its last text.
                if (split > 0) {
                    texts.put(line.toString().substring(0, split), line.toString().substring(split + 1));
                }
                line.setLength(0);
            }
            reader.close();
        } catch (Exception e) {
        }
    }

    public static String get(String key) {
        String text = (String) texts.get(key);
        return text != null ? text : MISSING;
    }

    public static int languageCount() {
        return languages;
    }
}
