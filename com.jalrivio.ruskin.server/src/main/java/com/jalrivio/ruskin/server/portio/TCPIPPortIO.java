/*
 * Opens a TCP socket to the transport's host and port, then wraps its output and input streams in
 * an AsyncTransmitter and an AsyncReceiver that carry every write and read. Each single transmit
 * or read holds one fair ReentrantLock, so calls from different threads do not interleave on the
 * socket. The lock is released between the write and the read of a send-and-receive pair. The
 * sendAndReceive methods repeat transmit-then-read until a usable answer arrives or the tries run
 * out, and each read timeout is widened by the RF and TCP/IP latencies. After close the wrapper
 * fields are null, so close must be the last call.
 */
package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

/**
 * Handles reading/transmitting instrument data over a TCP/IP socket.
 * All data received goes through an AsyncReceiver,
 * all data transmitted goes through an AsyncTransmitter.
 * 
 * Commands are resent while the instrument answers 'Busy'.
 */

public class TCPIPPortIO implements IPortIO {

	private Logger debugLogger = Log4JLogger.getServerLogger();
	private static Integer TCPIP_LATENCY = 1000; // extra read timeout for TCP/IP, in ms
	private Socket socket;
	/**
	 * Set in milliseconds at construction from the RBRManager setting for this transport's name,
	 * and replaceable later through setRFLatency.
	 */
	private int rfLatency; // extra read timeout for the RF link, in ms
	/**
	 * Fair mode hands the lock to waiting threads in arrival order, so a long run of reads cannot
	 * starve a transmit.
	 */
	private ReentrantLock tcpPortAccessLock = new ReentrantLock(true);
	private AsyncReceiver asyncReceiver;
	protected AsyncTransmitter asyncTransmitter;
	private TCPIPTransport transport;
	private Thread notifyDataThread;
	
	public TCPIPPortIO(TCPIPTransport transport) throws IOException {
		this.transport = transport;
		
		// initRFLatency reads the transport field, so this call must stay after the assignment
		// above.
		rfLatency = initRFLatency();
		
		try {
			socket = new Socket(transport.getHost(), transport.getPort());
			
			// On Windows, linger enabled with a zero timeout makes close reset the connection at
			// once instead of waiting for unsent data.
			if(Platform.getOS().contains("win"))
				socket.setSoLinger(true, 0);
		} catch(UnknownHostException e) {
			debugLogger.error(e.getMessage());
			if (socket != null) socket.close();
			IOException finalEx = new IOException(String.format(Locale.ENGLISH,
					"TCPIP socket [" + transport.getHost() + ":" 
					+ transport.getPort() +"] could not be found" ));
			// The cause is kept so callers see host and port in the message and still have the
			// original exception.
			finalEx.initCause(e);
			debugLogger.trace(finalEx.getMessage());
			throw finalEx;		
		} catch(IOException e) {
			debugLogger.error(e.getMessage());
			IOException finalEx = new IOException(String.format(Locale.ENGLISH,
					"Unknown error while opening/initializing socket: " + transport.getHost() 
					+ ":" + transport.getPort() ));
			finalEx.initCause(e);
			debugLogger.error(finalEx.getMessage());
			throw finalEx;		
			
		}
		
		 		
		// Both wrappers are built only after the socket has connected, and each is labelled with
		// the host:port string.
		asyncTransmitter = new AsyncTransmitter(socket.getOutputStream(),
				transport.getHost()+":"+transport.getPort().toString());
		asyncReceiver = new AsyncReceiver(socket.getInputStream(),
				transport.getHost()+":"+transport.getPort().toString());
	}

