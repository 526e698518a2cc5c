package com.jalrivio.ruskin.common.xmlutils;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * This class includes parsing tool to read XML files that tool uses. It is
 * using open source JDOM library. See more information on www.jdom.org.
 */
public class XMLFileParser {

    public String DEFAULT_SAX_DRIVER_CLASS =
        "org.apache.xerces.parsers.SAXParser";

    private Logger debuglogger = Log4JLogger.getDebugLogger();

    /** Document */
    public static Document doc = null;
    /**
     * Both fields are static, so all instances share them, and each new parser replaces the
     * document for every instance.
     */
    public static Element rootElement;

    /**
     * Reads XML file, sets up parser and parses the given file. File must be
     * in XML format.
     * 
     * @param filename system id of the file to parse
     * @throws JDOMException if the file cannot be parsed
     * @throws IOException if the file cannot be read
     */
    public XMLFileParser(String filename) throws JDOMException, IOException {
        debuglogger.info("Parsing " + filename);
        
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            // The string is taken as a system id (a path or URI), not as XML text. A successful
            // build overwrites the shared document.
            doc = builder.build(new String(filename));
        }
        catch (JDOMException e) {
            // Only parse errors are logged before being rethrown; an IOException passes up
            // unlogged.
            debuglogger.error(e.toString());
            throw e;
        }
        
        debuglogger
            .info("XML file successfully parsed");
    }

    public synchronized List<Element> elementsList(String childName) {

        // Get list of children of the root element with the given name
        rootElement = doc.getRootElement();

        // JDOM returns a live list, empty when no child has that name, and changing it changes the
        // document.
        @SuppressWarnings("unchecked")
        List<Element> channelList = rootElement.getChildren(childName);

        return channelList;
    }

    /**
     * Converts document to String format.
     * @return the document as a String
     */
    @Override
    public synchronized String toString() {

        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(doc);
    }

    public synchronized void printFile() {

        XMLOutputter outputter = new XMLOutputter();
        String printableText = outputter.outputString(doc);
        debuglogger.debug("Reading file content: \r" + printableText);
    }

    public synchronized boolean rootElementEquals(String rootElementName) {
        // This relies on JDOM's Element.toString form. For example, root <Config> checked with
        // "config" gives "[Element: <Config/>]", which matches ignoring case.
        rootElement = doc.getRootElement();
        if (!rootElement.toString()
            .equalsIgnoreCase("[Element: <" + rootElementName + "/>]")) {
            debuglogger.error(
                "XML file contains wrong root element: " + rootElement);
            return false;
        }
        debuglogger
            .debug("XML file contains correct root element: " + rootElement);
        return true;
    }

    public synchronized Element getRootElement() {
        // This reads the document directly, so it works before elementsList, but it does not set
        // rootElement.
        return doc.getRootElement();
    }

}
