package com.jalrivio.ruskin.ui.editors.L2.pages;

import com.lowagie.tools.Executable;
import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.views.properties.dataset.CalibrationDataProvider;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.Section;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * The form for handling the tcal calibrations system for the L2
 * 
 *
 */

public class L2TCalCalibrationPage extends L2CalibrationPage {
	
	private String feedback;
	private Button certificatePrint;
	private Button storeCalibration;
	private Label storeCalibrationFeedback;
	
	//Database Variables
	private L2DatabaseWriter db = new L2DatabaseWriter();
	//gui stuff
	private TableViewer calibrationsTableViewer;
	private Table calibrationDatabaseRetrievalTable;
    
    //Specific calibration table formattings
    private static final Integer TYPE_WIDTH = 70;
    private static final String TYPE_LABEL = "Channel";
	protected Object[] calibrationObject = null;
	
	//The filename of the specific tcal certificate
	
	protected String fullFilename;
	
	
	public L2TCalCalibrationPage(FormEditor editor, String id, String title, ClientL2Model instrument, Integer specifiedEngineeringTab) {
		super(editor, id, title, instrument, specifiedEngineeringTab);
	}
	
	@Override
	protected void createExtraTab(TabFolder tabFolder) {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("TCal");
		Composite compositeTab = new Composite(tabFolder, SWT.NONE);
		
		//Set the relative layouts
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		gridLayout.verticalSpacing= 0;
		gridLayout.numColumns = 1;

		//Bind the tab to the new composite that contatins all the widget situation
		compositeTab.setLayoutData(gridData);
		compositeTab.setLayout(gridLayout);
		tabItem.setControl(compositeTab);
		createTabContent(compositeTab); 

		// The tab's height comes from the packed size of this composite, so pack must come after
		// the content is created.
		compositeTab.pack();	// resize the composite to show everything; determines the tab height
		
	}
	
	 /**
	  * Responsible for the deployment of the user GUI related to the tcal calibrations
	  * @param parent The parent composite where the table is to be rendered
	  */
	protected void createTabContent(Composite parent){
		
		// This must run first, because it creates calibrationsTableViewer, which is used below.
		// The serial ID must parse as an integer or a NumberFormatException is thrown.
		createCalibrationTableSection(parent);
		
		//Get the calibrations from the database
		calibrationObject = db.getCalibrations(Integer.parseInt(instrument.getSerialID()), null, null,null);
		// calibrationObject is kept in a field because the store listener reads it by table row
		// index. That relies on the rows matching this array's order.
		calibrationsTableViewer.setInput(calibrationObject);
		calibrationsTableViewer.refresh(true);
	}
	
