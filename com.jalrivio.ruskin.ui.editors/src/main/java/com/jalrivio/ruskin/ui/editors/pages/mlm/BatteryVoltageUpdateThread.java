package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * Battery voltage value update thread.
 * 
 */
public class BatteryVoltageUpdateThread extends Thread {
	protected ClientMLMModel model = null; //MLM client model
	protected Text voltageText = null; //The text box to show the voltage.
	protected String ssmSerialID = null; //The serial ID of SSM

	/**
	 * Create a new BatteryVoltageUpdateThread object for HEM
	 * @param model - ClientMLMModel The MLM model to do the read operations
	 * @param voltageText - Text The text component used to display the battery voltage
	 */
	public BatteryVoltageUpdateThread(ClientMLMModel model, Text voltageText) {
		this.model = model;
		this.voltageText = voltageText;
	}

	/**
	 * Create a new BatteryVoltageUpdateThread object for SSM
	 * @param model - ClientMLMModel The MLM model to do the read operations
	 * @param voltageText - Text The text component used to display the battery voltage
	 * @param serialID - String The serial ID of the SSM
	 */
	public BatteryVoltageUpdateThread(ClientMLMModel model, Text voltageText, String serialID) {
		this.model = model;
		this.voltageText = voltageText;
		this.ssmSerialID = serialID;
	}

	/**
	 * Reads the battery voltage and shows it in the text box
	 */
	@Override
	public void run() {
		Double batteryVoltage = null;
		try {
			// No serial ID means the HEM constructor was used, so read the HEM voltage; otherwise
			// read the SSM with that ID.
			if(ssmSerialID==null)
				batteryVoltage = this.model.readHEMBatteryVoltage();
			else
				batteryVoltage = this.model.readSSMBatteryVoltage(ssmSerialID);
		} catch (RBRFatalException e){ 
			return;
		} catch (RBRWarningException e){
			return;
		} catch (RBRErrorException e) {
			return;
		}
		// A null reading is treated like a failure: nothing is shown.
		if(batteryVoltage == null){
			return;
		}
		final String voltage = batteryVoltage.toString();
		// SWT widgets may only be touched on the display thread, so the update is queued there
		// instead of set from this worker.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				// The page may have closed while the read was running; setting text on a disposed
				// widget would throw.
				if (BatteryVoltageUpdateThread.this.voltageText.isDisposed())
					return;
				BatteryVoltageUpdateThread.this.voltageText.setText(voltage);
			}
		});
	}
}
