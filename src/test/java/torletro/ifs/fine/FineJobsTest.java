/*
 * Drives the whole program through Fine.main and its key handler: before each test the view and
 * controls windows are found, then keys go through execKeyCommand and the test reads the drawing
 * buffer, the console, the history, the palette or the engine state. Keys that start a calculation
 * are followed by a wait until the calculator exists. The view is sampled until two looks agree,
 * so a half-done drawing is never measured. Afterwards the calculator is halted and both windows
 * are hidden, and the saving test deletes the files it made.
 */
package torletro.ifs.fine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the program, through Fine and its keys as Fine.main() joins them */
public class FineJobsTest {
	/**
	 * The view window and the controls window, picked from the visible frames after Fine.main.
	 */
	Fine f;
	GuiControls gui;

	@Before
	public void start() throws Exception {
		start(Locale.ENGLISH);
	}

	/**
	 * Sets the default locale before resetting the translator, so the new windows show their texts
	 * in that language; the language test calls this a second time.
	 */
	void start(Locale language) throws Exception {
		Locale.setDefault(language);
		Translator.resetStdTranslator();
		Fine.main(new String[0]);
		// Selects by type and visibility, since the hidden windows of earlier tests are still
		// listed.
		for (Frame fr : Frame.getFrames()) {
			if (fr instanceof Fine && fr.isVisible())
				f = (Fine) fr;
			if (fr instanceof GuiControls && fr.isVisible())
				gui = (GuiControls) fr;
		}
		running();
	}

	/** Waits until the calculation that a key started has begun */
	void running() throws InterruptedException {
		// Polls at most 100 times 20 ms, about two seconds, and returns even if calcer stays null.
		for (int t = 0; t < 100 && f.calcer == null; t++)
			Thread.sleep(20);
	}

	@After
	public void stop() {
		f.haltCalculatorThread();
		f.setVisible(false);/*disposing all windows would end the event thread*/
		gui.setVisible(false);
	}

	/**
	 * Passes the key code with char 0; key(char) passes -1 with the character instead.
	 */
	void key(int code) {
		f.execKeyCommand(code, 0);
	}

	void key(char ch) {
		f.execKeyCommand(-1, ch);
	}

	/** A key that starts a calculation */
	void run(int code) throws InterruptedException {
		key(code);
		running();
	}

	void run(char ch) throws InterruptedException {
		key(ch);
		running();
	}

	String console() {
		return gui.getConsole().getText();
	}

