package com.jalrivio.ruskin.stubs.l1logger;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Stand-in for an L1 data logger, a device that these machines lack. It is a plain program, not a
 * logger's firmware: it listens on a TCP port of this machine and answers the commands that the server
 * part's L1 code sends (the detection in RBRInstrumentSearchClass, RBRPhysicalLogger through
 * RBRCommandHandler), as worked out from those callers, from its own state: a clock, a schedule, start
 * characteristics, configuration tables, one calibration and a memory that fills while it logs.
 * <p>
 * Commands have no terminator: the first character (two after '!') tells the command and how many
 * characters of arguments follow. Values in hex go least significant byte first unless said otherwise.
 * <ul>
 * <li>A: identity line "RBR model firmware serial". B, C, D, E: clock, sampling period, start and end
 * time ("yyMMddHHmmss" or "HHMMSS" and a three-letter tag). J, K, L, M set them (no answer).</li>
 * <li>T: state, "Logger status ss" or "Logger status 04 r" for the stopped states. G: bytes of memory in
 * use. !U01N then N: erase the memory (state 7F for a second). P: start logging with the schedule. !9:
 * stop.</li>
 * <li>R tttt: table tttt; the answer echoes the command with the length in two hex digits, then each ACK
 * brings the next 16 bytes (the last byte makes the byte sum 0xA5), and one more ACK ends it. S tttt ll:
 * write table tttt, then ll bytes, acknowledged every 16 bytes and at the end. V aaaa ii: record ii of
 * calibration episode aaaa (00 its time, then one per channel), in the same way.</li>
 * <li>!0cc: capability cc. !1 / !2: set / get the start characteristics (eight hex digits). !D: battery.</li>
 * <li>F00: a sample now, as a binary record (NUL NUL NUL "TIM", time in BCD, three bytes a channel, byte
 * sum) or, with the engineering-units start characteristic, as "TIM yyMMddHHmmss v1 v2 FET". I
 * aaaaaaaa bbbbbbbb: the memory between the two addresses and its byte sum.</li>
 * <li>!B rr / !M: set / get the streaming rate (00: none). While it logs with a rate set, each sample
 * goes out as F00 gives it, six a second with the 6 Hz start characteristic, but not within a second
 * of a command. With the inhibit-storage start characteristic it stores no samples.</li>
 * <li>U02 0000 opens and closes a calibration upload; inside it, Ad (no packet spacing) and U22 cccc:
 * the 34 bytes of channel cccc's coefficients follow as in a table write. ZK: keep them ("0000"
 * ACK).</li>
 * </ul>
 * The memory holds a header (its last byte makes the sum 0xA5), a time stamp event (three zero bytes,
 * "TIM", the time in BCD) where logging begins, and three bytes a channel for each sample.
 * <p>
 * Usage: java -jar l1-logger-stand-in.jar [port] [serial]. For the serial transport, socat joins a
 * pseudo-terminal to the port (socat pty,link=/tmp/ttyL1,raw,echo=0 tcp:localhost:port) and the
 * program is started with -Dgnu.io.rxtx.SerialPorts=/tmp/ttyL1.
 */
public class L1LoggerStandIn {

	static final int NOT_ENABLED = 0x0000, PENDING = 0x0100, LOGGING = 0x0200, STOPPED_AT_END = 0x0401,
			STOPPED_BY_COMMAND = 0x0402, MEMORY_FULL = 0x0403, ERASING = 0x7F00;
	static final int HEADER_BYTES = 48, MEMORY_BYTES = 8380416, FULL_SCALE = 1 << 24;
	static final int ENGINEERING_UNITS_BIT = 0x12, INHIBIT_STORAGE_BIT = 0x10, SIX_HERTZ_BIT = 0x1E;
	static final long ERASE_MILLIS = 1000;
	static final char ACK = 6, NAK = 21;
	static final String UNKNOWN = " ? Unknown command \r\n";
	static final DateTimeFormatter TEXT_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");

	final String model, firmware, serial;
	final String[] channels;
	/** Per channel: temperature from the log of the ratio (T), a polynomial of the fraction (others). */
	final double[][] coefficients;
	long calibrated;

