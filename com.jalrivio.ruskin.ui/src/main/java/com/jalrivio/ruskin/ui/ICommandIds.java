package com.jalrivio.ruskin.ui;

/**
 * Command identifiers. Changing a value changes which command the constant names.
 */
public interface ICommandIds {

	/** 
	 * "Open"
	 * @see com.jalrivio.ruskin.command.open
	 */
	public static final String CMD_OPEN = "com.jalrivio.ruskin.command.open";
	
	/** 
	 * "To View Live Data "
	 * @see com.jalrivio.ruskin.command.liveData
	 */
	public static final String CMD_LIVE_DATA = "com.jalrivio.ruskin.command.liveData";
	
	
	/** 
	 * "Connect Instrument"
	 * @see com.jalrivio.ruskin.command.connectInstrument
	 */
	public static final String CMD_CONNECT_INSTRUMENT = "com.jalrivio.ruskin.command.connectInstrument";
	
	/** 
	 * "Disconnect Instrument"
	 * @see com.jalrivio.ruskin.command.disconnectInstrument
	 */
	public static final String CMD_DISCONNECT_INSTRUMENT = "com.jalrivio.ruskin.command.disconnectInstrument";
	
	/** 
	 * "Download Instrument"
	 * @see com.jalrivio.ruskin.command.downloadInstrument
	 */
	public static final String CMD_DOWNLOAD_INSTRUMENT = "com.jalrivio.ruskin.command.downloadInstrument";
	
	/** 
	 * "Setup  Instrument"
	 * @see com.jalrivio.ruskin.command.setupInstrument
	 */
	public static final String CMD_SETUP_INSTRUMENT = "com.jalrivio.ruskin.command.setupInstrument";
	
	/** 
	 * "Search for  Instruments"
	 * @see com.jalrivio.ruskin.command.searchforInstruments
	 */
	public static final String CMD_SEARCH_FOR_INSTRUMENTS = "com.jalrivio.ruskin.command.searchforInstruments";
	
	/** 
	 * "Simulate Instrument"
	 * @see com.jalrivio.ruskin.command.simulateInstrument
	 */
	public static final String CMD_CONNECT_SIMULATE_INSTRUMENT_ = "com.jalrivio.ruskin.command.simulateInstrument";
	
	/** 
	 * "User Feedback"
	 * @see com.jalrivio.ruskin.command.userFeedback
	 */
	public static final String CMD_USER_FEEDBACK = "com.jalrivio.ruskin.command.userFeedback";
	/**
	 * The release notes and simulated-instrument configuration commands share the same id prefix
	 * as the commands above.
	 */
	public static final String CMD_SHOW_RELEASENOTES="com.jalrivio.ruskin.command.showReleaseNotes";
	public static final String CMD_CONFIG_SIM_INSTRUMENT = "com.jalrivio.ruskin.command.configureSimulatedInstrument";
	
	/** 
	 * "Update Firmware"
	 */
	public static final String CMD_UPDATE_FIRMWARE = "updateFirmware";

}
