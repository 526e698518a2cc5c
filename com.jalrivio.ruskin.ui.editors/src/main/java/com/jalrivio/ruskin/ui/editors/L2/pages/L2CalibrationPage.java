package com.jalrivio.ruskin.ui.editors.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.L2.L2RequestForCalibrationQuoteDialog;
import com.jalrivio.ruskin.L2.common.L2CalibrationUtil;
import com.jalrivio.ruskin.L2.pages.L2FormPage;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.logger2.AbstractL2Calibration;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2MeasuredChannel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.Activator;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.LocalDateTime;

/**
 * Form page showing one row per instrument channel with its calibration coefficients. It supports
 * cell editing, copy and paste, store and revert, plus a historical calibrations table built by
 * createSecondSection. Calibration rows are laid out as [calibration time or " NOT CALIBRATED ",
 * calibration name, coefficients...]. History rows are laid out as time, name, index, then
 * coefficients.
 */
public class L2CalibrationPage extends L2FormPage {

	protected Logger debugLogger = Log4JLogger.getClientLogger();

	protected final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);

	private static Image OrangeCalImage = Activator.getDefault().getImageRegistry()
			.get("icons/OrangeExclamation.png");
	private static Image batteryImage = Activator.getDefault().getImageRegistry()
			.get("icons/duracell.png");

	protected FormToolkit toolKit;

	// Value formatting
	private Locale locale;
	private DecimalFormat df;
	private DecimalFormat df2;
	private String normalFormat = "0.0000000000000000";

	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");

	private Composite parent;
	private Shell shell;

	protected TabFolder folder;

	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	private Clipboard cbCalibrationTable;

	private Table calibrationHistoryTable;
	private TableViewer calibrationHistoryTableViewer;

	final private IPreferenceStore dataStore = com.jalrivio.ruskin.data.Activator.getDefault()
			.getPreferenceStore();

	private static String CURRENT_CALIBRATION_TAB_LABEL = Messages.InstrumentCalibrationPage_CURRENT_CALIBRATION_TAB_LABEL;
	private static String STORE_CALIBRATION = Messages.InstrumentCalibrationPage_STORE_CALIBRATION;
	private static String REVERT_CALIBRATION = Messages.InstrumentCalibrationPage_REVERT_CALIBRATION;
	private static String CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL = Messages.InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;
	private static String REQUEST_FOR_QUOTE_LABEL = Messages.InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
	private static String SENSOR_CALIBRATION_INFO_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_INFO_TOOLTIP;
	private static String COPY_CAL_TABLE = Messages.InstrumentCalibrationPage_COPY_CAL_TABLE;
	private static String COPY_FROM_SELECTED_ROW = Messages.InstrumentCalibrationPage_COPY_FROM_SELECTED_ROW;
	private static String PASTE_CAL_TABLE = Messages.InstrumentCalibrationPage_PASTE_CAL_TABLE;
	private static String PASTE_TO_SELECTED_ROW = Messages.InstrumentCalibrationPage_PASTE_TO_SELECTED_ROW;
	private static String HISTORICAL_CALIBRATION_TAB_LABEL = Messages.InstrumentCalibrationPage_HISTORICAL_CALIBRATION_TAB_LABEL;
	private static String RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON = Messages.L2CalibrationPage_RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON;
	private static String CANCEL_RETRIEVE = Messages.L2CalibrationPage_CANCEL_RETRIEVE;
	private static String NO_EVENTS_LEFT_TO_RETRIEVE_LABEL = Messages.L2CalibrationPage_NO_EVENTS_LEFT_TO_RETRIEVE_LABEL;
	private static String EVENTS_LEFT_TO_RETRIEVE_LABEL = Messages.L2CalibrationPage_EVENTS_LEFT_TO_RETRIEVE_LABEL;
	private static String EVENT_LEFT_TO_RETRIEVE_LABEL = Messages.L2CalibrationPage_EVENT_LEFT_TO_RETRIEVE_LABEL;
	private static String SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP;
	private static String SENSOR_CALIBRATION_OK_TOOLTIP = Messages.InstrumentCalibrationPage_SENSOR_CALIBRATION_OK_TOOLTIP;
	private static String INSTRUMENT_CALIBRATION_TAB = Messages.PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
	private static String STORE_CALIBRATION_FEEDBACK = Messages.InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;

	private static String EMPTYSTRING = "";

	final protected static String TIME_LABEL = "Time";
	final protected static Integer TIME_WIDTH = 150;
	final private static String CHANNEL_LABEL = "Parameter";
	final private static Integer CHANNEL_WIDTH = 140;
	final private static Integer INDEX_WIDTH = 50;
	final private static String INDEX_LABEL = "Index";
	final protected static Integer COEFFICIENT_WIDTH = 115;

	// Buttons configured by the class
	private Button storeCalibrationButton;
	private Button revertCalibrationButton;
	private Button checkCalibrationExpiry;
	private Button requestForCalibrationQuoteButton;

	private Button retrieveHistoricalCalibrationsButton;
	private Button cancelRetrievalOfHistoricalCalibrationsButton;

	private Label stopLoggingToStoreCalWarningLabel;

	private Label messageLabel;

	private RetrieveHistoricalCalibrationsThread retrieveHistoricalCalibrationsThread;

	protected Boolean isLogging = false;

	private ICalibration[] calibrations;
	private String[] channelNames;

	// Array to map what the current channel values are showing
	private Boolean[] channelRecalibration;

	// Reference to pass to the base class for setting warnings
	private FormEditor editor;

	private Integer calPageIndex;

	private ArrayList<Object[]> historicalCalibrationEntries = new ArrayList<Object[]>();
	private Boolean retrievingHistoricalCalibrations = false;

	protected Boolean isWindows = false;

	private Composite currentTabComp;
	private Composite tableComp;
	private Composite compositeButtons;

	/**
	 * EditingSupport implementation for the table cells
	 * 
	 */
	private class CalibrationEditingSupport extends EditingSupport {

		private CellEditor textEditor;
		private int index;

		/**
		 * index is the row array position this column edits. Because of the unused first table
		 * column, it is one less than the table column index. Example: index 2 edits row[2], the
		 * first coefficient, which is shown in table column 3 under the header C1.
		 */
		public CalibrationEditingSupport(TableViewer cvCalibrationTableViewer,
				int index) {
			super(cvCalibrationTableViewer);
			textEditor = new TextCellEditor(cvCalibrationTableViewer.getTable());
			this.index = index;

		}

		@Override
		protected boolean canEdit(Object o) {

			// Rows are sized to each channel's own coefficient count, while the table has as many
			// coefficient columns as the longest row. Cells past the end of a shorter row are
			// therefore blank and stay read-only.
			boolean editable = false;

			Object[] row = (Object[]) o;

			// Disable editing of empty cells in column
			if (row.length > index) {
				if (row[index] != null) {
					editable = true;
				} 
			}
			return editable;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return textEditor;
		}

		@Override
		protected Object getValue(Object element) {

			Object[] row = (Object[]) element;

			// The editor opens on the value's plain text, which setValue parses back.
			return String.valueOf(row[index]);
		}

		@Override
		protected void setValue(Object element, Object value) {

			boolean modifiedRow = false;
			boolean modifiedCoefficients = false;

			try {

				Object[] row = (Object[]) element;
				// Double.parseDouble takes only '.' as the decimal separator. Text it rejects goes
				// to the catch below, is logged, and leaves the row and the buttons unchanged.
				Double dVal = Double.parseDouble(value.toString());

				// update and save table values
				ArrayList<Object[]> modifiedInput = new ArrayList<Object[]>();
				ArrayList<Object[]> existingInput = (ArrayList<Object[]>) calibrationTableViewer
						.getInput();

				// The edited row is found by element-wise equality with each input row, not by
				// reference.
				for (int i = 0; i < existingInput.size(); i++) {

					// Check rows to see if they are modified
					Object[] existingRow = existingInput.get(i);

					// Modify row if it is the selected one
					if (Arrays.equals(row, existingRow)) {
						if (!dVal.equals(existingRow[index])) {
							modifiedRow = true;
							// Set new value
							existingRow[index] = dVal;
						}
					}

					// Add to new table either modified entry or the unmodified old entry
					modifiedInput.add(existingRow);
				}

				// Set new table value if needed
				if (modifiedRow) {
					calibrationTableViewer.setInput(modifiedInput);
				}

				// Do the actual calibration modification
				for (int i = 0; i < calibrations.length; i++) {

					// Check if the calibrations are dirty or not
					Double[] newCeffs = null;
					// Assumes input row i belongs to calibrations[i], as viewUpdate builds them.
					// Rows hold copies, so this compares the table against the values last read
					// from the instrument, stopping at the first channel that differs.
					Double[] oldCeffs = calibrations[i].getCoefficients();

					Object[] mRow = modifiedInput.get(i);
					// The first two row entries are time and name, and coefficients start at
					// row[2]. Example: a row of length 6 yields 4 coefficients.
					newCeffs = new Double[mRow.length - 2];
					for (int k = 0; k < newCeffs.length; k++) {
						newCeffs[k] = (Double) mRow[k + 2];
					}

					// Enable button based on the modification
					if (!Arrays.equals(newCeffs, oldCeffs)) {
						modifiedCoefficients = true;
						break;
					}
				}

				if (modifiedCoefficients) {
					// Edits enable Store and Revert only on firmware newer than 10.103, and Store
					// also stays off while logging. When the table matches the loaded values
					// again, both buttons are disabled regardless of firmware.
					if (instrument.getFirmwareVersion() > 10.103) {
						// Enable store calibration button
						if (!isLogging) {
							storeCalibrationButton.setEnabled(true);
						}
						// Enable revert calibration button
						revertCalibrationButton.setEnabled(true);
					}
				}
				else {
					// Disable buttons
					storeCalibrationButton.setEnabled(false);
					revertCalibrationButton.setEnabled(false);
				}
			} catch (NumberFormatException err) {
				debugLogger.error("ERROR: " + err.getMessage());
			}
		}
	}

	/**
	 * 
	 * @param editor
	 * @param id
	 * @param title
	 * @param model
	 * @param calPageIndex
	 */
	public L2CalibrationPage(FormEditor editor, String id, String title,
			ClientL2Model model, Integer calPageIndex) {
		super(editor, id, title, model);

		// editor must be a PropertiesEditor, because updateCalibrationRequiredUI casts it to set
		// the tab icon and name at calPageIndex.
		this.editor = editor;
		this.calPageIndex = calPageIndex;
	}

	protected void createFormContent(IManagedForm managedForm) {

		isWindows = System.getProperty("os.name").contains("Windows");

		// Setup tool kit
		toolKit = managedForm.getToolkit();

		locale = RuskinApplicationManager.getApplicationManager().getLocale();
		// Both formats use the application locale's separators with the fixed pattern, so every
		// value prints with all the pattern's decimal places. For example, 1.5 prints as "1.5"
		// padded with zeros, with a comma instead of the point in locales that use one.
		df = (DecimalFormat) NumberFormat.getInstance(locale);
		df.applyPattern(normalFormat);
		
		df2 = (DecimalFormat) NumberFormat.getInstance(locale);
		df2.applyPattern(normalFormat);
		

		// Form page layout
		final ScrolledForm form = managedForm.getForm();
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;

		// Ensure full filling out by the controls
		form.getBody().setLayout(gridLayout);
		form.getParent().setLayout(gridLayout);

		final GridData sectionGData = new GridData(GridData.FILL_BOTH);
		form.getBody().setLayoutData(sectionGData);

		// form content contains all tab folders
		parent = form.getBody();

		// Parent shell
		shell = parent.getShell();

		folder = new TabFolder(parent, SWT.NONE);
		final GridData glData = new GridData(SWT.FILL, SWT.FILL, true, false);
		folder.setBackground(null);
		folder.setLayoutData(glData);

		// Create the tabs
		createTabs();

		// Format tabs
		folder.pack();

		// Select the first tab
		folder.setSelection(0);
	}

	/**
	 * Subclasses add tabs through createExtraTab. It runs after the current tab is created, so the
	 * current tab stays first and is the one selected.
	 */
	protected void createTabs() {

		// Current calibration tab
		createCurrentTab();

		// Place holder for extra tabs added by other classes
		createExtraTab(folder);
	}

	/**
	 * Method for adding additional tabs
	 */
	protected void createExtraTab(TabFolder folder) {
	}

	private void createCurrentTab() {
		// Tab item
		final TabItem item = new TabItem(folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		item.setText(CURRENT_CALIBRATION_TAB_LABEL);

		// Ensure correct layout
		currentTabComp = new Composite(folder, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;

		currentTabComp.setLayoutData(data);
		currentTabComp.setLayout(gridLayout);

		// Content
		item.setControl(currentTabComp);

		// Draw calibration section
		createCalibrationSection(currentTabComp);
		
		currentTabComp.pack();
	}

	private void createHistoricalTab() {
		// Tab item
		final TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(HISTORICAL_CALIBRATION_TAB_LABEL);

		// Ensure correct layout
		final Composite composite = new Composite(folder, SWT.NONE);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;

		composite.setLayoutData(data);
		composite.setLayout(gridLayout);

		// Content
		item.setControl(composite);

		// Draw second section
		createSecondSection(composite);
		composite.pack();
	}

	private void createCalibrationSection(Composite parentComp) {

		// Table area composite containing table & buttons
		tableComp = new Composite(parentComp, SWT.NONE);
		final GridData calTableCompGD = new GridData();
		calTableCompGD.heightHint = L2CalibrationUtil.getTableHeight();
		calTableCompGD.minimumHeight = L2CalibrationUtil.getTableHeight(); 
				
		final GridLayout calTableCompGL = new GridLayout();
		calTableCompGL.numColumns = 1;
		calTableCompGL.makeColumnsEqualWidth = false;
		calTableCompGL.marginWidth = 0;
		
		tableComp.setLayout(calTableCompGL);
		tableComp.setLayoutData(calTableCompGD);
		tableComp.setBackground(null);
		
		// Table and viewer
		calibrationTable = new Table(tableComp, SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.BORDER | SWT.FULL_SELECTION);	
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		calibrationTable.setLayoutData(gridData);
		calibrationTableViewer = new TableViewer(calibrationTable);
		calibrationTableViewer.setContentProvider(new ArrayContentProvider());
		
		calibrationTable.setFont(FontConstants.getDefaultUnicodeFont());

		cbCalibrationTable = new Clipboard(calibrationTable.getDisplay());

		layoutCalibrationTable(calibrationTable);

		// Provider allows for formatting of each column
		calibrationTableViewer.setLabelProvider(new ITableLabelProvider() {
			public Image getColumnImage(Object element, int columnIndex) {

				return null;
			}

			// Column 0 is the unused first column and is always blank. Column n shows row[n - 1],
			// so Time shows row[0] (a Date or " NOT CALIBRATED ") and Parameter shows row[1].
			public String getColumnText(Object element, int columnIndex) {

				if (element instanceof Object[]) {

					// Done for index display and timestamp
					if (columnIndex > 0) {

						// A channel with fewer coefficients than the widest has no entry for the
						// rightmost columns; those cells render empty.
						Object[] row = (Object[]) element;

						// Return empty string if not valid as a precaution
						if (row.length < columnIndex)
							return "";

						Object value = row[columnIndex - 1];

						// Custom handling of the date
						if (value instanceof Date) {
							return simpleDateFormat.format(value);

						}
						// Standard toString applied to all other cells, except
						// the first two
						else {

							// Numbers follow the coefficient format preference. Any other non-Date
							// value past the name position renders as "NaN", while the two text
							// entries pass through toString.
							if (value instanceof Double || value instanceof Integer) {

								if (dataStore.getBoolean("CALB_COEFF_FORMAT")) {
									value = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(value, locale);
								}
								else {								
									value = df.format(value);
								}
							}

							else if (columnIndex - 1 > 1) {
								return "NaN";
							}
							return value.toString();

						}
					}
				}
				return "";
			}

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

		});

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);

		calibrationTable.addListener(SWT.MouseMove, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				TableItem item = calibrationTable.getItem(pt);
				if (item == null) {
					calibrationTable.setToolTipText(null);
					return;
				}

				// Check if the cell is being hovered over
				if (calibrationTableViewer.getCell(pt) != null) {

					// Determine what the tool tip should look like
					L2MeasuredChannel[] chans = instrument
							.getInstrumentChannels();

					// Factor in only if this is enabled
					if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
						// If recalibration is on, warn instead of just
						// showing factory calibration message
						if (channelRecalibration == null) {
							// Filled on the first hover when expiry checking is on.
							// updateCalibrationRequiredUI refreshes it whenever the row colours
							// are recomputed.
							channelRecalibration = instrument.isCalibrationRequired();
						}

						// Check what we need to display based on if the
						// channel requires recalibration
						if ((channelRecalibration.length > item.getParent().indexOf(item) && channelRecalibration[item.getParent().indexOf(item)])) {
							// The table row position is used as the channel index into both
							// channelRecalibration and chans, so rows must stay in instrument
							// channel order. The interval is formatted with Locale.ENGLISH
							// regardless of the application locale.
							calibrationTable.setToolTipText(chans[item.getParent().indexOf(item)].getType().getCalibrationName() 
									+ " " + String.format(Locale.ENGLISH, SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP, 
											chans[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
						} else if (chans.length > item.getParent().indexOf(item) 
								&& chans[item.getParent().indexOf(item)].getType().getCalibrationInterval() != 0) {
							calibrationTable.setToolTipText(chans[item.getParent().indexOf(item)].getType().getCalibrationName() 
									+ " " + String.format(Locale.ENGLISH, SENSOR_CALIBRATION_OK_TOOLTIP, 
											chans[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
						} else {
							calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());
						}
					}
					else {
						// With expiry checking off, a channel whose interval is 0 shows the cell
						// text. Any other channel shows its calibration interval information.
						calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());
						// Show factory calibration interval, nothing else or don't show at all
						if (chans[item.getParent().indexOf(item)].getType().getCalibrationInterval() == 0) {
							calibrationTable.setToolTipText(calibrationTableViewer.getCell(pt).getText());
						}
						else {
							calibrationTable.setToolTipText(chans[item.getParent().indexOf(item)].getType().getCalibrationName() 
									+ " " + String.format(Locale.ENGLISH, SENSOR_CALIBRATION_INFO_TOOLTIP, 
											chans[item.getParent().indexOf(item)].getType().getCalibrationInterval()));
						}
					}
				}
			}
		});

		// Handler for when nothing is selected in table
		calibrationTable.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Point pt = new Point(event.x, event.y);
				TableItem item = calibrationTable.getItem(pt);
				// Clicking below the last row clears the selection. This disables the copy-row and
				// paste-row items in the next menu built.
				if (item == null) {

					// Clear selection
					calibrationTable.setSelection(-1);
					return;
				}

			}
		});

		// Buttons
		compositeButtons = new Composite(parentComp, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
		final GridData buttonCompData = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout buttonCompLayout = new GridLayout();
		buttonCompLayout.numColumns = 4;
		buttonCompLayout.makeColumnsEqualWidth = false;
		buttonCompLayout.marginHeight = 0;
		compositeButtons.setLayoutData(buttonCompData);
		compositeButtons.setLayout(buttonCompLayout);
		compositeButtons.setBackground(null);

		// Store and revert calibration buttons
		storeCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		storeCalibrationButton.setText(STORE_CALIBRATION);
		storeCalibrationButton.addSelectionListener(new StoreCalibrationListener());
		storeCalibrationButton.setEnabled(false);
		final GridData buttonData = new GridData(SWT.FILL, SWT.FILL, false, false);
		storeCalibrationButton.setLayoutData(buttonData);

		revertCalibrationButton = new Button(compositeButtons, SWT.PUSH);
		revertCalibrationButton.setText(REVERT_CALIBRATION);
		revertCalibrationButton.addSelectionListener(new RevertCalibrationListener());
		revertCalibrationButton.setEnabled(false);
		revertCalibrationButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// Check calibration expiry & request for quote
		checkCalibrationExpiry = new Button(compositeButtons, SWT.CHECK);

		final GridData checkCalibButtonData = new GridData(SWT.RIGHT, SWT.FILL, true, false);
		checkCalibButtonData.horizontalAlignment = SWT.RIGHT; 
		checkCalibrationExpiry.setLayoutData(checkCalibButtonData);
		
		checkCalibrationExpiry.setText(CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL);
		checkCalibrationExpiry.setSelection(dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY"));
		checkCalibrationExpiry.setEnabled(true);
		checkCalibrationExpiry.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Persists the choice in the shared preference store, which the hover tooltip and
				// row colouring also read, then recolours the rows.
				dataStore.setValue("CHECK_CALIBRATION_EXPIRY", checkCalibrationExpiry.getSelection());
				updateCalibrationRequiredUI();
			}
		});

		requestForCalibrationQuoteButton = new Button(compositeButtons, SWT.PUSH);
		requestForCalibrationQuoteButton.setText(REQUEST_FOR_QUOTE_LABEL);
		final GridData reqQuoteData = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		requestForCalibrationQuoteButton.setLayoutData(reqQuoteData);
		requestForCalibrationQuoteButton.setEnabled(true);

		requestForCalibrationQuoteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The quote dialog opens on the workbench's active shell.
				Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				(new L2RequestForCalibrationQuoteDialog(shell, instrument)).open();
			}
		});

		stopLoggingToStoreCalWarningLabel = new Label(compositeButtons, SWT.NONE);
		stopLoggingToStoreCalWarningLabel.setText("");
		// The warning label takes its own row, spanning all four button columns.
		final GridData storeCalGData = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1);
		stopLoggingToStoreCalWarningLabel.setLayoutData(storeCalGData);

		// Copy/paste menu content
		calibrationTable.addListener(SWT.MouseDown, new Listener() {
			// A new menu is built on every mouse press, so each item's enabled state reflects the
			// selection and clipboard at that moment.
			@Override
			public void handleEvent(Event event) {
				// Setup menu
				Menu oldMenu = calibrationTable.getMenu();
				Menu menu = new Menu(shell, SWT.POP_UP);

				// Copy calibration table to clipboard
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(COPY_CAL_TABLE);
				item.addSelectionListener(new CopyTableButtonListener());

				// Copy from selected row
				MenuItem item2 = new MenuItem(menu, SWT.PUSH);
				item2.setText(COPY_FROM_SELECTED_ROW);

				// Enable/disable based on selection state
				Integer selectedIndex = calibrationTable.getSelectionIndex();
				if (selectedIndex < 0) {
					item2.setEnabled(false);
				}

				item2.addSelectionListener(new CopySelectedRowButtonListener());

				// Paste calibration table from clipboard
				MenuItem paste = new MenuItem(menu, SWT.PUSH);
				paste.setText(PASTE_CAL_TABLE);
				paste.addSelectionListener(new PasteTableButtonListener());

				// Check if enabled by looking at clipboard contents
				TextTransfer textTransfer = TextTransfer.getInstance();
				String textTransfered = (String) cbCalibrationTable.getContents(textTransfer);
				// calibrations is set by viewUpdate at the end of createCalibrationSection, before
				// any mouse event can arrive.
				paste.setEnabled(isPasteStringValidForEntireTable(textTransfered, calibrations.length, 0));

				// Paste from clipboard to the selected row
				MenuItem paste2 = new MenuItem(menu, SWT.PUSH);
				paste2.setText(PASTE_TO_SELECTED_ROW);
				paste2.addSelectionListener(new PasteSelectedRowButtonListener());

				// Check if enabled based on selection index & clipboard
				// contents
				selectedIndex = calibrationTable.getSelectionIndex();
				TextTransfer textTransfer2 = TextTransfer.getInstance();
				String textTransfered2 = (String) cbCalibrationTable.getContents(textTransfer2);
				// Passes 1 as the line count and the selected row as the row to check.
				paste2.setEnabled(isPasteStringValidForChannel(textTransfered2, 1, selectedIndex));

				// Show menu
				calibrationTable.setMenu(menu);
				if (oldMenu != null) {
					oldMenu.dispose();
				}

			}
		});

		viewUpdate();
	}

	/**
	 * A one-column table area that fills its parent, for the tables that subclasses add.
	 */
	protected Composite getTableControlComposite(Composite comp) {
		Composite tableArea = new Composite(comp, SWT.NONE);
		tableArea.setLayout(new GridLayout(1, true));
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 100;
		gridData.minimumHeight = 150;
		tableArea.setLayoutData(gridData);
		return tableArea;
	}

	/**
	 * 
	 * @param parentComp
	 */
	protected void createSecondSection(Composite parentComp) {

		// Table area composite containing table & buttons
		Composite compositeTable = new Composite(parentComp, SWT.NONE);
		final GridData gridDataTable = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridDataTable.heightHint = L2CalibrationUtil.getTableHeight();
		gridDataTable.minimumHeight = L2CalibrationUtil.getTableHeight(); 
		final GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 1; 
		compositeLayout.makeColumnsEqualWidth = false;
		compositeLayout.marginWidth = 0;
		compositeTable.setLayout(compositeLayout);
		compositeTable.setLayoutData(gridDataTable);

		// Table and viewer
		calibrationHistoryTable = toolKit.createTable(compositeTable, SWT.H_SCROLL | SWT.V_SCROLL 
		                | SWT.BORDER | SWT.FULL_SELECTION);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		calibrationHistoryTable.setLayoutData(gridData);

		calibrationHistoryTableViewer = new TableViewer(calibrationHistoryTable);

		layoutCalibrationHistoryTable(calibrationHistoryTable);

		calibrationHistoryTableViewer.setContentProvider(new ArrayContentProvider());

		// Provider allows for formatting of each column
		calibrationHistoryTableViewer.setLabelProvider(new ITableLabelProvider() {
					
			public Image getColumnImage(Object element, int columnIndex) {

				return null;
			}

			public String getColumnText(Object element, int columnIndex) {

				if (element instanceof Object[]) {

					// Done for index display and timestamp
					if (columnIndex > 0) {

						Object[] row = (Object[]) element;

						// Return empty string if not valid as a precaution
						if (row.length < columnIndex)
							return "";

						Object value = row[columnIndex - 1];

						// Custom handling of the date
						if (value instanceof Date) {
							return simpleDateFormat.format(value);
						}
						// Display index if we are at that column
						else if (columnIndex == 3) {
							// Column 3 shows row[2], the index, as plain text without numeric
							// formatting.
							return value.toString();
						}
						// Standard toString applied to all other cells, except
						// the first two
						else {

							if (value instanceof Double || value instanceof Integer) {
								if (dataStore.getBoolean("CALB_COEFF_FORMAT")) {
									value = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(value, locale);
								}
								else {
									value = df.format(value);
								}
							}
							else if (columnIndex - 1 > 1) {
								return "NaN";
							}
							return value.toString();
						}
					}
				}
				return "";
			}

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}
		});

		// Support tool tips for this table
		calibrationHistoryTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {

						Point pt = new Point(event.x, event.y);
						TableItem item = calibrationHistoryTable.getItem(pt);

						if (item == null) {
							calibrationHistoryTable.setToolTipText(null);
							return;
						}

						// Check if the cell is being hovered over
						if (calibrationHistoryTableViewer.getCell(pt) != null) {
							calibrationHistoryTable
									.setToolTipText(calibrationHistoryTableViewer
											.getCell(pt).getText());
						}
					}
				});

		// 2nd half
		final Composite compositeButtons = new Composite(parentComp, SWT.NONE);
		final GridData buttonCompData = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout buttonCompLayout = new GridLayout();
		buttonCompLayout.numColumns = 2;
		buttonCompLayout.marginHeight = 0;
		compositeButtons.setLayout(new RowLayout());
		compositeButtons.setLayoutData(buttonCompData);
		compositeButtons.setLayout(buttonCompLayout);

		// Access calibration values button
		retrieveHistoricalCalibrationsButton = new Button(compositeButtons,
				SWT.PUSH);
		retrieveHistoricalCalibrationsButton
				.setText(RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON);
		retrieveHistoricalCalibrationsButton
				.addSelectionListener(new RetrieveHistoricalCalibrationsListener());
		final GridData buttonData = new GridData(SWT.FILL, SWT.FILL, false,
				false);
		retrieveHistoricalCalibrationsButton.setLayoutData(buttonData);

		// Cancel retrieve historical calibrations
		cancelRetrievalOfHistoricalCalibrationsButton = new Button(compositeButtons, SWT.PUSH);
		cancelRetrievalOfHistoricalCalibrationsButton.setText(CANCEL_RETRIEVE);
		cancelRetrievalOfHistoricalCalibrationsButton.addSelectionListener(new CancelListener());

		// Label indicating status
		messageLabel = new Label(parentComp, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Display update
		updateMessage();
		
		// Init table
		initCalibrationHistoryTable();
	}

	/**
	 * 
	 * @param table
	 */
	private void layoutCalibrationTable(Table table) {

		// Find max number of columns required
		Integer numberColumns = 0;
		// Reads the instrument directly because the calibrations field is filled only by
		// viewUpdate, which runs after this layout. The coefficient column count is the longest
		// coefficient array; channels with 2 and 4 coefficients give C1 to C4.
		ICalibration[] calibrations = instrument.getCalibrationCoefficients();

		for (int i = 0; i < calibrations.length; i++) {
			Integer columnCeffs = calibrations[i].getCoefficients().length;

			// Find longest row
			if (columnCeffs > numberColumns) {
				numberColumns = columnCeffs;
			}
		}

		table.setFont(FontConstants.getDefaultUnicodeFont());

		// Unused one created first for an unknown cause
		new TableColumn(table, SWT.LEFT);

		// Time column
		final TableColumn tableTimeColumn = new TableColumn(table, SWT.LEFT);
		tableTimeColumn.setText(TIME_LABEL);
		tableTimeColumn.setWidth(TIME_WIDTH);

		// Channel column
		final TableColumn tableChannelColumn = new TableColumn(table, SWT.LEFT);
		tableChannelColumn.setText(CHANNEL_LABEL);
		tableChannelColumn.setWidth(CHANNEL_WIDTH);

		// Coefficient columns
		for (int i = 2; i < numberColumns + 2; i++) {
			// Cell editing is attached only for firmware newer than 10.103; older instruments show
			// coefficients read-only.
			TableViewerColumn viewerColumn = new TableViewerColumn(calibrationTableViewer, SWT.RIGHT);
			if (instrument.getFirmwareVersion() > 10.103) {
				// Enable editing for firmwares newer than 10.103
				viewerColumn.setEditingSupport(new CalibrationEditingSupport(calibrationTableViewer, i));
			}

			// With i = 2 the header is C1, matching row[2].
			viewerColumn.getColumn().setText(new StringBuilder("C").append(i - 1).toString());
			viewerColumn.getColumn().setWidth(COEFFICIENT_WIDTH);
		}
		
		// Show heading & lines
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * 
	 * @param table
	 */
	private void layoutCalibrationHistoryTable(Table table) {

		table.setFont(FontConstants.getDefaultUnicodeFont());

        // Unused one created first for an unknown cause
        new TableColumn(table, SWT.LEFT);

        // Time column
        final TableColumn tableTimeColumn = new TableColumn(table, SWT.LEFT);
        tableTimeColumn.setText(TIME_LABEL);
        tableTimeColumn.setWidth(TIME_WIDTH);

        // Channel column
        final TableColumn tableChannelColumn = new TableColumn(table, SWT.LEFT);
        tableChannelColumn.setText(CHANNEL_LABEL);
        tableChannelColumn.setWidth(CHANNEL_WIDTH);

        // Index column
        final TableColumn tableIndexColumn = new TableColumn(table, SWT.LEFT);
        tableIndexColumn.setText(INDEX_LABEL);
        tableIndexColumn.setWidth(INDEX_WIDTH);

        // Coefficient columns
        for (int i = 2; i < 2 + 4; i++) {
            // Coefficients
            final TableColumn coefficientColumn = new TableColumn(table, SWT.RIGHT);

            // The history table always has four coefficient columns, C1 to C4, after Index.
            // Coefficients beyond the fourth are not shown.
            coefficientColumn.setText(new StringBuilder("C").append(i - 1).toString());
            coefficientColumn.setWidth(COEFFICIENT_WIDTH);
        }

		// Show heading & lines
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	protected void viewUpdate() {

		// Rebuilds the table from the instrument, replacing any unstored edits. Assumes the
		// calibration and calibrated-flag arrays have at least one entry per channel, in
		// getInstrumentChannels order.
		Boolean[] newValVect = instrument.areChannelsCalibrated();

		ICalibration[] tempCals = instrument.getCalibrationCoefficients();

		// Construct string array using the calibration coefficients
		final L2MeasuredChannel[] chans = instrument.getInstrumentChannels();
		channelNames = new String[chans.length + 1];

		for (int i = 0; i < chans.length; i++) {
			channelNames[i] = chans[i].getType().getCalibrationName();
			// Each calibration is named from its channel type, so the Parameter column and the
			// tooltips use the same name.
			tempCals[i].setName(channelNames[i]);
		}

		calibrations = tempCals;

		// Create array list (of type ANY to allow mixing between string and
		// double values)
		ArrayList<Object[]> rows = new ArrayList<Object[]>();

		for (int i = 0; i < calibrations.length; i++) {

			// Array for each row
			Object[] rowArray = new Object[calibrations[i].getCoefficients().length + 2];

			if (newValVect[i]) {
				// A calibrated channel shows its calibration time as a Date, which the label
				// provider formats; others show the fixed text.
				rowArray[0] = ((AbstractL2Calibration) calibrations[i]).getCalibrationTime().toDateTime().toDate();
			} else {
				rowArray[0] = " NOT CALIBRATED ";
			}

			rowArray[1] = calibrations[i].getName();
			// Coefficients are copied into the row, so table edits never touch the calibration
			// objects, and Revert relies on this.
			System.arraycopy(calibrations[i].getCoefficients(), 0, rowArray, 2, calibrations[i].getCoefficients().length);

			// Add row
			rows.add(rowArray);
		}

		// Column 2, packed next, is Parameter: column 0 is the unused one and column 1 is Time.
		calibrationTableViewer.setInput(rows);

		// Set width of the parameter column by packing
		calibrationTableViewer.getTable().getColumn(2).pack();
		
		tableComp.setSize(tableComp.computeSize(SWT.DEFAULT, L2CalibrationUtil.getTableHeight()));
		final GridData calTableCompGD = new GridData();
		calTableCompGD.widthHint = SWT.DEFAULT;
		calTableCompGD.minimumWidth = SWT.DEFAULT;		
		calTableCompGD.heightHint = L2CalibrationUtil.getTableHeight();
		calTableCompGD.minimumHeight = L2CalibrationUtil.getTableHeight(); 
		tableComp.setLayoutData(calTableCompGD);
		tableComp.redraw();

		compositeButtons.setSize(compositeButtons.computeSize(tableComp.getSize().x, tableComp.getSize().y));
		final GridData compositeButtonsGD = new GridData(SWT.FILL, SWT.FILL, false, false); 
		compositeButtons.setLayoutData(compositeButtonsGD);
		compositeButtons.redraw();
		
		final GridData currentTabCGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		currentTabComp.setLayoutData(currentTabCGD);
		currentTabComp.redraw();
		currentTabComp.pack();
		
		// Row colours live on the table items, so they are recomputed after new input.
		updateCalibrationRequiredUI();
	}

	// Check if the table is valid for pasting
	private boolean isPasteStringValidForChannel(final String pasteString,
			final int length, final int startRow) {
		// Default value
		Boolean rowDiffers = false;

		// Callers pass 1 as the expected
		// line count and the selected row index as the row to check. If the text has exactly one
		// line, it must be a tab-separated row with as many parseable numbers as that row has
		// coefficients. Any other line count is read as one value per line, each a parseable
		// number. Example: for a row with 3 coefficients, "1\t2\t3" and "1\n2\n3" both pass, but
		// "1\t2" fails. An empty clipboard (null) or a negative index (no selection) gives false.
		if (pasteString == null) {
			return false;
		}
		String[] lines = pasteString.split("\n");

		// Invalid starting selection
		if (startRow < 0) {
			return false;
		}
		
		// Determine the kind of past string present
		if (lines.length != length) {
			rowDiffers = true;
		}		
		
		// Per row channel paste string
		if (!rowDiffers) {
			int currentRow = startRow;
			for (int y = 0; y < lines.length; y++) {

				String[] columns = lines[y].split("\t");

				if (columns.length != calibrations[currentRow]
						.getCoefficients().length) {
					return false;
				}

				for (int k = 0; k < columns.length; k++) {
					try {
						Double.parseDouble(columns[k]);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				currentRow++;
			}
		}
		// Per channel paste string
		else {
			
			// Invalid size of the paste string
			if (lines.length != calibrations[startRow].getCoefficients().length) {
				return false;
			}
			for (int k = 0; k < lines.length; k++) {
				try {
					Double.parseDouble(lines[k]);
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}
		
		return true;
	}

	// Check if the table is valid for pasting
	private boolean isPasteStringValidForEntireTable(final String pasteString,
			final int numberChanOfInstrument, final int startRow) {

		// Valid only if there is exactly one line per calibration. Line y must hold,
		// tab-separated, exactly as many parseable numbers as calibration y has coefficients.
		// Example: with two channels of 3 and 4 coefficients, "1\t2\t3\n4\t5\t6\t7" passes, but
		// the same lines swapped fail. Text from the copy-table action ends each line with "\r\n".
		// The split drops the trailing empty line, and Double.parseDouble trims the leftover "\r",
		// so copied text passes unchanged.
		if (pasteString == null) {
			return false;
		}
		String[] lines = pasteString.split("\n");

		if (lines.length != numberChanOfInstrument || startRow < 0) {
			return false;
		}

		int currentRow = startRow;
		for (int y = 0; y < lines.length; y++) {

			String[] columns = lines[y].split("\t");

			if (columns.length != calibrations[currentRow].getCoefficients().length) {
				return false;
			}

			for (int k = 0; k < columns.length; k++) {
				try {
					Double.parseDouble(columns[k]);
				} catch (NumberFormatException e) {
					return false;
				}
			}
			currentRow++;
		}
		return true;
	}

	public void updateMessage() {

		// Remaining is the instrument's total minus the entries already fetched. Example: 5 total
		// with 4 fetched leaves 1 and uses the singular label, and 0 shows the no-events label.
		// Retrieve is enabled only when idle with entries left, and Cancel only while retrieving
		// with entries left.
		Integer numberOfHistoricalCalibrations = instrument.getNumberOfHistoricalCalibrations();
		
		// Indicators for button enable/disable		
		if (!retrievingHistoricalCalibrations) {
			cancelRetrievalOfHistoricalCalibrationsButton.setEnabled(false);	
			
			if ((numberOfHistoricalCalibrations - historicalCalibrationEntries.size()) == 0) {
				retrieveHistoricalCalibrationsButton.setEnabled(false);	
			}
			else {
				retrieveHistoricalCalibrationsButton.setEnabled(true);
			}			
		}
		else {
			retrieveHistoricalCalibrationsButton.setEnabled(false);
			if ((numberOfHistoricalCalibrations - historicalCalibrationEntries.size()) == 0) {
				cancelRetrievalOfHistoricalCalibrationsButton.setEnabled(false);	
			}
			else {
				cancelRetrievalOfHistoricalCalibrationsButton.setEnabled(true);
			}						
		}
		
		if ((numberOfHistoricalCalibrations - historicalCalibrationEntries.size()) == 1) {
			messageLabel.setText(new StringBuilder(String
				.valueOf((numberOfHistoricalCalibrations - historicalCalibrationEntries.size())))
				.append(" ").append(EVENT_LEFT_TO_RETRIEVE_LABEL).toString());
		}		
		else if ((numberOfHistoricalCalibrations - historicalCalibrationEntries.size()) == 0) {
			// Restores the Retrieve button text, which CancelListener also resets.
			retrieveHistoricalCalibrationsButton.setText(RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON);
			messageLabel.setText(NO_EVENTS_LEFT_TO_RETRIEVE_LABEL);
		}
		else {
			messageLabel.setText(new StringBuilder(String
				.valueOf((numberOfHistoricalCalibrations - historicalCalibrationEntries.size())))
				.append(" ").append(EVENTS_LEFT_TO_RETRIEVE_LABEL).toString());
		}
	}

	private void initCalibrationHistoryTable() {
		
		// Entries the instrument already holds as fetched are reused, so the remaining count
		// starts after them. For an instrument reported as uncalibrated, the current list is kept.
		if (instrument.isCalibrated()) {			
			ArrayList<Object[]> rHC = instrument.getRetrievedHistoricalCalibrations();
			historicalCalibrationEntries = new ArrayList<Object[]>();
	
			for (int i = 0; i < rHC.size(); i++) {
				// Each element is an Object[] row in the history table layout.
				Object []tmp = rHC.get(i);
				historicalCalibrationEntries.add(tmp);
			}
		}
		
		calibrationHistoryTableViewer.setInput(historicalCalibrationEntries);
		
		updateMessage();
	}

	@Override
	public void setActive(final boolean active) {

		super.setActive(active);

		if (active) {
			debugLogger.info("Calibration page active");
			refreshvalues = true;
			// Each activation re-reads the instrument, so unstored table edits are discarded.
			viewUpdate();
		}
		else {
			refreshvalues = false;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		ORANGE.dispose();
		if (cbCalibrationTable != null) {
			cbCalibrationTable.dispose();
		}
	}

	protected void populate() {
		updateCalibrationRequiredUI();
	}

	protected void update() {

		try {
			// Read on the calling thread; if the query fails, the previous value is kept. The
			// widget changes below are posted with asyncExec so they run on the UI thread.
			isLogging = instrument.isLoggingEnabled();
		}
		catch (RBRInstrumentException e) {				
			debugLogger.error(e.getMessage());
		}
		
		display.asyncExec(new Runnable() {
			@Override
			public void run() {

				// The page can be disposed between posting this runnable and its running.
				if (parent.isDisposed()) {
					return;
				}

				// Disable store calibration if the instrument is logging
				if (isLogging) {
					// While logging, Store and the whole table are disabled. When logging stops,
					// only the table and the warning label are restored. Store becomes enabled
					// again only through a later edit or paste.
					storeCalibrationButton.setEnabled(false);
					stopLoggingToStoreCalWarningLabel.setForeground(ORANGE);
					stopLoggingToStoreCalWarningLabel.setText(STORE_CALIBRATION_FEEDBACK);

					// Disable calibration
					calibrationTable.setEnabled(false);
				}
				else {
					// Enable calibration
					calibrationTable.setEnabled(true);
					stopLoggingToStoreCalWarningLabel.setText(EMPTYSTRING);
				}

			}
		});
		
		// refresh calibration required flags
		updateCalibrationRequiredUI();
	}

	private void updateCalibrationRequiredUI() {
		// Posted to the UI thread because update calls this too and it changes table items and
		// editor tabs.
		display.asyncExec(new Runnable() {
			
			@Override
			public void run() {

				// Stays false when expiry checking is off, so the normal tab icon is restored
				// below.
				Boolean rowOrangeHighlighted = false;

				if (parent.isDisposed()) {
					return;
				}
				// if calibration expiry is enabled update table background colour based on expiry
				if (dataStore.getBoolean("CHECK_CALIBRATION_EXPIRY")) {
					// Table item i is channel i. Assumes the table has at least as many items as
					// channelRecalibration has entries.
					channelRecalibration = instrument.isCalibrationRequired();
					
					for (int i = 0; i < channelRecalibration.length; i++) {

						// Update background for all columns in the given row based on whether re-calibration is required
						if (channelRecalibration[i]) {
							rowOrangeHighlighted = true;
							calibrationTable.getItem(i).setBackground(ORANGE);
						}
						else {
							calibrationTable.getItem(i).setBackground(null);
						} 

					}
				}
				else {
					// reset background colours if not required
					int nItems = calibrationTable.getItemCount();
					// Only rows coloured orange are reset; other backgrounds are left as they are.
					for (int i = 0; i < nItems; i++) {
						Color c = calibrationTable.getItem(i).getBackground();
						if (c.equals(ORANGE)) {
							calibrationTable.getItem(i).setBackground(null);
						}
					}
				}
				
				// update tab label icon
				if (rowOrangeHighlighted) {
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
	 * Fetches historical calibrations one at a time off the UI thread. Every table and message
	 * update is handed to the UI thread through asyncExec.
	 */
	private class RetrieveHistoricalCalibrationsThread extends Thread {

		/**
		 * 
		 * @param display
		 */
		public RetrieveHistoricalCalibrationsThread(Display display) {			
		}
		
		@Override
		public void run() {

			// Exit if the page has been disposed
			if (parent.isDisposed()) {								
				return;
			}

			// Get the number of historical calibrations
			Integer numberOfHistoricalCalibrations = instrument.getNumberOfHistoricalCalibrations();
			try {
				// The loop runs only when the instrument reports entries. The final refresh below
				// is posted either way, after completion or cancel, so the message and buttons
				// show the end state.
				if (instrument.getNumberOfHistoricalCalibrations() > 0) {

					// Stops when every entry is fetched, or when CancelListener clears
					// retrievingHistoricalCalibrations. A cancel takes effect only after the fetch
					// in progress returns. Positions are requested counting down: with 5 on the
					// instrument and none fetched, it asks for 5, then 4, down to 1.
					while ((numberOfHistoricalCalibrations - historicalCalibrationEntries.size()) > 0 && retrievingHistoricalCalibrations) {

						// Retrieve the historical calibration entries
						Object[] hC = instrument.getHistoricalCalibration(numberOfHistoricalCalibrations - historicalCalibrationEntries.size());
						historicalCalibrationEntries.add(hC);

						// update historical calibration table
						display.asyncExec(new Runnable() {
							@Override
							public void run() {

								// Exit if the page has been disposed
								if (parent.isDisposed()) {								
									return;
								}
								
								// Feed new values into the table
								calibrationHistoryTableViewer.setInput(historicalCalibrationEntries);

								// Update the message
								updateMessage();
							}
						});

						// Ensure the GUI thread can receive events
						try {
							// A short pause between instrument requests lets the queued UI
							// refreshes run.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							debugLogger.error(e.getMessage());
						}
					}
				}

				// update historical calibration table
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						
						// Exit if the page has been disposed
						if (parent.isDisposed()) {								
							return;
						}
						
						// Feed new values into the table
						calibrationHistoryTableViewer.setInput(historicalCalibrationEntries);

						// Update the message
						updateMessage();
					}
				});
			}
			catch (RBRInstrumentException e) {				
				debugLogger.error(e.getMessage());
			}
		}
	}

	private class RetrieveHistoricalCalibrationsListener extends
			SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent event) {

			// The status is set before the thread starts, so updateMessage below disables Retrieve
			// and a second click cannot start another thread.
			retrievingHistoricalCalibrations = true;
			retrieveHistoricalCalibrationsThread = new RetrieveHistoricalCalibrationsThread(
					PlatformUI.getWorkbench().getDisplay());
			retrieveHistoricalCalibrationsThread.start();
			updateMessage();
		}
	}

	/**
	 * Class to allow canceling of historical calibration entries being
	 * retrieved
	 */
	private class CancelListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent event) {

			retrieveHistoricalCalibrationsButton
					.setText(RETRIEVE_HISTORICAL_CALIBRATIONS_BUTTON);
			// Only clears the flag. The retrieval thread sees it at its next loop check and then
			// posts the final refresh.
			retrievingHistoricalCalibrations = false;
			updateMessage();
		}
	}

	/**
	 * Class to allow adding a complete table to the clipboard
	 */
	private class CopyTableButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {

			// Empty string to put in the text
			String text = "";

			// Get the current contents
			ArrayList<Object[]> inputArray = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();

			// Iterates over rows. Each line is a row's coefficients separated by tabs and ended
			// with "\r\n", so the result passes isPasteStringValidForEntireTable. Values use
			// Double's own string form, which Double.parseDouble reads back regardless of locale.
			for (int columnIndex = 0; columnIndex < inputArray.size(); columnIndex++) {
				Object[] row = inputArray.get(columnIndex);

				for (int i = 2; i < row.length; i++) {
					// For internationalisation this would need to be formatted
					text = text + (Double) row[i];
					if (i < row.length - 1) {
						text = text + "\t";
					}
				}

				// End of row
				text = text + "\r\n";
			}

			TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { text },
					new Transfer[] { textTransfer });
		}
	}

	/**
	 * Class to allow copying from the selected row
	 */
	private class CopySelectedRowButtonListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent arg0) {

			// Get the current contents
			ArrayList<Object[]> inputArray = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();

			// Get the selected row index
			Integer rowIndex = calibrationTable.getSelectionIndex();

			String text = "";

			// The copy-row item is enabled only with a selection, so rowIndex is at least 0. The
			// text has no line ending, which the row paste check reads as a single tab-separated
			// row.
			Object[] selectedRow = inputArray.get(rowIndex);

			for (int i = 2; i < selectedRow.length; i++) {
				// For internationalisation this would need to be formatted
				text = text + selectedRow[i];
				if (i < selectedRow.length - 1) {
					text = text + "\t";
				}
			}

			TextTransfer textTransfer = TextTransfer.getInstance();
			cbCalibrationTable.setContents(new Object[] { text },
					new Transfer[] { textTransfer });
		}
	}

	private class StoreCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent event) {

			// Table input data
			ArrayList<Object[]> data = (ArrayList<Object[]>) calibrationTableViewer.getInput();
			// Read fresh from the instrument, so the comparison is against its current values
			// rather than the page's loaded calibrations.
			ICalibration[] oldCals = instrument.getCalibrationCoefficients();

			// Preparation for detecting difference in coefficient values
			ArrayList<ICalibration> changedCeffsList = new ArrayList<ICalibration>();

			// Only channels whose coefficients differ from the instrument's current values are
			// sent. Each is sent as a new calibration stamped with the current time and its
			// channel index i. Example: if only channel 2 changed, a single calibration for index
			// 2 is sent.
			for (int i = 0; i < oldCals.length; i++) {
				Object[] row = data.get(i);
				Double[] newCoeffs = new Double[row.length - 2];
				for (int k = 0; k < newCoeffs.length; k++) {
					newCoeffs[k] = (Double) row[k + 2];
				}

				// Check if all values are equal or not
				if (!Arrays.equals(oldCals[i].getCoefficients(), newCoeffs)) {
					// Add new calibration entry
					changedCeffsList.add(new L2GenericCalibration(newCoeffs, new LocalDateTime(), i));
				}
			}

			// Convert list to array
			ICalibration[] changedCeffs = new ICalibration[changedCeffsList.size()];
			for (int i = 0; i < changedCeffs.length; i++) {
				changedCeffs[i] = changedCeffsList.get(i);
			}

			// Store calibration parameter & disable the store calibration
			// button
			try {
				// The buttons are disabled only when the instrument accepts the values, and
				// viewUpdate afterwards rebuilds the table from what the instrument now reports. A
				// failed store is shown, and the table keeps the user's edits with Store enabled.
				instrument.setCalibrationCoefficients(changedCeffs);
				storeCalibrationButton.setEnabled(false);
				revertCalibrationButton.setEnabled(false);
			}
			catch (RBRInstrumentException e) {				
				debugLogger.error(e.getMessage());
				MessageDialog.openError(shell, STORE_CALIBRATION, e.getMessage());
				return;
			}

			// Update the table viewer with the stored values
			viewUpdate();

			updateCalibrationRequiredUI();

		}
	}

	/**
	 * Class to allow reverting calibration
	 */
	private class RevertCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent event) {

			// Set calibration table
			Boolean[] newValVect = instrument.areChannelsCalibrated();

			// Create array list (of type ANY to allow mixing between string and
			// double values)
			ArrayList<Object[]> rows = new ArrayList<Object[]>();

			// Rebuilds rows from calibrations as loaded by the last viewUpdate, not from a new
			// instrument read. Table edits never changed those objects.
			for (int i = 0; i < calibrations.length; i++) {
				Object[] rowArray = new Object[calibrations[i].getCoefficients().length + 2];
				if (newValVect[i]) {
					rowArray[0] = ((AbstractL2Calibration) calibrations[i]).getCalibrationTime().toDateTime().toDate();
				} 
				else {
					rowArray[0] = " NOT CALIBRATED ";
				}

				rowArray[1] = calibrations[i].getName();
				System.arraycopy(calibrations[i].getCoefficients(), 0, rowArray, 2, calibrations[i].getCoefficients().length);

				// Add each row into the array elements to be passed to the
				// table viewer
				rows.add(rowArray);
			}
			calibrationTableViewer.setInput(rows);

			// Disable buttons
			storeCalibrationButton.setEnabled(false);
			revertCalibrationButton.setEnabled(false);
			
			// refresh calibration required flags
			updateCalibrationRequiredUI();
		}
	}

	/**
	 * Class to allow pasting a complete table from the clipboard
	 */
	private class PasteTableButtonListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			ArrayList<Object[]> array = new ArrayList<Object[]>();
			// Pasted values are written into the same row arrays the viewer already holds. Setting
			// a fresh list as input is what makes the table redraw them. The rows hold copies of
			// the coefficients, so calibrations stays unchanged until Store.
			ArrayList<Object[]> inputArray = (ArrayList<Object[]>) calibrationTableViewer.getInput();
			TextTransfer textTransfer = TextTransfer.getInstance();
			String text = (String) cbCalibrationTable
					.getContents(textTransfer);
			// Relies on the clipboard having passed isPasteStringValidForEntireTable when the menu
			// was built. Lines beyond the table's row count are ignored.
			String[] lines = text.split("\n");

			for (int rowIndex = 0; rowIndex < inputArray.size(); rowIndex++) {
				String[] columnTokens = lines[rowIndex].split("\t");

				Double[] coefficients = new Double[columnTokens.length];

				// Update the underlying data structures
				for (int columnIndex = 0; columnIndex < columnTokens.length; columnIndex++) {

					// TODO double conversion will need to be locale dependent
					Double d = Double.parseDouble(columnTokens[columnIndex]);
					// Any pasted value that differs from the loaded one enables Revert, and also
					// Store when not logging. Nothing here disables them, so a paste equal to the
					// loaded values leaves the buttons as they were.
					coefficients[columnIndex] = d;

					// Enable buttons if we have changes
					if ((d - calibrations[rowIndex].getCoef(columnIndex)) != 0) {
						// Enable store calibration button
						// If logging is turned on, don't allow the store
						// calibration button to be clicked
						if (!isLogging) {
							storeCalibrationButton.setEnabled(true);
						}
						// Enable revert calibration button
						revertCalibrationButton.setEnabled(true);
					}
				}

				// Get the current row from the input array that was used to
				// populate the table
				Object[] row = inputArray.get(rowIndex);

				// Paste coefficients into the columns starting from the 3rd
				// column
				System.arraycopy(coefficients, 0, row, 2, coefficients.length);

				// Insert the row with new values into a temporary array
				// list
				array.add(row);

			}

			// Specify the new values
			calibrationTableViewer.setInput(array);
		}
	}

	/**
	 * Class to allow pasting to the selected row
	 */
	private class PasteSelectedRowButtonListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			ArrayList<Object[]> array = new ArrayList<Object[]>();
			ArrayList<Object[]> inputArray = (ArrayList<Object[]>) calibrationTableViewer
					.getInput();
			Integer selectedRowIndex = calibrationTable.getSelectionIndex();

			TextTransfer textTransfer = TextTransfer.getInstance();
			String text = (String) cbCalibrationTable
			.getContents(textTransfer);
			
			for (int rowIndex = 0; rowIndex < inputArray.size(); rowIndex++) {
				// selectedRowIndex is an Integer, so this comparison with the int rowIndex unboxes
				// it and compares numbers. The selected row accepts the two shapes
				// isPasteStringValidForChannel allows: one value per line, or a single
				// tab-separated line.
				if (selectedRowIndex == rowIndex) {

					// Try splitting by new line first
					String[] columnTokens = text.split("\n");

					// If it is not array of coefficients try "\t"
					if (columnTokens.length != calibrations[selectedRowIndex].getCoefficients().length) {
						// The newline split is tried first. When its count does not match this
						// row's coefficient count, the text is re-read as one tab-separated line.
						columnTokens = text.split("\t");
					}

					Double[] coefficients = new Double[columnTokens.length];

					// Update the underlying data structures
					for (int columnIndex = 0; columnIndex < columnTokens.length; columnIndex++) {

						// TODO double conversion will need to be locale
						// dependent
						Double d = Double.parseDouble(columnTokens[columnIndex]);
						coefficients[columnIndex] = d;
						
						// Enable buttons if we have changes
						if ((d - calibrations[rowIndex].getCoef(columnIndex)) != 0) {
							// Enable store calibration button
							// If logging is turned on, don't allow the store calibration button to be clicked
							if (!isLogging) {
								storeCalibrationButton.setEnabled(true);
							}
							// Enable revert calibration button
							revertCalibrationButton.setEnabled(true);
						}
					}

					// Get the current row from the input array that was used to
					// populate the table
					Object[] row = inputArray.get(selectedRowIndex);

					// Paste coefficients into the columns starting from the 3rd
					// column
					System.arraycopy(coefficients, 0, row, 2, coefficients.length);

					// Insert the row with new values into a temporary array
					// list
					array.add(row);
				}
				else {
					// Copy the existing row back into the list
					array.add(inputArray.get(rowIndex));
				}
			}
			// Specify the new values
			calibrationTableViewer.setInput(array);
		}
	}
}
