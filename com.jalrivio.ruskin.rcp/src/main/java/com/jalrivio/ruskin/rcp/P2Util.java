package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.util.PrefUtil;

/**
 * Used to check for provisioning updates
 */
public class P2Util {
	
	/**
	 * Checks for provisioning updates
	 * @param showNotFound
	 * 		Display a dialog if there are no updates
	 */
	public static void checkForUpdates(final boolean showNotFound) {
		// Without a provisioning agent, the application was not installed with update support, so
		// the check stops here and shows no dialog, even when showNotFound is true.
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(Activator.bundleContext, IProvisioningAgent.SERVICE_NAME);
		final Logger debugLogger = Log4JLogger.getClientLogger();
		if (agent == null) {
			debugLogger.info("No provisioning agent found.  This application is not set up for updates."); //$NON-NLS-1$
			return;
		}

		debugLogger.info("Going through updating plan..."); //$NON-NLS-1$
		
		ProvisioningSession session = new ProvisioningSession(agent);
		final UpdateOperation operation = new UpdateOperation(session);
		// resolveModal blocks the calling thread until the update plan is resolved; no progress is
		// reported (p2 calls done() on the monitor it is given, so it must not be null).
		IStatus status = operation.resolveModal(new NullProgressMonitor());
		// Either signal counts as "no update": the status code, or an empty list of possible
		// updates.
		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE || operation.getPossibleUpdates().length==0) {
			debugLogger.info("No update found."); //$NON-NLS-1$
			if (showNotFound) {
				PlatformUI.getWorkbench().getDisplay();
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.UpdateRuskinAction_0, Messages.UpdateRuskinAction_3 + "\n\n" + Messages.P2Util_UpdateNotification
		        		+ Messages.P2Util_UpdateNotification1 + Messages.P2Util_UpdateNotification2 + Messages.P2Util_UpdateNotification3);
				debugLogger.info("No update, the status is:" + status.getMessage()); //$NON-NLS-1$
				// The resolution status reaches the plug-in log only when showNotFound is true.
				Activator.getDefault().getLog().log(status);
			}
		} else {
			debugLogger.info("Update found..."); //$NON-NLS-1$
			// The question dialog is queued to the UI thread, so checkForUpdates returns before
			// the user answers.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
        		public void run() {
					PlatformUI.getWorkbench().getDisplay();
					boolean update = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.P2Util_0, Messages.P2UtilNewVersion);
					// The captured operation is the one resolved above, so its update plan is not
					// computed again.
					if (update) { doUpdate(showNotFound, debugLogger, operation); }
        		}
			});
		}
	}
	
		
	/**
	 * Runs the update and report the result
	 * @param showNotFound
	 *            Display a dialog if there are no updates
	 * @param debugLogger 
	 * @param operation 
	 */
	private static void doUpdate(boolean showNotFound,
			Logger debugLogger, UpdateOperation operation) {
		debugLogger.info("Updating..."); //$NON-NLS-1$
		
		UpdateRunnable updateRunnable = new UpdateRunnable(operation);
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
		try {
			// fork is true, so the update runs on a separate thread; cancelable is false, so the
			// user cannot stop it from the dialog.
			dialog.run(true, false, updateRunnable);
			
			//Wait until the progress is done
			while (!updateRunnable.finish) { Thread.sleep(100); }
			
	        debugLogger.info("Update successful"); //$NON-NLS-1$
	        // Reached only if the runnable returned without throwing, so the restart happens only
	        // after the provisioning job has been joined.
	        restart();
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps whatever the runnable's run method threw.
			debugLogger.error("Update failed: "+e.getMessage()); //$NON-NLS-1$
			PlatformUI.getWorkbench().getDisplay();
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.P2Util_0, Messages.P2UtilUpdateFailed+"\n\n" + Messages.P2Util_UpdateNotification
		        		+ Messages.P2Util_UpdateNotification1 + Messages.P2Util_UpdateNotification2 + Messages.P2Util_UpdateNotification3);
			debugLogger.debug(Messages.P2UtilUpdateFailed, e);
		} catch (InterruptedException e) {
			debugLogger.error("Update failed: "+e.getMessage()); //$NON-NLS-1$
			PlatformUI.getWorkbench().getDisplay();
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.P2Util_0, Messages.P2UtilUpdateFailed+"\n\n" + Messages.P2Util_UpdateNotification
		        		+ Messages.P2Util_UpdateNotification1 + Messages.P2Util_UpdateNotification2 + Messages.P2Util_UpdateNotification3);
			debugLogger.debug(Messages.P2UtilUpdateFailed, e);
		}
	}
	
	/**
	 * Closes the RUSKIN client after a successful update
	 */
	private static void restart() {
		Logger debugLogger = Log4JLogger.getClientLogger();
		debugLogger.info("Closing"); //$NON-NLS-1$
		// SHOW_INTRO is set before the close is queued, so the welcome page appears on the next
		// start.
		IPreferenceStore store = PrefUtil.getAPIPreferenceStore();
		//Show the welcome page on the next start
		store.setValue(IWorkbenchPreferenceConstants.SHOW_INTRO, true);

		//Close the RUSKIN client
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				
				PlatformUI.getWorkbench().getDisplay();
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.P2Util_0, Messages.P2UtilUpdateSuccessful);
				// The workbench closes only after the user dismisses the success dialog, because
				// openInformation blocks until then.
				PlatformUI.getWorkbench().close();				
			}
		});
	}
	
	/**
	 * Runnable that runs the update in a progress monitor
	 */
	private static class UpdateRunnable implements IRunnableWithProgress {
		private ProfileChangeOperation operation;
		
		/**
		 * This is a workaround required to know when the update is done
		 */
		boolean finish;
		
		public UpdateRunnable(ProfileChangeOperation operation) {
			this.operation = operation;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
		        InterruptedException {
			// finish stays false unless every step below completes; an exception from
			// getProvisioningJob or join leaves it false.
			finish = false;
			// There are 100 total work units; nothing below reports worked units against them.
			monitor.beginTask(Messages.P2Util_2, 100);
			ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
			provisioningJob.schedule();
			// join blocks this worker thread, not the UI thread, until the provisioning job ends.
			provisioningJob.join();
			IStatus result = provisioningJob.getResult();
			if (result != null && result.matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new InvocationTargetException(new CoreException(result), result.getMessage());
			}
			monitor.done();
			finish = true;
        }
	}
}
