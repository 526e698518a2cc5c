package com.jalrivio.ruskin.common;

/**
 *  Class to encapsulate sensor type and Switching type for all supported sensors for generic use.
 *
 */
public class AutoRangingInfo{
	public Integer extraReadingtime;
	private Integer fixedgain;
	private GainSwitchingMode gainswitchingmode;
	private SensorType sensortype;
	/**
	 * Switching modes for Sensors.
	 *
	 */
	
	public enum GainSwitchingMode{
		/**
		 * Order matters: the ordinals feed getNumericGainSwitchingMode and the integer
		 * constructor. The settings byte stores 3 minus the ordinal, so FIXED_GAIN is 0 here but 3
		 * in the byte.
		 */
		FIXED_GAIN, VARIABLE_GAIN_MANUAL_FIXED, VARIABLE_GAIN_CONFUSED, VARIGABLE_GAIN_AUTOMATIC
	}
	
	/**
	 * Range and Gain enums for Turner & Seapoint.
	 *
	 */
	public enum RangeGainInfo{
		SEAPOINT_FLUOROMETRY_GENERIC_RANGES(new String [] {"5ug/l","15ug/l","50ug/l","150ug/l"}),
		SEAPOINT_FLUOROMETRY_UV_RANGES(new String [] {"50ug/l","150ug/l","500ug/l","1500ug/l"}),
		SEAPOINT_FLUOROMETRY_FLPE_RANGES(new String [] {"30ug/l","90ug/l","300ug/l","900ug/l"}),
		SEAPOINT_TURBIDITY_RANGES(new String [] {"25NTU","125NTU","500NTU","2500NTU"}),
		TURNER_PHYCO_RANGES(new String []{"1500cells/ml","15000cells/ml","150000cells/ml"}),
		TURNER_CHLOROPHYLL_RANGES(new String []{"5ug/l","50ug/l","500ug/l"}),
		TURNER_TURBIDITY_RANGES(new String []{"30NTU","300NTU","3000NTU"}),
		TURNER_RHODAMINE_RANGES(new String []{"10ppb","100ppb","1000ppb"}),
		TURNER_CRUDE_OIL_RANGES(new String []{"15ppb","150ppb","1500ppb"}),
		TURNER_OPTICAL_BRIGHTENERS_RANGES(new String []{"150ppb","1500ppb","15000ppb"}),
		TURNER_CDOM_RANGES(new String []{"25ppb","250ppb","2500ppb"}),
		TURNER_CYANOBATERIA_RANGES(new String []{"1500cells/ml","15000cells/ml","150000cells/ml"}),
		TURNER_FLUORESCEIN_RANGES(new String []{"5ppb","50ppb","500ppb"}),
		TURNER_REFINED_FUELS_RANGES(new String []{"100ppb","1000ppb","10000ppb"}),
		TURNER_BTEX_RANGES(new String []{"25ppm","250ppm","2500ppm"}),
		TURNER_GENERIC_RANGES(new String []{"100x","10x","1x"});
		
		private String[] gainArray;
		
		RangeGainInfo(String [] gainArray){
			this.gainArray = gainArray;
		}
		/**
		 * To get Range/Gain values for display purposes in UIs.
		 * @return String [] GainWaveChartInfo.
		 */
		public String [] getRangesForDisplay(){
			// Returns the enum's own array, so changing an element changes it for every caller.
			return this.gainArray;
		}
		/**
		 * To get Range values for use in Wave chart events. Three-value arrays are shifted by one
		 * (leaving the first slot empty); other arrays are returned in reverse order.
		 * @return String [] GainWaveChartInfo.
		 */
		public String [] getRangesForEvents() {
			
			// Three ranges gain an empty first slot, e.g. {"100x","10x","1x"} becomes
			// {null,"100x","10x","1x"}. Four are reversed, e.g. SEAPOINT_TURBIDITY gives
			// {"2500NTU","500NTU","125NTU","25NTU"}.
			if (gainArray.length == 3) {
				String [] newGainArray = new String[gainArray.length + 1];
				
				for (int i=1; i < newGainArray.length; i++) {
					newGainArray[i] = gainArray[i-1];
				}
				return newGainArray;				
			}							
			else {
				String [] newGainArray = new String[gainArray.length];
				
				for (int j=newGainArray.length-1, i=0; j>=0; i++,j--) {
					newGainArray[i] = gainArray[j];					
				}
				return newGainArray;
				
			}			
		}
		
