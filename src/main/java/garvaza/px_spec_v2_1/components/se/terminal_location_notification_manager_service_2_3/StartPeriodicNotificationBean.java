/*
 * Starts a periodic terminal-location notification through a Parlay X notification manager web
 * service. Callers set the addresses, accuracy, frequency and optional duration through the
 * setters, then call startNotification. That method builds the service stub on first use, points
 * it at the gateway, and loads the security policy into a handler. It then converts the two time
 * values to the service's schema type and sends the callback reference and parameters. The stub,
 * the stored policy bytes and the handler are kept in fields, so later calls on the same bean
 * reuse them.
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

import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManager;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;

public class StartPeriodicNotificationBean implements Serializable {

    private static final long serialVersionUID = -31249012390345L;
    /**
     * Stored by reference, because the setter does not copy the list, and sent unchanged as the
     * target addresses.
     */
    private List<String> notificationAddresses;
    /**
     * Stays 0 unless set, and is sent as-is.
     */
    private int requestedAccuracy;
    /**
     * Must be set before startNotification, which reads its metric and units with no null check.
     */
    private TimeMetric frequency;
    /**
     * Optional: when null, the request carries a null duration.
     */
    private TimeMetric duration;
    public String parlayxGatewayUrl;
    /**
     * Read once by startNotification, copied into xwssByteArray and then set to null; being
     * transient, it is not serialized.
     */
    public transient InputStream xwssInputStream;
    public String callbackUrl;
    public String callbackCorrelator;
    public URL wsdlLocation;
    /**
     * Created lazily by startNotification and reused; transient, so it is rebuilt after
     * deserialization.
     */
    private transient TerminalLocationNotificationManager tlNotificationManager;
    /**
     * Not transient, so the policy bytes survive serialization and can rebuild the handler without
     * the original stream.
     */
    private byte[] xwssByteArray;
    /**
     * Transient; a null value while xwssByteArray is set signals that a handler must be rebuilt
     * and attached to the stub.
     */
    private transient SecurityHandler securityHandler;

    /**
     * Constructor
     */
    public StartPeriodicNotificationBean() {
    }

    /**
     * Constructor
     * @param parlayxGatewayUrl Parlay X gateway web service endpoint
     * @param xwssInputStream InputStream with xWSSecurity policy config
     * @param callbackUrl Callback endpoint address
     * @param callbackCorrelator Unique notification descriptor
     * @param wsdlLocation Service WSDL file URL
     */
    public StartPeriodicNotificationBean(String parlayxGatewayUrl,
            InputStream xwssInputStream,
            String callbackUrl,
            String callbackCorrelator,
            URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Start periodic notification
     * @throws ServiceException
     * @throws PolicyException
     */
    public void startNotification() throws ServiceException, PolicyException {
        // The stub is built only once per bean instance, so changing wsdlLocation after the first
        // call has no effect on it.
        if (tlNotificationManager == null) {
            if (wsdlLocation == null) {
                // Falls back to the WSDL bundled on the classpath; getResource returns null if the
                // resource is absent.
                wsdlLocation = this.getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_terminal_location_notification_manager_service_2_3.wsdl");
            }
            tlNotificationManager = new TerminalLocationNotificationManagerService(wsdlLocation, new QName("http://www.csapi.org/wsdl/parlayx/terminal_location/notification_manager/v2_3/service", "TerminalLocationNotificationManagerService")).getTerminalLocationNotificationManager();
        }
        BindingProvider stub = (BindingProvider) tlNotificationManager;
        // The override is stored in the stub's request context, so a value put here stays in
        // effect for later calls even if the field is later set to null.
        if (parlayxGatewayUrl != null) {
            // Override service endpoint address
            Map<String, Object> requestContext = stub.getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
        }
        // WS Request frequency
        org.csapi.schema.parlayx.common.v2_1.TimeMetric frequency = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
        // Converts by constant name: the local metric's toString must equal a TimeMetrics constant
        // name, or valueOf throws IllegalArgumentException.
        frequency.setMetric(org.csapi.schema.parlayx.common.v2_1.TimeMetrics.valueOf(this.frequency.getMetric().toString()));
        frequency.setUnits(this.frequency.getUnits());
        // WS Request duration
        org.csapi.schema.parlayx.common.v2_1.TimeMetric duration = null;
        // Only a non-null duration is converted.
        if (this.duration != null) {
            duration = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
            duration.setMetric(org.csapi.schema.parlayx.common.v2_1.TimeMetrics.valueOf(this.duration.getMetric().toString()));
            duration.setUnits(this.duration.getUnits());
        }
        // XWSSecurity handler
        if (xwssInputStream != null) {
            try {
                byte bufferByte[] = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                // Copies the stream in chunks of up to 1024 bytes until read returns -1; a
                // 2500-byte policy arrives as 1024, 1024 and 452 bytes.
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                this.xwssByteArray = os.toByteArray();
                // Clearing the stream means the next call skips this block and reuses the stored
                // bytes instead of reading a drained stream.
                this.xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                SecurityHandler handler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
                this.securityHandler = handler;
                handlerChain.add(handler);
                // setHandlerChain replaces the whole chain, so the stub ends up with this one
                // security handler only.
                binding.setHandlerChain(handlerChain);
            } catch (IOException ex) {
                // A read failure is printed, and the request is not sent.
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }
        // Covers calls where the bytes exist but no handler does, for example after
        // deserialization, when both transient fields are null and a fresh stub has just been
        // built.
        if (this.xwssByteArray != null && this.securityHandler == null) {
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            SecurityHandler handler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
            this.securityHandler = handler;
            handlerChain.add(handler);
            binding.setHandlerChain(handlerChain);
        }
        // XWSSecurity end
        SimpleReference callback = new SimpleReference();
        callback.setInterfaceName("");
        callback.setCorrelator(callbackCorrelator);
        callback.setEndpoint(callbackUrl);
        try {
            // Sends the call with the current field values; the service's checked exceptions are
            // wrapped below into the component's own types, keeping the original as the cause.
            tlNotificationManager.startPeriodicNotification(callback, notificationAddresses, requestedAccuracy, frequency, duration);
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.PolicyException pE) {
            throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.ServiceException sE) {
            throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);
        }
    }

    /**
     * Start periodic notification
     * @param parlayxGatewayUrl Parlay X gateway web service endpoint
     * @param xwssInputStream InputStream with xWSSecurity policy config
     * @param callbackUrl Callback endpoint address
     * @param callbackCorrelator Unique notification descriptor
     * @param wsdlLocation Service WSDL file URL
     * @throws ServiceException
     * @throws PolicyException
     */
    public void startNotification(String parlayxGatewayUrl,
            InputStream xwssInputStream,
            String callbackUrl,
            String callbackCorrelator,
            URL wsdlLocation) throws ServiceException, PolicyException {
        // Overwrites all five fields, nulls included; a null stream does not clear bytes or a
        // handler stored by an earlier call, so they stay attached.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
        this.startNotification();
    }

    public int getRequestedAccuracy() {
        return requestedAccuracy;
    }

    public void setRequestedAccuracy(int requestedAccuracy) {
        this.requestedAccuracy = requestedAccuracy;
    }

    public TimeMetric getDuration() {
        return duration;
    }

    public void setDuration(TimeMetric duration) {
        this.duration = duration;
    }

    public TimeMetric getFrequency() {
        return frequency;
    }

    public void setFrequency(TimeMetric frequency) {
        this.frequency = frequency;
    }

    public List<String> getNotificationAddresses() {
        return notificationAddresses;
    }

    public void setNotificationAddresses(List<String> notificationAddresses) {
        this.notificationAddresses = notificationAddresses;
    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }
}
