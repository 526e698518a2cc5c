/*
 * XML-RPC exception whose message puts a severity tag in front of the text, so a client can read
 * both from the fault string.
 */
package com.jalrivio.ruskin.server.common.exceptions;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Custom XML-RPC Exceptions with severity tag
 *
 */
@SuppressWarnings("nls")
public class RBRXmlRpcException extends XmlRpcException {

    private static final long serialVersionUID = -6675194397850879519L;

    /**
     * @param severity
     * @param message
     */
    public RBRXmlRpcException(Severity severity, String message) {
        // For example, ERROR with "timeout" gives the message "<ERROR><><timeout>".
        super("<" + severity + "><><" + message + ">");

    }

    public enum Severity
    {
        FATAL, ERROR, WARNING;
    }

}
