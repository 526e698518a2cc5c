package com.jalrivio.ruskin.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Contains the layout for the data buoy perspective.
 * 
 * The bottom folder holds the live and static plot views; the topLeft and topRight
 * folders are stacked above it.
 */
public class DataBuoyPerspective implements IPerspectiveFactory
{
	public static final String ID = "com.jalrivio.ruskin.rcp.perspectives.DataBuoy";

	/**
	 * Runs defineActions before defineLayout, though defineActions adds nothing here.
	 */
	public void createInitialLayout(IPageLayout layout)
	{
		defineActions(layout);
		defineLayout(layout);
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

		// The editor area is hidden, but it is still the anchor this folder splits from; a ratio
		// of 0.5 gives the bottom folder half the height.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.5, editorArea);

		// This folder is placed relative to the folder id "bottom", so "bottom" must be created
		// first.
		layout.createFolder(
				"topLeft", IPageLayout.TOP, (float) 0.5, "bottom");

		layout.createFolder(
				"topRight", IPageLayout.RIGHT, (float) 0.3, "topLeft");

		// The ":*" suffix matches the view with any secondary id, so every instance opens in this
		// folder.
		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.Instrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.LocalInstrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.LabInstrument");
	}

}
