/*
 * Navigator node for one instrument. The first column shows the instrument's model, prefixed with
 * "sim" when the instrument is simulated, and the serial-number column shows its serial ID; those
 * two columns have matching localized tool tips. Every other column is blank, property changes are
 * ignored and no adapters are offered.
 */
package com.jalrivio.ruskin.navigator.model;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.logger.IInstrument;
import com.jalrivio.ruskin.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.navigator.model.interfaces.IInstrumentTreeNode;
import com.jalrivio.ruskin.navigator.view.NavigatorColumn;
import com.jalrivio.ruskin.ui.views.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredViewer;

public class HEMInstrumentTreeNode extends AbstractTreeNode implements
        IInstrumentTreeNode, IPropertyChangeListener
{
	private Logger debugLogger = Log4JLogger.getClientLogger();

    public HEMInstrumentTreeNode(IInstrument instrument, StructuredViewer viewer)
    {
        super(instrument, viewer);
    }
  
    public IInstrument getInstrument()
    {
    	return (IInstrument)getOriginalObject();
    }

    public String getToolTip(int columnIndex)
	{
		if (columnIndex == NavigatorColumn.NODE.getIndex())
		{
			return Messages.MLMHEMModel;
		}
		else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex())
		{
			return Messages.MLMSerialNumber;
		}

		// Columns other than the first two have no tool tip text.
		return EMPTY_STRING;
	}

    public Object getAdapter(Class adapter)
    {
        // This returns null for every type, so the platform cannot adapt this node.
        return null;
    }
    
    /* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event)
	{

	}

    public String getColumnText(int columnIndex)
    {
        if (columnIndex == NavigatorColumn.NODE.getIndex())
        {
        	String label = getInstrument().getModel();
        	
        	try
            {
	            // If the simulation check throws, the error is logged and the plain model name is
	            // shown; the "sim" prefix appears only when the check returns true.
	            if (getInstrument().isSimulated())
	            {
	            	label = "sim" + label;
	            }
            }
            catch (RBRInstrumentException e)
            {
	            debugLogger.error(e.getMessage());
            }
            
            return label;
        }
        else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex())
        {
            // Concatenating with the empty string turns the ID into text whatever its type; a null
            // ID shows as "null".
            return getInstrument().getSerialID() + EMPTY_STRING;
        }
        else if ((columnIndex == NavigatorColumn.PROPERTY_4.getIndex()) ||
        		 (columnIndex == NavigatorColumn.PROPERTY_7.getIndex()))
        {
        	// we don't have property 4 or 7 for this Instrument so override base class implementation
        	return EMPTY_STRING;
        }
        
        // The base class also returns the empty string, so all remaining columns are blank.
        return super.getColumnText(columnIndex);
    }

    

    public boolean equals(Object obj)
    {
        if (obj instanceof IInstrument)
        {
            // The node equals an instrument only if it wraps that very object.
            IInstrument instrument = (IInstrument) obj;
            
            if (getInstrument() == instrument)
            {
                return true;
            }
            
            return false;
        }
        return super.equals(obj);
    }
}
