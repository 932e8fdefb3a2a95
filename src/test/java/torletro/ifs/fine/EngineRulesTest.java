/*
 * Checks the numeric rules under drawing and combining: the convex hull on degenerate sets, linear
 * resampling between raster sizes, smart rendering at two depths, and the combining engine's split
 * of iterations and its summed accumulators. Helpers build point sets, give an engine a fixed
 * three-map fractal with palette and mode, count lit pixels and sum a raster; setUp and sum are
 * also used by the compute node test.
 */
package torletro.ifs.fine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules that drawing, fitting and combining rest on */
public class EngineRulesTest {

	static Set<Point> points(float... xy) {
		Set<Point> s = new HashSet<Point>();/*equal points stay distinct here*/
		for (int i = 0; i < xy.length; i += 2) {
			Point p = new Point();
			p.x = xy[i];
			p.y = xy[i + 1];
			s.add(p);
		}
		return s;
	}

	/**
	 * Sorts the corners as text, so the assertions do not depend on the order in which the hull is
	 * walked.
	 */
	static String corners(List<Point> hull) {
		String[] s = new String[hull.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = hull.get(i).x + ";" + hull.get(i).y;
		Arrays.sort(s);
		return Arrays.toString(s);
	}

	@Test
	public void convexHullOfFewDegenerateAndInnerPoints() {
		assertEquals("[1.0;2.0]", corners(ConvexHull.makeCHull(points(1, 2))));
		assertEquals("[0.0;0.0, 1.0;1.0]", corners(ConvexHull.makeCHull(points(1, 1, 0, 0))));
		// Collinear points reduce to the two ends, because a cross product of 0 pops the middle
		// point.
		assertEquals("[0.0;0.0, 3.0;3.0]", corners(ConvexHull.makeCHull(points(1, 1, 3, 3, 0, 0, 2, 2))));
		// The TreeSet merges the two equal points into one, and fewer than three points are
		// returned as they are.
		assertEquals("[0.5;0.5]", corners(ConvexHull.makeCHull(points(0.5f, 0.5f, 0.5f, 0.5f))));
		Set<Point> square = points(0, 0, 1, 0, 0.5f, 0.5f, 1, 1, 0, 1, 0.5f, 0);
		// The centre and (0.5, 0) are dropped; the latter lies on the line from (0,0) to (1,0).
		assertEquals("[0.0;0.0, 0.0;1.0, 1.0;0.0, 1.0;1.0]", corners(ConvexHull.makeCHull(square)));
		assertEquals("[0.0;0.0, 0.0;1.0, 0.5;0.0, 0.5;0.5, 1.0;0.0, 1.0;1.0]",
				corners(new ArrayList<Point>(square)));/*the caller's points keep their coordinates*/
	}

	@Test
	public void resampleAndAddAcrossSizes() {
		FloatRaster r = new FloatRaster(600, 600);
		Arrays.fill(r.data, 2f);
		// 600 goes 300, 150, 75, 37, 18, 9, 4, 2, 1 and then stays at 1 through max(1, ...), so a
		// flat raster keeps its value 2.
		for (int i = 0; i < 11; i++)/*halved below 1 x 1*/
			r = r.resampleLinear(r.width * 0.5f, r.height * 0.5f);
		assertEquals(1, r.width * r.height);
		assertEquals(2f, r.data[0], 1e-6);
		FloatRaster small = new FloatRaster(2, 1);
		small.data[1] = 4;
		FloatRaster big = new FloatRaster(4, 1);
		Arrays.fill(big.data, 1f);
		big.add(small, 2f, 1f);/*small sampled up linearly: 0 1 3 4*/
		// Each result is 1 times 2 plus the sampled value: 2+0, 2+1, 2+3, 2+4.
		assertEquals("[2.0, 3.0, 5.0, 6.0]", Arrays.toString(big.data));
	}

	/**
	 * Gives any engine the same setup at size x size with the starting point (-0.8, -0.8), on a
	 * single engine or on a combining engine before others join.
	 */
	static <E extends Engine> E setUp(E e, int size) {
		e.setAccuSize(size, size);
		e.setBufferSize(size, size);
		e.setFunctions(new Transformation[] {
				Transformation.create(0, 0, 0.5f, 0.5f, -0.8f, -0.8f, 0),
				Transformation.create(0, 0, 0.5f, 0.5f, 0.8f, -0.8f, 0.5f),
				Transformation.create(0, 0, 0.5f, 0.5f, 0, 0.8f, 1) });
		e.setPalette(Palette.create(8));
		e.setCalculationMode(Engine.CalculationMode.CHAOS);
		e.initializeValue(-0.8f, -0.8f, 0);
		return e;
	}

	/**
	 * Counts pixels whose RGB part is not zero; the top byte is masked off, so alpha alone does
	 * not count.
	 */
	static int lit(ImageBuffer ibu) {
		int n = 0;
		for (int p : ibu.pixels)
			if ((p & 0xffffff) != 0)
				n++;
		return n;
	}

	/**
	 * Adds in double, so totals of hundreds of thousands of hits can be compared within 0.5.
	 */
	static double sum(FloatRaster r) {
		double s = 0;
		for (float v : r.data)
			s += v;
		return s;
	}

	@Test
	public void smartRenderAtDepthTenAndZeroOnSmallRaster() {
		JEngine e = setUp(new JEngine(), 37);
		e.doIterations(200000);
		double hits = sum(e.hits);
		for (int depth : new int[] { 10, 2 - 10 }) {/*F4 switches 10 and 2-10*/
			Arrays.fill(e.ibu.pixels, 0);
			e.smart_render(1, depth);
			assertTrue(lit(e.getImage()) > 100);
		}
		assertEquals(hits, sum(e.hits), 0);/*the accumulators stay as they were*/
		JEngine sparse = setUp(new JEngine(), 37);
		sparse.doIterations(3000);/*sparse hits leave a share to the coarse scales*/
		sparse.smart_render(1, 4);
		int[] four = sparse.getImage().pixels.clone();
		sparse.smart_render(1, 10);/*halving stops below 3 pixels, here too at the fourth: 37 18 9 4 2*/
		assertArrayEquals(four, sparse.getImage().pixels);
	}

	@Test
	public void combiningEngineSplitsCountAndRendersSum() {
		JEngine a = new JEngine(), b = new JEngine();
		CombiningEngine c = new CombiningEngine();
		c.addEngine(a);
		setUp(c, 50);
		c.addEngine(b);/*joins later and gets the current settings*/
		c.doIterations(400000);
		double ha = sum(a.hits), hb = sum(b.hits);
		// In CHAOS mode each of the two engines gets 400000 / 2 = 200000 iterations, checked to
		// within 1%.
		assertEquals(200000, ha, 2000);
		assertEquals(200000, hb, 2000);
		c.render();
		// getAccu clears the sum and adds both engines' accumulators, so its hits raster equals
		// a's plus b's.
		assertEquals(ha + hb, sum(c.getAccu()[0]), 0.5);
		assertTrue(lit(c.getImage()) > 100);
	}
}
