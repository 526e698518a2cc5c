package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.ui.SimpleDocumentProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.texteditor.StatusTextEditor;

/**
 * A simple class used to render a text editor window
 * 
 *
 */

public class SimpleTextEditor extends StatusTextEditor {
	
	private SimpleDocumentProvider simpleDocumentProvider;

	/**
	 * Creates the editor backed by a SimpleDocumentProvider that does the actual work
	 */
	public SimpleTextEditor() {
		// The provider is kept in a field so updateEditor can reach it later. It is installed in
		// the constructor, before the editor is initialised.
		simpleDocumentProvider = new SimpleDocumentProvider();
		setDocumentProvider(simpleDocumentProvider);
	}
	

	/**
	 * Refreshes the content held by the document provider
	 * @see SimpleDocumentProvider
	 */
    public void updateEditor(){
    	try {
			simpleDocumentProvider.setDocumentContent();
		} catch (CoreException e) {
			// A failure here is printed and reported to the user in an error dialog.
			e.printStackTrace();
			ErrorDialog.openError(null, "Refresh failed",
					"The editor content could not be refreshed.", e.getStatus());
		}
  }
}
