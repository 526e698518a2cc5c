/*
 * A toolbar drop-down that switches a live plot view between streaming and fetching modes.
 * getMenu(Control) builds the menu once with two check-box actions. On each call it re-reads from
 * the view's instrument whether streaming is possible, disables the streaming entry if it is not,
 * and ticks the entry that matches the current mode. Choosing the other entry, or a logger
 * start/stop change that rules out streaming while in streaming mode, flips the shared
 * isLiveModeStreaming flag, updates the button text on the UI thread and tells the view that the
 * mode has toggled.
 */
package com.jalrivio.ruskin.views.L2;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.AbstractLoggerModel;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.views.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

//TODO extract this to be an entity available to all live streaming views?
public class L2LiveModeDropDown extends Action implements IMenuCreator, IPropertyChangeListener {

	private Logger debugLogger = Log4JLogger.getClientLogger();

	//The drop-down menu on the toolbar button
	private Menu menu;
	private Menu subMenu;

	private Action streaming, fetching;

	private boolean isStreamingPossible;

	private boolean isLiveModeStreaming;

	L2LivePlotView view;

	public L2LiveModeDropDown(L2LivePlotView view) {
		super (Messages.LivePlotView_52);
		this.view = view;
		setToolTipText(Messages.LivePlotView_LIVE_PLOT_MODE);
		setMenuCreator(this);

	}

	/**
	 * Stores the flag immediately but changes the label through the default Display's async queue,
	 * so it can be called from non-UI threads; the text lags until the UI thread runs the task.
	 */
	public void setDisplayedState(final boolean isLiveModeStreaming){
		this.isLiveModeStreaming = isLiveModeStreaming;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if(isLiveModeStreaming){

					setText(Messages.LivePlotView_52);
				}
				else{
					setText(Messages.LivePlotView_51);
				}
			}
		});


	}

	@Override
	public void dispose() {
		// Need to dispose of the menu owned by this button
		if (menu != null) {
			menu.dispose();
			menu = null;
			subMenu = null;
		}
	}

	@Override
	public Menu getMenu(Menu parent) {

		if(true) debugLogger.fatal("DO WE ACTUALLY GET HERE???");

		// The submenu is created once and returned empty, because no actions are ever added to it.
		if (subMenu == null) {
			subMenu = new Menu(parent);
		}

		return subMenu;
	}

	@Override
	public Menu getMenu(Control parent) {

		if (menu == null) {
			// Create the menu if it doesn't already exist
			menu = new Menu(parent);
			// Set up the actions to be added to the list

			streaming = new Action(Messages.LivePlotView_52, AS_CHECK_BOX) {
				@Override
				public void run() {
					// Picking the mode that is already active does nothing, so repeated clicks
					// never flip the flag back.
					if(!isLiveModeStreaming){
						toggleMode();//set to true;
					}
				}
			};

			fetching = new Action(Messages.LivePlotView_51, AS_CHECK_BOX) {
				@Override
				public void run() {
					if(isLiveModeStreaming){
						toggleMode();
					}
				}
			};

			//Add the streaming
			addAction(menu, streaming);
			//Add the fetching
			addAction(menu, fetching);
		}

		checkStreamingPossible();

		streaming.setEnabled(isStreamingPossible);

		// Fetching is ticked whenever streaming is impossible, even if the flag says streaming;
		// for example, a null instrument leaves isStreamingPossible false.
		if(isStreamingPossible && isLiveModeStreaming){
			streaming.setChecked(true);
			fetching.setChecked(false);
		}else{
			fetching.setChecked(true);
			streaming.setChecked(false);
		}

		setDisplayedState(isLiveModeStreaming);

		return menu;
	}
	
	private void toggleMode(){
		isLiveModeStreaming = !isLiveModeStreaming;
		setDisplayedState(isLiveModeStreaming);

		view.setHasToggled(true);
	}

	public boolean checkStreamingPossible(){
		// On RBRInstrumentException the previous isStreamingPossible value is kept and returned.
		try {
			if(view.instrument == null){
				isStreamingPossible = false;
				return false;
			}
			else{
				isStreamingPossible = view.instrument.isStreamingEnabled() && view.instrument.isLoggingEnabled();
			}
		} catch (RBRInstrumentException e) {
			debugLogger.error(e.getMessage());
		}
		return isStreamingPossible;
	}

	private void addAction(Menu menu, Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item, so streaming appears above fetching.
		item.fill(menu, -1);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		if(AbstractLoggerModel.InstrumentOperation.START_STOP_CHANGE.toString().equals(event.getProperty())){
			debugLogger.info("Received logger start/stop change, "
					+ event.getProperty() + " possibly enabling/disabling streaming live plot mode");

			checkStreamingPossible();
			
			if(!isStreamingPossible && isLiveModeStreaming){

				// we have just stopped logging so right now we are not streaming.
				// we should therefore switch back to non-streaming mode
				if(view.getRunThreads()){
					view.getLiveItemAction().run();
					toggleMode();
				}
				else{
					toggleMode();
				}
			}
		}		
		
	}

	public Boolean isLiveModeStreaming(){
		return isLiveModeStreaming;
	}

	@Override
	public void run() {
		// Clicking the button shows the menu only once getMenu(Control) has built it, and that
		// call also refreshes the check states.
		if( menu != null )
			getMenu(menu.getParent()).setVisible(true);
	}

}
