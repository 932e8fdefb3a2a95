package torletro.ifs.fine;

import java.io.Serializable;

/**
 * Raster is a special index class for easy manipulation
 */
public class Raster implements Serializable {
	private static final long serialVersionUID = -2800473114942715180L;
	public final int height, width;// abmessungen
	final int bm1, hm1, xind;

	/*raw Raster class*/
public Raster(int wx,int wy){
	width=wx;height = wy;
	this.bm1=width-1;
	this.hm1=height-1;
	this.xind=width*height;
}

/*get raster index*/
public int index(int x,int y){
	if(x<0||y<0
			||x>=width||y>=height)
		throw new IndexOutOfBoundsException(x+"; "+y);
	return x*height+y;
}

/*out of bounds yields xind as substitute index*/
public int safeindex(int x,int y){
	if(x<0||y<0
			||x>=width||y>=height)
		return xind;
	return x*height+y;
}

public int innerindex(int x,int y){
	if(x<1||y<1
			||x>=bm1||y>=hm1)
		return xind;
	return x*height+y;
}

public int unsafeindex(int x,int y){
	return x*height+y;
}
}
