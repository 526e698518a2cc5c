/*
 * Checks three things: the streaming logger writing lines to a TCP client on its own port, the
 * checksum helper, and the lookup of instrument states by code.
 */
package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class CommonTest {

	@Test
	void streamingLoggerSendsLinesToATelnetClient() throws Exception {
		int port;
		// Binding port 0 picks a free port; the socket is closed at once so the streaming logger
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Logger stream = Log4JLogger.getStreamingLogger(port);
		try (Socket client = new Socket("localhost", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = null;
			// the appender accepts the connection on its own thread: log until the line arrives
			client.setSoTimeout(200);
			// There are at most 25 tries, each waiting up to 200 ms for a line, so the test gives
			// up after about 5 seconds. A read timeout just leads to another log call.
			for (int i = 0; i < 25 && (line == null || !line.contains("12.5")); i++) {
				stream.info("12.5, 3.25");
				try {
					line = in.readLine();
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			assertTrue(line != null && line.contains("12.5, 3.25"), String.valueOf(line));
		} finally {
			// The logger is closed in finally, which frees the port even when the assertion fails.
			Log4JLogger.closeStreamingLogger(port);
		}
	}

	@Test
	void streamingLoggerRejectsPortsOutsideTheTcpRange() {
		// 70000 is above 65535, so the logger refuses it with an IOException that carries this
		// exact message.
		IOException e = assertThrows(IOException.class, () -> Log4JLogger.getStreamingLogger(70000));
		assertEquals("The outgoing data port must be between 1 and 65535.", e.getMessage());
	}

	@Test
	void checksumIsA5LessTheLowByteOfTheSum() throws Exception {
		assertEquals((char) 0xA5, RBRCommonUtilities.calculateCheckSum(""));
		// The string is read as hex bytes 0x01 and 0x02, which sum to 3, so the checksum is 0xA5 -
		// 3, masked to a byte, which is 0xA2.
		assertEquals((char) ((0xA5 - 0x03) & 0xff), RBRCommonUtilities.calculateCheckSum("0102"));
		// 0x1ff has the low byte 0xff, so these characters give the same checksum as the hex
		// string "0aff".
		assertEquals(RBRCommonUtilities.calculateCheckSum("0aff"),
				RBRCommonUtilities.calculateCheckSum(new char[] { 0x0a, 0x1ff }));
	}

	@Test
	void instrumentStatesAreFoundByTheirCode() {
		assertEquals(RBRInstrumentState.STATE_LOGGING_STOPPED_MEMORY_FULL, RBRInstrumentState.hexToState(0x0403));
		assertEquals(RBRInstrumentState.STATE_MEMORY_ERROR, RBRInstrumentState.hexToState(-32768));
		// An unknown code gives null from hexToState, and "Unknown state" from toRBRStateToString.
		assertNull(RBRInstrumentState.hexToState(0x0999));
		assertEquals("Unknown state", RBRInstrumentState.toRBRStateToString(0x0999));
		assertEquals("Logging in progress", RBRInstrumentState.toRBRStateToString(0x0200));
	}
}
