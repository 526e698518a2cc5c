/*
 * Builds an Eclipse form page with three bordered panels, each of which connects one calibration
 * bath and SPRT pair, given as an IP address and two named ports, or disconnects it.
 * createFormContent seeds each panel's model from registry instances whose service name matches
 * the panel, draws the panel green and locked when a model is found, and starts a polling thread.
 * SubmitListener, shared by every Connect/Disconnect button, either removes the panel's model
 * through removeBath or validates the inputs with checkConnectionRules and then creates and
 * registers a new ClientTCalModel. The polling thread posts a check to the UI thread once a second
 * and resets any panel whose model has left the registry. The per-panel model fields, the status
 * string and the dispose flag are the state these paths share.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.calibration.TCalProxy;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page whose widget fields are grouped per panel by their numeric suffix; a null
 * clientTCalModelN means panel N is in its Connect state.
 */
public class AddTCalPage extends FormPage {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Display.getCurrent() returns null off the UI thread, so the page must be constructed on the
	 * UI thread for the polling thread's display calls to work.
	 */
	Display display = Display.getCurrent();
	Shell shell ;  
	
	// Various colour definitions
	private Color colorGreen = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	/**
	 * Default background of the configuration composite, captured before any panel is coloured and
	 * used to return a panel to its unconnected look.
	 */
	private Color system;

	RBRManager manager = RBRManager.getInstance();

	TCalProxy proxy;
	TCalProxy tproxy;
	Boolean disconnecting = false;

	/**
	 * Created once in createFormContent behind a null check and cleared in dispose.
	 */
	MyUpdateThread myUpdateThread = null;

	/**
	 * Connected model for each panel, numbered as the panels are. checkConnectionRules reads these
	 * for port clashes and the polling thread reads them against the registry. SubmitListener
	 * assigns them at the end of each press, and the polling thread sets them to null.
	 */
	ClientTCalModel clientTCalModel1 = null;
	ClientTCalModel clientTCalModel2 = null;
	ClientTCalModel clientTCalModel3 = null;
	ClientTCalModel clientTCalModel4 = null;

	Composite compositeTopLeft, compositeTopRight, compositeBottomLeft, compositeBottomRight;
	Composite submit1Composite, submit2Composite, submit3Composite, submit4Composite;
	Label statuslabel, bath1Status, bath2Status, bath3Status, bath4Status;
	Label ipLabel1, ipLabel2, ipLabel3, ipLabel4 ;
	Label bathPortLabel1, bathPortLabel2, bathPortLabel3, bathPortLabel4, sprtPortLabel1, sprtPortLabel2, sprtPortLabel3, sprtPortLabel4;

	Text bath1ipAddress, bath2ipAddress, bath3ipAddress, bath4ipAddress ;
	Button submit1, submit2, submit3, submit4, edit1, edit2, edit3, edit4;
	CheckBoxListener checkBoxListener = new CheckBoxListener();
	SubmitListener submitListener = new SubmitListener();

	final String CONNECT = "Connect";
	final String DISCONNECT = "Disconnect";
	final String NAME = "Name: ";
	final String IPADDRESS = "IP address: " ;
	final String BATHPORT = "Bath: ";
	final String SPRTPORT = "SPRT: ";
	final String NOTCONNECTED = "Not Connected" ;
	final String CONNECTED = "Connected";
	/**
	 * Read once from the preference store when the page is built and used as the IP text of any
	 * panel that has no model.
	 */
	final String IP = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(com.jalrivio.ruskin.data.preferences.PreferenceConstants.TCAL_BATH_HOST);
	final String BATH1NAME = "Bath1";
	final String BATH2NAME = "Bath2";
	final String BATH3NAME = "Bath3";
	final String BATH4NAME = "Bath4";

	/**
	 * Message written by checkConnectionRules, SubmitListener and the polling runnable and then
	 * shown in statuslabel; it holds only the most recent message.
	 */
	String status ;

	private Section configureSection;
	Combo bath1, bath2, bath3, bath4;
	Combo sprt1, sprt2, sprt3, sprt4;
	/**
	 * Maps a port number to the name shown in the combos; SubmitListener maps a chosen name back
	 * to its port by scanning the keys.
	 */
	Hashtable<Integer, String> portTable;
	/**
	 * Volatile so that the polling thread sees the value set on the UI thread by dispose.
	 */
	volatile Boolean dispose = false;


