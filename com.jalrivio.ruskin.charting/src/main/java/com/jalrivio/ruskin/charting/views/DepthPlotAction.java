package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.charting.Activator;

import org.eclipse.jface.action.Action;

/**
 * Check box action for the depth plot; running it currently does nothing.
 */
public class DepthPlotAction extends Action {

    /**
     * Kept from the constructor; run does not use it.
     */
    private AbstractPlotView plotView;

    public DepthPlotAction(AbstractPlotView plotView) {
        // Empty text; the action shows only its icon and toggles as a check box.
        super("", Action.AS_CHECK_BOX);
        setImageDescriptor(Activator.getImageDescriptor("icons/depth_plot.png"));
        this.plotView = plotView;
    }

    @Override
    public void run() {

    }

}
