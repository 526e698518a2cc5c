/*
 * Builds and runs a dialog with four panels, each able to hold one connection to a temperature
 * calibration instrument, given by a name, an IP address, a bath port and an SPRT port. A panel's
 * connection lives in one of four ClientTCalModel fields on the action, so it outlives the dialog
 * and is shown again, green and locked, when the dialog is reopened. Pressing a panel's button
 * either removes its model, or checks the inputs with checkConnectionRules, asks a new model to
 * connect and, on success, adds it to the application's TCal registry. A background thread posts a
 * check to the UI thread every second that clears any panel whose service name has left that
 * registry. The shared status field carries the latest message from each of these paths to the
 * label under the panels.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.calibration.ClientTCalModel;
import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.calibration.TCalProxy;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.navigator.controller.ApplicationManager;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This is the action class that opens a dialog for configuring and connecting
 * up to four TCal instruments.
 * 
 * Note: the ConfigureTCalDialog is the functional area of the action which
 * creates the panels and area for input
 */
public class AddTCalInstrumentAction extends Action
{
	/**
	 * Window whose shell becomes the parent of every dialog this action opens; fixed at
	 * construction.
	 */
	private final IWorkbenchWindow window;
	private Logger debugLogger = Log4JLogger.getClientLogger();

	/**
	 * Display.getCurrent() returns null off the UI thread, and the colour field below calls it
	 * too, so the action has to be constructed on the UI thread.
	 */
	Display display = Display.getCurrent();
	Shell shell;
	/**
	 * Background for a connected panel; SWT owns system colours, so this one is not disposed here.
	 */
	private Color colorGreen = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN); // as a default, maybe pull from settings etc
	/**
	 * Default panel background, taken from the dialog's main composite when a dialog is built and
	 * used to undo the green.
	 */
	private Color system;

	RBRManager manager = RBRManager.getInstance();
	TCalProxy proxy, tproxy;
	Boolean disconnecting = false;
	/**
	 * Created by the first dialog and kept for the action's lifetime; later dialogs reuse the same
	 * thread.
	 */
	MyUpdateThread myUpdateThread = null;
	
	/**
	 * One model per panel, where null means the panel is not connected. SubmitListener sets it on
	 * a successful connect and clears it on disconnect, and the update thread clears it when the
	 * service no longer appears in the registry.
	 */
	ClientTCalModel clientTCalModel1 = null;
	ClientTCalModel clientTCalModel2 = null;
	ClientTCalModel clientTCalModel3 = null;
	ClientTCalModel clientTCalModel4 = null;
		
	// Panes that the server window div into
	Composite compositeTopLeft, compositeTopRight, compositeBottomLeft, compositeBottomRight;
	/**
	 * Inner composites holding each panel's button, status label and edit checkbox; they are
	 * recoloured together with their panel.
	 */
	Composite submit1Composite, submit2Composite, submit3Composite, submit4Composite;
	
	// The status label which notifies user about connections and errors
	Label statuslabel;
	// 4 Labels that change colour depending on connection
	Label bath1Status, bath2Status, bath3Status, bath4Status;	
	
	// Labels that have static text
	Label nameLabel1, nameLabel2, nameLabel3, nameLabel4;
	Label ipLabel1,ipLabel2,ipLabel3,ipLabel4;
	Label bathPortLabel1,bathPortLabel2,bathPortLabel3,bathPortLabel4;
	Label sprtPortLabel1,sprtPortLabel2,sprtPortLabel3,sprtPortLabel4;
	
	// Text fields that are input
	Text bath1Name, bath2Name, bath3Name, bath4Name;
	Text bath1ipAddress, bath2ipAddress, bath3ipAddress, bath4ipAddress;
	Text bath1port, bath2port, bath3port, bath4port;
	Text sprt1port, sprt2port, sprt3port, sprt4port;
	
	// Buttons that submit the connections
	Button submit1, submit2, submit3, submit4;
	// Checkboxes which open the text fields
	Button edit1, edit2, edit3, edit4; 
	// Listeners to make the above three functional
	CheckBoxListener checkBoxListener = new CheckBoxListener();
	/**
	 * One listener instance serves all four buttons and tells them apart by the widget that fired.
	 */
	SubmitListener submitListener = new SubmitListener();
	
	// Constants
    final String CONNECT = "Connect";
    final String DISCONNECT = "Disconnect";
    final String NAME = "Name: ";
    final String IPADDRESS = "IP address: ";
    final String BATHPORT = "Bath port: ";
    final String SPRTPORT = "SPRT port: ";
    final String NOTCONNECTED = "Not Connected";
    final String CONNECTED = "Connected";
    /**
     * Default address put into every unconnected panel, read from the data plug-in's preference
     * store once, when the action is created, so a later change to that preference only shows up
     * in a new action.
     */
    final String IP = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(com.jalrivio.ruskin.data.preferences.PreferenceConstants.TCAL_BATH_HOST);
    /**
     * Latest message for the status label. checkConnectionRules, SubmitListener and the update
     * thread all write it, and the writer then copies it into statuslabel.
     */
    String status;

	/**
	 * Only stores the window; no widgets exist until run() builds the dialog.
	 */
	public AddTCalInstrumentAction(IWorkbenchWindow window) {
		super("Add TCal instrument");
		this.window = window;
	}

	@Override
	public void run() {
		// Each run builds a new shell and reassigns every widget field to it, while the four
		// models and the update thread carry over from earlier runs. The shell is opened without
		// an event loop of its own, so run returns right after the dialog is shown.
		new ConfigureTCalDialog(window.getShell(), "Configure temperature calibration bath");
	}

	/**
	 * Paints one panel (1 to 4) and every label, composite and button inside it, while its text
	 * fields keep their own background; any other number does nothing. The widgets must already
	 * exist, so this only works once a dialog has been built.
	 */
	public void colourBackground(Integer panelNumber, Color color){
		switch(panelNumber){
		case 1:
			compositeTopLeft.setBackground(color);
			nameLabel1.setBackground(color);
			ipLabel1.setBackground(color);
			bathPortLabel1.setBackground(color);
			sprtPortLabel1.setBackground(color);
			submit1Composite.setBackground(color);
			submit1.setBackground(color);
			bath1Status.setBackground(color);
			break;
		case 2:
			compositeTopRight.setBackground(color);
			nameLabel2.setBackground(color);
			ipLabel2.setBackground(color);
			bathPortLabel2.setBackground(color);
			sprtPortLabel2.setBackground(color);
			submit2Composite.setBackground(color);
			submit2.setBackground(color);
			bath2Status.setBackground(color);
			break;
		case 3:
			compositeBottomLeft.setBackground(color);
			nameLabel3.setBackground(color);
			ipLabel3.setBackground(color);
			bathPortLabel3.setBackground(color);
			sprtPortLabel3.setBackground(color);
			submit3Composite.setBackground(color);
			submit3.setBackground(color);
			bath3Status.setBackground(color);
			break;
		case 4:
			compositeBottomRight.setBackground(color);
			nameLabel4.setBackground(color);
			ipLabel4.setBackground(color);
			bathPortLabel4.setBackground(color);
			sprtPortLabel4.setBackground(color);
			submit4Composite.setBackground(color);
			submit4.setBackground(color);
			bath4Status.setBackground(color);
			break;
		}
	}
	/**
	 * Locks all four inputs of a panel, which is how a connected panel is shown; numbers outside 1
	 * to 4 are ignored.
	 */
	public void disablePannel(Integer panelNumber){
		switch(panelNumber){
		case 1:
			bath1Name.setEnabled(false);
			bath1ipAddress.setEnabled(false);
			bath1port.setEnabled(false);
			sprt1port.setEnabled(false);	
			break;
		case 2:
			bath2Name.setEnabled(false);
			bath2ipAddress.setEnabled(false);	
			bath2port.setEnabled(false);
			sprt2port.setEnabled(false);	
			break;
		case 3:
			bath3Name.setEnabled(false);
			bath3ipAddress.setEnabled(false);
			bath3port.setEnabled(false);
			sprt3port.setEnabled(false);	
			break;
		case 4:
			bath4Name.setEnabled(false);
			bath4ipAddress.setEnabled(false);
			bath4port.setEnabled(false);
			sprt4port.setEnabled(false);	
			break;
		}
	}
	/**
	 * Unlocks all four inputs of a panel, address and ports included, whatever the state of that
	 * panel's edit checkbox.
	 */
	public void enablePannel(Integer panelNumber){
		switch(panelNumber){
		case 1:
			bath1Name.setEnabled(true);
			bath1ipAddress.setEnabled(true);
			bath1port.setEnabled(true);
			sprt1port.setEnabled(true);	
			break;
		case 2:
			bath2Name.setEnabled(true);
			bath2ipAddress.setEnabled(true);	
			bath2port.setEnabled(true);
			sprt2port.setEnabled(true);	
			break;
		case 3:
			bath3Name.setEnabled(true);
			bath3ipAddress.setEnabled(true);
			bath3port.setEnabled(true);
			sprt3port.setEnabled(true);	
			break;
		case 4:
			bath4Name.setEnabled(true);
			bath4ipAddress.setEnabled(true);
			bath4port.setEnabled(true);
			sprt4port.setEnabled(true);	
			break;
		}
	}
	
	public Boolean checkConnectionRules(String name, String ip, Integer bathPort, Integer sprtPort, ClientTCalModel clientTCalModel){
		status="";
		Boolean result = false;
		byte[] byteArray = new byte[4];
		int j=0,index=0;
		
		// Parse the dotted IP address into its four bytes
		char[] characterArray = ip.toCharArray();
		try {
		for(int i=0; i<4; i++){
			while(j<characterArray.length && characterArray[j] != '.'){
				j++;
			}
			// byteValue keeps the low eight bits, so 192 is stored as -64; getByAddress reads the
			// bits, so the address itself is unchanged.
			byteArray[i] = Integer.valueOf(Integer.parseInt(ip.substring(index, j))).byteValue();
			// Steps over the dot so the next octet starts after it.
			j++;
			index=j;
		}
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			status = name + " Problem:\nIP address is not valid ";
			return false;
		}
		
		try {
			// Waits up to 3000 ms for a reply on the calling thread, which for the submit buttons
			// is the UI thread. Either exception leaves result false, so both lead to the
			// not-on-the-network message.
			result = InetAddress.getByAddress(byteArray).isReachable(3000);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
		// IP Address doesn't exist!
		if(!result){
			// An unreachable address stops the checks here, before any port is looked at.
			status = name + " Problem:\nIP address does not exist on the network ";
			return false;
		}
		// Proxy is trying to connect to two ports on the same proxy
		else if(bathPort.intValue() == sprtPort.intValue()){
			status = name + " Problem:\nBath port and SPRT port cannot be the same ";
			return false;}
		// Check 1st panel
		if(clientTCalModel1 != null){
			// If its a new proxy but at the same ip address check that the ports aren't being used
			if(ip.equals(clientTCalModel1.getIP())){ 
				// A bath port clash is reported first; the SPRT port is only checked when the bath
				// port is free.
				if(bathPort.equals(clientTCalModel1.getBathPort())|| bathPort.equals(clientTCalModel1.getSprtPort())){
					status = name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				}else if(sprtPort.equals(clientTCalModel1.getSprtPort())|| sprtPort.equals(clientTCalModel1.getBathPort())){
					status = name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}
		}
		// Check 2nd panel
		if(clientTCalModel2 != null){
			if(ip.equals(clientTCalModel2.getIP())){
				if(bathPort.equals(clientTCalModel2.getBathPort())|| bathPort.equals(clientTCalModel2.getSprtPort())){
					status=name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				}else if(sprtPort.equals(clientTCalModel2.getSprtPort())|| sprtPort.equals(clientTCalModel2.getBathPort())){
					status=name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}
		}
		// Check 3rd panel
		if(clientTCalModel3 != null){
			if(ip.equals(clientTCalModel3.getIP())){
				if(bathPort.equals(clientTCalModel3.getBathPort())|| bathPort.equals(clientTCalModel3.getSprtPort())){
					status=name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				}else if(sprtPort.equals(clientTCalModel3.getSprtPort())|| sprtPort.equals(clientTCalModel3.getBathPort())){
					status=name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}
		}
		// Check 4th panel
		if(clientTCalModel4 != null){
			if(ip.equals(clientTCalModel4.getIP())){
				if(bathPort.equals(clientTCalModel4.getBathPort())|| bathPort.equals(clientTCalModel4.getSprtPort())){
					status=name + " Problem:\nBath port is already in use by another instrument ";
					return false;
				}else if(sprtPort.equals(clientTCalModel4.getSprtPort())|| sprtPort.equals(clientTCalModel4.getBathPort())){
					status=name + " Problem:\nSprt port is already in use by another instrument ";
					return false;
				}
			}
		}
		// All checks passed; status is left empty for the caller to overwrite.
		return true;
	}
	
	/**
	 * Builds the dialog: a two-column grid of four bordered panels, followed by a status area that
	 * spans both columns. Each panel is filled from its model when one exists, else from defaults,
	 * and wired to the shared submit and checkbox listeners. The constructor also starts the
	 * update thread the first time any dialog of this action is built.
	 */
	class ConfigureTCalDialog
	{
        private final Shell parentshell;

        public ConfigureTCalDialog(Shell parentshell, String title)
		{
        	this.parentshell = parentshell;
			// Stored in the action's field so the colouring methods, the listeners and the update
			// thread all reach the current dialog.
			shell = new Shell(parentshell);
			Point size = this.parentshell.getSize();
			// Set up main layout
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			shell.setLayout(gridLayout);

			// Set title and location
			shell.setText(title);
			// Places the dialog at a third of the parent's width and a quarter of its height, for
			// example at (400, 200) for a 1200 by 800 parent.
			shell.setLocation(size.x/3,size.y/4);
			
			// Make the general layout
			Composite composite = new Composite(shell,SWT.NONE); // Mainframe
			GridLayout tableLayout = new GridLayout();
			tableLayout.numColumns = 2; 
			// Equal column widths keep the left and right panels the same width in the two-by-two
			// grid.
			tableLayout.makeColumnsEqualWidth = true;
			composite.setLayout(tableLayout);
			
			// Captured before any panel is coloured, because the unconnected panels below are
			// painted with it.
			system = composite.getBackground();
			
			
			// Panel 1 (top left)		
			compositeTopLeft = new Composite(composite,SWT.BORDER); // panel dialog
			// Each panel fills its grid cell and takes spare vertical space, so the four panels
			// line up.
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
			compositeTopLeft.setLayoutData(gridData);
			GridLayout layoutTop = new GridLayout();
			layoutTop.numColumns = 2;
			layoutTop.makeColumnsEqualWidth = false;
			compositeTopLeft.setLayout(layoutTop);
			
			// Labels and input for panel 1
			nameLabel1 = new Label(compositeTopLeft,SWT.NONE); // label
			nameLabel1.setText(NAME);
			bath1Name = new Text(compositeTopLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			// A connected panel shows the values it was connected with; an empty one gets the name
			// Bath1.
			if(clientTCalModel1 == null){ bath1Name.setText("Bath1");}
			else{ bath1Name.setText(clientTCalModel1.getServiceName());} // repopulate old entry
			bath1Name.setLayoutData(gridData);
			
			ipLabel1 = new Label(compositeTopLeft,SWT.NONE); // label
			ipLabel1.setText(IPADDRESS);
			bath1ipAddress = new Text(compositeTopLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel1 == null){ bath1ipAddress.setText(IP);}
			else{ bath1ipAddress.setText(clientTCalModel1.getIP());} // repopulate old entry
			bath1ipAddress.setLayoutData(gridData);
			
			bathPortLabel1 = new Label(compositeTopLeft,SWT.NONE); // label
			bathPortLabel1.setText(BATHPORT);
			bath1port = new Text(compositeTopLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			// Default ports for panel n are 8000 + 2(n-1) for the bath and one more for the SPRT;
			// panel 3, for example, gets 8004 and 8005, so no two panels' defaults collide.
			if(clientTCalModel1 == null){ bath1port.setText("8000");}
			else{ bath1port.setText(clientTCalModel1.getBathPort().toString());} // repopulate old entry
			bath1port.setLayoutData(gridData);
			
			sprtPortLabel1 = new Label(compositeTopLeft,SWT.NONE); // label
			sprtPortLabel1.setText(SPRTPORT);
			sprt1port = new Text(compositeTopLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel1 == null){ sprt1port.setText("8001");}
			else{ sprt1port.setText(clientTCalModel1.getSprtPort().toString());} // repopulate old entry
			sprt1port.setLayoutData(gridData);
						
			submit1Composite = new Composite(compositeTopLeft, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			// Spans both columns of the panel, so the button, status and checkbox sit under the
			// label and field pairs.
			gridData.horizontalSpan = 2;
			GridLayout buttonLayout = new GridLayout();
			buttonLayout.numColumns = 1;
			submit1Composite.setLayout(buttonLayout);
			submit1Composite.setLayoutData(gridData);

			submit1 = new Button(submit1Composite, SWT.PUSH);
			// The text shows whether the panel has a model; SubmitListener decides between connect
			// and disconnect from the model, not from this text.
			if(clientTCalModel1 == null) submit1.setText(CONNECT);
			else submit1.setText(DISCONNECT);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.widthHint = 100;
			submit1.setLayoutData(gridData);
			submit1.addSelectionListener(submitListener);
			
			bath1Status = new Label(submit1Composite, SWT.NONE);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.minimumWidth = 100;
			bath1Status.setLayoutData(gridData);
			// If there's no clientTCalModel yet the button is for "Connect"
			// and the status will read "Not connected" and textfields hold the defaults.
			// Otherwise the button reads "Disconnect"
			// and the status will read "Connected" and textfields will be populated.
			if(clientTCalModel1 == null){
				bath1Status.setText(NOTCONNECTED);
				enablePannel(1);
				bath1ipAddress.setEnabled(false); 
				bath1port.setEnabled(false);
				sprt1port.setEnabled(false);
				colourBackground(1, system);
			}
			else{
				bath1Status.setText(CONNECTED);
				disablePannel(1);
				colourBackground(1, colorGreen);
			}

			// The edit checkbox starts unticked on every build, which matches the locked address
			// and port fields above.
			edit1 = new Button(submit1Composite, SWT.CHECK);
			gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
			edit1.setLayoutData(gridData);
			edit1.setSelection(false);
			edit1.addSelectionListener(checkBoxListener);

			// Panel 2 (top right)		
			compositeTopRight = new Composite(composite,SWT.BORDER); // panel dialog
			gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
			compositeTopRight.setLayoutData(gridData);
			layoutTop = new GridLayout();
			layoutTop.numColumns = 2;
			layoutTop.makeColumnsEqualWidth = false;
			compositeTopRight.setLayout(layoutTop);
			
			// Labels and inputs for panel 2
			nameLabel2 = new Label(compositeTopRight,SWT.NONE); // label
			nameLabel2.setText(NAME);
			bath2Name = new Text(compositeTopRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel2 == null){ bath2Name.setText("Bath2");}
			else{ bath2Name.setText(clientTCalModel2.getServiceName());} // repopulate old entry
			bath2Name.setLayoutData(gridData);
			
			ipLabel2 = new Label(compositeTopRight,SWT.NONE); // label
			ipLabel2.setText(IPADDRESS);
			bath2ipAddress = new Text(compositeTopRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel2 == null){ bath2ipAddress.setText(IP);}
			else{ bath2ipAddress.setText(clientTCalModel2.getIP());} // repopulate old entry
			bath2ipAddress.setLayoutData(gridData);
			
			bathPortLabel2 = new Label(compositeTopRight,SWT.NONE); // label
			bathPortLabel2.setText(BATHPORT);
			bath2port = new Text(compositeTopRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel2 == null){ bath2port.setText("8002");}
			else{ bath2port.setText(clientTCalModel2.getBathPort().toString());} // repopulate old entry
			bath2port.setLayoutData(gridData);
			
			sprtPortLabel2 = new Label(compositeTopRight,SWT.NONE); // label
			sprtPortLabel2.setText(SPRTPORT);
			sprt2port = new Text(compositeTopRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel2 == null){ sprt2port.setText("8003");}
			else{ sprt2port.setText(clientTCalModel2.getSprtPort().toString());} // repopulate old entry
			sprt2port.setLayoutData(gridData);

			submit2Composite = new Composite(compositeTopRight, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			buttonLayout = new GridLayout();
			buttonLayout.numColumns = 1;
			submit2Composite.setLayout(buttonLayout);
			submit2Composite.setLayoutData(gridData);
			
			submit2 = new Button(submit2Composite, SWT.PUSH);
			if(clientTCalModel2 == null) submit2.setText(CONNECT);
			else submit2.setText(DISCONNECT);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.widthHint = 100;
			submit2.setLayoutData(gridData);
			submit2.addSelectionListener(submitListener);
			
			bath2Status = new Label(submit2Composite, SWT.NONE);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.minimumWidth = 100;
			bath2Status.setLayoutData(gridData);
			// Same unconnected and connected states as panel 1.
			if(clientTCalModel2 == null){
				bath2Status.setText(NOTCONNECTED);
				enablePannel(2);
				bath2ipAddress.setEnabled(false);
				bath2port.setEnabled(false);	
				sprt2port.setEnabled(false);	
				colourBackground(2, system);
			}
			else{				
				bath2Status.setText(CONNECTED);
				disablePannel(2);
				colourBackground(2, colorGreen);
			}

			edit2 = new Button(submit2Composite, SWT.CHECK);
			gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
			edit2.setLayoutData(gridData);
			edit2.setSelection(false);
			edit2.addSelectionListener(checkBoxListener);
			
			// Panel 3 (bottom left)		
			compositeBottomLeft = new Composite(composite,SWT.BORDER); // panel dialog
			gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
			compositeBottomLeft.setLayoutData(gridData);
			layoutTop = new GridLayout();
			layoutTop.numColumns = 2;
			layoutTop.makeColumnsEqualWidth = false;
			compositeBottomLeft.setLayout(layoutTop);
			
			// Labels and inputs for panel 3
			nameLabel3 = new Label(compositeBottomLeft,SWT.NONE); // label
			nameLabel3.setText(NAME);
			bath3Name = new Text(compositeBottomLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel3 == null){ bath3Name.setText("Bath3");}
			else{ bath3Name.setText(clientTCalModel3.getServiceName());} // repopulate old entry
			bath3Name.setLayoutData(gridData);
			
			ipLabel3 = new Label(compositeBottomLeft,SWT.NONE); // label
			ipLabel3.setText(IPADDRESS);
			bath3ipAddress = new Text(compositeBottomLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel3 == null){ bath3ipAddress.setText(IP);}
			else{ bath3ipAddress.setText(clientTCalModel3.getIP());} // repopulate old entry
			bath3ipAddress.setLayoutData(gridData);
			
			bathPortLabel3 = new Label(compositeBottomLeft,SWT.NONE); // label
			bathPortLabel3.setText(BATHPORT);
			bath3port = new Text(compositeBottomLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel3 == null){ bath3port.setText("8004");}
			else{ bath3port.setText(clientTCalModel3.getBathPort().toString());} // repopulate old entry
			bath3port.setLayoutData(gridData);
			
			sprtPortLabel3 = new Label(compositeBottomLeft,SWT.NONE); // label
			sprtPortLabel3.setText(SPRTPORT);
			sprt3port = new Text(compositeBottomLeft, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel3 == null){ sprt3port.setText("8005");}
			else{ sprt3port.setText(clientTCalModel3.getSprtPort().toString());} // repopulate old entry
			sprt3port.setLayoutData(gridData);
			
			submit3Composite = new Composite(compositeBottomLeft, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			buttonLayout = new GridLayout();
			buttonLayout.numColumns = 1;
			submit3Composite.setLayout(buttonLayout);
			submit3Composite.setLayoutData(gridData);

			submit3 = new Button(submit3Composite, SWT.PUSH);
			if(clientTCalModel3 == null) submit3.setText(CONNECT);
			else submit3.setText(DISCONNECT);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.widthHint = 100;
			submit3.setLayoutData(gridData);
			submit3.addSelectionListener(submitListener);
			
			bath3Status = new Label(submit3Composite, SWT.NONE);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.minimumWidth = 100;
			bath3Status.setLayoutData(gridData);
			if(clientTCalModel3 == null){
				bath3Status.setText(NOTCONNECTED);
				enablePannel(3);
				bath3ipAddress.setEnabled(false);
				bath3port.setEnabled(false);	
				sprt3port.setEnabled(false);	
				colourBackground(3, system);
			}
			else{				
				bath3Status.setText(CONNECTED);
				disablePannel(3);
				colourBackground(3, colorGreen);
			}
			
			edit3 = new Button(submit3Composite, SWT.CHECK);
			gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
			edit3.setLayoutData(gridData);
			edit3.setSelection(false);
			edit3.addSelectionListener(checkBoxListener);
			
			// Panel 4 (bottom Right)		
			compositeBottomRight = new Composite(composite,SWT.BORDER); // panel dialog
			gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
			compositeBottomRight.setLayoutData(gridData);
			layoutTop = new GridLayout();
			layoutTop.numColumns = 2;
			layoutTop.makeColumnsEqualWidth = false;
			compositeBottomRight.setLayout(layoutTop);
			
			// Labels and inputs for Panel 4
			nameLabel4 = new Label(compositeBottomRight,SWT.NONE); // label
			nameLabel4.setText(NAME);
			bath4Name = new Text(compositeBottomRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel4 == null){ bath4Name.setText("Bath4");}
			else{ bath4Name.setText(clientTCalModel4.getServiceName());} // repopulate old entry
			bath4Name.setLayoutData(gridData);
			
			ipLabel4 = new Label(compositeBottomRight,SWT.NONE); // label
			ipLabel4.setText(IPADDRESS);
			bath4ipAddress = new Text(compositeBottomRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 112;
			if(clientTCalModel4 == null){ bath4ipAddress.setText(IP);}
			else{ bath4ipAddress.setText(clientTCalModel4.getIP());} // repopulate old entry
			bath4ipAddress.setLayoutData(gridData);
			
			bathPortLabel4 = new Label(compositeBottomRight,SWT.NONE); // label
			bathPortLabel4.setText(BATHPORT);
			bath4port = new Text(compositeBottomRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel4 == null){ bath4port.setText("8006");}
			else{ bath4port.setText(clientTCalModel4.getBathPort().toString());} // repopulate old entry
			bath4port.setLayoutData(gridData);
			
			sprtPortLabel4 = new Label(compositeBottomRight,SWT.NONE); // label
			sprtPortLabel4.setText(SPRTPORT);
			sprt4port = new Text(compositeBottomRight, SWT.BORDER); // input
			gridData = new GridData();
			gridData.widthHint = 50;
			if(clientTCalModel4 == null){ sprt4port.setText("8007");}
			else{ sprt4port.setText(clientTCalModel4.getSprtPort().toString());} // repopulate old entry
			sprt4port.setLayoutData(gridData);
			
			submit4Composite = new Composite(compositeBottomRight, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			buttonLayout = new GridLayout();
			buttonLayout.numColumns = 1;
			submit4Composite.setLayout(buttonLayout);
			submit4Composite.setLayoutData(gridData);			
			
			submit4 = new Button(submit4Composite, SWT.PUSH);
			if(clientTCalModel4 == null) submit4.setText(CONNECT);
			else submit4.setText(DISCONNECT);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.widthHint = 100;
			submit4.setLayoutData(gridData);
			submit4.addSelectionListener(submitListener);
			
			bath4Status = new Label(submit4Composite, SWT.NONE);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
			gridData.minimumWidth = 100;
			bath4Status.setLayoutData(gridData);
			if(clientTCalModel4 == null){
				bath4Status.setText(NOTCONNECTED);
				enablePannel(4);
				bath4ipAddress.setEnabled(false);
				bath4port.setEnabled(false);	
				sprt4port.setEnabled(false);	
				colourBackground(4, system);
			}
			else{ 				
				bath4Status.setText(CONNECTED);
				disablePannel(4);
				colourBackground(4, colorGreen);
			}

			edit4 = new Button(submit4Composite, SWT.CHECK);
			gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
			edit4.setLayoutData(gridData);
			edit4.setSelection(false);
			edit4.addSelectionListener(checkBoxListener);
			
			
			// Status area under the panels; the column span of 2 in gridDataSpan stretches it
			// across both columns.
			Composite statusStat = new Composite(composite,SWT.BORDER); // panel dialog
			GridData gridDataSpan = new GridData(SWT.FILL, SWT.FILL, false, true, 2,1);		
			statusStat.setLayoutData(gridDataSpan);
			GridLayout layoutStat = new GridLayout();
			layoutStat.numColumns = 1;
			layoutStat.makeColumnsEqualWidth = false;
			statusStat.setLayout(layoutStat);
			statuslabel = new Label(statusStat, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = (int) (submit3Composite.getSize().x + 0.5*submit4Composite.getSize().x);
			// The label is 70 high on macOS and 50 elsewhere; the connection failure messages run
			// to four lines.
			if(Platform.getOS().equals(Platform.OS_MACOSX)){ gridData.heightHint = 70;
			} else{ gridData.heightHint = 50; }
			statuslabel.setLayoutData(gridData);
			statuslabel.setText("");
			
			// Building:
			shell.pack();
			shell.open();
       		
			// Update thread: polls the registry every second and updates the panels
			if(myUpdateThread == null){
		     	myUpdateThread = new MyUpdateThread();
		     	myUpdateThread.start();
		    }
		}
	 	 
	} // end class "ConfigureTCalDialog"
	
	/**
	 * Polls the registry once a second for as long as the display lives. Each tick posts a job to
	 * the UI thread. For every panel that has a model, the job looks for the model's service name
	 * among the registered instances. When the name is missing, the job clears the model and, if
	 * the dialog is still open, puts the panel back to Connect, Not Connected and the default
	 * colour.
	 */
	class MyUpdateThread extends Thread {
     	@Override
     	public void run() {
            // Ends only when the display is disposed or the thread is interrupted, not when the
            // dialog closes.
            while (!display.isDisposed()) {
                  // The line below runs the method in the main thread 
                  // that the UI is run on
                  display.asyncExec(new Runnable(){
                      public void run(){
                    	// This method runs on the UI thread
                    	  
                    	ITCalInstrument[] instruments = ApplicationManager.getSingleton().getTCalManager().getRegistry().getAllTCalInstances();
                		Integer length = instruments.length;
                		Boolean matchfound = false;
                		// A linear search by service name; a match with any registered instance
                		// counts as still connected.
                		if(clientTCalModel1 != null){
                			for(int i=0; i<length; i++){
                				// this checks if the service is still registered
                				if(clientTCalModel1.getServiceName().equals(instruments[i].getServiceName())){
                					matchfound = true;
                					break; // break out of for loop because it is online
                				}		
                			}
                			if(matchfound == false){
		                			status = clientTCalModel1.getServiceName() + " was disconnected";
		                			// The model is cleared even when the dialog is closed, so the
		                			// next dialog opens this panel as unconnected.
		                			clientTCalModel1 = null;
		                			
		                			// The dialog may have closed while this thread runs on; its
		                			// widgets are then disposed and must not be touched.
		                			if(!shell.isDisposed()){
		                			statuslabel.setText(status);
		                			matchfound = false;
		                			colourBackground(1, system);
		                			// Puts the panel back to the unconnected look. enablePannel
		                			// also unlocks address and ports, which a freshly built
		                			// unconnected panel keeps locked.
		                			enablePannel(1);
		                			bath1Status.setText("Not Connected");
		                			submit1.setText("Connect");
		                			}
                			}
                		}
                		if(clientTCalModel2 != null){
                			// Reset before each panel's search, so a match found for an earlier
                			// panel does not carry over.
                			matchfound = false;
                			for(int i=0; i<length; i++){
                				// this checks if the service is still registered
                				if(clientTCalModel2.getServiceName().equals(instruments[i].getServiceName())){
                					matchfound = true;
                					break; // break out of for loop because it is online
                				}		
                			}
                			if(matchfound == false){
		                			status = clientTCalModel2.getServiceName() + " was disconnected";
		                			clientTCalModel2 = null;
		                			
		                			if(!shell.isDisposed()){
		                			statuslabel.setText(status);
		                			matchfound = false;
		                			colourBackground(2, system);
		                			enablePannel(2);
		                			bath2Status.setText("Not Connected");
		                			submit2.setText("Connect");
		                			}
                			}
                		}
                		if(clientTCalModel3 != null){
                			matchfound = false;
                			for(int i=0; i<length; i++){
                				// this checks if the service is still registered
                				if(clientTCalModel3.getServiceName().equals(instruments[i].getServiceName())){
                					matchfound = true;
                					break; // break out of for loop because it is online
                				}		
                			}
                			if(matchfound == false){
		                			status = clientTCalModel3.getServiceName() + " was disconnected";
		                			clientTCalModel3 = null;
		                			
		                			if(!shell.isDisposed()){
		                			statuslabel.setText(status);
		                			matchfound = false;
		                			colourBackground(3, system);
		                			enablePannel(3);
		                			bath3Status.setText("Not Connected");
		                			submit3.setText("Connect");
		                			}
                			}
                		}
                		if(clientTCalModel4 != null){
                			matchfound = false;
                			for(int i=0; i<length; i++){
                				// this checks if the service is still registered
                				if(clientTCalModel4.getServiceName().equals(instruments[i].getServiceName())){
                					matchfound = true;
                					break; // break out of for loop because it is online
                				}		
                			}
                			if(matchfound == false){
		                			status = clientTCalModel4.getServiceName() + " was disconnected";
		                			clientTCalModel4 = null;
		                			
		                			if(!shell.isDisposed()){
		                			statuslabel.setText(status);
		                			matchfound = false;
		                			colourBackground(4, system);
		                			enablePannel(4);
		                			bath4Status.setText("Not Connected");
		                			submit4.setText("Connect");
		                			}
            				}
                		}
                      }
                  });

                  // Ticks are one second apart; a posted job may run later than that if the UI
                  // thread is busy.
                  try {
                      // Run this thread every second and update the UI
                      Thread.sleep(1000);
                  } catch (InterruptedException e) {
                      // An interrupt ends the loop; nothing else stops it while the display is
                      // alive.
                      debugLogger.info("************" + "MyUpdateThread" 
                              + " ******" + "(UI)" + " INTERRUPTED......Stopping"); 
                      break;
                  }
              }
         }
    }
		
	/**
	 * Shared by the four edit checkboxes. Ticking a panel's box unlocks its address and both port
	 * fields, and unticking locks them again. The name field is never touched here.
	 */
	class CheckBoxListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			if(e.widget.equals(edit1)){
				if(edit1.getSelection()){
					bath1ipAddress.setEnabled(true);
					bath1port.setEnabled(true);
					sprt1port.setEnabled(true);
				}else{
					bath1ipAddress.setEnabled(false);
					bath1port.setEnabled(false);	
					sprt1port.setEnabled(false);	
				}
			}else if(e.widget.equals(edit2)){
				if(edit2.getSelection()){
					bath2ipAddress.setEnabled(true);
					bath2port.setEnabled(true);
					sprt2port.setEnabled(true);
				}else{
					bath2ipAddress.setEnabled(false);
					bath2port.setEnabled(false);	
					sprt2port.setEnabled(false);	
				}
			}else if(e.widget.equals(edit3)){
				if(edit3.getSelection()){
					bath3ipAddress.setEnabled(true);
					bath3port.setEnabled(true);
					sprt3port.setEnabled(true);
				}else{
					bath3ipAddress.setEnabled(false);
					bath3port.setEnabled(false);	
					sprt3port.setEnabled(false);	
				}
			}else if(e.widget.equals(edit4)){
				if(edit4.getSelection()){
					bath4ipAddress.setEnabled(true);
					bath4port.setEnabled(true);
					sprt4port.setEnabled(true);
				}else{
					bath4ipAddress.setEnabled(false);
					bath4port.setEnabled(false);	
					sprt4port.setEnabled(false);
				}
			}
		}	
	}
	
	
	/**
	 * Shared by the four connect buttons. It copies the pressed panel's inputs and model into
	 * locals, then either disconnects, or validates and connects. It then shows status and writes
	 * the local model back into that panel's field. All of this runs on the UI thread, so the
	 * dialog does not respond until the listener returns.
	 */
	class SubmitListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			Button b = (Button) e.widget;
			String name;
			String ipAddress;
			// Placeholders that every continuing branch overwrites. Port text that is not a whole
			// number makes parseInt throw NumberFormatException out of the listener, before the
			// button is disabled or any state changes.
			Integer bathport = Integer.valueOf(10);
			Integer sprtport = Integer.valueOf(10);
			Label panelStatus;
			Integer panelNumber;
			ClientTCalModel clientTCalModel;
			if(b.equals(submit1)){
				debugLogger.info("SUBMIT 1 pressed");
				name = bath1Name.getText();
				ipAddress = bath1ipAddress.getText();
				bathport = Integer.parseInt(bath1port.getText());
				sprtport = Integer.parseInt(sprt1port.getText());
				panelStatus = bath1Status;
				panelNumber = Integer.valueOf(1);
				clientTCalModel = clientTCalModel1;
			} else if(b.equals(submit2)){
				debugLogger.info("SUBMIT 2 pressed");
				name = bath2Name.getText();
				ipAddress = bath2ipAddress.getText();
				bathport = Integer.parseInt(bath2port.getText());
				sprtport = Integer.parseInt(sprt2port.getText());
				panelStatus = bath2Status;
				panelNumber = Integer.valueOf(2);	
				clientTCalModel = clientTCalModel2;
			}else if(b.equals(submit3)){
				debugLogger.info("SUBMIT 3 pressed");
				name = bath3Name.getText();
				ipAddress = bath3ipAddress.getText();
				bathport = Integer.parseInt(bath3port.getText());
				sprtport = Integer.parseInt(sprt3port.getText());
				panelStatus = bath3Status;
				panelNumber = Integer.valueOf(3);	
				clientTCalModel = clientTCalModel3;
			}
			else if(e.widget.equals(submit4)){
				debugLogger.info("SUBMIT 4 pressed");
				name = bath4Name.getText();
				ipAddress = bath4ipAddress.getText();
				bathport = Integer.parseInt(bath4port.getText());
				sprtport = Integer.parseInt(sprt4port.getText());
				panelStatus = bath4Status;
				panelNumber = Integer.valueOf(4);
				clientTCalModel = clientTCalModel4;
			}else{
				statuslabel.setText("Failed: \nA button was pressed and we got here somehow");
				return;
			}
			// The button is greyed while the work runs and is enabled again just before the model
			// is stored back.
			b.setEnabled(false);
			b.setGrayed(true);
			
			// This is how I will remove the connection		
			if(clientTCalModel != null){
				// The model is handed to RemoveTCalInstrumentAction and that action is run; the
				// panel is then reset without checking any outcome.
				RemoveTCalInstrumentAction removeAction = new RemoveTCalInstrumentAction();
				removeAction.setInstrument(clientTCalModel);
				removeAction.run();
				
				
				// An empty status clears the status label when it is copied over below.
				status="";
				colourBackground(panelNumber, system);
				panelStatus.setText(NOTCONNECTED);
				b.setText(CONNECT);
				clientTCalModel = null;
				// Unlocks all four fields, address and ports included, even if the edit checkbox
				// is unticked.
				enablePannel(panelNumber);
			}			
			
			// This is how I will create the connection
			else{
				// On false, status already holds the reason, and the panel is left exactly as it
				// was.
				Boolean grandCombinedResult = checkConnectionRules(name, ipAddress, bathport, sprtport, clientTCalModel);
				if(grandCombinedResult){
					status = "Attempting to connect to " + name + "....";
					statuslabel.setText(status);
					// make a new proxy by encoding the dialogfields into the details
					clientTCalModel = new ClientTCalModel();
						
					// now check that the proxy is connected to a valid socket
					Integer result;
					// addTCal's return code drives the branches below. 0 is success. Going by the
					// messages shown, 1 to 3 report which of bath and SPRT is offline, and 4 to 6
					// report a port answered by the wrong kind of device. Any other value is
					// reported as unknown.
					result = clientTCalModel.addTCal(name, ipAddress, bathport, sprtport, false);
					
					// If there's no problem, add the proxy to the registry:
					if(result == 0){
						// Only a successful model enters the registry, which is the list the
						// update thread checks every second.
						ApplicationManager.getSingleton().getTCalManager().getRegistry().addTCal(clientTCalModel);
						status="" + name + " Connected";
						colourBackground(panelNumber, colorGreen);
						panelStatus.setText(CONNECTED);
						b.setText(DISCONNECT);
						// Locks the panel's inputs, so the values of a connected panel cannot be
						// edited.
						disablePannel(panelNumber);
					}
					
					else{
						// Every failure code nulls the model, so the panel stays unconnected and
						// nothing is stored for it.
						if(result == 1){
							status=name + "\nConnection Failed: " + 
							"\nBath is offline\nSPRT is offline";
							debugLogger.info("Problem creating both connections");
							clientTCalModel = null;}
						else if(result == 2){
							status=name + "\nConnection Failed: " + 
							"\nBath is offline\nSPRT is online";
							debugLogger.info("Problem creating bath connection");
							clientTCalModel = null;}
						else if(result == 3){
							status=name + "\nConnection Failed: " + 
							"\nBath is online\nSPRT is offline";
							debugLogger.info("Problem creating sprt connection");
							clientTCalModel = null;}
						else if(result == 4){
							status=name + "\nConnection Failed: " + 
							"\nBath port isn't connected to a bath"+
							"\nSPRT port isn't connected to a SPRT";
							debugLogger.info("Problem: Bath socket isn't connected to a bath"
									+"\n Problem: SPRT socket isn't connected to a SPRT");
							clientTCalModel = null;}
						else if(result == 5){
							status=name + "\nConnection Failed: " + 
							"\nFailed: \nBath port isn't connected to a bath"+
							"\nSPRT is online";
							debugLogger.info("Problem creating sprt connection");
							clientTCalModel = null;}
						else if(result == 6){
							status=name + "\nConnection Failed: " + 
							"\nBath is online\nSPRT port isn't connected to a SPRT";
							debugLogger.info("Problem creating sprt connection");
							clientTCalModel = null;}
						else{
							status=name + "\nConnection Failed: " + 
							"\nReason unknown";
							debugLogger.info("Problem creating sprtcon connection");	
							clientTCalModel = null;}
						// Shared reset for all failure codes; the inputs stay enabled as they
						// were, so the user can change them and retry.
						colourBackground(panelNumber, system);
						panelStatus.setText(NOTCONNECTED);
						b.setText(CONNECT);
					}
					
					
				}
			}
			
			
			// Shows whatever the chosen path left in status: empty after a disconnect, a rule
			// failure, the connected message or the failure text.
			statuslabel.setText(status);
			b.setEnabled(true);
			b.setGrayed(false);
			
			// store the client model back in the field of its panel
			if(b.equals(submit1)){
				clientTCalModel1 = clientTCalModel;
			}else if(b.equals(submit2)){
				clientTCalModel2 = clientTCalModel;
			}else if(b.equals(submit3)){
				clientTCalModel3 = clientTCalModel;
			}else if(e.widget.equals(submit4)){
				clientTCalModel4 = clientTCalModel;
			}
		}
	}
	
}
