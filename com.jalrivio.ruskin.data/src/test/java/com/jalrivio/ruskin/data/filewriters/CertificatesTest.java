/*
 * Writes calibration certificates, capability sheets and a calibration history file into a
 * temporary directory and reads each one back. PDFs are read through PdfTextExtractor and the
 * history file as lines. Each test builds its input directly, calls one writer, and looks for
 * serials, models and values in the output. setUp starts the data support before every test.
 */
package com.jalrivio.ruskin.data.filewriters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.data.logger2.factory.L2ParosFactoryDescription;
import com.jalrivio.ruskin.instruments.FactoryDescription;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calibration certificates, the factory capability sheet and the calibration history file.
 */
class CertificatesTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
	}

	/**
	 * Joins the text of every page. PDF page numbers start at 1, so the loop runs from 1 to
	 * getNumberOfPages inclusive. Pages are joined with no separator, so a contains check can
	 * match across a page boundary.
	 */
	private static String text(Path pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.toString());
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));
		reader.close();
		return text.toString();
	}

	@Test
	void temperatureAndPressureCalibrationCertificates() throws Exception {
		// Four points of four values each. The same table feeds both the temperature and the
		// pressure certificate.
		Double[][] points = { { 0.5, 0.62, 0.0001, 3.5e-3 }, { 10.0, 0.48, -0.0002, -2.5e-4 }, { 20.0, 0.35, 0.0001, 2.5e-6 },
				{ 30.0, 0.25, 0.0, -7.5e-8 } };
		Path tcal = dir.resolve("tcal.pdf");
		// The serial and the trailing 77 passed here are expected back in the extracted text.
		new CreatePDFCertificate().createTCalCertificate(tcal.toString(), "XR-420", "012345", 1, points, new LocalDateTime(2014, 3, 4, 10, 0), 77);
		String t = text(tcal);
		assertTrue(t.contains("Temperature Calibration Certificate"), t);
		assertTrue(t.contains("012345") && t.contains("77"), t);

		Path pcal = dir.resolve("pcal.pdf");
		new CreatePDFCertificate().createPCalCertificate(pcal.toString(), "XR-420", "012345", points, "100 dbar", new LocalDateTime(2014, 3, 4, 10, 0), "ct.hex");
		String p = text(pcal);
		assertTrue(p.contains("Pressure Calibration Certificate") && p.contains("100 dbar") && p.contains("ct.hex"), p);
	}

	@Test
	void pressureCertificateWithResidualsBeyondEveryStepOfTheRating() throws Exception {
		// the largest residual is above 0.04 % of the 100 dbar rating
		Double[][] points = { { 10.0, 0.1, 0.05, 1.0 }, { 50.0, 0.5, -0.06, 0.0 } };
		// As the comment above states, this input goes beyond the rating steps. The test checks
		// only that a certificate with its title still comes out.
		Path pcal = dir.resolve("pcal.pdf");
		new CreatePDFCertificate().createPCalCertificate(pcal.toString(), "XR-420", "012345", points, "100 dbar", new LocalDateTime(2014, 3, 4, 10, 0), "ct.hex");
		assertTrue(text(pcal).contains("Pressure Calibration Certificate"));
	}

	@Test
	void factoryCapabilitiesSheet() throws Exception {
		FactoryDescription description = new FactoryDescription();
		description.setModel("XR-420");
		description.setSerialNumber("012345");
		description.setFirmwareVersion(6.4);
		description.setMemorySize(16);
		description.setMemoryType("Flash");
		description.setCPUType("CPU");
		description.setRuskinVersion("1.0.0");
		description.setOperator("Ann");
		description.setChannels(new String[] { "C", "P" });
		description.setChannelAddresses(new Integer[] { 1, 2 });
		description.setLatency(10);
		description.setReadingTime(20);
		description.setRangeChannelDetails(new Object[0]);
		// The setters are found by name through reflection, so a renamed setter fails with
		// NoSuchMethodException instead of leaving a flag unset. Every flag listed is set to
		// false.
		for (String flag : new String[] { "HasProfiling", "HasHysteresis", "HasFrontEndComms", "HasBatteryReadout", "HasRealtimeOutput",
				"WavesSupported", "HiRateSamplingSupported", "ExternalPowerConnector", "EngUnitsEnabled", "MemoryTestSupported",
				"MBARIPuckSupported", "MultiDrop485" })
			FactoryDescription.class.getMethod("set" + flag, Boolean.class).invoke(description, Boolean.FALSE);
		// getMethod matches the declared parameter type exactly, so these setters must take
		// Integer and not int. Every level is set to 0.
		for (String level : new String[] { "AveragingLevel", "ThresholdingLevel", "RSCommLevel", "TempBaudRates", "EngUnitsLevel",
				"ModemLevel", "ModemFrontPorch", "ModemBackPorch", "ModemActiveLevel", "ModemInactiveLevel", "StartCharLevel" })
			FactoryDescription.class.getMethod("set" + level, Integer.class).invoke(description, 0);
		description.setDefaultBaud(19200);
		description.setMinWindowsVersion(1.0);
		Path pdf = dir.resolve("caps.pdf");
		// create reports success as a boolean, and the sheet is then searched for the serial and
		// model.
		assertTrue(new FactoryCapabilitiesCertificate().create(pdf.toString(), description));
		String text = text(pdf);
		assertTrue(text.contains("012345") && text.contains("XR-420"), text);
	}

	@Test
	void logger2CapabilitiesSheetWithPressureSensor() throws Exception {
		L2FactoryDescription factory = new L2FactoryDescription();
		factory.setRuskinVersion("1.0.0");
		factory.setModel("RBRduo");
		factory.setSerialID("065432");
		factory.setFirmwareVersion("1.100");
		factory.setMemoryType("flash");
		factory.setMemoryCapacity(128 * 1024 * 1024);
		factory.setSystemLatency(120);
		factory.setSystemConversionDelay(150);
		factory.setChannelTypes(new String[] { "temp00", "pres01" });
		factory.setChannelAddresses(new Integer[] { 1, 2 });
		factory.setChannelLatencies(new Integer[] { 120, 10 });
		factory.setChannelReadTimes(new Integer[] { 150, 1000 });
		// Sets to true every public method whose name starts with setCapable or allow and whose
		// first parameter is Boolean. Such setters added later are covered without editing the
		// list.
		for (java.lang.reflect.Method method : L2FactoryDescription.class.getMethods())
			if ((method.getName().startsWith("setCapable") || method.getName().startsWith("allow"))
					&& method.getParameterTypes()[0] == Boolean.class)
				method.invoke(factory, Boolean.TRUE);
		L2ParosFactoryDescription paros = new L2ParosFactoryDescription();
		paros.setSensorSettlingTime((short) 100);
		paros.setCrystalSettlingTime((short) 200);
		paros.setMeasurementPeriod((short) 300);
		paros.setMeasurementAverage((char) 4);
		paros.setPotSetting((char) 5);
		// The Paros description must be complete before the sheet is built. The 200 ms checked
		// below is the crystal settling time set here, printed with its unit.
		assertTrue(paros.isComplete());

		Path pdf = dir.resolve("l2caps.pdf");
		assertTrue(new L2FactoryCapabilitiesCertificate().create(pdf.toString(), factory, paros));
		String text = text(pdf);
		assertTrue(text.contains("065432") && text.contains("200 ms"), text);
	}

	@Test
	void calibrationHistoryFile() throws Exception {
		List<Object[]> history = new ArrayList<>();
		// One history entry holds a date followed by one GenericCalibration per channel. The
		// second calibration carries a NaN, which the file shows as Invalid.
		history.add(new Object[] { new LocalDateTime(2014, 3, 4, 10, 0).toDate(), new GenericCalibration(0, 100, 0, 0),
				new GenericCalibration(1, Double.NaN, 0, 0) });
		// execute returns a message that names the written file. The name carries the serial
		// followed by an 8-digit date and a 6-digit time, so the file is found by pattern and not
		// by exact name.
		String message = new HistoryFileDataWriter("XR-420", "012345", "6.40", new ArrayList<>(history), dir.toString(),
				new DecimalFormat("0.0")).execute();
		try (var files = Files.list(dir)) {
			Path his = files.filter(f -> f.getFileName().toString().matches("012345_\\d{8}_\\d{6}\\.his")).findFirst().orElseThrow();
			assertTrue(message.contains(his.getFileName().toString()), message);
			List<String> lines = Files.readAllLines(his);
			// The header line holds the model followed by the firmware string exactly as passed.
			assertEquals("RBR Data Logger: XR-420 6.40", lines.get(0));
			assertTrue(lines.contains("2014/Mar/04 10:00:00"), lines.toString());
			// Channels are numbered from 1. Each value is formatted with the 0.0 pattern, and each
			// value is followed by a tab, the last one included.
			assertTrue(lines.contains("\t1: 0.0\t100.0\t0.0\t0.0\t"), lines.toString());
			assertTrue(lines.contains("\t2: 1.0\tInvalid\t0.0\t0.0\t"), lines.toString());
		}
	}
}
