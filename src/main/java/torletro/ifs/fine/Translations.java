/*
 * Builds two translation tables when the class is initialized and registers them with Translator.
 * The table under Locale.ENGLISH maps German UI strings to English, and the one under
 * Locale.GERMAN maps English strings to German. Both tables also define the ":helpmessage" key,
 * which holds the full key-binding help text. Each table is filled completely with def calls
 * before Translator.addTranslator receives it, and this registration runs once per class
 * initialization. Calling load() is the way to trigger it.
 */
package torletro.ifs.fine;

import java.util.Locale;

public class Translations {

    /**
     * The empty body is enough. Invoking a static method forces the JVM to initialize the class,
     * which runs the static block below once, so later calls have no further effect.
     */
    public static void load() {
    }

    static {
        // This is the English table. Its keys are the German strings the interface is written in,
        // so a German phrase used as a key yields its English counterpart.
        Translator t = new Translator(true);
        t.def("bilder", "images");
        // Unlike the other keys, ":helpmessage" begins with a colon. Its value is one multi-line
        // string with one binding per line, padded with spaces so the descriptions line up in a
        // column.
        t.def(":helpmessage",
                "Keys:\nPGDN        history back\nPGUP        history forward\nUCASE D     save image and data\nUCASE F     add many points without rendering\nLCASE f     add many points with rendering\nLCASE i     add points, render after each 110 million points\n*           bigger window\n/           smaller window\nLCASE r     restore from text file\nUCASE R     overwrite image associated to the loaded text file\nLEFT        move fractal\nRIGHT       move fractal\nUP          move fractal\nDOWN        move fractal\n+           resize fractal\n-           resize fractal\nLCASE a     adjust fractal size and position\nLCASE c     new Colors\nUCASE G     brighter, but less colorful (Gamma)\nUCASE V     increase 'vibrancy'\nLCASE v     decrease 'vibrancy'\nLCASE g     darker, but more colorful (Gamma)\nLCASE m     little parameter alteration (without adding to history)\nENTER       add last product of LCASE m command to history\nF1          turn antialiasing on/off\n?           display this text");
        t.def("IFS-Fraktale - Ansicht", "IFS fractals - View");
        t.def("IFS-Fraktale - Steuerung", "IFS fractals - Controls");
        t.def("Mindestens 3 Fraktale im Verlauf benötigt", "At least 3 fractals required in history");
        t.def("Neue Farben", "New colors");
        t.def("Farben", "Colors");
        t.def("Datei", "File");
        t.def("Speichern", "Save");
        t.def("Daten Zeigen", "Show data");
        t.def("Laden", "Load");
        t.def("Verlauf zurück (Bild ↓)", "History back (PgDn)");
        t.def("Verlauf vor (Bild ↑)", "History forward (PgUp)");
        t.def("Mutieren", "Mutate");
        t.def("Mutation akzeptieren", "Accept mutation");
        t.def("Verlauf", "History");
        t.def("Ansicht/Berechnung", "View/Calculation");
        t.def("Fenster größer", "Bigger window");
        t.def("Fenster kleiner", "Smaller window");
        t.def("Fraktal größer", "Bigger fractal");
        t.def("Fraktal kleiner", "Smaller fractal");
        t.def("Hoch", "Up");
        t.def("Runter", "Down");
        t.def("Links", "Left");
        t.def("Rechts", "Right");
        t.def("Justieren", "adjust");
        t.def("Anti-Aliasing", "Antialiasing");
        t.def("Schlau rendern", "Smart render");
        t.def("Berechnung fortsetzen", "Continue calculation");
        t.def("Berechnung anhalten", "Stop calculation");
        t.def("Animation", "Animation");
        t.def("Fraktaldaten eingeben", "Enter fractal data");
        t.def("Neues Fraktal", "New fractal");
        t.def("Aktuelles Fraktal ist nicht aus Textdatei geladen", "Current fractal has not been loaded from a text file");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");
        t.def("", "");

        // Registration comes after every def, so the table handed to Translator is already fully
        // populated for Locale.ENGLISH.
        Translator.addTranslator(Locale.ENGLISH, t);
        // This is the German table, which works in the opposite direction: its keys are English
        // phrases and its values are German.
        Translator t1 = new Translator(true);
        // This uses the same key as the English help text and lists the same bindings. The Gamma
        // and 'Vibrancy' lines appear in a different order than in the English text: G, g, V, v
        // here versus G, V, v, g there.
        t1.def(":helpmessage",
                "Tasten:\nBild runter   zurück im Verlauf\nBild hoch     vorwärts im Verlauf\nGroß D        Bild und Textdatei Speichern\nGroß F        viele Punkte hinzufügen, ohne zwischendurch zu zeichnen\nKlein f       viele Punkte hinzufügen und zwischendurch zeichnen\nKlein i       Immer punkte hinzufügen, Bildaufbau nach jeweils 110 Millionen Punkten\n*             größeres Fenster\n/             kleineres Fenster\nKlein r       aus Textdatei wiederherstellen\nGroß R        Bilddatei zur geladenen Textdatei überschreiben\nLINKS         Fraktal bewegen\nRECHTS        Fraktal bewegen\nHOCH          Fraktal bewegen\nRUNTER        Fraktal bewegen\n+             Fraktal vergrößern\n-             Fraktal verkleinern\nKlein a       Größe und Position justieren\nKlein c       neue Farben\nGroß G        heller, aber weniger bunt (Gamma)\nKlein g       dunkler, aber bunter (Gamma)\nGroß V        'Vibrancy' erhöhen\nKlein v       'Vibrancy' verringern\nKlein m       kleine Parameteränderung (Ohne zu Verlauf hinzuzufügen)\nEingabe       letztes Produkt von Befehl 'klein m' zum Verlauf hinzufügen\nF1            Anti-Aliasing an/aus\n?             Diesen Text anzeigen");
        // These English keys are status and dialog phrases. "ON" and "OFF" are separate keys from
        // the sentences they complete, such as "Antialiasing is now".
        t1.def("Re-saved image", "Bild neu gespeichert");
        t1.def("Saved as", "Gespeichert als");
        t1.def("Antialiasing is now", "Anti-Aliasing ist jetzt");
        t1.def("ON", "AN");
        t1.def("OFF", "AUS");
        t1.def("Calculation Method is now", "Berechnungs-Methode ist jetzt");
        t1.def("'Random game'", "'Zufallspiel'");
        t1.def("'Deterministic transformation'", "'Deterministische Transformation'");
        t1.def("Smart render is now", "Schlau Rendern ist jetzt");
        t1.def("Could not save. Here are the data:", "Konnte nicht speichern. Hier sind die Daten:");
        t1.def("Syntax error", "Syntaxfehler");
        t1.def("Copy", "Kopieren");
        t1.def("Paste", "Einfügen");
        t1.def("", "");
        t1.def("", "");
        t1.def("", "");

        // The German table is registered last. Locale.GERMAN lookups use only entries defined
        // through t1, and t stays bound to Locale.ENGLISH.
        Translator.addTranslator(Locale.GERMAN, t1);
    }


}
