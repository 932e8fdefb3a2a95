package torletro.ifs.fine;

import java.util.Random;

/**
 * Holds one chaos-game point and five accumulators of equal size: hit counts plus per-channel sums
 * of palette values.
 */
public class JEngine implements Engine {
	
	FloatRaster hits;
	FloatRaster alpha;
	FloatRaster red;
	FloatRaster green;
	FloatRaster blue;
	final Point value = new Point();/*current point you're plotting*/
	Transformation[] transforms;/*functions you're plotting*/
	Palette pal;/*current palette you're using*/
	ImageBuffer ibu;
	CalculationMode im;/*mode*/
	float gamma = 1.f;
	float simax = 10000f;
	float vibrancy = 1.f;
	Thread[] threads = new Thread[8];
	short[] aPal = new short[1024];/*current palette unwrapped*/
	short[] rPal = new short[1024];
	short[] gPal = new short[1024];
	short[] bPal = new short[1024];
	Random random = new Random();


@Override
public void doIterations(int count) {
	switch(im){
		case CHAOS_AA:
		case CHAOS:
			doChaosIterations(count);
			break;
		case CHAOS_BLIND:
			doBlindIterations(count);
			break;
	}
}

/** Synchronized to prevent concurrent chaos game runs */
synchronized private void doChaosIterations(int count) {
	// Threads 7..1 each get count/8 and thread 0 gets the rest. For example, count 100 gives 12 to
	// each of seven threads and 16 to thread 0.
	int mcc = count / threads.length;
	for (int i = threads.length - 1; i >= 0; i--) {
		final int frcount = (i == 0) ? count : mcc;
		count -= mcc;
		// Seeds are drawn from the shared generator on the calling thread, so setSeed fixes the
		// seeds each worker gets.
		final long/*inner seed*/ seed = random.nextLong();
		threads[i] = new Thread() {
			@Override
			public void run() {
				doChaosIterationsInThread(frcount, seed*5);
			}
		};
	}/*of threads*/
	for (Thread t : threads) {
		t.start();
	}
	waitForCompletion();
}/*of doChaosIterations*/

@Override
public void waitForCompletion() {
	// Joined slots are set to null so pause() skips them. On interrupt the workers are stopped,
	// the flag is restored and unjoined slots stay set.
	for (int i = threads.length - 1; i >= 0; i--) {
		try {
			Thread t = threads[i];/*get reference*/
			if (t != null) {
				t.join();/*wait*/
				threads[i] = null;/*ask GC*/
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			pause();
			Thread.currentThread().interrupt();
			return;
		}/*of catch*/
	}/*of joins*/
}/*of waitForCompletion*/

/** Main calculation method */
private void doChaosIterationsInThread(int count, final long seed) {
	final int w = hits.width;
	final int h = hits.height;
	// The interrupt flag is only checked between chunks, so pause takes effect after at most about
	// this many points per worker.
	int quant = 10000;/*cycle breaker period*/
	// Each worker moves its own copy of the point with its own generator. The shared point is only
	// read here and written back at the end.
	final Point value = new Point();/*copy here too!*/
	value.setAll(/*there*/this.value);
	Random random = new Random(seed);
	/*long index: an int counted loop may be compiled without a safepoint poll, which freezes the JVM*/
	for (long i = count - 1; i >= 0 && !Thread.interrupted(); i -= quant) {
		final int sampledPalLength = aPal.length;
		for (int j = i > quant ? quant : (int) i; j >= 0; j--) {
			/* Select transform of interest */
			final int useIndex = random.nextInt(transforms.length);
			final Transformation m = transforms[useIndex]; 
			m.transform(value);
			/*reproject coordinates to rasterized screen coordinates*/
			int x = (int) ((value.x + 1) / 2 * w);
			if (x < 0 || x >= w)continue;
			int y = (int) ((value.y + 1) / 2 * h);
			if (y < 0 || y >= h) continue;
			/*coordinate valid*/
			final int index = x + w * y;
			/*safe color fetch*/
			int c = (int) (value.c * sampledPalLength);
			if (c >= sampledPalLength) c = sampledPalLength - 1;
			hits.data[index]  += 1f;
			alpha.data[index] += aPal[c];
			red.data[index]   += rPal[c];
			green.data[index] += gPal[c];
			blue.data[index]  += bPal[c];
		}
	}
	// Each worker writes back its final point, so the one finishing last sets where the next run
	// starts.
	synchronized (this.value) {
		this.value.setAll(value);
	}/*save position*/
}/*of doChaosIterationsInThread*/

/**
 * Moves the point without plotting. It uses Math.random, so setSeed does not affect it.
 */
private void doBlindIterations(int count) {
	for (int i = 0; i < count; i++) {
		Transformation m = transforms[(int) (Math.random() * transforms.length)];
		m.transform(value);
	}
}
	
@Override
public void render() {
	render(hits, alpha, red, green, blue, simax, gamma, vibrancy, ibu);
}/*render*/

/** Log-scaled rendering of the accumulators into the image buffer */
static void render(FloatRaster hits, FloatRaster alpha, FloatRaster red,
		FloatRaster green, FloatRaster blue, float simax, float gamma,
		float vibrancy, ImageBuffer ibu) {
	int w = hits.width;
	int h = hits.height;
	// The product must exceed 1, otherwise maxlog below is not a positive finite factor.
	simax *= gamma;// cooperate as logarithmus naturalis scaler
	float amax = 0;
	float rmax = 0;
	float gmax = 0;
	float bmax = 0;
	/*more neat profile search*/
	for (int i = h * w - 1; i >= 0; i--) {
		if (alpha.data[i] > amax) {
			amax = alpha.data[i];
		}
		if (red.data[i] > rmax) {
			rmax = red.data[i];
		}
		if (green.data[i] > gmax) {
			gmax = green.data[i];
		}
		if (blue.data[i] > bmax) {
			bmax = blue.data[i];
		}
	}/*maxed*/
	/*vibrancy adjustments*/
	rmax = rmax * (1 - vibrancy) + amax * vibrancy;
	gmax = gmax * (1 - vibrancy) + amax * vibrancy;
	bmax = bmax * (1 - vibrancy) + amax * vibrancy;
	/*integration done <-> everything from now on is about scaling*/
	if (rmax == 0 || gmax == 0 || bmax == 0)
		return;
	/*real scaling time*/
	double maxlog = 1. / Math.log(simax);
	// Each factor maps the channel maximum to simax, so log(max*factor)*maxlog is 1. With simax
	// 10000, a cell at a hundredth of the maximum gets 0.5, and a cell below max/simax gets 0.
	float ascafac = simax / amax;
	float rscafac = simax / rmax;
	float gscafac = simax / gmax;
	float bscafac = simax / bmax;
	int rc = 0;/*color channel bytes - 8-bit reset*/
	int gc = 0;
	int bc = 0;
	int ac = 0;
	for (int y = 0; y < h; y++) {
		int index = y * w;
		for (int x = 0; x < w; x++) {/*fill line*/
			double alpha_val;
			float logarind = alpha.data[index] * ascafac;
			// Cells under the threshold are black. rc, gc and bc are set on every path, so nothing
			// carries over from the previous pixel.
			if (logarind < 1) {
				ac = bc = gc = rc = 0;/*reset*/
			} else {
				alpha_val = Math.log(logarind) * maxlog;
				logarind = red.data[index] * rscafac;
				if (logarind < 1) {
					rc = 0;
				} else {
					rc = (int) (255 * Math.log(logarind) * maxlog
							* alpha_val) << 16;
				}
				logarind = green.data[index] * gscafac;
				if (logarind < 1) {
					gc = 0;
				} else {
					gc = (int) (255 * Math.log(logarind) * maxlog
							* alpha_val) << 8;
				}
				logarind = blue.data[index] * bscafac;
				if (logarind < 1) {
					bc = 0;
				} else {
					bc = (int) (255 * Math.log(logarind) * maxlog * alpha_val);
				}
			}/*average for this iteration time*/
			ibu.pixels[index] = 0xff000000 | rc | gc | bc;/*transfer*/
			index++;
		}/*of filling line*/
	}/*of raster*/
}/*of render*/

/** Delegates to smart_render(depth); oversample is not used */
@Override
public void smart_render(int oversample, int depth) {
	 smart_render(depth);
}

/**
 * Splits each channel by hit count. Well-hit cells keep full detail at this scale, while sparse
 * ones are blurred, halved and split again at the next scale; all levels are summed at the end.
 * hits is modified in place, but the given channel rasters are not.
 */
public static FloatRaster[] noiseToBlurr(FloatRaster hits,
		FloatRaster[] channels, int depth) {
	// noise to blur resampled
	if (depth < 0)
		depth = 0;
	int cc = channels.length;// color channel count
	FloatRaster[][] scales = new FloatRaster[depth + 2][cc];// scales
	// Cloned so replacing entries does not change the caller's array.
	channels = channels.clone();
	int wx = hits.width;
	int wy = hits.height;
	int imax = wx;
	int jmax = wy;
	int simax = imax;// start point
	int sjmax = jmax;
	float valScal;
	for (int iter = 0;; iter++) {
		// Stops after depth levels or once a side is 3 or less. A depth below 0 is treated as 0,
		// which yields only a blurred copy.
		boolean lastiter = iter >= depth || simax <= 3 || sjmax <= 3;
		// wx and wy are the full-size dimensions. For example, 400x300 against 800x600 gives 0.25,
		// and hits is then multiplied by 4.
		valScal = (float) (hits.width * hits.height)
				/ (wx * wy);
		if (!lastiter) {// separate the image
			for (int k = 0; k < cc; k++) {
				FloatRaster sepr = new FloatRaster(hits.width, hits.height);
				scales[iter][k] = new FloatRaster(hits.width, hits.height);
				separate(hits, channels[k], sepr, scales[iter][k], 1f);
				channels[k] = sepr;
			}
			// Keeps only the sparse share of hits for the next, coarser level.
			separate(hits, hits, hits, null, 1.f);
			hits.multiply(1.f / valScal);
		}
		if (lastiter) {
			for (int k = 0; k < cc; k++) {
				if (iter == 0)// keep the caller's rasters untouched
					channels[k] = channels[k].copy();
				channels[k].smallBlurr(0.33f);
				channels[k].smallBlurr(0.33f);
				channels[k].smallBlurr(0.33f);
				scales[iter][k] = channels[k];
			}/*of color channels*/
			// sums up and overwrites its own raster
			for (int scale = iter - 1; scale >= 0; scale--) {
				for (int k = 0; k < cc; k++) {
					FloatRaster sk = scales[scale][k];
					FloatRaster skp = scales[scale + 1][k];// next coarser scale
					// Adds the coarser level into the finer one, so scales[0] ends up as the sum
					// of all levels.
					sk.add(skp, 1f, 1f);
					scales[scale + 1][k] = null;// help da GC
				}/*of color channels*/
			}/*of scale compressing*/
			return scales[0];
		}/*of lastiter*/
		for (int k = 0; k < cc; k++) {
			channels[k].smallBlurr(0.33f);
			channels[k].smallBlurr(0.33f);
			channels[k].smallBlurr(0.33f);
			channels[k] = channels[k].resampleLinear(hits.width * 0.5f, hits.height * 0.5f);
		}/*of color channels*/
		hits.smallBlurr(0.33f);
		hits.smallBlurr(0.33f);
		hits.smallBlurr(0.33f);
		hits = hits.resampleLinear(hits.width * 0.5f, hits.height * 0.5f);
		simax = hits.width;
		sjmax = hits.height;
	}/*of iterations*/
}/*of noiseToBlurr*/

private static void separate(FloatRaster hits, FloatRaster source,
		FloatRaster stay, FloatRaster ex, float valScal) {
	// separation by hit count
	int ober = 50;// over val[0,1] limit
	int unter = 0;
	float minff = 0f;
	float maxff = 1f;
	float hitcount;
	float alpha;
	for (int index = 0; index < hits.data.length; index++) {
		hitcount = hits.data[index];
		alpha = source.data[index];
		if (hitcount < ober) {
			if (hitcount < unter) {
				stay.data[index] = alpha * (1f - minff);
				if (ex != null)
					ex.data[index] = alpha * minff;
				continue;
			}
			/*cosine fade between unter and ober*/
			float ff = (float)(.5 - .5 * Math.cos(Math.PI
					* (hitcount - unter) / (ober - unter)));
			ff = ff * (maxff - minff) + minff;
			stay.data[index] = alpha * (1f - ff);
			if (ex != null)
				ex.data[index] = alpha * ff;/* of ex */
		} else {
			// copy
			stay.data[index] = alpha * (1f - maxff);
			if (ex != null)
				ex.data[index] = alpha * maxff;
		}
	}/*of mapping*/
}

/** Renders a blurred copy of the accumulators, blurring more where hits are sparse */
public void smart_render(int depth) {
	/*make a copy blurr*/
	FloatRaster hits = this.hits.copy();
	for (int i = 0; i < 3; i++) {
		hits.smallBlurr(0.33f);
	}
	/*generate scale raster*/
	FloatRaster ras[] = noiseToBlurr(hits, new FloatRaster[] { alpha, red,
			green, blue }, depth);
	FloatRaster a = ras[0].copy();
	FloatRaster r = ras[1].copy();
	FloatRaster g = ras[2].copy();
	FloatRaster b = ras[3].copy();
	// render reads only the size of hits, so the changes noiseToBlurr made to it do not matter
	// here.
	render(hits, a, r, g, b, simax, gamma, vibrancy, ibu);
}/*smartrender*/

/**
 * Smoothstep 3x²-2x³ gives 0 at 0, 0.5 at 0.5 and 1 at 1.
 */
static float sigmoid(float x){/*smoothstep*/
	return x*x*(3-2*x);
}

@Override
public void setAccuSize(int w, int h) {
	// The old rasters are released before the new ones are allocated, so this object never holds
	// both sets at once.
	hits = null;
	blue = null;
	green = null;
	red = null;
	alpha = null;
	hits = new FloatRaster(w, h);
	alpha = new FloatRaster(w, h);
	red = new FloatRaster(w, h);
	green = new FloatRaster(w, h);
	blue = new FloatRaster(w, h);
}

@Override
public void setBufferSize(int w, int h) {
	ibu = null;
	ibu = new ImageBuffer(w, h);
}

@Override
public void setFunctions(Transformation[] mat) {
	// Copies each transform so later changes through the caller's array do not reach running
	// iterations.
	transforms = new Transformation[mat.length];
	for (int i = 0; i < mat.length; i++) {
		transforms[i] = mat[i].copy();
	}
}

@Override
public void setCalculationMode(CalculationMode cm) {
	im = cm;
}

@Override
public void setPalette(Palette palette) {
	// The tables start as zeros, so chaos iterations add no colour until a palette is set.
	pal = palette.copy();
	pal.apply(rPal, gPal, bPal, aPal);
}

@Override
public void clearAccu() {
	hits.clear();
	red.clear();
	green.clear();
	blue.clear();
	alpha.clear();
}

@Override
public void initializeValue(float x, float y, float c) {
	value.x = x;
	value.y = y;
	value.c = c;
}

@Override
public ImageBuffer getImage() {
	return ibu;
}

@Override
public void setGamma(float gamma) {
	this.gamma = gamma;
}

@Override
public void setVibrancy(float vibrancy) {
	this.vibrancy = vibrancy;
}

@Override
public void pause() {
	// Workers stop at their next chunk boundary and still save their point.
	for (Thread t : threads) {
		if (t != null) {
			t.interrupt();
		}
	}
}

@Override
public void setSeed(long i) {
	random.setSeed(i);
}

@Override
public FloatRaster[] getAccu() {
	return new FloatRaster[]{hits,alpha,red,green,blue};
}

@Override
public void addAccu(FloatRaster h, FloatRaster a, FloatRaster r, FloatRaster g, FloatRaster b) {
	// The given rasters receive the sum; this engine's accumulators are passed as the argument.
	h.addSynchronized(hits);
	a.addSynchronized(alpha);
	r.addSynchronized(red);
	g.addSynchronized(green);
	b.addSynchronized(blue);
}
}/*of JEngine*/