	 /**
	  * Create the calibration section 
	  * 
	  * @param parent Contains the composite for the calibration section 
	  */
	private void createCalibrationTableSection(Composite parent) {
		
		Composite calibrationTableComposite = getTableControlComposite(parent);
		Section calibrationTableSection = toolKit.createSection(calibrationTableComposite, Section.NO_TITLE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 100;
		calibrationTableSection.setLayoutData(gridData);
		calibrationTableSection.setLayout(new FillLayout());
		
		//Set the table properties
		calibrationDatabaseRetrievalTable = toolKit.createTable(calibrationTableSection, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		calibrationDatabaseRetrievalTable.addListener(SWT.Selection,new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The Store button is usable only while a row is selected. The button is created
				// later in this method, but this listener only runs on a user selection.
				if (calibrationDatabaseRetrievalTable.getSelectionCount()>0) {
					storeCalibration.setEnabled(true);
				} else {
					storeCalibration.setEnabled(false);
				}
			}
		});

		calibrationsTableViewer = new TableViewer(calibrationDatabaseRetrievalTable);
		calibrationTableSection.setClient(calibrationsTableViewer.getControl());
		layoutAvailableDatabaseCalibrationTable(calibrationsTableViewer.getTable());
		
		//Set up the content and label providers
	    CalibrationDataProvider calibrationDataProvider = new CalibrationDataProvider();
	    calibrationsTableViewer.setContentProvider(calibrationDataProvider);
	    calibrationsTableViewer.setLabelProvider(calibrationDataProvider);
		
	    //Set up the tool tip provider
	    calibrationsTableViewer.getTable().addListener( SWT.MouseMove, new Listener(){

			@Override
			public void handleEvent(Event event) {
				ViewerCell vCell= null;
				Point point = new Point(event.x,event.y);
				TableItem item =  calibrationsTableViewer.getTable().getItem(point);
				
				// Off any row the tooltip is cleared. Over a row but outside a cell, the previous
				// tooltip stays.
				if (item == null){
					calibrationsTableViewer.getTable().setToolTipText(null);
				} else {
					vCell= calibrationsTableViewer.getCell(point);
					if (vCell != null){
						String selectedText = vCell.getText();
						calibrationsTableViewer.getTable().setToolTipText(selectedText);
					}
				}
			}
	    });
		
		//Add the store / display data buttons
		Composite buttons = new Composite(calibrationTableComposite, SWT.NONE);
		// The button row spans 2 columns and 2 rows of the parent grid and holds three cells:
		// store, print and feedback.
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing= 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom  = 0;
		buttons.setLayout(gridLayout);
		
		buttons.setLayoutData(gridData2);
			
		storeCalibration = new Button(buttons, SWT.PUSH);
		storeCalibration.setText("Store Calibration");
		storeCalibration.addSelectionListener(new StoreRetrievedCalibrationListener());
		storeCalibration.setEnabled(false);
		
		certificatePrint = new Button(buttons, SWT.PUSH);
		GridData layoutdata = new GridData();
		certificatePrint.setLayoutData(layoutdata);
		certificatePrint.setText("Print Certificate");
		certificatePrint.addSelectionListener(new CertificatePrintListener());
		// Print stays disabled until a certificate has been written and fullFilename is set.
		certificatePrint.setEnabled(false);
		
		storeCalibrationFeedback = new Label(buttons, SWT.NONE);
		GridData layoutDataForCalibrationStoreFeedback = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutDataForCalibrationStoreFeedback.minimumWidth = 100;
		storeCalibrationFeedback.setLayoutData(layoutDataForCalibrationStoreFeedback);
		storeCalibrationFeedback.setText("");
	}
	
	 /**
	  * Sets up the layout of the calibration table providing column names
		* @param table The table we are interested in
	  */
	protected void layoutAvailableDatabaseCalibrationTable(Table table) { 
		
		// The column order is an empty leading column, Time, Channel, then c0 to c3. The label
		// provider's column indices have to follow it.
		table.setFont(FontConstants.getDefaultUnicodeFont());
		/* create all columns first */
		
	    //Dummy col
		new TableColumn(table,SWT.LEFT);
	    
		// Column1
		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText("Time");
		column1.setWidth(TIME_WIDTH);
		
		//Column 2
		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText(TYPE_LABEL);
		column2.setWidth(TYPE_WIDTH);
		
		//Next 4 are for the coefficients
		for (int i = 0; i < 4; i++) {
			TableColumn column = new TableColumn(table, SWT.RIGHT);
			column.setText("c" + i);
			column.setWidth(COEFFICIENT_WIDTH);
		}
		
		/* make the header visible and draw lines */
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	//Function used to provide updates that can differ for tcal, sbe43, but shared amongst the class
		protected void applicationIsCalibratedUpdate(){}
		
		 /**
		  * Only used on the client side, it provides the controls required for the printing of the tcal cal sheet
		  */
		 
		protected class CertificatePrintListener extends SelectionAdapter{
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {               	
                	// This opens and prints the certificate written by the most recent successful
                	// store.
                	Executable.openDocument(fullFilename);
					Executable.printDocument(fullFilename);
				} catch (IOException e) {
					debugLogger.error(e.getMessage());
				}
			}
		}
	
	
	 /**
	  * Provides a method to store the calibration in the database and on disk
	  */
	 
