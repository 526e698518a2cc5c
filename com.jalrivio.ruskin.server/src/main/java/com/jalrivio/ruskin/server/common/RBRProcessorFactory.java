package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRLoggerExposedMethods;
import com.jalrivio.ruskin.server.rbrinstrument.logger.ServerLoggerModel;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRMLMExposedMethods;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.ServerMLMModel;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalExposedMethods;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/**
 * A processor factory that extends the RequestProcessorFactoryFactory factory. It returns XML RPC
 * processors bound to the advertised service. An XML RPC processor is a class that extends the
 * functionality of an XmlRpcServer.
 * 
 */
public class RBRProcessorFactory extends RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory {

    /**
     * The service advertisable by the factory to local/network machines.
     */
    private IRBRBonjourService rbrservice;

    /**
     * Instantiates a new rBR processor factory.
     * 
     * @param rbrservice
     *            the rbrservice advertisable by the factory to local/network machines
     */
    public RBRProcessorFactory(IRBRBonjourService rbrservice) {
        // One factory serves one service, and every processor it hands out is bound to this same
        // object.
        this.rbrservice = rbrservice;
    }

    /**
     * Returns an appropriate Object for a given request. The request can be directed at a logger,
     * a TCal or an MLM; the returned processor is initialised with that service. For any other
     * service null is returned.
     * 
     * @param clazz
     *            the clazz
     * @param pReq
     *            the request
     * @return the specific processor for the request
     * @throws XmlRpcException
     *             the xml rpc exception
     */
    @Override
    @SuppressWarnings("rawtypes")
    protected Object getRequestProcessor(Class clazz, XmlRpcRequest pReq)
            throws XmlRpcException {
        // The processor from super is cast to the exposed-methods class matching the service type.
        // clazz must be that class or a subclass, or the cast throws. The first matching type
        // wins.
        if (rbrservice instanceof ServerLoggerModel) {
            RBRLoggerExposedMethods processor = (RBRLoggerExposedMethods) super
                    .getRequestProcessor(clazz, pReq);
            // Give the processor the logger model (not the manager)
            processor.init((ServerLoggerModel) rbrservice);
            return processor;
        } else if (rbrservice instanceof TCalModel) {
            TCalExposedMethods processor = (TCalExposedMethods) super.getRequestProcessor(
                    clazz, pReq);
            processor.init((TCalModel) rbrservice);
            return processor;
        } else if (rbrservice instanceof ServerMLMModel) {
            RBRMLMExposedMethods processor = (RBRMLMExposedMethods) super.getRequestProcessor(
                    clazz, pReq);
            processor.init((ServerMLMModel) rbrservice);
            return processor;
        } else {
            // Any other service, including null, ends here. The request gets no processor and no
            // exception is raised.
            RBRManager.getInstance().debugLogger
                    .error("Neither an RBRManager nor an RBRInstrument!");
            return null;
        }
    }
}
