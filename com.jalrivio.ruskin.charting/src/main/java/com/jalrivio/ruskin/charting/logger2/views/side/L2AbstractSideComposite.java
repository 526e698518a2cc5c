/*
 * Base for side panels that follow a chart panel's cursor. setChartPanel registers the composite
 * as display-change and chart-mouse listener on the panel, and dispose removes both registrations
 * before disposing the widget. Mouse clicks and moves become CURSOR display-change events. In
 * channel plot mode the event carries the pointer's Y coordinate, and otherwise its X coordinate.
 * Subclasses handle these events in displayChanged.
 */
package com.jalrivio.ruskin.charting.logger2.views.side;

import com.jalrivio.ruskin.charting.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.chart.ChartMouseEvent;

public abstract class L2AbstractSideComposite extends AbstractSideComposite{
    protected static Logger debugLogger = Logger.getLogger("ruskin.client");

	public L2AbstractSideComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Last coordinate sent as a cursor event; -999 is its value before any move, and a move at the
	 * same coordinate as the last one is dropped.
	 */
	int previous_xmouse = -999;
	protected L2RuskinChartPanel chartPanel;

	public void setChartPanel(L2RuskinChartPanel little) {
		chartPanel = little;
		chartPanel.addDisplayChangeListener(this);
		chartPanel.addChartMouseListener(this);
	}

	public final RuskinChartPanel getChartPanel() {
		return chartPanel;
	}

	public abstract void updateValuesAtMouse(Integer index);

	public abstract void displayChanged(DisplayChangeEvent e);

	public void chartMouseClicked(ChartMouseEvent mouseEvent) {
		chartMouseMoved(mouseEvent);
	}

	public void chartMouseMoved(ChartMouseEvent mouseEvent) {
		// While the domain crosshair is shown the mouse does not move the cursor; the
		// plot-by-channel action hides the crosshair so moves are reported again.
		if (chartPanel.getChart().getXYPlot().isDomainCrosshairVisible()) { return; }
		if ((getChartPanel().isChannelPlotMode() ? mouseEvent.getTrigger().getY() : mouseEvent.getTrigger().getX()) == previous_xmouse) { return; }
		Event event = new Event();
		event.widget = this;
		DisplayChangeEventType ev = DisplayChangeEventType.CURSOR;
		int value = 0;
		if (getChartPanel().isChannelPlotMode()) {
			value = mouseEvent.getTrigger().getY();
		} else {
			value = mouseEvent.getTrigger().getX();
		}
		ev.setValue(value);
		previous_xmouse = value;
		DisplayChangeEvent e = new DisplayChangeEvent(event, getChartPanel(), ev);
		displayChanged(e);
	}
    
	public abstract void setDepthMode(final Boolean isDepthMode);

	public void dispose() {
		// The null guards cover a composite disposed before setChartPanel was ever called.
		if (chartPanel != null) chartPanel.removeDisplayChangeListener(this);
		if (chartPanel != null) chartPanel.removeChartMouseListener(this);
		super.dispose();
	}
}
