/*
 * Preference page that shows each channel key in a table, drawn in its stored colour, next to a
 * colour selector. Selecting a row loads that key's colour into the selector, and picking a colour
 * writes it to the preference store at once and recolours the row. StringConverter converts
 * colours between RGB and their stored string form, and a ColorRegistry caches them per key. init
 * must run before createContents, since building the table reads the store.
 */
package com.jalrivio.ruskin.charting.preferences;

import static com.jalrivio.ruskin.common.preferences.PreferenceConstants.CHANNELS_KEY;

import com.jalrivio.ruskin.common.Activator;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ChannelsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private ColorSelector colorSel;

	private TableViewer tableViewer;

	/**
	 * The preference store we are using.
	 */
	private IPreferenceStore store;

	/**
	 * The color registry used to cache colors.
	 */
	private ColorRegistry colorRegistry = new ColorRegistry();

	/**
	 * Default constructor.
	 */
	public ChannelsPreferencePage() {
	}

	/**
	 * Creates the page with the given title.
	 * 
	 * @param title
	 *            name for page
	 */
	public ChannelsPreferencePage(final String title) {
		super(title);
	}

	/**
	 * Creates the page with the given title and image.
	 * 
	 * @param title
	 *            name for page
	 * @param image
	 *            image for page
	 */
	public ChannelsPreferencePage(final String title,
			final ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * Two-column grid with no margins: the table on the left, the colour selector on the right.
	 */
	protected Control createContents(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The table is built first so tableViewer exists before the selector's listener can call
		// setColor.
		createTable(composite);
		createColorSelector(composite);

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
				ChannelsPreferencePage.this.setColor(event.getNewValue());
			}
		});
	}

	/**
	 * Sets the color in the preference store and the colour registry.
	 */
	protected void setColor(final Object colour) {
		// Values that are not RGB are ignored.
		if (colour instanceof RGB) {
			String selection = (String) ((IStructuredSelection) tableViewer
					.getSelection()).getFirstElement();
			// With no row selected, the picked colour is not stored.
			if (selection == null) {
				return;
			}
			// Stored as comma-separated components, e.g. RGB 255, 0, 0 becomes "255,0,0".
			store.setValue(selection, StringConverter.asString((RGB) colour));
			colorRegistry.put(selection, (RGB) colour);
			// Reading back from the registry yields the Color built from the RGB just put.
			final Color color = colorRegistry.get(selection);
			final TableItem[] items = tableViewer.getTable().getSelection();
			if (items != null && items.length > 0) {
				// The table allows one selection only, so the first selected item is the row to
				// recolour.
				items[0].setForeground(color);
			}
		}
	}

	private void createTable(final Composite parent) {
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE);
		tableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableViewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider gives one row per CHANNELS_KEY element in array order, so table
		// item i matches CHANNELS_KEY[i] in the loop below.
		tableViewer.setInput(CHANNELS_KEY);
		tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(final SelectionChangedEvent event) {
						setColorSelector(event.getSelection());
					}
				});
		final TableItem[] items = tableViewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			final RGB rgb = StringConverter.asRGB(store
					.getString(CHANNELS_KEY[i]));
			colorRegistry.put(CHANNELS_KEY[i], rgb);
			final Color color = colorRegistry.get(CHANNELS_KEY[i]);
			items[i].setForeground(color);
		}
	}

	/**
	 * Sets the correct colour in the colour selector.
	 */
	protected void setColorSelector(final ISelection selection) {
		final Object o = ((IStructuredSelection) selection).getFirstElement();
		// An empty selection yields null, which fails this test and leaves the selector unchanged.
		if (o instanceof String) {
			final RGB rgb = StringConverter
					.asRGB(store.getString((String) o));
			colorSel.setColorValue(rgb);
		}
	}

	public void init(final IWorkbench workbench) {
		// The workbench calls init before createContents; the same store is read for the table and
		// written by setColor.
		store = Activator.getDefault().getPreferenceStore();
	}

}
