/*
 * Builds the chart panel's channel drop-down menu. It has one check box per plotted series, then
 * Show and Hide submenus, then a check box for raw channels. The menu is rebuilt from the panel's
 * current state each time it is requested, and the previous MenuManager is disposed first. Series
 * entries call the panel with a renderer index and series index. The submenus call the panel's
 * bulk show/hide and show-only methods. The raw toggle sets the panel's raw flag and also sends a
 * RAWCHANNELDISPLAY request to the mediator that belongs to the panel's dataset.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.core.mediator.MediatorManager;
import com.jalrivio.ruskin.core.mediator.Request;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Serves as the toolbar action and as its own menu creator, and owns one MenuManager at a time.
 */
public class ShowHideChannelsAction extends Action implements IMenuCreator {

	static Logger debugLogger = Logger.getLogger("ruskin.client");

	/**
	 * These labels are read from Messages once, when this class is initialized, and every menu
	 * rebuild uses them.
	 */
	public static String ALL_CHANNELS = Messages.ShowHideChannelsAction_ALL_CHANNELS;
	public static String CHANNELS = Messages.ShowHideChannelsAction_CHANNELS;
	public static String HIDE_ALL = Messages.ShowHideChannelsAction_HIDE_ALL;
	public static String HIDE_ALL_DERIVED = Messages.ShowHideChannelsAction_HIDE_ALL_DERIVED;
	public static String HIDE_ALL_MEASURED = Messages.ShowHideChannelsAction_HIDE_ALL_MEASURED;
	public static String SHOW_ALL = Messages.ShowHideChannelsAction_SHOW_ALL;
	public static String SHOW_ALL_DERIVED = Messages.ShowHideChannelsAction_SHOW_ALL_DERIVED;
	public static String SHOW_ALL_MEASURED = Messages.ShowHideChannelsAction_SHOW_ALL_MEASURED;
	public static String SHOW_ONLY = Messages.ShowHideChannelsAction_SHOW_ONLY;
	public static String TOGGLE_RAW = Messages.ShowHideChannelsAction_TOGGLE_RAW;
	public static String SHOW = Messages.Show;
	public static String HIDE = Messages.Hide;
	/**
	 * Replaced on every rebuild, and null after dispose until the next rebuild.
	 */
	private MenuManager menuMgr;
	private RuskinChartPanel chartPanel;
	private boolean modifyUnicode02 = true; // replace subscript two with a plain "2" on OSes that render it badly
	/**
	 * Set only when a dataset exists, so a rebuild without a dataset leaves the previous value.
	 */
	private boolean isDatFile;

	/**
	 * Each entry is matched case-insensitively as a substring of os.name, so "Windows XP" matches
	 * "XP".
	 */
	String[] faultyOSForUnicode = {"XP"};

	public ShowHideChannelsAction(String description, RuskinChartPanel chartPanel) {
		super(description, IAction.AS_DROP_DOWN_MENU);
		this.chartPanel = chartPanel;
	}

	/**
	 * Builds a fresh menu on the workbench's active shell and opens it right away.
	 */
	public void run() {
		Control control = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		Menu menu = getMenu(control);
		// show it
		menu.setVisible(true);
	}

	public void update() {
		createMenuManager();
	}

	public void dispose() {
		if (menuMgr != null) {
			menuMgr.dispose();
			menuMgr = null;
		}
	}

	/**
	 * Rebuilds before creating the SWT menu, so check states show the renderers' visibility at the
	 * moment the menu is opened.
	 */
	public Menu getMenu(Control parent) {
		createMenuManager();
		return menuMgr.createContextMenu(parent);
	}

	/**
	 * Returns null, so this action gives no menu when it is placed inside another menu.
	 */
	public Menu getMenu(Menu parent) {
		return null;
	}

