/*
 * Defines the four fixed leading columns of the channel tables with their header labels and pixel
 * widths; declaration order sets both getIndex and the order of getAllLabels.
 */
package com.jalrivio.ruskin.views.properties.dataset;

public enum ChannelColumn {
	
	NUMBER("#", 25),
	CHANNEL("Parameter", 200),
	SENSOR("Sensor", 130),
	RANGING("Ranging", 70);
	
	private String label;
	private Integer width;
	
	private ChannelColumn(String label, Integer width){
		
		this.label = label;
		this.width = width;
	}
	
	public String getLabel(){
		
		return label;
	}
	
	public Integer getWidth(){
		
		return width;
	}
	
	/**
	 * Returns the 1-based position, so NUMBER is 1 and RANGING is 4; no constant reaches the -1
	 * fallback.
	 */
	public int getIndex(){
		
		for(int i=0, len = ChannelColumn.values().length; i<len; i++){
			
			ChannelColumn cc = ChannelColumn.values()[i];
					
			if(this.equals(cc)) return i+1;
		}
		return -1;
	}
	
	@Override
	public String toString(){
		
		return this.getLabel();
	}
	
	public static String[] getAllLabels(){

		String[] array = new String[ChannelColumn.values().length];
		
		for(int i=0, len = ChannelColumn.values().length; i<len; i++){
			
			array[i] = ChannelColumn.values()[i].getLabel(); 
		}
		
		return array;
	}
}
