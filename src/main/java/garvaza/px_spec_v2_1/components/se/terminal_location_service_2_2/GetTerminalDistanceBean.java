/*
 * Asks a Parlay X terminal location gateway how far a terminal is from a given latitude and
 * longitude. The caller sets the address and coordinates, calls getDistance, then reads
 * getDistanceInfo. The first call builds the service stub from a WSDL and points it at the gateway
 * URL. If a config stream was given, the call copies it into bytes and installs a SecurityHandler
 * built from them. The stub and handler are transient, but the config bytes are serialized, so a
 * deserialized bean rebuilds both on its next call.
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

import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocation;
import org.csapi.wsdl.parlayx.terminal_location.v2_2.service.TerminalLocationService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

public class GetTerminalDistanceBean implements Serializable {

    public GetTerminalDistanceBean() {
    }

    public GetTerminalDistanceBean(String parlayxGatewayUrl,
            InputStream xwssInputStream, URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
    }

    public void getDistance() throws ServiceException, PolicyException {
        if (terminalLocation == null) {
            // The stub is built once, so this lookup of the bundled classpath WSDL happens only on
            // the first call. A wsdlLocation changed after that has no effect until serialization
            // drops the stub.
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
        Map<String, Object> requestContext = stub.getRequestContext();
        // This is set on every call, so changing parlayxGatewayUrl between calls redirects the
        // same stub.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
        if (xwssInputStream != null) {
            try {
                // The stream is copied in 1024-byte chunks: a 2500-byte config is read as 1024,
                // 1024 and 452 bytes. It is read to its end but not closed here.
                byte[] bufferByte = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                xwssByteArray = os.toByteArray();
                // Clearing the stream makes later calls skip this block and reuse the byte copy. A
                // new stream passed later replaces both the bytes and the handler chain.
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

        try {
            distanceInfo = terminalLocation.getTerminalDistance(address,
                    latitude, longitude);
        } catch(org.csapi.wsdl.parlayx.terminal_location.v2_2.service.PolicyException pE) {
            // -1 marks a failed request, so getDistanceInfo does not report the previous distance.
            // An IOException or any other exception leaves the old value in place.
            distanceInfo = -1;
            throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);
        } catch(org.csapi.wsdl.parlayx.terminal_location.v2_2.service.ServiceException sE) {
            distanceInfo = -1;
            throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);
        }
    }
    
    /**
     * All three connection fields are overwritten, nulls included. A null stream keeps any cached
     * config and its handler.
     */
    public void getDistance(String parlayxGateway, InputStream xwssInputStream, URL wsdlLocation)
            throws ServiceException, PolicyException {
        this.parlayxGatewayUrl = parlayxGateway;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
        this.getDistance();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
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

    public int getDistanceInfo() {
        return distanceInfo;
    }

    private static final long serialVersionUID = -34902349012L;
    private String address;
    private float latitude;
    private float longitude;
    /**
     * Holds the last distance from the gateway, -1 after a policy or service error, and 0 before
     * the first call.
     */
    private int distanceInfo;
    public String parlayxGatewayUrl;
    public transient InputStream xwssInputStream;
    public URL wsdlLocation;
    private transient TerminalLocation terminalLocation;
    /**
     * The serialized copy of the config read from xwssInputStream. While it is non-null,
     * getDistance keeps a SecurityHandler on the stub.
     */
    private byte[] xwssByteArray;
    private transient SecurityHandler securityHandler;

}
