/*
 * Builds a form page where the user picks a start and an end date and time, then exports the
 * matching bath readings to a file. createFormContent builds the widgets. RetrieveListener reads
 * them on each button press. It turns the two picker pairs into epoch milliseconds and asks
 * DatabaseWriter for a dataset, passing the bath and SPRT IDs from the shared ClientTCalModel. It
 * then hands the first measured channel to HartFileDataWriter. The counts, or an error message, go
 * into the status label. The listener depends on the widgets that createFormContent creates, so
 * the form must be built before any press can reach it.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.HartFileDataWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class HartSavePage extends FormPage {

	private final String STARTTIME_LABEL = "Start time: ";
	private final String ENDTIME_LABEL = "End time: ";
	private final String EXPORT_DATE = "Export Data";
	private final String BATH_READINGS_RETRIEVED = "Bath readings retrieved from database: ";
	private final String LINES_WRITTEN = "\nLines written to file: ";
	private final String NODATA = "Unable to read any data from the database for the time specified";

	/**
	 * Display.getCurrent returns null off the SWT UI thread, so this page, and the colour below,
	 * must be constructed on that thread.
	 */
	Display display = Display.getCurrent();

	// Private members
	private Logger debugLogger = Log4JLogger.getClientLogger();
	private Color colorWhite = Display.getCurrent().getSystemColor(
			SWT.COLOR_WHITE);

	/**
	 * Supplies the bath and SPRT IDs for every database query; set once by the constructor.
	 */
	ClientTCalModel clientTCalModel;

	public HartSavePage(FormEditor editor, String id, String title,
			ClientTCalModel clientTCalModel) {
		super(editor, id, title);

		this.clientTCalModel = clientTCalModel;

	}

	// Private member
	private Section mainSection;
	private String fullfilename;

	private DateTime startTime;
	private DateTime endTime;
	private DateTime startDate;
	private DateTime endDate;

	/**
	 * The range from the most recent press, in epoch milliseconds; each press overwrites it.
	 */
	private Long startTimeMillis;
	private Long endTimeMillis;

	private Button retrieveData;

	private IRuskinChannel bathChannel;
	private ArrayList<String> hartFileList = new ArrayList<String>();
	private RetrieveListener retrieveListener = new RetrieveListener();
	private Integer numberOfLinesWriten;

	private Label status;

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm scrolledForm = managedForm.getForm();
		scrolledForm.getBody().setLayout(new GridLayout());
		scrolledForm.getBody().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		mainSection = managedForm.getToolkit().createSection(
				scrolledForm.getBody(), Section.NO_TITLE);
		mainSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		scrolledForm.setContent(mainSection);

		// The section is divided into two columns
		Composite mainSectionComposite = new Composite(mainSection, SWT.NONE);
		mainSection.setClient(mainSectionComposite);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.makeColumnsEqualWidth = false;
		mainSectionComposite.setLayout(gl);
		mainSectionComposite.setBackground(colorWhite);

		/* Create the setup panel */
		createSetupPanel(mainSectionComposite);
	}

	/**
	 * The grid has three columns and each time row is label, date picker, time picker. The button
	 * therefore opens a third row, and the status label, spanning all three columns, wraps onto a
	 * fourth.
	 */
	private void createSetupPanel(Composite mainComposite) {
		Composite setupPanel = new Composite(mainComposite, SWT.NONE);
		setupPanel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));

		GridLayout gl = new GridLayout();
		gl.numColumns = 3;
		gl.makeColumnsEqualWidth = false;
		gl.verticalSpacing = 0;
		setupPanel.setLayout(gl);

		setupPanel.setBackground(colorWhite);

		Label startTimeLabel = new Label(setupPanel, SWT.NONE);
		startTimeLabel.setText(STARTTIME_LABEL);
		startTimeLabel.setBackground(colorWhite);

		startDate = new DateTime(setupPanel, SWT.DATE | SWT.BORDER);
		startDate.setLayoutData(new GridData());

		startTime = new DateTime(setupPanel, SWT.TIME | SWT.BORDER);
		startTime.setLayoutData(new GridData());

		Label endTimeLabel = new Label(setupPanel, SWT.NONE);
		endTimeLabel.setText(ENDTIME_LABEL);
		endTimeLabel.setBackground(colorWhite);

		endDate = new DateTime(setupPanel, SWT.DATE | SWT.BORDER);
		endDate.setLayoutData(new GridData());

		endTime = new DateTime(setupPanel, SWT.TIME | SWT.BORDER);
		endTime.setLayoutData(new GridData());

		retrieveData = new Button(setupPanel, SWT.PUSH);
		retrieveData.setText(EXPORT_DATE);
		retrieveData.addSelectionListener(retrieveListener);
		retrieveData.setBackground(colorWhite);
		retrieveData.setEnabled(true);

		status = new Label(setupPanel, SWT.WRAP);
		
		// The label spans all three columns with a 400 by 200 size hint, so multi-line status text
		// has room to wrap.
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, true, 3, 1);
		gd.widthHint = 400;
		gd.heightHint = 200;

		status.setLayoutData(gd);
		status.setBackground(colorWhite);
	}

	class RetrieveListener extends SelectionAdapter {

		/**
		 * Retrieves the bath readings for the selected time range from the
		 * database, writes them to the Hart file and shows the result
		 * 
		 * @param e
		 *            the selection event
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {

			// SWT DateTime months are zero-based like Calendar's, so the values pass straight
			// through; March gives 2 from both.
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.set(startDate.getYear(), startDate.getMonth(),
					startDate.getDay(), startTime.getHours(),
					startTime.getMinutes(), startTime.getSeconds());
			startTimeMillis = startCalendar.getTimeInMillis();

			Calendar endCalendar = Calendar.getInstance();
			endCalendar.set(endDate.getYear(), endDate.getMonth(),
					endDate.getDay(), endTime.getHours(), endTime.getMinutes(),
					endTime.getSeconds());

			endTimeMillis = endCalendar.getTimeInMillis();

			DatabaseWriter db = new DatabaseWriter();
			// The time range and the model's two IDs select the readings; a null result is treated
			// as nothing found and leads to the NODATA message.
			IDataset dataset = db.retrieveBathData(startTimeMillis,
					endTimeMillis, clientTCalModel.getBathID(),
					clientTCalModel.getSPRTID());

			String statusText;
			if (dataset != null) {

				// Only the first measured channel is counted and written.
				bathChannel = dataset.getMeasuredChannel(0);

				statusText = BATH_READINGS_RETRIEVED
						+ bathChannel.getItemCount();

				try {

					numberOfLinesWriten = HartFileDataWriter
							.writeData(bathChannel);

					statusText += LINES_WRITTEN + numberOfLinesWriten;

				} catch (IOException e1) {
					debugLogger.error(e1.getMessage());
					statusText += "\nUnable to write the Hart file: " + e1.getMessage();
				}

			} else {
				statusText = NODATA;
			}

			// Each press replaces the whole status text.
			status.setText(statusText);
		}
	}
}
