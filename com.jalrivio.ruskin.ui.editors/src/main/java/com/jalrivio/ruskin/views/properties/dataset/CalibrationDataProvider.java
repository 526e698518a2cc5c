/*
 * Serves as both the content provider and the label provider of a temperature-calibration table.
 * getElements takes either a TCalRuskinDataset, whose rows it also keeps in data, or a plain array
 * of rows. getColumnText handles two row shapes: Double[] rows holding a millisecond time, a value
 * and coefficients, and Object[] rows holding a Timestamp, an integer and Double coefficients.
 * Times print in a 12-hour day/month/year pattern with an AM/PM marker.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;

import java.sql.Timestamp;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalibrationDataProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {
	
	DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");
	
	private Object[] data = null; 
		
	public Image getColumnImage(Object element, int columnIndex) {
		
		
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		
		// Double[] must be tested first, because a Double[] is also an Object[] and would
		// otherwise reach the second branch.
		if(element instanceof Double[]){
			
			Double[] a = (Double[]) element;
			
			// The row number is the 1-based position in data of the first row with the same first
			// value, or "0" when none matches; data is set only when getElements received a
			// TCalRuskinDataset.
			if(columnIndex == 1){
				
				for(int i=0; i<data.length; i++){
					
					Double[] oneLine = (Double[]) data[i];
					
					if(a[0].equals(oneLine[0])) return Integer.valueOf(i+1).toString();
				}
				return "0";
			}
			else if(columnIndex == 2){
				
				Long time = a[0].longValue();
				
				return datetimeformatter.print(time.longValue());
			}		
			else if(columnIndex > 2){
				
				if(columnIndex == 3){
					
					return StandardDeviation.formatToSpecifiedDecimalPlaces(5, a[1]);
				}
				
				// Column 4 reads a[2], so the entries from a[2] onward fill columns 4 and up,
				// after the standard deviation shown in column 3.
				Double calibrationCoeffDouble = a[columnIndex-2];
				
				return StandardDeviation.formatEngineeringNotation(calibrationCoeffDouble);
				
			}
		}
		else if(element instanceof Object[]){
			
			Object[] a = (Object[]) element;
			
			if(columnIndex == 1){
				
				Long time = ((Timestamp)a[0]).getTime();
				
				return datetimeformatter.print(time.longValue());
			}
			else if(columnIndex == 2){
				
				// For example, an integer value of 3 prints as "T3".
				return "T"+((Integer)a[1]);
			}
			else if(columnIndex > 2){
				
				// Object[] rows are offset by one, so column 3 reads a[2].
				Double calibrationCoeffDouble = (Double)a[columnIndex-1];
				
				return StandardDeviation.formatEngineeringNotation(calibrationCoeffDouble);
				
			}
			
			return "cool";
		}
		
		return "";
	}
		
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof TCalRuskinDataset){
			
			TCalRuskinDataset dataset = (TCalRuskinDataset) inputElement;
			
			data = dataset.getTCalData();
			
			return dataset.getTCalData();
		}
		else if(inputElement instanceof Object[]){
			
			return (Object[]) inputElement;
		}
		
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	
		
	}

}
