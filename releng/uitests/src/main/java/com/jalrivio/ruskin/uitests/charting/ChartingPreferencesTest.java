/*
 * Drives two preference pages through the UI thread. On the charting page it checks the time-stamp
 * box, and on the channel colour page it picks a first colour that must reach both the store and
 * the open plot's first series. Dialogs open without blocking so that a step can press OK itself.
 * The colour test resets the first channel key and closes all plots in finally.
 */
package com.jalrivio.ruskin.uitests.charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.charting.views.StaticPlotView;
import com.jalrivio.ruskin.common.preferences.PreferenceConstants;
import com.jalrivio.ruskin.uitests.UI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The charting and channel colour pages of the Preferences dialog. */
class ChartingPreferencesTest {

	private static final String PAGES = "com.jalrivio.ruskin.charting.preferences.";
	/**
	 * The common plug-in's store, which holds the keys both pages are expected to write.
	 */
	private final IPreferenceStore store = com.jalrivio.ruskin.common.Activator.getDefault().getPreferenceStore();

	private static PreferenceDialog open(String page) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), PAGES + page, null, null);
		// Without this, open would run the dialog's own event loop and the UI step would not
		// return until the dialog was closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static void ok(PreferenceDialog dialog) {
		// The OK button is found by the Integer in its data, 0, which is the OK id of JFace
		// dialogs, rather than by its label.
		UI.select(UI.find(dialog.getShell(), Button.class, b -> b.getData() instanceof Integer id && id == 0));
	}

	@Test
	void chartingPageStoresTheDefaultsOfNewPlots() throws Exception {
		// Starting from false makes the later true a result of the page and not a leftover value.
		store.setValue("DEFAULT_SHOW_TIME_STAMPS_KEY", false);
		UI.sync(() -> {
			PreferenceDialog dialog = open("ChartingPreferencePage");
			Button timeStamps = UI.find(dialog.getShell(), Button.class, b -> b.getText().equals("Show time stamps"));
			timeStamps.setSelection(true);
			UI.select(timeStamps);
			ok(dialog);
			return null;
		});
		assertTrue(store.getBoolean("DEFAULT_SHOW_TIME_STAMPS_KEY"));
	}

	@Test
	void aChannelColourPickedAppliesToOpenPlots(@TempDir Path dir) throws Exception {
		StaticPlotView view = Plots.open(Plots.hex(dir), StaticPlotView.class);
		RGB picked = new RGB(12, 34, 56);
		try {
			UI.sync(() -> {
				PreferenceDialog dialog = open("ChannelsPreferencePage");
				// The channel table is told apart from other tables by having one row per channel
				// key.
				Table channels = UI.find(dialog.getShell(), Table.class, t -> t.getItemCount() == PreferenceConstants.CHANNELS_KEY.length);
				channels.setSelection(0);
				UI.select(channels);
				pick(dialog.getSelectedPage(), picked);
				ok(dialog);
				return null;
			});
			assertEquals(StringConverter.asString(picked), store.getString(PreferenceConstants.CHANNELS_KEY[0]));
			// the first channel of the plot takes the first colour
			assertEquals(new java.awt.Color(12, 34, 56), UI.sync(() -> view.getChartPanel().getChart().getXYPlot().getRenderer(0).getSeriesPaint(0)));
		} finally {
			store.setToDefault(PreferenceConstants.CHANNELS_KEY[0]);
			Plots.closeAll();
		}
	}

	/** What the page's colour selector reports when the user picks a colour in the (native) colour dialog */
	private static void pick(Object page, RGB rgb) throws Exception {
		// Reads the page's private colour selector by reflection, because the native colour dialog
		// cannot be driven from here.
		Field field = page.getClass().getDeclaredField("colorSel");
		field.setAccessible(true);
		ColorSelector selector = (ColorSelector) field.get(page);
		Method listeners = EventManager.class.getDeclaredMethod("getListeners");
		listeners.setAccessible(true);
		// The event carries the old value read before setColorValue changes it, and the listeners
		// are then called directly, as the selector would call them after a user's pick.
		PropertyChangeEvent event = new PropertyChangeEvent(selector, ColorSelector.PROP_COLORCHANGE, selector.getColorValue(), rgb);
		selector.setColorValue(rgb);
		for (Object listener : (Object[]) listeners.invoke(selector))
			((IPropertyChangeListener) listener).propertyChange(event);
	}
}
