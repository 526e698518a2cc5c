/*
 * Shows an instrument's calibration coefficients in an editable table on one tab and its stored
 * calibration history on a second tab. createFormContent builds the tabs and then calls update,
 * which starts an UpdateThread; while the page is active, that thread polls the logging and
 * download state once a second and posts its UI changes with asyncExec. viewUpdate reads the
 * instrument's coefficients into rows of [time, name, C1..Cn], with an optional conductivity
 * correction row at the end. Cell edits, clipboard paste, revert and store all work on those rows
 * and compare them with the calibrations array to decide whether Store and Revert are enabled.
 * History retrieval and the expiry check set pauseThread so that the poller stops querying the
 * instrument while they run.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.actions.RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.filewriters.HistoryFileDataWriter;
import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * An editor page bound to one ClientLoggerModel. Most of its state is kept in fields shared by the
 * UI thread, the polling thread and the history retrieval thread.
 */
public class InstrumentCalibrationPage extends FormPage {

	/**
	 * Shared by the page and every inner class, including the worker threads, for error and
	 * progress logging.
	 */
	protected Logger debugLogger = Log4JLogger.getClientLogger();
	private static final String CONDUCTIVITY_CORRECTION = Messages.ConductivityCorrection;
	/**
	 * The localized strings below are read into static fields once, when the class is initialized.
	 * A later change to the Messages fields is not seen here.
	 */
	private static String CAL_COEFFS_MUST_BE_NUMERIC = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CAL_COEFFS_MUST_BE_NUMERIC;
	private static String CALIBRATION_HISTORY_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CALIBRATION_HISTORY_LABEL;
	private static String CLIPBOARD_CONTENTS_NOT_VALID = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CLIPBOARD_CONTENTS_NOT_VALID;
	private static String CLIPBOARD_ROWS = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CLIPBOARD_ROWS;
	private static String COLUMN_NUMBER = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_COLUMN_NUMBER;
	private static String COLUMNS = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_COLUMNS;
	private static String COPY_CAL_TABLE = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_COPY_CAL_TABLE;
	private static String COPY_FROM_SELECTED_ROW = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_COPY_FROM_SELECTED_ROW;
	private static String COPY_FROM_SELECTED_EPISODE = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_COPY_FROM_SELECTED_EPISODE;
	private static String NON_NUMERIC_INPUT = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_NON_NUMERIC_INPUT;
	private static String OF_ROW_NUMBER = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_OF_ROW_NUMBER;
	private static String OK_BUTTON = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_OK_BUTTON;
	private static String PASTE_CAL_TABLE = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_PASTE_CAL_TABLE;
	private static String PASTE_COULD_NOT_COMPLETE = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_PASTE_COULD_NOT_COMPLETE;
	private static String PASTE_TO_SELECTED_ROW = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_PASTE_TO_SELECTED_ROW;
	private static String REQUIRES = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_REQUIRES;
	private static String REVERT_CALIBRATION = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;
	private static String ROW_NUMBER = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_ROW_NUMBER;
	private static String ROW_SELECTION = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_ROW_SELECTION;
	private static String ROWS = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_ROWS;
	private static String STORE_CALIBRATION = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_STORE_CALIBRATION;
	private static String UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING;
	private static String WAIT_FOR_RETRIEVAL_OF_CAL_HISTORY = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_WAIT_FOR_RETRIEVAL_OF_CAL_HISTORY;
	private static String FAILED_TO_GET_CALIBRATION_HISTORY = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_FAILED_TO_GET_CALIBRATION_HISTORY;
	private static String UPDATE_CALIBRATION_HISTORY = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_UPDATE_CALIBRATION_HISTORY;
	private static String RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL;

	private static String RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON;

	private static String STORE_CALIBRATION_FEEDBACK = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;
	private static String SENSOR_REQUIRES_CALIBRATION_WARNING = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING;
	private static String SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP;
	private static String SENSOR_CALIBRATION_INFO_TOOLTIP = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_INFO_TOOLTIP;
	private static String SENSOR_CALIBRATION_OK_TOOLTIP = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_OK_TOOLTIP;
	private static String REQUEST_FOR_QUOTE_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
	private static String INSTRUMENT_CALIBRATION_TAB = com.jalrivio.ruskin.ui.l10n.Messages.PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
	private static String CURRENT_CALIBRATION_TAB_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CURRENT_CALIBRATION_TAB_LABEL;
	private static String HISTORICAL_CALIBRATION_TAB_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_HISTORICAL_CALIBRATION_TAB_LABEL;
	private static String CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL = com.jalrivio.ruskin.ui.l10n.Messages.InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;
	/**
	 * Column header texts and pixel widths. Both tables use them, so the two tables line up column
	 * for column.
	 */
	protected static final String TIME_LABEL = "Time";
	protected static final Integer TIME_WIDTH = 150;
	private static final String CHANNEL_LABEL = "Parameter";
	private static final Integer CHANNEL_WIDTH = 200;
	private static final int LENGTH_PER_CHAR = 7;
	/**
	 * Each coefficient column gets this width, including the extra C5 to C8 columns that are added
	 * only for extended calibrations.
	 */
	protected static final Integer COEFFICIENT_WIDTH = 122;
	protected static final String COEFFICIENT1_LABEL = "C1";
	protected static final String COEFFICIENT2_LABEL = "C2";
	protected static final String COEFFICIENT3_LABEL = "C3";
	protected static final String COEFFICIENT4_LABEL = "C4";
	protected static final String COEFFICIENT5_LABEL = "C5";
	protected static final String COEFFICIENT6_LABEL = "C6";
	protected static final String COEFFICIENT7_LABEL = "C7";
	protected static final String COEFFICIENT8_LABEL = "C8";
	/**
	 * Display.getCurrent() returns a display only on the UI thread, so the page must be
	 * constructed there. The page created this colour and releases it in dispose().
	 */
	protected final Color ORANGE = new Color(Display.getCurrent(),
			RGBConstants.ORANGE);
	/**
	 * A system colour belongs to the display and is not disposed by this page.
	 */
	protected final Color BLACK = Display.getCurrent().getSystemColor(
			SWT.COLOR_BLACK);
	/**
	 * Every row except the first of a calibration episode holds this value in its time slot. The
	 * episode copy handler uses that to find where an episode starts and ends.
	 */
	private final String EMPTYSTRING = "";
	protected Display display = Display.getCurrent();
	/**
	 * Set to true by setActive(true) and to false when the page is hidden or disposed.
	 * UpdateThread polls the instrument only while it is true.
	 */
	private Boolean refreshvalues;
	/**
	 * The loop condition of UpdateThread. Clearing it in dispose or widgetDisposed lets the thread
	 * leave its loop within about one second.
	 */
	private Boolean runthreads;
	/**
	 * Set by the expiry check and by retrieve-all while they talk to the instrument. UpdateThread
	 * skips its polling while it is set.
	 */
	private Boolean pauseThread = false;
	protected FormToolkit toolKit;
	/**
	 * Shows the orange stop-logging message while the instrument is logging. Otherwise it is
	 * empty.
	 */
	private Label stopLoggingToStoreCalWarningLabel;
	private Table calibrationTable;
	private Table calibrationHistoryTable;
	private TableViewer calibrationHistoryTableViewer;
	private Button retrieveAllCalibrationEntryButton;
	private Button retrievePreviousCalibrationEntryButton;
	private Button revertCalibrationButton;
	private Button storeCalibrationButton;

	private Locale locale;
	private DecimalFormat df;
	private DecimalFormat df2;
	protected Object[] calibrationObject = null;
	private Composite parent;
	private Shell shell;
	private Button requestForCalibrationQuoteButton;
	/**
	 * True from the moment retrieve-all starts until its final UI update runs. While it is true,
	 * the edit and table-paste paths leave Store disabled, and the retrieval loop keeps fetching
	 * episodes.
	 */
	private boolean isRetrieveHistoryRequested = false;
	protected String fullFilename;
	/**
	 * Formats Date cells in both tables. It is used only inside the label providers, which run on
	 * the UI thread.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy MMM dd HH:mm:ss");
	private Thread updateThread;
	private TableViewer calibrationTableViewer;
	/**
	 * A single clipboard serves copy and paste for both tables. It is created in
	 * createCalibrationSection and disposed in dispose().
	 */
	private Clipboard cbCalibrationTable;
	protected ClientLoggerModel instrument;

	// Labels for the UI however all Dynamically enabled/disabled
	private Label retrieveAllCalibrationEntryLabel;
	private Label retrievePreviousCalibrationEntryLabel;
	/**
	 * The coefficients as last read from the instrument, followed by a conductivity correction
	 * entry when the instrument supports one. Row i of the current table corresponds to
	 * calibrations[i]. Edits are compared against this baseline, paste validation checks its
	 * coefficient counts, and Revert restores from it.
	 */
	private ICalibration[] calibrations;
	/**
	 * null means not yet computed. The first call to containsExtendedCalibration caches true or
	 * false here.
	 */
	private Boolean containsExtendedCalibration = null;
	/**
	 * One calibration name per channel, plus one extra slot for the conductivity correction name.
	 */
	private String[] channelNames;

	/**
	 * Sixteen fixed fraction digits. For example, 1.5 is shown as 1.5000000000000000, with the
	 * locale's decimal separator.
	 */
	private String normalFormat = "0.0000000000000000";

	/**
	 * The episode number the next press of the single-episode button will fetch. It starts at 1,
	 * and store and retrieve-all set it back to 1.
	 */
	private int calibrationEpisodeNumberForPreviousRetrieve = 1;
	/**
	 * Rows gathered by successive single-episode fetches. Each press appends one more episode.
	 * enableGetPreviousCalibrationEntry clears the list.
	 */
	private ArrayList<Object[]> previousCalibrationEntries = new ArrayList<Object[]>();
	/**
	 * At start-up this holds display rows built from episodes the model already has. Retrieve-all
	 * replaces it with the raw episode arrays and passes those to the history file writer.
	 */
	private ArrayList<Object[]> allCalibrationEntry = new ArrayList<Object[]>();

	/**
	 * Read only for the directory that receives the calibration history file.
	 */
	private final IPreferenceStore uiStore = com.jalrivio.ruskin.ui.Activator
			.getDefault().getPreferenceStore();

	// Data stores
	private final IPreferenceStore dataStore = com.jalrivio.ruskin.data.Activator
			.getDefault().getPreferenceStore();
	/**
	 * Written by UpdateThread from the instrument's logging state. The edit and paste handlers
	 * read it so that Store stays disabled while the instrument is logging.
	 */
	protected Boolean isLogging = false;
	protected Boolean keepAwake = true;
	protected TabFolder folder;
	/**
	 * Shown on the page tab when any channel needs recalibration. batteryImage is shown otherwise.
	 * Both images come from the plugin image registry and are not disposed here.
	 */
	private static Image OrangeCalImage = com.jalrivio.ruskin.ui.editors.Activator.getDefault().getImageRegistry().get("icons/OrangeExclamation.png");
	private static Image batteryImage = Activator.getDefault().getImageRegistry().get("icons/duracell.png");
	private Button checkCalibrationExpiry;
	/**
	 * One flag per table row, true when that channel needs recalibration. The mouse-move handler
	 * fills it lazily, and updateCalibrationRequiredUI refreshes it.
	 */
	private Boolean[] channelRecalibration;
	private FormEditor editor;
	/**
	 * The position of this page in the PropertiesEditor. It is used to set the page's image and
	 * name.
	 */
	private Integer calPageIndex;

