/*
 * Opens the bundled MS310e manual PDF in the external browser. The PDF is found inside the manuals
 * plug-in's bundle and converted with FileLocator.toFileURL to a file-system URL, which may
 * extract it. That URL is handed to the workbench's external browser.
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

public class MS310PDFAction extends Action {
    private Logger debugLogger = Log4JLogger.getClientLogger();

	public MS310PDFAction() {
		super(Messages.MS310PDFAction_LABEL);
	}

	@Override
	public void run() {
		try {
            IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
            URL fileURL = FileLocator.find(ManualPluginActivator.getDefault()
					.getBundle(), new Path("docs/MS310eManual.pdf"),
					Collections.EMPTY_MAP);
			URL dest = null;
			try {
				// A conversion failure is only logged here, and dest stays null.
				dest = FileLocator.toFileURL(fileURL);
			} catch (IOException e) {
				debugLogger.info("Can't find the file: " + fileURL);
				e.printStackTrace();
			}

			browser.openURL(new File(dest.getPath()).toURL());
		} catch (Exception e) {
			debugLogger.info("Problem opening MS310e PDF file.");
		}

	}

}
