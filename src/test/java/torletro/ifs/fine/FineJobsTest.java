package torletro.ifs.fine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the program, through Fine and its keys as Fine.main() joins them */
public class FineJobsTest {
	Fine f;
	GuiControls gui;

	@Before
	public void start() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		Translator.resetStdTranslator();
		Fine.main(new String[0]);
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
		for (int t = 0; t < 100 && f.calcer == null; t++)
			Thread.sleep(20);
	}

	@After
	public void stop() {
		f.haltCalculatorThread();
		f.setVisible(false);/*disposing all windows would end the event thread*/
		gui.setVisible(false);
	}

	/** {lit pixels, width and height of the lit area} of the view, once it has any */
	int[] view() throws InterruptedException {
		for (int t = 0; t < 600; t++) {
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
			if (n > 0)
				return new int[] { n, maxX - minX + 1, maxY - minY + 1 };
			Thread.sleep(100);
		}
		return new int[3];
	}

	void clearView() {
		f.haltCalculatorThread();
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
		for (int i = 0; i < 5; i++) {
			f.execKeyCommand(-1, '-');
			running();
		}
		clearView();
		f.execKeyCommand(-1, 'a');
		int[] v = view();
		assertTrue(Math.max(v[1], v[2]) > 0.9 * f.twidth);
	}

	@Test
	public void antialiasingKeyHandsTheModeToTheEngine() throws Exception {
		for (String state : new String[] { "ON", "OFF" }) {
			clearView();
			f.execKeyCommand(KeyEvent.VK_F1, 0);
			view();/*drawn, so the mode is set*/
			assertEquals(state.equals("ON") ? Engine.CalculationMode.CHAOS_AA : Engine.CalculationMode.CHAOS,
					((CombiningEngine) f.eng).sum.im);
			assertTrue(gui.getConsole().getText().endsWith("Antialiasing is now: " + state + "\n"));
		}
	}
}
