/*
 * Holds a palette as four parallel int arrays of red, green, blue and alpha control entries, made
 * at random by create, parsed from text by restore, or blended from two palettes by interpolate.
 * apply expands the entries into dense short lookup tables, and optimize stretches the colours in
 * place. Most methods index every array by the length of a, so all four must be the same length.
 */
package torletro.ifs.fine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Palette implements Serializable {
	
private static final long serialVersionUID = 1262786287404721815L;
int[] r, g, b, a;

/**
 * One min and max is shared by r, g and b, but not alpha. Each value is mapped linearly onto
 * 0..255; with min 20 and max 220, a value of 120 becomes 100*255/200 = 127. Alpha is then raised
 * to at least the largest of the new channels.
 */
public void optimize() {
	/* calculate maximum and minimum */
	double min = r[0];
	double max = r[0];
	for (int i = 0; i < a.length; i++) {
		if (r[i] > max) max = r[i];
		if (g[i] > max) max = g[i];
		if (b[i] > max) max = b[i];
		if (r[i] < min) min = r[i];
		if (g[i] < min) min = g[i];
		if (b[i] < min) min = b[i];
	}
	/* mapping from [min,max] to [0,255] */
	for (int i = 0; i < a.length; i++) {
		r[i] = (int) ((r[i] - min) * 255 / (max - min));
		g[i] = (int) ((g[i] - min) * 255 / (max - min));
		b[i] = (int) ((b[i] - min) * 255 / (max - min));
		a[i] = max(max(r[i], a[i]), max(g[i], b[i]));
	}
}/*of optimize*/

/**
 * Each element's toString is split on spaces, parentheses, semicolons and commas, and the first
 * four tokens are read as r, g, b, a. For example, "(10, 20, 30; 40)" gives 10, 20, 30, 40.
 */
static Palette restore(ArrayList<?> al) {
	Palette r = new Palette();
	int numfarb = al.size();
	r.r = new int[numfarb];
	r.g = new int[numfarb];
	r.b = new int[numfarb];
	r.a = new int[numfarb];
	for (int i = 0; i < numfarb; i++) {
		StringTokenizer st = new StringTokenizer(al.get(i).toString()," ();,");
		r.r[i]=Integer.parseInt(st.nextToken());
		r.g[i]=Integer.parseInt(st.nextToken());
		r.b[i]=Integer.parseInt(st.nextToken());
		r.a[i]=Integer.parseInt(st.nextToken());
	}
	return r;
}/*of restore*/

/**
 * Mixes two palettes with a. a 0 = 100% p and 0% q, a 0.5 = 50%p
 * and 50%q
 */
static Palette interpolate(Palette p, Palette q, float a) {
	// Only the alpha lengths are compared. Each value is p*(1-a)+q*a, truncated; with p 100, q 200
	// and a 0.25 the result is 125.
	if (p.a.length != q.a.length)
		throw new IllegalArgumentException();
	Palette r = new Palette();
	int numfarb = p.a.length - 1;
	r.r = new int[numfarb + 1];
	r.g = new int[numfarb + 1];
	r.b = new int[numfarb + 1];
	r.a = new int[numfarb + 1];
	float z = 1 - a;
	for (int i = 0; i <= numfarb; i++) {
		r.a[i] = (int) (p.a[i] * z + q.a[i] * a);
		r.r[i] = (int) (p.r[i] * z + q.r[i] * a);
		r.g[i] = (int) (p.g[i] * z + q.g[i] * a);
		r.b[i] = (int) (p.b[i] * z + q.b[i] * a);
	}
	return r;
}

/**
 * numColors+1 entries give apply numColors intervals. Alpha is at least the brightest channel.
 */
static Palette create(int numColors) {
	Palette r = new Palette();
	r.r = new int[numColors + 1];
	r.g = new int[numColors + 1];
	r.b = new int[numColors + 1];
	r.a = new int[numColors + 1];
	int rgb[] = new int[3];/* for temporary storage of makeColor values */
	for (int i = 0; i < numColors + 1; i++) {
		makeColor(rgb);
		r.r[i] = rgb[0];
		r.g[i] = rgb[1];
		r.b[i] = rgb[2];
		r.a[i] = max(max(r.r[i], (int) (Math.random() * 255)), max(r.g[i],
				r.b[i]));
	}
	return r;
}

static int max(int a, int b) {
	return a > b ? a : b;
}

/* Neat color utility */
static void makeColor(int[] ar) {
	/* pick one of the fades */
	int stat = (int) (6 * Math.random());/* 6 fades */
	double grad = Math.random();/* value step */
	if (stat >= 3) {/* growing */
		ar[stat % 3] = (int) (255 * grad);
		ar[(stat + 1) % 3] = (int) (255 * (1 - grad));
		ar[(stat + 2) % 3] = 0;
	} else {/* sinking */
		ar[stat % 3] = (int) (255 * (1 - grad));
		ar[(stat + 1) % 3] = (int) (255 * grad);
		ar[(stat + 2) % 3] = 0;
	}
	/* grey aberration */
	double mild = Math.random()*0 * 0.2;
	double mid = 85 * 2;
	for (int j = 0; j < ar.length; j++) {
		ar[j] = (int) (ar[j] * (1 - mild) + mid * mild);
	}/* of grey aberration */
}/* of makeColor */

/** Fills the short arrays by linear interpolation between palette entries. */
public void apply(short[] rPal, short[] gPal, short[] bPal, short[] aPal) {
	// Entry i fills slots length*i/(n-1) up to the next boundary. With 1024 slots and 5 entries
	// the ranges are 0..255, 256..511 and so on. A single entry fills nothing.
	for (int i = 0; i < a.length - 1; i++) {
		int start = aPal.length * i / (a.length-1);
		int end = aPal.length * (i+1) / (a.length-1);
		float length = end - start;
		for (int j = start; j < end; j++) {
			float fg = (j-start)/(length);// 0..1
			aPal[j] = (short)((1.f-fg)*a[i]+fg*a[i+1]);
			rPal[j] = (short)((1.f-fg)*r[i]+fg*r[i+1]);
			gPal[j] = (short)((1.f-fg)*g[i]+fg*g[i+1]);
			bPal[j] = (short)((1.f-fg)*b[i]+fg*b[i+1]);
		}/*of fill*/
	}/*of iPal*/
}

@Override
public String toString() {
	String n = System.getProperty("line.separator");
	StringBuffer r = new StringBuffer();
	r.append("Linear Equal Interval Fade RGBA Palette:")
			.append(n);
	for (int i = 0; i < a.length; i++) {
		r.append(this.r[i]).append(' ');
		r.append(g[i]).append(' ');
		r.append(b[i]).append(' ');
		r.append(a[i]).append(n);
	}
	// Drops the last character of the final line separator.
	r.deleteCharAt(r.length()-1);
	return r.toString();
}/*of toString()*/

/**
 * Each array is duplicated, so later edits to the copy leave this palette unchanged.
 */
public Palette copy() {
	Palette p = new Palette();
	p.r = new int[r.length]; System.arraycopy(r, 0, p.r, 0, r.length);
	p.g = new int[g.length]; System.arraycopy(g, 0, p.g, 0, g.length);
	p.b = new int[b.length]; System.arraycopy(b, 0, p.b, 0, b.length);
	p.a = new int[a.length]; System.arraycopy(a, 0, p.a, 0, a.length);
	return p;
}
}
