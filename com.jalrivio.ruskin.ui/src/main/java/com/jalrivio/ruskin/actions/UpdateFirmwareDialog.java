/*
 * Lets the user choose a firmware image file and a connection port, shows the image's release
 * notes in an embedded browser, and flashes a logger on a background thread. The chosen image
 * directory, file name and last port are kept in the preference store and restored the next time
 * the dialog is built. Pressing Proceed runs okPressed, which starts a FirmwareUpdateThread for
 * the blocking flash. A ProgressUpdateThread ticks the progress bar once a second up to a fixed
 * limit, and both threads post every widget change to the UI thread through asyncIfOpen. When the
 * FACTORYAUTHENTICATION preference is set, two check boxes that exclude each other choose an image
 * packaged inside the update bundle instead of a user file.
 */
package com.jalrivio.ruskin.actions;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.update.L2Firmware;
import com.jalrivio.ruskin.update.L2FirmwareUpdater;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class UpdateFirmwareDialog extends TitleAreaDialog 
{
	/**
	 * Holds FW_IMAGE_FILES_DIR, FW_IMAGE_FILES, FW_FLASH_PORT_SELECTION and FACTORYAUTHENTICATION,
	 * so choices made here carry over to later dialogs.
	 */
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	private static final int INITIAL_WIDTH = 480;
	private static final int INITIAL_HEIGHT = 600;
	
	private Text fileText;
	private Browser releaseNotes;
	private Combo portCombo;
	/**
	 * useCurrentManlyFW and useCurrentDuoFW exist only when FACTORYAUTHENTICATION is true and are
	 * null otherwise, which is why later code tests useCurrentDuoFW for null.
	 */
	private Button okButton, cancelButton, attachFileButton, useCurrentManlyFW,useCurrentDuoFW;
	protected ProgressBar progressBar;
	/**
	 * Assigned by FirmwareUpdateThread before the flash starts, so the same thread can interrupt
	 * it once the flash returns.
	 */
	private ProgressUpdateThread progressUpdateThread;
	
	/**
	 * Replaced for each update by FirmwareUpdateThread; the failure runnable reads its error text
	 * later, on the UI thread.
	 */
	L2FirmwareUpdater updater;
	/**
	 * Written by the progress thread and read by runnables on the UI thread; each progress run
	 * resets it to 0.
	 */
	private int progressCounter = 0;
	
	public UpdateFirmwareDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}
	
	protected Control createContents(Composite parent) 
	{
		Control control = super.createContents(parent);
		
		getShell().setText("Update logger firmware");
		setTitle("Use this utility to update your logger.");
		
		return control;
	}

	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// Overall dialog area consists of one composite which contains whatever is needed for
		//  the dialog.
		//
		
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		dialogArea.setLayout(layout);

		// Add SWT stuff which will go in the dialog composite here
		//		
		createSelectFileArea(dialogArea);
		createSelectPortArea(dialogArea);
		createProgressBarArea(dialogArea);

		// The last image is stored as a directory and a file name, which are joined with the
		// platform separator; for example "C:\fw" and "a.rbrfw" give "C:\fw\a.rbrfw". An empty
		// stored name leaves the field empty.
		String fwImageSourceDir = store.getString("FW_IMAGE_FILES_DIR");
		String fwImageFilesName = store.getString("FW_IMAGE_FILES");
		if(fwImageFilesName != null && fwImageFilesName.length() > 0)
		{
			String fwImageFullPath = fwImageSourceDir + File.separator + fwImageFilesName;
			
			fileText.setText(fwImageFullPath);

			// Load the new selection
			try
			{
				// A file that cannot be parsed is only logged: its path stays in the field and the
				// notes stay blank.
				L2Firmware firmwareFile = new L2Firmware(fwImageFullPath);
				String notes = firmwareFile.getNotesAsHtml();
				// Set the contents of release notes
				releaseNotes.setText(notes);
			}
			catch(Exception e)
			{
				debugLogger.error("Error loading firmware: " + e.getMessage());
			}
		}
		
		// Return the composite
		return dialogArea;
	}
	
	protected void createButtonsForButtonBar(Composite buttonBar) 
	{
		// Creates buttons for the dialog buttons, which appear in a composite below the
		//  dialog's main composite. 
		okButton = createButton(buttonBar, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
		cancelButton = createButton(buttonBar, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		
		// JFace builds the dialog area before the button bar, so fileText already holds any
		// restored path. A restored path that no longer exists disables Proceed and shows an
		// error, while an empty field disables it without a message.
		if(fileText.getText().length() > 0)
		{
			if(new File(fileText.getText()).exists())
			{
				okButton.setEnabled(true);
			}
			else
			{
				okButton.setEnabled(false);
				setErrorMessage("The selected file cannot be found. Please select another file");
			}
		}
		else
		{
			okButton.setEnabled(false);
		}
	}
	
	private void createSelectFileArea(Composite parent) 
	{
		// Composite has the heading label inside a GroupBox
		//
		Group fileGroup = new Group(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        fileGroup.setLayoutData(gd);
		GridLayout layout = new GridLayout(1,false);
        fileGroup.setLayout(layout);
        fileGroup.setText("Specify the location of the RBR supplied update image file");
   		
        // The field is read-only, so a path can only come from the file dialog, a check box or the
        // stored preferences.
        fileText = new Text(fileGroup, SWT.LEFT | SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		fileText.setLayoutData(data);

		Composite buttonArea = new Composite(fileGroup, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonArea.setLayout(buttonLayout);
		
		attachFileButton = new Button(buttonArea, SWT.PUSH);
		attachFileButton.setText("Select file...");
		setButtonLayoutData(attachFileButton);
		
		Label releaseNotesLabel = new Label(fileGroup, SWT.NONE);
		releaseNotesLabel.setText("Release notes:");

		GridData releaseNotesLabelData = new GridData(SWT.NONE);
		releaseNotesLabel.setLayoutData(releaseNotesLabelData);

		releaseNotes = new Browser(fileGroup, SWT.BORDER);
		GridData releaseData = new GridData(GridData.FILL_BOTH);
		releaseData.grabExcessHorizontalSpace = true;
		releaseData.grabExcessVerticalSpace = true;
		releaseNotes.setLayoutData(releaseData);

		// Add listener to button
		attachFileButton.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				// The dialog opens in the directory used last time.
				String filterPath = store.getString("FW_IMAGE_FILES_DIR");
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell());
				
				fd.setText("Select file");
				String filterNames[] = { RBRFileTypeID.RBRFW.getFilterLabel()};
				String filterExt[] =   { "*." + RBRFileTypeID.RBRFW.getExtension()};
				fd.setFilterNames(filterNames);
				fd.setFilterExtensions(filterExt);
				fd.setFilterPath( filterPath );
				// open returns null when the user cancels. The stored values and the field then
				// stay unchanged, and only the Proceed state is checked again.
				String filePath = fd.open();
				if (filePath != null) 
				{
					// Directory and name are stored separately, in the same form createDialogArea
					// joins them.
					store.setValue("FW_IMAGE_FILES_DIR", fd.getFilterPath());
					store.setValue("FW_IMAGE_FILES", fd.getFileName());
					fileText.setText(filePath);

					// Load the new selection
					try
					{
						L2Firmware firmwareFile = new L2Firmware(filePath);
						String notes = firmwareFile.getNotesAsHtml();
						// Set the contents of release notes
						releaseNotes.setText(notes);
					}
					catch(Exception e)
					{
						debugLogger.error("Error loading firmware: " + e.getMessage());
					}
				
					// Clears any "cannot be found" message set when the buttons were created.
					setErrorMessage(null);
				}
				// Proceed depends only on the field being non-empty, not on whether the file
				// parsed.
				okButton.setEnabled(fileText.getText().length() > 0);
			}
		});
		
		if (store.getBoolean("FACTORYAUTHENTICATION")){
			useCurrentDuoFW = new Button(fileGroup, SWT.CHECK);
			useCurrentDuoFW.setText("Use latest RBRduo firmware");
			useCurrentDuoFW.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent event) {
					// A ticked box points the field at the bundled image, clears the other box and
					// disables file picking. The listener can reference useCurrentManlyFW because
					// it runs only after both boxes exist.
					if (useCurrentDuoFW.getSelection()){
						String duoFWInsideFileBundle = getFilePath(new Boolean(false));
						fileText.setText(duoFWInsideFileBundle);
						okButton.setEnabled(true);
						useCurrentManlyFW.setSelection(false);
						attachFileButton.setEnabled(false);
						fileText.setEnabled(false);
						// Load the new selection
						try
						{
							L2Firmware firmwareFile = new L2Firmware(getFilePath(false));
							String notes = firmwareFile.getNotesAsHtml();
							// Set the contents of release notes
							releaseNotes.setText(notes);
						}
						catch(Exception e)
						{
							debugLogger.error("Error loading firmware: " + e.getMessage());
						}
						setErrorMessage(null);
					}else{
						attachFileButton.setEnabled(true);
						fileText.setEnabled(true);
						String fwImageSourceDir = store.getString("FW_IMAGE_FILES_DIR");
						String fwImageFilesName = store.getString("FW_IMAGE_FILES");
						if(fwImageFilesName != null && fwImageFilesName.length() > 0)
						{
							String fwImageFullPath = fwImageSourceDir + File.separator + fwImageFilesName;
							fileText.setText(fwImageFullPath);
							}
					}
				}
			});
			// Mirrors the box above, but passes true to getFilePath to pick the other bundled
			// image.
			useCurrentManlyFW = new Button(fileGroup, SWT.CHECK);
			useCurrentManlyFW.setText("Use latest RBRvirtuoso Manly firmware");
			useCurrentManlyFW.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent event) {
					if (useCurrentManlyFW.getSelection()){
						String manlyFWInsideFileBundle = getFilePath(new Boolean(true));
						fileText.setText(manlyFWInsideFileBundle);
						okButton.setEnabled(true);
						useCurrentDuoFW.setSelection(false);
						attachFileButton.setEnabled(false);
						fileText.setEnabled(false);
						// Load the new selection
						try
						{
							L2Firmware firmwareFile = new L2Firmware(getFilePath(true));
							String notes = firmwareFile.getNotesAsHtml();
							// Set the contents of release notes
							releaseNotes.setText(notes);
						}
						catch(Exception e)
						{
							debugLogger.error("Error loading firmware: " + e.getMessage());
						}
						setErrorMessage(null);
					}else{
						attachFileButton.setEnabled(true);
						fileText.setEnabled(true);
						String fwImageSourceDir = store.getString("FW_IMAGE_FILES_DIR");
						String fwImageFilesName = store.getString("FW_IMAGE_FILES");
						if(fwImageFilesName != null && fwImageFilesName.length() > 0)
						{
							String fwImageFullPath = fwImageSourceDir + File.separator + fwImageFilesName;
							fileText.setText(fwImageFullPath);
							}
					}
				}
			});
		}
	}

	private void createSelectPortArea(Composite parent) 
	{
		Group portGroup = new Group(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        portGroup.setLayoutData(gd);
		GridLayout layout = new GridLayout(1,false);
        portGroup.setLayout(layout);
        portGroup.setText("Specify the port to which your logger is connected");

		// DROP_DOWN without READ_ONLY lets the user type a port name, and okPressed passes
		// whatever text the combo holds.
		portCombo = new Combo(portGroup, SWT.DROP_DOWN);

		// Get an array of active ports
		Object[] transports = RBRManager.getInstance().getTransportsStatus();
		String[] availPorts = new String[transports.length];

		String lastPort = store.getString("FW_FLASH_PORT_SELECTION");
		
		for(int entry = 0; entry < availPorts.length; entry++)
		{
			// Each transport status is itself an Object[] whose first element is the transport
			// name.
			Object[] elements = (Object[]) transports[entry];
			
			// First element is the transport name (eg "COM1") 
			availPorts[entry] = (String)elements[0];
		}

		// Sort
		Arrays.sort(availPorts);

		// HID always comes first, followed by the sorted ports
		String[] availablePorts = new String[availPorts.length + 1];
		availablePorts[0] = "HID";
		// The selection defaults to index 0 (HID) when the stored port is absent, and a stored
		// "HID" also maps to 0 because the search starts at index 1. For example, ports COM3 and
		// COM1 sort to items HID, COM1, COM3, and a stored COM3 selects index 2.
		Integer lastPortInt = 0;

		for(int entry = 0; entry < availPorts.length; entry++)
		{
			availablePorts[entry+1] = availPorts[entry];
			if(availablePorts[entry+1].equals(lastPort))
				lastPortInt = entry+1;
		}
		portCombo.setItems(availablePorts);
		portCombo.select(lastPortInt);
	}
	
	private void createProgressBarArea(Composite parent) 
	{
		progressBar = new ProgressBar(parent, SWT.SMOOTH);
		// ProgressUpdateThread replaces this maximum for each update with its number of seconds.
		progressBar.setMaximum(100);
		// The bar stays hidden until an update starts.
		progressBar.setVisible(false);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(layoutData);
	}
	
	protected Point getInitialSize() 
	{
		return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	public void okPressed() 
	{
		String filename = fileText.getText();

		// Index 0 is the prepended HID entry. Any other index, including -1 for a typed name,
		// takes the serial branch. The choice is stored for the next dialog.
		if(portCombo.getSelectionIndex() ==0)
		{
			// HID
			store.setValue("FW_FLASH_PORT_SELECTION", "HID");
			new FirmwareUpdateThread(filename).start();
		}
		else
		{
			// Serial port
			String portName = portCombo.getText();
			store.setValue("FW_FLASH_PORT_SELECTION", portName);
			new FirmwareUpdateThread(portName, filename).start();
		}

		// Proceed stays disabled until FirmwareUpdateThread re-enables it after the flash ends.
		okButton.setEnabled(false);
	}

	/**
	 * Resolves a bundled image to a local file path; FileLocator.toFileURL may first extract it
	 * from a packed bundle into a cache. The result is null if that step throws IOException.
	 */
	private String getFilePath(Boolean manly){
		String result = null;
        //Find the firmware file inside the Bundle
        Bundle bundle = com.jalrivio.ruskin.update.Activator.getDefault().getBundle();
        URL fileURL;
		if (manly){
			fileURL = FileLocator.find(bundle, new Path("/L2Firmware/manly.rbrfw"), Collections.EMPTY_MAP);
		}else{
			fileURL = FileLocator.find(bundle, new Path("/L2Firmware/firmware.rbrfw"), Collections.EMPTY_MAP);
		}		
		try {
			result = FileLocator.toFileURL(fileURL).getPath();
			// Drop the leading slash in front of a Windows drive path
			if(isWindows() && result.substring(0, 1).equals("/") ){
				result = result.substring(1);
			}
		} catch (IOException e) {
			debugLogger.info("Can't find the file ");
		}
		return result;
	}
	
	public static boolean isWindows() {
		// A plain substring test on the os.name system property.
		String os = System.getProperty("os.name");
		if (os.contains("Windows"))
			return true;
		else
			return false;
	}
	
	/**
	 * Posts r to the UI thread, where it runs only if the dialog is still open. The progress bar
	 * stands for the dialog's widgets: it, okButton and the other controls are disposed together
	 * with the dialog.
	 */
	private void asyncIfOpen(Display display, Runnable r) {
		// The disposed check runs on the UI thread when the runnable executes, because the dialog
		// may close between posting and running.
		display.asyncExec(() -> { if (!progressBar.isDisposed()) r.run(); });
	}

	/**
	 * A null port means HID. flash() blocks, so it runs here and not on the UI thread, and every
	 * widget change is posted with asyncIfOpen.
	 */
	private class FirmwareUpdateThread extends Thread {
		String filename = null;
		String port = null;
		
		public FirmwareUpdateThread(String filename) {
			this.filename = filename;
		}
		
		public FirmwareUpdateThread(String port, String filename) {
			this.filename = filename;
			this.port = port;
		}

		public void run() {
			// This thread has no Display of its own, so the display is taken from the workbench.
			Display display = PlatformUI.getWorkbench().getDisplay();
			Boolean updateOk = false;
			// This local value is the number of one-second ticks the progress bar allows; it is
			// separate from the progressCounter field.
			Integer progressCounter = 15;
			
			if(port == null) {
				//HID update: allow 15 seconds of progress
				progressCounter = 15;
				updater = new L2FirmwareUpdater(filename);
			}
			else {
				//Serial port update: allow 25 seconds of progress
				progressCounter = 25;
				updater = new L2FirmwareUpdater(port,filename);
			}
			
			try {
				// The progress thread measures elapsed time rather than actual flash progress. If
				// the flash takes longer, the bar stops at its maximum.
				progressUpdateThread = new ProgressUpdateThread(progressCounter);
				progressUpdateThread.start();
				if(updater.flash()) {
					asyncIfOpen(display, new Runnable() { public void run() {setMessage("Update completed successfully.",IMessageProvider.INFORMATION);} });
				}
				else {
					// A false result from flash reports the updater's own error text.
					asyncIfOpen(display, new Runnable() { public void run() {setErrorMessage(	updater.getError()); } });
				}
			} catch (InterruptedException e) {
				asyncIfOpen(display, new Runnable() { public void run() {setErrorMessage(	e.getMessage()); } });
			} catch (IOException ioException) {
				asyncIfOpen(display, new Runnable() { public void run() {setErrorMessage(	ioException.getMessage()); } });
			}
			
			// Runs after success and after both caught failures. With the check boxes present,
			// file picking and the port list stay disabled while a bundled image is ticked.
			asyncIfOpen(display, new Runnable() { 
				public void run() {
					okButton.setEnabled(true);
					if(useCurrentDuoFW!=null){
						useCurrentDuoFW.setEnabled(true);
						useCurrentManlyFW.setEnabled(true);
						attachFileButton.setEnabled(!useCurrentDuoFW.getSelection() && !useCurrentManlyFW.getSelection());
						portCombo.setEnabled(!useCurrentDuoFW.getSelection() && !useCurrentManlyFW.getSelection());
					}else{
						attachFileButton.setEnabled(true);
						portCombo.setEnabled(true);
					}
				} 
			});
			//stop the progress thread now that the update has finished
			progressUpdateThread.interrupt();
		}
	}
	
	 // Class for monitoring updating progress
	private class ProgressUpdateThread extends Thread
	{
		Integer timer = null;
		
		public ProgressUpdateThread(Integer timer){
			this.timer = timer;
		}
		
		public void run()
		{
			// Resetting the shared field lets each update start the bar from zero.
			progressCounter = 0;

			final Display display = PlatformUI.getWorkbench().getDisplay();
			
			asyncIfOpen(display, new Runnable() 
			{ 
				public void run() 
				{
					setErrorMessage(null);
					setMessage("Do not disconnect your logger during the update process...", IMessageProvider.WARNING);
					// The maximum equals the number of seconds, so a serial update (25) fills the
					// bar in 25 one-second steps.
					progressBar.setMaximum(timer);	
					progressBar.setVisible(true);
					attachFileButton.setEnabled(false);	
					portCombo.setEnabled(false);				
					if(useCurrentDuoFW!=null){
						useCurrentDuoFW.setEnabled(false);
						useCurrentManlyFW.setEnabled(false);
					}
				} 
			});

			// The loop ends after timer ticks even if the flash is still running, or earlier when
			// an interrupt breaks out of the sleep.
			while(progressCounter < timer)
			{			
				asyncIfOpen(display, new Runnable() 
				{ 
					public void run() 
					{
						// The runnable reads the field when it runs on the UI thread, which may
						// already be past the tick that posted it.
						progressBar.setSelection(progressCounter);
					} 
				});
				
				try 
				{
					Thread.sleep(1000);
					++progressCounter;
				}
				catch (InterruptedException e) 
				{
					break;
				}
			}
			
			asyncIfOpen(display, new Runnable() 
			{ 
				public void run() 
				{
					// The bar is hidden whether the loop finished or was interrupted.
					progressBar.setVisible(false);
				} 
			});
		}
	}
}
