package com.jalrivio.ruskin.data.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.TestFiles;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.filereaders.JSONFileDataReader;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jface.preference.IPreferenceStore;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The channels derived as a file is read, on the samples of {@link TestFiles#CTD}: the first is
 * standard seawater (42.914 mS/cm, 15 °C) at the surface.
 */
class DerivedChannelsTest {

	@TempDir
	Path dir;
	private IPreferenceStore store;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
		store = Activator.getDefault().getPreferenceStore();
	}

	private static IRuskinChannel derived(IDataset ds, String shortName) {
		for (int i = 0; i < ds.getDerivedChannelCount(); i++)
			if (ds.getDerivedChannel(i).getType().getShortName().equals(shortName))
				return ds.getDerivedChannel(i);
		throw new AssertionError("no " + shortName);
	}

	private static double value(IDataset ds, String shortName, int sample) {
		return derived(ds, shortName).getY(sample).doubleValue();
	}

	/** Adds one more sample to the file's three channels, 10 s after its last, as a live plot does. */
	private static void addLiveSample(RuskinDataset ds, double... live) {
		long x = ds.getMeasuredChannel(0).getX(TestFiles.CTD.length - 1).longValue() + 10000;
		for (int c = 0; c < 3; c++)
			((MeasuredChannel) ds.getMeasuredChannel(c)).add(x, live[c]);
		ds.updateDerivedChannelSamples(1);
	}

	/**
	 * Channels of the given types holding the samples of {@link TestFiles#CTD} (a fourth or later
	 * one those of the conductivity), the reading of one channel at sample 1 missing, then derived.
	 */
	private static RuskinDataset derivedWithoutAReading(int channel, ChannelKeyEnum... keys) {
		RuskinDataset ds = new RuskinDataset();
		for (int c = 0; c < keys.length; c++) {
			MeasuredChannel ch = new MeasuredChannel(keys[c].getKey());
			for (int i = 0; i < TestFiles.CTD.length; i++)
				ch.add(10000L * i, (c == channel && i == 1) ? null : Double.valueOf(TestFiles.CTD[i][c < 3 ? c : 0]));
			ds.addChannel(ch);
		}
		ds.deriveChannels();
		return ds;
	}

	/** The dataset of {@link TestFiles#ctdDat} with its conductivity channel in the given units, read as the program reads it */
	private RuskinDataset ctdDatasetWithConductivityIn(String units) throws Exception {
		File dat = TestFiles.ctdDat(dir);
		Files.writeString(dat.toPath(), Files.readString(dat.toPath()).replace("mS/cm", units));
		DatFileDataReader reader = new DatFileDataReader(dat);
		reader.readData();
		reader.close();
		return reader.getDataset();
	}

	/** The optode's salinity compensation factor at 15 °C */
	private static double optodeSalinityFactorAt15C(double salinity) {
		double lnT = Math.log((298.15 - 15) / (273.15 + 15));
		return Math.exp(salinity * (-6.24097e-3 - 6.93498e-3 * lnT - 6.90358e-3 * lnT * lnT - 4.29155e-3 * lnT * lnT * lnT)
				- 3.11680e-7 * salinity * salinity);
	}

	@Test
	void salinityDepthDensityAndSpecificConductivity() throws Exception {
		RuskinDataset ds = TestFiles.ctdDataset(dir);
		// 35 by definition of the practical salinity scale (with its temperatures on the 1968 scale)
		assertEquals(35.0, value(ds, "Salin", 0), 0.005);
		assertEquals(25.97, value(ds, "DensAnom", 0), 0.01);
		// conductivity at 25 °C, in µS/cm
		assertEquals(42914 / (1 + 0.0191 * (15 - 25)), value(ds, "SpecCond", 0), 0.5);
		// simple depth: sea pressure over density times g
		for (int i = 0; i < TestFiles.CTD.length; i++)
			assertEquals((TestFiles.CTD[i][2] - 10.1325) / (1.0281 * 0.980665), value(ds, "Depth", i), 1e-4);
		// depth is derived from the pressure channel (the plot hides it with the measured parents)
		assertEquals(Set.of(ds.getMeasuredChannel(2).getType()), derived(ds, "Depth").getType().getRParents());
	}

	@Test
	void salinityOfTheInductiveChannelBesideAnElectrodeOne() throws Exception {
		// a fourth column: electrode conductivity (µS/cm)
		File dat = TestFiles.ctdDat(dir);
		Files.writeString(dat.toPath(), Files.readString(dat.toPath()).replace("channels =  3", "channels =  4")
				.replace("Memory type:", "Calibration  4: 0\r\n 100\r\n 0\r\n 0 uS/cm\r\nMemory type:")
				.replace("Pres\r\n", "Pres Cond\r\n").replaceAll("(?m)^(14/01/01 [^\r]*)", "$1 500.0"));
		DatFileDataReader reader = new DatFileDataReader(dat);
		reader.readData();
		reader.close();
		// from the inductive 42.914 mS/cm, as read
		assertEquals(35.0, value(reader.getDataset(), "Salin", 0), 0.005);
	}

	@Test
	void depthOfThePressureChannelAfterTwoTemperatureOnes() throws Exception {
		// the conductivity channel made a second temperature channel, ahead of the first
		RuskinDataset ds = ctdDatasetWithConductivityIn("Degrees_C");
		for (int i = 0; i < TestFiles.CTD.length; i++)
			assertEquals((TestFiles.CTD[i][2] - 10.1325) / (1.0281 * 0.980665), value(ds, "Depth", i), 1e-4);
	}

	@Test
	void loggerTimeZoneWithANegativeHalfHourOffset() throws Exception {
		TimeZone local = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
		try {
			RuskinDataset ds = new RuskinDataset();
			ds.setLoggingStart(new LocalDateTime(2014, 1, 1, 0, 0));
			assertEquals(-(3 * 60 + 30) * 60000, ds.getNormalizedTimeZone().getRawOffset());
		} finally {
			TimeZone.setDefault(local);
		}
	}

	@Test
	void densityAnomalyWithAMissingTemperatureOrPressure() throws Exception {
		for (ChannelKeyEnum cond : new ChannelKeyEnum[] { ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE, ChannelKeyEnum.CONDUCTIVITY_ELECTRODE })
			for (int missing = 1; missing < 3; missing++) {
				RuskinDataset ds = derivedWithoutAReading(missing, cond, ChannelKeyEnum.TEMPERATURE, ChannelKeyEnum.PRESSURE);
				assertNull(derived(ds, "DensAnom").getY(1));
				assertEquals(value(derivedWithoutAReading(-1, cond, ChannelKeyEnum.TEMPERATURE, ChannelKeyEnum.PRESSURE), "DensAnom", 2),
						value(ds, "DensAnom", 2), 1e-9);
			}
	}

	@Test
	void oxygenWithAMissingTemperatureBesideConductivity() throws Exception {
		store.setValue("DIS_O2_SATURATION_KEY", true);
		try {
			RuskinDataset ds = derivedWithoutAReading(1, ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE, ChannelKeyEnum.TEMPERATURE, ChannelKeyEnum.PRESSURE,
					ChannelKeyEnum.DISOLVED_O2_OPTODE_CON, ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT, ChannelKeyEnum.RINKO_DISOLVED_O2);
			for (String oxygen : new String[] { "dO2S", "xdO2C", "rdO2C" })
				assertNull(derived(ds, oxygen).getY(1));
		} finally {
			store.setToDefault("DIS_O2_SATURATION_KEY");
		}
	}

	@Test
	void delGrossoSpeedOfSoundAtZeroTemperatureAndPressure() throws Exception {
		// only the salinity terms are left: 1.329530 S + 1.288598e-4 S²
		assertEquals(1402.392 + 1.32953 * 35 + 1.288598e-4 * 35 * 35,
				TestFiles.ctdDataset(dir).computeSpeedOfSound(35, 0, 0)[DerivedChannelUtils.SOS_DEL_GROSSO], 1e-9);
	}

	@Test
	void conductivityCorrection() throws Exception {
		File dat = TestFiles.ctdDat(dir);
		Files.writeString(dat.toPath(), Files.readString(dat.toPath()).replace("Memory type:",
				"Correction to conductivity: 2.0e-03 0.0 20.0 1.0e-04\r\nMemory type:"));
		store.setValue("ENABLE_COR_COND_KEY", true);
		try {
			DatFileDataReader reader = new DatFileDataReader(dat);
			reader.readData();
			reader.close();
			// (C - b dT) / (1 + a dT + c P), dT = T - 20, P = sea pressure
			for (int i = 0; i < TestFiles.CTD.length; i++) {
				double dT = TestFiles.CTD[i][1] - 20;
				double expected = TestFiles.CTD[i][0] / (1 + 0.002 * dT + 1e-4 * (TestFiles.CTD[i][2] - 10.1325f));
				assertEquals(expected, value(reader.getDataset(), "CondCorr (S)", i), 1e-6);
			}
			// one more sample (42 mS/cm, 20 °C, 110.1325 dbar), as a live plot adds it: dT = 0, sea pressure 100 dbar
			RuskinDataset ds = reader.getDataset();
			addLiveSample(ds, 42.0, 20.0, 110.1325);
			assertEquals(42.0 / (1 + 1e-4 * 100), value(ds, "CondCorr (S)", TestFiles.CTD.length), 1e-5);
		} finally {
			store.setToDefault("ENABLE_COR_COND_KEY");
		}
	}

	@Test
	void salinityOfALiveElectrodeSample() throws Exception {
		// the conductivity channel made an electrode's (µS/cm)
		RuskinDataset ds = ctdDatasetWithConductivityIn("uS/cm");
		// one more sample (42914 µS/cm, 15 °C, 10.1325 dbar), as a live plot adds it
		addLiveSample(ds, 42914.0, 15.0, 10.1325);
		assertEquals(35.0, value(ds, "Salin", TestFiles.CTD.length), 0.01);
	}

	@Test
	void salinityAndDensityAnomalyOfALiveSample() throws Exception {
		// one more sample as the first (standard seawater at the surface), as a live plot adds it
		RuskinDataset ds = TestFiles.ctdDataset(dir);
		addLiveSample(ds, 42.914, 15.0, 10.1325);
		assertEquals(value(ds, "Salin", 0), value(ds, "Salin", TestFiles.CTD.length), 1e-9);
		assertEquals(value(ds, "DensAnom", 0), value(ds, "DensAnom", TestFiles.CTD.length), 1e-9);
	}

	@Test
	void liveOxygenWithoutConductivityTakesTheDefaultSalinity() throws Exception {
		// the conductivity channel made an oxyguard's saturation (percent); one more sample as the first
		RuskinDataset oxyguard = ctdDatasetWithConductivityIn("percent");
		addLiveSample(oxyguard, TestFiles.CTD[0]);
		assertEquals(value(oxyguard, "xdO2C", 0), value(oxyguard, "xdO2C", TestFiles.CTD.length), 1e-9);
		// the mlhex file's conductivity channel made an optode's, with its saturation derived
		File mlhex = TestFiles.ctMlhex(dir);
		Files.writeString(mlhex.toPath(), Files.readString(mlhex.toPath()).replace("\"key\": \"S\"", "\"key\": \"J\""));
		store.setValue("DIS_O2_SATURATION_KEY", true);
		try {
			JSONFileDataReader optode = new JSONFileDataReader(mlhex);
			optode.readData();
			optode.close();
			RuskinDataset ds = optode.getDataset();
			long x = ds.getMeasuredChannel(0).getX(TestFiles.RAW.length - 1).longValue() + 10000;
			for (int c = 0; c < 2; c++)
				((MeasuredChannel) ds.getMeasuredChannel(c)).add(x, ds.getMeasuredChannel(c).getY(0));
			ds.updateDerivedChannelSamples(1);
			assertEquals(value(ds, "dO2S", 0), value(ds, "dO2S", TestFiles.RAW.length), 1e-9);
		} finally {
			store.setToDefault("DIS_O2_SATURATION_KEY");
		}
	}

	@Test
	void optodeWithoutConductivityIsCompensatedWithTheDefaultSalinity() throws Exception {
		// the mlhex file's conductivity channel made an optode's
		File mlhex = TestFiles.ctMlhex(dir);
		Files.writeString(mlhex.toPath(), Files.readString(mlhex.toPath()).replace("\"key\": \"S\"", "\"key\": \"J\""));
		JSONFileDataReader reader = new JSONFileDataReader(mlhex);
		reader.readData();
		reader.close();
		// the no-sensor salinity (35) and temperature (15 °C), and the pressure as read
		double sal = optodeSalinityFactorAt15C(35);
		for (int i = 0; i < TestFiles.RAW.length; i++) {
			double pres = 100.0 * TestFiles.RAW[i][1] / (1 << 24);
			assertEquals(100.0 * TestFiles.RAW[i][0] / (1 << 24) * sal * (1 + 0.032 * pres / 1000),
					reader.getDataset().getMeasuredChannel(0).getY(i).doubleValue(), 1e-9);
		}
	}

	@Test
	void optodeBesideAnElectrodeIsCompensatedWithItsSalinity() throws Exception {
		// the mlhex file's channels made an optode's and an electrode's reading 42914 µS/cm
		File mlhex = TestFiles.ctMlhex(dir);
		Files.writeString(mlhex.toPath(), Files.readString(mlhex.toPath()).replace("\"key\": \"S\"", "\"key\": \"J\"")
				.replace("\"key\": \"P\", \"c1\": 0, \"c2\": 100", "\"key\": \"C\", \"c1\": 42914, \"c2\": 0"));
		JSONFileDataReader reader = new JSONFileDataReader(mlhex);
		reader.readData();
		reader.close();
		// salinity 35 (42.914 mS/cm at the no-sensor 15 °C and 0 dbar)
		double sal = optodeSalinityFactorAt15C(35);
		for (int i = 0; i < TestFiles.RAW.length; i++)
			assertEquals(100.0 * TestFiles.RAW[i][0] / (1 << 24) * sal, reader.getDataset().getMeasuredChannel(0).getY(i).doubleValue(), 0.01);
	}

	@Test
	void rinkoOxygenWithoutTemperatureIsComputedAtTheDefaultTemperature() throws Exception {
		// the hex file's conductivity channel made a Rinko oxygen one: c0 = 100, c3 = 0.01, c7 = 1, the others 0
		File hex = TestFiles.ctHex(dir);
		Files.writeString(hex.toPath(), Files.readString(hex.toPath()).replaceFirst("Calibration  1:[^m]*mS/cm",
				"Calibration  1: 100\r\n 0\r\n 0\r\n 0.01\r\n 0\r\n 0\r\n 0\r\n 1 percent"));
		HexFileDataReader reader = new HexFileDataReader(hex);
		reader.readData();
		reader.close();
		// 100 / (1 + 0.01 (T - 25)) at the no-sensor temperature, 15 °C
		for (int i = 0; i < TestFiles.RAW.length; i++)
			assertEquals(100 / 0.9, reader.getDataset().getMeasuredChannel(0).getY(i).doubleValue(), 1e-9);
	}

	@Test
	void oxygenConcentrationOfAnOptodeInAnRsk() throws Exception {
		// the test file's second channel made an optode's concentration (µmol/l)
		File rsk = TestFiles.rsk(dir);
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + rsk)) {
			db.createStatement().executeUpdate("UPDATE channels SET shortName = 'doxy02' WHERE shortName = 'pres00'");
		}
		RSKDBReader reader = new RSKDBReader(rsk);
		reader.readPreliminaryData();
		reader.readData();
		reader.close();
		// in ml/l, the default unit
		for (int i = 0; i < TestFiles.L2.length; i++)
			assertEquals(0.022392 * TestFiles.L2[i][1], value(reader.getDataset(), "DOC", i), 1e-9);
	}

	@Test
	void rinkoOxygenWithoutRinkoTemperatureKeepsTheMeasuredTemperature() throws Exception {
		// the hex file's conductivity made a temperature, then its pressure a Rinko oxygen (seven coefficients)
		File hex = TestFiles.ctHex(dir);
		String text = Files.readString(hex.toPath()).replace(" mS/cm", " Degrees_C");
		Files.writeString(hex.toPath(), text);
		HexFileDataReader plain = new HexFileDataReader(hex);
		plain.readData();
		plain.close();
		Files.writeString(hex.toPath(), text.replace("0.000000000000000 deciBars",
				"0.0\r\n                1.0\r\n                0.0\r\n                0.0\r\n                0.0 percent").replace("Pres\r\n", "R_D_O2\r\n"));
		HexFileDataReader rinko = new HexFileDataReader(hex);
		rinko.readData();
		rinko.close();
		assertEquals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey(), rinko.getDataset().getMeasuredChannel(1).getType().getKey());
		for (int i = 0; i < TestFiles.RAW.length; i++)
			assertEquals(plain.getDataset().getMeasuredChannel(0).getY(i).doubleValue(),
					rinko.getDataset().getMeasuredChannel(0).getY(i).doubleValue(), 1e-9);
	}
}
