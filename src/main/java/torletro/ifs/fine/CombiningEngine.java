package torletro.ifs.fine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every command to several engines, splits the iterations between them
 * and renders the sum of their accumulators.
 */
public class CombiningEngine implements Engine {
	final List<Engine> engines = new CopyOnWriteArrayList<Engine>();
	/** holds the combined accumulators and the last sizes, functions, palette, mode, gamma and vibrancy */
	final JEngine sum = new JEngine();

/** Adds an engine, at any moment, and gives it the current settings */
public synchronized void addEngine(Engine e) {
	if (sum.hits != null)
		e.setAccuSize(sum.hits.width, sum.hits.height);
	if (sum.ibu != null)
		e.setBufferSize(sum.ibu.wx, sum.ibu.wy);
	if (sum.transforms != null)
		e.setFunctions(sum.transforms);
	if (sum.pal != null)
		e.setPalette(sum.pal);
	if (sum.im != null)
		e.setCalculationMode(sum.im);
	e.setGamma(sum.gamma);
	e.setVibrancy(sum.vibrancy);
	engines.add(e);
}

/** Splits the count between the engines, which run at the same time; in CHAOS_BLIND mode each does it all */
@Override
public void doIterations(int count) {
	Engine[] es = engines.toArray(new Engine[0]);
	final int part = sum.im == CalculationMode.CHAOS_BLIND ? count : count / es.length;
	Thread[] runs = new Thread[es.length];
	for (int i = 0; i < es.length; i++) {
		final Engine e = es[i];
		runs[i] = new Thread() {
			@Override
			public void run() {
				e.doIterations(part);
				e.waitForCompletion();
			}
		};
		runs[i].start();
	}
	try {
		for (Thread t : runs)
			t.join();
	} catch (InterruptedException e) {
		pause();
		Thread.currentThread().interrupt();
	}
}

@Override
public void waitForCompletion() {
	for (Engine e : engines)
		e.waitForCompletion();
}

@Override
public void render() {
	getAccu();
	sum.render();
}

@Override
public void smart_render(int oversample, int depth) {
	getAccu();
	sum.smart_render(oversample, depth);
}

@Override
public synchronized void setAccuSize(int w, int h) {
	sum.setAccuSize(w, h);
	for (Engine e : engines)
		e.setAccuSize(w, h);
}

@Override
public synchronized void setBufferSize(int w, int h) {
	sum.setBufferSize(w, h);
	for (Engine e : engines)
		e.setBufferSize(w, h);
}

@Override
public synchronized void setFunctions(Transformation[] mat) {
	sum.setFunctions(mat);
	for (Engine e : engines)
		e.setFunctions(mat);
}

@Override
public synchronized void setCalculationMode(CalculationMode cm) {
	sum.setCalculationMode(cm);
	for (Engine e : engines)
		e.setCalculationMode(cm);
}

@Override
public synchronized void setPalette(Palette palette) {
	sum.setPalette(palette);
	for (Engine e : engines)
		e.setPalette(palette);
}

@Override
public void clearAccu() {
	for (Engine e : engines)
		e.clearAccu();
}

@Override
public void initializeValue(float x, float y, float c) {
	for (Engine e : engines)
		e.initializeValue(x, y, c);
}

@Override
public ImageBuffer getImage() {
	return sum.getImage();
}

@Override
public synchronized void setGamma(float gamma) {
	sum.setGamma(gamma);
	for (Engine e : engines)
		e.setGamma(gamma);
}

@Override
public synchronized void setVibrancy(float vibrancy) {
	sum.setVibrancy(vibrancy);
	for (Engine e : engines)
		e.setVibrancy(vibrancy);
}

@Override
public void pause() {
	for (Engine e : engines)
		e.pause();
}

@Override
public void setSeed(long i) {
	for (Engine e : engines)
		e.setSeed(i);
}

/** Sums the accumulators of all engines */
@Override
public FloatRaster[] getAccu() {
	sum.clearAccu();
	addAccu(sum.hits, sum.alpha, sum.red, sum.green, sum.blue);
	return sum.getAccu();
}

@Override
public void addAccu(FloatRaster h, FloatRaster a, FloatRaster r, FloatRaster g, FloatRaster b) {
	for (Engine e : engines)
		e.addAccu(h, a, r, g, b);
}
}
