/*
 * Fetches the per-recipient delivery statuses of a sent multimedia message from a Parlay X gateway
 * and turns them into DeliveryInfoBean objects. The caller sets the message id, then calls
 * requestMmsDeliveryStatus, either directly or through the overload that first stores the gateway
 * URL, the security config stream and the WSDL location. The results are then read with
 * getDeliveryInfo. The JAX-WS port is created lazily and cached. The endpoint is overridden when a
 * URL is given, and a security handler built from the security config bytes is put on the binding.
 * The stream is read only once and its bytes are kept, so the handler can be rebuilt after
 * deserialization drops the transient fields.
 */
package garvaza.px_spec_v2_1.components.se.mm_send_service_2_4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessageService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * The port, the stream and the handler are transient, so a deserialized bean rebuilds the port and
 * the handler on its next request.
 */
public class GetMmsDeliveryStatusBean implements Serializable {

    private static final long serialVersionUID = 7657948430844583729L;

    private String messageId;

    /**
     * Stays null until the first request succeeds, and each later success replaces the whole list.
     */
    private List<DeliveryInfoBean> deliveryInfo;

    public String parlayxGatewayUrl;

    /**
     * Read to its end and then set to null by the next request; it is not closed here.
     */
    public transient InputStream xwssInputStream;

    public URL wsdlLocation;

    private transient SendMessage sendMessage;

    /**
     * Not transient, so the security config outlives serialization and lets the handler be
     * rebuilt.
     */
    private byte[] xwssByteArray;

    private transient SecurityHandler securityHandler;

    public GetMmsDeliveryStatusBean() {
        
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssInputStream
     * @param wsdlLocation
     */
    public GetMmsDeliveryStatusBean(String parlayxGatewayUrl,
            InputStream xwssInputStream, URL wsdlLocation) {
        super();
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * @throws ServiceException
     * @throws PolicyException
     * 
     */
    public void requestMmsDeliveryStatus() throws ServiceException,
            PolicyException {
        // create the SendMessage object if needed
        if (sendMessage == null) {
            if (wsdlLocation == null) {
                wsdlLocation = this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                                "wsdl/px_spec_v2_1/parlayx_mm_send_service_2_4.wsdl");
            }

            final SendMessageService sendMessageService = new SendMessageService(
                    wsdlLocation,
                    new QName(
                            "http://www.csapi.org/wsdl/parlayx/multimedia_messaging/send/v2_4/service",
                            "SendMessageService"));

            // The port is cached, so once it exists, later changes to wsdlLocation have no effect.
            sendMessage = sendMessageService.getSendMessage();
        }

        // customize the gateway URL if needed
        final BindingProvider stub = (BindingProvider) sendMessage;

        // When the URL is null, the cached port keeps any endpoint set by an earlier call, because
        // its request context persists.
        if (parlayxGatewayUrl != null) {
            final Map<String, Object> requestContext = stub.getRequestContext();

            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    parlayxGatewayUrl);
        }

        // customize the xwss
        if (xwssInputStream != null) {
            // read the file
            try {
                // Copies the stream in 1024-byte chunks; a 2500-byte config takes three reads of
                // 1024, 1024 and 452 bytes before read returns -1.
                final byte bufferByte[] = new byte[1024];
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();

                xwssByteArray = os.toByteArray();
                // Cleared so that the next call does not read a drained stream and reinstall the
                // handler.
                xwssInputStream = null;
                // remove prior handlers and add the security header
                final SOAPBinding binding = (SOAPBinding) stub.getBinding();

                final List<Handler> handlerChain = new ArrayList<Handler>();
                securityHandler = new SecurityHandler(
                        new ByteArrayInputStream(xwssByteArray));
                handlerChain.add(securityHandler);
                // Replaces the whole chain, so the security handler becomes its only entry.
                binding.setHandlerChain(handlerChain);

            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }

        // the xwssByteArray is not null if that element in the bean was set or
        // if the xwssInputStream was previously set. we only want to remove old
        // handler and add new ones if the user just set the security file
        // again. if the security is set, and the securityHandler is set, means
        // that it already processed a request
        if (xwssByteArray != null && securityHandler == null) {

            // Skipped right after the block above runs, because that block has already set
            // securityHandler.
            final SOAPBinding binding = (SOAPBinding) stub.getBinding();

            final List<Handler> handlerChain = new ArrayList<Handler>();
            securityHandler = new SecurityHandler(new ByteArrayInputStream(
                    xwssByteArray));
            handlerChain.add(securityHandler);
            binding.setHandlerChain(handlerChain);
        }

        List<DeliveryInformation> pxDeliveryInfo;
        // send message
        try {
            // Sends messageId as it is, even if setMessageId was never called.
            pxDeliveryInfo = sendMessage.getMessageDeliveryStatus(messageId);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.PolicyException pE) {
            // Gateway faults are wrapped with their cause kept; on failure, deliveryInfo keeps the
            // list from the previous call.
            throw new PolicyException(
                    "Parlay X gateway threw a Policy Exception: "
                            + pE.getMessage(), pE);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.ServiceException sE) {
            throw new ServiceException(
                    "Parlay X gateway threw a Service Exception: "
                            + sE.getMessage(), sE);
        }

        // read the result
        final Iterator<DeliveryInformation> it = pxDeliveryInfo.iterator();
        final List<DeliveryInfoBean> deliveryInfoList = new ArrayList<DeliveryInfoBean>();
        while (it.hasNext()) {
            final DeliveryInfoBean deliveryInfoBean = new DeliveryInfoBean();
            final DeliveryInformation delInfo = it.next();
            deliveryInfoBean.setAddress(delInfo.getAddress());
            // Maps by enum constant name, so a name missing from DeliveryStatus makes valueOf
            // throw IllegalArgumentException; a null status leaves the bean's status unset.
            if (delInfo.getDeliveryStatus() != null) {
                deliveryInfoBean.setDeliveryStatus(DeliveryStatus
                        .valueOf(delInfo.getDeliveryStatus().toString()));
            }
            deliveryInfoList.add(deliveryInfoBean);
        }
        // Assigned only after every entry converts, so a failed mapping never leaves a partial
        // list.
        deliveryInfo = deliveryInfoList;
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssFile
     * @param wsdlLocation
     * @throws ServiceException
     * @throws PolicyException
     */
    public void requestMmsDeliveryStatus(String parlayxGatewayUrl,
            InputStream xwssFile, URL wsdlLocation) throws ServiceException,
            PolicyException {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssFile;
        this.wsdlLocation = wsdlLocation;

        // All three fields are overwritten, nulls included; a null stream still reuses the stored
        // bytes once the handler is installed.
        requestMmsDeliveryStatus();
    }

    /**
     * @return the deliveryInfo
     */
    public List<DeliveryInfoBean> getDeliveryInfo() {
        // Returns null before the first successful request.
        return deliveryInfo;
    }

    /**
     * @param messageId
     *            the messageId to set
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

}
