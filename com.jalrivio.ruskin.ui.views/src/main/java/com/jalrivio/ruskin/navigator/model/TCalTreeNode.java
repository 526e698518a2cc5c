package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.calibration.ITCalInstrument;
import com.jalrivio.ruskin.navigator.model.interfaces.ITCalTreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorColumn;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Leaf node for one temperature calibration bath: column NODE shows its service name, PROPERTY_1
 * its address and bath port.
 */
public class TCalTreeNode extends AbstractTreeNode implements ITCalTreeNode
{
    public TCalTreeNode(ITCalInstrument instrument, StructuredViewer viewer)
    {
        super(instrument, viewer);
    }

    public ITCalInstrument getInstrument()
    {
        return (ITCalInstrument) getOriginalObject();
    }

    public String getColumnText(int columnIndex)
    {
        if (columnIndex == NavigatorColumn.NODE.getIndex())
        {
            return getInstrument().getServiceName();
        }
        else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex())
        {
            return getInstrument().getIP() + ":" + getInstrument().getBathPort();
        }
        return EMPTY_STRING;
    }

    public String getToolTip(int columnIndex)
    {
        return getInstrument().getServiceName();
    }

    public Object getAdapter(Class adapter)
    {
        if (adapter.isInstance(getInstrument()))
        {
            return getInstrument();
        }
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    /**
     * Compared with a TCal instrument, the node is equal only to the exact instance it wraps, so
     * the viewer finds the node when that instrument is selected.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof ITCalInstrument)
        {
            return getInstrument() == obj;
        }
        return super.equals(obj);
    }
}
