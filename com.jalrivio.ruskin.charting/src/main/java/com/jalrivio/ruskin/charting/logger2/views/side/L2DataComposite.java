/*
 * Shows, beside an L2 chart, each channel's value at the chart cursor and, for non-live data, a
 * calibration tab where the user collects averaged points and fits new calibration coefficients.
 * Chart events arrive at displayChanged and go through updateValuesAtMouse, which turns a pixel
 * into the nearest sample, to updateValuesAtSample, which fills the data table. While the
 * calibration tab is selected, updateValuesAtSample also calls updateCalbrationPoints, which
 * stores the averaged window in the selected calibrationData row before calculateCoefficients
 * refits. The calibration tab's widgets are rebuilt by fillCalibrationSection each time that tab
 * is selected and disposed when the main tab is chosen. calibrationData, channelIndx,
 * calibrationOrder and calnstat are fields and survive those rebuilds. The coefficient and
 * feedback methods read widgets such as toggleRawChannel, newCals and calibrationOrderCombo, so
 * they can only run once the calibration tab has been built.
 */
package com.jalrivio.ruskin.charting.logger2.views.side;

import com.lowagie.tools.Executable;
import com.jalrivio.ruskin.charting.logger2.views.L2AbstractPlotView;
import com.jalrivio.ruskin.charting.logger2.views.L2RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.charting.views.side.CalibrationPointProvider;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.rcp.scrolling.core.event.DisplayChangeEventType;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.utils.DataSetUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.RectangleEdge;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Listens to preference changes, which carry the channel colours, and to changes of measured
 * channel 0's series, which in live mode refresh the last-value and average columns.
 */
public class L2DataComposite extends L2AbstractSideComposite implements Preferences.IPropertyChangeListener, SeriesChangeListener {
	/**
	 * Taken from Display.getCurrent() when the class loads, so the class has to be loaded on the
	 * SWT UI thread; on any other thread getCurrent() returns null and this initializer throws.
	 */
	protected static final Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	/**
	 * Preference store of the data plugin. Its FACTORYAUTHENTICATION flag widens the list of
	 * channels that can be calibrated and adds the pressure gauge rating, the plateau finder and
	 * the certificate controls.
	 */
	private static final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();


	protected Label sample;
	protected Label axisLabel;
	protected Label time;
	protected SimpleDateFormat formatter;
	protected Button stats;
	/**
	 * Averaging window, in samples, for the main tab's average and standard deviation columns; the
	 * chart panel receives 0 when statistics are off. In isMS310 mode it is kept as a multiple of
	 * 6, and the spinner shows nstat / 6.
	 */
	protected Integer nstat = 100; // 100 default value
	/**
	 * Averaging window for calibration points, set from calSpinner by updateNstat. Every point
	 * average and residual looks back this many samples, so a point needs a sample index of at
	 * least this value.
	 */
	protected int calnstat = nstat;
	protected int originalCalNstat = calnstat;
	protected Table dataTable;
	protected Table calibrationTable;
	protected TableViewer calibrationTableViewer;
	protected boolean live;
	protected ColorRegistry colorRegistry = new ColorRegistry();
	protected boolean statistics = false;
	protected Label nstatLabel;
	protected Label calnstatLabel;
	protected Composite waveComposite;

	protected Spinner spinner;
	protected Spinner calSpinner;
	/**
	 * Pixel widths measured in fillMainSection from sample strings in the current font, plus
	 * padding. They must be set before setupColumns and setupCalibrationTableColumns read them.
	 */
	protected int widestValueCell;
	protected int widestHexCell;
	protected int calibrationCoeffsSizing;
	protected int calibrationCoeffsMinSizing;
	
	protected boolean showWaves = false;
	/**
	 * Static, so every instance shares it. updateValuesAtMouse stores the mouse position here, and
	 * updateValuesAtSample and updateCalbrationPoints store the sample index. A call to
	 * updateValuesAtMouse with null reuses the stored value.
	 */
	protected static Integer lastvalue = 0;
	protected L2DataComposite dataComposite;
	protected Boolean drawAvg = false;
	protected Button buttonCopyTable;
	protected StringBuffer textData;
    protected TableCursor cursor;
    protected TableCursor calibrationTableCursor;

    
	/********** the following are for copying into textData **********/
	protected int selctionForCopy = 0;
	/**
	 * Values of selctionForCopy that tell CopyListener what to copy. The starting value 0, meaning
	 * nothing has been chosen yet, is copied like the complete table.
	 */
	protected int selectCompleteTable = 1;
	protected int selectRows = 2;
	protected int selectColumn = 3;
	protected int selectCell = 4;

	/**
	 * Seven-decimal strings for each data table row, rebuilt by updateValuesAtSample, so a copy
	 * carries more digits than the four-decimal display. lastCopy is sized in the constructor and
	 * filled by updateLastChannelValues in live mode.
	 */
	protected String[] avrCopy;
	protected String[] valCopy;
	protected String[] hexCopy;
	protected String[] stdCopy;
	protected String[] lastCopy;

	protected TableItem[] rowSelection;
	protected TableItem cellCopyRowSelection;

	/**
	 * The column of the single cell chosen with the table cursor, and the column chosen by a
	 * header click. Both are compared against the same column walk that setupColumns uses to build
	 * the table.
	 */
	protected int cellCopyColumnSelection;
	protected int columnSelectedNumber;
	
	
	/********** the following are used for calibration **********/
	protected TabFolder folder;
	protected Composite wavetabMainComp;
	protected Combo channels;
	/**
	 * Index into the dataset's measured channels of the channel being calibrated. It is null until
	 * the calibration tab is filled the first time, and that first fill picks the channel of the
	 * first combo entry.
	 */
	protected Integer channelIndx = null;
	/**
	 * Four slots each, because coefficients go up to cubic order; slots past a fit's coefficient
	 * count are hidden.
	 */
	protected Text[] currentCals = new Text[4];
	protected GridData[] currentCalsGD = new GridData[4];
	protected Text[] newCals= new Text[4];
	protected GridData[] newCalsGD = new GridData[4];

	//calibration point rows: sample index, average, standard deviation, real value, residual, second standard deviation
	protected Integer calPoints = 8;
	/**
	 * The input of calibrationTableViewer, so row i is table item i. GeneratePCalListener replaces
	 * it with one row per plateau found. A row enters the fit only when both its sample index and
	 * its real value are set.
	 */
	protected Object[][] calibrationData = new Object[calPoints][6];	

	/**
	 * Coefficients from the last fit; slots past the fit's length stay null. The copy button and
	 * the certificate read them.
	 */
	protected Double[] newCoeffs = new Double[4];
	protected Combo calibrationOrderCombo; //Order of Calibration
	protected Integer calibrationOrder = 0; //Order of Calibration (1 based), 0 until first set
	protected Boolean showRawChannels =false;
	protected Boolean hasSupportedSensors=false;
	/**
	 * Sample indices of checked rows that hold a point; the chart draws these as markers.
	 * setUserFeedback compares its size with calibrationOrder + 1. It becomes null when a channel
	 * change clears the table.
	 */
	protected ArrayList<Integer> calPointsList= new ArrayList<Integer>();
	protected Boolean calibrationSelected=false;
	/**
	 * Chart state saved on entering the calibration tab: the visible channel types and the
	 * raw-channel flag. FolderSelectionAdapter restores them when the main tab is chosen again.
	 */
	protected ArrayList<IChannelType> visibleTypes;
	protected Button toggleRawChannel;
	protected Boolean wasRawChanelsVisible;
	/**
	 * Row scanned by CalibrationTableEditorClickListener. After the scan it holds the clicked row,
	 * and the text editor's listeners read it when editing ends to decide which calibrationData
	 * row receives the real value.
	 */
	protected int index;
	protected GridData caltabgd;
	protected GridData maintabgd;
	protected Button singlePointCalibration; //single point (0 or 100) calibration
	protected Boolean isSinglePointCalibration=false;
	protected TabItem mainTab;
	protected Composite tab1MainComp;
	protected TabItem calibrationTab;
	protected TabItem waveTab;
	protected Button copy;
	protected IDataset dataset;
	protected XYDataset xydataset;
	protected L2AbstractPlotView plot;
	protected Clipboard calibrationCoeffsClipboard;
	protected Boolean isTempChannel = false;
	protected Composite caltabMainComp;
	protected Group newCalComp;
	protected Group currentCalComp;
	protected TableEditor editor;
	protected Button calibrationSave;
	protected Integer sampleRate;
	protected Button findPlateausButton;
	protected Button createPCalCertificateButton;
	protected Combo pcalGuageRatingCombo;
	protected Button resetPoints;
	protected Button generatePoints;
	/**
	 * Path of the PDF that CertificatePrintListener opens and prints.
	 */
	protected String fullfilename = null;
	protected Label userFeedback;
	/**
	 * Fifteen spaces shown in empty new-coefficient fields. setUserFeedback treats newCals[0]
	 * holding exactly this text as meaning that no coefficients have been computed.
	 */
	protected String emptyPlaceholder = "               ";
		
	/**
	 * Set on entering the calibration tab so that leaving it restores the saved chart state once.
	 */
	protected Boolean calTabPreviouslyOpened = false;
	/**
	 * Listener objects created once, so the same instances can be added to the widgets that are
	 * rebuilt along with the tabs.
	 */
	protected SelectionListener folderSelectionListener = new FolderSelectionAdapter();
	protected SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
	protected SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();
	protected Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private Listener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();
	protected SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();
	protected Composite parent;
	protected IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
		
	protected Button buttonShowWaves;

    /**
     * Sized from calPoints, and resized when plateaus replace the rows. A null entry makes setBackground restore the default
     * background.
     */
    protected Color[] TableBackgroundColours = new Color[calPoints];
	/**
	 * Last item index of the channel scanned last in updateLastChannelValues; the chart panel
	 * receives this value plus one as its last value.
	 */
	protected Integer lastItemndx = 0;
	/**
	 * Inputs of the most recent fit, one entry per complete calibration row: raw averages in
	 * rawdata and real values in realdata. The certificate reads them later, so they stay set
	 * after the fit.
	 */
	double[] rawdata;
	double[] realdata;
	/**
	 * Channel count and list from the chart panel, taken after the tabs are built;
	 * numberOfChannels sizes lastCopy.
	 */
	int numberOfChannels; 
	List<IRuskinChannel> channelList;
	
	
	public L2DataComposite(Composite parent, int style, L2RuskinChartPanel panel, boolean live, L2AbstractPlotView plot) {
		super(parent, SWT.BORDER);
		// The chart panel has to be set first, because dataset, xydataset, the main tab and the
		// column setup all read chartPanel.
		this.setChartPanel(panel);
		this.live = live;
		// Both are taken from the panel once. dataset supplies channels, breaks and calibrations;
		// xydataset is dataset 0 of the chart's XY plot.
		this.dataset = chartPanel.getRuskinDataset();
		this.xydataset = chartPanel.getChart().getXYPlot().getDataset(0);
		this.plot = plot;
		this.parent = parent;
		setLayout(new GridLayout(1, false));

		// One tab folder holds the main tab and, for non-live data, the calibration tab.
		// folderSelectionListener rebuilds tab contents on every user tab switch.
		folder = new TabFolder(this, SWT.NONE);
		GridLayout gfolder = new GridLayout();
		folder.setLayout(gfolder);
		GridData gdfolder = new GridData(SWT.FILL, SWT.FILL, true, true); // Fill the whole part of FreeChart
		folder.setLayoutData(gdfolder);
		folder.addSelectionListener(folderSelectionListener);

		// The main tab's content is built now. The calibration tab only gets its TabItem here and
		// is filled when the user selects it.
		createTabs();		
		parent.layout();

        // Read after createTabs. Nothing in the main tab build touches lastCopy;
        // updateLastChannelValues fills it later.
        channelList = this.chartPanel.getAllChannels();
        numberOfChannels = channelList.size();
        lastCopy = new String[numberOfChannels];
	}

	/**
	 * Live views get no calibration tab, so calibrationTab stays null and the code that checks it
	 * treats the view as having only the main tab.
	 */
	protected void createTabs() {
		createMainSectionTab();
		if (!live) {
			createCalibrationSectionTab();
		}
	}

	/**
	 * Creates the main tab item and fills it; setDepthMode also calls this when it rebuilds the
	 * folder.
	 */
	private void createMainSectionTab() {
		mainTab = new TabItem(folder, SWT.NONE);
		mainTab.setText(Messages.DataComposite_MAIN_TAB_TITLE);
		fillMainSection();
	}

	/**
	 * Builds the main tab: the sample and time labels, the averaging controls for non-live data,
	 * the channel table with its cursor and copy button, and the listeners. FolderSelectionAdapter
	 * calls it again when tab1MainComp has been disposed.
	 */
	private void fillMainSection() {
		tab1MainComp = new Composite(folder, SWT.NONE);
		maintabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		maintabgd.minimumHeight = 350;
		maintabgd.minimumWidth = 200;

		tab1MainComp.setLayout(new GridLayout(2, false));
		tab1MainComp.setLayoutData(maintabgd);
		mainTab.setControl(tab1MainComp);
		Label l2 = new Label(tab1MainComp, SWT.NONE);
		l2.setText(Messages.DataComposite_0);

		sample = new Label(tab1MainComp, SWT.END);
		sample.setText("-"); //$NON-NLS-1$
		sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		axisLabel = new Label(tab1MainComp, SWT.NONE);
		axisLabel.setText(chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());

		time = new Label(tab1MainComp, SWT.END);
		time.setText("-"); //$NON-NLS-1$
		final GridData timeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The pattern also serves as sizing text: its rendered width becomes the time label's
		// minimum width, so formatted times fit without the layout changing.
		String timeFormat = "HH:mm:ss, dd-MMM-yyyy";

		// A GC holds an operating-system resource, so it is disposed right after the measurement.
		GC gc = new GC(tab1MainComp);
		timeData.minimumWidth = gc.textExtent(timeFormat).x;
		gc.dispose();

		time.setLayoutData(timeData);
		formatter = new SimpleDateFormat(timeFormat);
		// Times are shown in the dataset's normalized time zone, not in the local zone of the
		// machine.
		formatter.setTimeZone(dataset.getNormalizedTimeZone()); // set time to match logger's timezone

		//For MS310, averaging is always on and the averaging controls are not shown
		if (!live || plot.isMS310()) {
			// In isMS310 mode averaging is forced on with no controls, and the chart panel gets
			// the window size and the drawAvg flag straight away.
			if (plot.isMS310()){
				drawAvg = true; //For auto snapshot mode
				// Integer division rounds down to a multiple of 6: 100 / 6 is 16, and 16 * 6 is
				// 96.
				nstat = nstat / 6 * 6;
				statistics = drawAvg;
				getChartPanel().setNStat(nstat);
				getChartPanel().setDrawAvg(statistics);
			}else{

				// For other non-live data, a group holds the statistics check box and the window
				// spinner; the spinner and its label stay disabled until statistics is on.
				Group group = new Group(tab1MainComp, SWT.NONE);
				group.setLayout(new GridLayout(1, false));
				group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

				stats = new Button(group, SWT.CHECK);
				stats.setText(Messages.DataComposite_4);
				statistics = drawAvg;
				stats.setSelection(statistics);
				stats.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				// Turning statistics on or off changes the set of columns, so columns and rows are
				// rebuilt. The chart panel gets nstat, or 0 when off, together with the drawAvg
				// flag, and is then redrawn.
				stats.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						statistics = stats.getSelection();
						drawAvg = statistics;
						if (!statistics) {
							getChartPanel().setNStat(0);
						} else {
							nstat = spinner.getSelection();
							if (plot.isMS310()) {
								nstat = nstat * 6;
							}
							getChartPanel().setNStat(nstat);
						}
						getChartPanel().setDrawAvg(statistics);
						nstatLabel.setEnabled(statistics);
						spinner.setEnabled(statistics);

						setupColumns();
						setupChannels();
						getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
						getChartPanel().forceRedraw();
						// setSelection raises no selection event, so FolderSelectionAdapter does
						// not run here. Selecting another existing tab, then mainTab, then calling
						// layout shows the main tab again with its rebuilt table.
						if(calibrationTab != null){
							folder.setSelection(calibrationTab);
						}else if (waveTab != null){
							folder.setSelection(waveTab);
						}
						folder.setSelection(mainTab);
						folder.layout();

					}
				});

				Composite n = new Composite(group, SWT.NONE);
				GridLayout ngl = new GridLayout(2, false);
				ngl.marginHeight = 0;
				ngl.marginWidth = 0;
				n.setLayout(ngl);
				n.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

				nstatLabel = new Label(n, SWT.NONE);

