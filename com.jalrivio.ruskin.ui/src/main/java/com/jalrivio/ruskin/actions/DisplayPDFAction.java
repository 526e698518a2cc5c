/*
 * Menu action that opens the bundled general manual PDF in the workbench's external browser. run
 * locates docs/Manual.pdf in the manuals bundle, converts the bundle URL into a local file URL
 * through FileLocator, and hands it to the browser; failures are logged and never reach the
 * caller.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.manuals.ManualPluginActivator;
import com.jalrivio.ruskin.ui.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class DisplayPDFAction extends Action{

	/**
	 * The logger.
	 */
	private Logger debugLogger = Log4JLogger.getClientLogger();

    /**
     * Constructor.
     */
    public DisplayPDFAction() {
        super(Messages.DisplayPDFAction_PDF_DOCUMENTATION);
    }

    /**
     * Opens the manual PDF in the external browser.
     */
    @Override
	public void run() {
    	try {
            IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
        		.getExternalBrowser();

    		URL url = FileLocator.find(ManualPluginActivator.getDefault().getBundle(), new Path("docs/Manual.pdf"), Collections.EMPTY_MAP);
    		URL fileUrl = null;
    		
    		try {
    			// A failed conversion leaves fileUrl null, so the openURL line below throws and
    			// the outer catch records the problem as an info message.
    			fileUrl = FileLocator.toFileURL(url);
    		} catch (IOException e) {
    			debugLogger.info("Can't find the file: " + url);
    			e.printStackTrace();
    		}
    		
    		browser.openURL(new File(fileUrl.getPath()).toURL());
    	} catch (Exception e) {
    		debugLogger.info("Problem opening PDF file.");
    	}

    }

}
