package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/**
 * value is declared as Object, so callers must cast it: Integer for the count and String for the
 * replies.
 */
public enum Misc 
{
	MAX_NUM_AVERAGE_SAMPLES		 (65535),
	INSTR_UNKNOWN_COMMAND_STRING (" ? Unknown command \r\n"),
	INSTR_BUSY_STRING			 ("Busy\r\n"),
	MLM_UNKNOWN_COMMAND_STRING	 (" unknown command\r\n"), // What the MLM replies to an unknown command; no $ precedes it.
	; 

	public Object value;

	Misc(final Object value) {
		this.value = value;
	}
}
