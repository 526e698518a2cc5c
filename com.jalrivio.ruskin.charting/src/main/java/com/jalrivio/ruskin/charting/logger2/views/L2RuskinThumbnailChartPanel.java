/*
 * Builds the small overview chart for logger2 datasets on top of the shared thumbnail panel.
 * buildChartDatasets groups channels into one series collection per channel type. In channel-plot
 * mode it re-pairs each channel's samples with the values of a chosen axis channel. createChart
 * then builds either a numeric or a segmented time domain axis, gives each non-empty collection
 * its own range axis and renderer coloured from preferences, adds time-stamp and error
 * annotations, and restores per-series visibility from the inherited channelVisible map.
 * showOnlyChannel later toggles the same renderers, channelVisible entries and axes, using a
 * channel number read out of each series key.
 */
package com.jalrivio.ruskin.charting.logger2.views;

import com.jalrivio.ruskin.charting.views.BurstAnnotation;
import com.jalrivio.ruskin.charting.views.ErrorAnnotation;
import com.jalrivio.ruskin.charting.views.RuskinDatasetRenderer;
import com.jalrivio.ruskin.charting.views.RuskinThumbnailChartPanel;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.charting.views.SegmentedDateAxis;
import com.jalrivio.ruskin.charting.views.TimeStampAnnotation;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class L2RuskinThumbnailChartPanel extends RuskinThumbnailChartPanel {

	/** Preference store of the data plug-in. */
	IPreferenceStore dataStore;
	/**
	 * Defaults to true and is only read and written through isZoomable and setIsZoomable.
	 */
	private Boolean isZoomable = true;

	public L2RuskinThumbnailChartPanel(Composite parent) {

		super(null, parent);
		// Each constructor fetches the data plug-in's preference store here, while the colour and
		// annotation preferences in createChart are read from the inherited store field.
		dataStore = Activator.getDefault().getPreferenceStore();
	}

	public L2RuskinThumbnailChartPanel(IDataset dataset, Composite parent) {
		super(null, parent);
		dataStore = Activator.getDefault().getPreferenceStore();
	}

	/**
	 * All the given channels are placed here in datasets on a per axis basis.
	 */
	@Override
	public XYDataset[] buildChartDatasets(IDataset dataset,
			IRuskinChannel channel) {

		// A null dataset still yields one empty collection, so callers get a one-element array
		// rather than an empty one.
		if (dataset == null) {
			XYDataset[] result = new XYDataset[1];
			result[0] = new XYSeriesCollection();
			return result;
		}

		dataset.getEngineeringTypes();

		List<IRuskinChannel> channels;

		// The inherited isRawChannels flag picks raw or engineering channels, and the same flag
		// later decides whether re-paired series are rebuilt as raw channels.
		if (isRawChannels) {
			channels = dataset.getAllRawChannels();
		} else {
			channels = dataset
					.getAllEngineeringChannels();
		}

		List<XYSeriesCollection> result = new ArrayList<XYSeriesCollection>();

		for (IRuskinChannel rch : channels) {

			IChannelType type = rch.getType();

			IRuskinChannel newChannel = rch;

			// A non-null channel means channel-plot mode: each channel is copied into a new series
			// whose x values come from the axis channel instead of time.
			if (channel != null) {
				// For the axis channel's own type, showHideChannelsByType is called with false.
				if (type.equals(channel.getType())) {
					showHideChannelsByType(type, false);
				}

				newChannel = new L2MeasuredChannel(type.getKey());

				if (isRawChannels) {
					// The raw type key becomes a measured key by deleting the RAW key text, and
					// the measured channel's type is then used to build the raw series.
					String measuredKey = type.getKey().replace(
							L2ChannelKeyEnum.RAW.getKey(), "");
					L2MeasuredChannel measuredChannel = new L2MeasuredChannel(
							measuredKey);
					IChannelType measuredType = measuredChannel.getType();

					newChannel = new L2RawChannel(measuredType);
				}

				// Plot each value against the axis channel's value
				for (int i = 0; i < rch.getItemCount(); i++) {
					if (channel.getY(i) != null)
						newChannel.add(channel.getY(i), rch.getY(i));
				}
			}

			// put all channels of type into a dataset
			boolean set = false;
			// Every collection is created holding one series, so getSeries(0) is always present;
			// since a new collection is made only when no type matched, there is at most one
			// collection per type.
			for (XYSeriesCollection col : result) {
				IRuskinChannel ch0 = (IRuskinChannel) col.getSeries(0);
				IChannelType type0 = ch0.getType();
				if (type0.equals(type)) {
					col.addSeries((L2RuskinChannel) newChannel);
					set = true;
				}
			}

			if (!set) {
				final XYSeriesCollection c = new XYSeriesCollection();

				c.addSeries((L2RuskinChannel) newChannel);
				result.add(c);
			}
		}

		// Collection order follows the first appearance of each type in the channel list, and
		// createChart uses this index as both the dataset and the range-axis index.
		return result.toArray(new XYDataset[result.size()]);
	}

	/**
	 * Builds a JFreeChart with any number of datasets, each on its own range
	 * axis. Also adds time-stamp and error annotations.
	 */
	@Override
	public JFreeChart createChart(IDataset dataset) throws Exception {

		// Create plot and chart
		XYPlot plot = new XYPlot();

		IRuskinChannel axisChannel = null;

		// In channel-plot mode the domain is the axis channel's values, looked up by
		// axisChannelType among the engineering channels only; if nothing matches, an exception is
		// thrown before any chart is built.
		if (isChannelPlotMode()) {
			List<IRuskinChannel> ch = dataset
					.getAllEngineeringChannels();
			for (IRuskinChannel rch : ch) {
				if (rch.getType().equals(axisChannelType)) {
					axisChannel = rch;
					break;
				}
			}

			if (axisChannel == null) {
				throw new Exception("channel not found");
			}

			NumberAxis xAxis = new NumberAxis(axisChannel.getLabel());

			xAxis.setAutoRangeStickyZero(false);
			xAxis.setAutoRangeIncludesZero(false);
			if (axisChannel.getType().getKey()
					.equals(L2ChannelKeyEnum.DEPTH.getKey())) {
				// With HORIZONTAL orientation the domain axis is drawn vertically, so inverting it
				// makes depth increase downward.
				xAxis.setInverted(true);
			}
			plot.setDomainAxis(xAxis);
			plot.setOrientation(PlotOrientation.HORIZONTAL);
		} else {
			// Create a time axis
			SegmentedDateAxis xAxis = new SegmentedDateAxis(
					Messages.RuskinChartPanel_0,
					dataset.getNormalizedTimeZone());
			// Zero margins make the data span the full axis length, and the dataset's breaks are
			// handed to the segmented axis.
			xAxis.setUpperMargin(0D);
			xAxis.setLowerMargin(0D);

			// Add the breaks
			xAxis.addBreaks(dataset.getBreaks());

			plot.setDomainAxis(xAxis);
			plot.setOrientation(PlotOrientation.VERTICAL);

		}

		ruskinChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot,
				false);

		// set background paint of the chart to the background of the parent
		ruskinChart.setBackgroundPaint(SWTUtils.toAwtColor(parent
				.getBackground()));
		ruskinChart.setAntiAlias(true);

		// Add the datasets
		XYDataset[] datasets = (XYDataset[]) null;

		// Time mode uses the inherited single-argument builder, and channel-plot mode passes the
		// axis channel so that series are re-paired.
		if (!isChannelPlotMode())
			datasets = buildChartDatasets(dataset);
		else
			datasets = buildChartDatasets(dataset, axisChannel);

		// isRepeatedChannel[d] ends up true when dataset d holds more than one series.
		isRepeatedChannel = new boolean[datasets.length];

		int series = 0;
		Font axisFont = new Font("Lucida Sans Unicode", Font.PLAIN, 12);
		for (int d = 0; d < datasets.length; d++) {

			ruskinChart.getXYPlot().setDataset(d, datasets[d]);

			// Empty collections are still set on the plot, so indices stay aligned, but they get
			// no range axis or renderer.
			if (datasets[d].getSeriesCount() == 0)
				continue;

			// Obtain Y axis title
			IRuskinChannel ch0 = (L2RuskinChannel) ((XYSeriesCollection) datasets[d])
					.getSeries(0);

			String calibrationName = ch0.getType().getCalibrationName()
					+ " (" + ch0.getType().getUnit() + ")"; //$NON-NLS-1$ //$NON-NLS-2$

			Color axisPaint = RuskinDatasetRenderer.colors[d];

			// one range axis per dataset
			NumberAxis axis = new NumberAxis(calibrationName);

			axis.setAutoRangeIncludesZero(false);

			if (axisFont != null) {
				axis.setLabelFont(axisFont);
			}

			// Depth is inverted on the range axis only in time mode; in channel-plot mode a depth
			// axis channel is inverted on the domain axis instead.
			if (ch0.getType().getKey().equals(L2ChannelKeyEnum.DEPTH.getKey())
					&& !isChannelPlotMode()) {
				axis.setInverted(true);
			}

			axis.setAutoRangeStickyZero(false);

			// Range axis d goes on the bottom-or-left side and dataset d is mapped to it, giving
			// each type its own axis. The false arguments skip change events until the renderer is
			// set with notification below.
			ruskinChart.getXYPlot().setRangeAxis(d, axis, false);
			ruskinChart.getXYPlot().setRangeAxisLocation(d,
					AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(d, d);

			final XYItemRenderer renderer = new RuskinDatasetRenderer();
			for (int n = 0; n < datasets[d].getSeriesCount(); n++) {
				// In channel-plot mode, series of the axis channel's own type are hidden, since
				// they would only be plotted against themselves.
				if (isChannelPlotMode() && ch0.getType().equals(axisChannel.getType()))
					renderer.setSeriesVisible(n, false);
				else
					renderer.setSeriesVisible(n, true);

				// Colours cycle through eight preference keys counted across all datasets. If
				// dataset 0 has 3 series, dataset 1's first series uses key index 3, and the ninth
				// series overall wraps back to index 0.
				int idx = (series + n) % 8;
				String s = PreferenceConstants.CHANNELS_KEY[idx];
				RGB rgb = StringConverter.asRGB(store.getString(s));
				Color c = new Color(rgb.red, rgb.green, rgb.blue);
				renderer.setSeriesPaint(n, c);

				// The axis keeps the paint set for its last series. A single-series dataset gets
				// that series' colour, while a dataset with two or more series ends on
				// defaultYAxisColor.
				if (n == 0) {
					axisPaint = c;
					isRepeatedChannel[d] = false;
				} else {
					axisPaint = defaultYAxisColor;
					isRepeatedChannel[d] = true;
				}

				axis.setAxisLinePaint(axisPaint);
				axis.setTickMarkPaint(axisPaint);
				axis.setLabelPaint(axisPaint);
				axis.setTickLabelPaint(axisPaint);
				axis.setAutoRange(true);
			}

			series += datasets[d].getSeriesCount();

			ruskinChart.getXYPlot().setRenderer(d, renderer, true);
		}

		// Wave start and burst start events are always hidden
		for (int i = 0; i < dataset.getTimestamps().size(); i++) {
			// Each timestamp's visibility is set before it is wrapped in an annotation. Wave-start
			// and burst-start events are hidden, and the rest follow the
			// DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS preference.
			if (dataset.getTimestamps().get(i).equals(L2Event.WAVE_START)
					|| dataset.getTimestamps().get(i).equals(L2Event.BST_START)) {
				dataset.getTimestamps().get(i).setVisible(false);
			} else {
				dataset.getTimestamps()
						.get(i)
						.setVisible(
								store.getBoolean(
										"DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS"));
			}

			TimeStampAnnotation ts;

			// Timestamps whose type is BST get a BurstAnnotation; a null type falls through to the
			// plain TimeStampAnnotation.
			if (dataset.getTimestamps().get(i).getTimeStamp() != null
					&& dataset.getTimestamps().get(i).getTimeStamp()
							.equals(RuskinTimestamp.BST)) {
				ts = (TimeStampAnnotation) new BurstAnnotation(dataset
						.getTimestamps().get(i));
			} else
				ts = new TimeStampAnnotation(dataset.getTimestamps().get(i));

			ruskinChart.getXYPlot().addAnnotation(ts);
		}

		// Every error's visibility follows the DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS preference.
		for (int i = 0; i < dataset.getErrors().size(); i++) {
			dataset.getErrors()
					.get(i)
					.setVisible(
							store.getBoolean(
									"DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS"));
			ErrorAnnotation ta = new ErrorAnnotation(dataset.getErrors().get(i));
			ruskinChart.getXYPlot().addAnnotation(ta);
		}

		// Listen for preference changes
		com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences()
				.addPropertyChangeListener(this);
		// The chart is installed before the visibility pass below, which reads it back through
		// getChart.
		setChart(ruskinChart);

		// Initialise visible channels
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			// channelVisible is keyed by dataset index and then series index, and missing entries
			// default to true, so choices already stored are reapplied when the chart is rebuilt.
			// An axis is visible when any of its series is; while areAxesVisible is false the axes
			// stay hidden and the computed state is kept in visible[i].
			XYDataset dset = ruskinChart.getXYPlot().getDataset(i);
			XYItemRenderer r = ruskinChart.getXYPlot().getRenderer(i);

			boolean axisVisible = false;
			for (int s = 0; s < dset.getSeriesCount(); s++) {
				if (channelVisible.get(i) == null)
					channelVisible.put(i, new HashMap<Integer, Boolean>());
				if (channelVisible.get(i).get(s) == null)
					channelVisible.get(i).put(s, true);

				Boolean visibility = channelVisible.get(i).get(s);
				r.setSeriesVisible(s, visibility);
				if (visibility)
					axisVisible = true;
			}
			if (areAxesVisible) {
				getChart().getXYPlot().getRangeAxis(i)
						.setVisible(axisVisible);
			} else {
				getChart().getXYPlot().getRangeAxis(i)
						.setVisible(false);
				visible[i] = axisVisible;
			}

		}

		return ruskinChart;
	}

	/**
	 * Shows only the series whose channel number is channelNum + 1.
	 */
	@Override
	public void showOnlyChannel(int channelNum) {
		XYDataset dataset = null;
		Integer cs = getChart().getXYPlot().getDatasetCount();
		Boolean axisVisible = null;
		// Go through all series and enable only the ones for channelNum
		for (int i = 0; i < cs.intValue(); i++) {
			dataset = getChart().getXYPlot().getDataset(i);
			Integer ds = dataset.getSeriesCount();
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(i);

			// axisVisible is reset for each dataset, so a match in one dataset never reveals
			// another dataset's axis.
			axisVisible = false;
			for (int j = 0; j < ds.intValue(); j++) {

				((XYSeriesCollection) dataset).getSeries(j).getKey();

				String name = ((XYSeriesCollection) dataset).getSeries(j)
						.getKey().toString();
				IChannelType type = ((IRuskinChannel) ((XYSeriesCollection) dataset)
						.getSeries(j)).getType();

				// Remove RAW from calibrationName
				String prefix = type.getCalibrationName().replace(
						L2ChannelKeyEnum.RAW.getKey(), "");

				// The channel number is what remains of the series key after removing the
				// calibration name (without its RAW text), spaces and colons; e.g. a key "Temp: 3"
				// with calibration name "Temp" leaves "3". Any other leftover text makes parseInt
				// throw NumberFormatException.
				name = name.replace(prefix, "");
				name = name.replace(" ", "");
				name = name.replace(":", "");

				int index = Integer.parseInt(name);

				// channelNum is zero-based while the parsed number is one-based, so channelNum 2
				// matches series number 3.
				if (index == channelNum + 1) {
					IChannelType tempType = ((IRuskinChannel) ((XYSeriesCollection) dataset)
							.getSeries(j)).getType();
					renderer.setSeriesVisible(j, true);

					// channelVisible entries are updated only when the dataset already has a map
					// there; no map is created here.
					if (channelVisible.get(i) != null)
						channelVisible.get(i).put(j, true);
					axisVisible = true;
					checkAxisForType(tempType);
					if (areAxesVisible) {
						getChart().getXYPlot().getRangeAxis(i)
								.setVisible(axisVisible);
					} else {
						visible[i] = axisVisible;
					}
				} else {
					renderer.setSeriesVisible(j, false);

					if (channelVisible.get(i) != null)
						channelVisible.get(i).put(j, false);
					// A non-matching series hides the axis only while no match has been seen in
					// this dataset. After a match, or when axes are globally hidden, the state
					// goes to visible[i] instead.
					if (!axisVisible && areAxesVisible) {
						getChart().getXYPlot().getRangeAxis(i)
								.setVisible(axisVisible);
					} else {
						visible[i] = axisVisible;
					}
				}
			}
		}
		// A general and then a channel display-change event are fired only after every renderer
		// has been updated.
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	public Boolean isZoomable() {
		return isZoomable;
	}

	public void setIsZoomable(Boolean isZoomable) {
		this.isZoomable = isZoomable;
	}

}
