package com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * This exception is thrown by the logger driver when a L2 Memory related error is received from the device.
 * It is more specific than the generic InstrCommException, and enables the calling code to be better informed as to what error occurred
 *
 */
public class InstrCommMemoryException extends InstrCommException {

	private static final long serialVersionUID = -6775013548046201680L;
	/**
	 * Error code sent with the memory error; getExceptionCode returns it unchanged, and it is null
	 * if the constructor was given null.
	 */
	Integer exceptionCode;
		
	public InstrCommMemoryException(Integer exceptionCode, String message) { 
		super(message);
		this.exceptionCode=exceptionCode;
		
	}

	public Integer getExceptionCode() {
		return exceptionCode;
	}
	
}
