/*
 * Plot view for TCal datasets that uses a TCal-specific side data composite and, while a panel
 * exists, applies the dataset's calibration settings before handing the dataset to the base view.
 */
package com.jalrivio.ruskin.ui.charting.views.tcal;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.charting.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;

public class TCalStaticPlotView extends StaticPlotView {
	public static final String ID = "TCalStaticPlotView";

	@Override
	protected AbstractSideComposite getDataComposite() {
		return new TCalStaticDataComposite(mainComposite, 0, panel, isLive, this);
	}

	public void setDataset(TCalRuskinDataset dataset) {
		if (panel == null)
			return;

		// Calibration points and sample size are set before the base class receives the dataset.
		setCalibrationPoints(dataset.getCalibrationPoints());
		setStdSampleSize(dataset.getStdSampleSize());
		super.setDataset(dataset);
	}
}
