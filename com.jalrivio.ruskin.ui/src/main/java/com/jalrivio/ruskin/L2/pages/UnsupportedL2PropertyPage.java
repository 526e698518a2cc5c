/*
 * Builds a form-editor page for an L2 logger that could not be interrogated: a read-only details
 * group with model, serial and firmware version, and an orange message below it. createFormContent
 * builds both sections, then populate fills them from the ClientL2Model given to the constructor,
 * then initialize resolves the bundled firmware file to a local path. populate compares the
 * logger's firmware version with the maximum supported version to choose the message and, on
 * Windows only, to show the update button. Pressing that button hands the logger's port and the
 * resolved firmware path to AutomaticUpdateFirmwareDialog.
 */
package com.jalrivio.ruskin.L2.pages;

import com.jalrivio.ruskin.L2.ClientL2Model;
import com.jalrivio.ruskin.actions.AutomaticUpdateFirmwareDialog;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.ui.l10n.Messages;
import com.jalrivio.ruskin.update.Activator;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.osgi.framework.Bundle;

public class UnsupportedL2PropertyPage extends FormPage {

	/** A logging facility. */
	private Logger debugLogger = Log4JLogger.getClientLogger();
	
	/**
	 * Allocated here rather than taken from the system, so this page owns it and must release it
	 * in dispose.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(),
			RGBConstants.ORANGE);
	private final Color WHITE = Display.getCurrent().getSystemColor(
			SWT.COLOR_WHITE);
	protected final Color GREEN = Display.getCurrent().getSystemColor(
			SWT.COLOR_GREEN);

	/**
	 * Formats firmware versions with the three-decimal pattern applied in createFormContent; the
	 * English locale keeps the separator a dot, so a version of 1.2 shows as 1.200.
	 */
	DecimalFormat threeDec = (DecimalFormat) NumberFormat
			.getInstance(Locale.ENGLISH);

	private ClientL2Model instrument;
	private FormToolkit ftk;
	private Composite parent;
	private Text nameText;
	private Text serialText;
	private Text firmwareVersionText;
	private Composite updateSectionComposite;
	private Group detailsGroup;
	private Label message;
	private Button updateButton;
	/**
	 * Local file-system path of the bundled firmware image, set by initialize and passed to the
	 * dialog when the update button is pressed; stays null if the file cannot be resolved.
	 */
	private String firmwarePath;

