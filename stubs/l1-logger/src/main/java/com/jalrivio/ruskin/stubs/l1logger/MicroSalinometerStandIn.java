package com.jalrivio.ruskin.stubs.l1logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a micro-salinometer (MS-310 or MS-315), a device that these machines lack: the L1
 * logger stand-in with the salinometer's identity ("MS-..." is what the server part's L1 code takes
 * for one), its three channels (conductivity of the sample cell, temperature, conductivity of the
 * standard cell) and, on a second port, the pump controller that RBRPhysicalLogger and
 * TCPIPServer reach on port 1000 of the same host, as worked out from those callers and from the
 * ui part's ClientMSModel, MSHWModel and MSUIModel.
 * <p>
 * Beyond the L1 logger it has streaming (capability 12, !B and !M), 6 Hz profiling (capability 2)
 * and the spare table 0600 (capability 8) with the four conductivity correction values: the
 * standard cell's and the sample cell's full readings, K15 and the standard seawater batch. Its
 * calibrations follow MSUIModel: the sample cell's is -alpha times its empty reading, alpha, 0 and
 * the temperature zero drift; the standard cell's is minus its empty reading, 1, the reference
 * temperature and the temperature slope drift.
 * <p>
 * Pump controller: lines "Pnn=v" set pin nn to v (0 or 1) and are echoed; anything else gets
 * "Syntax Error". Pins: 04 valve (1 the sample cell, 0 the standard cell), 07 hardware switches
 * (0: the software drives the pump), 08 fill, 10 flush, 14 pump motor, 09 Ethernet mode. While the
 * motor runs under software control the cell that the valve selects fills or empties in
 * FILL_SECONDS. Each cell reads its empty value plus its level times the span up to its full value,
 * the sample cell scaled by the ratio of its water to the standard seawater; the standard cell holds
 * standard seawater.
 * <p>
 * Usage: java -cp l1-logger-stand-in.jar com.jalrivio.ruskin.stubs.l1logger.MicroSalinometerStandIn
 * [port [pump port [serial [model]]]], by default 23 and 1000 (the ports the program uses for a
 * salinometer), serial 310017 and MS-310.
 */
public class MicroSalinometerStandIn extends L1LoggerStandIn {

	static final double FILL_SECONDS = 2;
	static final Pattern PIN = Pattern.compile("P([0-9A-Fa-f]{2})=([01])");

	/** What the cells read (fractions of full scale) empty and full of standard seawater. */
	final double sampleEmpty = 0.03, sampleFull = 0.75, standardEmpty = 0.02, standardFull = 0.70;
	final double k15 = 0.99986, referenceTemperature = 24.0;
	/** The sample water's conductivity ratio Rt (1 for a salinity of 35). */
	double sampleRatio = 1;
	/** The pins last set; a pin never set reads 0. */
	final TreeMap<String, Boolean> pins = new TreeMap<String, Boolean>();
	private double sampleLevel = 1, standardLevel = 1;
	private long levelsAt = System.currentTimeMillis();
	private ServerSocket pumpServer;

	public MicroSalinometerStandIn(String serial, String model) {
		super(serial, model, "1.20", new String[] { "S", "T", "S" }, new double[3][]);
		double alpha = k15 * (standardFull - standardEmpty) / (sampleFull - sampleEmpty);
		coefficients[0] = new double[] { -alpha * sampleEmpty, alpha, 0, 0 };
		coefficients[1] = new double[] { 1 / (273.15 + referenceTemperature), -2.5e-4, 2.7e-6, 2.3e-8 };
		coefficients[2] = new double[] { -standardEmpty, 1, referenceTemperature, 0 };
		capabilities.put(2, 1); // 6 Hz profiling
		capabilities.put(8, 8); // spare storage for the conductivity correction values
		capabilities.put(12, 1); // streaming
		present();
		tables.put("0600", correction(standardFull, sampleFull, k15, "P160"));
	}