		/**
		 * To get Range values from supplied index. Inorder to use it in Wave chart events.
		 * @param index index.
		 * @return Integer gain value for the supplied index
		 */
		public Integer getGainValueFromGainsIndex(int index){
			int gainValue = 0;
			// With three ranges, 1 maps to 1, 2 to 0 and any other index, including 0 or 3, to 2.
			// Other lengths pass the index through unchanged.
			if (gainArray.length == 3) {
				
				if (index == 1)
					gainValue = index;
				else 
					if (index == 2) {
						gainValue = 0;
					}
					else {
						gainValue = 2;
					}
							
			}							
			else {
				gainValue = index;
			}
			return gainValue;
		}
		
		/**
		 * To get index for the supplied gain value. Inorder to use it in Wave chart events.
		 *
		 * @param gain gain value.
		 * @return Integer Index for the gain.
		 */
		public Integer getGainsIndexFromGainValue(int gain){			
			// On 0 to 2 the three-range mapping is its own inverse (0 and 2 swap, 1 stays), so one
			// method serves both directions.
			return getGainValueFromGainsIndex(gain);			
		}
		
		
	}
	
	/**
	 * All the supported sensor for now.
	 *
	 */
	public enum SensorType{NON_SWITCHING,SEAPOINT_TURBIDITY,SEAPOINT_FLUOREMETRY}
	/**
	 * Constructor with all info.
	 *
	 * @param fixedgain
	 * @param gs
	 * @param s
	 */
	public AutoRangingInfo (Integer fixedgain,Integer gs,Integer s){
		this.fixedgain = fixedgain;
		// gs and s are ordinals; a value outside the enum throws ArrayIndexOutOfBoundsException.
		this.gainswitchingmode = GainSwitchingMode.values()[gs];
		this.sensortype = SensorType.values()[s];
	}
	
	/**
	 * Constructor to set all info thru byte given from platform.
	 *
	 * @param autorangingsettings autoranging settings
	 */
	public  AutoRangingInfo(char autorangingsettings){
    	//fixed gain from bits 5 & 6
		this.fixedgain = (autorangingsettings >> 5) & 0x03;
		
		//switching mode from bits 3 & 4
		switch ((autorangingsettings >> 3) & 0x03){
			case 0: this.gainswitchingmode = GainSwitchingMode.VARIGABLE_GAIN_AUTOMATIC; break;
			case 1: this.gainswitchingmode = GainSwitchingMode.VARIABLE_GAIN_CONFUSED; break;
			case 2: this.gainswitchingmode = GainSwitchingMode.VARIABLE_GAIN_MANUAL_FIXED; break;
			case 3: this.gainswitchingmode = GainSwitchingMode.FIXED_GAIN; break;
		}
		
		//sensor type from bits 0,1 & 2
		switch (autorangingsettings & 0x07){			
			// Codes 0 to 4 match no case and leave sensortype null. Example: 0x2D gives fixed gain
			// 1, VARIABLE_GAIN_CONFUSED and SEAPOINT_FLUOREMETRY.
			case 5: this.sensortype = SensorType.SEAPOINT_FLUOREMETRY;break;
			case 6: this.sensortype = SensorType.SEAPOINT_TURBIDITY;break;
			case 7: this.sensortype = SensorType.NON_SWITCHING;break;
		}
		
		//If sensor type is NON_SWITCHING set fixedgain 3 & gainswitchingmode fixed gain
		if (this.sensortype == SensorType.NON_SWITCHING) {
			// Overrides whatever gain and mode bits the byte held.
			this.fixedgain = 3;
			this.gainswitchingmode = GainSwitchingMode.FIXED_GAIN;
		}
		
	}
	
