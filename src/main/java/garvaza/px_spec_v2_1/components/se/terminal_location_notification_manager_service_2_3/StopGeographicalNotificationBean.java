/*
 * Ends a terminal-location notification, identified by its correlator, through the Parlay X
 * notification manager web service. The caller sets the correlator and then calls
 * stopNotification. That method builds the service stub on first use, optionally redirects it to a
 * gateway, and attaches a security handler built from the policy stream or from stored bytes. It
 * then issues endNotification. The stub, the policy bytes and the handler live in fields and are
 * reused across calls on one bean.
 */
package garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManager;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

public class StopGeographicalNotificationBean implements Serializable {

    private static final long serialVersionUID = -1234901232314L;
    /**
     * Sent unchanged to endNotification and never checked for null here.
     */
    private String callbackCorrelator;
    public String parlayxGatewayUrl;
    /**
     * Consumed and cleared by the first stopNotification call that sees it non-null; transient, so
     * it is never serialized.
     */
    public transient InputStream xwssInputStream;
    public URL wsdlLocation;
    /**
     * Lazily built and transient; after deserialization the next call creates it again.
     */
    private transient TerminalLocationNotificationManager tlNotificationManager;
    /**
     * Kept across serialization so a handler can be rebuilt without the original stream.
     */
    private byte[] xwssByteArray;
    private transient SecurityHandler securityHandler;

    /**
     * Constructor
     */
    public StopGeographicalNotificationBean() {
    }

    /**
     * Constructor
     * @param parlayxGatewayUrl Parlay X gateway web service endpoint
     * @param xwssInputStream InputStream with xWSSecurity policy config
     * @param wsdlLocation Service WSDL file URL
     */
    public StopGeographicalNotificationBean(String parlayxGatewayUrl,
            InputStream xwssInputStream,
            URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Stop geographical notification
     * @throws ServiceException
     * @throws PolicyException
     */
    public void stopNotification() throws ServiceException, PolicyException {
        // Built only once, so a wsdlLocation passed on a later call is ignored for the existing
        // stub.
        if (tlNotificationManager == null) {
            if (wsdlLocation == null) {
                // The classpath WSDL is the default when no location was given; a missing resource
                // yields null.
                wsdlLocation = this.getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_terminal_location_notification_manager_service_2_3.wsdl");
            }
            tlNotificationManager = new TerminalLocationNotificationManagerService(wsdlLocation, new QName("http://www.csapi.org/wsdl/parlayx/terminal_location/notification_manager/v2_3/service", "TerminalLocationNotificationManagerService")).getTerminalLocationNotificationManager();
        }
        BindingProvider stub = (BindingProvider) tlNotificationManager;
        // The endpoint put into the request context persists on the stub for later calls, even if
        // the field becomes null.
        if (parlayxGatewayUrl != null) {
            // Override service endpoint address
            Map<String, Object> requestContext = stub.getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
        }
        // XWSSecurity handler
        if (xwssInputStream != null) {
            try {
                byte bufferByte[] = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                // Reads 1024-byte chunks until -1; for example, 300 bytes arrive in one read of
                // 300 followed by -1.
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                this.xwssByteArray = os.toByteArray();
                // Clearing the field makes later calls take the stored-bytes path below rather
                // than read the stream again.
                this.xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                SecurityHandler handler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
                this.securityHandler = handler;
                handlerChain.add(handler);
                // Replaces any previous chain, leaving only this handler on the stub.
                binding.setHandlerChain(handlerChain);
            } catch (IOException ex) {
                // A read failure is printed, and endNotification is not called.
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }
        // Rebuilds the handler from stored bytes when none is attached, as happens after
        // deserialization, where the transient handler and stub are both null.
        if (this.xwssByteArray != null && this.securityHandler == null) {
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            SecurityHandler handler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
            this.securityHandler = handler;
            handlerChain.add(handler);
            binding.setHandlerChain(handlerChain);
        }
        // XWSSecurity end
        try {
            // Service-level policy and service faults are rethrown as the component's exceptions,
            // with a prefixed message and the original as cause.
            tlNotificationManager.endNotification(callbackCorrelator);
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.PolicyException pE) {
            throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.ServiceException sE) {
            throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);
        }
    }

    /**
     * Stop geographical notification
     * @param parlayxGatewayUrl Parlay X gateway web service endpoint
     * @param xwssInputStream InputStream with xWSSecurity policy config
     * @param wsdlLocation Service WSDL file URL
     */
    public void stopNotification(String parlayxGatewayUrl,
            InputStream xwssInputStream,
            URL wsdlLocation) throws ServiceException, PolicyException {
        // Null arguments overwrite the fields too, but a null stream leaves previously stored
        // policy bytes and the attached handler in place.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
        this.stopNotification();
    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }

    public String getCallbackCorrelator() {
        return callbackCorrelator;
    }
}
