/*
 * Static plot view for TCal datasets that supplies a TCal data composite and, before passing a
 * dataset to the base view, copies its calibration points and standard sample size across.
 * setDataset does nothing while the chart panel is null.
 */
package com.jalrivio.ruskin.charting.logger2.views.tcal;

import com.jalrivio.ruskin.charting.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.charting.logger2.views.side.L2AbstractSideComposite;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;

import org.eclipse.swt.SWT;

public class L2TCalStaticPlotView extends L2StaticPlotView {
	public static final String ID = "L2TCalStaticPlotView"; //$NON-NLS-1$

	protected L2AbstractSideComposite getDataComposite() {
		return new L2TCalStaticDataComposite(mainComposite, SWT.NONE, panel, isLive, this);
	}

	public void setDataset(TCalRuskinDataset ds) {
		if (panel == null) return;
		setCalibrationPoints(ds.getCalibrationPoints());
		setStdSampleSize(ds.getStdSampleSize());
		super.setDataset(ds);
	}
}
