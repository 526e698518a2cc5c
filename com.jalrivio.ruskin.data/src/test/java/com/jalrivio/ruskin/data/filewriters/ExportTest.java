/*
 * Writes datasets with each export writer into a temporary directory and reads the files back with
 * a matching reader. Excel files go through POI, Matlab files through JMatIO and hex files through
 * HexFileDataReader, and text formats are read as line lists. setUp starts the data support and
 * builds the CTD dataset from TestFiles before every test. Other tests build a hex dataset, a
 * synthetic temperature series or the recorded .rsk. The path and lines helpers both resolve
 * against the same directory, so a writer and its check always agree on the file.
 */
package com.jalrivio.ruskin.data.filewriters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.TestFiles;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.logger2.AbstractDataWriter;
import com.jalrivio.ruskin.data.logger2.L2BinaryDataWriter;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.data.twr.WavesTest;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of datasets, as the save-as actions and the automatic export after a download write
 * them: each writer's file read back.
 */
class ExportTest {

	@TempDir
	Path dir;
	/**
	 * Rebuilt in setUp, so a test that changes it does not affect the others.
	 */
	private RuskinDataset ctd;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
		ctd = TestFiles.ctdDataset(dir);
	}

	/** An XR-420 dataset of one temperature channel: sample i is i, logged i seconds after the start (as a reader stores it) */
	private static RuskinDataset temperatures(int samples) {
		RuskinDataset dataset = new RuskinDataset();
		dataset.setLoggerModel("XR-420");
		dataset.setLoggerSerial(1);
		dataset.setLoggingStart(new LocalDateTime(2014, 1, 1, 0, 0));
		MeasuredChannel temperature = new MeasuredChannel("T");
		for (int i = 0; i < samples; i++)
			temperature.add((Number) (1000L * i), (double) i);
		dataset.addChannel(temperature);
		return dataset;
	}

	/** The recorded test .rsk, read as File > Open reads it */
	private L2Dataset recordedRsk() throws Exception {
		// readPreliminaryData is called before run, in the order the open action uses, and only
		// then is the dataset taken.
		RSKDBReader reader = new RSKDBReader(TestFiles.rsk(dir));
		reader.readPreliminaryData();
		reader.run(new NullProgressMonitor());
		return reader.getDataset();
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(dir.resolve(name));
	}

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void excel() throws Exception {
		new ExcelFileDataWriter(path("ctd.xls"), ctd).writeData();
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(path("ctd.xls")))) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("Cond (mS/cm)", sheet.getRow(0).getCell(1).getStringCellValue());
			// The expected count is a time column plus three measured channels plus the derived
			// ones. getLastCellNum is one past the last cell index, so it equals that count.
			assertEquals(3 + ctd.getDerivedChannelCount() + 1, sheet.getRow(0).getLastCellNum());
			// getLastRowNum is zero-based and row 0 is the header, so the last row index equals
			// the number of samples.
			assertEquals(TestFiles.CTD.length, sheet.getLastRowNum());
			// Row 2 is the second data row. Its time, 20 s after the start, is read back as a date
			// cell.
			assertEquals(new LocalDateTime(2014, 1, 1, 0, 0, 20).toDate(), sheet.getRow(2).getCell(0).getDateCellValue());
			assertEquals(30.0, sheet.getRow(2).getCell(3).getNumericCellValue(), 1e-9);
		}
	}

	@Test
	void excelKeepsTheRowsASheetHolds() throws Exception {
		// Ten samples past the limit. The sheet keeps MAX_SAMPLES data rows, and its last row
		// holds the value MAX_SAMPLES - 1, so samples 0 to MAX_SAMPLES - 1 are written and the
		// rest dropped.
		RuskinDataset big = temperatures(ExcelFileDataWriter.MAX_SAMPLES + 10);
		new ExcelFileDataWriter(path("big.xls"), big).writeData();
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(path("big.xls")))) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals(ExcelFileDataWriter.MAX_SAMPLES, sheet.getLastRowNum());
			assertEquals(ExcelFileDataWriter.MAX_SAMPLES - 1, sheet.getRow(sheet.getLastRowNum()).getCell(1).getNumericCellValue());
		}
	}

	@Test
	void matlab() throws Exception {
		new MatlabFileDataWriter(path("ctd.mat"), ctd).writeData();
		MLStructure rbr = (MLStructure) new MatFileReader(path("ctd.mat")).getMLArray("RBR");
		// data is a matrix with one row per sample. get(row, column) is zero-based, so (2, 0) is
		// the first channel of the third sample and (5, 2) the third channel of the sixth.
		MLDouble data = (MLDouble) rbr.getField("data");
		assertEquals(TestFiles.CTD.length, data.getM());
		assertEquals(40.0, data.get(2, 0), 1e-9);
		assertEquals(70.0, data.get(5, 2), 1e-9);
	}

	/** serialstarttime and serialendtime hold Matlab date numbers (days since 0000-01-00) of the local logging times. */
	@Test
	void matlabSerialTimesOfAnL1AndAnL2Dataset() throws Exception {
		L2Dataset l2 = recordedRsk();
		new MatlabFileDataWriter(path("ctd.mat"), ctd).writeData();
		new L2MatlabFileDataWriter(path("duo.mat"), l2).writeData();
		for (IDataset ds : new IDataset[] { ctd, l2 }) {
			MLStructure rbr = (MLStructure) new MatFileReader(path(ds == ctd ? "ctd.mat" : "duo.mat")).getMLArray("RBR");
			// 719529 is the Matlab date number of 1970-01-01. Adding the UTC milliseconds of the
			// local time divided by 86400000 ms per day gives the expected date number, and 1e-9
			// days allows for rounding.
			assertEquals(719529 + ds.getLoggingStart().toDateTime(DateTimeZone.UTC).getMillis() / 86400000.0, ((MLDouble) rbr.getField("serialstarttime")).get(0), 1e-9);
			assertEquals(719529 + ds.getLoggingEnd().toDateTime(DateTimeZone.UTC).getMillis() / 86400000.0, ((MLDouble) rbr.getField("serialendtime")).get(0), 1e-9);
		}
	}

	@Test
	void matlabAveragingPeriodInSeconds() throws Exception {
		L2Dataset l2 = recordedRsk();
		// Average mode with a 60000 ms bursting interval. The averaging period is written in
		// seconds, so the file holds 60000 / 1000 = 60.
		l2.setSamplingMode(L2SamplingMode.AVERAGE);
		l2.setBurstingInterval(60000);
		new L2MatlabFileDataWriter(path("avg.mat"), l2).writeData();
		MLStructure rbr = (MLStructure) new MatFileReader(path("avg.mat")).getMLArray("RBR");
		assertEquals(60.0, ((MLDouble) rbr.getField("averagingperiod")).get(0), 1e-9);
	}

	@Test
	void rtextEngineeringUnitsAndOdv() throws Exception {
		new RTextEngineeringFileDataWriter(path("eu.txt"), ctd).writeData();
		List<String> eu = lines("eu.txt");
		// The header counts only the three measured channels.
		assertTrue(eu.contains("NumberOfChannels=3"), eu.toString());
		// The pattern allows any run of spaces between columns and anything after the third value.
		assertTrue(eu.stream().anyMatch(l -> l.matches("01-Jan-2014 00:00:30\\.000 +40\\.0000000 +12\\.0000000 +40\\.0000000 .*")), eu.toString());

		new ODVFileDataWriter(path("odv.txt"), ctd).writeData();
		List<String> odv = lines("odv.txt");
		assertTrue(odv.contains("// Serial=012345"));
		// Each ODV data row carries a tab-separated asterisk before its timestamp, so the count of
		// such rows must equal the number of samples.
		assertEquals(TestFiles.CTD.length, odv.stream().filter(l -> l.contains("\t*\t2014-01-01T00:")).count());
	}

	@Test
	void odvOfADatasetWithoutDepthKeepsItsColumns() throws Exception {
		RuskinDataset t = temperatures(1);
		new ODVFileDataWriter(path("t.txt"), t).writeData();
		List<String> odv = lines("t.txt");
		// The row just after the Cruise header must have as many tab fields as the header. split
		// drops trailing empty strings, so empty trailing columns would shorten the row's count.
		String header = odv.stream().filter(l -> l.startsWith("Cruise")).findFirst().orElseThrow();
		String row = odv.get(odv.indexOf(header) + 1);
		assertEquals(header.split("\t").length, row.split("\t").length, row);
	}

	/** A burst goes after the row of its first sample, also when that is not the first row */
	@Test
	void rtextWritesABurstOfALaterRow() throws Exception {
		RuskinDataset hex = TestFiles.ctHexDataset(dir);
		hex.setWaveBurstSampleRate(4);
		// The burst's start is the time of the sample at index 2 of the first channel. The
		// assertion expects the BST line directly below the 00:00:20.000 row and repeating that
		// time.
		Burst burst = WavesTest.swell(hex.getMeasuredChannel(0).getX(2).longValue());
		burst.setSampleIndex(3);
		hex.getBursts().add(burst);
		new RTextFileDataWriter(path("eu.txt"), hex, true).writeData();
		List<String> eu = lines("eu.txt");
		int row = eu.indexOf(eu.stream().filter(l -> l.startsWith("01-Jan-2014 00:00:20.000")).findFirst().orElseThrow());
		assertTrue(eu.get(row + 1).startsWith(" BST 01-Jan-2014 00:00:20.000"), eu.toString());
	}

	@Test
	void rtextRawOfAHexDownload() throws Exception {
		RuskinDataset hex = TestFiles.ctHexDataset(dir);
		new RTextRawFileDataWriter(path("raw.txt"), hex).writeData();
		// raw readings as fractions of full scale
		assertTrue(lines("raw.txt").stream().anyMatch(l -> l.matches("01-Jan-2014 00:00:10\\.000 +0\\.3125000 +0\\.1875000 *")), lines("raw.txt").toString());
	}

	@Test
	void hexWrittenReadsBackTheSame() throws Exception {
		RuskinDataset hex = TestFiles.ctHexDataset(dir);
		new HexFileDataWriter(path("again.hex"), hex).writeData();
		// readData runs first and close follows, before the dataset is taken for comparison.
		HexFileDataReader reader = new HexFileDataReader(new File(path("again.hex")));
		reader.readData();
		reader.close();
		IDataset again = reader.getDataset();
		// Both channels of the hex dataset are compared: every X and Y read back must equal the
		// original Number.
		for (int c = 0; c < 2; c++)
			for (int i = 0; i < TestFiles.RAW.length; i++) {
				assertEquals(hex.getMeasuredChannel(c).getX(i), again.getMeasuredChannel(c).getX(i));
				assertEquals(hex.getMeasuredChannel(c).getY(i), again.getMeasuredChannel(c).getY(i));
			}
	}

	@Test
	void autoExportAsRtextAndTide() throws Exception {
		new RTextFileDataWriter(path("auto.txt"), ctd, true).writeData();
		// The auto-export text must carry the 00:01:00 sample with its three values in any column
		// spacing.
		assertTrue(lines("auto.txt").stream().anyMatch(l -> l.matches("01-Jan-2014 00:01:00\\.000 +38\\.0000000 +10\\.0000000 +70\\.0000000 .*")), lines("auto.txt").toString());

		new TideFileDataWriter(path("ctd.tide.txt"), ctd).writeData();
		List<String> tide = lines("ctd.tide.txt");
		// The first tide line is compared whole, so any change to the header format shows up here.
		assertEquals("RBR XR-620 6.40 012345 Test export", tide.get(0));
		assertTrue(tide.stream().anyMatch(l -> l.startsWith("2014/01/01 00:00:40") && l.contains("50.0000")), tide.toString());
	}

	@Test
	void wavesAndBursts() throws Exception {
		RuskinDataset hex = TestFiles.ctHexDataset(dir);
		hex.setHasWaveData(true);
		hex.setWaveBurstSampleRate(4);
		hex.setWaveBurstSampleLength(1024);
		// The swell burst starts at the first sample. analyzeWaveBurst with 1024 samples at rate 4
		// fills in the significant height and period that the wave file writes.
		Burst burst = WavesTest.swell(hex.getMeasuredChannel(0).getX(0).longValue());
		Waves.analyzeWaveBurst(burst, 1024, 4, 0.0, hex);
		hex.getBursts().add(burst);

		new WaveFileDataWriter(path("ct.wave.txt"), hex).writeData();
		// The wave line is found by its start time and burst number 1. After trimming and
		// splitting on runs of spaces, columns 4 and 5 hold the significant height and period,
		// checked to 1e-3.
		String waveLine = lines("ct.wave.txt").stream().filter(l -> l.matches("2014/01/01 00:00:00 +1 .*")).findFirst().orElseThrow();
		String[] columns = waveLine.trim().split(" +");
		assertEquals(burst.getSigheight(), Double.parseDouble(columns[4]), 1e-3);
		assertEquals(burst.getSigperiod(), Double.parseDouble(columns[5]), 1e-3);

		new RTextBurstFileDataWriter(path("burst.txt"), hex).writeData();
		assertTrue(lines("burst.txt").contains("NumberOfBursts=1"), lines("burst.txt").toString());
	}

	@Test
	void developerBinaryOfTheDownloadParts() throws Exception {
		File rsk = TestFiles.rsk(dir);
		// A new download database with two parts, numbered from 1.
		SQLiteDatasetManager db = SQLiteDatasetManager.openNewDatabaseForDownload(rsk.getPath(), "duo", 2);
		db.insertDownloadPart(1, new byte[] { 1, 2 });
		db.insertDownloadPart(2, new byte[] { 3 });
		db.closeConnection();
		// as the developer export runs it
		SQLiteDatasetManager dsm = SQLiteDatasetManager.openExistingDatabaseForDataset(rsk.getPath(), rsk.getName());
		L2BinaryDataWriter writer = new L2BinaryDataWriter(path("duo.txt"));
		// Parts are selected by number i + 1, so loop indexes 0 to count - 1 map to parts 1 to
		// count. Writing them in order gives the bytes 1, 2, 3.
		for (int i = 0; i < dsm.countNumberOfDownloadParts(); i++)
			writer.writeData(dsm.selectDownloadDataChunk(i + 1));
		// finishWrite runs before the file is read, because the bytes are compared only after it.
		writer.finishWrite();
		dsm.closeConnection();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dir.resolve("duo.txt")));
	}

	@Test
	void progressDialogRunWritesOnce() throws Exception {
		ODVFileDataWriter writer = new ODVFileDataWriter(path("once.txt"), ctd);
		// run with a monitor writes the file. A single Creator header line shows that the data was
		// written exactly once.
		writer.run(new NullProgressMonitor());
		assertEquals(1, lines("once.txt").stream().filter(l -> l.startsWith("//<Creator>")).count());
	}

	/** A logger 2 writer whose file cannot be written tells the caller of the plain run, as the progress run does */
	@Test
	void plainRunOfAFailedWriteThrows() throws Exception {
		// This anonymous writer's writeData always throws IOException. The no-argument run must
		// pass the failure on as a RuntimeException.
		AbstractDataWriter writer = new AbstractDataWriter(path("full.txt"), ctd) {
			@Override
			public void writeData() throws IOException {
				throw new IOException("No space left on device");
			}
		};
		assertThrows(RuntimeException.class, writer::run);
	}
}
