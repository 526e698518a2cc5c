/*
 * Builds the "Waves" tab in the analysis page's tab folder: a bordered statistics panel in the
 * first grid column and a JFreeChart line plot of one burst's wave heights in the second. The
 * constructor only records its inputs and points the owning page's selectedChannelIndex at the
 * dataset's pressure channel. fillTab creates every widget and draws the currently active burst,
 * but the per-burst value labels stay blank until an updateWave call fills them. Both updateWave
 * methods rebuild the chart, refresh the labels, hand the new chart to the existing ChartComposite
 * and re-layout, so fillTab must run before either of them. Burst lookup depends on the database
 * version: before V_1_6_2 bursts come from a per-channel list, otherwise from retrieveBurst, and
 * an out-of-range active index is reset to 0 in both cases.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.database.sqlite.DBVersion;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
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

public class L2WaveTab
{
	/**
	 * Shared with the owning page; this tab writes the active burst index into it as well as
	 * reading bursts from it.
	 */
	protected L2Dataset dataset;

	private TabFolder folder;
	/**
	 * Supplies selectedChannelIndex for burst lookups and the date-time formatter used for the
	 * burst time label.
	 */
	private RSKDataAnalysisPage analysisPage;
	/**
	 * SWT style applied to both the TabItem and the tab's top-level composite.
	 */
	private Integer style;
	private static final String TIME_LABEL = "Time:";
	private static final String SAMPLE_LABEL = "Samples:";

	private static final String MEAN_DEPTH_LABEL = "Mean depth:";

	private static final String SIG_WAVEHEIGHT_LABEL = "Sig height:";

	private static final String TENTH_WAVEHEIGHT_LABEL = "1/10 height:";
	private static final String MAX_WAVEHEIGHT_LABEL = "Max height:";
	private static final String AVG_WAVEHEIGHT_LABEL = "Avg height:";

	private static final String SIG_WAVEPERIOD_LABEL = "Significant wave period:";
	private static final String TENTH_WAVEPERIOD_LABEL = "1/10 wave height period:";
	private static final String MAX_WAVEPERIOD_LABEL = "Maximum wave height period:";
	private static final String AVG_WAVEPERIOD_LABEL = "Average wave height period:";

	private static final String PERIOD_LABEL = "Period:";

	private static final String ENERGY_LABEL = "Energy:";
	private static final String ENERGY_UNITS_LABEL = "J/m2";

	private static final String HEIGHT_UNITS_LABEL = "m";
	private static final String PERIOD_UNITS_LABEL = "s";

	/**
	 * Prints periods as zero-padded hours:minutes:seconds with milliseconds dropped; for example,
	 * a 90 000 ms duration becomes 0 h 1 min 30 s and prints as 00:01:30.
	 */
	protected final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits( 2 )
            .appendHours()
            .appendSeparator( ":" )
            .appendMinutes()
            .appendSeparator( ":" )
            .appendSeconds()
            .toFormatter();



	// control - panel
	private Composite waveStatsComposite;
	/**
	 * Two-column grid of label/value pairs for time, sample count, rate and interval.
	 */
	private Composite timeComposite;
	/**
	 * Six-column grid: a height row holds name, value and unit, followed by period name, value and
	 * unit.
	 */
	private Composite heightsComposite;
	/**
	 * Created once in createWavePlotSection; later updates swap its chart rather than rebuilding
	 * the widget.
	 */
	private ChartComposite waveGraphComposite;

	private Label numOfSamplesLabel;
	private Label waveTimeLabel;
	private Label waveTime;
	private Label numOfSamples;

	private Label burstIntervalLabel;
	private Label burstInterval;
	private Label burstRateLabel;
	private Label burstRate;

	private Label meanDepthLabel;
	private Label meanDepth;

	private Label sigHeightLabel;
	private Label sigHeight;

	private Label tenthHeightLabel;
	private Label tenthHeight;

	private Label maxHeightLabel;
	private Label maxHeight;

	private Label avgHeightLabel;
	private Label avgHeight;

	private Label sigHeightPeriodLabel;
	private Label sigHeightPeriod;

	private Label tenthHeightPeriodLabel;
	private Label tenthHeightPeriod;

	private Label maxHeightPeriodLabel;
	private Label maxHeightPeriod;

	private Label avgHeightPeriodLabel;
	private Label avgHeightPeriod;

	private Label energyLabel;
	private Label energy;

	private ChartPanel wavePanel;
	private XYSeries waveSeries;
	private JFreeChart chart;


	/**
	 * Creates no widgets. Because it overwrites the page's selectedChannelIndex, every later burst
	 * lookup, both here and in RSKDataAnalysisPage.updateAnalysisTabs, uses the pressure channel.
	 */
	L2WaveTab(RSKDataAnalysisPage parent, L2Dataset l2Dataset, TabFolder tabfolder, int styl)
	{
		folder = tabfolder;
		style = styl;
		analysisPage = parent;
		dataset = l2Dataset;
		analysisPage.selectedChannelIndex = dataset.getEngineeringTypes().indexOf(
                L2ChannelMap.getInstance().get(L2ChannelKeyEnum.PRESSURE.getKey()));
	}

	/**
	 * The stats section has to be created before the plot section so that the stats panel takes
	 * the first of the two grid columns.
	 */
	public void fillTab()
	{
		TabItem item = new TabItem(folder, style);
		item.setText("Waves");

		Composite composite = new Composite(folder, style);
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.marginBottom = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 2;
		composite.setLayoutData(data1);
		composite.setLayout(layout);

		item.setControl(composite);

		createWaveStatsSection(composite);
		createWavePlotSection(composite);
	}

	/**
	 * Rate and interval come from the dataset and are set once here. The other value labels are
	 * created empty and are filled only by updateWaveDisplay.
	 */
	private void createWaveStatsSection(Composite parent)
	{
		this.waveStatsComposite = new Composite(parent, SWT.BORDER);
		GridLayout controlLayout = new GridLayout();
		controlLayout.numColumns = 1;
		controlLayout.makeColumnsEqualWidth = false;
		this.waveStatsComposite.setLayout(controlLayout);

		GridData controlData = new GridData(SWT.FILL, SWT.TOP, false, false);
		this.waveStatsComposite.setLayoutData(controlData);
		// A null background makes the composite fall back to its default colour.
		this.waveStatsComposite.setBackground(null);

		this.timeComposite = new Composite(this.waveStatsComposite, SWT.NONE);
		GridLayout timeCompLayout = new GridLayout();
		timeCompLayout.numColumns = 2;
		timeCompLayout.makeColumnsEqualWidth = false;
		this.timeComposite.setLayout(timeCompLayout);

		GridData timeCompData = new GridData(SWT.FILL, SWT.TOP, false, false);
		this.timeComposite.setLayoutData(timeCompData);
		this.timeComposite.setBackground(null);

		this.waveTimeLabel = new Label(this.timeComposite, SWT.NONE);
		this.waveTimeLabel.setText(TIME_LABEL);

		this.waveTime = new Label(this.timeComposite, SWT.NONE);

		this.numOfSamplesLabel = new Label(this.timeComposite, SWT.NONE);
		this.numOfSamplesLabel.setText(SAMPLE_LABEL);

		this.numOfSamples = new Label(this.timeComposite, SWT.NONE);


		this.burstRateLabel = new Label(this.timeComposite, SWT.NONE);
		this.burstRateLabel.setText("Rate:");

		this.burstRate = new Label(this.timeComposite, SWT.NONE);
		// A sample period under one second is shown as a frequency; otherwise it is shown as a
		// period. For example, 125 ms gives 1000/125 = 8.0, which prints as " 8 Hz", while 2000 ms
		// prints as 00:00:02.
		final long millis = dataset.getSamplePeriod().getMillis();
		if (millis < 1000L)
		{
			final Float f = 1000.0f / millis;
			this.burstRate.setText(String.format( Locale.ENGLISH, "%2.0f Hz", f));
		}
		else
		{
			this.burstRate.setText(periodtimeformatter.print(dataset.getSamplePeriod().toPeriod()));
		}

		this.burstIntervalLabel = new Label(this.timeComposite, SWT.NONE);
		this.burstIntervalLabel.setText("Interval:");

		this.burstInterval = new Label(this.timeComposite, SWT.NONE);
		// The bursting interval is read as milliseconds; for example, 3 600 000 prints as
		// 01:00:00.
		final Duration duration = new Duration(dataset.getBurstingInterval().longValue());
		this.burstInterval.setText(periodtimeformatter.print(duration.toPeriod()));


		this.heightsComposite = new Composite(this.waveStatsComposite, SWT.NONE);
		GridLayout heightsCompLayout = new GridLayout();
		heightsCompLayout.numColumns = 6;
		heightsCompLayout.makeColumnsEqualWidth = false;
		this.heightsComposite.setLayout(heightsCompLayout);

		GridData heightsCompData = new GridData(SWT.FILL, SWT.TOP, false, false);
		this.heightsComposite.setLayoutData(heightsCompData);
		this.heightsComposite.setBackground(null);

		this.meanDepthLabel = new Label(this.heightsComposite, SWT.NONE);
		this.meanDepthLabel.setText(MEAN_DEPTH_LABEL);

		this.meanDepth = new Label(this.heightsComposite, SWT.NONE);

		Label meanDepthUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		meanDepthUnitsLabel.setText(HEIGHT_UNITS_LABEL);

		// empty cells fill the rest of the six-column row
		Label dummyLabel = new Label(this.heightsComposite, SWT.NONE);
		Label dummyLabel2 = new Label(this.heightsComposite, SWT.NONE);
		Label dummyLabel3 = new Label(this.heightsComposite, SWT.NONE);

		// From here on, each row pairs a wave height with its period. The mean depth row above has
		// no period, which is why it is padded with empty cells.
		this.sigHeightLabel = new Label(this.heightsComposite, SWT.NONE);
		this.sigHeightLabel.setText(SIG_WAVEHEIGHT_LABEL);

		this.sigHeight = new Label(this.heightsComposite, SWT.NONE);

		Label sigHeightUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		sigHeightUnitsLabel.setText(HEIGHT_UNITS_LABEL);

		this.sigHeightPeriodLabel = new Label(this.heightsComposite, SWT.NONE);
		this.sigHeightPeriodLabel.setText(PERIOD_LABEL);

		this.sigHeightPeriod = new Label(this.heightsComposite, SWT.NONE);

		Label sigPeriodUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		sigPeriodUnitsLabel.setText(PERIOD_UNITS_LABEL);

		this.tenthHeightLabel = new Label(this.heightsComposite, SWT.NONE);
		this.tenthHeightLabel.setText(TENTH_WAVEHEIGHT_LABEL);

		this.tenthHeight = new Label(this.heightsComposite, SWT.NONE);

		Label tenthHeightUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		tenthHeightUnitsLabel.setText(HEIGHT_UNITS_LABEL);

		this.tenthHeightPeriodLabel = new Label(this.heightsComposite, SWT.NONE);
		this.tenthHeightPeriodLabel.setText(PERIOD_LABEL);

		this.tenthHeightPeriod = new Label(this.heightsComposite, SWT.NONE);

		Label tenthPeriodUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		tenthPeriodUnitsLabel.setText(PERIOD_UNITS_LABEL);

		this.maxHeightLabel = new Label(this.heightsComposite, SWT.NONE);
		this.maxHeightLabel.setText(MAX_WAVEHEIGHT_LABEL);

		this.maxHeight = new Label(this.heightsComposite, SWT.NONE);

		Label maxHeightUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		maxHeightUnitsLabel.setText(HEIGHT_UNITS_LABEL);

		this.maxHeightPeriodLabel = new Label(this.heightsComposite, SWT.NONE);
		this.maxHeightPeriodLabel.setText(PERIOD_LABEL);

		this.maxHeightPeriod = new Label(this.heightsComposite, SWT.NONE);

		Label maxPeriodUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		maxPeriodUnitsLabel.setText(PERIOD_UNITS_LABEL);

		this.avgHeightLabel = new Label(this.heightsComposite, SWT.NONE);
		this.avgHeightLabel.setText(AVG_WAVEHEIGHT_LABEL);

		this.avgHeight = new Label(this.heightsComposite, SWT.NONE);

		Label avgHeightUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		avgHeightUnitsLabel.setText(HEIGHT_UNITS_LABEL);

		this.avgHeightPeriodLabel = new Label(this.heightsComposite, SWT.NONE);
		this.avgHeightPeriodLabel.setText(PERIOD_LABEL);

		this.avgHeightPeriod = new Label(this.heightsComposite, SWT.NONE);

		Label avgPeriodUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		avgPeriodUnitsLabel.setText(PERIOD_UNITS_LABEL);

		// The energy row fills only three of the six columns, leaving the rest of the last row
		// empty.
		this.energyLabel = new Label(this.heightsComposite, SWT.NONE);
		this.energyLabel.setText(ENERGY_LABEL);

		this.energy = new Label(this.heightsComposite, SWT.NONE);

		Label energyUnitsLabel = new Label(this.heightsComposite, SWT.NONE);
		energyUnitsLabel.setText(ENERGY_UNITS_LABEL);

	}

	/**
	 * Stores the requested index in the dataset before resolving it, so the clamped value stays
	 * active for later lookups. For example, asking for index 12 when only 10 bursts exist resets
	 * the active index to 0 and shows the first burst.
	 */
	public void updateWave(int burstIndex)
	{
		dataset.setActiveBurstIndex(burstIndex);
		L2Burst burst = null;
		// Older databases bound the index by the selected channel's burst list size; newer ones
		// bound it by the count of bst events.
		if (dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2))
		{
			if (dataset.getActiveBurstIndex() >= ((List) dataset.getAllBursts().get(analysisPage.selectedChannelIndex))
					.size()
					|| dataset.getActiveBurstIndex() < 0)
			{
				dataset.setActiveBurstIndex(0);
			}
			burst = (L2Burst) ((List) dataset.getAllBursts().get(analysisPage.selectedChannelIndex))
					.get(dataset.getActiveBurstIndex());
		}
		else
		{
			if (dataset.getActiveBurstIndex() >= dataset.getBstEvents().size()
					|| dataset.getActiveBurstIndex() < 0)
			{
				dataset.setActiveBurstIndex(0);
			}
			burst = dataset.retrieveBurst(analysisPage.selectedChannelIndex, dataset.getActiveBurstIndex());
		}

		updateWaveDisplay(burst);

		// The composite keeps showing its previous chart until setChart hands it the one
		// createChart just built.
		waveGraphComposite.setChart(chart);
		waveGraphComposite.forceRedraw();
		// Each composite is laid out again so its labels resize to fit their new text.
		waveStatsComposite.layout();
		timeComposite.layout();
		heightsComposite.layout();
		waveGraphComposite.getParent().layout();
	}

	/**
	 * Takes a burst the caller has already resolved, so the dataset's active index is left
	 * untouched; the refresh steps match those of the index overload.
	 */
	public void updateWave(L2Burst burst)
	{
		updateWaveDisplay(burst);

		waveGraphComposite.setChart(chart);
		waveGraphComposite.forceRedraw();
		waveStatsComposite.layout();
		timeComposite.layout();
		heightsComposite.layout();
		waveGraphComposite.getParent().layout();
	}

	/**
	 * The burst must not be null. Every numeric label uses "%3.3f" with Locale.ENGLISH, so it
	 * always shows a decimal point and three decimals; for example, 1.23456 becomes "1.235".
	 */
	private void updateWaveDisplay(L2Burst burst)
	{
		createChart(burst);
		meanDepth.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMeanDepth()));
		waveTime.setText(analysisPage.datetimeformatter.print(new LocalDateTime(burst.getTime())));
		numOfSamples.setText(burst.getNumberOfSamples().toString());
		sigHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigheight()));
		sigHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigperiod()));
		tenthHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthHeight()));
		tenthHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthperiod()));
		maxHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxheight()));
		maxHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxperiod()));
		avgHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgheight()));
		avgHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgperiod()));
		energy.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getEnergy()));
	}

	/**
	 * Builds a fresh chart and series on every call. The domain axis is pinned from 0 to the last
	 * sample index, so a 1024-sample burst spans 0 to 1023.
	 */
	private void createChart(L2Burst burst)
	{
		waveSeries = burst.toWaveXYSeries();
		final XYSeriesCollection wLinewavedata = new XYSeriesCollection(waveSeries);
		chart = ChartFactory.createXYLineChart("", "Samples", "Height(m)", wLinewavedata,
				PlotOrientation.VERTICAL, false, false, false);

		XYPlot p = chart.getXYPlot();
		p.setBackgroundPaint(Color.WHITE);
		p.setDomainGridlinePaint(Color.LIGHT_GRAY);
		p.setRangeGridlinePaint(Color.LIGHT_GRAY);

		chart.getXYPlot().getDomainAxis().setRange(0D, waveSeries.getItemCount() - 1);
		// Draws the series as a plain line with no point markers.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, false);
		chart.getXYPlot().setRenderer(renderer);

		wavePanel = new ChartPanel(null, false);
		wavePanel.setPopupMenu(null);
		wavePanel.setMinimumDrawWidth(100);
		wavePanel.setMinimumDrawHeight(100);
		wavePanel.setDomainZoomable(false);
		wavePanel.setRangeZoomable(false);
		wavePanel.setChart(chart);

		// The height axis is symmetric about zero at plus and minus the wave maximum, widened by
		// the axis margins. For example, a maximum of 0.5 with 0.05 margins gives a length of 1.0
		// and a range of -0.55 to 0.55.
		ValueAxis axis = wavePanel.getChart().getXYPlot().getRangeAxis();
		Range range = new Range(-burst.getWaveMaximum().doubleValue(), burst.getWaveMaximum().doubleValue());
		range = Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
		// An all-zero wave (a flat burst) keeps the automatic range.
		if (range.getLength() > 0)
			axis.setRange(range);
	}

	/**
	 * Unlike updateWave(int), this does not set the index first; it clamps whatever active index
	 * the dataset already holds and draws that burst.
	 */
	private void createWavePlotSection(Composite composite)
	{
		L2Burst burst = null;
		if (dataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2))
		{
			if (dataset.getActiveBurstIndex() >= ((List) dataset.getAllBursts().get(analysisPage.selectedChannelIndex))
					.size()
					|| dataset.getActiveBurstIndex() < 0)
			{
				dataset.setActiveBurstIndex(0);
			}
			burst = (L2Burst) ((List) dataset.getAllBursts().get(analysisPage.selectedChannelIndex))
					.get(dataset.getActiveBurstIndex());
		}
		else
		{
			if (dataset.getActiveBurstIndex() >= dataset.getBstEvents().size()
					|| dataset.getActiveBurstIndex() < 0)
			{
				dataset.setActiveBurstIndex(0);
			}
			burst = dataset.retrieveBurst(analysisPage.selectedChannelIndex, dataset.getActiveBurstIndex());
		}

		createChart(burst);
		// The final true argument turns on off-screen buffering for the chart composite.
		waveGraphComposite = new ChartComposite(composite, SWT.BORDER | SWT.EMBEDDED, chart, true);

		waveGraphComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		// This second layout-data call replaces the first, so the chart fills its cell both
		// horizontally and vertically.
		waveGraphComposite.setLayoutData(data2);

	}
}
