/*
 * Builds the local instrument perspective. createInitialLayout calls defineActions, which adds
 * nothing, and then defineLayout, which hides the editor area, fixes the layout, places the plot
 * placeholders in a bottom folder with two folders above it, and links the other three
 * perspectives.
 */
package com.jalrivio.ruskin.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Contains the layout for the local instrument perspective.
 * The bottom folder holds the plot views; the topLeft and topRight folders are stacked above it.
 */
public class LocalInstrumentPerspective implements IPerspectiveFactory
{
	public static final String ID = "com.jalrivio.ruskin.perspectives.LocalInstrument";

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

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.5, editorArea);

		layout.createFolder("topLeft", IPageLayout.TOP, (float) 0.5, "bottom");

		// topLeft took the upper half of the bottom folder's space; this RIGHT split leaves
		// topLeft 30% of that width and gives topRight 70%.
		layout.createFolder("topRight", IPageLayout.RIGHT, (float) 0.3, "topLeft");

		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("L2LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotViewWithThumbnailView:*");

		// The literals must equal the ID constants of the instrument, lab instrument and data buoy
		// perspectives.
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.Instrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.perspectives.LabInstrument");
		layout.addPerspectiveShortcut("com.jalrivio.ruskin.rcp.perspectives.DataBuoy");
	}

}
