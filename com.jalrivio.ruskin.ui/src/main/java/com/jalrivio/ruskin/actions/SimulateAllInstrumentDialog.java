package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.LDKey;
import com.jalrivio.ruskin.instruments.LoggerDescription;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.simulator.ConcertoSimulationTab;
import com.jalrivio.ruskin.simulator.DuoSimulationTab;
import com.jalrivio.ruskin.simulator.IL1SimulationTab;
import com.jalrivio.ruskin.simulator.IL2SimulationTab;
import com.jalrivio.ruskin.simulator.IMLMSimulationTab;
import com.jalrivio.ruskin.simulator.L1_1050SimulationTab;
import com.jalrivio.ruskin.simulator.L1_1060SimulationTab;
import com.jalrivio.ruskin.simulator.L1_2050SimulationTab;
import com.jalrivio.ruskin.simulator.L1_XRSimulationTab;
import com.jalrivio.ruskin.simulator.MLMSimulationTab;
import com.jalrivio.ruskin.simulator.VirtuosoSimulationTab;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Dialog offering one tab per supported logger type; pressing OK turns the selected tab's
 * description into a simulated instrument.
 */
public class SimulateAllInstrumentDialog extends TitleAreaDialog {
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	// constants
	static private String CONFIGURE_INSTRUMENT_TITLE = Messages.ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;
	// private
	private Button okButton;
	private Button cancelButton;
	
	protected TabFolder   folder;
		
	/**
	 * Tabs are kept in three lists by interface, and okPressed scans them in this order: L2, then
	 * L1, then MLM.
	 */
	private ArrayList <IL2SimulationTab> l2Tabs = new ArrayList <IL2SimulationTab> ();
	private ArrayList <IL1SimulationTab> l1Tabs = new ArrayList <IL1SimulationTab> ();
	private ArrayList <IMLMSimulationTab> mlmTabs = new ArrayList <IMLMSimulationTab> ();
	
	/**
	 * Creates the dialog for choosing and configuring a simulated instrument.
	 */
	public SimulateAllInstrumentDialog(Shell parentShell) {
		super(parentShell);
		
		// change the shell style to not have maximize/minimize button on the title bar
		// and cannot move the parent window.
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.RESIZE);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		
		getShell().setText(CONFIGURE_INSTRUMENT_TITLE);
		
