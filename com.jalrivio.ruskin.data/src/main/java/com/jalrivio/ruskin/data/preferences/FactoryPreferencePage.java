/*
 * Builds a factory settings page with three address boxes, a masked password box and an
 * instrument-creation checkbox. All of them read from and write to this plug-in's store. Apply and
 * OK both save every field. The password check runs only when the page is created and on Apply,
 * and it turns the message under the password box black or red. The password is saved whatever the
 * check returns, so an invalid one is still stored.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.factory.StartUpFactory;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FactoryPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Text passwordText;
	private Label passwordValidationLabel;
	private Button salesforceInstrumentCreationButton;
	/** Address preference keys with their labels */
	private static final String[][] ADDRESSES = {
		{PreferenceConstants.FACTORY_AUTHENTICATION_URL, "Sign-in address: "},
		{PreferenceConstants.FEEDBACK_TRACKER_URL, "Issue tracker address: "},
		{PreferenceConstants.FEEDBACK_WIKI_URL, "Wiki address: "}};
	private Text[] addresses = new Text[ADDRESSES.length];

	/**
	 * Display.getCurrent() is non-null only on a thread that owns a Display, so the page must be
	 * constructed on the UI thread.
	 */
	private Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	private Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

	public FactoryPreferencePage() {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Please enable factory by entering password.  Ruskin restart required.");
	}


	/**
	 * @see PreferencePage#createControl(Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {

		Composite panel = new Composite(parent, SWT.NULL);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;

		panel.setLayout(layout);

		// One label and box per ADDRESSES entry. addresses[i] matches ADDRESSES[i], and
		// storeAddresses and performDefaults rely on that pairing.
		for (int i = 0; i < ADDRESSES.length; i++) {
			new Label(panel, SWT.NONE).setText(ADDRESSES[i][1]);
			addresses[i] = new Text(panel, SWT.BORDER | SWT.SINGLE);
			addresses[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			addresses[i].setText(getPreferenceStore().getString(ADDRESSES[i][0]));
		}

		Label pwTextLbl = new Label(panel, SWT.NONE);
		pwTextLbl.setText("Password: ");
		passwordText = new Text(panel, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		passwordText.setLayoutData(gd);
		passwordText.setEchoChar('*');

		// The saved password is shown masked and checked at once, so the message reflects the
		// stored value when the page opens.
		String password = getPreferenceStore().getString(
				PreferenceConstants.FACTORY_PASSWORD);
		passwordText.setText(password);

		// This empty label fills the first column, so the validation message sits under the
		// password box in the second.
		new Label(panel, SWT.NONE);
		passwordValidationLabel = new Label(panel, SWT.NONE);
		passwordValidationLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Placeholder text, replaced a few steps later when validatePassword runs.
		passwordValidationLabel.setText("                                                 ");

		validatePassword(password);

		salesforceInstrumentCreationButton = new Button(panel, SWT.CHECK);
		salesforceInstrumentCreationButton.setText("Try to create new instrument in Salesforce upon updating logger personality");
		// Spans both grid columns, so the long checkbox text takes a whole row.
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		salesforceInstrumentCreationButton.setLayoutData(gd2);
		salesforceInstrumentCreationButton.setSelection(getPreferenceStore().getBoolean(PreferenceConstants.SF_INSTRUMENT_CREATION));
		
		return panel;
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// OK saves without running validatePassword, so the message is not refreshed here.
		storeAddresses();
		String text = passwordText.getText();
		getPreferenceStore().setValue(PreferenceConstants.FACTORY_PASSWORD,
				text);
		getPreferenceStore().setValue(PreferenceConstants.SF_INSTRUMENT_CREATION, salesforceInstrumentCreationButton.getSelection());
		return super.performOk();
	}

	@Override
	protected void performApply() {
		storeAddresses();
		String text = passwordText.getText();
		getPreferenceStore().setValue(PreferenceConstants.FACTORY_PASSWORD,
				text);
		validatePassword(text);
		getPreferenceStore().setValue(PreferenceConstants.SF_INSTRUMENT_CREATION, salesforceInstrumentCreationButton.getSelection());
		super.performApply();
	}

	/**
	 * Only the address boxes are reset; the password box and the checkbox keep their current
	 * state.
	 */
	@Override
	protected void performDefaults() {
		for (int i = 0; i < ADDRESSES.length; i++)
			addresses[i].setText(getPreferenceStore().getDefaultString(ADDRESSES[i][0]));
		super.performDefaults();
	}

	private void storeAddresses() {
		for (int i = 0; i < ADDRESSES.length; i++)
			getPreferenceStore().setValue(ADDRESSES[i][0], addresses[i].getText());
	}

	/**
	 * Only updates the message; nothing here blocks saving. The verdict comes from
	 * StartUpFactory.validatePassword.
	 */
	private void validatePassword(String password) {

		boolean valid = StartUpFactory.validatePassword(password);

		if (valid) {
			passwordValidationLabel.setText("Valid password.    ");
			passwordValidationLabel.setForeground(BLACK);
		} else {
			passwordValidationLabel.setText("Invalid password.");
			passwordValidationLabel.setForeground(RED);
		}

	}
}
