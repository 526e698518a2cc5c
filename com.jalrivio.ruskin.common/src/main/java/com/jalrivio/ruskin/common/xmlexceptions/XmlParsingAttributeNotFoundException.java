/*
 * Signals that an expected XML attribute is absent; the message is passed on to
 * XmlParsingException.
 */
package com.jalrivio.ruskin.common.xmlexceptions;

public class XmlParsingAttributeNotFoundException extends XmlParsingException
{
	public XmlParsingAttributeNotFoundException(String s)
	{
		super(s);
	} 

	
	private static final long serialVersionUID = 385477930173193063L;
}
