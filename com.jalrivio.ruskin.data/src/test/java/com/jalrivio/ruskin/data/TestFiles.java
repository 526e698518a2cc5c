package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.database.sqlite.Event;
import com.jalrivio.ruskin.database.sqlite.SampleData;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Small data files in the formats the program reads, made for the tests. All of them start
 * logging on 2014-01-01 00:00:00 (local time) with a sample every ten seconds.
 */
public final class TestFiles {

	/** Conductivity (mS/cm), temperature (°C) and pressure (dbar) of the samples of {@link #ctdDat} */
	public static final double[][] CTD = {
			{ 42.914, 15.0, 10.1325 }, { 42.914, 15.0, 30.0 }, { 40.0, 12.0, 40.0 },
			{ 40.0, 12.0, 50.0 }, { 38.0, 10.0, 60.0 }, { 38.0, 10.0, 70.0 } };

	/**
	 * Raw readings (conductivity, pressure) of the memory images of {@link #ctHex} and
	 * {@link #ctMlhex}; with the calibration c1 = 100 each is 100 * raw / 2^24, so 0x400000 is 25.
	 */
	public static final int[][] RAW = { { 0x400000, 0x200000 }, { 0x500000, 0x300000 }, { 0x600000, 0x400000 },
			{ 0x700000, 0x500000 } };

	private static final String START = "14/01/01 00:00:00";

	/** Temperature and pressure of the samples of {@link #rsk}, one a second */
	public static final double[][] L2 = { { 10.0, 10.5 }, { 10.1, 11.0 }, { 10.2, 11.5 }, { 10.3, 12.0 }, { 10.4, 12.5 } };

	/** 2014-01-01 00:00:00 UTC */
	public static final long L2_START = 1388534400000L;

	/**
	 * A logger-2 .rsk file as a download writes it: the instrument, its two calibrated channels
	 * (temperature, pressure), the schedule, the samples of {@link #L2} and their thumbnail.
	 */
	public static File rsk(Path dir) {
		return rsk(dir, L2.length);
	}

	/** The file of {@link #rsk(Path)} holding only the first {@code n} samples */
	public static File rsk(Path dir, int n) {
		File f = dir.resolve("duo.rsk").toFile();
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(f.getPath(), "duo", 2);
		db.updateDeploymentComment("test deployment");
		db.initializeInstrument(65432, "RBRduo", null);
		db.updateDeployment(65432, "1.100", L2_START + 10000);
		db.insertEpoch(L2_START, L2_START + 1000 * (n - 1));
		db.insertSchedule(1000, "continuous");
		db.insertRuskinVersion("1.0");
		String[][] channels = { { "temp00", "Temperature", "\u00b0C" }, { "pres00", "Pressure", "dbar" } };
		for (int c = 0; c < 2; c++) {
			db.insertChannel(channels[c][0], channels[c][1], channels[c][2], false);
			db.insertInstrumentChannel(65432, db.selectChannelID(channels[c][0]), c + 1);
			db.insertDeploymentCalibration(db.insertCalibration(c + 1, 65432, "factory", L2_START, new Double[] { 0.0, 1.0, 0.0, 0.0 }));
		}
		HashMap<Integer, SampleData> samples = new HashMap<>();
		for (int i = 0; i < n; i++)
			samples.put(i, new SampleData(L2_START + 1000L * i, L2[i][0], L2[i][1]));
		db.insertSampleDataMap(samples);
		db.insertThumnailSampleDataMap(samples);
		db.insertEvents(List.of(new Event(1, L2_START, 0)));
		db.insertErrors(List.of());
		db.updateDeploymentSampleSize(n);
		db.closeConnection();
		return f;
	}

	/** A legacy .dat export of a CTD logger */
	public static File ctdDat(Path dir) throws IOException {
		StringBuilder s = new StringBuilder(header("XR-620", 3, CTD.length));
		s.append("E03%9.4f\r\n");
		s.append(calibration(1, "mS/cm"));
		s.append(calibration(2, "Degrees_C"));
		s.append(calibration(3, "deciBars"));
		s.append("Memory type: Flash\r\n");
		s.append("\r\n");
		s.append("                             Cond       Temp       Pres\r\n");
		for (int i = 0; i < CTD.length; i++) {
			s.append(String.format(Locale.ENGLISH, "14/01/01 00:00:%02d %10.4f %10.4f %10.4f\r\n", 10 * (i + 1),
					CTD[i][0], CTD[i][1], CTD[i][2]));
		}
		return write(dir.resolve("ctd.dat"), s.toString());
	}

