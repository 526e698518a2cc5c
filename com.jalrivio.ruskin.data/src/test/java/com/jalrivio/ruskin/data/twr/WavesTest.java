package com.jalrivio.ruskin.data.twr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;

import org.junit.jupiter.api.Test;

/**
 * Wave analysis of one burst: a swell of height 0.2 m and period 20 s in 2 m of water.
 */
public class WavesTest {

	/** 1024 depth samples at 4 Hz of a 0.2 m, 20 s swell around 2 m */
	public static Burst swell(long time) {
		Burst burst = new Burst(1024);
		burst.setChannelType(ChannelMap.getInstance().get(ChannelKeyEnum.DEPTH.getKey()));
		burst.setTime(time);
		for (int t = 0; t < 1024; t++) {
			burst.getData()[t][0] = t;
			burst.getData()[t][1] = 2.0 + 0.1 * Math.sin(2 * Math.PI * t / 80.0);
		}
		return burst;
	}

	@Test
	void significantHeightAndPeriodOfASwell() throws Exception {
		DataTestSupport.start();
		Burst burst = swell(0);
		Waves.analyzeWaveBurst(burst, 1024, 4, 0.0, new RuskinDataset());
		assertEquals(2.0, burst.getMeanDepth(), 0.01);
		assertEquals(0.2, burst.getSigheight(), 0.01);
		assertEquals(20.0, burst.getSigperiod(), 0.5);
		assertEquals(0.2, burst.getMaxheight(), 0.01);
	}
}
