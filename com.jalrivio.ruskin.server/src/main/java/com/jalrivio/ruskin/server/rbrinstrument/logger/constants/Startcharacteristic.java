/*
 * Names the start options by bit number, all between 0x10 (16) and 0x1f (31), with 0x16 to 0x1d
 * not assigned here.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

public enum Startcharacteristic 
{
	POWER_ALWAYS_ON      (0x1f),
	SIX_HERTZ_PROFILING  (0x1e),
	REALTIME_INC_SERIAL  (0x15),
	REALTIME_INC_BATTERY (0x14),
	SAMPLING_LED         (0x13),
	ENGINEERING_UNITS    (0x12),
	AUTORUN              (0x11),
	INHIBIT_DATA_STORAGE (0x10);
	
	public Integer bitNo;

	Startcharacteristic(Integer no) {
		this.bitNo = no;
	}
}
