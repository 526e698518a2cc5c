/*
 * Builds the lab instrument perspective. createInitialLayout keeps the editor area, lets the user
 * change stacking, and puts the five plot view families as wildcard placeholders in a bottom
 * folder. It then locks each of them against closing and moving and adds the perspective
 * shortcuts. defineLayout builds a different arrangement with a hidden editor area, a fixed layout
 * and two folders above the plot folder, but createInitialLayout does not call it.
 */
package com.jalrivio.ruskin.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class LabInstrumentPerspective implements IPerspectiveFactory
{
	public static final String ID = "com.jalrivio.ruskin.perspectives.LabInstrument";

	public void createInitialLayout(IPageLayout layout)
	{
		layout.setFixed(false);// can change stacking

		String editorArea = layout.getEditorArea();

		// A ratio of 0.5 splits the editor area's space evenly, so the editor area keeps the upper
		// half and the bottom folder gets the lower half.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.5, editorArea);

		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("L2LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotViewWithThumbnailView:*");

		// Looked up by the wildcard ids of the placeholders above; the Eclipse 4 page layout has no
		// view layout for a bare id that is only a placeholder.
		layout.getViewLayout("LivePlotView:*").setCloseable(false);
		layout.getViewLayout("L2LivePlotView:*").setCloseable(false);
		layout.getViewLayout("StaticPlotView:*").setCloseable(false);
		layout.getViewLayout("L2StaticPlotView:*").setCloseable(false);
		layout.getViewLayout("L2StaticPlotViewWithThumbnailView:*").setCloseable(false);
		
		// This layout holds no navigator, so the Eclipse 4 page layout has no view layout for it.
		if (layout.getViewLayout("com.jalrivio.ruskin.navigator.view") != null)
			layout.getViewLayout("com.jalrivio.ruskin.navigator.view").setCloseable(false);
		
		// Moving is locked through the same wildcard ids, so a new plot view family needs a
		// placeholder, a closeable line and a moveable line to stay pinned.
		layout.getViewLayout("LivePlotView:*").setMoveable(false);
		layout.getViewLayout("L2LivePlotView:*").setMoveable(false);
		layout.getViewLayout("StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("L2StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("L2StaticPlotViewWithThumbnailView:*").setMoveable(false);
		
		if (layout.getViewLayout("com.jalrivio.ruskin.navigator.view") != null)
			layout.getViewLayout("com.jalrivio.ruskin.navigator.view").setMoveable(false);

		// The shortcuts use the ID constants, so they follow any change to those classes' ids.
		layout.addPerspectiveShortcut(LocalInstrumentPerspective.ID);
		layout.addPerspectiveShortcut(LabInstrumentPerspective.ID);
		layout.addPerspectiveShortcut(DataBuoyPerspective.ID);
	}

	public void defineActions(IPageLayout layout)
	{
		// none needed
	}

	public void defineLayout(IPageLayout layout)
	{
		String editorArea = layout.getEditorArea();

		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.5, editorArea);

		layout.createFolder("topLeft", IPageLayout.TOP, (float) 0.5, "bottom");

		// For a RIGHT split the reference part keeps the given ratio, so topLeft keeps 30% of the
		// width and topRight gets the other 70%.
		layout.createFolder("topRight", IPageLayout.RIGHT, (float) 0.3, "topLeft");

		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("L2LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotViewWithThumbnailView:*");

		// These literals must equal the ID constants of the instrument, local instrument and data
		// buoy perspectives; the data buoy id has an extra rcp segment.
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.Instrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.LocalInstrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.rcp.perspectives.DataBuoy");
	}

}
