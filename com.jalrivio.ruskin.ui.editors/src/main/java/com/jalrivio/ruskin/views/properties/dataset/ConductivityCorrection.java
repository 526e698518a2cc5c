/*
 * Wraps the four conductivity-correction coefficients with a localized display name, so they can
 * appear as one row beside the channels in the calibration tables. The getters index the array
 * directly, so it must hold at least four values; ChannelNameProvider builds one only from exactly
 * four.
 */
package com.jalrivio.ruskin.views.properties.dataset;

import com.jalrivio.ruskin.ui.editors.l10n.Messages;

public class ConductivityCorrection {

	
	private String name= Messages.ConductivityCorrection;
	private Double[] conductivityCoefficients;
	
	public ConductivityCorrection(Double[] coeffs)
	{
		this.conductivityCoefficients=coeffs;
	}
	
	public String getName(){
		
		return name;
	}
	public Double getC1(){
		
		return conductivityCoefficients[0];
		
	}
	public Double getC2(){
		
		return conductivityCoefficients[1];
		
	}
	public Double getC3(){
		
		return conductivityCoefficients[2];
		
	}
	public Double getC4(){
		
		return conductivityCoefficients[3];
		
	}
	
	
	
}
