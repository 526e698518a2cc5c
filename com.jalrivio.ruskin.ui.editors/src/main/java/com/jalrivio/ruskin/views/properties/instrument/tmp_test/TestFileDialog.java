/*
 * Opens a standalone SWT save dialog with a preset file name and extension filters, then disposes
 * the display once it closes.
 */
package com.jalrivio.ruskin.views.properties.instrument.tmp_test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class TestFileDialog {
	public static void main(String[] args) {
	    Display d = new Display ();
	    Shell s = new Shell (d);
	    FileDialog dlg = new FileDialog (s, SWT.SAVE);
	    dlg.setText ("Nothing to see");
	    dlg.setFileName("abdcdef");
	    dlg.setFilterExtensions(new String[] { "*.hex", "*.doc", ".rtf", "*.*" }); 
	    // open blocks until the user closes the dialog; the chosen path it returns is discarded.
	    dlg.open ();
	    d.dispose ();
	}

}
