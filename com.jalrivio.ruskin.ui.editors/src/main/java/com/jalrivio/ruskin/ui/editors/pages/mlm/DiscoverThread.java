package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.core.mlm.ClientMLMModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

/**
 * The long time task of discover SSMs should be executed in a background thread in order to avoid UI freezing 
 * 
 */
public class DiscoverThread extends Thread {

	private MLMHemPage hemPage = null;
	private SSMPage ssmPage = null;

	private ClientMLMModel model = null;

	private ProgressBar progressBar = null;

	private Exception error = null;

	/**
	 * Creates a thread that does the discovery operations on the HemPage
	 * @param page - MLMHemPage The page provide the UI objects to be processed during discover
	 */
	public DiscoverThread(MLMHemPage page){
		// Exactly one of hemPage and ssmPage is set, depending on the constructor; run() uses that
		// to decide which page to finish first.
		super("Discover");
		this.hemPage = page;
		this.model = page.getModel();
		this.progressBar = page.getProgressBar();
	}

	/**
	 * Creates a thread that does the discovery operations on the SSM page
	 * @param page - SSMPage The page provide the UI objects to be processed during discover
	 */
	public DiscoverThread(SSMPage page){
		super("Discover");
		this.ssmPage = page;
		this.model = page.getModel();
		this.progressBar = page.getProgressBar();
	}


	@Override
	public void run(){
		try {
			this.model.startSSMDiscovery();
			// Checks once a second until the model reports discovery done, queueing one progress
			// bar step per pass.
			while(!this.model.isSSMDiscoveryFinished()){
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
					public void run() {
						if(DiscoverThread.this.progressBar.isDisposed())
							return;
						DiscoverThread.this.progressBar.setSelection(DiscoverThread.this.progressBar.getSelection()+1);					}					
				});
				Thread.sleep(1000);
			}

			//Discover finished, read the channel information
			this.model.readSSMChannels();

		} catch (Exception e) {
			 e.printStackTrace();
			 this.error = e;
		}

		//After the long time discover operation we need to update the UI
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				// The page that started discovery is refreshed first, then the other page in the
				// same editor is told.
				if(DiscoverThread.this.hemPage!=null){
					if(DiscoverThread.this.hemPage.getSSMList().isDisposed()){
						return;
					}
					DiscoverThread.this.hemPage.discoverFinished();
					
					//alert the SSM page
					alertSSMPage();
				}
				else if(DiscoverThread.this.ssmPage!=null){
					if(DiscoverThread.this.ssmPage.getSSMList().isDisposed())
						return;
					DiscoverThread.this.ssmPage.discoverFinished();

					//alert the HEM page
					alertHEMPage();		
				}				
				if(DiscoverThread.this.error!=null && !DiscoverThread.this.progressBar.isDisposed()){
					MessageBox box = new MessageBox(DiscoverThread.this.progressBar.getShell(), SWT.ICON_ERROR | SWT.OK);
					box.setText("Discover");
					box.setMessage("Discovery failed: " + DiscoverThread.this.error);
					box.open();
				}
			}
		});
	}

	/**
	 * Notify the SSM page about the finishing of discover
	 */
	private void alertSSMPage(){
		// The SSM page may not exist in the editor yet, or its list may be gone; only a live list
		// is refreshed.
		SSMPage ssmPage = (SSMPage)this.hemPage.getEditor().findPage(SSMPage.ID);
		if(ssmPage!=null && ssmPage.getSSMList()!=null && !ssmPage.getSSMList().isDisposed()){
			ssmPage.discoverFinished();
		}
	}

	/**
	 * Notify HEM page about the finishing of discover
	 */
	private void alertHEMPage(){
		MLMHemPage hemPage= (MLMHemPage)this.ssmPage.getEditor().findPage(MLMHemPage.ID);
		if(hemPage!=null && hemPage.getSSMList()!=null && !hemPage.getSSMList().isDisposed()){
			hemPage.discoverFinished();
		}
	}

}
