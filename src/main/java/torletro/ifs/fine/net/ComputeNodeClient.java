/*
 * Runs on a compute node, executing each command the main server sends on a local Engine and
 * writing back any reply. The constructor does a handshake on the socket. run() then loops: it
 * reads a Commands value and that command's arguments, and calls the engine. Each case must read
 * exactly what ConnectionEngine writes for the same command, in the same order.
 */
package torletro.ifs.fine.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import torletro.ifs.fine.Engine;
import torletro.ifs.fine.FloatRaster;
import torletro.ifs.fine.ImageBuffer;
import torletro.ifs.fine.JEngine;
import torletro.ifs.fine.Palette;
import torletro.ifs.fine.Transformation;

/**
 * This class represents what this node needs to get rolling when connecting to a main server. 
 *
 */
public class ComputeNodeClient implements Runnable {
	Engine back;
	ObjectInputStream in;
	ObjectOutputStream out;

	public ComputeNodeClient(Socket socket, Engine engine) throws IOException {
		back = engine;
		// The output stream is built and flushed before the input stream because the
		// ObjectInputStream constructor blocks until the peer's stream header arrives; the peer
		// does the same, so neither side waits forever.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.writeByte(1);
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
		in.setObjectInputFilter(MainNodeServer.FILTER);
		// Consumes the handshake byte the peer's constructor wrote.
		in.readByte();
	}

	@Override
	public void run() {
		try {
			// Ends only when reading or writing throws; a closed connection shows up as an
			// IOException here.
			while (true) {
				Engine.Commands command = (Engine.Commands)in.readObject();
				switch (command) {
				case ADD_ACCU:
					FloatRaster[] accu = back.getAccu();
					// The server reads these back one raster at a time as h, a, r, g, b, so array
					// order is the wire order.
					for (FloatRaster f:accu)
						f.write(out);
					out.flush();
					break;
				case CLEAR_ACCU:
					back.clearAccu();
					break;
				case DO_ITERATIONS:
					back.doIterations(in.readInt());
					break;
				case GET_ACCU:
					// ObjectOutputStream sends an object it has already written as a
					// back-reference, so writing copy() results rather than the same rasters
					// avoids resending stale contents.
					FloatRaster[] accuReal = back.getAccu().clone();
					for (int i = 0; i < accuReal.length; i++) {
						accuReal[i] = accuReal[i].copy(); 
					}
					out.writeObject(accuReal);
					out.flush();
					break;
				case GET_IMAGE:
					ImageBuffer buff = back.getImage();
					out.writeObject(buff.copy());
					out.flush();
					break;
				case INITIALIZE_VALUE:
					// Java evaluates arguments left to right, so the floats are read as x, y, c in
					// the order they were written.
					back.initializeValue(in.readFloat(), in.readFloat(), in.readFloat());
					break;
				case PAUSE:
					back.pause();
					break;
				case RENDER:
					back.render();
					break;
				case SET_ACCU_SIZE:
					int wx = in.readInt(), wy = in.readInt();
					back.setAccuSize(wx, wy);
					break;
				case SET_BUFFER_SIZE:
					back.setBufferSize(in.readInt(), in.readInt());
					break;
				case SET_CALCULATION_MODE:
					back.setCalculationMode((Engine.CalculationMode)in.readObject());
					break;
				case SET_FUNCTIONS:
					back.setFunctions((Transformation[]) in.readObject());
					break;
				case SET_PALETTE:
					back.setPalette((Palette)in.readObject());
					break;
				case WAIT_FOR_COMPLETION:
					back.waitForCompletion();
					// Acknowledges only after the engine returns; the server blocks on this byte.
					out.writeByte(1);
					out.flush();
					break;
				case SET_GAMMA:
					back.setGamma(in.readFloat());
					break;
				case SET_VIBRANCY:
					back.setVibrancy(in.readFloat());
					break;
				case SMART_RENDER:
					back.smart_render(in.readInt(), in.readInt());
					break;
				case SET_SEED:
					back.setSeed(in.readLong());
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws UnknownHostException, IOException {
		String host = "localhost";
		// An optional first argument replaces the host; the port is fixed.
		if (args.length > 0) host = args[0];
		int port = MainNodeServer.PORT;
		System.out.println("Connecting...");
		Socket socc = new Socket(host, port);
		ComputeNodeClient comp = new ComputeNodeClient(socc, new JEngine());
		comp.run();
	}
}
