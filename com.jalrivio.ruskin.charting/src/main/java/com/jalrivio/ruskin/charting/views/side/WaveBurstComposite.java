/*
 * Shows the statistics of the wave burst nearest in time to a selected sample of the main chart,
 * plus a line chart of that burst's wave samples. Mouse moves arrive as CURSOR events from the
 * base class and go to updateValuesAtMouse. That method turns the pixel position into a domain
 * value and then into the nearest sample index, which it passes to updateValuesAtSample.
 * updateValuesAtSample finds the burst event closest to that sample's time, fills the labels and
 * reloads waveSeries on the UI thread. KEY events skip the pixel step and use the chart panel's
 * trace line item as the index. lastvalue and lastindex remember the last position, so a call with
 * a null position repeats the last selection.
 */
package com.jalrivio.ruskin.charting.views.side;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.swt.SWTUtils;
import org.jfree.ui.RectangleEdge;

/**
 * Panel for displaying the metrics of the wave burst nearest to a given time within the time series plot,
 * for example mean depth, significant height and period, maximum height and period, and energy.
 * 
 * The panel also displays the wave itself.
 * 
 */
public class WaveBurstComposite extends AbstractSideComposite {
    
    /**
     * Embedded JFreeChart panel that draws the selected burst's wave; its range axis is rescaled
     * on each update.
     */
    private ChartPanel burstPanel;
    /**
     * Sole series of the wave chart; x values are sample indices 0 to length-1, matching the fixed
     * domain range set in the constructor.
     */
    private XYSeries waveSeries;
    private Label sample;
    private Label axisLabel;
    
    private Label meandepth;
    private Label maxheight;
    private Label maxperiod;
    private Label tenthheight;
    private Label tenthperiod;
    
    private Label avgheight;
    private Label energy;
    private Label sigheight;
    private Label sigperiod;
    private Label avgperiod;

    private SimpleDateFormat formatter;
    
    /**
     * It holds the last pixel position stored by updateValuesAtMouse. It starts at 0 and is never
     * set to null.
     */
    private Integer lastvalue=0;
    
    /**
     * The last sample index stored by updateValuesAtSample, or null if none has been stored yet.
     */
    private Integer lastindex;
    
