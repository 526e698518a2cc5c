package com.jalrivio.ruskin.ui.editors.pages.cal;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.calibration.CalibrationDBReaderWriter;

import java.util.Date;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Represents the database search page of the calibration editor. This page allows to the user search the saved logger calibrations, and display the calibration results in the pane
 */

public class CCalDatabaseSearchPage extends FormPage {
	protected static final String IMMERSION_LABEL = "ID";
	/**
	 * Column widths are in pixels.
	 */
	protected static final Integer IMMERSION_WIDTH = 70;
	protected static final String SERIAL_LABEL = "Serial";
	protected static final Integer SERIAL_WIDTH = 70;
	protected static final String START_LABEL = "Start";
	protected static final Integer START_WIDTH = 160;
	protected static final String END_LABEL = "End";
	protected static final Integer END_WIDTH = 160;
	protected static final String TYPE_LABEL = "Channel";
	protected static final Integer TYPE_WIDTH = 70;

	//Define the color
	protected Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	protected CalibrationDBReaderWriter dbRW = new CalibrationDBReaderWriter();

	/**
	 * Filled by CollectDataThread.run and read by the UI update and openDatasetSelected. Both hold
	 * null until the first query completes.
	 */
	protected Object[] immersionObjects, calibrationObjects;

	protected Composite parent;

	// Radio buttons selecting the query mode
	protected Button loggerRadioButton;
	protected Button calibrationRadioButton;

	// Logger Details:
	protected Button serialCheckButton;
	protected Button bathCheckButton;
	protected Button dateCheckButton;
	protected Button timeCheckButton;
	protected Button queryDBButton;
	protected Button loadButton;

	protected Text serialText;
	protected Text calibrationIDText;
	protected Label calibrationLabel;

	protected Combo bathCombo;
	protected DateTime startTime;
	protected DateTime startDate;

	protected TableViewer calibrationTableViewer;
	protected Table calibrationTable;

	protected TableViewer immersionTableViewer;
	protected Table  immersionTable;
	protected Object[] immersionObject = null;
	/**
	 * One instance acts as both content and label provider for both tables.
	 */
	protected ImmersionTableLabelProvider immersionLabelProvider = new ImmersionTableLabelProvider();

	/**
	 * Constructor: Sets up a new calibration editor search page
	 * @param editor The calibration editor
	 * @param id The page id
	 * @param title The page tab title
	 */

	public CCalDatabaseSearchPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	/**
	 * Creates the page form contents
	 */

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		//The top level section containing the necessary controls
		super.createFormContent(managedForm);

		//Get the form and configure the layout
		ScrolledForm form = managedForm.getForm();

		GridLayout layout = new GridLayout();
		layout.marginLeft = 0;
		layout.marginTop = 0;
		form.getBody().setLayout(layout);

		//Create the GridData for layout values
		GridData gData = new GridData(GridData.FILL_BOTH);
		form.getBody().setLayoutData(gData);

		//Create the form container
		parent = new Composite(form.getBody(), SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		parent.setLayout(gridLayout);
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		parent.setLayoutData(gd);
		parent.setBackground(WHITE);

		form.setContent(parent);

		createQuerySection(parent);
		createTableSection(parent);
	}

	/**
	 * Creates the page query section
	 * @param parent The parent container
	 */

