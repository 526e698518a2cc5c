/*
 * Shows a read-only summary of an instrument that has not been fully configured: its name and its
 * firmware version to three decimals. When that version is below the highest supported L2 firmware
 * version, it adds a warning about outdated firmware. It also resolves the path of the firmware
 * file bundled in the update plug-in. On Windows the warning comes with a button that passes the
 * instrument's port and that path to AutomaticUpdateFirmwareDialog. On other systems only the
 * message is shown. The page holds no editable data, so populate and update do nothing, and
 * dispose releases the one color it allocates.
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
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.osgi.framework.Bundle;

/**
 * L2 page for an instrument that has not been fully configured
 *
 */
public class L2UnconfiguredInstrumentPage extends L2FormPage {
	
	private Logger debugLogger = Log4JLogger.getClientLogger();
	/**
	 * Display.getCurrent() is non-null only on the UI thread, so the page must be built there;
	 * this system color belongs to the display and is never disposed here.
	 */
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	/**
	 * Allocated by this page, so it is released in dispose().
	 */
	private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	private static final String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;
	private static final String FIRMWARE_LABEL = Messages.InstrumentInformationPage_FIRMWARE_VERSION;
	/**
	 * Formats versions with exactly three decimals, e.g. 1.1 becomes "1.100".
	 */
	DecimalFormat threeDec = new DecimalFormat("0.000");
	
	/* GUI */
	private FormToolkit ftk;
	private Section infoSection;
	private Composite parent;
	private Label message;
	private Composite updateSectionComposite;
	private Button updateButton;
	
	private ClientL2Model instrument;
	private String firmwarePath;
	
	/**
	 * Read once in the constructor; later firmware changes on the model are not reflected on this
	 * page.
	 */
	private Double firmwareVersion;
	
	public L2UnconfiguredInstrumentPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
		super(editor, id, title, instrument);
		this.instrument = instrument;
		firmwareVersion = instrument.getFirmwareVersion();
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm scrolledForm = managedForm.getForm();
		ftk = managedForm.getToolkit();
		scrolledForm.getBody().setLayout(new GridLayout());
		scrolledForm.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// A section without a title is used as the scrolled form's content, and the composite
		// below becomes its client.
		infoSection = ftk.createSection(scrolledForm.getBody(), Section.NO_TITLE);
		infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		scrolledForm.setContent(infoSection);
		parent = ftk.createComposite(infoSection);
		infoSection.setClient(parent);
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label notSupportedLabel = new Label(parent, SWT.NONE);
		notSupportedLabel
				.setText("Instrument has not been fully configured and is not a recognized beta unit.");
		notSupportedLabel.setBackground(WHITE);
		
		Composite infoSubSection = new Composite(parent, SWT.NONE);
		// Four columns, with each text field spanning three of them, so each label and its field
		// fill one row.
		infoSubSection.setLayout(new GridLayout(4, false));
		infoSubSection.setBackground(WHITE);
		
		Label loggerLabel = new Label(infoSubSection, SWT.NULL);
		loggerLabel.setText(LOGGER_NAME + ":");
		loggerLabel.setBackground(WHITE);
		
		Text loggerNameText = new Text(infoSubSection, SWT.BORDER | SWT.READ_ONLY);
		loggerNameText.setText(instrument.getInstrumentName());
		loggerNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label firmwareLabel = new Label(infoSubSection, SWT.NULL);
		firmwareLabel.setText(FIRMWARE_LABEL + ":");
		firmwareLabel.setBackground(WHITE);
		
		Text firmwareVersionText = new Text(infoSubSection, SWT.BORDER | SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// For example, a firmware version of 1.2 shows as "1.200".
		firmwareVersionText.setText(threeDec.format(firmwareVersion));
		
		// The version is unboxed here, so it must not be null. The update section, and the
		// firmware path lookup, happen only for outdated firmware.
		if (firmwareVersion < Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION) {
			createUpdateSection(parent);
			initialize();
		}
	}
	
	private void createUpdateSection(Composite parent) {
		updateSectionComposite = new Composite(parent, SWT.NONE);
		updateSectionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		updateSectionComposite.setLayout(new GridLayout(1, false));
		updateSectionComposite.setBackground(WHITE);
		
		message = new Label(updateSectionComposite, SWT.NONE);
		message.setBackground(WHITE);
		// Only Windows gets the update button; elsewhere the message appears alone, although
		// initialize() still resolves the firmware path.
		if (isWindows()) {
			message.setText(String.format(Locale.ENGLISH, Messages.L2InformationPage_OUTDATED_FW,
					threeDec.format(firmwareVersion)));
			updateButton = new Button(updateSectionComposite, SWT.PUSH);
			updateButton.setText("Update firmware");
			updateButton.addSelectionListener(new UpdateListener());
			updateButton.setBackground(WHITE);
			updateButton.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
		} else {
			message.setText(String.format(Locale.ENGLISH, Messages.L2InformationPage_MAC_OUTDATED_FW,
					threeDec.format(firmwareVersion)));
		}
		message.setForeground(ORANGE);
	}
	
	public static boolean isWindows() {
		// Matches any os.name containing "Windows", e.g. "Windows 10".
		if (System.getProperty("os.name").contains("Windows")) {
			return true;
		}
		return false;
	}
	
	private void initialize() {
		final Bundle bundle = Activator.getDefault().getBundle();
		// Location of the firmware file inside the update plug-in's bundle.
		final IPath path = new Path("/L2Firmware/firmware.rbrfw");
		final URL fileURL = FileLocator.find(bundle, path, Collections.EMPTY_MAP);
		try {
			// Turns the bundle URL into a local file URL so the firmware can be opened by path.
			final URL url = FileLocator.toFileURL(fileURL);
			firmwarePath = url.getPath();
			// On Windows a file URL path looks like "/C:/dir/firmware.rbrfw", so the leading slash
			// is dropped to give "C:/dir/firmware.rbrfw".
			if (isWindows() && firmwarePath.substring(0, 1).equals("/")) {
				firmwarePath = firmwarePath.substring(1);
			}
		} catch (final IOException e) {
			debugLogger.info("Can't find the file ");
		}
	}
	
	private class UpdateListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Uses whatever path initialize() resolved, which is null if the lookup failed.
			new AutomaticUpdateFirmwareDialog(instrument.getPort(), firmwarePath);
		}
	}
	
	/**
	 * No data to load; everything is set in createFormContent.
	 */
	@Override
	protected void populate() {
		// Does nothing
	}
	
	/**
	 * No state to refresh after changes.
	 */
	@Override
	protected void update() {
		// Does nothing
	}
	
	@Override
	public void dispose() {
		// Only ORANGE is disposed, because WHITE is a system color owned by the display.
		super.dispose();
		ORANGE.dispose();
	}
	
}
