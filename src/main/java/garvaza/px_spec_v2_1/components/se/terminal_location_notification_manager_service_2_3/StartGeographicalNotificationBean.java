/*
 * Asks a Parlay X 2.3 terminal location gateway to notify a callback when the listed terminals
 * enter or leave a circle given by latitude, longitude and radius. Area, criteria, timing and
 * addresses are set through setters. Connection settings come through the constructor or the
 * parameterised startNotification. startNotification creates and caches the JAX-WS port on first
 * use, sets the endpoint, installs a SecurityHandler from the security config, converts the
 * component's TimeMetric and Criteria values to the generated schema types, and makes the call.
 * The security stream is read once into bytes that survive serialization, while the port and
 * handler are transient and rebuilt when needed.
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
import org.csapi.schema.parlayx.common.v2_1.TimeMetrics;
import org.csapi.schema.parlayx.terminal_location.v2_2.EnteringLeavingCriteria;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManager;
import org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.TerminalLocationNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;
import garvaza.px_spec_v2_1.components.common.tl.Criteria;

public class StartGeographicalNotificationBean implements Serializable {

    private static final long serialVersionUID = -7012390123L;
    private List<String> notificationAddresses;
    private float latitude;
    private float longitude;
    private float radius;
    private float trackingAccuracy;
    private Criteria criteria;
    private boolean checkImmediate;
    private TimeMetric frequency;
    private TimeMetric duration;
    private int count;    
    public String callbackCorrelator;
    public String parlayxGatewayUrl;
    /**
     * Read to the end and set to null on the next start, so a given stream is only read once.
     */
    public transient InputStream xwssInputStream;
    public String callbackUrl;    
    public URL wsdlLocation;   
    /**
     * Created on the first start and reused afterwards. It is transient, so a deserialized bean
     * creates it again.
     */
    private transient TerminalLocationNotificationManager tlNotificationManager;
    private byte[] xwssByteArray;
    /**
     * Transient, so after deserialization it is rebuilt from xwssByteArray on the next start.
     */
    private transient SecurityHandler securityHandler;

    public StartGeographicalNotificationBean() {
    }

    public StartGeographicalNotificationBean(String parlayxGatewayUrl, InputStream xwssInputStream, String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * frequency and criteria must be set, since both are dereferenced unconditionally and a null
     * value throws NullPointerException. duration may be null. No result is stored, and gateway
     * faults arrive as the component's PolicyException or ServiceException.
     */
    public void startNotification() throws ServiceException, PolicyException {
        if (this.tlNotificationManager == null) {
            if (this.wsdlLocation == null) {
                this.wsdlLocation = this.getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_terminal_location_notification_manager_service_2_3.wsdl");               
            }
            // Once the port exists, a later change to wsdlLocation has no effect on it.
            TerminalLocationNotificationManagerService smsService = new TerminalLocationNotificationManagerService(wsdlLocation, new QName("http://www.csapi.org/wsdl/parlayx/terminal_location/notification_manager/v2_3/service", "TerminalLocationNotificationManagerService"));
            this.tlNotificationManager = smsService.getTerminalLocationNotificationManager();
        }

        BindingProvider stub = (BindingProvider) tlNotificationManager;
        // The endpoint is overridden only when a URL is set. The cached port keeps any address set
        // by an earlier call.
        if (this.parlayxGatewayUrl != null) {
            Map<String, Object> requestContext = stub.getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.parlayxGatewayUrl);
        }

        org.csapi.schema.parlayx.common.v2_1.TimeMetric frequency = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
        // The metric is mapped by constant name, so each TimeMetric metric needs a TimeMetrics
        // constant with the same name, or valueOf throws IllegalArgumentException.
        frequency.setMetric(TimeMetrics.valueOf(this.frequency.getMetric().toString()));
        frequency.setUnits(this.frequency.getUnits());
        org.csapi.schema.parlayx.common.v2_1.TimeMetric duration=null;
        // A null duration is passed on as null, not as an empty TimeMetric.
        if (this.duration!=null){
            duration = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
            duration.setMetric(TimeMetrics.valueOf(this.duration.getMetric().toString()));
            duration.setUnits(this.duration.getUnits());
        }
            if (this.xwssInputStream != null) {
            try {
                byte[] bufferByte = new byte[1024];
                int read = 0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while ((read = this.xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                this.xwssByteArray = os.toByteArray();
                // Clearing the stream stops later starts from reading it again; the stored bytes
                // are used instead.
                this.xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                //instantiates securityHandler based on supplied InputStream and stores it for future use
                this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
                handlerChain.add(this.securityHandler);
                // Replaces any existing handler chain on the port with a chain holding only this
                // handler.
                binding.setHandlerChain(handlerChain);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                // The checked IOException is rethrown unchecked as WebServiceException.
                throw new WebServiceException(ex);
            }
        }
        if (this.xwssByteArray != null && this.securityHandler == null) {
            //set handler chain for following uses. That is, the security
            //configuration is already stored on the bean, but
            //a handler has not yet been created, so we create one.
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
            handlerChain.add(this.securityHandler);
            binding.setHandlerChain(handlerChain);
        }


        // The callback reference is always built, even when callbackUrl and callbackCorrelator are
        // null.
        SimpleReference callback = new SimpleReference();
        callback.setInterfaceName("");
        callback.setCorrelator(this.callbackCorrelator);
        callback.setEndpoint(this.callbackUrl);

        // The criteria constant is matched by name; a name with no EnteringLeavingCriteria
        // counterpart makes valueOf throw IllegalArgumentException.
        EnteringLeavingCriteria enteringLeavingCriteria=EnteringLeavingCriteria.valueOf(this.criteria.toString());
        
        try {
            // The area fields are floats that default to 0 when never set. An unset area is sent
            // as radius 0 at latitude 0, longitude 0.
            this.tlNotificationManager.startGeographicalNotification(callback, this.notificationAddresses, this.latitude, this.longitude, this.radius, this.trackingAccuracy, enteringLeavingCriteria, this.checkImmediate, frequency, duration, this.count);            
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.PolicyException pE) {
            throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);
        } catch (org.csapi.wsdl.parlayx.terminal_location.notification_manager.v2_3.service.ServiceException sE) {
            throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);
        }

    }

    //starts a notification with new connection settings on this same bean
    public void startNotification(String parlayxGatewayUrl, InputStream xwssInputStream, String callbackUrl, String callbackCorrelator, URL wsdlLocation) throws ServiceException, PolicyException {
        // Overwrites every connection field, so null arguments replace earlier values. Area,
        // criteria, timing and address settings are left as they are.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
        //delegate to the no-argument startNotification method
        this.startNotification();

    }

    public boolean isCheckImmediate() {
        return checkImmediate;
    }

    public void setCheckImmediate(boolean checkImmediate) {
        this.checkImmediate = checkImmediate;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getTrackingAccuracy() {
        return trackingAccuracy;
    }

    public void setTrackingAccuracy(float trackingAccuracy) {
        this.trackingAccuracy = trackingAccuracy;
    }

    public int getCount() {
        return count;
    }

    public TimeMetric getDuration() {
        return duration;
    }

    public void setDuration(TimeMetric duration) {
        this.duration = duration;
    }

    public List<String> getNotificationAddresses() {
        return notificationAddresses;
    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public TimeMetric getFrequency() {
        return frequency;
    }

    public void setFrequency(TimeMetric frequency) {
        this.frequency = frequency;
    }

    public void setNotificationAddresses(List<String> notificationAddresses) {
        this.notificationAddresses = notificationAddresses;
    }
}
