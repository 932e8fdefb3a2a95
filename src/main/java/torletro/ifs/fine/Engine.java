package torletro.ifs.fine;

/**
 * A chaos game calculator: iterates the functions into accumulators and renders them into an image.
 * JEngine calculates here, ConnectionEngine on a compute node, CombiningEngine on several at once.
 */
public interface Engine {

	enum CalculationMode { CHAOS, CHAOS_AA, CHAOS_BLIND }

	/** Commands sent from ConnectionEngine to ComputeNodeClient */
	enum Commands {
		ADD_ACCU, CLEAR_ACCU, DO_ITERATIONS, GET_ACCU, GET_IMAGE, INITIALIZE_VALUE, PAUSE, RENDER,
		SET_ACCU_SIZE, SET_BUFFER_SIZE, SET_CALCULATION_MODE, SET_FUNCTIONS, SET_PALETTE,
		WAIT_FOR_COMPLETION, SET_GAMMA, SET_VIBRANCY, SMART_RENDER, SET_SEED
	}

	void doIterations(int count);

	void waitForCompletion();

	void render();

	void smart_render(int oversample, int depth);

	void setAccuSize(int w, int h);

	void setBufferSize(int w, int h);

	void setFunctions(Transformation[] mat);

	void setCalculationMode(CalculationMode cm);

	void setPalette(Palette palette);

	void clearAccu();

	void initializeValue(float x, float y, float c);

	ImageBuffer getImage();

	void setGamma(float gamma);

	void setVibrancy(float vibrancy);

	void pause();

	void setSeed(long i);

	FloatRaster[] getAccu();

	void addAccu(FloatRaster h, FloatRaster a, FloatRaster r, FloatRaster g, FloatRaster b);
}
