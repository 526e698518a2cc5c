/*
 * Supplies the cell text of a channel calibration table, with one row per channel plus an optional
 * conductivity-correction row. Column indexes come from ChannelColumn (1 to 4 for number,
 * parameter, sensor and ranging), and the columns from 5 onward show coefficients, with column 5
 * holding coefficient 0. On each call a boolean in the data plugin's preference store chooses
 * between engineering format and a fixed 16-decimal pattern for the coefficients. Any column that
 * is not matched, including 0, yields an empty string.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import com.jalrivio.ruskin.data.Activator;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CalibrationCoefficientProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Sixteen fixed decimal places, so for example 1.5 prints as 1.5000000000000000, using the
	 * decimal separator of the application locale.
	 */
	private String normalFormat = "0.0000000000000000";
	private final IPreferenceStore dataStore_CoefficientFormat = Activator.getDefault().getPreferenceStore();
	
	public Image getColumnImage(Object element, int columnIndex) {
		
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		
		if(element instanceof RuskinChannel){
			
			Double[] calibcoefficents=null;
			
			RuskinChannel ruskinChannel = (RuskinChannel) element;
			
			if(columnIndex == ChannelColumn.NUMBER.getIndex()){
				
				// The channel key's text before the first colon is the row number; for example, a
				// key reading "3:xyz" shows "3".
				String[] channelID = ruskinChannel.getKey().toString().split(":");
				return channelID[0];
			}
			else if(columnIndex == ChannelColumn.CHANNEL.getIndex()){
				
				StringBuilder builder = new StringBuilder();
				builder.append(ruskinChannel.getType().getCalibrationName()).append(" (").append(ruskinChannel.getType().getUnit()).append(")");
				
				return builder.toString();
				
			}
			else if(columnIndex == ChannelColumn.SENSOR.getIndex()){
				
				return ruskinChannel.getType().getSensorModel();
				
			}
			else if(columnIndex == ChannelColumn.RANGING.getIndex()){
				
				// A ranging value whose text is "NA" is shown as "n/a".
				if(ruskinChannel.getType().getRanging().toString().equals("NA")) return "n/a";
				else return ruskinChannel.getType().getRanging().toString();
				
			}
			else if(columnIndex > 3){
				
				// RANGING already took column 4, so this branch handles columns 5 and up. Channels
				// that are not a MeasuredChannel show "n/a" in every coefficient column, and a
				// MeasuredChannel with null coefficients falls through to the empty string at the
				// end.
				if(element instanceof MeasuredChannel){

					MeasuredChannel measuredChannel = (MeasuredChannel) element;
					
					calibcoefficents = measuredChannel.getCalibration().getCoefficients();
						
					if(calibcoefficents != null){
						
						String calibrationCoefficentText = "";
						
						// The format is built on each call from the application's locale, so the
						// separator follows whatever locale is current at render time.
						DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(RuskinApplicationManager.getApplicationManager().getLocale());						
						
						// when the preference is set, show the coefficient in engineering format, otherwise in the fixed decimal pattern
						final boolean apply = dataStore_CoefficientFormat.getBoolean("CALB_COEFF_FORMAT");
						if(apply){
							
							// columnIndex-5 maps column 5 to coefficient 0, so a channel with two
							// coefficients shows them in columns 5 and 6 and blanks from column 7
							// onward.
							if(columnIndex-5 >= calibcoefficents.length) calibrationCoefficentText="";
							else{
								calibrationCoefficentText = CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibcoefficents[columnIndex-5] );
							}
						} else {
							
							if(columnIndex-5 >= calibcoefficents.length) calibrationCoefficentText="";
							else{
								df.applyPattern(normalFormat);
								
								calibrationCoefficentText = df.format(calibcoefficents[columnIndex-5]);
							}
						}
						
						return calibrationCoefficentText;
						
					}
						
				}
				else return "n/a";
			}
		}
		else if(element instanceof ConductivityCorrection){
			
			ConductivityCorrection coeff = (ConductivityCorrection) element;
			
			if(columnIndex == ChannelColumn.NUMBER.getIndex()){
				
				return "";
			}
			else if(columnIndex == ChannelColumn.CHANNEL.getIndex()){
				
				return coeff.getName();
				
			}
			else if(columnIndex == ChannelColumn.SENSOR.getIndex()){
				
				return "";
				
			}
			else if(columnIndex == ChannelColumn.RANGING.getIndex()){
				
				return "n/a";
				
			}
			else if(columnIndex == 5){
				
				return coeff.getC1().toString();
				
			}else if(columnIndex == 6)
			{
				return coeff.getC2().toString();
				
			}
			else if(columnIndex == 7){
				return coeff.getC3().toString();
			}
			else if(columnIndex == 8){	
				return coeff.getC4().toString();
			}	
		}
		
		return "";
	}
		
}
