package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.L1.events.IServerBroadcastEventListener;
import com.jalrivio.ruskin.L1.events.ServerEvent;
import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.stubs.l1logger.L1LoggerStandIn;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * An L1 logger on a serial port, found by the manager's port scan: the L1 logger stand-in behind a
 * pseudo-terminal that socat joins to its TCP port, named to the serial library as its port list.
 */
class PhysicalL1OverSerialTest {

	@Test
	void portScanFindsAndSetsUpTheLoggerOnASerialPort() throws Exception {
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat");
		Plugins.start();
		ServerTestSupport.startManager();
		L1LoggerStandIn logger = new L1LoggerStandIn("904101");
		int port = logger.listen(0);
		File tty = new File(Plugins.logs(), "ttyL1");
		Process socat = new ProcessBuilder("/usr/bin/socat", "pty,link=" + tty + ",raw,echo=0", "tcp:localhost:" + port).start();
		AtomicReference<L1ServerModel> added = new AtomicReference<L1ServerModel>();
		IServerBroadcastEventListener listener = new IServerBroadcastEventListener() {
			public void instrumentAdded(L1ServerModel loggerModel, HashMap properties) {
				if ("904101".equals(properties.get("serialID")))
					added.set(loggerModel);
			}

			public void instrumentFinishedInitialisation(String instrumentName) {
			}

			public void instrumentRemoved(String instrumentName) {
			}
		};
		ServerEvent.getListenerManager().addListenerObject(listener);
		try {
			assertTrue(Plugins.waitFor(tty::exists, 15000), "pseudo-terminal");
			System.setProperty("gnu.io.rxtx.SerialPorts", tty.getPath());
			assertTrue(Plugins.waitFor(() -> added.get() != null && !added.get().isInitialising(), 30000), "found and set up");
			L1ServerModel l1 = added.get();
			assertEquals("TDR-2050", l1.getModel());
			assertEquals(19200, l1.getConnectionSpeed());
			assertEquals(0, l1.getMemoryUsed());
		} finally {
			ServerEvent.getListenerManager().removeListenerObject(listener);
			// as the local server page disables a port: the logger is let go and the port closed
			RBRManager.getInstance().disableTransportByName(tty.getPath());
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			socat.destroy();
			logger.close();
		}
	}
}
