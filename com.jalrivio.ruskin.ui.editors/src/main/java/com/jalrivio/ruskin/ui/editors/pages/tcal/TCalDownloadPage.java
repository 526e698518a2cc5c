/*
 * Adds a bath selector and an "Upload to database" checkbox to the download page, and tracks an
 * upload on a background thread. Changing either control calls the page's update(), and
 * isDownloadable passes the checkbox state and any chosen bath to the instrument while deciding
 * whether download is allowed. Starting a download in application mode launches an UploadThread.
 * The thread polls the instrument's upload progress once a second and posts progress-bar and
 * remaining-time changes to the UI thread through asyncExec. When polling stops, it re-enables the
 * download controls.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRErrorException;
import com.jalrivio.ruskin.exceptions.RBRFatalException;
import com.jalrivio.ruskin.exceptions.RBRWarningException;
import com.jalrivio.ruskin.ui.editors.pages.DownloadPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.joda.time.Duration;

public class TCalDownloadPage extends DownloadPage {


	/**
	 * The item "n/a" means no bath is chosen.
	 */
	protected Combo bath;
	protected Button uploadToDatabaseButton;

	protected String bathName;

	/**
	 * Constructor.
	 * @param editor - My editor.
	 * @param title - My title.
	 * @param description - My description
	 * @param debuglogger - My debug logger.
	 * @param pendingcount - My number of pending tests.
	 */
	public TCalDownloadPage(FormEditor editor, String title, String description, ClientLoggerModel debuglogger, Integer pendingcount){
		super(editor, title, description, debuglogger, pendingcount);
	}

	@Override
	protected void createApplicationModeSection(Composite parent){
		// Bath
		final Label bathText = new Label(parent, SWT.NONE);
		bathText.setText("Bath: ");
		bathText.setBackground(WHITE);

		Composite bathGroup = new Composite(parent, SWT.NONE);
		GridData bathGroupData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout bathGroupLayout = new GridLayout();
		bathGroupLayout.numColumns = 2;
		bathGroupLayout.makeColumnsEqualWidth = false;
		bathGroup.setLayout(bathGroupLayout);
		bathGroup.setLayoutData(bathGroupData);
		bathGroup.setBackground(WHITE);

		// Read-only, so the text is always one of the five items set below.
		bath = new Combo(bathGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		bath.setItems(new String[] {"n/a", "Bath1", "Bath2", "Bath3", "Bath4"});
		bath.setText(bath.getItem(0)); // default value = "n/a"
		bath.setEnabled(true);
		bath.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
                               TCalDownloadPage.this.update();
			}
		});
		bath.setEnabled(true);

        uploadToDatabaseButton = new Button(bathGroup,SWT.CHECK);
        uploadToDatabaseButton.setText("Upload to database");
        uploadToDatabaseButton.setEnabled(true);
        // Ticked by default, so a bath must be chosen before download unless the user unticks this
        // box.
        uploadToDatabaseButton.setSelection(true);
        uploadToDatabaseButton.setBackground(WHITE);
        uploadToDatabaseButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
            // The bath combo can only be changed while upload is ticked; its last value stays but
            // is ignored when unticked.
            bath.setEnabled(uploadToDatabaseButton.getSelection());
            TCalDownloadPage.this.update();
			}
		});
	}

	@Override
	protected boolean isDownloadable(Integer pendingTasksCount) {
            boolean isDownloadable = false;
	    // The upload flag is pushed to the instrument on every call, before the decision is made.
	    instrument.setUploadEnabled(uploadToDatabaseButton.getSelection());
            if (!uploadToDatabaseButton.getSelection()){
                if (pendingTasksCount > 0) {
                    isDownloadable = true;
                }
            }
            else {
                String bathName = bath.getText();
                boolean isBath = false;
                if (!bathName.equals("n/a")){
                    isBath = true;
                }
                if (isBath){
                    // "n/a" leaves whatever bath name the instrument already had.
                    instrument.setBathName(bathName);
                }
                if ((pendingTasksCount > 0) && (isBath)){
                    isDownloadable = true;
                }
            }
            return isDownloadable;
	}
    @Override
    protected void applicationModeDownloadSelected() throws RBRFatalException, RBRErrorException, RBRWarningException{
		 // Cleared before the thread starts, so only a progress of 100 or more sets it true again.
		 isUploadFinished = false;
		 new UploadThread().start();
	}

	/**
	 * Upload thread.
	 */
	protected class UploadThread extends Thread {

		/**
		 * Nothing shown clears this flag, so the loop ends through break, return or an exception.
		 */
		boolean isUploadInProgress = true;

		public UploadThread() {
			super("Upload Thread");
		}

    @Override
	public void run() {

		/*
		 * Upload progress monitoring loop
		 */
		try {
		    while(isUploadInProgress) {
		    	if(parent.isDisposed()) {
		    	    debugLogger.error("Parent is disposed");
		    	    return;
		    	}
		    	// Kept final so the UI runnables below can read this snapshot.
		    	final Double uploadProgress = instrument.getUploadProgress();
		    	Display display = PlatformUI.getWorkbench().getDisplay();

		    	/*
		    	 * Update upload progressbar
		    	 */
		    	display.asyncExec(new Runnable() {
		    	    @Override
				public void run() {
		    		// The runnable runs later on the UI thread, and the widgets may have been
		    		// disposed by then.
		    		if(parent.isDisposed()) {
	    	    		return;
	    	    	}
		            // intValue truncates, so 42.7 percent shows as 42.
		            progressBar.setSelection(uploadProgress.intValue());
		    	}});

		    	// Only progress strictly between 0 and 100 counts as running. A negative value
		    	// matches no branch, so polling simply continues.
		    	if(uploadProgress > 0.0 && uploadProgress < 100.0) {
		    	    final Integer timeRemaining = instrument.getUploadTimeRemaining();
		    	    // MAX_VALUE and MIN_VALUE are treated as "no estimate", and in that case both
		    	    // duration bounds are set to zero instead.
		    	    if(timeRemaining != Integer.MAX_VALUE && timeRemaining != Integer.MIN_VALUE) {
		    	        display.asyncExec(new Runnable(){
							@Override
							public void run() {
								if(parent.isDisposed()) {
									return;
								}
		                    	downloadTimeRemainingLabel.setText("Upload time remaining");
		                    	// The remaining time is in seconds, so 90 becomes 90000 ms.
		                    	remainingTime.setMaximumDuration(new Duration(timeRemaining * 1000));
		                    	remainingTime.setMinimumDuration(new Duration(0));
		                    	remainingTime.setSelection(new Duration(timeRemaining * 1000));
		            }});
		    	    } else {
		    	        display.asyncExec(new Runnable(){
							@Override
							public void run() {
								if(parent.isDisposed()) {
									return;
								}
		                    	downloadTimeRemainingLabel.setText("Upload time remaining");
		                    	remainingTime.setMinimumDuration(new Duration(0));
		                    	remainingTime.setMaximumDuration(new Duration(0));
		            }});
		    	    }
		    	} else if(uploadProgress >= 100.0) {
		    	    isUploadFinished = true;
		            debugLogger.info("Upload finished.");
		    		break;
		    	} else if(uploadProgress == 0.0) {
		            debugLogger.info("Upload cancelled.");
		            break;
		    	}
		        Thread.sleep(1000);
		    }
		}catch (Exception e) {
			debugLogger.error(e.getMessage());
		}

		/*
		 * Re-enable download controls and reset remaining time
		 */
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			@Override
			public void run() {
				if(parent.isDisposed()) {
					return;
				}
				// This runs after a finished, cancelled or failed upload alike. Only the
				// disposed-parent return inside the loop skips it.
				downloadEnable(true);
	            remainingTime.setSelection(new Duration(0));
	            remainingTime.setMinimumDuration(new Duration(0));
	            remainingTime.setMaximumDuration(new Duration(0));
		    }});
	} }

}
