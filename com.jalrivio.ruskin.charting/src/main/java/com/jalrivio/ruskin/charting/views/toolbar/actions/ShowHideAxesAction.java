/*
 * Check-box toolbar action that hides the chart panel's range axes when checked and shows them
 * when unchecked. After each click, the tooltip names the opposite action.
 */
package com.jalrivio.ruskin.charting.views.toolbar.actions;

import com.jalrivio.ruskin.charting.Activator;
import com.jalrivio.ruskin.charting.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.eclipse.jface.action.Action;

public class ShowHideAxesAction extends Action {
	
	public static String ALL_AXIS = Messages.ShowHideAxisAction_ALL_AXIS;
	
	public static String AXIS = Messages.ShowHideAxisAction_AXIS;
	
	public static String HIDE_ALL = Messages.ShowHideAxisAction_AXIS_HIDE_ALL;
	
	public static String ALL_DERIVED = Messages.ShowHideAxisAction_AXIS_ALL_DERIVED;
	
	public static String ALL_MEASURED = Messages.ShowHideAxisAction_AXIS_ALL_MEASURED;
	
	public static String SHOW_ALL = Messages.ShowHideAxisAction_AXIS_SHOW_ALL;
	
	public static String SHOW_ONLY = Messages.ShowHideAxisAction_AXIS_SHOW_ONLY;
	
	public static String SHOW = Messages.Show;
	public static String HIDE = Messages.Hide;
    private RuskinChartPanel chartPanel;

	public ShowHideAxesAction(String name, RuskinChartPanel chartPanel) {
		super(name, Action.AS_CHECK_BOX);
		this.chartPanel = chartPanel;
		// The action starts unchecked, matching axes that are shown, so the first tooltip offers
		// to hide them.
		this.setToolTipText("Hide axes");
		this.setImageDescriptor(Activator.getImageDescriptor("icons/showHideAxes.png"));
	}
		
	public void run() {
		// For a check-box action, JFace flips the checked state before calling run, so this reads
		// the state the user just chose.
		if(this.isChecked()) {
			chartPanel.toggleRangeAxesVisibility(false);
            this.setToolTipText("Show axes");
		} else {
			chartPanel.toggleRangeAxesVisibility(true);
            this.setToolTipText("Hide axes");
		}
	}
	
}