	protected class StoreRetrievedCalibrationListener implements SelectionListener{

		/**
		 * Does nothing
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent event) {	
		}
		/**
		 * Contains most of the code required to store the certificate
		 */
		@Override
		public void widgetSelected(SelectionEvent event) {
			try {				
				debugLogger.info("Store calibration was pressed");
			    final IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
			    String operator = preferenceStore.getString("TCAL_OPERATOR");
			    
			    if(operator.length() < 1 || operator.equals("")){
			    	//No operator stored yet: default it to the system user, nothing is stored this time
			    	preferenceStore.setValue("TCAL_OPERATOR", System.getProperty("user.name"));
			    	operator = System.getProperty("user.name");
			    	feedback = "Operator set to " + operator + "; press Store again to store the calibration";
			    } else {
			    
					// Each row's data is expected to be an Object[] database record. In that
					// record, index 1 is the channel, indices 2 to 5 are coefficients c0 to c3,
					// and index 6 is the calibration ID.
					TableItem[] retrievedCalibrationSelection = calibrationDatabaseRetrievalTable.getSelection();	
					Object[] retrievedCalibrationData = new Object[retrievedCalibrationSelection.length];
					Object[] TObject; //The T calibration data
					
					Double[] coefficients;
					
					for(int i = 0; i < retrievedCalibrationSelection.length; i++ ) {
						retrievedCalibrationData[i]= (Object[])retrievedCalibrationSelection[i].getData();
					}
					
					coefficients = new Double[4];
					
					//Only the first selected calibration is used
					TObject = (Object[])retrievedCalibrationData[0];

					coefficients[0] = (Double)TObject[2];
					coefficients[1] = (Double)TObject[3];
					coefficients[2] = (Double)TObject[4];
					coefficients[3] = (Double)TObject[5];
					
					debugLogger.info("Calibration to be stored\n" + coefficients[0] + "\n" + coefficients[1] + "\n" + coefficients[2] + "\n" + coefficients[3]);
					
					String topLevelPath;
					String osName = org.eclipse.core.runtime.Platform.getOS();
					Display currentDisplay = Display.getCurrent();
					String filename1 = instrument.getSerialID() + ".pdf";
					
			    	// Platform.getOS() returns "macosx" on a Mac, hence the substring test.
			    	if (osName.contains("mac")){
			    		topLevelPath = "/Volumes/General/Factory/Calibration/Certificates/TCal/";
			    	}else{		//Otherwise assume we are using windows
			    		topLevelPath = "\\\\fileserver.example\\General\\Factory\\Calibration\\Certificates\\TCal";
			    	}
			    	
					// The per-serial directory is created only when the top-level folder already
					// exists. The save dialog is still opened at this path either way.
					String pathToCertificate = topLevelPath +"/"+ instrument.getSerialID() ;
					try{
						File certFile = new File(topLevelPath);
						if (certFile.exists()){
							  File directoryCreate = new File(pathToCertificate);
							  directoryCreate.mkdirs();
						}
					}catch (Exception e){
						debugLogger.error("Error: " + e.getMessage());
					}
					
					fullFilename = FileUtilities.saveWithDialog(currentDisplay, RBRFileTypeID.PDF, filename1, pathToCertificate);
					
					String IDName;
					
					//A null filename means the path for the certificate was not valid or the dialog was cancelled
					if (fullFilename != null) {				
						
						IDName = instrument.getSerialID();

						Double[][] newCalibration;
						
						// Get calibration and instrument ID
						Integer rowIndex = calibrationDatabaseRetrievalTable.getSelectionIndex();
						// The row index selects into calibrationObject, not into the table item
						// data read above.
						Integer databaseCalibrationID = (Integer)((Object[])calibrationObject[rowIndex])[6]; //Column 6 holds the database calibration ID
						Object[] markerQuery = db.getCalibrationMarkerDetails(databaseCalibrationID);
						int numberOfMarkers = markerQuery.length;
						
						//Get cal marker details
						String instrumentName  = db.getNamefromSerial(Integer.parseInt(instrument.getSerialID()));
						
						// There is one row per marker. The four columns are described below.
						newCalibration = new Double[numberOfMarkers][4];
						//newCalibration[0] is temp read
						//newCalibration[1] is the marker value used as the resistance ratio
						//newCalibration[2] is fit residual
						//newCalibration[3] is the calibration coefficient
						
						for (int i = 0; i< numberOfMarkers; i++){
							newCalibration[i][0] = (Double)((Object[])markerQuery[i])[2];
							newCalibration[i][1] = (Double)((Object[])markerQuery[i])[4];
							
							Double resistance = newCalibration[i][1];
							double a = coefficients[0];
							double b = coefficients[1];
							double c = coefficients[2];
							double d = coefficients[3];
							// The fit below uses x = ln(1/R - 1). For example, with R = 0.5 the
							// value of x is 0, so the fitted temperature is 1/a kelvin. R = 1
							// gives a log of -Infinity, and R > 1 gives NaN.
							Double Rinv = (1/resistance) - 1;
							Double lnRinv = Math.log(Rinv);
							
							newCalibration[i][2] = 1/(a+(b*lnRinv)+(c*(lnRinv*lnRinv))+(d*(lnRinv*lnRinv*lnRinv)));
							// The fit gives kelvin. Subtracting 273.15 converts it to degrees
							// Celsius, and subtracting the reference reading leaves the residual.
							newCalibration[i][2] = newCalibration[i][2] - 273.15;
							newCalibration[i][2] = newCalibration[i][2] - newCalibration[i][0];
							
							// Only the first four markers carry a coefficient. For example, with 6
							// markers, rows 4 and 5 get NaN.
							if (i >= coefficients.length){		//If we are iterating more times than the number of coefficients put a not a number in the calibration coeff value
								newCalibration[i][3] = Double.NaN;
							} else {
								newCalibration[i][3] = coefficients[i];
							}
						}
									
						CreatePDFCertificate myCertificate = new CreatePDFCertificate();
						// The same timestamp goes to both the certificate and the
						// deployed-calibration record, so the two match.
						LocalDateTime dt = new LocalDateTime();	
						myCertificate.createTCalCertificate
								(fullFilename, instrumentName, IDName, (Integer)TObject[1], newCalibration, dt, databaseCalibrationID);

						//Create and store the calibration coefficients
						ICalibration[] calibrationsList = new ICalibration[1]; //No references to any other calibrations as a 1 size array
						// The record's channel value is reduced by one before it is given to the
						// calibration; the certificate gets it unchanged.
						calibrationsList[0] = new L2GenericCalibration (coefficients, new LocalDateTime(), (((Integer)TObject[1]).intValue()-1));
						// The in-memory result only changes the feedback text. The
						// deployed-calibration row is written to the database either way.
						Boolean storedInMemory = instrument.setCalibrationCoefficients(calibrationsList);
						feedback = "";
						if (storedInMemory){
							feedback = "Calibration store was successful";
							debugLogger.info("We were able to store the new calibration");
						}
						else {
							feedback = "Calibration store was not successful";
							debugLogger.info("We were not able to store the new calibration");
						}
						
						Integer loggerID = db.getLoggerIDfromDB(Integer.parseInt(instrument.getSerialID()));
						db.createDeployedCalibration(loggerID, databaseCalibrationID, dt.toDateTime(DateTimeZone.UTC).getMillis());
						
						certificatePrint.setEnabled(true);
						
					} else {
						feedback = "We were not able to store the new calibration as the path for the certificate was not valid";
						certificatePrint.setEnabled(false);
					}
			    }
				// The label is set later on the UI thread and reads the feedback field at that
				// moment.
				display.asyncExec(new Runnable() {
					public void run() {
						storeCalibrationFeedback.setText(feedback);
					}		
				});
				
				viewUpdate();
			} catch (RBRInstrumentException e) {
				debugLogger.error(e.getMessage());
			}
			
		}
	}
}
