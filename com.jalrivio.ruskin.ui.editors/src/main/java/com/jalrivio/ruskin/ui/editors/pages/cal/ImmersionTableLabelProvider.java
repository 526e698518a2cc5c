/*
 * Supplies the rows and cell text for a JFace table viewer whose input is an Object[] of rows,
 * each row itself an Object[]. getElements passes the input array on as the rows. getColumnText
 * reads each column from the row slot one to its left, leaving column 0 blank.
 */
package com.jalrivio.ruskin.ui.editors.pages.cal;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Immersion calibration label provider
 * It provides the text for the tableviewer
 *
 */
public class ImmersionTableLabelProvider extends LabelProvider implements ITableLabelProvider,IStructuredContentProvider{
		DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");//Joda time format, do not use %
		
        
		@Override
		public Image getColumnImage(Object arg0, int arg1) {
			return null;
		}

		/**
		 * Get the column text
		 */
		@Override
		public String getColumnText(Object object, int index) {
			Object[] objectarray=(Object[]) object;
			if (object instanceof Object[] ) {
				// Column 1 reads slot 0 and column 2 reads slot 1, both as Integers. Column 3
				// reads slot 2 as a String. Column 4 and up read a Long of epoch milliseconds, so
				// column 5 prints slot 4 as a date-time, and column 0 falls through to "".
				switch (index){
				case 1: //T_sensor
					return ((Integer)objectarray[index-1]).toString();
				case 2: //Threshold value
					return ((Integer)objectarray[index-1]).toString();
				case 3: //Status
					return (String)objectarray[index-1];
				default:
					if (index >= 4) { //Time columns
						return datetimeformatter.print((Long)objectarray[index-1]);
					}
				}
				
			}
			return "";
		}
		
		@Override
		public Object[] getElements(Object input) {
			if (input instanceof Object[]) {
				return (Object[]) input;
			}
			return null;
		}

		@Override
		public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
		}
}