	/**
	 * Ports alternate bath and SPRT from 8000, so even offsets are baths and odd offsets are
	 * SPRTs; for example 8002 maps to "Bath2" and 8003 to "Sprt2". This table is the only source
	 * of combo items.
	 */
	public AddTCalPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
		portTable = new Hashtable<Integer, String>();
		portTable.put(8000,"Bath1");
		portTable.put(8001,"Sprt1");
		portTable.put(8002,"Bath2");
		portTable.put(8003,"Sprt2");
		portTable.put(8004,"Bath3");
		portTable.put(8005,"Sprt3");
		portTable.put(8006,"Bath4");
		portTable.put(8007,"Sprt4");
	}

	/**
	 * Builds the page once the form exists. Each panel's starting state depends on whether its
	 * model was found in the registry; the layout is followed by the status row, and the polling
	 * thread starts last.
	 */
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm scrolledForm = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		scrolledForm.getBody().setLayout(new GridLayout());		
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		configureSection = toolkit.createSection(scrolledForm.getBody(), Section.NO_TITLE);
		configureSection.setText("Configuration                               ");
		GridData sectionData = new GridData(SWT.FILL, SWT.CENTER, true, false );
		configureSection.setLayoutData(sectionData);


		// Pick up instruments that are already registered
		ITCalInstrument[] tcalInstances = ApplicationManager.getSingleton().getTCalManager().getRegistry().getAllTCalInstances();
		Integer instanceCount = tcalInstances.length;
		if (clientTCalModel1 == null) {
			for (int i = 0; i < instanceCount; i++){
				if (tcalInstances[i].getServiceName().equals("Bath1")) {
					clientTCalModel1 = (ClientTCalModel) tcalInstances[i];
					break;
				}
			}
		}
		if (clientTCalModel2 == null) {
			for (int i = 0; i < instanceCount; i++){
				if (tcalInstances[i].getServiceName().equals("Bath2")) {
					clientTCalModel2 = (ClientTCalModel) tcalInstances[i];
					break;
				}
			}		
		}

		if (clientTCalModel3 == null) {
			for (int i = 0; i < instanceCount; i++){
				if (tcalInstances[i].getServiceName().equals("Bath3")) {
					clientTCalModel3 = (ClientTCalModel) tcalInstances[i];
					break;
				}
			}		
		}

		// Three equal columns: the three panels fill the first row, and the status composite below
		// them spans all three.
		Composite configComposite = toolkit.createComposite(configureSection);
		configureSection.setClient(configComposite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3 ;
		layout.makeColumnsEqualWidth = true;
		configComposite.setLayout(layout);
		// Captured here, before colourBackground runs, so that it holds the uncoloured background.
		system = configComposite.getBackground();

		compositeTopLeft = new Composite(configComposite, SWT.BORDER);
		GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, false, true );
		compositeTopLeft.setLayoutData(gridData2);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.makeColumnsEqualWidth = false;
		compositeTopLeft.setLayout(gl);

		ipLabel1 = new Label(compositeTopLeft, SWT.NONE );
		ipLabel1.setText(IPADDRESS) ;

		bath1ipAddress = new Text(compositeTopLeft, SWT.BORDER);
		GridData gdTextRight = new GridData();
		gdTextRight.widthHint = 112 ;
		// A connected panel shows its model's address; otherwise the preference default is shown.
		if (clientTCalModel1 == null)
			bath1ipAddress.setText(IP);
		else 
			bath1ipAddress.setText(clientTCalModel1.getIP());
		bath1ipAddress.setLayoutData(gdTextRight);

		bathPortLabel1 = new Label(compositeTopLeft, SWT.NONE );
		bathPortLabel1.setText(BATHPORT);
		bath1 = new Combo(compositeTopLeft, SWT.DROP_DOWN);
		// Bath names in port order, [Bath1, Bath2, Bath3, Bath4] from 8000, 8002, 8004 and 8006,
		// shared by every bath combo; list2 holds the SPRT names from the odd ports. Panel N
		// preselects item N-1, so panel 2 starts on Bath2/Sprt2, which is ports 8002/8003.
		String [] list = new String[4] ;
		list[0] = portTable.get(8000);
		list[1] = portTable.get(8002);
		list[2] = portTable.get(8004);
		list[3] = portTable.get(8006);
		bath1.setItems(list);
		// DROP_DOWN combos accept typed text; text that matches no table name leaves the port null
		// in SubmitListener, and checkConnectionRules then reports it as not valid.
		bath1.setText(bath1.getItem(0));

		sprtPortLabel1 = new Label(compositeTopLeft, SWT.NONE );
		sprtPortLabel1.setText(SPRTPORT);
		sprt1 = new Combo(compositeTopLeft, SWT.DROP_DOWN);
		String [] list2 = new String[4] ;
		list2[0] = portTable.get(8001);
		list2[1] = portTable.get(8003);
		list2[2] = portTable.get(8005);
		list2[3] = portTable.get(8007);
		sprt1.setItems(list2);
		sprt1.setText(sprt1.getItem(0));

		//SUBMIT BUTTON
		submit1Composite = new Composite(compositeTopLeft, SWT.NONE);
		GridData compositeData = new GridData(GridData.FILL_HORIZONTAL);
		compositeData.horizontalSpan = 2;
		gl= new GridLayout();
		gl.numColumns = 1;
		submit1Composite.setLayout(gl);
		submit1Composite.setLayoutData(compositeData);


		// The label follows the model: Disconnect when a registered instance was found, otherwise
		// Connect.
		submit1 = new Button(submit1Composite, SWT.PUSH);
		if (clientTCalModel1 == null)
			submit1.setText(CONNECT);
		else
			submit1.setText(DISCONNECT);
		GridData gdButtonLeft = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		gdButtonLeft.widthHint = 100 ;
		submit1.setLayoutData(gdButtonLeft);
		submit1.addSelectionListener(submitListener);

		// EDIT CHECKBOX
		edit1 = new Button(submit1Composite, SWT.CHECK);
		GridData gdCheckButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		edit1.setLayoutData(gdCheckButton);
		edit1.setSelection(false);
		edit1.addSelectionListener(checkBoxListener);

		compositeTopRight = new Composite(configComposite, SWT.BORDER );
		GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, false, true );
		compositeTopRight.setLayoutData(gridData3);
		GridLayout gl2 = new GridLayout();
		gl2.numColumns = 2;
		gl2.makeColumnsEqualWidth = false;
		compositeTopRight.setLayout(gl2);

		ipLabel2 = new Label(compositeTopRight, SWT.NONE );
		ipLabel2.setText(IPADDRESS) ;

		bath2ipAddress = new Text(compositeTopRight, SWT.BORDER);
		GridData gdBathText = new GridData();
		gdBathText.widthHint = 112;
		if (clientTCalModel2 == null)
			bath2ipAddress.setText(IP);
		else 
			bath2ipAddress.setText(clientTCalModel2.getIP());
		bath2ipAddress.setLayoutData(gdBathText);


		bathPortLabel2 = new Label(compositeTopRight, SWT.NONE );
		bathPortLabel2.setText(BATHPORT);
		bath2= new Combo(compositeTopRight, SWT.DROP_DOWN);
		bath2.setItems(list);
		bath2.setText(bath2.getItem(1));

		sprtPortLabel2 =new Label(compositeTopRight, SWT.NONE );
		sprtPortLabel2.setText(SPRTPORT);
		sprt2 =new Combo(compositeTopRight, SWT.DROP_DOWN);
		sprt2.setItems(list2);
		sprt2.setText(sprt2.getItem(1));

		submit2Composite =new Composite(compositeTopRight, SWT.NONE);
		GridData compositeData2 = new GridData(GridData.FILL_HORIZONTAL);
		compositeData2.horizontalSpan = 2;
		gl= new GridLayout();
		gl.numColumns = 1;
		submit2Composite.setLayout(gl);
		submit2Composite.setLayoutData(compositeData2);

		submit2 =new Button(submit2Composite, SWT.PUSH);

		if (clientTCalModel2 == null)
			submit2.setText(CONNECT);
		else
			submit2.setText(DISCONNECT);


		GridData gdButton = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		gdButton.widthHint = 100 ;
		submit2.setLayoutData(gdButton);
		submit2.addSelectionListener(submitListener);

		// EDIT CHECKBOX
		edit2 =new Button(submit2Composite, SWT.CHECK);
		GridData gdCheckButton2 = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		edit2.setLayoutData(gdCheckButton2);
		edit2.setSelection(false);
		edit2.addSelectionListener(checkBoxListener);


		// CONNECTION 3
		compositeBottomLeft = new Composite(configComposite, SWT.BORDER );
		GridData gridData4 = new GridData(SWT.FILL, SWT.FILL, false, true );
		compositeBottomLeft.setLayoutData(gridData4);
		GridLayout gl3 = new GridLayout();
		gl3.numColumns = 2;
		gl3.makeColumnsEqualWidth = false;
		compositeBottomLeft.setLayout(gl3);

		ipLabel3 = new Label(compositeBottomLeft, SWT.NONE );
		ipLabel3.setText(IPADDRESS) ;

		bath3ipAddress = new Text(compositeBottomLeft, SWT.BORDER);
		GridData gdBathText3 = new GridData();
		gdBathText3.widthHint = 112 ;
		if (clientTCalModel3 == null)
			bath3ipAddress.setText(IP);
		else 
			bath3ipAddress.setText(clientTCalModel3.getIP());
		bath3ipAddress.setLayoutData(gdBathText3); 

		bathPortLabel3 = new Label(compositeBottomLeft, SWT.NONE );
		bathPortLabel3.setText(BATHPORT);
		bath3 = new Combo(compositeBottomLeft, SWT.DROP_DOWN);
		bath3.setItems(list);
		bath3.setText(bath3.getItem(2));

		sprtPortLabel3 = new Label(compositeBottomLeft, SWT.NONE );
		sprtPortLabel3.setText(SPRTPORT);
		sprt3 = new Combo(compositeBottomLeft, SWT.DROP_DOWN);
		sprt3.setItems(list2);
		sprt3.setText(sprt3.getItem(2));

		submit3Composite = new Composite(compositeBottomLeft, SWT.NONE);
		GridData compositeData3 = new GridData(GridData.FILL_HORIZONTAL);
		compositeData3.horizontalSpan = 2;
		gl= new GridLayout();
		gl.numColumns = 1;
		submit3Composite.setLayout(gl);
		submit3Composite.setLayoutData(compositeData3);

		submit3 = new Button(submit3Composite, SWT.PUSH);
		if (clientTCalModel3 == null)
			submit3.setText(CONNECT);
		else
			submit3.setText(DISCONNECT);

		GridData gdButton3= new GridData(SWT.CENTER, SWT.CENTER, true, false);
		gdButton3.widthHint = 100 ;
		submit3.setLayoutData(gdButton3);
		submit3.addSelectionListener(submitListener);

		// EDIT CHECKBOX
		edit3 = new Button(submit3Composite, SWT.CHECK);
		GridData gdCheckButton3 = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		edit3.setLayoutData(gdCheckButton3);
		edit3.setSelection(false);
		edit3.addSelectionListener(checkBoxListener);

		//STATUS LABEL	
		Composite compositeStatus = new Composite(configComposite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1);
		compositeStatus.setLayoutData(gridData);
		GridLayout gl4 = new GridLayout();
		gl4.numColumns = 2;
		gl4.makeColumnsEqualWidth = false;
		compositeStatus.setLayout(gl4);
		compositeStatus.setBackground(system);

		bath1Status = new Label(compositeStatus, SWT.NONE);
		GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, false,false );
		labelData.minimumWidth = 150;
		labelData.widthHint = 150;
		bath1Status.setLayoutData(labelData);
		bath1Status.setBackground(system);

		// Unconnected: enablePannel turns on the fields and the edit checkbox, and the three
		// fields are then switched off again so that only the checkbox is active. Connected:
		// disablePannel locks everything, checkbox included, and the panel turns green.
		if (clientTCalModel1 == null) {
			bath1Status.setText(BATH1NAME + ": " + NOTCONNECTED);
			enablePannel(1);
			bath1ipAddress.setEnabled(false);
			bath1.setEnabled(false);
			sprt1.setEnabled(false);
			colourBackground(1, system);

		} else {
			bath1Status.setText(BATH1NAME + ": " + CONNECTED);
			disablePannel(1);
			colourBackground(1, colorGreen);

		}

		statuslabel = new Label(compositeStatus, SWT.WRAP);
		// Spans four rows of the right column next to the bath status labels; the height hint is
		// larger on macOS.
		GridData labelData2 = new GridData(SWT.FILL, SWT.FILL, true,true, 1, 4 );
		if (Platform.getOS().equals("macosx"))
			labelData2.heightHint = 80 ;
		else
			labelData2.heightHint = 60 ;
		statuslabel.setLayoutData(labelData2);
		statuslabel.setText("\n\n\n\n\n");
		statuslabel.setBackground(system);

		bath2Status = new Label(compositeStatus, SWT.NONE);
		GridData labelData3 = new GridData(SWT.LEFT, SWT.CENTER, false,false ); 
		labelData3.minimumWidth = 100 ;
		bath2Status.setLayoutData(labelData3);
		if (clientTCalModel2 == null) {
			bath2Status.setText(BATH2NAME + ": " + NOTCONNECTED);
			enablePannel(2);
			bath2ipAddress.setEnabled(false);
			bath2.setEnabled(false);
			sprt2.setEnabled(false);
			colourBackground(2, system);

		} else {
			bath2Status.setText(BATH2NAME + ": " + CONNECTED);
			disablePannel(2);
			colourBackground(2, colorGreen);

		}
		bath2Status.setBackground(system);

		bath3Status = new Label(compositeStatus, SWT.NONE);
		GridData labelData4 = new GridData(SWT.LEFT, SWT.CENTER, false,false );
		labelData4.minimumWidth = 100;
		bath3Status.setLayoutData(labelData4);
		bath3Status.setBackground(system);
		if (clientTCalModel3 == null) {
			bath3Status.setText(BATH3NAME + ": " + NOTCONNECTED);
			enablePannel(3);
			bath3ipAddress.setEnabled(false);
			bath3.setEnabled(false);	
			sprt3.setEnabled(false);	
			colourBackground(3, system);

		} else {
			bath3Status.setText(BATH3NAME + ": " + CONNECTED);
			disablePannel(3);
			colourBackground(3, colorGreen);

		}

		// The null check keeps a second call from starting another poller; dispose interrupts this
		// thread and clears the field.
		if (myUpdateThread == null) {
			myUpdateThread = new MyUpdateThread();
			myUpdateThread.start();
		}
	}

	/**
	 * The dispose flag ends the polling loop, and the interrupt ends it during its sleep.
	 */
	public final void dispose() {
		super.dispose();
		// Runnables that were queued before disposal test this flag and statuslabel.isDisposed()
		// first, because they can run after the widgets are gone.
		dispose = true;
		debugLogger.info("Disposing");
		if (myUpdateThread != null) {
			myUpdateThread.interrupt();
			myUpdateThread = null ;
		}
	}

	/**
	 * Colours one panel's container, labels, button composite and button; the text field and
	 * combos keep their own colour. An id other than 1 to 4 matches no case and changes nothing.
	 * Passing system restores the default look.
	 */
	public void colourBackground(Integer id, Color c) {
		switch(id) {
		case 1:
			compositeTopLeft. setBackground(c);
			ipLabel1.setBackground(c);
			bathPortLabel1.setBackground(c);
			sprtPortLabel1.setBackground(c);
			submit1Composite.setBackground(c);
			submit1.setBackground(c);
			break;
		case 2:
			compositeTopRight.setBackground(c);
			ipLabel2.setBackground(c);
			bathPortLabel2.setBackground(c);
			sprtPortLabel2.setBackground(c);
			submit2Composite.setBackground(c);
			submit2.setBackground(c);
			break;
		case 3:
			compositeBottomLeft.setBackground(c);
			ipLabel3.setBackground(c);
			bathPortLabel3.setBackground(c);
			sprtPortLabel3.setBackground(c);
			submit3Composite.setBackground(c);
			submit3.setBackground(c);
			break;
		case 4:
			compositeBottomRight.setBackground(c);
			ipLabel4.setBackground(c);
			bathPortLabel4.setBackground(c);
			sprtPortLabel4.setBackground(c);
			submit4Composite.setBackground(c);
			submit4.setBackground(c);
			break;
		}
	}

	/**
	 * Locks a panel's address, both combos and the edit checkbox; locking the checkbox as well
	 * means a connected panel cannot be edited until it is disconnected. Unknown ids are ignored.
	 */
	public void disablePannel(Integer id) {
		switch(id) {
		case 1:
			bath1ipAddress.setEnabled(false);
			bath1.setEnabled(false);
			sprt1.setEnabled(false);
			edit1.setEnabled(false);
			break;
		case 2:
			bath2ipAddress.setEnabled(false);
			bath2.setEnabled(false);
			sprt2.setEnabled(false);
			edit2.setEnabled(false);
			break;
		case 3:
			bath3ipAddress.setEnabled(false);
			bath3.setEnabled(false);
			sprt3.setEnabled(false);
			edit3.setEnabled(false);
			break;
		case 4:
			bath4ipAddress.setEnabled(false);
			bath4.setEnabled(false);
			sprt4.setEnabled(false);
			edit4.setEnabled(false);
			break;
		}

	}

	/**
	 * Unlocks all four controls of a panel, checkbox included. createFormContent follows this call
	 * by disabling the three fields again, so there only the checkbox starts active.
	 */
	public void enablePannel(Integer id) {
		switch(id) {
		case 1:
			bath1ipAddress.setEnabled(true);
			bath1.setEnabled(true);
			sprt1.setEnabled(true);
			edit1.setEnabled(true);
			break;
		case 2:
			bath2ipAddress.setEnabled(true);
			bath2.setEnabled(true);
			sprt2.setEnabled(true);
			edit2.setEnabled(true);
			break;
		case 3:
			bath3ipAddress.setEnabled(true);
			bath3.setEnabled(true);
			sprt3.setEnabled(true);
			edit3.setEnabled(true);
			break;
		case 4:
			bath4ipAddress.setEnabled(true);
			bath4.setEnabled(true);
			sprt4.setEnabled(true);
			edit4.setEnabled(true);
			break;
		}

	}

	/**
	 * Returns true only when every check passes. Otherwise it stops at the first failure, sets
	 * status to "<name> Problem:\n..." and returns false. The order is: parse the IP, test
	 * reachability, reject null ports, reject equal ports, then look for port clashes with every
	 * connected model on the same IP. status is reset to "" on entry, so a pass leaves it empty.
	 */
	public Boolean checkConnectionRules(String name, String ipAddress, Integer bathPort, Integer sprtPort, ClientTCalModel tcal) {
		status = "";
		Boolean exist = null; 

		// CHECK IF IP ADDRESS DOESNT EXIST
		// Parse the dotted address into its four bytes
		byte[] address = new byte[4];
		int curByte = 0 ;
		int placeHolder = 0 ;
		char [] array = ipAddress.toCharArray();
		try {
		for (int i = 0; i < 4 ; i ++ ){

			while (curByte < array.length && array[curByte] != '.'){
				curByte++;
			}
			// The byte cast keeps the low 8 bits, so 200 is stored as -56, which InetAddress reads
			// back as 200.
			address[i]=  (byte) Integer.parseInt(ipAddress.substring(placeHolder, curByte));

			curByte++;
			placeHolder = curByte;
		}
		} catch (NumberFormatException e) {
			status = name + " Problem:\nIP address is not valid ";
			return false;
		} catch (IndexOutOfBoundsException e) {
			status = name + " Problem:\nIP address is not valid ";
			return false;
		}

		try {
			// The check can take up to 3 seconds, and it runs inside the button handler on the UI
			// thread; unknown-host and I/O errors both count as unreachable.
			exist = InetAddress.getByAddress(address).isReachable(3000);
		} catch (UnknownHostException e) {
			exist = false;
		} catch (IOException e) {
			exist = false;
		}
		if (!exist) {
			status = name + " Problem:\nIP address does not exist on the network ";
			return false;
		}

		// A null port means SubmitListener found no table name equal to the combo's text.
		if (bathPort == null || sprtPort == null) {
			status = name + " Problem:\nBath port or SPRT port is not valid ";
			return false;
		}

		// CHECK IF BATH PORT AND SPRT PORT ARE THE SAME
		if (bathPort.intValue() == sprtPort.intValue()) {
			status = name + " Problem:\nBath port and SPRT port cannot be the same ";
			return false;
		}

		// CHECK IF BATH, THEN SPRT
		if (clientTCalModel1 != null) {
			if (ipAddress.equals(clientTCalModel1.getIP())) {
				if (bathPort.equals(clientTCalModel1.getBathPort()) || bathPort.equals(clientTCalModel1.getSprtPort())){
					status = name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				} else if (sprtPort.equals(clientTCalModel1.getSprtPort()) || sprtPort.equals(clientTCalModel1.getBathPort())) {
					status = name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}

		}
		if (clientTCalModel2 != null) {
			if (ipAddress.equals(clientTCalModel2.getIP())) {
				if (bathPort.equals(clientTCalModel2.getBathPort()) || bathPort.equals(clientTCalModel2.getSprtPort())){
					status = name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				} else if (sprtPort.equals(clientTCalModel2.getSprtPort()) || sprtPort.equals(clientTCalModel2.getBathPort())) {
					status = name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}

		}
		if (clientTCalModel3 != null) {
			if (ipAddress.equals(clientTCalModel3.getIP())) {
				if (bathPort.equals(clientTCalModel3.getBathPort()) || bathPort.equals(clientTCalModel3.getSprtPort())){
					status = name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				} else if (sprtPort.equals(clientTCalModel3.getSprtPort()) || sprtPort.equals(clientTCalModel3.getBathPort())) {
					status = name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}

		}
		if (clientTCalModel4 != null) {
			if (ipAddress.equals(clientTCalModel4.getIP())) {
				if (bathPort.equals(clientTCalModel4.getBathPort()) || bathPort.equals(clientTCalModel4.getSprtPort())){
					status = name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				} else if (sprtPort.equals(clientTCalModel4.getSprtPort()) || sprtPort.equals(clientTCalModel4.getBathPort())) {
					status = name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}

		}						
		return true;
	}


	/**
	 * Interrupts the model's update thread and waits on the UI thread for it to end before
	 * removing the model from the server-side manager by its bath port and then from the client
	 * registry. An interrupted join is logged and removal goes on.
	 */
	public void removeBath(ClientTCalModel model) {
		debugLogger.info("TRrying to remove the TCal instrument");
		model.getUpdateThread().interrupt();
		try {
			model.getUpdateThread().join();
		} catch (InterruptedException e) {

			debugLogger.info (e.getMessage());
		}
		RuskinApplicationManager.getApplicationManager().getManager().removeTCal(model.getBathPort());
		debugLogger.info("Passed the first hurdle in removing");
		
		TCalInstrumentManager.getSingleton().getRegistry().removeTCal(model);
		debugLogger.info("Passed the second hurdle in removing");

	}


	// Enables a panel's connection settings while its edit checkbox is ticked
	class CheckBoxListener extends SelectionAdapter {
		/**
		 * Finds the panel by comparing the event widget with each checkbox; only the address field
		 * and the two combos follow the tick, while the checkbox and the connect button are left
		 * as they are.
		 */
		public void widgetSelected(SelectionEvent event){
			if (event.widget.equals(edit1)) {
				if (edit1.getSelection() == true){
					bath1ipAddress.setEnabled(true);;
					bath1.setEnabled(true);
					sprt1.setEnabled(true);
				}
				else{
					bath1ipAddress.setEnabled(false);
					bath1.setEnabled(false);
					sprt1.setEnabled(false);

				}
			}
			else if (event.widget.equals(edit2)) {
				if (edit2.getSelection() == true){
					bath2ipAddress.setEnabled(true);;
					bath2.setEnabled(true);
					sprt2.setEnabled(true);
				}
				else{
					bath2ipAddress.setEnabled(false);
					bath2.setEnabled(false);
					sprt2.setEnabled(false);

				}
			}
			else if (event.widget.equals(edit3)) {
				if (edit3.getSelection() == true){
					bath3ipAddress.setEnabled(true);;
					bath3.setEnabled(true);
					sprt3.setEnabled(true);
				}
				else{
					bath3ipAddress.setEnabled(false);
					bath3.setEnabled(false);
					sprt3.setEnabled(false);

				}
			}
			else if (event.widget.equals(edit4)) {
				if (edit4.getSelection() == true){
					bath4ipAddress.setEnabled(true);;
					bath4.setEnabled(true);
					sprt4.setEnabled(true);
				}
				else{
					bath4ipAddress.setEnabled(false);
					bath4.setEnabled(false);
					sprt4.setEnabled(false);

				}
			}
		}
	}


	// Polls the registry once a second and resets panels whose instrument went away
	class MyUpdateThread extends Thread {
		/**
		 * Each pass posts one check to the UI thread and then sleeps 1000 ms. An interrupt during
		 * the sleep breaks the loop, and otherwise the loop ends once the display or the page is
		 * disposed. Because the checks run on the UI thread, they never interleave with
		 * SubmitListener.
		 */
		public void run() {
			while(!display.isDisposed() && !dispose) {
				display.asyncExec(new Runnable() {
					public void run() {      
						if (dispose || statuslabel.isDisposed()) {
							return;
						}
						// Fetches the registry fresh on every pass. For each non-null model, a
						// linear search by service name runs; if the name is gone, the panel is
						// reset. For example, if "Bath2" is no longer registered, statuslabel
						// shows "Bath2 was disconnected", the model is set to null, the colour is
						// restored, the controls are enabled and the button reads Connect.
						ITCalInstrument[] tcalInstances = ApplicationManager.getSingleton().getTCalManager().getRegistry().getAllTCalInstances();
						Integer length = tcalInstances.length;
						Boolean found = false;						
						if (clientTCalModel1 != null) {
							for (int i = 0; i < length; i++) {
								if (clientTCalModel1.getServiceName().equals(tcalInstances[i].getServiceName())) {
									found = true;
									break;
								}
							}
							if (!found) {
								status = clientTCalModel1.getServiceName() + " was disconnected";
								clientTCalModel1 = null;
								statuslabel.setText(status);								
								found = false;
								colourBackground(1, system);
								enablePannel(1);
								// Sets the bare "Not Connected" text, without the "BathN: " prefix
								// that the other paths use.
								bath1Status.setText(NOTCONNECTED);
								submit1.setText(CONNECT);
							} 

						} 

						// found is reset because the previous model's search may have left it
						// true.
						if (clientTCalModel2 != null) {
							found = false;
							for (int i = 0; i < length; i++) {
								if (clientTCalModel2.getServiceName().equals(tcalInstances[i].getServiceName())) {
									found = true;
									break;
								}
							}
							if (!found) {
								status = clientTCalModel2.getServiceName() + " was disconnected";
								clientTCalModel2 = null;
								statuslabel.setText(status);		
								found = false;
								colourBackground(2, system);
								enablePannel(2);
								bath2Status.setText(NOTCONNECTED);
								submit2.setText(CONNECT);
							}
						}

						if (clientTCalModel3 != null) {
							found = false;
							for (int i = 0; i < length; i++) {
								if (clientTCalModel3.getServiceName().equals(tcalInstances[i].getServiceName())) {
									found = true;
									break;
								}
							}
							if (!found) {
								status = clientTCalModel3.getServiceName() + " was disconnected";
								clientTCalModel3 = null;
								statuslabel.setText(status);		
								found = false;
								colourBackground(3, system);
								enablePannel(3);
								bath3Status.setText(NOTCONNECTED);
								submit3.setText(CONNECT);
							}
						}

						if (clientTCalModel4 != null) {
							found = false;
							for (int i = 0; i < length; i++) {
								if (clientTCalModel4.getServiceName().equals(tcalInstances[i].getServiceName())) {
									found = true;
									break;
								}
							}
							if (!found) {
								status = clientTCalModel4.getServiceName() + " was disconnected";
								clientTCalModel4 = null;
								statuslabel.setText(status);		
								found = false;
								colourBackground(4, system);
								enablePannel(4);
								bath4Status.setText(NOTCONNECTED);
								submit4.setText(CONNECT);
							}
						}
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debugLogger.info("************MyUpdateThread ******(UI) INTERRUPTED......Stopping");
					break;
				}
			}
		}
	}


	/**
	 * Shared by every submit button. The first part identifies the panel and collects its ports,
	 * name, IP, status label, id and current model; the second part disconnects if a model exists
	 * and otherwise validates and connects. At the end the local tcal is written back to that
	 * panel's model field, so setting tcal to null on disconnect or failure clears the field.
	 */
	class SubmitListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event){
			Button button = (Button)event.widget;
			Integer portTemp1 = null;
			Integer portTemp2 = null;
			String name = null;	
			String ipAddress = null;
			Integer length = 10;
			// Base port: i from 0 to 7 covers 8000 through 8007, every key in portTable, so get
			// never returns null inside these loops. For example, bath text "Bath3" gives 8004 and
			// SPRT text "Sprt1" gives 8001; unmatched text leaves the port null.
			Integer port = 8000;
			Label statusUpdate = null;
			Integer id = null;
			ClientTCalModel tcal = null;
			if (button.equals(submit1)) {
				debugLogger.info("SUBMIT 1 pressed");
				for (int i = 0; i < 8 ; i++) {
					if (portTable.get(port+i).equals(bath1.getText())) {
						portTemp1 = port+i;
					}
					if (portTable.get(port+i).equals(sprt1.getText())) {
						portTemp2 = port+i;
					}
				}
				name = BATH1NAME;
				ipAddress = bath1ipAddress.getText();
				statusUpdate = bath1Status;
				id = 1;
				tcal = clientTCalModel1;
			} else if (button.equals(submit2)){
				debugLogger.info("SUBMIT 2 pressed");
				for (int i = 0; i < 8 ; i++) {
					if (portTable.get(port+i).equals(bath2.getText())){
						portTemp1 = port+i;
					}
					if (portTable.get(port+i).equals(sprt2.getText())) {
						portTemp2 = port+i;
					}
				}
				name = BATH2NAME;
				ipAddress = bath2ipAddress.getText();
				statusUpdate = bath2Status;
				id = 2;
				tcal = clientTCalModel2;
			} else if (button.equals(submit3)){
				debugLogger.info("SUBMIT 3 pressed");
				for (int i = 0; i < 8 ; i++) {
					if (portTable.get(port+i).equals(bath3.getText())){
						portTemp1 = port+i;
					}
					if (portTable.get(port+i).equals(sprt3.getText())) {
						portTemp2 = port+i;
					}
				}
				name = BATH3NAME;
				ipAddress = bath3ipAddress.getText();
				statusUpdate = bath3Status;
				id = 3;
				tcal = clientTCalModel3;

			} else if (event.widget.equals(submit4)) {
				debugLogger.info("SUBMIT 4 pressed");
				for (int i = 0; i < 8 ; i++) {
					if (portTable.get(port+i).equals(bath4.getText())){
						portTemp1 = port+i;
					}
					if (portTable.get(port+i).equals(sprt4.getText())) {
						portTemp2 = port+i;
					}
				}
				name = BATH4NAME;
				ipAddress = bath4ipAddress.getText();
				statusUpdate = bath4Status;
				id = 4;
				tcal = clientTCalModel4;
			} else {
				statuslabel.setText("Failed: \nA button was pressed and we got here somehow");
				return;
			}

			// Disabled and greyed while the press is handled and enabled again at the end,
			// whichever branch runs.
			button.setEnabled(false);
			button.setGrayed(true);
			// Disconnect path: the label uses the model's own service name, the panel loses its
			// colour and the controls unlock.
			if (tcal != null) {
				removeBath(tcal);
				status = "";
				colourBackground(id, system);
				statusUpdate.setText(tcal.getServiceName() + ": " + NOTCONNECTED);
				button.setText(CONNECT);
				tcal = null;
				enablePannel(id);

			} else {
				// The panel only connects once the rules pass; on a failed rule the panel is left
				// as it was and status holds the rule's message.
				if (checkConnectionRules(name,ipAddress, portTemp1, portTemp2, tcal)){
					status = "Attempting to connect to " + name + "....";
					statuslabel.setText(status);
					tcal = new ClientTCalModel();
					// A result of 0 means success; codes 1 to 6 each map to a message naming which
					// side, bath or SPRT, was offline or not the expected device, and any other
					// value is reported as an unknown reason.
					Integer result = tcal.addTCal(name, ipAddress, portTemp1, portTemp2, false);

					if (result == 0){
						// Registered before the panel is turned green and locked; the polling
						// thread compares the page's models against this registry.
						ApplicationManager.getSingleton().getTCalManager().getRegistry().addTCal(tcal);
						status = "";

						colourBackground(id, colorGreen);

						statusUpdate.setText(name + ": " + CONNECTED);
						button.setText(DISCONNECT);
						disablePannel(id);

						// Bath and SPRT IDs come from the table, so 8004 gives "Bath3"; an
						// RBRInstrumentException is only logged, and the model stays connected.
						try {
							tcal.setBathID(portTable.get(portTemp1));
							tcal.setSPRTID(portTable.get(portTemp2));
						} catch (RBRInstrumentException e) {
							debugLogger.error(e.getMessage());
						}
					} else {
						if (result == 1){
							status = name + "\nConnection Failed: \nBath is offline and SPRT is offline" + "\n" +
							"or someone else is already connected to the bath";
							debugLogger.info("Problem creating both connections");
							tcal = null;
						} else if (result == 2){
							status = name + "\nConnection Failed: \nBath is offline" + "\n" +
							"SPRT is online";
							debugLogger.info("Problem creating bath connection");
							tcal = null;
						} else if (result == 3){
							status = name + "\nConnection Failed: \nBath is online" + "\n" +
							"SPRT is offline";
							debugLogger.info("Problem creating sprt connection");
							tcal = null;
						} else if (result == 4){
							status = name + "\nConnection Failed: " +
							"\nBath port isn't connected to a bath" + "\nSPRT port isn't connected to a SPRT";
							debugLogger.info("Problem: Bath socket isn't connected to a bath\n" +
							" Problem: SPRT socket isn't connected to a SPRT");
							tcal = null;
						} else if (result == 5){
							status = name + "\nConnection Failed: " +
							"\nFailed: \nBath port isn't connected to a bath" + "\nSPRT is online";
							debugLogger.info("Problem creating sprt connection");
							tcal = null;
						} else if (result == 6){
							status = name + "\nConnection Failed: " +
							"\nBath is online" + "\nSPRT port isn't connected to a SPRT";
							debugLogger.info("Problem creating sprt connection");
							tcal = null;
						} else {
							status = name + "\nConnection Failed: \nReason unknown" ;
							debugLogger.info("Problem creating sprtcon connection");		
							tcal = null;
						}
						// Every failure code leaves the panel uncoloured, with its status label
						// reading Not Connected and its button reading Connect.
						colourBackground(id, system);
						statusUpdate.setText(name + ": " + NOTCONNECTED);
						button.setText(CONNECT);
					}
				}
			}
			// Shown on every path: it is empty after a successful connect or disconnect and holds
			// the rule or failure message otherwise.
			statuslabel.setText(status);
			button.setEnabled(true);
			button.setGrayed(false);

			// Writes the outcome back: the new model on success, or null after a disconnect or a
			// failed connect.
			if (button.equals(submit1)){
				clientTCalModel1 = tcal;
			}else if (button.equals(submit2)){
				clientTCalModel2 = tcal;
			}else if (button.equals(submit3)){
				clientTCalModel3 = tcal;
			} else if (event.widget.equals(submit4)) {
				clientTCalModel4 = tcal;
			}


		}
	}
}
