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
import com.jalrivio.ruskin.data.logger2.L2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ThumbnailDataset;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.eclipse.swt.graphics.Cursor;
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

public class RuskinThumbnailChartPanel extends AbstractScrollableThumbnailChartComposite implements Preferences.IPropertyChangeListener, KeyListener {
	
	IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
	private static final long serialVersionUID = 5959635429300502866L;

	protected List<RuskinDatasetRenderer> renderers;
	
	private transient List<ChartProgressListener> chartProgressListeners;
	
	protected IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
	private IDataset ruskinDataset;

	private boolean isChannelMode = false;
	
	protected IChannelType axisChannelType = null;
	
	private boolean previousXChannelIsVisible = true;
	
	protected boolean drawAvg;
	protected int nStat = 100;
	protected Integer lastValueIndex = 0;
	protected boolean isTCal = false;
	protected boolean isCalibration = false;
	protected boolean isMS310 = false;
	private Integer[] calibrationPoints;
	private Integer stdSampleSize;
	
	protected Color defaultYAxisColor = Color.gray;

	
	protected boolean[] isRepeatedChannel;
	
	/** Set this flag to true for the entire display to be measured values of raw
	 * channels. Defaults to false.
	 */
	protected boolean isRawChannels = false;
	public boolean isRawChannels() {
		return isRawChannels;
	}

