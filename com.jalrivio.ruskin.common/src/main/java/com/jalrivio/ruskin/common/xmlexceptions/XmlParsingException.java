/*
 * Base of the XML parsing exceptions. It keeps its own copy of the message, returned by both
 * toString and getError, with "unknown" when none is given, so toString omits the class name that
 * Throwable adds.
 */
package com.jalrivio.ruskin.common.xmlexceptions;

public class XmlParsingException extends Exception
{
	private static final long serialVersionUID = -815162012981203022L;
	private String exceptionMessage;
	
	public XmlParsingException(String s)
	{
		super(s);
		this.exceptionMessage = s;
	}
	
	public XmlParsingException()
	{
		super("unknown");
		this.exceptionMessage = "unknown";
	}
	
	public String toString()
	{
		return this.exceptionMessage;
	}
	
	public String getError()
	{
		return this.exceptionMessage;
	}
}
