/*
 * A menu action whose run opens the workbench progress view in the active window's active page. If
 * the view cannot be created, the PartInitException is logged rather than rethrown.
 */
package com.jalrivio.ruskin.perspectives;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Developer menu: opens the workbench progress view (declared in plugin.xml) in the active page.
 */
public class ShowProgressViewAction extends Action
{
	public ShowProgressViewAction()
	{
		super(Messages.ShowProgressViewAction_SHOW_PROGRESS_VIEW);
	}

	@Override
	public void run()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try
		{
			// showView also brings the view forward if it is already open.
			window.getActivePage().showView(IPageLayout.ID_PROGRESS_VIEW);
		}
		catch (PartInitException e)
		{
			Log4JLogger.getClientLogger().error("Unable to open the progress view", e);
		}
	}
}
