/*
 * Fully qualified class name of the Xerces SAX parser driver.
 */
package com.jalrivio.ruskin.common.xmlutils;

public enum ParserConstants {
	  SAX_DRIVER_CLASS("org.apache.xerces.parsers.SAXParser");
	  
	  public String value;
	  ParserConstants(String value){
		  this.value = value;
	  }
}
