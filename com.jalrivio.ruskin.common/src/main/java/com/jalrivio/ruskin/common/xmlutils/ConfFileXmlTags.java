/*
 * Element and attribute names for a port's configuration XML; PORT_IO_MODE and PORT_COMMANDS_MODE
 * share "mode" but are read from different elements.
 */
package com.jalrivio.ruskin.common.xmlutils;

public enum ConfFileXmlTags {

	PORT_NUMBER("number"),
	PORT_TYPE("type"),
	PORT_PARAMETER("parameter"),
	PORT_PARAMETER_BAUD("baud"),
	PORT_IO("io"),
	PORT_IO_MODE("mode"),
	PORT_IO_RATE("rate"),
	PORT_COMMANDS("commands"),
	PORT_COMMANDS_MODE("mode");
	
	public String suffix;
	
	ConfFileXmlTags(String theS)
	{
		this.suffix = theS;
	}

}
