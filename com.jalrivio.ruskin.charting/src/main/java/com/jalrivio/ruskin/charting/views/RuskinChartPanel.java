/*
 * Shows an IDataset as a JFreeChart XYPlot inside a scrollable SWT chart composite, either against
 * time on a vertical plot or against a chosen channel on a horizontal one. createChart turns the
 * dataset into one series collection per channel type, each with its own range axis and
 * RuskinDatasetRenderer at the same index, and then applies per-series visibility kept in
 * channelVisible, which survives rebuilds. The show and hide methods update renderers and that map
 * together, and write axis visibility either to the axes or, while axes are globally hidden, to
 * the visible array. Bounds methods fit the axes to visible data, limited to a trailing window for
 * live and micro-salinometer data, while the selected sample moves with the mouse and arrow keys
 * and is reported to the mediator. Chart colors follow preferences, and the chart can be exported
 * as PDF behind a progress dialog.
 */
package com.jalrivio.ruskin.charting.views;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RawChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.DynamicTimeSeriesCollection;
import org.jfree.data.time.Second;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Chart composite plotting the channels of a dataset, listening to
 * preference changes and to key presses for moving the selected sample.
 */
public class RuskinChartPanel extends AbstractScrollableChartComposite
		implements Preferences.IPropertyChangeListener, KeyListener {
	/**
	 * Preference store of the data plugin, read only for the graph length limits:
	 * MS310_GRAPH_LIMIT and the per-logger key built from the logger serial followed by
	 * LIVE_PLOT_STREAM_GRAPH_LIMIT. Colors and show/hide defaults come from store instead.
	 */
	IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	private static final long serialVersionUID = 5959635429300502866L;
	protected List<RuskinDatasetRenderer> renderers;
	/**
	 * Relay targets for the chart's progress events. Assigned at the end of the constructor, after
	 * setRuskinDataset has already built the first chart and registered this panel on it.
	 */
	private transient List<ChartProgressListener> chartProgressListeners;
	/**
	 * Preference store of the common plugin: holds the eight channel color entries named by
	 * PreferenceConstants.CHANNELS_KEY and the flags for hidden measured channels, time stamps and
	 * logger errors.
	 */
	protected IPreferenceStore store = com.jalrivio.ruskin.common.Activator
			.getDefault().getPreferenceStore();
	/**
	 * Set only through setRuskinDataset, which ignores null, and cleared in dispose; most methods
	 * read it without a null check.
	 */
	private IDataset ruskinDataset;
	/**
	 * isChannelMode chooses in createChart between a time axis and a channel on the horizontal
	 * axis; axisChannelType is the type searched for in channel mode, and
	 * previousXChannelIsVisible is the visibility that type had before it became the axis, given
	 * back when the axis changes or time mode returns.
	 */
	private boolean isChannelMode = false;
	protected IChannelType axisChannelType = null;
	private boolean previousXChannelIsVisible = true;
	/**
	 * drawAvg, nStat and lastValueIndex feed calcAvgZone: drawAvg turns the zone on, nStat is its
	 * length in samples, and in calibration modes lastValueIndex must reach nStat before anything
	 * is drawn.
	 */
	protected boolean drawAvg;
	protected int nStat = 100;
	protected Integer lastValueIndex = 0;
	// The next three flags are used for average statistics drawing, lastValueIndex is calculated
	// accordingly
	protected boolean isTCal = false;
	protected boolean isCalibration = false;
	protected boolean isMS310 = false;
	/**
	 * Item indexes drawn as dashed lines by drawCalibrationPoints; stdSampleSize is the sample
	 * count of the blue zone drawn to the left of each.
	 */
	private Integer[] calibrationPoints;
	private Integer stdSampleSize;
	/**
	 * Default axis color <br>
	 * This color will be applied to the axes line, label and tick marks if
	 * more than one series shares the same range axis.
	 */
	protected Color defaultYAxisColor = Color.gray;
	/**
	 * Flags, per dataset, if the range axis is associated with more than one
	 * series <br>
	 * This flag is used to change the color of range axis label, ticks and line
	 * on channel color change.
	 */
	protected boolean[] isRepeatedChannel;
	/**
	 * Chooses raw rather than engineering channels in buildChartDatasets; it only takes effect
	 * when the chart is rebuilt, as setRawChannels does.
	 */
	protected boolean isRawChannels = false;
	private boolean isLegendVisible = false;
	protected boolean areAxesVisible = true;
	private boolean isLive;
	/**
	 * The {@code XYPlot}'s {@code JFreeChart}
	 */
	protected JFreeChart ruskinChart;
	/**
	 * holds current state of channel availability for faster access to channel
	 * visibility
	 */
	protected Map<Integer, Map<Integer, Boolean>> channelVisible = new HashMap<Integer, Map<Integer, Boolean>>();

	/**
	 * Indicates if the chart should show engineering units for value labels
	 */
	private boolean isEngineeringUnits;
	/**
	 * Domain range captured by setRawChannels before it rebuilds the chart and applied again by
	 * setSavedDomain; it stays null until setRawChannels runs.
	 */
	private Range savedDomain;
	/**
	 * Range axis visibility remembered while the axes are globally hidden
	 */
	protected Boolean[] visible;

	public boolean isEngineeringUnits() {
		return isEngineeringUnits;
	}

	/**
	 * Show or hide units on the chart. Notice that this value is not used at
	 * this moment
	 * 
	 * @param isEngineeringUnits
	 *            engineering units presence flag
	 */
	public void setEngineeringUnits(boolean isEngineeringUnits) {
		this.isEngineeringUnits = isEngineeringUnits;
	}

	/**
	 * use to check if the legend visibility
	 * 
	 * @return true if legend is visible
	 */
	public boolean isLegendVisible() {
		return isLegendVisible;
	}

	/**
	 * use to show or hide the legend visibility
	 * 
	 * @param isLegendVisible
	 *            Whether or not show the legend
	 */
	public void setLegendVisible(boolean isLegendVisible) {
		// The legend is added to or removed from the current chart first; the stored flag is what
		// later rebuilds use to show it again.
		showLegend(isLegendVisible);
		this.isLegendVisible = isLegendVisible;
	}

	public boolean isRawChannels() {
		return isRawChannels;
	}

	/**
	 * Change state of raw channels between singlecal'ed and raw form raw means
	 * the channel data, it represents the value of the sensor e.g. voltage
	 * levels Show or hides Raw channels
	 * 
	 * @param isRawChannels
	 */
	public void setRawChannels(boolean isRawChannels) {
		// Rebuilds the whole chart from ruskinDataset so buildChartDatasets picks the other
		// channel family. The new chart has fresh axes, so the domain is saved first for
		// setSavedDomain, and the selected sample index is kept in stats and written back after
		// the rebuild.
		this.isRawChannels = isRawChannels;

		savedDomain = getChart().getXYPlot().getDomainAxis(0).getRange();
		Integer stats = verticalTraceLineItem;
		try {
			setChart(createChart(ruskinDataset));
			// Raw mode always shows the parent channels of derived channels; engineering mode
			// shows them unless HIDE_MEASURED_CHANNELS_KEY is set.
			if (isRawChannels) {
				showHideMeasuredParentChannels(true);
			} else {
				showHideMeasuredParentChannels(!store
						.getBoolean("HIDE_MEASURED_CHANNELS_KEY"));
			}
			//the chart was replaced, so the legend has to be added again
			showLegend(isLegendVisible());
		} catch (Exception e) {
			// createChart throws before installing a new chart, for example when the axis channel
			// is missing in channel mode; the old chart then stays and only the trace is printed.
			e.printStackTrace();
		}
		verticalTraceLineItem = stats;
		// Listeners hear the raw toggle first and then a KEY change, the same event the arrow keys
		// send for a moved sample.
		fireDisplayChanged(DisplayChangeEventType.RAW_TOGGLE);
		fireDisplayChanged(DisplayChangeEventType.KEY);
	}

	/**
	 * Only meaningful after setRawChannels, since savedDomain is null until then. Applies the
	 * stored range to domain axis 0 of the current chart.
	 */
	public void setSavedDomain() {
		getChart().getXYPlot().getDomainAxis(0).setRange(savedDomain);
	}

	public RuskinChartPanel(Composite parent) {
		// With a null dataset setRuskinDataset returns at once, so no chart is built until a
		// dataset is set.
		this(null, parent);
	}

	/**
	 * Construct Composite containing a RuskinChart plot based of the ruskinDataset
	 * 
	 * @param ruskinDataset
	 *            that will be plotted from
	 * @param parent
	 *            Composite to set as parent for the new ChartPanel
	 */
	public RuskinChartPanel(IDataset ruskinDataset, Composite parent) {
		// The superclass starts without a chart; setRuskinDataset then builds and installs one.
		// The panel listens to keys on the canvas so the arrow keys can move the selected sample.
		super(null, parent);
		setRuskinDataset(ruskinDataset);
		setEventsVisibleDefault(store
				.getBoolean("DEFAULT_SHOW_TIME_STAMPS_KEY"));
		canvas.addKeyListener(this);
		chartProgressListeners = new ArrayList<ChartProgressListener>(1);
	}

	/**
	 * Builds one RuskinTimeSeriesCollection holding every engineering channel as a float series on
	 * a time base of the current second. Each value is stored as its absolute value, so -3.5 is
	 * plotted as 3.5. A null dataset gives one empty DynamicTimeSeriesCollection.
	 */
	public XYDataset[] createChartDatasets(RuskinDataset ruskinDataset) {
		if (ruskinDataset == null)
			return new DynamicTimeSeriesCollection[] { new DynamicTimeSeriesCollection(
					0, 0) };
		Second timeBase = new Second();
		RuskinTimeSeriesCollection dataset[] = new RuskinTimeSeriesCollection[] { new RuskinTimeSeriesCollection(
				ruskinDataset.getEngineeringChannelCount(),
				ruskinDataset.getNSamples(), timeBase, TimeZone.getDefault()) };
		RuskinTimeSeriesCollection lastDataset = dataset[0];
		lastDataset.setTimeBase(timeBase);
		for (int i = 0; i < ruskinDataset.getEngineeringChannelCount(); i++) {
			IChannelType type = ruskinDataset.getEngineeringChannel(i).getType();

			int length = ruskinDataset.getEngineeringChannel(i).getItemCount();
			float[] d = new float[length];
			debugLogger
					.error("*THIS DOES NOT HANDLE NULLS CORRECTLY!");
			for (int j = 0; j < length; j++) {
				d[j] = Math.abs(ruskinDataset.getEngineeringChannel(i).getY(j)
						.floatValue());
			}
			lastDataset.addSeries(d, i, type.getCalibrationName());
		}
		return dataset;
	}

	/**
	 * Time mode: channels keep their own x values.
	 */
	public XYDataset[] buildChartDatasets(IDataset ruskinDataset) {
		return buildChartDatasets(ruskinDataset, null);
	}

	/**
	 * Groups the channels into one XYSeriesCollection per channel type, in order of first
	 * appearance; createChart gives each collection its own range axis and renderer at the same
	 * index. Three channels of types A, B, A give two collections, [A1, A2] and [B1]. With an x
	 * axis channel each series is rebuilt against it. A null dataset yields a single empty
	 * collection.
	 */
	public XYDataset[] buildChartDatasets(IDataset ruskinDataset, IRuskinChannel xAxisChannel) {
		if (ruskinDataset == null)
			return new XYDataset[] { new XYSeriesCollection() };
		ruskinDataset.getEngineeringTypes();
		List<XYSeriesCollection> datasetToReturn = new ArrayList<XYSeriesCollection>();

		List<IRuskinChannel> channels;
		if (isRawChannels)
			channels = ruskinDataset.getAllRawChannels();
		else
			channels = ruskinDataset.getAllEngineeringChannels();
		for (IRuskinChannel channel : channels) {
			IChannelType type = channel.getType();
			IRuskinChannel channelToAdd=channel;
			// Channel mode: the type of the axis channel is hidden, since it would be plotted
			// against itself, and every channel is copied into a new series whose x is the axis
			// channel's value at the same index and whose y is the channel's value. Indexes where
			// the axis channel has no value are left out; the axis channel must have at least as
			// many items as the channel.
			if (xAxisChannel != null) {
				if (type.equals(xAxisChannel.getType())) {
					showHideChannelsByType(type, false);
				}
				channelToAdd = new MeasuredChannel(type.getKey());
				// In raw mode the raw key marker is removed to get the engineering key, whose type
				// then names the RawChannel.
				if (isRawChannels) {
					String engvarName = type.getKey().replace(ChannelKeyEnum.RAW.getKey(), "");
					IRuskinChannel engVar = new MeasuredChannel(engvarName);
					channelToAdd = new RawChannel(engVar.getType());
				}
				for (int i = 0; i < channel.getItemCount(); i++) {
					if (xAxisChannel.getY(i) != null) {
						channelToAdd.add(xAxisChannel.getY(i), channel.getY(i));
					}
				}
			}
			boolean typeExists = false;
			// Each collection is matched by the type of its first series; collections are created
			// with one series, so series 0 always exists. The match uses the source channel's
			// type, not that of the copied series.
			for (XYSeriesCollection seriesCollection : datasetToReturn) {
				if (((IRuskinChannel) seriesCollection.getSeries(0)).getType().equals(type)) {
					seriesCollection.addSeries((RuskinChannel) channelToAdd);
					typeExists = true;
				}

			}
			if (!typeExists) {
				XYSeriesCollection lastDataset = new XYSeriesCollection();
				
				  // A new collection adds the series cast to its own class; series joining an
				  // existing collection are added as RuskinChannel.
				  if(channelToAdd instanceof L2RuskinChannel) {
					  lastDataset.addSeries((L2RuskinChannel)channelToAdd); 
				  }
				  else {
					  lastDataset.addSeries((RuskinChannel)channelToAdd); 
				  }
			
				datasetToReturn.add(lastDataset);
			}
		}
		// The array index becomes the plot's dataset, range axis and renderer index.
		return datasetToReturn.toArray(new XYDataset[datasetToReturn.size()]);
	}

	/**
	 * Returns a list of {@link IRuskinChannel} visible in the plot These channels
	 * have to be
	 * <ol>
	 * <li>in the RuskinDataset as {@link IRuskinChannel}</li>
	 * <li>in ruskinChart ({@link JFreeChart})</li>
	 * <li>in chart's renderers as visible series</li>
	 * </ol>
	 * 
	 * @return list of channels
	 */
	public List<IRuskinChannel> getVisibleChannels() {
		// Walks each dataset with the renderer at the same index and keeps only series that
		// renderer shows, in dataset then series order. Every dataset must be an
		// XYSeriesCollection of IRuskinChannel series.
		List<IRuskinChannel> visibleList = new ArrayList<IRuskinChannel>();

		int datasetCount = getChart().getXYPlot().getDatasetCount();
		for (int i = 0; i < datasetCount; i++) {
			XYSeriesCollection d = (XYSeriesCollection) getChart().getXYPlot()
					.getDataset(i);
			XYItemRenderer r = getChart().getXYPlot().getRenderer(i);

			int seriesCount = d.getSeriesCount();
			for (int j = 0; j < seriesCount; j++) {
				if (!r.isSeriesVisible(j))
					continue;
				visibleList.add((IRuskinChannel) d.getSeries(j));
			}
		}
		return visibleList;
	}

	/**
	 * Returns a list of all channels in the plot These channels have to be:
	 * <ol>
	 * <li>in the RuskinDataset as {@link IRuskinChannel}</li>
	 * <li>in ruskinChart ({@link JFreeChart})</li>
	 * </ol>
	 * 
	 * @return list of channels
	 */
	public List<IRuskinChannel> getAllChannels() {
		// Same walk as getVisibleChannels without the renderer check.
		List<IRuskinChannel> channelList = new ArrayList<IRuskinChannel>();
		int datasetCount = getChart().getXYPlot().getDatasetCount();
		for (int i = 0; i < datasetCount; i++) {
			XYSeriesCollection d = (XYSeriesCollection) getChart().getXYPlot()
					.getDataset(i);
			int seriesCount = d.getSeriesCount();
			for (int j = 0; j < seriesCount; j++) {
				channelList.add((IRuskinChannel) d.getSeries(j));
			}
		}
		return channelList;
	}

	/**
	 * Shift horizontal range by exact range
	 * 
	 * @param d
	 *            delta
	 */
	@Override
	public void shiftHorRange(double d) {
		// Adds d to both bounds of every horizontal axis, so the length is kept: [100, 200] with d
		// = 10 becomes [110, 210]. Nothing happens when there are no horizontal axes.
		ValueAxis[] axes = getHorizontalAxes();
		if (axes == null)
			return;

		debugLogger.error("delta: " + d);
		for (int i = 0; i < axes.length; i++) {
			axes[i].setRange(axes[i].getLowerBound() + d,
					axes[i].getUpperBound() + d);
		}
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Shift horizontal range by a fraction of its current length.
	 * 
	 * @param percent
	 *            fraction of the current range length
	 */
	@Override
	public void shiftHorRangePercent(double percent) {
		// zoomRange takes fractions of the current range, so the lower bound moves to percent and
		// the upper to 1 + percent of the length, a shift without zoom: [0, 100] with 0.1 becomes
		// [10, 110].
		ValueAxis[] axes = getHorizontalAxes();
		if (axes == null)
			return;
		for (int i = 0; i < axes.length; i++) {
			axes[i].zoomRange(percent, 1 + percent);
		}
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Shift vertical range by exact range Positive delta should be used to
	 * shift up Negative delta should be used to shift down
	 * 
	 * @param d
	 */
	@Override
	public void shiftVerRange(double d) {
		// d is measured in units of the first axis, and each axis moves by the same share of its
		// own length. First axis of length 10, another of length 50, d = 2: they move by -2 and
		// -10 when not inverted, by +2 and +10 when inverted.
		ValueAxis[] axes = getVerticalAxes();

		if (axes == null)
			return;
		double sideLength = axes[0].getRange().getLength();
		int sign;
		for (int i = 0; i < axes.length; i++) {
			sign = (axes[i].isInverted()) ? 1 : -1;
			double delta = sign * d * axes[i].getRange().getLength()
					/ sideLength;
			axes[i].setRange(axes[i].getLowerBound() + delta, axes[i]
					.getUpperBound()
					+ delta);
		}

		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	/**
	 * Index of the first dataset whose range axis is visible, or -1; assumes a range axis exists
	 * at each dataset index.
	 */
	private int getFirstVisibleRange() {
		int dataSetRangeIndex = -1;
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			if (getChart().getXYPlot().getRangeAxis(i).isVisible()) {
				dataSetRangeIndex = i;
				break;
			}
		}
		return dataSetRangeIndex;
	}

	public Range getVisibleHorRange() {
		ValueAxis horizontalAxis = getHorizontalAxis();
		return horizontalAxis.getRange();
	}

	public Range getVisibleVerRange() {
		ValueAxis verticalAxis = getVerticalAxis();
		return verticalAxis.getRange();
	}

	/**
	 * Full data extent along the screen's horizontal direction. In the vertical orientation of
	 * time mode this is the visible domain; in the horizontal orientation of channel mode it is
	 * the y extent of the first visible range axis's dataset, widened by the margins of range axis
	 * 0. Margins are fractions of the length, so [0, 100] with 0.05 on each side gives [-5, 105].
	 * Null when there is no chart, no visible range axis, or no series items for the domain.
	 */
	public Range getWholeHorRange() {
		ValueAxis verticalAxis = null;
		Range u = null;
		if (getChart() != null)
			if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
				u = iterateVisibleXYDomainBounds();
				verticalAxis = getChart().getXYPlot().getDomainAxis();
			} else {
				int dataSetRangeIndex = getFirstVisibleRange();
				if (dataSetRangeIndex != -1) {
					u = iterateVisibleXYRangeBounds(getChart().getXYPlot()
							.getDataset(dataSetRangeIndex), getChart()
							.getXYPlot().getRenderer(dataSetRangeIndex));
					verticalAxis = getChart().getXYPlot().getRangeAxis();
				} else {
					debugLogger.info("no visible range found");
				}
			}
		if (u == null)
			return null;
		else
			return Range.expand(u, verticalAxis.getLowerMargin(),
					verticalAxis.getUpperMargin());
	}

	/**
	 * Mirror of getWholeHorRange for the vertical direction: the first visible range axis's y
	 * extent in vertical orientation, the domain extent in horizontal orientation. Unlike it, this
	 * expects a chart to be present.
	 */
	public Range getWholeVerRange() {
		ValueAxis verticalAxis = null;
		Range u = null;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			int dataSetRangeIndex = getFirstVisibleRange();
			if (dataSetRangeIndex != -1) {
				u = iterateVisibleXYRangeBounds(getChart().getXYPlot()
						.getDataset(dataSetRangeIndex), getChart().getXYPlot()
						.getRenderer(dataSetRangeIndex));
				verticalAxis = getChart().getXYPlot().getRangeAxis();
			} else {
				debugLogger.info("no visible range found");
			}
		} else {
			u = iterateVisibleXYDomainBounds();
			verticalAxis = getChart().getXYPlot().getDomainAxis();
		}

		if (u == null)
			return null;

		else
			return org.jfree.data.Range.expand(u, verticalAxis
					.getLowerMargin(), verticalAxis.getUpperMargin());
	}

	/**
	 * In vertical orientation the result is always false; in horizontal orientation it is the
	 * inversion of the first visible range axis, or false when none is visible.
	 */
	public boolean isHorRangeInverted() {
		boolean isInverted = false;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			// the domain axis is never reported as inverted
		} else {// horizontal orientation
			int dataSetRangeIndex = getFirstVisibleRange();
			if (dataSetRangeIndex != -1) {
				ValueAxis bottomAxis = getChart().getXYPlot().getRangeAxis(
						dataSetRangeIndex);
				return bottomAxis.isInverted();
			}
		}

		return isInverted;
	}

	/**
	 * Horizontal orientation asks the superclass's vertical axis; vertical orientation uses the
	 * first visible range axis, false when none is visible.
	 */
	public boolean isVerRangeInverted() {
		boolean isInverted = false;
		if (getChart().getXYPlot().getOrientation() != PlotOrientation.VERTICAL) {
			ValueAxis leftAxis = getVerticalAxis();

			return leftAxis.isInverted();
		} else {
			int dataSetRangeIndex = getFirstVisibleRange();
			if (dataSetRangeIndex != -1) {
				ValueAxis yAxis = getChart().getXYPlot().getRangeAxis(
						dataSetRangeIndex);
				return yAxis.isInverted();
			}
		}
		return isInverted;
	}

	public IDataset getRuskinDataset() {
		return ruskinDataset;
	}

	/**
	 * A null dataset is ignored and the current chart kept. The panel unhooks itself from the old
	 * chart's progress events before the new chart replaces it, so it relays only the current
	 * chart's events. A failure while building is logged and the steps after the try still run on
	 * whatever chart getChart returns.
	 */
	public void setRuskinDataset(IDataset ruskinDataset) {
		if (ruskinDataset == null) {
			return;
		}

		this.ruskinDataset = ruskinDataset;
		try {
			if (getChart() != null) {
				getChart().removeProgressListener(this);
			}
			this.setChart(createChart(this.ruskinDataset));
			showLegend(isLegendVisible());
			getChart().addProgressListener(this);
			showHideMeasuredParentChannels(!store
					.getBoolean("HIDE_MEASURED_CHANNELS_KEY"));
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}

		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			XYDataset dataSet = getChart().getXYPlot().getDataset(i);

		}

		// Fits every axis to the new chart's visible data.
		restoreAutoBounds();

		// The remembered axis visibility is resized to the new chart's range axis count. Entries
		// recorded so far are kept, and the others take the axis's current visibility.
		Boolean[] previous = visible;
		visible = new Boolean[(getChart().getXYPlot().getRangeAxisCount())];
		for (int i = 0; i < visible.length; i++) {
			ValueAxis axis = getChart().getXYPlot().getRangeAxis(i);
			visible[i] = (previous != null && i < previous.length && previous[i] != null)
					? previous[i] : Boolean.valueOf(axis != null && axis.isVisible());
		}

	}

	/**
	 * Adds a chart listener to the list
	 */
	public void addChartProgressListener(ChartProgressListener listener) {
		// Backed by an ArrayList: a listener added twice is notified twice, and remove drops one
		// occurrence.
		chartProgressListeners.add(listener);
	}

	/**
	 * Removes a chart listener from the list
	 */
	public void removeChartProgressListener(ChartProgressListener listener) {
		chartProgressListeners.remove(listener);
	}

	/**
	 * Relays ChartProgressEvents to listeners
	 */
	@Override
	public void chartProgress(ChartProgressEvent event) {
		// Called by the chart this panel registered on in setRuskinDataset.
		notifyChartProgressListeners(event);

	}

	/**
	 * Notifies all listeners of ChartProgressEvent
	 * 
	 * @param event
	 */
	public void notifyChartProgressListeners(ChartProgressEvent event) {
		// Listeners are called in the order they were added.
		Iterator<ChartProgressListener> iterator = chartProgressListeners
				.iterator();
		while (iterator.hasNext()) {
			iterator.next().chartProgress(event);
		}
	}


	/**
	 * Recentres each range axis on the y value of series 0 of its dataset at the selected sample
	 * and halves (in) or doubles (out) its length. A range [0, 20] with the sample at y = 7 zoomed
	 * in becomes [2, 12]. Callers only come here with a sample selected.
	 */
	private void zoomVerRange(boolean in) {
		double factor = 2;
		if (in) {
			factor = 0.5;
		}

		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			Double newCenter = (Double) getChart().getXYPlot().getDataset(
					i).getYValue(0, verticalTraceLineItem);
			ValueAxis valueAxis = getChart().getXYPlot().getRangeAxis(i);
			double width = valueAxis.getRange().getLength();
			valueAxis.setRange(new Range(newCenter - (width * factor / 2),
					newCenter + (width * factor / 2)));
		}
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	/**
	 * With no sample selected, null or -1, the superclass zoom is used; otherwise the zoom centres
	 * on the sample. isZoomed is set either way.
	 */
	@Override
	public void zoomInVerRange() {
		isZoomed= true;
		if (verticalTraceLineItem == null || verticalTraceLineItem == -1) {
			super.zoomInVerRange();
		} else {
			zoomVerRange(true);
		}
	}

	/**
	 * Same choice as zoomInVerRange, with the length doubled.
	 */
	@Override
	public void zoomOutVerRange() {
		isZoomed=true;
		if (verticalTraceLineItem == null || verticalTraceLineItem == -1) {
			super.zoomOutVerRange();
		} else {
			zoomVerRange(false);
		}
	}

	/**
	 * Builds a screen rectangle of factor times the data area width and passes it to zoom. Without
	 * a selected sample it is centred on the area: x = 50, width 400, zoom in gives x = 150, width
	 * 200. With one it is centred on the sample's screen x, so a sample at x = 300 zoomed out
	 * gives x = -100, width 800.
	 */
	private void zoomHorRange(boolean in) {
		Rectangle area = getScreenDataArea();
		int width = area.width;
		double factor = 2;
		if (in) {
			factor = 0.5;
		}
		Rectangle nuArea;

		if (verticalTraceLineItem == null || verticalTraceLineItem == -1) {
			nuArea = new Rectangle(area.x + (width / 2 - (int) (width * factor
					/ 2)), area.y, (int) (width * factor), area.height);
		} else {
			int newCenterAsInt = convertItem2X(verticalTraceLineItem,
					RectangleEdge.BOTTOM);
			nuArea = new Rectangle(newCenterAsInt - (int) (width * factor / 2),
					area.y, (int) (width * factor), area.height);
		}

		this.zoom(nuArea);
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);

	}

	@Override
	public void zoomInHorRange() {
		isZoomed= true;
		zoomHorRange(true);

	}

	@Override
	public void zoomOutHorRange() {
		isZoomed= true;
		zoomHorRange(false);
	}

	/**
	 * Does nothing while the superclass has turned updateBounds off. Otherwise sets the domain
	 * axis to the visible x span widened by its margins; with no series items the axis keeps its
	 * range.
	 */
	public void adjustDomain() {
		if (!super.updateBounds) {
			return;
		}
		Range r = iterateVisibleXYDomainBounds();

		if (r == null)
			return;
		ValueAxis va = getChart().getXYPlot().getDomainAxis();
		va.setRange(org.jfree.data.Range.expand(r, va.getLowerMargin(), va
				.getUpperMargin()));
	}

	/**
	 * Each visible range axis is fitted to its own dataset's visible y values plus margins; hidden
	 * axes and missing datasets keep their ranges, and the same updateBounds gate as adjustDomain
	 * applies.
	 */
	public void adjustRange() {
		if (!super.updateBounds) {
			return;
		}
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {

			ValueAxis yaxis = getChart().getXYPlot().getRangeAxis(i);

			if (yaxis == null)
				continue;
			if (!yaxis.isVisible())
				continue;
			XYDataset dataset = getChart().getXYPlot().getDataset(i);
			if (dataset == null)
				continue;
			Range r = iterateVisibleXYRangeBounds(dataset, getChart()
					.getXYPlot().getRenderer(i));

			if (r != null) {

				yaxis.setRange(org.jfree.data.Range.expand(r, yaxis
						.getLowerMargin(), yaxis.getUpperMargin()));
			}
		}
	}

	/**
	 * Restores automatic bounds on the Domain/Range axis
	 */
	public void restoreAutoBounds() {
		// Clears the zoom state and forces updateBounds on so both fits run, domain first, each
		// followed by its own change event, then redraws.
		isZoomed = false;
		super.updateBounds = true;
		adjustDomain();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		adjustRange();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
		forceRedraw();
	}

	/**
	 * Smallest and largest y over the series the renderer shows, skipping NaN; a null renderer
	 * counts no series. No values give [0, 1], and a single value is widened by 0.5 each side, so
	 * all 4.0 gives [3.5, 4.5]. Micro-salinometer and live datasets only count a trailing window
	 * of items chosen from preferences.
	 */
	public Range iterateVisibleXYRangeBounds(final XYDataset dataset,
			final XYItemRenderer renderer) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			if (renderer == null) {
				continue;
			}
			// if it's hidden don't look at it
			if (renderer.isSeriesVisible(i)) {
				int itemCount = dataset.getItemCount(i);
				// Micro-salinometer: only the last MS310_GRAPH_LIMIT times 60 * 6 items count. A
				// limit of 2 gives 720 items, so with 1000 items counting starts at 280; a limit
				// of 0, or one longer than the data, counts everything. The continue skips the
				// live handling below.
				if (ruskinDataset.isMicroSalinometer()) {
					Integer graphLimit = Integer
							.valueOf(dataStore
									.getInt("MS310_GRAPH_LIMIT"))
							.intValue()
							* 60 * 6;
					//if graph limit is 0, no limit
					int lowerIndex = itemCount - graphLimit;
					if (lowerIndex < 0 || graphLimit == 0){
						lowerIndex = 0; // in case
						// graphLimit
						// exceed
						// itemCount
					}
					for (int c = lowerIndex; c < itemCount; c++) {
						Double value = dataset.getYValue(i, c);
						if (value.isNaN())
							continue;
						min = Math.min(min, value);
						max = Math.max(max, value);
					}
					
					continue;
				}
				int lowerIndex = 0;
				if (ruskinDataset.isLive()) {
					
					// Live limit in minutes, stored per logger under the serial followed by
					// LIVE_PLOT_STREAM_GRAPH_LIMIT.
					final int limitMinutes = dataStore
							.getInt(ruskinDataset.getLoggerSerial().toString() +
							"LIVE_PLOT_STREAM_GRAPH_LIMIT"); 
					Integer graphLimit = limitMinutes;
					
					Long timeInvolved = null;
					// Profiling while streaming turns the limit into an item count with the same
					// 60 * 6 factor as above; the other cases divide it by a period in
					// milliseconds, the sample period when streaming and the fetching rate
					// otherwise.
					if(ruskinDataset.isProfiling() && ruskinDataset.isStreaming())
					{
						graphLimit = graphLimit * 60 * 6;
					}else {
						if(ruskinDataset.isStreaming()) {
							timeInvolved = ruskinDataset.getSamplePeriod().getMillis();
						}else {
							timeInvolved = ruskinDataset.getfetchingRate().getMillis();
						}

						// For example, a limit of 10 with a 2000 ms period gives 10*60000/2000 = 300
						// samples. The divisor is the period in milliseconds.
						graphLimit = (int) (graphLimit * 60L * 1000 / timeInvolved.longValue()); // number of samples within the limit
					}
					// Streaming keeps the last graphLimit items; otherwise the window is found by
					// x distance below.
					if(ruskinDataset.isStreaming()) {
						lowerIndex = itemCount - graphLimit; // in case
						// graphLimit
						// exceed
						// itemCount
					}else {
						// Outside streaming, the stored limit in minutes is converted to milliseconds
						// and used as an x distance back from the last item. The walk stops at the
						// first item at or before that cut.
						Long graphLimitTime = limitMinutes * 60L * 1000;
						
						if(graphLimitTime!=0 && itemCount > 0) {
							final double lastX = dataset.getXValue(i, itemCount-1);
							// With the last x at 1,000,000 and a 10 minute limit the cut is
							// 400,000, and the walk ends on the last item whose x is 400,000 or
							// less, or on item 0.
							Long cutTimeMAX = ((Double)lastX).longValue()-graphLimitTime;
							Integer tempIndex = itemCount-1;
							double timeValue = dataset.getXValue(i, tempIndex);
							
							while(tempIndex > 0 && timeValue > cutTimeMAX.doubleValue()) {
								tempIndex--;
								timeValue = dataset.getXValue(i, tempIndex);
							}
							
							lowerIndex=tempIndex;
						}
					}

					// if graph limit is 0, no limit
					if (lowerIndex < 0 || graphLimit == 0){ 
						// Also taken outside streaming when the item count derived above truncates
						// to 0, for example a 1 minute limit with a fetching rate above 60,000 ms;
						// then every item counts.
						lowerIndex = 0; // in case
						// graphLimit
						// exceed
						// itemCount
					}
				}
				// here we use "lowerIndex" instead of "0", if the dataset
				// is not live, it will always be 0
				for (int c = lowerIndex; c < itemCount; c++) {
					Double value = dataset.getYValue(i, c);
					if (value.isNaN())
						continue;
					min = Math.min(min, value);
					max = Math.max(max, value);
				}

			}
		}

		// No counted value leaves min at positive infinity.
		if (min == Double.POSITIVE_INFINITY)
			return new Range(0, 1);
		else if (min == max) {
			debugLogger.trace("Y axis range length is null, expanding it "
					+ "a little...");
			min -= 0.5;
			max += 0.5;
			debugLogger.trace("Y axis range length is now: " + min + "::"
					+ max);
		}
		debugLogger.trace("setting range: " + min + " to " + max);
		return new Range(min, max);
	}





	/**
	 * Returns the x span of the visible series, or null when none has items. min and max are
	 * overwritten for each series rather than merged, so the last visible non-empty series decides
	 * the result; against a channel, whose x goes up and down, they are the smallest and largest x of
	 * the visible series. A reversed pair is swapped before returning; a single x (one sample) is widened by 0.5 on each side.
	 */
	public Range iterateVisibleXYDomainBounds() {
		Double min = Double.POSITIVE_INFINITY;
		Double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {

			XYDataset dataset = getChart().getXYPlot().getDataset(i);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(i);
			if (dataset == null)
				continue;
			for (int j = 0; j < dataset.getSeriesCount(); j++) {
				if (renderer == null) {
					continue;
				}

				// if it's hidden don't look at it
				if (!renderer.isSeriesVisible(j))
					continue;
				int itemCount = dataset.getItemCount(j);
				// Channel mode: every non-NaN x of the series is taken.
				if (isChannelPlotMode()) {
					for (int c = 0; c < itemCount; c++) {
						double x = dataset.getXValue(j, c);
						if (Double.isNaN(x))
							continue;
						min = Math.min(min, x);
						max = Math.max(max, x);
					}
				} else if (ruskinDataset.isMicroSalinometer()) {
					if (itemCount > 0) {
						max = dataset.getXValue(j, itemCount - 1);
						Long graphTimeLimit = Integer
								.valueOf(
										dataStore
												.getInt("MS310_GRAPH_LIMIT"))
								.longValue()
								* 60 * 1000;
						if (graphTimeLimit != 0) {
							min = (double) (max.longValue() - graphTimeLimit);
						} else {
							min = dataset.getXValue(j, 0);
						}
					}

				} else {
					// Other datasets start from the last x minus the per-logger live limit. Only
					// live data with a non-zero limit then walks back to the first item at or
					// before that cut and uses its x; if the walk reaches item 0 the computed cut
					// stays. With items every 30,000 ms up to 300,000 and a 1 minute limit, the
					// cut is 240,000 and the walk stops on item 8 at 240,000. Data that is not
					// live, or a zero limit, starts at the first item's x.
					if (itemCount > 0) {
						max = dataset.getXValue(j, itemCount - 1);
						
						Long graphTimeLimit = Integer
								.valueOf(
										dataStore
												.getInt(ruskinDataset.getLoggerSerial().toString() +
												"LIVE_PLOT_STREAM_GRAPH_LIMIT"))
								.longValue()
								* 60 * 1000;
						min = (double) (max.longValue() - graphTimeLimit);
						// if graph limit is 0, no limit
						if(graphTimeLimit != 0 && ruskinDataset.isLive()){
							
							if(itemCount > 0){
								Integer tempIndex = itemCount-1;
								double timeValue = dataset.getXValue(j, tempIndex);
								
								while(tempIndex > 0 && timeValue > min){
									tempIndex--;
									timeValue = dataset.getXValue(j, tempIndex);
								}
								if(tempIndex != 0){
									min=dataset.getXValue(j, tempIndex);
								}	
							}
						}
						else {
							min = dataset.getXValue(j, 0);
						}

					}
				}
			}
		}

		if (min == Double.POSITIVE_INFINITY)
			return null;
		if (min > max)
			return new Range(max, min);
		if (min.equals(max))
			return new Range(min - 0.5, max + 0.5);
		return new Range(min, max);
	}

	/**
	 * Creates a chart based on the ruskinDataset
	 * 
	 * @param ruskinDataset
	 * @return the created chart
	 */
	public JFreeChart createChart(IDataset ruskinDataset) throws Exception {

		// Builds a new plot: domain axis first, then one range axis and renderer per channel-type
		// dataset, then event annotations, then the stored series visibility. The declared
		// Exception is thrown before any chart exists, when channel mode finds no engineering
		// channel of axisChannelType, a null axisChannelType included.
		XYPlot plot = new XYPlot();

		IRuskinChannel xAxisChannel = null;

		if (isChannelPlotMode()) {
			for (IRuskinChannel channel : ruskinDataset
					.getAllEngineeringChannels()) {
				if (channel.getType().equals(axisChannelType)) {
					xAxisChannel = channel;
					break;
				}
			}
			if (xAxisChannel == null) {
				throw new Exception("channel not found");
			}

			NumberAxis horizontalAxis = new NumberAxis(xAxisChannel.getLabel());
			horizontalAxis.setAutoRangeStickyZero(false);
			horizontalAxis.setAutoRangeIncludesZero(false);
			// A depth axis channel is drawn inverted; in channel mode the plot is horizontal, so
			// the domain axis runs vertically.
			if (xAxisChannel.getType().getKey().equals(
					ChannelKeyEnum.DEPTH.getKey())) {
				horizontalAxis.setInverted(true);
			}

			plot.setDomainAxis(horizontalAxis);
			plot.setOrientation(PlotOrientation.HORIZONTAL);

		} else {
			// Time mode: a segmented date axis in the dataset's time zone, with the dataset's
			// breaks cut out and no margins, on a vertical plot.
			SegmentedDateAxis horizontalAxis = new SegmentedDateAxis(
					Messages.RuskinChartPanel_0, ruskinDataset
							.getNormalizedTimeZone());
			horizontalAxis.setUpperMargin(0);
			horizontalAxis.setLowerMargin(0);
			horizontalAxis.addBreaks(ruskinDataset.getBreaks());
			plot.setDomainAxis(horizontalAxis);
			plot.setOrientation(PlotOrientation.VERTICAL);
		}
		// Created without a legend; showLegend adds one later. The background follows the parent
		// composite's color.
		ruskinChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot,
				false);
		ruskinChart.setBackgroundPaint(SWTUtils.toAwtColor(this.parent
				.getBackground()));
		ruskinChart.setAntiAlias(true);
				
		XYDataset datasets[] = (XYDataset[]) null;
		if (!isChannelPlotMode())
			datasets = buildChartDatasets(ruskinDataset);
		else {
			datasets = buildChartDatasets(ruskinDataset, xAxisChannel);
		}
		// One flag per dataset, true when the dataset holds more than one series; propertyChange
		// uses it to keep such axes gray.
		isRepeatedChannel = new boolean[datasets.length];
		int count = 0;
		Font rangeAxisLabelFont = new Font("Lucida Sans Unicode",
				Font.PLAIN, 12);

		for (int i = 0; i < datasets.length; i++) {
			ruskinChart.getXYPlot().setDataset(i, datasets[i]);

			// Empty datasets are set but get no range axis or renderer.
			if (datasets[i].getSeriesCount() == 0) {
				continue;
			}

			IRuskinChannel type = (IRuskinChannel) ((XYSeriesCollection) datasets[i])
					.getSeries(0);
			// The label is the first series' calibration name followed by its unit in parentheses.
			String axisLabelName = type.getType().getCalibrationName() + " ("
					+ type.getType().getUnit() + ")";
			Color tempColor = RuskinDatasetRenderer.colors[i]; 
			NumberAxis alt = new NumberAxis(axisLabelName);			
			alt.setAutoRangeIncludesZero(false);
			if (rangeAxisLabelFont != null)
				alt.setLabelFont(rangeAxisLabelFont);

			// Depth range axes are inverted only in time mode; in channel mode a depth axis
			// channel inverts the domain axis instead.
			if (type.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())) {
				if (!isChannelPlotMode()) {
					alt.setInverted(true);
				}
			}
			alt.setAutoRangeStickyZero(false);

			// Every range axis sits on the left or bottom, and dataset i is drawn against axis i.
			ruskinChart.getXYPlot().setRangeAxis(i, alt, false);

			ruskinChart.getXYPlot().setRangeAxisLocation(i,
					AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(i, i);
			XYItemRenderer renderer = new RuskinDatasetRenderer();

			for (int j = 0; j < datasets[i].getSeriesCount(); j++) {
				// In channel mode series of the axis channel's type start hidden.
				if (isChannelPlotMode()
						&& type.getType().equals(xAxisChannel.getType())) {
					renderer.setSeriesVisible(j, false);
				} else {
					renderer.setSeriesVisible(j, true);
				}
				// Colors come from the eight CHANNELS_KEY preferences by running series number
				// modulo 8 across all datasets: if dataset 0 holds three series, dataset 1's first
				// series uses key 3, and the ninth series overall returns to key 0. propertyChange
				// repeats this count to find the series a changed key belongs to.
				int counter = (count + j) % 8;
				String pref_key = PreferenceConstants.CHANNELS_KEY[counter];
				RGB rdb = StringConverter.asRGB(store.getString(pref_key));
				Color c = new Color(rdb.red, rdb.green, rdb.blue);
				renderer.setSeriesPaint(j, c);
				
				// The axis is repainted on every pass, so it ends in the series color when the
				// dataset has one series and in defaultYAxisColor when it has more, matching
				// isRepeatedChannel.
				Color axisColor = c;
				if(j == 0)
				{
				 axisColor = c;	
				 isRepeatedChannel[i] = false;
				}
				else
				{ 
					axisColor = defaultYAxisColor;
					isRepeatedChannel[i] = true;
				}
				alt.setAxisLinePaint(axisColor);
				alt.setTickMarkPaint(axisColor);
				alt.setLabelPaint(axisColor);
				alt.setTickLabelPaint(axisColor);
				alt.setAutoRange(true);
			}

			count += datasets[i].getSeriesCount();

			ruskinChart.getXYPlot().setRenderer(i, renderer, true);
		}

		// Each build resets every time stamp's and logger error's visibility to the preference
		// defaults; burst time stamps get a BurstAnnotation, the rest a TimeStampAnnotation.
		for (int i = 0; i < ruskinDataset.getTimestamps().size(); i++) {

			ruskinDataset.getTimestamps().get(i).setVisible(
					store
							.getBoolean("DEFAULT_SHOW_TIME_STAMPS_KEY"));
			TimeStampAnnotation annotation;
			if (ruskinDataset.getTimestamps().get(i).getTimeStamp() != null
					&& ruskinDataset.getTimestamps().get(i).getTimeStamp()
							.equals(RuskinTimestamp.BST)) {
				annotation = new BurstAnnotation(ruskinDataset.getTimestamps()
						.get(i));
			} else {
				annotation = new TimeStampAnnotation(ruskinDataset
						.getTimestamps().get(i));
			}
			ruskinChart.getXYPlot().addAnnotation(annotation);

		}
		for (int i = 0; i < ruskinDataset.getErrors().size(); i++) {
			ruskinDataset.getErrors().get(i).setVisible(
					store
							.getBoolean("DEFAULT_SHOW_LOGGER_ERRORS_KEY"));
			ErrorAnnotation annotation = new ErrorAnnotation(ruskinDataset
					.getErrors().get(i));
			ruskinChart.getXYPlot().addAnnotation(annotation);
		}
		
		// Registers for preference changes so color edits reach propertyChange; dispose removes
		// the registration.
		com.jalrivio.ruskin.common.Activator.getDefault()
		.getPluginPreferences().addPropertyChangeListener(this);
		// Installed here so the visibility pass below works on the new chart through getChart.
		setChart(ruskinChart);
		
		// Stored visibility wins over what the loop above set. A series with no stored entry is
		// recorded as visible, and each range axis is shown when any of its series is; while axes
		// are globally hidden the axis stays hidden and the result goes to visible, which
		// toggleRangeAxesVisibility allocates in the same call that hides the axes.
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			XYDataset dataSet = ruskinChart.getXYPlot().getDataset(i);
			XYItemRenderer renderer = ruskinChart.getXYPlot().getRenderer(i);
			boolean isVisible = false;
			for (int j = 0; j < dataSet.getSeriesCount(); j++) {
				if(channelVisible.get(i) == null){
					channelVisible.put(i, new HashMap<Integer, Boolean>());
				}
				
				if(channelVisible.get(i).get(j) == null){
					channelVisible.get(i).put(j, true);
				}
				
				boolean visible = channelVisible.get(i).get(j);
				renderer.setSeriesVisible(j, visible);
				if (visible) {
					isVisible = true;
				}
			}
			
			if(areAxesVisible){
				getChart().getXYPlot().getRangeAxis(i).setVisible(isVisible);
			}
			else{
				getChart().getXYPlot().getRangeAxis(i).setVisible(false);
				visible[i] = isVisible;
			}
		}

		return ruskinChart;
	}

	/**
	 * Only L2Dataset data has comments. Existing CommentAnnotations are removed first, so calling
	 * this again does not duplicate them, then one is added per populated sample comment event.
	 * Works on ruskinChart, the chart last built by createChart.
	 */
	public void addDBAnnotations(IDataset dataSet)
	{
		if(!(dataSet instanceof L2Dataset))
		{
			return;
		}
		L2Dataset ds =(L2Dataset)dataSet;
		XYPlot plot = ruskinChart.getXYPlot();
		List annotations = plot.getAnnotations();
		for (int i = 0; i < annotations.size(); i++) {
			Object o = annotations.get(i);
			if (o instanceof CommentAnnotation) {
				plot.removeAnnotation((XYAnnotation) o);
			}
		}
		for (RuskinEvent e : (List<RuskinEvent>) (List) ds.getPopulatedSampleCommentEvents()) {
			CommentAnnotation cA = new CommentAnnotation(e);
			plot.addAnnotation(cA);
		}
	}

	/**
	 * Shows or hides all visible renderers
	 * 
	 * @param isVisible
	 */
	public void showHideAll(boolean isVisible) {
		// Sets every series, records each in channelVisible, and shows or hides each range axis,
		// or records it in visible while axes are globally hidden.
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			XYDataset dataSet = getChart().getXYPlot().getDataset(i);
			for (int j = 0; j < dataSet.getSeriesCount(); j++) {
				getChart().getXYPlot().getRenderer(i).setSeriesVisible(j,
						isVisible);
				if(channelVisible.get(i) == null){
					channelVisible.put(i, new HashMap<Integer, Boolean>());
				}
				channelVisible.get(i).put(j, isVisible);
			}
			
			if(areAxesVisible){
				getChart().getXYPlot().getRangeAxis(i).setVisible(isVisible);
			}
			else{
				visible[i] = isVisible;
			}
		}
	}

	/**
	 * Shows or hides all renderers representing a IChannelType <code>type</code>
	 * 
	 * @param type
	 */
	public void showHideChannelsByType(IChannelType type, boolean isVisible) {
		// The dataset index is the type's position in getEngineeringTypes, so this relies on the
		// chart's datasets following that order; a type not in the list, or with no dataset at
		// that index, is ignored. Fires no change event.
		int dataSetRangeIndex = -1;
		
		dataSetRangeIndex = getRuskinDataset().getEngineeringTypes().indexOf(
				type);
		if (dataSetRangeIndex == -1) {
			return;
		}
		XYDataset dataSet = getChart().getXYPlot().getDataset(
				dataSetRangeIndex);
		if (dataSet == null){
			return;
		}
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(
				dataSetRangeIndex);
		for (int i = 0; i < dataSet.getSeriesCount(); i++) {
			renderer.setSeriesVisible(i, isVisible);
			if(channelVisible.get(dataSetRangeIndex) == null){
				channelVisible.put(dataSetRangeIndex, new HashMap<Integer, Boolean>());
			}
			channelVisible.get(dataSetRangeIndex).put(i, isVisible);
		}
		
		if(areAxesVisible){
			getChart().getXYPlot().getRangeAxis(dataSetRangeIndex).setVisible(isVisible);
		}
		else{
			visible[dataSetRangeIndex] = isVisible;
		}
	}

	/**
	 * Shows or hides one specific renderer from one specific dataset
	 * 
	 * @param datasetNr
	 * @param serieNr
	 */
	public void showHideChannel(int datasetNr, int serieNr) {
		// Toggles the one series, records the new state, then recomputes its axis from all series
		// of that type, so the axis hides only when the last of them is hidden.
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(datasetNr);
		XYSeriesCollection s = (XYSeriesCollection) getChart().getXYPlot()
				.getDataset(datasetNr);
		IChannelType type = ((IRuskinChannel) s.getSeries(serieNr)).getType();
		
		boolean visibility=!renderer.getSeriesVisible(serieNr);
		renderer.setSeriesVisible(serieNr, visibility);
		if(channelVisible.get(datasetNr) == null){
			channelVisible.put(datasetNr, new HashMap<Integer, Boolean>());
		}
		channelVisible.get(datasetNr).put(serieNr, visibility);

		checkAxisForType(type);
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);

	}

	/**
	 * Keeps only the series whose number matches Key + 1, the number being the digits left in its
	 * key after the calibration name (without the raw short name), spaces and colons are removed:
	 * a key Temperature 2 under calibration name Temperature leaves 2 and is shown for Key 1.
	 * Anything other than digits left over makes Integer.parseInt throw NumberFormatException.
	 * channelVisible is updated only for datasets that already have an entry.
	 */
	public void showOnlyChannel(int Key) {
		XYDataset dataSet = null;
		Integer seriesCount = null;
		Integer datasetCount = getChart().getXYPlot().getDatasetCount();
		XYItemRenderer renderer = null;
		Boolean axisVisible = false;
		for (int i = 0; i < datasetCount; i++) {
			dataSet = getChart().getXYPlot().getDataset(i);
			seriesCount = dataSet.getSeriesCount();
			renderer = getChart().getXYPlot().getRenderer(i);
			axisVisible = false;
			for (int j = 0; j < seriesCount; j++) {
				String tempLabel = ((XYSeriesCollection) dataSet).getSeries(j).getKey().toString();
				tempLabel = tempLabel.replace(((IRuskinChannel) ((XYSeriesCollection) dataSet)
						.getSeries(j)).getType().getCalibrationName().replace(
						ChannelKeyEnum.RAW.getShortName(), ""), "").replace(" ",
						"").replace(":", "");
				int numberLabel = Integer.parseInt(tempLabel);

				if (numberLabel == Key + 1) {
					IChannelType type = ((IRuskinChannel) ((XYSeriesCollection) dataSet)
							.getSeries(j)).getType();
					renderer.setSeriesVisible(j, true);
					
					if(channelVisible.get(i) != null){
						channelVisible.get(i).put(j, true);
					}
					axisVisible = true;
					
					checkAxisForType(type);
					
					// Once a series in this dataset has matched, later non-matching series no
					// longer hide its axis.
					if(areAxesVisible){
						getChart().getXYPlot().getRangeAxis(i).setVisible(axisVisible);
					}
					else{
						visible[i] = axisVisible;
					}
				} else {
					renderer.setSeriesVisible(j, false);
					if(channelVisible.get(i) != null){
						channelVisible.get(i).put(j, false);
					}
					if(!axisVisible && areAxesVisible){
						getChart().getXYPlot().getRangeAxis(i).setVisible(axisVisible);
					}
					else{
						visible[i]=axisVisible;						
					}
				}
			}
			
		}

		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * Shows or hides the legend
	 * 
	 * @param isVisible
	 */
	public void showLegend(boolean isVisible) {
		// The chart is built without a legend, so callers show it once after each rebuild; every
		// true call adds another LegendTitle at the bottom.
		if (isVisible) {
			LegendTitle l = new LegendTitle(getChart().getPlot());
			l.setMargin(new RectangleInsets(1, 1, 1, 1));
			l.setBorder(1, 1, 1, 1);
			l.setBackgroundPaint(Color.white);
			l.setPosition(RectangleEdge.BOTTOM);
			getChart().addLegend(l);
		} else {
			getChart().removeLegend();
		}
	}

	/**
	 * Hiding stores each axis's current visibility in visible before hiding it; showing applies
	 * the stored values. While hidden, the show/hide methods write to visible instead of the axes,
	 * so the axes come back in the state those calls left.
	 */
	public void toggleRangeAxesVisibility(boolean areAxesVisible) {
		this.areAxesVisible = areAxesVisible;
		
		ValueAxis rangeAxis = null;
		XYPlot plot = getChart().getXYPlot();
		int size = plot.getRangeAxisCount();
		
		if(visible==null){
			visible = new Boolean[size];
		}
		for(int i = 0; i < size; ++i){
			
			rangeAxis = plot.getRangeAxis(i);
			
			if(!areAxesVisible){
				visible[i] = rangeAxis.isVisible();
				rangeAxis.setVisible(false);
			}
			else{
				rangeAxis.setVisible(visible[i]);
			}
		}
	}
	/**
	 * Shows only the channel type associated to the
	 * <code>IChannelType type</code>
	 * 
	 * @param type
	 */
	public void showOnlyChannelType(IChannelType type) {
		// Shows every series of the type's dataset and hides every other, with the same
		// list-position lookup as showHideChannelsByType.
		int dataSetRangeIndex = getRuskinDataset().getEngineeringTypes()
				.indexOf(type);
		if (dataSetRangeIndex == -1) {
			return;
		}
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			XYDataset dataSet = getChart().getXYPlot().getDataset(i);
			for (int j = 0; j < dataSet.getSeriesCount(); j++) {
				
				getChart().getXYPlot().getRenderer(i).setSeriesVisible(j,
						(i == dataSetRangeIndex));
				if(channelVisible.get(i) == null){
					channelVisible.put(i, new HashMap<Integer, Boolean>());
				}
				channelVisible.get(i).put(j, (i == dataSetRangeIndex));
			}
			if(areAxesVisible){
				getChart().getXYPlot().getRangeAxis(i).setVisible(
						(i == dataSetRangeIndex));
			}
			else{
				visible[i] = i == dataSetRangeIndex;
			}
		}

		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * For each derived channel, shows or hides every type its getRParents set holds; channels
	 * without that set are skipped. Changes go through showHideChannelsByType, so they are
	 * recorded in channelVisible.
	 */
	public void showHideMeasuredParentChannels(boolean isVisible) {
		Iterator iterator = ruskinDataset
				.getDerivedChannelIterator();
		while (iterator.hasNext()) {

			IChannelType type = ((IRuskinChannel) iterator.next()).getType();
			if (type.getRParents() == null)
				continue;
			for (IChannelType p : (Set<IChannelType>) (Set) type.getRParents()) {
				showHideChannelsByType(p, isVisible);
			}
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * Shows or hides every measured channel's type, with one CHANNEL event at the end.
	 */
	public void showHideMeasuredChannels(boolean isVisible) {
		Iterator iterator = ruskinDataset
				.getMeasuredChannelIterator();
		while (iterator.hasNext()) {
			IRuskinChannel channel = (IRuskinChannel) iterator.next();
			showHideChannelsByType(channel.getType(), isVisible);
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * Same as showHideMeasuredChannels for the derived channels.
	 */
	public void showHideDerivedChannels(boolean isVisible) {
		Iterator iterator = ruskinDataset
				.getDerivedChannelIterator();
		while (iterator.hasNext()) {
			IRuskinChannel channel = (IRuskinChannel) iterator.next();
			showHideChannelsByType(channel.getType(), isVisible);

		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * Checks if at least one of the series belonging to a particular type is
	 * currently visible
	 * 
	 * @param type
	 *            the IChannelType to be checked
	 * @return True if at least one of the series is visible ; False otherwise
	 */
	public boolean isChannelTypeVisible(IChannelType type) {

		// A calibration name containing Raw followed by a space is looked up among the raw types,
		// any other among the engineering types; the position found is used as the dataset index.
		// True as soon as one series of that dataset is shown.
		boolean bResult = false;

		// RawType should be considered
		int dataSetRangeIndex = -1;

		if (type.getCalibrationName().contains("Raw "))
			dataSetRangeIndex = getRuskinDataset().getRawTypes().indexOf(type);
		else
			dataSetRangeIndex = getRuskinDataset().getEngineeringTypes()
					.indexOf(type);

		if (dataSetRangeIndex == -1) {
			return bResult;
		}
		XYDataset dataSet = getChart().getXYPlot().getDataset(dataSetRangeIndex);
		
		if (dataSet == null){
			return bResult;
		}
		
		for (int m = 0; m < dataSet.getSeriesCount(); m++) {
			if (getChart().getXYPlot().getRenderer(dataSetRangeIndex)
					.isSeriesVisible(m)) {
				bResult = true;
				break;
			}
		}
		return bResult;
	}

	/**
	 * Shows/hides visible series in the plot. Called with the IChannelType
	 * <code>type</code> for which the plot's axis' visibility needs to be
	 * updated
	 * 
	 * @param type
	 *            the IChannelType of the axis that we have to check against
	 */
	public void checkAxisForType(IChannelType type) {
		// Finds the dataset whose first series has this type, unlike the list lookup used
		// elsewhere, so each dataset must hold at least one series. The axis at that index follows
		// isChannelTypeVisible, or the answer is recorded in visible while axes are hidden.
		List<IChannelType> types = new ArrayList<IChannelType>();
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			IChannelType t = ((IRuskinChannel) ((XYSeriesCollection) getChart()
					.getXYPlot().getDataset(i)).getSeries(0)).getType();
			types.add(t);
		}
		int index = types.indexOf(type);
		if (index == -1) {
			return;
		}
		boolean axisVisibility=isChannelTypeVisible(type);
		if(areAxesVisible){
			getChart().getXYPlot().getRangeAxis(index).setVisible(axisVisibility);
			debugLogger.trace("Setting axis " + index + " visibility to " + axisVisibility);
		}
		else{
			visible[index]=axisVisibility;
			debugLogger.trace("Not changing axis visibility due to global axes override");
		}

	}

	/**
	 * Every renderer is cast to RuskinDatasetRenderer, the class createChart installs for each
	 * non-empty dataset.
	 */
	public void setRenderDataLines(boolean isVisible) {
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(i))
					.setBaseLinesVisible(isVisible);
		}
	}

	/**
	 * Points are toggled as filled shapes on every renderer.
	 */
	public void setRenderDataPoints(boolean isVisible) {
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(i))
					.setBaseShapesVisible(isVisible);
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(i))
					.setBaseShapesFilled(isVisible);
		}
	}

	/**
	 * Saves the chart as a PDF file, showing a progress dialog
	 * 
	 * @param file
	 */
	public void saveChartAsPDF(File file, FontMapper mapper) {
		// The page size is the panel's current width and height. run opens a window whose contents
		// run the save in a progress dialog.
		ProgressMonitorForPDF pdf = new ProgressMonitorForPDF(file, mapper,
				getWidth(), getHeight(), this.getChart());
		pdf.run();
	}

	/**
	 * Shades the zone from calcAvgZone in translucent dark yellow; nothing is drawn when it
	 * returns null.
	 */
	@Override
	protected void drawAvgZone(GC gc) {
		Rectangle r = calcAvgZone();
		if (r != null) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
			gc.setAlpha(50);
			gc.fillRectangle(r);
		}
	}

	/**
	 * Last zone that triggered a refresh.
	 */
	private Rectangle previousZone;

	/**
	 * A new or moved average zone forces a refresh and is remembered; when the zone is null or
	 * unchanged the superclass decides, and previousZone is kept.
	 */
	@Override
	protected boolean isRefreshNeeded() {
		Rectangle newZone = calcAvgZone();
		if (newZone != null
				&& (previousZone == null || !newZone.equals(previousZone))) {
			previousZone = newZone;
			return true;
		}
		return super.isRefreshNeeded();
	}

	/**
	 * Determines avg area
	 * 
	 */
	private Rectangle calcAvgZone() {
		// Screen rectangle of the averaging window, ending at a right edge x. In calibration,
		// T-cal or MS310 mode that is the last x of dataset 0, once drawAvg is set, lastValueIndex
		// is at least nStat and the series holds at least lastValueIndex items; otherwise it is
		// the selected sample's x, outside channel mode. Null when those conditions fail.
		double left;
		if (isTCal || isCalibration || isMS310) {
			if (lastValueIndex == null || !drawAvg
					|| lastValueIndex.intValue() < nStat) {
				return null;
			}
			final Integer countVals = getChart().getXYPlot().getDataset(0)
					.getItemCount(0);
			if (countVals.intValue() < lastValueIndex.intValue()) {
				return null;
			}
			left = getChart().getXYPlot().getDataset(0).getXValue(0,
					countVals.intValue() - 1);

		} else {
			if (verticalTraceLineItem == null || !drawAvg
					|| isChannelPlotMode() || verticalTraceLineItem == -1) {
				return null;
			}

			left = ((XYPlot) this.getChart().getPlot()).getDataset(0)
					.getXValue(0, verticalTraceLineItem);
		}
		RectangleEdge edge;
		if (isChannelPlotMode()) {
			edge = RectangleEdge.LEFT;
		} else {
			edge = RectangleEdge.BOTTOM;
		}
		ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D plotArea2d = SWTUtils
				.toAwtRectangle(getScreenDataArea());
		final int centreX = (int) domainAxis.valueToJava2D(left, plotArea2d,
				edge);
		final double centreY = domainAxis.valueToJava2D(0, plotArea2d, edge);

		// The window spans nStat - 1 steps, each a sample period in milliseconds, or 166 when
		// profiling; nStat 100 at 1000 ms gives 99,000 ms. Its pixel width is the distance between
		// that duration and 0 on the axis.
		long boundary;
		if (getRuskinDataset().isProfiling())
			boundary = (nStat - 1) * 166;
		else
			boundary = (nStat - 1)
					* getRuskinDataset().getSamplePeriod().getMillis();
		final long qWidth = (long) Math.abs(domainAxis.valueToJava2D(boundary, plotArea2d, edge)
				- centreY);
		Rectangle plotArea = getScreenDataArea();
		Rectangle qArea = new Rectangle(0, 0, 0, 0);
		// Clipped to the data area: right edge at 120, area starting at 100 and a 50 pixel width
		// give x = 100 and width 20.
		qArea.x = (int) Math.max(centreX - qWidth, plotArea.x);
		qArea.y = plotArea.y;
		qArea.width = (int) Math.min(qWidth, centreX - plotArea.x);
		qArea.height = plotArea.height;
		return qArea;
	}

	/**
	 * Same geometry as calcAvgZone, drawn in blue at alpha 50: the zone ends at item middlePos and
	 * is width sample periods long. drawCalibrationPoints passes a calibration index and
	 * stdSampleSize.
	 */
	protected void drawAvgZone(PaintEvent e, Integer middlePos, Integer width) {
		if (middlePos == null || width == null || !drawAvg
				|| isChannelPlotMode() || middlePos == -1) {
			return;
		}
		double left;

		left = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0,
				middlePos);

		RectangleEdge edge;
		if (isChannelPlotMode()) {
			edge = RectangleEdge.LEFT;
		} else {
			edge = RectangleEdge.BOTTOM;
		}
		ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D plotArea2d = SWTUtils
				.toAwtRectangle(getScreenDataArea());
		final int centreX = (int) domainAxis.valueToJava2D(left, plotArea2d,
				edge);
		final double centreY = domainAxis.valueToJava2D(0, plotArea2d, edge);

		final long qWidth = (long) Math.abs(domainAxis.valueToJava2D(width.intValue()* getRuskinDataset().getSamplePeriod().getMillis(),
				plotArea2d, edge) - centreY);

		GC gc = e.gc;
		Rectangle plotArea = getScreenDataArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));

		gc.setAlpha(50);
		Rectangle qArea = new Rectangle(0, 0, 0, 0);
		qArea.x = (int) Math.max(centreX - qWidth, plotArea.x);
		qArea.y = plotArea.y;
		qArea.width = (int) Math.min(qWidth, centreX - plotArea.x);
		qArea.height = plotArea.height;
		gc.fillRectangle(qArea);

	}

	/**
	 * Rebuilds only in channel mode; a failed build, such as a missing axis channel, is logged and
	 * leaves the chart unchanged. The display event comes before the bounds reset here, after it
	 * in plotTime.
	 */
	public void plotChannel() {
		if (!isChannelPlotMode())
			return;
		try {
			setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			debugLogger.warn(e.getMessage());
			return;
		}
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		restoreAutoBounds();

	}

	/**
	 * Time-mode counterpart of plotChannel.
	 */
	public void plotTime() {
		if (isChannelPlotMode())
			return;
		try {
			setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			debugLogger.warn(e.getMessage());
			return;
		}
		restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

	/**
	 * True if RuskinChartPanel has to plot time against channel
	 * 
	 * @return isChannelMode
	 */
	public boolean isChannelPlotMode() {
		return isChannelMode;
	}

	/**
	 * Used to access type of channel on horizontal axis
	 * 
	 * @return IChannelType of channel for horizontal axis
	 */
	public IChannelType getAxisChannelType() {
		return axisChannelType;
	}

	/**
	 * Sets plot to time vs channel mode. Restores the visibility of the
	 * channel previously used for the horizontal axis
	 */
	public void setTimePlotMode() {
		// Gives the former axis type back its previous visibility. The chart is not rebuilt here;
		// plotTime does that.
		this.isChannelMode = false;
		if (axisChannelType != null)
			showHideChannelsByType(axisChannelType, previousXChannelIsVisible);
		axisChannelType = null;
	}

	/**
	 * Sets horizontal axis to a certain channel. Changes axis preferences to
	 * channel preferences
	 * 
	 * @param type
	 *            channel type for the horizontal axis
	 */
	public void setChannelPlotMode(IChannelType type) {
		// The current plot is turned horizontal at once, but channels are only plotted against the
		// type after plotChannel rebuilds. A former axis type gets its previous visibility back
		// first, and the new type's visibility is recorded before the rebuild hides it.
		this.isChannelMode = true;
		// Change orientation
		((XYPlot) getChart().getPlot()).setOrientation(PlotOrientation.HORIZONTAL);
		if (axisChannelType != null)
			showHideChannelsByType(axisChannelType, previousXChannelIsVisible);
		axisChannelType = type;
		previousXChannelIsVisible = isChannelTypeVisible(type);

	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * A double click undoes any zoom and fits the axes to the visible data.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		isZoomed= false;
		super.updateBounds= true;
		restoreAutoBounds();
	}

	@Override
	public void dispose() {
		// After the superclass, the panel drops its dataset, lists and visibility map and stops
		// listening to preferences; ruskinChart set to null makes any later propertyChange return
		// at once.
		super.dispose();
		if (ruskinDataset != null) {
			ruskinDataset = null;
		}
		if (renderers != null) {
			renderers.clear();
		}
		if (chartProgressListeners != null) {
			chartProgressListeners.clear();
		}
		if (channelVisible != null) {
			channelVisible.clear();
		}
		com.jalrivio.ruskin.common.Activator.getDefault()
		.getPluginPreferences().removePropertyChangeListener(this);
		ruskinChart = null;
	}

	public void setDrawAvg(boolean value) {
		drawAvg = value;
	}
	
	public Boolean isDrawAvgEnabled() {
		return drawAvg;
	}

	public void setNStat(int nStat) {
		this.nStat = nStat;
	}

	public Integer getNStat() {
		return nStat;
	}

	public void setLastvalue(int lastIndex) {
		this.lastValueIndex = lastIndex;
	}

	public void setCalibrationPoints(Integer[] calibrationPoints) {
		this.calibrationPoints = calibrationPoints;
	}

	public void setSTDSampleSize(Integer stdSampleSize) {
		this.stdSampleSize = stdSampleSize;
	}

	public void setisTCal(boolean calFlag) {
		this.isTCal = calFlag;
	}

	public void setisCalibration(boolean calFlag) {
		this.isCalibration = calFlag;
	}
	
	public boolean isCalibration(){
		return isCalibration;
	}

	public void setisMS310(boolean calFlag) {
		this.isMS310= calFlag;
	}
	
	
	/**
	 * Called when Color preferences are changed.
	 * 
	 * This method applies the new color scheme to the plotted channels
	 * renderers.
	 * 
	 */
	public void propertyChange(Preferences.PropertyChangeEvent event) {
		// Only the eight channel color keys matter. The series are walked in the same running
		// order modulo 8 as createChart, renderer by renderer until a series has no paint, and
		// each one on the changed key takes the new color. With key index 2 and datasets of two
		// and three series, the third series overall, dataset 1 series 0, changes. Its axis is
		// recolored unless isRepeatedChannel keeps it gray.
		if(ruskinChart == null){
			return;
		}
		String property = event.getProperty();
		List<String> arL = Arrays.asList(PreferenceConstants.CHANNELS_KEY);
		int pref_counter = arL.indexOf(property);
		if (pref_counter < 0) {
			return;
		}
		RGB rdb = StringConverter.asRGB(store.getString(property));
		Color c = new Color(rdb.red, rdb.green, rdb.blue);
		int datasetsNumber = ruskinChart.getXYPlot().getRendererCount();
		int counter = 0;
		boolean changedPrefs = false;
		
		for (int i = 0; i < datasetsNumber; i++) {
			XYItemRenderer renderer = ruskinChart.getXYPlot().getRenderer(i);
			int j = 0;
			Paint paint = renderer.getSeriesPaint(j);
			while (paint != null) {
				counter = counter % 8;
				if (counter == pref_counter) {
					renderer.setSeriesPaint(j, c);
					Color axisColor = c;
					
					if(isRepeatedChannel[i])
					{ 
						axisColor = defaultYAxisColor;
					}
					ValueAxis axis = ruskinChart.getXYPlot().getRangeAxis(i);

					axis.setAxisLinePaint(axisColor);
					axis.setTickMarkPaint(axisColor);
					axis.setLabelPaint(axisColor);
					axis.setTickLabelPaint(axisColor);
					changedPrefs = true;
				}
				counter++;
				j++;
				paint = renderer.getSeriesPaint(j);
			}
		}
		if (changedPrefs) {
			// The redraw is posted to the current display's event loop.
			Display.getCurrent().asyncExec(
					new Runnable() {
						public void run() {
							forceRedraw(true);
						}
					});
		}

	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;

	}
	
	
	public boolean isLive(){
		return isLive;
	}

	/**
	 * Each mouse trace first resets the selection to item 0; only when a trace is on is the mouse
	 * x turned into an item on the domain edge, left in channel mode, and the canvas redrawn.
	 */
	@Override
	protected void handleAxisTrace(MouseEvent me) {
		verticalTraceLineItem = 0;
		if (horizontalAxisTrace || verticalAxisTrace) {
		horizontalTraceLineY = me.y;

		RectangleEdge edge;
		if (isChannelPlotMode()) {
			edge = RectangleEdge.LEFT;
		} else {
			edge = RectangleEdge.BOTTOM;
		}
		verticalTraceLineItem = convertX2Item(me.x, edge);
		canvas.redraw();
	}
	}

	
	public Integer getVerticalTraceLineItem() {		
		return verticalTraceLineItem;
	}

	public void setVerticalTraceLineItem(Integer verticalTraceLineItem) {
		this.verticalTraceLineItem = verticalTraceLineItem;
	}
	/**
	 * override to draw the current location the cursor represents on the grid 
	 * currently the scrolling components have a little feature allowing for this to be
	 * on the view but in the charting component it is created here
	 * @param clipArea
	 * @param e paint event
	 */
	@Override
	protected void drawCursor(Rectangle clipArea, PaintEvent e){
		//zero indexed samples
		if (horizontalAxisTrace && verticalTraceLineItem != null && verticalTraceLineItem >= 0) {
			// Clamps the selection to the last item of dataset 0's first series and stores the
			// clamped value, then draws a line at its screen x only when that x lies strictly
			// inside the clip area.
			if (verticalTraceLineItem > ((XYPlot) this.getChart().getPlot()).getDataset(0).
					getItemCount(0) -1){
				verticalTraceLineItem = ((XYPlot) this.getChart().getPlot()).getDataset(0).
				getItemCount(0)-1;
			}
			double left = ((XYPlot) this.getChart().getPlot()).getDataset(0)
					.getXValue(0, verticalTraceLineItem);
			RectangleEdge edge;
			if (isChannelPlotMode()) {
				edge = RectangleEdge.LEFT;
			} else {
				edge = RectangleEdge.BOTTOM;
			}

			ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
			Rectangle2D plotArea2d = SWTUtils
					.toAwtRectangle(getScreenDataArea());
			final int centreX = (int) domainAxis.valueToJava2D(left,
					plotArea2d, edge);
			if (clipArea.x < centreX && (clipArea.x + clipArea.width) > centreX)
				e.gc.drawLine(centreX, clipArea.y, centreX, clipArea.y
						+ clipArea.height);
		}
	}
	
	/**
	 * <code>Calibration Points</code> is a set of Integers, indicating at which
	 * indexes calibrations occurred
	 * 
	 * @param clipArea
	 *            bounding Rectangle
	 * @param e
	 *            paint event
	 */
	@Override
	protected void drawCalibrationPoints(Rectangle clipArea, PaintEvent e) {
		// Each calibration index gets a dashed black line at alpha 100 and, when stdSampleSize is
		// set and drawAvg is on, a blue zone of that many samples ending at it. Points outside the
		// clip area are skipped; the line style is set back to solid after the loop.
		if (calibrationPoints == null || calibrationPoints.length < 0)
			return;

		RectangleEdge edge;
		if (isChannelPlotMode()) {
			edge = RectangleEdge.LEFT;
		} else {
			edge = RectangleEdge.BOTTOM;
		}

		ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D plotArea2d = SWTUtils
				.toAwtRectangle(getScreenDataArea());

		for (int i = 0; i < calibrationPoints.length; i++) {
			double left = ((XYPlot) this.getChart().getPlot()).getDataset(0)
					.getXValue(0, calibrationPoints[i]);
			int centreX = (int) domainAxis.valueToJava2D(left, plotArea2d,
					edge);
			if (clipArea.x < centreX && (clipArea.x + clipArea.width) > centreX) {
				e.gc.setLineStyle(SWT.LINE_DASH);
				e.gc
						.setForeground(getDisplay().getSystemColor(
								SWT.COLOR_BLACK));
				e.gc.setBackground(getDisplay().getSystemColor(
						SWT.COLOR_BLACK));
				e.gc.setAlpha(100);
				e.gc.drawLine(centreX, clipArea.y, centreX, clipArea.y
						+ clipArea.height);
				drawAvgZone(e, calibrationPoints[i], stdSampleSize);

			}
		}
		e.gc.setLineStyle(SWT.LINE_SOLID);

	}

	public void setEventsVisibleDefault(boolean eventsVisibleDefault) {
		this.eventsVisibleDefault = eventsVisibleDefault;
	}
	/**
	 * Field initializers run before the constructor body, so this false does not undo the
	 * constructor's setEventsVisibleDefault call.
	 */
	private boolean eventsVisibleDefault = false;
	public boolean isEventsVisibleDefault() {
		return eventsVisibleDefault;
	}

	public void keyPressed(KeyEvent e){
		handleKeyedAxisTrace(e);
	}

	public void keyReleased(KeyEvent e){	
	}
	
	/**
	 * Right arrow moves the selection up to the last item of measured channel 0, left arrow down
	 * to 0. Any key, arrow or not, still fires KEY, redraws and notifies the mediator.
	 */
	protected void handleKeyedAxisTrace(KeyEvent e){
		/*
		 * if the user hasn't explicitly selected a sample then we can't be
		 * scrolling
		 */
		if (verticalTraceLineItem == null) {
			return;
		}
		if (e.keyCode == SWT.ARROW_RIGHT) {
			if ((verticalTraceLineItem) < ruskinDataset.getMeasuredChannel(0)
					.getItemCount() - 1) {
				verticalTraceLineItem++;
			}
		} else if (e.keyCode == SWT.ARROW_LEFT && verticalTraceLineItem > 0) {
			verticalTraceLineItem--;
		}
		
		fireDisplayChanged(DisplayChangeEventType.KEY);
		canvas.redraw();
		handleSelectionChange();
	}
	
	public Boolean isZoomed(){
		return isZoomed;
	}

	/**
	 * Re-announces the current selection and repaints without moving it.
	 */
	public void update() {
		fireDisplayChanged(DisplayChangeEventType.KEY);
		canvas.redraw();
	}

	
	@Override
	protected void handleSelectionChange() {
		com.jalrivio.ruskin.core.mediator.Request request = new com.jalrivio.ruskin.core.mediator.Request(
				this, Request.RequestType.CHARTSAMPELSELECTION, new Integer(
						verticalTraceLineItem));
		MediatorManager.getInstance().getMediator(getRuskinDataset())
				.notifyRequest(request);
	}	
	
	
	
	/**
	 * 
	 * Progress monitor implementation.
	 * 
	 * Keeps track of saving operation percentage.
	 * 
	 * 
	 */
	class LongRunningOperation implements IRunnableWithProgress {
		/**
		 * Writes the chart as a one-page PDF; the fields hold the target file, the font mapper and
		 * the page size.
		 */
		private File file;
		private FontMapper mapper;
		private int width;
		private int height;
		private JFreeChart chart;
		public LongRunningOperation(File file, FontMapper mapper, int width,
				int height, JFreeChart chart) {

			this.file = file;
			this.mapper = mapper;
			this.width = width;
			this.height = height;
			this.chart = chart;
		}

		/**
		 * Progress steps add up to the 100 units of beginTask: 5, 15, 10, 5, 25, 35 and 5. A file
		 * that cannot be opened ends the task at once as a RuntimeException. The chart is drawn on
		 * a template the size of the page and placed at the origin; a DocumentException is logged
		 * and rethrown only after the document has been closed.
		 */
		public void run(IProgressMonitor monitor)
				throws InterruptedException {
			monitor.beginTask(Messages.RuskinChartPanel_17, 100);
			BufferedOutputStream pdfOutputStream = null;

			try {
				monitor.setTaskName(Messages.RuskinChartPanel_18);
				pdfOutputStream = new BufferedOutputStream(
						new FileOutputStream(file));
				monitor.worked(5);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			monitor.setTaskName(Messages.RuskinChartPanel_19);

			
			com.lowagie.text.Rectangle pdfPageSize = new com.lowagie.text.Rectangle(
					width, height);

			Document pdfDocument = new Document(pdfPageSize, 50, 50, 50, 50);
			DocumentException failure = null;
			monitor.worked(15);
			try {
				monitor.setTaskName(Messages.RuskinChartPanel_20);
				PdfWriter writer = PdfWriter.getInstance(pdfDocument,
						pdfOutputStream);
				pdfDocument.addAuthor("Chartmaker - www.chartmaker.example");
				monitor.worked(10);

				monitor.setTaskName(Messages.RuskinChartPanel_21);
				pdfDocument.open();
				monitor.worked(5);

				monitor.setTaskName(Messages.RuskinChartPanel_22);
				PdfContentByte cb = writer.getDirectContent();
				PdfTemplate tp = cb.createTemplate(width, height);
				Graphics2D g2 = tp.createGraphics(width, height, mapper);
				monitor.worked(25);

				monitor.setTaskName(Messages.RuskinChartPanel_23);
				Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);
				chart.draw(g2, r2D);
				g2.dispose();
				cb.addTemplate(tp, 0, 0);
				monitor.worked(35);
			} catch (DocumentException de) {
				debugLogger.error(de.getMessage());
				failure = de;
			}

			monitor.setTaskName(Messages.RuskinChartPanel_24);

			pdfDocument.close();
			monitor.worked(5);
			monitor.setTaskName(Messages.RuskinChartPanel_25);
			monitor.done();
			if (failure != null) {
				throw new RuntimeException(failure);
			}
		}
	}

	/**
	 * 
	 * Hidden window to allow progress bar monitor. File saving in background
	 * 
	 * 
	 */
	public class ProgressMonitorForPDF extends ApplicationWindow {
		/**
		 * Window without a parent shell that exists only to host the progress dialog; the export
		 * runs while its contents are created.
		 */
		private File file;
		private FontMapper mapper;
		private int width;
		private int height;
		private JFreeChart chart;
		public ProgressMonitorForPDF(File file, FontMapper mapper, int width,
				int height, JFreeChart chart) {
			super(null);

			this.file = file;
			this.mapper = mapper;
			this.width = width;
			this.height = height;
			this.chart = chart;
		}

		/**
		 * open builds the contents, which runs the whole export; afterwards the display's active
		 * shell is closed.
		 */
		public void run() {

			open();

			Display.getCurrent().getActiveShell().close();

		}

		/**
		 * fork true runs the export outside the UI thread and false makes it not cancelable;
		 * exceptions thrown by the operation arrive as InvocationTargetException and show an error
		 * dialog. Returns no control.
		 */
		protected Control createContents(Composite parent) {
			Control label = null;
	
			Shell shell = parent.getShell();
			try {
				new ProgressMonitorDialog(shell).run(true, false,
						new LongRunningOperation(file, mapper, width, height,
								chart));
			} catch (InvocationTargetException e) {

				MessageDialog.openError(shell, Messages.RuskinChartPanel_2,
						Messages.RuskinChartPanel_15);
			} catch (InterruptedException e) {
				MessageDialog.openInformation(shell, Messages.RuskinChartPanel_16,
						e.getMessage());
			}

			parent.pack();

			return label;
		}
	}



}
