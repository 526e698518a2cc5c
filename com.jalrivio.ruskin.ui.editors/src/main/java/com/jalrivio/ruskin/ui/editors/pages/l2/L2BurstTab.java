/*
 * Builds a "Bursts" tab with a statistics panel on the left and a line chart of one burst's
 * samples on the right. The constructor stores shared state, and fillTab must run once before
 * either updateBurst, because it creates the chart composite they redraw. Each update picks a
 * burst using the dataset's active burst index and the page's selectedChannelIndex, which this tab
 * shares with RSKDataAnalysisPage. An out-of-range index is reset to 0 before the burst is read.
 * Files earlier than DBVersion 1.6.2 take bursts from per-channel lists, and newer files fetch
 * them through retrieveBurst.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

import java.awt.Color;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class L2BurstTab {

    private TabFolder folder;
    private Integer style;
    private RSKDataAnalysisPage analysisPage;
    protected L2Dataset dataset;

    private Composite burstStatsComposite;
    private ChartComposite burstGraphComposite;

    private Label numOfSamplesLabel;
    private Label burstTimeLabel;
    private Label burstTime;
    private Label numOfSamples;
    private Label burstIntervalLabel;
    private Label burstInterval;
    private Label burstRateLabel;
    private Label burstRate;
    private Combo burstChannelSelection;

    private ChartPanel burstPanel;
    private XYSeries burstSeries;
    private JFreeChart chart;

    /**
     * Prints a period as hours:minutes:seconds with at least two digits each, and zeros are always
     * printed. For example, a 90-second duration prints as "00:01:30".
     */
    protected final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder().printZeroAlways()
                    .minimumPrintedDigits(2).appendHours().appendSeparator(":").appendMinutes()
                    .appendSeparator(":").appendSeconds().toFormatter();

    private ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();

    L2BurstTab(RSKDataAnalysisPage analysisPage, L2Dataset dataset, TabFolder folder, int style) {
    	this.folder = folder;
    	this.style = style;
    	this.analysisPage = analysisPage;
    	this.dataset = dataset;

        // In wave mode no channel combo is built, so the channel is fixed here to the position of
        // the pressure type within the engineering types.
        if (dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {
            analysisPage.selectedChannelIndex = dataset.getEngineeringTypes().indexOf(L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
        }
    }

    /**
     * The order matters here. The stats section creates the labels that updateBurst fills, and the
     * plot section creates burstGraphComposite, which updateBurst dereferences.
     */
    public void fillTab() {
		TabItem rskBurstTab = new TabItem(folder, style);
		rskBurstTab.setText("Bursts");

		Composite rskBurstComposite = new Composite(folder, style);
		GridData compLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout burstTabLayout = new GridLayout();
		burstTabLayout.marginHeight = 0;
		burstTabLayout.marginTop = 5;
		burstTabLayout.marginBottom = 0;
		burstTabLayout.verticalSpacing = 0;
		burstTabLayout.numColumns = 2;

        rskBurstComposite.setLayoutData(compLayout);
        rskBurstComposite.setLayout(burstTabLayout);

        rskBurstTab.setControl(rskBurstComposite);
        createBurstStatsSection(rskBurstComposite);
        createBurstPlotSection(rskBurstComposite);

        // The plot section already charted the active burst, but only updateBurst fills the time
        // and sample-count labels.
        updateBurst(dataset.getActiveBurstIndex().intValue());
    }

    private void createBurstStatsSection(Composite rskBurstComposite) {

        burstStatsComposite = new Composite(rskBurstComposite, SWT.BORDER);
        GridLayout burstStatsLayout = new GridLayout();
        burstStatsLayout.numColumns = 2;
        burstStatsLayout.makeColumnsEqualWidth = false;
        burstStatsComposite.setLayout(burstStatsLayout);

        GridData burstStatsData = new GridData(SWT.FILL, SWT.TOP, false, false);
        burstStatsComposite.setLayoutData(burstStatsData);

        burstStatsComposite.setBackground(null);

        // Outside wave mode a read-only combo lets the user pick the channel. In wave mode
        // burstChannelSelection stays null.
        if (!dataset.getSamplingMode().equals(L2SamplingMode.WAVE)) {

            burstChannelSelection = new Combo(burstStatsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData statsLayout = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            burstChannelSelection.setLayoutData(statsLayout);

            // Items are added in measured-channel order, so a combo selection index is also the
            // channel index passed to getAllBursts and retrieveBurst.
            for (int channelIndex = 0; channelIndex < dataset.getMeasuredChannelCount(); channelIndex++) {
                burstChannelSelection.add(dataset.getMeasuredChannel(channelIndex).getType().getCalibrationName());
            }

            // Opens the combo on the channel the page already has selected, so switching tabs
            // keeps the choice.
            burstChannelSelection.select(analysisPage.selectedChannelIndex);
            burstChannelSelection.addSelectionListener(channelSelectionListener);
        }

        burstTimeLabel = new Label(burstStatsComposite, SWT.NONE);
        burstTimeLabel.setText("Time:");

        burstTime = new Label(burstStatsComposite, SWT.NONE);

        numOfSamplesLabel = new Label(burstStatsComposite, SWT.NONE);
        numOfSamplesLabel.setText("Samples:");

        numOfSamples = new Label(burstStatsComposite, SWT.NONE);

        burstRateLabel = new Label(burstStatsComposite, SWT.NONE);
        burstRateLabel.setText("Rate:");

        burstRate = new Label(burstStatsComposite, SWT.NONE);
        long milliseconds = dataset.getSamplePeriod().getMillis();
        // A sample period under one second is shown as a frequency. For example, 250 ms gives
        // 1000/250 = 4 and prints " 4 Hz", because %2.0f pads to two characters and rounds. A 0 ms
        // period gives Infinity from the float division rather than an exception.
        if (milliseconds < 1000L) {
            Float rate = 1000f / milliseconds;
            burstRate.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
        } else {
            // Periods of one second or more are shown as hh:mm:ss instead.
            burstRate.setText(periodtimeformatter.print(dataset.getSamplePeriod().toPeriod()));
        }

        burstIntervalLabel = new Label(burstStatsComposite, SWT.NONE);
        burstIntervalLabel.setText("Interval:");

        burstInterval = new Label(burstStatsComposite, SWT.NONE);
        // The bursting interval is read as milliseconds for the Duration.
        burstInterval.setText(periodtimeformatter.print(new Duration(dataset.getBurstingInterval().longValue()).toPeriod()));
    }

    /**
     * Shows the given burst without changing the active burst index or the selected channel.
     */
    public void updateBurst(L2Burst burst) {
    	updateBurstDisplay(burst);
        burstGraphComposite.setChart(chart);
        burstGraphComposite.forceRedraw();
        burstStatsComposite.layout();
        burstStatsComposite.getParent().layout();
    }

    public void updateBurst(int burstIndex) {
    	// The requested index is stored first, so the range checks below act on it and can
    	// overwrite it with 0.
    	dataset.setActiveBurstIndex(burstIndex);

    	L2Burst burst = null;

    	// User may have loaded an earlier L2 file version. If so, grab all bursts.
        if (dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
        	// Older files keep one burst list per channel, so the bound is that channel's list
        	// size. For example, index 5 with 3 bursts becomes 0, and so does -1.
        	if (dataset.getActiveBurstIndex() >= dataset.getAllBursts().get(analysisPage.selectedChannelIndex).size()
        			|| dataset.getActiveBurstIndex() < 0) {
        		dataset.setActiveBurstIndex(0);
        	}
        	burst = (L2Burst) dataset.getAllBursts().get(analysisPage.selectedChannelIndex).get(dataset.getActiveBurstIndex());
        } else {
        	// Newer files are bounded by the number of burst events, and the burst is loaded for
        	// the current channel.
        	if (dataset.getActiveBurstIndex() >= dataset.getBstEvents().size()
        			|| dataset.getActiveBurstIndex() < 0) {
        		dataset.setActiveBurstIndex(0);
        	}
        	burst = dataset.retrieveBurst(analysisPage.selectedChannelIndex, dataset.getActiveBurstIndex());
        }

        updateBurstDisplay(burst);
        // createChart builds a new JFreeChart on every call, so it must be handed to the composite
        // again. The layout calls let the labels resize to their new text.
        burstGraphComposite.setChart(chart);
        burstGraphComposite.forceRedraw();
        burstStatsComposite.layout();
        burstStatsComposite.getParent().layout();
    }

    /**
     * Rebuilds the chart first, then shows the burst's start time in the page's date format along
     * with its sample count.
     */
    private void updateBurstDisplay(L2Burst burst) {
        createChart(burst);

        burstTime.setText(analysisPage.datetimeformatter.print(new LocalDateTime(burst.getTime())));
        numOfSamples.setText(burst.getNumberOfSamples().toString());
    }

    /**
     * Generates the chart image displayed on screen and displayed by the
     * {@link #createBurstPlotSection(Composite)}. If the currently viewed
     * file includes multiple bursts, this method can be run multiple times.
     *
     * @param burst
     * 			Set of burst {@code Entry} for a unique burst.
     */
    private void createChart(L2Burst burst) {
        // Replaces the series and chart fields on every call.
        burstSeries = burst.toXYSeries();

        XYSeriesCollection collection = new XYSeriesCollection(burstSeries);
        chart = ChartFactory.createXYLineChart("", "Time",
                 burst.getChannelType().getCalibrationName(), collection, PlotOrientation.VERTICAL, false, false, false);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

        // Swaps in a date axis so the x values are labelled as times in the dataset's normalized
        // time zone.
        DateAxis axis = new DateAxis("Time", dataset.getNormalizedTimeZone());
        plot.setDomainAxis(axis);

        // Draws series 0 as a line with no point markers.
        XYLineAndShapeRenderer xyRenderer = new XYLineAndShapeRenderer();
        xyRenderer.setSeriesLinesVisible(0,true);
        xyRenderer.setSeriesShapesVisible(0,false);
        chart.getXYPlot().setRenderer(xyRenderer);

        burstPanel = new ChartPanel(null, false);
        burstPanel.setPopupMenu(null);
        burstPanel.setMinimumDrawWidth(100);
        burstPanel.setMinimumDrawHeight(100);
        burstPanel.setDomainZoomable(false);
        burstPanel.setRangeZoomable(false);
        burstPanel.setChart(chart);

        // Fixes the y range to the burst's measured minimum and maximum, widened by the axis
        // margins. For example, min 10 and max 20 with margins of 0.05 give 9.5 to 20.5.
        ValueAxis rangeAxis = burstPanel.getChart().getXYPlot().getRangeAxis();
        rangeAxis.setRange(Range.expand(new Range(burst.getMeasuredMinimum(),
        		burst.getMeasuredMaximum()), rangeAxis.getLowerMargin(),
        		rangeAxis.getUpperMargin()));
    }

    /**
     * Repeats the burst lookup from updateBurst(int) but keeps the current active index instead of
     * setting one first.
     */
    private void createBurstPlotSection(Composite rskBurstComposite) {
    	L2Burst burst = null;
    	if (dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2)) {
        	if (dataset.getActiveBurstIndex() >= dataset.getAllBursts().get(analysisPage.selectedChannelIndex).size()
        			|| dataset.getActiveBurstIndex() < 0) {
                	dataset.setActiveBurstIndex(0);
        	}
        	burst = (L2Burst) dataset.getAllBursts().get(analysisPage.selectedChannelIndex).get(dataset.getActiveBurstIndex());
        } else {
        	if (dataset.getActiveBurstIndex() >= dataset.getBstEvents().size()
        			|| dataset.getActiveBurstIndex() < 0) {
        		dataset.setActiveBurstIndex(0);
        	}
        	burst = dataset.retrieveBurst(analysisPage.selectedChannelIndex, dataset.getActiveBurstIndex());
        }

    	createChart(burst);

        // The second setLayoutData replaces the first, so the chart fills its cell both
        // horizontally and vertically.
        burstGraphComposite = new ChartComposite(rskBurstComposite, SWT.BORDER | SWT.EMBEDDED, chart, true);
        burstGraphComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        burstGraphComposite.setLayoutData(data);
    }

    private class ChannelSelectionListener extends SelectionAdapter {

        /**
         * Writes the new channel into the page's shared index, then reloads the same burst number
         * for that channel. The bounds are checked again against the new channel.
         */
        public void widgetSelected(SelectionEvent event){
            analysisPage.selectedChannelIndex = burstChannelSelection.getSelectionIndex();
            updateBurst(dataset.getActiveBurstIndex().intValue());
        }
    }
}
