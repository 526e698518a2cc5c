/*
 * Adds a "TCal" tab to the instrument calibration page. The tab lists the instrument's stored
 * calibrations from the database and lets the user store the selected one. createTabContent builds
 * the table and fills it from DatabaseWriter.getCalibrations, keeping the rows in
 * calibrationObject. Selecting a row enables Store. The store listener first makes sure an
 * operator name is set. It then saves a PDF certificate built from the selected coefficients and
 * the marker details, writes the coefficients into the instrument and checks them by reading them
 * back. It records a deployed calibration and enables Print. The print listener opens and prints
 * the file path the store step left in fullFilename.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.lowagie.tools.Executable;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentCalibrationPage;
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

public class TCalCalibrationPage extends InstrumentCalibrationPage{

	/**
	 * Handles Store Calibration; it needs a selected row in the table, which the selection
	 * listener ensures by enabling the button only while one exists.
	 */
	protected class StoreRetrievedCalibrationListener implements SelectionListener{

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			//N/A;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// Cleared while storing and set back to true at the end, including after any of
				// the three caught exception types.
				keepAwake = false;
				debugLogger.info("Store calibration was pressed");

				IPreferenceStore store = Activator.getDefault().getPreferenceStore();

				String engineer = store.getString("TCAL_OPERATOR");

				// If no operator name is stored yet, this press only records the system user name
				// as the operator and stores no calibration; the user must press Store again.
				if(engineer.length() <1 || engineer.equals(""))
				{
					String sysName = System.getProperty("user.name");
					store.setValue("TCAL_OPERATOR",sysName);
					engineer=System.getProperty("user.name");
					feedback = "Operator set to " + engineer + "; press Store again to store the calibration";
					
				}
				else
				{

				// Only the first selected row is used below.
				TableItem[] tabItems = calibrationDatabaseRetrievalTable.getSelection();
				Object[] data = new Object[tabItems.length];

				for(int i = 0; i < tabItems.length;++i)
					data[i] = (Object[])tabItems[i].getData();

				// Elements 2 to 5 of the first selected row hold the four coefficients, copied in
				// order into cal[0] to cal[3].
				Double[] cal = {(Double)((Object[])data[0])[2],(Double)((Object[])data[0])[3],(Double)((Object[])data[0])[4],(Double)((Object[])data[0])[5]};

				debugLogger.info("Calibration to be stored\n"+cal[0]+"\n"+cal[1]+"\n"+cal[2]+"\n"+cal[3]);

				Double[][] specifics = null;

				// "mac" for OSX and "win" for windows
				String platform = Platform.getOS();
				Display display = Display.getCurrent ();

				String suggestedName = instrument.getSerialID() + ".pdf";
				String parentDir = null;

				// Platform.getOS returns "macosx" on a Mac, so that matches here and every other
				// OS takes the network share path.
				if(platform.contains("mac")){

					parentDir = "/Volumes/General/Factory/Calibration/Certificates/TCal/";

				}

				else {
					parentDir ="\\\\fileserver.example\\General\\Factory\\Calibration\\Certificates\\TCal";

				}

				// The certificate folder is a subfolder of parentDir named by the serial ID, and
				// the save dialog opens there.
				String subp = parentDir + "/" + instrument.getSerialID();
				
				try{

					File f=new File(parentDir);
					// The subfolder is created only when the parent is reachable; a failure is
					// logged and the dialog still opens with subp as its starting path.
					if (f.exists()) {
						File newDir=new File(subp);
						newDir.mkdirs();
					}

				}
				catch (Exception ex) {
					debugLogger.error("Error: "+ex.getMessage());
				}

				fullFilename = FileUtilities.saveWithDialog(
						display,
						RBRFileTypeID.PDF,
						suggestedName,
						subp);

				// A null name means no file was chosen; the else branch then disables Print and
				// stores nothing.
				if(fullFilename != null) {

					// The selection index points straight into calibrationObject because that
					// array is the viewer's input, so table rows must stay in the same order;
					// element 6 of the row is the marker ID.
					Integer index = calibrationDatabaseRetrievalTable.getSelectionIndex();
					Integer markerID = (Integer)((Object[])calibrationObject[index])[6];
					
					Object[] calDets = db.getCalibrationMarkerDetails(markerID);

					String nameOfSystem = db.getNamefromSerial(Integer.parseInt(instrument.getSerialID()));

					// Each marker detail row gives one certificate row of four values: detail
					// element 2, detail element 4, the computed difference, and a coefficient or
					// NaN.
					specifics = new Double[calDets.length][4];

					for (int k=0;k<calDets.length;k++)
					{

						specifics[k][0]=(Double)((Object[])calDets[k])[2];
						specifics[k][1]=(Double)((Object[])calDets[k])[4];
						// Worked example: if specifics[k][1] is 0.5, then 1/0.5 - 1 = 1 and ln 1 =
						// 0, so only cal[0] counts, giving 1/cal[0] - 273.15 minus
						// specifics[k][0]. A value of exactly 1 makes the log argument zero,
						// giving -Infinity, and a value above 1 makes it negative, giving NaN.
						Double num1=Math.log(1/specifics[k][1] -1);
						specifics[k][2] = (1/(cal[0]+cal[1]*num1 + cal[2]*num1*num1 + cal[3]*num1*num1*num1))-273.15;
						specifics[k][2]-=specifics[k][0];

						// cal has four entries, so the first four rows carry cal[0] to cal[3] and
						// any later row gets NaN.
						if (k>=cal.length) 
							specifics[k][3] = Double.NaN;
						else
							specifics[k][3] = cal[k];
					}
                    CreatePDFCertificate pdfc = new CreatePDFCertificate();
                    
                    // The current local time, used both on the certificate and as the deployment
                    // time below.
                    LocalDateTime calDate3 = new LocalDateTime();
                   
					pdfc.createTCalCertificate(fullFilename, 
												nameOfSystem, 
												 instrument.getSerialID(), 
												 (Integer)((Object[])data[0])[1], 
												specifics, 
												calDate3, 
												markerID);
					
					ICalibration[] calArr=instrument.getCalibrationCoefficients();
					// Element 1 of the selected row is a 1-based slot in the instrument's
					// calibration array, so a value of 1 replaces calArr[0].
					calArr[((Integer)((Object[])data[0])[1]).intValue()-1]=new GenericCalibration(cal); 
					instrument.setCalibrationCoefficients(calArr);
					
					// The array is read back after it is set, and all four coefficients must be
					// equal to report success.
					ICalibration[] storedCalArr=instrument.getCalibrationCoefficients();
					
					debugLogger.info(storedCalArr[((Integer)((Object[])data[0])[1]).intValue()-1]);
					
					GenericCalibration gc1=(GenericCalibration) storedCalArr[((Integer)((Object[])data[0])[1]).intValue()-1];
					GenericCalibration gc2=(GenericCalibration)calArr[((Integer)((Object[])data[0])[1]).intValue()-1];

					feedback="";

					if(gc1.getCoef(0).equals(gc2.getCoef(0)) &&
							gc1.getCoef(1).equals(gc2.getCoef(1)) &&
							gc1.getCoef(2).equals(gc2.getCoef(2)) &&
							gc1.getCoef(3).equals(gc2.getCoef(3)) ) {
						
						feedback="Calibration store was successful";
						
						debugLogger.info("We were able to store the new calibration");
					}
					else
					{
						feedback="Calibration store was not successful";
						debugLogger.info("We were not able to store the new calibration");
					}
					
					// The deployed calibration is recorded whether or not the read-back comparison
					// matched.
					Integer loggerID=db.getLoggerIDfromDB(Integer.parseInt(instrument.getSerialID()));

					// toDateTime(DateTimeZone.UTC) reads calDate3's local clock fields as a UTC
					// time before taking the milliseconds.
					db.createDeployedCalibration(loggerID,markerID, calDate3.toDateTime(DateTimeZone.UTC).getMillis());
					
					// Print becomes available only once a certificate path exists.
					certificatePrint.setEnabled(true);
					}
				else
				{
					//no file name selected
					feedback = "We were not able to store the new calibration as the path for the certificate was not valid";
					certificatePrint.setEnabled(false);
				}

				}

				// Runs after both branches, including the operator-only one; the queued runnable
				// reads feedback when it runs on the UI thread, not when it is queued.
				display.asyncExec(new Runnable() {
					public void run() {

						storeCalibrationFeedback.setText(feedback);
					}
				});

				// Refreshes the page after every press.
				viewUpdate();

			} catch(RBRFatalException RFE) {
				debugLogger.error(RFE.getMessage());
			} catch(RBRWarningException RWE) {
				debugLogger.warn(RWE.getMessage());
			} catch(RBRErrorException REE) {
				debugLogger.warn(REE.getMessage());
			}

			keepAwake = true;
		}
	}

	/**
	 * Written by the store handler and read by its queued runnable that updates the feedback
	 * label.
	 */
	private String feedback; // this is just a temporary store :)


	/**
	 * Opens and then prints the certificate at fullFilename; the button is enabled only after a
	 * store press that chose a path.
	 */
	protected  class CertificatePrintListener extends SelectionAdapter{

		@Override
		public void widgetSelected(SelectionEvent e){

			try {

				Executable.openDocument( fullFilename ); 
				Executable.printDocument( fullFilename);  


			} 

			catch (IOException e1) {
				debugLogger.error(e1.getMessage());
			} 


		}
	}


	/**
	 * One instance serves both the initial table load and every store press.
	 */
	private DatabaseWriter db=new DatabaseWriter();
	private TableViewer calibrationsTableViewer;
	private Table calibrationDatabaseRetrievalTable;
	private Button certificatePrint;
	private Button storeCalibration;
	private Label storeCalibrationFeedback;
	private static final Integer TYPE_WIDTH= 70;
	private static final String TYPE_LABEL= "Channel";

	@Override
	protected void applicationIsCalibratedUpdate() {
		//N/A
	}

	public TCalCalibrationPage(FormEditor editor, String id, String title,
			ClientLoggerModel clientLoggerModel, Integer pageNumber) {
		super(editor, id, title, clientLoggerModel, pageNumber);
	}

	/**
	 * Creates the "TCal" tab with a one-column body, fills it through createTabContent and packs
	 * it to its content size.
	 */
	@Override
	protected void createExtraTab(TabFolder tabs) {
		//Create the tab and its composite
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText("TCal");

		Composite tabBody = new Composite( tabs, SWT.NONE );
		GridData tabBodyGridData = new GridData( SWT.FILL, SWT.FILL,
				false, false );
		GridLayout tabBodyLayout = new GridLayout();
		tabBodyLayout.marginHeight = 0;
		tabBodyLayout.marginTop = 5;
		tabBodyLayout.verticalSpacing = 0;
		tabBodyLayout.numColumns = 1;
		tabBody.setLayoutData( tabBodyGridData );
		tabBody.setLayout( tabBodyLayout );
		item.setControl(tabBody);

		createTabContent(tabBody);
		tabBody.pack();
	}

	/**
	 * Builds the calibration table and fills it with the instrument's calibrations from the database
	 */

	protected void createTabContent(Composite tabBody){

		createCalibrationTableSection(tabBody);

		//get the calibration coefficients from the database
		calibrationObject = db.getCalibrations(Integer.parseInt(instrument.getSerialID()),null,null,null);
		// The query above parses the serial ID as an integer, so a non-numeric serial throws
		// NumberFormatException before the table is filled; the rows stay in calibrationObject for
		// the store listener.
		calibrationsTableViewer.setInput(calibrationObject);
		calibrationsTableViewer.refresh(true);
	}

	/**
	 * Creates the table of stored calibrations and the buttons below it
	 * 
	 * @param tabBody : the composite that this section will be drawn on 
	 */
	private void createCalibrationTableSection(Composite tabBody) {

		// The section sits on the table composite that the parent page provides, and the button
		// panel shares that composite.
		Composite calibrationTableSectionBody = this.getTableControlComposite(tabBody);

		Section calibrationTableSection = this.toolKit.createSection( calibrationTableSectionBody,
				Section.NO_TITLE);

		GridData calibrationTableSectionGd = new GridData( SWT.FILL, SWT.FILL, true, true);
		calibrationTableSectionGd.heightHint=100;
		calibrationTableSection.setLayoutData( calibrationTableSectionGd );
		calibrationTableSection.setLayout(new FillLayout());

		calibrationDatabaseRetrievalTable = this.toolKit.createTable( calibrationTableSection,
				SWT.FULL_SELECTION
				| SWT.H_SCROLL
				| SWT.V_SCROLL );

		// Tracks the selection so Store is enabled only while at least one row is selected.
		calibrationDatabaseRetrievalTable.addListener( SWT.Selection, new Listener(){

			public void handleEvent(Event event){

				if (calibrationDatabaseRetrievalTable.getSelectionCount() > 0)
					storeCalibration.setEnabled(true);
				else
					storeCalibration.setEnabled(false);

			}
		});


		calibrationsTableViewer = new TableViewer( calibrationDatabaseRetrievalTable );
		calibrationTableSection.setClient(calibrationsTableViewer.getControl());
		layoutAvailableDatabaseCalibrationTable(calibrationsTableViewer.getTable());
		CalibrationDataProvider dataProvider = new CalibrationDataProvider();
		calibrationsTableViewer.setContentProvider( dataProvider );
		calibrationsTableViewer.setLabelProvider( dataProvider );
		
		// Shows the text of the cell under the pointer as the tooltip, and clears it when the
		// pointer is not over a row.
		calibrationsTableViewer.getTable().addListener(SWT.MouseMove, new Listener() {
            public void handleEvent(Event event) {
                Point pt = new Point(event.x, event.y);
                if (calibrationsTableViewer.getTable().getItem(pt) == null) {
                  calibrationsTableViewer.getTable().setToolTipText(null);
                  return;
                }
                ViewerCell cell = calibrationsTableViewer.getCell(pt);
                if (cell != null) {
                	calibrationsTableViewer.getTable().setToolTipText(cell.getText());
                }
            }
        });

		Composite tableButtonPanel = new Composite(calibrationTableSectionBody, SWT.NONE);
		GridData tableButtonGd = new GridData(SWT.FILL,
				SWT.FILL,true,false,2,2);
		// Three columns hold Store, Print and the feedback label, in that order.
		GridLayout tableButtonLayout = new GridLayout( 3,  false );
		tableButtonLayout.verticalSpacing=0;
		tableButtonLayout.marginTop=0;
		tableButtonLayout.marginBottom=0;
		tableButtonPanel.setLayout(tableButtonLayout);
		tableButtonPanel.setLayoutData(tableButtonGd);

		storeCalibration = new Button( tableButtonPanel, SWT.PUSH );
		storeCalibration.setText("Store Calibration");
		storeCalibration.addSelectionListener(new StoreRetrievedCalibrationListener());
		// Both buttons start disabled, because no row is selected and no certificate exists yet.
		storeCalibration.setEnabled(false);
		
		certificatePrint = new Button( tableButtonPanel, SWT.PUSH );
		GridData certificatePrintgd = new GridData();
		certificatePrint.setLayoutData( certificatePrintgd );
		certificatePrint.setText("Print Certificate");
		certificatePrint.addSelectionListener(new CertificatePrintListener());		
		certificatePrint.setEnabled(false);
	
		storeCalibrationFeedback = new Label (tableButtonPanel, SWT.NONE);
		GridData feedGd = new GridData(SWT.FILL,
				SWT.CENTER,
				true,
				false);
		feedGd.minimumWidth=100;
		storeCalibrationFeedback.setLayoutData(feedGd);
		storeCalibrationFeedback.setText("");
	}

	/**
	 * Adds an unlabelled leading column, then Time, Channel and C1 to C4; TIME_WIDTH and
	 * COEFFICIENT_WIDTH come from the parent class.
	 */
	protected void layoutAvailableDatabaseCalibrationTable( final Table table ){
		table.setFont(FontConstants.getDefaultUnicodeFont());
		
		// This leading column has no text and no width set.
		new TableColumn( table, SWT.LEFT );
		
		TableColumn testColumn = new TableColumn( table, SWT.LEFT );
		testColumn.setText( "Time" );
		testColumn.setWidth( TIME_WIDTH );
		
		TableColumn typeColumn = new TableColumn( table, SWT.LEFT );
		typeColumn.setText( TYPE_LABEL );
		typeColumn.setWidth( TYPE_WIDTH );

		TableColumn c1Column = new TableColumn( table, SWT.RIGHT );
		c1Column.setText( "C1" );
		c1Column.setWidth( COEFFICIENT_WIDTH );
		
		TableColumn c2Column = new TableColumn( table, SWT.RIGHT );
		c2Column.setText( "C2" );
		c2Column.setWidth( COEFFICIENT_WIDTH );
		
		TableColumn c3Column = new TableColumn( table, SWT.RIGHT );
		c3Column.setText( "C3" );
		c3Column.setWidth( COEFFICIENT_WIDTH );
		
		TableColumn c4Column = new TableColumn( table, SWT.RIGHT );
		c4Column.setText( "C4" );
		c4Column.setWidth( COEFFICIENT_WIDTH );

		table.setHeaderVisible( true );
		table.setLinesVisible( true );
		
	}
}
