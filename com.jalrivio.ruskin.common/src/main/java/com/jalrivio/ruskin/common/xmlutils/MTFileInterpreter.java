/*
 * Reads a command table from a JDOM element: sample, wake, sleep and config each list <command>
 * children that become TagParameter objects, and TERM, ACK and COMPORT are read as plain text. The
 * sample, wake and sleep getters throw when their tag or commands are absent. The config and text
 * getters instead log the failure and return an empty list or null.
 */
package com.jalrivio.ruskin.common.xmlutils;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.xmlexceptions.XmlParsingChildNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class MTFileInterpreter
{
	private Logger debuglogger = Log4JLogger.getDebugLogger();
	Element rootMTElement;
	
	public MTFileInterpreter(Element theRootMTElement)
	{
		this.rootMTElement = theRootMTElement;
	}
	
	public List getTagSample() throws XmlParsingChildNotFoundException
	{
		List toret = null;
		
		Element tagSample = this.rootMTElement.getChild("sample");
		// A missing <sample> tag is treated like one with no commands, so both cases reach the
		// same exception.
		List list = tagSample == null ? new ArrayList() : tagSample.getChildren("command");
		if (list.isEmpty()) // there must be at least 1 child
		{
			throw new XmlParsingChildNotFoundException("A <sample> <command ..> is is not defined");
		}
		toret = getCommandsTagParameterList(list);

		return toret;
	}
	
	public List getTagWake() throws XmlParsingChildNotFoundException
	{
		List toret = null;
		
		Element tag = this.rootMTElement.getChild("wake");
		List list = tag == null ? new ArrayList() : tag.getChildren("command");
		if (list.isEmpty()) // there must be at least 1 child
		{
			throw new XmlParsingChildNotFoundException("A <wake> <command ..>is is not defined");
		}
		toret = getCommandsTagParameterList(list);

		return toret;
	}
	public List getTagSleep() throws XmlParsingChildNotFoundException
	{
		List toret = null;
		
		Element tag = this.rootMTElement.getChild("sleep");
		List list = tag == null ? new ArrayList() : tag.getChildren("command");
		if (list.isEmpty()) // there must be at least 1 child
		{
			throw new XmlParsingChildNotFoundException("A <sleep> <command ..> is is not defined");
		}
		toret = getCommandsTagParameterList(list);

		return toret;
	}


	
	public String getTagTerm()
	{
		return TagTexttoString("TERM");
	}
	
	public String getTagAck()
	{
		return TagTexttoString("ACK");
	}
	
	public String getTagComport()
	{
		return TagTexttoString("COMPORT");
	}
	
	public List<TagParameter> getTagConfig()	
	{
		List tagconfig = new ArrayList();
		try {
			Element configRel = this.rootMTElement.getChild("config");
		// If <config> is absent, configRel is null and the call throws; the error is logged and
		// the empty list created above is returned.
		tagconfig = configRel.getChildren("command");
		} catch (Exception ex)
		{
			debuglogger.error(ex.toString());
		}
		return getCommandsTagParameterList(tagconfig);
	}
	
	private String TagTexttoString(String tag)
	{
		String toret = null;
		Element el = null;
		try {
			// JDOM matches child names case-sensitively, so the upper-case tag names must match
			// the file exactly.
			el = this.rootMTElement.getChild(tag);
			toret = el.getText();
		} catch (Exception ex)
		{
			debuglogger.error("Cannot parse Metatable tag <"+tag+">: "+ex.toString());
		}
		return toret;
	}

	private TagParameter getMTCommandTagParameter(Element el)
	{
		TagParameter tp = null;
		try {
			String message = el.getAttributeValue("message");
			String response = el.getAttributeValue("response");
			// Each numeric attribute must exist and hold an integer; otherwise getAttribute or
			// getIntValue throws, the trace is printed and null is returned, so the returned lists
			// can hold null entries. For example, timeout="500" attempts="3" numbytes="2" gives
			// 500, 3 and 2.
			Integer timeout = new Integer(el.getAttribute("timeout").getIntValue());
			Integer attempts = new Integer(el.getAttribute("attempts").getIntValue());
			Integer numbytes = new Integer(el.getAttribute("numbytes").getIntValue());
			
			tp = new TagParameter(message, response, timeout, attempts, numbytes);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return tp;
	}

	private List<TagParameter> getCommandsTagParameterList(List<Element> list)
	{
		List<TagParameter> toret = new ArrayList<TagParameter>();

		Iterator it = list.iterator();

		while (it.hasNext())
		{
			Element el = (Element) it.next();
			toret.add(getMTCommandTagParameter(el));
		}
		return toret;
	}
}
