/*
 * Keeps a text field to an unsigned decimal number and stores each change as the instrument's
 * waves mean depth. verifyText rejects every keystroke except digits, backspace, delete and a
 * first period. modifyText then parses the full text and passes it to the model. Model exceptions
 * go to the model's iwh with a severity label. Text that does not parse, such as an empty field,
 * is ignored, so the previous depth stays in the model.
 */
package com.jalrivio.ruskin.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Both listener roles act only once the caller has added this object to the Text widget as both
 * types.
 */
public class MeanDepthListener implements ModifyListener, VerifyListener{

	private Logger debugLogger = Log4JLogger.getClientLogger();

	protected ClientLoggerModel instrument = null;

	public MeanDepthListener(ClientLoggerModel instrument) {
		this.instrument = instrument;
	}

	@Override
	public void modifyText(ModifyEvent e) 
	{
		try {
			debugLogger.error("Being modified...");
			String depthText = ((Text)e.widget).getText();
			// parseDouble accepts "3." as 3.0 but rejects "" or ".", and the catch below then
			// leaves the model unchanged.
			Double meanDepth = Double.parseDouble(depthText);
			instrument.setWavesMeanDepth(meanDepth);
			debugLogger.error("Mean Depth parsed: "+meanDepth);
		} 
		catch (RBRFatalException e1) {
			instrument.iwh.notifyClientProblem("Fatal Error", e1.getMessage());
		} 
		catch (RBRErrorException e1) {
			instrument.iwh.notifyClientProblem("Normal Error", e1.getMessage());
		} 
		catch (RBRWarningException e1) {
			instrument.iwh.notifyClientProblem("Warning", e1.getMessage());
		}
		catch (NumberFormatException e1) {
			// user tried to enter invalid number - ignore it
			debugLogger.error("invalid number - not storing");
		}
	}

	@Override
	public void verifyText(VerifyEvent e) 
	{
		debugLogger.error("Verifying...");
		// Disable listener so that we can modify the text to be displayed
		((Text)e.widget).removeModifyListener(this);

		// Rejected by default, so only the checks below can allow a character.
		e.doit = false;

		char myChar = e.character;
		String currentString = ((Text)e.widget).getText();

		if (Character.isDigit(myChar))
			e.doit = true;

		// allow backspace and delete
		if(myChar=='\b' || myChar=='\177')
			e.doit = true;

		// allow only one period.
		if(!currentString.contains(".")) {
			// A period is allowed only while the current text has none, so a second one is
			// rejected.
			if(myChar=='.'){ e.doit = true; }
		}

		// put the listener back in place.
		((Text)e.widget).addModifyListener(this);

		debugLogger.error("Verification done");
	}
}
