package torletro.ifs.fine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Raster of float accumulators, pixel (x, y) at data[x + width*y]
 */
public class FloatRaster extends Raster {
	private static final long serialVersionUID = 7520941367263580316L;
	public float[] data;

public FloatRaster(int w, int h) {
	super(w, h);
	data = new float[w * h];
}

public void clear() {
	Arrays.fill(data, 0);
}

public FloatRaster copy() {
	FloatRaster r = new FloatRaster(width, height);
	System.arraycopy(data, 0, r.data, 0, data.length);
	return r;
}

public void multiply(float f) {
	for (int i = 0; i < data.length; i++)
		data[i] *= f;
}

/** Mixes every value with its neighbours in x, then in y, by weight f */
public void smallBlurr(float f) {
	float[] t = new float[data.length];
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++) {
			int i = x + width * y;
			t[i] = data[i] * (1 - f) + (data[x > 0 ? i - 1 : i] + data[x < bm1 ? i + 1 : i]) * f / 2;
		}
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++) {
			int i = x + width * y;
			data[i] = t[i] * (1 - f) + (t[y > 0 ? i - width : i] + t[y < hm1 ? i + width : i]) * f / 2;
		}
}

/** New raster of about w x h (at least 1 x 1), sampled from this one */
public FloatRaster resampleLinear(float w, float h) {
	FloatRaster r = new FloatRaster(Math.max(1, (int) w), Math.max(1, (int) h));
	r.add(this, 0f, 1f);
	return r;
}

/** this = this * f + o * fo, o sampled to this raster's size with linear interpolation */
public void add(FloatRaster o, float f, float fo) {
	float sx = (float) o.width / width, sy = (float) o.height / height;
	for (int y = 0; y < height; y++) {
		float oy = Math.min(Math.max((y + .5f) * sy - .5f, 0), o.hm1);
		int y0 = (int) oy, y1 = Math.min(y0 + 1, o.hm1);
		float fy = oy - y0;
		for (int x = 0; x < width; x++) {
			float ox = Math.min(Math.max((x + .5f) * sx - .5f, 0), o.bm1);
			int x0 = (int) ox, x1 = Math.min(x0 + 1, o.bm1);
			float fx = ox - x0;
			float v = (o.data[x0 + o.width * y0] * (1 - fx) + o.data[x1 + o.width * y0] * fx) * (1 - fy)
					+ (o.data[x0 + o.width * y1] * (1 - fx) + o.data[x1 + o.width * y1] * fx) * fy;
			int i = x + width * y;
			data[i] = data[i] * f + v * fo;
		}
	}
}

/** this += o, one thread at a time */
public synchronized void addSynchronized(FloatRaster o) {
	add(o, 1f, 1f);
}

/** Sends size and values, as addSynchronized(ObjectInputStream) reads them */
public void write(ObjectOutputStream out) throws IOException {
	out.writeInt(width);
	out.writeInt(height);
	for (float v : data)
		out.writeFloat(v);
}

/** Reads a raster that write sent and adds it */
public void addSynchronized(ObjectInputStream in) throws IOException {
	FloatRaster r = new FloatRaster(in.readInt(), in.readInt());
	for (int i = 0; i < r.data.length; i++)
		r.data[i] = in.readFloat();
	addSynchronized(r);
}
}
