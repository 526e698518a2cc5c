/*
 * Plain holder for one <command> entry: message, response, and integer timeout, attempts and
 * numBytes values, all in public mutable fields.
 */
package com.jalrivio.ruskin.common.xmlutils;

public class TagParameter
{
	public String message;
	public String response;
	public Integer timeout;
	public Integer attempts;
	public Integer numBytes;
	
	public TagParameter(String message, String response, Integer timeout, Integer attempts, Integer numbytes)
	{
		this.message = message;
		this.response = response;
		this.timeout = timeout;
		this.attempts = attempts;
		this.numBytes = numbytes;
	}	
}
