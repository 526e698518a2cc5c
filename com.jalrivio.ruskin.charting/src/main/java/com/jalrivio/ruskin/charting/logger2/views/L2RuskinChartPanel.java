/*
 * Specialises the shared chart panel for logger2 datasets. It groups a dataset's raw or
 * engineering channels into one series collection per channel type. It then builds a JFreeChart
 * with either a time domain axis or, in channel plot mode, a numeric domain axis taken from a
 * chosen channel, and gives each collection its own range axis and renderer. Series colours come
 * from preference keys cycled in groups of eight. Series visibility is kept in the inherited
 * channelVisible map, and axis visibility goes either to the range axis or to the inherited
 * visible array when axes are hidden. createChart must run before showOnlyChannel or drawAvgZone,
 * since both read the chart it sets.
 */
package com.jalrivio.ruskin.charting.logger2.views;

import com.jalrivio.ruskin.charting.views.BurstAnnotation;
import com.jalrivio.ruskin.charting.views.ErrorAnnotation;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.RuskinDatasetRenderer;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.charting.views.SegmentedDateAxis;
import com.jalrivio.ruskin.charting.views.TimeStampAnnotation;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

@SuppressWarnings({"unchecked","rawtypes","unused"})
public class L2RuskinChartPanel   extends RuskinChartPanel {

	/** The preference store. */
	@SuppressWarnings("deprecation")
	IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	
	// Only read and written through the accessors at the end of the class; nothing else here
	// checks it.
	private Boolean isZoomable = true;

	
	// Passes a null dataset to the superclass; data reaches the chart only through createChart.
	public L2RuskinChartPanel(Composite parent) {
		super((IDataset) null, parent);
	}

	public L2RuskinChartPanel(IDataset dataset, Composite parent) {
		super((IDataset) null, parent);
	}
	
	/**
	 * Builds the chart datasets.
	 * 
	 * @param dataset
	 *            to be transformed.
	 * @return an array of the generated datasets.
	 */
	@Override
	public XYDataset[] buildChartDatasets(IDataset dataset,
			IRuskinChannel selectedChannel) {
		// A null dataset yields one empty collection, so callers always get an array of length one
		// or more.
		if (dataset == null) {
			XYDataset[] result = new XYDataset[1];
			result[0] = new XYSeriesCollection();
			return result;
		}

		dataset.getEngineeringTypes();
		List<XYSeriesCollection> result = new ArrayList<XYSeriesCollection>();
		List<? extends IRuskinChannel> allChannels;

		// The inherited isRawChannels flag chooses between raw and engineering channels for every
		// series built below.
		if (isRawChannels) {
			allChannels = dataset.getAllRawChannels();
		} else {
			allChannels = dataset.getAllEngineeringChannels();
		}

		for (IRuskinChannel ch : allChannels) {

			IChannelType channelType = ch.getType();

			// With a selected channel (channel plot mode), each channel is rebuilt as a new series
			// whose x is the selected channel's value and whose y is this channel's value at the
			// same row. For example, selected y 12.5 and channel y 4.1 at row 3 give the point
			// (12.5, 4.1). Rows where the selected channel is null are dropped.
			if (selectedChannel != null) {
				if (channelType.equals(selectedChannel.getType())) {
					showHideChannelsByType(channelType, false);
				}
				IRuskinChannel newMeasuredChannel = new L2MeasuredChannel(
						channelType.getKey());
				if (isRawChannels) {
					// For raw channels the raw marker is stripped from the key to build a measured
					// channel, whose type then seeds the L2RawChannel that replaces it.
					String rawKey = channelType.getKey().replace(L2ChannelKeyEnum.RAW.getKey(), "");
					newMeasuredChannel =  new L2MeasuredChannel(rawKey);
					newMeasuredChannel = new L2RawChannel(newMeasuredChannel
							.getType());
				}
				// Runs over this channel's row count and reads the selected channel at the same
				// indices, so the selected channel must have at least that many rows.
				for (int rowIndex = 0; rowIndex < ch.getItemCount(); rowIndex++) {
					if(selectedChannel.getY(rowIndex)!=null){
						newMeasuredChannel.add(selectedChannel.getY(rowIndex), ch
							.getY(rowIndex));
					}
				}
				ch = newMeasuredChannel;
			}
			// Groups by type: a channel joins the collection whose first series has its type, or
			// else starts a new one. Channel types A, B, A give two collections, [A, A] and [B],
			// in order of first appearance.
			boolean added = false;
			for (XYSeriesCollection series : result) {
				if (((IRuskinChannel) series.getSeries(0)).getType()
						.equals(channelType)) {
					// Every channel must be an L2RuskinChannel or this cast fails.
					series.addSeries((L2RuskinChannel) ch);
					added = true;
				}
			}
			if (!added) {
				XYSeriesCollection serie = new XYSeriesCollection();
				serie.addSeries((L2RuskinChannel) ch);
				result.add(serie);
			}
		}

		return result.toArray(new XYDataset[result.size()]);

	}
	
