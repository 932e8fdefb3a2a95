/*
 * Stands in for an Engine on a remote compute node by turning each call into a Commands value plus
 * its arguments on an object stream. Each method writes the command, then its arguments, then
 * flushes. Only waitForCompletion, getImage, getAccu and addAccu then read a reply. Stream errors
 * are printed and swallowed, so after a broken connection calls still return normally, and getters
 * return null.
 */
package torletro.ifs.fine.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import torletro.ifs.fine.Engine;
import torletro.ifs.fine.FloatRaster;
import torletro.ifs.fine.ImageBuffer;
import torletro.ifs.fine.Palette;
import torletro.ifs.fine.Transformation;

/**
 * This class represents a Engine that talks to a ComputeNodeClient.
 * Synchronized: one command and its answer at a time, as the viewer calls from several threads.
 *
 */
public class ConnectionEngine implements Engine {
	
	ObjectInputStream in;
	ObjectOutputStream out;

	/**
	 * Mirrors the node's handshake: output first and flushed, then input, then one byte each way.
	 */
	public ConnectionEngine(Socket s) throws IOException {
		out = new ObjectOutputStream(s.getOutputStream());
		out.writeByte(1);
		out.flush();
		in = new ObjectInputStream(s.getInputStream());
		// Installed before any readObject, so a reply naming a class outside the filter makes the
		// read throw instead of building that object.
		in.setObjectInputFilter(MainNodeServer.FILTER);
		in.readByte();
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setFunctions(torletro.ifs.fine.Transformation[])
	 */
	@Override
	public synchronized void setFunctions(Transformation[] mat) {
		try {
			out.writeObject(Commands.SET_FUNCTIONS);
			// Each transformation is replaced by its copy() before writing, because the stream
			// would send an instance it has already written as a back-reference carrying its old
			// state.
			Transformation[] transforms = new Transformation[mat.length];
			for (int i = 0; i < mat.length; i++) {
				transforms[i] = mat[i].copy();
			}
			out.writeObject(transforms);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setCalculationMode(torletro.ifs.fine.Engine.CalculationMode)
	 */
	@Override
	public synchronized void setCalculationMode(CalculationMode im) {
		try {
			out.writeObject(Commands.SET_CALCULATION_MODE);
			out.writeObject(im);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setAccuSize(int, int)
	 */
	@Override
	public synchronized void setAccuSize(int wx, int wy) {
		try {
			out.writeObject(Commands.SET_ACCU_SIZE);
			// Width then height; the node reads two ints in the same order, and any mismatch would
			// shift every later read.
			out.writeInt(wx);
			out.writeInt(wy);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setBufferSize(int, int)
	 */
	@Override
	public synchronized void setBufferSize(int w, int h) {
		try {
			out.writeObject(Commands.SET_BUFFER_SIZE);
			out.writeInt(w);
			out.writeInt(h);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#doIterations(int)
	 */
	@Override
	public synchronized void doIterations(int count) {
		try {
			out.writeObject(Commands.DO_ITERATIONS);
			// Returns as soon as the command is flushed and does not wait for a reply;
			// waitForCompletion is the call that blocks.
			out.writeInt(count);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#render()
	 */
	@Override
	public synchronized void render() {
		try {
			out.writeObject(Commands.RENDER);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setPalette(torletro.ifs.fine.Palette)
	 */
	@Override
	public synchronized void setPalette(Palette pal) {
		try{
			out.writeObject(Commands.SET_PALETTE);
			// Written as a copy for the same back-reference reason as in setFunctions.
			out.writeObject(pal.copy());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#initializeValue(float, float, float)
	 */
	@Override
	public synchronized void initializeValue(float x, float y, float c) {
		try{
			out.writeObject(Commands.INITIALIZE_VALUE);
			out.writeFloat(x);
			out.writeFloat(y);
			// Order x, y, c matches the node's three readFloat calls.
			out.writeFloat(c);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#clearAccu()
	 */
	@Override
	public synchronized void clearAccu() {
		try{
			out.writeObject(Commands.CLEAR_ACCU);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#pause()
	 */
	@Override
	public synchronized void pause() {
		try {
			out.writeObject(Commands.PAUSE);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#waitForCompletion()
	 */
	@Override
	public synchronized void waitForCompletion() {
		try {
			out.writeObject(Commands.WAIT_FOR_COMPLETION);
			// The flush must come before the read, or the command could stay buffered while this
			// thread blocks on the reply.
			out.flush();
			byte ok = in.readByte();
			// The node only writes 1 here, and a 0 is turned into an IOException so it is reported
			// the same way as a stream failure.
			if (ok == 0) throw new IOException("Response was not OK");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#getImage()
	 */
	@Override
	public synchronized ImageBuffer getImage() {
		try {
			out.writeObject(Commands.GET_IMAGE);
			out.flush();
			// If the read fails this method returns null, so callers must check for it.
			ImageBuffer ibu = (ImageBuffer) in.readObject();
			return ibu;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setGamma(float)
	 */
	@Override
	public synchronized void setGamma(float gamma) {
		try {
			out.writeObject(Commands.SET_GAMMA);
			out.writeFloat(gamma);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setVibrancy(float)
	 */
	@Override
	public synchronized void setVibrancy(float vibrancy) {
		try {
			out.writeObject(Commands.SET_VIBRANCY);
			out.writeFloat(vibrancy);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#smart_render(int, int)
	 */
	@Override
	public synchronized void smart_render(int oversample, int depth) {
		try {
			out.writeObject(Commands.SMART_RENDER);
			out.writeInt(oversample);
			out.writeInt(depth);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#setSeed(long)
	 */
	@Override
	public synchronized void setSeed(long i) {
		try {
			out.writeObject(Commands.SET_SEED);
			// The node reads this with readLong, so the full 64 bits are kept.
			out.writeLong(i);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#getAccu()
	 */
	@Override
	public synchronized FloatRaster[] getAccu() {
		try {
			out.writeObject(Commands.GET_ACCU);
			out.flush();
			// Gets the node's copied rasters as one array. A failed read returns null.
			FloatRaster[] r = (FloatRaster[]) in.readObject();
			return r;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see torletro.ifs.fine.Engine#addAccu(torletro.ifs.fine.FloatRaster, torletro.ifs.fine.FloatRaster, torletro.ifs.fine.FloatRaster, torletro.ifs.fine.FloatRaster, torletro.ifs.fine.FloatRaster)
	 */
	@Override
	public synchronized void addAccu(FloatRaster h, FloatRaster a, FloatRaster r, FloatRaster g, FloatRaster b) {
		try {
			out.writeObject(Commands.ADD_ACCU);
			// Unlike getAccu, the rasters are not read as one object; the node writes each with
			// its own write method.
			out.flush();
			// Each call consumes one raster from the stream in the node's order h, a, r, g, b, and
			// the stream stays aligned for the next command only if all five are read.
			h.addSynchronized(in);
			a.addSynchronized(in);
			r.addSynchronized(in);
			g.addSynchronized(in);
			b.addSynchronized(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
