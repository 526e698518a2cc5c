package com.jalrivio.ruskin.uitests.charting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.data.TestFiles;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.uitests.UI;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plot of a logger-2 dataset (.rsk) opened through File > Open. */
class L2PlotTest {

	@AfterEach
	void close() throws Exception {
		Plots.closeAll();
	}

	@Test
	void plotsTheChannelsOfAnRsk(@TempDir Path dir) throws Exception {
		L2StaticPlotView view = Plots.open(TestFiles.rsk(dir), L2StaticPlotView.class);
		UI.sync(() -> {
			List<IRuskinChannel> channels = view.getChartPanel().getAllChannels();
			// temperature and pressure as logged, one a second, then the depth derived from the pressure
			assertEquals(List.of("temp00", "pres00", "depth"), channels.stream().map(c -> c.getType().getKey()).toList());
			for (int i = 0; i < TestFiles.L2.length; i++) {
				assertEquals(TestFiles.L2_START + 1000L * i, channels.get(0).getX(i).longValue());
				assertEquals(TestFiles.L2[i][0], channels.get(0).getY(i).doubleValue(), 1e-6);
				assertEquals(TestFiles.L2[i][1], channels.get(1).getY(i).doubleValue(), 1e-6);
			}
			return null;
		});
	}
}
