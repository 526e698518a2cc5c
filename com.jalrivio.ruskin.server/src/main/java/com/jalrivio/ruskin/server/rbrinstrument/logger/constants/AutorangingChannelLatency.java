/*
 * Ties each autoranging channel type to a channel key, a latency and a gain-change delay, and
 * looks up the gain-change delay by key. Several constants share a key, so getGainChangeDelaye
 * returns the first match in declaration order: the chlorophyll fluorometry key gives Fl_C's 460,
 * not Fl_Chl's 0, and the UV fluorometry key gives Fl_UV's 460, not Fl_UV_NO's 0.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

public enum AutorangingChannelLatency {
	/**
	 * Arguments are channel key, latency, then gain-change delay.
	 */
	V_ROLL (new String(ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey()),200, 0),
	V_MON (new String(ChannelKeyEnum.VOLTAGE_UNIPOLAR.getKey()),200, 0),
	DO (new String(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()),200, 0),
	Fl_C (new String(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()),460, 460),
	Fl_R (new String(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()),460, 460),
	Fl_P (new String(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey()),460, 460),
	Fl_UV (new String(ChannelKeyEnum.FLUOROMETRY_UV.getKey()),5860, 460),
	Fl_Chl (new String(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()),460, 0),
	Fl_Rho (new String(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()),460, 0),
	Fl_Ph (new String(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey()),460, 0),
	Fl_UV_NO (new String(ChannelKeyEnum.FLUOROMETRY_UV.getKey()),4860, 0),
	PAR (new String(ChannelKeyEnum.PAR.getKey()),2860, 0),
	PAR_LIC (new String(ChannelKeyEnum.PAR.getKey()),200, 0),
	PH (new String(ChannelKeyEnum.PH.getKey()),200, 0),
	Trans (new String(ChannelKeyEnum.TRANSMITTANCE.getKey()),4860, 0),
	Tu (new String(ChannelKeyEnum.TURBIDITY.getKey()),860, 860),
	T_Tu (new String(ChannelKeyEnum.TURNER_TURBIDITY.getKey()),860, 860),
	T_Chlor (new String(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()),460, 460),
	T_CDOM (new String(ChannelKeyEnum.TURNER_CDOM.getKey()),460, 460),
	T_Oil (new String(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey()),460, 460),
	T_Cyan (new String(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey()),460, 460),
	T_OB (new String(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey()),460, 460),
	T_FL (new String(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey()),460, 460),
	T_Rhod (new String(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey()),460, 460),
	T_FUELS (new String(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey()),460, 460),
	T_BTEX (new String(ChannelKeyEnum.TURNER_BTEX.getKey()),460, 460),
	T_PHYCOC (new String(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey()),460, 460),
	T_PhycoE (new String(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey()),460, 460);

	private String channelSuffix;
	/**
	 * Stored for each constant but not read by the key lookup.
	 */
	private Integer latency;
	private Integer gainChangeDelay;
	
	AutorangingChannelLatency( String channelSuffix,Integer latency, Integer gainChangeDelay){
		this.channelSuffix=channelSuffix;
		this.latency=latency;
		this.gainChangeDelay=gainChangeDelay;
	}
	
	/**
	 * @return the gainChangeDelay
	 */
	public static  Integer getGainChangeDelaye(String channelKey) throws RBRIllegalArgumentException {
		
		for(AutorangingChannelLatency rbrInstrConst : values()){
			// Compares exact key strings with equals, so a key that differs in case or spacing
			// finds nothing.
			if(rbrInstrConst.channelSuffix.equals(channelKey)){
				// Every listed constant passes a non-null delay, so a match never returns null.
				return rbrInstrConst.gainChangeDelay;
			}//end of if
		}//end of for
		// Reached when no constant matches, also for a null key, since equals(null) is false.
		throw new RBRIllegalArgumentException("Invalid channel key");		
	}//end of getGainChangeDelaye
}