	/** A legacy .hex download of a conductivity and pressure logger, holding {@link #RAW} */
	public static File ctHex(Path dir) throws Exception {
		StringBuilder s = new StringBuilder(header("XR-420", 2, RAW.length));
		s.append("E02%9.4f\r\n");
		s.append(calibration(1, "mS/cm"));
		s.append(calibration(2, "deciBars"));
		s.append("Number of bytes in header 48\r\n");
		s.append("\r\n");
		s.append("                               Cond       Pres\r\n");
		String hex = HexUtils.intarray2hexstring(memoryImage());
		s.append("Number of bytes of data " + hex.length() / 2 + "\r\n");
		s.append("|     |     |     |     |     |     |     |\r\n");
		for (int i = 0; i < hex.length(); i += 48) {
			s.append(hex, i, Math.min(i + 48, hex.length())).append("\r\n");
		}
		return write(dir.resolve("ct.hex"), s.toString());
	}

	/** The memory image of {@link #ctMlhex} as JSON */
	public static File ctMlhex(Path dir) throws Exception {
		String json = "{\"fileVersion\": 1.0, \"instrumentModel\": \"XR-420\", \"instrumentFirmwareVersion\": 6.4,"
				+ " \"instrumentSerialNumber\": \"12345\", \"comment\": \"test\", \"dataFormat\": \"hex\","
				+ " \"data\": \"" + HexUtils.intarray2hexstring(memoryImage()) + "\", \"channels\": {"
				+ " \"channel1\": [{\"key\": \"S\", \"c1\": 0, \"c2\": 100, \"c3\": 0, \"c4\": 0}],"
				+ " \"channel2\": [{\"key\": \"P\", \"c1\": 0, \"c2\": 100, \"c3\": 0, \"c4\": 0}]}}";
		return write(dir.resolve("ct.mlhex"), json);
	}

	/**
	 * A 48-byte header (start and end as BCD date and time words, the sample period as BCD
	 * hhmmss, a checksum in the last byte) followed by the samples of {@link #RAW}.
	 */
	private static int[] memoryImage() throws Exception {
		int[] image = new int[16 + RAW.length * 2];
		image[0] = 0x140101;
		image[1] = 0x000000;
		image[2] = 0x140101;
		image[3] = 0x000040;
		image[4] = 0x000010;
		String headerHex = HexUtils.intarray2hexstring(java.util.Arrays.copyOf(image, 16));
		image[15] = RBRCommonUtilities.calculateCheckSum(headerHex.substring(0, 94)) & 0xFF;
		for (int i = 0; i < RAW.length; i++) {
			image[16 + 2 * i] = RAW[i][0];
			image[17 + 2 * i] = RAW[i][1];
		}
		return image;
	}

	private static String header(String model, int channels, int samples) {
		return "RBR " + model + " 6.40 012345 Test export\r\n"
				+ "Host time     14/01/01 00:01:00\r\n"
				+ "Logger time   14/01/01 00:01:00\r\n"
				+ "Logging start " + START + "\r\n"
				+ "Logging end   14/01/01 00:01:00\r\n"
				+ "Sample period          00:00:10\r\n"
				+ "Number of channels =  " + channels + ", number of samples =   " + samples + ", mode: Logging complete\r\n";
	}

	/** A calibration block read as the cubic 0 + 100x (x = raw / 2^24; .dat values are already engineering units) */
	private static String calibration(int index, String units) {
		return String.format("Calibration %2d: 0.000000000000000\r\n", index)
				+ "                100.000000000000000\r\n"
				+ "                0.000000000000000\r\n"
				+ "                0.000000000000000 " + units + "\r\n";
	}

	private static File write(Path path, String content) throws IOException {
		Files.writeString(path, content);
		return path.toFile();
	}

	/** The dataset of {@link #ctdDat}, read as the program reads it */
	public static RuskinDataset ctdDataset(Path dir) throws Exception {
		DatFileDataReader reader = new DatFileDataReader(ctdDat(dir));
		reader.readData();
		reader.close();
		return reader.getDataset();
	}

	/** The dataset of {@link #ctHex}, read as the program reads it */
	public static RuskinDataset ctHexDataset(Path dir) throws Exception {
		HexFileDataReader reader = new HexFileDataReader(ctHex(dir));
		reader.readData();
		reader.close();
		return reader.getDataset();
	}
}
