package com.jalrivio.ruskin.server.common;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

/**
 * A simple authentication handler for an XmlRpcServer, checking the basic credentials of each
 * request.
 * 
 */
public class RBRAuthHandler implements AbstractReflectiveHandlerMapping.AuthenticationHandler {

    /**
     * The request config must be an XmlRpcHttpRequestConfig or the cast throws. The decision
     * itself rests entirely on RBRXmlRpcServlet.isAuthenticated.
     */
    public boolean isAuthorized(XmlRpcRequest pRequest) {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) pRequest.getConfig();
        return (RBRXmlRpcServlet.isAuthenticated(config.getBasicUserName(),
                 config.getBasicPassword()));

    }
}