	@Override
	public void close() {
		if(socket != null) {
			try {
				// Shutting down input before close lets a read blocked on the socket stream return
				// end of stream; an IOException here is only logged, and the socket reference is
				// still cleared.
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch(IOException e) {
				debugLogger.error(e.getMessage());
			}
			socket = null;
		}
		// The receiver and transmitter are closed after the socket, whether or not the socket
		// shutdown failed.
		if(asyncReceiver != null) {
			asyncReceiver.close();
			asyncReceiver = null;
		}
		if(asyncTransmitter != null) {
			asyncTransmitter.close();
			asyncTransmitter = null;
		}
	}

	public void drainTransmitter() {
		asyncTransmitter.waitForEmpty();
	}

	public Date getLastHeardFrom() {
		// Read straight from the receiver without taking the port lock.
		return asyncReceiver.lastheardfrom;
	}

	public Date getLastSpokenTo() {
		return asyncTransmitter.lastspokento;
	}

	public void purgeReceiver() {
		asyncReceiver.clear();		
	}

	//
	// These methods read from the receiver
	//
	@Override
	public String readFixedLength(int length, int timeoutms, boolean killError) {
		// The lock is held only for this one read, so a transmit from another thread can run
		// before or after it but never during it.
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readFixedLength(length, timeoutms, killError);
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public char[] readFixedLengthCharArray(int length, int timeoutms, boolean killError) {
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readFixedLengthCharArray(length, timeoutms, killError);
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public String[] readRegExps(String regexp, int timeoutms) {
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readRegExps(regexp, timeoutms);
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	//
	// These methods send out a command and wait for a fixed-length response
	//

	@Override
	public String sendAndReceiveFixedLength(byte[] command, Integer commandSendDelayms,
			Integer responseLengthChars, Integer sendTries) {
		String rvalue = null;

		// Send to device
		for(Integer attempt=0;attempt < sendTries && (rvalue==null || rvalue.equals("Busy"));attempt++) {
			// Transmit and read each take the lock on their own, so another thread can get the
			// lock between the command and its reply.
			transmit(command);
			// Example: a 200 ms send delay with an RF latency of 2000 ms gives a read timeout of
			// 200 + 2000 + 1000 = 3200 ms; the loop stops on the first reply that is neither null
			// nor exactly "Busy", and returns null without sending when sendTries is 0.
			rvalue = readFixedLength(responseLengthChars,commandSendDelayms+
					rfLatency + TCPIP_LATENCY);
		}

		return rvalue;
	}
	
	public void transmit(byte[] command) {
		tcpPortAccessLock.lock();
		try {
			asyncTransmitter.transmit(command);
		} catch (InterruptedException e) {
			// The interruption is not rethrown, so the caller's read still runs; the interrupt flag is restored.
			System.err.println("Transmit interrupted");
			Thread.currentThread().interrupt();
		} finally {
			tcpPortAccessLock.unlock();
		}
	
	}
	
	public void transmit(char[] command) {
		tcpPortAccessLock.lock();
		try {
			asyncTransmitter.transmit(command);
		} catch (InterruptedException e) {
			System.err.println("Transmit interrupted");
			Thread.currentThread().interrupt();
		} finally {
			tcpPortAccessLock.unlock();
		}
	
	}
	
	public String sendAndReceiveFixedLength(String command, Integer commandSendDelayms,
			Integer responseLengthChars, Integer sendTries) {
		String rvalue = null;

		// Send to device
		for(Integer attempt=0;attempt < sendTries && (rvalue==null || rvalue.equals("Busy"));attempt++) {
			// This goes through transmit(String), which throws NullPointerException for a null
			// command before taking the lock.
			transmit(command);
			rvalue = readFixedLength(responseLengthChars,commandSendDelayms+
					rfLatency + TCPIP_LATENCY);
		}

		return rvalue;
	}
	
	/**
	 * Timeout-only read used by the retry loops; it does not pass a killError flag.
	 */
	private String readFixedLength(Integer length, int timeoutms) {
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readFixedLength(length, timeoutms);
		} finally {
			tcpPortAccessLock.unlock();
		}
		
	}
	
	private char[] readFixedLengthCharArray(Integer length, int timeoutms) {
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readFixedLengthCharArray(length, timeoutms);
		} finally {
			tcpPortAccessLock.unlock();
		}
	}
	

	@Override
	public String sendAndReceiveRegExp(String command,
			Integer commandSendDelayms, String regexpString, Integer sendTries) {
	
		String rvalue = null;

		// Send to device
		for(Integer attempt=0;attempt < sendTries && (rvalue==null || rvalue.equals("Busy")
				|| rvalue.equals("unknown command"));attempt++) {			
			transmit(command);
			debugLogger.debug("just sent: "+ command);
			rvalue = readRegExp(regexpString,commandSendDelayms+
					rfLatency + TCPIP_LATENCY);
		}

		return rvalue;
		
	}

	public void transmit(String str) {
		if (str == null){
			throw new NullPointerException("Null str");
		}
		tcpPortAccessLock.lock();
		try {
		
		asyncTransmitter.transmit(str);
		
		} catch (InterruptedException e) {
			System.err.println("Transmit interrupted");
			Thread.currentThread().interrupt();
		} finally {
			tcpPortAccessLock.unlock();
		}
		
	}

	@Override
	public String[] sendAndReceiveRegExps(String command,
			Integer commandSendDelayms, String regexpString, Integer sendTries) {
		String[] rvalue = null;
		// Send to device
		for(Integer attempt=0;attempt < sendTries && rvalue==null;attempt++) {	
			transmit(command);
			debugLogger.debug("just sent: "+ command);
			rvalue = readRegExps(regexpString,commandSendDelayms+
					rfLatency + TCPIP_LATENCY);
		}

		return rvalue;

	}

	@Override
	public String readRegExp(String regexpString, int timeoutms) {
		tcpPortAccessLock.lock();
		try {
			return asyncReceiver.readRegExp(regexpString, timeoutms);
		} finally {
			tcpPortAccessLock.unlock();
		}

	}
	
	public void setRFLatency(int rfLatency) {
		this.rfLatency = rfLatency;	
	}
	
	/**
	 * The stored setting is multiplied by 1000, so a setting of 3 gives 3000 ms.
	 */
	private int initRFLatency() {
		String name = transport.getName();
		return RBRManager.getInstance().getRFLatency(name) * 1000;
	}

}
