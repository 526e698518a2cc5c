/*
 * Supplies the rows and cell texts of the calibration point table from an Object[][] input, where
 * each row is an Object[] of Double values.
 */
package com.jalrivio.ruskin.charting.views.side;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The Class <b>CalibrationPointProvider</b> provides the rows and column texts of the calibration point table.
 * 
 */
public class CalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {
    
    DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern( "dd/MM/yyyy hh:mm:ss aa" );
    
    
    /** The log4j logger for this (or generic) class */
    protected static Logger debugLogger = Logger.getLogger( "ruskin.client" );
    
    public Image getColumnImage(final Object element, final int columnIndex) {
        return null;
    }

    public String getColumnText(final Object element, final int columnIndex) {
        if (element instanceof Object[])
        {
            final Object[] values = (Object[]) element;
            
            // Cell text for column c comes from values[c+1], so values[0] is never shown. Columns
            // 1 and 3 use six decimals and the rest use seven, so 1.5 in column 0 shows as
            // "1.5000000".
            if ((columnIndex != 1) && (columnIndex != 3))
            {
                // An empty cell is a single space, not an empty string.
                if (values[columnIndex+1] == null) return " ";
                final Double value = (Double)values[columnIndex+1];
                return String.format(Locale.ENGLISH,"%.7f",value);
                
                
            }
            else
            {
                if (values[columnIndex+1] == null) return " ";
                final Double value = (Double)values[columnIndex+1];
                // A zero in column 1 shows as "n/a" rather than "0.000000"; a zero in column 3 is
                // still printed.
                if ((columnIndex == 1) && (value.equals( 0.0 ))) return "n/a";
                return String.format(Locale.ENGLISH,"%.6f",value);
            }
        }
        return "";
    }

    public Object[] getElements(final Object inputElement) {
        // Each row of the Object[][] becomes one table element; any other input gives null.
        if (inputElement instanceof Object[][]) return (Object[]) inputElement;
        return null;
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        //Nothing
    }
    
    
}
