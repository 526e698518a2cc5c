/*
 * Drives a side panel next to a chart with up to three tabs. The main tab lists one row per chart
 * channel with its value at the cursor sample, plus optional columns for the live last value, the
 * average and deviation over a window, hex raw value and unit, and copies any part of that table
 * to the clipboard. The waves tab shows burst data. The calibration tab lets the user take
 * averaged sample windows from one channel, enter the true values, fit new coefficients, see
 * residuals and, for pressure, find plateaus and write a PDF certificate. The tabs share the
 * window sizes nstat and calnstat, the calibrationData rows and the chart panel's display
 * settings. Only the main tab is filled at construction; the other two are built when selected and
 * disposed when the user leaves them.
 */
package com.jalrivio.ruskin.charting.views.side;

import com.lowagie.tools.Executable;
import com.jalrivio.ruskin.charting.views.AbstractPlotView;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.charting.views.SWTUtils;
import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.Break;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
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
 * Listens to plugin preference changes to recolour rows, and to the first measured series so new
 * live samples refresh the last-value and average columns.
 */
public class DataComposite extends AbstractSideComposite implements Preferences.IPropertyChangeListener, SeriesChangeListener {

  /**
   * Fetched through Display.getCurrent() when the class loads, so the class must first be used on
   * the UI thread, where getCurrent() returns a display. It paints the calibration rows that
   * single-point mode disables.
   */
  protected static final Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);

  protected Label sample;

  protected Label axisLabel;

  protected Label time;

  protected SimpleDateFormat formatter;

  protected Button stats;

  /**
   * Number of samples in the main-tab averaging window, 100 by default. When plot.isMS310() is
   * true it is kept a multiple of 6 and the spinner shows nstat / 6. updateNstat overwrites it
   * with the calibration window size.
   */
  protected Integer nstat = 100;

  /**
   * Number of samples averaged for each calibration point, taken from calSpinner, whose minimum of
   * 2 gives every window at least two samples.
   */
  protected int calnstat = nstat;

  protected int originalCalNstat = calnstat;

  protected Table dataTable;

  protected Table calibrationTable;
  protected TableViewer calibrationTableViewer;

  /**
   * True for a live chart. Only the main tab is created, and the table gains a "last value" column
   * at index 2 that moves the statistics columns one place right.
   */
  protected boolean live;

  /**
   * Caches one Color per channel colour key, so each key is read from preferences only once until
   * its colour is disposed.
   */
  protected ColorRegistry colorRegistry = new ColorRegistry();

  /**
   * Whether the average and standard deviation columns are shown; it is always set together with
   * drawAvg.
   */
  protected boolean statistics = false;

  protected Label nstatLabel;

  protected Label calnstatLabel;

  protected Composite waveComposite;

  protected Spinner spinner;
  /**
   * Preference store of the data plugin. Only its FACTORYAUTHENTICATION flag is read, which widens
   * the list of calibratable channels and adds the pressure-calibration controls.
   */
  private static final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();
  protected Spinner calSpinner;

  protected int widestValueCell;
  protected int widestHexCell;
  protected int calibrationCoeffsSizing;
  protected int calibrationCoeffsMinSizing;

  protected boolean showWaves = false;

  /**
   * Static, so every instance shares it. updateValuesAtMouse stores a mouse x coordinate in it,
   * updateValuesAtSample and updateCalbrationPoints store a sample index, and fillWavesSection
   * passes it to WaveBurstComposite.
   */
  protected static Integer lastvalue = 0;

  protected DataComposite dataComposite;

  /**
   * Whether the chart panel draws averages; it is pushed to the chart again whenever the main or
   * waves tab is selected.
   */
  protected Boolean drawAvg = false;

  protected Button buttonCopyTable;
  protected StringBuffer textData;
  protected TableCursor cursor;
  protected TableCursor calibrationTableCursor;
  /**
   * Copy mode chosen by the last table click. 0 means nothing was chosen yet, and CopyListener
   * treats it like selectCompleteTable; the four fields below are the mode codes.
   */
  protected int selctionForCopy = 0;
  protected int selectCompleteTable = 1;
  protected int selectRows = 2;
  protected int selectColumn = 3;
  protected int selectCell = 4;
  /**
   * Full-precision ("%.7f") strings indexed by table row, filled by updateValuesAtSample. The copy
   * code uses them in place of the shorter text shown in the cells.
   */
  protected String[] avrCopy;
  protected String[] valCopy;
  protected String[] hexCopy;
  protected String[] stdCopy;
  protected String[] lastCopy;

  /**
   * Rows and cell remembered by the cursor listener, read later by CopyListener.
   */
  protected TableItem[] rowSelection;
  protected TableItem cellCopyRowSelection;
  protected int cellCopyColumnSelection;
  protected int columnSelectedNumber;
  protected TabFolder folder;
  protected Composite wavetabMainComp;
  protected Combo channels;
  /**
   * Index into the dataset's measured channels of the channel being calibrated. It stays null
   * until the calibration tab is built for the first time and then survives each rebuild of that
   * tab.
   */
  protected Integer channelIndx = null;
  /**
   * Four read-only boxes with the selected channel's current coefficients; they and newCals always
   * hold exactly four entries.
   */
  protected Text[] currentCals = new Text[4];
  protected GridData[] currentCalsGD = new GridData[4];
  protected Text[] newCals = new Text[4];
  protected GridData[] newCalsGD = new GridData[4];

  /**
   * Number of rows in the calibration table, 8 by default. GeneratePCalListener replaces it with
   * the number of plateaus found and reallocates calibrationData and TableBackgroundColours to
   * match.
   */
  protected Integer calPoints = 8;
  /**
   * One row per calibration point: [0] sample index (Integer), [1] average over the calnstat
   * samples ending there, [2] their standard deviation, [3] the true value typed in, [4] the
   * residual of the new fit, [5] a reference standard deviation filled only by
   * GeneratePointsListener. The array is the viewer's input, so changing it and calling refresh()
   * updates the table.
   */
  protected Object[][] calibrationData = new Object[calPoints][6];
  /**
   * Coefficients of the latest fit, padded with 0.0 beyond the fitted order and all null when no
   * fit is possible. The copy button, the residual formulas and the certificate read it.
   */
  protected Double[] newCoeffs = new Double[4];
  protected Combo calibrationOrderCombo;
  /**
   * Fit order 1 to 3, equal to the order combo index + 1; 0 means the combo has not been set up
   * yet. A fit needs calibrationOrder + 1 points.
   */
  protected Integer calibrationOrder = 0;
  protected Boolean showRawChannels = false;
  protected Boolean hasSupportedSensors = false;
  /**
   * Sample indices of the checked rows that have one, passed to the chart as markers.
   * ChannelSelectionAdapter and the first build set it to null.
   */
  protected ArrayList<Integer> calPointsList = new ArrayList<Integer>();
  protected Boolean calibrationSelected = false;
  /**
   * Snapshot of the chart taken when the calibration tab opens: the visible channel types and
   * whether raw channels were shown. Leaving to the main or waves tab restores both.
   */
  protected ArrayList<IChannelType> visibleTypes;
  protected Button toggleRawChannel;
  protected Boolean wasRawChanelsVisible;
  /**
   * Row index shared with the in-place editor listeners. The click handler leaves it on the
   * clicked row, and the Text editor's listener reads it when it fires to know which
   * calibrationData row to write.
   */
  protected int index;
  protected GridData caltabgd;
  protected GridData maintabgd;
  
  protected Button singlePointCalibration;
  protected Boolean isSinglePointCalibration = false;
  
  protected TabItem mainTab;
  protected Composite tab1MainComp;
  protected TabItem calibrationTab;
  protected TabItem waveTab;
  protected Button copy;
  protected IDataset dataset;
  protected XYDataset xydataset;
  protected AbstractPlotView plot;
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
  protected String fullfilename = null;
  protected Label userFeedback;
  /**
   * Blank text that keeps the coefficient boxes wide. setUserFeedback compares newCals[0] with it
   * to tell that no fit is shown.
   */
  protected String emptyPlaceholder = "               ";
  /**
   * Set when the calibration tab is built, so the chart snapshot is restored only once when the
   * user leaves.
   */
  protected Boolean calTabPreviouslyOpened = false;

  /**
   * Held in fields so the same listener objects are reused each time the tabs or the calibration
   * section are rebuilt.
   */
  protected SelectionListener folderSelectionListener = new FolderSelectionAdapter();
  protected SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
  protected SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();
  protected Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
  private Listener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();
  protected SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();


  protected Composite parent;
  /**
   * Preference store of the common plugin. It holds the channel colour strings and the
   * copy-selection counters.
   */
  protected IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
  protected Button buttonShowWaves;
  /**
   * Original background of each calibration row, used to undo the gray of single-point mode.
   * Entries set to null make setBackground fall back to the default colour.
   */
  protected Color[] TableBackgroundColours = new Color[calPoints];
  protected Integer lastItemndx = 0;
  /**
   * Raw and true values of the points in the latest fit. They are kept as fields because
   * GeneratePCalCertificate reads them after calculateCoefficients.
   */
  double[] rawdata;
  double[] realdata;
  int numberOfChannels;
  List<IRuskinChannel> channelList;

  /**
   * The style argument is not used; the composite is always created with SWT.BORDER. The first
   * chart dataset and the Ruskin dataset are read before createTabs, because fillMainSection
   * formats times with the dataset's time zone.
   */
  public DataComposite(Composite parent, int style, RuskinChartPanel chartPanel, boolean live, AbstractPlotView plot) {
    super(parent, SWT.BORDER);
    setChartPanel(chartPanel);
    this.live = live;
    this.dataset = chartPanel.getRuskinDataset();
    this.xydataset = chartPanel.getChart().getXYPlot().getDataset(0);
    this.plot = plot;
    this.parent = parent;
    setLayout(new GridLayout(1, false));
    folder = new TabFolder(this, SWT.NONE);
    GridLayout layout = new GridLayout();
    folder.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    folder.setLayoutData(data);
    folder.addSelectionListener(folderSelectionListener);

    // Only the main tab gets content here; see createTabs.
    createTabs();
    parent.layout();
    this.channelList = chartPanel.getAllChannels();
    numberOfChannels = channelList.size();
    // Sized from the chart's channel list, in the same order as the table rows. It is created
    // after createTabs has already registered the series listener, and updateLastChannelValues
    // writes into it.
    lastCopy = new String[numberOfChannels];
  }

  /**
   * The waves and calibration tabs only get a TabItem here. FolderSelectionAdapter fills them when
   * they are selected, and live charts get the main tab only.
   */
  protected void createTabs() {
    createMainSectionTab();
    if (!live) {
      createWavesSectionTab();
      createCalibrationSectionTab();
    }
  }

  private void createMainSectionTab() {
    this.mainTab = new TabItem(this.folder, SWT.NONE);
    this.mainTab.setText(Messages.DataComposite_MAIN_TAB_TITLE);
    fillMainSection();
  }

  /**
   * Lays out the main tab in two grid columns: the sample and time labels, the statistics
   * controls, the channel table and the copy button. The channel table is 2 cells wide. It runs
   * again from FolderSelectionAdapter when the main composite has been disposed, which also
   * registers the preference and series listeners again.
   */
  private void fillMainSection() {
    this.tab1MainComp = new Composite(this.folder, SWT.NONE);
    this.maintabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
    maintabgd.minimumHeight = 350;
    maintabgd.minimumWidth = 200;
    this.tab1MainComp.setLayout(new GridLayout(2, false));
    this.tab1MainComp.setLayoutData(maintabgd);
    this.mainTab.setControl(this.tab1MainComp);

    new Label(this.tab1MainComp, SWT.NONE).setText(Messages.DataComposite_0);
    this.sample = new Label(this.tab1MainComp, SWT.RIGHT);
    this.sample.setText("-"); //$NON-NLS-1$

    this.sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    this.axisLabel = new Label(this.tab1MainComp, SWT.NONE);
    this.axisLabel.setText(this.chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());
    this.time = new Label(this.tab1MainComp, SWT.RIGHT);
    this.time.setText("-");
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The pattern text itself is measured to set a minimum width for the time label. The GC is
    // disposed at once because it holds a native resource.
    String s = "HH:mm:ss, dd-MMM-yyyy"; //$NON-NLS-1$
    GC gc = new GC(this.tab1MainComp);
    data.minimumWidth = gc.textExtent(s).x;
    gc.dispose();
    this.time.setLayoutData(data);
    this.formatter = new SimpleDateFormat(s);
    // Times are shown in the dataset's normalised time zone, not the machine's default.
    this.formatter.setTimeZone(this.dataset.getNormalizedTimeZone());
    // Averaging controls exist only for recorded data. When plot.isMS310() is true, averaging is
    // switched on with no controls, and the window is rounded down to whole groups of 6, e.g. 100
    // becomes 96.
    if (!live || plot.isMS310()) {
      if (plot.isMS310()) {
        this.drawAvg = true;
        this.nstat = (nstat / 6) * 6;
        this.statistics = this.drawAvg;
        this.getChartPanel().setNStat(this.nstat);
        this.getChartPanel().setDrawAvg(this.statistics);
      } else {
        Group group = new Group(this.tab1MainComp, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        this.stats = new Button(group, SWT.CHECK);
        this.stats.setText(Messages.DataComposite_4);

        statistics = drawAvg;
        this.stats.setSelection(statistics);
        this.stats.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Toggling statistics turns the chart's window size to 0 (off) or to the spinner value. It
        // then rebuilds the table, because the average and deviation columns are added or removed
        // and the unit column moves. Selecting another tab and then mainTab again, followed by
        // folder.layout(), makes the folder show the rebuilt table with its new header.
        this.stats.addListener(SWT.Selection, new Listener() {

          public void handleEvent(Event event) {
            statistics = stats.getSelection();
            drawAvg = statistics;
            if (statistics == false)
              getChartPanel().setNStat(0);
            else {
              nstat = spinner.getSelection();
              if (plot.isMS310()) nstat *= 6;
              getChartPanel().setNStat(nstat);
            }
            getChartPanel().setDrawAvg(statistics);
            nstatLabel.setEnabled(statistics);
            spinner.setEnabled(statistics);
            setupColumns();
            setupChannels();
            getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
            getChartPanel().forceRedraw();
            if (calibrationTab != null) {
              folder.setSelection(calibrationTab);
            } else if (waveTab != null) {
              folder.setSelection(waveTab);
            }
            folder.setSelection(mainTab); //updating main section showing averaging column and new heading
            folder.layout();
          }
        });
        Composite composite = new Composite(group, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        this.nstatLabel = new Label(composite, SWT.NONE);
        if (plot.isMS310()) this.nstatLabel.setText("Time to average (s) ");
        else this.nstatLabel.setText(Messages.DataComposite_5);
        this.nstatLabel.setEnabled(statistics);

        // Range 1 to 1000. The initial selection follows nstat, or nstat / 6 when plot.isMS310()
        // is true.
        this.spinner = new Spinner(composite, SWT.BORDER);
        this.spinner.setToolTipText(Messages.DataComposite_6);
        this.spinner.setMinimum(1);
        this.spinner.setMaximum(1000);
        if (plot.isMS310()) {
          nstat = (nstat / 6) * 6;
          this.spinner.setSelection(nstat / 6);
        } else this.spinner.setSelection(nstat);
        this.spinner.setEnabled(statistics);
        // Each spinner change pushes the new window to the chart and fires a CURSOR display
        // change, so the averages are recomputed at the current cursor.
        this.spinner.addListener(SWT.Selection, new Listener() {

          public void handleEvent(Event event) {
            nstat = spinner.getSelection();
            if (plot.isMS310()) nstat *= 6;
            getChartPanel().setNStat(nstat);
            getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
            getChartPanel().forceRedraw();
          }
        });
      }
    }
    // A throwaway label measures sample strings to give columns a fixed pixel width, with 10 px
    // padding added to each: a value, a 6-digit hex value and two coefficient formats. It is
    // disposed once the four widths are known.
    Label l = new Label(this.tab1MainComp, SWT.NONE);
    l.setText("-99999.9999"); //$NON-NLS-1$
    widestValueCell = l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
    l.setText("0xABCDEF"); //$NON-NLS-1$
    widestHexCell = l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
    l.setText("-999.9999E-99"); //$NON-NLS-1$
    calibrationCoeffsSizing = l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
    l.setText("9.9999E9"); //$NON-NLS-1$
    calibrationCoeffsMinSizing = l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
    l.dispose();
    // SWT.MULTI lets the row-copy mode take several rows, and FULL_SELECTION highlights whole
    // rows.
    this.dataTable = new Table(this.tab1MainComp, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
    GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
    data1.horizontalSpan = 2;
    this.dataTable.setLayoutData(data1);
    // The TableCursor gives per-cell navigation; its selection listener below decides whether a
    // click means row copy or cell copy.
    this.cursor = new TableCursor(this.dataTable, SWT.NONE);
    setupColumns();
    setupChannels();
    this.dataTable.setHeaderVisible(true);
    this.dataTable.setLinesVisible(true);

    // Clicking column 0 (the channel number) selects rows. Any other column selects a single cell.
    // Each kind of click increments a counter in the common preference store and logs it.
    cursor.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        buttonCopyTable.setEnabled(true);
        if (cursor.getColumn() == 0) {
          rowSelection = dataTable.getSelection();
          if (rowSelection.length > 1) {
            buttonCopyTable.setText(Messages.DataComposite_9); //$NON-NLS-1$
          } else {
            buttonCopyTable.setText(Messages.DataComposite_10); //$NON-NLS-1$
          }
          selctionForCopy = selectRows;

          // getInt + 1 is widened to long and stored back with the long overload, so the counter
          // grows by one per click.
          long n_Selection_row = store.getInt("NUMBER_SELECTION_ROW") + 1L;

          store.setValue("NUMBER_SELECTION_ROW", n_Selection_row);
          debugLogger.fatal("NUMBER OF TIME ROW HAS BEEN SELECTED FOR COPY -> " + n_Selection_row);

        } else {
          buttonCopyTable.setText(Messages.DataComposite_14); //$NON-NLS-1$
          // The cursor is painted white, and the table row is selected to mark the cell. The row
          // item and column are kept for copySelectedCell.
          cursor.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
          dataTable.setSelection(cursor.getRow());
          cellCopyRowSelection = cursor.getRow();

          cellCopyColumnSelection = cursor.getColumn();
          selctionForCopy = selectCell;

          long n_Selection_Cell = store.getInt("NUMBER_SELECTION_CELL") + 1L;

          store.setValue("NUMBER_SELECTION_CELL", n_Selection_Cell);
          debugLogger.fatal("NUMBER OF TIME CELL HAS BEEN SELECTED FOR COPY -> " + n_Selection_Cell);

        }

      }

    });

    buttonCopyTable = new Button(this.tab1MainComp, SWT.PUSH);
    GridData data2 = new GridData();
    data2.widthHint = 120;
    buttonCopyTable.setLayoutData(data2);
    buttonCopyTable.setText(Messages.DataComposite_18); //$NON-NLS-1$
    buttonCopyTable.setEnabled(false);
    buttonCopyTable.addSelectionListener(new CopyListener());

      // Registered so a channel colour change recolours the rows; the dispose listener below
      // removes it together with the series listener.
      com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().addPropertyChangeListener(this);

      // Assumes the first measured channel is an XYSeries. Every change to it calls seriesChanged,
      // which refreshes the last-value and average columns.
      final XYSeries series = (XYSeries) this.dataset.getMeasuredChannel(0);
      series.addChangeListener(this);
      // Tied to the main composite, not to this object, so disposing the main tab in setDepthMode
      // drops both listeners, and rebuilding the tab adds them again.
      this.tab1MainComp.addListener(SWT.Dispose, new Listener() {
        @Override
        public void handleEvent(final Event event) {
          com.jalrivio.ruskin.common.Activator.getDefault().getPluginPreferences().removePropertyChangeListener(DataComposite.this);
          series.removeChangeListener(DataComposite.this);
        }
      });

      // null makes updateValuesAtMouse reuse the stored lastvalue, so a rebuilt table shows the
      // same sample as before.
      updateValuesAtMouse(null);

      // Defaults for the four copy-selection counters, so the first getInt returns 0 and the first
      // click stores 1.
      store.setDefault("NUMBER_SELECTION_TABLE", 0);

      store.setDefault("NUMBER_SELECTION_ROW", 0);

      store.setDefault("NUMBER_SELECTION_COLUMN", 0);

      store.setDefault("NUMBER_SELECTION_CELL", 0);

      tab1MainComp.layout(true);
      layout();

      this.parent.layout();

  }

  /**
   * Runs each time the waves tab is selected; leaving for another tab disposes wavetabMainComp
   * again. With no burst events, only a message label is shown.
   */
  private void fillWavesSection() {
    if (this.dataset.hasWaveData()) {
      this.wavetabMainComp = new Composite(this.folder, SWT.NONE);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      this.wavetabMainComp.setLayout(new GridLayout(1, false));
      this.wavetabMainComp.setLayoutData(data);
      this.waveTab.setControl(this.wavetabMainComp);
      dataComposite = this;
      if (dataset.getBstEvents() == null || dataset.getBstEvents().size() == 0) {
        new Label(this.wavetabMainComp, SWT.NONE).setText(Messages.DataComposite_NO_BURSTS_MESSAGE);
        return;
      }
      debugLogger.error("Creating waves composite");
      // The wave view opens at the shared lastvalue.
      this.waveComposite = new WaveBurstComposite(this.wavetabMainComp, SWT.NONE, this.getChartPanel(), lastvalue);
      GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true);
      data1.horizontalSpan = 2;
      this.waveComposite.setLayoutData(data1);
      this.wavetabMainComp.layout(true);
      dataComposite.layout();
    }
  }

  /**
   * The tab appears only for datasets that report wave data, so waveTab stays null otherwise and
   * later code tests it before use.
   */
  private void createWavesSectionTab() {
    if (this.dataset.hasWaveData()) {
      this.waveTab = new TabItem(this.folder, SWT.NONE);
      this.waveTab.setText(Messages.DataComposite_WAVES_TAB_TITLE);
    }
  }

  /**
   * Adds an empty calibration tab; fillCalibrationSection fills it when the tab is selected.
   */
  protected void createCalibrationSectionTab() {  
    this.calibrationTab = new TabItem(this.folder, SWT.NONE);
    this.calibrationTab.setText(Messages.DataComposite_CALIBRATION_TAB_TITLE);
  }

  /**
   * Rebuilds the whole calibration tab each time it is selected or shown again. Fields such as
   * channelIndx, calibrationData, calibrationOrder, calnstat and isSinglePointCalibration carry
   * the user's state from one build to the next. The chosen channel decides whether one-point
   * calibration, raw display and the pressure controls are offered.
   */
  protected void fillCalibrationSection() {
    this.caltabMainComp = new Composite(this.folder, SWT.NONE);
    caltabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
    caltabgd.minimumWidth = 300;
    caltabgd.minimumHeight = this.chartPanel.getHeight();
    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 0;
    layout.marginHeight = 0;
    caltabMainComp.setLayout(layout);
    caltabMainComp.setLayoutData(caltabgd);
    this.calibrationTab.setControl(this.caltabMainComp);
    // The combo lists calibration names in measured-channel order. Two channels of the same type
    // give two equal entries, which the selection code later tells apart by their position among
    // equal names.
    int cc = this.dataset.getMeasuredChannelCount();
    List<Object> list = new ArrayList<Object>();
    for (int ii = 0; ii < cc; ii++) {
      // without factory authentication only a fixed set of sensors can be calibrated
      if (!dataStore.getBoolean("FACTORYAUTHENTICATION")) {
        if (this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.PH.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.DEPTH.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURBIDITY.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_BTEX.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_CDOM.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_CRUDE_OIL.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_REFINED_FUELS.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.TURNER_TURBIDITY.getKey() ||
            this.dataset.getMeasuredChannel(ii).getType().getKey() == ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey()
        ) 
          list.add(this.dataset.getMeasuredChannel(ii).getType().getCalibrationName());
      } else
        list.add(this.dataset.getMeasuredChannel(ii).getType().getCalibrationName());
    }
    // With no calibratable channel, only an error label is shown, and hasSupportedSensors false
    // tells FolderSelectionAdapter to skip the chart setup.
    if (list.size() > 0) {
      Composite chMainComp = new Composite(caltabMainComp, SWT.NONE);
      GridData chMainComp_gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
      chMainComp_gd.minimumHeight = this.chartPanel.getHeight();
      GridLayout chMainComp_layout = new GridLayout(3, false);
      chMainComp_layout.verticalSpacing = 0;
      chMainComp_layout.marginHeight = 0;
      chMainComp.setLayout(chMainComp_layout);
      chMainComp.setLayoutData(chMainComp_gd);
      // READ_ONLY, so the only possible texts are the listed calibration names.
      channels = new Combo(chMainComp, SWT.DROP_DOWN | SWT.READ_ONLY);
      GridData channels_gd = new GridData();
      channels_gd.verticalIndent = 0;
      channels_gd.grabExcessVerticalSpace = false;
      channels.setLayoutData(channels_gd);
      for (int i = 0; i < list.size(); i++)
        channels.add((String) list.get(i));
      // Read by FolderSelectionAdapter right after this method returns.
      hasSupportedSensors = true;
      channels.addSelectionListener(channelSelectionAdapter);
      toggleRawChannel = new Button(chMainComp, SWT.CHECK);
      toggleRawChannel.setText(Messages.DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
      toggleRawChannel.setSelection(showRawChannels);
      toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
      GridData toggleRawCahnnel_gd = new GridData();
      toggleRawChannel.setLayoutData(toggleRawCahnnel_gd);
      singlePointCalibration = new Button(chMainComp, SWT.CHECK);
      singlePointCalibration.setText(Messages.DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL);
      // one point calibration is only available for dissolved oxygen saturation
      IRuskinChannel temp = RuskinChannel.createChannel(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
      // Its enabled state is set again below once channelIndx is known, in both branches.
      singlePointCalibration.setEnabled(temp.getType().getCalibrationName().equals(channels.getText()));
      

      singlePointCalibration.addSelectionListener(onePointCalibrationListener);
      
      // First build: the first combo item is selected and matched to the first measured channel
      // with that calibration name (ignoring case). Pressure channels start with raw values shown.
      // All rows and chart markers are then cleared.
      if (channelIndx == null) {
        channels.setText(channels.getItem(0));
        int a;
        for (a = 0; a < this.dataset.getMeasuredChannelCount(); a++) {
          if (this.dataset.getMeasuredChannel(a).getType().getCalibrationName().equalsIgnoreCase(channels.getText())) {
            this.channelIndx = a;
            if (this.dataset.getMeasuredChannel(this.channelIndx).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
              this.isTempChannel = true;
            } else this.isTempChannel = false;
            singlePointCalibration.setEnabled(this.dataset.getMeasuredChannel(a).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
            // Pressure switches the raw checkbox on. The toggleRawChannels call applies it to the
            // chart before the table exists, so its row loops find no sample indices.
            toggleRawChannel.setSelection(this.dataset.getMeasuredChannel(a).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey()));
            toggleRawChannels();
            break;
          }
        }

        // Each of the six fields of every row is reset.
        for (int ii = 0; ii < calPoints; ii++) {
          this.calibrationData[ii][0] = null;
          this.calibrationData[ii][1] = null;
          this.calibrationData[ii][2] = null;
          this.calibrationData[ii][3] = null;
          this.calibrationData[ii][4] = null;
          this.calibrationData[ii][5] = null;
        }
        this.calPointsList = null;
        this.getChartPanel().setCalibrationPoints(null);
      } else {
        if (this.dataset.getMeasuredChannel(this.channelIndx).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
          this.isTempChannel = true;
        } else this.isTempChannel = false;
        channels.setText(this.dataset.getMeasuredChannel(this.channelIndx).getType().getCalibrationName());
        singlePointCalibration.setEnabled(this.dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
      }


      // One row of four cells: the window label, the window spinner, the fit-order combo and, for
      // factory use, the gauge-rating combo.
      Composite orderComposite = new Composite(caltabMainComp, SWT.NONE);
      GridData orderComparator_gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
      orderComparator_gd.minimumHeight = this.chartPanel.getHeight();
      GridLayout orderComparator_layout = new GridLayout(4, false);
      orderComparator_layout.verticalSpacing = 0;
      orderComparator_layout.marginHeight = 0;
      orderComposite.setLayout(orderComparator_layout);
      orderComposite.setLayoutData(orderComparator_gd);
      calnstatLabel = new Label(orderComposite, SWT.NONE);
      calnstatLabel.setText(Messages.DataComposite_5);
      calnstatLabel.setEnabled(true);
      calSpinner = new Spinner(orderComposite, SWT.BORDER);
      calSpinner.setToolTipText(Messages.DataComposite_6);
      calSpinner.setMinimum(2);
      calSpinner.setMaximum(1000);
      calSpinner.setSelection(calnstat);
      calSpinner.setEnabled(true);
      calSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
      calibrationOrderCombo = new Combo(orderComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
      calibrationOrderCombo.add("linear");
      // Quadratic and cubic appear only when the developer command-line flag is set. Without it,
      // the combo has one item and calibrationOrder can only be 1.
      if (CommandLine.getSingleton().isSet(CommandLine.DEVELOPER)) {
        calibrationOrderCombo.add("quadratic");
        calibrationOrderCombo.add("cubic");
      }
      // calibrationOrder 0 marks the first build and is turned into 1 (linear). Later builds
      // reselect the stored order, whose item index is calibrationOrder - 1.
      if (calibrationOrder == 0) {
        calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
        calibrationOrder = 1;
      } else {
        calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder - 1));
      }
      // A new order refits at once; the feedback text then reports how many points that order
      // needs.
      calibrationOrderCombo.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent event) {
          calibrationOrder = calibrationOrderCombo.getSelectionIndex() + 1;
          calculateCoefficients();
          calibrationTableViewer.refresh();
          setUserFeedback();
        }
      });
      
      
      // The gauge rating picked here goes onto the certificate. For pressure channels the window
      // is forced to 10 samples and updateNstat recomputes any existing rows with it.
      if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
        pcalGuageRatingCombo = new Combo(orderComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        pcalGuageRatingCombo.add("20 dbar");
        pcalGuageRatingCombo.add("50 dbar");
        pcalGuageRatingCombo.add("100 dbar");
        pcalGuageRatingCombo.add("200 dbar");
        pcalGuageRatingCombo.add("500 dbar");
        pcalGuageRatingCombo.add("1000 dbar");
        pcalGuageRatingCombo.add("4000 dbar");
        pcalGuageRatingCombo.select(0);
        pcalGuageRatingCombo.setVisible(this.dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey()));
        if (this.dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
          calSpinner.setSelection(10);
          updateNstat();
        }
      }
      
      // Its four boxes show the selected channel's current coefficients; getCoefficients must
      // return at least four values for the loop below.
      this.currentCalComp = new Group(caltabMainComp, SWT.NONE);
      GridData currentcalgd = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
      GridLayout currentGridLayout = new GridLayout(4, false);
      currentGridLayout.horizontalSpacing = 1;
      currentGridLayout.marginLeft = 0;
      currentGridLayout.marginRight = 0;
      currentGridLayout.marginHeight = 1;

      this.currentCalComp.setLayout(currentGridLayout);
      this.currentCalComp.setLayoutData(currentcalgd);
      this.currentCalComp.setText("Current coefficients");
      for (int i = 0; i < 4; i++) {
        this.currentCals[i] = new Text(this.currentCalComp, SWT.BORDER);
        this.currentCalsGD[i] = new GridData();
        this.currentCals[i].setLayoutData(this.currentCalsGD[i]);
        this.currentCals[i].setEditable(false);
        this.currentCals[i].setEnabled(true);
        this.currentCals[i].setToolTipText(Messages.DataComposite_CURRENT_CAL_COEFS_TOOL_TIP);
      }
      MeasuredChannel channel = (MeasuredChannel) this.dataset.getMeasuredChannel(this.channelIndx);
      Double[] currentcoef = channel.getCalibration().getCoefficients();
      for (int i = 0; i < 4; i++) {
        this.currentCals[i].setText(StandardDeviation.formatEngineeringNotation(currentcoef[i]));
      }
      // SWT.CHECK gives each row a check box. Only checked rows take new sample positions or can
      // be edited.
      this.calibrationTable = new Table(this.caltabMainComp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.CHECK);
      GridData calibrationTable_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      this.calibrationTable.setLayoutData(calibrationTable_gd);

      // Runs on check-box clicks only (event.detail == SWT.CHECK). It rebuilds calPointsList from
      // every row and clears the data of unchecked rows. In single-point mode, row 0 stays checked
      // and row 1 keeps its data, because it holds the derived second point. It then sends the new
      // markers to the chart.
      calibrationTable.addListener(SWT.Selection, new Listener() {
        @Override
        public void handleEvent(final Event event) {
          if (event.detail == SWT.CHECK) {
            if (isSinglePointCalibration) {
              for (int ii = 1; ii < calibrationTable.getItemCount(); ii++) {
                calibrationTable.getItem(ii).setChecked(false);
                calibrationTable.getItem(ii).setGrayed(true);
                calibrationTable.getItem(ii).setBackground(GRAY);
              }
              calibrationTable.setSelection(0);
              calibrationTableViewer.refresh();
            }
            // The loop runs to calPoints, so the table must have exactly calPoints rows;
            // GeneratePCalListener keeps the two in step when it resizes both.
            final TableItem[] items = calibrationTable.getItems();
            calPointsList = new ArrayList<Integer>();
            for (int i = 0; i < calPoints; i++) {
              final TableItem item = items[i];
              // The clicked row becomes the selected row, so the next cursor position in
              // updateCalbrationPoints fills it.
              if (event.item == item) {
                calibrationTable.setSelection(i);
                calibrationTable.setSelection(i);
                calibrationTableViewer.refresh();
              }
              final Object[] data = (Object[]) item.getData();
              if (isSinglePointCalibration) {
                items[0].setChecked(true);
                if (items[i].getChecked()) {
                  if (data[0] != null) {
                    calPointsList.add((Integer) data[0]);
                  }
                } else {
                  if (i != 1) {
                    calibrationData[i][0] = null;
                    calibrationData[i][1] = null;
                    calibrationData[i][2] = null;
                    calibrationData[i][3] = null;
                    calibrationData[i][4] = null;
                    calibrationData[i][5] = null;
                    calibrationTableViewer.refresh();
                  }
                }
              } else {
                if (items[i].getChecked()) {
                  if (data[0] != null) {
                    calPointsList.add((Integer) data[0]);
                  }
                } else {
                  calibrationData[i][0] = null;
                  calibrationData[i][1] = null;
                  calibrationData[i][2] = null;
                  calibrationData[i][3] = null;
                  calibrationData[i][4] = null;
                  calibrationData[i][5] = null;
                  calibrationTableViewer.refresh();
                }
              }
            }
            // Copied into an array because the chart panel takes Integer[].
            final Integer cp[] = new Integer[calPointsList.size()];
            for (int i = 0; i < cp.length; i++) {
              cp[i] = calPointsList.get(i);
            }
            getChartPanel().setCalibrationPoints(cp);
            getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
            getChartPanel().forceRedraw();
            calibrationTableViewer.refresh();
            setUserFeedback();
          }
        }
      });

      // CalibrationPointProvider acts as both content and label provider. Each TableItem's data is
      // the matching calibrationData row, which is why item.getData() is cast to Object[].
      this.calibrationTableViewer = new TableViewer(this.calibrationTable);
      GridData calibrationTable_viewer_gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
      calibrationTable_viewer_gd.horizontalSpan = 2;
      calibrationTable_viewer_gd.heightHint = 100;
      this.calibrationTableViewer.getTable().setLayoutData(calibrationTable_viewer_gd);
      setupCalibrationTableColumns();
      CalibrationPointProvider provider = new CalibrationPointProvider();
      calibrationTableViewer.setContentProvider(provider);
      calibrationTableViewer.setLabelProvider(provider);
      calibrationTableViewer.setInput(this.calibrationData);
      // Rows that kept a sample index from an earlier build are checked again. If none has one,
      // row 0 is checked and selected, so the first cursor click fills it.
      TableItem items[] = this.calibrationTable.getItems();
      Boolean atLeastOne = false;
      for (int i = 0; i < items.length; i++) {
        final TableItem item = items[i];
        if (this.calibrationData[i][0] != null) {
          item.setChecked(true);
          atLeastOne = true;
        }
      }
      if (!atLeastOne) {
        TableItem item = items[0];
        calibrationTable.setSelection(0);
        item.setChecked(true);
      }

      // One shared editor; the mouse-up listener places a Text or Combo over a cell.
      this.editor = new TableEditor(this.calibrationTable);
      this.editor.horizontalAlignment = SWT.LEFT;
      this.editor.grabHorizontal = true;

      this.calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);

      userFeedback = new Label(caltabMainComp, SWT.NONE);
      GridData userFeedback_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      userFeedback_gd.widthHint = 350;
      userFeedback.setLayoutData(userFeedback_gd);

      // Four boxes for the new coefficients plus the copy button; the pressure buttons below join
      // this group for factory use.
      this.newCalComp = new Group(caltabMainComp, SWT.NONE);
      this.newCalComp.setText(Messages.DataComposite_CALCULATEDCOEFICIENTS_TITLE);
      GridData newcalgd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
      GridLayout gridLayout = new GridLayout(4, false);
      gridLayout.horizontalSpacing = 1;
      gridLayout.marginLeft = 0;
      gridLayout.marginRight = 0;
      gridLayout.verticalSpacing = 0;
      gridLayout.marginHeight = 1;
      this.newCalComp.setLayout(gridLayout);
      this.newCalComp.setLayoutData(newcalgd);
      for (int i = 0; i < 4; i++) {
        this.newCals[i] = new Text(this.newCalComp, SWT.BORDER);
        this.newCalsGD[i] = new GridData();
        this.newCalsGD[i].minimumWidth = calibrationCoeffsMinSizing;
        this.newCals[i].setLayoutData(this.newCalsGD[i]);
        this.newCals[i].setText(emptyPlaceholder);
        this.newCals[i].setEditable(false);
        this.newCals[i].setEnabled(true);
        this.newCals[i].setToolTipText("Newly calculated calibration coefficients");
      }

      this.copy = new Button(newCalComp, SWT.PUSH);
      GridData newCalsCopy_gd = new GridData();
      this.copy.setLayoutData(newCalsCopy_gd);
      this.copy.setText(Messages.DataComposite_COPY_BUTTON);
      this.copy.setEnabled(false);

      // The clipboard text is the four coefficients joined by tabs. The button is enabled only
      // after a fit, when all four are set; a linear fit c0, c1 gives "c0\tc1\t0.0\t0.0".
      this.copy.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
          String data = "";
          for (int i = 0; i < newCoeffs.length; i++) {
            data += newCoeffs[i];
            if (i < newCoeffs.length - 1) {
              data += "\t";
            }
          }
          final TextTransfer transfer = TextTransfer.getInstance();
          calibrationCoeffsClipboard.setContents(new Object[] { data }, new Transfer[] { transfer });
        }
      });
      this.copy.setToolTipText("Copy new calibration coefficients to clipboard");
      // Find plateaus and Create certificate are added only with factory authentication and shown
      // only for pressure. The certificate button stays disabled until calculateCoefficients
      // produces a fit.
      if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
        Composite newcalButtonComposite = new Composite(newCalComp, SWT.NONE);
        GridData newCalButtonCompositeGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1);

        GridLayout newCalButtonCompositeGL = new GridLayout(2, false);
        newCalButtonCompositeGL.horizontalSpacing = 1;
        newCalButtonCompositeGL.marginLeft = 0;
        newCalButtonCompositeGL.marginRight = 0;
        newCalButtonCompositeGL.verticalSpacing = 0;
        newCalButtonCompositeGL.marginHeight = 0;

        newcalButtonComposite.setLayout(newCalButtonCompositeGL);
        newcalButtonComposite.setLayoutData(newCalButtonCompositeGD);
          
        findPlateausButton = new Button(newcalButtonComposite, SWT.PUSH);
        GridData findPlateausButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        findPlateausButton.setLayoutData(findPlateausButtonGD);
        findPlateausButton.setText("Find plateaus");
        findPlateausButton.addSelectionListener(new GeneratePCalListener());
        findPlateausButton.setVisible(false);

        createPCalCertificateButton
            = new Button(newcalButtonComposite, SWT.PUSH);
        GridData createPCalCertificateButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        createPCalCertificateButton.setLayoutData(createPCalCertificateButtonGD);
        createPCalCertificateButton.setText("Create certificate");
        createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
        createPCalCertificateButton.setVisible(false);
        createPCalCertificateButton.setEnabled(false);
          
        if (this.dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
          findPlateausButton.setVisible(true);
          createPCalCertificateButton.setVisible(true);
        }
      }
      caltabMainComp.layout(true);
      newCalComp.layout(true);
      // Created once and reused across rebuilds of the tab.
      if (this.calibrationCoeffsClipboard == null) this.calibrationCoeffsClipboard = new Clipboard(this.calibrationTable.getDisplay());
      setUserFeedback();
    } else {
      // The label is added to caltabMainComp, which the first lines of this method created.
      this.hasSupportedSensors = false;
      Label sensorsError = new Label(this.caltabMainComp, SWT.BORDER | SWT.WRAP);
      GridData sensorsError_gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      sensorsError_gd.minimumWidth = 100;
      sensorsError_gd.minimumHeight = 40;
      sensorsError_gd.widthHint = 100;
      sensorsError_gd.heightHint = 40;
      sensorsError.setLayoutData(sensorsError_gd);
      sensorsError.setText(Messages.DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);
    }
  }

  /**
   * Four columns, in order: real, raw, average, residual. The editor edits column count - 2, which
   * with four columns is index 2. The header listeners act on the main table's copy state.
   */
  private void setupCalibrationTableColumns() {
    for (final TableColumn col : this.calibrationTable.getColumns()) {
      col.dispose();
    }

    // colIndex is the column position passed to each ColumnSelection.
    int colIndex = 0;
    final TableColumn realColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
    realColumn.setText(Messages.DataComposite_36);
    realColumn.setWidth(this.widestValueCell);
    realColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, colIndex));

    final TableColumn rawColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
    colIndex++;
    rawColumn.setText(Messages.DataComposite_38);
    rawColumn.setWidth(this.calibrationCoeffsSizing);
    rawColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, colIndex));

    final TableColumn std = new TableColumn(this.calibrationTable, SWT.RIGHT);
    colIndex++;
    std.setText(Messages.DataComposite_REAL_AVG_LABEL);
    std.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, colIndex));
    std.setWidth(this.widestValueCell);

    final TableColumn residual = new TableColumn(this.calibrationTable, SWT.RIGHT);
    colIndex++;
    residual.setText(Messages.DataComposite_RESIDUAL_LABEL);
    residual.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, colIndex));
    residual.setWidth(this.widestValueCell);

    this.calibrationTable.setHeaderVisible(true);
    this.calibrationTable.setLinesVisible(true);
    // A synthetic FocusOut event is sent to this composite's own listeners once the columns have
    // changed.
    this.notifyListeners(SWT.FocusOut, new Event());
  }

  /**
   * Called on RAW_TOGGLE display changes. Columns are rebuilt before rows because setupChannels
   * writes row text by column index.
   */
  public void resetTable()

  {
    setupColumns();

    setupChannels();
  }

  /**
   * Creates one row per chart channel and numbers it in column 0. It computes the index of the
   * last data column: 1 for value, +1 when live, +2 with statistics, +1 more for the hex column in
   * raw mode. Outside raw mode the unit goes one column past that index. Every data column is then
   * set to "-". Example: not live, statistics on, not raw: index 3, unit in column 4, columns 1-3
   * dashed, matching setupColumns.
   */
  private void setupChannels()

  {

    TableItem[] oldItems = this.dataTable.getItems();

    for (TableItem item : oldItems) {

      item.dispose();
    }

    int index = 0;

    // Both lists come from the same call, so indexOf gives the channel's position and the number
    // shown is position + 1.
    List<IRuskinChannel> channels = this.chartPanel.getAllChannels();

    List<IRuskinChannel> real_channels = this.chartPanel.getAllChannels();
    for (IRuskinChannel channel : channels) {

      TableItem item = new TableItem(this.dataTable, SWT.NONE);

      int i = real_channels.indexOf(channel);
      item.setText(0, String.valueOf(i + 1));

      index = 1;

      if (live) {
        index++;
      }

      if (statistics) {
        index = index + 2;
      }

      if (this.chartPanel.isRawChannels())

      {
        index++;
      } else {
        if (this.plot.isMS310() && channel.getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
          // For conductivity channels, when plot.isMS310() is true, the unit column says "no
          // units" instead of the channel's unit.
          item.setText(index + 1, "no units");
        } else
          item.setText(index + 1, channel.getType().getUnit());
      }

      for (int j = 1; j < index + 1; j++) {
        item.setText(j, "-");
      }

      // Colours cycle through the first 8 colour keys, so channel 9 (position 8) uses the same key
      // as channel 1.
      String code = PreferenceConstants.CHANNELS_KEY[real_channels.indexOf(channel) % 8];

      Color color = this.colorRegistry.get(code);

      // A missing or disposed colour is rebuilt from the RGB string stored in preferences and
      // cached under the same key.
      if ((color == null) || (color.isDisposed())) {
        RGB rgb = StringConverter.asRGB(this.store.getString(code));
        this.colorRegistry.put(code, rgb);
        color = this.colorRegistry.get(code);
      }
      item.setForeground(color);
    }
  }

  /**
   * Rebuilds the main table's headers in this order: #, value, last (live only), average and
   * deviation (statistics only), then hex when raw with statistics off, or unit when not raw. j
   * follows each new column's index and is handed to ColumnSelection. setupChannels and the copy
   * code assume this order.
   */
  private void setupColumns()

  {
    TableColumn[] olds = this.dataTable.getColumns();
    for (TableColumn o : olds) {
      o.dispose();
    }
    int j = 0;

    TableColumn selColumn = new TableColumn(this.dataTable, SWT.RIGHT);
    selColumn.setText("#");
    selColumn.setWidth(22);

    // Clicking the # header selects every row and switches the copy mode to the whole table.
    selColumn.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent event) {
        buttonCopyTable.setText(Messages.DataComposite_28); //$NON-NLS-1$
        buttonCopyTable.setEnabled(true);
        dataTable.setSelection(dataTable.getItems());
        selctionForCopy = selectCompleteTable;
        long n_Selection_Table = store.getInt("NUMBER_SELECTION_TABLE") + 1L;

        store.setValue("NUMBER_SELECTION_TABLE", n_Selection_Table);
        debugLogger.fatal("THE NUMBER OF TIMES COMPLETE TABLE HAS BEEN SLECTED -> " + n_Selection_Table);
      }
    });

    TableColumn valueColumn = new TableColumn(this.dataTable, SWT.RIGHT);
    j++;
    valueColumn.setText(Messages.DataComposite_32);
    valueColumn.setWidth(this.widestValueCell);
    valueColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_33, j));
    // The live "last value" column is always index 2; updateLastChannelValues writes there
    // directly.
    if (this.live) {
      TableColumn lastColumn = new TableColumn(this.dataTable, SWT.RIGHT);
      j++;
      lastColumn.setText(Messages.DataComposite_34);
      lastColumn.setWidth(this.widestValueCell);
      lastColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_35, j));

    }
    // Both statistics columns take their headers from messages also used for the calibration
    // table.
    if (this.statistics) {
      TableColumn real = new TableColumn(this.dataTable, SWT.RIGHT);
      j++;
      real.setText(Messages.DataComposite_36);
      real.setWidth(this.widestValueCell);
      real.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, j));

      TableColumn rawColumn = new TableColumn(this.dataTable, SWT.RIGHT);
      j++;
      rawColumn.setText(Messages.DataComposite_38);
      rawColumn.setWidth(this.calibrationCoeffsSizing);
      rawColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, j));
    }
    // The hex column and the statistics columns never appear together; in raw mode with statistics
    // on, the row ends after the deviation column.
    if (this.chartPanel.isRawChannels() && !this.statistics) {
      TableColumn rawColumn = new TableColumn(this.dataTable, SWT.RIGHT);
      j++;
      rawColumn.setText(Messages.DataComposite_40);
      rawColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, j));
      rawColumn.setWidth(this.widestHexCell);

    } else if (!this.chartPanel.isRawChannels()) {
      TableColumn unitColumn = new TableColumn(this.dataTable, SWT.RIGHT);
      j++;
      unitColumn.setText(Messages.DataComposite_42);
      unitColumn.setWidth(60);
      unitColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_43, j));
    }
    this.notifyListeners(SWT.FocusOut, new Event());
  }

  /**
   * Writes values[i] into row i; values must not have more entries than the table has rows.
   */
  private void setValues(final String[] values, final int index) {
    for (int i = 0; i < values.length; i++) {
      if (null != this.dataTable) this.dataTable.getItem(i).setText(index, values[i]);
    }
  }

  /**
   * Refreshes the live columns from the newest samples of every channel. The last value goes into
   * column 2 and the average and deviation over the nstat newest samples into their columns. When
   * plot.isMS310() is true, it also hands salinity, temperature and conductivity readings to the
   * plot. It runs from seriesChanged on every change of the first measured series.
   */
  public void updateLastChannelValues() {
    // The window becomes the plot's averaging time × 6, or -1 when the plot has none.
    if (plot.isMS310()) {
      nstat = plot.getAveragingTime();
      if (nstat != null) {
        nstat = nstat * 6;
      } else {
        nstat = -1;
      }
    }
    // Raw values get 7 decimals and engineering values 4, e.g. 12.3456789 shows as "12.3457".
    final String format = this.chartPanel.isRawChannels() ? "%.7f" : "%.4f"; //$NON-NLS-1$ //$NON-NLS-2$
    List<IRuskinChannel> allChannels = this.chartPanel.getAllChannels();
    int size = allChannels.size();
    String[] averageString = new String[size];
    String[] stddevString = new String[size];
    int channelNumber = 0;
    for (IRuskinChannel channel : allChannels) {
      // lastItemndx is overwritten for every channel, so after the loops it holds the last channel
      // processed.
      Integer lastIndex = channel.getItemCount() - 1;
      lastItemndx = lastIndex;
      // A last value is written only when the channel has at least three items (lastIndex > 1).
      if (lastIndex > 1) {
        final Double lastValue = (Double) channel.getY(lastIndex);
        final int row = channelNumber;
        final String lastString = String.format(Locale.ENGLISH, format, lastValue);
        final String lastCopyString = String.format(Locale.ENGLISH, "%.7f", lastValue);
        // The cell update is queued with asyncExec, so it runs on the UI thread after this method
        // may have returned; lastCopy keeps the 7-decimal text for copying.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
          public void run() {
            dataTable.getItem(row).setText(2, lastString);
            lastCopy[row] = lastCopyString;
          }
        });
      }
      boolean isInterval = false;
      ArrayList<Double> items = new ArrayList<Double>();
      // Needs nstat samples ending at the newest one, so with nstat 100 the channel must hold at
      // least 101 items. A null sample inside the window gives "-".
      if (lastItemndx >= nstat && lastItemndx >= 0) {
        for (int i = 0; i < nstat; i++) {
          Number y = channel.getY(lastItemndx - i);
          if (y == null) {
            isInterval = true;
            break;
          }
          items.add((Double) y);
        }
      } else {
        isInterval = true;
      }
      averageString[channelNumber] = "9.9999";
      if (isInterval) {
        averageString[channelNumber] = "-";
        stddevString[channelNumber] = "-";
      } else {
        // Unlike updateValuesAtSample, the deviation here is shown in engineering notation.
        final Double[] avgStd = StandardDeviation.calculateAVGandSTD(items);
        double avg = avgStd[0];
        averageString[channelNumber] = String.format(Locale.ENGLISH, format, avg);
        double std = avgStd[1];
        stddevString[channelNumber] = StandardDeviation.formatEngineeringNotation(std);
        // The averaged salinity and temperature channels pass their newest value to the plot and
        // show "-" as average. Conductivity channels are matched against measured channels 0 and 2
        // to set sample and standard conductivity.
        if (plot.isMS310()) {
          if (channel.getType().getKey().equals(ChannelKeyEnum.SALINITY_AVERAGED.getKey())) {
            plot.setSalinityValue((Double) channel.getY(lastItemndx));
            plot.setStandardDeviationOfSalinity(std);
            averageString[channelNumber] = "-";
          } else if (channel.getType().getKey().equals(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())) {
            plot.setTemperatureValue((Double) channel.getY(lastItemndx));
            averageString[channelNumber] = "-";
          } else if (channel.getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
            IRuskinChannel sampleChannel = dataset.getMeasuredChannel(0);
            dataset.getRawChannel(0);
            if (((Object) sampleChannel).equals(channel)) {
              plot.setSampleConductivity(avg);
            }
            IRuskinChannel standardChannel = dataset.getMeasuredChannel(2);
            dataset.getRawChannel(2);
            if (((Object) standardChannel).equals(channel)) {
              plot.setStandardConductivity(avg);
            }
          }
        }
      }
      channelNumber++;
    }
    // Raw channels 0 and 2 are averaged over the same window (the loop steps 0, then 2) and sent
    // to the plot; a short or broken window sends nothing.
    if (plot.isMS310()) {
      // raw sample (0) and standard (2) conductivity
      for (int c = 0; c < 3; c += 2) {
        IRuskinChannel rchan = dataset.getRawChannel(c);
        lastItemndx = rchan.getItemCount() - 1;
        boolean isInterval = false;
        ArrayList<Double> items = new ArrayList<Double>();
        if (lastItemndx >= nstat && lastItemndx >= 0) {
          for (int i = 0; i < nstat; i++) {
            Number y = rchan.getY(lastItemndx - i);
            if (y == null) {
              isInterval = true;
              break;
            }
            items.add((Double) y);
          }
        } else {
          isInterval = true;
        }
        if (!isInterval) {
          double avg = StandardDeviation.calculateAVGandSTD(items)[0];
          if (c == 0) {
            plot.setRawSampleConductivity(avg);
          } else if (c == 2) {
            plot.setRawStandardConductivity(avg);
          }
        }
      }
    }
    // The statistics columns sit one place further right when the live "last" column is present.
    if (statistics) {
      if (live) {
        setValues(averageString, 3);
        setValues(stddevString, 4);
      } else {
        setValues(averageString, 2);
        setValues(stddevString, 3);
      }
    }
    // lastItemndx + 1 is the item count of the last channel processed, raw channel 2 when
    // plot.isMS310() is true.
    getChartPanel().setNStat(nstat);
    getChartPanel().setLastvalue(lastItemndx + 1);
    if (null != cursor) {
      cursor.update();
      cursor.redraw();
    }
  }

  /**
   * Header click handler for both tables. It always moves the main table's cursor and copy button
   * to the given column and sets column copy mode; the header text becomes the button's label.
   */
  protected class ColumnSelection extends SelectionAdapter {

    private String columnHeader;
    private int columnNumber;

    public ColumnSelection(String columnHeader, int columnNumber) {

      this.columnHeader = columnHeader;
      this.columnNumber = columnNumber;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
      buttonCopyTable.setText(this.columnHeader); //$NON-NLS-1$
      buttonCopyTable.setEnabled(true);
      dataTable.setSelection(0);
      cursor.setSelection(0, columnNumber);
      selctionForCopy = selectColumn;
      columnSelectedNumber = columnNumber;
      long n_Selection_column = store.getInt("NUMBER_SELECTION_COLUMN") + 1L;
      store.setValue("NUMBER_SELECTION_COLUMN", n_Selection_column);
      debugLogger.fatal("NUMBER OF TIME COLUMN HAS BEEN SELECTED FOR COPY -> " + n_Selection_column);

    }
  }

  /**
   * Maps the chosen combo item to a measured channel and resets the calibration tab for it. All
   * rows, markers and new coefficients are cleared, row 0 is checked, and one-point mode is turned
   * off for any channel other than dissolved-oxygen saturation.
   */
  private class ChannelSelectionAdapter extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      debugLogger.info("Selected a channel");
      int cc = dataset.getMeasuredChannelCount();
      Integer channelIndexWithinGroup = channels.getSelectionIndex();
      String selectedItemName = channels.getItem(channelIndexWithinGroup);

      // Equal names are told apart by position. Example: items [A, B, A] with the second A chosen
      // (index 2): one equal name comes before it, so the second measured channel named A is used.
      // manyInGroup records whether any other item has the same name.
      Integer channelIndexOfSameSubtypes = 0;
      Boolean manyInGroup = false;
      for (int ii = 0; ii < channels.getItemCount(); ii++) {
        if (ii < channelIndexWithinGroup && channels.getItem(ii).equals(selectedItemName)) {
          channelIndexOfSameSubtypes++;
          manyInGroup = true;
        } else if (channels.getItem(ii).equals(selectedItemName) && ii > channelIndexWithinGroup) {
          manyInGroup = true;
        }
      }

      ChannelKeyEnum c = ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT;
      ChannelKeyEnum vals[] = ChannelKeyEnum.values();
      for (ChannelKeyEnum ke : vals) {
        if (ke.getCalibrationName().equals(selectedItemName)) {
          c = ke;
          break;
        }
      }

      // With several equal names, the chart shows only that one channel. Otherwise it shows every
      // channel of the chosen type.
      int foundIndex = 0;
      for (int i = 0; i < cc; i++) {

        if (manyInGroup) {
          if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(selectedItemName)) {
            if (foundIndex == channelIndexOfSameSubtypes.intValue()) {
              chartPanel.showOnlyChannel(i);
              channelIndx = i;
              break;
            }
            foundIndex++;
          }
        } else {

          if (selectedItemName.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName())) {
            chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
            channelIndx = i;
            break;
          }
        }
      }

      // The channel must be a MeasuredChannel with at least four current coefficients.
      MeasuredChannel channel = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);
      Double[] currentcoef = channel.getCalibration().getCoefficients();
      singlePointCalibration.setEnabled(channel.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
      if (!channel.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())) {
        singlePointCalibration.setSelection(false);
        singlePointCalibration.setEnabled(false);
        calibrationOrderCombo.setEnabled(true);
        isSinglePointCalibration = false;
      }
      if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
        isTempChannel = true;
      } else isTempChannel = false;

      for (int i = 0; i < 4; i++) {
        currentCals[i].setText(StandardDeviation.formatEngineeringNotation(currentcoef[i]));
      }

      for (int ii = 0; ii < calPoints; ii++) {
        calibrationData[ii][0] = null;
        calibrationData[ii][1] = null;
        calibrationData[ii][2] = null;
        calibrationData[ii][3] = null;
        calibrationData[ii][4] = null;
        calibrationData[ii][5] = null;
      }

      calPointsList = null;
      getChartPanel().setCalibrationPoints(null);
      final TableItem[] unchecked = calibrationTableViewer.getTable().getItems();
      for (int ii = 0; ii < calPoints; ii++) {
        unchecked[ii].setChecked(false);
      }
      calibrationTableViewer.refresh();
      for (int jj = 0; jj < newCals.length; jj++) {
        newCals[jj].setText(emptyPlaceholder);
      }
      copy.setEnabled(false);
      caltabMainComp.layout(true);
      parent.layout(true);
      currentCalComp.layout(true);
      // Row 0 is checked and selected so the next cursor click fills it.
      final TableItem item = calibrationTable.getItems()[0];
      calibrationTable.setSelection(0);
      item.setChecked(true);
      // Choosing pressure with factory authentication switches raw display on, shows the pressure
      // controls and sets the window to 10 samples.
      if (dataStore.getBoolean("FACTORYAUTHENTICATION")) {
        if (dataset.getMeasuredChannel(channelIndx).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
          findPlateausButton.setVisible(true);
          createPCalCertificateButton.setVisible(true);
          pcalGuageRatingCombo.setVisible(true);
          toggleRawChannel.setSelection(true);
          toggleRawChannels();
          calSpinner.setSelection(10);
          updateNstat();
        } else {
          findPlateausButton.setVisible(false);
          createPCalCertificateButton.setVisible(false);
          pcalGuageRatingCombo.setVisible(false);
        }
      }
      // Rows 1 onwards get their saved backgrounds back and lose their data, which undoes the gray
      // of single-point mode.
      for (int ii = 1; ii < calibrationTable.getItemCount(); ii++) {
        calibrationTable.getItem(ii).setGrayed(false);
        calibrationTable.getItem(ii).setBackground(TableBackgroundColours[ii]);
        calibrationTable.getItem(ii).setChecked(false);
        calibrationData[ii][0] = null;
        calibrationData[ii][1] = null;
        calibrationData[ii][2] = null;
        calibrationData[ii][3] = null;
        calibrationData[ii][4] = null;
        calibrationData[ii][5] = null;
      }

      calibrationTableViewer.refresh();
      calculateCoefficients();
      setUserFeedback();
    }
  }

  /**
   * On mouse-up in the calibration table, it moves the chart's trace line to the selected row's
   * sample. It then looks for the visible row whose editable cell holds the click point and, if
   * that row is checked, opens an editor there. One-point mode uses a 0/100 combo and other modes
   * a free-text box. The search stops at the first row outside the visible area.
   */
  private class CalibrationTableEditorClickListener implements Listener {
    @Override
    public void handleEvent(final Event event) {
      final Rectangle clientArea = calibrationTable.getClientArea();
      final Point pt = new Point(event.x, event.y);
      // Starts from the first visible row, since rows above it cannot be under the pointer.
      index = calibrationTable.getTopIndex();
      // Nothing happens unless a row is selected.
      if (calibrationTable.getSelectionIndex() >= 0) {
        if (isSinglePointCalibration) {
          calibrationTable.setSelection(0);
          calibrationTableViewer.refresh();
        }
        // Only rows with a sample index move the trace line.
        if (calibrationData[calibrationTable.getSelectionIndex()][0] != null) {
          getChartPanel().setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
          getChartPanel().forceRedraw();
        }
        while (index < calibrationTable.getItemCount()) {
          boolean visible = false;
          final TableItem item = calibrationTable.getItem(index);
          // only the real value column is editable
          final Rectangle rect = item.getBounds(calibrationTable.getColumnCount() - 2);
          // getBounds(columnCount - 2) is the editable cell, index 2 with four columns.
          if (rect.contains(pt)) {
            // Unchecked rows never get an editor.
            if (item.getChecked()) {
              final int column = calibrationTable.getColumnCount() - 2;
              if (isSinglePointCalibration) {
                final Combo singlePointCalCombo = new Combo(calibrationTable, SWT.READ_ONLY);
                singlePointCalCombo.add("0");
                singlePointCalCombo.add("100");
                // Shows "100" when row 0 already holds a non-zero true value, otherwise "0".
                if (calibrationData[0][3] != null && !calibrationData[0][3].toString().equals("0.0")) {
                  singlePointCalCombo.setText(singlePointCalCombo.getItem(1));
                  singlePointCalCombo.select(1);
                } else {
                  singlePointCalCombo.setText(singlePointCalCombo.getItem(0));
                  singlePointCalCombo.select(0);
                }
                final Listener listener = new Listener() {
                  @Override
                  public void handleEvent(final Event event) {
                    switch (event.type) {
                      case SWT.FocusOut: {
                        // Row 0 takes the chosen 0 or 100, and row 1 becomes the opposite end of
                        // the range from the channel's current calibration. For 0 the second point
                        // is true value 100. Its raw value is (100 - c0) / c1 when raw values are
                        // shown, and 100 itself otherwise; e.g. c0 = -5, c1 = 50 gives 2.1. Row 1
                        // has no sample index and a deviation of 0.0.
                        calibrationData[0][3] = Double.parseDouble(singlePointCalCombo.getText());
                        Double[] currentcoef = ((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();
                        if ((Double) calibrationData[0][3] < 1) {
                          if (toggleRawChannel.getSelection()) {
                            calibrationData[1][1] = (100.0 - currentcoef[0]) / currentcoef[1];
                          } else {
                            calibrationData[1][1] = (100.0);
                          }
                          
                          calibrationData[1][3] = 100.0;
                          calibrationData[1][0] = null;
                          calibrationData[1][2] = 0.0;
                        } else {
                          if (toggleRawChannel.getSelection()) {
                            calibrationData[1][1] = (0.0 - currentcoef[0]) / currentcoef[1];
                          } else {
                            calibrationData[1][1] = (0.0);
                          }
                          
                          calibrationData[1][3] = 0.0;
                          calibrationData[1][0] = null;
                          calibrationData[1][2] = 0.0;
                        }
                        
                        singlePointCalCombo.dispose();
                        calculateCoefficients();
                        calibrationTableViewer.refresh();
                        break;
                      }
                      // Escape and Return both keep the chosen value, doing the same work as
                      // FocusOut.
                      case SWT.Traverse:
                        switch (event.detail) {
                          case SWT.TRAVERSE_ESCAPE:
                          case SWT.TRAVERSE_RETURN: {
                            calibrationData[0][3] = Double.parseDouble(singlePointCalCombo.getText());
                            Double[] currentcoef = ((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration().getCoefficients();
                            if ((Double) calibrationData[0][3] < 1) {
                              if (toggleRawChannel.getSelection()) {
                                calibrationData[1][1] = (100.0 - currentcoef[0]) / currentcoef[1];
                              } else {
                                calibrationData[1][1] = (100.0);
                              }
                              
                              calibrationData[1][3] = 100.0;
                              calibrationData[1][0] = null;
                              calibrationData[1][2] = 0.0;
                            } else {
                              if (toggleRawChannel.getSelection()) {
                                calibrationData[1][1] = (0.0 - currentcoef[0]) / currentcoef[1];
                              } else {
                                calibrationData[1][1] = (0.0);
                              }
                              
                              calibrationData[1][3] = 0.0;
                              calibrationData[1][0] = null;
                              calibrationData[1][2] = 0.0;
                            }
                            singlePointCalCombo.dispose();
                            calculateCoefficients();
                            calibrationTableViewer.refresh();
                            // doit = false stops the key from also moving focus in the table.
                            event.doit = false;
                            break;
                          }
                          default:
                            break;
                        }
                        break;
                      default:
                        break;
                    }
                  }
                };
                // Placed over the cell by the shared editor; it disposes itself in its own
                // listener.
                singlePointCalCombo.addListener(SWT.FocusOut, listener);
                singlePointCalCombo.addListener(SWT.Traverse, listener);
                editor.setEditor(singlePointCalCombo, item, column);
                singlePointCalCombo.setText(item.getText(column));
                singlePointCalCombo.setFocus();
              } else {
                // Free-text editor for the true value. FocusOut and Return store the text and
                // refit. Escape skips saving but still disposes the box and refits. Other traverse
                // keys leave the editor open.
                final Text text = new Text(calibrationTable, SWT.NONE);
                final Listener textListener = new Listener() {
                  @Override
                  public void handleEvent(final Event e) {
                    switch (e.type) {
                    case SWT.FocusOut:
                      item.setText(column, text.getText());
                      // The "" test is needed because isDoubleNumber returns true for an empty
                      // string. Text that fails the check clears the true value, so the row drops
                      // out of the fit.
                      if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                        calibrationData[index][3] = Double.parseDouble(text.getText());
                      } else {
                        calibrationData[index][3] = null;
                      }
                      text.dispose();
                      calculateCoefficients();
                      calibrationTableViewer.refresh();
                      break;
                    case SWT.Traverse:
                      switch (e.detail) {
                      // Escape only leaves the inner switch; the dispose, refit and doit = false
                      // after it still run, without copying the text.
                      case SWT.TRAVERSE_ESCAPE:
                        break;
                      case SWT.TRAVERSE_RETURN:
                        item.setText(column, text.getText());
                        if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                          calibrationData[index][3] = Double.parseDouble(text.getText());
                        } else {
                          calibrationData[index][3] = null;
                        }
                        break;
                      default:
                        return;
                      }
                      text.dispose();
                      calculateCoefficients();
                      calibrationTableViewer.refresh();
                      e.doit = false;
                      break;
                    default:
                      break;
                    }
                  }
                };
                text.addListener(SWT.FocusOut, textListener);
                text.addListener(SWT.Traverse, textListener);
                editor.setEditor(text, item, column);
                text.setText(item.getText(column));
                text.selectAll();
                text.setFocus();
              }
            }
            return;
          }
          // visible is reset for each row, so the loop ends at the first row whose editable cell
          // does not meet the client area.
          if (!visible && rect.intersects(clientArea)) {
            visible = true;
          }
          if (!visible) {
            return;
          }
          index++;
        }
        return;
      }
    }
  }

  /**
   * A change of the calibration window recomputes every row's average through updateNstat, without
   * refitting.
   */
  private class CalibrationSizeSelectionListener implements Listener {
    @Override
    public void handleEvent(final Event event) {
      updateNstat();
    }
  }

  /**
   * Tabs are identified by comparing the selected tab's text with the localised titles. The main
   * and waves tabs dispose the calibration content, leave calibration mode and give the chart back
   * its averaging settings and channel visibility. The calibration tab snapshots the chart's
   * visibility, builds its content and puts the chart into calibration mode on the selected
   * channel. Each case ends with a CURSOR display change and a redraw.
   */
  private class FolderSelectionAdapter extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      TabItem item[] = folder.getSelection();
      
      // The calibration and wave composites are disposed here; the main composite is rebuilt only
      // if it was disposed.
      if (item[0].getText().equalsIgnoreCase(Messages.DataComposite_MAIN_TAB_TITLE)) {

        if (calibrationTab != null && caltabMainComp != null) {
          caltabMainComp.dispose();

        }

        if (waveTab != null && wavetabMainComp != null) {
          wavetabMainComp.dispose();
        }
        // tab1MainComp is disposed only by setDepthMode.
        if (tab1MainComp.isDisposed()) fillMainSection();
        calibrationSelected = false;
        plot.enableShowHideChannelsAction(true);
        plot.enablePlotByChannelAction(true);
        getChartPanel().setisCalibration(false);
        getChartPanel().setisMS310(plot.isMS310());
        getChartPanel().setCalibrationPoints(null);
        
        // Live charts keep their own window and averaging flags.
        if (!live) {
          getChartPanel().setNStat(nstat);
          
          getChartPanel().setDrawAvg(drawAvg);
          
        }
        
        // The snapshot is applied once: raw mode comes back, and only the recorded types are made
        // visible again.
        if (calTabPreviouslyOpened) {
          calTabPreviouslyOpened = false;
          if (wasRawChanelsVisible != null) {
            chartPanel.setRawChannels(wasRawChanelsVisible);
          }
          if (visibleTypes != null && visibleTypes.size() > 0) {
            chartPanel.showHideAll(false);
            for (int ii = 0; ii < visibleTypes.size(); ii++) {
              chartPanel.showHideChannelsByType(visibleTypes.get(ii), true);
            }
          }
        }
      }

      else if (item[0].getText().equalsIgnoreCase(Messages.DataComposite_WAVES_TAB_TITLE)) {
        // The waves case repeats the main case's chart restore, then builds the wave view.
        calibrationSelected = false;
        if (calibrationTab != null && caltabMainComp != null) {
          // The calibration tab is selected before its composite is disposed; the main and then
          // the waves tab are selected after fillWavesSection.
          folder.setSelection(calibrationTab);
          caltabMainComp.dispose();
        }
        plot.enableShowHideChannelsAction(true);
        plot.enablePlotByChannelAction(true);
        getChartPanel().setisCalibration(false);
        getChartPanel().setCalibrationPoints(null);

        if (!live) {
          getChartPanel().setNStat(nstat);
          getChartPanel().setDrawAvg(drawAvg);
        }
        
        if (calTabPreviouslyOpened) {
          calTabPreviouslyOpened = false;
          if (wasRawChanelsVisible != null) {
            chartPanel.setRawChannels(wasRawChanelsVisible);
          }
          if (visibleTypes != null && visibleTypes.size() > 0) {
            chartPanel.showHideAll(false);
            for (int ii = 0; ii < visibleTypes.size(); ii++) {
              chartPanel.showHideChannelsByType(visibleTypes.get(ii), true);
            }
          }
        }
        fillWavesSection();
        if (mainTab != null && tab1MainComp != null) {
          folder.setSelection(mainTab);
        }
        folder.setSelection(waveTab);
      } else if (item[0].getText().equalsIgnoreCase(Messages.DataComposite_CALIBRATION_TAB_TITLE)) {
        // The plot's show/hide and plot-by-channel actions are disabled while calibrating, since
        // the tab itself decides which channel is shown.
        calibrationSelected = true;
        plot.enableShowHideChannelsAction(false);
        plot.enablePlotByChannelAction(false);
        // Only engineering channel types that are visible now are recorded.
        int cc = dataset.getEngineeringChannelCount();
        visibleTypes = new ArrayList<IChannelType>();
        for (int ii = 0; ii < cc; ii++) {
          if (chartPanel.isChannelTypeVisible(dataset.getEngineeringChannel(ii).getType())) {
            visibleTypes.add(dataset.getEngineeringChannel(ii).getType());
          }
        }
        wasRawChanelsVisible = chartPanel.isRawChannels();
        calTabPreviouslyOpened = true;
        fillCalibrationSection();
        if (hasSupportedSensors) {
          // Averaging is reset to 0, then set to the calibration window read from the spinner
          // text, with averages drawn.
          getChartPanel().setNStat(0);
          getChartPanel().setisCalibration(true);
          calnstat = Integer.parseInt(calSpinner.getText());
          getChartPanel().setSTDSampleSize(calnstat);
          getChartPanel().setDrawAvg(true);
          getChartPanel().setNStat(calnstat);
          // Markers of points kept from an earlier visit are shown again.
          if ((calPointsList != null) && (calPointsList.size() > 0)) {
            final Integer cp[] = new Integer[calPointsList.size()];
            for (int i = 0; i < cp.length; i++) {
              cp[i] = calPointsList.get(i);
            }
            getChartPanel().setCalibrationPoints(cp);
          }
          // The raw setting and the visible channel are applied again from the combo, with the
          // same duplicate-name matching as ChannelSelectionAdapter.
          if (channelIndx != null) {
            chartPanel.setRawChannels(showRawChannels);
            Integer channelIndexWithinGroup = channels.getSelectionIndex();
            String selectedItemName = channels.getItem(channelIndexWithinGroup);
            
            Integer channelIndexOfSameSubtypes = 0;
            Boolean manyInGroup = false;
            for (int ii = 0; ii < channels.getItemCount(); ii++) {
              if (ii < channelIndexWithinGroup && channels.getItem(ii).equals(selectedItemName)) {
                channelIndexOfSameSubtypes++;
                manyInGroup = true;
              } else if (channels.getItem(ii).equals(selectedItemName) && ii > channelIndexWithinGroup) {
                manyInGroup = true;
              }
            }
            ChannelKeyEnum c = ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT;
            ChannelKeyEnum vals[] = ChannelKeyEnum.values();
            for (ChannelKeyEnum ke : vals) {
              if (ke.getCalibrationName().equals(selectedItemName)) {
                c = ke;
                break;
              }
            }
            
            int cc2 = dataset.getMeasuredChannelCount();
            int foundIndex = 0;
            for (int i = 0; i < cc2; i++) {
              
              if (manyInGroup) {
                if (dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(selectedItemName)) {
                  if (foundIndex == channelIndexOfSameSubtypes.intValue()) {
                    chartPanel.showOnlyChannel(i);
                    channelIndx = i;
                    break;
                  }
                  foundIndex++;
                }
              } else {
                
                if (selectedItemName.equals(dataset.getMeasuredChannel(i).getType().getCalibrationName())) {
                  chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
                  channelIndx = i;
                  break;
                }
              }
            }
          }
          singlePointCalibration.setSelection(isSinglePointCalibration);
          calibrationOrderCombo.setEnabled(!isSinglePointCalibration);
          // In one-point mode the order is forced to linear and rows 1 onwards are grayed.
          if (isSinglePointCalibration) {
            calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
            calibrationOrder = 1;
            for (int ii = 1; ii < calibrationTable.getItemCount(); ii++) {
              calibrationTable.getItem(ii).setBackground(GRAY);
            }
          }

        } else {
          // With no supported sensors, the tab only holds the error label.
          folder.layout(true); // calibration tab is blank, refresh
        }
        // The wave composite is disposed, then main and calibration are selected in turn, leaving
        // the calibration tab shown.
        if (waveTab != null && wavetabMainComp != null) {
          folder.setSelection(waveTab);
          wavetabMainComp.dispose();
        }
        folder.setSelection(mainTab);
        folder.setSelection(calibrationTab);
      }
      // Runs for every tab, so the table values are recomputed at the current cursor.
      getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
      getChartPanel().forceRedraw();
    }
  }

  /**
   * Switching one-point mode on forces a linear fit and keeps only row 0: its sample stays as the
   * only marker, its true value and residual are cleared, and rows 1 onwards are emptied,
   * unchecked and grayed. Switching it off re-enables the order combo, restores the row
   * backgrounds, empties rows 1 onwards and refits.
   */
  private class OnePointCalibrationListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent event) {
      if (singlePointCalibration.getSelection() == true) {
        calPointsList = new ArrayList<Integer>();
        calibrationOrderCombo.setEnabled(false);
        calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
        calibrationOrder = 1;
        isSinglePointCalibration = true;
        calibrationTable.getItem(0).setGrayed(false);
        calibrationTable.getItem(0).setChecked(true);
        getChartPanel().setCalibrationPoints(null);
        // Setting the saved backgrounds to null means restoring them later gives the default
        // background.
        TableBackgroundColours[0] = null;
        final Object[] data = (Object[]) calibrationTable.getItem(0).getData();
        if (data[0] != null) {
          calPointsList.add((Integer) data[0]);
        }
        // Row 0 keeps its sample index and averages but needs a new 0 or 100 through the editor.
        calibrationData[0][3] = null;
        calibrationData[0][4] = null;
        for (int ii = 1; ii < calibrationTable.getItemCount(); ii++) {
          TableBackgroundColours[ii] = null;
          calibrationTable.getItem(ii).setChecked(false);
          calibrationTable.getItem(ii).setGrayed(true);
          calibrationTable.getItem(ii).setBackground(GRAY);
          calibrationData[ii][0] = null;
          calibrationData[ii][1] = null;
          calibrationData[ii][2] = null;
          calibrationData[ii][3] = null;
          calibrationData[ii][4] = null;
          calibrationData[ii][5] = null;
        }
        calibrationTableViewer.refresh();
        final Integer cp[] = new Integer[calPointsList.size()];
        for (int i = 0; i < cp.length; i++) {
          cp[i] = calPointsList.get(i);
        }
        calibrationTable.setSelection(0);
        getChartPanel().setCalibrationPoints(cp);
        // The trace line moves to row 0's sample when it has one.
        if (calibrationData[calibrationTable.getSelectionIndex()][0] != null) {
          getChartPanel().setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
          getChartPanel().forceRedraw();
        }
        getChartPanel().forceRedraw();
      } else {
        // Rows 1 onwards are unchecked and emptied, so the user picks new points after leaving
        // one-point mode.
        calibrationOrderCombo.setEnabled(true);
        isSinglePointCalibration = false;
        for (int ii = 1; ii < calibrationTable.getItemCount(); ii++) {
          calibrationTable.getItem(ii).setGrayed(false);
          calibrationTable.getItem(ii).setBackground(TableBackgroundColours[ii]);
          calibrationTable.getItem(ii).setChecked(false);
          calibrationData[ii][0] = null;
          calibrationData[ii][1] = null;
          calibrationData[ii][2] = null;
          calibrationData[ii][3] = null;
          calibrationData[ii][4] = null;
          calibrationData[ii][5] = null;
        }
        calibrationTableViewer.refresh();
        calculateCoefficients();
      }
      setUserFeedback();
    }
  }

  /**
   * Raw display, channel matching and row averages are all handled by toggleRawChannels.
   */
  private class RawChannelToggleSelectionAdapter extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      toggleRawChannels();
    }
  }

  /**
   * Opens and then prints the file named by fullfilename with the static helpers of the iText
   * tools Executable class; an IOException is logged.
   */
  protected class CertificatePrintListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      try {
        new Executable();
        Executable.openDocument(fullfilename);
        Executable.printDocument(fullfilename);
      } catch (IOException e) {
        debugLogger.error(e.getMessage());
      }
    }
  }

  /**
   * Builds clipboard text from the main table in the current copy mode. Cells are separated by
   * tabs and rows by "\n", with the 7-decimal copies replacing the shown values. The text goes
   * onto a fresh clipboard, which is disposed right after setContents.
   */
  private class CopyListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      // A new Clipboard for every copy, released at the end.
      final Clipboard clipboard = new Clipboard(dataTable.getDisplay());

      textData = new StringBuffer();

      int count = dataTable.getItemCount();

      // The whole-table mode also covers the case where nothing was chosen yet (mode 0).
      if ((selctionForCopy == 0) || (selctionForCopy == selectCompleteTable)) {
        for (int ii = 0; ii < count; ii++) {
          copySelectedRow(ii);

          if (ii != count - 1) {
            textData.append("\n");
          }
        }
      }

      else if (selctionForCopy == selectRows) {
        // Each selected row is found by comparing its "#" text with 1..count, starting after the
        // last match. ref lets a later row never match an earlier number.
        int ref = 0;
        for (int i = 0; i < rowSelection.length; i++) {
          for (int j = ref + 1; j <= count; j++) {
            if (rowSelection[i].getText().equals(String.valueOf(j))) {
              ref = j;
              copySelectedRow(j - 1);
              break;
            }
          }
          if (i != count - 1) {
            textData.append("\n");
          }
        }
      }

      else if (selctionForCopy == selectCell) {
        // The remembered row is found by its "#" text, so the copy follows the channel number
        // shown.
        for (int i = 1; i <= count; i++) {
          if (cellCopyRowSelection.getText().equals(String.valueOf(i))) {
            copySelectedCell(i - 1);
            break;
          }
        }

      }

      else if (selctionForCopy == selectColumn) {

        // columnNumber walks the columns in table order (value, last, hex, average, deviation,
        // unit), skipping those that are absent, until it reaches the clicked column. The hex
        // column and the statistics columns never appear together, so this order agrees with
        // setupColumns.
        int columnNumber = 0;

        columnNumber++;
        if (columnNumber == columnSelectedNumber) {

          for (int i = 0; i < count; i++) {

            TableItem item = dataTable.getItem(i);
            String value_column = item.getText(columnNumber);
            textData.append(getCopyValue(value_column, i));
            if (i != count - 1) {
              textData.append("\n");
            }
          }
        }

        if (live) {
          columnNumber++;
          if (columnNumber == columnSelectedNumber) {

            for (int i = 0; i < count; i++) {
              TableItem item = dataTable.getItem(i);
              String lastValue_column = item.getText(columnNumber);
              textData.append(getCopyLast(lastValue_column, i));
              if (i != count - 1) {
                textData.append("\n");
              }
            }
          }
        }

        // Hex is only present in raw mode with statistics off.
        if (chartPanel.isRawChannels() && !statistics) {
          columnNumber++;
          if (columnNumber == columnSelectedNumber) {

            String hex_column = "-";
            for (int i = 0; i < count; i++) {
              TableItem item = dataTable.getItem(i);
              hex_column = item.getText(columnNumber);
              textData.append(getCopyHex(hex_column, i));
              if (i != count - 1) {
                textData.append("\n");
              }
            }
          }
        }

        if (statistics) {
          columnNumber++;

          if (columnNumber == columnSelectedNumber) {
            for (int i = 0; i < count; i++) {
              TableItem item = dataTable.getItem(i);
              String average_column = item.getText(columnNumber);
              textData.append(getCopyAverage(average_column, i));

              if (i != count - 1) {
                textData.append("\n");
              }

            }
          }

          columnNumber++;
          if (columnNumber == columnSelectedNumber) {
            for (int i = 0; i < count; i++) {
              TableItem item = dataTable.getItem(i);
              String std_dev_column = item.getText(columnNumber);
              textData.append(getCopySTD(std_dev_column, i));

              if (i != count - 1) {
                textData.append("\n");
              }

            }
          }
        }
        if (!chartPanel.isRawChannels()) {
          columnNumber++;
          if (columnNumber == columnSelectedNumber) {
            for (int i = 0; i < count; i++) {
              TableItem item = dataTable.getItem(i);
              String unit_column = item.getText(columnNumber);
              textData.append(unit_column);

              if (i != count - 1) {
                textData.append("\n");
              }

            }
          }
        }

      }
      // TextTransfer sends the text as plain text.
      final TextTransfer transfer = TextTransfer.getInstance();

      clipboard.setContents(new Object[] { textData.toString() }, new Transfer[] { transfer });
      clipboard.dispose();
    }

    /**
     * Copies one cell of row ii. Column 0 is not handled, because a click on column 0 selects rows
     * instead.
     */
    private void copySelectedCell(int ii) {

      int columnNumber = 0;
      TableItem item = dataTable.getItem(ii);
      columnNumber++;
      if (columnNumber == cellCopyColumnSelection) {
        String value_column = item.getText(columnNumber);
        textData.append(getCopyValue(value_column, ii));

        return;
      }
      if (live) {
        columnNumber++;
        if (columnNumber == cellCopyColumnSelection) {
          String lastValue_column = item.getText(columnNumber);
          textData.append(getCopyLast(lastValue_column, ii));
          return;
        }
      }
      if (chartPanel.isRawChannels() && !statistics) {
        columnNumber++;
        if (columnNumber == cellCopyColumnSelection) {
          String hex_column = item.getText(columnNumber);
          textData.append(getCopyHex(hex_column, ii));
          return;
        }
      }
      if (statistics) {
        columnNumber++;
        if (columnNumber == cellCopyColumnSelection) {
          String average_column = item.getText(columnNumber);
          textData.append(getCopyAverage(average_column, ii));
          return;
        }
        columnNumber++;
        if (columnNumber == cellCopyColumnSelection) {
          String std_dev_column = item.getText(columnNumber);
          textData.append(getCopySTD(std_dev_column, ii));
          return;
        }
      }
      if (!chartPanel.isRawChannels()) {
        columnNumber++;
        if (columnNumber == cellCopyColumnSelection) {
          String unit_column = item.getText(columnNumber);
          textData.append(unit_column);
          return;
        }
      }

    }

    /**
     * Writes the channel number, then each present column in table order, each preceded by a tab,
     * e.g. "1\t12.3456789\tdbar" for a non-live table in engineering mode without statistics.
     */
    private void copySelectedRow(int i) {
      TableItem item = dataTable.getItem(i);
      String value_column = "-";
      int columnNumber = 0;

      // Column 0 holds the channel number, copied as shown.
      textData.append(item.getText(columnNumber));

      columnNumber++;
      value_column = item.getText(columnNumber);
      textData.append("\t" + getCopyValue(value_column, i));

      if (live) {
        columnNumber++;
        String lastValue_column = item.getText(columnNumber);

        textData.append("\t" + getCopyLast(lastValue_column, i));
      }

      if (chartPanel.isRawChannels() && !statistics) {
        columnNumber++;
        String hex_column = item.getText(columnNumber);

        textData.append("\t" + getCopyHex(hex_column, i));
      }

      if (statistics) {

        columnNumber++;
        String avgValue = item.getText(columnNumber);

        textData.append("\t" + getCopyAverage(avgValue, i));

        columnNumber++;
        String stddValue = item.getText(columnNumber);

        textData.append("\t" + getCopySTD(stddValue, i));
      }
      if (!chartPanel.isRawChannels()) {
        columnNumber++;
        String unit = item.getText(columnNumber);
        textData.append("\t" + unit);
      }
    }

    /**
     * A "-" stays "-". Otherwise the 7-decimal copy replaces the shown text, e.g. shown "12.3457"
     * is copied as "12.3456789". The three methods below work the same way with their own arrays.
     */
    private String getCopyValue(String column, int ii) {
      String tempValue;
      tempValue = column;
      if (!column.equals("-")) {
        tempValue = valCopy[ii];
      }
      return tempValue;
    }

    private String getCopyHex(String column, int ii) {
      String tempHex;
      tempHex = column;
      if (!column.equals("-")) {
        tempHex = hexCopy[ii];
      }
      return tempHex;
    }

    private String getCopyAverage(String column, int ii) {
      String tempAverage;
      tempAverage = column;
      if (!column.equals("-")) {
        tempAverage = avrCopy[ii];
      }
      return tempAverage;
    }

    private String getCopySTD(String column, int ii) {
      String tempStd;
      tempStd = column;
      if (!column.equals("-")) {
        tempStd = stdCopy[ii];
      }
      return tempStd;
    }

    /**
     * Ignores the shown text and uses lastCopy, which updateLastChannelValues fills; a row with no
     * last value yet gives "-".
     */
    private String getCopyLast(String column, int ii) {
      String tempLast = lastCopy[ii];
      if (tempLast == null) {
        return "-";
      }
      return tempLast;
    }
  }

  /**
   * Checks a true value typed into the calibration editor before Double.parseDouble is called on
   * it.
   */
  public boolean isDoubleNumber(final String numberString) {
    Integer dotOccurance = 0;
    char chars[] = numberString.toCharArray();
    for (int i = 0; i < numberString.length(); i++) {
      // This accepts digits, one optional leading '-' or '.', and at most one '.' in total. For
      // example, "12.5", "-0.3" and ".5" pass, while "1e3", "+1", "1,5", "-" and "." fail. An empty
      // string also returns true, so callers check for "" separately.
      if (!Character.isDigit(chars[i])) {
        // A leading '.' counts toward the single-dot limit, so ".5.1" fails at the second dot.
        if (i == 0) {
          if ((chars[0] == '-') || (chars[0] == '.')) {
            if (chars[0] == '.') {
              dotOccurance++;
            }
          } else {
            return false;
          }
        } else {
          if (chars[i] == '.') {
            if (dotOccurance < 1) {
              dotOccurance++;
            } else {
              return false;
            }
          } else {
            return false;
          }
        }
      }
    }
    // Any non-empty string also needs at least one digit.
    return numberString.length() == 0 || numberString.matches(".*\\d.*");
  }

  /**
   * Finds plateaus in the first visible channel and averages the second visible channel, the
   * reference, over the same time span, to fill calibration rows automatically. Each row gets the
   * channel's average and deviation at the plateau point, the reference average as true value and
   * the reference deviation.
   */
  public class GeneratePointsListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // At least two channels must be visible; the first is calibrated and the second is the
      // reference.
      final List<IRuskinChannel> visibleChannels = getChartPanel().getVisibleChannels();
      final IRuskinChannel channel = visibleChannels.get(0);
      final IRuskinChannel referenceChannel = visibleChannels.get(1);

      final List<Integer> intervalsIndexes = new ArrayList<Integer>();
      Double previousReading = null;
      final List<XYDataItem> referenceItems = new ArrayList<XYDataItem>();
      final List<XYDataItem> intervals = new ArrayList<XYDataItem>();
      Integer inervalSecondsMin = 7;

      final List<Double> intervalsSTD = new ArrayList<Double>();
      final List<Double> intervalsAVG = new ArrayList<Double>();
      final List<Double> referenceSTD = new ArrayList<Double>();
      final List<Double> referenceAVG = new ArrayList<Double>();

      boolean isInteraval = false;
      Integer lookBackItems = null;
      // X values are millisecond times. windowDuration is the time covered by the first calnstat +
      // 1 samples and sets how far back the reference is averaged.
      Long startTime = ((Double) channel.getX(0)).longValue();
      Long windowEndTime = ((Double) channel.getX(calnstat)).longValue();
      long samplePeriod = (((Double) channel.getX(1)).longValue() - startTime) / 1000L;
      Long windowDuration = windowEndTime - startTime;
      // Slides a calnstat-sample window over the channel. A plateau ends when the previous
      // window's deviation was below 1e-05 and then either the deviation more than doubles or the
      // window average moves more than 5e-05 from the previous sample.
      for (int i = calnstat; i < channel.getItemCount(); i++) {
        final ArrayList<Double> items = new ArrayList<Double>();
        for (int ii = 0; ii < calnstat; ii++) {
          items.add((Double) channel.getY(i - ii));
        }
        final Double[] avgStds = StandardDeviation.calculateAVGandSTD(items);
        if (previousReading == null) {
          previousReading = avgStds[1];
        } else {
          // a stable window followed by a jump in noise or level ends a plateau
          if (previousReading < 1e-05 && (previousReading * 2.0 < avgStds[1]
              || Math.abs(avgStds[0].doubleValue() - channel.getY(i - 1).doubleValue()) > 5e-05)) {
            debugLogger.info("Last: " + previousReading + " Current : " + avgStds[1].doubleValue());
            // The end is moved back until the sample 7 positions before it is not later than the
            // reference's last reading.
            int end;
            for (end = i; referenceChannel.getX(referenceChannel.getItemCount() - 1).longValue()
                < channel.getX(end - inervalSecondsMin).longValue(); end--) {}
            int endIndex = end;
            // The plateau point is the sample 7 positions before the end, and its own calnstat
            // window gives the average and deviation.
            intervals.add(channel.getDataItem(endIndex - inervalSecondsMin));
            Long.valueOf(channel.getX(endIndex - inervalSecondsMin - calnstat).longValue());
            Integer pointIndex = endIndex - inervalSecondsMin;
            intervalsIndexes.add(pointIndex);
            final ArrayList<Double> pointItems = new ArrayList<Double>();
            for (int ii = 0; ii < calnstat; ii++) {
              pointItems.add((Double) channel.getY(pointIndex - ii));
            }
            final Double[] pointAvgStd = StandardDeviation.calculateAVGandSTD(pointItems);
            intervalsAVG.add(Double.valueOf(pointAvgStd[0].doubleValue()));
            intervalsSTD.add(Double.valueOf(pointAvgStd[1].doubleValue()));
            Timestamp timestamp = new Timestamp(channel.getDataItem(endIndex - inervalSecondsMin).getX().longValue());
            debugLogger.info("Reading: " + timestamp.toString() + " - "
                + channel.getDataItem(endIndex - inervalSecondsMin).getY().doubleValue());
            // The scan skips ahead a full window past the plateau end, and previousReading is
            // reset below.
            i = endIndex + calnstat;
            isInteraval = true;
            // find the closest reference reading and average the reference over the same time window
            for (int ii = 0; ii < referenceChannel.getItemCount(); ii++) {
              // Picks the first reference reading within 5000 ms of the plateau point that is no
              // farther away than the next reading.
              long distance = Math.abs(referenceChannel.getX(ii).longValue()
                  - intervals.get(intervals.size() - 1).getX().longValue());
              if (distance < 5000L && (Math.abs(referenceChannel.getX(ii + 1).longValue()
                  - intervals.get(intervals.size() - 1).getX().longValue()) >= distance
                  || ii + 1 >= referenceChannel.getItemCount())) {
                referenceItems.add(referenceChannel.getDataItem(ii));
                final ArrayList<Double> referenceWindow = new ArrayList<Double>();
                Long referenceTime = ((Double) referenceChannel.getX(ii)).longValue();
                // Walks back from that reading until a reading is more than windowDuration older.
                // lookBackItems is one less than the readings counted, and the window is averaged
                // over that many.
                for (int j = 0; j < windowDuration; j++) {
                  if (ii - j < 0) {
                    lookBackItems = null;
                    break;
                  }
                  Long itemTime = ((Double) referenceChannel.getX(ii - j)).longValue();
                  if (Long.valueOf(referenceTime.longValue() - itemTime.longValue()).intValue() > windowDuration) {
                    lookBackItems = j - 1;
                    break;
                  }
                }
                // Without a full look-back (the data starts too soon), the interval is dropped
                // again.
                if (lookBackItems != null) {
                  for (int j = 0; j < lookBackItems; j++) {
                    referenceWindow.add((Double) referenceChannel.getY(ii - j));
                  }
                  final Double[] referenceAvgStd = StandardDeviation.calculateAVGandSTD(referenceWindow);
                  referenceAVG.add(Double.valueOf(referenceAvgStd[0].doubleValue()));
                  referenceSTD.add(Double.valueOf(referenceAvgStd[1].doubleValue()));
                  break;
                }
                intervals.remove(intervals.size() - 1);
              }
            }
            // Keeps intervals, their indexes and the reference readings the same length.
            if (intervals.size() > referenceItems.size()) {
              intervalsIndexes.remove(intervals.size() - 1);
              intervals.remove(intervals.size() - 1);
            }
          }
          if (isInteraval) {
            previousReading = null;
            isInteraval = false;
          } else {
            previousReading = avgStds[1];
          }
        }
      }

      // Rows are filled from 0 in the order the plateaus were found; column 4 (residual) is left
      // for calculateCoefficients.
      for (int i = 0; i < intervals.size(); i++) {
        calibrationTable.getItem(i).setChecked(true);
        calibrationTable.setSelection(i);
        calibrationData[i][0] = intervalsIndexes.get(i);
        calibrationData[i][1] = intervalsAVG.get(i);
        calibrationData[i][2] = intervalsSTD.get(i);
        calibrationData[i][3] = referenceAVG.get(i);
        calibrationData[i][5] = referenceSTD.get(i);
      }
      calibrationTable.setSelection(-1);

      calibrationTableViewer.refresh(true);
      // The marker list is rebuilt from every row that now has a sample index.
      calPointsList = new ArrayList<Integer>();
      for (int i = 0; i < calPoints; i++) {
        final Object[] data = calibrationData[i];
        if (data[0] != null) {
          calPointsList.add((Integer) data[0]);
        }
      }
      final Integer cp[] = new Integer[calPointsList.size()];
      for (int i = 0; i < cp.length; i++) {
        cp[i] = calPointsList.get(i);
      }
      getChartPanel().setCalibrationPoints(cp);
      getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
      getChartPanel().forceRedraw();
      calculateCoefficients();
    }
  }

  /**
   * Finds pressure plateaus in the raw channel being calibrated and replaces the whole calibration
   * table with one checked row per plateau. Each row holds the most stable window inside its
   * plateau. A plateau ends where the window's deviation changes by more than 0.001. The next one
   * can start once the deviation is back under 0.001. Two neighbouring plateaus whose averages are
   * within 0.002 are merged, keeping the later one.
   */
  public class GeneratePCalListener extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // Refreshes the table at the stored position before scanning.
      updateValuesAtMouse(null);
      // The scan always uses the raw channel, whatever the display mode.
      final IRuskinChannel rChannel = dataset.getRawChannel(channelIndx);

      Double prev_std = null;
      Double prev_avg = null;
      List<Object[]> timeIntervals = new ArrayList<Object[]>();
      boolean plateauEnded = false;
      boolean inTransition = false;
      // a plateau ends where the moving standard deviation changes noticeably
      for (int i = calnstat; i < rChannel.getItemCount(); i++) {
        // Each window is the calnstat samples ending at i.
        final ArrayList<Double> items = new ArrayList<Double>();
        for (int ii = 0; ii < calnstat; ii++) {
          items.add((Double) rChannel.getY(i - ii));
        }
        final Double[] avgStds = StandardDeviation.calculateAVGandSTD(items);
        if (prev_std == null) {
          prev_std = avgStds[1];
          prev_avg = avgStds[0];
        } else {
          // While inTransition is set, further deviation changes do not end another plateau.
          if (!inTransition && Math.abs(prev_std.doubleValue() - avgStds[1].doubleValue()) > 0.001) {
            timeIntervals.add(new Object[] { Integer.valueOf(i - 1), prev_avg, prev_std });
            new Date(rChannel.getX(i - 1).longValue());
            plateauEnded = true;
            inTransition = true;
            // When the new plateau's average is within 0.002 of the one before, the earlier entry
            // is removed, so only the later end point stays.
            if (timeIntervals.size() > 1) {
              // merge with the previous plateau when both have nearly the same level
              final Object[] previousInterval = timeIntervals.get(timeIntervals.size() - 2);
              if (Math.abs(((Double) previousInterval[1]).doubleValue() - prev_avg.doubleValue()) <= 0.002) {
                timeIntervals.remove(timeIntervals.size() - 2);
                new Date(rChannel.getX(((Integer) previousInterval[0]).intValue()).longValue());
              }
            }
          } else if (i + 1 == rChannel.getItemCount() && Math.abs(avgStds[1].doubleValue()) < 0.0001) {
            // The last window counts as a plateau when its deviation is below 0.0001.
            timeIntervals.add(new Object[] { Integer.valueOf(i), avgStds[0], avgStds[1] });
            plateauEnded = true;
          }
          // After a plateau ends, the comparison starts again from the next window.
          if (plateauEnded) {
            prev_std = null;
            prev_avg = null;
            plateauEnded = false;
          } else {
            prev_std = avgStds[1];
            prev_avg = avgStds[0];
            // The transition ends once a window is calm again.
            if (avgStds[1] < 0.001 && inTransition) {
              inTransition = false;
            }
          }
        }
      }
      debugLogger.info("Number of Plateaus found = " + timeIntervals.size());
      // The table is resized to the plateau count; calibrationData and TableBackgroundColours are
      // reallocated, so earlier rows are lost.
      calPoints = timeIntervals.size();
      calibrationData = new Object[calPoints][6];
      TableBackgroundColours = new Color[calPoints];
      Integer cp[] = new Integer[calPoints];
      for (int ii = 0; ii < timeIntervals.size(); ii++) {
        Object[] interval = timeIntervals.get(ii);
        Object[] minStds = null;
        Integer startIndex;
        // Each plateau is searched from one window past the previous plateau's end. Example: ends
        // 500 and 900 with calnstat 10: plateau 0 is searched from 10 to 500 and plateau 1 from
        // 511 to 900.
        if (ii == 0) {
          startIndex = calnstat;
        } else {
          startIndex = ((Integer) timeIntervals.get(ii - 1)[0]).intValue() + calnstat + 1;
        }
        // pick the most stable window within the plateau
        for (int i = startIndex; i <= ((Integer) interval[0]).intValue(); i++) {
          // The window with the lowest deviation wins; on a tie, the earliest one is kept.
          final ArrayList<Double> items = new ArrayList<Double>();
          for (int j = 0; j < calnstat; j++) {
            items.add((Double) rChannel.getY(i - j));
          }
          final Double[] avgSTD = StandardDeviation.calculateAVGandSTD(items);
          if (minStds == null) {
            minStds = new Object[3];
            minStds[0] = i;
            minStds[1] = avgSTD[0];
            minStds[2] = avgSTD[1];
          } else if (avgSTD[1] < (Double) minStds[2]) {
            minStds[0] = i;
            minStds[1] = avgSTD[0];
            minStds[2] = avgSTD[1];
          }
        }
        Date picDate = new Date(rChannel.getX(((Integer) minStds[0]).intValue()).longValue());
        debugLogger.info("Point: " + picDate);
        cp[ii] = (Integer) minStds[0];
        calibrationData[ii][0] = (Integer) minStds[0];
        calibrationData[ii][1] = (Double) minStds[1];
        calibrationData[ii][2] = (Double) minStds[2];
      }
      // Outside raw mode, columns 1 and 2 are recomputed from the measured channel at the same
      // sample indices, so the rows match the values displayed.
      if (!chartPanel.isRawChannels()) {
        IRuskinChannel mChannel = dataset.getMeasuredChannel(channelIndx);
        for (int i = 0; i < cp.length; i++) {
          final ArrayList<Double> items = new ArrayList<Double>();
          for (int ii = 0; ii < calnstat; ii++) {
            items.add((Double) mChannel.getY(cp[i].intValue() - ii));
          }
          final Double[] avgStds = StandardDeviation.calculateAVGandSTD(items);
          calibrationData[i][1] = avgStds[0];
          calibrationData[i][2] = avgStds[1];
        }
      }
      // setInput again, because calibrationData is now a new array of a possibly different size.
      calibrationTableViewer.setInput(calibrationData);
      calibrationTableViewer.getTable().select(0);
      calibrationTableViewer.refresh();
      calibrationTableViewer.getTable().select(0);
      TableItem items[] = calibrationTableViewer.getTable().getItems();
      // Every plateau row is checked so all of them take part in the fit.
      for (int i = 0; i < items.length; i++) {
        items[i].setChecked(true);
      }

      getChartPanel().setCalibrationPoints(cp);
      setUserFeedback();
      // select(0) above gives a selection index of 0 unless no plateau was found, so this reads
      // row 0's sample index.
      if (calibrationTable.getSelectionIndex() >= 0) {
        chartPanel.setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
      }
      chartPanel.forceRedraw();
      getChartPanel().forceRedraw();
      calculateCoefficients();
    }
  }

  /**
   * Writes a pressure calibration certificate as a PDF. The file name is the logger serial, "pres"
   * and the current date formatted with ddMMMYYYY. The save dialog opens in a per-serial folder
   * under a fixed network location, whose path depends on whether the OS name contains "mac".
   * Nothing is written when the dialog is cancelled.
   */
  public class GeneratePCalCertificate extends SelectionAdapter {
    @Override
    public void widgetSelected(final SelectionEvent e) {
      // Joda-Time formatter for the date in the file name.
      final DateTimeFormatter fmt = DateTimeFormat.forPattern("ddMMMYYYY");
      final LocalDateTime now = new LocalDateTime();
      String OS = Platform.getOS();
      final Display disp = Display.getCurrent();

      final String filename = dataset.getLoggerSerial().toString() + "pres" + now.toString(fmt) + ".pdf";
      String uncPath;

      if (OS.contains("mac")) {
        uncPath = "/Volumes/General/Factory/Calibration/Certificates/PCal/";
      } else {
        uncPath = "\\\\files.example\\General\\Factory\\Calibration\\Certificates\\PCal";
      }
      final String serialResPath = uncPath + "/" + dataset.getLoggerSerial().toString();
      // create the per-serial folder only when the share is reachable
      try {
        // The per-serial folder is created only when the base folder exists; any failure is logged
        // and the dialog still opens.
        final File file = new File(uncPath);
        if (file.exists()) {
          new File(serialResPath).mkdirs();
        }
      } catch (Exception exc) {
        debugLogger.error("Error: " + exc.getMessage());
      }
      // Returns null when the user cancels.
      final String fullpath = FileUtilities.saveWithDialog(disp, RBRFileTypeID.PDF, filename, serialResPath);

      // One certificate row per point of the latest fit. It assumes calculateCoefficients has
      // filled rawdata and realdata, which enabling this button implies.
      if (fullpath != null) {
        // Row columns: [0] true value, [1] raw value, [2] residual, [3] coefficient i for the
        // first four rows and null beyond.
        final Double[][] data = new Double[rawdata.length][4];
        int si = 0; // search interval array index
        for (int i = 0; i < rawdata.length; i++) {
          data[i][0] = realdata[i];
          data[i][1] = rawdata[i];
          final int fi = si; // find interval array index

          // Finds the next calibration row that has both a sample index and a true value, the same
          // rows calculateCoefficients used, in the same order. si moves one past each row
          // examined. Example: rows 0 and 2 qualify: point 0 matches row 0 (si 1), and point 1
          // skips row 1 and matches row 2 (si 3).
          for (int b = fi; b < calibrationData.length; b++) {
            si++;
            if (calibrationData[b][0] != null && calibrationData[b][3] != null) {
              data[i][2] = (Double) calibrationData[b][4];
              break;
            }
          }
          if (i < newCoeffs.length) data[i][3] = newCoeffs[i];
          else data[i][3] = null;
        }
        debugLogger.error("Hopefully we have all the required data now");
        final CreatePDFCertificate cpc = new CreatePDFCertificate();
        
        // Text of the chosen gauge rating, e.g. "200 dbar".
        String gauageRating = pcalGuageRatingCombo.getItem(pcalGuageRatingCombo.getSelectionIndex());
        // sort rows by ascending real value
        for (int i = 0; i < data.length; i++) {
          // Repeated bubble passes sort the rows by true value, swapping columns 0-2 only, so the
          // coefficients in column 3 keep their original row positions.
          for (int ii = 1; ii < data.length; ii++) {
            if (data[ii][0] < data[ii - 1][0]) {
              double min = data[ii - 1][0];
              data[ii - 1][0] = data[ii][0];
              data[ii][0] = min;
              min = data[ii - 1][1];
              data[ii - 1][1] = data[ii][1];
              data[ii][1] = min;
              min = data[ii - 1][2];
              data[ii - 1][2] = data[ii][2];
              data[ii][2] = min;
              
            }
          }
        }
        // The logger model, serial, rating, current time and source file name go onto the
        // certificate.
        cpc.createPCalCertificate(fullpath, dataset.getLoggerModel(), dataset.getLoggerSerial().toString(), data, gauageRating, new LocalDateTime(),
            dataset.getFilename());
      }
    }
  }
  
  /**
   * Fits new coefficients from every row that has both a sample index and a true value, and shows
   * them. It needs calibrationOrder + 1 such points, except that one-point mode builds a second
   * point from the current calibration. On success it enables the copy and certificate buttons and
   * computes residuals. Without enough points it blanks the boxes and clears the residuals.
   */
  protected void calculateCoefficients() {
    String errorMessage = "";

    // totalcalpts sizes rawdata and realdata, so they are rebuilt on every call.
    Integer totalcalpts = 0;
    for (int z = 0; z < calPoints; z++) {
      if (calibrationData[z][3] != null && calibrationData[z][0] != null) {
        totalcalpts++;
      }
    }

    // When no row has both a sample index and a real value, the coefficients and residuals are
    // cleared and the buttons disabled.
    if (totalcalpts > 0) {
      rawdata = new double[totalcalpts];
      realdata = new double[totalcalpts];

      // With raw values shown, column 1 already holds raw averages and is used as is.
      if (toggleRawChannel.getSelection()) {
        int findIndex = 0;
        for (int zz = 0; zz < calPoints; zz++) {
          if (calibrationData[zz][3] != null && calibrationData[zz][0] != null) {
            rawdata[findIndex] = (Double) calibrationData[zz][1];
            realdata[findIndex] = (Double) calibrationData[zz][3];
            findIndex++;
          }
        }
      } else {
        // Otherwise column 1 holds engineering values, so the raw average is recomputed from the
        // raw channel over the calnstat samples ending at each point.
        try {
          int tempfoundIndex = 0;

          for (int i = 0; i < calPoints; i++) {
            double avgValCal = 0;
            Integer currIndex = (Integer) calibrationData[i][0];
            if (currIndex != null && calibrationData[i][3] != null) {
              IRuskinChannel rchan = this.dataset.getRawChannel(this.channelIndx);
              // A point too near the start, or a null or NaN raw sample, stops the whole method
              // and leaves the boxes showing the previous result. Double.equals, unlike ==, treats
              // NaN as equal to NaN, so NaN samples are caught.
              if (currIndex < calnstat) {
                return;
              }

              final ArrayList<Double> rawItems = new ArrayList<Double>();
              for (int j = 0; j < calnstat; j++) {
                if (rchan.getY(currIndex - j) == null || rchan.getY(currIndex - j).equals(Double.NaN)) {
                  return;
                }

                rawItems.add((Double) rchan.getY(currIndex - j));
              }

              final Double[] avgStdsRaw = StandardDeviation.calculateAVGandSTD(rawItems);
              avgValCal = avgStdsRaw[0];

              rawdata[tempfoundIndex] = avgValCal;
              realdata[tempfoundIndex] = (Double) calibrationData[i][3];

              tempfoundIndex++;
            }
          }
        } catch (Exception e) {
          debugLogger.error(e.getMessage());
        }
      }

      double[] newcal;
      // A linear fit needs two points.
      if ((calibrationOrder == 1) && (rawdata.length < 2)) {
        // The returned feedback text becomes the boxes' tooltip.
        if (isSinglePointCalibration == false) {
          errorMessage = setUserFeedback();
          newcal = null;
          for (int z = 0; z < calibrationData.length; z++) {
            calibrationData[z][4] = null;
          }

        } else {
          // the second point is derived from the current calibration at the opposite end of the 0-100 range
          final double[] rawdata2 = new double[2];
          // The second pair takes the raw value from the inverse of the current linear calibration
          // and true value 100 when row 0 is 0 (or 0 otherwise). Example: c0 = -5, c1 = 50, row 0
          // at 0: second pair (2.1, 100.0).
          final double[] realdata2 = new double[2];
          final Double[] currentcoef = ((MeasuredChannel) this.dataset.getMeasuredChannel(this.channelIndx)).getCalibration().getCoefficients();
          // Any true value below 1 counts as the 0 end.
          if ((Double) calibrationData[0][3] < 1) {
            rawdata2[0] = (100.0 - currentcoef[0]) / currentcoef[1];
            realdata2[0] = 100.0;
          } else {
            rawdata2[0] = (0.0 - currentcoef[0]) / currentcoef[1];
            realdata2[0] = 0.0;
          }

          rawdata2[1] = rawdata[0];
          realdata2[1] = realdata[0];

          newcal = GenerateCalibrationCoefficients.CalculateCoefficients(rawdata2, realdata2, isTempChannel, calibrationOrder);
        }
      } else if (((calibrationOrder == 2) && (rawdata.length < 3))
          || ((calibrationOrder == 3) && (rawdata.length < 4))) {
        // Quadratic needs 3 points and cubic 4.
        newcal = null;
        for (int z = 0; z < calibrationData.length; z++) {
          calibrationData[z][4] = null;
        }
        if (calibrationOrder == 2) {
          errorMessage = setUserFeedback();
        } else {
          errorMessage = setUserFeedback();
        }
      } else {
        newcal = GenerateCalibrationCoefficients.CalculateCoefficients(rawdata, realdata, isTempChannel, calibrationOrder);
      }

      // Shorter results are padded with 0.0, so a linear fit shows c0, c1, 0, 0 and the cubic
      // residual formulas still work.
      for (int i = 0; i < newCals.length; i++) {
        if (newcal == null) {
          newCals[i].setText(emptyPlaceholder);
          newCals[i].setToolTipText(errorMessage);
          newCoeffs[i] = null;
        } else {
          if (i < newcal.length) {
            newCals[i].setText(StandardDeviation.formatEngineeringNotation(newcal[i]));
            newCoeffs[i] = newcal[i];
            newCals[i].setToolTipText("");
          } else {
            newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
            newCoeffs[i] = 0.0;
            newCals[i].setToolTipText("");
          }
        }
      }
      caltabMainComp.layout(true);
      newCalComp.layout(true);

      // Residuals are computed only when a fit exists, since their formulas read all four
      // newCoeffs.
      if (newcal != null) {
        copy.setEnabled(true);
        if (this.createPCalCertificateButton!= null) {
          this.createPCalCertificateButton.setEnabled(true);
        }
        setUserFeedback();
        calculateResiduals();
      } else {
        copy.setEnabled(false);
        if (this.createPCalCertificateButton != null) {
          this.createPCalCertificateButton.setEnabled(false);
        }
        setUserFeedback();
      }

      calibrationTableViewer.refresh();
    } else if (copy != null && !copy.isDisposed()) {
      // Runs only once the calibration section has built the copy button and it is not disposed.
      for (int i = 0; i < newCals.length; i++) {
        newCals[i].setText(emptyPlaceholder);
        newCoeffs[i] = null;
      }
      for (int z = 0; z < calibrationData.length; z++) {
        calibrationData[z][4] = null;
      }
      copy.setEnabled(false);
      if (this.createPCalCertificateButton != null) {
        this.createPCalCertificateButton.setEnabled(false);
      }
      setUserFeedback();
      calibrationTableViewer.refresh();
    }
  }

  /**
   * Residual = fitted value of column 1 minus the true value. For non-temperature channels the fit
   * is the polynomial c0 + c1·x + c2·x² + c3·x³; e.g. c0 = 1, c1 = 2, x = 3 and a true value of
   * 6.5 give 0.5. For temperature, X = ln(1/x - 1), and the result is 1 / poly(X) - 273.15, a
   * Kelvin result turned into Celsius.
   */
  protected void calculateResidualsWithRaw() {
    for (int i = 0; i < calPoints; i++) {
      if (calibrationData[i][1] != null && calibrationData[i][3] != null) {
        if (isTempChannel) {
          // Requires 0 < x < 1, otherwise the logarithm gives NaN.
          Double X = Math.log(1 / ((Double) calibrationData[i][1]) - 1);
          calibrationData[i][4] = 1 / (this.newCoeffs[0] + this.newCoeffs[1] * X + this.newCoeffs[2] * X * X + this.newCoeffs[3] * X * X * X) - 273.15;
          calibrationData[i][4] = (Double) calibrationData[i][4] - (Double) calibrationData[i][3];
        } else {
          // Rows with no sample index but with columns 1 and 3 set, such as the derived one-point
          // row 1, also get a residual here.
          calibrationData[i][4] = this.newCoeffs[0] + this.newCoeffs[1] * (Double) calibrationData[i][1] + this.newCoeffs[2] * (Double) calibrationData[i][1]
              * (Double) calibrationData[i][1] + this.newCoeffs[3]
                  * (Double) calibrationData[i][1] * (Double) calibrationData[i][1] * (Double) calibrationData[i][1];
          calibrationData[i][4] = (Double) calibrationData[i][4] - (Double) calibrationData[i][3];
        }
      }
    }
  }

  /**
   * Outside raw mode, recomputes each point's raw average from the raw channel, as
   * calculateCoefficients does, then applies the same formulas as calculateResidualsWithRaw. A
   * short window or a null sample stops the loop, keeping the residuals already written.
   */
  protected void calculateResiduals() {
    if (!toggleRawChannel.getSelection()) {
      try {
        for (int i = 0; i < calPoints; i++) {
          double totalRawCal = 0;
          double avgValCal = 0;

          Integer currIndex;
          currIndex = (Integer) calibrationData[i][0];
          if (currIndex != null && calibrationData[i][3] != null) {
            IRuskinChannel rchan = this.dataset.getRawChannel(this.channelIndx);
            if (currIndex < calnstat) {
              return;
            }

            for (int ii = 0; ii < calnstat; ii++) {
              Number y = rchan.getY(currIndex - ii);
              if (y == null) {
                return;
              }

              totalRawCal += y.doubleValue();
            }

            // Plain mean of the calnstat raw samples ending at the point.
            avgValCal = totalRawCal / calnstat;

            if (isTempChannel) {
              Double X = Math.log(1 / avgValCal - 1);
              calibrationData[i][4] = 1 / (this.newCoeffs[0] + this.newCoeffs[1] * X + this.newCoeffs[2] * X * X + this.newCoeffs[3] * X * X * X) - 273.15;
              calibrationData[i][4] = (Double) calibrationData[i][4] - (Double) calibrationData[i][3];
            } else {
              calibrationData[i][4] = this.newCoeffs[0] + this.newCoeffs[1] * avgValCal + this.newCoeffs[2] * avgValCal * avgValCal
                  + this.newCoeffs[3] * avgValCal * avgValCal * avgValCal;
              calibrationData[i][4] = (Double) calibrationData[i][4] - (Double) calibrationData[i][3];
            }
          }
        }
      } catch (Exception e) {
        debugLogger.error(e.getMessage());
      }
    } else {
      calculateResidualsWithRaw();
    }
  }

  /**
   * Has no effect.
   */
  public void setWavesEnabled(boolean wavesEnabled) {
    // NOOP
  }

  /**
   * Applies the raw checkbox to the chart and reselects the channel with the same duplicate-name
   * matching as ChannelSelectionAdapter. It then recomputes columns 1 and 2 of every row from the
   * raw or engineering channel, so their units follow the display. Finally it refits and selects
   * the main tab then the calibration tab.
   */
  private void toggleRawChannels() {
    this.chartPanel.setRawChannels(toggleRawChannel.getSelection());
    showRawChannels = toggleRawChannel.getSelection();
    final int cc = this.dataset.getMeasuredChannelCount();
    Integer channelIndexWithinGroup = channels.getSelectionIndex();
    String selectedItemName = channels.getItem(channelIndexWithinGroup);

    // Same position matching as in ChannelSelectionAdapter.
    Integer channelIndexOfSameSubtypes = 0;
    Boolean manyInGroup = false;
    for (int ii = 0; ii < channels.getItemCount(); ii++) {
      if (ii < channelIndexWithinGroup && channels.getItem(ii).equals(selectedItemName)) {
        channelIndexOfSameSubtypes++;
        manyInGroup = true;
      } else if (channels.getItem(ii).equals(selectedItemName) && ii > channelIndexWithinGroup) {
        manyInGroup = true;
      }
    }

    ChannelKeyEnum c = ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT;
    ChannelKeyEnum vals[] = ChannelKeyEnum.values();
    for (ChannelKeyEnum ke : vals) {
      if (ke.getCalibrationName().equals(selectedItemName)) {
        c = ke;
        break;
      }
    }

    int foundIndex = 0;
    for (int i = 0; i < cc; i++) {

      if (manyInGroup) {
        if (this.dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(selectedItemName)) {
          if (foundIndex == channelIndexOfSameSubtypes.intValue()) {
            chartPanel.showOnlyChannel(i);
            channelIndx = i;
            break;
          }
          foundIndex++;
        }
      } else {

        if (selectedItemName.equals(this.dataset.getMeasuredChannel(i).getType().getCalibrationName())) {
          chartPanel.showOnlyChannelType(this.dataset.getMeasuredChannel(i).getType());
          channelIndx = i;
          break;
        }
      }
    }
    // A point too near the start, or a null or NaN sample, stops the row loop but skips only the
    // rest of the try block; the refit below still runs.
    try {
      for (int i = 0; i < calPoints; i++) {
        double avgValCal = 0;
        Integer currIndex;
        currIndex = (Integer) this.calibrationData[i][0];
        if (currIndex != null) {
          IRuskinChannel rchan;
          // The chart's raw flag, just set from the checkbox, decides which channel is read.
          if (this.chartPanel.isRawChannels()) {
            rchan = this.dataset.getRawChannel(this.channelIndx);
          } else
            rchan = this.dataset.getMeasuredChannel(this.channelIndx);
          if (currIndex < calnstat) {
            return;
          }

          final ArrayList<Double> rawItems = new ArrayList<Double>();
          for (int j = 0; j < calnstat; j++) {
            if (rchan.getY(currIndex - j) == null || rchan.getY(currIndex - j).equals(Double.NaN)) {
              return;
            }

            rawItems.add((Double) rchan.getY(currIndex - j));
          }

          final Double[] avgStdsRaw = StandardDeviation.calculateAVGandSTD(rawItems);
          avgValCal = avgStdsRaw[0];
          this.calibrationData[i][0] = currIndex;
          this.calibrationData[i][1] = avgValCal;
          this.calibrationData[i][2] = avgStdsRaw[1];
        }
      }
      // In one-point mode, row 1 is derived again for the new unit: its raw value comes from the
      // current calibration when raw values are shown, and is 100 or 0 otherwise.
      if (this.isSinglePointCalibration) { // update raw value if needed
        final Double[] currentcoef = ((MeasuredChannel) this.dataset.getMeasuredChannel(this.channelIndx)).getCalibration().getCoefficients();
        if (this.chartPanel.isRawChannels()) {
          if ((Double) this.calibrationData[0][3] < 1) {
            this.calibrationData[1][1] = (100.0 - currentcoef[0]) / currentcoef[1];
          } else {
            this.calibrationData[1][1] = (0.0 - currentcoef[0]) / currentcoef[1];
          }
        } else if ((Double) this.calibrationData[0][3] < 1) {
          this.calibrationData[1][1] = 100.0;
        } else {
          this.calibrationData[1][1] = 0.0;
        }
      }
    } catch (Exception e) {
      debugLogger.error(e.getMessage());
    }
    // The refit uses the recomputed columns.
    calculateCoefficients();
    if (calibrationTableViewer != null) {
      calibrationTableViewer.refresh();
    }
    // Selecting main and then calibration makes the folder show the changed calibration tab.
    this.folder.layout();
    this.folder.setSelection(mainTab);
    this.folder.setSelection(calibrationTab);
  }

  /**
   * Makes the calibration spinner value both calnstat and nstat and pushes it to the chart. It
   * then recomputes every row's average and deviation over the new window, without refitting.
   */
  private void updateNstat() {
    calnstat = calSpinner.getSelection();
    nstat = calnstat;
    this.getChartPanel().setSTDSampleSize(Integer.parseInt(calSpinner.getText()));
    getChartPanel().setNStat(calnstat);
    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
    getChartPanel().forceRedraw();
    // Two rounds of display-change event and redraw.
    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
    getChartPanel().forceRedraw();
    try {
      // A point too near the start, or a null or NaN sample, returns before the viewer refresh.
      for (int i = 0; i < calPoints; i++) {
        double avgValCal = 0;
        Integer currIndex;
        currIndex = (Integer) calibrationData[i][0];
        if (currIndex != null) {
          IRuskinChannel rchan;
          if (this.chartPanel.isRawChannels()) {
            rchan = this.dataset.getRawChannel(this.channelIndx);
          } else
            rchan = this.dataset.getMeasuredChannel(this.channelIndx);
          if (currIndex < calnstat) {
            return;
          }

          final ArrayList<Double> rawItems = new ArrayList<Double>();
          for (int ii = 0; ii < calnstat; ii++) {
            if (rchan.getY(currIndex - ii) == null || rchan.getY(currIndex - ii).equals(Double.NaN)) {
              return;
            }

            rawItems.add((Double) rchan.getY(currIndex - ii));
          }

          final Double[] avgStdsRaw = StandardDeviation.calculateAVGandSTD(rawItems);
          avgValCal = avgStdsRaw[0];
          calibrationData[i][0] = currIndex;
          calibrationData[i][1] = avgValCal;
          calibrationData[i][2] = avgStdsRaw[1];
        }
      }
    } catch (Exception e) {
      debugLogger.error("***************** " + e.getMessage());
    }
    if (calibrationTableViewer != null) {
      calibrationTableViewer.refresh();
    }
  }

  /**
   * true removes the panel's content. false rebuilds the folder the same way as the constructor,
   * with only the main tab filled.
   */
  @Override
  public void setDepthMode(Boolean dm) {
    // Disposing tab1MainComp also removes the preference and series listeners.
    if (dm) {
      this.tab1MainComp.dispose();
      this.folder.dispose();
    } else {
      setLayout(new GridLayout(1, false));
      folder = new TabFolder(this, SWT.NONE);
      GridLayout layout = new GridLayout();
      folder.setLayout(layout);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      folder.setLayoutData(data);
      folder.addSelectionListener(folderSelectionListener);
      createMainSectionTab();
      if (!live) {
        createWavesSectionTab();
        createCalibrationSectionTab();
      }
      parent.layout();
    }
  }

  /**
   * exclude = true with a zero width hint takes the folder out of the parent's layout rather than
   * only hiding it.
   */
  public void hideDataComposite() {
    folder.setVisible(false);
    GridData data = new GridData();
    data.widthHint = 0;
    data.exclude = true;
    folder.setLayoutData(data);
    folder.layout(true);
    parent.layout(true);
  }

  /**
   * Puts the folder back in the layout. If the calibration tab is the one selected, its content is
   * built again with fillCalibrationSection.
   */
  public void showDataComposite() {
    folder.setVisible(true);
    GridLayout layout = new GridLayout();
    folder.setLayout(layout);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.exclude = false;
    folder.setLayoutData(data);
    folder.layout(true);
    parent.layout(true);
    if (this.folder.getItem(this.folder.getSelectionIndex()).getText().equals(Messages.DataComposite_CALIBRATION_TAB_TITLE)) {
      fillCalibrationSection();
    }
  }
  
  /**
   * Picks the help text for the calibration tab, shows it and returns it; calculateCoefficients
   * uses the return as a tooltip. It reads the one-point checkbox, calPointsList and whether
   * newCals[0] still shows the placeholder.
   */
  protected String setUserFeedback() {
    String text = "";
    // In one-point mode the result depends only on whether a coefficient is shown and row 0 has a
    // true value.
    if (this.singlePointCalibration.getSelection()) {
      if (this.newCals[0].getText().equals(this.emptyPlaceholder) || this.calibrationData[0][3] == null) {
        text = Messages.DataComposite_CALIBRATION_DROPDOWN_HELP;
      } else {
        text = Messages.DataComposite_NEW_CALIBRATION_COMPUTED;
      }
    } else if (calPointsList == null || calPointsList.size() < this.calibrationOrder + 1) {
      // Example: a linear order needs 2 points, so the message is formatted with 2 and "linear".
      Integer minPointsForCalibration = this.calibrationOrder + 1;
      text = String.format(Locale.ENGLISH, Messages.DataComposite_MIN_SAMPLES_FOR_CALIBRATION, minPointsForCalibration,
          this.calibrationOrderCombo.getItem(this.calibrationOrder - 1));
    } else {
      // Enough points but no fit yet means some true values are still missing.
      if (newCals[0].getText().equals(this.emptyPlaceholder)) text = Messages.DataComposite_FILL_REAL_VALUES;
      else text = Messages.DataComposite_NEW_CALIBRATION_COMPUTED;
    }
    this.userFeedback.setText(text);
    return this.userFeedback.getText();
  }

  /**
   * Fills the main table for one sample index: each channel's value, hex value in raw mode, and
   * average and deviation over the nstat samples ending there. It also shows the sample number
   * minus the breaks before it, and the sample time. syncExec runs the work on the UI thread and
   * waits for it. When the calibration tab is active, the selected calibration row is updated too.
   */
  public void updateValuesAtSample(final int sampleIndex) {
    // Stores the sample index in the shared lastvalue that updateValuesAtMouse(null) reads back.
    lastvalue = sampleIndex;
    
    final String format = this.chartPanel.isRawChannels() ? "%.7f" : "%.4f"; //$NON-NLS-1$ //$NON-NLS-2$
    final XYPlot xyplot = this.chartPanel.getChart().getXYPlot();
    if (xyplot.getDatasetCount() < 1) {
      return;
    }
    final XYDataset dset = xyplot.getDataset(0);
    final List<IRuskinChannel> allChannels = this.chartPanel.getAllChannels();
    final int count = allChannels.size();
    
    // Every widget access below happens inside this runnable.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      
      public void run() {
        String[] valuesString = new String[count];
        String[] hexString = new String[count];
        String[] averageString = null;
        String[] stddevString = null;
        
        // The copy arrays are replaced on every update, so copies always come from the latest
        // sample.
        valCopy = new String[count];
        hexCopy = new String[count];
        avrCopy = new String[count];
        stdCopy = new String[count];
        if (statistics) {
          averageString = new String[count];
          stddevString = new String[count];
        }
        
        // A negative index blanks the values and labels.
        if (sampleIndex < 0) {
          for (int i = 0; i < count; i++) {
            valuesString[i] = "-";
            if (chartPanel.isRawChannels() && !statistics) hexString[i] = "-";
            if (statistics) {
              averageString[i] = "-";
              stddevString[i] = "-";
            }
            if (null != sample && null != time) {
              sample.setText("-");
              time.setText("-");
            }
          }
        } else {
          // subtract breaks from the displayed sample number
          ArrayList<Break> breaks = dataset.getBreaks();
          // A first break starting at or before the logging start is dropped and not counted.
          if (breaks.size() > 0 && dataset.getLoggingStart().toDateTime().getMillis() >= breaks.get(0).getStart()) {
            // skip a beginning break
            breaks.remove(0);
          }
          // Breaks are counted by time: each one starting at or before this sample's x value
          // lowers the displayed number. Example: index 500 with two such breaks shows 498.
          double x2sampleindex = dset.getX(0, sampleIndex).doubleValue();
          int breakCount = 0;
          for (Break b : breaks) {
            if (b.getStart() <= x2sampleindex) {
              breakCount++;
            }
          }
          debugLogger.trace("Setting data view sample to sampleIndex " + sampleIndex + " - breakCount " + breakCount);
          if (null != sample) sample.setText(String.valueOf(sampleIndex - breakCount));
          
          // In channel plot mode the x axis is not time, so the time label is not updated.
          if (!DataComposite.this.chartPanel.isChannelPlotMode()) {
            double x2 = xyplot.getDataset(0).getX(0, sampleIndex).doubleValue();
            if (null != time) time.setText(formatter.format(new Date((long) x2)));
          }
          
          int channelNumber = 0;
          Boolean noTimeStampFound = true;
          // Rows follow the chart's channel order, the same order setupChannels used.
          for (IRuskinChannel c : allChannels) {
            if (c.getItemCount() > sampleIndex) {
              
              Number yvalue = c.getY(sampleIndex);
              // Double.equals matches NaN, so missing and NaN samples both show "-".
              if (null == yvalue || yvalue.equals(Double.NaN)) {
                valuesString[channelNumber] = "-";
                valCopy[channelNumber] = "-";
              } else {
                noTimeStampFound = false;
                valuesString[channelNumber] = String.format(Locale.ENGLISH, format, yvalue);
                valCopy[channelNumber] = String.format(Locale.ENGLISH, "%.7f", yvalue);
              }
              
              // The dataset converts each value to hex for the raw column.
              if (chartPanel.isRawChannels() && !statistics) {
                if (yvalue == null || yvalue.equals(Double.NaN)) {
                  hexString[channelNumber] = "-";
                  hexCopy[channelNumber] = "-";
                  if (yvalue == null) {
                    if (sample != null && time != null) {
                      sample.setText("-");
                      time.setText("-");
                    }
                  }
                } else {
                  double doublevalue = yvalue.doubleValue();
                  hexString[channelNumber] = dataset.valueToHex(doublevalue);
                  hexCopy[channelNumber] = hexString[channelNumber];
                }
              }
              try {
                if (statistics) {
                  boolean isInterval = false;
                  ArrayList<Double> items = new ArrayList<Double>();
                  // The average needs sampleIndex >= nstat, e.g. index 99 with nstat 100 shows
                  // "-".
                  if (sampleIndex >= nstat) {
                    for (int i = 0; i < nstat; i++) {
                      if (null == c.getY(sampleIndex - i) || c.getY(sampleIndex - i).equals(Double.NaN)) {
                        isInterval = true;
                        break;
                      } else items.add((Double) c.getY(sampleIndex - i));
                    }
                  } else {
                    isInterval = true;
                  }
                  
                  if (isInterval) {
                    averageString[channelNumber] = "-";
                    avrCopy[channelNumber] = "-";
                    stddevString[channelNumber] = "-";
                    stdCopy[channelNumber] = "-";
                  } else {
                    // Here the deviation uses the same decimal format as the value.
                    final Double[] avgStd = StandardDeviation.calculateAVGandSTD(items);
                    double avg = avgStd[0];
                    double std = avgStd[1];
                    
                    averageString[channelNumber] = String.format(Locale.ENGLISH, format, avg);
                    avrCopy[channelNumber] = String.format(Locale.ENGLISH, "%.7f", avg);
                    
                    stddevString[channelNumber] = String.format(Locale.ENGLISH, format, std);
                    stdCopy[channelNumber] = String.format(Locale.ENGLISH, "%.7f", std);
                  }
                }
              } catch (Exception e) {
                debugLogger.error(e.getMessage());
              }
              channelNumber++;
            } else {
              valuesString[channelNumber] = "-";
              if (statistics) {
                averageString[channelNumber] = "-";
                stddevString[channelNumber] = "-";
              }
            }
          }
          // When no channel had a value at this index, the sample and time labels are blanked.
          if (noTimeStampFound) {
            sample.setText("-");
            time.setText("-");
          }
        }
        
        setValues(valuesString, 1);
        // The calibration row is updated only while the calibration tab is active and a channel is
        // chosen.
        if (DataComposite.this.channelIndx != null && calibrationSelected) {
          updateCalbrationPoints(sampleIndex);
        }
        // The hex column is index 3 when the live column is present, otherwise 2.
        if (chartPanel.isRawChannels() && !statistics && live) {
          setValues(hexString, 3);
        } else if (chartPanel.isRawChannels() && !statistics) {
          setValues(hexString, 2);
        }
        if (statistics) {
          if (live) {
            setValues(averageString, 3);
            setValues(stddevString, 4);
          } else {
            setValues(averageString, 2);
            setValues(stddevString, 3);
          }
        }
        
        if (null != cursor) {
          cursor.update();
          cursor.redraw();
        }
      }
    });
    
  }
  
  /**
   * Averages calnstat samples ending at sampleIndex on the calibration channel, raw or engineering
   * as displayed. The average goes into the selected calibration row if that row is checked, and
   * the markers are rebuilt from every row. A missing sample or a too-short window returns before
   * the refit at the end.
   */
  public void updateCalbrationPoints(final int sampleIndex) {
    lastvalue = sampleIndex;

    // This local plot is the chart's XYPlot, not the plot field.
    final XYPlot plot = this.chartPanel.getChart().getXYPlot();

    if (plot.getDatasetCount() < 1) {
      return;
    }

    final XYDataset dset = plot.getDataset(0);
    
    // The labels are set here too, with the same break counting as updateValuesAtSample.
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      @Override
      public void run() {
        if (sampleIndex >= 0) {
          // subtract breaks from the displayed sample number
          ArrayList<Break> breaks = dataset.getBreaks();
          
          if (breaks.size() > 0 && dataset.getLoggingStart().toDateTime().getMillis() >= breaks.get(0).getStart()) {
            // skip a beginning break
            breaks.remove(0);
          }
          double x2sampleindex = dset.getX(0, sampleIndex).doubleValue();
          int breakCount = 0;
          
          for (Break b : breaks) {
            if (b.getStart() <= x2sampleindex) {
              breakCount++;
            }
          }
          debugLogger.trace("Setting data view sample to sampleIndex " + sampleIndex + " - breakCount " + breakCount);
          sample.setText(String.valueOf(sampleIndex - breakCount));
          
          if (!DataComposite.this.chartPanel.isChannelPlotMode()) {
            final double x2 = plot.getDataset(0).getX(0, sampleIndex).doubleValue();
            time.setText(formatter.format(new Date((long) x2)));
          }
          final IRuskinChannel mchan;
          if (DataComposite.this.chartPanel.isRawChannels()) {
            mchan = DataComposite.this.dataset.getRawChannel(DataComposite.this.channelIndx);
          } else
            mchan = DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx);
          // A null sample at the cursor returns without updating or refitting.
          if (mchan.getY(sampleIndex) == null) {
            return;
          }
          try {
            double avgValCal = 0;
            
            // A window would reach before the first sample, e.g. index 5 with calnstat 10.
            if (sampleIndex < calnstat) {
              return;
            }
            
            final ArrayList<Double> rawItems = new ArrayList<Double>();
            for (int i = 0; i < calnstat; i++) {
              if (mchan.getY(sampleIndex - i) == null || mchan.getY(sampleIndex - i).equals(Double.NaN)) {
                return;
              }
              rawItems.add((Double) mchan.getY(sampleIndex - i));
            }
            
            final Double[] avgStdsRaw = StandardDeviation.calculateAVGandSTD(rawItems);
            avgValCal = avgStdsRaw[0];
            double stddevCal = avgStdsRaw[1];
            // Only a checked, selected row receives the new point; otherwise the row stays
            // unchanged.
            if (calibrationTable.getSelectionCount() > 0) {
              int selIndex = calibrationTable.getSelectionIndex();
              if (calibrationTable.getItem(selIndex).getChecked() == true) {
                // Column 3 (the true value) is kept, so moving a point leaves its true value in
                // place.
                calibrationData[selIndex][0] = sampleIndex;
                calibrationData[selIndex][1] = avgValCal;
                calibrationData[selIndex][2] = stddevCal;
                
                calibrationTableViewer.refresh();
                TableItem items[] = calibrationTable.getItems();
                // The markers are rebuilt from every row's data, not only the one changed.
                calPointsList = new ArrayList<Integer>();
                for (int i = 0; i < calPoints; i++) {
                  final Object[] data = (Object[]) items[i].getData();
                  if (data[0] != null) {
                    calPointsList.add((Integer) data[0]);
                  }
                }
                final Integer cp[] = new Integer[calPointsList.size()];
                for (int i = 0; i < cp.length; i++) {
                  cp[i] = calPointsList.get(i);
                }
                getChartPanel().setCalibrationPoints(cp);
                setUserFeedback();
              }
              
            }
          } catch (Exception e) {
            debugLogger.error(e.getMessage());
          }
        }
        // Refits after every cursor move that reaches this point, so the coefficients follow the
        // points.
        calculateCoefficients();
      }
    });
  }

  /**
   * Converts a mouse x coordinate to the nearest sample index and shows that sample.
   */
  @Override
  public void updateValuesAtMouse( final Integer mouseXCoordinate ) {
    // null reuses lastvalue; only a real coordinate is stored back.
    int mouseX = ( null == mouseXCoordinate ) ? DataComposite.lastvalue : mouseXCoordinate.intValue();
    if ( mouseXCoordinate != null ) {
      DataComposite.lastvalue = mouseXCoordinate;
    }
    // In channel plot mode the domain axis is drawn on the left, so the edge passed to
    // java2DToValue changes with the mode.
    RectangleEdge position = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
    double x = getChartPanel().getChart().getXYPlot().getDomainAxis().
        java2DToValue( mouseX, SWTUtils.toAwtRectangle( getChartPanel().getScreenDataArea() ), position );
    // The data value under the pointer is snapped to the nearest sample of the first dataset.
    int sample = DataSetUtils.findNearestSampleValue( this.chartPanel.getChart().getXYPlot().getDataset( 0 ), x );
    this.updateValuesAtSample( sample );
  }

  /**
   * Recolours table rows when one of the channel colour preferences changes.
   */
  @Override
  public void propertyChange(Preferences.PropertyChangeEvent event) {
    if (this.isDisposed()) {
      return;
    }
    String property = event.getProperty();
    int indx = Arrays.asList(PreferenceConstants.CHANNELS_KEY).indexOf(property);
    IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();
    // Properties other than channel colour keys are ignored.
    if (indx < 0) {
      return;
    }
    int cc = this.dataset.getEngineeringChannelCount();
    for (int i = 0; i < cc; i++) {
      TableItem[] items = this.dataTable.getItems();
      TableItem item = null;
      // Rows whose position modulo 8 equals the key's index use that key, matching setupChannels.
      if (i % 8 == indx) {
        String code = PreferenceConstants.CHANNELS_KEY[indx];
        Color color = this.colorRegistry.get(code);
        if ((color == null) || (color.isDisposed())) {
          RGB rgb = StringConverter.asRGB(store.getString(code));
          this.colorRegistry.put(code, rgb);
          color = this.colorRegistry.get(code);
        }
        item = items[i];
        item.setForeground(color);
      }
    }
  }
  
  /**
   * Reacts to chart display changes: CURSOR and KEY refresh the values, RAW_TOGGLE rebuilds the
   * table. A disposed panel ignores them.
   */
  @Override
  public void displayChanged(DisplayChangeEvent dce) {
    if (this.isDisposed()) {
      return;
    }
    switch (dce.getType()) {
      case CURSOR:
        // For CURSOR events, the event type's value is passed on as the mouse x coordinate.
        updateValuesAtMouse((Integer) dce.getType().getValue());
        break;
      case KEY:
        Integer crosshairLine=null;
        IScrollableObject sco=dce.getSco();
        if(null != sco){
          // Keyboard moves use the chart panel's trace line sample when it has one.
          crosshairLine = ((RuskinChartPanel) sco).getVerticalTraceLineItem();
          if(crosshairLine != null){
            updateValuesAtSample(crosshairLine);
          }
        }
        break;
      case RAW_TOGGLE:
        // Raw mode changes which columns exist, so both columns and rows are rebuilt.
        resetTable();
        break;
      default:
        break;
    }

  }

  /**
   * Every change of the first measured series refreshes the live last value and averages.
   */
  @Override
  public void seriesChanged(SeriesChangeEvent arg0) {
    updateLastChannelValues();
  }

  public boolean isStatistics() {
    return this.statistics;
  }

  /**
   * Only stores the flag; the columns change on the next setupColumns.
   */
  public void setStatistics(boolean statistics) {
    this.statistics = statistics;
  }

  public int getNstat() {
    return this.nstat;
  }

  /**
   * Only stores the window; the chart panel is not told until another path calls setNStat.
   */
  public void setNstat(int nstat) {
    this.nstat = nstat;
  }

}
