/*
 * Content and label provider for an immersion table whose rows are Object[] arrays. Column n shows
 * element n-1: columns 1 and 2 are Integers, columns 3 and 4 are Strings, and columns from 5
 * onward are Long millisecond times printed in a 24-hour day/month/year pattern. Input that is not
 * an array gives no rows, and column 0 is blank.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ImmersionDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {
	
	DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
	
	public Image getColumnImage(Object element, int columnIndex) {
		
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		
	
		Object[] immersionInfoObj = (Object[])element;
		
		if(element instanceof Object[]){
					
			if (columnIndex == 1 || columnIndex==2)
			{
				return ((Integer) immersionInfoObj[columnIndex-1]).toString();
			
			}
			
			if(columnIndex == 3 || columnIndex ==4)
			{
				
				return (String) immersionInfoObj[columnIndex-1];
			
			}
					
			if(columnIndex >= 5){
							
					// For example, column 5 reads element 4 as epoch milliseconds.
					Long time = (Long)immersionInfoObj[columnIndex-1];
					return datetimeformatter.print(time.longValue());
						
				}
			}
		
		return "";
	}
		

	public Object[] getElements(Object inputElement) {
		
		if(inputElement instanceof Object[]){
			
			return (Object[]) inputElement;
		}
		
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	
		
	}

}
