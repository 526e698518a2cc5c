/*
 * A toolbar drop-down action that lets the user choose how much live data the chart shows, from
 * all data up to 48 hours. getMenu builds the menu once, with one check-box action per Option, and
 * resets the choice to the first option. Picking an option records it in selection, moves the
 * check mark and updates the button text on the UI thread. It then stores the duration in minutes
 * under a key made from the logger serial and asks the panel to adjust its domain and range. The
 * constructor also writes the all-data value (0 minutes) to that key.
 */
package com.jalrivio.ruskin.views.liveplot;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.data.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class LimitDisplayStreamDropDown extends Action implements
		IMenuCreator, IPropertyChangeListener {

	private static final IPreferenceStore datastore = Activator.getDefault()
			.getPreferenceStore();
	RuskinChartPanel panel;

	private enum Option {
		/**
		 * Durations are in minutes, and ALLDATA is 0; for example, TWOHOUR stores 120 and
		 * FORTYEIGHTHOUR stores 2880.
		 */
		ALLDATA(allDataLabel, 0), ONEMINUTE(oneMinuteLabel, 1), TWOMINUTES(
				twoMinutesLabel, 2), FIVEMINUTES(fiveMinutesLabel, 5), TENMINUTES(
				tenMinutesLabel, 10), THIRTYMINUTES(thirtyMinutesLabel, 30), ONEHOUR(
				oneHourLabel, 60), TWOHOUR(twoHoursLabel, 120), TWELVEHOUR(
				twelveHoursLabel, 720), TWENTYFOURHOUR(twentyFourHoursLabel,
				1440), FORTYEIGHTHOUR(fourtyEightHoursLabel, 2880);
		private String label;
		private Integer durationInMinutes;

		Option(String label, Integer durationInMinutes) {
			this.label = label;
			this.durationInMinutes = durationInMinutes;
		}

		String getLabel() {
			return label;
		}

		Integer getDurationInMinutes() {
			return durationInMinutes;
		}
	}

	public class OptionAction extends Action {
		Option option;

		public OptionAction(Option option) {
			super(option.getLabel(), AS_CHECK_BOX);
			this.option = option;
		}

		@Override
		public void run() {
			// selection is set before setDisplayedState because the deferred text update reads it
			// when it runs.
			selection = option;
			uncheckAllOptions();
			setChecked(true);
			setDisplayedState();
			// The key is the logger serial followed by a fixed suffix, so each logger keeps its
			// own limit.
			datastore.setValue(panel.getRuskinDataset().getLoggerSerial()
					.toString()
					+ "LIVE_PLOT_STREAM_GRAPH_LIMIT", selection
					.getDurationInMinutes());
			panel.adjustDomain();
			panel.adjustRange();
		}
	}

	/**
	 * Entries stay null until getMenu fills them, one per Option in declaration order, so the menu
	 * order matches Option.values().
	 */
	private Action[] options = new Action[Option.values().length];
	private static String allDataLabel = " View all data";
	private static String oneMinuteLabel = " 1 minute";
	private static String twoMinutesLabel = " 2 minutes";
	private static String fiveMinutesLabel = " 5 minutes";
	private static String tenMinutesLabel = "10 minutes";
	private static String thirtyMinutesLabel = "30 minutes";
	private static String oneHourLabel = " 1 hour";
	private static String twoHoursLabel = " 2 hours";
	private static String twelveHoursLabel = "12 hours";
	private static String twentyFourHoursLabel = "24 hours";
	private static String fourtyEightHoursLabel = "48 hours";

	private String tooltipLabel = "Select the amount of live data to display";

	private Menu menu;

	private Option selection;

	public LimitDisplayStreamDropDown(RuskinChartPanel chartPanel) {
		// The button first shows the label of the first option, the all-data choice.
		super(Option.values()[0].getLabel());
		this.setToolTipText(this.tooltipLabel);
		this.setMenuCreator(this);
		panel = chartPanel;
		datastore.setValue(panel.getRuskinDataset().getLoggerSerial()
				.toString()
				+ "LIVE_PLOT_STREAM_GRAPH_LIMIT", Option.ALLDATA
				.getDurationInMinutes());
	}

	public void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	public Menu getMenu(Control parent) {
		if (menu == null) {
			// The menu is built only once; later calls return the same menu until dispose clears
			// it.
			menu = new Menu(parent);
			for (int i = 0; i < options.length; i++) {
				options[i] = new OptionAction(Option.values()[i]);

				addAction(menu, options[i]);
			}
			// Building the menu resets the choice to all data, both in the check state and in the
			// stored preference.
			options[0].setChecked(true);
			selection = Option.values()[0];
			datastore.setValue(panel.getRuskinDataset().getLoggerSerial()
					.toString()
					+ "LIVE_PLOT_STREAM_GRAPH_LIMIT", selection
					.getDurationInMinutes());
			setDisplayedState();
		}
		return menu;
	}

	public Menu getMenu(Menu parent) {

		return null;
	}

	public void propertyChange(PropertyChangeEvent event) {

	}

	private void addAction(Menu menu, Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item at the end of the menu.
		item.fill(menu, -1);
	}

	public void uncheckAllOptions() {
		for (int i = 0; i < options.length; i++) {
			options[i].setChecked(false);
		}
	}

	public void setDisplayedState() {
		// asyncExec defers setText to the UI thread, so the label shown is whatever selection
		// holds when the runnable runs.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				setText(selection.getLabel());
			}
		});
	}

	@Override
	public void run() {
		// Clicking the button itself only opens the menu, and only once getMenu has built it.
		if (menu != null) {
			menu.setVisible(true);
		}
	}

}