	/**
	 * Constructor with no args resets to Non Switching sensor, Fixed Gain mode, gain=1
	 */
	public AutoRangingInfo(){
		this.sensortype = SensorType.NON_SWITCHING;
		this.gainswitchingmode = GainSwitchingMode.FIXED_GAIN;
		this.fixedgain = 1;
	}
	/**
	 * Converts the enum information into a single settings byte,
	 * in the same layout that the char constructor parses.
	 * 
	 * @return the byte containing enum values (with specified formatting and data)
	 */
	public byte getAutoRangingSettingsByteRepresentative(){
		
		// put the gain switching mode into a byte of data
		int gainSWType = 0x00;
		switch (this.gainswitchingmode) {
		case FIXED_GAIN:
			gainSWType = 3;break;
		case VARIABLE_GAIN_MANUAL_FIXED:
			gainSWType = 2;break;
		case VARIABLE_GAIN_CONFUSED:
			gainSWType = 1;break;
		case VARIGABLE_GAIN_AUTOMATIC:
			gainSWType = 0;break;
		}
		
		// put the sensor type into a byte of data
		int sensorTypeSWType = 0x00;
		switch (this.sensortype) {
		case NON_SWITCHING:
			sensorTypeSWType = 7;break;
		case SEAPOINT_TURBIDITY:
			sensorTypeSWType = 6;break;
		case SEAPOINT_FLUOREMETRY:
			sensorTypeSWType = 5;break;
		}

		
		byte byteToReturn = (byte)0x00;
		
		// fixed gain is bits 5 and 6
		byteToReturn = (byte)(this.fixedgain.byteValue() & 0x07);

		// set the autoranging bit
		byte autoranging = 4;
		// This bit ends up as bit 7 after the two shifts, so the result always has bit 7 set and
		// is negative as a byte. Example: gain 1, FIXED_GAIN, NON_SWITCHING gives
		// ((1|4)<<2|3)<<3|7 = 0xBF, i.e. -65.
		byteToReturn = (byte)(byteToReturn | autoranging);
		
		// gain switching is in bits 3 and 4
		byteToReturn = (byte)(byteToReturn << 2);
		byteToReturn = (byte)(byteToReturn | (gainSWType & 0x03));
		
		// sensor type is in the last 3 bits 
		byteToReturn = (byte)(byteToReturn << 3);
		byteToReturn = (byte)(byteToReturn | (sensorTypeSWType & 0x07));
		
		return byteToReturn;
	}
	
	/**
	 * Set Fixed Gain.
	 *
	 * @param numericGain value to set
	 */
	public void setNumericFixedGain(int numericGain){
		// No range check; gains above 3 reach bit 7 of the settings byte and do not parse back.
		this.fixedgain = numericGain;
	}
	
	/**
	 * Get Fixed Gain.
	 *
	 */
	public Integer getFixedGain(){
		return this.fixedgain;
	}
	
	/**
	 * Set Gain Switching Mode.
	 *
	 * @param gainswitchingmode
	 */
	public void setGainSwitchingMode(GainSwitchingMode gainswitchingmode){
		this.gainswitchingmode = gainswitchingmode;
	}
	
	/**
	 * Get Gain Switching Mode.
	 *
	 */
	public GainSwitchingMode getGainSwitchingMode(){
		return this.gainswitchingmode;
	}
	
	/**
	 * Get Numeric enum value for Gain Switching Modes.
	 *
	 * @return enums integer value
	 */
	public Integer getNumericGainSwitchingMode(){
		// The ordinal, not the code written to the settings byte.
		return this.gainswitchingmode.ordinal();
	}
	
	public Integer getGainSwitchingModeValue(){
		return getNumericGainSwitchingMode();
	}
	
	/**
	 * Set Sensor Type.
	 *
	 * @param sensortype
	 */
	public void setSensorType(SensorType sensortype){
		this.sensortype = sensortype;
	}
	
	/**
	 * Get Sensor type.
	 *
	 */
	public SensorType getSensorType(){
		return this.sensortype;
	}
	
	/**
	 * Get Numeric enum value for Sensor Type.
	 *
	 * @return enums integer value
	 */
	public Integer  getNumericSensorType(){
		// The ordinal, not the byte code; throws NullPointerException when sensortype is null.
		return this.sensortype.ordinal();
	}

	public int getSensorTypeValue(){
		return this.getNumericSensorType();
	}
}