	@Override
	public JFreeChart createChart(IDataset dataset) throws Exception {
		XYPlot plot = new XYPlot();

		IRuskinChannel channel = null;

		// In channel plot mode the domain axis shows the engineering channel of axisChannelType.
		// Horizontal orientation puts that axis vertically on the left.
		if (isChannelPlotMode()) {
			// recover channel from type
			for (IRuskinChannel ch : dataset.getAllEngineeringChannels()) {
				if (ch.getType().equals(axisChannelType)) {
					channel = ch;
					break;
				}
			}
			// Fails if no engineering channel has the requested type.
			if (channel == null) {
				throw new Exception("channel not found");
			}
			// create domain axis
			NumberAxis domainAxis = new NumberAxis(channel.getLabel());
			domainAxis.setAutoRangeStickyZero(false);
			domainAxis.setAutoRangeIncludesZero(false);

			// A depth domain axis is inverted so depth increases downward.
			if (channel.getType().getKey().equals(L2ChannelKeyEnum.DEPTH.getKey())) {
				domainAxis.setInverted(true);
			}

			plot.setDomainAxis(domainAxis);
			plot.setOrientation(PlotOrientation.HORIZONTAL);
		} else {
			// In time mode the domain axis has no margins and skips the dataset's breaks.
			SegmentedDateAxis domainAxis = new SegmentedDateAxis(Messages.RuskinChartPanel_0,
					dataset.getNormalizedTimeZone());
			domainAxis.setUpperMargin(0.0);
			domainAxis.setLowerMargin(0.0);
			domainAxis.addBreaks(dataset.getBreaks());
			plot.setDomainAxis(domainAxis);
			plot.setOrientation(PlotOrientation.VERTICAL);
		}
		// The final false turns the legend off.
		ruskinChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot,false);
		ruskinChart
				.setBackgroundPaint(SWTUtils.toAwtColor(parent.getBackground()));
		ruskinChart.setAntiAlias(true);

		XYDataset[] data = null;
		int count = 0;
		// Time mode uses the inherited one-argument overload; channel mode passes the selected
		// channel so every series is re-based on it.
		if (!isChannelPlotMode()) {
			data = buildChartDatasets(dataset);
		} else {
			data = buildChartDatasets(dataset, channel);
		}
		// One flag per collection, set in the series loop below.
		isRepeatedChannel = new boolean[data.length];