	private void createQuerySection(Composite parent) {
		GridData gridData;
		//Create the parent group
		Group grpSearch = new Group(parent, SWT.NONE);
		// The query group keeps its preferred size and does not grab extra space. The table
		// section below takes the remaining height.
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		grpSearch.setLayoutData(gridData);
		GridLayout gdl_grpSearch = new GridLayout();
		gdl_grpSearch.numColumns=2;
		grpSearch.setLayout(gdl_grpSearch);
		grpSearch.setText("DB Query");
		grpSearch.setEnabled(true);
		grpSearch.setBackground(WHITE);

		loggerRadioButton = new Button(grpSearch, SWT.RADIO);
		loggerRadioButton.setText("LoggerID and/or Date");
		loggerRadioButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loggerRadioSelected();
			}
		});

		calibrationRadioButton = new Button(grpSearch, SWT.RADIO);
		calibrationRadioButton.setText("Calibration");
		calibrationRadioButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calibrationRadioSelected();
			}
		});

		// Logger group
		Composite loggerComposite = new Composite(grpSearch, SWT.NONE);
		GridLayout gl_loggerComposite = new GridLayout();
		gl_loggerComposite.numColumns = 2;
		gl_loggerComposite.makeColumnsEqualWidth = false;
		gl_loggerComposite.verticalSpacing = 0;
		gl_loggerComposite.marginRight = 20;
		gl_loggerComposite.marginLeft = 8;
		loggerComposite.setLayout(gl_loggerComposite);
		loggerComposite.setLayoutData(new GridData());
		loggerComposite.setBackground(WHITE);

		serialCheckButton = new Button(loggerComposite, SWT.CHECK);
		serialCheckButton.setText("Logger S/N ");
		serialCheckButton.setBackground(WHITE);
		serialCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loggerCheckButtonSelected();
			}
		});

		serialText = new Text(loggerComposite, SWT.BORDER);
		GridData jobGridData1 = new GridData();
		jobGridData1.minimumWidth = 100;
		jobGridData1.widthHint = 100;
		serialText.setLayoutData(jobGridData1);

		dateCheckButton = new Button(loggerComposite, SWT.CHECK);
		dateCheckButton.setText("Date ");
		dateCheckButton.setBackground(WHITE);
		dateCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dateCheckButtonSelected();
			}
		});

		startDate = new DateTime(loggerComposite, SWT.DATE | SWT.BORDER);
		startDate.setLayoutData(new GridData());

		GridData gridData2 = new GridData();
		gridData2.horizontalIndent = 10;
		timeCheckButton = new Button(loggerComposite, SWT.CHECK);
		timeCheckButton.setText("Time ");
		timeCheckButton.setBackground(WHITE);
		timeCheckButton.setLayoutData(gridData2);
		// The time filter starts disabled and is enabled only once the date box is checked.
		timeCheckButton.setEnabled(false);
		timeCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				timeCheckButtonSelected();
			}
		});

		startTime = new DateTime(loggerComposite, SWT.TIME | SWT.BORDER);
		startTime.setLayoutData(new GridData());
		startTime.setEnabled(false);

		//Create the calibration group
		Composite calibrationComposite = new Composite(grpSearch, SWT.NONE);
		GridLayout gl_calibrationComposite = new GridLayout();
		gl_calibrationComposite.numColumns = 2;
		gl_calibrationComposite.makeColumnsEqualWidth = false;
		gl_calibrationComposite.verticalSpacing = 0;
		gl_calibrationComposite.marginLeft = 8;
		calibrationComposite.setLayout(gl_calibrationComposite);
		calibrationComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false , false));
		calibrationComposite.setBackground(WHITE);

		calibrationLabel = new Label(calibrationComposite, SWT.NONE);
		calibrationLabel.setText("Calibration ID");
		calibrationLabel.setBackground(WHITE);

		calibrationIDText = new Text(calibrationComposite, SWT.BORDER);
		GridData jobGridData2 = new GridData();
		jobGridData2.minimumWidth = 100;
		jobGridData2.widthHint = 100;
		calibrationIDText.setLayoutData(jobGridData2);
		calibrationIDText.setEnabled(false);

		//The query button
		queryDBButton = new Button(grpSearch, SWT.PUSH);
		queryDBButton.setText("Collect Data");
		queryDBButton .setBackground(WHITE);
		// The query stays disabled until a mode radio is chosen and its conditions are met.
		queryDBButton.setEnabled(false);
		queryDBButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				queryDBSelected();
			}
		});
	}

	/**
	 * Creates the page table section
	 * @param parent The parent container
	 */

	private void createTableSection(Composite parent) {
		//Create the parent group
		Composite parentComposite = new Composite(parent, SWT.NONE);
		GridLayout gl_parentComposite = new GridLayout();
		gl_parentComposite.numColumns=1;
		gl_parentComposite.makeColumnsEqualWidth = false;
		gl_parentComposite.verticalSpacing = 0;
		gl_parentComposite.marginTop = 0;
		gl_parentComposite.marginLeft = 0;
		gl_parentComposite.marginHeight = 0;
		gl_parentComposite.marginWidth = 0;
		parentComposite.setLayout(gl_parentComposite);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parentComposite.setBackground(WHITE);

		//Create the tables section
		createImmersionTableSection(parentComposite);
		createCalibrationTableSection(parentComposite);
		// No query has run yet at this point, so the immersion table starts with a null input.
		immersionTableViewer.setInput(immersionObject);
		immersionTableViewer.refresh(true);

		//Create the container for the load button
		Composite buttonComposite = new Composite(parentComposite, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout();
		gl_buttonComposite.numColumns=1;
		buttonComposite.setLayout(gl_buttonComposite);
		buttonComposite.setBackground(WHITE);

		//Create the load button
		loadButton = new Button(buttonComposite, SWT.PUSH);
		loadButton.setText("Open Dataset");
		loadButton.setBackground(WHITE);
		loadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openDatasetSelected();
			}
		});
	}


	/**
	 * Creates the page immersion table section
	 * @param parent The parent container
	 */

	private void createImmersionTableSection(Composite parent) {
		//Create the immersion table label
		Label label = new Label(parent, SWT.NONE);
		label.setText("Immersion Table");
		label.setBackground(WHITE);

		immersionTable = new Table(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		immersionTableViewer = new TableViewer(immersionTable);

		// Tables fill vertically but keep the width of their columns rather than stretching.
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false , true);
		immersionTableViewer.getTable().setLayoutData(gd);
		layoutImmersionTable(immersionTableViewer.getTable());

		immersionTableViewer.setContentProvider(immersionLabelProvider);
		immersionTableViewer.setLabelProvider(immersionLabelProvider);

		//Add mouse move tracking
		immersionTableViewer.getTable().addListener (SWT.MouseMove, new Listener () {
			public void handleEvent (Event event) {
				Point pt = new Point(event.x, event.y);

				// Hide the table tooltip when the mouse is over an empty part of
				// the table
				if(immersionTableViewer.getTable().getItem(pt) == null) {
					// A null tooltip removes any text left from the previous cell.
					immersionTableViewer.getTable().setToolTipText(null);
					return;
				}

				// Show a tooltip with the text pulled from the table cell on which
				// the mouse is
				if(immersionTableViewer.getCell(pt)!=null) {
					immersionTableViewer.getTable().setToolTipText(immersionTableViewer.getCell(pt).getText());
				}
			}
		});

		// Deselect the calibration table when a row of the immersion table is selected
		immersionTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// An index of -1 matches no row, so this clears the calibration table's selection.
				// That keeps openDatasetSelected from preferring a stale calibration row over the
				// immersion row just picked.
				calibrationTable.setSelection(-1);
			}
		});


	}

	/**
	 * Creates the page calibration table section
	 * @param parent The parent container
	 */

	private void createCalibrationTableSection(Composite parent) {
		//Create the calibration measurements table label
		Label label = new Label(parent, SWT.NONE);
		label.setText("Calibration Table");
		label.setBackground(WHITE);

		//Create the calibration table viewer
		calibrationTable = new Table(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		calibrationTableViewer = new TableViewer(calibrationTable);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false , true);
		calibrationTableViewer.getTable().setLayoutData(gd);
		// The calibration table reuses the immersion table's columns and widths, and below, its
		// provider as well.
		layoutImmersionTable(calibrationTableViewer.getTable());

		calibrationTableViewer.setContentProvider(immersionLabelProvider);
		calibrationTableViewer.setLabelProvider(immersionLabelProvider);

		//Add mouse move tracking
		calibrationTableViewer.getTable().addListener (SWT.MouseMove, new Listener () {
			public void handleEvent (Event event) {
				Point pt = new Point(event.x, event.y);

				// Hide the table tooltip when the mouse is over an empty part of
				// the table
				if(calibrationTableViewer.getTable().getItem(pt) == null) {
					calibrationTableViewer.getTable().setToolTipText(null);
					return;
				}

				// Show a tooltip with the text pulled from the table cell on which
				// the mouse is
				if(calibrationTableViewer.getCell(pt)!=null) {
					calibrationTableViewer.getTable().setToolTipText(calibrationTableViewer.getCell(pt).getText());
				}
			}
		});

		// Deselect the immersion table when a row of the calibration table is selected
		calibrationTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Clears the immersion table's selection so the two tables never both hold a
				// selected row.
				immersionTable.setSelection(-1);
			}
		});

	}


	/**
	 * Sets up the specified immersion/calibration table
	 * @param table The table
	 */

	private void layoutImmersionTable(Table table) {
		TableColumn column = null;
		table.setFont(FontConstants.getDefaultUnicodeFont());

		//Create the  columns
		column = new TableColumn(table, SWT.LEFT);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(IMMERSION_LABEL);
		column.setWidth(IMMERSION_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(SERIAL_LABEL);
		column.setWidth(SERIAL_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(TYPE_LABEL);
		column.setWidth(TYPE_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(START_LABEL);
		column.setWidth(START_WIDTH);

		column = new TableColumn(table, SWT.LEFT);
		column.setText(END_LABEL);
		column.setWidth(END_WIDTH);

		//Set the table for column display
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Handles a logger radio button selection
	 */
	private void loggerRadioSelected() {
		serialCheckButton.setEnabled(true);
		serialText.setEnabled(serialCheckButton.getSelection());

		dateCheckButton.setEnabled(true);
		startDate.setEnabled(dateCheckButton.getSelection());

		// The time fields only refine a date, so they are enabled only while the date box is
		// checked.
		if(dateCheckButton.getSelection()) {
			timeCheckButton.setEnabled(true);
			startTime.setEnabled(timeCheckButton.getSelection());
		}

		calibrationLabel.setEnabled(false);
		calibrationIDText.setEnabled(false);

		updateQueryDBButton();
	}

	/**
	 * Handles a calibration radio button selection
	 */
	private void calibrationRadioSelected() {
		calibrationLabel.setEnabled(true);
		calibrationIDText.setEnabled(true);
		// In calibration mode the query is always allowed, whatever the text box holds. Logger
		// mode needs at least one filter box checked.
		queryDBButton.setEnabled(true);

		// All logger-mode controls are disabled, so their checkbox states have no effect on a
		// calibration query.
		serialCheckButton.setEnabled(false);
		serialText.setEnabled(false);

		dateCheckButton.setEnabled(false);
		startDate.setEnabled(false);

		timeCheckButton.setEnabled(false);
		startTime.setEnabled(false);

	}

	/**
	 * Handles enabling the Query DB button
	 */
	private void updateQueryDBButton() {
		boolean enabled = false;

		// At least one of the serial or date filters must be checked before a logger-mode query is
		// allowed.
		if(serialCheckButton.getSelection()||dateCheckButton.getSelection()) {
			enabled = true;
		}

		queryDBButton.setEnabled(enabled);
	}

	private void loggerCheckButtonSelected() {
		// The serial box can only be edited while its checkbox is selected.
		serialText.setEnabled(serialCheckButton.getSelection());
		updateQueryDBButton();
	}

	private void dateCheckButtonSelected() {
		boolean selection = dateCheckButton.getSelection();

		startDate.setEnabled(selection);

		timeCheckButton.setEnabled(selection);
		// The time control is editable only while both the date and time boxes are checked.
		startTime.setEnabled(selection&&timeCheckButton.getSelection());

		updateQueryDBButton();
	}

	private void timeCheckButtonSelected() {
		startTime.setEnabled(timeCheckButton.getSelection());
	}

	/**
	 * Runs a new thread that polls the calibration database for records based on the search settings
	 */

	private void queryDBSelected() {
		Integer serial = null;
		Integer calibrationID = null;
		// These will store the selected date and time in milliseconds
		Long dateInMillis = null;
		Long dateAndTimeInMillis = null;

		// If "calibration" is selected, selected entries based on the calibration, regardless of any other settings
		if(calibrationRadioButton.getSelection()) {
			// The ID text must be a decimal integer. An empty or non-numeric ID runs no query.
			try {
				calibrationID = Integer.parseInt(calibrationIDText.getText());
			} catch (NumberFormatException e) {
				return;
			}
		}
		// otherwise, select entries based on the data/time or serial number of the calibration, if these are selected
		else {
			if(serialCheckButton.getSelection()) {
				// Same rule as the calibration ID: the serial text must parse as an integer once
				// its box is checked.
				try {
					serial = Integer.parseInt(serialText.getText());
				} catch (NumberFormatException e) {
					return;
				}
			}

			if(dateCheckButton.getSelection()) {
				// Get the selected date in milliseconds
			    Date date = new Date();
			    // Date.setYear counts years from 1900, so a picked year of 2021 is stored as 121.
			    // DateTime.getMonth is zero-based, as Date.setMonth expects, so no offset is
			    // needed there.
			    date.setYear(startDate.getYear()-1900);
			    date.setMonth(startDate.getMonth());
			    date.setDate(startDate.getDay());
			    // Hours, minutes and seconds are zeroed so the value marks the start of the picked
			    // day in the default time zone.
			    date.setHours(0);
			    date.setMinutes(0);
			    date.setSeconds(0);
			    dateInMillis = date.getTime();

			    if(timeCheckButton.getSelection()) {
			    	// get the selected date and time in milliseconds
				    Date dateAndTime = new Date();
				    dateAndTime.setYear(startDate.getYear()-1900);
				    dateAndTime.setMonth(startDate.getMonth());
				    dateAndTime.setDate(startDate.getDay());
				    // The SWT time control reports hours from 0 to 23, the same range
				    // Date.setHours accepts.
				    dateAndTime.setHours(startTime.getHours());
				    dateAndTime.setMinutes(startTime.getMinutes());
				    dateAndTime.setSeconds(startTime.getSeconds());
				    dateAndTimeInMillis = dateAndTime.getTime();
			    }
			}
		}

		// Pass the serial, calibration ID and dates to a new thread that polls the DB and displays the results in the pane
		new CollectDataThread(serial, calibrationID, null, dateInMillis, dateAndTimeInMillis).start();
	}

	/**
	 * Carries the query filters. Fields left null are passed to the database reader as null.
	 */
	protected class CollectDataThread extends Thread {
		private Integer serial, calibrationID;
		private String bathName;
		private Long dateInMillis, dateAndTimeInMillis;

		protected CollectDataThread(Integer serial, Integer calibrationID) {
			super("CollectDataThread");
			this.serial = serial;
			this.calibrationID = calibrationID;
			this.bathName = null;
			this.dateInMillis = null;
			this.dateAndTimeInMillis = null;
		}

		/**
		 * Either date may be null, and is then passed to the database reader as null, as the
		 * two-argument constructor leaves both.
		 */
		protected CollectDataThread(Integer serial, Integer calibrationID, String bathName, Long dateInMillis, Long dateAndTimeInMillis) {
			super("CollectDataThread");
			this.serial = serial;
			this.calibrationID = calibrationID;
			this.bathName = bathName;
			this.dateInMillis  = dateInMillis;
			this.dateAndTimeInMillis = dateAndTimeInMillis;
		}

		// Copies the row without its bath column (index 3)
		private Object[] getRowNoBath(Object[] row) {
			// Rows are expected to hold at least six entries, or the copy throws
			// ArrayIndexOutOfBoundsException. A six-entry row becomes five: entries 0 to 2 stay in
			// place, and entries 4 and 5 move to 3 and 4. openDatasetSelected reads the rows in
			// this trimmed layout.
			Object[] newRow = new Object[row.length-1];
			newRow[0]=row[0];
			newRow[1]=row[1];
			newRow[2]=row[2];
			newRow[3]=row[4];
			newRow[4]=row[5];
			return newRow;
		}

		@Override
		public void run() {
			immersionObjects = dbRW.getImmersionDetails(serial, calibrationID, "bath1", dateInMillis, dateAndTimeInMillis);
			calibrationObjects = dbRW.getCalibrationDetails(serial, calibrationID, "bath1", dateInMillis, dateAndTimeInMillis);
			// Both readers give null when nothing matches the filters: the tables are then emptied.
			if (immersionObjects == null) immersionObjects = new Object[0];
			if (calibrationObjects == null) calibrationObjects = new Object[0];

			// Format the immersion and calibration records for tabling
			for(int i=0; i<immersionObjects.length; i++) {
				Object[] rowNoBath = getRowNoBath((Object[]) immersionObjects[i]);
				immersionObjects[i]=rowNoBath;
			}

			for(int i=0; i<calibrationObjects.length; i++) {
				Object[] rowNoBath = getRowNoBath((Object[]) calibrationObjects[i]);
				calibrationObjects[i]=rowNoBath;
			}

			//Asynchronously update the table viewer
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					// asyncExec runs later on the UI thread, and the page may have been closed by
					// then. Touching a disposed widget throws SWTException, so the update is
					// dropped instead.
					if(parent.isDisposed()) return;

					//Show the updated records
					calibrationTableViewer.setInput(calibrationObjects);
					calibrationTableViewer.refresh(true);

					immersionTableViewer.setInput(immersionObjects);
					immersionTableViewer.refresh(true);
				}
			});
		}
	}

	/**
	 * Extracts the parameters of the selected dataset
	 */
	private void openDatasetSelected() {
		// Get the parameters for this immersion/calibration
		Object[] params = null;

		// The calibration table wins when it has a selection. The selection listeners clear the
		// other table, so at most one table holds a selection. When neither table has a
		// selection, nothing is opened.
		if(calibrationTable.getSelectionCount()>0) {
			params = (Object[]) calibrationObjects[calibrationTable.getSelectionIndex()];
		} else if(immersionTable.getSelectionCount()>0) {
			params = (Object[]) immersionObjects[immersionTable.getSelectionIndex()];
		} else {
			return;
		}

		// Extract the the necessary fields
		Integer calibrationID = (Integer) params[1];
		// The first character of the serial text is dropped before parsing, so "A123" gives 123.
		// Anything left that is not a decimal integer throws NumberFormatException.
		Integer serial = Integer.parseInt(((String) params[2]).substring(1));
		Long startTime = (Long) params[3];
		Long endTime = (Long) params[4];
		String bath = "bath1";
		// The sensor name takes the last character of the bath name, so "bath1" gives "Sprt1".
		String sensorSerial = "Sprt"+bath.substring(bath.length()-1);
	}


}
