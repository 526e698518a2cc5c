package com.jalrivio.ruskin.perspectives;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

public class InstrumentPerspective implements IPerspectiveFactory {
	/**
	 * The ID of the perspective as specified in the extension.
	 */
	public static final String ID = "com.jalrivio.ruskin.perspectives.Instrument";

	/**
	 * Lays out the plot views at the bottom and the navigator on the left, sized
	 * according to the width of the primary monitor.
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		// No setEditorAreaVisible call is made, so the editor area remains and the folders are
		// split from it.
		layout.setFixed(false);// can change stacking

		String editorArea = layout.getEditorArea();

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.5, editorArea);
		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("L2LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotViewWithThumbnailView:*");
		
		// discover available display geometry
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Width of the primary monitor in pixels. It picks the navigator's share of the editor
		// area's width: 800 px at 0.5 gives about 400 px, 1024 px at 0.4 about 410 px, and 1920 px
		// at 0.28 about 538 px.
		Rectangle monitorSize = display.getPrimaryMonitor().getBounds();
		
		IFolderLayout topLeft = null;// new folder for navigator
		if (monitorSize.width <= 800) {
			// default for 800 by whatever?
			topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, (float) 0.5, editorArea);
		} else if (monitorSize.width <= 1024) {
			// default for 1024 by whatever?
			topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, (float) 0.4, editorArea);
		} else {
			// default for wider screens
			topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, (float) 0.28, editorArea);
		}
		// Unlike the plot views, the navigator is added outright and is shown when the perspective
		// first opens.
		topLeft.addView("com.jalrivio.ruskin.navigator.view");
		
		layout.getViewLayout("com.jalrivio.ruskin.navigator.view").setCloseable(false);
		
		// The plot views are looked up by the wildcard ids of their placeholders above; the
		// Eclipse 4 page layout has no view layout for a bare id that is only a placeholder.
		layout.getViewLayout("LivePlotView:*").setCloseable(false);
		layout.getViewLayout("L2LivePlotView:*").setCloseable(false);
		layout.getViewLayout("StaticPlotView:*").setCloseable(false);
		layout.getViewLayout("L2StaticPlotView:*").setCloseable(false);
		layout.getViewLayout("L2StaticPlotViewWithThumbnailView:*").setCloseable(false);
		
		layout.getViewLayout("com.jalrivio.ruskin.navigator.view").setCloseable(false);

		// Together with setCloseable(false), this keeps the plot views and navigator in the
		// folders assigned above, even though the layout itself is not fixed.
		layout.getViewLayout("LivePlotView:*").setMoveable(false);
		layout.getViewLayout("L2LivePlotView:*").setMoveable(false);
		layout.getViewLayout("StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("L2StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("L2StaticPlotViewWithThumbnailView:*").setMoveable(false);
		layout.getViewLayout("com.jalrivio.ruskin.navigator.view").setMoveable(false);

		// These shortcuts use the ID constants, so they follow any change to those constants.
		layout.addPerspectiveShortcut(LocalInstrumentPerspective.ID);
		layout.addPerspectiveShortcut(LabInstrumentPerspective.ID);
		layout.addPerspectiveShortcut(DataBuoyPerspective.ID);
	}

}
