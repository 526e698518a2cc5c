/*
 * Builds an Eclipse form page that edits MS310 microsalinometer settings and opens or closes its
 * network sockets. Each control takes its starting value from the instrument model or the plugin
 * preference store in createFormContent, and listeners write user changes back, some also pushing
 * them into the instrument models. Socket ports are stored under keys that begin with the
 * instrument serial, so each instrument keeps its own ports. The two inner listener classes filter
 * keystrokes to digits, or digits and one decimal point for the threshold, and save the typed
 * value on modify. parsePort turns a port field into an integer for the open buttons.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.joda.time.Duration;

public class MS310ConfigurationPage extends FormPage {
    private Logger debugLogger = Log4JLogger.getServerLogger();

    private static final String valueFormat5 = "%.5f"; //$NON-NLS-1$

    /**
     * Display.getCurrent() returns null off the SWT UI thread, so the page must be constructed on
     * that thread.
     */
    private final Color WHITE = Display.getCurrent().getSystemColor(
	    SWT.COLOR_WHITE);
    private final Color RED = Display.getCurrent()
	    .getSystemColor(SWT.COLOR_RED);
    Label socketMessageLabel;
    Label incomingSocketMessageLabel;
    /**
     * Used for the serial, the data stream socket and the network check, while salInstrument
     * handles averaging and the pump socket server.
     */
    protected com.jalrivio.ruskin.core.logger.ClientLoggerModel instrument;
    private ClientMSModel salInstrument;

    /** Stores the value given for the standard deviation threshold **/
    Text stdThresholdText;

    /** Stores the value given for the graph limit **/
    Text graphLimit;

    /** Stores the port used for communicating the pump software control **/
    Text incomingSocketText;

    /** Stores the port used for output from the MS310 **/
    Text outgoingSocketText;

    /**
     * To store the serialID of the instrument and use them as key for the
     * preference storage
     **/
    String serial;

    /**
     * Every setting on the page is read from and written to this one store, so values persist
     * between editor sessions.
     */
    private IPreferenceStore store = Activator.getDefault()
	    .getPreferenceStore();

    /**
     * Appended to the serial to form a per-instrument key, e.g. the serial followed by this
     * constant, so two instruments never share a stored port.
     */
    private final String INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL = "INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL"; //$NON-NLS-1$

    private final String OUTGOING_SOCKET_DATA_STREAM = "OUTGOING_SOCKET_DATA_STREAM"; //$NON-NLS-1$

    CDateTime intervalDateTime;

    public MS310ConfigurationPage(FormEditor editor, String id, String title,
	    ClientLoggerModel instrument) {
	super(editor, id, title);
	this.instrument = instrument;
	// The microsalinometer model is fetched once here and reused by every listener in
	// createFormContent.
	salInstrument = instrument.getMicroSalinometer();
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
	FormToolkit toolkit = managedForm.getToolkit();
	ScrolledForm form = managedForm.getForm();
	form.getBody().setLayout(new GridLayout());
	form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
	final Composite composite = toolkit.createComposite(form.getBody());

	GridLayout mainLayout = new GridLayout();
	mainLayout.makeColumnsEqualWidth = false;
	// Four columns per row: rows with fewer controls are padded with empty labels so the next
	// setting starts on a new line.
	mainLayout.numColumns = 4;
	mainLayout.marginHeight = 0;
	composite.setLayout(mainLayout);

	/** **************  SETUP  ************** **/
	/** Number of samples to average **/
	Label avergageLabel = new Label(composite, SWT.NONE);
	avergageLabel.setText(Messages.MS310InformationPage_SAMPLES_AVERAGE_LABEL);
	avergageLabel.setBackground(WHITE);

	final Spinner averageSpinner = new Spinner(composite, SWT.BORDER);
	averageSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
		false, false, 1, 1));
	averageSpinner.setMinimum(1);
	averageSpinner.setMaximum(1000);
	// The instrument's own averaging time wins. Without one, the stored value is shown and also
	// pushed into the instrument so the model and the spinner start out agreeing.
	if (salInstrument.getAveragingTime() != null) {
	    averageSpinner.setSelection(salInstrument.getAveragingTime());
	} else {
	    averageSpinner.setSelection(store.getInt("MS310_AVG_TIME")); //$NON-NLS-1$
	    salInstrument.setAveragingTime(store.getInt("MS310_AVG_TIME")); //$NON-NLS-1$
	}
	averageSpinner.setBackground(WHITE);
	averageSpinner.addListener(SWT.Selection, new Listener() {
	    @Override
	    public void handleEvent(Event arg0) {
		// Each spinner change updates the live instrument and the stored default together.
		salInstrument.setAveragingTime(averageSpinner.getSelection());
		store.setValue("MS310_AVG_TIME", averageSpinner.getSelection()); //$NON-NLS-1$
	    }
	});

	// Two empty labels fill the third and fourth columns after label and spinner.
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	/** Standard deviation threshold setup **/
	Label stdThresholdLabel = new Label(composite, SWT.NONE);
	stdThresholdLabel.setText(Messages.MS310InformationPage_STD_THRESHOLD_LABEL);
	stdThresholdLabel.setBackground(WHITE);

	stdThresholdText = new Text(composite, SWT.BORDER);
	GridData stdLabelGrid = new GridData(SWT.LEFT, SWT.FILL, false,
		false);
	stdThresholdText.setLayoutData(stdLabelGrid);
	// Locale.ENGLISH forces '.' as the decimal separator, which is the only separator the verify
	// listener admits and the one Double.parseDouble reads, e.g. 0.05 is shown as "0.05000".
	stdThresholdText.setText(String.format(Locale.ENGLISH, valueFormat5,
		store.getDouble("MS310_VALID_DATA_THRESHOLD"))); //$NON-NLS-1$

	// One object serves as both filter and saver: verifyText vets each keystroke and modifyText
	// stores the accepted text.
	MS310STDThresholdListener stdListener = new MS310STDThresholdListener();
	stdThresholdText.addModifyListener(stdListener);
	stdThresholdText.addVerifyListener(stdListener);

	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	/** Graph limit setup **/
	Label graphLimitLabel = new Label(composite, SWT.NONE);
	graphLimitLabel.setText(Messages.MS310InformationPage_GRAPHLIMIT_LABEL);
	graphLimitLabel.setBackground(WHITE);

	graphLimit = new Text(composite, SWT.BORDER);
	GridData graphLabelGrid = new GridData();
	graphLabelGrid.widthHint = 60;
	graphLimit.setLayoutData(graphLabelGrid);
	// The stored limit is shown as a plain integer, matching the digit-only filter on this field.
	graphLimit.setText(Integer.valueOf(
		store.getInt("MS310_GRAPH_LIMIT")).toString()); //$NON-NLS-1$

	MS310GraphLimitListener graphLimitListener = new MS310GraphLimitListener();
	graphLimit.addModifyListener(graphLimitListener);
	graphLimit.addVerifyListener(graphLimitListener);

	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	/** Socket control **/
	Label dataSocketLabel = new Label(composite, SWT.NONE);
	dataSocketLabel.setText(Messages.MS310InformationPage_OUT_SOCKET_LABEL);
	dataSocketLabel.setBackground(WHITE);

	outgoingSocketText = new Text(composite, SWT.BORDER);
	GridData socketTextGrid = new GridData();
	socketTextGrid.widthHint = 60;
	outgoingSocketText.setLayoutData(socketTextGrid);

	// Get the serial of the instrument that will be used as the key for the
	// stored preferences
	serial = instrument.getSerialID();

	// Reads the port saved for this serial; an unset key yields the store's default for that name.
	Integer outgoingSocketDataStream = store.getInt(serial + OUTGOING_SOCKET_DATA_STREAM);
	store.setValue(serial + OUTGOING_SOCKET_DATA_STREAM,
		outgoingSocketDataStream);
	outgoingSocketText.setText(outgoingSocketDataStream.toString());

	// Reuses the graph-limit listener class so the port field accepts only digit, backspace and
	// delete keystrokes.
	MS310GraphLimitListener outgoingSocketListener = new MS310GraphLimitListener();
	outgoingSocketText.addModifyListener(outgoingSocketListener);
	outgoingSocketText.addVerifyListener(outgoingSocketListener);

	final Button openOutSocketButton = new Button(composite, SWT.PUSH);
	// The field is locked while the socket is open so the shown port matches the one in use.
	if (instrument.isDataSocketOpen()) {
	    outgoingSocketText.setEnabled(false);
	    openOutSocketButton.setText(Messages.MS310InformationPage_CLOSE_LABEL);
	} else {
	    openOutSocketButton.setText(Messages.MS310InformationPage_OPEN_LABEL);
	    outgoingSocketText.setEnabled(true);
	}
	// The button's label doubles as its state: a Close label means the socket is open, so a click
	// closes it, otherwise it tries to open.
	openOutSocketButton.addListener(SWT.Selection, new Listener() {
	    @Override
	    public void handleEvent(Event event) {
		if (openOutSocketButton.getText().equals(
			Messages.MS310InformationPage_CLOSE_LABEL)) {
		    openOutSocketButton
			    .setText(Messages.MS310InformationPage_OPEN_LABEL);
		    instrument.closeDataStreamSocket();
		    outgoingSocketText.setEnabled(true);

		} else {
		    // On an empty or non-numeric field parsePort has already shown the error, so nothing
		    // is opened.
		    Integer port = parsePort(outgoingSocketText, socketMessageLabel);
		    if (port == null) {
			return;
		    }
		    instrument.openDataStreamSocket(port);
		    // Success is checked by asking the instrument again after the open call, and only a
		    // port that actually opened is saved and locks the field.
		    if (instrument.isDataSocketOpen()) {
			store.setValue(
				serial
					+ OUTGOING_SOCKET_DATA_STREAM,
				port);
			outgoingSocketText.setEnabled(false);
			openOutSocketButton
				.setText(Messages.MS310InformationPage_CLOSE_LABEL);
			socketMessageLabel.setText(""); //$NON-NLS-1$
		    } else {
			socketMessageLabel
				.setText(Messages.MS310ConfigurationPage_SOCKET_OPEN_ERROR);
		    }
		}
	    }
	});
	// Created after the button listener is added, but that listener reads the field only on a
	// click, by which time this label exists.
	socketMessageLabel = new Label(composite, SWT.NONE);
	socketMessageLabel.setBackground(WHITE);
	socketMessageLabel.setForeground(RED);
	GridData socketMessageGrid = new GridData();
	
	socketMessageGrid.widthHint = 130;
	socketMessageLabel.setLayoutData(socketMessageGrid);

	// If we're connected via network show the port used by the pump
	// software control
	try {
	    // isConnectedViaNetwork can throw RBRInstrumentException; the catch below logs it and the
	    // page goes on without the incoming-socket row.
	    if (instrument.isConnectedViaNetwork()) {
		Label pumpSoftwareLabel = new Label(composite, SWT.NONE);
		pumpSoftwareLabel.setText(Messages.MS310InformationPage_IN_SOCKET_LABEL);
		pumpSoftwareLabel.setBackground(WHITE);

		incomingSocketText = new Text(composite, SWT.BORDER);
		GridData pumpSocketLabelGrid = new GridData();
		pumpSocketLabelGrid.widthHint = 60;
		incomingSocketText.setLayoutData(pumpSocketLabelGrid);

		// Get the serial of the instrument that will be used as the
		// key for the stored preferences
		serial = instrument.getSerialID();

		Integer inPort = store
			.getInt(serial
				+ INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL);
		// If the number stored is zero, assign a "default" value
		if (inPort == 0) {
		    inPort = 5000 + Integer.parseInt(instrument.getSerialID().substring(3));
		}
		// The port, defaulted or not, is saved back at once so the key holds a nonzero value from
		// now on.
		store.setValue(serial
			+ INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL,
			inPort);
		incomingSocketText.setText(inPort.toString());

		// Activate the listener that will check the correctness of the
		// values entered
		MS310GraphLimitListener dataSocketListener = new MS310GraphLimitListener();
		incomingSocketText.addModifyListener(dataSocketListener);
		incomingSocketText.addVerifyListener(dataSocketListener);

		final Button openSocketButton = new Button(composite, SWT.PUSH);
		if (salInstrument.isPumpSocketServerOpen()) {
		    incomingSocketText.setEnabled(false);
		    openSocketButton
			    .setText(Messages.MS310InformationPage_CLOSE_LABEL);
		} else {
		    openSocketButton
			    .setText(Messages.MS310InformationPage_OPEN_LABEL);
		    incomingSocketText.setEnabled(true);
		}
		// Same label-as-state toggle as the outgoing socket, but acting on the pump socket server
		// of the microsalinometer model.
		openSocketButton.addListener(SWT.Selection, new Listener() {
		    @Override
		    public void handleEvent(Event event) {
			if (openSocketButton.getText().equals(
				Messages.MS310InformationPage_CLOSE_LABEL)) {
			    openSocketButton
				    .setText(Messages.MS310InformationPage_OPEN_LABEL);
			    salInstrument.closePumpSocketServer();
			    incomingSocketText.setEnabled(true);
			} else {
			    Integer port = parsePort(incomingSocketText, incomingSocketMessageLabel);
			    if (port == null) {
				return;
			    }
			    salInstrument.openPumpSocketServer(port);
			    // The port is saved and the field locked only once the server reports it is open;
			    // otherwise the red label shows the error.
			    if (salInstrument.isPumpSocketServerOpen()) {
				store
					.setValue(
						serial
							+ INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL,
						port);
				incomingSocketText.setEnabled(false);
				openSocketButton
					.setText(Messages.MS310InformationPage_CLOSE_LABEL);
				incomingSocketMessageLabel.setText(""); //$NON-NLS-1$
			    } else {
				incomingSocketMessageLabel
					.setText(Messages.MS310ConfigurationPage_SOCKET_OPEN_ERROR);
			    }
			}
		    }
		});
		incomingSocketMessageLabel = new Label(composite, SWT.NONE);
		incomingSocketMessageLabel.setBackground(WHITE);
		incomingSocketMessageLabel.setForeground(RED);
		GridData gridData = new GridData();
		gridData.widthHint = 130;
		incomingSocketMessageLabel.setLayoutData(gridData);
	    }
	} catch (RBRInstrumentException e) {
	    debugLogger.error(e.getMessage());
	}

	/** Checkbox to perform periodic store of samples **/
	final Button periodicStore = new Button(composite, SWT.CHECK);
	periodicStore
		.setText(Messages.MS310InformationPage_PERIODIC_STORE_LABEL);
	periodicStore.setBackground(WHITE);
	// Toggling the checkbox saves the choice and enables or disables the interval picker to match.
	periodicStore.addListener(SWT.Selection, new Listener() {
	    @Override
	    public void handleEvent(Event event) {
		store.setValue("MS310_SAMPLE_STORE_AUTO", //$NON-NLS-1$
			periodicStore.getSelection());
		intervalDateTime.setEnabled(periodicStore.getSelection());
	    }
	});
	// Setting the selection from code does not fire the Selection listener, which is why the
	// picker's enabled state is set separately at the end.
	periodicStore.setSelection(store.getBoolean("MS310_SAMPLE_STORE_AUTO")); //$NON-NLS-1$

	// Line spacing
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	/** Setup interval label **/
	Label intervalLabel = new Label(composite, SWT.NONE);
	intervalLabel
		.setText(Messages.MS310InformationPage_PERIODIC_STORE_INTERVAL_LABEL);
	intervalLabel.setBackground(WHITE);

	intervalDateTime = new CDateTime(composite, 67108865);
	GridData intervalDateTimeLabelGrid = new GridData(SWT.FILL,
		SWT.FILL, false, false);
	intervalDateTime.setLayoutData(intervalDateTimeLabelGrid);

	// The interval is stored in seconds and the Duration takes milliseconds, e.g. a stored 90
	// becomes 90000 ms.
	Duration interval = new Duration(store
		.getInt("MS310_SAMPLE_STORE_INTERVAL") * 1000); //$NON-NLS-1$
	intervalDateTime.setSelection(interval);
	intervalDateTime.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent arg0) {
		// Converts back to whole seconds, so 90000 ms is saved as 90 and any sub-second part is
		// dropped.
		Long second = intervalDateTime.getSelection().getMillis() / 1000;
		store.setValue("MS310_SAMPLE_STORE_INTERVAL", second.intValue()); //$NON-NLS-1$
	    }
	});
	// Matches the picker to the loaded checkbox state, since the checkbox listener only runs on
	// user clicks.
	intervalDateTime.setEnabled(periodicStore.getSelection());
    }

    /**
     * The port typed in the field, or null, with the socket error shown in the label, when the
     * field is empty or not a number.
     **/
    private Integer parsePort(Text portText, Label messageLabel) {
	// Integer.parseInt throws NumberFormatException for both an empty field and non-digit text, so
	// both show the same error.
	try {
	    return Integer.parseInt(portText.getText());
	} catch (NumberFormatException nfe) {
	    messageLabel.setText(Messages.MS310ConfigurationPage_SOCKET_OPEN_ERROR);
	    return null;
	}
    }

    /** Class to verify changes on the graph limit for the MS310 **/
    protected class MS310GraphLimitListener implements ModifyListener,
	    VerifyListener {
	Text textwidget;

	public MS310GraphLimitListener() {
	}

	@Override
	public void modifyText(ModifyEvent event) {
	    // Reads the graph limit field and does nothing while it is empty, e.g. after the last
	    // digit is deleted, so the previous stored limit stays.
	    String value = graphLimit.getText();
	    if (value == null || value.length() == 0) {
		return;
	    }
	    store.setValue("MS310_GRAPH_LIMIT", Integer.parseInt(value)); //$NON-NLS-1$
	}

	@Override
	public void verifyText(VerifyEvent event) {
	    Text source = (Text) event.widget;
	    source.removeModifyListener(this);
	    // Keystrokes are rejected by default and only the cases below turn them back on.
	    event.doit = false;
	    char c = event.character;
	    String currentText = ((Text) event.widget).getText();

	    // Digits, backspace and delete are accepted, so only whole non-negative numbers can be
	    // typed.
	    if (Character.isDigit(c)) {
		event.doit = true;
	    }

	    if (c == '\b') {
		event.doit = true;
	    }

	    if (c == '\b' || c == '\u007F') {
		event.doit = true;
	    }

	    if (c == '.') {
		event.doit = false;
	    }
	    source.addModifyListener(this);
	}
    }

    /** Class to verify changes on the standard deviation threshold **/
    protected class MS310STDThresholdListener implements ModifyListener,
	    VerifyListener {
	Text textwidget;

	public MS310STDThresholdListener() {
	}

	@Override
	public void modifyText(ModifyEvent event) {
	    // An empty field is skipped so deleting all text does not reach Double.parseDouble.
	    String value = stdThresholdText.getText();
	    if (value == null || value.length() == 0) {
		return;
	    }
	    // A lone "." passes the filter and would reach Double.parseDouble here, which throws
	    // NumberFormatException for it.
	    store.setValue("MS310_VALID_DATA_THRESHOLD", Double.parseDouble(value)); //$NON-NLS-1$
	}

	@Override
	public void verifyText(VerifyEvent event) {
	    Text source = (Text) event.widget;
	    source.removeModifyListener(this);
	    event.doit = false;
	    char c = event.character;
	    // getText during verification returns the text before this keystroke, which is what the
	    // single-decimal-point check relies on.
	    String cur_text = ((Text) event.widget).getText();

	    if (Character.isDigit(c)) {
		event.doit = true;
	    }

	    if (c == '\b') {
		event.doit = true;
	    }

	    if (c == '\b' || c == '\u007F') {
		event.doit = true;
	    }

	    // A decimal point is admitted only if none is present yet, e.g. typing '.' into "12" is
	    // accepted but into "0.5" is rejected.
	    if (!cur_text.contains(".") && c == '.') { //$NON-NLS-1$
		event.doit = true;
	    }
	    source.addModifyListener(this);
	}
    }
}
