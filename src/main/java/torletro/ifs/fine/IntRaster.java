/*
 * Counts hits per pixel, given in pixel coordinates or as floats from -1 to 1, and renders the
 * counts as grey levels on a log scale set by the highest count.
 */
package torletro.ifs.fine;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class IntRaster extends Raster {
    private static final long serialVersionUID = 2591272031170396548L;
    int data[];

    public IntRaster(int w,int h) {
        super(w,h);
        // Holds one slot beyond w*h, which getMax never scans.
        data = new int[(w*h)+1];
    }

    public void addOne(int x,int y) {
        data[safeindex(x,y)]++;
    }

    /**
       koordinaten zwischen -1 und 1
     */
    public void addOne(float x,float y) {
        // Maps -1..1 onto 0..width, for example x=-0.5 with width 200 gives column 50.
        data[safeindex((int)(((x+1)/2)*width),(int)(((y+1)/2)*height))]++;
    }

    public int getMax() {
        int max = 0;
        for (int i=0; i < height*width; i++) {
            if (data[i] > max)
                max=data[i];
        }
        return max;
    }

    public void clear() {
        Arrays.fill(data, 0);
    }

    static int greypal[];
    static {
        greypal = new int[256];
        for (int i=0; i<256; i++) {
            // Entry i repeats i in the red, green and blue bytes, giving grey level i.
            greypal[i] = i<<16 | i<<8 | i;
        }
    }

    /**
     * The maximum count scales to simax and maps to 255; with simax=256 and max=1000, a count of
     * 500 scales to 128, and 255·log128/log256 truncates to 223. Any scaled value below 1 is drawn
     * black.
     */
    public void render(BufferedImage to, float simax) {
        int max = getMax();
        double maxlog = 1/Math.log(simax);

        float scafac = simax/max;

        for (int x=0; x<width; x++) {
            for (int y=0; y<height; y++) {
                double logarind = data[index(x,y)] * scafac;
                if (logarind < 1) {
                    to.setRGB(x,y,greypal[0]);
                } else {
                    to.setRGB(x,y, greypal[(int) (255 * Math.log(logarind) * maxlog)]);
                }
            }
        }
    }
}
