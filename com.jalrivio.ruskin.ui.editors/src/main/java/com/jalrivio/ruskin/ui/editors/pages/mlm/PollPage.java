package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.editors.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Editor page that runs a poll on the MLM model in the background and shows the results as text.
 */
public class PollPage extends FormPage {

	/**
	 * Runs one poll. It blocks this worker, not the UI, and always restores the button, progress
	 * bar and leave flag when done.
	 */
	protected class PollThread extends Thread{
		@Override
		public void run(){					
			Object pollingResults[] = null;
			try {
				PollPage.this.model.startPolling();
				
				// Checks the model once a second; there is no timeout, so a poll that never
				// finishes keeps the page locked.
				while(!PollPage.this.model.isPollingFinished()){
					Thread.sleep(1000);
				}
				pollingResults = PollPage.this.model.getPollingResults();
			} catch (Exception e){ 
				// On any failure the error text becomes the result, so the loop below still runs and
				// the UI is restored showing the error.
				if(e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				pollingResults = new Object[]{ e.toString() };
			}
			StringBuffer sb = new StringBuffer();
			sb.append("");
			for(Object o:pollingResults){
				// Each result must be a String; they are joined with no separator.
				sb.append((String)o);
			}
			final String result = sb.toString();
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

				public void run() {
					if(PollPage.this.pollContentText.isDisposed())
						return;
					
					if(result  == null)				
						return;
					
					PollPage.this.pollContentText.setText(result);	
					PollPage.this.progressBar.setVisible(false);
					PollPage.this.pollButton.setEnabled(true);
					// Only reset here; until the poll ends, canLeaveThePage refuses to leave.
					PollPage.this.canLeavePage = true;
				}
				
			});
		}
	}
	
	/**
	 * Display.getCurrent() is null off the UI thread, so this page must be constructed on the
	 * display thread.
	 */
	private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private ClientMLMModel model;
	
	protected Text pollContentText;
	protected ProgressBar progressBar;
	protected Button pollButton;
	
	private boolean canLeavePage = true; //flag to indicate if the use can leave this page
	
	public PollPage(FormEditor editor, ClientMLMModel model){
		
		super(editor, "Poll", Messages.MLMPollPageTitle); //$NON-NLS-1$
		this.model = model;
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {	

		ScrolledForm form = managedForm.getForm();
		
	    // The parent has to have a GridLayout composite
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        //This composite fills the entire area under the form header.
        Composite composite = new Composite(form.getBody(), SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);        
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackground(colorWhite);
		
		form.setContent(composite);
		
		Label pollOutputlabel = new Label(composite, SWT.NONE);
		pollOutputlabel.setText(Messages.MLMPollingOutput);
		pollOutputlabel.setBackground(colorWhite);

		// This is the data area text.
		this.pollContentText = new Text(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData pollContentTextData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		this.pollContentText.setEditable(false);
		this.pollContentText.setBackground(this.colorWhite);
		pollContentTextData.grabExcessVerticalSpace = true;
		pollContentTextData.grabExcessHorizontalSpace = true;
		this.pollContentText.setLayoutData(pollContentTextData);
		this.pollContentText.setText(""); //$NON-NLS-1$
	
		this.createProgressBar(composite);
		
		this.pollButton = new Button(composite, SWT.PUSH);
		// The padding spaces widen the button around the localized label.
		this.pollButton.setText("        "+Messages.MLMPollNow+"        "); //$NON-NLS-1$
		this.pollButton.addSelectionListener(new SelectionAdapter(){
			
			@Override	
			public void widgetSelected(SelectionEvent e){
				pollButtonSelected();
			}
		});
	}
	
	/**
	 * Creates the progress bar ui object.
	 * @param parent - Composite The parent composite which contains the progress bar.
	 */
	private void createProgressBar(Composite parent){
		// Indeterminate bar, hidden until a poll starts and hidden again when it ends.
		this.progressBar = new ProgressBar(parent, SWT.SMOOTH|SWT.INDETERMINATE);
		GridData pbData = new GridData(GridData.FILL_HORIZONTAL);
		pbData.horizontalSpan = 1;
		pbData.grabExcessHorizontalSpace = true;
		pbData.heightHint = 10;
		this.progressBar.setLayoutData(pbData);
		this.progressBar.setVisible(false);
	}
	
	/**
	 * Handles the click of the "Poll Now" button.
	 * It kicks off a background thread to perform the poll operation, and set the progress accordingly. 
	 */
	private void pollButtonSelected(){					
		// Clears old output and disables the button first, so a second poll cannot start while one
		// runs.
		this.pollContentText.setText(""); //$NON-NLS-1$
		PollPage.this.pollButton.setEnabled(false);
		this.progressBar.setVisible(true);
		
		// Keeps the user on this page until the poll thread sets this back to true.
		this.canLeavePage = false;
		
		new PollThread().start();		
	}	
	
	@Override
	public boolean canLeaveThePage(){
		// While a poll runs, leaving is refused without consulting the superclass.
		if(this.canLeavePage)
			return super.canLeaveThePage();
		else
			return false;
	}
	
}
