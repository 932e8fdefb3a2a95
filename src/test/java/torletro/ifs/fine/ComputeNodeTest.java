package torletro.ifs.fine;

import static org.junit.Assert.assertEquals;
import static torletro.ifs.fine.EngineRulesTest.sum;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import torletro.ifs.fine.net.ComputeNodeClient;
import torletro.ifs.fine.net.MainNodeServer;

/** A compute node joins a viewer's server on loopback and adds its points */
public class ComputeNodeTest {

	@Test
	public void nodeAddsItsPointsWithTheViewersFractalAndColours() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		CombiningEngine eng = (CombiningEngine) new MainNodeServer(port).getEngine();
		JEngine local = new JEngine();
		eng.addEngine(local);/*as Fine does*/
		EngineRulesTest.setUp(eng, 40);
		new Socket("localhost", port).close();/*a node that leaves during setup*/
		Thread.sleep(200);
		JEngine remote = new JEngine();
		Thread node = new Thread(new ComputeNodeClient(new Socket("localhost", port), remote));
		node.setDaemon(true);
		node.start();
		for (int t = 0; t < 100 && eng.engines.size() < 2; t++)
			Thread.sleep(20);/*joins mid-session*/
		Palette pal = Palette.create(8);
		eng.setPalette(pal);
		for (int i = 0; i < 2; i++) {/*the second ADD_ACCU carries new values too*/
			eng.doIterations(100000);
			eng.render();
			assertEquals(sum(local.hits) + sum(remote.hits), sum(eng.sum.hits), 0.5);
		}
		assertEquals(100000, sum(remote.hits), 1000);
		pal.optimize();/*in place, as 'C' does*/
		eng.setPalette(pal);
		eng.waitForCompletion();
		assertEquals(pal.toString(), remote.pal.toString());
	}
}
