/*
 * Supplies the rows and cell text for a JFace table of calibration values. The input must be an
 * Object[][], and each of its rows is an Object[] of boxed Double values. Column n displays
 * element n+1 of its row, so element 0 is never shown. Columns 1 and 3 print six decimals and the
 * other columns print seven. A null value shows as a single space, and no column has an image.
 */
package com.jalrivio.ruskin.ui.editors.pages.l2;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

    DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");

    protected static Logger debugLogger = Logger.getLogger("ruskin.client");

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        if (element instanceof Object[]) {

            Object[] cell = ((Object[]) element);

            Double value;

            // Column 1 reads cell[2] and column 3 reads cell[4]. A row therefore needs at least
            // columnIndex+2 elements, or the array index throws.
            if (columnIndex == 1 || columnIndex == 3) {
                if (cell[columnIndex + 1] == null) {
                    return " ";
                }
                value = (Double) cell[columnIndex + 1];
                // Double.equals compares exact values, so only a stored 0.0 in column 1 becomes
                // "n/a". A -0.0 does not match and prints as a number.
                if(columnIndex == 1 && value.equals(0.0)) {
                    return "n/a";
                }

                // Locale.ENGLISH keeps the decimal point a '.' whatever the default locale is. For
                // example, 1.5 prints as "1.500000".
                return String.format(Locale.ENGLISH, "%.6f", value);
            }

            if (cell[columnIndex + 1] == null) {
                return " ";
            }

            value = (Double) cell[columnIndex + 1];
            return String.format(Locale.ENGLISH, "%.7f", value);
        }

        // Should not get here
        return "";
    }

    public Object[] getElements(Object inputElement) {
        // Any other input gives the viewer null instead of an empty array.
        if (inputElement instanceof Object[][]) {

            return (Object[][]) inputElement;
        }

        return null;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }
}
