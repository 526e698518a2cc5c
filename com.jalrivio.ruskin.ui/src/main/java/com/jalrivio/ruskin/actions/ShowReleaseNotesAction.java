package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action tied to one workbench window. The intro opens in that window, not necessarily in the
 * active one.
 */
public class ShowReleaseNotesAction extends Action
{
	private final IWorkbenchWindow window;
	
    /**
     * Constructor
     * 
     * @param window - the workbench window for which the action was created
     */
    public ShowReleaseNotesAction(IWorkbenchWindow window)
    {
        super(Messages.ShowReleaseNotesAction_RELEASE_NOTES);
        this.window = window;
        // This id identifies the action among the workbench window's contributions.
        setId("com.jalrivio.ruskin.command.showReleaseNotes"); //$NON-NLS-1$
    }
    
    /**
     * Runs the action, Show the Eclipse UI welcome screen in full (non-standby) mode
     */
    public void run()
    {
        PlatformUI.getWorkbench().getIntroManager().showIntro(window, false);  
    }
}
