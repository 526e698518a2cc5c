package com.jalrivio.ruskin.ui.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The TCal simulator's bath and SPRT servers, as its window starts and stops them. */
class TCalSimulatorTest {

	/** The first reply line to a command sent to the simulator on a port (null when none came in time). */
	private static String ask(int port, String command, List<Socket> clients) throws Exception {
		return send(port, command + System.lineSeparator(), 1, clients)[0];
	}

	/** A simulator with its window up, free bath and SPRT ports set and Start pressed. */
	private static TCalSimulator started() throws Exception {
		TCalSimulator simulator = new TCalSimulator();
		new Thread(simulator::start).start();
		while (simulator.connect == null)
			Thread.sleep(100);
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			simulator.display.syncExec(() -> {
				simulator.bathPort.setText("" + a.getLocalPort());
				simulator.sprtPort.setText("" + b.getLocalPort());
			});
		}
		simulator.display.syncExec(() -> simulator.submitListener.widgetSelected(null)); // Start
		Thread.sleep(500);
		return simulator;
	}

	/** Closes the clients and the simulator's window, and waits for its display to go (one display at a time). */
	private static void close(TCalSimulator simulator, List<Socket> clients) throws Exception {
		for (Socket client : clients)
			client.close();
		simulator.display.syncExec(() -> simulator.shell.dispose());
		while (!simulator.display.isDisposed())
			Thread.sleep(100);
	}

	/** Each reply line to commands sent in one write, up to the given count (null for one that did not come). */
	private static String[] send(int port, String commands, int replies, List<Socket> clients) throws Exception {
		Socket socket = new Socket("localhost", port);
		clients.add(socket);
		socket.setSoTimeout(4000);
		socket.getOutputStream().write(commands.getBytes());
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String[] lines = new String[replies];
		try {
			for (int i = 0; i < replies; i++)
				lines[i] = in.readLine();
		} catch (java.net.SocketTimeoutException e) {
			// the rest stay null
		}
		return lines;
	}

	@Test
	void commandsSentTogetherAreEachAnswered() throws Exception {
		TCalSimulator simulator = started();
		List<Socket> clients = new ArrayList<>();
		try {
			assertEquals("s: 7.0 C", send(simulator.lastBathPort, "s=7\r\ns\r\n", 1, clients)[0], "bath");
			assertNotNull(send(simulator.lastSprtPort, "tem\r\ntem\r\n", 2, clients)[1], "SPRT");
		} finally {
			close(simulator, clients);
		}
	}

	@Test
	void sprtIsAnsweredBeforeAnyBathClientAndStopEndsTheWaitForOne() throws Exception {
		TCalSimulator simulator = started();
		List<Socket> clients = new ArrayList<>();
		try {
			assertNotNull(ask(simulator.lastSprtPort, "tem", clients), "SPRT with no bath client");
			Thread.sleep(1000); // the setup thread waits for a bath client
			simulator.display.syncExec(() -> simulator.submitListener.widgetSelected(null)); // Stop
			Thread.sleep(1500);
			assertNull(ask(simulator.lastBathPort, "t", clients), "bath after Stop");
		} finally {
			close(simulator, clients);
		}
	}

	/** The program: its window up, Start pressed and a bath client connected, then the window closed. */
	public static class StartAndClose {
		public static void main(String[] args) throws Exception {
			TCalSimulator simulator = started();
			new Socket("localhost", simulator.lastBathPort); // a client that stays connected, silent
			Thread.sleep(500);
			simulator.display.syncExec(() -> simulator.shell.dispose());
		}
	}

	@Test
	void closingTheWindowEndsTheProgram() throws Exception {
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), StartAndClose.class.getName()).inheritIO().start();
		try {
			assertTrue(program.waitFor(15, TimeUnit.SECONDS), "still running after its window closed");
			assertEquals(0, program.exitValue());
		} finally {
			program.destroyForcibly();
		}
	}

	@Test
	void afterStopAndStartBothServersAnswerNewClients() throws Exception {
		TCalSimulator simulator = started();
		int bath = simulator.lastBathPort, sprt = simulator.lastSprtPort;
		List<Socket> clients = new ArrayList<>();
		try {
			assertNotNull(ask(bath, "t", clients));
			assertNotNull(ask(sprt, "tem", clients));
			simulator.display.syncExec(() -> simulator.submitListener.widgetSelected(null)); // Stop
			Thread.sleep(2500);
			simulator.display.syncExec(() -> simulator.submitListener.widgetSelected(null)); // Start
			Thread.sleep(1500);
			assertNotNull(ask(bath, "t", clients), "bath");
			assertNotNull(ask(sprt, "tem", clients), "SPRT");
		} finally {
			close(simulator, clients);
		}
	}
}
