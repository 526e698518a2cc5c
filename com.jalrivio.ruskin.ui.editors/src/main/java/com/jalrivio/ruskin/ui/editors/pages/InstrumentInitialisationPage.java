/*
 * Shows a placeholder page while an instrument is being initialised: one untitled section holding
 * a localized label and an indeterminate progress bar. The page owns one allocated color, which it
 * releases in dispose, and it has no data to load, so populate and update do nothing.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.utils.RGBConstants;
import com.jalrivio.ruskin.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.ui.l10n.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Instrument initialisation page.
 *
 */
public class InstrumentInitialisationPage extends RBRInstrumentFormPage {

	/**
	 * Built with new Color, so this page owns it and must dispose it; Display.getCurrent() is
	 * non-null only on the UI thread, so the page must be constructed there.
	 */
	private final Color ORANGE = new Color(Display.getCurrent(), RGBConstants.ORANGE);
	/**
	 * System colors belong to the display and are not disposed by this page.
	 */
	private final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private final Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

	private static final IPreferenceStore dataStore = Activator.getDefault().getPreferenceStore();

	private Section infoSection;

	private ClientLoggerModel instrument;
	private Composite composite_parent;

	protected ProgressBar progressBar;
	RuskinChannel[] measuredChannels = null;

	public InstrumentInitialisationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
		super(editor, id, title, instrument);

		this.instrument = instrument;
	}

	@Override
	public void dispose() {
		super.dispose();

		// The isDisposed check keeps a second dispose call from disposing the color twice.
		if (ORANGE != null && !ORANGE.isDisposed()) {
			ORANGE.dispose();
		}
	}

	/**
	 * Create the basic layout for the page.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// Runs the inherited form setup first, before this page adds its own widgets.
		super.createFormContent(managedForm);

		// Create page content
		final ScrolledForm form = managedForm.getForm();
		final FormToolkit toolkit = managedForm.getToolkit();

		// Create the body
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		// NO_TITLE gives a section without a header; its client composite holds every widget on
		// the page.
		infoSection = toolkit.createSection(form.getBody(), ExpandableComposite.NO_TITLE);
		infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		form.setContent(infoSection);

		composite_parent = toolkit.createComposite(infoSection);
		infoSection.setClient(composite_parent);

		composite_parent.setLayout(new GridLayout());
		composite_parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		Label label = new Label(composite_parent, SWT.NONE);
		label.setText(Messages.InstrumentInitialisationPage_INITIALIZE_LABEL);
		label.setBackground(WHITE);

		createProgressBar(composite_parent);
	}

	/**
	 * Creates progress bar
	 * 
	 * @param comp
	 */
	private void createProgressBar(Composite comp) {
		// INDETERMINATE makes the bar animate without a progress value, so nothing has to feed it
		// updates.
		progressBar = new ProgressBar(comp, SWT.INDETERMINATE | SWT.SMOOTH);

		GridData progressGD = new GridData(GridData.FILL_HORIZONTAL);
		progressGD.horizontalSpan = 1;
		progressGD.grabExcessHorizontalSpace = true;
		// The ten-pixel height keeps the bar thin, and FILL_HORIZONTAL with grab stretches it
		// across the client composite.
		progressGD.heightHint = 10;

		progressBar.setLayoutData(progressGD);
		progressBar.setVisible(true);
	}

	/**
	 * There is nothing to load or refresh, because the page shows only fixed text and the animated
	 * bar.
	 */
	@Override
	protected void populate() {

	}

	@Override
	protected void update() {

	}
}