	private void createMenuManager() {
		// Releases the previous menu before replacing it. If there is no dataset, the new menu is left
		// empty.
		dispose();
		menuMgr = new MenuManager();
		if (chartPanel.getRuskinDataset() == null) {
			return;
		}
		// Numbers the entries from 1 across all datasets; with two datasets of 2 and 3 series the
		// labels run 1 to 5.
		int count = 0;
		String filen = chartPanel.getRuskinDataset().getFilename();
		// At least one character must come before the extension, and only ".dat" or ".DAT" match;
		// "x.Dat" gives false.
		isDatFile = filen != null && filen.matches("^.+\\.(dat|DAT)$");
		// Takes plot dataset indices from 0 up to the engineering channel count and skips any
		// index without a dataset.
		for (int index = 0; index < chartPanel.getRuskinDataset().getEngineeringChannelCount(); index++) {
			XYDataset data = chartPanel.getChart().getXYPlot().getDataset(index);
			if (data != null) {
				XYItemRenderer renderer = chartPanel.getChart().getXYPlot().getRenderer(index);
				for (int row = 0; row < data.getSeriesCount(); row++) {
					ShowHideIndividualChannelAction action =
							new ShowHideIndividualChannelAction(chartPanel, index, row);
					count++;
					// Expects each dataset to be an XYSeriesCollection whose series are
					// IRuskinChannel; the label is the number plus the calibration name.
					String display = count + ": " + ((IRuskinChannel) ((XYSeriesCollection) data).getSeries(row)).getType().getCalibrationName();
					// The label is changed only when the flag is set, the OS name matches an
					// entry, and the text contains a subscript two.
					if (modifyUnicode02 && isFaultyUnicodeOS() && display.contains("\u2082")) {
						display = display.replace("\u2082", "2");
					}
					action.setText(display);
					// The check mark mirrors the renderer's visibility for this series row.
					action.setChecked(renderer.getSeriesVisible(row));
					menuMgr.add(action);
					// channel plot mode: disable actions that would hide the channel plotted on the x axis
					if (chartPanel.isChannelPlotMode() && 
							((RuskinChannel) ((XYSeriesCollection) data).getSeries(row)).getType()
							.equals(chartPanel.getAxisChannelType()))
						action.setEnabled(false);
				}
			}
		}

		menuMgr.add(new Separator());
		ShowHideChannelsMainAction show = new ShowHideChannelsMainAction(SHOW, chartPanel, true);
		menuMgr.add(show);
		ShowHideChannelsMainAction hide = new ShowHideChannelsMainAction(HIDE, chartPanel, false);
		menuMgr.add(hide);
		menuMgr.add(new Separator());
		// JFace flips a check box's state before run, so isChecked gives the newly chosen value.
		// The panel flag is set first, then the mediator is notified, then the chart is redrawn.
		Action toggleRaw = new Action(TOGGLE_RAW, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				chartPanel.setRawChannels(isChecked());
				Request request = new Request(this, Request.RequestType.RAWCHANNELDISPLAY, isChecked());
				MediatorManager.getInstance().getMediator(chartPanel.getRuskinDataset()).notifyRequest(request);
				chartPanel.forceRedraw();
			}
		};
		toggleRaw.setEnabled(!isDatFile); // no raw toggle for .dat files
		toggleRaw.setChecked(chartPanel.isRawChannels());
		menuMgr.add(toggleRaw);
		// Live panels in engineering units disable the toggle even when the file is not a .dat
		// file.
		if (chartPanel.isLive() && chartPanel.isEngineeringUnits()) {
			toggleRaw.setEnabled(false);
		}
		setMenuCreator(this);
	}

	/**
	 * Returns true on the first list entry found in the upper-cased os.name; with an empty list it
	 * returns false.
	 */
	private boolean isFaultyUnicodeOS() {
		String currentOSName = System.getProperty("os.name");
		for (int i = 0; i < faultyOSForUnicode.length; i++) {
			if (currentOSName.toUpperCase().contains(faultyOSForUnicode[i].toUpperCase()))
				return true;
		}
		return false;
	}

	/**
	 * A submenu whose entries all act in one direction, showing when show is true and hiding when
	 * it is false.
	 */
	class ShowHideChannelsMainAction extends Action implements IMenuCreator {
		private MenuManager menuMgr;
		private RuskinChartPanel chartPanel;
		private boolean show;

		public ShowHideChannelsMainAction(String description, RuskinChartPanel chartPanel, boolean show) {
			super(description, IAction.AS_DROP_DOWN_MENU);
			this.chartPanel = chartPanel;
			// This first build runs while show still holds its default false. Menus handed out
			// come from getMenu, which rebuilds after show has been assigned.
			createMenuManager();
			this.show = show;
		}

		private void createMenuManager() {
			dispose();
			menuMgr = new MenuManager();
			// Same label in both submenus; the direction comes from show.
			Action all = new Action(ALL_CHANNELS, IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					chartPanel.showHideAll(show);
					chartPanel.forceRedraw();
				}
			};
			menuMgr.add(all);
			Action hideMeasured = new Action(show ? SHOW_ALL_MEASURED : HIDE_ALL_MEASURED, IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					chartPanel.showHideMeasuredChannels(show);
					chartPanel.forceRedraw();
				}
			};
			// Measured and derived entries are disabled while the panel shows raw channels.
			hideMeasured.setEnabled(!chartPanel.isRawChannels());
			menuMgr.add(hideMeasured);
			// The derived entry is added only when the dataset reports at least one derived
			// channel.
			if (chartPanel.getRuskinDataset().getDerivedChannelCount() != 0) {
				Action hideDerived = new Action(show ? SHOW_ALL_DERIVED : HIDE_ALL_DERIVED, IAction.AS_PUSH_BUTTON) {
					@Override
					public void run() {
						chartPanel.showHideDerivedChannels(show);
					}
				};
				hideDerived.setEnabled(!chartPanel.isRawChannels());
				menuMgr.add(hideDerived);
			}

			// The show-only submenu appears only under Show.
			if (show) {
				ShowHideOnlyChannelAction showHideOnly = new ShowHideOnlyChannelAction(SHOW_ONLY, chartPanel, show);
				menuMgr.add(showHideOnly);
			}
			setMenuCreator(this);
		}

		public void dispose() {
			if (menuMgr != null) {
				menuMgr.dispose();
				menuMgr = null;
			}
		}

		/*
		 * @see IMenuCreator#getMenu(Control)
		 */
		public Menu getMenu(Control parent) {
			dispose();
			createMenuManager();
			return menuMgr.createContextMenu(parent);
		}

		/*
		 * @see IMenuCreator#getMenu(Menu)
		 */
		public Menu getMenu(Menu parent) {
			// Builds a cascading SWT menu under the parent. Only action items and separators are
			// copied, and -1 appends each at the end.
			dispose();
			createMenuManager();
			Menu menu = new Menu(parent);
			for (IContributionItem item : menuMgr.getItems()) {
				if (item instanceof ActionContributionItem) {
					item.fill(menu, -1);
				}
				else if (item instanceof Separator) {
					item.fill(menu, -1);
				}
			}
			return menu;
		}
	}

	/**
	 * Identifies its series by renderer index and series row, fixed when created; the next menu
	 * rebuild creates new instances.
	 */
	class ShowHideIndividualChannelAction extends Action {
		private RuskinChartPanel panel;
		private int rendererIndex;
		private int seriesIndex;

		private ShowHideIndividualChannelAction(final RuskinChartPanel chartPanel, int index, int row) {
			super("", IAction.AS_CHECK_BOX);
			panel = chartPanel;
			rendererIndex = index;
			seriesIndex = row;
		}

		public void run() {
			// Passes both indices to the panel, then redraws.
			panel.showHideChannel(rendererIndex, seriesIndex);
			panel.forceRedraw();
		}
	}

	/**
	 * A submenu with one push entry per engineering channel type; choosing an entry keeps only
	 * that type on the chart.
	 */
	class ShowHideOnlyChannelAction extends Action implements IMenuCreator {
		private MenuManager menuMgr;
		private RuskinChartPanel chartPanel;
		private boolean show;

		public ShowHideOnlyChannelAction(String description, RuskinChartPanel chartPanel, boolean show) {
			super(description, IAction.AS_DROP_DOWN_MENU);
			this.chartPanel = chartPanel;
			createMenuManager();
			this.show = show;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void createMenuManager() {
			dispose();
			menuMgr = new MenuManager();
			// Casts through the raw List to read the dataset's types as IChannelType.
			for (final IChannelType t : (List<IChannelType>) (List) chartPanel.getRuskinDataset().getEngineeringTypes()) {
				// In raw mode derived types are skipped; otherwise every type is listed.
				if ( (! (chartPanel.isRawChannels()) || ! t.isDerived()) ){
				// Produces text such as the calibration name, a space, then the CHANNELS label.
				String description = t.getCalibrationName() + " " + CHANNELS;
				if (modifyUnicode02 && isFaultyUnicodeOS() && description.contains("\u2082")) {
					description = description.replace("\u2082", "2");
				}
				if (show) {
					Action channelAction = new Action(description, IAction.AS_PUSH_BUTTON) {
						@Override
						public void run() {
							chartPanel.showOnlyChannelType(t);
							chartPanel.forceRedraw();
						}
					};
					// In channel plot mode the type plotted on the x axis cannot be chosen.
					if (chartPanel.isChannelPlotMode() && t.equals(chartPanel.getAxisChannelType()))
							channelAction.setEnabled(false);
					menuMgr.add(channelAction);
				}
				}
			}
			// Entries are added only when show is true, so a build with show false leaves the menu
			// empty.
			setMenuCreator(this);
		}

		public void dispose() {
			if (menuMgr != null) {
				menuMgr.dispose();
				menuMgr = null;
			}
		}

		/*
		 * @see IMenuCreator#getMenu(Control)
		 */
		public Menu getMenu(Control parent) {
			dispose();
			createMenuManager();
			return menuMgr.createContextMenu(parent);
		}

		/*
		 * @see IMenuCreator#getMenu(Menu)
		 */
		public Menu getMenu(Menu parent) {
			dispose();
			createMenuManager();
			Menu menu = new Menu(parent);
			for (IContributionItem item : menuMgr.getItems()) {
				if (item instanceof ActionContributionItem) {
					item.fill(menu, -1);
				}
				else if (item instanceof Separator) {
					item.fill(menu, -1);
				}
			}
			return menu;
		}
	}
}
