/*
 * Holds the element name "Meta" as the string of LIBRARY_META.
 */
package com.jalrivio.ruskin.common.xmlutils;

public enum MetaXmlTags {
	
	LIBRARY_META("Meta");
	
	public String string;
	
	MetaXmlTags(String theS)
	{
		this.string = theS;
	}
}
