/*
 * Fetches the locations of several terminals in one Parlay X request and turns each returned
 * LocationData into an ExtendedLocationInfoBean. The caller sets the address list and the request
 * options, calls getLocation, then reads getExtendedLocationInfoBeanList. Before sending, the call
 * lazily creates the stub from a WSDL, sets the gateway endpoint when one is given, and installs a
 * SecurityHandler built from a config stream or its cached bytes. It then converts TimeMetric and
 * Tolerance into the generated schema types by name. The static getLocationInfo does the per-entry
 * conversion and needs no bean state.
 */
package garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2;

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

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.common.v2_1.TimeMetrics;
import org.csapi.schema.parlayx.terminal_location.v2_2.DelayTolerance;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationData;
import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocation;
import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocationService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.RetrievalStatus;
import garvaza.px_spec_v2_1.components.common.tl.Tolerance;

public class GetTerminalLocationForGroupBean implements Serializable {

    public GetTerminalLocationForGroupBean() {
    }

    public GetTerminalLocationForGroupBean(String parlayxGatewayUrl,
            InputStream xwssInputStream, URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
    }

    public void getLocation() throws ServiceException, PolicyException {
        if (terminalLocation == null) {
            // The stub is built only once, so the bundled classpath WSDL, or any wsdlLocation
            // supplied later, is read only on the first call or after deserialization.
            if (wsdlLocation == null) {
                wsdlLocation = this.getClass().getClassLoader().getResource(
                        "wsdl/px_spec_v2_1/parlayx_terminal_location_service_2_2.wsdl");
            }
            TerminalLocationService terminalLocationService = new TerminalLocationService(wsdlLocation,
                    new QName("http://www.csapi.org/wsdl/parlayx/terminal_location/v2_2/service",
                    "TerminalLocationService"));
            terminalLocation = terminalLocationService.getTerminalLocation();
        }

        BindingProvider stub = (BindingProvider) terminalLocation;
        // A null gateway URL leaves the stub's existing endpoint, which is the WSDL's address on a
        // fresh stub.
        if(parlayxGatewayUrl != null) {
            Map<String, Object> requestContext = stub.getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
        }
        if (xwssInputStream != null) {
            try {
                // The config is copied in 1024-byte chunks: a 1500-byte config is read as 1024
                // then 476 bytes. The stream is left open.
                byte[] bufferByte = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                xwssByteArray = os.toByteArray();
                // Clearing the stream means it is consumed only once. Later calls rely on
                // xwssByteArray, and a new stream replaces the bytes and the handler chain.
                xwssInputStream = null;

                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                @SuppressWarnings("rawtypes")
				List<Handler> handlerChain = new ArrayList();
                securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
                handlerChain.add(securityHandler);
                binding.setHandlerChain(handlerChain);
            } catch(IOException ex) {
                // A read failure is printed, and the request below is not sent.
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }
        // the transient handler is lost on deserialization; rebuild it from the cached config
        if(xwssByteArray != null) {
            if (securityHandler == null) {
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                @SuppressWarnings("rawtypes")
				List<Handler> handlerChain = new ArrayList();
                securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
                handlerChain.add(securityHandler);
                binding.setHandlerChain(handlerChain);
            }
        }

        // This local shadows the field, and a null field sends null for the parameter.
        org.csapi.schema.parlayx.common.v2_1.TimeMetric maximumAge = null;
        if(this.maximumAge != null) {
            maximumAge = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
            // The metric is matched by name: the local metric's toString must equal a TimeMetrics
            // constant name, and the metric must not be null.
            maximumAge.setMetric(TimeMetrics.valueOf(this.maximumAge.getMetric().toString()));
            maximumAge.setUnits(this.maximumAge.getUnits());
        }

        org.csapi.schema.parlayx.common.v2_1.TimeMetric responseTime = null;
        if(this.responseTime != null) {
            responseTime = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
            responseTime.setMetric(TimeMetrics.valueOf(this.responseTime.getMetric().toString()));
            responseTime.setUnits(this.responseTime.getUnits());
        }

        DelayTolerance delayTolerance = null;
        if(tolerance != null) {
            // tolerance.toString() must name a DelayTolerance constant for this lookup to succeed.
            delayTolerance = DelayTolerance.valueOf(tolerance.toString());
        }
        List<LocationData> locationDataList;
        try {
            // addresses is passed as the caller set it. requestedAccuracy and acceptableAccuracy
            // are 0 unless set.
            locationDataList = terminalLocation.getLocationForGroup(addresses,
                    requestedAccuracy, acceptableAccuracy, maximumAge,
                    responseTime, delayTolerance);
        } catch(org.csapi.wsdl.parlayx.terminal_location.v2_2.service.PolicyException pE) {
            // Clearing the list on failure keeps getExtendedLocationInfoBeanList from returning
            // the previous group's results. An IOException or any other exception leaves them in
            // place.
            extendedLocationInfoBeanList = null;
            throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);
        } catch(org.csapi.wsdl.parlayx.terminal_location.v2_2.service.ServiceException sE) {
            extendedLocationInfoBeanList = null;
            throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);
        }
        // A new list is built on every success, in the gateway's order. An empty gateway list
        // yields an empty list, not null.
        extendedLocationInfoBeanList = new ArrayList<>();
        for(int i = 0; i < locationDataList.size(); i++) {
            ExtendedLocationInfoBean currLocationBean = getLocationInfo(locationDataList.get(i));
            extendedLocationInfoBeanList.add(currLocationBean);
        }
    }

    /**
     * All three connection fields are replaced, nulls included, before the request runs. A null
     * stream keeps any cached config and handler.
     */
    public void getLocation(String parlayxGateway, InputStream xwssInputStream, URL wsdlLocation)
            throws ServiceException, PolicyException {
        this.parlayxGatewayUrl = parlayxGateway;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
        this.getLocation();
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }

    /**
     * Returns the list reference held by the bean, the same one given to setAddresses.
     */
    public List<String> getAddresess() {
        return addresses;
    }

    public int getAcceptableAccuracy() {
        return acceptableAccuracy;
    }

    public void setAcceptableAccuracy(int acceptableAccuracy) {
        this.acceptableAccuracy = acceptableAccuracy;
    }

    public TimeMetric getMaximumAge() {
        return maximumAge;
    }

    public void setMaximumAge(TimeMetric maximumAge) {
        this.maximumAge = maximumAge;
    }

    public int getRequestedAccuracy() {
        return requestedAccuracy;
    }

    public void setRequestedAccuracy(int requestedAccuracy) {
        this.requestedAccuracy = requestedAccuracy;
    }

    public TimeMetric getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(TimeMetric responseTime) {
        this.responseTime = responseTime;
    }

    public Tolerance getTolerance() {
        return tolerance;
    }

    public void setTolerance(Tolerance tolerance) {
        this.tolerance = tolerance;
    }

    public List<ExtendedLocationInfoBean> getExtendedLocationInfoBeanList() {
        return extendedLocationInfoBeanList;
    }

    /**
     * Converts one gateway entry on its own, with no instance state. The address is always copied,
     * whatever the retrieval outcome.
     */
    public static ExtendedLocationInfoBean getLocationInfo(LocationData locationData) {
        ExtendedLocationInfoBean bean = new ExtendedLocationInfoBean();
        bean.setAddress(locationData.getAddress());
        // failed retrievals carry error information instead of a current location
        if(locationData.getCurrentLocation() != null) {
            // Latitude, longitude, altitude, accuracy and timestamp are all read from the same
            // current-location object.
            bean.setLatitude(locationData.getCurrentLocation().getLatitude());
            bean.setLongitude(locationData.getCurrentLocation().getLongitude());
            bean.setAltitude(locationData.getCurrentLocation().getAltitude());
            bean.setAccuracy(locationData.getCurrentLocation().getAccuracy());
            bean.setTimestamp(locationData.getCurrentLocation().getTimestamp());
        }
        if(locationData.getReportStatus() != null) {
            // The report status is mapped by name, so each gateway status must have a
            // RetrievalStatus constant of the same name.
            bean.setReportStatus(RetrievalStatus.valueOf(locationData.getReportStatus().toString()));
        }
        ServiceError error = locationData.getErrorInformation();
        // Error fields are copied independently of the location block above, so a bean can carry a
        // location, an error, both or neither.
        if(error != null) {
            bean.setErrorMessageId(error.getMessageId());
            bean.setErrorText(error.getText());
            bean.setErrorVariables(error.getVariables());
        }
        return bean;
    }

    private static final long serialVersionUID = 9012349023453L;
    private List<String> addresses;
    private int requestedAccuracy;
    private int acceptableAccuracy;
    private TimeMetric maximumAge;
    private TimeMetric responseTime;
    private Tolerance tolerance;
    /**
     * Null before the first call and after a policy or service error. Otherwise it holds one bean
     * per returned entry.
     */
    private List<ExtendedLocationInfoBean> extendedLocationInfoBeanList;
    public String parlayxGatewayUrl;
    public transient InputStream xwssInputStream;
    public URL wsdlLocation;
    private transient TerminalLocation terminalLocation;
    /**
     * Serialized, unlike the stub and handler, so the security handler can be rebuilt on the next
     * call after deserialization.
     */
    private byte[] xwssByteArray;
    private transient SecurityHandler securityHandler;

}
