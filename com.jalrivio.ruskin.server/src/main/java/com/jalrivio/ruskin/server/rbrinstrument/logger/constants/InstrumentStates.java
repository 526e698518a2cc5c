/*
 * Gives each logger state its 16-bit status code. The stopped states share the high byte 0x04 and
 * differ in the low byte; for example, 0x0403 (1027) means memory full.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

public enum InstrumentStates 	
{
	STATE_NOT_ENABLED                      ((short) 0    ), // 0x0000
	STATE_NOT_YET_LOGGING                  ((short) 256  ), // 0x0100
	STATE_LOGGING                          ((short) 512  ), // 0x0200
	STATE_LOGGING_STOPPED_AFTER_END_TIME   ((short) 1025 ), // 0x0401
	STATE_LOGGING_STOPPED_STOP_COMMAND     ((short) 1026 ), // 0x0402
	STATE_LOGGING_STOPPED_MEMORY_FULL      ((short) 1027 ), // 0x0403
	STATE_LOGGING_STOPPED_CONFIG_ERROR     ((short) 1029 ), // 0x0405
	STATE_LOGGING_SUSPENDED                ((short) 1280 ), // 0x0500
	STATE_LOGGING_PROFILE                  ((short) 1536 ), // 0x0600
	/**
	 * 32512 is 0x7F00, which still fits a signed short, whose maximum is 32767.
	 */
	STATE_ERASING_MEMORY                   ((short) 32512), // 0x7F00
	STATE_MEMORY_ERROR                     ((short) 2048 ), // 0x0800
	;
	
	/**
	 * Despite its name, this field holds the state code. It is public and not final.
	 */
	public short suffix;
	
	InstrumentStates(final short suffix)
	{
		this.suffix = suffix;
	}
	InstrumentStates(InstrumentStates state)
	{
		this.suffix = state.suffix;
	}
}
