package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.portio.IPortIO;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The TCP logger simulator window's server, started on a free local port without opening the
 * window, and a port connected to it over TCP: what is sent goes out as one byte a char, and what
 * arrives is read by regular expression or by length, as the program's TCP port I/O reads it.
 */
class SimulatorLink implements IPortIO {

	final LoggerTCPIPSimulator simulator;
	private final Socket socket;
	private final StringBuilder received = new StringBuilder();

	/**
	 * Starts the window's server (as its Start button does, with port 0 for a free port) and
	 * returns once it listens. The window itself is not opened.
	 */
	static LoggerTCPIPSimulator serve(L2Description description) throws InterruptedException {
		LoggerTCPIPSimulator simulator = new LoggerTCPIPSimulator();
		simulator.display = Display.getDefault();
		simulator.shell = new Shell(simulator.display);
		simulator.tcpipPort = new Text(simulator.shell, SWT.NONE);
		simulator.tcpipPort.setText("0");
		simulator.status = new Text(simulator.shell, SWT.MULTI);
		simulator.description = description;
		simulator.serverSetup = simulator.new ServerSetup();
		simulator.serverSetup.start();
		long end = System.currentTimeMillis() + 5000;
		while (simulator.loggerListenerSocket == null && System.currentTimeMillis() < end) {
			try {
				if (!simulator.display.readAndDispatch())
					Thread.sleep(5);
			} catch (SWTException e) {
				// a runnable left by an earlier test, such as a finished download asking the
				// workbench (not running here) to open its dataset
			}
		}
		return simulator;
	}

	SimulatorLink(L2Description description) throws Exception {
		simulator = serve(description);
		long end = System.currentTimeMillis() + 5000;
		socket = new Socket("localhost", simulator.loggerListenerSocket.getLocalPort());
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread("SimulatorLink") {
			@Override
			public void run() {
				try {
					int b;
					while ((b = in.read()) != -1)
						synchronized (received) {
							received.append((char) b);
						}
				} catch (IOException e) {
					// closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		while (simulator.commandParser == null && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	L2SimulatorCommandParser responder() {
		return (L2SimulatorCommandParser) simulator.commandParser;
	}

	@Override
	public void close() {
		simulator.stop = true;
		try {
			socket.close();
			simulator.loggerListenerSocket.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The shell stays: the server's threads still post their log lines to its text.
	}

	@Override
	public void transmit(String str) {
		try {
			socket.getOutputStream().write(str.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String readRegExp(String regExp, int timeout) {
		Pattern pattern = Pattern.compile(regExp);
		long end = System.currentTimeMillis() + timeout;
		do {
			synchronized (received) {
				Matcher matcher = pattern.matcher(received);
				if (matcher.find()) {
					String found = matcher.group(1);
					received.delete(0, matcher.end());
					return found.isEmpty() ? null : found;
				}
			}
			pause();
		} while (System.currentTimeMillis() < end);
		return null;
	}

	@Override
	public char[] readFixedLengthCharArray(int sz, int timeout, boolean killError) {
		long end = System.currentTimeMillis() + timeout;
		do {
			synchronized (received) {
				if (received.length() >= sz) {
					char[] chars = new char[sz];
					received.getChars(0, sz, chars, 0);
					received.delete(0, sz);
					return chars;
				}
			}
			pause();
		} while (System.currentTimeMillis() < end);
		return null;
	}

	@Override
	public String sendAndReceiveRegExp(String s, Integer timeout, String regExp, Integer attempts) {
		transmit(s);
		return readRegExp(regExp, timeout + 1000);
	}

	@Override
	public void purgeReceiver() {
		synchronized (received) {
			received.setLength(0);
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void transmit(byte[] bytes) {
		transmit(new String(bytes, StandardCharsets.ISO_8859_1));
	}

	@Override
	public void transmit(char[] cbuf) {
		transmit(new String(cbuf));
	}

	@Override
	public String readFixedLength(int sz, int timeout, boolean killError) {
		char[] chars = readFixedLengthCharArray(sz, timeout, killError);
		return chars == null ? null : new String(chars);
	}

	@Override
	public void drainTransmitter() {
	}

	@Override
	public Date getLastSpokenTo() {
		return null;
	}

	@Override
	public Date getLastHeardFrom() {
		return null;
	}

	@Override
	public String[] readRegExps(String regExp, int timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] sendAndReceiveRegExps(String s, Integer timeout, String regExp, Integer attempts) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String sendAndReceiveFixedLength(String s, Integer timeout, Integer sz, Integer attempts) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String sendAndReceiveFixedLength(byte[] s, Integer timeout, Integer sz, Integer attempts) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRFLatency(int rfLatency) {
	}
}