	private long clockOffset;
	private long start, end;
	private int period = 10;
	int startCharacteristics;
	int state = NOT_ENABLED;
	/** Streaming rate code (!B, !M): 00 while it does not stream. */
	private String streamingBaud = "00";
	private long erasedAt, nextSample;
	private byte[] memory = new byte[4096];
	private int used;
	private char unlocked;
	final Map<String, byte[]> tables = new HashMap<String, byte[]>();
	final Map<Integer, Integer> capabilities = new TreeMap<Integer, Integer>();
	private ServerSocket server;

	public L1LoggerStandIn(String serial) {
		this(serial, "TDR-2050", "6.71", new String[] { "T", "P" },
				new double[][] { { 3.5e-3, -2.5e-4, 2.7e-6, 2.3e-8 }, { 0, 100, 0, 0 } });
	}

	L1LoggerStandIn(String serial, String model, String firmware, String[] channels, double[][] coefficients) {
		this.serial = serial;
		this.model = model;
		this.firmware = firmware;
		this.channels = channels;
		this.coefficients = coefficients;
		long now = System.currentTimeMillis() / 1000 * 1000;
		start = now + 3600000L;
		end = start + 30 * 86400000L;
		calibrated = now - 30 * 86400000L;
		capabilities.put(1, 4); // memory type
		capabilities.put(3, HEADER_BYTES);
		capabilities.put(11, 1); // battery voltage
		capabilities.put(15, 2); // start characteristics with the sampling LED
		capabilities.put(20, 1); // engineering units output
		present();
		tables.put("0000", ("RBR " + model + " " + serial).getBytes(StandardCharsets.ISO_8859_1));
		byte[] configuration = new byte[5 + 2 * channels.length];
		configuration[0] = (byte) channels.length;
		configuration[1] = 50; // sample latency / 10 ms
		configuration[3] = 5; // conversion delay / 100 ms
		for (int i = 0; i < channels.length; i++) {
			configuration[5 + 2 * i] = (byte) channels[i].charAt(0);
			configuration[6 + 2 * i] = (byte) (i + 1);
		}
		tables.put("0100", configuration);
		tables.put("0300", new byte[] { 0x0D }); // factory default baud: 19200
		byte[] ranging = new byte[25];
		ranging[0] = 1;
		for (int i = 1; i < ranging.length; i++)
			ranging[i] = 0x7F; // fixed gain, not switching
		tables.put("0500", ranging);
	}

	/** Capability 0: the bit of each capability held. */
	void present() {
		int present = 0;
		for (int code : capabilities.keySet())
			if (code > 0)
				present |= 1 << (code - 1);
		capabilities.put(0, present);
	}

	/** Listens on this machine's port (0: any free one) and answers each connection on its own thread. */
	public int listen(int port) throws IOException {
		server = serve(port, "L1 logger stand-in", socket -> new Session(socket).run());
		return server.getLocalPort();
	}

