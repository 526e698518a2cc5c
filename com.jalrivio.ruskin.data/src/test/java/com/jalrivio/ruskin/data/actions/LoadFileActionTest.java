/*
 * Tests opening files through LoadFileAction: each test builds a small file with TestFiles in a
 * temporary folder, opens it with openFile and finds the resulting dataset in the shared registry
 * by file name. setUp starts the data plug-in (only once per JVM) and hands the action a workbench
 * window whose only answer is a real SWT shell. tearDown empties the registry, so no dataset
 * outlives its test. Two tests go around the action: one reads a hex file directly with
 * HexFileDataReader, the other drives L2RSKReadChunkDialog on a dataset built in memory.
 */
package com.jalrivio.ruskin.data.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.TestFiles;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Open: each legacy format is read into a dataset that lands in the registry.
 */
class LoadFileActionTest {

	@TempDir
	Path dir;
	private Shell shell;
	private LoadFileAction action;

	@BeforeEach
	void setUp() throws Exception {
		DataTestSupport.start();
		shell = new Shell(Display.getDefault());
		// The proxy answers getShell with the test's shell and null for every other method, so the
		// action can use the window for its shell and nothing else.
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> method.getName().equals("getShell") ? shell : null);
		action = new LoadFileAction();
		action.init(window);
	}

	@AfterEach
	void tearDown() {
		// The registry is one shared instance; without this, open could find a dataset from an
		// earlier test, since TestFiles reuses names such as ctd.dat and duo.rsk.
		for (IDataset ds : IDatasetRegistry.INSTANCE.getAllDatasets())
			IDatasetRegistry.INSTANCE.removeDataset(ds);
		shell.dispose();
	}

	private IDataset open(File file) throws RBRFileException {
		action.openFile(file.getPath(), false);
		// Only the bare file name is compared, not the path, because getFilename is matched
		// against file.getName().
		for (IDataset ds : IDatasetRegistry.INSTANCE.getAllDatasets())
			if (ds.getFilename().equals(file.getName()))
				return ds;
		throw new AssertionError(file.getName() + " is not in the registry");
	}

	@Test
	void opensDatHexAndMlhexFiles() throws Exception {
		IDataset dat = open(TestFiles.ctdDat(dir));
		assertEquals(TestFiles.CTD.length, dat.getMeasuredChannel(0).getItemCount());
		assertEquals(40.0, dat.getMeasuredChannel(0).getY(2).doubleValue(), 1e-9);
		assertEquals(70.0, dat.getMeasuredChannel(2).getY(5).doubleValue(), 1e-9);

		for (File file : new File[] { TestFiles.ctHex(dir), TestFiles.ctMlhex(dir) }) {
			IDataset ds = open(file);
			assertEquals(2, ds.getMeasuredChannelCount());
			for (int i = 0; i < TestFiles.RAW.length; i++) {
				// 100 * raw / 2^24, ten seconds apart
				assertEquals(100.0 * TestFiles.RAW[i][0] / (1 << 24), ds.getMeasuredChannel(0).getY(i).doubleValue(), 1e-9, file.getName());
				assertEquals(100.0 * TestFiles.RAW[i][1] / (1 << 24), ds.getMeasuredChannel(1).getY(i).doubleValue(), 1e-9, file.getName());
				// Only differences from the first sample are compared, so the check holds whatever
				// absolute start the reader derives; 10000 ms is the ten-second sample period.
				assertEquals(10000L * i, ds.getMeasuredChannel(0).getX(i).longValue() - ds.getMeasuredChannel(0).getX(0).longValue());
			}
		}
		// One dataset each for ctd.dat, ct.hex and ct.mlhex.
		assertEquals(3, IDatasetRegistry.INSTANCE.getAllDatasets().length);
	}

	@Test
	void hexEndingInABurstStampWithoutItsZeroKeepsItsSamples() throws Exception {
		File hex = TestFiles.ctHex(dir);
		// a burst stamp (no wave data) whose values run to the end of memory
		Files.writeString(hex.toPath(), Files.readString(hex.toPath()) + "000000425354000000000000000001000002\r\n");
		HexFileDataReader reader = new HexFileDataReader(hex);
		reader.readData();
		reader.close();
		// The count must still equal RAW.length: the appended stamp neither adds pressure samples
		// nor removes the four already there.
		assertEquals(TestFiles.RAW.length, reader.getDataset().getMeasuredChannel(1).getItemCount());
	}

	@Test
	void datWithoutColumnLabelsKeepsItsFirstRow() throws Exception {
		File dat = TestFiles.ctdDat(dir);
		// With the label row gone, the first data line directly follows the blank line; the next
		// assertion checks that it is read as a sample rather than skipped as a header.
		Files.writeString(dat.toPath(), Files.readString(dat.toPath()).replaceFirst(" +Cond +Temp +Pres\r\n", ""));
		IDataset ds = open(dat);
		assertEquals(TestFiles.CTD.length, ds.getMeasuredChannel(0).getItemCount());
		assertEquals(TestFiles.CTD[0][0], ds.getMeasuredChannel(0).getY(0).doubleValue(), 1e-5);
	}

	@Test
	void opensAnRsk() throws Exception {
		L2Dataset rsk = (L2Dataset) open(TestFiles.rsk(dir));
		assertEquals(TestFiles.L2.length, rsk.getNSamples());
		assertEquals("RBRduo", rsk.getLoggerModel());
		assertEquals("test deployment", rsk.getComment());
		for (int i = 0; i < TestFiles.L2.length; i++) {
			// TestFiles.rsk writes the samples one second apart starting at L2_START.
			assertEquals(TestFiles.L2_START + 1000L * i, rsk.getMeasuredChannel(0).getX(i).longValue());
			assertEquals(TestFiles.L2[i][0], rsk.getMeasuredChannel(0).getY(i).doubleValue(), 1e-9);
			assertEquals(TestFiles.L2[i][1], rsk.getMeasuredChannel(1).getY(i).doubleValue(), 1e-9);
		}
		// the events between logging start and end
		assertEquals(1, rsk.getTimestamps().size());
	}

	@Test
	void partsOfALongDeploymentSplitItsWholeSpan() {
		// too big to open at once: 300000 samples every 30 s (104 days) are offered in two parts
		L2Dataset ds = new L2Dataset();
		ds.setFilename("long.rsk");
		ds.setSamplingMode(L2SamplingMode.CONTINUOUS);
		ds.setNSamples(300000);
		ds.setSamplePeriod(new Duration(30000));
		LocalDateTime start = new LocalDateTime(2020, 1, 1, 0, 0);
		ds.setLoggingStart(start);
		// 300000 samples at 30 s is 9,000,000 s, or 2500 hours, so this end agrees with the sample
		// count and period.
		ds.setLoggingEnd(start.plusHours(2500));
		ds.addTimestamps(new ArrayList<RuskinEvent>(List.of(new RuskinEvent(start.toDateTime().getMillis(), 0))));
		L2RSKReadChunkDialog dialog = new L2RSKReadChunkDialog(shell, ds, 2);
		// create builds the dialog without the blocking open; the assertions then read the chunk
		// range that it has set on ds.
		dialog.create();
		dialog.close();
		// the first part, chosen at first, is the first 52 days and 2 hours
		assertEquals(start, ds.getChunkStart());
		// Half of the 2500-hour span is 1250 hours.
		assertEquals(start.plusHours(1250), ds.getChunkEnd());
	}

	@Test
	void opensAnRskOfOneSample() throws Exception {
		// With one sample the epoch's start and end are both L2_START.
		L2Dataset rsk = (L2Dataset) open(TestFiles.rsk(dir, 1));
		assertEquals(TestFiles.L2[0][1], rsk.getMeasuredChannel(1).getY(0).doubleValue(), 1e-9);
	}

	@Test
	void refusesOtherSuffixes() {
		// The path names no existing file, and only RBRFileException passes; any other exception
		// type fails the test.
		assertThrows(RBRFileException.class, () -> action.openFile(dir.resolve("data.csv").toString(), false));
	}
}