	/** The descriptor 1, then the four values (least significant byte first), as MSUIModel packs them. */
	static byte[] correction(double standardFull, double sampleFull, double k15, String batch) {
		StringBuilder hex = new StringBuilder("36310000");
		for (int i = batch.length() - 1; i >= 0; i--)
			hex.append(Integer.toHexString(batch.charAt(i)));
		double[] values = { standardFull, sampleFull, k15, Double.longBitsToDouble(Long.parseLong(hex.toString(), 16)) };
		byte[] table = new byte[33];
		table[0] = 1;
		for (int k = 0; k < 4; k++) {
			long bits = Double.doubleToRawLongBits(values[k]);
			for (int j = 0; j < 8; j++)
				table[1 + 8 * k + j] = (byte) (bits >> (8 * j));
		}
		return table;
	}

	/** Listens on the logger's port and on the pump controller's; 0 for any free one. */
	public int[] listen(int port, int pumpPort) throws IOException {
		int main = listen(port);
		pumpServer = serve(pumpPort, "micro-salinometer stand-in pump controller", this::pumpSession);
		return new int[] { main, pumpServer.getLocalPort() };
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (pumpServer != null)
			pumpServer.close();
	}

	private void pumpSession(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				Matcher m = PIN.matcher(line.trim());
				String answer = "Syntax Error";
				if (m.matches()) {
					synchronized (this) {
						levels();
						pins.put(m.group(1).toUpperCase(), m.group(2).equals("1"));
					}
					answer = line.trim();
				}
				out.write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			// the connection ends
		}
	}

	public synchronized boolean pin(String pin) {
		return Boolean.TRUE.equals(pins.get(pin));
	}

	/** The four conductivity correction values of table 0600, the batch still packed. */
	public synchronized double[] correction() {
		byte[] table = tables.get("0600");
		double[] values = new double[4];
		for (int k = 0; k < 4; k++)
			values[k] = lsDouble(table, 1 + 8 * k);
		return values;
	}

	/** Brings the cells' levels up to now: the pump under software control fills or empties one. */
	private void levels() {
		long now = System.currentTimeMillis();
		double step = (now - levelsAt) / 1000.0 / FILL_SECONDS;
		levelsAt = now;
		if (!pin("14") || pin("07") || pin("08") == pin("10"))
			return;
		double change = pin("08") ? step : -step;
		if (pin("04"))
			sampleLevel = Math.max(0, Math.min(1, sampleLevel + change));
		else
			standardLevel = Math.max(0, Math.min(1, standardLevel + change));
	}

	/** How full the sample and the standard cell are (0 to 1). */
	public synchronized double[] cellLevels() {
		levels();
		return new double[] { sampleLevel, standardLevel };
	}

	@Override
	int raw(int i, long t) {
		levels();
		double x;
		if (i == 1)
			return 0x800000 + (int) (0x800 * Math.sin(2 * Math.PI * (t / 1000 % 600) / 600.0)); // about the reference temperature
		else if (i == 0)
			x = sampleEmpty + sampleLevel * sampleRatio / k15 * (sampleFull - sampleEmpty);
		else
			x = standardEmpty + standardLevel * (standardFull - standardEmpty);
		return (int) Math.round(x * FULL_SCALE);
	}

	public static void main(String[] args) throws IOException {
		MicroSalinometerStandIn salinometer = new MicroSalinometerStandIn(args.length > 2 ? args[2] : "310017",
				args.length > 3 ? args[3] : "MS-310");
		int[] ports = salinometer.listen(args.length > 0 ? Integer.parseInt(args[0]) : 23,
				args.length > 1 ? Integer.parseInt(args[1]) : 1000);
		System.out.println("Micro-salinometer stand-in " + salinometer.model + " " + salinometer.serial
				+ " listening on localhost:" + ports[0] + ", pump controller on localhost:" + ports[1]);
	}
}
