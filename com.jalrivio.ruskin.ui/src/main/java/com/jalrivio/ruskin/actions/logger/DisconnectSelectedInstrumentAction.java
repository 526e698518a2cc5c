package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.ui.Activator;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Action used to disconnect a new instrument to the ClientLoggerModel.
 *
 */
public class DisconnectSelectedInstrumentAction extends Action {
    private Logger debuglogger = Log4JLogger.getClientLogger();
    private int instanceNum = 0;
    private InputDialog inputDialog;
    private StructuredViewer viewer;
    private String host;
    private int port;

    /**
     * Standard Action Class constructor
     *
     * @param viewer
     *            - The viewer holding the instruments
     * @param label
     *            - Action label
     */
    public DisconnectSelectedInstrumentAction(StructuredViewer viewer, String label) {
        // This shares its command id with DisconnectInstrumentAction.
        super(label);

        setId("com.jalrivio.ruskin.command.disconnectInstrument");
        setActionDefinitionId("com.jalrivio.ruskin.command.disconnectInstrument");
        setImageDescriptor(Activator.getImageDescriptor("/icons/instrument_remove_icon.gif"));

        // The viewer is kept, so each run reads whatever is selected at that moment.
        this.viewer = viewer;
    }

    /**
     * The cast requires the viewer to hand out a StructuredSelection, otherwise
     * ClassCastException. With nothing selected, getFirstElement returns null.
     */
    public void run() {
        //Get selected instrument view
        StructuredSelection ss = (StructuredSelection) viewer.getSelection();

        //Get selected instrument object
        Object obj = ss.getFirstElement();

    }
}