	public UnsupportedL2PropertyPage(FormEditor editor, String id,
			String title, ClientL2Model instrument) {
		super(editor, id, title);
		this.instrument = instrument;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Only ORANGE is disposed: WHITE and GREEN are system colours, which SWT owns and which
		// must not be disposed.
		ORANGE.dispose();
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		ftk = managedForm.getToolkit();

		// 2 columns
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		form.getBody().setLayout(layout);

		form.getBody().setLayout(layout);
		form.getBody().setLayoutData(
				new GridData(GridData.FILL_BOTH));

		parent = ftk.createComposite(form.getBody());
		parent.setLayout(new GridLayout(1, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Applied before populate runs, because populate formats the firmware version with this
		// pattern.
		threeDec.applyLocalizedPattern("0.000");

		createLoggerPopertySection(parent);
		createUpdateSection(parent);

		// populate needs the text widgets and message label created above; initialize can run
		// afterwards because firmwarePath is read only when the update button is pressed.
		populate();
		
		initialize();
	}

	private void createLoggerPopertySection(Composite parent) {
		detailsGroup = new Group(parent, SWT.NONE);

		detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false));
		detailsGroup.setLayout(new GridLayout(2, false));
		detailsGroup.setBackground(WHITE);

		// name
		Label lbl = new Label(detailsGroup, SWT.NONE);
		lbl.setText(Messages.L2InformationPage_MODEL + ":");
		nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));

		// serial
		Label lbl2 = new Label(detailsGroup, SWT.NONE);
		lbl2.setText(Messages.L2InformationPage_SERIAL + ":");
		serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));

		Label fw = new Label(detailsGroup, SWT.NONE);
		fw.setText(Messages.L2InformationPage_FIRMWARE + ": ");
		firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));

		if (isWindows()) {
			detailsGroup.setBackground(WHITE);
			lbl.setBackground(WHITE);
			lbl2.setBackground(WHITE);
			fw.setBackground(WHITE);
		}

	}

	private void createUpdateSection(Composite parent) {
		updateSectionComposite = new Composite(parent, SWT.NONE);
		updateSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));
		updateSectionComposite.setLayout(new GridLayout(1, false));
		updateSectionComposite.setBackground(WHITE);

		message = new Label(updateSectionComposite, SWT.NONE);
		message.setBackground(WHITE);
		message.setForeground(ORANGE);

		// The button exists only on Windows; elsewhere updateButton stays null, and populate
		// touches it only inside its own Windows check.
		if (isWindows()) {
			updateButton = new Button(updateSectionComposite, SWT.PUSH);
			updateButton.setText("Update firmware");
			updateButton.addSelectionListener(new UpdateListener());
			updateButton.setBackground(WHITE);
			updateButton
					.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
			// shown by populate() when the firmware can be updated.
			updateButton.setVisible(false);
		}
	}

	public void populate() {
		// Returns without touching widgets once the page's composite is disposed or this is not
		// the editor's active page, so later calls are harmless.
		if (parent.isDisposed() || !isActive())
			return;

		String name = instrument.getModel();

		nameText.setText(name);
		serialText.setText(instrument.getSerialID());
		firmwareVersionText.setText(threeDec.format(instrument
				.getFirmwareVersion()));

		// setText replaces the whole message, so each populate call starts fresh and the branches
		// below only append to it.
		message.setText("Failed to interrogate logger.\r\n\r\n"
				+ instrument.getErrorMessage() + "\r\n");

		// A version above the maximum appends one formatted message and leaves the button hidden;
		// a version equal to the maximum matches neither branch and appends nothing.
		if (instrument.getFirmwareVersion() > Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION) {
			message.setText(message.getText()
					+ String.format(
							Locale.ENGLISH,
							Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW_UPDATE_RUSKIN,
							threeDec.format(instrument.getFirmwareVersion())));

		} else if (instrument.getFirmwareVersion() < Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION) {
			// Older firmware is offered an update only on Windows, where the button exists; other
			// systems get a different message and no button.
			if (isWindows()) {
				message.setText(message.getText()
						+ String.format(
								Locale.ENGLISH,
								Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW,
								threeDec.format(instrument.getFirmwareVersion())));
				updateButton.setVisible(true);
			} else {
				message.setText(message.getText()
						+ String.format(
								Locale.ENGLISH,
								Messages.UnsupportedL2PropertyPage_MAC_UNSUPPORTED_FW,
								threeDec.format(instrument.getFirmwareVersion())));
			}
		}

	}

	public static boolean isWindows() {

		// A case-sensitive substring test on the os.name system property.
		String osName = System.getProperty("os.name");
		if (osName.contains("Windows")) {
			return true;
		} else {
			return false;
		}
	}

	private void initialize() {

		Bundle bundle = Activator.getDefault().getBundle();
		// Finds the firmware image inside the update bundle; toFileURL below turns the bundle URL
		// into a file URL whose path can be used as a plain file path.
		URL url = FileLocator.find(bundle, new Path(
				"/L2Firmware/firmware.rbrfw"), Collections.EMPTY_MAP);

		URL fileUrl = null;

		try {
			fileUrl = FileLocator.toFileURL(url);
			
			firmwarePath = fileUrl.getPath();

			if (isWindows()) {
				// remove the leading slash.

				if (firmwarePath.substring(0, 1).equals("/")) {
					firmwarePath = firmwarePath.substring(1);
				}
			}
			

		} catch (IOException e) {
			// Only an info line is logged; firmwarePath keeps its previous value, null after the
			// first build.
			debugLogger.info("Can't find the file ");
		}
		
	}

	private class UpdateListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
            // Constructing the dialog is the whole action: its constructor builds and opens the
            // window and starts the update thread.
            AutomaticUpdateFirmwareDialog dialog=  new AutomaticUpdateFirmwareDialog(instrument.getPort(), firmwarePath);
		}

	}

}
