/*
 * Top-level navigator node for temperature calibration baths, with a fixed English name and tool
 * tip, an icon in the first column only, and adapters from the platform adapter manager.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.views.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * The group of temperature calibration baths; NavigatorViewContentProvider adds a TCalTreeNode
 * under it for each bath in the TCal registry.
 */
public class TCalGroupNode extends AbstractGroupNode
{
    /**
     * These are literal strings rather than entries from Messages, and the constructor passes TCAL
     * to AbstractGroupNode.
     */
    public static String TCAL_TOOL_TIP = "Temperature calibration bath";
    public static String TCAL = "TCal";

    public TCalGroupNode(StructuredViewer viewer)
    {
        super(TCAL, viewer);
    }

    @Override
    public Image getColumnImage(int columnIndex)
    {
        if (columnIndex == 0)
        {
            // The icon is looked up by path in the views plug-in's image registry.
            return Activator.getDefault().getImageRegistry().get("icons/navigator/tcal.png");
        }
        return null;
    }

    public Object getAdapter(Class adapter)
    {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    public String getToolTip(int columnIndex)
    {
        return TCAL_TOOL_TIP;
    }
}
