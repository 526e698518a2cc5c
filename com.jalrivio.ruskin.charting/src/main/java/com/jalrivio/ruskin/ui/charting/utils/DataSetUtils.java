/*
 * Maps an x coordinate to the nearest item index in series 0 of an XY dataset, or returns -1 when
 * the series is empty or x lies outside the domain bounds.
 */
package com.jalrivio.ruskin.ui.charting.utils;

import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

public class DataSetUtils {

	public static int findNearestSampleValue(XYDataset dataset,double x) {
		int closest = -1;

		if (dataset.getItemCount(0) == 0){
			return closest;
		}
		
		Range r = DatasetUtilities.findDomainBounds(dataset, true);		
		
		if (!r.contains(x)){
			return closest;
		}
		
		if (x < dataset.getXValue(0, 0)){
			return 0;
		}
		
		for (int i = 0; i < dataset.getItemCount(0); i++) {			
			if((i+1) == dataset.getItemCount(0)){
				return i;
			}				
			
			double xValue1 = dataset.getXValue(0, i);
			double xValue2 = dataset.getXValue(0, i+1);
			
			if ((xValue1 <= x) && (xValue2 > x)) {
				// Ties go to the right neighbour, so x = 2.5 between 2 and 3 returns i+1 unless
				// that item's y is null, in which case i is returned.
				if((x - xValue1) < (xValue2 - x)){
					if(dataset.getY(0, i) != null){
						return i;
					}else{
						return i+1;					
					}
				}else{
					if(dataset.getY(0, i+1) != null){
						return i+1;
					}else{
						return i;					
					}					
				}			
			}
		}		

		return closest;
	}	
}
