/*
 * Serves as both content and label provider for a JFace table of calibration points. The input is
 * an Object[][] whose inner arrays are the rows, and each cell's text comes from a Double in its
 * row array, formatted with English decimal separators.
 */
package com.jalrivio.ruskin.ui.charting.views.tcal;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TCalCalibrationPointProvider extends LabelProvider  implements ITableLabelProvider, IStructuredContentProvider {
	   DateTimeFormatter datetimeformatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss aa");
	   protected static Logger debugLogger = Logger.getLogger("ruskin.client");
	   @Override
	  public Image getColumnImage(Object element, int columnIndex) {
	    return null;
	  }

	   @Override
	   public String getColumnText(Object element, int columnIndex) {
	  
	      // Elements that are not arrays get an empty cell, while a null slot within a row shows a
	      // single space.
	      if (element instanceof Object[]) {
	      Object[] valuesArray = (Object[]) element;		    		  
	      if((columnIndex == 1) || (columnIndex == 3) || (columnIndex == 4)){    		

	        // column 3 shows array slot 5 and column 4 shows slot 4
	        Double value = null;
	        if(columnIndex == 3){
	          if(valuesArray[5] == null){
	            return " ";
	          }
	          value = (Double) valuesArray[5];   
	        }else if(columnIndex == 4){
	          if(valuesArray[4] == null){
	            return " ";
	          }
	          value = (Double) valuesArray[4];               
	        }else{
	          // Only column 1 reaches this branch, so it reads slot 2.
	          if(valuesArray[columnIndex+1] == null){
	            return  " ";
	          }          
	          value = (Double) valuesArray[columnIndex+1];              
	          
	          // A zero in column 1 is shown as n/a instead of 0.000000.
	          if((columnIndex == 1) && (value.equals(0.0))){
	            return "n/a";
	          }
	        } 

	        // Locale.ENGLISH keeps a dot as the decimal separator, so 1.5 becomes 1.500000.
	        return String.format(Locale.ENGLISH,"%.6f",value);          
	      }else{
	        // Other columns read slot columnIndex+1, so column 0 shows slot 1 to four places, and
	        // 12.34567 becomes 12.3457.
	        if(valuesArray[columnIndex+1] == null){
	          return " ";
	        }            
	        Double value = (Double) valuesArray[columnIndex+1];	
	        
	        return String.format(Locale.ENGLISH,"%.4f",value);              
	      }
	    }

	    return "";
	  }      
	   
	   @Override
	   public Object[] getElements(Object inputElement) {
	     // Rows are the inner arrays of an Object[][] input, and any other input yields null.
	     if(inputElement instanceof Object[][]){
	       return (Object[][]) inputElement;       
	     }
	    return null;
	  }
	   
	   @Override
	   public void inputChanged(Viewer viewer, Object oldInputElement, Object newInputElement) {
	     //Do nothing
	  }	
}
