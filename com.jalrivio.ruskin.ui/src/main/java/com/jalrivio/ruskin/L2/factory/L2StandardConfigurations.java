package com.jalrivio.ruskin.L2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Each preset gives a display name, model, default mode selections and the channel keys with their
 * bus addresses.
 */
public enum L2StandardConfigurations {
	
	VIRTUOSO_T( //"T"
			"Virtuoso T",				//Name
			"RBRvirtuoso",		//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{L2ChannelKeyEnum.TEMPERATURE.getKey()}, //Channels
			new Integer[]{1}	//Channels addresses
		),
	
	VIRTUOSO_DO( //"T	DO4T"
			"Virtuoso DO",				//Name
			"RBRvirtuoso",		//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()}, //Channels
			new Integer[]{2}	//Channel addresses
		),
	
	VIRTUOSO_D( //"D"
			"Virtuoso D",				//Name
			"RBRvirtuoso",		//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{L2ChannelKeyEnum.PRESSURE.getKey()}, //Channels
			new Integer[]{2}	//Channels addresses
		),
	
	/**
	 * Wave configurations also enable tide and the fast continuous, tide and wave modes. The
	 * tide-only variant below enables just tide and fast tide.
	 */
	VIRTUOSO_WAVE( //"D+wave"
			"Virtuoso D|wave",	//Name
			"RBRvirtuoso",		//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			true,				//tide
			true,				//wave
			true,				//fast continuous
			false,				//fast average
			false,				//fast burst
			true,				//fast tide
			true,				//fast wave
			new String[]{L2ChannelKeyEnum.PRESSURE.getKey()}, //Channels
			new Integer[]{2}	//Channels addresses
		),
	
	VIRTUOSO_TIDE( //"D + TIDE"
			"Virtuoso D|tide",	//Name
			"RBRvirtuoso",		//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			true,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			true,				//fast tide
			false,				//fast wave
			new String[]{L2ChannelKeyEnum.PRESSURE.getKey()}, //Channels
			new Integer[]{2}	//Channels addresses
		),
	
	DUO_CT( //"C+T"
			"Duo C.T",			//Name
			"RBRduo",			//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{	L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(),	//Channels
							L2ChannelKeyEnum.TEMPERATURE.getKey()
						}, 										
			new Integer[]{32, 1}	//Channels addresses
		),
	
	DUO_TDO( //"T + DO4T"
			"Duo T.DO",			//Name
			"RBRduo",			//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{	L2ChannelKeyEnum.TEMPERATURE.getKey(),	//Channels
							L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()
						}, 
			new Integer[]{1, 2}	//Channels addresses
		),

	DUO_TD( //"T + D"
			"Duo T.D",			//Name
			"RBRduo",			//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{	L2ChannelKeyEnum.TEMPERATURE.getKey(),	//Channels
							L2ChannelKeyEnum.PRESSURE.getKey()
						}, 
			new Integer[]{1, 2}	//Channels addresses
		),
	
	DUO_TD_WAVE( //"T + D + wave"
			"Duo T.D|wave",		//Name
			"RBRduo",			//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			true,				//tide
			true,				//wave
			true,				//fast continuous
			false,				//fast average
			false,				//fast burst
			true,				//fast tide
			true,				//fast wave
			new String[]{	L2ChannelKeyEnum.TEMPERATURE.getKey(),	//Channels
							L2ChannelKeyEnum.PRESSURE.getKey()
						}, 
			new Integer[]{1, 2}	//Channels addresses
		),
	
	DUO_TD_TIDE( //"T + D + tide"
			"Duo T.D|tide",		//Name
			"RBRduo",			//Model
			false,				//usb streaming
			false,				//serial streaming
			false,				//averaging
			false,				//bursting
			true,				//tide
			false,				//wave
			false,				//fast continuous
			false,				//fast average
			false,				//fast burst
			true,				//fast tide
			false,				//fast wave
			new String[]{	L2ChannelKeyEnum.TEMPERATURE.getKey(),	//Channels
							L2ChannelKeyEnum.PRESSURE.getKey()
						}, 
			new Integer[]{1, 2}	//Channels addresses
		),

	CONCERTO_CTD( //"Concerto"
			"Concerto C.T.D",	//Name
			"RBRconcerto",		//Model
			false,				//usb streaming
			false,				//serial streaming
			true,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			false,				//fast continuous
			true,				//fast average
			false,				//fast burst
			false,				//fast tide
			false,				//fast wave
			new String[]{	L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(),	//Channels
							L2ChannelKeyEnum.TEMPERATURE.getKey(),
							L2ChannelKeyEnum.PRESSURE.getKey()
						}, 
			new Integer[]{32, 1, 2}	//Channels addresses
		),
	
	/**
	 * Differs from CONCERTO_CTD only in enabling fast continuous sampling.
	 */
	CONCERTO_CTD_FAST( //"Concerto"
			"Concerto C.T.D|fast",	//Name
			"RBRconcerto",		//Model
			false,				//usb streaming
			false,				//serial streaming
			true,				//averaging
			false,				//bursting
			false,				//tide
			false,				//wave
			true,				//fast continuous
			true,				//fast average
			false,				//fast bursting
			false,				//fast tide
			false,				//fast wave

			new String[]{	L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey(),	//Channels
							L2ChannelKeyEnum.TEMPERATURE.getKey(),
							L2ChannelKeyEnum.PRESSURE.getKey()
						}, 
			new Integer[]{32, 1, 2}	//Channels addresses
		),
