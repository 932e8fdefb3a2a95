package torletro.ifs.fine.net;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.net.ServerSocket;
import java.net.Socket;

import torletro.ifs.fine.CombiningEngine;
import torletro.ifs.fine.Engine;

/**
 * Server that accepts ComputeNodeClient connections and combines them into one Engine.
 * 
 */
public class MainNodeServer {
	public static final int PORT = 3476;
	/** What the viewer and its nodes send each other; other classes are refused */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("torletro.ifs.fine.**;java.lang.Enum;!*");
	ServerSocket socc;
	Thread acceptor;
	CombiningEngine eng;
	
	public MainNodeServer() throws IOException {
		this(PORT);
	}

	public MainNodeServer(int port) throws IOException {
		// The server socket binds at once and throws if the port is taken.
		socc = new ServerSocket(port);
		eng = new CombiningEngine();
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// A failed handshake drops only that node. A failing accept ends the loop,
						// closes the server socket and leaves it null.
						Socket s = socc.accept();
						try {
							eng.addEngine(new ConnectionEngine(s));
						} catch (IOException e) {/*this node is lost, the next one may join*/
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					try {
						socc.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					socc = null;
					e.printStackTrace();
				}
			}
			
		});
		// The thread is a daemon, so the blocked accept does not keep the JVM running.
		acceptor.setDaemon(true);
		acceptor.start();
	}
	
	public Engine getEngine(){
		return eng;
	}
}
