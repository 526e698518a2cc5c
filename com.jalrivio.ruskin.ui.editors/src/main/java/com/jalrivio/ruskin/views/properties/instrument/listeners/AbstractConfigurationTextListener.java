package com.jalrivio.ruskin.views.properties.instrument.listeners;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * An extensible class for configuration text listeners
 *
 * This class won't function on its own. modifyText() and verifyText() need to
 * be provided.
 *
 */
public abstract class AbstractConfigurationTextListener implements
        ModifyListener, VerifyListener {
    private Logger debugLogger = Log4JLogger.getClientLogger();
    /**
     * Subclasses reach the instrument through this protected field.
     */
    protected ClientLoggerModel instrument = null;

    // reference to the text widget that calls this class
    Text textwidget;

    /**
     * constructor for this class
     *
     * @param instrument - the instrument that this listener relates to
     * @param textwidget - the target widget for this class
     */
    public AbstractConfigurationTextListener(ClientLoggerModel instrument, Text textwidget) {
        // The widget is kept so enable and disable can attach and detach both listener roles on
        // it.
        this.instrument = instrument;
        //widget
        this.textwidget = textwidget;
    }


    /**
     * WARNING - this class only provides an empty modifyText method
     * the listener won't work without it being overridden
     */
    @Override
    public void modifyText(ModifyEvent e) {
        //does nothing here
        //will not function without overriding this method
    }

    /**
     * WARNING - this class only provides an empty verifyText method
     * the listener won't work without it being overridden
     */
    @Override
    public void verifyText(VerifyEvent e) {
        //does nothing here
        //will not function without overriding this method
    }

    /**
     * enables this listener with the textwidget provided in the constructor
     */
    public void enable(){
        // Any failure is logged by its message only and not rethrown, so a failed registration
        // leaves the widget without this listener.
        try{
            textwidget.addModifyListener(this);
            textwidget.addVerifyListener(this);
        }catch(Exception e){
            debugLogger.error(e.getMessage());
        }
    }

    /**
     * disables this listener with the textwidget provided in the constructor
     */
    public void disable(){
        // Removal failures are likewise only logged.
        try{
            textwidget.removeModifyListener(this);
            textwidget.removeVerifyListener(this);
        }catch(Exception e){
            debugLogger.error(e.getMessage());
        }
    }
}
