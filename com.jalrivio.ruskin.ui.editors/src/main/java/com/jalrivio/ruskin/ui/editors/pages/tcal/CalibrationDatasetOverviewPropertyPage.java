/*
 * Shows a read-only summary of one calibration dataset in an editor page and lets the user export
 * its first measured channel to a Hart file. createFormContent builds the controls through
 * createGeneralSection and then calls viewupdate, which copies the dataset's logger model, serial,
 * firmware, sample count, start and end times and sampling period into those controls. A second
 * section builds a multi-select table with seven columns, cell tooltips and a clipboard; its copy
 * listener gathers the first five values of each selected row and hands them to the
 * TCalCalibrationModel singleton. The dataset field is shared by every method and is cleared in
 * dispose.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.tcal.HartFileDataWriter;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.views.properties.dataset.CalibrationDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class CalibrationDatasetOverviewPropertyPage extends FormPage {
	/**
	 * Client logger used by the export listener for the written count and for IOException
	 * messages.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * These labels are read from Messages once, when the class is loaded, and are not re-read
	 * afterwards.
	 */
	private static String SAMPLING_RATE = Messages.DatasetOverviewPropertyPage_SAMPLING_RATE;
	private static String END_TIME = Messages.DatasetOverviewPropertyPage_END_TIME;
	private static String FIRMWARE_VERSION = Messages.DatasetOverviewPropertyPage_FIRMWARE_VERSION;
	private static String INSTRUMENT = Messages.DatasetOverviewPropertyPage_INSTRUMENT;
	private static String NUM_OF_SAMPLES = Messages.DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
	private static String SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_SAMPLING_PERIOD;
	private static String START_TIME = Messages.DatasetOverviewPropertyPage_START_TIME;

	private static final Integer STD_WIDTH = 107;
	private static final String TIMESTAMPS_LABEL = "Time Stamp";
	private static final Integer TIMESTAMPS_WIDTH = 182;
	private static final String REFERENCEDATA_LABEL = "Reference Data";
	
	private static final String REFRMS_LABEL = "Ref-RMS"; 
	private static final String LOGGERDATA_LABEL = "Logger Data";
	private static final String LOGRMS_LABEL = "Logger-RMS";
	private static final String NUMBER_LABEL = "#"; 
	private static final Integer NUMBER_WIDTH = 30;
	
	private Text instrumentText;
	private Text firmwareVersionText;
	private Text sampleNumberText;
	private Text startTimeText;
	private Text endTimeText;
	private Text samplePeriodText;
    
	private TableViewer setPointTableViewer;
	
	private Table setPointTable;
    
	private RuskinDataset dataset;
	private Button saveHartFile;
	private Button copySelectedRows;
	private IRuskinChannel channel;
	
	private Clipboard cbCalibrationTable;
	
	/**
	 * Initialised at construction, so it is never null.
	 */
	ArrayList<String> hartFileList = new ArrayList<String>();
	
	//click listener, if users set to "Export Hart File"
	ExportHartListener exportHartListener = new ExportHartListener();
	
	//user click on any data row if the select each rows and push this button
	//will copy and cache these rows into the TCalCalibration object
	CopySelectedRowsListener copySelectedRowsListener = new CopySelectedRowsListener();
	
	/**
	 * Kept as a field because viewupdate retitles it to SAMPLING_RATE when the period is under one
	 * second.
	 */
	private Label samplingPeriodLabel;
    /**
     * Prints a 12-hour clock with an AM/PM marker, e.g. 14:05:00 on 3 March 2021 becomes
     * "03/03/2021 02:05:00 PM".
     */
    private final DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");
    private Composite parentComposite;
    /**
     * printZeroAlways with two minimum digits makes every field print, zero-padded: a 90000 ms
     * period becomes "00:01:30".
     */
    private final PeriodFormatter periodtimeformatter = new PeriodFormatterBuilder()
				    .printZeroAlways()
				    .minimumPrintedDigits(2)
				    .appendHours()
				    .appendSeparator(":")
				    .appendMinutes()
				    .appendSeparator(":")
				    .appendSeconds()
				    .toFormatter();
	
	/**
	 * 
	 * @param editor The Property Editor
	 * @param id The page id
	 * @param title The page title
	 * @param dataset The dataset gathered from the instrument
	 */
	public CalibrationDatasetOverviewPropertyPage(FormEditor editor, String id, String title,IDataset dataset) {
		super(editor, id, title);
		
		// The cast throws ClassCastException for any IDataset that is not a RuskinDataset, so the
		// page only accepts RuskinDataset instances.
		this.dataset = (RuskinDataset) dataset;	
		
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {	
		
		// The FormPage base runs first, before this page builds its own controls into the form
		// body.
		super.createFormContent(managedForm);		
		
		ScrolledForm form = managedForm.getForm();
		
		// The parent has to have a GridLayout composite
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // This is the parent panel
        parentComposite = new Composite(form.getBody(), SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        parentComposite.setLayout(layout);        
        // Fills the width but does not grab extra height, so the content stays at its natural
        // height.
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
        
		form.setContent(parentComposite);   
		
		this.createGeneralSection(parentComposite);
		
		// viewupdate writes into the text fields that createGeneralSection creates, so it must run
		// after that call or it fails on null fields.
		viewupdate();
	}
	
	/**
	 * Populates the controls of the view with the data found in the class variables
	 */
	public final void viewupdate() {
		// Returns without touching any control once the page's widgets are disposed.
		if(parentComposite.isDisposed())
			return;		

		//Instrument Model && Serial Number
		if(this.dataset.getLoggerModel()!=null && this.dataset.getLoggerSerial()!=null)
			this.instrumentText.setText(this.dataset.getLoggerModel()+" "+ this.dataset.getLoggerSerial());
		
		// LoggerFirmware
		if(this.dataset.getLoggerFirmware()!=null)
			this.firmwareVersionText.setText(String.format("%2.02f",this.dataset.getLoggerFirmware()));
		
		// Written unconditionally, unlike the other fields, because the count is a primitive int
		// with no null case.
		this.sampleNumberText.setText(Integer.toString(this.dataset.getNSamples()));
		
		// LoggingStart
		if(this.dataset.getLoggingStart()!=null)
			this.startTimeText.setText(this.datetimeformatter.print(this.dataset.getLoggingStart()));
		
		// LoggingEnd
		if(this.dataset.getLoggingEnd()!=null)
			this.endTimeText.setText(this.datetimeformatter.print(this.dataset.getLoggingEnd()));
		
		// samplePeriod millisecond
		long sp = this.dataset.getSamplePeriod().getMillis();
		// Below one second the value is shown as a rate: 250 ms gives 1000/250 = 4, printed as " 4
		// Hz". Float division means 0 ms yields Infinity rather than an exception.
		if(sp < 1000){ //if the sampling period is less than a second show the frequency
			Float freq = 1000.f/sp;
			samplingPeriodLabel.setText(SAMPLING_RATE);
			// Locale.ENGLISH fixes the decimal format here, while the firmware text above uses the
			// default locale, so "%2.02f" turns 1.5 into "1.50" or "1,50" depending on it.
			samplePeriodText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", freq)); //$NON-NLS-1$
		}else{ //if the sampling period is greater than 1 second or equal show the sampling period
			// One second or more is printed as hours:minutes:seconds through periodtimeformatter.
			samplePeriodText.setText(this.periodtimeformatter.print(this.dataset.getSamplePeriod().toPeriod()));
		}
		// Re-lays out the children so the new texts and a possibly retitled label are sized again.
		parentComposite.layout(true);
		parentComposite.redraw();
	}
	
	/**
	 * Called when the editor is closed
	 */
	@Override
	public void dispose(){
		// Drops the page's dataset reference after the base class disposes; viewupdate reads
		// this.dataset without a null check, so it must not run after this.
		super.dispose();
		this.dataset = null;
	}
	
	private void createGeneralSection(Composite parent) {
		Composite generalComposite = new Composite(parent, SWT.BORDER);
        GridData generalCompData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        generalComposite.setLayoutData(generalCompData);
        // Four columns hold two label and text pairs per row: Instrument beside Start time,
        // Firmware beside End time, Samples beside Sampling period, with the export button
        // starting a fourth row.
        generalComposite.setLayout(new GridLayout(4, false));
        
        Label instrumentLabel = new Label(generalComposite, SWT.NONE );
        instrumentLabel.setText(INSTRUMENT);  
        this.instrumentText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.instrumentText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.instrumentText.getLayoutData()).widthHint = 150;                       
        
        Label startTimeLabel = new Label(generalComposite, SWT.NONE );
        startTimeLabel.setText(START_TIME);  
        this.startTimeText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.startTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.startTimeText.getLayoutData()).widthHint = 160;    
       
        Label firmwareVersionLabel = new Label(generalComposite, SWT.NONE );
        firmwareVersionLabel.setText(FIRMWARE_VERSION);  
        this.firmwareVersionText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.firmwareVersionText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.firmwareVersionText.getLayoutData()).widthHint = 40;   
        
        Label endTimeLabel = new Label(generalComposite, SWT.NONE );
        endTimeLabel.setText(END_TIME);  
        this.endTimeText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.endTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.endTimeText.getLayoutData()).widthHint = 160;   
      
        Label sampleNumberLabel = new Label(generalComposite, SWT.NONE );
        sampleNumberLabel.setText(NUM_OF_SAMPLES);  
        this.sampleNumberText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.sampleNumberText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.sampleNumberText.getLayoutData()).widthHint = 40;
        
        this.samplingPeriodLabel = new Label(generalComposite, SWT.NONE );
        this.samplingPeriodLabel.setText(SAMPLING_PERIOD);  
        this.samplePeriodText = new Text(generalComposite, SWT.BORDER | SWT.READ_ONLY);
        this.samplePeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData)this.samplePeriodText.getLayoutData()).widthHint = 80;   
        
        
        
        // Clicks go to exportHartListener, which exports measured channel 1.
        this.saveHartFile = new Button(generalComposite,SWT.PUSH);
        this.saveHartFile.setText("Export Hart File");
        this.saveHartFile.addSelectionListener(this.exportHartListener);
        
	}

	/**
	 * Creates the table which shows setPoints(table columns)-vs-timestamps(table rows)
	 * @param parent - Composite The parent composite which contains the table 
	 */
	private void createSetPointTableSection(Composite parent) {
		// MULTI lets several rows be selected at once, which CopySelectedRowsListener reads;
		// FULL_SELECTION highlights whole rows.
		this.setPointTable = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        this.setPointTableViewer = new TableViewer(this.setPointTable);
        
        // The clipboard is bound to the table's display.
        cbCalibrationTable = new Clipboard(setPointTable.getDisplay());
        
        GridData scrollData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        this.setPointTableViewer.getTable().setLayoutData(scrollData);
        
        // Columns are created before the content and label providers are attached.
        this.layoutCalibrationDatasetTable(this.setPointTableViewer.getTable());

        //Create content provider/label provider for our table
        //It's also useful for tooltips displays
        CalibrationDataProvider calibrationProvider = new CalibrationDataProvider();
        this.setPointTableViewer.setContentProvider(calibrationProvider);
        this.setPointTableViewer.setLabelProvider(calibrationProvider);
                
        // Show the content of the cell under the mouse as tooltip
        this.setPointTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
            public void handleEvent(Event event) {
                Point loc = new Point(event.x, event.y);
                // No row under the pointer clears the tooltip so a stale cell text is not left
                // showing.
                if (CalibrationDatasetOverviewPropertyPage.this.setPointTableViewer.getTable().getItem(loc) == null) {
                	CalibrationDatasetOverviewPropertyPage.this.setPointTableViewer.getTable().setToolTipText(null);
                    return;
                }
                
                ViewerCell cell = CalibrationDatasetOverviewPropertyPage.this.setPointTableViewer.getCell(loc);
    			// A row can be hit while no cell is, for example right of the last column; then
    			// the earlier tooltip text is kept.
    			if (cell != null){
    				//then show tooltip on the cell's content
    				CalibrationDatasetOverviewPropertyPage.this.setPointTableViewer.getTable().setToolTipText(CalibrationDatasetOverviewPropertyPage.this.setPointTableViewer.getCell(loc).getText());
    			}
            }
        });
    }
	
	private void layoutCalibrationDatasetTable(Table table) {
		
		// Resulting layout: an untitled column 0, then #, Time Stamp, Reference Data, Ref-RMS,
		// Logger Data and Logger-RMS, seven columns in all.
		table.setFont(FontConstants.getDefaultUnicodeFont());
		
		//set up the columns for the CalibrationDataTable object
    	new TableColumn(table, SWT.LEFT); //blank column 0 is a place holder for select checkbox
    	// Column 0 gets no width of its own; the visible widths are 30, 182 and four times 107.
    	TableColumn column1 = new TableColumn(table, SWT.LEFT); //column 1 is a place holder for row number
    	//add appropriate text for each column now
    	column1.setText(NUMBER_LABEL);

    	//set up the defined column widths
    	column1.setWidth(NUMBER_WIDTH);
    	
    	TableColumn column2 = new TableColumn(table, SWT.LEFT);
    	column2.setText(TIMESTAMPS_LABEL);
    	column2.setWidth(TIMESTAMPS_WIDTH);
        
        TableColumn column3 = new TableColumn(table, SWT.LEFT);
        column3.setText(REFERENCEDATA_LABEL);
        column3.setWidth(STD_WIDTH);
        
        TableColumn column4 = new TableColumn(table, SWT.LEFT);
        column4.setText(REFRMS_LABEL);
        column4.setWidth(STD_WIDTH);
        
        TableColumn column5 = new TableColumn(table, SWT.LEFT);
        column5.setText(LOGGERDATA_LABEL);
        column5.setWidth(STD_WIDTH);
        
        TableColumn column6 = new TableColumn(table, SWT.LEFT);
        column6.setText(LOGRMS_LABEL);
        column6.setWidth(STD_WIDTH);
        
        //layout the table
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }
	

	/**
	 * Listener that exports the measured channel to a Hart file
	 *
	 */
	class ExportHartListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
				
			try {
				// Replaced by the writer's return value, which is only logged.
				Integer status = Integer.valueOf(0);
				
				// always use measured channel 1
				CalibrationDatasetOverviewPropertyPage.this.channel = 
								 		CalibrationDatasetOverviewPropertyPage.this.dataset.getMeasuredChannel(1);
				
				
				// The channel is stored in a field before writing, so the page keeps the last
				// exported channel.
				status = HartFileDataWriter.writeData(CalibrationDatasetOverviewPropertyPage.this.channel);
				
				CalibrationDatasetOverviewPropertyPage.this.debugLogger.info("Wrote out " + status +"to the exported Hart file");
			} catch (IOException ex) {
				// Only IOException is caught; the user gets an error dialog parented on the
				// button's shell in addition to the log entry.
				CalibrationDatasetOverviewPropertyPage.this.debugLogger.error(ex.getMessage());
				MessageDialog.openError(CalibrationDatasetOverviewPropertyPage.this.saveHartFile.getShell(),
						"Export Hart File", "The Hart file could not be written: " + ex.getMessage());
			}

		}//widgetSelected
		
	}
	
	/**
	 * Listener on the copy button, when user clicks on this, all selected datapoints are copied
	 * into the TCalCalibrationModel so they can be used to perform calibration later on.
	 *
	 */
	class CopySelectedRowsListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			// Selection order follows the table's getSelection result; an empty selection yields a
			// zero-length array that is still handed to the model.
			TableItem[] selections = CalibrationDatasetOverviewPropertyPage.this.setPointTable.getSelection();
			// Each row's data must be a Double array of at least five entries, or the cast or
			// index below throws; any entries beyond the fifth are not copied.
			Double[][] datapoints = new Double[selections.length][5];
			//go over each row
			for(int k=0; k<selections.length; k++){
				// The cast relies on the content provider storing a Double array as each
				// TableItem's data.
				Double[] data = (Double[])selections[k].getData();
				for(int j=0; j<5; j++){
					datapoints[k][j] = data[j];
				}
			}
		
			//cache this data into the model...
			TCalCalibrationModel.getSingleton().setUserSelectedDataPoints(datapoints);
			
		}
	
	}
	
}
