package com.jalrivio.ruskin.uitests.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.charting.views.IPlotView;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.simulation.CreateGenericL2Instrument;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.uitests.UI;
import com.jalrivio.ruskin.views.L2.L2LivePlotView;
import com.jalrivio.ruskin.views.liveplot.LivePlotView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live plots of simulated instruments: started from their tool bar, they receive the instrument's samples (an L1
 * logger's: charting LivePlotTest) and record them.
 */
class LivePlotTest {

	@AfterEach
	void removeInstruments() throws Exception {
		Navigator.removeSimulated("900103", "900105");
	}

	/** Starts a live plot with its tool bar button and waits for three samples. */
	private static void goLive(IViewPart view) throws Exception {
		UI.sync(() -> {
			Navigator.toolbar(view, "live").run();
			return null;
		});
		UI.waitFor("three samples", () -> ((IPlotView) view).getDataset().getMeasuredChannel(0).getItemCount() >= 3);
	}

	private static void stop(IViewPart view) throws Exception {
		UI.sync(() -> {
			Navigator.toolbar(view, "live").run();
			return null;
		});
	}

	@Test
	void theLivePlotOfASimulatedL2ReceivesSamples() throws Exception {
		CreateGenericL2Instrument description = new CreateGenericL2Instrument();
		description.setChannels(new String[] { L2ChannelKeyEnum.TEMPERATURE.getKey(), L2ChannelKeyEnum.PRESSURE.getKey() });
		description.setSerialID("900105");
		RBRManager.getInstance().addSimulatedTransport(description);
		L2LivePlotView view = Navigator.plot("L2LivePlotView", "900105", L2LivePlotView.class);
		goLive(view);
		stop(view);
	}

	/** Suspended and resumed at once, the plot keeps a single reader: no sample time comes twice. */
	@Test
	void aResumedLivePlotReadsEachSampleOnce() throws Exception {
		Navigator.addSimulatedLogger(900103);
		LivePlotView view = Navigator.plot("LivePlotView", "900103", LivePlotView.class);
		goLive(view);
		IRuskinChannel samples = view.getDataset().getMeasuredChannel(0);
		int n = UI.sync(() -> {
			Navigator.toolbar(view, "live").run();
			Navigator.toolbar(view, "live").run();
			return samples.getItemCount();
		});
		UI.waitFor("four more samples", () -> samples.getItemCount() >= n + 4);
		stop(view);
		UI.sync(() -> {
			// the first sample after the resume may be the instrument's cached last one
			for (int i = n + 1; i < samples.getItemCount(); i++)
				assertTrue(samples.getX(i).longValue() > samples.getX(i - 1).longValue(), "sample " + i + " after sample " + (i - 1));
			return null;
		});
	}

	/** With live data saved automatically, the live samples go to a text file in the last folder used. */
	@Test
	void liveSamplesAreRecordedToAFile(@TempDir Path dir) throws Exception {
		IPreferenceStore common = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
		common.setValue("SAVE_LIVE_DATA_AUTOMATICALLY", true);
		com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().setValue("LAST_DIR_USED_KEY", dir.toString());
		try {
			Navigator.addSimulatedLogger(900103);
			LivePlotView view = Navigator.plot("LivePlotView", "900103", LivePlotView.class);
			goLive(view);
			File record = UI.waitFor("the record file", () -> {
				File[] files = dir.toFile().listFiles((d, name) -> name.endsWith("_live.txt"));
				return files.length == 1 ? files[0] : null;
			});
			int lines = Files.readAllLines(record.toPath()).size();
			UI.waitFor("two more samples in it", () -> Files.readAllLines(record.toPath()).size() >= lines + 2);
			stop(view);
		} finally {
			common.setToDefault("SAVE_LIVE_DATA_AUTOMATICALLY");
		}
	}
}
