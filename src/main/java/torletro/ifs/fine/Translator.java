package torletro.ifs.fine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Translator {
    /**
     * Translators are keyed by language code only, so country variants of a language share one
     * translator.
     */
    static Map<String, Translator> translators = new HashMap<>();
    boolean quiet = false;

    public static synchronized void addTranslator(String lang, Translator tr) {
        translators.put(lang, tr);
    }

    public static void addTranslator(Locale loc, Translator tr) {
        translators.put(loc.getLanguage(), tr);
    }

    static Translator std;

    /**
     * This is needed after the default locale changes or translators are added after first use,
     * since stdTranslator caches its choice.
     */
    public static synchronized void resetStdTranslator() {
        std = null;
    }

    public static synchronized Translator stdTranslator() {
        // The fallback order is the default locale's language, then English, then an empty quiet
        // translator that returns every string unchanged without logging.
        if (std == null) {
            Locale loc = Locale.getDefault();
            String lang = loc.getLanguage();
            std = translators.get(lang);
            if (std == null)
                std = translators.get(Locale.ENGLISH.getLanguage());
            if (std == null)
                std = new Translator(true);
        }
        return std;
    }

    public static String t(String orig, Object... args) {
        return stdTranslator().tr(orig, args);
    }

    private Map<String, String> trMap = new HashMap<>();

    public Translator() {
    }

    public Translator(boolean quiet) {
        this.quiet = quiet;
    }

    public Translator def(String orig, String translated) {
        trMap.put(orig, translated);
        return this;
    }

    /**
     * tr is the main translation function.
     *
     * @param orig the string to translate
     * @param args First %0, then %1 etc. "%%" will lead to a '%'
     * @return the translated string with the arguments inserted
     */
    public String tr(String orig, Object... args) {
        String translated = trMap.get(orig);
        if (translated == null) {
            if (!quiet)
                System.err.println("Untranslated string '" + orig + "'");
            translated = orig;
        }
        // A string without '%' is returned as is, and the arguments are ignored.
        if (translated.indexOf('%') == -1)
            return translated;

        // Else format the string
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < translated.length(); i++) {
            char c = translated.charAt(i);
            if (c == '%') {
                // Start of a position
                i++;
                if (i >= translated.length()) {
                    ret.append('%');
                    break;
                }
                c = translated.charAt(i);
                if (c == '%')
                    // literal %
                    ret.append('%');
                else if (c == ' ') {
                    // We're just going on
                } else if (c >= '0' && c <= '9') {
                    // Parse that number
                    int num = 0;
                    // Multi-digit indices are read whole, so "%12" uses args[12]. Example: "%0 of
                    // %1" with 3 and 5 gives "3 of 5".
                    for (; i < translated.length() && (c = translated.charAt(i)) >= '0' && c <= '9'; i++)
                        num = (num * 10) + (c - '0');
                    // Back to the last digit, the outer loop advances past it
                    i--;
                    // An index at or beyond args.length throws ArrayIndexOutOfBoundsException.
                    ret.append(args[num]);
                } else {
                    // Something read, just the % and this char
                    ret.append('%').append(c);
                }
            } else {
                ret.append(c);
            }
        }
        return ret.toString();
    }

}
