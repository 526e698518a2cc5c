/*
 * Menu and toolbar action whose run asks the RBRManager singleton to refresh the serial server;
 * its label and tool tip come from the localized Messages class.
 */
package com.jalrivio.ruskin.actions.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.Activator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action used to search for instruments by refreshing the serial server.
 *
 */
public class SearchForInstrumentsAction extends Action {
    /**
     * Static fields are set when the class loads, before any constructor runs, so the super call
     * below can already use the localized text.
     */
    private static String SEARCH_MENU_ITEM = Messages.SearchForInstrumentsAction_SEARCH_MENU_ITEM;
    private static String SEARCH_TOOL_TIP = Messages.SearchForInstrumentsAction_SEARCH_TOOL_TIP;
    private final IWorkbenchWindow window;

    private Logger debuglogger = Log4JLogger.getClientLogger();

    /**
     * Standard Action Class constructor
     *
     * @param window
     *            - A reference to the parent window or null if none
     */
    public SearchForInstrumentsAction(IWorkbenchWindow window) {
        super(SEARCH_MENU_ITEM);
        this.window = window;
        setId("com.jalrivio.ruskin.command.searchforInstruments");
        setActionDefinitionId("com.jalrivio.ruskin.command.searchforInstruments");
        setImageDescriptor(Activator.getImageDescriptor("icons/navigator/arrow_refresh.png"));
        setToolTipText(SEARCH_TOOL_TIP);
    }

    /**
     * Final, so a subclass cannot change what the action does; the refresh request is made
     * directly on the thread that runs the action.
     */
    public final void run() {
        debuglogger.info("Requesting serial server refresh...");
        RBRManager.getInstance().refreshSerialServer();
    }
}
