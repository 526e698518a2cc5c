package com.jalrivio.ruskin.uitests.charting;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IDatasetRegistry;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.uitests.UI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;

/** The plots of the tests of the charting part (test code). */
final class Plots {

	static final int SAMPLES = 24;

	/** Conductivity (mS/cm) of sample i of {@link #hex} */
	static double cond(int i) {
		return 25 + i * 100.0 / 256;
	}

	/** Turbidity (NTU) of sample i of {@link #hex}: two plateaus */
	static double turb(int i) {
		return i < SAMPLES / 2 ? 12.5 : 25;
	}

	/**
	 * A .hex download of a conductivity and turbidity logger, as the program reads it: a sample every ten seconds
	 * from 2014-01-01 00:00:00, each value 100 * raw / 2^24.
	 */
	static File hex(Path dir) throws Exception {
		int[] image = new int[16 + 2 * SAMPLES];
		// the 48-byte memory header: start, end (BCD), sample period (BCD hhmmss), its checksum in the last byte
		image[0] = 0x140101;
		image[2] = 0x140101;
		image[3] = 0x000400;
		image[4] = 0x000010;
		image[15] = RBRCommonUtilities.calculateCheckSum(HexUtils.intarray2hexstring(Arrays.copyOf(image, 16)).substring(0, 94)) & 0xFF;
		for (int i = 0; i < SAMPLES; i++) {
			image[16 + 2 * i] = (int) Math.round(cond(i) / 100 * (1 << 24));
			image[17 + 2 * i] = (int) Math.round(turb(i) / 100 * (1 << 24));
		}
		String hex = HexUtils.intarray2hexstring(image);
		StringBuilder s = new StringBuilder("RBR XR-420 6.40 012345 Plot test\r\nHost time     14/01/01 00:04:00\r\n"
				+ "Logger time   14/01/01 00:04:00\r\nLogging start 14/01/01 00:00:00\r\nLogging end   14/01/01 00:04:00\r\n"
				+ "Sample period          00:00:10\r\nNumber of channels =  2, number of samples =   " + SAMPLES
				+ ", mode: Logging complete\r\nE02%9.4f\r\n");
		for (String units : new String[] { "mS/cm", "NTU" })
			s.append("Calibration  1: 0.0\r\n                100.0\r\n                0.0\r\n                0.0 " + units + "\r\n");
		s.append("Number of bytes in header 48\r\n\r\n                               Cond       Turb\r\n");
		s.append("Number of bytes of data " + hex.length() / 2 + "\r\n|     |     |     |     |     |     |     |\r\n");
		for (int i = 0; i < hex.length(); i += 48)
			s.append(hex, i, Math.min(i + 48, hex.length())).append("\r\n");
		return Files.writeString(dir.resolve("plot.hex"), s).toFile();
	}

	/** Opens a data file as File > Open does and returns the plot view the program opens for it. */
	static <V extends IWorkbenchPart> V open(File file, Class<V> viewType) throws Exception {
		UI.sync(() -> {
			LoadFileAction open = new LoadFileAction();
			open.init(UI.window());
			open.openFile(file.getPath(), false);
			return null;
		});
		return UI.waitFor("the plot of " + file.getName(), () -> {
			for (IViewReference ref : UI.window().getActivePage().getViewReferences())
				if (viewType.isInstance(ref.getPart(false)) && file.getName().equals(dataset(ref.getPart(false)).getFilenamePlain()))
					return viewType.cast(ref.getPart(false));
			return null;
		});
	}

	static IDataset dataset(IWorkbenchPart view) {
		return view.getAdapter(IDataset.class);
	}

	/** Closes every dataset (and so its plot) */
	static void closeAll() throws Exception {
		UI.sync(() -> {
			for (IDataset dataset : IDatasetRegistry.INSTANCE.getAllDatasets())
				IDatasetRegistry.INSTANCE.removeDataset(dataset);
			return null;
		});
	}

	private Plots() {
	}
}