		setTitle(Messages.SimulateInstrumentDialog_TITLE);		
		return control;			
	}
	
	/*
	 * @see Dialog#createButtonsForButtonBar()
	 * @param parent The parent composite to contain the button bar
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel Buttons
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * This method is to create all of the tabs available in this simulation window.
	 * Basically we have one tab for every logger that we support.
	 */
	private void createTabs() {
		IL2SimulationTab tab2;
		IL1SimulationTab tab;
		IMLMSimulationTab mlmTab;		
		
		// Tabs appear in the order created here, so the Virtuoso tab is the one selected by
		// default.
		tab2 = new VirtuosoSimulationTab(folder, SWT.NONE);
		tab2.fillTab();
		l2Tabs.add(tab2);
		
		tab2 = new DuoSimulationTab(folder, SWT.NONE);
		tab2.fillTab();
		l2Tabs.add(tab2);

		tab2 = new ConcertoSimulationTab(folder, SWT.NONE);
		tab2.fillTab();
		l2Tabs.add(tab2);

		tab = new L1_1060SimulationTab(folder, SWT.NONE);
		tab.fillTab();
		l1Tabs.add(tab);
		
		tab = new L1_1050SimulationTab(folder, SWT.NONE);
		tab.fillTab();
		l1Tabs.add(tab);
		
		tab = new L1_2050SimulationTab(folder, SWT.NONE);
		tab.fillTab();
		l1Tabs.add(tab);
		
		// Only this tab is given the dialog itself as well as the folder.
		tab = new L1_XRSimulationTab(this, folder, SWT.NONE);
		tab.fillTab();
		l1Tabs.add(tab);
		
		mlmTab = new MLMSimulationTab(folder, SWT.NONE);
		mlmTab.fillTab();
		mlmTabs.add(mlmTab);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		folder = new TabFolder(composite, SWT.NONE);
	    folder.setBackground(null);
	    
	    // Must run after the folder exists, since every tab is built inside it.
	    createTabs();
	 
	    folder.pack();
	    // Index 0 is the first tab created in createTabs.
	    folder.setSelection(0);
		return composite;
	}
	
	/**
	 * The description is read before close() because closing disposes the shell and the tab
	 * widgets with it. If no tab is selected, nothing happens and the dialog stays open. The base
	 * okPressed is not called.
	 */
	public void okPressed() {
		debugLogger.debug("Simulate Instrument pressed. Starting to create the simulated instrument");
		
		Iterator iterator = l2Tabs.iterator();
		while(iterator.hasNext()) {
			IL2SimulationTab tab = (IL2SimulationTab) iterator.next();
			if (tab.isSelected()) {
				L2Description desc = tab.getDescription();
				this.close();
				createSimulatedL2Instrument(desc);
				return;
			}		
		}
		iterator = l1Tabs.iterator();
		while(iterator.hasNext()) {
			IL1SimulationTab tab = (IL1SimulationTab) iterator.next();
			if (tab.isSelected()) {
				LoggerDescription desc = tab.getDescription();
				this.close();
				createSimulatedInstrument(desc);
				return;
			}
		}
		iterator = mlmTabs.iterator();
		while(iterator.hasNext()) {
			IMLMSimulationTab tab = (IMLMSimulationTab) iterator.next();
			if (tab.isSelected()) {
				HEMDescription desc = tab.getDescription();
				this.close();
				createSimulatedInstrument(desc);
				return;
			}
		}
	}
	
	/**
	 * This will create a Simulated L2 instrument
	 * @param desc description of the instrument to simulate
	 * @return false if no description was given
	 */
	private boolean createSimulatedL2Instrument(L2Description desc) {

		// don't do stuff if nothing is sent
		if (desc == null) {
			return false;
		}
		// Serial numbers fall in 900000 to 909999. For example, a draw of 1234 gives "901234". The
		// random generator is seeded with the current time in milliseconds.
		String serialNum = Integer.valueOf(900000 + (new Random(new Date().getTime())).nextInt(10000)).toString();
		desc.setSerialID(serialNum);

		RBRManager.getInstance().addSimulatedTransport(desc);
		return true;		
	}
		
	/**
	 * This will create a Simulated instrument
	 * @param desc description of the instrument to simulate
	 * @return false if no description was given
	 */
	private boolean createSimulatedInstrument(LoggerDescription desc) {
		
		// don't do stuff if nothing is sent
		if (desc == null) {
			return false;
		}
		// Same serial range as the L2 case, but it is stored as an integer rather than a string.
		desc.store(LDKey.SERIALNUMBER, 900000 + new Random((new Date()).getTime()).nextInt(10000));

		RBRManager.getInstance().addSimulatedTransport(desc);
		return true;		
	}
	
	/**
	 * This will create a Simulated MLM instrument
	 * @param desc description of the instrument to simulate
	 * @return false if no description was given
	 */
	private boolean createSimulatedInstrument(HEMDescription desc) {
		
		// don't do stuff if nothing is sent
		if (desc == null) {
			return false;
		}
		// MLM descriptions go to a separate transport method from the L1 and L2 ones.
		String serialNum = Integer.valueOf(900000 + (new Random(new Date().getTime())).nextInt(10000)).toString();
		desc.setSerialNumber(serialNum);
		RBRManager.getInstance().addSimulatedMLMTransport(desc);
		return true;		
	}
	
	@Override
	public void setErrorMessage(String newErrorMessage) {
		// enable the correct button depending
		// on the error message
		super.setErrorMessage(newErrorMessage);
		// OK is enabled only while no error message is shown.
		okButton.setEnabled(newErrorMessage == null);
	}
}