	static ServerSocket serve(int port, String name, final Consumer<Socket> sessions) throws IOException {
		final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(name) {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						Thread session = new Thread(getName() + " session") {
							@Override
							public void run() {
								sessions.accept(socket);
							}
						};
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.start();
		return server;
	}

	public void close() throws IOException {
		server.close();
	}

	/** What its state reads now (T), its start characteristics (!2), its streaming rate (!M). */
	public synchronized int state() {
		update();
		return state;
	}

	public synchronized int startCharacteristics() {
		return startCharacteristics;
	}

	public synchronized String streamingRate() {
		return streamingBaud;
	}

	/** Its sampling period in seconds and its clock. */
	public synchronized int period() {
		return period;
	}

	public synchronized long clock() {
		return now();
	}

	/** The coefficients of channel i (0 the first). */
	public synchronized double[] calibration(int i) {
		return coefficients[i].clone();
	}

	public static void main(String[] args) throws IOException {
		L1LoggerStandIn logger = new L1LoggerStandIn(args.length > 1 ? args[1] : "012345");
		int port = logger.listen(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("L1 logger stand-in " + logger.model + " " + logger.serial + " listening on localhost:" + port);
	}

	/** One connection: reads commands and writes answers; keeps the table being transferred. */
	class Session {
		final Socket socket;
		InputStream in;
		OutputStream out;
		byte[] transfer;
		int sent;
		String writing;
		byte[] written;
		int received;
		/** Between the two U02 commands that open and close the upload of calibrations. */
		boolean uploading;
		volatile long lastCommand;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try (Socket s = socket) {
				in = new BufferedInputStream(s.getInputStream());
				out = s.getOutputStream();
				Thread streamer = new Thread("L1 logger stand-in stream") {
					@Override
					public void run() {
						stream();
					}
				};
				streamer.setDaemon(true);
				streamer.start();
				int c;
				while ((c = in.read()) != -1) {
					lastCommand = System.currentTimeMillis();
					command((char) c);
				}
			} catch (IOException e) {
				// the connection ends
			}
		}

		/**
		 * While it logs with a streaming rate set, each sample goes out as it is taken (six a
		 * second with 6 Hz profiling), as F00 gives it; it keeps quiet for a second after each
		 * command so that its answers come whole.
		 */
		void stream() {
			long next = 0;
			while (!socket.isClosed()) {
				try {
					Thread.sleep(20);
					String record = null;
					synchronized (L1LoggerStandIn.this) {
						update();
						long now = System.currentTimeMillis();
						if (state != LOGGING || streamingBaud.equals("00")) {
							next = 0;
						} else if (now >= next) {
							next = now + ((startCharacteristics >> SIX_HERTZ_BIT & 1) == 1 ? 1000 / 6 : period * 1000L);
							if (now - lastCommand > 1000)
								record = sample();
						}
					}
					if (record != null)
						write(record);
				} catch (InterruptedException | IOException e) {
					return;
				}
			}
		}

		void command(char c) throws IOException {
			if (writing != null) {
				tableByte(c);
				return;
			}
			if (c == '\r' || c == '\n')
				return; // the detection sends A with a carriage return
			if (c == ACK) {
				if (transfer != null) {
					int n = Math.min(16, transfer.length - sent);
					if (n > 0)
						write(new String(transfer, sent, n, StandardCharsets.ISO_8859_1));
					sent += n;
					if (n == 0)
						transfer = null;
				}
				return;
			}
			transfer = null;
			if (c == NAK)
				return;
			String answer;
			try {
				synchronized (L1LoggerStandIn.this) {
					update();
					answer = answer(c, this);
				}
			} catch (NumberFormatException e) {
				answer = UNKNOWN;
			}
			if (answer != null)
				write(answer);
			if (answer == UNKNOWN)
				in.skip(in.available()); // the rest of an unknown command, which came with it
		}

		void tableByte(char c) throws IOException {
			written[received++] = (byte) c;
			if (received < written.length) {
				if (received % 16 == 0)
					write(String.valueOf(ACK));
				return;
			}
			boolean intact = sum(written, written.length) % 256 == 0xA5;
			if (intact) {
				byte[] table = new byte[written.length - 1];
				System.arraycopy(written, 0, table, 0, table.length);
				synchronized (L1LoggerStandIn.this) {
					keep(writing, table);
				}
			}
			writing = null;
			write(String.valueOf(intact ? ACK : NAK));
		}

		String read(int n) throws IOException {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				int c = in.read();
				if (c == -1)
					throw new EOFException();
				b[i] = (byte) c;
			}
			return new String(b, StandardCharsets.ISO_8859_1);
		}

		/** Whether the given character comes next, at once (a wakeup A comes alone); takes it if so. */
		boolean follows(char c) throws IOException {
			in.mark(1);
			socket.setSoTimeout(200);
			try {
				if (in.read() == c)
					return true;
				in.reset();
			} catch (SocketTimeoutException e) {
				// nothing came
			} finally {
				socket.setSoTimeout(0);
			}
			return false;
		}

		void startTransfer(byte[] data) {
			transfer = data;
			sent = 0;
		}

		synchronized void write(String s) throws IOException {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	String answer(char c, Session s) throws IOException {
		switch (c) {
		case 'A':
			if (s.uploading && s.follows('d'))
				return String.valueOf(ACK); // no spacing between the packets of the upload
			return "RBR " + model + " " + firmware + " " + serial + "\r\n";
		case 'B':
			return text(now()) + "CTD\r\n";
		case 'C':
			return String.format(Locale.ROOT, "%02d%02d%02d", period / 3600, period / 60 % 60, period % 60) + "CSP\r\n";
		case 'D':
			return text(start) + "CST\r\n";
		case 'E':
			return text(end) + "CET\r\n";
		case 'G':
			return lsHex(used, 4) + "CDP\r\n";
		case 'T':
			return "Logger status " + (state >> 8 == 4 ? "04 " + (state & 0xFF) : String.format("%02X", state >> 8)) + "\r\n";
		case 'J': {
			Long t = time(s.read(12));
			if (t != null)
				clockOffset = t - System.currentTimeMillis();
			return null;
		}
		case 'K': {
			String p = s.read(6);
			int seconds = Integer.parseInt(p.substring(0, 2)) * 3600 + Integer.parseInt(p.substring(2, 4)) * 60
					+ Integer.parseInt(p.substring(4, 6));
			if (seconds > 0 && seconds <= 86400)
				period = seconds;
			return null;
		}
		case 'L': {
			Long t = time(s.read(12));
			if (t != null)
				start = t;
			return null;
		}
		case 'M': {
			Long t = time(s.read(12));
			if (t != null)
				end = t;
			return null;
		}
		case 'F':
			return s.read(2).equals("00") ? sample() : UNKNOWN;
		case 'N':
			if (unlocked != 'N')
				return UNKNOWN;
			unlocked = 0;
			state = ERASING;
			erasedAt = System.currentTimeMillis() + ERASE_MILLIS;
			return null;
		case 'P':
			return begin();
		case 'R': {
			String table = s.read(4);
			byte[] t = tables.get(table);
			s.startTransfer(t == null ? new byte[0] : withChecksum(t));
			return "R" + table + String.format("%02X", s.transfer.length);
		}
		case 'S': {
			String table = s.read(4);
			int n = Integer.parseInt(s.read(2), 16);
			if (!tables.containsKey(table) || n < 2)
				return String.valueOf(NAK);
			s.writing = table;
			s.written = new byte[n];
			s.received = 0;
			return String.valueOf(ACK);
		}
		case 'V': {
			String episode = s.read(4), record = s.read(2);
			s.startTransfer(calibrationRecord((int) lsValue(episode), Integer.parseInt(record, 16)));
			return "V" + episode + record + String.format("%02X", Math.max(1, s.transfer.length));
		}
		case 'U': {
			// U02 0000 opens and closes the upload; U22 cccc: the calibration of channel cccc follows
			String channel, program = s.read(2), data = s.read(4);
			if (program.equals("02")) {
				s.uploading = !s.uploading;
				return String.valueOf(ACK);
			}
			int n = (int) lsValue(data);
			if (!program.equals("22") || !s.uploading || n < 1 || n > channels.length)
				return String.valueOf(NAK);
			channel = "calibration " + n;
			s.writing = channel;
			s.written = new byte[34];
			s.received = 0;
			return String.valueOf(ACK);
		}
		case 'Z':
			// ZK: the uploaded calibration goes to the non-volatile memory; 0 for no error
			return s.read(1).equals("K") ? "0000" + ACK : UNKNOWN;
		case 'I': {
			long a = lsValue(s.read(8)), b = lsValue(s.read(8));
			return Math.abs(b - a) > 65536 ? UNKNOWN : memory((int) Math.min(a, b), (int) Math.max(a, b));
		}
		case '!':
			return option(s.read(1).charAt(0), s);
		default:
			return UNKNOWN;
		}
	}

	String option(char c, Session s) throws IOException {
		switch (c) {
		case '0': {
			String code = s.read(2);
			Integer value = capabilities.get(Integer.parseInt(code, 16));
			return lsHex(value == null ? 0 : value, 4) + "CAP" + code + "\r\n";
		}
		case '1':
			startCharacteristics = (int) Long.parseLong(s.read(8), 16);
			return null;
		case '2':
			return String.format("%08X", startCharacteristics) + "STC\r\n";
		case '9':
			if (state == PENDING || state == LOGGING)
				state = STOPPED_BY_COMMAND;
			return null;
		case 'D':
			return "8B" + "BAT\r\n";
		case 'B':
			streamingBaud = s.read(2);
			return null;
		case 'M':
			return streamingBaud + "BAU\r\n";
		case 'U':
			s.read(2);
			unlocked = s.read(1).charAt(0);
			return null;
		default:
			return UNKNOWN;
		}
	}

	/** Brings the state up to the clock: the end of an erase, the start of logging, samples due. */
	private void update() {
		long now = now();
		if (state == ERASING && System.currentTimeMillis() >= erasedAt) {
			used = 0;
			state = NOT_ENABLED;
		}
		if (state == PENDING && now >= start)
			startLogging(start);
		while (state == LOGGING && nextSample <= now && nextSample < end) {
			if ((startCharacteristics >> INHIBIT_STORAGE_BIT & 1) == 1) {
				nextSample += period * 1000L; // streamed only
				continue;
			}
			if (used + 3 * channels.length > MEMORY_BYTES) {
				state = MEMORY_FULL;
				break;
			}
			for (int i = 0; i < channels.length; i++)
				store(raw(i, nextSample), 3);
			nextSample += period * 1000L;
		}
		if (state == LOGGING && now >= end)
			state = STOPPED_AT_END;
	}

	/** P: a cleared logger writes its header and waits for the start time or starts logging now. */
	private String begin() {
		if (state == NOT_ENABLED) {
			used = 0;
			byte[] header = new byte[HEADER_BYTES];
			System.arraycopy(bcd(start), 0, header, 0, 6);
			System.arraycopy(bcd(end), 0, header, 6, 6);
			header[12] = (byte) (period >> 16);
			header[13] = (byte) (period >> 8);
			header[14] = (byte) period;
			for (int i = 0; i < 4; i++)
				header[15 + i] = (byte) (startCharacteristics >> (24 - 8 * i));
			header[19] = (byte) channels.length;
			for (int i = 0; i < channels.length; i++)
				header[20 + i] = (byte) channels[i].charAt(0);
			header[HEADER_BYTES - 1] = (byte) (0xA5 - sum(header, HEADER_BYTES - 1));
			for (byte b : header)
				store(b & 0xFF, 1);
			long now = now();
			if (now >= end)
				state = STOPPED_AT_END;
			else if (now < start)
				state = PENDING;
			else
				startLogging((now + 999) / 1000 * 1000);
		}
		return "Logger started in mode " + String.format("%02X", state >> 8) + "\r\n";
	}

	private void startLogging(long first) {
		store(0, 3);
		store(('T' << 16) | ('I' << 8) | 'M', 3);
		for (byte b : bcd(first))
			store(b & 0xFF, 1);
		state = LOGGING;
		nextSample = first;
	}

	private String sample() {
		long t = now() / 1000 * 1000;
		StringBuilder b = new StringBuilder();
		if ((startCharacteristics >> ENGINEERING_UNITS_BIT & 1) == 1) {
			b.append("TIM ").append(text(t));
			for (int i = 0; i < channels.length; i++)
				b.append(String.format(Locale.ROOT, " %.4f", value(i, raw(i, t))));
			return b.append(" FET\r\n").toString();
		}
		b.append("\0\0\0TIM").append(new String(bcd(t), StandardCharsets.ISO_8859_1));
		for (int i = 0; i < channels.length; i++) {
			int v = raw(i, t);
			b.append((char) (v >> 16 & 0xFF)).append((char) (v >> 8 & 0xFF)).append((char) (v & 0xFF));
		}
		int sum = 0;
		for (int i = 0; i < b.length(); i++)
			sum += b.charAt(i);
		return b.append((char) (sum & 0xFF)).toString();
	}

	/** The reading of channel i at logger time t: slow waves around mid scale. */
	int raw(int i, long t) {
		double phase = 2 * Math.PI * (t / 1000 % 3600) / 3600.0;
		return i == 0 ? 0x800000 + (int) (0x80000 * Math.sin(phase)) : 0x1A0000 + (int) (0x10000 * Math.cos(60 * phase)) + i;
	}

	double value(int i, int raw) {
		double[] c = coefficients[i];
		if (channels[i].equals("T")) {
			double x = Math.log((double) FULL_SCALE / raw - 1);
			return 1 / (c[0] + c[1] * x + c[2] * x * x + c[3] * x * x * x) - 273.15;
		}
		double x = (double) raw / FULL_SCALE;
		return c[0] + c[1] * x + c[2] * x * x + c[3] * x * x * x;
	}

	/** A table written whole; an uploaded calibration record becomes its channel's coefficients. */
	void keep(String name, byte[] table) {
		if (!name.startsWith("calibration ")) {
			tables.put(name, table);
			return;
		}
		double[] c = coefficients[Integer.parseInt(name.substring(12)) - 1];
		for (int k = 0; k < 4; k++)
			c[k] = lsDouble(table, 8 * k);
		calibrated = now() / 1000 * 1000;
	}

	/** The double in the eight bytes from the given one, least significant first. */
	static double lsDouble(byte[] b, int from) {
		long bits = 0;
		for (int j = 7; j >= 0; j--)
			bits = bits << 8 | (b[from + j] & 0xFF);
		return Double.longBitsToDouble(bits);
	}

	private byte[] calibrationRecord(int episode, int record) {
		if (episode != 0 || record > channels.length)
			return new byte[0];
		byte[] r = new byte[32];
		if (record == 0) {
			System.arraycopy(("CAL" + text(calibrated)).getBytes(StandardCharsets.ISO_8859_1), 0, r, 0, 15);
		} else {
			for (int k = 0; k < 4; k++) {
				long bits = Double.doubleToLongBits(coefficients[record - 1][k]);
				for (int j = 0; j < 8; j++)
					r[8 * k + j] = (byte) (bits >> (8 * j));
			}
		}
		return withChecksum(r);
	}

	private String memory(int from, int to) {
		StringBuilder b = new StringBuilder();
		int sum = 0;
		for (int a = from; a < to; a++) {
			int v = a < used ? memory[a] & 0xFF : 0xFF;
			b.append((char) v);
			sum += v;
		}
		return b.append((char) (sum & 0xFF)).toString();
	}

	private void store(int value, int bytes) {
		if (used + bytes > memory.length) {
			byte[] larger = new byte[memory.length * 2];
			System.arraycopy(memory, 0, larger, 0, used);
			memory = larger;
		}
		for (int i = bytes - 1; i >= 0; i--)
			memory[used++] = (byte) (value >> (8 * i));
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private static String text(long millis) {
		return local(millis).format(TEXT_TIME);
	}

	private static Long time(String text) {
		try {
			return LocalDateTime.parse(text, TEXT_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static LocalDateTime local(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}

	private static byte[] bcd(long millis) {
		LocalDateTime t = local(millis);
		int[] fields = { t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond() };
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++)
			b[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
		return b;
	}

	private static String lsHex(long value, int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			b.append(String.format("%02X", value >> (8 * i) & 0xFF));
		return b.toString();
	}

	private static long lsValue(String hex) {
		long v = 0;
		for (int i = hex.length() - 2; i >= 0; i -= 2)
			v = v << 8 | Integer.parseInt(hex.substring(i, i + 2), 16);
		return v;
	}

	private static int sum(byte[] b, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++)
			sum += b[i] & 0xFF;
		return sum;
	}

	/** The bytes and one more that brings their sum to 0xA5. */
	private static byte[] withChecksum(byte[] data) {
		byte[] b = new byte[data.length + 1];
		System.arraycopy(data, 0, b, 0, data.length);
		b[data.length] = (byte) (0xA5 - sum(data, data.length));
		return b;
	}
}
