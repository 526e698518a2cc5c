package com.jalrivio.ruskin.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Attaches itself to the given field on construction; enable and disable add or remove both
 * listeners together.
 */
public class ThresholdingValueListener implements ModifyListener, VerifyListener {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	protected ClientLoggerModel instrument = null;

	Text textwidget;
	
	public ThresholdingValueListener(ClientLoggerModel instrument, Text textwidget) {
		this.instrument = instrument;
		this.textwidget = textwidget;
		enable();
	}

	@Override
	public void modifyText(ModifyEvent e) 
	{
		Double value = null;

		try {
			String thresholdText = textwidget.getText();
			try {
				// Empty or partial text such as "-" or "." stores NaN, so the stored threshold
				// always follows the field rather than keeping an old value.
				value = Double.parseDouble(thresholdText);
			} catch (NumberFormatException nfe) {
				// user tried to enter invalid number - store NaN instead
				value = Double.NaN;
			}
			instrument.setThresholdingValue(value);

		} catch (RBRInstrumentException rbrie) {
			debugLogger.error(rbrie.getMessage());
		}
	}

	@Override
	public void verifyText(VerifyEvent e) 
	{
		// Disable listener so that we can modify the text to be displayed
		((Text)e.widget).removeModifyListener(this);

		char myChar = e.character;
		int position = e.start;    

		String currentString = ((Text)e.widget).getText();

		// e.doit is set on every branch, so the default SWT value never decides.
		if (Character.isDigit(myChar)) {
			e.doit = true;
		}
		else
			if(currentString.length()==0 && myChar=='-') {
				e.doit = true;  // lets users add a negative sign at the beginning of the string
			}
			else if (currentString.length()>0 && myChar=='-' && position==0) {
				e.doit = true; // negative sign can be positioned in front of things as well
			}
			else
				if (!currentString.contains(".") && myChar=='.') {
					e.doit = true;
				}
				else if (myChar=='\b' || myChar=='\177') {
					e.doit = true;// allow backspace and delete
				}
				else {
					e.doit = false;
				}

		// put the listener back in place.
		((Text)e.widget).addModifyListener(this);
	}

	public void enable() {
		try {
			textwidget.addModifyListener(this);
			textwidget.addVerifyListener(this);
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
	}
	
	public void disable() {
		try {
			textwidget.removeModifyListener(this);
			textwidget.removeVerifyListener(this);
		} catch (Exception e) {
			debugLogger.error(e.getMessage());
		}
	}
}