		Font font = new Font("Lucida Sans Unicode", Font.PLAIN, 12);

		
		for (int i = 0; i < data.length; i++) {
			ruskinChart.getXYPlot().setDataset(i, data[i]);
			// An empty collection keeps its dataset slot but gets no range axis or renderer.
			if (data[i].getSeriesCount() == 0) {
				continue;
			}
			IRuskinChannel ich = (L2RuskinChannel) ((XYSeriesCollection) data[i])
					.getSeries(0);

			// Axis label is the calibration name and the unit in parentheses, e.g. "Temperature
			// (°C)".
			String prefName = new StringBuilder().append(
					ich.getType().getCalibrationName()).append(" (") //$NON-NLS-1$
					.append(ich.getType().getUnit()).append(")").toString(); //$NON-NLS-1$

			Color yAxisColor = RuskinDatasetRenderer.colors[i];
			// Prepare standard axis
			NumberAxis yAxis = new NumberAxis(prefName);
			yAxis.setAutoRangeIncludesZero(false);
			if (font != null) {
				yAxis.setLabelFont(font);
			}

			// Depth range axes are inverted only in time mode; in channel mode depth inversion is
			// handled on the domain axis.
			if (ich.getType().getKey()
					.equals(L2ChannelKeyEnum.DEPTH.getKey()) && !isChannelPlotMode()) {
				yAxis.setInverted(true);
			}
				
			yAxis.setAutoRangeStickyZero(false);
			// Collection i gets range axis i on the left and is mapped to it, so dataset, axis and
			// renderer indices stay aligned.
			ruskinChart.getXYPlot().setRangeAxis(i, yAxis, false);
			ruskinChart.getXYPlot().setRangeAxisLocation(i,
					AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(i, i);
			XYItemRenderer renderer = new RuskinDatasetRenderer();

			for (int iserie = 0; iserie < data[i].getSeriesCount(); iserie++) {
				// In channel mode, series of the selected channel's own type are hidden, since
				// they would plot that channel against itself.
				if (isChannelPlotMode() && ich.getType().equals(channel.getType())) {
					renderer.setSeriesVisible(iserie, false);
				} else {
					renderer.setSeriesVisible(iserie, true);
				}

				// The colour index keeps counting across collections, modulo 8. Collection 0 with
				// two series uses keys 0 and 1, collection 1 starts at key 2, and a ninth series
				// wraps back to key 0.
				int colorId = (count + iserie) % 8;
				String seriesColorKey = PreferenceConstants.CHANNELS_KEY[colorId];
				RGB rgb = StringConverter.asRGB(store
						.getString(seriesColorKey));
				Color cu = new Color(rgb.red, rgb.green, rgb.blue);
				renderer.setSeriesPaint(iserie, cu);

				// The last iteration decides: a one-series collection gets an axis in its series
				// colour, while a collection with more series gets the default axis colour and is
				// marked as repeated.
				if (iserie == 0) {
					yAxisColor = cu;
					isRepeatedChannel[i] = false;
				} else {
					yAxisColor = defaultYAxisColor;
					isRepeatedChannel[i] = true;
				}
				yAxis.setAxisLinePaint(yAxisColor);
				yAxis.setTickMarkPaint(yAxisColor);
				yAxis.setLabelPaint(yAxisColor);
				yAxis.setTickLabelPaint(yAxisColor);
				yAxis.setAutoRange(true);
			}
			count += data[i].getSeriesCount();
			ruskinChart.getXYPlot().setRenderer(i, renderer, true);
		}
		
		// Each timestamp's visibility comes from the preference. Timestamps marked BST get a burst
		// annotation, and all others get a plain timestamp annotation.
		for (int i = 0; i < dataset.getTimestamps().size(); i++) {
			dataset.getTimestamps().get(i)
					.setVisible( store
							.getBoolean("DEFAULT_SHOW_TIME_STAMPS_KEY"));

			TimeStampAnnotation annotation = null;
			if (dataset.getTimestamps().get(i).getTimeStamp() != null && dataset.getTimestamps().get(i).getTimeStamp().equals(RuskinTimestamp.BST)) {
				annotation = new BurstAnnotation(dataset.getTimestamps().get(i));

			} else {
				annotation = new TimeStampAnnotation(dataset.getTimestamps().get(i));

			}
			ruskinChart.getXYPlot().addAnnotation(annotation);
		}
		// Logger errors get the same treatment, each with an error annotation.
		for (int i = 0; i < dataset.getErrors().size(); i++) {
			dataset.getErrors().get(i)
					.setVisible( store
							.getBoolean("DEFAULT_SHOW_LOGGER_ERRORS_KEY"));

			ErrorAnnotation annotation = new ErrorAnnotation(dataset.getErrors().get(i));
			ruskinChart.getXYPlot().addAnnotation(annotation);
		}

		// Registers this panel for changes to the common plugin preferences.
		com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences()
				.addPropertyChangeListener(this);
		setChart(ruskinChart);
		
		// hide channels
		for (int g = 0; g < getChart().getXYPlot().getDatasetCount(); g++) {

			XYDataset d = ruskinChart.getXYPlot().getDataset(g);
			XYItemRenderer renderer = ruskinChart.getXYPlot().getRenderer(g);
			boolean isAxisVisible = false;

			for (int iSeries = 0; iSeries < d.getSeriesCount(); iSeries++) {
				if (channelVisible.get(g) == null) {
					channelVisible.put(g, new HashMap<Integer, Boolean>());
				}
				if (channelVisible.get(g).get(iSeries) == null) {
					channelVisible.get(g).put(iSeries, true);
				}

				boolean visisble = channelVisible.get(g).get(iSeries)
						.booleanValue();
				
				renderer.setSeriesVisible(iSeries, visisble);

				if (visisble) {
					isAxisVisible = true;
				}

			}

			if (areAxesVisible) {
				getChart().getXYPlot().getRangeAxis(g)
						.setVisible(isAxisVisible);
			} else {
				getChart().getXYPlot().getRangeAxis(g)
						.setVisible(false);
				visible[g] = isAxisVisible;
			}
		}
	
		return ruskinChart;
	}


