/*
 * Signals that a required XML child element, such as <command>, is missing.
 */
package com.jalrivio.ruskin.common.xmlexceptions;

public class XmlParsingChildNotFoundException extends XmlParsingException
{
	public XmlParsingChildNotFoundException(String s)
	{
		super(s);
	}

private static final long serialVersionUID = -4582336845164106737L;
}