	public void setRawChannels(boolean isRawChannels) {
		this.isRawChannels = isRawChannels;
		// The domain range is captured before the chart is replaced, so setSavedDomain can put it
		// back afterwards.
		savedDomain = getChart().getXYPlot().getDomainAxis(0).getRange();
		try {
			setChart(createChart(ruskinDataset));
			// Raw mode always shows measured parent channels. Engineering mode follows the
			// hide-measured preference.
			if(isRawChannels) showHideMeasuredParentChannels(true);
			else showHideMeasuredParentChannels(!store.getBoolean("HIDE_MEASURED_CHANNELS_KEY"));
			showLegend(isLegendVisible());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// RAW_TOGGLE is fired before KEY.
		fireDisplayChanged(DisplayChangeEventType.RAW_TOGGLE);
		fireDisplayChanged(DisplayChangeEventType.KEY);
	}
	
	public void setSavedDomain(){
		XYPlot plot = this.getChart().getXYPlot();
		ValueAxis dom = plot.getDomainAxis(0);
		dom.setRange(savedDomain);
	}

	private boolean isLegendVisible = false;
	protected boolean areAxesVisible = true;
	
	/**
	 * @return true if a legend is visible.
	 */
	public boolean isLegendVisible() {
		return isLegendVisible;
	}

	/**
	 * Set whether or not a legend is visible.
	 * @param isLegendVisible true to set it visible.
	 */
	public void setLegendVisible(boolean isLegendVisible) {
		this.showLegend(isLegendVisible);
		this.isLegendVisible = isLegendVisible;
	}

	private boolean isLive;
	protected JFreeChart ruskinChart;
	protected Map<Integer, Map<Integer, Boolean>> channelVisible = new HashMap<Integer, Map<Integer,Boolean>>();

	private boolean isEngineeringUnits;
	private Range savedDomain;
	private Rectangle previousLeftZone;
	private Rectangle previousRightZone;
	private boolean eventsVisibleDefault = false;
	protected Boolean[] visible;
	private RuskinThumbnailChartPanel.TimerThread timer;
	
	public boolean isEngineeringUnits() {
		return isEngineeringUnits;
	}

	public void setEngineeringUnits(boolean isEngineeringUnits) {
		this.isEngineeringUnits = isEngineeringUnits;
	}
	
	/**
	 * Constructs a new chart panel containing the specified chart with an empty
	 * RuskinDataset
	 * 
	 * @param parent
	 */
	public RuskinThumbnailChartPanel(Composite parent) {
		this(null, parent);
	}

	/**
	 * Standard Constructor for RuskinChartPanel
	 * @param dataset 	RuskinDataset
	 * @param parent
	 */
	public RuskinThumbnailChartPanel(RuskinDataset dataset, Composite parent) {

		super(null,parent);
		// With a null dataset no chart is built here.
		setRuskinDataset(dataset);
		this.setEventsVisibleDefault(store.getBoolean("DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS"));
		this.canvas.addKeyListener(this);
		// The progress listener list only exists from this point on.
		chartProgressListeners = new ArrayList<ChartProgressListener>(1);
	}




	/**
	 * Creates a new dataset for a chart from a Ruskin FreeChart RuskinDataset
	 * containing IRuskinChannels
	 * 
	 * @param RuskinDataset
	 * @return
	 */
	public XYDataset[] createChartDatasets(RuskinDataset RuskinDataset){
		// A null dataset yields a single empty collection rather than an empty array.
		if (RuskinDataset == null){
			return new DynamicTimeSeriesCollection[]{
					new DynamicTimeSeriesCollection(0,0)
			};
		}
		int i=0;
		Second second = new Second();
		final RuskinTimeSeriesCollection collection = new RuskinTimeSeriesCollection(RuskinDataset.getEngineeringChannelCount(), RuskinDataset.getNSamples(),second, TimeZone.getDefault());
		collection.setTimeBase(second);
		for (i = 0; i < RuskinDataset.getEngineeringChannelCount(); i++) {
			IChannelType type = RuskinDataset.getEngineeringChannel(i).getType();
			int itemCount = RuskinDataset.getEngineeringChannel(i).getItemCount();
			float[] a = new float[itemCount];
			debugLogger.error("*THIS DOES NOT HANDLE NULLS CORRECTLY!");
			for(int j=0;j<itemCount;j++){
				// Values are stored as absolute floats, so negative readings are plotted as
				// positive.
				a[j] = Math.abs(RuskinDataset.getEngineeringChannel(i).getY(j).floatValue());
			}
			collection.addSeries(a,i,type.getCalibrationName());
		}

		return new XYDataset[]{
				collection
		};
	}

	/**
	 * Builds a collection of datasets from a Ruskin IDataSet
	 * @param dataset
	 * @return
	 */
	public XYDataset[] buildChartDatasets(IDataset dataset){
		return buildChartDatasets(dataset, null);
	}

	/**
	 * Builds a collection of datasets from a Ruskin IDataSet using an optional independent axis channel.
	 * When a channel is specified the x-values are taken from that channel instead of time.
	 * @param dataset
	 * @param axisChannel the channel to use as the x axis (or null for the time axis)
	 * @return
	 */
	public XYDataset[] buildChartDatasets(IDataset dataset, IRuskinChannel axisChannel){
		if (dataset==null) return new XYDataset[]{
				new XYSeriesCollection()
		};
		dataset.getEngineeringTypes();

		//iterate over all existing channel types and add series to datasets container
		List<XYSeriesCollection> datasetcollection = new ArrayList<XYSeriesCollection>();

		List<IRuskinChannel> channels;
		if(isRawChannels){
			channels = dataset.getAllRawChannels();
		} else{
			channels = dataset.getAllEngineeringChannels();
		}
		for(IRuskinChannel channel:channels){
			IChannelType type = channel.getType();
			if(axisChannel != null){
				// The axis channel's own type is hidden, since it is plotted against itself.
				if(type.equals(axisChannel.getType())){
					showHideChannelsByType(type, false);
				}
				
				//rebuild the channel with the axis channel's values as x values
				IRuskinChannel c = new MeasuredChannel(type.getKey());
				if(isRawChannels){
					// In raw mode the RAW part of the key is removed to find the measured type,
					// and a raw channel of that type is created to hold the points.
					String typeKey = type.getKey().replace(ChannelKeyEnum.RAW.getKey(), "");
					IRuskinChannel tempMeasuredChannel = new MeasuredChannel(typeKey);
					c = new RawChannel(tempMeasuredChannel.getType());
				}
				// Each channel is rebuilt so that its x values are the axis channel's y values at
				// the same index. Items where the axis value is null are dropped.
				for (int i = 0; i < channel.getItemCount(); i++) {
					if(axisChannel.getY(i) != null){
						c.add(axisChannel.getY(i), channel.getY(i));
					}
				}
				channel = c;
			}
			
			boolean appended = false;
			// Channels of the same type share one collection, and so share one range axis. The
			// type is taken from the collection's first series.
			for(XYSeriesCollection coll :datasetcollection){
				if(((IRuskinChannel) coll.getSeries(0)).getType().equals(type)){
					coll.addSeries((RuskinChannel) channel);
					appended=true;
				}
			}

			if(!appended){
				XYSeriesCollection collection = new XYSeriesCollection();
				if(channel instanceof L2RuskinChannel){
					collection.addSeries((L2RuskinChannel)channel);
				} else {
					collection.addSeries((RuskinChannel)channel);
				}
				datasetcollection.add(collection);
			}
		}
		
		return datasetcollection.toArray(new XYDataset[datasetcollection.size()]);
	}
	
	public List<IRuskinChannel> getVisibleChannels(){
		List<IRuskinChannel> l = new ArrayList<IRuskinChannel>();
		int j = getChart().getXYPlot().getDatasetCount();
		for(int i = 0; i<j;i++){
			XYSeriesCollection ds = (XYSeriesCollection) getChart().getXYPlot().getDataset(i);
			XYItemRenderer r = getChart().getXYPlot().getRenderer(i);
			int seriesCount = ds.getSeriesCount();
			for(int d = 0; d<seriesCount;d++){
				if(r.isSeriesVisible(d))l.add((IRuskinChannel) ds.getSeries(d));
			}
		}
		return l;
	}
	
	public List<IRuskinChannel> getAllChannels(){
		List<IRuskinChannel> l = new ArrayList<IRuskinChannel>();
		int j = getChart().getXYPlot().getDatasetCount();
		for(int i = 0; i<j;i++){
			XYSeriesCollection ds = (XYSeriesCollection) getChart().getXYPlot().getDataset(i);
			int seriesCount = ds.getSeriesCount();
			for(int d = 0; d<seriesCount;d++){
				l.add((IRuskinChannel)ds.getSeries(d));
			}
		}
		return l;
	}

	/**
	 * Shifts the horizontal range
	 *  @param delta value to add to current lower/upper bounds
	 */
	@Override
	public void shiftHorRange(double delta) {
		ValueAxis[] hAxes = getHorizontalAxes();
		if(hAxes == null) return;
		debugLogger.error("delta: "+delta);
		for (int i = 0; i < hAxes.length; i++) {
			hAxes[i].setRange(hAxes[i].getLowerBound() + delta, hAxes[i].getUpperBound()+delta);
		}
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	/**
	 * Shifts the horizontal range
	 *  @param percent fraction of the range to shift the current lower/upper bounds by
	 */
	@Override
	public void shiftHorRangePercent(double percent) {
		ValueAxis[] hAxes = getHorizontalAxes();
		if(hAxes == null) return;
		for (int i = 0; i < hAxes.length; i++) {
			// This shifts each axis by a fraction of its own length. For example, a range of
			// 0..100 with percent 0.1 becomes 10..110.
			hAxes[i].zoomRange(percent,1.0+percent);
		}
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}
	

	
	

	/**
	 * Shifts the vertical range
	 * @param delta value to add to current lower/upper bounds
	 */
	@Override
	public void shiftVerRange(double delta) {
		ValueAxis[] vAxes = getVerticalAxes();
		if(vAxes == null) return;
		double w = vAxes[0].getRange().getLength();
		for (int i = 0; i < vAxes.length; i++) {
			// Non-inverted axes move opposite to delta, and inverted axes move with it.
			int k = (vAxes[i].isInverted())? 1 : -1;
			// Delta is scaled by each axis's length relative to the first axis, so every axis
			// moves by the same fraction of its span. For example, with a first axis of length 10
			// and another of length 50, a delta of 1 shifts the second by 5.
			double v = delta*vAxes[i].getRange().getLength()/w;
			
			vAxes[i].setRange(vAxes[i].getLowerBound() + k*v, vAxes[i].getUpperBound()+k*v);
		}
		forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
	
	private int getFirstVisibleRange(){
		// Returns -1 when no range axis is visible.
		int visrange = -1;
		for(int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++){
			if(getChart().getXYPlot().getRangeAxis(i).isVisible()) {
				visrange = i;
				break;
			}
		}
		return visrange;
	}
	

	public Range getVisibleHorRange() {
		return getHorizontalAxis().getRange();
	}
	
	public Range getVisibleVerRange() {
		return getVerticalAxis().getRange();
	}

	public Range getWholeHorRange() {
		Range range = null;
		ValueAxis axis = null;
		if(getChart()==null) return null;
		// VERTICAL orientation is time mode, where the domain is horizontal. In channel mode the
		// range axes run horizontally, so the roles swap.
		if(getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL){
			range = iterateVisibleXYDomainBounds();
			axis = getChart().getXYPlot().getDomainAxis();
		}
		else{
			int visrange = getFirstVisibleRange();
			if( visrange == -1) {
				debugLogger.info("no visible range found");
				return null;
			}
			range = iterateVisibleXYRangeBounds(getChart().getXYPlot().getDataset(visrange), getChart().getXYPlot().getRenderer(visrange));
			axis = getChart().getXYPlot().getRangeAxis();
		}
		
		if(range == null) return null;
		range = Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
		return range;
	}

	public Range getWholeVerRange() {
		Range range = null;
		ValueAxis axis = null;
		if(getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL){
			int visrange = getFirstVisibleRange();
			if( visrange == -1) {
				debugLogger.info("no visible range found");
				return null;
			}
			range = iterateVisibleXYRangeBounds(getChart().getXYPlot().getDataset(visrange), getChart().getXYPlot().getRenderer(visrange));
			axis = getChart().getXYPlot().getRangeAxis();
			}
		else{
			range = iterateVisibleXYDomainBounds();
			axis = getChart().getXYPlot().getDomainAxis();
		}
		
		if(range == null) return null;
		range = Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
		return range;
	}
	
	public boolean isHorRangeInverted() {
		if(getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL){
			return false;
		}
		int visrange = getFirstVisibleRange();
		if( visrange == -1) {
			return false;
		}
		return getChart().getXYPlot().getRangeAxis(visrange).isInverted();
	}

	public boolean isVerRangeInverted() {
		if(getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL){
			int visrange = getFirstVisibleRange();
			if( visrange == -1) {
				return false;
			}
			return getChart().getXYPlot().getRangeAxis(visrange).isInverted();
		}
		return getVerticalAxis().isInverted();
	}

	public IDataset getRuskinDataset() {
		return ruskinDataset;
	}
	public void setRuskinDataset(IDataset ruskinDataset) {
		// A null dataset is ignored, and the previous dataset and chart stay in place.
		if(ruskinDataset== null) {
			
			return;
		}
		this.ruskinDataset = ruskinDataset;
		try {
			//Remove the progress listener if its already added as it will be reattached after chart creation
			if(getChart()!=null){
				getChart().removeProgressListener(this);
			}
			setChart(createChart(this.ruskinDataset));
			showLegend(isLegendVisible());
			getChart().addProgressListener(this);
			showHideMeasuredParentChannels(!store.getBoolean("HIDE_MEASURED_CHANNELS_KEY"));
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			getChart().getXYPlot().getDataset(i);
		}

		this.restoreAutoBounds();
		// visible is reallocated to the new axis count, which drops any saved hidden-axis states.
		visible = new Boolean[getChart().getXYPlot().getRangeAxisCount()];
	}

	
	/**
	 * Add a listener for chartProgress events.
	 * 
	 * @param l
	 *            the listener to add.
	 */
	public void addChartProgressListener(ChartProgressListener l) {
		this.chartProgressListeners.add(l);
	}

	/**
	 * Removes a chart progress listener.
	 * 
	 * @param l
	 *            the listener.
	 */
	public void removeChartProgressListener(ChartProgressListener l) {
		this.chartProgressListeners.remove(l);
	}

	@Override
	public void chartProgress(ChartProgressEvent event) {
		notifyChartProgressListeners(event);
	}
	
	/**
	 * Notifies all registered listeners of a {@link ChartProgressEvent}.
	 * 
	 * @param event
	 *            the event.
	 */
	public void notifyChartProgressListeners(ChartProgressEvent event) {

		for (ChartProgressListener l : this.chartProgressListeners) {
			l.chartProgress(event);
		}
	}
	
	@Override
	public void zoomInVerRange(){}

	@Override
	public void zoomOutVerRange() {}

	private void zoomHorRange(boolean in) {}

	@Override
	public void zoomInHorRange(){}

	@Override
	public void zoomOutHorRange() {}
	
	/**
	 * Zooms in automatically on the data bounds. This requires iterating through all the data
	 * and therefore can be expensive.
	 */
	public void adjustDomain(){
		if(updateBounds){
			Range datarange = iterateVisibleXYDomainBounds();
			if(datarange == null) {
				return;
			}
			ValueAxis domainAxis = getChart().getXYPlot().getDomainAxis();
			Range expandedRange = Range.expand(datarange, domainAxis.getLowerMargin(), domainAxis.getUpperMargin());
			domainAxis.setRange(expandedRange);
		}
	}
	
	/**
	 * Adjust the range.
	 * This can be costly as it depends on iterating through an ever increasing dataset length in some cases.
	 */
	public void adjustRange(){
		if(!updateBounds) return;
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			ValueAxis rangeAxis = getChart().getXYPlot().getRangeAxis(i);
			if((rangeAxis != null) && rangeAxis.isVisible()) {
				XYDataset dataset = getChart().getXYPlot().getDataset(i);
				if(dataset == null) continue;
				Range dataBounds = iterateVisibleXYRangeBounds(dataset, getChart().getXYPlot().getRenderer(i));
				if(dataBounds == null) continue;
				Range expandedRange = Range.expand(dataBounds,rangeAxis.getLowerMargin(), rangeAxis.getUpperMargin());
				rangeAxis.setRange(expandedRange);
			}
		}
	}
	
	/**
	 * Recalculates the bounds from the visible items and applies these auto bounds to the chart
	 */
	@Override
	public void restoreAutoBounds() {
		// The zoom is cleared and updateBounds forced before recomputing bounds; adjustDomain and
		// adjustRange do nothing without it. The domain is recomputed before the range.
		isZoomed = false;
		updateBounds = true;
		adjustDomain();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		adjustRange();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
		forceRedraw();
	}

	/**
	 * Determine the range for a dataset from an XYDataset and the settings for
	 * visibility (using a renderer).
	 * 
	 * @param dataset dataset to process
	 * @param renderer renderer for visibility checks
	 * @return range of a dataset using the visibility settings from renderer
	 * @see RuskinThumbnailChartPanel#iterateVisibleXYDomainBounds()
	 */
	public Range iterateVisibleXYRangeBounds(XYDataset dataset, XYItemRenderer renderer) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY; 
		for (int j = 0; j < dataset.getSeriesCount(); j++) {
			if(! ((renderer != null) && renderer.isSeriesVisible(j))) continue;

			int itemCount = dataset.getItemCount(j);
			
			// For MS310 data only the trailing graphlimit*60*6 items count toward the y bounds.
			// For example, a limit of 5 gives 1800 items. A limit of 0, or fewer items than that,
			// scans the whole series.
			if(ruskinDataset.isMicroSalinometer()){
				//For MS310 dataset, only the last samples within the graph limit are displayed as the graph scrolls.
				Integer graphlimit = Integer.valueOf( dataStore.getInt("MS310_GRAPH_LIMIT") );
				Integer nrSamples = graphlimit * 60 * 6;
				Integer i = itemCount - nrSamples;
				if((i < 0) || (nrSamples==0))i=0;
				for (; i < itemCount; i++) {
					Double value = dataset.getYValue(j, i);
					if(Double.isNaN(value)) continue;
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			} else {
				//Find out how many columns to show by getting the live plot graph limit and multiplying it by 60 -> this will give us how many seconds back we should plot
				//and get this value from the preference store entry relative to the logger that's being streamed from
				Integer i = 0;
				if(ruskinDataset.isLive()){

					Integer graphlimit = dataStore.getInt(ruskinDataset.getLoggerSerial().toString()+"LIVE_PLOT_STREAM_GRAPH_LIMIT");
					Integer nrSamples;
					if(ruskinDataset.isProfiling() && ruskinDataset.isStreaming()){
						// This uses the same item count as the MS310 branch: limit*60*6.
						nrSamples = graphlimit * 60 * 6;
					} else {
						Long timeInMillis =0L;
						//if we're streaming the limit of the abscissa is defined by the sample period, while if dl fetching
						//it is defined by the fetching rate.
						if(ruskinDataset.isStreaming()) {
							// The sample period (or fetching rate) is used in milliseconds.
							// For example, a limit of 10 and a period of 2000 ms give 10*60000/2000 =
							// 300 items.
							timeInMillis = ruskinDataset.getSamplePeriod().getMillis();
						} else {
							//handling dl fetching
							timeInMillis = ruskinDataset.getfetchingRate().getMillis();
						}
						nrSamples=  (int) (graphlimit * 60000L / timeInMillis);
					}

					if(ruskinDataset.isStreaming()){
						i = itemCount - nrSamples;
					}
					else{
						// When not streaming, the limit in minutes is converted to an x span in ms.
						// The scan walks back from the last item to the first item whose x is not
						// above lastX minus that span.
						Long xValue = graphlimit * 60L * 1000;
						if((xValue != 0) && (itemCount > 0)){
							Long xLastValue = Long.valueOf(Double.valueOf(dataset.getXValue(j, itemCount - 1)).longValue()) ;
							xLastValue = xLastValue - xValue;
							Double xThreshold = xLastValue.doubleValue();
							Integer k = itemCount - 1;

							while ((k > 0) && (dataset.getXValue(j, k) > xThreshold)){
								k--;
							}
							i = k;
						}
					}
					// A negative start, or a zero item count, falls back to scanning from item 0.
					if((i < 0) || (nrSamples==0))i=0;
				}
				
				for (; i < itemCount; i++) {
					Double value = dataset.getYValue(j, i);
					// NaN values are skipped, so they never widen or collapse the bounds.
					if(Double.isNaN(value)) continue;
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
		}
		// If no visible series had a numeric value, the method falls back to a 0..1 range so the
		// axis is never empty.
		if (min == Double.POSITIVE_INFINITY) {
			return new Range(0,1);
		}
		// A flat series gets a span of 1 around its value. For example, 3.0 becomes 2.5..3.5,
		// because a zero-length range cannot be drawn.
		if (min == max){
			debugLogger.trace("Y axis range length is null, expanding it a little...");
			min = min - 0.5;
			max = max + 0.5;
			debugLogger.trace("Y axis range length is now: "+min+"::"+max);
		}
		debugLogger.trace("setting range: "+min+" to "+max);
		return new Range(min, max);
	}
	
	/**
	 * Goes through all the visible profiles currently open
	 */
	public Range iterateVisibleXYDomainBounds() {
		Double minX = Double.POSITIVE_INFINITY;
		Double maxX = Double.NEGATIVE_INFINITY;
		// Each visible series with items overwrites minX and maxX. The result therefore reflects
		// the last such series across all datasets. It is null when none had items.
		for(int nDS = 0; nDS < getChart().getXYPlot().getDatasetCount(); nDS++){
			XYDataset dataset = getChart().getXYPlot().getDataset(nDS);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(nDS);
			if(dataset != null) {
				for (int j = 0; j < dataset.getSeriesCount(); j++) {
					if(! ((renderer != null) && renderer.isSeriesVisible(j))) continue;
					
					int itemCount = dataset.getItemCount(j);
					
					if(ruskinDataset.isMicroSalinometer()){
						if (itemCount > 0) {
							maxX = dataset.getXValue(j, itemCount -1);
							// For MS310 data the domain spans the graph limit in minutes back from
							// the last x. For example, a limit of 5 gives 300000 ms. A limit of 0
							// spans from the first item.
							Long timeInMillis = Integer.valueOf( dataStore.getInt("MS310_GRAPH_LIMIT") ).longValue() * 60 * 1000 ;
							if(timeInMillis != 0){
								minX = Long.valueOf(maxX.longValue() - timeInMillis).doubleValue();
							} else {
								minX = dataset.getXValue(j, 0);
							}
						}
					} else {
						if (itemCount > 0) {
							maxX = dataset.getXValue(j, itemCount -1);
							//Find out how many columns to show by getting the live plot graph limit and multiplying it by 60 -> this will give us how many seconds back we should plot
							//and get this value from the preference store entry relative to the logger that's being streamed from 
							Long timeInMillis = Integer.valueOf( dataStore.getInt(ruskinDataset.getLoggerSerial().toString()+"LIVE_PLOT_STREAM_GRAPH_LIMIT") ).longValue() * 60 * 1000 ;
							minX = Long.valueOf(maxX.longValue() - timeInMillis).doubleValue();
							// For live data with a nonzero limit, minX snaps to the x of the first
							// item inside the limit. If the walk reaches item 0, the computed minX
							// is kept. Otherwise the whole series is shown.
							if(timeInMillis != 0 && ruskinDataset.isLive()){
								if (itemCount > 0){
									//Now that we have the graph limit we check how many values go back to such limit starting from the end
									int k = itemCount-1;
									while ((k > 0) && (dataset.getXValue(j, k) > minX)){
										k--;
									}
									if(k != 0){
										minX = dataset.getXValue(j, k);
									}
								}
							}
							else{
								minX = dataset.getXValue(j, 0);
							}
						}
					}
				}
			}
		}
		if(minX == Double.POSITIVE_INFINITY) return null;
		return new Range(minX,maxX);
	}
	
	/**
	 * Creates a JFreeChart chart containing the given RuskinDataSet with a default
	 * xyChart
	 * 
	 * @param ds
	 *            The RuskinDataset for the chart
	 * @return The JFreeChart 
	 * 
	 */	
	public JFreeChart createChart(IDataset ds) throws Exception{

		XYPlot plot = new XYPlot();
		IRuskinChannel displayAsXChannel = null;

		//Axis is not time
		if(isChannelPlotMode()){
			//Iterate over all engineering channels to find the axis channel
			for(IRuskinChannel chan:ds.getAllEngineeringChannels()){
				if(chan.getType().equals(axisChannelType)){
					displayAsXChannel = chan;
					break;
				}
			}
			// In channel plot mode the chosen axis type must exist among the engineering channels.
			// Otherwise no chart is built and callers see the exception.
			if(displayAsXChannel == null) throw new Exception("channel not found");
			NumberAxis a = new NumberAxis(displayAsXChannel.getLabel());

			a.setAutoRangeStickyZero(false);
			a.setAutoRangeIncludesZero(false);

			
			// A depth axis is inverted so that depth increases downwards.
			if(displayAsXChannel.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())){
				a.setInverted(true);
			}
			plot.setDomainAxis(a);
			plot.setOrientation(PlotOrientation.HORIZONTAL);
		} else {
			// Time mode uses zero margins and the dataset's breaks, so gaps in the record are
			// collapsed on the time axis.
			SegmentedDateAxis da = new SegmentedDateAxis(Messages.RuskinChartPanel_0, ds.getNormalizedTimeZone());
			da.setUpperMargin(0);
			da.setLowerMargin(0);
			da.addBreaks(ds.getBreaks());
			plot.setDomainAxis(da);
			plot.setOrientation(PlotOrientation.VERTICAL);
		}
		
		ruskinChart = new JFreeChart("",
				JFreeChart.DEFAULT_TITLE_FONT, plot, false);

		ruskinChart.setBackgroundPaint(SWTUtils.toAwtColor(parent.getBackground()));
		ruskinChart.setAntiAlias(true);

		XYDataset[] xyDatasets = (XYDataset[])null;
	        
		if(!isChannelPlotMode()){
			xyDatasets = buildChartDatasets(ds);
		} else{
			xyDatasets = buildChartDatasets(ds,displayAsXChannel);
		}

		isRepeatedChannel = new boolean[xyDatasets.length];
		int numberOfchannelsPlotted = 0;

		Font font = new Font("Lucida Sans Unicode", Font.PLAIN, 12 );
		
		for (int j = 0; j < xyDatasets.length; j++){
			ruskinChart.getXYPlot().setDataset(j, xyDatasets[j]);

			int seriesnum = xyDatasets[j].getSeriesCount();
			if(seriesnum == 0) continue;
			IRuskinChannel r = (IRuskinChannel) ((XYSeriesCollection) xyDatasets[j]).getSeries(0);
			String axislabel= r.getType().getCalibrationName() + " (" + r.getType().getUnit() +")";
			Color color = RuskinDatasetRenderer.colors[j];
			
			NumberAxis rAxis = new NumberAxis(axislabel);
			rAxis.setAutoRangeIncludesZero(false);
			if(font != null){
				rAxis.setLabelFont(font);
			}
			
			if(r.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey()) && !isChannelPlotMode()){
                rAxis.setInverted(true);
			}
			rAxis.setAutoRangeStickyZero(false);
			
			// Dataset j is always paired with range axis j and renderer j. The visibility methods,
			// adjustRange and checkAxisForType all index the axis by the dataset index.
			ruskinChart.getXYPlot().setRangeAxis(j, rAxis, false);
			ruskinChart.getXYPlot().setRangeAxisLocation(j , AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(j, j);
			
			XYItemRenderer renderer = new RuskinDatasetRenderer();
			for (int i = 0; i < xyDatasets[j].getSeriesCount(); i++) {
				if (isChannelPlotMode() && r.getType().equals(displayAsXChannel.getType())){
					renderer.setSeriesVisible(i, false);
				}
				else{
					renderer.setSeriesVisible(i, true);
				}
				// Colours cycle through the 8 CHANNELS_KEY preferences using a running series
				// count across datasets. For example, the 9th series plotted reuses key 0.
				// propertyChange relies on the same numbering.
				int index = (numberOfchannelsPlotted+i)%8;
				String key = PreferenceConstants.CHANNELS_KEY[index];
				RGB c2 = StringConverter.asRGB(store.getString(key));
				Color colour = new Color(c2.red, c2.green, c2.blue);
				renderer.setSeriesPaint(i, colour);
				Color rangeAxisColor;
				rangeAxisColor = colour;
				// Once a dataset has more than one series, the last loop pass leaves its axis in
				// defaultYAxisColor and marks it repeated. Only single-series axes take the series
				// colour.
				if(i == 0){
						rangeAxisColor = colour;
						isRepeatedChannel[j] = false;
				}else {
					rangeAxisColor = defaultYAxisColor;
					isRepeatedChannel[j] = true;
				}
				rAxis.setAxisLinePaint(rangeAxisColor);
				rAxis.setTickMarkPaint(rangeAxisColor);
				rAxis.setLabelPaint(rangeAxisColor);
				rAxis.setTickLabelPaint(rangeAxisColor);
				rAxis.setAutoRange(true);
			}
			
			numberOfchannelsPlotted += xyDatasets[j].getSeriesCount();
			ruskinChart.getXYPlot().setRenderer(j, renderer, true);
				
		}		

		// Wave-start and burst-start events are always hidden. Other timestamps follow the
		// thumbnail default preference.
		for(int i = 0; i<ds.getTimestamps().size();i++){
			//check that the timestamp in question isnt a wave start/burst start event
			if(ds.getTimestamps().get(i).equals(L2Event.WAVE_START) || ds.getTimestamps().get(i).equals(L2Event.BST_START)){
				ds.getTimestamps().get(i).setVisible(false);
			} else {
				ds.getTimestamps().get(i).setVisible(store.getBoolean("DEFAULT_THUMBNAIL_SHOW_TIME_STAMPS"));
			}
			TimeStampAnnotation annotation;
			// Burst timestamps get a BurstAnnotation, and all others get a plain
			// TimeStampAnnotation.
			if(ds.getTimestamps().get(i).getTimeStamp() != null
					&& ds.getTimestamps().get(i).getTimeStamp().equals(RuskinTimestamp.BST)){
				annotation = new BurstAnnotation(ds.getTimestamps().get(i));
			}
			else{
				annotation = new TimeStampAnnotation(ds.getTimestamps().get(i));
			}
			ruskinChart.getXYPlot().addAnnotation(annotation);
		}

		//Add Logger errors to annotations collection on Plot
		for(int i = 0; i<ds.getErrors().size();i++){
			ds.getErrors().get(i).setVisible(store.getBoolean("DEFAULT_THUMBNAIL_SHOW_LOGGER_ERRORS"));
			ErrorAnnotation annotation = new ErrorAnnotation(ds.getErrors().get(i));
			ruskinChart.getXYPlot().addAnnotation(annotation);
		}
		com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().addPropertyChangeListener(this);
		setChart(ruskinChart);
		
		
		//set initial Renderer visibility
		for (int nDs = 0; nDs < getChart().getXYPlot().getDatasetCount(); nDs++) {
			boolean show = false;
			XYDataset dataset = ruskinChart.getXYPlot().getDataset(nDs);
			XYItemRenderer renderer1 = ruskinChart.getXYPlot().getRenderer(nDs);
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				// channelVisible outlives chart rebuilds, so toggles made before a raw or
				// plot-mode switch are reapplied here. Series seen for the first time default to
				// visible.
				if(channelVisible.get(nDs) == null) channelVisible.put(nDs, new HashMap<Integer, Boolean>());
				if(channelVisible.get(nDs).get(i) == null) channelVisible.get(nDs).put(i, true);
					boolean seriesShow = channelVisible.get(nDs).get(i);
					renderer1.setSeriesVisible(i, seriesShow);
					if(seriesShow) show = true;
			}
			if(areAxesVisible){
				getChart().getXYPlot().getRangeAxis(nDs).setVisible(show);
			}else{
				// While axes are globally hidden, the computed visibility is kept in visible so
				// toggleRangeAxesVisibility can restore it later.
				getChart().getXYPlot().getRangeAxis(nDs).setVisible(false);
				visible[nDs]= show;
			}
		}
		return ruskinChart;
	}
	
	public void addDBAnnotations(IDataset ds){
		if (!(ds instanceof L2Dataset)){
			return;
		}
		L2Dataset l2ds = (L2Dataset)ds;
		
        XYPlot plot = ruskinChart.getXYPlot();
        List< ?> annotations = plot.getAnnotations();
        for(int i=0;i<annotations.size();i++){
            Object a = annotations.get(i);
            if(a instanceof CommentAnnotation){
                plot.removeAnnotation((XYAnnotation) a);
            }
        }
        
		for(RuskinEvent event:(List<RuskinEvent>) (List) l2ds.getPopulatedSampleCommentEvents()){
			plot.addAnnotation(new CommentAnnotation(event));
		}
	}
	
	/**
	 * Show all channels
	 * @param visible
	 */
	public void showHideAll(boolean visible){	

		for (int nDs = 0; nDs < getChart().getXYPlot().getDatasetCount(); nDs++) {
			XYDataset dataset = getChart().getXYPlot().getDataset(nDs);

			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				getChart().getXYPlot().getRenderer(nDs).setSeriesVisible(i,
						visible);
				if(channelVisible.get(nDs) == null) channelVisible.put(nDs, new HashMap<Integer, Boolean>());
				channelVisible.get(nDs).put(i, visible);
			}
			if(areAxesVisible){
				getChart().getXYPlot().getRangeAxis(nDs).setVisible(visible);
			}else this.visible[nDs]= visible;
		}

	}

	/**
	 * Show hide channels based on their type
	 * @param type
	 * @param show
	 */
	public void showHideChannelsByType(IChannelType type, boolean show) {
		// The dataset index comes from the position of the type in getEngineeringTypes, so the
		// chart's dataset order must match that list.
		int datasetindex = getRuskinDataset().getEngineeringTypes().indexOf(type);
		if (datasetindex == -1) {
			return;
		}

		XYDataset xyds = getChart().getXYPlot().getDataset(datasetindex);
		if (xyds == null) {
			return;
		}
		XYItemRenderer r = getChart().getXYPlot().getRenderer(datasetindex);
		for (int i = 0; i < xyds.getSeriesCount(); i++) {
			r.setSeriesVisible(i, show);
			if(channelVisible.get(datasetindex) == null) channelVisible.put(datasetindex, new HashMap<Integer, Boolean>());
			channelVisible.get(datasetindex).put(i, show);
		}
		if(areAxesVisible){
			ValueAxis rangeAxis = getChart().getXYPlot().getRangeAxis(datasetindex);
			rangeAxis.setVisible(show);
		}else visible[datasetindex]= show;
	}
	
	/**
	 * Controls the visibility and the range being plotted for the line
	 * @param datasetNo : Number of the collection for the series
	 * @param seriesNo : Number of the channel within the collection 
	 */
	public void showHideChannel(int datasetNo, int seriesNo){
	
		//fetch current visibility for channel and toggle it
		XYItemRenderer r = getChart().getXYPlot().getRenderer(datasetNo);
		IRuskinChannel series = (IRuskinChannel) ((XYSeriesCollection) getChart().getXYPlot().getDataset(datasetNo)).getSeries(seriesNo);
		IChannelType ct = series.getType();	
		boolean visibility = !r.getSeriesVisible(seriesNo);
		r.setSeriesVisible(seriesNo, visibility);
		if(channelVisible.get(datasetNo) == null) channelVisible.put(datasetNo, new HashMap<Integer, Boolean>());
		channelVisible.get(datasetNo).put(seriesNo, visibility);
		
		checkAxisForType(ct);
		
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * handles the key press events visibility of series within the collections and axis visibility
	 * @param channelNumber : the number of the RuskinChannel to turn visible (it's position within the roster where 1 is the first and 2 the second)
	 */
	public void showOnlyChannel(int channelNumber){
		
		ValueAxis rangeAxis = null;
		Integer dcount = getChart().getXYPlot().getDatasetCount();
		IChannelType ct = null;
		for(int i = 0; i<dcount; i++){
			XYDataset ds = getChart().getXYPlot().getDataset(i);
			Integer sdcount = ds.getSeriesCount();
			XYItemRenderer r = getChart().getXYPlot().getRenderer(i);
			Boolean visibility = false;
			for(int j = 0; j<sdcount; j++){
		
				((XYSeriesCollection) ds).getSeries(j).getKey();
				// The channel number is what remains of the series key after the calibration name
				// (without the raw short name), spaces and colons are removed. For example,
				// "Temperature 2" gives 2. Any other leftover text throws NumberFormatException.
				Integer n = Integer.parseInt(new String(((XYSeriesCollection) ds).getSeries(j).getKey().toString().replace(((IRuskinChannel)(((XYSeriesCollection) ds).getSeries(j))).getType().getCalibrationName().replace(ChannelKeyEnum.RAW.getShortName(), ""), "").replace(" ", "").replace(":", "")));
				// channelNumber is zero-based while the number in the key is one-based.
				if(n == channelNumber + 1){//if the number in the seriesKey matches the number we are trying to show, show the series
					ct = ((IRuskinChannel) ((XYSeriesCollection) ds).getSeries(j)).getType();
					r.setSeriesVisible(j,true);
					// Only datasets that already have a channelVisible entry are recorded here.
					if(channelVisible.get(i) != null)channelVisible.get(i).put(j, true);
					visibility = true;

					checkAxisForType(ct);
					if(areAxesVisible){
						rangeAxis = getChart().getXYPlot().getRangeAxis(i);
						rangeAxis.setVisible(visibility);
					}else visible[i]= visibility;
				}else{
					r.setSeriesVisible(j,false);
					if(channelVisible.get(i) != null) channelVisible.get(i).put(j, false);
					if((!visibility) && areAxesVisible){
						rangeAxis = getChart().getXYPlot().getRangeAxis(i);
							rangeAxis.setVisible(visibility);
					}else visible[i]= visibility;
				}
				
			}
		}
	
	fireDisplayChanged(DisplayChangeEventType.GENERAL);
	fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	

	/**
	 * Show or hide a legend for the chart.
	 * @param show true to show.
	 */
	public void showLegend(boolean show){
		if(show){
			LegendTitle legend = new LegendTitle(getChart().getPlot());
			legend.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
			legend.setBorder(1, 1, 1, 1);
			legend.setBackgroundPaint(Color.white);
			legend.setPosition(RectangleEdge.BOTTOM);
			getChart().addLegend(legend);
		}
		else 	getChart().removeLegend();
	}	
	
	/**
	 * Hides all range axes.
	 * 
	 */
	public void toggleRangeAxesVisibility() {
		ValueAxis rangeAxis = null;
		XYPlot ruskinPlot = getChart().getXYPlot();
		int ra = ruskinPlot.getRangeAxisCount();
		if(visible == null) visible = new Boolean[ra];
		for (int i = 0; i < ra; i++) {
			rangeAxis = ruskinPlot.getRangeAxis(i);
			// When hiding, each axis's current visibility is saved before it is hidden. When
			// showing, the saved values are restored. areAxesVisible must be set before this runs.
			if(!areAxesVisible){
				visible[i]= rangeAxis.isVisible();
				rangeAxis.setVisible(false);
			}
			else rangeAxis.setVisible(visible[i]);
		}
	}
	
	/**
	 * Hides or shows all domain axes depending on axesVisibility
	 * 
	 */
	public void toggleDomainAxesVisibility() {
		ValueAxis domainAxis = null;
		XYPlot ruskinPlot = getChart().getXYPlot();
		int ra = ruskinPlot.getDomainAxisCount();
		if(visible == null) visible = new Boolean[ra];
		for (int i = 0; i < ra; i++) {
			domainAxis = ruskinPlot.getDomainAxis(i);
			domainAxis.setVisible(areAxesVisible);
		}
	}
	
	public void toggleAxesVisibility(boolean visible){
		// The flag must be set first, because both toggle methods read it.
		this.areAxesVisible = visible;
		toggleDomainAxesVisibility();
		toggleRangeAxesVisibility();
	}
	
	/**
	 * Show only channels of the given type.
	 * @param type
	 */
	public void showOnlyChannelType(IChannelType type) {
		int datasetindex = getRuskinDataset().getEngineeringTypes().indexOf(type);
		if (datasetindex == -1) {
			return;
		}

		for (int nDs = 0; nDs < getChart().getXYPlot().getDatasetCount(); nDs++) {
			XYDataset dataset = getChart().getXYPlot().getDataset(nDs);

			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				getChart().getXYPlot().getRenderer(nDs).setSeriesVisible(i,
						datasetindex == nDs);
				if(channelVisible.get(nDs) == null) channelVisible.put(nDs, new HashMap<Integer, Boolean>());
				channelVisible.get(nDs).put(i, datasetindex == nDs);
			}
			if(areAxesVisible) getChart().getXYPlot().getRangeAxis(nDs).setVisible((datasetindex == nDs));
			else visible[nDs]= (datasetindex == nDs);
		}
		
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * For engineering channels show or hide all parent channels
	 * 
	 * @param b true to display all downsampled parent channels
	 */
	public void showHideMeasuredParentChannels(boolean b){
		IChannelType parentType;
		//get all derived channels
		Iterator it = ruskinDataset.getDerivedChannelIterator();
		while( it.hasNext()){
			IChannelType ct = ((IRuskinChannel)it.next()).getType();
			if(ct.getRParents() == null) continue;
			//for each derived channel get its parent
			for (Iterator iterator = ct.getRParents().iterator(); iterator
					.hasNext();) {
				parentType = (IChannelType) iterator.next();
				showHideChannelsByType(parentType,b);
			}
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Show or hide all measured (downsampled parent) channels
	 * @param b true to show
	 */
	public void showHideMeasuredChannels(boolean b){
		Iterator it = ruskinDataset.getMeasuredChannelIterator();
		while( it.hasNext()){
			IChannelType ct = ((IRuskinChannel)it.next()).getType();
			showHideChannelsByType(ct,b);
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Show or hide all derived channels
	 * @param b
	 */
	public void showHideDerivedChannels(boolean b){
		Iterator it = ruskinDataset.getDerivedChannelIterator();
		while( it.hasNext()){
			IChannelType ct = ((IRuskinChannel)it.next()).getType();
			showHideChannelsByType(ct,b);
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Check if a channel type is visible.
	 * @param t
	 * @return
	 */
	public boolean isChannelTypeVisible(IChannelType t){
		boolean visibility = false;
		int datasetindex;
		// Calibration names containing "Raw " are looked up among the raw types, and all others
		// among the engineering types.
		if (t.getCalibrationName().contains("Raw ")) {
			datasetindex = getRuskinDataset().getRawTypes().indexOf(t);
		}
		else {
			datasetindex = getRuskinDataset().getEngineeringTypes().indexOf(t);	
		}
		if (datasetindex == -1) {
			return visibility;
		}

		XYDataset xyds = getChart().getXYPlot().getDataset(datasetindex);
		if (xyds == null) {
			return visibility;
		}
		//set visibility for the axis if any of the available channels is visible
		for (int j = 0; j < xyds.getSeriesCount(); j++) {
			if(getChart().getXYPlot().getRenderer(datasetindex).isSeriesVisible(j)) return true; 
		}
		return visibility;
	}
	
	/**
	 * Toggle the visibility of an axis based on newly selected series within the collection for that channel type
	 * @param t
	 */
	public void checkAxisForType(IChannelType t){
		List<IChannelType> channelTypes = new ArrayList<IChannelType>();
		//create a list of all the displayed channels
		for(int i = 0; i< getChart().getXYPlot().getDatasetCount(); i++){
			// Every dataset must hold at least one series, because its type is read from series 0.
			IChannelType channelType = ((IRuskinChannel) ((XYSeriesCollection) getChart().getXYPlot().getDataset(i)).getSeries(0)).getType();
			channelTypes.add(channelType);
		}
	
		//fetch the index in the axis array for this channel type (as channels are on separate axis)
		int axisIndex = channelTypes.indexOf(t);
		if (axisIndex == -1) {
			return;
		}
	
		//set visibility for the axis if any of the available channels is visible
		boolean show = isChannelTypeVisible(t);
		if(areAxesVisible){
			ValueAxis rangeAxis = getChart().getXYPlot().getRangeAxis(axisIndex);
			rangeAxis.setVisible(show);
			debugLogger.trace("Setting axis "+axisIndex+" visibility to "+show);
		}else{
			visible[axisIndex]= show;
			debugLogger.trace("Not changing axis visibility due to global axes override");
		}
	}
	
	/**
	 * Changes the visibility of the lines for all series.
	 * @param visible if true set to visible
	 */
	public void setRenderDataLines(boolean visible) {
		for (int nDs = 0; nDs < getChart().getXYPlot().getDatasetCount(); nDs++) {
			RuskinDatasetRenderer renderer = (RuskinDatasetRenderer) ((getChart().getXYPlot().getRenderer(nDs)));
			renderer.setBaseLinesVisible(visible);
		}
	}

	/**
	 * Changes the visibility of the points for all series.
	 * @param visible if true set to visible
	 */
	public void setRenderDataPoints(boolean visible) {
		for (int nDs = 0; nDs < getChart().getXYPlot().getDatasetCount(); nDs++) {
			RuskinDatasetRenderer renderer = (RuskinDatasetRenderer) ((getChart().getXYPlot().getRenderer(nDs)));
			
			renderer.setBaseShapesVisible(visible); 
			renderer.setBaseShapesFilled(visible);
		}
	}

	/**
	 * Saves RuskinChart as PDF file
	 * 
	 * @param fileChosen
	 * @param fontMap
	 */
	public void saveChartAsPDF(File fileChosen, FontMapper fontMap){
		RuskinThumbnailChartPanel.ProgressMonitorForPDF monitor = new RuskinThumbnailChartPanel.ProgressMonitorForPDF(fileChosen, fontMap, this.getWidth(), this.getHeight(), this.getChart());
		monitor.run();
	}
	
	/**
	 * Check if the window zones have moved.
	 * @return
	 */
	@Override
	protected boolean haveZonesMoved(){
		Rectangle r = getScreenDataArea();
		Rectangle left = this.calcLeftZone(r);
		Rectangle right = this.calcRightZone(r);
		
		// This also returns true on the first call, while the previous zones are still null, and
		// it caches the new zones.
		if(
				(left != null && (previousLeftZone == null || !left.equals(previousLeftZone))) ||
				(right != null && (previousRightZone == null || !right.equals(previousRightZone)))
				
		){
			this.previousLeftZone = left;
			this.previousRightZone = right;
			debugLogger.error("Zones moved");
			return true;
		}
		return false;
	}
	
	/**
	 * Draw the zone that the sampleSize argument specifies, ending at the selected index.
	 * @param e
	 * @param selectedIndex
	 * @param sampleSize
	 */
	protected void drawAvgZone(PaintEvent e, Integer selectedIndex, Integer sampleSize){
	
		if( (selectedIndex != null)
				&& (sampleSize != null)
				&& drawAvg
				&& !isChannelPlotMode()
				&& selectedIndex!= -1
			){
			//get the x value for this index and convert it to a screen value
			double x = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, selectedIndex);
			RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
			//Convert the x value to pixels
		    ValueAxis  ax = getChart().getXYPlot().getDomainAxis();
			
			int xPos = (int)ax.valueToJava2D(x, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			
			double xAt0 = ax.valueToJava2D(0.0F, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			
			// The pixel span of sampleSize samples is measured from the pixel for value 0. For
			// example, 10 samples of 1000 ms each span 10000 ms.
			long samplesPixelLength = (long)Math.abs(ax.valueToJava2D( sampleSize*getRuskinDataset().getSamplePeriod().getMillis(), SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge) - xAt0); 
			
			//Draw the zone that this sample size defines
			GC gc = e.gc;
			Rectangle r = this.getScreenDataArea();
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
			gc.setAlpha(50);
			Rectangle rZone = new Rectangle(0,0,0,0);
	    	// The zone ends at xPos and is clipped to the left edge of the data area.
	    	rZone.x = (int) Math.max(xPos - samplesPixelLength, r.x);
	    	rZone.y = r.y;
			rZone.width = (int) Math.min(samplesPixelLength, xPos - r.x);
			rZone.height = r.height;
	    	gc.fillRectangle(rZone);
		}
	}
	public void plotChannel() {
		if(!isChannelPlotMode()) return;
		try {
			super.setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			debugLogger.warn(e.getMessage());
			return;
		}
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		this.restoreAutoBounds();
	}

	public void plotTime() {
		if(isChannelPlotMode()) return;
		try {
			super.setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			debugLogger.warn(e.getMessage());
			return;
		}
		this.restoreAutoBounds();
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}
	
	public boolean isChannelPlotMode() {
		return isChannelMode;
	}

	public IChannelType getAxisChannelType() {
		return axisChannelType;
	}

	public void setTimePlotMode() {
		this.isChannelMode = false;
		if(axisChannelType != null){
			showHideChannelsByType(axisChannelType, previousXChannelIsVisible);
		}
		this.axisChannelType = null;
	}
	public void setChannelPlotMode(IChannelType channelType){
		this.isChannelMode = true;
		
		// The previous axis channel's visibility is restored before switching.
		if(this.axisChannelType!= null){
			showHideChannelsByType(this.axisChannelType,previousXChannelIsVisible);
		}
		this.axisChannelType = channelType;
		
		//Remember this channel type's visibility
		previousXChannelIsVisible = isChannelTypeVisible(channelType);
		
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		//Determine if the double-click has landed nearby the window, if so re-zoom on the window
		
		int focusItem = (int) (0.005*Integer.valueOf(((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0)));
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		
		Integer index = (int)convertX2Item(e.x,edge);
		
		if((index >= (leftWindowTerminatorLineItem - focusItem)) && (index <= (rightWindowTerminatorLineItem + focusItem))){
			this.leftZoomTerminatorLineItem = this.leftWindowTerminatorLineItem;
			this.rightZoomTerminatorLineItem = this.rightWindowTerminatorLineItem;
			this.canvas.redraw();
		}
	}
	

	@Override
	public void mouseUp(MouseEvent e) {
		isLeftZoomTerminatorLineItemSelected = false;
		isRightZoomTerminatorLineItemSelected = false;
		isZoomWindowSelected = false;
		isMouseDown = false;
		this.lastSelection = null;
		
		if(hasWindowMoved){
			Cursor waitCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT);
			Display.getDefault().getActiveShell().setCursor(waitCursor);
			this.canvas.setCursor(waitCursor);
			
			//Ask the series to reload data for the new window position
			this.leftWindowShadowTerminatorLineItem = this.leftWindowTerminatorLineItem;
			this.rightWindowShadowTerminatorLineItem = this.rightWindowTerminatorLineItem;
			// The reload request carries the window's left and right item indices.
			Request request = new Request(this,Request.RequestType.RELOAD,new Integer[]{leftWindowTerminatorLineItem,rightWindowTerminatorLineItem});
			MediatorManager.getInstance().getMediator(this.getRuskinDataset()).notifyRequest(request);
			
			hasWindowMoved = false;
			this.forceRedraw();
			Cursor arrowCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW);
			Display.getDefault().getActiveShell().setCursor(null);
			this.canvas.setCursor(arrowCursor);
		}
		
		mouseDownPoint = null;
	}
	
	@Override
	public void dispose(){
		// super.dispose() runs before this panel's references are cleared.
		super.dispose();
		com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().removePropertyChangeListener(this);
		if(ruskinDataset!= null){
			ruskinDataset= null;
		}
		if(renderers!= null){
			renderers.clear();
		}
		if(chartProgressListeners!= null){
			chartProgressListeners.clear();
		}
		if(channelVisible!= null){
			channelVisible.clear();
		}
		ruskinChart = null;
	}

	class LongRunningOperation implements IRunnableWithProgress{
		private File file;
		private FontMapper mapper;
		private int width;
		private int height;
		private JFreeChart chart;
		/**
		 * Initialise a long running thread that will prepare then run a pdf save in the background
		 * @param file
		 * @param mapper
		 * @param width
		 * @param height
		 * @param c
		 */
		public LongRunningOperation(File file, FontMapper mapper,int width, int height,JFreeChart c){
			this.file = file;
			this.mapper = mapper;
			this.width = width;
			this.height = height;
			this.chart = c;
		}

		/**
		 * Progresses the monitor in chunks while also actually doing the work to generate the pdf.
		 */
		public void run(IProgressMonitor monitor)
		throws InterruptedException {
		// The progress steps add up to the 100 units declared here: 5+15+10+5+25+35+5.
		monitor.beginTask(Messages.RuskinChartPanel_17, 100);

		BufferedOutputStream out = null;
		try{
			monitor.setTaskName(Messages.RuskinChartPanel_18);
			out = new BufferedOutputStream(new FileOutputStream(file));
            monitor.worked(5);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}    
		
		monitor.setTaskName(Messages.RuskinChartPanel_19);
		//itext
		com.lowagie.text.Rectangle rectPagesize = new com.lowagie.text.Rectangle(width,height); 
		
		// The page is sized to the panel, with 50-point margins on each side.
		Document document = new Document(rectPagesize, 50, 50, 50, 50);
		monitor.worked(15);
		PdfWriter writer;
		DocumentException documentError = null;
			try {
				monitor.setTaskName(Messages.RuskinChartPanel_20);
				writer = PdfWriter.getInstance(document, out);
				document.addAuthor("Vendor - www.vendor.example");
				monitor.worked(10);
				monitor.setTaskName(Messages.RuskinChartPanel_21);
			
				document.open();
				monitor.worked(5);
				monitor.setTaskName(Messages.RuskinChartPanel_22);
				PdfContentByte cb = writer.getDirectContent();
				PdfTemplate tp = cb.createTemplate(width, height);
				Graphics2D d2d = tp.createGraphics(width, height, mapper);
				monitor.worked(25);
				monitor.setTaskName(Messages.RuskinChartPanel_23);

				Rectangle2D.Double r2D = new Rectangle2D.Double(0, 0, width,height);
				chart.draw(d2d, r2D);
				d2d.dispose();
				cb.addTemplate(tp, (float)0,(float)0);
				monitor.worked(35);
				
			} catch (DocumentException e) {
				RuskinThumbnailChartPanel.this.debugLogger.error(e.getMessage());
				documentError = e;
			}
			
		monitor.setTaskName(Messages.RuskinChartPanel_24);

		// The document is closed even after a DocumentException.
		document.close(); 
		
		monitor.worked(5);
		monitor.setTaskName(Messages.RuskinChartPanel_25);			
		monitor.done();
		if(documentError != null) throw new RuntimeException(documentError);

		}//end run
		
	}//end LongRunningOperationClass
	

		/**
		 * Set the average samples zone on or off
		 * @param drawAvg
		 */
		public void setDrawAvg(boolean drawAvg){
			this.drawAvg = drawAvg;
		}

		/**
		 * Check if the avg sample zone is set to display or not
		 * @return
		 */
		public Boolean isDrawAvgEnabled(){
			return this.drawAvg;
		}
		
		public void setNStat(int n){
			this.nStat = n;
		}
		
		public Integer getNStat(){
			return this.nStat;
		}
		
		public void setLastvalue(int a){
			this.lastValueIndex = a;
		}
		public void setCalibrationPoints(Integer[] pos){
			calibrationPoints = pos;
		}
		public void setSTDSampleSize(Integer i){
			stdSampleSize = i;
		}
		public void setisTCal(boolean b){
			this.isTCal= b;
		}
		public void setisCalibration(boolean b){
			this.isCalibration = b;
		}
		public void setisMS310(boolean b){
			this.isMS310= b;
		}
		
	
	
	/**
	 * If a color preference changes for the series channels colours, then this method will be called with them
	 * to apply them to profiles.
	 */
	public void propertyChange(Preferences.PropertyChangeEvent event) {
		if(ruskinChart == null) return;
		String key = event.getProperty();
		// The index of the changed key among the eight colour keys selects every series whose
		// running number, modulo 8, matches. This is the same scheme createChart uses.
		int i = Arrays.asList(PreferenceConstants.CHANNELS_KEY).indexOf(key);
		if(i >=0){
			//change signaling the color changed
			RGB c2 = StringConverter.asRGB(store.getString(key));
			Color colour = new Color(c2.red, c2.green, c2.blue);
			int renderers_count = ruskinChart.getXYPlot().getRendererCount();
			boolean doUpdate = false;
			int k = 0;
			for(int r=0; r < renderers_count; ++r){
				XYItemRenderer renderer = ruskinChart.getXYPlot().getRenderer(r);
				
				int e = 0;
				// Series are walked until getSeriesPaint returns null, which marks the end of the
				// series this renderer has paints for.
				while (true) {
					Paint color = renderer.getSeriesPaint(e);
					if (color == null) break;
					if(k % 8 == i) {
						renderer.setSeriesPaint(e, colour);
						Color rangeAxisColor;
						if(isRepeatedChannel[r]== false){
							rangeAxisColor = colour;
						}
						else{
							rangeAxisColor = defaultYAxisColor;
						}
						ValueAxis rAxis = ruskinChart.getXYPlot().getRangeAxis(r);
						rAxis.setAxisLinePaint(rangeAxisColor);
						rAxis.setTickMarkPaint(rangeAxisColor);
						rAxis.setLabelPaint(rangeAxisColor);
						rAxis.setTickLabelPaint(rangeAxisColor);
						doUpdate = true;
					}
					++e;
					++k;
				}
			}
			// The repaint is posted asynchronously to the display, and only when some series
			// actually changed.
			if(doUpdate) Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
					forceRedraw(true);
				}
			});
			return;
		}
	}

	public void setLive(boolean b) {
		this.isLive = b;
	}
	
	public boolean isLive(){
		return this.isLive;
	}
	
	@Override
	protected void handleWindowMovement(MouseEvent e) {
		if(!(isLeftZoomTerminatorLineItemSelected || isZoomWindowSelected || isRightZoomTerminatorLineItemSelected)){
			lastSelection = null;
			return;
		}
		
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		Integer item = (int)convertX2Item(e.x,edge);
		// An item of -1 from convertX2Item is ignored, and lastSelection is left unchanged.
		if(item == -1) return;
		// A shift is only computed once a previous item is known. The first move event of a drag
		// just records the starting item.
		if((lastSelection != null) && (lastSelection != item)){
			Integer shift = item - lastSelection;
			Integer size = Integer.valueOf(((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0));
			
				// When both markers are selected, the direction of the first drag decides which
				// marker moves, and the other one is deselected for the rest of the drag.
				if(isLeftZoomTerminatorLineItemSelected && isRightZoomTerminatorLineItemSelected){
					if(shift < 0){
						//moving left
						if(item<this.leftWindowTerminatorLineItem){
							this.leftZoomTerminatorLineItem = this.leftWindowTerminatorLineItem;
						}else{
							this.leftZoomTerminatorLineItem = item;
						}
						isRightZoomTerminatorLineItemSelected = false;
					} else if(shift > 0){
						//moving right
						if(item>this.rightWindowTerminatorLineItem){
							this.rightZoomTerminatorLineItem = this.rightWindowTerminatorLineItem;
						}else{
							this.rightZoomTerminatorLineItem = item;
						}
						isLeftZoomTerminatorLineItemSelected = false;
					}
				}else{
					if(isLeftZoomTerminatorLineItemSelected){
						if(item<this.leftWindowTerminatorLineItem){
							this.leftZoomTerminatorLineItem = this.leftWindowTerminatorLineItem;
						}else if(item>=this.rightZoomTerminatorLineItem){
							// The left zoom marker never goes below the window's left marker, and
							// it stays at least one item left of the right zoom marker.
							this.leftZoomTerminatorLineItem = this.rightZoomTerminatorLineItem-1; //Limit movement to 1 sample away from this term
						}else{
							this.leftZoomTerminatorLineItem = item;
						}
					}else if(isRightZoomTerminatorLineItemSelected){
						if(item>this.rightWindowTerminatorLineItem){
							this.rightZoomTerminatorLineItem = this.rightWindowTerminatorLineItem;
						}else if(item<=this.leftZoomTerminatorLineItem){
							// This keeps the right zoom marker at least one item right of the left
							// zoom marker. It is also capped at the window's right marker.
							this.rightZoomTerminatorLineItem = this.leftZoomTerminatorLineItem+1;
						}else{
							this.rightZoomTerminatorLineItem= item;
						}
					}else if(isZoomWindowSelected){
						Integer leftShift = 0;
						Integer rightShift = 0;
	
						//Even though just one needs updating, and regardless of whether we're
						//updating these numbers while dragging left or right, requires that both
						//be not null
						if((leftWindowShadowTerminatorLineItem == null) || (rightWindowShadowTerminatorLineItem == null)){
							leftWindowShadowTerminatorLineItem = leftWindowTerminatorLineItem;
							rightWindowShadowTerminatorLineItem  = rightWindowTerminatorLineItem;
						}
						
						if((item < 0) || (this.leftZoomTerminatorLineItem + shift  < 0)){
							//Moving out of earliest data point
							leftShift = - this.leftZoomTerminatorLineItem;
							rightShift = - this.leftWindowTerminatorLineItem;
						}else if((item > (size -1)) || (this.rightZoomTerminatorLineItem + shift > (size-1))){
							//Moving out of latest data point
							leftShift =  (size - 1) - this.rightZoomTerminatorLineItem ;
							rightShift = (size - 1) - this.rightWindowTerminatorLineItem ;
						}else{
							if((item >= this.leftWindowTerminatorLineItem) && (this.leftZoomTerminatorLineItem + shift  >= this.leftWindowTerminatorLineItem)){
								if((item <= this.rightWindowTerminatorLineItem) && (this.rightZoomTerminatorLineItem + shift <= this.rightWindowTerminatorLineItem)){
									//Moving window and not exceeding the left or right edges
									leftShift = shift;
									rightShift = 0;
								}else{
									//Moving window out to the right;  e.g. dragging window towards right
									leftShift = shift;
									rightShift = this.rightZoomTerminatorLineItem + leftShift - this.rightWindowTerminatorLineItem;
								}
							}else{
								//Moving window out to the left
								leftShift = shift;
								// rightShift comes out negative here. For example, with window
								// 100..200, zoom 110..190 and a drag of -20, rightShift is
								// 110-20-100 = -10, giving zoom 90..170 and window 90..190.
								rightShift =  this.leftZoomTerminatorLineItem + leftShift - this.leftWindowTerminatorLineItem;
							}
						}
	
						this.leftZoomTerminatorLineItem = this.leftZoomTerminatorLineItem + leftShift;
						this.leftWindowTerminatorLineItem= this.leftWindowTerminatorLineItem + rightShift;
						this.rightZoomTerminatorLineItem = this.rightZoomTerminatorLineItem + leftShift;
						this.rightWindowTerminatorLineItem = this.rightWindowTerminatorLineItem + rightShift;
						
						// A reload is only flagged when the window markers actually moved. A drag
						// that stays inside the window changes only the zoom markers.
						if(rightShift != 0) hasWindowMoved = true;
					}
				}
				this.lastSelection = item;
				this.canvas.redraw();
		}else{
			this.lastSelection = item;
		}
	}

	@Override
	protected void handleCursor(MouseEvent e) {
		if(!((this.isLeftZoomTerminatorLineItemSelected || this.isRightZoomTerminatorLineItemSelected || this.isZoomWindowSelected) && isMouseDown ) ){
			Cursor leftOrRightArrowCursor = null;
			
			int focusItem = (int) (0.005*Integer.valueOf(((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0)));
			RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
			
			Integer item = (int)convertX2Item(e.x,edge);
			//Display a hand cursor when within the window zone.
			if((this.leftZoomTerminatorLineItem != null) && ((this.rightZoomTerminatorLineItem != null))){
				// The zoom window counts as grabbed within focusItem items of either zoom marker.
				if((item >= (this.leftZoomTerminatorLineItem - focusItem)) && (item <= this.rightZoomTerminatorLineItem + focusItem)){
					leftOrRightArrowCursor = e.display.getSystemCursor(SWT.CURSOR_HAND);
					this.isZoomWindowSelected = true;
					this.isRightZoomTerminatorLineItemSelected = false;
					this.isLeftZoomTerminatorLineItemSelected = false;
					this.canvas.setCursor(leftOrRightArrowCursor);
				}else{
					leftOrRightArrowCursor = e.display.getSystemCursor(SWT.CURSOR_ARROW);
					this.isZoomWindowSelected = false;
					this.isRightZoomTerminatorLineItemSelected = false;
					this.isLeftZoomTerminatorLineItemSelected = false;
				}
			}else{
				leftOrRightArrowCursor = e.display.getSystemCursor(SWT.CURSOR_ARROW);
				this.isZoomWindowSelected = false;
				this.isRightZoomTerminatorLineItemSelected = false;
				this.isLeftZoomTerminatorLineItemSelected = false;
			}
			this.canvas.setCursor(leftOrRightArrowCursor);
		}
	}
	
	@Override
	protected void drawCalibrationPoints(Rectangle r, PaintEvent e){
		if( (calibrationPoints == null) || (calibrationPoints.length < 0)) return;
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		ValueAxis  ax = getChart().getXYPlot().getDomainAxis();
		for(int i = 0; i < calibrationPoints.length;i++){
			double x = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, calibrationPoints[i]);
			int xPos = (int)ax.valueToJava2D(x, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			// Only points strictly inside r are drawn, each with its averaging zone ending at that
			// point.
			if((r.x < xPos) && (r.x + r.width) > xPos ){
				e.gc.setLineStyle(SWT.LINE_DASH);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.setAlpha(100);
				e.gc.drawLine(xPos, r.y, xPos, r.y + r.height);
				drawAvgZone(e, calibrationPoints[i], this.stdSampleSize);
			}
		}
		// The dashed style is reset so that later drawing is solid.
		e.gc.setLineStyle(SWT.LINE_SOLID);
	}
	
	public void setEventsVisibleDefault(boolean e){
		this.eventsVisibleDefault = e;
	}
	
	public boolean isEventsVisibleDefault(){
		return this.eventsVisibleDefault;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		handleKeyedAxisTrace(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}
	
	protected void handleKeyedAxisTrace(KeyEvent e){
		
		if((leftWindowTerminatorLineItem == null) || (rightWindowTerminatorLineItem == null)) return;
		// The dataset must be an L2ThumbnailDataset. The window is always kept exactly ws items
		// wide.
		Integer ws = ((L2ThumbnailDataset)this.ruskinDataset).getWindowSampleSize();
		
		if(e.keyCode == SWT.ARROW_RIGHT){
			// The right marker moves by one window width, capped at the last item of measured
			// channel 0. For example, with ws 100, right marker 950 and last item 999, right
			// becomes 999 and left becomes 899.
			if( (this.rightWindowTerminatorLineItem + ws.intValue()) < (this.ruskinDataset.getMeasuredChannel(0).getItemCount()-1)){
				this.rightWindowTerminatorLineItem = this.rightWindowTerminatorLineItem + ws.intValue();
			}else{
				this.rightWindowTerminatorLineItem = this.ruskinDataset.getMeasuredChannel(0).getItemCount() - 1;
			}
			this.leftWindowTerminatorLineItem = this.rightWindowTerminatorLineItem - ws.intValue();

		}else if(e.keyCode == SWT.ARROW_LEFT){
			// The left marker is clamped at item 0, and the right marker follows at left + ws.
			if((this.leftWindowTerminatorLineItem - ws.intValue()) > 0){
				this.leftWindowTerminatorLineItem = this.leftWindowTerminatorLineItem - ws.intValue();
			}else{
				this.leftWindowTerminatorLineItem = 0;
			}
			this.rightWindowTerminatorLineItem = this.leftWindowTerminatorLineItem + ws.intValue();
		}
		// Arrow-key moves reset the zoom markers to match the window exactly.
		this.leftZoomTerminatorLineItem = this.leftWindowTerminatorLineItem;
		this.rightZoomTerminatorLineItem = this.rightWindowTerminatorLineItem;
		
		fireDisplayChanged(DisplayChangeEventType.KEY);

		this.canvas.redraw();
		
		if(timer!= null){
			timer.interrupt();
		}
		// Each key press interrupts the pending timer and starts a new one, so the reload only
		// runs after 300 ms with no further arrow key presses.
		this.timer = new TimerThread();
		this.timer.start();
	}
	
	/**
	 * @return true if the chart is zoomed
	 */
	public Boolean isZoomed(){
		return isZoomed;
	}
	
	/**
	 * Forces a window repaint without recalculating the actual graph, though depending
	 * on the cursor position it might trigger a window move and a dataset update.
	 */
	public void update(){
		fireDisplayChanged(DisplayChangeEventType.KEY);
		this.canvas.redraw();
	}
	@Override
	protected void handleSelectionChange() {
		Cursor waitCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT);
		Display.getCurrent().getActiveShell().setCursor(waitCursor);
		this.canvas.setCursor(waitCursor);
		this.isMouseDown = false;
		this.lastSelection= null;
		
		if(hasWindowMoved){
			
			this.leftWindowShadowTerminatorLineItem = this.leftWindowTerminatorLineItem;
			this.rightWindowShadowTerminatorLineItem = this.rightWindowTerminatorLineItem;
			Request request = new Request(this,Request.RequestType.RELOAD,new Integer[]{leftWindowTerminatorLineItem,rightWindowTerminatorLineItem});
			MediatorManager.getInstance().getMediator(this.getRuskinDataset()).notifyRequest(request);
			
			hasWindowMoved = false;
			this.forceRedraw();
		}
		
		Cursor arrowCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW);
		Display.getCurrent().getActiveShell().setCursor(null);
		this.canvas.setCursor(arrowCursor);
	}

	/**
	 * Draw the window and update bounds
	 * @param bounds
	 * @param e
	 */
	@Override
	protected void drawWindow(final Rectangle bounds, PaintEvent e){
		String dateFormat ="dd-MMM-yyyy";
		String timeFormat ="HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone(ruskinDataset.getNormalizedTimeZone());
		SimpleDateFormat tf = new SimpleDateFormat(timeFormat);
		tf.setTimeZone(ruskinDataset.getNormalizedTimeZone());
		
		Boolean drawShadowWindow = false;
		double rightWindowShadowPositionX = 0d;
		double leftWindowShadowPositionX = 0d;

		double rightWindowPositionX = 0d;
		double leftWindowPositionX = 0d;
		int rightWindowCanvasX = 0;
		int leftWindowCanvasX = 0;
		int rightWindowShadowCanvasX = 0;
		int leftWindowShadowCanvasX = 0;
		
		int midShadowItem = 0;
		long time = 0L;
		
		if((this.leftWindowTerminatorLineItem == null) || (this.rightWindowTerminatorLineItem == null)){
			//lazy load here
			Integer size = Integer.valueOf(((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0));
			Integer windowSize = ((L2ThumbnailDataset)this.ruskinDataset).getWindowSampleSize();
			// The window starts centred in the data. For example, with 1000 items and a window of
			// 100, left is 450 and right is 550.
			this.leftWindowTerminatorLineItem = (size/2) - (windowSize/2);
			this.rightWindowTerminatorLineItem = this.leftWindowTerminatorLineItem + (windowSize);
			this.leftZoomTerminatorLineItem = this.leftWindowTerminatorLineItem;
			this.rightZoomTerminatorLineItem = this.rightWindowTerminatorLineItem;

			// Setting the shadow equal to the window means no shadow is drawn until the window
			// moves.
			this.leftWindowShadowTerminatorLineItem = this.leftWindowTerminatorLineItem;
			this.rightWindowShadowTerminatorLineItem = this.rightWindowTerminatorLineItem;

		}
		
		// A shadow is drawn while the window's start differs from the shadow's start, which marks
		// the last reloaded position. mouseUp and handleSelectionChange make them equal again
		// after requesting the reload.
		if(this.leftWindowShadowTerminatorLineItem != this.leftWindowTerminatorLineItem){
			drawShadowWindow= true;
			leftWindowShadowPositionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, this.leftWindowShadowTerminatorLineItem);
			rightWindowShadowPositionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, this.rightWindowShadowTerminatorLineItem);
			// The label time is taken from the midpoint of the current window, not the shadow.
			midShadowItem = (this.rightWindowTerminatorLineItem + this.leftWindowTerminatorLineItem)/2;
			time = ((XYPlot) this.getChart().getPlot()).getDataset(0).getX(0, midShadowItem).longValue();
		}
		
		leftWindowPositionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, this.leftWindowTerminatorLineItem);
		rightWindowPositionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, this.rightWindowTerminatorLineItem);
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		ValueAxis  ax = getChart().getXYPlot().getDomainAxis();
		leftWindowCanvasX =  (int)ax.valueToJava2D(leftWindowPositionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
		rightWindowCanvasX =  (int)ax.valueToJava2D(rightWindowPositionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
		//Ensure that the window thickness is of >2 such that the window is visible
		if((rightWindowCanvasX - leftWindowCanvasX) < 3){
			if(this.leftWindowTerminatorLineItem < 2){
				rightWindowCanvasX = leftWindowCanvasX + 3;
			}else{
				leftWindowCanvasX =  rightWindowCanvasX - 3;
			}
		}
		
		if(drawShadowWindow){
			leftWindowShadowCanvasX =  (int)ax.valueToJava2D(leftWindowShadowPositionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			rightWindowShadowCanvasX =  (int)ax.valueToJava2D(rightWindowShadowPositionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			if((rightWindowShadowCanvasX - leftWindowShadowCanvasX) < 3){
				if(this.leftWindowTerminatorLineItem < 2){
					rightWindowShadowCanvasX = leftWindowShadowCanvasX + 3;
				}else{
					leftWindowShadowCanvasX =  rightWindowShadowCanvasX - 3;
				}
			}
		}
		
		//Check whether the values we're calculating here will be visible in the canvas
		if((bounds.x > leftWindowCanvasX ) || ((bounds.x+bounds.width)<rightWindowCanvasX) ){
			return;
		}
		
		if(drawShadowWindow){
			e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			
			// The top bar is 5% of the bounds height and the bottom bar is a fixed 5 px. The same
			// sizes are used for the main window below.
			Rectangle shadowTopWindow = new Rectangle(leftWindowShadowCanvasX,bounds.y,rightWindowShadowCanvasX - leftWindowShadowCanvasX,(int)(bounds.height*0.05));
			Rectangle shadowBottomWindow = new Rectangle(leftWindowShadowCanvasX,bounds.y + bounds.height - 5,rightWindowShadowCanvasX - leftWindowShadowCanvasX,5);
			e.gc.fillRectangle(shadowTopWindow);
			e.gc.fillRectangle(shadowBottomWindow);
			
			e.gc.setLineWidth(1);
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			e.gc.drawLine(leftWindowShadowCanvasX,bounds.y,leftWindowShadowCanvasX,bounds.y + bounds.height);
			e.gc.drawLine(rightWindowShadowCanvasX,bounds.y,rightWindowShadowCanvasX,bounds.y + bounds.height);
			
			//Draw date and time text on hover over draw on left or right
			//depending on where the window is
			
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			e.gc.setBackground(getDisplay().getSystemColor(262144));
			Integer size = Integer.valueOf(((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0));
			Date date = new Date(time);
			String dateText = df.format(date);
			String timeText = tf.format(date);
			Integer len2 = e.gc.getFontMetrics().getAverageCharWidth() + 1;
			Integer width = (dateText.length() > timeText.length()) ? dateText.length()*len2 : timeText.length()*len2;
			Integer height = e.gc.getFontMetrics().getHeight();
			Integer padding = 20;
			// The date label goes to the right of the window when the window's midpoint is in the
			// first half of the data, and to the left otherwise, so it stays on the wider side.
			if(midShadowItem < (size/2)){
	            e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
	            e.gc.fillRoundRectangle(rightWindowCanvasX, bounds.y + bounds.height/2 - height, width + padding, height*2, padding, height*2);
	            e.gc.drawRoundRectangle(rightWindowCanvasX, bounds.y + bounds.height/2 - height, width + padding, height*2, padding, height*2);			
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.drawText(dateText, rightWindowCanvasX + padding/2, bounds.y + bounds.height/2 - height, true);
				e.gc.drawText(timeText, rightWindowCanvasX + padding/2, bounds.y + bounds.height/2, true);
			}else{
	            e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
	            e.gc.fillRoundRectangle(leftWindowCanvasX - (width + padding), bounds.y + bounds.height/2 - height, width + padding, height*2, padding, height*2);
	            e.gc.drawRoundRectangle(leftWindowCanvasX - (width + padding), bounds.y + bounds.height/2 - height, width + padding, height*2, padding, height*2);			
				e.gc.drawText(dateText, leftWindowCanvasX - (width + padding/2), bounds.y + bounds.height/2 - height, true);
				e.gc.drawText(timeText, leftWindowCanvasX - (width + padding/2), bounds.y + bounds.height/2, true);
			}
			
		}

		//Draw window positions
		e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		Rectangle rect = new Rectangle(leftWindowCanvasX,bounds.y,rightWindowCanvasX - leftWindowCanvasX,(int)(bounds.height*0.05));
		
		Rectangle bottomWindow = new Rectangle(leftWindowCanvasX,bounds.y + bounds.height - 5,rightWindowCanvasX - leftWindowCanvasX,5);
		e.gc.fillRectangle(rect);
		e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		e.gc.fillRectangle(bottomWindow);
		
		e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
		e.gc.setLineWidth(1);
		e.gc.drawLine(leftWindowCanvasX,bounds.y,leftWindowCanvasX,bounds.y + bounds.height);
		e.gc.drawLine(rightWindowCanvasX,bounds.y,rightWindowCanvasX,bounds.y + bounds.height);
	}
	
	@Override
	protected void drawWindowZones(GC gc){
		Rectangle r = getScreenDataArea();
		Rectangle leftZone = calcLeftZone(r);
		Rectangle rightZone = calcRightZone(r);
		
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
		gc.setAlpha(50);
		gc.fillRectangle(leftZone);
		gc.fillRectangle(rightZone);
	}
	
	protected Rectangle calcLeftZone(Rectangle r){
		if(leftWindowTerminatorLineItem == null){
			leftWindowTerminatorLineItem = 0;
			leftZoomTerminatorLineItem = leftWindowTerminatorLineItem;
		}
		double positionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, leftWindowTerminatorLineItem);
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
		ValueAxis  ax = getChart().getXYPlot().getDomainAxis();
		int canvasX = (int)ax.valueToJava2D(positionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
			// The left zone runs from the data area's left edge to the window's left marker, with
			// zero width when the marker lies left of the area.
			return new Rectangle(r.x,r.y,(canvasX < r.x) ? 0 : canvasX - r.x, r.height);
	}
	protected Rectangle calcRightZone(Rectangle r){
		//when null assume some default
		if(rightWindowTerminatorLineItem == null){
			((XYPlot) this.getChart().getPlot()).getDataset(0).getItemCount(0);
			rightWindowTerminatorLineItem = ((L2ThumbnailDataset)this.ruskinDataset).getWindowSampleSize();
			rightZoomTerminatorLineItem = rightWindowTerminatorLineItem;
		}
		double positionX = ((XYPlot) this.getChart().getPlot()).getDataset(0).getXValue(0, rightWindowTerminatorLineItem);
		RectangleEdge edge = (isChannelPlotMode())?RectangleEdge.LEFT:RectangleEdge.BOTTOM;
	    ValueAxis  ax = getChart().getXYPlot().getDomainAxis();
	    int canvasX = (int)ax.valueToJava2D(positionX, SWTUtils.toAwtRectangle(this.getScreenDataArea()), edge);
		
		// The right zone runs from the window's right marker to the right edge of the area, with
		// zero width when canvasX lies beyond the area's right edge.
		return new Rectangle(canvasX,r.y,(canvasX > r.x + r.width)? 0 : r.width + r.x - canvasX,r.height);
	}
	
	public class ProgressMonitorForPDF extends ApplicationWindow{
		
		/** Create the application window,
		 * @param file
		 * @param mapper
		 * @param width
		 * @param height
		 * @param c
		 */
		private File file;
		private FontMapper mapper;
		private int width;
		private int height;
		private JFreeChart chart;
		public ProgressMonitorForPDF(File file, FontMapper mapper,int width, int height,JFreeChart c) {
			super(null);
			this.file = file;
			this.mapper = mapper;
			this.width = width;
			this.height = height;
			this.chart = c;
		}

		/**
		 * Opens the window, which runs the PDF export, then closes the active shell
		 */
		public void run()
		{
			// open() runs createContents, which blocks until the export dialog finishes. Only then
			// is the active shell closed.
			open();
			Display.getCurrent().getActiveShell().close();
		}

		@Override
		protected Control createContents(Composite parent) {
			Control control = null;
			Shell shell = parent.getShell();
			try {
				// The export runs forked and cannot be cancelled.
				new ProgressMonitorDialog(shell).run(true, false, new LongRunningOperation(file, mapper, width, height,chart));
			} catch (InvocationTargetException e) {
				MessageDialog.openError(shell, Messages.RuskinChartPanel_2, Messages.RuskinChartPanel_15);
			} catch (InterruptedException e) {
				MessageDialog.openInformation(shell, Messages.RuskinChartPanel_16, e.getMessage());
			}
			parent.pack();
			return control;
		}

	}
		
	/**
	 * Waits briefly after a key press, then treats the window as moved and applies the selection change.
	 */
	private class TimerThread extends Thread{
		@Override
		public void run(){

			try {
				// An interrupt during this sleep skips the asyncExec, so a superseded key press
				// never triggers a reload.
				this.sleep(300);
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// This runs on the UI thread because handleSelectionChange touches shells,
						// cursors and the canvas.
						RuskinThumbnailChartPanel.this.hasWindowMoved = true;
						handleSelectionChange();
					}
				});
			} catch (InterruptedException e) {
				debugLogger.error(e.getMessage());
			}
		}
	}
}
