package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * This exception is thrown by the logger driver when a L2 command related error is received from the device.
 * It is more specific than the generic InstrCommException, and enables the calling code to be better informed as to what error occurred
 *
 */
public class InstrCommCommandException extends InstrCommException {

	private static final long serialVersionUID = -7602918182697870554L;

	/**
	 * Device error code kept next to the message so callers can branch on it; stored as given, so
	 * it may be null.
	 */
	Integer exceptionCode;
		
	public InstrCommCommandException(Integer exceptionCode, String message) { 
		super(message);
		this.exceptionCode=exceptionCode;
		
	}

	public Integer getExceptionCode() {
		return exceptionCode;
	}
	
		
	
		
}
