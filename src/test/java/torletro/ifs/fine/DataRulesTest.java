/*
 * Checks three text conversions: a transformation rebuilt from its toString, a palette rebuilt
 * from its lines and blended halfway with another, and a translator that fills numbered arguments.
 * Each test builds its input in place and compares strings or fields, with no window or engine.
 */
package torletro.ifs.fine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules that saving, loading, the animation and the texts rest on */
public class DataRulesTest {

	@Test
	public void transformationRestoredFromItsText() {
		Transformation t = Transformation.create(1.2f, 0.4f, 0.7f, 0.3f, 0.25f, -0.5f, 0.6f);
		Transformation r = Transformation.restore(t.toString());
		// The coefficients and colour must come back exactly, x and y to within 1e-6, and
		// getScaleX must return the 0.7 given to create.
		assertEquals(Arrays.asList(t.a, t.b, t.c, t.d, t.color), Arrays.asList(r.a, r.b, r.c, r.d, r.color));
		assertEquals(t.x, r.x, 1e-6);
		assertEquals(t.y, r.y, 1e-6);
		assertEquals(0.7f, r.getScaleX(), 1e-4);
	}

	@Test
	public void paletteRestoredFromItsTextAndInterpolated() {
		Palette p = Palette.create(8);
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList(p.toString().split("\n")));
		lines.remove(0);/*the header, which Fine.restore reads as the start of the palette*/
		assertEquals(p.toString(), Palette.restore(lines).toString());
		Palette q = Palette.restore(new ArrayList<String>(Arrays.asList("0 0 0 0", "200 100 50 200")));
		Palette mid = Palette.interpolate(q, Palette.restore(new ArrayList<String>(Arrays.asList("100 50 0 100", "0 0 0 0"))), 0.5f);
		// Worked blend: (0,0,0,0) and (100,50,0,100) average to 50 25 0 50, (200,100,50,200) and
		// zeros to 100 50 25 100; the substring drops the header line.
		assertEquals("50 25 0 50\n100 50 25 100", mid.toString().substring(mid.toString().indexOf('\n') + 1));
		short[] ra = new short[4], ga = new short[4], ba = new short[4], aa = new short[4];
		q.apply(ra, ga, ba, aa);/*from each entry towards the next*/
		// Four slots from two entries: alpha climbs from 0 toward 200 in steps of 50.
		assertEquals("[0, 50, 100, 150]", Arrays.toString(aa));
		try {
			Palette.interpolate(p, q, 0.5f);
			throw new AssertionError("palettes of other lengths");
		} catch (IllegalArgumentException x) {
		}
	}

	@Test
	public void translatorInsertsArgumentsAndPercent() {
		Translator t = new Translator(true).def("Saved %0 of %1: 100%%", "%1 gespeichert, %0: 100%%");
		// The German text swaps the argument order, so %1 takes 3 and %0 takes 2, and %% comes out
		// as one percent sign; a key without a definition keeps its own text with %0 filled.
		assertEquals("3 gespeichert, 2: 100%", t.tr("Saved %0 of %1: 100%%", 2, 3));
		assertEquals("Untranslated 1", t.tr("Untranslated %0", 1));
	}
}
