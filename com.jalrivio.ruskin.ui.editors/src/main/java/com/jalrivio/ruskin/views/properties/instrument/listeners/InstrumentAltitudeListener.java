/*
 * Keeps a text field and the instrument's waves instrument height in step. verifyText accepts only
 * digits, backspace, delete and one decimal point. modifyText parses the field as a double and
 * passes it to setWavesInstrumentHeight. RBR exceptions from the model are reported through
 * instrument.iwh with a severity title, while unparsable text is only logged and not stored.
 */
package com.jalrivio.ruskin.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class InstrumentAltitudeListener implements ModifyListener, VerifyListener {
    private Logger debugLogger = Log4JLogger.getClientLogger();
    protected ClientLoggerModel instrument = null;

    // reference to the text widget that calls this class
    Text textwidget;

    /**
     * constructor for this class
     *
     * @param instrument - the instrument that this listener relates to
     */
    public InstrumentAltitudeListener(ClientLoggerModel instrument) {
        // Only the instrument is kept; textwidget stays null, and each handler takes its widget
        // from the event instead.
        this.instrument = instrument;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        try{
            Text t = (Text) e.widget;

            // Text such as "12.5" or ".5" parses, but an empty field or a lone "." throws
            // NumberFormatException, so the setter is not called for that text.
            Double value = Double.parseDouble(t.getText());
            instrument.setWavesInstrumentHeight(value);

            // The parsed value is written to the client log at error level.
            debugLogger.error("Instrument altitude parsed: " + value);
        }catch(RBRFatalException e1){
            instrument.iwh.notifyClientProblem("Fatal Error", e1.getMessage());
        }catch(RBRErrorException e2){
            instrument.iwh.notifyClientProblem("Normal Error", e2.getMessage());
        }catch(RBRWarningException e3){
            instrument.iwh.notifyClientProblem("Warning", e3.getMessage());
        }catch (java.lang.NumberFormatException nfe) {
            debugLogger.error("invalid number - not storing");
        }


    }

    @Override
    public void verifyText(VerifyEvent e) {
        //remove the modify listener
        Text thisText = (Text) e.widget;
        thisText.removeModifyListener(this);

        //assume all actions will be vetoed
        e.doit = false;

        // Text set by code or pasted arrives with character 0, which passes none of the tests
        // below, so such changes are vetoed.
        char c = e.character;
        String currentText = thisText.getText();

        // -- 0-9 --
        if(Character.isDigit(c)){
            e.doit = true;
        }

        // -- Backspace --
        if(c == SWT.BS){
            e.doit = true;
        }

        // -- Backspace or delete --
        if(c == SWT.BS || c == SWT.DEL){
            // Deletion keys are accepted whatever the current text holds.
            e.doit = true;
        }

        // -- Decimal point if new point --
        if(!currentText.contains(".") && c == '.'){
            // A point is accepted only when the text has none yet, so "12" can become "12." but a
            // second point is vetoed; no minus sign is accepted, so only non-negative values can
            // be typed.
            e.doit = true;
        }

        //add the modify listener
        thisText.addModifyListener(this);
    }

}