;

	private String name;
	private String model;
	private Boolean usbStreaming;
	private Boolean serialStreaming;
	private String[] channels;
	/**
	 * address[i] belongs to channels[i], so both arrays must be the same length. For example, in
	 * DUO_CT conductivity is at 32 and temperature at 1.
	 */
	private Integer[] address;
	private Boolean averaging;
	private Boolean bursting;
	private Boolean fastSampling;
	private Boolean fastAVG;
	private Boolean fastBST;
	private Boolean fastTIDE;
	private Boolean fastWAVE;
	private Boolean waves;
	private Boolean tide;
	
	/**
	 * Flag order is usb, serial, averaging, bursting, tide, wave, then fast continuous, average,
	 * burst, tide, wave. Each constant's arguments must follow this order; tide comes before wave.
	 */
	L2StandardConfigurations(String name, 
							String model, 
							Boolean usb,
							Boolean serial,
							Boolean avg,
							Boolean bst,
							Boolean tide,
							Boolean wave,
				
							Boolean fcpc,
							Boolean fAVG,
							Boolean fBST,
							Boolean fTIDE,
							Boolean fWAVE,
							
							String[] channels, 
							Integer[] address) {
		this.name = name;
		this.model = model;
		this.usbStreaming = usb;
		this.serialStreaming = serial;
		this.channels = channels;
		this.address = address;
		
		this.averaging = avg;
		this.bursting = bst;
		
		this.fastSampling = fcpc;
		this.fastAVG = fAVG;
		this.fastBST = fBST;
		this.fastTIDE = fTIDE;
		this.fastWAVE = fWAVE;
		
		this.waves = wave;
		this.tide = tide;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getModel(){
		return this.model;
	}
	
	public Boolean getDefaultAveragingSelection(){
		return this.averaging;
	}


	public Boolean getDefaultBurstingSelection(){
		return this.bursting;
	}

	public Boolean getDefaultTideSelection(){
		return this.tide;
	}
	
	public Boolean getDefaultWaveSelection(){
		return this.waves;
	}
	
	public Boolean getDefaultFastSamplingSelection() {
		return fastSampling;
	}

	public Boolean getDefaultFastAveragingSelection() {
		return fastAVG;
	}

	public Boolean getDefaultFastBurstingSelection() {
		return fastBST;
	}

	public Boolean getDefaultFastTideSelection() {
		return fastTIDE;
	}

	public Boolean getDefaultFastWaveSelection() {
		return fastWAVE;
	}

	public Boolean getDefaultUSBstreamingSelection(){
		return this.usbStreaming;
	}
	
	public Boolean getDefaultSerialstreamingSelection(){
		return this.serialStreaming;
	}
	
	/**
	 * The constant's own array is returned, so changes made by a caller are seen by every later
	 * use of this configuration.
	 */
	public String[] getDefaultChannels(){
		return this.channels;
	}
	
	public Integer[] getDefaultChannelAddresses(){
		return this.address;
	}
	
	/**
	 * A channel matches only when its stored key equals an enum key in lower case. A channel with
	 * no match leaves null at its index.
	 */
	public Integer[] getChannelLatencies(){
		
		Integer[] latencies = new Integer[this.channels.length];
		
		for(int i=0;i<this.channels.length;i++){
		
			for(L2ChannelKeyEnum key: L2ChannelKeyEnum.values()){
				if(key.getKey().toLowerCase().equals(this.channels[i])){
					latencies[i] = key.getLatency();
					// The first matching enum key wins.
					break;
				}
			}
		}
		
		return latencies;
	}
	
	/**
	 * Same matching as getChannelLatencies. Unmatched channels leave null.
	 */
	public Integer[] getChannelReadTimes(){
		
		Integer[] readtimes = new Integer[this.channels.length];
		
		for(int i=0;i<this.channels.length;i++){
		
			for(L2ChannelKeyEnum key: L2ChannelKeyEnum.values()){
				if(key.getKey().toLowerCase().equals(this.channels[i])){
					readtimes[i] = key.getReadTime();
					break;
				}
			}
		}
		
		return readtimes;
	}
	
}
