/*
 * Manages the workbench lifecycle. It gives each new window an ApplicationWorkbenchWindowAdvisor,
 * turns off state saving, registers a DebugConsole and names the first perspective. After the
 * workbench closes, postShutdown runs shutdown() inside a progress dialog on a worker thread. Any
 * failure is collected into a MultiStatus, then shown and logged.
 */
package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.bridge.L1ProxyManager;
import com.jalrivio.ruskin.bridge.L2ProxyManager;
import com.jalrivio.ruskin.bridge.MLMProxyManager;
import com.jalrivio.ruskin.consoles.DebugConsole;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;

/**
 * This workbench advisor creates the window advisor, and specifies
 * the perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

	public void initialize(IWorkbenchConfigurer configurer) {
		// With saving off, window layout and open parts are not kept between sessions, so every
		// launch opens the perspective named by getInitialWindowPerspectiveId.
		configurer.setSaveAndRestore(false);
		IConsole[] console = new IConsole[1];
		console[0] = new DebugConsole();
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(console);
	}

	public String getInitialWindowPerspectiveId() {
		return "com.jalrivio.ruskin.perspectives.Instrument";
	}
	
	
	public void postShutdown()
	{
		super.postShutdown();
		
		// Gathers shutdown errors; it stays OK unless one of the catch blocks below merges an
		// ERROR status into it.
		MultiStatus multiStatus = new MultiStatus("com.jalrivio.ruskin.rcp",1,"shutting down RBR server",null);
		final ProgressMonitorJobsDialog dialog = new ProgressMonitorJobsDialog(null){
			
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// The cancel button exists only after the superclass has built the button bar, so
				// the listener is attached here and not earlier.
				registerCancelButtonListener();
			}
			
			public void registerCancelButtonListener(){
				cancel.addSelectionListener(new SelectionListener(){

					public void widgetSelected(SelectionEvent e) {
						// Clears the sub-task text when cancel is pressed; the listener itself
						// does not stop the shutdown.
						subTaskLabel.setText("");
					}

					public void widgetDefaultSelected(
							SelectionEvent e) {
						
					}
					
				});
			}
		};
    	 IRunnableWithProgress runnable = new IRunnableWithProgress(){

			public void run(IProgressMonitor progressMonitor) {
				IProgressMonitor progressMonitorWrapper = new ProgressMonitorWrapper(progressMonitor){
					// toggles whether the dialog can be cancelled depending on the work reported so far
					private double total = 0;
					public void internalWorked(double work) {
						super.internalWorked(work);
						total += work;
						updateProgressDetails();	
					}


					public void worked(int work) {
						super.worked(work);
						total += work;
						updateProgressDetails();
					}
					

					private void updateProgressDetails() {
						if(!isCanceled())
						{
							if(total==4)
							{
								subTask("Canceling");
								dialog.setCancelable(true);
							}
						}
						if(total ==5)
						{
							subTask("");
							dialog.setCancelable(false);
						
						}
						
					}
    			};// end of progress monitor
    			// Runs on the dialog's worker thread; a runtime exception from any manager ends
    			// the sequence and reaches postShutdown wrapped in an InvocationTargetException.
    			shutdown();
    			
			}; //method from IRunnableWithProgress
    		};//end of anonymous class implementing runnable
	 
	        try {
	        	// fork=true runs the shutdown off the UI thread so the dialog can repaint;
	        	// cancelable=false starts it without an enabled cancel button.
	        	dialog.run(true,false,runnable);
	        } catch (InvocationTargetException exception) {
	        	// getTargetException unwraps the exception shutdown() actually threw, so the
	        	// status carries the real cause.
	        	multiStatus.merge(new Status(Status.ERROR, "com.jalrivio.ruskin.rcp", 1, "Internal Error", exception.getTargetException()));
	        } catch (InterruptedException interruptedException) {
	        	multiStatus.merge(new Status(Status.ERROR, "com.jalrivio.ruskin.rcp", 1, "Internal Error", interruptedException));
	        }
	        
	        if (!multiStatus.isOK())
	        {
	        	// The parent is null because the workbench windows are already closed here; the
	        	// mask shows both warning and error children.
	        	ErrorDialog.openError(null, "Error when shutting down RBR Server", null, multiStatus, Status.WARNING | Status.ERROR);
	        	
	        	// also log this error
	        	Activator.getDefault().getLog().log(multiStatus);
	        }
		
	}
	
	protected void shutdown(){
		// Stops the RBR server first, then the L2, L1 and MLM proxy managers in that order; an
		// exception from one skips the rest.
		RBRManager.getInstance().shutdown();
		L2ProxyManager.getInstance().shutdown();
		L1ProxyManager.getInstance().shutdown();
		MLMProxyManager.getInstance().shutdown();
	}
}
