package com.jalrivio.ruskin.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * Pans the XY chart of a ChartComposite with the arrow keys: left and right shift the domain
 * axis, up and down the range axis, by a tenth of the visible range each press.
 */
public class ChartCompositeShiftController
{
	private final ChartComposite panel;

	public ChartCompositeShiftController(ChartComposite panel)
	{
		this.panel = panel;
	}

	public void keyPressed(KeyEvent e)
	{
		switch (e.keyCode)
		{
		case SWT.ARROW_LEFT:
			shift(panel.getChart().getXYPlot().getDomainAxis(), -1);
			break;
		case SWT.ARROW_RIGHT:
			shift(panel.getChart().getXYPlot().getDomainAxis(), 1);
			break;
		case SWT.ARROW_DOWN:
			shift(panel.getChart().getXYPlot().getRangeAxis(), -1);
			break;
		case SWT.ARROW_UP:
			shift(panel.getChart().getXYPlot().getRangeAxis(), 1);
			break;
		default:
			return;
		}
		panel.forceRedraw();
	}

	private static void shift(ValueAxis axis, int direction)
	{
		double step = direction * axis.getRange().getLength() / 10;
		axis.setRange(axis.getLowerBound() + step, axis.getUpperBound() + step);
	}
}
