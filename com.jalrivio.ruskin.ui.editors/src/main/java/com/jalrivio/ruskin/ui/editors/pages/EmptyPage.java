package com.jalrivio.ruskin.ui.editors.pages;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Class that represents a trivial page for only displaying a title line.
 */
public class EmptyPage extends FormPage
{
	private String message;
	
	/**
	 * Constructor for an empty page.
	 * 
	 * @param editor the parent FormEditor
	 * @param id the unique identifier
	 * @param title the page title
	 * @param message the text shown as the form title
	 */
	public EmptyPage(FormEditor editor, String id, String title, String message)
	{
		super(editor, id, title);
		this.message = message;
	}

	/**
	 * Only the form title is set, and nothing is added to the body, so the page shows the message
	 * without controls.
	 */
	@Override
	protected void createFormContent(IManagedForm form)
	{
		form.getForm().setText(message);
	}	
}