	/** The fractal's data as 'D' writes it */
	String data() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		f.printData(new TextAreaPrinter(null, new PrintStream(b)));
		return b.toString();
	}

	/** {lit pixels, width and height of the lit area} of the view, once it has any and two looks agree */
	int[] view() throws InterruptedException {
		int[] last = null;
		// Up to 600 looks 100 ms apart, about a minute; if the view never settles the result is
		// all zeros.
		for (int t = 0; t < 600; t++) {
			// The bounds start inverted; with nothing lit the width comes out as -twidth, but n is
			// then 0 and such a look never returns.
			int minX = f.twidth, maxX = -1, minY = f.height, maxY = -1, n = 0;
			for (int x = 0; x < f.twidth; x++)
				for (int y = 0; y < f.height; y++)
					if ((f.buffer.getRGB(x, y) & 0xffffff) != 0) {
						n++;
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
			int[] now = { n, maxX - minX + 1, maxY - minY + 1 };
			if (n > 0 && Arrays.equals(now, last))
				return now;/*not a drawing caught half done*/
			last = now;
			Thread.sleep(100);
		}
		return new int[3];
	}

	void clearView() {
		f.haltCalculatorThread();
		// Blacks out the buffer after halting, so view() afterwards sees only what the next key
		// draws.
		Graphics g = f.buffer.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, f.twidth, f.height);
	}

	@Test
	public void startShowsViewDrawingAndControls() throws Exception {
		assertTrue(view()[0] > 1000);
		assertTrue(f.isVisible() && gui.isVisible());
	}

	@Test
	public void adjustFitsFractalToView() throws Exception {
		// After five '-' presses, 'a' must bring the larger side of the lit area above three
		// quarters of the view width.
		for (int i = 0; i < 5; i++)
			run('-');
		clearView();
		key('a');
		int[] v = view();
		assertTrue(Math.max(v[1], v[2]) > 0.75 * f.twidth);
	}

	@Test
	public void antialiasingKeyHandsTheModeToTheEngine() throws Exception {
		// F1 toggles, so the first press turns antialiasing on and the second turns it off; the
		// mode is read from the combining engine's sum.
		for (String state : new String[] { "ON", "OFF" }) {
			clearView();
			key(KeyEvent.VK_F1);
			view();/*drawn, so the mode is set*/
			assertEquals(state.equals("ON") ? Engine.CalculationMode.CHAOS_AA : Engine.CalculationMode.CHAOS,
					((CombiningEngine) f.eng).sum.im);
			assertTrue(console().endsWith("Antialiasing is now: " + state + "\n"));
		}
	}

	@Test
	public void newFractalIsFittedAddedToHistoryAndDrawn() throws Exception {
		String before = Arrays.toString(f.mats);
		clearView();
		run('n');
		// The new fractal takes history position 1 after the starting one at 0.
		assertEquals(1, f.historyPos);
		assertFalse(before.equals(Arrays.toString(f.mats)));
		int[] v = view();
		assertTrue(Math.max(v[1], v[2]) > 0.75 * f.twidth);
	}

	@Test
	public void colourKeysChangeOrOptimizePaletteAndRender() throws Exception {
		String pal = f.pal.toString();
		run('c');
		assertFalse(pal.equals(f.pal.toString()));
		f.pal = Palette.restore(new ArrayList<String>(Arrays.asList("40 60 80 80", "100 120 140 140")));
		run('C');/*spread to 0..255*/
		// The palette spans 40 to 140, and each value v becomes (v - 40) * 255 / 100: 60 gives 51,
		// 100 gives 153, 140 gives 255.
		assertTrue(f.pal.toString().endsWith("\n0 51 102 102\n153 204 255 255"));
		key('G');
		assertTrue(console().endsWith("Gamma = 2.0\n"));
		key('v');
		assertTrue(console().endsWith("Vibrancy = 0.75\n"));
		assertEquals(2f, ((CombiningEngine) f.eng).sum.gamma, 0);
		// The four colour keys after the start at position 0 leave the history at 4.
		assertEquals(4, f.historyPos);
	}

	@Test
	public void historyGoesBackAndForth() throws Exception {
		String first = Arrays.toString(f.mats);
		run('n');
		String second = Arrays.toString(f.mats);
		// PAGE_DOWN goes back to the first fractal and PAGE_UP forward again to the new one.
		run(KeyEvent.VK_PAGE_DOWN);
		assertEquals(first, Arrays.toString(f.mats));
		run(KeyEvent.VK_PAGE_UP);
		assertEquals(second, Arrays.toString(f.mats));
	}

	@Test
	public void mutationIsAGhostThatTheNextReplacesUntilAccepted() throws Exception {
		String first = Arrays.toString(f.mats);
		run('m');
		// A mutation is kept as a ghost entry; a second 'm' takes its place instead of adding one,
		// until ENTER accepts it.
		assertTrue(f.historyPos == 1 && f.history.get(1).ghost);
		run('m');
		assertEquals(1, f.historyPos);
		key(KeyEvent.VK_ENTER);
		run('t');
		assertEquals(2, f.historyPos);
		run('m');
		assertEquals(2, f.historyPos);/*replaced the ghost of 't'*/
		// Whatever the ghosts do, the starting fractal at position 0 stays unchanged.
		assertEquals(first, Arrays.toString(f.history.get(0).mats));
	}

	@Test
	public void calculationKeysAddPointsAndEscStops() throws Exception {
		// The first engine of the combining engine is the local JEngine.
		JEngine local = (JEngine) ((CombiningEngine) f.eng).engines.get(0);
		for (char k : "fFi".toCharArray()) {
			// Stops any running calculation before the hits are counted, so the count is read from
			// still accumulators.
			key(KeyEvent.VK_ESCAPE);
			double before = EngineRulesTest.sum(local.hits);
			run(k);
			// Lets the calculation run 300 ms before ESC, which must clear calcer and leave more
			// hits than before.
			Thread.sleep(300);
			key(KeyEvent.VK_ESCAPE);
			assertNull(f.calcer);
			assertTrue(EngineRulesTest.sum(local.hits) > before);
		}
	}

	int[] pixels() {
		return f.buffer.getRGB(0, 0, f.twidth, f.height, null, 0, f.twidth);
	}

	@Test
	public void smartRenderKeysRedrawBlurred() throws Exception {
		view();
		// Stops the calculation, so the pixels compared below no longer change.
		key(KeyEvent.VK_ESCAPE);
		int[] plain = pixels();
		key(KeyEvent.VK_F3);
		assertTrue(console().endsWith("Smart render is now: ON\n"));
		int[] deep = pixels();
		key(KeyEvent.VK_F4);
		int[] flat = pixels();
		// F3 turns smart render on and redraws, F4 changes its depth, and F3 again must restore
		// the plain image pixel for pixel.
		assertFalse(Arrays.equals(plain, deep));
		assertFalse(Arrays.equals(deep, flat));
		key(KeyEvent.VK_F3);
		assertArrayEquals(plain, pixels());
	}

	@Test
	public void saveKeysWriteImageAndData() throws Exception {
		key('R');
		assertTrue(console().endsWith("Current fractal has not been loaded from a text file\n"));
		key(KeyEvent.VK_ESCAPE);
		// Files are named by getMinFileIndex padded to five digits; 7, for example, becomes 00007.
		String n = String.format("%05d", f.getMinFileIndex());
		File color = new File(Fine.imgDir, "color" + n + ".png"), text = new File(Fine.imgDir, "text" + n + ".txt");
		// Lists the working directory first, so that only the new IFS png files are counted and
		// deleted.
		List<String> before = Arrays.asList(new File(".").list());
		int ifs = 0;
		try {
			key('D');
			assertTrue(console().endsWith("Saved as " + n + "\n"));
			assertEquals(data(), new String(Files.readAllBytes(text.toPath())));
			assertTrue(color.delete());
			// 'R', which refused before 'D', now writes the deleted colour image again.
			key('R');
			assertTrue(color.exists());
			key('s');
		} finally {
			color.delete();
			text.delete();
			for (File file : new File(".").listFiles())
				if (!before.contains(file.getName()) && file.getName().matches("IFS\\d+\\.png") && file.delete())
					ifs++;
		}
		// Exactly one new IFS png means that 's' saved a single image.
		assertEquals(1, ifs);
	}

	@Test
	public void showDataAndHelpInConsole() {
		key('d');
		assertTrue(console().endsWith(data()));
		key('?');
		assertTrue(console().contains("Keys:\nPGDN        history back\n"));
		assertTrue(console().endsWith("?           display this text\n"));
	}

	@Test
	public void restoreLoadsSavedDataAndRefusesOtherText() throws Exception {
		key(KeyEvent.VK_ESCAPE);
		String first = data();
		Palette firstPal = f.pal;
		run('n');
		key(KeyEvent.VK_ESCAPE);
		String second = data();
		// Each restore adds one entry after the start and the one from 'n', so the history ends at
		// position 3.
		f.restore(new StringReader(first));
		f.restore(new StringReader(second));
		assertEquals(3, f.historyPos);
		// Entry 2 holds the first text, whose palette must come back unchanged.
		assertEquals(firstPal.toString(), f.history.get(2).pal.toString());
		// The Fixpoint values are cut from both texts, so only the rest of the data must match.
		assertEquals(second.replaceAll("Fixpoint=\\S*", ""), data().replaceAll("Fixpoint=\\S*", ""));
		Transformation[] mats = f.mats;
		try {
			f.restore(new StringReader("Text that is not fractal data"));
			fail();
		} catch (IllegalArgumentException x) {
			assertEquals("Syntax error", x.getMessage());
		}
		// Text that fails to parse must leave the functions and the history as they were.
		assertSame(mats, f.mats);
		assertEquals(3, f.historyPos);
	}

	/** The visible window that the program opened beside view and controls */
	Window other() throws InterruptedException {
		// Polls for up to a minute for a visible window other than the view and the controls.
		for (int t = 0; t < 1200; t++) {
			for (Window w : Window.getWindows())
				if (w.isVisible() && w != f && w != gui)
					return w;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void animationNeedsThreeFractalsThenLoopsFrames() throws Exception {
		// '@' is pressed on another thread, because the modal message blocks the thread that opens
		// it until it is closed.
		new Thread() {
			@Override
			public void run() {
				key('@');/*a modal message*/
			}
		}.start();
		JDialog message = (JDialog) other();
		JOptionPane pane = (JOptionPane) message.getContentPane().getComponent(0);
		assertEquals("At least 3 fractals required in history", pane.getMessage());
		message.dispose();
		// Two new fractals make three in the history, so '@' now opens the animation frame.
		run('n');
		run('n');
		key('@');
		Window frames = other();
		assertTrue(frames instanceof JFrame);
		frames.dispose();
	}

	@Test
	public void textsInEnglishOrGerman() throws Exception {
		assertEquals("IFS fractals - View", f.getTitle());
		assertEquals("IFS fractals - Controls", gui.getTitle());
		// The English windows are hidden before a second start in German, and the After method
		// then closes the German ones.
		stop();
		start(Locale.GERMAN);
		assertEquals("IFS-Fraktale - Ansicht", f.getTitle());
		assertEquals("IFS-Fraktale - Steuerung", gui.getTitle());
		key('?');
		assertTrue(console().contains("Tasten:\nBild runter   zurück im Verlauf\n"));
		run(KeyEvent.VK_F1);
		assertTrue(console().endsWith("Anti-Aliasing ist jetzt: AN\n"));
	}
}
