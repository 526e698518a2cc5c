/*
 * Adds a bath chooser and an upload-to-database checkbox to the inherited download page, and
 * decides whether a download may start from them. Every change to either control calls update().
 * isDownloadable pushes the upload flag, and the chosen bath when there is one, onto the shared
 * instrument model before giving its answer.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * L2 T Cal Download Page
 *
 */
public class L2TCalDownloadPage extends L2DownloadPage {
	
	/*
	 * GUI
	 */
	protected Combo bath;
	protected Button uploadToDatabaseButton;
	
	protected String bathName;
	
	public L2TCalDownloadPage(FormEditor editor, String id, String title, ClientL2Model model) {
		super(editor, id, title, model);
	}
	
	/**
	 * Creates a section to choose the calibration bath and whether the
	 * downloaded data is uploaded to the database.
	 * 
	 * @param parent the form to place the section in
	 */
	@Override
	protected void createApplicationModeSection(Composite parent) {
		Label bathLabel = new Label(parent, SWT.NONE);
		bathLabel.setText("Bath: ");
		bathLabel.setBackground(WHITE);
		Composite box = new Composite(parent, SWT.NONE);
		GridData boxData = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout boxLayout = new GridLayout();
		boxLayout.numColumns = 2;
		boxLayout.makeColumnsEqualWidth = false;
		box.setLayout(boxLayout);
		box.setLayoutData(boxData);
		box.setBackground(WHITE);
		// Read-only, so the text can only be one of the listed items; "n/a" is the first item and
		// stands for no bath chosen.
		bath = new Combo(box, SWT.DROP_DOWN | SWT.READ_ONLY);
		bath.setItems(new String[] { "n/a", "Bath1", "Bath2", "Bath3", "Bath4" });
		bath.setText(bath.getItem(0));
		bath.setEnabled(true);
		// Changing the bath calls update() so the page can re-check whether downloading is
		// allowed.
		bath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				update();
			}
		});
		bath.setEnabled(true);
		uploadToDatabaseButton = new Button(box, SWT.CHECK);
		uploadToDatabaseButton.setText("Upload to database");
		uploadToDatabaseButton.setEnabled(true);
		// Upload starts enabled, so a real bath must be picked before the first download unless
		// the box is cleared.
		uploadToDatabaseButton.setSelection(true);
		uploadToDatabaseButton.setBackground(WHITE);
		uploadToDatabaseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The bath only matters when uploading, so the combo is enabled exactly when the
				// box is checked.
				bath.setEnabled(uploadToDatabaseButton.getSelection());
				update();
			}
		});
	}
	
	/**
	 * Returns false if
	 * (1) no channels are selected for download or
	 * (2) uploading to the database is enabled and no bath was selected
	 */
	@Override
	protected boolean isDownloadable(Integer totalSelectedChannels) {
		// The upload flag is copied to the model on every check, so the model always follows the
		// current checkbox state.
		instrument.setUploadEnabled(uploadToDatabaseButton.getSelection());
		if (!uploadToDatabaseButton.getSelection()) {
			// Without upload, only the channel count matters; the argument is unboxed here, so it
			// must not be null.
			if (totalSelectedChannels > 0) {
				return true;
			}
			return false;
		}
		
		String currentBath = bath.getText();
		// For example, "Bath2" with 3 channels returns true and stores "Bath2" on the model, while
		// "n/a" returns false and leaves the stored bath name unchanged.
		boolean isSelected = !currentBath.equals("n/a");
		if (isSelected) {
			instrument.setBathName(currentBath);
		}
		if (totalSelectedChannels > 0 && isSelected) {
			return true;
		}
		return false;
	}
	
}
