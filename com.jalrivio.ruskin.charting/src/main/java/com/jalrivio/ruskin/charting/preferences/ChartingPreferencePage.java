/*
 * Field-editor preference page with four boolean chart settings above the same channel colour
 * table and selector as the channels page. Picked colours go straight into the store, so
 * instanceColours keeps a snapshot of them. The snapshot is filled when the table is built and
 * refreshed from the store on apply and OK. Cancel and dispose write it back to the store.
 * Defaults reset both the field editors and every channel colour. The field editors use the store
 * set in the constructor and the colour code uses the one from init; both come from the common
 * plugin's Activator.
 */
package com.jalrivio.ruskin.charting.preferences;

import static com.jalrivio.ruskin.common.preferences.PreferenceConstants.CHANNELS_KEY;
import static com.jalrivio.ruskin.common.preferences.PreferenceConstants.CHANNELS_RGB_DEFAULTS;

import com.jalrivio.ruskin.common.Activator;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ChartingPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private BooleanFieldEditor hideMeasuredChannels;

	private BooleanFieldEditor defaultShowTimeStamps;

	private BooleanFieldEditor defaultShowLoggerErrors;

	private BooleanFieldEditor saveLiveDataAutomatically;

	private ColorSelector colorSel;

	private TableViewer tableViewer;

	/**
	 * The preference store we are using.
	 */
	private IPreferenceStore store;

	/**
	 * The channel colours as last loaded or saved, restored on cancel.
	 */
	private RGB[] instanceColours;

	/**
	 * The color registry used to cache colors.
	 */
	private ColorRegistry colorRegistry = new ColorRegistry();

	/**
	 * GRID lays the field editors out in a grid, one row per setting.
	 */
	public ChartingPreferencePage() {
		super(GRID);

		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.ChartingPreferencePage_DEFAULT_SETTINGS_HEADING);
	}

	protected Control createContents(final Composite parent) {
		// The superclass builds the field-editor area; the colour table, selector and preview
		// label are added below it in the same composite.
		final Composite composite = (Composite) super.createContents(parent);

		final Composite composite1 = new Composite(composite, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite1.setLayout(gridLayout);
		composite1.setLayoutData(new GridData(GridData.FILL_BOTH));

		createTable(composite1);
		createColorSelector(composite1);

		final Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.ChartingPreferencePage_PREVIEW_COLOURS);

		return composite;
	}

	/**
	 * Creates the color selector control.
	 * 
	 * @param parent
	 *            The parent composite
	 */
	private void createColorSelector(final Composite parent) {
		final Composite pane = new Composite(parent, SWT.NONE);
		GridLayout gd = new GridLayout();
		pane.setLayout(gd);
		pane.setLayoutData(new GridData(GridData.FILL_BOTH));

		colorSel = new ColorSelector(pane);
		colorSel.addListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				ChartingPreferencePage.this.setColor(event.getNewValue());
			}
		});
	}

	/**
	 * Sets the color in the preference store and the color registry.
	 */
	protected void setColor(final Object colour) {
		// Same handling as on the channels page, except the snapshot in instanceColours is left
		// alone until apply or OK.
		if (colour instanceof RGB) {
			String selection = (String) ((IStructuredSelection) tableViewer
					.getSelection()).getFirstElement();
			if (selection == null) {
				return;
			}
			store.setValue(selection, StringConverter.asString((RGB) colour));
			colorRegistry.put(selection, (RGB) colour);
			final Color color = colorRegistry.get(selection);
			final TableItem[] items = tableViewer.getTable().getSelection();
			if (items != null && items.length > 0) {
				items[0].setForeground(color);
			}
		}
	}

	private void createTable(final Composite parent) {
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE);
		tableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setInput(CHANNELS_KEY);
		tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(final SelectionChangedEvent event) {
						setColorSelector(event.getSelection());
					}
				});
		final TableItem[] items = tableViewer.getTable().getItems();
		// One slot per table row, which is one per CHANNELS_KEY entry; this snapshot is what
		// cancel and dispose restore.
		instanceColours = new RGB[items.length];
		for (int i = 0; i < items.length; i++) {
			final RGB rgb = StringConverter.asRGB(store
					.getString(CHANNELS_KEY[i]));
			instanceColours[i] = rgb;
			colorRegistry.put(CHANNELS_KEY[i], rgb);
			final Color color = colorRegistry.get(CHANNELS_KEY[i]);
			items[i].setForeground(color);
		}
	}

	/**
	 * Sets the correct colour in the colour selector.
	 */
	protected void setColorSelector(ISelection selection) {
		final Object o = ((IStructuredSelection) selection).getFirstElement();
		if (o instanceof String) {
			final RGB rgb = StringConverter
					.asRGB(store.getString((String) o));
			colorSel.setColorValue(rgb);
		}
	}

	public void init(IWorkbench workbench) {
		store = Activator.getDefault().getPreferenceStore();
	}

	protected void createFieldEditors() {
		// Each editor loads and stores its boolean under the given literal key in the page's
		// preference store.
		hideMeasuredChannels = new BooleanFieldEditor("HIDE_MEASURED_CHANNELS_KEY", Messages.ChartingPreferencePage_HIDE_MEASURED_CHANNEL_USED_FOR_DERIVED, SWT.NONE, getFieldEditorParent());
		addField(hideMeasuredChannels);

		defaultShowTimeStamps = new BooleanFieldEditor("DEFAULT_SHOW_TIME_STAMPS_KEY", Messages.ChartingPreferencePage_SHOW_TIME_STAMPS, SWT.NONE, getFieldEditorParent());

		addField(defaultShowTimeStamps);

		defaultShowLoggerErrors = new BooleanFieldEditor("DEFAULT_SHOW_LOGGER_ERRORS_KEY", Messages.ChartingPreferencePage_SHOW_ERRORS, SWT.NONE, getFieldEditorParent());

		addField(defaultShowLoggerErrors);

		saveLiveDataAutomatically = new BooleanFieldEditor("SAVE_LIVE_DATA_AUTOMATICALLY", Messages.ChartingPreferencePage_SAVE_LIVE_DATA, SWT.NONE, getFieldEditorParent());

		addField(saveLiveDataAutomatically);

		Composite tmp = new Composite(getFieldEditorParent(), SWT.NONE);
		GridLayout gd = new GridLayout(2, false);
		tmp.setLayout(gd);
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		// Colours are paired with defaults by index, so CHANNELS_RGB_DEFAULTS needs at least as
		// many entries as CHANNELS_KEY. The defaults are written to the store at once but not to
		// the snapshot, so a following cancel brings back the earlier colours.
		for (int i = 0; i < CHANNELS_KEY.length; i++) {
			final RGB rgb = CHANNELS_RGB_DEFAULTS[i];
			// Needs the table to exist, i.e. createContents has run.
			final TableItem[] items = tableViewer.getTable().getItems();
			colorRegistry.put(CHANNELS_KEY[i], rgb);
			final Color color = colorRegistry.get(CHANNELS_KEY[i]);
			items[i].setForeground(color);
			store.setValue(CHANNELS_KEY[i], StringConverter.asString(rgb));
		}
	}

	@Override
	public boolean performCancel() {
		super.performCancel();

		// Restores store and registry from the snapshot; the table rows are not recoloured.
		for (int i = 0; i < instanceColours.length; i++) {
			final String s = CHANNELS_KEY[i];
			store.setValue(s, StringConverter.asString(instanceColours[i]));
			colorRegistry.put(s, instanceColours[i]);
		}
		// Always reports that cancel may proceed, whatever the superclass returned.
		return true;
	}

	@Override
	public void performApply() {
		super.performApply();
		// Apply makes the current colours the new snapshot. E.g. load red, pick blue, apply, pick
		// green, cancel: the store ends up with blue.
		for (int i = 0; i < instanceColours.length; i++) {
			final RGB rgb = StringConverter.asRGB(store
					.getString(CHANNELS_KEY[i]));
			instanceColours[i] = rgb;
		}
	}

	@Override
	public boolean performOk() {
		super.performOk();
		// Same snapshot refresh as apply, so dispose after OK rewrites the colours just accepted.
		for (int i = 0; i < instanceColours.length; i++) {
			final RGB rgb = StringConverter.asRGB(store
					.getString(CHANNELS_KEY[i]));
			instanceColours[i] = rgb;
		}
		return true;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Writing the snapshot back on dispose reverts any colour picked since the last load,
		// apply or OK, however the page was closed.
		for (int i = 0; i < instanceColours.length; i++) {
			final String s = CHANNELS_KEY[i];
			store.setValue(s, StringConverter.asString(instanceColours[i]));
		}
	}
}
