/*
 * Menu action, labelled from Messages, that loads a dataset by handing off to LoadFileAction: each
 * run builds a fresh LoadFileAction, initialises it with the active workbench window and runs it.
 */
package com.jalrivio.ruskin.navigator.view.actions;

import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.ui.views.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Action to add an entry to the LOADED DATA tree organiser.
 */
public class AddDatasetAction extends Action 
{
	
	private LoadFileAction loadFileAction;
	
	public AddDatasetAction() 
	{
		super(Messages.AddDatasetAction_LOAD_DATASET);
	}
	
	@Override
	public void run() 
	{
		loadFileAction = new LoadFileAction();
		loadFileAction.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		loadFileAction.run(null);
	}
	
}