	public InstrumentCalibrationPage(FormEditor editor, String id,
			String title, ClientLoggerModel instrument, Integer calPageIndex) {
		// Only keeps references here. Widgets are built later, in createFormContent.
		super(editor, id, title);
		this.instrument = instrument;
		this.editor = editor;
		this.calPageIndex = calPageIndex;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse
	 * .ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		toolKit = managedForm.getToolkit();
		locale = RuskinApplicationManager.getApplicationManager().getLocale();
		// There are two formatters with the same pattern. df formats on-screen cells, and df2 goes
		// to the history file writer on the retrieval thread.
		df = (DecimalFormat) NumberFormat.getInstance(locale);
		df.applyPattern(normalFormat);
		df2 = (DecimalFormat) NumberFormat.getInstance(locale);
		df2.applyPattern(normalFormat);

		ScrolledForm form = managedForm.getForm();
		GridLayout layoutset = new GridLayout();
		layoutset.marginWidth = 0;
		layoutset.verticalSpacing = 0;
		layoutset.marginHeight = 0;
		form.getBody().setLayout(layoutset);
		// The same zero-margin layout is applied to the form body and to its parent, so the tabs
		// sit flush with the editor edges.
		form.getParent().setLayout(layoutset);
		form.getBody().setLayoutData(
				new GridData(GridData.FILL_BOTH));

		parent = toolKit.createComposite(form.getBody());
		shell = parent.getShell();
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginTop = 5;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		folder = new TabFolder(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		folder.setLayout(gridLayout);
		GridData gripData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The tab folder's height comes from CalibrationUtil and is used as both the minimum and
		// the hint, so the folder does not shrink below it.
		gripData.minimumHeight = CalibrationUtil.getCalibrationTabHeight();
		gripData.heightHint = CalibrationUtil.getCalibrationTabHeight();
		folder.setLayoutData(gripData);

		// The tabs must exist before update runs, because updateCalibrationRequiredUI and the
		// poller touch calibrationTable and the history widgets.
		createTabs();

		folder.pack();
		// Starts the polling thread and refreshes the row warnings. Selecting tab 0 then shows the
		// current calibration first.
		update(instrument);
		folder.setSelection(0);
	}

	/**
	 * Call order fixes the tab order: current is tab 0, history is tab 1, and any subclass tabs
	 * follow.
	 */
	protected void createTabs() {
		createCurrentTab();
		createHistoricalTab();
		createExtraTab(folder);
	}

	/**
	 * Builds the tab that holds the editable table and the Store, Revert, expiry and quote
	 * controls.
	 */
	private void createCurrentTab() {

		TabItem tabItem = new TabItem(folder, SWT.NONE);
		tabItem.setText(CURRENT_CALIBRATION_TAB_LABEL);
		Composite calibrationContainerComp = new Composite(folder, SWT.NONE);

		GridData gripData = new GridData(SWT.FILL, SWT.FILL, false, false);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		calibrationContainerComp.setLayoutData(gripData);
		calibrationContainerComp.setLayout(gridLayout);

		// Binds the composite to the tab item. Without this the tab would show nothing.
		tabItem.setControl(calibrationContainerComp);

		createCalibrationSection(calibrationContainerComp);
		calibrationContainerComp.pack();
	}

	/**
	 * Builds the history tab. Its table is read-only and can be filled one episode at a time or
	 * all at once.
	 */
	private void createHistoricalTab() {

		TabItem tabItem = new TabItem(folder, SWT.NONE);
		tabItem.setText(HISTORICAL_CALIBRATION_TAB_LABEL);
		Composite calibrationContainerComp = new Composite(folder, SWT.NONE);

		GridData gripData = new GridData(SWT.FILL, SWT.FILL, false, false);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;

		calibrationContainerComp.setLayoutData(gripData);
		calibrationContainerComp.setLayout(gridLayout);

		tabItem.setControl(calibrationContainerComp);
		createSecondSection(calibrationContainerComp);

		calibrationContainerComp.pack();
	}
	

	/**
	 * An extension point for subclasses. By default the page has only the two tabs.
	 */
	protected void createExtraTab(TabFolder folder) {
		// Create nothing
	}

	private void createCalibrationSection(Composite calibrationContainerComp) {
		// create composite to contain the table
		Composite mainComp = new Composite(calibrationContainerComp, SWT.NONE);
		GridData gridData = new GridData();
		gridData.heightHint = CalibrationUtil.getTableHeight();
		gridData.widthHint = CalibrationUtil.getTableWidth();
		gridData.minimumHeight = CalibrationUtil.getTableHeight();
		gridData.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;

		mainComp.setLayout(layout);
		mainComp.setLayoutData(gridData);

		// FULL_SELECTION selects whole rows. The copy and paste handlers use getSelectionIndex as
		// the row index into the viewer input.
		calibrationTable = new Table(mainComp, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		calibrationTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		// The viewer is created before layoutCalibrationTable because the coefficient columns are
		// TableViewerColumns that need it.
		calibrationTableViewer = new TableViewer(calibrationTable);
		calibrationTableViewer.setContentProvider(new ArrayContentProvider());

		calibrationTable.setFont(FontConstants.getDefaultUnicodeFont());

		// calibration table's clipboard
		cbCalibrationTable = new Clipboard(calibrationTable.getDisplay());
		layoutCalibrationTable(calibrationTable);

		calibrationTableViewer.setLabelProvider(new ITableLabelProvider() {

			public void removeListener(ILabelProviderListener listener) {

			}

			public boolean isLabelProperty(Object element, String property) {

				return false;
			}

			public void dispose() {

			}

			public void addListener(ILabelProviderListener listener) {

			}

			// Table column 0 is an unlabelled spacer and is always blank. Column k shows row[k-1].
			// So column 1 shows the time, column 2 the name, and column 3 onward row[2] onward,
			// which are the coefficients.
			public String getColumnText(Object element, int columnIndex) {
				if (element instanceof Object[] && columnIndex > 0) {
					
					Object[] rowObjects = (Object[]) element;
					
					// Rows shorter than the column count leave the extra cells blank. A
					// 4-coefficient row has 6 entries, so in a table with C5 to C8 columns,
					// columns 7 to 10 return empty text.
					if (rowObjects.length < columnIndex) {
						return EMPTYSTRING;
					}

					else {
					
						Object columnObject = rowObjects[columnIndex - 1];

					
						if (columnObject instanceof Date) {
						
							return simpleDateFormat.format(columnObject);
						} else if (columnObject instanceof Double
								|| columnObject instanceof Integer) {
							
							// Double.equals treats NaN as equal to NaN, unlike ==, so a NaN
							// coefficient is caught here and shown as text rather than as
							// formatted digits.
							if (columnObject instanceof Double
									&& columnObject.equals(Double.NaN)) {
								
								return "Invalid";						

							}
						
							else if (dataStore.getBoolean("CALB_COEFF_FORMAT")) {
								
								return CalibrationUtil
										.getCalibrationCoefficentEngineeringFormat(columnObject);
							} else {
								
								return df.format(columnObject);
							}
						} else if (columnIndex - 1 > 1) {
							
							return "Invalid";

						} else {
							
							return columnObject.toString();
						}
					}
				}
				return EMPTYSTRING;
			}

			public Image getColumnImage(Object element, int columnIndex) {
			
				return null;
			}
		});
		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);
		// The hovered row index is also the channel index. The tooltip depends on the expiry
		// preference and on whether the channel has a non-zero calibration interval.
		calibrationTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				TableItem item;
				Point point = new Point(event.x, event.y);
				if ((item = calibrationTable.getItem(point)) != null) {
					if (calibrationTableViewer.getCell(point) != null) {
							try {
								MeasuredChannel[] channels = instrument
										.getInstrumentChannels();
								if (dataStore
										.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
									// The recalibration flags are fetched once, on first hover, if
									// updateCalibrationRequiredUI has not filled them yet.
									if (channelRecalibration == null) {
										channelRecalibration = instrument
												.isCalibrationRequired();
									}
									// A flagged row gets a warning tooltip: the calibration name
									// followed by the formatted interval text. Using
									// Locale.ENGLISH keeps the interval's digits independent of
									// the user's locale.
									if (channelRecalibration.length > item
											.getParent().indexOf(item)
											&& channelRecalibration[item
													.getParent().indexOf(item)]) {
										String message = channels[item
												.getParent().indexOf(item)]
												.getType().getCalibrationName()
												+ " "
												+ String.format(Locale.ENGLISH,
														SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP,
														channels[item
																.getParent()
																.indexOf(item)]
																.getType()
																.getCalibrationInterval());
										calibrationTable.setToolTipText(message);
									} else if (channels.length > item
											.getParent().indexOf(item)
											&& channels[item.getParent()
													.indexOf(item)].getType()
													.getCalibrationInterval() != 0) {
										String message = channels[item
												.getParent().indexOf(item)]
												.getType().getCalibrationName()
												+ " "
												+ String.format(Locale.ENGLISH,
														SENSOR_CALIBRATION_OK_TOOLTIP,
														channels[item
																.getParent()
																.indexOf(item)]
																.getType()
																.getCalibrationInterval());
										calibrationTable.setToolTipText(message);
									} else {
										calibrationTable
												.setToolTipText(calibrationTableViewer
														.getCell(point)
														.getText());
									}
								} else {
									// The cell text is set first. The check below replaces it with
									// the info message when the row is a channel that has a
									// calibration interval.
									calibrationTable
											.setToolTipText(calibrationTableViewer
													.getCell(point).getText());
									if (channels.length <= item.getParent().indexOf(item)
											|| channels[item.getParent().indexOf(item)]
											.getType().getCalibrationInterval() == 0) {
										calibrationTable
												.setToolTipText(calibrationTableViewer
														.getCell(point)
														.getText());
									} else {
										String message = channels[item
												.getParent().indexOf(item)]
												.getType().getCalibrationName()
												+ " "
												+ String.format(Locale.ENGLISH,
														SENSOR_CALIBRATION_INFO_TOOLTIP,
														channels[item
																.getParent()
																.indexOf(item)]
																.getType()
																.getCalibrationInterval());
										calibrationTable.setToolTipText(message);
									}
								}

							} catch (RBRInstrumentException e) {
								debugLogger.error(e.getMessage());
							}
					}
				} else {
					// Moving the pointer off the rows clears the tooltip so that a stale one does
					// not linger.
					calibrationTable.setToolTipText(null);
				}
			}
		});

		// set up buttons
		Composite btnSection = new Composite(calibrationContainerComp, SWT.NONE);
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData2.widthHint = CalibrationUtil.getTableWidth();
		gridData2.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 4;
		layout2.marginHeight = 0;

		// The RowLayout set here is replaced by the GridLayout two calls later. The 4-column grid
		// is the layout in effect.
		btnSection.setLayout(new RowLayout());
		btnSection.setLayoutData(gridData2);
		btnSection.setLayout(layout2);

		storeCalibrationButton = new Button(btnSection, SWT.PUSH);
		storeCalibrationButton.setText(STORE_CALIBRATION);
		storeCalibrationButton.addSelectionListener(new StoreCalibrationListener());
		// Store and Revert start out disabled. They are enabled only when an edit or paste makes
		// the table differ from the calibrations baseline.
		storeCalibrationButton.setEnabled(false);
		GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, false, false);
		storeCalibrationButton.setLayoutData(gridData3);

		revertCalibrationButton = new Button(btnSection, SWT.PUSH);
		revertCalibrationButton.setText(REVERT_CALIBRATION);
		revertCalibrationButton.addSelectionListener(new RevertCalibrationListener());
		revertCalibrationButton.setEnabled(false);
		revertCalibrationButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		checkCalibrationExpiry = new Button(btnSection, SWT.CHECK);
		GridData gripData2 = new GridData(SWT.RIGHT, SWT.FILL, true, false);
		gripData2.horizontalAlignment = SWT.RIGHT;
		checkCalibrationExpiry.setLayoutData(gripData2);
		checkCalibrationExpiry.setText(CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL);
		// The check box starts from the saved preference, so the setting carries over to the next
		// time the page opens.
		checkCalibrationExpiry.setSelection(dataStore
				.getBoolean("CHECK_CALIBRATION_EXPIRY"));
		checkCalibrationExpiry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
		
				// The preference is written before the check runs, so updateCalibrationRequiredUI
				// sees the new value when it decides whether to colour rows.
				dataStore.setValue(
						"CHECK_CALIBRATION_EXPIRY",
						checkCalibrationExpiry.getSelection());
				if (checkCalibrationExpiry.getSelection()) {
					// With fork set to false, the dialog runs the check in the UI thread, and with
					// cancelable set to false there is no cancel button. The check posts its row
					// colouring through asyncExec when it finishes.
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(
							PlatformUI.getWorkbench().getDisplay()
									.getActiveShell());
					try {
						dialog.run(
								false,
								false,
								new CheckForCalibrationExpiryThread(instrument));
					} catch (InvocationTargetException e1) {
						debugLogger.error(e1.getMessage());
					} catch (InterruptedException e1) {
						debugLogger.error(e1.getMessage());
					}
				} else {
					// Turning the option off runs no instrument check. updateCalibrationRequiredUI
					// then only clears the orange rows and resets the page image.
					updateCalibrationRequiredUI();
				}
			}

		});

		requestForCalibrationQuoteButton = new Button(btnSection, SWT.PUSH);
		requestForCalibrationQuoteButton.setText(REQUEST_FOR_QUOTE_LABEL);
		GridData gridData4 = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		requestForCalibrationQuoteButton.setLayoutData(gridData4);
		requestForCalibrationQuoteButton
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Shell shell = PlatformUI.getWorkbench()
								.getDisplay().getActiveShell();
						// Opens a dialog for the current instrument. This page does not read its
						// result.
						RequestForCalibrationQuoteDialog dialog = new RequestForCalibrationQuoteDialog(
								shell, instrument);
						dialog.open();

					}
				});
		stopLoggingToStoreCalWarningLabel = new Label(calibrationContainerComp,
				SWT.NONE);
		stopLoggingToStoreCalWarningLabel.setText(EMPTYSTRING);
		GridData gridData5 = new GridData(SWT.NONE, SWT.NONE, false, false);
		// Fixed at 400 pixels wide so that the longest logging warning fits without relayout.
		gridData5.minimumWidth = 400;
		gridData5.widthHint = 400;
		stopLoggingToStoreCalWarningLabel.setLayoutData(gridData5);

		// The popup menu is rebuilt on every mouse press, so each item's enabled state matches the
		// current selection and clipboard. The previous menu is disposed only after the new one is
		// installed.
		calibrationTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Menu oldMenu = calibrationTable.getMenu();
				Menu popupMenu = new Menu(shell, SWT.POP_UP);
				MenuItem copyMenuItem = new MenuItem(popupMenu, SWT.PUSH);
				copyMenuItem.setText(COPY_CAL_TABLE);
				copyMenuItem.addSelectionListener(new CopyTableButtonListener());
				MenuItem itemCopyRow = new MenuItem(popupMenu, SWT.PUSH);
				itemCopyRow.setText(COPY_FROM_SELECTED_ROW);
				Integer index = Integer.valueOf(calibrationTable.getSelectionIndex());
				// An index of -1 means no row is selected. Copying a row needs one.
				if (index.intValue() < 0) {
					itemCopyRow.setEnabled(false);
				}
				itemCopyRow
						.addSelectionListener(new CopySelectedRowButtonListener());
				MenuItem itemPasteTable = new MenuItem(popupMenu, SWT.PUSH);
				itemPasteTable.setText(PASTE_CAL_TABLE);
				itemPasteTable.addSelectionListener(new PasteTableButtonListener());

				TextTransfer textTransfer = TextTransfer.getInstance();
				String pasteText = (String) cbCalibrationTable
						.getContents(textTransfer);

				// Whole-table paste is offered only when the clipboard holds one line per row and
				// each line has the right number of numeric fields.
				if (isPasteStringValidForEntireTable(pasteText, calibrations.length, 0) == false) {
					itemPasteTable.setEnabled(false);
				}
				MenuItem itemPasteRow = new MenuItem(popupMenu, SWT.PUSH);
				itemPasteRow.setText(PASTE_TO_SELECTED_ROW);
				itemPasteRow.addSelectionListener(new PasteSelectedRowButtonListener());

				Integer rowIndex = Integer.valueOf(
						calibrationTable.getSelectionIndex());
				TextTransfer textTransfer2 = TextTransfer.getInstance();
				String pasteText2 = (String) cbCalibrationTable
						.getContents(textTransfer2);

				// The row check is called with length 1, which accepts either one tab-separated
				// line or one value per line. A missing selection passes index -1, which the check
				// rejects.
				if (isPasteStringValidForChannel(pasteText2, 1, rowIndex) == false) {
					itemPasteRow.setEnabled(false);
				}

				calibrationTable.setMenu(popupMenu);
				if (oldMenu != null) {
					oldMenu.dispose();
				}
			}
		});
	}

	/**
	 * Builds the read-only history table, its two retrieval buttons and their status labels, and
	 * then loads any episodes the model already holds.
	 */
	protected void createSecondSection(Composite calibrationContainerComp) {

		Composite mainComp = new Composite(calibrationContainerComp, SWT.NONE);
		GridData gridData = new GridData();
		gridData.heightHint = CalibrationUtil.getTableHeight();
		gridData.widthHint = CalibrationUtil.getTableWidth();
		gridData.minimumHeight = CalibrationUtil.getTableHeight();
		gridData.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;

		mainComp.setLayout(layout);
		mainComp.setLayoutData(gridData);

		// Created through the form toolkit so that it uses the form's look, unlike the
		// current-values table.
		calibrationHistoryTable = toolKit.createTable(mainComp, SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		calibrationHistoryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		calibrationHistoryTableViewer = new TableViewer(calibrationHistoryTable);

		layoutCalibrationHistoryTable(calibrationHistoryTable);
		calibrationHistoryTableViewer
				.setContentProvider(new ArrayContentProvider());
		calibrationHistoryTableViewer
				.setLabelProvider(new ITableLabelProvider() {

					public void removeListener(ILabelProviderListener listener) {

					}

					public boolean isLabelProperty(Object element,
							String property) {

						return false;
					}

					public void dispose() {

					}

					public void addListener(ILabelProviderListener listener) {

					}

					// Works like the current table's provider, with two differences: there is no
					// NaN check, and a non-numeric coefficient slot is shown as NaN.
					public String getColumnText(Object element, int columnIndex) {
						if (element instanceof Object[] && columnIndex > 0) {
							Object[] rowObjects = (Object[]) element;
							if (rowObjects.length < columnIndex) {
								return EMPTYSTRING;
							} else {
								Object columnObject = rowObjects[columnIndex - 1];
								if (columnObject instanceof Date) {
									return simpleDateFormat
											.format(columnObject);
								} else if (columnObject instanceof Double
										|| columnObject instanceof Integer) {
									if (dataStore
											.getBoolean("CALB_COEFF_FORMAT")) {
										return CalibrationUtil
												.getCalibrationCoefficentEngineeringFormat(columnObject);
									} else {
										return df.format(columnObject);
									}
								} else if (columnIndex - 1 > 1) {
									return "NaN";
								} else {
									return columnObject.toString();
								}
							}
						}
						return EMPTYSTRING;
					}

					public Image getColumnImage(Object element, int columnIndex) {
						return null;
					}
				});

		// History cells can be truncated, so hovering shows the cell's full text.
		calibrationHistoryTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				Point point = new Point(event.x, event.y);
				if (calibrationHistoryTable.getItem(point) != null) {
					if (calibrationHistoryTableViewer.getCell(point) != null) {
						calibrationHistoryTable
								.setToolTipText(calibrationHistoryTableViewer
										.getCell(point).getText());
					}
				} else {
					calibrationHistoryTable.setToolTipText(null);
				}
			}
		});

		// set up buttons
		Composite btnSection = new Composite(calibrationContainerComp, SWT.NONE);
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData2.widthHint = CalibrationUtil.getTableWidth();
		gridData2.minimumWidth = CalibrationUtil.getTableWidth();

		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		layout2.marginHeight = 0;
		// As in the other button row, the GridLayout set afterwards, here with 2 columns, replaces
		// the RowLayout.
		btnSection.setLayout(new RowLayout());
		btnSection.setLayoutData(gridData2);
		btnSection.setLayout(layout2);

		// Each press fetches one more episode and appends it to the table, using
		// calibrationEpisodeNumberForPreviousRetrieve.
		retrievePreviousCalibrationEntryButton = new Button(btnSection,
				SWT.PUSH);
		retrievePreviousCalibrationEntryButton
				.setText(RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON);
		retrievePreviousCalibrationEntryButton
				.addSelectionListener(new RetrievePreviousCalibrationEntryButtonListener());
		GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, false, false);
		retrievePreviousCalibrationEntryButton.setLayoutData(gridData3);

		// Toggles between starting a full retrieval and requesting its cancellation. The listener
		// swaps the button text.
		retrieveAllCalibrationEntryButton = new Button(btnSection, SWT.PUSH);
		retrieveAllCalibrationEntryButton.setText(UPDATE_CALIBRATION_HISTORY);
		retrieveAllCalibrationEntryButton
				.addSelectionListener(new RetrieveAllCalibrationEntryButtonListener());
		GridData gridData4 = new GridData(SWT.FILL, SWT.FILL, false, false);
		retrieveAllCalibrationEntryButton.setLayoutData(gridData4);

		retrievePreviousCalibrationEntryLabel = new Label(calibrationContainerComp, SWT.NONE);
		retrievePreviousCalibrationEntryLabel.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, false, false));
		retrieveAllCalibrationEntryLabel = new Label(calibrationContainerComp, SWT.NONE);
		retrieveAllCalibrationEntryLabel.setText(CALIBRATION_HISTORY_LABEL);
		retrieveAllCalibrationEntryLabel.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		// Rebuilt on each press, like the current table's menu. Both copy items need a selected
		// row.
		calibrationHistoryTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Menu oldMenu = calibrationHistoryTable.getMenu();
				Menu popupMenu = new Menu(shell, SWT.POP_UP);
				Integer index = Integer.valueOf(
						calibrationHistoryTable.getSelectionIndex());
				MenuItem itemCopyRow = new MenuItem(popupMenu, SWT.PUSH);
				itemCopyRow.setText(COPY_FROM_SELECTED_ROW);
				itemCopyRow
						.addSelectionListener(new CopySelectedHistoryRowButtonListener());
				if (index.intValue() < 0) {
					itemCopyRow.setEnabled(false);
				}
				MenuItem itemCopyEpisode = new MenuItem(popupMenu, SWT.PUSH);
				itemCopyEpisode.setText(COPY_FROM_SELECTED_EPISODE);
				itemCopyEpisode
						.addSelectionListener(new CopySelectedHistoryEpisodeButtonListener());
				if (index.intValue() < 0) {
					itemCopyEpisode.setEnabled(false);
				}
				calibrationHistoryTable.setMenu(popupMenu);
				if (oldMenu != null) {
					oldMenu.dispose();
				}
			}
		});

		// The buttons are enabled before initCalibrationHistoryTable so they are usable even if
		// loading the stored episodes fails.
		enableAllPreviousCalibrationEntry();
		enableGetPreviousCalibrationEntry();
		initCalibrationHistoryTable();

	}

	/**
	 * The first column is the unlabelled spacer, so the data columns start at index 1, matching
	 * the label provider's columnIndex - 1 offset. C5 to C8 are added only when some channel has
	 * an extended calibration.
	 */
	private void layoutCalibrationHistoryTable(Table table) {

		table.setFont(FontConstants.getDefaultUnicodeFont());
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		TableColumn timeColumn = new TableColumn(table, SWT.LEFT);
		timeColumn.setText(TIME_LABEL);
		timeColumn.setWidth(TIME_WIDTH);
		TableColumn channelColumn = new TableColumn(table, SWT.LEFT);
		channelColumn.setText(CHANNEL_LABEL);
		channelColumn.setWidth(CHANNEL_WIDTH);
		TableColumn column1 = new TableColumn(table, SWT.RIGHT);
		column1.setText(COEFFICIENT1_LABEL);
		column1.setWidth(COEFFICIENT_WIDTH);
		TableColumn column2 = new TableColumn(table, SWT.RIGHT);
		column2.setText(COEFFICIENT2_LABEL);
		column2.setWidth(COEFFICIENT_WIDTH);
		TableColumn column3 = new TableColumn(table, SWT.RIGHT);
		column3.setText(COEFFICIENT3_LABEL);
		column3.setWidth(COEFFICIENT_WIDTH);
		TableColumn column4 = new TableColumn(table, SWT.RIGHT);
		column4.setText(COEFFICIENT4_LABEL);
		column4.setWidth(COEFFICIENT_WIDTH);
		// containsExtendedCalibration caches its answer and, on the first call, also assigns
		// calibrations from the instrument.
		if (containsExtendedCalibration()) {
			TableColumn column5 = new TableColumn(table, SWT.RIGHT);
			column5.setText(COEFFICIENT5_LABEL);
			column5.setWidth(COEFFICIENT_WIDTH);
			TableColumn column6 = new TableColumn(table, SWT.RIGHT);
			column6.setText(COEFFICIENT6_LABEL);
			column6.setWidth(COEFFICIENT_WIDTH);
			TableColumn column7 = new TableColumn(table, SWT.RIGHT);
			column7.setText(COEFFICIENT7_LABEL);
			column7.setWidth(COEFFICIENT_WIDTH);
			TableColumn column8 = new TableColumn(table, SWT.RIGHT);
			column8.setText(COEFFICIENT8_LABEL);
			column8.setWidth(COEFFICIENT_WIDTH);
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Mirrors the history layout, but each coefficient column gets an editor. The index given to
	 * CalibrationEditingSupport is the slot in the row array. C1 edits row[2], which is the value
	 * shown in table column 3.
	 */
	private void layoutCalibrationTable(Table table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		TableColumn timeColumn = new TableColumn(table, SWT.LEFT);
		timeColumn.setText(TIME_LABEL);
		timeColumn.setWidth(TIME_WIDTH);
		TableColumn channelColumn = new TableColumn(table, SWT.LEFT);
		channelColumn.setText(CHANNEL_LABEL);
		channelColumn.setWidth(CHANNEL_WIDTH);
		TableViewerColumn column1 = new TableViewerColumn(
				calibrationTableViewer, SWT.RIGHT);
		column1.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 2));
		column1.getColumn().setText(COEFFICIENT1_LABEL);
		column1.getColumn().setWidth(COEFFICIENT_WIDTH);
		TableViewerColumn column2 = new TableViewerColumn(
				calibrationTableViewer, SWT.RIGHT);
		column2.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 3));
		column2.getColumn().setText(COEFFICIENT2_LABEL);
		column2.getColumn().setWidth(COEFFICIENT_WIDTH);
		TableViewerColumn column3 = new TableViewerColumn(
				calibrationTableViewer, SWT.RIGHT);
		column3.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 4));
		column3.getColumn().setText(COEFFICIENT3_LABEL);
		column3.getColumn().setWidth(COEFFICIENT_WIDTH);
		TableViewerColumn column4 = new TableViewerColumn(
				calibrationTableViewer, SWT.RIGHT);
		column4.setEditingSupport(new CalibrationEditingSupport(
				calibrationTableViewer, 5));
		column4.getColumn().setText(COEFFICIENT4_LABEL);
		column4.getColumn().setWidth(COEFFICIENT_WIDTH);
		if (containsExtendedCalibration()) {
			TableViewerColumn column5 = new TableViewerColumn(
					calibrationTableViewer, SWT.RIGHT);
			column5.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 6));
			column5.getColumn().setText(COEFFICIENT5_LABEL);
			column5.getColumn().setWidth(COEFFICIENT_WIDTH);

			TableViewerColumn column6 = new TableViewerColumn(
					calibrationTableViewer, SWT.RIGHT);
			column6.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 7));
			column6.getColumn().setText(COEFFICIENT6_LABEL);
			column6.getColumn().setWidth(COEFFICIENT_WIDTH);

			TableViewerColumn column7 = new TableViewerColumn(
					calibrationTableViewer, SWT.RIGHT);
			column7.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 8));
			column7.getColumn().setText(COEFFICIENT7_LABEL);
			column7.getColumn().setWidth(COEFFICIENT_WIDTH);

			TableViewerColumn column8 = new TableViewerColumn(
					calibrationTableViewer, SWT.RIGHT);
			column8.setEditingSupport(new CalibrationEditingSupport(
					calibrationTableViewer, 9));
			column8.getColumn().setText(COEFFICIENT8_LABEL);
			column8.getColumn().setWidth(COEFFICIENT_WIDTH);
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	@Override
	public void dispose() {
		// Stopping the flags ends UpdateThread within about a second. The colour and clipboard
		// were created by this page, so they are released here.
		super.dispose();
		refreshvalues = false;
		runthreads = false;
		ORANGE.dispose();
		if (cbCalibrationTable != null) {
			cbCalibrationTable.dispose();
		}
	}

	public void update(IInstrument instrument) {
		// The cast requires a ClientLoggerModel. Any other IInstrument throws ClassCastException.
		this.instrument = (ClientLoggerModel) instrument;
		// Polling stays off until setActive(true), even though the thread starts now.
		refreshvalues = false;
		runthreads = true;
		// Each call starts a new polling thread bound to the workbench window's display.
		updateThread = new UpdateThread(this.getSite().getWorkbenchWindow()
				.getShell().getDisplay());
		updateThread.start();
		updateCalibrationRequiredUI();
	}

	private void updateCalibrationRequiredUI() {
		// All work is posted to the UI thread, so both the expiry-check runnable and UI handlers
		// can call this.
		display.asyncExec(new Runnable() {

			public void run() {
				// The runnable may run after the page has closed. The guard stops it from touching
				// disposed widgets.
				if (parent.isDisposed()) {
					return;
				}

				Boolean warning = false;
				if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
					try {
						channelRecalibration = instrument
								.isCalibrationRequired();
					} catch (RBRInstrumentException e) {
						debugLogger.error(e.getMessage());
					}
					// Row i turns orange when flag i is set and goes back to the default
					// background otherwise. If the query failed and the array is null, the rows
					// are left unchanged.
					for (int i = 0; channelRecalibration != null && i < channelRecalibration.length; i++) {
						if (channelRecalibration[i]) {
							warning = true;
							calibrationTable.getItem(i).setBackground(ORANGE);
						} else {
							calibrationTable.getItem(i).setBackground(null);
						}
					}

				}
				else {
					// With the check off, only rows that are currently orange are reset. Any other
					// background is left alone.
					for (int i = 0; i < calibrationTable.getItemCount(); i++) {
						if (calibrationTable.getItem(i).getBackground()
								.equals(ORANGE)) {
							calibrationTable.getItem(i).setBackground(null);
						}
					}
				}
				// The tab image reflects whether any channel was flagged in this pass. The page
				// name is reset every time.
				if (warning) {
					((PropertiesEditor) editor).setPageImageWarning(calPageIndex, OrangeCalImage);
				}
				else {
					((PropertiesEditor) editor).setPageImageWarning(calPageIndex, batteryImage);
				}
				((PropertiesEditor) editor).setPageName(calPageIndex, INSTRUMENT_CALIBRATION_TAB);
			
			}
		});

	}

	/**
	 * Reloads everything from the instrument, replaces the calibrations baseline and discards any
	 * unsaved edits in the table.
	 */
	protected void viewUpdate() {
		// Force a full update
		try {
			ICalibration[] tempCalibrations = instrument
					.getCalibrationCoefficients();
			MeasuredChannel[] channels = instrument.getInstrumentChannels();
			// One slot per channel plus one. The last slot is filled only when conductivity
			// correction is supported and stays null otherwise.
			channelNames = new String[channels.length + 1];
			for (int i = 0; i < channels.length; i++) {
				channelNames[i] = channels[i].getType()
						.getCalibrationName();
				// Calibrations and channels are matched by index, so the coefficient array needs
				// at least one entry per channel.
				tempCalibrations[i].setName(channelNames[i]);
			}
			if (instrument.supportsCondCorr()) {
				Double[] coefficients = null;
				// When the instrument has no correction coefficients yet, four zeros are written
				// to the model first, so the row and later reads agree.
				if (instrument.hasCondCorrCoefficients() == false) {
					coefficients = new Double[] { 0.0, 0.0, 0.0, 0.0 };
					instrument.setCondCorrCoefficients(coefficients);
				} else {
					coefficients = instrument.getCondCorrCoefficients();
				}
				// The correction values are wrapped in a calibration so they can be rendered and
				// edited like any other row. Every appended slot below receives element 0 of the
				// converted array.
				ICalibration[] condCorrCalibration = GenericCalibration
						.convertObjectToCalibration(new Object[] { coefficients });
				condCorrCalibration[0].setName(CONDUCTIVITY_CORRECTION);
				channelNames[channelNames.length - 1] = CONDUCTIVITY_CORRECTION;

				calibrations = new ICalibration[tempCalibrations.length
						+ condCorrCalibration.length];
				for (int i = 0; i < tempCalibrations.length; i++) {
					calibrations[i] = tempCalibrations[i];
				}
				int index = tempCalibrations.length;
				for (int i = 0; i < condCorrCalibration.length; i++) {
					calibrations[index] = condCorrCalibration[0];
					index++;
				}
			} else {
				calibrations = tempCalibrations;
			}
			// Each row has the layout [time or empty, name, coefficient...]. A 4-coefficient
			// calibration gives a 6-element row. Only row 0 carries the most recent calibration
			// time.
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			for (int i = 0; i < calibrations.length; i++) {
				Object[] row = new Object[calibrations[i].getCoefficients().length + 2];
				if (i == 0) {
					row[0] = instrument.getMostRecentCalibrationTime()
							.toDateTime().toDate();
				} else {
					row[0] = EMPTYSTRING;
				}
				row[1] = calibrations[i].getName();
				System.arraycopy(calibrations[i].getCoefficients(), 0, row, 2,
						calibrations[i].getCoefficients().length);
				rows.add(row);
			}

			// Replacing the input redraws the table and throws away any in-progress edits.
			calibrationTableViewer.setInput(rows);
		}

		catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}

		// Finally update the calibration required status
		updateCalibrationRequiredUI();

	}

	protected void applicationIsCalibratedUpdate() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (this.instrument.getDownloadProgress() != 0) {
			// Blocks a full history retrieval while a download is in progress.
			disableGetAllCalibrationEntry();
		}
		enableAllPreviousCalibrationEntry();
		enableGetPreviousCalibrationEntry();
	}

	public void widgetDisposed(DisposeEvent event) {
		// Same effect as dispose: the polling loop stops at its next check.
		refreshvalues = false;
		runthreads = false;
	}

	/**
	 * This accepts clipboard text for the row at channelIndex in two shapes. With length 1, a
	 * single line must hold exactly as many tab-separated numbers as that channel has
	 * coefficients. Otherwise the text must have one line per coefficient, and each line must be
	 * a number. For a 4-coefficient channel, "1\t2\t3\t4" and "1\n2\n3\n4"
	 * both pass, and "1\t2\t3" fails.
	 */
	private boolean isPasteStringValidForChannel(String pasteString, int length,
			int channelIndex) {
		Boolean firstFormat = false;
		if (pasteString == null) {
			return (false);
		}
		// Only \n splits lines, so \r\n text keeps a trailing \r on each line. Double.parseDouble
		// ignores surrounding whitespace, so the \r does no harm. Trailing empty strings are
		// dropped, so "1\t2\t3\t4\r\n" splits into one line.
		String[] cbData = pasteString.split("\n");
		// A negative index, meaning no selected row, rejects the paste before calibrations is
		// indexed.
		if (channelIndex < 0) {
			return (false);
		}
		if (cbData.length == length) {
			firstFormat = true;
		} else if (cbData.length != calibrations[channelIndex]
				.getCoefficients().length) {
			return (false);
		}

		// The one-value-per-line form. Each line must parse as a single number.
		if (firstFormat == false) {
			for (int k = 0; k < cbData.length; k++) {
				try {
					Double.parseDouble(cbData[k]);
				} catch (NumberFormatException e) {
					return (false);
				}
			}
			return (true);
		}

		// For the tab form, each line is checked against the coefficient count of successive
		// channels starting at channelIndex. With length 1 there is only the selected channel.
		for (int rowIndex = 0; rowIndex < cbData.length; rowIndex++) {
			String[] rowData = cbData[rowIndex].split("\t");
			if (rowData.length != calibrations[channelIndex].getCoefficients().length) {
				return (false);
			} else {
				for (int j = 0; j < rowData.length; j++) {
					try {
						Double.parseDouble(rowData[j]);
					} catch (NumberFormatException e) {
						return (false);
					}
				}
				channelIndex++;
			}
		}

		return true;
	}

	/**
	 * Accepts text only with exactly length lines, where line i has as many tab-separated numbers
	 * as calibrations[channelIndex + i]. For four rows of four coefficients, the text needs four
	 * lines of four fields each. CopyTableButtonListener's output passes, because split drops the
	 * empty string after the final \r\n.
	 */
	private boolean isPasteStringValidForEntireTable(String pasteString,
			int length, int channelIndex) {
		Boolean isValid = true;
		if (pasteString == null) {
			isValid = false;
			return (isValid);
		}
		String[] cbData = pasteString.split("\n");
		// A line count other than length, or a negative start index, fails without parsing
		// anything.
		if (cbData.length == length && channelIndex >= 0) {

			for (int rowIndex = 0; rowIndex < cbData.length; rowIndex++) {
				String[] rowData = cbData[rowIndex].split("\t");
				if (rowData.length != calibrations[channelIndex]
						.getCoefficients().length) {
					isValid = false;
					return isValid;
				} else {
					for (int j = 0; j < rowData.length; j++) {
						try {
							Double.parseDouble(rowData[j]);
						} catch (NumberFormatException e) {
							isValid = false;
							return isValid;
						}
					}
					channelIndex++;
				}
			}
		} else {
			isValid = false;
			return isValid;
		}

		return isValid;
	}

	@Override
	public void setActive(boolean isActive) {
		// Polling runs only while the page is visible. Each activation reloads from the
		// instrument, so unsaved edits are lost when switching away and back.
		super.setActive(isActive);
		if (isActive) {
			debugLogger.info("Calibration page active");
			refreshvalues = true;
			viewUpdate();
		} else {
			refreshvalues = false;
		}
	}

	public void propertyChange(PropertyChangeEvent event) {

	}

	/* (non-Javadoc)
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt
	 * .events.SelectionEvent) */
	public void widgetSelected(SelectionEvent selectionEvent) {

	}

	/* (non-Javadoc)
	 * @see
	 * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse
	 * .swt.events.SelectionEvent) */
	public void widgetDefaultSelected(SelectionEvent selectionEvent) {

	}

	// BELOW HERE IS FOR CALIBRATION HISTORY

	private void initCalibrationHistoryTable() {
		// Fills the history table from episodes the model has already retrieved, without
		// contacting the instrument for new ones. An uncalibrated instrument leaves the table
		// empty.
		MeasuredChannel[] channels = null;
		try {
			if (instrument.isCalibrated()) {
				channels = instrument.getInstrumentChannels();

				// The model returns a raw map. Its values are cast to episode arrays, each shaped
				// [time, calibration, calibration...].
				for (Object[] objectSection : (Collection<Object[]>) (Collection) instrument
						.getRetrievedCalibrationEpisodes().values()) {
					createInputRowList(objectSection, channels,
							allCalibrationEntry);
				}

			}
			calibrationHistoryTableViewer.setInput(allCalibrationEntry);
		} catch (RBRInstrumentException e) {
			debugLogger.warn(e.getMessage());
			// If the query fails, whatever rows were gathered before the failure are still shown.
			calibrationHistoryTableViewer.setInput(allCalibrationEntry);

		}
	}

	/**
	 * Turns one episode into table rows. Element 0 is the episode time and element k, from 1 on,
	 * is the calibration of channel k-1. The first pass uses elements 0 and 1 and increments i, so
	 * the loop continues at 2. For example, [t, A, B] gives [t, name0, A...] and then ["", name1,
	 * B...]. An empty episode adds no rows.
	 */
	private void createInputRowList(Object[] objectSection,
			MeasuredChannel[] channels, ArrayList<Object[]> allCalibrationEntry) {
		for (int i = 0; i < objectSection.length; i++) {
			Object[] row = null;
			if (i == 0) {
				row = new Object[((ICalibration) objectSection[1])
						.getCoefficients().length + 2];
				row[0] = objectSection[0];
				row[1] = channels[0].getType().getCalibrationName();
				System.arraycopy(
						((ICalibration) objectSection[1]).getCoefficients(), 0,
						row, 2,
						((ICalibration) objectSection[1]).getCoefficients().length);
				i++;
			}

			else {
				row = new Object[((ICalibration) objectSection[i])
						.getCoefficients().length + 2];
				row[0] = EMPTYSTRING;
				// Calibration i belongs to channel i-1 because element 0 holds the time.
				row[1] = channels[i - 1].getType().getCalibrationName();
				System.arraycopy(((ICalibration) objectSection[i])
						.getCoefficients(), 0, row, 2,
						((ICalibration) objectSection[i]).getCoefficients().length);
			}

			allCalibrationEntry.add(row);
		}
	}

	protected Composite getTableControlComposite(Composite comp) {
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 100;
		gridData.minimumHeight = 150;

		Composite tableArea = new Composite(comp, SWT.NONE);
		tableArea.setLayout(new GridLayout(1, true));
		tableArea.setLayoutData(gridData);
		return tableArea;
	}

	protected Composite getHistoryTableControlComposite(Composite comp) {
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 100;

		Composite tableArea = new Composite(comp, SWT.NONE);
		tableArea.setLayout(new GridLayout(1, true));
		tableArea.setLayoutData(gridData);
		return tableArea;
	}

	private void resetCalibrationHistoryTable() {
		// Only the viewer is cleared. The backing lists keep their contents.
		calibrationHistoryTableViewer.setInput(null);
		retrieveAllCalibrationEntryLabel.setText(CALIBRATION_HISTORY_LABEL);
	}

	private void disableGetPreviousCalibrationEntry() {
		// Used when fetching a single episode throws. The single-episode button stays off until
		// something re-enables it.
		retrievePreviousCalibrationEntryLabel
				.setText(RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL);
		retrievePreviousCalibrationEntryLabel.setEnabled(false);
		retrievePreviousCalibrationEntryButton.setEnabled(false);
	}

	protected void enableGetPreviousCalibrationEntry() {
		retrievePreviousCalibrationEntryLabel.setText(EMPTYSTRING);
		retrievePreviousCalibrationEntryLabel.setEnabled(true);
		retrievePreviousCalibrationEntryButton.setEnabled(true);
		// Clearing the list means the next single-episode fetch starts a fresh table. The episode
		// counter is reset separately, by store and by retrieve-all.
		previousCalibrationEntries.clear();
	}

	protected void disableGetAllCalibrationEntry() {
		retrieveAllCalibrationEntryLabel.setEnabled(false);
		retrieveAllCalibrationEntryButton.setEnabled(false);
	}

	protected void enableAllPreviousCalibrationEntry() {
		retrieveAllCalibrationEntryLabel.setEnabled(true);
		retrieveAllCalibrationEntryButton.setEnabled(true);
	}

	/**
	 * The first call reads the instrument's calibrations and also assigns them to the calibrations
	 * field. If any of them is the extended calibration class, the C5 to C8 columns are added. A
	 * failed read counts as false and is cached, so the extra columns are not added later.
	 */
	private boolean containsExtendedCalibration() {
		try {
			if (containsExtendedCalibration == null) {
				calibrations = instrument.getCalibrationCoefficients();
				for (int i = 0; i < calibrations.length; i++) {
					if (calibrations[i] instanceof RinkoDisolvedOxygenCalibration) {
						containsExtendedCalibration = true;
						return containsExtendedCalibration;
					}
				}
				containsExtendedCalibration = false;

			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
			containsExtendedCalibration = false;
		}
		return containsExtendedCalibration;
	}

	/**
	 * Edits one coefficient slot of a current-table row. index is the position in the row array,
	 * from 2 to 9.
	 */
	private class CalibrationEditingSupport extends EditingSupport {
		private CellEditor textEditor;
		private int index;

		public CalibrationEditingSupport(TableViewer viewer, int index) {
			super(viewer);
			// One text editor per column, reused for every row in that column.
			this.textEditor = new TextCellEditor(viewer.getTable());
			this.index = index;
		}

		protected boolean canEdit(Object element) {
			Object[] rowObject = (Object[]) element;
			// Only slots the row actually has, and that are non-null, can be edited. A
			// 4-coefficient row of length 6 cannot be edited in column C5, whose index is 6.
			if (rowObject.length > index) {
				if (rowObject[index] != null) {
					return true;
				}
			}
			return false;
		}

		protected CellEditor getCellEditor(Object element) {
			return textEditor;
		}

		/**
		 * The cell editor is given the value's plain text, which setValue parses back.
		 */
		protected Object getValue(Object element) {
			Object[] rowObject = (Object[]) element;
			// Double.toString always uses "." as the separator, whatever the locale, which matches
			// what Double.parseDouble expects in setValue.
			return String.valueOf(rowObject[index]);

		}

		protected void setValue(Object element, Object value) {
			Boolean changed = false;
			Boolean calibrationChanged = false;
			try {
				Object[] receivedRowObjects = (Object[]) element;
				// Parsing comes first, so non-numeric input opens the dialog below and leaves the
				// table unchanged.
				Double newValue = Double.parseDouble(value.toString());
				ArrayList<Object[]> rowObjects = new ArrayList<Object[]>();
				ArrayList<Object[]> temp = (ArrayList<Object[]>) calibrationTableViewer
						.getInput();
				for (int i = 0; i < temp.size(); i++) {
					Object[] rowObject = temp.get(i);
					// Rows are matched by content with Arrays.equals rather than by reference, so
					// every row whose contents equal the edited one is updated.
					if (Arrays.equals(receivedRowObjects, rowObject)) {
						// Entering the value that is already there counts as no change, and the
						// table is not reset.
						if (newValue.equals(rowObject[index]) == false) {
							changed = true;
							rowObject[index] = newValue;
						}
					}
					rowObjects.add(rowObject);
				}
				if (changed) {
					calibrationTableViewer.setInput(rowObjects);
				}

				// Each row is compared with its baseline in calibrations. Store and Revert depend
				// on whether any row differs, so changing C1 from 1.0 to 2.0 enables them, and
				// changing it back to 1.0 disables them again.
				for (int i = 0; i < calibrations.length; i++) {
					Double[] previousCoefficients = null;
					previousCoefficients = calibrations[i].getCoefficients();
					Object rowObject[] = rowObjects.get(i);
					Double[] rowCoefficients = new Double[rowObject.length - 2];
					for (int j = 0; j < rowCoefficients.length; j++) {
						rowCoefficients[j] = (Double) (rowObject[j + 2]);
					}
					if (Arrays.equals(rowCoefficients, previousCoefficients) == false) {
						calibrationChanged = true;
						break;
					}
				}
				if (calibrationChanged) {
					// Store stays off during a history retrieval or while logging. Revert is
					// offered either way.
					if (!isRetrieveHistoryRequested && !isLogging) {
						storeCalibrationButton.setEnabled(true);
					}
					revertCalibrationButton.setEnabled(true);
				} else {
					storeCalibrationButton.setEnabled(false);
					revertCalibrationButton.setEnabled(false);
				}
			} catch (NumberFormatException e) {
				String title = NON_NUMERIC_INPUT;
				String message = CAL_COEFFS_MUST_BE_NUMERIC;
				String[] buttonLabels = new String[] { OK_BUTTON };
				MessageDialog popupMessage = new MessageDialog(shell, title,
						null, message, MessageDialog.NONE,
						buttonLabels, 0);
				popupMessage.open();
			}

		}

	}

	/**
	 * A runnable with progress, not a Thread subclass. It runs inside a ProgressMonitorDialog and
	 * reports progress to listeners as the instrument's expiry check moves through its states.
	 */
	public class CheckForCalibrationExpiryThread implements
			IRBRRunnableWithProgress {
		/**
		 * Listeners registered by run(IProgressMonitor). notifyIOProgressListeners calls them in
		 * the order they were added.
		 */
		protected transient List<IOProgressListener> listeners;
		ClientLoggerModel instrument;

		CheckForCalibrationExpiryThread(ClientLoggerModel instrument) {
			this.instrument = instrument;
			listeners = new ArrayList<IOProgressListener>(1);
		}

		public void isCalibrationRequired() {
			try {
				// Pausing stops the poller from querying the instrument while the check is in
				// progress.
				pauseThread = true;
				instrument.startCalibrationExpiryCheck();
				IOProgressEventType progress = instrument
						.getCalibrationExpiryCheckProgress();
				IOProgressEventType temp = progress;
				fireIOProgress(progress);
				debugLogger.info(progress.toString());
				// Polls every 500 ms until the model reports that it has finished reading
				// coefficients. An event is fired only when the state changes, so the monitor is
				// advanced once per stage.
				while (!progress
						.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						debugLogger.error(e.getMessage());
					}
					progress = instrument.getCalibrationExpiryCheckProgress();
					debugLogger.info(progress.toString());
					if (!temp.equals(progress)) {
						temp = progress;
						fireIOProgress(progress);
					}
				}

				debugLogger.info("Updating UI");
				// Refreshes the row colours and the page image from the freshly computed flags.
				updateCalibrationRequiredUI();

			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			} finally {
				// Runs on success, on an instrument error and on any unchecked exception thrown
				// from a listener, so the poller always resumes.
				pauseThread = false;
			}
		}

		public void addIOProgressListener(IOProgressListener listener) {
			listeners.add(listener);
		}

		public void fireIOProgress(IOProgressEventType progress) {
			notifyIOProgressListeners(new IOProgressEvent(this, progress));
		}

		public final void notifyIOProgressListeners(IOProgressEvent evt) {
			for (IOProgressListener l : listeners) {
				l.IOProgress(evt);
			}
		}

		public void removeIOProgressListener(IOProgressListener listener) {
			listeners.remove(listener);
		}

		/**
		 * The no-argument form registers no listeners, so progress events go nowhere.
		 */
		public void run() {
			isCalibrationRequired();
		}

		public void run(final IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {
			// The three stages add 20, 60 and 20 units, which sum to the 100 declared here.
			monitor.beginTask("Reading calibration episodes...", 100);
			try {
				addIOProgressListener(new IOProgressListener() {
					public void IOProgress(IOProgressEvent evt) {
						// Throwing here unwinds through fireIOProgress and isCalibrationRequired,
						// whose finally block still clears pauseThread.
						if (monitor.isCanceled()) {
							{
								throw new OperationCanceledException();
							}
						} else {
							IOProgressEventType progress = evt.getType();
							if (progress
									.equals(IOProgressEventType.CHECKING_CAL_EXPIRY)) {
								monitor.subTask("Reading episode dates");
								monitor.worked(20);
							} else if (progress
									.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES)) {
								monitor.subTask("Reading coefficients");
								monitor.worked(60);
							} else if (progress
									.equals(IOProgressEventType.CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS)) {
								monitor.subTask("Finished");
								monitor.worked(20);
							}
						}
					}
				});
			} catch (OperationCanceledException c) {
				debugLogger.warn("Check cancelled by the user");
				throw new InterruptedException("cancel");
			}

			isCalibrationRequired();
			monitor.done();
		}
	}

	/**
	 * Copies every coefficient row of the episode containing the selected history row.
	 */
	private class CopySelectedHistoryEpisodeButtonListener implements
			SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
			String stringToCopy = EMPTYSTRING;
			Integer r = 0;
			Integer c = 0;
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationHistoryTableViewer
					.getInput();
			Integer rowIndexStart = calibrationHistoryTable.getSelectionIndex();
			Object[] rowData = newInputs.get(rowIndexStart);
			Integer rowIndexTemp = rowIndexStart;
			Integer rowIndexEnd = rowIndexStart;
			// Walks up to the episode's first row. That row is the nearest one at or above the
			// selection whose time cell is a Date rather than empty.
			while (rowData[0].equals(EMPTYSTRING) && rowIndexTemp > 0) {
				rowIndexTemp = rowIndexTemp - 1;
				rowData = newInputs.get(rowIndexTemp);
			}
			rowIndexStart = rowIndexTemp;
			rowData = newInputs.get(rowIndexEnd);
			if (rowData[0].equals(EMPTYSTRING) == false) {
				if (newInputs.size() > rowIndexEnd + 1) {
					rowData = newInputs.get(rowIndexEnd + 1);
					if (rowData[0].equals(EMPTYSTRING)) {
						rowIndexEnd = rowIndexEnd + 1;
					}
				}
			}
			if (newInputs.size() > rowIndexEnd + 1) {
				rowData = newInputs.get(rowIndexEnd + 1);
			}
			// Walks down while the next row's time cell is empty. With rows [T1, "", "", T2],
			// selecting row 0 or row 2 gives the range 0 to 2.
			while (newInputs.size() > rowIndexEnd + 1
					&& rowData[0].equals(EMPTYSTRING)) {
				rowIndexEnd = rowIndexEnd + 1;
				if (newInputs.size() > rowIndexEnd + 1) {
					rowData = newInputs.get(rowIndexEnd + 1);
				}
			}
			for (r = rowIndexStart; r <= rowIndexEnd; r++) {
				rowData = newInputs.get(r);
				for (c = 2; c < rowData.length; c++) {

					// String concatenation of a Double uses Double.toString, so small values
					// appear in forms such as 1.0E-5, which Double.parseDouble reads back during
					// paste.
					stringToCopy = stringToCopy + rowData[c];

					if (c < rowData.length - 1) {
						stringToCopy = stringToCopy + "\t";
					}
				}
				// Rows end with \r\n except the last row of the whole table, so text copied from a
				// full episode has the multi-line shape that whole-table paste expects.
				if (r < newInputs.size() - 1) {
					stringToCopy = stringToCopy + "\r" + "\n";
				}
			}
			final TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { stringToCopy },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Copies one history row's coefficients as a single tab-separated line with no line break.
	 * That is the shape that row paste accepts.
	 */
	private class CopySelectedHistoryRowButtonListener implements
			SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
			String stringToCopy = EMPTYSTRING;
			Integer c = 0;
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationHistoryTableViewer
					.getInput();
			int rowIndex = calibrationHistoryTable.getSelectionIndex();
			// The menu item is disabled when nothing is selected, so rowIndex is 0 or more here.
			Object[] rowData = newInputs.get(rowIndex);
			for (c = 2; c < rowData.length; c++) {
				stringToCopy = stringToCopy + rowData[c];
				if (c < rowData.length - 1) {
					stringToCopy = stringToCopy + "\t";
				}
			}
			final TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { stringToCopy },
					new Transfer[] { textTransfer });
		}

	}

	/**
	 * Copies the selected current-table row's coefficients as one tab-separated line, ready for
	 * PasteSelectedRowButtonListener.
	 */
	private class CopySelectedRowButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {
			String stringToCopy = EMPTYSTRING;
			Integer c = 0;
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			int rowIndex = calibrationTable.getSelectionIndex();
			Object[] rowData = newInputs.get(rowIndex);
			for (c = 2; c < rowData.length; c++) {
				stringToCopy = stringToCopy + rowData[c];
				if (c < rowData.length - 1) {
					stringToCopy = stringToCopy + "\t";
				}
			}
			final TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { stringToCopy },
					new Transfer[] { textTransfer });
		}

	}

	/**
	 * Copies every row, including a conductivity correction row, one line each, ending every line
	 * with \r\n. For rows [1.0, 2.0] and [3.0, 4.0] the text is "1.0\t2.0\r\n3.0\t4.0\r\n".
	 */
	private class CopyTableButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {

		}

		public void widgetSelected(SelectionEvent arg0) {
			String stringToCopy = EMPTYSTRING;
			Integer r = 0;
			Integer c = 0;
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			for (r = 0; r < newInputs.size(); r++) {
				Object[] rowData = newInputs.get(r);
				for (c = 2; c < rowData.length; c++) {
					Double tempData = (Double) rowData[c];
					stringToCopy = stringToCopy + tempData;
					if (c < rowData.length - 1) {
						stringToCopy = stringToCopy + "\t";
					}
				}
				stringToCopy = stringToCopy + "\r" + "\n";
			}
			final TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { stringToCopy },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Writes the clipboard values into the selected row. The menu offers this item only after
	 * isPasteStringValidForChannel accepted the text.
	 */
	private class PasteSelectedRowButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			ArrayList<Object[]> outputInputs = new ArrayList<Object[]>();
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			Integer rowIndex = calibrationTable.getSelectionIndex();
			final TextTransfer textTransfer = TextTransfer.getInstance();
			String cbData = (String) cbCalibrationTable.getContents(textTransfer);
			for (int i = 0; i < newInputs.size(); i++) {
				if (rowIndex == i) {
					// Tries the one-value-per-line form first. For a 4-coefficient row,
					// "1\t2\t3\t4" splits on \n into one piece, which is not 4, so it is split on
					// tabs instead.
					String[] rowData = cbData.split("\n");
					if (rowData.length != calibrations[rowIndex]
							.getCoefficients().length) {
						rowData = cbData.split("\t");
					}
					Double[] newData = new Double[rowData.length];
					for (int k = 0; k < rowData.length; k++) {
						double tempData = Double.parseDouble(rowData[k]);
						newData[k] = tempData;
						// Any value that differs from the stored coefficient enables Revert, and
						// enables Store unless the instrument is logging. This handler never
						// disables them.
						if (tempData
								- (calibrations[i].getCoef(k).doubleValue()) != 0) {
							if (!isLogging) {
								storeCalibrationButton.setEnabled(true);
							}
							revertCalibrationButton.setEnabled(true);
						}
					}
					Object[] rowObjects = newInputs.get(i);
					// The new values are copied into the existing row array, so the row object
					// already in the viewer input is updated in place.
					System.arraycopy(newData, 0, rowObjects, 2, newData.length);
					outputInputs.add(rowObjects);
				} else {
					outputInputs.add(newInputs.get(i));
				}
			}
			calibrationTableViewer.setInput(outputInputs);
		}

	}

	/**
	 * Replaces every row's coefficients with line i of the clipboard. The menu enables this only
	 * when the line count equals the number of rows.
	 */
	private class PasteTableButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			ArrayList<Object[]> outputInputs = new ArrayList<Object[]>();
			ArrayList<Object[]> newInputs = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			final TextTransfer textTransfer = TextTransfer.getInstance();
			String cbData = (String) cbCalibrationTable.getContents(textTransfer);
			String[] rowDataSet = cbData.split("\n");
			for (int i = 0; i < newInputs.size(); i++) {
				// Each line's trailing \r, left over from \r\n text, stays on its last field, and
				// parseDouble ignores it.
				String[] rowData = rowDataSet[i].split("\t");
				Double[] newData = new Double[rowData.length];
				for (int k = 0; k < rowData.length; k++) {
					double tempData = Double.parseDouble(rowData[k]);
					newData[k] = tempData;
					if (tempData
							- (calibrations[i].getCoef(k).doubleValue()) != 0) {
						if (!isRetrieveHistoryRequested && !isLogging) {
							storeCalibrationButton.setEnabled(true);
						}
						revertCalibrationButton.setEnabled(true);
					}
				}
				Object[] rowObjects = newInputs.get(i);
				System.arraycopy(newData, 0, rowObjects, 2, newData.length);
				outputInputs.add(rowObjects);
			}
			calibrationTableViewer.setInput(outputInputs);
		}
	}

	private class RetrieveAllCalibrationEntryButtonListener implements
			SelectionListener {
		public void widgetSelected(SelectionEvent event) {
			// A second press asks for cancellation. The retrieval loop stops after the episode it
			// is fetching, and the button stays disabled until the thread's final UI update
			// re-enables it.
			if (isRetrieveHistoryRequested) {
				retrieveAllCalibrationEntryButton.setEnabled(false);
				retrieveAllCalibrationEntryLabel
						.setText("Cancelling the retrieve process...");
				isRetrieveHistoryRequested = false;
			} else {
				// The model's cached episodes are cleared before the new retrieval. Single-episode
				// fetching and Store are disabled until it completes.
				instrument.clearRetrievedCalibrationEpisodes();
				isRetrieveHistoryRequested = true;
				retrieveAllCalibrationEntryButton.setText("Cancel retrieve");
				retrieveAllCalibrationEntryLabel
						.setText("Retrieve process in progress....");
				retrievePreviousCalibrationEntryButton.setEnabled(false);
				storeCalibrationButton.setEnabled(false);
				resetCalibrationHistoryTable();
				new RetrieveAllCalibrationEntryThread().start();
			}
		}

		public void widgetDefaultSelected(SelectionEvent arg0) {

		}
	}

	/**
	 * Fetches episodes 1, 2, 3 and so on off the UI thread until the instrument returns an empty
	 * one or cancellation is requested. It then writes them to a history file and shows the rows.
	 */
	private class RetrieveAllCalibrationEntryThread extends Thread {
		@Override
		public void run() {
			if (parent.isDisposed()) {
				return;
			}
			pauseThread = true;
			// A new list, so the file writer receives only this run's raw episodes and not rows
			// left from start-up.
			allCalibrationEntry = new ArrayList<Object[]>();

			MeasuredChannel[] channels = null;
			ArrayList<Object[]> temp = new ArrayList<Object[]>();
			try {
				if (instrument.isCalibrated()) {
					channels = instrument.getInstrumentChannels();
					int temp_episode = 1;
					while (isRetrieveHistoryRequested) {
						debugLogger
								.trace("Calibration history: retrieve-all, fetching episode "
										+ temp_episode);

						Object[] objectSection = instrument
								.getCalibrationEpisode(temp_episode);
						// The episode is added before the emptiness check, so the empty episode
						// that ends the loop is also in the list given to the writer.
						allCalibrationEntry.add(objectSection);
						if (objectSection.length <= 0) {
							break;
						} else {
							for (int i = 0; i < objectSection.length; i++) {
								Object[] row = null;
								if (i == 0) {
									row = new Object[((ICalibration) objectSection[1])
											.getCoefficients().length + 2];
									row[0] = objectSection[0];
									row[1] = channels[0].getType()
											.getCalibrationName();
									System.arraycopy(
											((ICalibration) objectSection[1])
													.getCoefficients(),
											0,
											row,
											2,
											((ICalibration) objectSection[1])
													.getCoefficients().length);
									i++;
								}

								else {
									row = new Object[((ICalibration) objectSection[i])
											.getCoefficients().length + 2];
									row[0] = EMPTYSTRING;
									row[1] = channels[i - 1].getType()
											.getCalibrationName();
									System.arraycopy(
											((ICalibration) objectSection[i])
													.getCoefficients(),
											0,
											row,
											2,
											((ICalibration) objectSection[i])
													.getCoefficients().length);
								}

								temp.add(row);
							}
							// The loop variable changes on every pass, so a final copy is captured
							// for the label update.
							final int retrievedEpisode = temp_episode;
							display.asyncExec(new Runnable() {
								public void run() {
									if (parent.isDisposed()) {
										return;
									}
									retrieveAllCalibrationEntryLabel
											.setText("Number of episodes retrieved "
													+ retrievedEpisode
													+ ". Retrieve process in progress....");
								}
							});
							temp_episode++;
						}
					}

				}

			} catch (RBRInstrumentException e) {
				debugLogger.warn(e.getMessage());

			}

			// String.format without a locale uses the default locale. With width 2 and precision
			// 2, 1.5 becomes "1.50".
			String firmwareVersion = String.format("%2.02f",
					instrument.getFirmwareVersion());
			String instrumentType = instrument.getInstrumentName();
			String serialNumber = instrument.getSerialID();
			String logDirectory = uiStore.getString("LOGFILE_DIRECTORY_KEY");
			// The file is written even after cancellation or an instrument error, with whatever
			// episodes were collected. The string it returns is shown in the status label.
			String fname = (new HistoryFileDataWriter(instrumentType,
					serialNumber, firmwareVersion, allCalibrationEntry, logDirectory,
					df2)).execute();

			final ArrayList<Object[]> rows = temp;
			final String writeResults = fname;

			display.asyncExec(new Runnable() {
				public void run() {
					if (parent.isDisposed()) {
						return;
					}
					calibrationHistoryTableViewer.setInput(rows);
					retrieveAllCalibrationEntryButton
							.setText(UPDATE_CALIBRATION_HISTORY);
					retrieveAllCalibrationEntryButton.setEnabled(true);
					enableGetPreviousCalibrationEntry();
					calibrationEpisodeNumberForPreviousRetrieve = 1;
					// Store comes back only if Revert is enabled, which means unsaved edits are
					// still pending in the table.
					storeCalibrationButton.setEnabled(revertCalibrationButton
							.isEnabled());
					retrieveAllCalibrationEntryLabel.setText(writeResults);
					isRetrieveHistoryRequested = false;
				}
			});
			debugLogger
					.debug("Finished calibration history retrieval");
			// Cleared after the final UI update is posted, so the poller resumes only once the
			// instrument is free.
			pauseThread = false;
		}
	}

	private class RetrievePreviousCalibrationEntryButtonListener implements
			SelectionListener {
		public void widgetSelected(SelectionEvent arg0) {

			// The model's cache is cleared first. BusyIndicator.showWhile then calls this Thread
			// object's run() directly, on the UI thread, without starting a new thread, so it can
			// touch widgets.
			instrument.clearRetrievedCalibrationEpisodes();

			BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(),
					new RetrievePreviousCalibrationEntryThread(PlatformUI
							.getWorkbench().getDisplay()));
		}

		public void widgetDefaultSelected(SelectionEvent arg0) {

		}
	}

	private class RetrievePreviousCalibrationEntryThread extends Thread {
		/**
		 * The display argument is not kept. The object is used only as a Runnable.
		 */
		public RetrievePreviousCalibrationEntryThread(final Display display) {

		}

		@Override
		public void run() {
			// Each call fetches the next episode and appends its rows to earlier ones. The first
			// press shows episode 1, and the second adds episode 2 below it.
			if (parent.isDisposed()) {
				return;
			}
			keepAwake = false;
			resetCalibrationHistoryTable();
			MeasuredChannel[] channels = null;
			try {
				if (instrument.isCalibrated()) {
					channels = instrument.getInstrumentChannels();

					Object[] objectSection = instrument
							.getCalibrationEpisode(calibrationEpisodeNumberForPreviousRetrieve);
					// Increments only after a successful fetch, so a failed fetch is tried again
					// with the same number on the next press.
					calibrationEpisodeNumberForPreviousRetrieve++;

					createInputRowList(objectSection, channels,
							previousCalibrationEntries);

				}
				calibrationHistoryTableViewer
						.setInput(previousCalibrationEntries);
			} catch (RBRInstrumentException e) {
				debugLogger.warn(e.getMessage());
				// Any failure turns off the single-episode button, and the rows gathered so far
				// are still shown.
				disableGetPreviousCalibrationEntry();
				calibrationHistoryTableViewer
						.setInput(previousCalibrationEntries);
			}
			keepAwake = true;
		}
	}

	private class RevertCalibrationListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		/**
		 * Rebuilds the rows from the calibrations baseline without re-reading the coefficients
		 * from the instrument, discarding every edit. Only the first row's time is fetched again.
		 */
		public void widgetSelected(SelectionEvent e) {
			keepAwake = false;
			ArrayList<Object[]> outputInputs = new ArrayList<Object[]>();
			for (int i = 0; i < calibrations.length; i++) {
				Object[] row = new Object[calibrations[i].getCoefficients().length + 2];
				if (i == 0) {
					try {
						row[0] = instrument.getMostRecentCalibrationTime()
								.toDateTime().toDate();
					} catch (RBRInstrumentException e1) {
						debugLogger.error(e1.getMessage());
					}
				} else {
					row[0] = EMPTYSTRING;
				}
				row[1] = calibrations[i].getName();
				System.arraycopy(calibrations[i].getCoefficients(), 0, row, 2,
						calibrations[i].getCoefficients().length);
				outputInputs.add(row);
			}
			calibrationTableViewer.setInput(outputInputs);
			storeCalibrationButton.setEnabled(false);
			revertCalibrationButton.setEnabled(false);
			updateCalibrationRequiredUI();
			keepAwake = true;
		}

	}

	/**
	 * Writes the table's coefficients to the instrument. A last row named as the conductivity
	 * correction is sent separately and is left out of the channel calibrations.
	 */
	private class StoreCalibrationListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {
			keepAwake = false;

			ArrayList<Object[]> inputs = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			int length = inputs.size();
			// The last row is taken as the possible conductivity correction row. Its name decides
			// whether the channel array is one row shorter.
			Object[] conductivityRow = inputs.get(inputs.size() - 1);
			String lastChannelName = (String) conductivityRow[1];
			ICalibration[] newCalibrations = null;
			Double[] conductivityCalibration = null;
			if (lastChannelName.equals(CONDUCTIVITY_CORRECTION)) {
				newCalibrations = new ICalibration[length - 1];
				conductivityCalibration = new Double[conductivityRow.length - 2];
				for (int i = 0; i < conductivityCalibration.length; i++) {
					conductivityCalibration[i] = (Double) (conductivityRow[i + 2]);
				}
			} else {
				newCalibrations = new ICalibration[length];
			}
			for (int i = 0; i < newCalibrations.length; i++) {
				Object[] tempRow = inputs.get(i);
				Double[] coefficients = new Double[tempRow.length - 2];
				for (int j = 0; j < coefficients.length; j++) {
					coefficients[j] = (Double) tempRow[j + 2];
				}
				ICalibration calibration = null;
				// Rows with fewer than 8 coefficients become generic calibrations. A row with 8 or
				// more becomes the extended calibration class.
				if (coefficients.length < 8) {
					calibration = new GenericCalibration(coefficients);
				} else {
					calibration = new RinkoDisolvedOxygenCalibration(
							coefficients);
				}
				newCalibrations[i] = calibration;

			}
			String storeFailure = null;
			try {
				// Channel coefficients are written first. If that throws, the conductivity
				// correction is not sent.
				instrument
						.setCalibrationCoefficients(newCalibrations);
				if (conductivityCalibration != null) {
					instrument
							.setCondCorrCoefficients(conductivityCalibration);
				}
				storeCalibrationButton.setEnabled(false);
				revertCalibrationButton.setEnabled(false);
				// Row 0 is given the instrument's new calibration time. The history view is reset
				// and its episode counter set back to 1, so the next fetch includes the new
				// calibration.
				Object rowObjects[] = inputs.get(0);
				rowObjects[0] = instrument.getMostRecentCalibrationTime()
						.toDateTime().toDate();
				ArrayList<Object[]> outputInputs = new ArrayList<Object[]>();
				outputInputs.add(rowObjects);
				for (int i = 1; i < inputs.size(); i++) {
					outputInputs.add(inputs.get(i));
				}
				calibrationTableViewer.setInput(outputInputs);
				resetCalibrationHistoryTable();
				enableAllPreviousCalibrationEntry();
				enableGetPreviousCalibrationEntry();
				previousCalibrationEntries = new ArrayList<Object[]>();
				calibrationEpisodeNumberForPreviousRetrieve = 1;
			} catch (RBRFatalException e1) {
				debugLogger.error(e1.getMessage());
				storeFailure = e1.getMessage();
			} catch (RBRWarningException e2) {
				debugLogger.warn(e2.getMessage());
				storeFailure = e2.getMessage();
			} catch (RBRErrorException e3) {
				debugLogger.warn(e3.getMessage());
				storeFailure = e3.getMessage();
			}
			keepAwake = true;
			// After a successful store viewUpdate reloads the table from the instrument. A failed
			// store is shown, and the table keeps the user's edits with Store enabled for another try.
			if (storeFailure != null) {
				MessageDialog popupMessage = new MessageDialog(shell, STORE_CALIBRATION,
						null, storeFailure, MessageDialog.ERROR,
						new String[] { OK_BUTTON }, 0);
				popupMessage.open();
			} else {
				viewUpdate();
			}
			// Runs after both success and failure, so the row colours match whatever the
			// instrument now holds.
			updateCalibrationRequiredUI();
		}

	}

	/*
	 * This will update the GUI using asyncExec()
	 */
	private class UpdateThread extends Thread {
		private Display display;

		public UpdateThread(Display display) {
			this.display = display;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run() This looks for changes in the model and
		 * updates display text and colours
		 */
		@Override
		public void run() {
			// Wakes every second until runthreads is cleared or the display is disposed. It polls
			// only while the page is active and no history or expiry task holds pauseThread.
			// Instrument errors are ignored, and the loop continues.
			if (parent.isDisposed()) {
				return;
			}
			while (runthreads && !display.isDisposed()) {
				if (refreshvalues && instrument != null && !pauseThread) {
					try {
						// Written on this thread and read by UI handlers, which use it to keep
						// Store disabled while the instrument is logging.
						isLogging = instrument.isLoggingEnabled();
						// Non-zero download progress blocks a full history retrieval and shows the
						// reason in the status label.
						if (instrument.getDownloadProgress() != 0.0) {
							display.asyncExec(new Runnable() {
								public void run() {
									if (parent.isDisposed()) {
										return;
									}
									disableGetAllCalibrationEntry();
									retrieveAllCalibrationEntryLabel
											.setText(UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING);
								}
							});
						}
					
						display.asyncExec(new Runnable() {
							public void run() {
								if (parent.isDisposed()) {
									return;
								}
								// While logging, the table and Store are disabled and the orange
								// message is shown. When logging stops, only the table is
								// re-enabled, and Store follows the next edit.
								if (isLogging) {
									calibrationTable.setEnabled(false);
									storeCalibrationButton.setEnabled(false);
									stopLoggingToStoreCalWarningLabel
											.setForeground(ORANGE);
									stopLoggingToStoreCalWarningLabel
											.setText(STORE_CALIBRATION_FEEDBACK);

								} else {
									stopLoggingToStoreCalWarningLabel
											.setText(EMPTYSTRING);
									calibrationTable.setEnabled(true);
								}
							}
						});
					} catch (RBRInstrumentException e) {
					}
				}

				if (pauseThread) {
					debugLogger.error("THREAD paused");
				}
				try {
					// The one-second sleep means the UI can take up to a second to react when
					// logging or a download starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			debugLogger.warn("THREAD NO LONGER RUNNING");
		}
	}

}
