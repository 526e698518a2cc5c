/*
 * Publishes an IRBRBonjourService on the network. activate() starts a one-servlet XML-RPC web
 * server on a given or system-picked port, then registers the service with DNS-SD on that port,
 * with a TXT record of the service's state. The class is its own RegisterListener, so registration
 * results come back through serviceRegistered and operationFailed, and a name clash reported there
 * tears everything down through deactivate(). updateTXTRecord republishes changed state only while
 * a registration exists.
 */
package com.jalrivio.ruskin.server.common;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.l10n.Messages;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The ServerClientChannel class handles network availability and bonjour.
 *
 */

public class ServerClientChannel implements RegisterListener {

    Logger debugLogger = Log4JLogger.getServerLogger();

    /**
     * One object reused for every rebuild. createTXTRecord writes its keys into it, and its bytes
     * go to register and later to update.
     */
    private TXTRecord currentTXTRecord = new TXTRecord();
    private DNSSDRegistration serverregistration;

    // The "servletwebserver" is just serving one servlet, which is handling the XML-RPC.
    ServletWebServer servletwebserver;
    IRBRBonjourService rbrservice;
    /**
     * The requested listening port; null lets the system pick one.
     */
    Integer port = null;

    public ServerClientChannel(IRBRBonjourService rbrservice) {
        this.rbrservice = rbrservice;
    }

    public ServerClientChannel(IRBRBonjourService rbrservice, Integer port) {
        this.rbrservice = rbrservice;
        this.port = port;
    }

    /**
     * Must run before getPort or updateTXTRecord can do anything useful. If the web server fails
     * to start, no DNS-SD registration is attempted and the method only logs and returns.
     */
    public void activate() {
        // Advertise/register ourselves:
        debugLogger.info("Bonjour: attempting to register " + rbrservice.getServiceName());
        XmlRpcServlet servlet = new RBRXmlRpcServlet(rbrservice);

        try {
            if (port != null) {
                servletwebserver = new ServletWebServer(servlet, port);
            } else {
                servletwebserver = new ServletWebServer(servlet, 0); // port 0 means "pick port"
            }

            XmlRpcServletServer xmlRpcServletServer = servlet.getXmlRpcServletServer();
            // Switching extensions on lets the server handle Apache XML-RPC's vendor extensions
            // beyond the basic XML-RPC types.
            XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) xmlRpcServletServer.getConfig();
            config.setEnabledForExtensions(true);
            xmlRpcServletServer.setConfig(config);

            // Now let's actually start the server
            servletwebserver.start();
            debugLogger.info("Bonjour: starting servletwebserver ");

        } catch (IOException e) {
            e.printStackTrace();
            debugLogger.error(e.getMessage());
            return;
        } catch (ServletException e) {
            e.printStackTrace();
            debugLogger.error(e.getMessage());
            return;
        }

        // May return different port number than requested so use returned value
        Integer actualPort = servletwebserver.getPort();

        // The record is filled before registering, so the first advertisement already carries the
        // service state.
        createTXTRecord();
        try {
            // The two calls differ only in the interface index: -1 when the service asks to be
            // advertised on the local host only, 0 otherwise.
            if (rbrservice.advertiseOnlyOnLocalHost()) {
                serverregistration = DNSSD.register(8, -1, rbrservice.getServiceName(), rbrservice.getDNSSDResource(), "local", null,
                        actualPort, currentTXTRecord, this);
            } else {
                serverregistration = DNSSD.register(8, 0, rbrservice.getServiceName(), rbrservice.getDNSSDResource(), "local", null,
                        actualPort, currentTXTRecord, this);
            }

        } catch (DNSSDException e) {
            debugLogger.error(e.getMessage());
            // probably due to multiple launch of Ruskin, or an instrument already present
            if (rbrservice.getServiceName().toLowerCase().contains("manager")) {
                // asyncExec moves the dialog and the workbench close onto the UI thread, because
                // SWT widgets may only be touched from the display thread.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                    public void run() {

                        PlatformUI.getWorkbench().getDisplay();
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.ServerClientChannel_MULTIPLE_INSTANCE_EXCEPTION_TITLE, Messages.ServerClientChannel_MULTIPLE_INSTANCE_EXCEPTION_MESSAGE);

                        debugLogger.error("Exiting Ruskin due to multiple instance detection");

                        PlatformUI.getWorkbench().close();
                    }
                });
            }

        }

    }

    /**
     * Synchronized and null-checked, so it can be called both directly and from the DNS-SD error
     * callback, and a second call does nothing. The advertisement is withdrawn before the server
     * it points to is shut down.
     */
    public synchronized void deactivate() {
        debugLogger.info("Deactivating ServerClientChannel");

        if (serverregistration != null) {
            serverregistration.stop();
            serverregistration = null;
        }

        if (servletwebserver != null) {
            servletwebserver.shutdown();
            servletwebserver = null;
        }
    }

    /**
     * This method fires when a service got registered.
     *
     */
    public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
        debugLogger.trace("Registered Name  : " + serviceName);
        debugLogger.trace("           Type  : " + regType);
        debugLogger.trace("           Domain: " + domain);
    }

    /**
     * This method fires when a service failed.
     *
     */
    public void operationFailed(DNSSDService service, int errorCode) {
        debugLogger.error("DNS-SD Service reported error " + String.valueOf(errorCode));
        // -65548: the service name is already registered
        if (errorCode == -65548) {
            debugLogger.error("Cannot run two servers (or two identically named instruments) on the same machine!");
            deactivate();
        }
    }

    /** The port the XML-RPC service listens on: the one given, or the one picked when none was. */
    public Integer getPort() {
        // Throws NullPointerException unless activate() has created the server and deactivate()
        // has not yet cleared it.
        return servletwebserver.getPort();
    }

    public void setServerregistration(DNSSDRegistration serverregistration) {
        this.serverregistration = serverregistration;
    }

    public DNSSDRegistration getServerregistration() {
        return this.serverregistration;
    }

    /**
     * The sleep-status and initialising keys are written only for a supported service. The three
     * getters passed to toString must not return null.
     */
    private void createTXTRecord() {
        currentTXTRecord.set("txtvers", "1");
        currentTXTRecord.set("serviceName", rbrservice.getServiceName());
        currentTXTRecord.set("isPublic", rbrservice.isPublic().toString());
        if (rbrservice.isSupported()) {
            currentTXTRecord.set("instrumentSleepStatus", rbrservice.getInstrumentSleepStatus().toString());
            currentTXTRecord.set("isInitialising", rbrservice.isInitialising().toString());
        }
    }

    public void updateTXTRecord() {
        createTXTRecord();
        // Without a registration nothing is sent, and only the local record changes.
        if (serverregistration != null) {
            try {
                serverregistration.getTXTRecord().update(0, currentTXTRecord.getRawBytes(), 0);
            } catch (DNSSDException e) {
                debugLogger.error(e.getMessage());
            }
        }
    }
}