	/**
	 * Shows only one channel matching its index. Compatible with multiple axes
	 * using even more than 10 channels.
	 * 
	 * @param channel
	 *            the index of the channel, in the original dataset's order.
	 */

	@Override
	public void showOnlyChannel(int channel) {
		// Each series is matched by the number left in its key after removing the calibration name
		// (without its raw marker), spaces and colons. For example, key "Temperature 3" with
		// calibration name "Temperature" leaves "3", which matches channel 2. A key that does not
		// reduce to an integer makes parseInt throw NumberFormatException.
		Integer nDatasets = getChart().getXYPlot().getDatasetCount();
		Integer nSeries = null;
		XYItemRenderer renderer = null;
		XYDataset dataset = null;
		Boolean axisVisibilty = null;
		IChannelType channelType = null;
		for (int iDataset = 0; iDataset < nDatasets; iDataset++) {
			// get dataset
			dataset = getChart().getXYPlot().getDataset(iDataset);
			nSeries = dataset.getSeriesCount();
			// get renderer
			renderer = getChart().getXYPlot().getRenderer(iDataset);
			axisVisibilty = false;

			for (int iSeries = 0; iSeries < nSeries; iSeries++) {
				if (Integer.parseInt(((XYSeriesCollection) dataset)
						.getSeries(iSeries)
						.getKey()
						.toString()
						.replace( ((IRuskinChannel)((XYSeriesCollection) dataset).getSeries(iSeries)).getType().getCalibrationName().replace(L2ChannelKeyEnum.RAW.getKey(),""), "")
						.replace(" ", "")
						.replace(":", "")) == channel + 1 ) {

					channelType = ((IRuskinChannel)((XYSeriesCollection) dataset)
							.getSeries(iSeries)).getType();
					
					renderer.setSeriesVisible(iSeries, true);
					// channelVisible is updated only for datasets that already have a map, which
					// createChart creates for every dataset it hides or shows.
					if(channelVisible.get(iDataset) != null){
						channelVisible.get(iDataset).put(iSeries, true);
					}
					axisVisibilty = true;
					checkAxisForType(channelType);
					if (areAxesVisible) {
						getChart().getXYPlot().getRangeAxis(iDataset)
								.setVisible(axisVisibilty);
					} else {
						visible[iDataset] = axisVisibilty;
					}
				} else {
					// if current channel is not the selected one, and if this
					// is the last
					// channel of the axes, hide axis
					renderer.setSeriesVisible(iSeries, false);
					if(channelVisible.get(iDataset) != null){
						channelVisible.get(iDataset).put(iSeries, false);
					}
					// Once a matching series in this collection has set axisVisibilty, or when
					// axes are hidden, only visible is updated, so later non-matching series do
					// not hide the shown axis. Otherwise the axis itself is hidden.
					if (axisVisibilty || !areAxesVisible) {
						visible[iDataset] = axisVisibilty;
					} else {
						getChart().getXYPlot().getRangeAxis(iDataset)
								.setVisible(axisVisibilty);
					}

				}
			}
		}
		// Listeners get a general change first, then a channel change.
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Computes the screen area of the averaging zone.
	 * 
	 * @return the zone rectangle, or null if no zone is to be drawn
	 */
	private Rectangle calcAvgZone() {
		// Calibration-like modes (TCal, calibration, MS310) need lastValueIndex to be at least
		// nStat. Other modes need a real trace item (not -1) and time mode. Turning drawAvg off
		// gives null in both cases.
		if(isTCal || isCalibration || isMS310){
			if (lastValueIndex == null || !drawAvg || lastValueIndex < nStat) {
				return null;
			}
		}else{
			if (verticalTraceLineItem == null || !drawAvg || isChannelPlotMode() || verticalTraceLineItem==-1) {
				return null;
			}
		}
		
		
		// The edge matches the orientation set in createChart: left in channel mode, bottom in
		// time mode.
		RectangleEdge domainAxisLocation = isChannelPlotMode()?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		// get domain axis
		ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
		double valueStopped;
		// The zone ends at the last item of series 0 in calibration-like modes, and at the traced
		// item otherwise.
		if(isTCal || isCalibration || isMS310){
			int itemCount = ((XYPlot) getChart().getPlot()).getDataset(0)
					.getItemCount(0);
			// check if std has already render a line
			if (itemCount < lastValueIndex) {
				return null;
			}
			valueStopped = ((XYPlot) getChart().getPlot()).getDataset(0)
					.getXValue(0, itemCount - 1);
		}else{
			valueStopped = ((XYPlot) getChart().getPlot()).getDataset(0)
					.getXValue(0, verticalTraceLineItem);
		}
		
		int widthStopped = (int) domainAxis
				.valueToJava2D(valueStopped, SWTUtils
						.toAwtRectangle(getScreenDataArea()),
						domainAxisLocation);

		// The width in pixels is the screen distance between 0 and the span of nStat - 1 samples.
		// Burst and wave modes use the bursting interval; other modes use the sample period in
		// milliseconds. For example, nStat 10 with a 1000 ms period spans 9000 ms.
		double startXchart = domainAxis.valueToJava2D(0, SWTUtils
				.toAwtRectangle(getScreenDataArea()),
				domainAxisLocation);
		long width;
		if( ((L2Dataset) getRuskinDataset()).getSamplingMode().equals(L2SamplingMode.BURST) 
				||  ((L2Dataset) getRuskinDataset()).getSamplingMode().equals(L2SamplingMode.WAVE)){
			 width = (long) Math
						.abs(
								(domainAxis
										.valueToJava2D(
												(nStat - 1)
														* ((L2Dataset) getRuskinDataset()).getBurstingInterval().intValue(),
												SWTUtils
														.toAwtRectangle(getScreenDataArea()),
												domainAxisLocation))
										- startXchart);
			 
		}
		else{
			 width = (long) Math
						.abs(
								(domainAxis
										.valueToJava2D(
												(long)(nStat - 1)
														* getRuskinDataset()
																.getSamplePeriod()
																.getMillis(),
												SWTUtils
														.toAwtRectangle(getScreenDataArea()),
												domainAxisLocation))
										- startXchart);
		}

		Rectangle screenDataArea = getScreenDataArea();
		Rectangle result = new Rectangle(0, 0, 0, 0);
		// The zone is clipped at the left of the data area. With the area starting at x 50, the
		// zone ending at 200 and width 300, this gives x 50 and width 150.
		result.x = (int) Math.max(widthStopped - width,
				screenDataArea.x);
		result.y = screenDataArea.y;

		result.width = (int) Math.min(width, widthStopped
				- screenDataArea.x);
		result.height = screenDataArea.height;

		return result;

	}

	/**
	 * Draws a translucent rectangle over the averaging zone.
	 * 
	 * @param gc
	 *            Effective gc for screen
	 */
	@Override
	protected void drawAvgZone(GC gc) {
		// Fills the zone in dark yellow at alpha 50 so the data stays visible underneath.
		Rectangle avgZone = calcAvgZone();
		if (avgZone != null) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
			gc.setAlpha(50);
			gc.fillRectangle(avgZone);
		}
	}
	
	public Boolean isZoomable() {
		return this.isZoomable;
	}
	
	public void setIsZoomable(Boolean z){
		this.isZoomable = z;
	}

}
