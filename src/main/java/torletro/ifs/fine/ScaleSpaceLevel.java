package torletro.ifs.fine;

public class ScaleSpaceLevel {
	FloatRaster data;
	int wx,wy;
	float scale;
//FloatRaster, int's and scale
public ScaleSpaceLevel(FloatRaster r){
	wx = r.width;
	wy = r.height;
	data = r;
	scale = 1.f;
}
// resample from old
public ScaleSpaceLevel(ScaleSpaceLevel s, float f) {
	// wx and wy keep the source values, not the resampled size. Scale multiplies, e.g. two
	// halvings give 0.25.
	wx = s.wx;
	wy = s.wy;
	scale = s.scale * f;
	data = s.data.resampleLinear(s.data.width*f, s.data.height*f);
}/*of scaleSpaceLevel*/
}
