/*
 * Opens the user feedback dialog, using the workbench window's shell as its parent. The same id
 * serves as action id and command definition id, so bindings to that command trigger this action.
 * The public static employeeName, employeePassword and supportTypeIndex fields are shared by every
 * instance and are not read here.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class UserFeedbackAction extends Action
{
	public static String employeeName = "";
	public static String employeePassword = "";
	public static int supportTypeIndex = 0;
	
	private final IWorkbenchWindow window;
	
	public UserFeedbackAction(final IWorkbenchWindow window) 
	{
		super(Messages.UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE + "...");
		this.window = window;
		this.setId("com.jalrivio.ruskin.command.userFeedback");
		this.setActionDefinitionId("com.jalrivio.ruskin.command.userFeedback");
	}

	public UserFeedbackAction()
	{
		this.window = null;
	}

	/**
	 * Opens the user feedback dialog.
	 */
	public void run() 
	{
		// The window's shell serves as the dialog's parent.
		Shell parent = window.getShell();
		UserFeedbackDialog dialog = new UserFeedbackDialog(parent);
		dialog.open();
	}
}
