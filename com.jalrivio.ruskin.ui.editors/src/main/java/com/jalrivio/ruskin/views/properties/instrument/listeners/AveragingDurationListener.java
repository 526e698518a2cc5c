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

/**
 * Listener to handle users changing the averaging duration field
 */
public class AveragingDurationListener implements ModifyListener, VerifyListener {
    
    private Logger debugLogger = Log4JLogger.getClientLogger();
    protected ClientLoggerModel instrument = null;
    
    // reference to the text widget that calls this class
    Text textwidget;
    
    /**
     * constructor for this class
     *
     * @param instrument - the instrument that this listener relates to
     * @param text - reference to the text box this listener is attached to
     */
    public AveragingDurationListener(ClientLoggerModel instrument, Text text) {
        // The text parameter is not stored; both callbacks take the widget from the event instead.
        this.instrument = instrument;
    }
    
    
    /**
     * Callback method called when text is modified. Store the number.
     */
    @Override
    public void modifyText(ModifyEvent e) {
        try{
            Text t = (Text) e.widget;
        
            
                // Empty text or a value outside the int range throws NumberFormatException, which
                // is logged, and the model is left unchanged.
                int value = Integer.parseInt(t.getText());
                instrument.setAveragingDurationInSeconds(value);
                
                // Checked after storing the value; each problem is shown to the user under a
                // severity title.
                instrument.checkSchedule();
            
            
        }catch (java.lang.NumberFormatException nfe) {
            debugLogger.error("invalid number - not storing");
        }catch(RBRFatalException e1){
            instrument.iwh.notifyClientProblem("Fatal Error", e1.getMessage());
        }catch(RBRErrorException e2){
            instrument.iwh.notifyClientProblem("Normal Error", e2.getMessage());
        }catch(RBRWarningException e3){
            instrument.iwh.notifyClientProblem("Warning", e3.getMessage());
        }
    }
    
    
    /**
     * verify key actions
     * make sure only numbers can be inserted.
     *
     */
    @Override
    public void verifyText(VerifyEvent e) {
        //remove the modify listener
        Text thisText = (Text) e.widget;
        // Detached during verification and re-attached at the end; any early return between the
        // two would leave the widget without its modify listener.
        thisText.removeModifyListener(this);
        
        //assume all actions will be vetoed
        e.doit = false;
        
        char c = e.character;
        String currentText = thisText.getText();
        
        //allow numbers
        if(Character.isDigit(c)){
            e.doit = true;
        }
        
        //allow text set by code or pasted when it holds only numbers
        if(c == 0 && e.text.matches("[0-9]*")){
            e.doit = true;
        }

    
        //don't allow starting string with "0"
        if(currentText.length() == 0 && c == '0'){
            // A zero is refused only while the field is empty, so the value cannot start with a
            // leading zero.
            e.doit = false;
        }
        
        //allow backspace
        if(c == SWT.BS){
            // Character 8 is backspace; delete is not allowed here.
            e.doit = true;
        }
        
        //add the modify listener
        thisText.addModifyListener(this);
    }
}
