/*
 * Holds a wx by wy image as packed int pixels in row-major order, which getMIS exposes as an AWT
 * image source.
 */
package torletro.ifs.fine;

import java.awt.image.MemoryImageSource;
import java.io.Serializable;

public class ImageBuffer implements Serializable {
	private static final long serialVersionUID = 3648809452436358245L;
	public final int wx,wy;
	public final int pixels[];
	
	public ImageBuffer(int x,int y) {
		wx=x;
		wy=y;
		pixels = new int[wx*wy];
	}
	
	/**
	 * Row-major index, for example x=3, y=2, wx=10 gives 23; unlike pos, it does no bounds check.
	 */
	public final int pos_unchecked(int x,int y){
		return y*wx+x;
	}
	
	public final int pos(int x,int y) {
		if (x<0 || x>= wx || y<0 || y>=wy)
			throw new IndexOutOfBoundsException(x+", "+y);
		return y*wx+x;
	}

	public MemoryImageSource getMIS() {
		// Offset 0 with scanline length wx matches the layout used by pos.
		return new MemoryImageSource(wx,wy,pixels,0,wx);
	}

	/**
	 * Duplicates the pixel array, so later writes to either buffer leave the other unchanged.
	 */
	public Object copy() {
		ImageBuffer result = new ImageBuffer(wx, wy);
		System.arraycopy(pixels, 0, result.pixels, 0, pixels.length);
		return result;
	}
}
