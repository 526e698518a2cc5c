package com.jalrivio.ruskin.ui.editors.pages.mlm;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

/**
 * Continuously move the progress bar in a time interval specified by this.sleepTime
 * 
 */
public class UpdateProgressBarThread extends Thread{

	private volatile boolean continueUpdate = true; // flag to indicate if we should continue updating the progress  
	private ProgressBar progressBar; //the progress bar object
	private int increment = 1; //the increment of the process 
	/**
	 * The single-argument constructor keeps these defaults: step 1 every 1000 ms.
	 */
	private long sleepTime = 1000;//in milliseconds. The sleep between updates.

	/**
	 * 
	 * @param progressBar The progress bar to update.
	 * @param increment the increment each time progress bar updates
	 * @param sleepTime The time interval between each progress bar update.
	 */
	public UpdateProgressBarThread(ProgressBar progressBar, int increment, long sleepTime){
		this.progressBar = progressBar;
		this.increment = increment;
		this.sleepTime = sleepTime;
	}


	/**
	 * Keep updating the progress bar with an increment each time
	 * @param progressBar The progress bar to update
	 */
	public UpdateProgressBarThread(ProgressBar progressBar){
		// Only this constructor names the thread.
		super("Update progress bar");
		this.progressBar = progressBar;
	}

	
	/**
	 * Stop the updating of the progress bar
	 */
	public synchronized void stopUpdate(){
		// Takes effect after the current sleep, so one more step may be queued after this call.
		this.continueUpdate = false;
	}

	@Override
	public void run(){
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// Each pass queues one step; for example, increment 5 with sleepTime 200 advances the bar
		// by 25 per second.
		while(continueUpdate) { 
			display.asyncExec(new Runnable(){
				public void run(){
					if(!UpdateProgressBarThread.this.progressBar.isDisposed())
						UpdateProgressBarThread.this.progressBar.setSelection(UpdateProgressBarThread.this.progressBar.getSelection()+UpdateProgressBarThread.this.increment);
				}
			});

			//sleep for this interval.
			try {
				// An interrupt only cuts this sleep short; the loop runs until stopUpdate is
				// called.
				Thread.sleep(this.sleepTime);
			} catch (InterruptedException e) {
				//no op
			}

		}


	}



}
