/*
 * Answers questions about one port from its configuration element, alongside the port type and
 * number given at construction. Every getter is synchronized on the descriptor and looks up its
 * child element again on each call, so results follow any change to the element. Several getters
 * return 0, null or false when a tag or attribute is missing. getFilterRegex,
 * getAddBeforeTransmitString, getAddAfterTransmitString and getFileType throw instead.
 */
package com.jalrivio.ruskin.common.xmlutils;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.PlatformIndependent;
import com.jalrivio.ruskin.common.xmlexceptions.XmlParsingAttributeNotFoundException;
import com.jalrivio.ruskin.common.xmlexceptions.XmlParsingTagNotFoundException;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PortThreadDescriptor
{
	private Logger debuglogger = Log4JLogger.getDebugLogger();
	Element element;
	String portType = null;
	String portNumber = null;

	public PortThreadDescriptor(Element element, String portType, String portNumber)
	{
		this.element = element;
		// Dereferences element, so a null element fails here at construction rather than in a
		// later getter.
		this.element.toString();
		this.portType = portType;
		this.portNumber = portNumber;
	}

	public synchronized String getPortNumber()
	{
		return this.portNumber;
	}

	public synchronized String getPortType()
	{
		return this.portType;
	}

	public synchronized Integer getBaudRate()
	{
		Element parameter = this.element.getChild( ConfFileXmlTags.PORT_PARAMETER.suffix );
		int b = 0;
		try {
			b = parameter.getAttribute( ConfFileXmlTags.PORT_PARAMETER_BAUD.suffix ).getIntValue();
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return b;
	}

	public synchronized Integer getSampleRate()
	{
		Element io = this.element.getChild( ConfFileXmlTags.PORT_IO.suffix );
		int k=0;
		try {
			// Uses the same fallback as getBaudRate, so a missing or non-numeric rate gives 0.
			k = io.getAttribute( "rate" ).getIntValue();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return k;
	}
	
	public synchronized String getSampleMode()
	{
		Element io = this.element.getChild( ConfFileXmlTags.PORT_IO.suffix );
		String k=null;

		try {
			// Yields null when <io> is missing, which is logged, or when it has no mode attribute.
			k = io.getAttributeValue( ConfFileXmlTags.PORT_IO_MODE.suffix );
		} catch (Exception ex)
		{
			this.debuglogger.error("Can't identify sampling mode.");
		}
		return k;
	}
	
	public synchronized String getCommandsMode()
	{
		Element comm = this.element.getChild( "commands" );
		String k=null;
		try {
			k = comm.getAttributeValue( ConfFileXmlTags.PORT_COMMANDS_MODE.suffix );
		} catch (Exception ex)
		{
			this.debuglogger.error("Can't identify commands mode.");
		}
		return k;
	}
	
	public synchronized String getFilterRegex() throws XmlParsingAttributeNotFoundException,
	XmlParsingTagNotFoundException
	{
		// Tells a missing <transmit> tag apart from a missing filter_regex attribute through the
		// two exception types.
		Element el = this.element.getChild( "transmit");
		if (el == null)
		{
			this.debuglogger.debug("Filter is not specified");
			throw new XmlParsingTagNotFoundException("Transmit Tag not specified.");
		} else
		{
			String filterregex = el.getAttributeValue("filter_regex");
			if (filterregex == null)
			{
				throw new XmlParsingAttributeNotFoundException("The filter regex attribute is not specified");
			} else 
			{
				return filterregex;
			}
		}
	}
	
	public synchronized String getAddBeforeTransmitString() throws XmlParsingTagNotFoundException
	{
		Element el = this.element.getChild( "transmit");
		if (el == null)
		{
			this.debuglogger.debug("Filter is not specified");
			throw new XmlParsingTagNotFoundException("Transmit Tag not specified.");
		} else
		{
			// At least one <addinfo> is required here. Their before attributes are joined in
			// document order, skipping any without one, so before="A" then before="B" gives "AB".
			List<Element> addinfostr = el.getChildren("addinfo");
			if (addinfostr.isEmpty()) // there must be at least 1 child
			{
				throw new XmlParsingTagNotFoundException("addinfo tag is not specified");
			} 
						
			Iterator<Element> it = addinfostr.iterator();

			StringBuilder strB = new StringBuilder("");
			while (it.hasNext())
			{
				Element curr = it.next();
				String beforeStr = curr.getAttributeValue("before");
				if (beforeStr != null)
				{
					strB.append(beforeStr);
				} 
			}
			return strB.toString();
		}
	}

	
	public synchronized String getAddAfterTransmitString() throws Exception
	{
		Element el = this.element.getChild( "transmit");
		if (el == null)
		{
			this.debuglogger.debug("Add after is not specified");
			throw new Exception("Add after is not specified");
		} else
		{
			// Unlike the before variant, no <addinfo> is required here; with none, or none
			// carrying an after attribute, the result is the empty string.
			List<Element> addinfostr = el.getChildren("addinfo");
			Iterator<Element> it = addinfostr.iterator();

			StringBuilder strB = new StringBuilder("");
			while (it.hasNext())
			{
				Element curr = it.next();
				String afterStr = curr.getAttributeValue("after");
				if (afterStr != null)
				{
					strB.append(afterStr);
				} 
			}
			return strB.toString();
		}
	}
	
	public synchronized boolean isTransmissionEnabled()
	{
		// Transmission counts as enabled whenever a <transmit> child exists, whatever its content.
		Element el = this.element.getChild( "transmit");
		if (el == null)
		{
			return false;
		} else
		{
			return true;
		}
	}

	public synchronized String getCommandsLibraryPath()
	{
		Element comm = this.element.getChild( "commands" );
		String k=null;
		try {
			// Without a <commands> tag this lookup throws; the error is logged and null is
			// returned.
			k = comm.getAttributeValue( "path" );
			k = PlatformIndependent.convertPath(k);
		} catch (Exception ex)
		{
			this.debuglogger.error("Can't identify sampling mode.");
		}
		return k;
	}
	
	public synchronized boolean isAddTimeDateInfoEnabled()
	{
		Element el = this.element.getChild("io");
		String addTimeDateinfo = null;
		if (el != null)
		{
			try{
				addTimeDateinfo = el.getAttributeValue("addTimeDateInfo");
			} catch (Exception ex)
			{
				this.debuglogger.debug("AddTimeDateInfo not specified");
				return false;
			}
		} else
		{
			this.debuglogger.debug("AddTimeDateInfo not specified");
			return false;
		}
		if (addTimeDateinfo != null)
		{
			// Only a case-insensitive "true" enables it: "TRUE" gives true, while "yes" or a
			// missing attribute gives false.
			if (addTimeDateinfo.equalsIgnoreCase("true"))
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}
	
	public synchronized String getFilename()
	{
		Element el = this.element.getChild("file");
							 
		String name = el.getAttributeValue("name");
		return PlatformIndependent.convertPath(name);
	}
	public synchronized String getFileType() throws XmlParsingTagNotFoundException,
	XmlParsingAttributeNotFoundException
	{
		Element el = this.element.getChild( "file");
		if (el == null)
		{
			this.debuglogger.debug("File is not specified");
			throw new XmlParsingTagNotFoundException("File Tag not specified.");
		} else
		{
			String fileType = el.getAttributeValue("type");
			if (fileType == null)
			{
				throw new XmlParsingAttributeNotFoundException("The file type attribute is not specified");
			} else
			{
				return fileType;
			}
		}
	}
	

	public synchronized String InstrumentManufacturer()
	{
		// Expects a <periphery> child; the value is null when the manufacturer attribute is
		// absent.
		return this.element.getChild( "periphery" ).getAttributeValue("manufacturer"); 
	}

	
	public synchronized String InstrumentModel()
	{
		// Reads model from the same <periphery> child, with the same expectation.
		return this.element.getChild( "periphery" ).getAttributeValue("model");    
	}



}