				if (plot.isMS310()) {
					nstatLabel.setText("Time to average (s) ");
				} else {
					nstatLabel.setText(Messages.DataComposite_5);
				}
				nstatLabel.setEnabled(statistics);
				// Runs from 1 to 1000 samples and starts at nstat.
				spinner = new Spinner(n, SWT.BORDER);
				spinner.setToolTipText(Messages.DataComposite_6);
				spinner.setMinimum(1);
				spinner.setMaximum(1000);
				if (plot.isMS310()) {
					nstat = nstat / 6 * 6;
					spinner.setSelection(nstat / 6);
				} else {
					spinner.setSelection(nstat);
				}
				spinner.setEnabled(statistics);
				// A spinner change takes effect at once: the new window goes to the chart panel,
				// and a CURSOR change is fired so the table recomputes its averages.
				spinner.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						nstat = spinner.getSelection();
						if (plot.isMS310()) {
							nstat = nstat * 6;
						}
						getChartPanel().setNStat(nstat);
						getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
						getChartPanel().forceRedraw();
					}
				});
			}
		}

		// Calculate preferred sizes 
		Label measure = new Label(tab1MainComp, SWT.NONE);
		// A temporary label measures the widest expected strings: a value, a hex code and two
		// coefficients in engineering notation. Each width gets 10 pixels of padding except the
		// minimum coefficient width. The label is disposed afterwards so it does not keep a grid
		// cell.
		measure.setText("-99999.9999"); //Maximum value
		widestValueCell = measure.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		measure.setText("0xABCDEF"); //Maximum value
		widestHexCell = measure.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		measure.setText("-999.9999E-99"); //Maximum value
		calibrationCoeffsSizing = measure.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
		measure.setText("9.9999E9"); //Maximum value
		calibrationCoeffsMinSizing = measure.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 00;
		measure.dispose();

		// Multi-selection table with full-row highlight; its grid data spans both columns of the
		// main tab.
		dataTable = new Table(tab1MainComp, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gd.horizontalSpan = 2;
		dataTable.setLayoutData(gd);
		// The TableCursor has to exist before setupColumns, because the column header listeners
		// created there move it.
		cursor = new TableCursor(dataTable, SWT.NONE);
		setupColumns();
		setupChannels();
		dataTable.setHeaderVisible(true);
		dataTable.setLinesVisible(true); 

				// A cursor click in column 0 selects rows for copying, and the button's text then
				// reflects one row or several. A click in any other column selects a single cell.
				// Each kind of choice increments its own counter in the preference store.
				cursor.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							buttonCopyTable.setEnabled(true);
							if(cursor.getColumn() == 0){
								rowSelection = dataTable.getSelection();
								if(rowSelection.length > 1){
									buttonCopyTable.setText(Messages.DataComposite_9);
								}else buttonCopyTable.setText(Messages.DataComposite_10);
								selctionForCopy = selectRows;
								// getInt returns the stored count; adding 1L makes the sum a long,
								// so the setValue(String, long) overload stores it.
								long selctionRowNumber = store.getInt("NUMBER_SELECTION_ROW") + 1L;
								store.setValue("NUMBER_SELECTION_ROW", selctionRowNumber);
								debugLogger.fatal("NUMBER OF TIME ROW HAS BEEN SELECTED FOR COPY -> " + selctionRowNumber);
							}
							else{
								// The chosen cell is painted white while its row is also selected.
								// Its row item and column are kept for copySelectedCell.
								buttonCopyTable.setText(Messages.DataComposite_14);
								cursor.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
								dataTable.setSelection(cursor.getRow());
								cellCopyRowSelection = cursor.getRow();
								cellCopyColumnSelection = cursor.getColumn();
								selctionForCopy = selectCell;
								long selectionCellNumber = store.getInt("NUMBER_SELECTION_CELL") + 1L;
								store.setValue("NUMBER_SELECTION_CELL", selectionCellNumber);
								debugLogger.fatal("NUMBER OF TIME CELL HAS BEEN SELECTED FOR COPY -> " + selectionCellNumber );
							}
						}
					}
				);
		// Created after the listeners that use it, which only run on user clicks, by which time it
		// exists. It stays disabled until a row, a cell, a column or the whole table has been
		// chosen.
		buttonCopyTable = new Button(tab1MainComp, SWT.PUSH);
		GridData button = new GridData();
		button.widthHint = 120;
		buttonCopyTable.setLayoutData(button);
		buttonCopyTable.setText(Messages.DataComposite_18);
		buttonCopyTable.setEnabled(false);

		buttonCopyTable.addSelectionListener(new CopyListener());
				
		// Both listeners are removed when tab1MainComp is disposed, so a rebuilt main tab adds
		// them again without doubling them.
		com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().addPropertyChangeListener(this);	
		// Only measured channel 0's series is watched. Its changes reach seriesChanged, which
		// refreshes live values.
		final XYSeries series = (XYSeries) dataset.getMeasuredChannel(0);
		series.addChangeListener(this);
		tab1MainComp.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().removePropertyChangeListener(L2DataComposite.this);
				series.removeChangeListener(L2DataComposite.this);
			}
		});
		// Fills the table once at the last known position; with null, the stored lastvalue is
		// used.
		updateValuesAtMouse(null);
		
		// Defaults make the first getInt on each copy counter return 0.
		store.setDefault("NUMBER_SELECTION_TABLE", 0);
		store.setDefault("NUMBER_SELECTION_ROW", 0);
		store.setDefault("NUMBER_SELECTION_COLUMN", 0);
		store.setDefault("NUMBER_SELECTION_CELL", 0);
		
		tab1MainComp.layout(true);
		layout();
		parent.layout();
	}

	protected void createCalibrationSectionTab() {
		calibrationTab = new TabItem(folder, SWT.NONE);
		calibrationTab.setText(Messages.DataComposite_CALIBRATION_TAB_TITLE);
	}

	/**
	 * Rebuilt each time the calibration tab is selected. It builds the channel list, the window,
	 * order and factory gauge controls, the current and new coefficient fields and the point
	 * table, then restores check marks from calibrationData. calibrationData is only cleared here
	 * when no channel has been chosen yet.
	 */
	protected void fillCalibrationSection() {
		caltabMainComp = new Composite(folder, SWT.NONE);
		caltabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		caltabgd.minimumWidth = 300;
		caltabgd.minimumHeight = chartPanel.getHeight();
		GridLayout glcaltab = new GridLayout(2, false);
		glcaltab.verticalSpacing = 0;
		glcaltab.marginHeight = 0;

		caltabMainComp.setLayout(glcaltab);
		caltabMainComp.setLayoutData(caltabgd);
		calibrationTab.setControl(caltabMainComp);

		// This local count shadows the field numberOfChannels, which counts the chart panel's
		// channels instead.
		int numberOfChannels = dataset.getMeasuredChannelCount();

		// Calibration names for the channel combo, in measured-channel order. Several channels may
		// share a name; toggleRawChannels and ChannelSelectionAdapter tell them apart by counting
		// occurrences.
		ArrayList<String> hasCal= new ArrayList<String>();
		for (int index =0; index < numberOfChannels; index++){
			// Without the FACTORYAUTHENTICATION flag only the listed channel keys can be
			// calibrated; with it, every measured channel is offered.
			if (!dataStore.getBoolean("FACTORYAUTHENTICATION")){
				if( dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.PH.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.DEPTH.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURBIDITY_SEAPOINT.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_BTEX.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_CDOM.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.TURBIDITY_TURNER.getKey()
						|| dataset.getMeasuredChannel(index).getType().getKey() == L2ChannelKeyEnum.VOLTAGE.getKey()
				){
					hasCal.add(dataset.getMeasuredChannel(index).getType().getCalibrationName());
				}
			}else{
				hasCal.add(dataset.getMeasuredChannel(index).getType().getCalibrationName());
			}
		}

		// When no channel is offered, only an instruction label is shown and hasSupportedSensors
		// is false, so FolderSelectionAdapter skips the chart's calibration setup.
		if( hasCal.size() > 0 ) {
			Composite calibrationComposite = new Composite(caltabMainComp, SWT.NONE);
			GridData calibrationgd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
			calibrationgd.minimumHeight = chartPanel.getHeight();
			GridLayout glcalibrationComposite = new GridLayout(3, false);
			glcalibrationComposite.verticalSpacing = 0;
			glcalibrationComposite.marginHeight = 0;

			calibrationComposite.setLayout(glcalibrationComposite);
			calibrationComposite.setLayoutData(calibrationgd);

			//channels
			channels = new Combo(calibrationComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			// The combo is read-only, so its text is always one of the listed names.
			final GridData channelsgd = new GridData();
			channelsgd.verticalIndent=0;
			channelsgd.grabExcessVerticalSpace=false;

			channels.setLayoutData(channelsgd);

			for (int index =0; index < hasCal.size(); index++){
				channels.add(hasCal.get(index));
			}

			// Marks the tab as usable; FolderSelectionAdapter then reads calSpinner and the
			// channel combo.
			hasSupportedSensors = true;
			channels.addSelectionListener(channelSelectionAdapter);


			//show raw channels button
			toggleRawChannel = new Button(calibrationComposite, SWT.CHECK);
			// Reflects showRawChannels. Switching it runs toggleRawChannels, which swaps the chart
			// between raw and engineering channels and recomputes the stored point averages in the
			// new units.
			toggleRawChannel.setText(Messages.DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
			toggleRawChannel.setSelection(showRawChannels);
			toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
			GridData chconsgd = new GridData();
			toggleRawChannel.setLayoutData(chconsgd);


			//single point calibration
			singlePointCalibration = new Button(calibrationComposite, SWT.CHECK);
			// Single-point mode is only for the dissolved-oxygen saturation channel type. A
			// channel object of that type is created here only so its calibration name can be
			// compared with the combo text.
			singlePointCalibration.setText(Messages.DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL);
			IRuskinChannel currentChannelObject = L2RuskinChannel.createChannel(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey());
			singlePointCalibration.setEnabled(currentChannelObject.getType().getCalibrationName().equals(channels.getText()));
			singlePointCalibration.addSelectionListener(onePointCalibrationListener);

			// First fill: pick the first combo entry and the first measured channel with that
			// name, compared case-insensitively. Set the temperature flag, enable single-point
			// mode for the dissolved-oxygen type and turn the raw toggle on for pressure.
			if(channelIndx == null){
				channels.setText(channels.getItem(0));
				// This loops through all measured channels - there may be multiple channels with the same name!!!				
				for (int index=0; index < dataset.getMeasuredChannelCount(); index++){
					if(dataset.getMeasuredChannel(index).getType().getCalibrationName().equalsIgnoreCase(channels.getText())){
						channelIndx = index;
						if(dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey())){
							isTempChannel = true;
						}else isTempChannel = false;
						singlePointCalibration.setEnabled(dataset.getMeasuredChannel(index).getType().getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()));
						toggleRawChannel.setSelection((dataset.getMeasuredChannel(index).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())));
						// Applies the toggle state and shows the chosen channel in the chart. On
						// this first fill calibrationData is still empty, so its refit finds no
						// point, and the copy-button guard in calculateCoefficients keeps it away
						// from coefficient widgets that do not exist yet.
						toggleRawChannels(); //this is kind of an action of switching channels
						break;
					}
				}
				
				// The first fill starts with no points and no chart markers.
				for(int index=0; index < calPoints; index++){
					calibrationData[index][0]=null;
					calibrationData[index][1]=null;
					calibrationData[index][2]=null;
					calibrationData[index][3]=null;
					calibrationData[index][4]=null;
					calibrationData[index][5]=null;
				}

				calPointsList = null;
				getChartPanel().setCalibrationPoints(null);
			} else{

				// Later fills restore the stored channel and its flags. calibrationData keeps its
				// points, and their check marks are restored below.
				if(dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey())){
					isTempChannel = true;
				}else isTempChannel=false;
				channels.setText(dataset.getMeasuredChannel(channelIndx).getType().getCalibrationName());
				singlePointCalibration.setEnabled(dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()));

			}

			Composite n = new Composite(caltabMainComp, SWT.NONE);
			GridData ngd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
			ngd.minimumHeight = chartPanel.getHeight();

			GridLayout ngl = new GridLayout(4, false);
			ngl.verticalSpacing = 0;
			ngl.marginHeight = 0;

			n.setLayout(ngl);
			n.setLayoutData(ngd);								

			// Window controls for calibration points; the spinner range is 2 to 1000 samples, and
			// changes go through updateNstat.
			calnstatLabel = new Label(n, SWT.NONE);
			calnstatLabel.setText(Messages.DataComposite_5);
			calnstatLabel.setEnabled(true);

			calSpinner = new Spinner(n, SWT.BORDER);
			calSpinner.setToolTipText(Messages.DataComposite_6);
			calSpinner.setMinimum(2);
			calSpinner.setMaximum(1000);
			calSpinner.setSelection(calnstat);
			calSpinner.setEnabled(true);
			calSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);


			//Order of Calibration
			calibrationOrderCombo = new Combo(n, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Only linear is offered unless the DEVELOPER command-line option is set, which adds
			// quadratic and cubic. The selected index plus one is calibrationOrder.
			calibrationOrderCombo.add("linear");

			if (CommandLine.getSingleton().isSet(CommandLine.DEVELOPER) ) {
				calibrationOrderCombo.add("quadratic");
				calibrationOrderCombo.add("cubic");
			}
			// calibrationOrder 0 means it has never been set, and it becomes 1 (linear). A stored
			// order selects item order - 1; for example, 2 selects "quadratic".
			if(calibrationOrder == 0 ){
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
			}else{
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder-1));				
			}
		
			// Changing the order refits at once and updates the feedback text, because the minimum
			// number of points is the order plus one.
			calibrationOrderCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {									
						calibrationOrder = 1 + calibrationOrderCombo.getSelectionIndex();
						calculateCoefficients();
						calibrationTableViewer.refresh();
						setUserFeedback();
				}
			});				


			// Factory-only gauge rating list, visible only when the chosen channel is pressure.
			// The selected text becomes the full-scale rating on the certificate.
			if (dataStore.getBoolean("FACTORYAUTHENTICATION")){
				pcalGuageRatingCombo = new Combo(n, SWT.DROP_DOWN | SWT.READ_ONLY);
				pcalGuageRatingCombo.add("20 dbar");
				pcalGuageRatingCombo.add("50 dbar");
				pcalGuageRatingCombo.add("100 dbar");
				pcalGuageRatingCombo.add("200 dbar");
				pcalGuageRatingCombo.add("500 dbar");
				pcalGuageRatingCombo.add("1000 dbar");
				pcalGuageRatingCombo.add("4000 dbar");
				pcalGuageRatingCombo.select(0);
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())){
					pcalGuageRatingCombo.setVisible(true);
				}
				else{
					pcalGuageRatingCombo.setVisible(false);
				}
				// Pressure points default to a 10-sample window. updateNstat applies it to
				// calnstat, nstat and the chart panel and recomputes the stored point averages.
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())){
					calSpinner.setSelection(10);
					updateNstat();
				}
			}		

			//current Coefficients values
			currentCalComp = new Group(caltabMainComp, SWT.NONE);
			// Read-only fields showing the chosen channel's present calibration coefficients.
			GridData currentCalCompgd =new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
			GridLayout currentCalComplayout = new GridLayout(4, false);
			currentCalComplayout.horizontalSpacing=1;
			currentCalComplayout.marginLeft = 0;
			currentCalComplayout.marginRight = 0;
			currentCalComplayout.marginHeight =1;

			currentCalComp.setLayout(currentCalComplayout);
			currentCalComp.setLayoutData(currentCalCompgd);
			currentCalComp.setText("Current coefficients");
			
			
			for (int index=0; index<4; index++){
				currentCals[index] = new Text(currentCalComp, SWT.BORDER);
				currentCalsGD[index] = new GridData();
				currentCals[index].setLayoutData(currentCalsGD[index]);
				currentCals[index].setEditable(false);
				currentCals[index].setEnabled(true);
				currentCals[index].setToolTipText(Messages.DataComposite_CURRENT_CAL_COEFS_TOOL_TIP);
			}
  
			// Coefficients of the measured channel's current calibration. Fields past its length
			// are hidden; for example, two coefficients hide fields 2 and 3.
			Double[] coefficients = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();


			for (int index=0; index<4; index++){
				if (index >= coefficients.length){
					currentCals[index].setText(" ");
					currentCals[index].setVisible(false);
				}else{
					currentCals[index].setText(StandardDeviation.formatEngineeringNotation(coefficients[index]));
					currentCals[index].setVisible(true);
				}
			}


			//calibration Point Table
			calibrationTable = new Table(caltabMainComp, SWT.CHECK | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

			// Check-box table: a row only takes a chart point or a real value while it is checked.
			GridData pointsgd = new GridData(SWT.FILL, SWT.FILL, true, true);
			calibrationTable.setLayoutData(pointsgd);
			// Runs when a check box changes. It rebuilds calPointsList from every checked row that
			// has a sample index, clears rows that are unchecked, and sends the markers to the
			// chart before redrawing.
			calibrationTable.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event){
					if (event.detail == SWT.CHECK) {
						//Only allow one point to be selected
						if(isSinglePointCalibration){
							// In single-point mode only row 0 is usable: the other rows are
							// unchecked, greyed and shaded, and row 0 is selected.
							for(int index=1; index<calibrationTable.getItemCount(); index++){
								calibrationTable.getItem(index).setChecked(false);
								calibrationTable.getItem(index).setGrayed(true);
								calibrationTable.getItem(index).setBackground(GRAY);
							}
							calibrationTable.setSelection(0);
							calibrationTableViewer.refresh();
						}
								TableItem[] calcalibrationTable = calibrationTable.getItems();
								// Rebuilt from nothing on each change. The loop runs over
								// calPoints rows, so the table's item count has to equal
								// calPoints.
								calPointsList = new ArrayList<Integer>();

								for (int index=0; index < calPoints; index++) {

									TableItem item = calcalibrationTable[index];

									// Selecting the clicked row makes it the target of the next
									// chart point.
									if(event.item == item){
										calibrationTable.setSelection(index);
										calibrationTable.setSelection(index);								
										calibrationTableViewer.refresh();
									}

									//A sample index may not exist if the user has only checked the row
									Object[] _dpointsdata = (Object[]) item.getData();
									// In single-point mode row 0 is checked again. An unchecked
									// row other than row 1 is wiped; row 1 is left alone because
									// it holds the generated reference point.
									if(isSinglePointCalibration){
										calcalibrationTable[0].setChecked(true);
										if (calcalibrationTable[index].getChecked()) {
											if(_dpointsdata[0] != null){
												calPointsList.add((Integer)_dpointsdata[0]);
											}
										}else{
											if( index != 1){
												calibrationData[index][0]=null;
												calibrationData[index][1]=null;
												calibrationData[index][2]=null;
												calibrationData[index][3]=null;
												calibrationData[index][4]=null;
												calibrationData[index][5]=null;
												calibrationTableViewer.refresh();
											}
										}
									}else{ 
										// Unchecking a row drops its point, real value and
										// residual, so that row leaves the fit the next time
										// calculateCoefficients runs.
										if(calcalibrationTable[index].getChecked()){
											if(_dpointsdata[0]!=null){	
												calPointsList.add((Integer)_dpointsdata[0]);
											}										

										}else{
											// the point is now unchecked
											calibrationData[index][0]=null;
											calibrationData[index][1]=null;
											calibrationData[index][2]=null;
											calibrationData[index][3]=null;
											calibrationData[index][4]=null;
											calibrationData[index][5]=null;
											calibrationTableViewer.refresh();
										}
									}
								}

								//build a list of points (sample index numbers) to highlight on chart
								Integer[] lst = new Integer[calPointsList.size()];
								// Copied into an array because the chart panel takes Integer[]; an
								// empty array removes every marker.
								for (int ii=0; ii<lst.length; ii++){
									lst[ii] = calPointsList.get(ii);
								}										
								getChartPanel().setCalibrationPoints(lst);

								getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
								getChartPanel().forceRedraw();				 
								calibrationTableViewer.refresh();
								setUserFeedback();								
							
						}
					}
				}
				);

			// The viewer creates one table item per calibrationData row. CalibrationPointProvider
			// serves as both content provider and label provider.
			calibrationTableViewer = new TableViewer(calibrationTable);

			GridData calibrationTableViewerGD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
			calibrationTableViewerGD.horizontalSpan = 2;
			calibrationTableViewerGD.heightHint = 100;
			calibrationTableViewer.getTable().setLayoutData(calibrationTableViewerGD);

			setupCalibrationTableColumns();

			CalibrationPointProvider calPointProvider = new CalibrationPointProvider();

			calibrationTableViewer.setContentProvider(calPointProvider);
			calibrationTableViewer.setLabelProvider(calPointProvider);
			// The input is set after the columns exist, so the provider can fill every column.
			calibrationTableViewer.setInput(calibrationData);

			// Restores check marks after a rebuild from the rows that still hold a sample index.
			// When none do, row 0 is checked and selected so the next chart position fills it.
			TableItem[] calcalibrationTable = calibrationTable.getItems();
			Boolean isRowQueried = false;

			for (int index=0; index < calcalibrationTable.length; index++) {
				TableItem item = calcalibrationTable[index];
				if(calibrationData[index][0] != null){
					item.setChecked(true);
					isRowQueried = true;
				}
			}
			if(!isRowQueried){    //Default select first calibration point
				TableItem item = calcalibrationTable[0];
				calibrationTable.setSelection(0);
				item.setChecked(true);
			}

			// The TableEditor places a temporary editing control over one cell; the mouse-up
			// listener decides which cell gets it and which control.
			editor = new TableEditor(calibrationTable);
			editor.horizontalAlignment = SWT.LEFT;
			editor.grabHorizontal = true;
			calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);

			// Fixed 350-pixel label showing setUserFeedback's messages.
			userFeedback = new Label(caltabMainComp, SWT.NONE);
			GridData userFeedbackGD =new GridData(SWT.LEFT, SWT.CENTER, false, false);
			userFeedbackGD.widthHint = 350;
			userFeedback.setLayoutData(userFeedbackGD);


			//Add the new Coefficients values
			newCalComp = new Group(caltabMainComp, SWT.NONE);
			newCalComp.setText(Messages.DataComposite_CALCULATEDCOEFICIENTS_TITLE);		
			GridData newCalCompGD =new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
			GridLayout newCalCompLayout = new GridLayout(4, false);
			newCalCompLayout.horizontalSpacing=1;
			newCalCompLayout.marginLeft = 0;
			newCalCompLayout.marginRight = 0;
			newCalCompLayout.verticalSpacing=0;
			newCalCompLayout.marginHeight=1;
			
			newCalComp.setLayout(newCalCompLayout);		
			newCalComp.setLayoutData(newCalCompGD);

			// Read-only fields for the newly fitted coefficients. They start with
			// emptyPlaceholder, which setUserFeedback reads as no result yet.
			for (int index=0; index<4; index++){
				newCals[index] = new Text(newCalComp, SWT.BORDER);
                newCalsGD[index] = new GridData();
                newCalsGD[index].minimumWidth = calibrationCoeffsMinSizing;
				newCals[index].setLayoutData(newCalsGD[index]);
				newCals[index].setText(emptyPlaceholder);
				newCals[index].setEditable(false);
				newCals[index].setEnabled(true);
				newCals[index].setToolTipText("Newly calculated calibration coefficients");
			}

			// Disabled until calculateCoefficients produces coefficients.
			copy = new Button(newCalComp, SWT.PUSH);
			GridData copygd =new GridData();
			copy.setLayoutData(copygd);
			copy.setText(Messages.DataComposite_COPY_BUTTON);
			copy.setEnabled(false);

			// Copies the four new coefficients separated by tabs, empty where null. A linear fit
			// with coefficients a and b gives "a\tb\t\t".
			copy.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					String clipping="";
					for(int index =0; index<newCoeffs.length; index++){
						if(newCoeffs[index]!=null){
							clipping+=(newCoeffs[index]);
						}
						if(index<newCoeffs.length-1){
							clipping+="\t";
						}
					}
					TextTransfer textTransfer = TextTransfer.getInstance();
					calibrationCoeffsClipboard.setContents(new Object[]{clipping}, new Transfer[]{textTransfer});
					}
			});
			copy.setToolTipText("Copy new calibration coefficients to clipboard");
			
			
			// Factory-only plateau finder and certificate buttons, visible only for pressure. The
			// certificate button stays disabled until a fit exists, because it reads rawdata and
			// newCoeffs.
			if (dataStore.getBoolean("FACTORYAUTHENTICATION")){

				Composite generateComp = new Composite(newCalComp, SWT.NONE);
				GridData generateGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1);

				GridLayout generateGL = new GridLayout(2, false);
				generateGL.horizontalSpacing=1;
				generateGL.marginLeft = 0;
				generateGL.marginRight = 0;
				generateGL.verticalSpacing = 0;
				generateGL.marginHeight = 0;

				generateComp.setLayout(generateGL);
				generateComp.setLayoutData(generateGD);

				findPlateausButton = new Button(generateComp, SWT.PUSH);
				GridData findPlatGD =new GridData(SWT.LEFT, SWT.TOP, false, false);
				findPlateausButton.setLayoutData(findPlatGD);
				findPlateausButton.setText("Find plateaus");			
				findPlateausButton.addSelectionListener(new GeneratePCalListener());
				findPlateausButton.setVisible(false);

				createPCalCertificateButton = new Button(generateComp, SWT.PUSH);
				GridData calCertGD =new GridData(SWT.LEFT, SWT.TOP, false, false);
				createPCalCertificateButton.setLayoutData(calCertGD);
				createPCalCertificateButton.setText("Create certificate");		
				createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
				createPCalCertificateButton.setVisible(false);
				createPCalCertificateButton.setEnabled(false);
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())){
					findPlateausButton.setVisible(true);
					createPCalCertificateButton.setVisible(true);
				}
			}

			caltabMainComp.layout(true);
			newCalComp.layout(true);

			// One clipboard for the coefficient copy, created on the table's display and kept
			// across tab rebuilds.
			if (calibrationCoeffsClipboard==null) {
				calibrationCoeffsClipboard = new Clipboard (calibrationTable.getDisplay());
			}
			// Sets the first feedback message for the restored state.
			setUserFeedback();
		} else {
			// No channel can be calibrated here, so the tab only shows the instruction text.
			hasSupportedSensors=false;
			Label instructions1 = new Label(caltabMainComp, SWT.WRAP | SWT.BORDER);
			GridData igd1 =new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			igd1.minimumWidth = 100;
			igd1.minimumHeight = 40;
			igd1.widthHint = 100;
			igd1.heightHint = 40;
			instructions1.setLayoutData(igd1);
			instructions1.setText(Messages.DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);		

		}
	}

	/**
	 * Checks to see if a supplied string is numeric and contains no more than one dot
	 * @param val the text to check
	 * @return true if the text is empty, or has at least one digit and contains only digits, an optional leading minus sign and at most one dot
	 */
	public boolean isDoubleNumber(String val){
		// Scans each character. A non-digit at position 0 must be '-' or '.', and anywhere else
		// only '.' is allowed, once in total. The regex then requires at least one digit. For
		// example, "-1.5" and ".5" pass, "1.2.3" fails at its second dot, and "." and "-" fail for
		// lack of a digit.
		Integer dotnumbers = 0;

		char[] arr = val.toCharArray();

		for (int index =0; index<val.length(); index++){

			if (!Character.isDigit(arr[index])) {
				if(index == 0){
					if (arr[0] != '-' && arr[0] != '.' ){
						return false;
					}else if(arr[0] == '.'){
						dotnumbers++;
					}
				}else{
					//the 0 position has been handled above
					if (arr[index] != '.') {
						return false;
					}else{
						if ( dotnumbers<1){
							dotnumbers++;
						}else{//too many dots!
							return false;
						}
					}
				}
			}
		}

		return val.length() == 0 || val.matches(".*\\d.*");
	}

	/**
	 * Recreates the calibration table's four columns, the last two being the real value and the
	 * residual. CalibrationTableEditorClickListener edits column count minus two, which is the
	 * real-value column in this order.
	 */
	private void setupCalibrationTableColumns() {

		// Existing columns are disposed first, so repeated calls replace the columns instead of
		// adding more.
		for (TableColumn col : calibrationTable.getColumns()) {
			col.dispose();
		}

		int column = 0;

		TableColumn sampleTableColumn = new TableColumn(calibrationTable, SWT.RIGHT);
		sampleTableColumn.setText(Messages.DataComposite_36);
		sampleTableColumn.setWidth(widestValueCell);


		sampleTableColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, column));
		TableColumn calibrationCoeffsColumn = new TableColumn(calibrationTable, SWT.RIGHT);

		column++;
		calibrationCoeffsColumn.setText(Messages.DataComposite_38);
		calibrationCoeffsColumn.setWidth(calibrationCoeffsSizing);
		calibrationCoeffsColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, column));

		TableColumn realTableColumn = new TableColumn(calibrationTable, SWT.RIGHT);
		column++;
		realTableColumn.setText(Messages.DataComposite_REAL_AVG_LABEL );//Real
		realTableColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, column));
		realTableColumn.setWidth(widestValueCell);


        TableColumn residualTableColumn = new TableColumn(calibrationTable, SWT.RIGHT);//RESIDUAL

		column++;
		residualTableColumn.setText(Messages.DataComposite_RESIDUAL_LABEL);
		residualTableColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, column));
		residualTableColumn.setWidth(widestValueCell);

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);
		notifyListeners(SWT.FocusOut, new Event());	
	}


	/**
	 * Called for RAW_TOGGLE events, which change the column set.
	 */
	public void resetTable() {
		setupColumns(); //remove old columns, adjust column widths, and append new columns
		setupChannels(); //remove old items and add new channel names and units
	}

	/**
	 * Replaces all rows with one per chart panel channel. Each row gets its number, "-" in every
	 * value column, units when engineering values are shown, and the foreground colour from the
	 * channel's colour preference.
	 */
	private void setupChannels() {
		for (TableItem item : dataTable.getItems()) {
			item.dispose();
		}
		List<IRuskinChannel> channelSource = chartPanel.getAllChannels();
		List<IRuskinChannel> channelList = chartPanel.getAllChannels();
        for (IRuskinChannel channelName : channelSource) {
			TableItem tableItem = new TableItem(dataTable, SWT.NONE);

			// The row number is the channel's 1-based position; CopyListener finds rows again by
			// this text.
			tableItem.setText(0, String.valueOf((channelList.indexOf(channelName) + 1)));
			// columnIndex ends on the last value column and has to mirror setupColumns. Example:
			// not live, statistics on, engineering values: 1 + 2 = 3, so columns 1 to 3 get "-"
			// and the units go in column 4.
			int columnIndex = 1;

			if(live) {
				columnIndex++;
			}

			if (statistics) {
				columnIndex += 2;
			}

			if (chartPanel.isRawChannels()) {
				columnIndex++;

			} else {
				// In isMS310 mode the inductive conductivity channel shows "no units" instead of
				// its type's unit.
				if (plot.isMS310() && channelName.getType().getKey().equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())){
					tableItem.setText(columnIndex + 1, "no units");
				}else tableItem.setText(columnIndex + 1, channelName.getType().getUnit());
			}

			for (int i = 1; i < columnIndex+1; i++) {
			tableItem.setText(i, "-");
			}

			// Colours cycle through eight preference keys, so position 8 uses key 0 again. The
			// registry caches the RGB read from the store and reloads it only when absent or
			// disposed.
			String key = PreferenceConstants.CHANNELS_KEY[(channelList.indexOf(channelName) % 8)];
			Color color = colorRegistry.get(key);
			if (null == color || color.isDisposed()) {
				RGB rgb = StringConverter.asRGB(store.getString(key));
				colorRegistry.put(key, rgb);
				color = colorRegistry.get(key);
			}
			tableItem.setForeground(color);
		}
	}

	/**
	 * Rebuilds the data table columns in a fixed order: "#", value, last value (live only),
	 * average and standard deviation (statistics on), then hex (raw without statistics) or units
	 * (engineering). setupChannels, updateValuesAtSample, updateLastChannelValues and CopyListener
	 * all rely on this order.
	 */
	private void setupColumns() {
		for (TableColumn col : dataTable.getColumns()) {
			col.dispose();
		}
		int column = 0;

		TableColumn col = new TableColumn(dataTable, SWT.RIGHT);
		col.setText("#");
		col.setWidth(22);

		// Clicking the "#" header selects every row and sets the copy mode to the complete table.
		col.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonCopyTable.setText(Messages.DataComposite_28);
				buttonCopyTable.setEnabled(true);
				dataTable.setSelection(dataTable.getItems());
				selctionForCopy = selectCompleteTable;
				long selctionCompleteTable = store.getInt("NUMBER_SELECTION_TABLE") + 1L;
				store.setValue("NUMBER_SELECTION_TABLE", selctionCompleteTable);
				debugLogger.fatal("THE NUMBER OF TIMES COMPLETE TABLE HAS BEEN SLECTED -> " + selctionCompleteTable);
			}
		});

		// Each later header gets a ColumnSelection carrying its column index, so a header click
		// prepares a copy of that column.
		col = new TableColumn(dataTable, SWT.RIGHT);
		column++;
		col.setText(Messages.DataComposite_32);
		col.setWidth(widestValueCell);
		col.addSelectionListener(new ColumnSelection(Messages.DataComposite_33, column));

		if (live) {
			col = new TableColumn(dataTable, SWT.RIGHT);
			column++;
			col.setText(Messages.DataComposite_34);
			col.setWidth(widestValueCell);
			col.addSelectionListener(new ColumnSelection(Messages.DataComposite_35, column));
		}

		if (statistics) {
			col = new TableColumn(dataTable, SWT.RIGHT);
			column++;

			col.setText(Messages.DataComposite_36);
			col.setWidth(widestValueCell);
			col.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, column));

			TableColumn col2 = new TableColumn(dataTable, SWT.RIGHT);
			column++;
			col2.setText(Messages.DataComposite_38);
			col2.setWidth(calibrationCoeffsSizing);
			col2.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, column));
		}

		// Raw channels with statistics on get no hex column, and raw channels never get a units
		// column.
		if (chartPanel.isRawChannels() && !statistics) {
			col = new TableColumn(dataTable, SWT.RIGHT);
			column++;
			col.setText(Messages.DataComposite_40);
			col.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, column));
			col.setWidth(widestHexCell);
		} else if (!chartPanel.isRawChannels()) {
			col = new TableColumn(dataTable, SWT.RIGHT);
			column++;
			col.setText(Messages.DataComposite_42);
			col.setWidth(50);
			col.addSelectionListener(new ColumnSelection(Messages.DataComposite_43, column));
		}

		notifyListeners(SWT.FocusOut, new Event());
	}

	/**
	 * Writes vals[i] into column pos of row i; vals must not be longer than the number of rows.
	 */
	private void setValues(String[] vals, int pos) {

		for (int i = 0; i < vals.length; i++) {
			if (dataTable != null)
				dataTable.getItem(i).setText(pos, vals[i]);
		}
	}

	/**
	 * Live-mode refresh, called from seriesChanged. It writes each channel's newest value into
	 * column 2 and, with statistics on, the average and standard deviation of the newest nstat
	 * samples into columns 3 and 4. In isMS310 mode it also passes averaged values to the plot.
	 */
	public void updateLastChannelValues() {

		// In isMS310 mode the window comes from the plot's averaging time at 6 samples per unit,
		// so 16 gives 96; a null time gives -1.
		if (plot.isMS310()){
			nstat = plot.getAveragingTime();
			if(nstat != null){
				nstat = nstat * 6;
			}else nstat = -1;
		}

		// The display uses four decimals, or seven for raw channels; the copy string always uses
		// seven.
		final String avgformat = "%.4f";
		final String rawformat = "%.7f";

		String format = avgformat;
		if (chartPanel.isRawChannels()) {
			format = rawformat;
		}

		List<IRuskinChannel> channelList = chartPanel.getAllChannels();
		int i = 0;
		int size = channelList.size();

		String[] avgvals = new String[size];
		String[] stdvals = new String[size];

		for (IRuskinChannel sensor : channelList) {

				// The newest value is shown only when the channel has at least three items. The
				// cell and lastCopy are updated through asyncExec on the UI thread, so they change
				// after the rest of this method has run.
				lastItemndx = sensor.getItemCount()-1;
				if (lastItemndx > 1){
					Double f = (Double) sensor.getY(lastItemndx);
					final String finallasttext = String.format(Locale.ENGLISH, format, f);
					final String finallastcopy = String.format(Locale.ENGLISH, rawformat, f);
					final int itemindx = i;

					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
								dataTable.getItem(itemindx).setText(2, finallasttext);
								lastCopy[itemindx] = finallastcopy;
						}
					});

				}

				// Average over the nstat newest samples: with 150 items and nstat 100, indices 149
				// down to 50 are used. Too few items, or a null sample in the window, gives "-".
				Boolean missingvalue = false;
				ArrayList<Double> stdVector = new ArrayList<Double>();
				if (lastItemndx >= nstat && lastItemndx >= 0){
					for (int j = 0; j < nstat; j++) {
						Number crawy = sensor.getY(lastItemndx-j);
						if (crawy == null) {
							missingvalue = true;
							break;
						}
						stdVector.add((Double) crawy);
					}
				}else{
					missingvalue = true;
				}

				// This placeholder is replaced in both branches below.
				avgvals[i] = "9.9999";

				if (missingvalue) {
					avgvals[i] = "-";
					stdvals[i] = "-";
				} else {
					Double valfloat[] = StandardDeviation.calculateAVGandSTD(stdVector);
					double avg = valfloat[0];
					avgvals[i] = String.format(Locale.ENGLISH, format, Double.valueOf(avg));
					double y = valfloat[1];
					stdvals[i] = StandardDeviation.formatEngineeringNotation(y);

					//store values for the conductivity salinity panel
					if (plot.isMS310()) {

						// The averaged salinity and temperature channels pass their newest value
						// to the plot and show "-" as their average. The conductivity average goes
						// to the plot as sample conductivity when the sensor is measured channel
						// 0, or as standard conductivity when it is measured channel 2.
						if (sensor.getType().getKey().equals(L2ChannelKeyEnum.SALINITY_AVERAGED.getKey())) {
							plot.setSalinityValue((Double) sensor.getY(lastItemndx));
							plot.setStandardDeviationOfSalinity(y);
							avgvals[i] = "-";//the channel is inactive.
						} else if (sensor.getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())) {
							plot.setTemperatureValue((Double) sensor.getY(lastItemndx));
							avgvals[i] = "-";//the channel is inactive.
						} else if (sensor.getType().getKey().equals(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey())) {

							IRuskinChannel cLeftInductiveChannel = dataset.getMeasuredChannel(0);
							dataset.getRawChannel(0);

							if (cLeftInductiveChannel.equals(sensor)) {
								plot.setSampleConductivity(avg);
							}

							IRuskinChannel cRightInductiveChannel = dataset.getMeasuredChannel(2);
							dataset.getRawChannel(2);

							if (cRightInductiveChannel.equals(sensor)) {
								plot.setStandardConductivity(avg);
							}
						}
					}
				}
				i++;

		}

		//raw averages for sample conductivity (channel 0) and standard conductivity (channel 2)
		if (plot.isMS310()) {

				// cchannel only takes the values 0 and 2. The raw averages of those channels
				// become the plot's raw sample and raw standard conductivity.
				for (int cchannel=0; cchannel<3; cchannel=cchannel+2){

					IRuskinChannel cChannel0 = dataset.getRawChannel(cchannel);
					lastItemndx = cChannel0.getItemCount() -1;

					Boolean missingvalue = false;
					ArrayList<Double> stdVector = new ArrayList<Double>();
					if (lastItemndx >= nstat && lastItemndx >= 0){
						for (int j = 0; j < nstat; j++) {

							Number crawy_0 = cChannel0.getY(lastItemndx-j);
							if (crawy_0 == null) {
								missingvalue = true;

								break;
							}
							stdVector.add((Double) crawy_0);

						}
					}else{
						missingvalue = true;
					}

					if (!missingvalue) {
						double Avg = StandardDeviation.calculateAVGandSTD(stdVector)[0];

						if (cchannel == 0){ //sample conductivity
							plot.setRawSampleConductivity(Avg);
						} else if (cchannel == 2) { //standard Conductivity
							plot.setRawStandardConductivity(Avg);
						}

					}
				}
		}

		// In live mode the average and standard deviation columns come after the last-value
		// column, so they are 3 and 4 instead of 2 and 3.
		if(statistics){
			if(live){
				setValues(avgvals, 3);
				setValues(stdvals, 4);
			}else{
				setValues(avgvals, 2);
				setValues(stdvals, 3);
			}
		}

		// The chart panel gets the window used here and the item count of the channel scanned
		// last.
		getChartPanel().setNStat(nstat);
		getChartPanel().setLastvalue(lastItemndx +1);
		if(cursor != null){

			cursor.update();
			cursor.redraw();
		}
	}


	/**
	 * Fills the selected calibration row from a chart position. It shows the sample number and
	 * time, averages the calnstat samples ending at index on the calibrated channel (raw or
	 * engineering, as displayed), and stores index, average and standard deviation in the selected
	 * row if that row is checked. It then refits.
	 */
	public void updateCalbrationPoints(final int index) {

		lastvalue = index;
		final XYPlot currentXYPlot = chartPanel.getChart().getXYPlot();//gets current plot, and element zero as dataset
		if (currentXYPlot.getDatasetCount() < 1) {
			return;
		}
		final XYDataset dset = currentXYPlot.getDataset(0);

		// syncExec runs the body on the UI thread; when it is called from that thread, as from
		// updateValuesAtSample, the body runs at once.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				if (index >= 0) {
					// The sample number allows for logging breaks. A first break starting at or
					// before the logging start is dropped, then each remaining break starting at
					// or before this sample's x counts once. Example: first sample index 1, index
					// 50 and two such breaks give 49.
					ArrayList<Break> breaks = dataset.getBreaks();
					if (breaks.size() > 0) {
						if (dataset.getLoggingStart().toDateTime().getMillis() >= breaks.get(0).getStart()) {
							breaks.remove(0);
						}
					}
					double x = dset.getX(0, index).doubleValue();
					int adjustforbreak = 0;
					for (Break bbreak : breaks) {
						if (bbreak.getStart() <= x) {
							adjustforbreak++;
						}
					}
					debugLogger.trace("Setting data view sample to sampleIndex " + index + " - breakCount " + adjustforbreak);
//Sample Number
					sample.setText(String.valueOf(((L2Dataset) dataset).getFirstSampleIndex() + index - adjustforbreak));

					// In channel plot mode the x value is not a time, so the time label is left
					// unchanged.
					if (!chartPanel.isChannelPlotMode()) {

							double xvalue = currentXYPlot.getDataset(0).getX(0, index).doubleValue(); // x value is time
//TimeStamp
							time.setText(formatter.format(new Date((long)xvalue)));
					}
					IRuskinChannel temp;
					if (chartPanel.isRawChannels()) {
						temp = dataset.getRawChannel(channelIndx);
					} else {
						temp = dataset.getMeasuredChannel(channelIndx);
					}

					// A missing value, a window reaching before sample 0, or a null or NaN sample
					// in the window returns before calculateCoefficients, so the coefficients stay
					// as they were.
					if (temp.getY(index) == null) {
						return;
					}

					try {
						if (index < calnstat) return; //can't average to far back

						ArrayList<Double> stdVector = new ArrayList<Double>();
						for (int k = 0; k < calnstat; k++) {
							// Double.equals treats NaN as equal to NaN, so this catches a NaN
							// boxed as Double, which a == comparison would not.
							if (temp.getY(index-k) == null || temp.getY(index-k).equals(Double.NaN)) {
								return;
							}

							stdVector.add((Double) temp.getY(index-k));
						}

						Double valfloat[] =StandardDeviation.calculateAVGandSTD(stdVector);
						double average = valfloat[0];
						double std = valfloat[1];

						//method is accepting a value from the table
						if (calibrationTable != null && calibrationTable.getSelectionCount() > 0) {
							// Only the selected row is written, and only if it is checked.
							// calPointsList is then rebuilt from every row's item data, which the
							// preceding refresh has just updated.
							int selindx = calibrationTable.getSelectionIndex();

							if(calibrationTable.getItem(selindx).getChecked()){
								//complete the row
								calibrationData[selindx][0] = index;
								calibrationData[selindx][1] = average;
								calibrationData[selindx][2] = std;
								calibrationTableViewer.refresh();

								TableItem[] calcalibrationTable = calibrationTable.getItems();
								calPointsList = new ArrayList<Integer>();

								for (int i=0; i<calPoints; i++) {
									Object[] _dpointsdata = (Object[]) calcalibrationTable[i].getData();
									if(_dpointsdata[0]!=null){
										calPointsList.add((Integer)_dpointsdata[0]);
									}
								}

								//build a list of points (sample index numbers) to highlight on chart
								Integer[] lst = new Integer[calPointsList.size()];
								for (int ii=0; ii<lst.length; ii++){
									lst[ii] = calPointsList.get(ii);
								}										
								getChartPanel().setCalibrationPoints(lst);							
								
								setUserFeedback();
							}

						}

					} catch (Exception e) {
						debugLogger.error(e.getMessage());
					}
				} 
				// Also reached for a negative index, which refits from the rows as they stand.
				calculateCoefficients();
			}
		});

	}


	/**
	 * Fills the main table for one sample: each channel's value, its hex form when raw without
	 * statistics, and with statistics the average and standard deviation of the nstat samples
	 * ending at index. Next to the display strings it rebuilds the seven-decimal copy arrays that
	 * CopyListener reads.
	 */
	public void updateValuesAtSample(final int index) {
		lastvalue = index;
		final String avgformat = "%.4f";
		final String rawformat = "%.7f";

		// final, so the Runnable below can read it.
		final String format;
		if (chartPanel.isRawChannels()) {
			format = rawformat;
		} else format = avgformat;


		final XYPlot currentXYPlot = chartPanel.getChart().getXYPlot();//gets current plot, and element zero as dataset
		if (currentXYPlot.getDatasetCount() < 1) {
			return;
		}
		final XYDataset dset = currentXYPlot.getDataset(0);

		final List<IRuskinChannel> channelList = chartPanel.getAllChannels();
		final int size = channelList.size();

		// Runs synchronously on the UI thread, because it writes labels and table cells.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				String[] vals = new String[size];
				String[] hvals = new String[size];//hex value
				String[] avals = null;
				String[] svals = null;
				// New arrays on every call. Entries stay null for cells shown as "-", and the
				// getCopy methods never read those.
				valCopy = new String[size];
				hexCopy = new String[size];
				avrCopy = new String[size];
				stdCopy = new String[size];
				if (statistics){
					avals = new String[size];
					svals = new String[size];
				}
				// A negative index means there is no sample, so every cell and both labels show
				// "-".
				if (index < 0) {
					for (int i=0; i<size; i++) {
						vals[i] = "-"; 										
						if (chartPanel.isRawChannels() && !statistics){
							hvals[i] = "-";
						}

						if (statistics){
							avals[i] = "-"; //avg
							svals[i] = "-"; //standard d
						}
						if (sample!=null && time!=null){
							sample.setText("-"); // sample number
							time.setText("-"); // time
						}
					}
				} else {
					// The same break correction as in updateCalbrationPoints.
					ArrayList<Break> breaks = dataset.getBreaks();
					if (breaks.size() > 0) {
						if (dataset.getLoggingStart().toDateTime().getMillis() >= breaks.get(0).getStart()) {
							breaks.remove(0);
						}
					}
					double x = dset.getX(0, index).doubleValue();
					int adjustforbreak = 0;
					for (Break bbreak : breaks) {
						if (bbreak.getStart() <= x) {
							adjustforbreak++;
						}
					}
					debugLogger.trace("Setting data view sample to sampleIndex " + index + " - breakCount " + adjustforbreak);
//Sample Number
					if(sample!=null){
						sample.setText(String.valueOf(((L2Dataset) dataset).getFirstSampleIndex() + index - adjustforbreak));
					}
					if (!chartPanel.isChannelPlotMode()) {
							double xvalue = currentXYPlot.getDataset(0).getX(0, index).doubleValue(); // x value is time
//TimeStamp
							if(time!=null){
								time.setText(formatter.format(new Date((long)xvalue)));
							}
					}
					// Stays true while every channel's value is null or NaN; in that case the
					// sample and time labels show "-".
					boolean allchannelsnotfound = true;

					int i = 0;
					for(IRuskinChannel sensor : channelList) {
						// A channel with no more than index items has no value here and gets "-"
						// in every column.
						if (sensor.getItemCount() > index) {
							Number y = sensor.getY(index);
							// Double.equals treats NaN as equal to NaN, so a NaN stored as Double
							// is shown as "-".
							if (y == null || y.equals(Double.NaN)) {
								vals[i] = "-";
								valCopy[i] = "-";
							} else {
								allchannelsnotfound = false;
								vals[i] = String.format(Locale.ENGLISH, format, y);
								valCopy[i] = String.format(Locale.ENGLISH, rawformat, y);
							}

							if (chartPanel.isRawChannels() && !statistics){
								if(y == null || y.equals(Double.NaN)){
									hvals[i] = "-";
									hexCopy[i] = "-";
									if (y == null) {
										if (sample!=null && time!=null){
											sample.setText("-"); // sample number
											time.setText("-"); // time
										}
									}
								} else{
									// The hex text comes from dataset.valueToHex, and the copy
									// keeps the same string.
									double d = y.doubleValue();
									hvals[i] = dataset.valueToHex(d);
									hexCopy[i] = hvals[i];
								}
							}

							try {
								if (statistics){
									Boolean missingvalue = false;
									ArrayList<Double> stdVector = new ArrayList<Double>();
									// An average needs index >= nstat and no null or NaN sample in
									// the window, otherwise it shows "-". For example, index 250
									// with nstat 100 uses samples 250 down to 151.
									if(index < nstat){
										missingvalue = true;
									}else{
										for (int j = 0; j < nstat; j++) {
											if(sensor.getY(index -j) == null || sensor.getY(index -j).equals(Double.NaN)){
												missingvalue = true;
												break;
											}
											stdVector.add((Double) sensor.getY(index - j));

										}
									}

									if (missingvalue) {
										avals[i] = "-"; //avg
										avrCopy[i] = "-";
										svals[i] = "-"; //standard d
										stdCopy[i] = "-";
									} else {
										Double std;

										// The display uses format, while the copies of both
										// average and standard deviation use seven decimals.
										Double valfloat[] =StandardDeviation.calculateAVGandSTD(stdVector);
										Double Avg = valfloat[0];
										std = valfloat[1];
										avals[i] = String.format(Locale.ENGLISH, format, Avg);
										avrCopy[i] = String.format(Locale.ENGLISH, rawformat, Avg);
										svals[i] = String.format(Locale.ENGLISH, format, std);
										stdCopy[i] = String.format(Locale.ENGLISH, rawformat, std);
									}
								}

							} catch (Exception e) {
								debugLogger.error(e.getMessage());
							}	
						} else {
							vals[i] = "-";
							if (statistics) {
								avals[i] = "-"; //avg
								svals[i] = "-"; //standard d
							}
						}
						i++;
					}

					if (allchannelsnotfound){
						if (sample!=null){
							sample.setText("-");
						}
						if (time!=null){
							time.setText("-");
						}
					}
				}
				// Column 1 always holds the value; the later columns depend on live, statistics
				// and raw mode, as in setupColumns.
				setValues(vals, 1);
				// Calibration rows only take points while the calibration tab is selected and a
				// channel has been chosen.
				if(channelIndx != null && calibrationSelected){
					updateCalbrationPoints(index);
				}

				// The hex column sits after the last-value column when live, otherwise right after
				// the value.
				if(chartPanel.isRawChannels() && !statistics && live){
					setValues(hvals, 3);
				}else if (chartPanel.isRawChannels() && !statistics){
					setValues(hvals, 2);
				}

				// Same column positions as in updateLastChannelValues.
				if (statistics) {
					if(live){
						setValues(avals, 3);
						setValues(svals, 4);
					}else{
						setValues(avals, 2);
						setValues(svals, 3);
					}
				}
				if(cursor != null){
					cursor.update();
					cursor.redraw();
				}

			}
		});
	}

	@Override
	public void updateValuesAtMouse(Integer x) {

		// A null position reuses lastvalue; any other position is stored for later calls.
		int index;
		if (x == null) {
			index = lastvalue;
		} else {
			index = x;
			lastvalue = index;
		}
		// In channel plot mode the domain axis lies on the left edge, so the pixel is converted
		// along the vertical edge.
		RectangleEdge axis = (getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM);
        ValueAxis domainAxis = getChartPanel().getChart().getXYPlot().getDomainAxis();
        // Converts the pixel to a domain value inside the panel's screen data area; the nearest
        // sample to that value is then shown.
        double xValue = domainAxis.java2DToValue(index, SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea()),axis);

        XYDataset xyDataset = chartPanel.getChart().getXYPlot().getDataset(0);
        
        updateValuesAtSample(DataSetUtils.findNearestSampleValue(xyDataset, xValue));
	}

	public boolean isStatistics() {
		return statistics;
	}

	public void setStatistics(boolean stat) {
		statistics = stat;
	}

	public int getNstat() {
		return nstat;
	}

	public void setNstat(int n) {
		nstat = n;
	}

	/**
	 * Recolours table rows when a channel colour preference changes. The key's position in
	 * CHANNELS_KEY selects the rows whose index mod 8 equals it, so key 1 recolours rows 1, 9, 17
	 * and so on. Other preferences are ignored.
	 */
	public void propertyChange(Preferences.PropertyChangeEvent event) {
		if (isDisposed()) {
			return;
		}

		String field = event.getProperty();
		List<String> list = Arrays.asList(PreferenceConstants.CHANNELS_KEY);
		int position = list.indexOf(field);

		IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();

		if (position >= 0) {
			int size = dataset.getEngineeringChannelCount();
			for (int i = 0; i < size; i++) {
				TableItem[] items = dataTable.getItems();
				if (i%8==position) { // When a new color was chosen.
					String key = PreferenceConstants.CHANNELS_KEY[position];
					Color color = colorRegistry.get(key);
					if (null == color || color.isDisposed()) {
						RGB rgb = StringConverter.asRGB(store.getString(key));
						colorRegistry.put(key, rgb);
						color = colorRegistry.get(key);
					}
					items[i].setForeground(color);
				}
			}
		}
	}

	@Override
	public void displayChanged(DisplayChangeEvent event) {

		if (isDisposed()) {
			return;
		}

		// CURSOR carries the mouse pixel as the event type's value. KEY uses the chart panel's
		// vertical trace line item, which is already a sample index. RAW_TOGGLE rebuilds the
		// table.
		switch (event.getType()) {
			case CURSOR:
				updateValuesAtMouse((Integer) event.getType().getValue());
				break;
			case KEY:
				{
					IScrollableObject sco = event.getSco();
					if (sco != null) {
						Integer keycursor = ((L2RuskinChartPanel) sco).getVerticalTraceLineItem();
						if (keycursor != null) {
							updateValuesAtSample(keycursor);
						}
					}
				}
				break;

			case RAW_TOGGLE:
				resetTable();
				break;
			default:
				break;
		}
	}

	/**
	 * Only live views refresh when new data arrives.
	 */
	public void seriesChanged(SeriesChangeEvent event) {
		if (live){
			updateLastChannelValues();
		}
	}

	public void setWavesEnabled(boolean selection) {
	}

	/**
	 * Calculates the calibration coefficients from the points entered in the calibration table.
	 * New coefficients are only produced when the minimum number of points for the selected
	 * calibration order have been entered.
	 */
	protected void calculateCoefficients() {

		// presentpoints counts the rows that have both a sample index and a real value; only those
		// rows enter the fit.
		double[] coefficients = null;
		String text = "";
		Integer presentpoints=0;
		for (int i = 0; i < calPoints; i++){
			if(calibrationData[i][3] != null && calibrationData[i][0] != null ){
				presentpoints++;
			}
		}
		// Everything below, including the coefficient fields, the buttons and the table refresh,
		// runs only when at least one row has both a sample index and a real value. With no such
		// row the new coefficients are cleared and the buttons disabled.
		if(presentpoints > 0){
			// One entry per complete row, in row order.
			rawdata = new double[presentpoints];
			realdata= new double[presentpoints];

			//"Show raw channel" version
			if(toggleRawChannel.getSelection()) {
				// With raw values shown, column 1 already holds raw averages, which
				// toggleRawChannels and updateNstat compute on the raw channel, so they are used
				// directly.
				int j = 0;
				for (int i=0; i < calPoints; i++) {
					if(calibrationData[i][3] != null && calibrationData[i][0] != null){
						rawdata[j] =(Double)calibrationData[i][1];
						realdata[j] =(Double)calibrationData[i][3];
						j++;
					}
				}
			}else{//Get raw values from the corresponding converted channel
				// With engineering values shown, column 1 is not raw, so each point's raw average
				// is recomputed over calnstat samples of the raw channel; the fit always maps raw
				// averages to real values. A window that cannot be filled returns from the whole
				// method and leaves the shown coefficients as they were.
				try {
					Integer index=0;
					for (int i=0; i < calPoints; i++){
						Integer ndx = (Integer) calibrationData[i][0];
						if(ndx != null && calibrationData[i][3] != null ){ //And if you have added a dependent variable
							IRuskinChannel temp = dataset.getRawChannel(channelIndx);

							if (ndx.intValue() < calnstat) return; //can't average to far back
							ArrayList<Double> stdVector = new ArrayList<Double>();
							for (int j = 0; j < calnstat ; j++) {
								if (temp.getY(ndx.intValue()-j) == null || temp.getY(ndx.intValue()-j).equals(Double.NaN)) {
									return;
								}
								stdVector.add((Double) temp.getY(ndx.intValue()-j));
							}
							double average = StandardDeviation.calculateAVGandSTD(stdVector)[0];
							rawdata[index] = average;
							realdata[index] = (Double) calibrationData[i][3];
							index++;
						}
					}
		
				} catch (Exception e) {
					debugLogger.error(e.getMessage());
				}


			}
		// A fit of order n needs n + 1 points: 2 for linear, 3 for quadratic, 4 for cubic. Too few
		// points clear the coefficients and residuals, and the feedback text becomes the tool tip
		// of the empty fields.
		if (calibrationOrder == 1 && rawdata.length < 2) {
			if (!isSinglePointCalibration) {
				text = setUserFeedback();
				coefficients = null;
				for (int index=0; index<calibrationData.length; index++){
					calibrationData[index][4]=null;
				}
			}else{
				//do manual zero or 100 point calibration
				double[] fakeraw = new double[2];
				// Single-point mode adds a reference point from the current coefficients by
				// inverting the linear term: raw = (target - c0) / c1. A real value below 1 counts
				// as a zero point and gets a 100 reference, otherwise the reference is 0. For
				// example, c0 = -5 and c1 = 0.5 put 100 at raw 210.
				double[] fakeactual = new double[2];
				Double[] coefs = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();
				if(((Double)calibrationData[0][3]) < 1){//if is not a zero point, then do a 100 % calculation
					fakeraw[0] = (100.-coefs[0])  / coefs[1];
					fakeactual[0] = 100.;
				}else{
					fakeraw[0] = (0.-coefs[0])  / coefs[1];
					fakeactual[0] = 0.;
				}
				fakeraw[1] = rawdata[0];
				fakeactual[1] = realdata[0];
				coefficients = GenerateCalibrationCoefficients.CalculateCoefficients(fakeraw, fakeactual, (isTempChannel), calibrationOrder);
			}
		} else if (calibrationOrder == 2 && rawdata.length < 3 || calibrationOrder == 3 && rawdata.length < 4) {
			coefficients = null;
			for (int i=0; i<calibrationData.length; i++ ){
				calibrationData[i][4] = null;
			}
			if (calibrationOrder == 2){
				text = setUserFeedback();
			}else{
				text = setUserFeedback();
			}				
		}else{
			// With enough points, the generator receives the raw and real arrays, the temperature
			// flag and the order.
			coefficients = GenerateCalibrationCoefficients.CalculateCoefficients(rawdata, realdata, (isTempChannel), calibrationOrder);
		}
		

		// A new array on each pass, so slots past the coefficient count stay null.
		newCoeffs = new Double[newCals.length];
		// Set the values for the New Text coefficients and notify if a new set of coefficients was generated
		for (int index=0; index<newCals.length; index++){
			// Without a result, every field shows emptyPlaceholder with the feedback as its tool
			// tip. A result fills its slots and hides the rest; a linear fit shows fields 0 and 1.
			if(coefficients==null){
				newCals[index].setText(emptyPlaceholder);
				newCals[index].setToolTipText(text);
				newCoeffs[index] = null;
				newCals[index].setVisible(true);
			}else if(index<coefficients.length){
				newCals[index].setText(StandardDeviation.formatEngineeringNotation(coefficients[index]));
				newCals[index].setVisible(true);
				newCoeffs[index] = coefficients[index];
				newCals[index].setToolTipText(""); //clear existing tool tip
			}else{
				newCals[index].setText(" ");
				newCals[index].setVisible(false);//Hide the unused coefficient
			}
		}
		
		caltabMainComp.layout(true);
		newCalComp.layout(true);
		
		// Residuals are only computed when a fit exists.
		if (coefficients!=null){
			copy.setEnabled(true);
			if (createPCalCertificateButton != null) { //For pcal version
				createPCalCertificateButton.setEnabled(true);
			}
			setUserFeedback();
			calculateResiduals();
		}else{
			copy.setEnabled(false);
			if (createPCalCertificateButton != null) { //For pcal version
				createPCalCertificateButton.setEnabled(false);
			}
			setUserFeedback();
		}
		calibrationTableViewer.refresh();
		} else if (copy != null && !copy.isDisposed()) {
			// No complete row: the new coefficients and residuals are cleared. The copy check
			// skips this while the tab has not been built yet or its widgets have been disposed.
			newCoeffs = new Double[newCals.length];
			for (int index=0; index<newCals.length; index++){
				newCals[index].setText(emptyPlaceholder);
				newCals[index].setVisible(true);
			}
			for (int i=0; i<calibrationData.length; i++){
				calibrationData[i][4] = null;
			}
			copy.setEnabled(false);
			if (createPCalCertificateButton != null) { //For pcal version
				createPCalCertificateButton.setEnabled(false);
			}
			setUserFeedback();
			calibrationTableViewer.refresh();
		}
	}

	/**
	 * Missing terms count as zero, so the cubic formulas below also evaluate lower-order fits.
	 */
	private double coefficientOrZero(int i) {
		return newCoeffs[i] == null ? 0. : newCoeffs[i];
	}

	/**
	 * Calculates the residual of each calibration point in the table calibrationData
	 * from the stored raw averages.
	 */
	protected void calculateResidualsWithRaw(){
		// Residual = fitted value minus real value, taking column 1 as the raw average. Linear
		// example: c0 = 1, c1 = 2 and raw 3 give 7; with real 6.9 the residual is 0.1.
		for (int i=0; i<calPoints; i++){
			if (calibrationData[i][1] != null && calibrationData[i][3] != null){
				if(isTempChannel){
					// Temperature points transform the raw value with ln(1/raw - 1), evaluate the
					// cubic in that value, take the reciprocal and subtract 273.15.
					Double volt=Math.log(1/((Double)calibrationData[i][1])-1);
					calibrationData[i][4] = 1 / (coefficientOrZero(0) + coefficientOrZero(1) * volt + coefficientOrZero(2) * volt * volt + coefficientOrZero(3) * volt * volt * volt) - 273.15;
					calibrationData[i][4] = (Double)calibrationData[i][4] - (Double)calibrationData[i][3];
				}else{
					calibrationData[i][4] = coefficientOrZero(0) + coefficientOrZero(1) * (Double)calibrationData[i][1] + coefficientOrZero(2) * (Double)calibrationData[i][1] * (Double)calibrationData[i][1] + coefficientOrZero(3) *(Double) calibrationData[i][1] * (Double)calibrationData[i][1] * (Double)calibrationData[i][1];
					calibrationData[i][4] = (Double)calibrationData[i][4] - (Double)calibrationData[i][3];
				}
				
			}
		}
	}

	protected void calculateResiduals(){
		// With engineering values shown, column 1 is not raw, so raw averages are recomputed as
		// plain means over calnstat samples of the raw channel. A point too near the start, or a
		// null sample, returns and leaves the later rows' residuals unchanged.
		if(!toggleRawChannel.getSelection()) {
			try {
				for (int i=0; i < calPoints; i++){
					double d=0.;
	
					Integer ndx = (Integer) calibrationData[i][0];
					if(ndx != null && calibrationData[i][3] != null ){ //And if you have added a dependent variable
						IRuskinChannel temp = dataset.getRawChannel(channelIndx);
	
							if (ndx.intValue() < calnstat) return; //can't average to far back
							for (int k = 0; k < calnstat ; k++) {
								Number y = temp.getY(ndx.intValue()-k);
								if (y == null) {
									return;
								}
								d += y.doubleValue();
							}
								
							double average = d / calnstat;
	
							if(isTempChannel){
								Double volt=Math.log(1/(average)-1);
								calibrationData[i][4] = 1 / (coefficientOrZero(0) + coefficientOrZero(1) * volt + coefficientOrZero(2) * volt * volt + coefficientOrZero(3) * volt * volt * volt) - 273.15;
								calibrationData[i][4] = (Double)calibrationData[i][4] - (Double)calibrationData[i][3];
							}else{
								calibrationData[i][4] = coefficientOrZero(0) + coefficientOrZero(1) * average + coefficientOrZero(2) * average * average + coefficientOrZero(3) * average * average * average;
								calibrationData[i][4] = (Double)calibrationData[i][4] - (Double)calibrationData[i][3];
	
							}
					}
				}
	
			} catch (Exception e) {
				debugLogger.error(e.getMessage());
			}
		}else{ //use the stored raw averages
			// With raw values shown, column 1 already holds raw averages.
			calculateResidualsWithRaw();
		}
	}

	/**
	 * Applies the raw toggle. It sets the chart panel's raw mode, finds the measured channel for
	 * the combo entry and shows only it, recomputes every stored point's average and deviation on
	 * the raw or engineering channel, sets the single-point reference row, and refits.
	 */
	private void toggleRawChannels(){
		chartPanel.setRawChannels(toggleRawChannel.getSelection());
		showRawChannels = toggleRawChannel.getSelection();
		int count  = dataset.getMeasuredChannelCount();
		Integer index = channels.getSelectionIndex();
		String value  =channels.getItem(index);
		// matchIndex counts the entries with the same name before the selected one. Combo entries
		// follow measured-channel order, so the nth occurrence in the combo is the nth channel
		// with that name. Example: combo Temp, Pressure, Temp with index 2 selected gives
		// matchIndex 1, the second Temp channel.
		Integer matchIndex =0; //first match
		Boolean hasduplicate = false;
		int j;

		//loop through channel combo box.
		for (j=0; j < channels.getItemCount(); j++) {
			if(j<index && channels.getItem(j).equals(value)){
				matchIndex++;
				hasduplicate=true;
			}else if(channels.getItem(j).equals(value) && j>index){
				hasduplicate=true;
			}
		}

		for (j = 0; j < L2ChannelKeyEnum.values().length; j++) {
			if(L2ChannelKeyEnum.values()[j].getCalibrationName().equals(value)) {
				break;
			}
		}
		j=0; //counts how many matches for each case are observed.
		// With a duplicated name only that one channel is shown; with a unique name every channel
		// of its type is shown.
		for (int i =0; i < count; i++){
			if(hasduplicate){

				if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(value)){
					if (j == matchIndex) {
						chartPanel.showOnlyChannel(i);
						channelIndx = i;
						break;
					}
					j++;
				}
			}else{
				if(value.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName())){
					chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
					channelIndx = i;
					break;
				}
			}
		}

		// Column 1 is recomputed in the units now displayed. A point too near the start, or with a
		// null or NaN sample in its window, returns here and skips the refit and the tab reset.
		try {
			for (int i=0; i < calPoints; i++){
				double d=0.;

				Integer ndx = (Integer) calibrationData[i][0];
				if(ndx != null){
					IRuskinChannel temp;
					if (chartPanel.isRawChannels()){
						temp = dataset.getRawChannel(channelIndx);
					}else{
						temp = dataset.getMeasuredChannel(channelIndx);
					}
					if (ndx.intValue() < calnstat) return; //can't average too far back
					ArrayList<Double> stdVector = new ArrayList<Double>();
					for (int k = 0; k < calnstat; k++) {
						if (temp.getY(ndx.intValue()-k) == null || temp.getY(ndx.intValue()-k).equals(Double.NaN)) {
							return;
						}
						
						stdVector.add((Double) temp.getY(ndx.intValue()-k));
						
					}
					
					Double valfloat[] =StandardDeviation.calculateAVGandSTD(stdVector);
					d = valfloat[0];				
					
					calibrationData[i][0] = ndx;
					calibrationData[i][1] = d;
					calibrationData[i][2] = valfloat[1];

				}
			}

			// Row 1 holds the single-point reference. In raw mode it gets the raw value that the
			// current coefficients map to 100 or 0; otherwise it gets that engineering value
			// itself.
			if(isSinglePointCalibration){
				Double[] coefficients = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();
				//A/D = (x-b)/m
				if(chartPanel.isRawChannels()) {
					if(((Double)calibrationData[0][3]).doubleValue()  < 1){//if is not a zero point, then do a 100 % calculation
						calibrationData[1][1] = (100.-coefficients[0])  / coefficients[1];
					}else{
						calibrationData[1][1] = (0.-coefficients[0])  / coefficients[1];
					}
				}else{
					if(((Double)calibrationData[0][3]).doubleValue()  < 1){//if is not a zero point, then do a 100 % calculation
						calibrationData[1][1] = 100.;
					}else{
						calibrationData[1][1] = 0.;
					}
				}
			}

		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
		// Refits and refreshes the table. The tab selection then passes through mainTab and ends
		// on the calibration tab.
		calculateCoefficients();
		if (calibrationTableViewer != null) {
			calibrationTableViewer.refresh();
		}

		//Reset the tabs
		folder.layout();
		folder.setSelection(mainTab);
		folder.setSelection(calibrationTab);
	}

	/**
	 * Applies calSpinner to both windows, calnstat and nstat, passes it to the chart panel, and
	 * recomputes the stored average and deviation of every calibration row. It does not refit.
	 */
	private void updateNstat(){
		calnstat = calSpinner.getSelection();
		nstat =  calnstat;
		getChartPanel().setSTDSampleSize(Integer.parseInt(calSpinner.getText()));
		getChartPanel().setNStat(calnstat);
		getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
		getChartPanel().forceRedraw();
		getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
		getChartPanel().forceRedraw();
		int i=0;
		
		// A row whose window cannot be filled returns, leaving that row and every later row
		// unchanged.
		try {
			for (; i < calPoints; i++) { 
				double d=0.;
				
				Integer pndx = (Integer) calibrationData[i][0];
				if(pndx != null){
					IRuskinChannel temp;
					if (chartPanel.isRawChannels()){
						temp = dataset.getRawChannel(channelIndx);
					}else{
						temp = dataset.getMeasuredChannel(channelIndx);
					}
					if (pndx.intValue() < calnstat) return; //can't average too far back
					ArrayList<Double> stdVector = new ArrayList<Double>();

					for (int k = 0; k < calnstat; k++) {
						if (temp.getY(pndx.intValue()-k) == null || temp.getY(pndx.intValue()-k).equals(Double.NaN)) {
							return;
						}
						
						stdVector.add((Double) temp.getY(pndx.intValue()-k));
					}
					
					Double valfloat[] =StandardDeviation.calculateAVGandSTD(stdVector);
					d = valfloat[0];
	
					calibrationData[i][0] = pndx;
					calibrationData[i][1] = d;
					calibrationData[i][2] = valfloat[1];
				}
			}			
		} catch (Exception e) {
			debugLogger.error("***************** "+e.getMessage());
		}
		if (calibrationTableViewer != null) {
			calibrationTableViewer.refresh();
		}
	}

	@Override
	public void setDepthMode(Boolean isDepthmode) {
		// true disposes the main tab's content and the folder. false builds a new folder with its
		// tab items; calibration content is only filled once that tab is selected.
		if (isDepthmode) {
			tab1MainComp.dispose();
			folder.dispose();
		} else {
			setLayout(new GridLayout(1, false));

			folder = new TabFolder(this, SWT.NONE);
			GridLayout gfolder = new GridLayout();
			folder.setLayout(gfolder);
			GridData gdfolder = new GridData(SWT.FILL, SWT.FILL, true, true); // Fill the whole part of FreeChart
			folder.setLayoutData(gdfolder);
			folder.addSelectionListener(folderSelectionListener);

			createMainSectionTab();

			if (!live) {
				createCalibrationSectionTab();
			}
			parent.layout();
		}
	}

	/**
	 * Hides the folder and excludes it from the grid layout, so it takes no space.
	 */
	public void hideDataComposite() {
		folder.setVisible(false);
		GridData gd = new GridData();
		gd.widthHint = 0;
		gd.exclude = true;
		folder.setLayoutData(gd);

		folder.layout(true);
		parent.layout(true);
	}

	/**
	 * Puts the folder back into the layout. If the calibration tab is the selected one, its
	 * content is built again with fillCalibrationSection.
	 */
	public void showDataComposite() {
		folder.setVisible(true);
		GridLayout gfolder = new GridLayout();
		folder.setLayout(gfolder);
		GridData gdfolder = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdfolder.exclude = false;
		folder.setLayoutData(gdfolder);

		folder.layout(true);
		parent.layout(true);
		// The selected tab is identified by its title text.
		String selection = folder.getItem(folder.getSelectionIndex()).getText();
		if (selection.equals(Messages.DataComposite_CALIBRATION_TAB_TITLE)) {
			fillCalibrationSection();
		}

	}

	/*
	 * Called from various methods in order to provide user feedback to the Calibration Tab
	 * @return the feedback message in case the calling method wished to update a tool tip of other component
	 */
	protected String setUserFeedback(){
		
		// In single-point mode the help text stays until a coefficient is shown and row 0 has a
		// real value.
		if (singlePointCalibration.getSelection()){
			if(newCals[0].getText().equals(emptyPlaceholder) || calibrationData[0][3] == null ){
				userFeedback.setText(Messages.DataComposite_CALIBRATION_DROPDOWN_HELP);
			}else{
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			}
			
		}else{		
			// Otherwise, with at least order + 1 points, it asks for real values until
			// coefficients appear. With fewer points it names the minimum count and the order;
			// linear needs 2. calibrationOrder has to be at least 1 here.
			if(calPointsList != null && calPointsList.size() >= (calibrationOrder + 1)){
				if(newCals[0].getText().equals(emptyPlaceholder)){
					//no calculation has occurred yet
					userFeedback.setText(Messages.DataComposite_FILL_REAL_VALUES);
				}else{
					userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
				}
			}else{
				int min = 1+calibrationOrder;
				userFeedback.setText(String.format(java.util.Locale.ENGLISH, Messages.DataComposite_MIN_SAMPLES_FOR_CALIBRATION,min,calibrationOrderCombo.getItem(calibrationOrder-1) ));
				
			}
		}

			
		return userFeedback.getText();
	}
	


	/**
	 * Opens the PDF at fullfilename and sends it to the printer through the PDF library's helper;
	 * I/O errors are logged.
	 */
	protected class CertificatePrintListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			try {

				new Executable();
				Executable.openDocument(fullfilename);
				Executable.printDocument(fullfilename);
			} catch (IOException ex) {
				debugLogger.error(ex.getMessage());
			}				

		}
	}

	
	/**
	 * Tracks the channel selections in the calibration tab: shows only the selected channel,
	 * updates the current coefficients and clears the calibration points.
	 */
	private class ChannelSelectionAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			debugLogger.info("Selected a channel");



			// Same duplicate-name rule as toggleRawChannels: matchIndex says which occurrence of
			// its name the selected entry is.
			int count  = dataset.getMeasuredChannelCount();
			Integer selectedIndex = channels.getSelectionIndex();
			String value  =channels.getItem(selectedIndex);
			Integer matchIndex =0; //first match
			Boolean hasduplicate = false;
			int j;
			//loop through channel combo box.
			//if there is a channel name on the combo box that is identical to another channelname
			for (j=0; j < channels.getItemCount(); j++) {
				if(j<selectedIndex && channels.getItem(j).equals(value)){
					matchIndex++;
					hasduplicate=true;
				}else if(channels.getItem(j).equals(value) && j>selectedIndex){
					hasduplicate=true;
				}
			}

			for (j = 0; j < L2ChannelKeyEnum.values().length; j++) {
				if(L2ChannelKeyEnum.values()[j].getCalibrationName().equals(value)){ //channel name exists
					break;
				}
			}
			j=0; //counts how many matches for each case are observed.
			for (int i =0; i < count; i++){
				if(hasduplicate){//a duplicate was observed

					if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(value)){
						if (j == matchIndex) {
							chartPanel.showOnlyChannel(i);
							channelIndx = i;
							break;
						}
						j++;
					}
				}else if(value.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName())){
					chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());

					channelIndx = i;
					break;
				}
			}


			// Current coefficients and flags now come from the newly chosen channel. Leaving the
			// dissolved-oxygen type turns single-point mode off and enables the order combo again.
			L2MeasuredChannel channel = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx));
			Double[] coefficients = channel.getCalibration().getCoefficients();
			//If this is the dissolved oxygen channel, enable the Single Point Calibration button
			singlePointCalibration.setEnabled(channel.getType().getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()));
			//If this channel is not the dissolved oxygen channel, make sure the single point button is set to false
			if(!(channel.getType().getKey().equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()))) {
				singlePointCalibration.setSelection(false);
				singlePointCalibration.setEnabled(false);
				calibrationOrderCombo.setEnabled(true);
				isSinglePointCalibration = false;
			}


			// The temperature flag selects the residual formula and is passed to the coefficient
			// generator.
			if(dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.TEMPERATURE.getKey())){
				isTempChannel = true;
			}else isTempChannel = false;
			//Update the calibration coefficients in case a new channel was selected
			for (int index=0; index<4; index++){
				if (index >= coefficients.length){
					currentCals[index].setText(" ");
					currentCals[index].setVisible(false);
				}else{
					currentCals[index].setText(StandardDeviation.formatEngineeringNotation(coefficients[index]));
					currentCals[index].setVisible(true);
				}
			}

			// A channel change discards every point, check mark, chart marker and new coefficient,
			// then checks and selects row 0 so the next chart position fills it.
			for (int index=0; index < calPoints; index++) { //Clear out calibration data
				calibrationData[index][0]=null;
				calibrationData[index][1]=null;
				calibrationData[index][2]=null;
				calibrationData[index][3]=null;
				calibrationData[index][4]=null;
				calibrationData[index][5]=null;
			}
			// reset checkboxes for the table
			calPointsList = null;
			getChartPanel().setCalibrationPoints(null);
			TableItem[] calcalibrationTable = calibrationTableViewer.getTable().getItems();
			for (int index=0; index < calPoints; index++) {
				calcalibrationTable[index].setChecked(false);
			}
			calibrationTableViewer.refresh();
			//clear new coefficient text objects
			for (int index=0; index<newCals.length; index++){
				newCals[index].setText(emptyPlaceholder);
			}
			copy.setEnabled(false);//Copy button disabled

			caltabMainComp.layout(true);
			parent.layout(true);
			currentCalComp.layout(true);

			TableItem[] firstitems = calibrationTable.getItems(); 
			calibrationTable.setSelection(0);
			firstitems[0].setChecked( true);

			
			// In factory mode with pressure chosen, the plateau and certificate tools and the
			// gauge rating are shown, the chart switches to raw values, and the window becomes 10
			// samples.
			if(dataStore.getBoolean("FACTORYAUTHENTICATION")){
	
				if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(L2ChannelKeyEnum.PRESSURE.getKey())){
					findPlateausButton.setVisible(true);
					createPCalCertificateButton.setVisible(true);
					pcalGuageRatingCombo.setVisible(true);
					toggleRawChannel.setSelection(true);
					toggleRawChannels();
					calSpinner.setSelection(10);
					updateNstat();
				}
				else{
					findPlateausButton.setVisible(false);
					createPCalCertificateButton.setVisible(false);
					pcalGuageRatingCombo.setVisible(false);
				}
			}
			
			//reset the rows used by single point calibration
			for (int index=1; index < calibrationTable.getItemCount(); index++) {
				
				// Rows 1 onward lose the single-point grey and their data.
				calibrationTable.getItem(index).setGrayed(false);
				calibrationTable.getItem(index).setBackground(TableBackgroundColours[index]);
				calibrationTable.getItem(index).setChecked(false);
				
				calibrationData[index][0]=null;
				calibrationData[index][1]=null;
				calibrationData[index][2]=null;
				calibrationData[index][3]=null;
				calibrationData[index][4]=null;
				calibrationData[index][5]=null;
			}
			
			
			calibrationTableViewer.refresh();
			
			// With all rows cleared this clears the new coefficients; see calculateCoefficients.
			calculateCoefficients();
			
			setUserFeedback();
			
		}
	}



	private class FolderSelectionAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {

			TabItem[] selection = folder.getSelection();
			// Main tab: discards the calibration content, which is rebuilt on return, and rebuilds
			// the main tab if it was disposed. It takes the chart out of calibration mode,
			// restores nstat and drawAvg for non-live data, and restores the raw mode and visible
			// channel types saved on entering calibration.
			if (selection[0].getText().equalsIgnoreCase(Messages.DataComposite_MAIN_TAB_TITLE)) {
				if (calibrationTab != null && caltabMainComp != null) {
					caltabMainComp.dispose();
				}
				if (waveTab != null && wavetabMainComp != null){
					wavetabMainComp.dispose();
				}
				if(tab1MainComp.isDisposed()){
					fillMainSection();
				}				
				calibrationSelected = false;

				plot.enableShowHideChannelsAction(true);
				plot.enablePlotByChannelAction(true);
				getChartPanel().setisCalibration(false);
				getChartPanel().setisMS310(plot.isMS310());
				getChartPanel().setCalibrationPoints(null);
				if (!live) {
					getChartPanel().setNStat(nstat);
					getChartPanel().setDrawAvg(drawAvg); // added to update the
															// panel
													}

				if(calTabPreviouslyOpened){
					calTabPreviouslyOpened = false;

					if(wasRawChanelsVisible!=null){
						chartPanel.setRawChannels(wasRawChanelsVisible);
					}
					// Every channel is hidden first, then each saved type is shown again.
					if(visibleTypes !=null && visibleTypes.size()>0){
						chartPanel.showHideAll(false);
						for (int index=0; index < visibleTypes.size(); index++) {
							chartPanel.showHideChannelsByType(visibleTypes.get(index), true);
						}
					}
				}
			} else if (selection[0].getText().equalsIgnoreCase(Messages.DataComposite_CALIBRATION_TAB_TITLE)){
				// Calibration tab: locks the chart's show/hide and plot-by-channel actions, saves
				// the visible types and raw mode for the return, and builds the tab.
				calibrationSelected = true;
				// Disable Interaction with Show/Hide channels and plot by channel
				plot.enableShowHideChannelsAction(false);
				plot.enablePlotByChannelAction(false);

				//this holds the visible sensor types
				int measuredChannelCount = dataset.getEngineeringChannelCount();
				visibleTypes = new ArrayList<IChannelType>();

				for (int i = 0; i < measuredChannelCount; i++) {
					if (chartPanel.isChannelTypeVisible(dataset.getEngineeringChannel(i).getType())) {
						visibleTypes.add(dataset.getEngineeringChannel(i).getType());
					}
				}

				wasRawChanelsVisible = chartPanel.isRawChannels();
				calTabPreviouslyOpened = true;

				// Get data for creating the CALIB tab
				fillCalibrationSection();

				// Puts the chart into calibration mode with calnstat as window and averages drawn,
				// restores the markers, and reselects the chosen channel with the duplicate-name
				// rule.
				if (hasSupportedSensors){
					getChartPanel().setNStat(0);
					getChartPanel().setisCalibration(true);
					calnstat = Integer.parseInt(calSpinner.getText());
					getChartPanel().setSTDSampleSize(calnstat);
					getChartPanel().setDrawAvg(true);
					getChartPanel().setNStat(calnstat); // Update nstat
					if(calPointsList!= null && calPointsList.size() > 0){
						Integer[] lst = new Integer[calPointsList.size()];
						for (int index=0; index<lst.length; index++){
							lst[index] = calPointsList.get(index);
						}
						getChartPanel().setCalibrationPoints(lst); 
					}
					if (channelIndx != null) {
						// highlight the last selected channel
						chartPanel.setRawChannels(showRawChannels);			
						Integer mIndex = channels.getSelectionIndex();
						String mvalue = channels.getItem(mIndex);
						Integer _matchIndex = 0; //first match
						Boolean _hasduplicate = false;
						int j;

						//loop through channel combo box.
						for (j = 0; j < channels.getItemCount(); j++) {
							if (j < mIndex && channels.getItem(j).equals(mvalue)) {
								_matchIndex++;
								_hasduplicate = true;
							} else if (channels.getItem(j).equals(mvalue) && j > mIndex) {
								_hasduplicate = true;
							}
						}

						for (j = 0; j < L2ChannelKeyEnum.values().length; j++) {
							if (L2ChannelKeyEnum.values()[j].getCalibrationName().equals(mvalue)) {
								break;
							}
						}
						j = 0; //counts how many matches for each case are observed.

						int mcount = dataset.getMeasuredChannelCount();
						for (int i = 0; i < mcount; i++) {
							if (_hasduplicate) {

								if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(mvalue)) {
									if (j == _matchIndex) {
										chartPanel.showOnlyChannel(i);
										channelIndx = i;
										break;
									}
									j++;
								}
							} else if (mvalue.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName())) {
								chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
								channelIndx = i;
								break;
							}
						}
					}
					
					// Single-point mode survives rebuilds: the order is forced back to linear and
					// rows 1 onward are greyed again.
					singlePointCalibration.setSelection(isSinglePointCalibration);
					calibrationOrderCombo.setEnabled( !(isSinglePointCalibration));//if false, then do not enable the user to select a new calibration order
					if (isSinglePointCalibration) { //if is a single point calibration, verify the calibration order is 1
						calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
						calibrationOrder = 1;
						for (int i=1; i<calibrationTable.getItemCount();i++){
							calibrationTable.getItem(i).setBackground(GRAY);
						}
					}
				}else folder.layout(true);

                // These calls raise no selection events; the sequence ends with the calibration
                // tab shown after the rebuild.
                if((waveTab != null && wavetabMainComp != null)){
					folder.setSelection(waveTab);
					wavetabMainComp.dispose();
				}
				folder.setSelection(mainTab);
				folder.setSelection(calibrationTab);
			}

			// This is to ask for an update regardless
			getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
			// Fired after every switch, so the table and the markers match the new tab.
			getChartPanel().forceRedraw();
		}
	}

	/**
	 * Header click handler. It selects the data table's first row, moves the cursor to the column,
	 * sets the copy mode to that column and counts the choice in the preferences.
	 */
	protected class ColumnSelection extends SelectionAdapter {
		private String text;
		private int column;

		public ColumnSelection(String t, int c) {
			this.text = t;
			this.column = c;
		}

		public void widgetSelected(SelectionEvent e) {
			buttonCopyTable.setText(text);
			buttonCopyTable.setEnabled(true);
			dataTable.setSelection(0);
			cursor.setSelection(0, column);

			selctionForCopy = selectColumn;
			columnSelectedNumber = column;
			long selctionColumnNumber = store.getInt("NUMBER_SELECTION_COLUMN") + 1L;
			store.setValue("NUMBER_SELECTION_COLUMN", selctionColumnNumber);
			debugLogger.fatal("NUMBER OF TIME COLUMN HAS BEEN SELECTED FOR COPY -> " + selctionColumnNumber );
		}
	}

	private class CopyListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// A new clipboard for each copy, disposed after its contents have been set.
			Clipboard clipboard = new Clipboard(dataTable.getDisplay());
			textData = new StringBuffer();
			int numItems = dataTable.getItemCount();

			// Lines are separated by "\n" and cells by tabs.
			if(selctionForCopy == 0|| selctionForCopy == selectCompleteTable){
				for(int i = 0; i <numItems; i++){
					copySelectedRow(i);
					if(i != numItems - 1) textData.append("\n");
				}
			}else if(selctionForCopy == selectRows){
				// Row mode finds each selected item by its "#" text, scanning forward from the
				// last match, so rows come out in table order. Example: rows "2" and "5" copy
				// items 1 and 4.
				int m = 0;
				String ss = "";
				for(int r = 0; r < rowSelection.length; r++){
					for(int i = m+1; i <= numItems; i++){
						ss = String.valueOf(i);
						if(rowSelection[r].getText().equals(ss)){
							m = i;
							copySelectedRow(i-1);
							break;
						}
					}
					if(r != rowSelection.length - 1) textData.append("\n");
				}
			}else if(selctionForCopy == selectCell){
				// Cell mode finds the row by its "#" text and copies that single cell.
				String cellRowSelect = "";
				for(int i = 1; i <= numItems; i++){
					cellRowSelect = String.valueOf(i);
					if(cellCopyRowSelection.getText().equals(cellRowSelect)){
						copySelectedCell(i -1);
						break;
					}
				}
			}else if(selctionForCopy == selectColumn){
				// Column mode walks the columns in setupColumns order, increments columnCount for
				// each column present, and copies the one equal to columnSelectedNumber.
				int columnCount = 0;
				String val = "";
				columnCount++;
				if(columnCount == columnSelectedNumber){
					for(int i = 0; i <numItems; i++){
						val = dataTable.getItem(i).getText(columnCount);
						textData.append(getCopyValue(val, i));
						if(i != numItems - 1) textData.append("\n");
					}
				}
				if(live){
					columnCount++;
					if(columnCount == columnSelectedNumber){
						for(int i = 0; i <numItems; i++){
							val = dataTable.getItem(i).getText(columnCount);
							textData.append(getCopyLast(val, i));
							if(i != numItems - 1) textData.append("\n");
						}
					}
				}
				if(chartPanel.isRawChannels() && !statistics){
					columnCount++;
					if(columnCount == columnSelectedNumber){
						for(int i = 0; i <numItems; i++){
							val = dataTable.getItem(i).getText(columnCount);
							textData.append(getCopyHex(val, i));
							if(i != numItems - 1) textData.append("\n");
						}
					}
				}
				if(statistics){
					columnCount++;
					if(columnCount == columnSelectedNumber){
						for(int i = 0; i <numItems; i++){
							val = dataTable.getItem(i).getText(columnCount);
							textData.append(getCopyAverage(val, i));
							if(i != numItems - 1) textData.append("\n");
						}
					}
					columnCount++;
					if(columnCount == columnSelectedNumber){
						for(int i = 0; i <numItems; i++){
							val = dataTable.getItem(i).getText(columnCount);
							textData.append(getCopySTD(val, i));
							if(i != numItems - 1) textData.append("\n");
						}
					}
				}
				if(!chartPanel.isRawChannels()){
					columnCount++;
					if(columnCount == columnSelectedNumber){
						for(int i = 0; i <numItems; i++){
							val = dataTable.getItem(i).getText(columnCount);
							textData.append(val);
							if(i != numItems - 1) textData.append("\n");
						}
					}
				}
			}
			TextTransfer textTransfer = TextTransfer.getInstance();
			clipboard.setContents(new Object[]{textData.toString()}, new Transfer[]{textTransfer});
			clipboard.dispose();
		}

		/**
		 * One row, tab-separated, in the same column order. Not live, no statistics and
		 * engineering values give "#\tvalue\tunits".
		 */
		private void copySelectedRow(int row){
			String val = "";
			TableItem selectiveRow = dataTable.getItem(row);
			int columnCount = 0;
			textData.append(selectiveRow.getText(columnCount));
			columnCount++;
			val = selectiveRow.getText(columnCount);
			textData.append("\t" + getCopyValue(val, row));
			if(live){
				columnCount++;
				val = selectiveRow.getText(columnCount);
				textData.append("\t" + getCopyLast(val, row));
			}
			if(chartPanel.isRawChannels() && !statistics){
				columnCount++;
				val = selectiveRow.getText(columnCount);
				textData.append("\t" + getCopyHex(val, row));
			}
			if(statistics){
				columnCount++;
				val = selectiveRow.getText(columnCount);
				textData.append("\t" + getCopyAverage(val, row));
				columnCount++;
				val = selectiveRow.getText(columnCount);
				textData.append("\t" + getCopySTD(val, row));
			}
			if(!chartPanel.isRawChannels()){
				columnCount++;
				textData.append("\t" + selectiveRow.getText(columnCount));
			}
		}
		/**
		 * Same column walk, stopping at the chosen column.
		 */
		private void copySelectedCell(int row){
			String val = "";
			TableItem selectCell = dataTable.getItem(row);
			int columnCount = 0;
			columnCount++;
			if(columnCount == cellCopyColumnSelection){
				val = selectCell.getText(columnCount);
				textData.append(getCopyValue(val,row));
				return;
			}
			if(live){
				columnCount++;
				if(columnCount == cellCopyColumnSelection){
					val = selectCell.getText(columnCount);
					textData.append(getCopyLast(val, row));
					return;
				}
			}
			if(chartPanel.isRawChannels() && !statistics){
				columnCount++;
				if(columnCount == cellCopyColumnSelection){
					val = selectCell.getText(columnCount);
					textData.append(getCopyHex(val, row));
					return;
				}
			}
			if(statistics){
				columnCount++;
				if(columnCount == cellCopyColumnSelection){
					val = selectCell.getText(columnCount);
					textData.append(getCopyAverage(val, row));
					return;
				}
				columnCount++;
				if(columnCount == cellCopyColumnSelection){
					val = selectCell.getText(columnCount);
					textData.append(getCopySTD(val, row));
					return;
				}
			}
			if(!chartPanel.isRawChannels()){
				columnCount++;
				if(columnCount == cellCopyColumnSelection){
					textData.append(selectCell.getText(columnCount));
					return;
				}
			}
		}

		/**
		 * A cell shown as "-" is copied as "-"; any other cell is copied from the seven-decimal
		 * array for its row.
		 */
		private String getCopyValue(String value, int index){
			if(!value.equals("-")){
				value = valCopy[index];
			}
			return value;
		}

		private String getCopyHex(String value, int index){
			if(!value.equals("-")){
				value = hexCopy[index];
			}
			return value;
		}

		private String getCopyAverage(String value, int index){
			if(!value.equals("-")){
				value = avrCopy[index];
			}
			return value;
		}

		private String getCopySTD(String value, int index){
			if(!value.equals("-")){
				value = stdCopy[index];
			}
			return value;
		}
		/**
		 * The last value always comes from lastCopy, or "-" if that entry has not been filled yet.
		 */
		private String getCopyLast(String value, int index){
			value = lastCopy[index];
			if (value == null) return "-";
			return value;
		}
	}


	private class RawChannelToggleSelectionAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			toggleRawChannels();
		}
	}

	private class CalibrationTableEditorClickListener implements Listener {
		public void handleEvent(Event event) {

			Rectangle clientArea = calibrationTable.getClientArea();
			final Point pt = new Point(event.x, event.y );

			// The scan starts at the topmost visible row.
			index = calibrationTable.getTopIndex();
			// Only runs when a row is selected. In single-point mode row 0 is forced, and the
			// chart's trace line moves to the stored sample of the selected row.
			if(calibrationTable.getSelectionIndex() >= 0){

				if(isSinglePointCalibration){
					calibrationTable.setSelection(0);
					calibrationTableViewer.refresh();
				}

				if(calibrationData[calibrationTable.getSelectionIndex()][0]!=null){
					chartPanel.setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
					chartPanel.forceRedraw();
				}

				// Finds the row whose real-value cell (column count minus two) contains the click.
				// Scanning stops at the first row whose cell lies outside the client area, so only
				// visible rows are tested.
				while (index < calibrationTable.getItemCount()) {

					boolean visible = false;
					//get the table item where the mouse click occured
					final TableItem item = calibrationTable.getItem(index);
					//the editable column is the real value column
					Rectangle rect = item.getBounds(calibrationTable.getColumnCount() - 2);
					if (rect.contains(pt)) {
						// Only checked rows open an editor.
						if(item.getChecked()){

							final int column = calibrationTable.getColumnCount() -2;

							if(isSinglePointCalibration){
								// Single-point mode offers 0 or 100; a stored 0.0, or no value,
								// preselects 0.
								final Combo singlePointCalCombo = new Combo(calibrationTable, SWT.READ_ONLY);

								singlePointCalCombo.add("0");
								singlePointCalCombo.add("100");
								if (calibrationData[0][3]== null || calibrationData[0][3].toString().equals("0.0")){
									singlePointCalCombo.setText(singlePointCalCombo.getItem(0));
									singlePointCalCombo.select(0);
								}else{
									singlePointCalCombo.setText(singlePointCalCombo.getItem(1));
									singlePointCalCombo.select(1);
								}

								Listener listenertext = new Listener() {
									public void handleEvent(final Event e) {
										switch (e.type) {
											case SWT.FocusOut:
												{
												// Committing stores the chosen real value in row 0
												// and builds reference row 1 at the other end: 0
												// gives 100, and 100 gives 0. Row 1's average is the
												// raw equivalent from the current coefficients when
												// raw values are shown, otherwise the value itself.
												// Its sample index is null, so it is never a chart
												// point.
												calibrationData[0][3]=Double.parseDouble(singlePointCalCombo.getText());
												
												Double[] coefficients = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();
												if(((Double)calibrationData[0][3]) < 1){//If is not a zero point, then do a 100 % calculation
													if (toggleRawChannel.getSelection()) {
														calibrationData[1][1] = (100.-coefficients[0])  / coefficients[1];
													}else{
														calibrationData[1][1] = 100.;
													}
													
													calibrationData[1][3]=100.;
													calibrationData[1][0]=null;
													calibrationData[1][2]=0.;
												}else{
													if (toggleRawChannel.getSelection()) {
														calibrationData[1][1] = (0.-coefficients[0])  / coefficients[1];
													}else{
														calibrationData[1][1] = 0.;
													}
													calibrationData[1][3]=0.;
													calibrationData[1][0]=null;
													calibrationData[1][2]=0.;
												}
												singlePointCalCombo.dispose();
												calculateCoefficients();
												calibrationTableViewer.refresh();

												break;
												}
											// Escape and Return commit the same way as focus loss;
											// other traversals return without doing anything.
											case SWT.Traverse:
												switch (e.detail) {
													case SWT.TRAVERSE_ESCAPE:
													case SWT.TRAVERSE_RETURN:
														{
											calibrationData[0][3]=Double.parseDouble(singlePointCalCombo.getText());
											
											Double[] coefficients = ((L2MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();

											if(((Double)calibrationData[0][3]) < 1){//If is not a zero point, then do a 100 % calculation
												if (toggleRawChannel.getSelection()) {
													calibrationData[1][1] = (100.-coefficients[0])  / coefficients[1];
												}else{
													calibrationData[1][1] = 100.;
												}
												calibrationData[1][3]=100.;
												calibrationData[1][0]=null;
												calibrationData[1][2]=0.;
											}else{
												if (toggleRawChannel.getSelection()) {
													calibrationData[1][1] = (0.-coefficients[0])  / coefficients[1];
												}else{
													calibrationData[1][1] = 0.;
												}
												calibrationData[1][3]=0.;
												calibrationData[1][0]=null;
												calibrationData[1][2]=0.;
											}
													singlePointCalCombo.dispose();

													calculateCoefficients();
													calibrationTableViewer.refresh();
													e.doit = false;
													return;
														}
													default:
														return;
												}
											default:
												break;
										}
									}
								};
								singlePointCalCombo.addListener(SWT.FocusOut, listenertext);
								singlePointCalCombo.addListener(SWT.Traverse, listenertext);
								editor.setEditor(singlePointCalCombo, item, column);
								singlePointCalCombo.setText(item.getText(column));
								singlePointCalCombo.setFocus();

							}else{

								// Normal mode edits the real value in a Text.
								final Text textEditor = new Text(calibrationTable, SWT.NONE);

								Listener listenertext = new Listener() {
									public void handleEvent(final Event e) {
										switch (e.type) {
											case SWT.FocusOut:

												item.setText(column, textEditor.getText());
												// Empty or non-numeric text stores null, which drops
												// the row from the fit. The row is taken from the
												// index field.
												if(!textEditor.getText().equals("") && isDoubleNumber(textEditor.getText())){
													calibrationData[index][3]=Double.parseDouble(textEditor.getText());	
												}else calibrationData[index][3]=null;
												
												textEditor.dispose();

												//If this is the first time, a value is entered, then calibration coefficient needs to be displayed
												calculateCoefficients();
												calibrationTableViewer.refresh();
												break;
											// Return stores the text, while Escape only closes the
											// editor; both then refit, and e.doit = false keeps
											// the key from moving focus. Other traversals leave
											// the editor open.
											case SWT.Traverse:
												switch (e.detail) {
														//This is for keyboard ESC
													case SWT.TRAVERSE_ESCAPE:
														break;

														//This is for keyboard ENTER
													case SWT.TRAVERSE_RETURN:
														item.setText(column, textEditor.getText());

														if(!textEditor.getText().equals("") && isDoubleNumber(textEditor.getText())){
															calibrationData[index][3]=Double.parseDouble(textEditor.getText());
														}else calibrationData[index][3]=null;
														break;

													default:
														return;
												}
												textEditor.dispose();

												//If this is the first time, a value is entered, then calibration coefficient needs to be displayed
												calculateCoefficients();
												calibrationTableViewer.refresh();
												e.doit = false;
												break;
											default:
												break;
										}
									}

								};
								textEditor.addListener(SWT.FocusOut, listenertext);
								textEditor.addListener(SWT.Traverse, listenertext);
								editor.setEditor(textEditor, item, column);
								textEditor.setText(item.getText(column));
								textEditor.selectAll();
								textEditor.setFocus();
							}


						}
						return;
					}
					// Rows whose real-value cell lies outside the client area end the scan.
					if (!visible && rect.intersects(clientArea)) {
						visible = true;
					}
					if (!visible) {
						return;
					}
					index++;

				}
			}
		}
	}

	public class GeneratePCalListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {

			// Refreshes the values at the last position before searching.
			updateValuesAtMouse(null);
			// Searches the raw channel of the calibrated channel, whichever mode the chart is
			// showing.
			IRuskinChannel temp = dataset.getRawChannel(channelIndx);
			Double stdvalue = null;
			Double valval = null;
			ArrayList<Object[]> listofpoints = new ArrayList<Object[]>();
			Boolean founddifference = false;
			Boolean hadmiss = false;
			// Slides a calnstat window over the raw channel and compares each window's standard
			// deviation with the previous window's.
			for (int index=calnstat; index < temp.getItemCount(); index++){
				ArrayList<Double> stdVector = new ArrayList<Double>();
				for (int k = 0; k < calnstat; k++) {
					stdVector.add( (Double) temp.getY(index-k));

				}
				Double valfloat[] = StandardDeviation.calculateAVGandSTD(stdVector);
				if(stdvalue == null){
					stdvalue = valfloat[1];
					valval = valfloat[0];
				}else{
					// A change of more than 0.001 ends a plateau at the previous window, stored as
					// index - 1 with that window's average and deviation. hadmiss then blocks
					// further ends until a window's deviation drops below 0.001.
					if(!hadmiss && Math.abs(stdvalue-valfloat[1]) > 0.001){
						//store this point
						listofpoints.add(new Object[] {index-1, valval, stdvalue});
						long time = temp.getX(index-1).longValue();
						Date date = new Date(time);
						founddifference = true;
						hadmiss = true;
						//merge with the previous point if both have the same level
						if (listofpoints.size() > 1){
							// Two consecutive plateaus whose averages differ by 0.002 or less are
							// merged by removing the earlier entry.
							Object[] scan = listofpoints.get(listofpoints.size()-2);
							if (Math.abs((Double)scan[1] - valval) <= 0.002){
								listofpoints.remove(listofpoints.size()-2);
								time = temp.getX((Integer)scan[0]).longValue();
								date = new Date(time);
							}
						}
					}else if(index+1 == temp.getItemCount() && Math.abs(valfloat[1]) < 0.0001){
						// The last window counts as a plateau when its deviation is below 0.0001.
						listofpoints.add(new Object[] {index, valfloat[0], valfloat[1]});
						founddifference = true;
					}

					// After a plateau is recorded, the comparison restarts from the next window.
					if(founddifference){
						stdvalue = null;
						valval = null;
						founddifference = false;
					}else{
						stdvalue = valfloat[1];
						valval = valfloat[0];
						if(valfloat[1] < 0.001){
							hadmiss = false;
						}
					}
				}
			}
			debugLogger.info("Number of Plateaus found = "+ listofpoints.size());
			// The table is resized to one row per plateau; calibrationData and
			// TableBackgroundColours are replaced.
			calPoints = listofpoints.size();
			calibrationData = new Object[calPoints][6];
			TableBackgroundColours = new Color[calPoints];
			Integer[] calplateaupoints = new Integer[calPoints];

			for (int i =0; i < listofpoints.size(); i++){
				Object[] bestvalues = null;
				Integer searchStart;
				// Within each plateau, the window with the lowest deviation becomes the point. The
				// search starts calnstat + 1 samples after the previous plateau's end, or at
				// calnstat for the first plateau.
				if (i == 0)searchStart= calnstat;
				else searchStart = ((Integer)listofpoints.get(i-1)[0]+calnstat+1);

				//find the sample with the lowest standard deviation in the plateau
				for(int indx = searchStart; indx <= (Integer) listofpoints.get(i)[0]; indx++){
					ArrayList<Double> stdVector = new ArrayList<Double>();
					for (int j = 0; j < calnstat; j++) {
						stdVector.add( (Double) temp.getY(indx-j));
					}
					Double valfloat[] = StandardDeviation.calculateAVGandSTD(stdVector);
					if (bestvalues == null)bestvalues = new Object[] {indx, valfloat[0], valfloat[1]};

					if (valfloat[1] < (Double)bestvalues[2]) bestvalues = new Object[] {indx, valfloat[0], valfloat[1]};
				}
				long time = temp.getX((Integer)bestvalues[0]).longValue();
				Date date = new Date(time);
				debugLogger.info("Point: "+date);
				calplateaupoints[i] = (Integer)bestvalues[0];
				calibrationData[i][0] = (Integer)bestvalues[0]; // location
				calibrationData[i][1] = (Double)bestvalues[1]; // avg
				calibrationData[i][2] = (Double)bestvalues[2]; // std
			}
			// With engineering values shown, the averages are recomputed on the measured channel
			// at the same indices, keeping column 1 in the displayed units.
			if (!chartPanel.isRawChannels()){
				IRuskinChannel actual = dataset.getMeasuredChannel(channelIndx);
				for (int i =0; i < calplateaupoints.length; i++){
					ArrayList<Double> stdVector = new ArrayList<Double>();
					for (int k = 0; k < calnstat; k++) {
						stdVector.add( (Double) actual.getY(calplateaupoints[i]-k));
					}

					Double[] valfloat  = StandardDeviation.calculateAVGandSTD(stdVector);
					calibrationData[i][1] = valfloat[0];
					calibrationData[i][2] = valfloat[1];
				}
			}

			// A new array needs setInput. Then every row is checked, the markers are set, the
			// trace line moves to the selected point, and a fit runs.
			calibrationTableViewer.setInput(calibrationData);
			//select first row
			calibrationTableViewer.getTable().select(0);
			calibrationTableViewer.refresh();
			calibrationTableViewer.getTable().select(0);

			//check all items in the table
			TableItem[] calcalibrationTable = calibrationTableViewer.getTable().getItems();
			for (int i=0; i<calcalibrationTable.length; i++){
				calcalibrationTable[i].setChecked(true);
			}

			getChartPanel().setCalibrationPoints(calplateaupoints);
			setUserFeedback();

			//update vertical marker
			if (calibrationTable.getSelectionIndex() >= 0) {
				chartPanel.setVerticalTraceLineItem((Integer)calibrationData[calibrationTable.getSelectionIndex()][0]);
			}
			chartPanel.forceRedraw();
			getChartPanel().forceRedraw();
			calculateCoefficients();
		}
	}



	/*
	 * Finds calibration points on the first visible channel and takes the real values
	 * from the second visible channel.
	 */
	public class GeneratePointsListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {


			// Needs at least two visible channels: the first supplies points, the second the real
			// values.
			List<IRuskinChannel> measuredchannels = chartPanel.getVisibleChannels();
			IRuskinChannel chan1 = measuredchannels.get(0);
			IRuskinChannel chan2 = measuredchannels.get(1);

			ArrayList<Double> stdVector = new ArrayList<Double>();
			ArrayList<Integer> calplateaupoints = new ArrayList<Integer>();
			Double stdvalue = null;
			ArrayList<XYDataItem> items = new ArrayList<XYDataItem>();
			ArrayList<XYDataItem> channel2items = new ArrayList<XYDataItem>();
			// Points are taken 7 samples before each detected change.
			Integer averageToHelpDistinguishSample =7;
			ArrayList<Double> cellvalues1 = new ArrayList<Double>();
			ArrayList<Double> cellvalues2 = new ArrayList<Double>();
			ArrayList<Double> stds = new ArrayList<Double>();
			ArrayList<Double> stdsc2 = new ArrayList<Double>();
			Boolean founddifference = false;
			Integer sampleNdx2=null;
			// samplingIntervalms is the time spanned by calnstat samples on the first channel; it
			// sets how far back the second channel's average reaches.
			Long firstreadingms = ((Double) chan1.getX(0)).longValue();
			Long calnstatms = ((Double) chan1.getX(calnstat)).longValue();
			long sampleIntervalms =  (((Double) chan1.getX(1)).longValue() - firstreadingms) / 1000L;
			Long samplingIntervalms = calnstatms - firstreadingms;
			for (int index=calnstat; index < chan1.getItemCount(); index++){
				ArrayList<Double> stdVector1 = new ArrayList<Double>();

				for (int k = 0; k < calnstat; k++) {
					stdVector1.add( (Double) chan1.getY(index-k));
				}
				Double val[] = StandardDeviation.calculateAVGandSTD(stdVector1);
				Double stdval = val[1];
				Double avgval = val[0];
				Double probableTriggerLevel= 0.00001;// this is the trigger level
				if(stdvalue == null){
					stdvalue = val[1];
				}else{
					// A change is detected when the previous window's deviation is below 1e-5 and
					// the current window's deviation is more than twice it, or when the current
					// average differs from the previous sample by more than 5e-5.
					if(stdvalue < probableTriggerLevel && (stdvalue*2 < stdval || Math.abs(avgval- chan1.getY(index-1).doubleValue()) > probableTriggerLevel*5) ){

					debugLogger.info("Last: " + stdvalue + " Current : " +stdval);

					sampleNdx2 = index;
					// Moves back until the second channel has data up to the point's time.
					while(chan2.getX(chan2.getItemCount() -1 ).longValue() < chan1.getX(sampleNdx2-averageToHelpDistinguishSample).longValue()){
						sampleNdx2--;
					}
					int indx = sampleNdx2;
					items.add(chan1.getDataItem(indx-averageToHelpDistinguishSample));
					Long altMS = chan1.getX(indx-averageToHelpDistinguishSample-calnstat).longValue(); //time
					Integer indrx = (indx-averageToHelpDistinguishSample);
					calplateaupoints.add(indrx);
					stdVector = new ArrayList<Double>();//new std for channel 1
					for (int j = 0; j < calnstat; j++) {
						stdVector.add( (Double) chan1.getY(indrx-j));
					}
					Double valfloat[] = StandardDeviation.calculateAVGandSTD(stdVector);
					cellvalues1.add(valfloat[0]);

					stds.add(valfloat[1]);

					Timestamp tidspunkt = new Timestamp(chan1.getDataItem(indx-averageToHelpDistinguishSample).getX().longValue());
					debugLogger.info("Reading: "+tidspunkt.toString()+" - "+ (chan1.getDataItem(indx-averageToHelpDistinguishSample).getY().doubleValue()));

					// Jumps calnstat samples past the point before looking for the next change.
					index = indx + calnstat;
					founddifference = true;

					//find the nearest sample in the second channel
					for(int b = 0; b < chan2.getItemCount(); b++){
						// Matches the second-channel sample within 5 s of the point whose next
						// sample is not closer.
						long milisec = (Math.abs(chan2.getX(b).longValue() - items.get(items.size()-1).getX().longValue()));
						if(milisec < 5000 && (b+1 >= chan2.getItemCount() || Math.abs(chan2.getX(b+1).longValue() - items.get(items.size()-1).getX().longValue()) >= milisec)){
								channel2items.add(chan2.getDataItem(b));
								ArrayList<Double> stdVector2 = new ArrayList<Double>();

								Integer addto = null;
								Long mstime = ((Double) chan2.getX(b)).longValue();
								// Counts back from the match until a sample lies more than
								// samplingIntervalms earlier, and addto is that count minus one.
								// Example: a 10 s window with samples every 2 s stops at flush 6
								// (12 s back), so addto is 5 and samples b down to b - 4 are
								// averaged. If no such sample is found, the point is dropped.
								for(int flush =0; flush < samplingIntervalms; flush++){
									if(b-flush < 0){
										addto = null;
										break;
									}else{
										Long compareTime = ((Double) chan2.getX(b-flush)).longValue();
										if(Long.valueOf(mstime-compareTime).intValue() > samplingIntervalms){
											addto = flush-1;
											break;
										}
									}
								}

								if(addto != null){
									for (int j = 0; j < addto; j++) {
										stdVector2.add( (Double) chan2.getY(b-j));
									}
									Double valfloat2[] = StandardDeviation.calculateAVGandSTD(stdVector2);
									cellvalues2.add(valfloat2[0]);
									stdsc2.add(valfloat2[1]);
									break;
								}else{//if the addto is incorrect, then remove the last item in the list
									items.remove(items.size()-1);

								}

						}
					}

					// Keeps each point paired with a match on the second channel.
					if(items.size() > channel2items.size()){
						calplateaupoints.remove(items.size()-1);
						items.remove(items.size()-1);
					}
					}

					if(founddifference){
						stdvalue = null;
						founddifference = false;
					}else{
						stdvalue = val[1];
					}
				}

			}
			// Rows are filled in order: column 3 gets the second channel's average as the real
			// value, and column 5 its deviation.
			for (int i=0; i<items.size(); i++){
				calibrationTable.getItem(i).setChecked(true);
				calibrationTable.setSelection(i);
				calibrationData[i][0] = calplateaupoints.get(i);
				calibrationData[i][1] = cellvalues1.get(i);
				calibrationData[i][2] = stds.get(i);
				calibrationData[i][3] = cellvalues2.get(i);
				calibrationData[i][5] = stdsc2.get(i);
			}
			calibrationTable.setSelection(-1);
			calibrationTableViewer.refresh(true);
			calPointsList = new ArrayList<Integer>();

			for (int i=0; i < calPoints; i++){
				Object[] data = calibrationData[i];
				if(data[0]!=null){
					calPointsList.add((Integer)data[0]);
				}
			}
			Integer[] lst = new Integer[calPointsList.size()];
			for (int i=0; i<lst.length; i++){
				lst[i] = calPointsList.get(i);
			}

			getChartPanel().setCalibrationPoints(lst);		
			getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
			getChartPanel().forceRedraw();

			calculateCoefficients();
		}
	}



	public class GeneratePCalCertificate extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {

			DateTimeFormatter dtf = DateTimeFormat.forPattern("ddMMMYYYY");
			LocalDateTime today=new LocalDateTime();
			String name = Platform.getOS();
			Display parentDialog =  Display.getCurrent();


			// The file name combines the logger serial, "pres" and today's date in ddMMMYYYY. The
			// default folder depends on whether the OS name contains "mac", with a subfolder per
			// serial created when the base folder exists.
			String prefilename = dataset.getLoggerSerial().toString() + "pres"+ today.toString(dtf) +".pdf";

			//Make a directory to store these PDFs if it is not here already
			String basedirectory;
			if (name.contains("mac")){
				basedirectory = "/Volumes/General/Factory/Calibration/Certificates/PCal/";
			}
			else basedirectory = "\\\\fileserver.example\\General\\Factory\\Calibration\\Certificates\\PCal"; 

			String directoryfinal = basedirectory +"/"+ dataset.getLoggerSerial().toString();
			try {
				if(new File(basedirectory).exists()){
					new File(directoryfinal).mkdirs();

				}
			} catch (Exception e) {
				debugLogger.error("Error: "+e.getMessage());
			}

			// filename is null when the dialog is cancelled.
			String filename = FileUtilities.saveWithDialog(parentDialog, RBRFileTypeID.PDF, prefilename,directoryfinal);
			if (filename != null) {

				// One row per fitted point: real value, raw average, residual, and coefficient i
				// (null past the coefficient count).
				Double[][] points = new Double[(rawdata.length)][4];
				Integer cnt = 0;
				//from the raw data to input
				for (int i=0; i<rawdata.length; i++){
					points[i][0] = realdata[i];
					points[i][1] = rawdata[i];
					// cnt walks calibrationData once, so point i gets the residual of the i-th row
					// that has both a sample index and a real value, the same rows in the same
					// order that filled rawdata.
					for (int ii = cnt; ii < calibrationData.length; ii++){
						cnt++;
						if (calibrationData[ii][0] != null && calibrationData[ii][3] != null){
							points[i][2] = (Double)calibrationData[ii][4];
							break;

						}
					}
					if (i < newCoeffs.length){
						points[i][3] = newCoeffs[i];
					}else{
						points[i][3] = null;
					}
				}
				debugLogger.error("Hopefully we have all the required data now");
				CreatePDFCertificate pdf = new CreatePDFCertificate();
				String fsd = pcalGuageRatingCombo.getItem(pcalGuageRatingCombo.getSelectionIndex());

				//sort the points by real value, keeping raw values and residuals with them
				for (int i=0; i<points.length;i++){
					// Bubble sort by real value. Real, raw and residual swap together, while
					// column 3 keeps the coefficients in their original order.
					for (int j=1; j<points.length; j++){
						if (points[j][0] < points[j-1][0]){
							double tmp = points[j-1][0];
							points[j-1][0] = points[j][0];
							points[j][0] = tmp;
							//raw
							tmp = points[j-1][1];
							points[j-1][1] = points[j][1];
							points[j][1] = tmp;

							tmp = points[j-1][2];
							points[j-1][2] = points[j][2];
							points[j][2] = tmp;
						}
					}
				}



				// The gauge rating text is passed as the full-scale value.
				pdf.createPCalCertificate(filename, dataset.getLoggerModel(), dataset.getLoggerSerial().toString(), points, fsd, new LocalDateTime(), dataset.getFilename());
			}
		}
	}


	private class OnePointCalibrationListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {

			// Turning the option on allows only linear fits. Row 0 is checked and active, the
			// other rows are cleared, unchecked and greyed, and row 0's point is marked and traced
			// on the chart.
			if (singlePointCalibration.getSelection()){//button was just selected
				calPointsList = new ArrayList<Integer>();
				calibrationOrderCombo.setEnabled(false);
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
					
				isSinglePointCalibration = true;
				calibrationTable.getItem(0).setGrayed(false);
				
				calibrationTable.getItem(0).setChecked(true);
				getChartPanel().setCalibrationPoints(null); // turn off all vertical markers
				// Saved row colours are cleared to null, which means the default background when
				// the rows are restored.
				TableBackgroundColours[0]= null; //no change to background colour
				
				Object[] data = (Object[]) calibrationTable.getItem(0).getData();
				if(data[0]!=null){
					calPointsList.add((Integer) data[0]);
				}
				calibrationData[0][3]=null;
				calibrationData[0][4]=null;
					
					for (int index=1; index < calibrationTable.getItemCount(); index++) { //Clear out calibration data
						TableBackgroundColours[index]= null;
						calibrationTable.getItem(index).setChecked(false);
						calibrationTable.getItem(index).setGrayed(true);
						calibrationTable.getItem(index).setBackground(GRAY);
						calibrationData[index][0]=null;
						calibrationData[index][1]=null;
						calibrationData[index][2]=null;
						calibrationData[index][3]=null;
						calibrationData[index][4]=null;
						calibrationData[index][5]=null;
					}
					calibrationTableViewer.refresh();
					Integer[] lst = new Integer[calPointsList.size()];
					for (int index=0; index<lst.length; index++){
						lst[index] = calPointsList.get(index);
					}
					
					// select the first row so the user can start entering the point
					calibrationTable.setSelection(0);
					getChartPanel().setCalibrationPoints(lst);
					if (calibrationData[calibrationTable.getSelectionIndex()][0]!=null){
						chartPanel.setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
						chartPanel.forceRedraw();
					}
					getChartPanel().forceRedraw();
			}else{ // the button was just de-selected
                // Turning the option off enables rows 1 onward with their saved backgrounds,
                // clears their data, and refits.
                calibrationOrderCombo.setEnabled( true);
				isSinglePointCalibration = false;
					
				for(int index=1;index< calibrationTable.getItemCount(); index++){ // Display all channels in the table
					calibrationTable.getItem(index).setGrayed(false);
					calibrationTable.getItem(index).setBackground(TableBackgroundColours[index]);
					calibrationTable.getItem(index).setChecked(false); // set the method to unselect all items
				
					calibrationData[index][0]=null;
					calibrationData[index][1]=null;
					calibrationData[index][2]=null;
					calibrationData[index][3]=null;
					calibrationData[index][4]=null;
					calibrationData[index][5]=null;
				}
				calibrationTableViewer.refresh();
                calculateCoefficients();
			}
			setUserFeedback();
		}
	}

	/**
	 * A change of the calibration window spinner goes straight to updateNstat.
	 */
	private class CalibrationSizeSelectionListener implements Listener {
		public void handleEvent(Event event) {
				updateNstat();
		}
	}

}
