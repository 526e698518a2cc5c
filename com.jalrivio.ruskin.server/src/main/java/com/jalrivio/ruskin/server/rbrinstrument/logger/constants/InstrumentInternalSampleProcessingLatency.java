package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

public enum InstrumentInternalSampleProcessingLatency 
{
	CPU_WAKEUP ( 140 ), 				// maximum time across wakeup/init (from F07 state) to ready for 1st sample against any sampling frequency
	CPU_READY  ( 300 ), 				// minimum time across init (from F07 state) to ready for 1st sample (at 6Hz) 
	CPU_POWERDOWN( 30 ),
	;
	
	/**
	 * This field is public and not final, so any assignment changes the latency for every user of
	 * the constant.
	 */
	public Integer latency_ms = null;
	InstrumentInternalSampleProcessingLatency(final Integer latency_ms)
	{
		this.latency_ms = latency_ms;				
	}
	InstrumentInternalSampleProcessingLatency(InstrumentInternalSampleProcessingLatency e)
	{
		this.latency_ms = e.latency_ms;
	}
}