    /**
     * @param parent
     *            the parent Composite
     * @param style
     *            the style of this Composite
     * @param chartPanel_
     *            the chart panel this composite follows
     * @param x
     *            the initial cursor position, in pixels
     */
    public  WaveBurstComposite( final Composite parent, final int style, final RuskinChartPanel chartPanel_, final Integer x ) {
        super(parent, style);
        // Must run before the chart is built below, since that reads the wave burst sample length
        // through chartPanel; it also registers this composite for display and mouse events.
        setChartPanel(chartPanel_);
        setLayout( new GridLayout( 2, false ) );
        
        
        final Group group = new Group(this, SWT.NONE);
        // Each metric takes three cells (caption, right-aligned value, unit), so six columns hold
        // two metrics per row.
        GridLayout gridLayout = new GridLayout(6, false);
        gridLayout.verticalSpacing = 3;
        gridLayout.horizontalSpacing=1;
        group.setLayout(gridLayout);
        GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1);
        group.setLayoutData(gridData);
        
        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_8);
        meandepth = new Label(group, SWT.RIGHT);
        meandepth.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        meandepth.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("m");
        
        // Blank fillers complete the six-cell row, leaving mean depth alone on the first row.
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_0);
        sigheight = new Label(group, SWT.RIGHT);
        sigheight.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        sigheight.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("m");                

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_3);
        sigperiod = new Label(group, SWT.RIGHT);
        sigperiod.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        sigperiod.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("s");
        
        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_7);
        tenthheight = new Label(group, SWT.RIGHT);
        tenthheight.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        tenthheight.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("m");        

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_3);
        tenthperiod = new Label(group, SWT.RIGHT);
        tenthperiod.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        tenthperiod.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("s");        

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_9);
        maxheight = new Label(group, SWT.RIGHT);
        maxheight.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        maxheight.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("m");        

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_3);
        maxperiod = new Label(group, SWT.RIGHT);
        maxperiod.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        maxperiod.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("s");                
        
        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_10);
        avgheight = new Label(group, SWT.RIGHT);
        avgheight.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        avgheight.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("m");        

        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_3);
        avgperiod = new Label(group, SWT.RIGHT);
        avgperiod.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        avgperiod.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("s");        
        
        new Label(group, SWT.NONE).setText(Messages.WaveBurstComposite_13);
        energy = new Label(group, SWT.RIGHT);
        energy.setText("-");
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false);
        energy.setLayoutData(gridData);
        new Label(group, SWT.NONE).setText("J/m2");       
        
        // Fillers pad the energy row to six cells so the grid stays aligned.
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
        new Label(group, SWT.NONE);
        
        
        // Embedded AWT area holding the wave chart
        final Composite composite = new Composite( this, SWT.EMBEDDED );
        
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        composite.setLayoutData(gridData);
        // SWT_AWT.new_Frame requires the parent composite to have been created with SWT.EMBEDDED,
        // as it is just above.
        final Frame frame = SWT_AWT.new_Frame( composite );
        final Panel group2 = new Panel(new java.awt.GridLayout(1, 1));
        frame.add(group2);
        
        waveSeries = new XYSeries("wave");
        final XYSeriesCollection dataset = new XYSeriesCollection(waveSeries);
        final JFreeChart chart = ChartFactory.createXYLineChart("", Messages.WaveBurstComposite_Samples, Messages.WaveBurstComposite_12, dataset, PlotOrientation.VERTICAL, false, false, false);
        final NumberAxis axis = (NumberAxis)chart.getXYPlot().getRangeAxis();
        // Autorange need not include zero; the range is set explicitly and symmetrically around
        // zero once a burst is shown.
        axis.setAutoRangeIncludesZero(false);
        
        ((XYPlot)chart.getPlot()).getDomainAxis().setRange(0,chartPanel.getRuskinDataset().getWaveBurstSampleLength()-1);
        
        ((XYPlot)chart.getPlot()).getRenderer().setPaint(Color.black);
        
        chart.setAntiAlias(true);
        chart.getXYPlot().setBackgroundPaint(Color.white);
        chart.setBackgroundPaint(SWTUtils.toAwtColor(group.getBackground()));
        // Created without a chart and without an off-screen buffer; the chart is attached after
        // the panel joins the AWT container.
        burstPanel = new ChartPanel(null, false);
        burstPanel.setMinimumDrawWidth(100);
        burstPanel.setMinimumDrawHeight(100);
        
        group2.add(burstPanel);
        burstPanel.setChart(chart);
        // Replaces the layout data set earlier, so the wave chart fills both directions and spans
        // two columns and two rows.
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true,2,2);
        composite.setLayoutData(gridData);
        // At construction lastindex is null, so a null x falls back to lastvalue, which is 0; the
        // labels and wave are filled right away either way.
        if (lastvalue!=null) {
            updateValuesAtMouse(x);
        }
    }
    
    
    
    
    @Override
    public void updateValuesAtMouse( final Integer x ) {
        // A null x reuses lastindex, or lastvalue if no index is stored. Otherwise the pixel position is remembered and converted to a
        // domain value. The LEFT edge is used in channel plot mode because the domain axis is then
        // vertical.
        int xx;
        if (x==null) {
            if (lastindex!=null) {
                updateValuesAtSample(lastindex); // Use previous sample value
                return;
            }
            xx=lastvalue;
        } else {
            xx=(int)x;
            lastvalue=x;
        }
        // The main chart's domain axis, not the burst chart's, converts the pixel into a
        // time-series domain value.
        final ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();
        RectangleEdge edge = RectangleEdge.BOTTOM;
        if (getChartPanel().isChannelPlotMode())
            edge = RectangleEdge.LEFT;
        // In channel plot mode the base class passes the Y coordinate, so the conversion uses the
        // LEFT edge of the screen data area.
        final double value = axis.java2DToValue( xx, SWTUtils.toAwtRectangle( getChartPanel().getScreenDataArea() ), edge );
        // Snaps the domain value to the index of the closest sample in dataset 0 of the main
        // chart.
        final Integer index = DataSetUtils.findNearestSampleValue( chartPanel.getChart().getXYPlot().getDataset( 0 ), value );
        
        updateValuesAtSample( index );
    }
    
    
    
    /**
     * Updates the labels and wave for a sample index of the main chart's first dataset; a null
     * index clears the display.
     */
    public void updateValuesAtSample( final Integer index ) {

    	// lastindex holds the previously selected sample
    	if (index!=null) {
    		// A null index leaves lastindex unchanged, so the previous selection is kept for later
    		// null-position calls.
    		lastindex=index;
    	}
        
        final XYPlot wave_plot = chartPanel.getChart().getXYPlot();
        // With no dataset on the main plot nothing is drawn, although lastindex has already been
        // stored.
        if (wave_plot.getDatasetCount() < 1) return;

        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                final XYDataset ds = wave_plot.getDataset( 0 );
                Long time = null;
                if (index != null) {
                    // A negative index falls back to the time of the first sample. The x values of
                    // dataset 0 must be Long timestamps for these casts to succeed.
                    if (index<0) {
                        time = (Long) ds.getX( 0, 0 );
                    } else {
                        time = (Long) ds.getX( 0, index );
                    }
                }
                
                // Find the burst event nearest in time and display that burst
                Burst burst=null;
                // Linear scan for the burst event whose time is closest to the sample time. With
                // events at 100, 200 and 300 and a time of 240, the differences are 140, 40 and
                // 60, so minIndex becomes 1.
                List<RuskinEvent> events = chartPanel.getRuskinDataset().getBstEvents();
                int minIndex = 0;
                long[] diff = new long[events.size()];
                if (time != null) {
                    for(int i=0; i < events.size(); i++) {
                	diff[i] = Math.abs(events.get(i).getTime() - time);
                	// The strict comparison keeps the earlier event on a tie, and i=0 compares
                	// with itself, which is harmless.
                	if (diff[i] < diff[minIndex])
                	    minIndex = i;
                    }
                    // Now we have the burst with the smallest difference
                    burst = (Burst) chartPanel.getRuskinDataset().getBursts().get(minIndex);
                }
                
                
                // burst is null only when no index was given, because a time always yields a
                // nearest burst; all fields then show "-" and the wave is emptied.
                if (burst==null) {
                    meandepth.setText("-");
                    sigheight.setText("-");
                    sigperiod.setText("-");
                    tenthheight.setText("-");
                    tenthperiod.setText("-");
                    maxheight.setText("-");
                    maxperiod.setText("-");
                    avgheight.setText("-");
                    avgperiod.setText("-");
                    energy.setText("-");
                    
                    waveSeries.clear();
                } else {
                    // Values are formatted with an English locale so the decimal separator is
                    // always a point, whatever the user's locale.
                    meandepth.setText(String.format(Locale.ENGLISH,"%3.3f", burst.getMeanDepth()));
                    sigheight.setText(String.format(Locale.ENGLISH,"%3.3f", burst.getSigheight()));
                    sigperiod.setText(String.format(Locale.ENGLISH,"%3.3f", burst.getSigperiod()));
                    
                    tenthheight.setText(String.format(Locale.ENGLISH,"%3.3f", burst.getTenthHeight()));
                    tenthperiod.setText(String.format(Locale.ENGLISH,"%3.3f", burst.getTenthperiod()));
                    
                    maxheight.setText(String.format(Locale.ENGLISH,"%3.3f",burst.getMaxheight()));
                    maxperiod.setText(String.format(Locale.ENGLISH,"%3.3f",burst.getMaxperiod()));
                    
                    avgheight.setText(String.format(Locale.ENGLISH,"%3.3f",burst.getAvgheight()));
                    avgperiod.setText(String.format(Locale.ENGLISH,"%3.3f",burst.getAvgperiod()));
                    
                    energy.setText(String.format(Locale.ENGLISH,"%3.3f",burst.getEnergy()));                    
                    
                    
                    // Old wave points are removed before reloading. If getWave() is null, the
                    // chart is left empty while the labels still show the burst values.
                    waveSeries.clear();
                    double maxy=0;
                    double[] wave=burst.getWave();
                    if (wave!=null) {
                        // Reads exactly getWaveBurstSampleLength() entries from the wave array, so
                        // the array must be at least that long. maxy tracks the largest absolute
                        // amplitude.
                        for (int i=0;i<chartPanel.getRuskinDataset().getWaveBurstSampleLength();i++) {
                            // Adding without notification avoids one redraw per point; a single
                            // change event is fired at the end.
                            waveSeries.add(i,wave[i],false);
                            maxy=Math.max(maxy,Math.abs(wave[i]));
                        }
                    }
                    
                    ValueAxis xAxis=getChartPanel().getChart().getXYPlot().getDomainAxis();
                    
                    // Scale the range symmetrically around zero to the largest amplitude
                    ValueAxis yAxis=burstPanel.getChart().getXYPlot().getRangeAxis();
                    
                    // Range is symmetric around the peak amplitude and widened by the axis
                    // margins. A wave of {0.2, -0.5, 0.3} gives -0.5 to 0.5 before the margins are
                    // added. An all-zero wave keeps the previous range.
                    if (maxy>0)
                        yAxis.setRange(Range.expand( new Range(-maxy,maxy), yAxis.getLowerMargin(), yAxis.getUpperMargin() ));
                    
                    waveSeries.fireSeriesChanged();
                    
                }
            }
        };
        
        
        // SWT widgets may only be touched on the display thread; syncExec runs the update there
        // and blocks the caller until it finishes.
        PlatformUI.getWorkbench().getDisplay().syncExec( updateRunnable );
    }
    
    
    @Override
    public void displayChanged( final DisplayChangeEvent event ) {
        // Events can still arrive after disposal, while the listeners are being removed, so
        // disposed widgets are not touched.
        if ( isDisposed() ) {
            return;
        }
        
        // Only KEY and CURSOR events are handled; any other event type is ignored.
        switch ( event.getType() ) {
            case KEY:
                // For KEY events the source is the chart panel, and its vertical trace line item
                // serves directly as the sample index.
                final RuskinChartPanel panel = (RuskinChartPanel) event.getSco();
                updateValuesAtSample(panel.getVerticalTraceLineItem());
                break;
            case CURSOR:
                    // For CURSOR events the value is the pixel coordinate stored by the base
                    // class's chartMouseMoved.
                    final Integer x = (Integer) event.getType().getValue();
                    updateValuesAtMouse(x);
                break;
        }
    }

	/**
	 * Depth mode has no effect on this composite.
	 */
	@Override
	public void setDepthMode(Boolean newdepthmode) {
		
	}

}
