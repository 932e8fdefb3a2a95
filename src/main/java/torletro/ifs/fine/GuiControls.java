/*
 * Builds the Swing control window that accompanies a Fine window and turns each button click into
 * a call of main.execKeyCommand with either a key code or a typed character; the key in
 * parentheses on a label is the one that click emulates. The constructor stores main before
 * running buildGUI, because buildGUI asks main for its key listener. Key events from focused
 * buttons are relayed to that listener except Enter, while the read-only console receives it
 * unfiltered. The console, handed out by getConsole, offers a copy popup, and the frame disposes
 * itself once main's window has been closed.
 */
package torletro.ifs.fine;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class GuiControls extends JFrame {
    /**
     * Receiver of every button command and source of the key listener; must be set before buildGUI
     * runs.
     */
    Fine main;
    /**
     * Output area created in buildGUI; users can select and copy text but not edit it.
     */
    JTextArea console;

    public GuiControls(Fine f) {
        super(Translator.t("IFS-Fraktale - Steuerung"));
        main = f;
        // windowClosed fires after main has been disposed, so this control frame follows it
        // instead of staying open on its own.
        main.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosed(WindowEvent e) {
                dispose();
            }
        });
        buildGUI();
    }

    private void buildGUI() {

        // Lets the shortcuts keep working while a button holds keyboard focus, by forwarding each
        // key event to main's listener. Enter is held back, so from this window Enter reaches main
        // only through the acceptMutation button's keyAction.
        KeyListener keyRelay = new KeyListener() {
            public void keyTyped(KeyEvent e) {
                // Enter umgeht Button
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    main.getKeyListener().keyTyped(e);
                }
            }

            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    main.getKeyListener().keyReleased(e);
                }
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    main.getKeyListener().keyPressed(e);
                }
            }
        };

        setLayout(new BorderLayout());
        // 20 rows by 120 columns in a monospaced font, so column-aligned text printed here lines
        // up.
        console = new JTextArea(20,120);
        console.setEditable(false);
        console.setFont(new Font("monospaced", Font.PLAIN, 14));
        // Unlike the buttons, the console gets main's listener directly, so Enter typed here is
        // delivered too.
        console.addKeyListener(main.getKeyListener());
        add(new JScrollPane(console), BorderLayout.CENTER);

        // Glue before and after the columns splits spare width evenly and keeps the button columns
        // centred.
        Box buttonCols = Box.createHorizontalBox();
        add(buttonCols, BorderLayout.NORTH);
        buttonCols.add(Box.createGlue());

        // The call order fixes the columns from left to right: colours, view, history, file.
        addColorButtons(keyRelay, buttonCols);
        addViewButtons(keyRelay, buttonCols);
        addHistoryButtons(keyRelay, buttonCols);
        addFileButtons(keyRelay, buttonCols);

        buttonCols.add(Box.createGlue());

        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it.
        console.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                processEvent(e);
            }

            public void mouseReleased(MouseEvent e) {
                processEvent(e);
            }

            public void processEvent(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The copy action comes from the console's action map and acts on the focused
                    // text component, so focus is moved to the console before the menu is shown.
                    console.requestFocus();
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem copy = new JMenuItem(console.getActionMap().get("copy-to-clipboard"));
                    // Copy is enabled only when the selection is non-empty; the menu is rebuilt on
                    // every trigger, so this state is always current.
                    copy.setEnabled(console.getSelectionEnd() != console.getSelectionStart());
                    copy.setText(Translator.t("Copy"));
                    menu.add(copy);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Adds the file column: three buttons in a five-row grid, each click sending its label's
     * character through charAction.
     */
    public void addFileButtons(KeyListener keyRelay, Box buttonCols) {
        Box b = Box.createVerticalBox();
        buttonCols.add(padBottom(b));
        b.add(new JLabel(Translator.t("Datei"),SwingConstants.CENTER));
        JPanel p = new JPanel(new GridLayout(5,1));
        b.add(p);
        JButton save = new JButton(Translator.t("Speichern")+" (D)");
        JButton showData = new JButton(Translator.t("Daten Zeigen")+" (d)");
        JButton load = new JButton(Translator.t("Laden")+" (r)");
        p.add(save);
        p.add(showData);
        p.add(load);

        save.addKeyListener(keyRelay);
        showData.addKeyListener(keyRelay);
        load.addKeyListener(keyRelay);
        save.addActionListener(charAction('D'));
        showData.addActionListener(charAction('d'));
        load.addActionListener(charAction('r'));
    }

    /**
     * Adds the history column; Page Up and Page Down serve forward and back, and accepting a
     * mutation is sent as VK_ENTER.
     */
    public void addHistoryButtons(KeyListener keyRelay, Box buttonCols) {
        Box b = Box.createVerticalBox();
        buttonCols.add(padBottom(b));
        b.add(new JLabel(Translator.t("Verlauf"),SwingConstants.CENTER));
        JPanel p = new JPanel(new GridLayout(5,1));
        b.add(p);
        JButton newFractal = new JButton(Translator.t("Neues Fraktal")+" (n)");
        JButton back = new JButton(Translator.t("Verlauf zurück (Bild \u2193)"));
        JButton forward = new JButton(Translator.t("Verlauf vor (Bild \u2191)"));
        JButton mutate = new JButton(Translator.t("Mutieren")+" (m)");
        JButton acceptMutation = new JButton(Translator.t("Mutation akzeptieren"));
        p.add(newFractal);
        p.add(back);
        p.add(forward);
        p.add(mutate);
        p.add(acceptMutation);

        newFractal.addKeyListener(keyRelay);
        back.addKeyListener(keyRelay);
        forward.addKeyListener(keyRelay);
        mutate.addKeyListener(keyRelay);
        acceptMutation.addKeyListener(keyRelay);

        newFractal.addActionListener(charAction('n'));
        mutate.addActionListener(charAction('m'));
        forward.addActionListener(keyAction(KeyEvent.VK_PAGE_UP));
        back.addActionListener(keyAction(KeyEvent.VK_PAGE_DOWN));
        acceptMutation.addActionListener(keyAction(KeyEvent.VK_ENTER));
    }

    /**
     * Adds the view and calculation column, with printable shortcuts sent as characters and
     * function or arrow keys sent as key codes.
     */
    public void addViewButtons(KeyListener keyRelay, Box buttonCols) {
        Box b = Box.createVerticalBox();
        buttonCols.add(padBottom(b));
        b.add(new JLabel(Translator.t("Ansicht/Berechnung"),SwingConstants.CENTER));
        // Ten grid cells filled row by row in the order of the add calls below.
        JPanel p = new JPanel(new GridLayout(5,2));
        b.add(p);
        JButton windowBigger = new JButton(Translator.t("Fenster größer") +" (*)");
        JButton windowSmaller = new JButton(Translator.t("Fenster kleiner") +" (/)");
        JButton fractalBigger = new JButton(Translator.t("Fraktal größer") +" (+)");
        JButton fractalSmaller = new JButton(Translator.t("Fraktal kleiner") +" (-)");
        JButton up = new JButton(Translator.t("Hoch"));
        JButton down = new JButton(Translator.t("Runter"));
        JButton left = new JButton(Translator.t("Links"));
        JButton right = new JButton(Translator.t("Rechts"));
        JButton adjust = new JButton(Translator.t("Justieren")+" (a)");
        JButton antiAliasing = new JButton(Translator.t("Anti-Aliasing")+" (F1)");
        JButton smartRender = new JButton(Translator.t("Schlau rendern")+" (F3)");
        JButton resume = new JButton(Translator.t("Berechnung fortsetzen")+" (i)");
        JButton stop = new JButton(Translator.t("Berechnung anhalten")+" (Esc)");
        JButton animation = new JButton(Translator.t("Animation")+" (@)");

        // With two columns, the smaller variants land on the left and the bigger ones on the right
        // of the first two rows; stop ends up at the bottom right.
        p.add(windowSmaller);
        p.add(fractalSmaller);
        p.add(windowBigger);
        p.add(fractalBigger);
        p.add(adjust);
        p.add(antiAliasing);
        p.add(smartRender);
        p.add(animation);
        p.add(resume);
        p.add(stop);

        windowSmaller.addKeyListener(keyRelay);
        windowBigger.addKeyListener(keyRelay);
        fractalSmaller.addKeyListener(keyRelay);
        fractalBigger.addKeyListener(keyRelay);
        up.addKeyListener(keyRelay);
        down.addKeyListener(keyRelay);
        left.addKeyListener(keyRelay);
        right.addKeyListener(keyRelay);
        adjust.addKeyListener(keyRelay);
        antiAliasing.addKeyListener(keyRelay);
        smartRender.addKeyListener(keyRelay);
        resume.addKeyListener(keyRelay);
        stop.addKeyListener(keyRelay);
        animation.addKeyListener(keyRelay);

        windowSmaller.addActionListener(charAction('/'));
        windowBigger.addActionListener(charAction('*'));
        fractalSmaller.addActionListener(charAction('-'));
        fractalBigger.addActionListener(charAction('+'));
        left.addActionListener(keyAction(KeyEvent.VK_LEFT));
        right.addActionListener(keyAction(KeyEvent.VK_RIGHT));
        up.addActionListener(keyAction(KeyEvent.VK_UP));
        down.addActionListener(keyAction(KeyEvent.VK_DOWN));
        adjust.addActionListener(charAction('a'));
        antiAliasing.addActionListener(keyAction(KeyEvent.VK_F1));
        smartRender.addActionListener(keyAction(KeyEvent.VK_F3));
        resume.addActionListener(charAction('i'));
        animation.addActionListener(charAction('@'));
        stop.addActionListener(keyAction(KeyEvent.VK_ESCAPE));
    }

    /**
     * Adds the colour column; the panel is filled after being placed, which Swing allows because
     * containers are linked by reference.
     */
    public void addColorButtons(KeyListener keyRelay, Box buttonCols) {
        Box b = Box.createVerticalBox();
        b.add(new JLabel(Translator.t("Farben"),SwingConstants.CENTER));
        JPanel p = new JPanel(new GridLayout(5,1));
        buttonCols.add(padBottom(b));
        JButton newColors = new JButton(Translator.t("Neue Farben")+" (c)");
        JButton gammaPlus = new JButton("Gamma + (G)");
        JButton gammaMinus = new JButton("Gamma - (g)");
        JButton vibrancyPlus = new JButton("Vibrancy + (V)");
        JButton vibrancyMinus = new JButton("Vibrancy - (v)");

        b.add(p);
        p.add(newColors);
        p.add(gammaPlus);
        p.add(gammaMinus);
        p.add(vibrancyPlus);
        p.add(vibrancyMinus);
        newColors.addActionListener(charAction('c'));
        gammaPlus.addActionListener(charAction('G'));
        gammaMinus.addActionListener(charAction('g'));
        vibrancyPlus.addActionListener(charAction('V'));
        vibrancyMinus.addActionListener(charAction('v'));

        newColors.addKeyListener(keyRelay);
        gammaPlus.addKeyListener(keyRelay);
        gammaMinus.addKeyListener(keyRelay);
        vibrancyPlus.addKeyListener(keyRelay);
        vibrancyMinus.addKeyListener(keyRelay);
    }

    // Button-Klick wie Tastendruck mit Tastencode behandeln
    public ActionListener keyAction(final int keyCode) {
        // The click carries the captured key code with char 0, whereas charAction sends key code
        // -1 with the captured char.
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                main.execKeyCommand(keyCode, (char)0);
            }
        };
    }

    // Button-Klick wie getipptes Zeichen behandeln
    public ActionListener charAction(final char keyChar) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                main.execKeyCommand(-1,keyChar);
            }
        };
    }


    /**
     * Places c above ten glue components that take up any spare height, so a column that is
     * shorter than its neighbours stays aligned to the top.
     */
    public Box padBottom(JComponent c) {
        Box b = Box.createVerticalBox();
        b.add(c);
        for (int i=0; i<10; i++) {
            b.add(Box.createGlue());
        }
        return b;
    }


    /**
     * Returns the area created in buildGUI, which is never null once the constructor has finished.
     */
    public JTextArea getConsole() {
        return console;
    }
}
