package com.jalrivio.ruskin.common.xmlexceptions;

/**
 * Thrown when a required element, such as transmit or file, is absent.
 */
public class XmlParsingTagNotFoundException extends XmlParsingException
{
	public XmlParsingTagNotFoundException(String s)
	{
		super(s);
	} 
	
	private static final long serialVersionUID = -4857562048722425711L;
}
