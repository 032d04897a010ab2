package garvaza.px_spec_v2_1.components.se.mm_send_service_2_4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessageService;

import garvaza.common.SecurityHandler;
import garvaza.common.mms.MessageAttachment;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * Serializable bean that sends one MMS and keeps the returned messageId. Attachments go either
 * through OutboundMmsHandler (from attachmentList) or through the outbound attachments property
 * (from attachmentsMap). A security handler is built from the buffered security file.
 */
public class SendMmsBean implements Serializable {

    private static final long serialVersionUID = 2802871111409873264L;

    private String fromAddress;

    private List<String> toAddresses;

    private String subject;

    private String messageId;

    private MessagePriority priority;

    private Map<String, DataHandler> attachmentsMap;

    private List<MessageAttachment> attachmentList;

    public String parlayxGatewayUrl;

    public transient InputStream xwssInputStream;

    public String callbackUrl;

    public String callbackCorrelator;

    public boolean enableCallbacks;

    public URL wsdlLocation;

    public BigDecimal chargingAmount;

    public String chargingCode;

    public String chargingCurrency;

    public String chargingDescription;

    private transient SendMessage sendMessage;

    private byte[] xwssByteArray;

    private transient SecurityHandler securityHandler;

    public SendMmsBean() {
        
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssInputStream
     * @param enableCallbacks
     * @param callbackUrl
     * @param callbackCorrelator
     * @param wsdlLocation
     */
    public SendMmsBean(String parlayxGatewayUrl, InputStream xwssInputStream,
            boolean enableCallbacks, String callbackUrl,
            String callbackCorrelator, URL wsdlLocation) {
        super();
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.enableCallbacks = enableCallbacks;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssInputStream
     * @param enableCallbacks
     * @param callbackUrl
     * @param callbackCorrelator
     * @param wsdlLocation
     * @param chargingAmount
     * @param chargingCode
     * @param chargingCurrency
     * @param chargingDescription
     */
    public SendMmsBean(String parlayxGatewayUrl, InputStream xwssInputStream,
            boolean enableCallbacks, String callbackUrl,
            String callbackCorrelator, URL wsdlLocation,
            BigDecimal chargingAmount, String chargingCode,
            String chargingCurrency, String chargingDescription) {
        this(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl,
                callbackCorrelator, wsdlLocation);
        this.chargingAmount = chargingAmount;
        this.chargingCode = chargingCode;
        this.chargingCurrency = chargingCurrency;
        this.chargingDescription = chargingDescription;
    }

    /**
     * @throws ServiceException
     * @throws PolicyException
     */
    public void sendMms() throws ServiceException, PolicyException {
        // set charging info if any info is set and needed
        ChargingInformation chargingInfo = null;
        // Charging info is sent only when at least one of the four fields is set. The unset fields
        // go out as null inside it.
        if ((chargingAmount != null) || (chargingCode != null) || (chargingCurrency != null)
                || (chargingDescription != null)) {
            chargingInfo = new ChargingInformation();
            chargingInfo.setAmount(chargingAmount);
            chargingInfo.setCode(chargingCode);
            chargingInfo.setCurrency(chargingCurrency);
            chargingInfo.setDescription(chargingDescription);
        }

        // set the callback if set and needed
        SimpleReference receiptRequest = null;
        // A receipt request is built only when callbacks are enabled. The endpoint and correlator
        // are passed as they are, even if null, and the interface name is always empty.
        if (enableCallbacks) {
            receiptRequest = new SimpleReference();
            receiptRequest.setEndpoint(callbackUrl);
            receiptRequest.setCorrelator(callbackCorrelator);
            receiptRequest.setInterfaceName("");
        }

        // set priority if needed
        org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority msgPriority = null;
        if (priority != null) {
            // The two priority enums must share constant names, or valueOf throws
            // IllegalArgumentException.
            msgPriority = org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority
                    .valueOf(priority.toString());
        }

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

            // The proxy is created once per bean and reused, so a later wsdlLocation change is
            // ignored.
            sendMessage = sendMessageService.getSendMessage();
        }

        // customize the gateway URL if needed
        final BindingProvider stub = (BindingProvider) sendMessage;

        // The context is fetched outside the URL check because the attachmentsMap branch also
        // writes to it.
        final Map<String, Object> requestContext = stub.getRequestContext();
        if (parlayxGatewayUrl != null) {
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    parlayxGatewayUrl);
        }

        final SOAPBinding binding = (SOAPBinding) stub.getBinding();
        // The chain is edited as a list and then handed back through setHandlerChain. Only the
        // chain passed there is applied to the binding.
        final List<Handler> handlerChain = binding.getHandlerChain();

        // remove old MMS Handler if any
        for (int i = 0; i < handlerChain.size(); i++) {
            // Stepping i back after a removal rechecks the element that shifted into slot i.
            // Without it, two adjacent MMS handlers would leave one behind.
            if (handlerChain.get(i) instanceof OutboundMmsHandler) {
                handlerChain.remove(i);
                i--;
            }
        }
        // The old attachments of either kind are dropped before this send's are added.
        requestContext.remove(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS);
        binding.setHandlerChain(handlerChain);

        // attachmentList takes precedence. attachmentsMap is used only when the list is null.
        if (attachmentList != null) {
            // create new MMS handler
            final SOAPHandler<?> attHandler = new OutboundMmsHandler(attachmentList);
            handlerChain.add(attHandler);
            binding.setHandlerChain(handlerChain);
        } else if (attachmentsMap != null) {
            requestContext.put(
                    MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS,
                    attachmentsMap);
        }

        // customize the xwss
        if (xwssInputStream != null) {
            // read the file
            try {
                final byte bufferByte[] = new byte[1024];
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;

                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();

                xwssByteArray = os.toByteArray();
                // The stream is read only once. Later calls reuse xwssByteArray.
                xwssInputStream = null;

                // add the security header, in place of the one built from an earlier stream
                handlerChain.remove(securityHandler);
                securityHandler = new SecurityHandler(new ByteArrayInputStream(
                        xwssByteArray));
                // Unlike the status bean, this appends to the existing chain, so the MMS handler
                // ahead of it stays in place.
                handlerChain.add(securityHandler);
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
            // This rebuilds the transient handler from the buffered bytes, for example after
            // deserialization. A new stream is handled by the block above instead.
            securityHandler = new SecurityHandler(new ByteArrayInputStream(
                    xwssByteArray));
            handlerChain.add(securityHandler);
            binding.setHandlerChain(handlerChain);
        }

        // send message
        try {
            messageId = sendMessage.sendMessage(toAddresses, fromAddress,
                    subject, msgPriority, chargingInfo, receiptRequest);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.ServiceException sE) {
            // messageId is cleared on a fault so that getMessageId cannot return an id from an
            // earlier send.
            messageId = null;
            throw new ServiceException("Parlay X Service Exception: "
                    + sE.getMessage(), sE);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.PolicyException pE) {
            messageId = null;
            throw new PolicyException("Parlay X Policy Exception: "
                    + pE.getMessage(), pE);
        }
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssInputStream
     * @param enableCallbacks
     * @param callbackUrl
     * @param callbackCorrelator
     * @param wsdlLocation
     * @throws ServiceException
     * @throws PolicyException
     */
    public void sendMms(String parlayxGatewayUrl, InputStream xwssInputStream,
            boolean enableCallbacks, String callbackUrl,
            String callbackCorrelator, URL wsdlLocation) throws ServiceException,
            PolicyException {
        // This overload keeps the charging fields currently set on the bean.
        sendMms(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl,
                callbackCorrelator, wsdlLocation, chargingAmount, chargingCode,
                chargingCurrency, chargingDescription);
    }

    /**
     * @param parlayxGatewayUrl
     * @param xwssInputStream
     * @param enableCallbacks
     * @param callbackUrl
     * @param callbackCorrelator
     * @param wsdlLocation
     * @param chargingAmount
     * @param chargingCode
     * @param chargingCurrency
     * @param chargingDescription
     * @throws ServiceException
     * @throws PolicyException
     */
    public void sendMms(String parlayxGatewayUrl, InputStream xwssInputStream,
            boolean enableCallbacks, String callbackUrl,
            String callbackCorrelator, URL wsdlLocation, BigDecimal chargingAmount,
            String chargingCode, String chargingCurrency, String chargingDescription)
            throws ServiceException, PolicyException {

        // Every argument overwrites its field, so passing null clears an earlier value.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.enableCallbacks = enableCallbacks;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
        this.chargingAmount = chargingAmount;
        this.chargingCode = chargingCode;
        this.chargingCurrency = chargingCurrency;
        this.chargingDescription = chargingDescription;

        sendMms();
    }

    /**
     * @return the attachmentList
     */
    public List<MessageAttachment> getAttachmentList() {
        return attachmentList;
    }

    /**
     * @return the attachmentsMap
     */
    public Map<String, DataHandler> getAttachmentsMap() {
        return attachmentsMap;
    }

    /**
     * @return the fromAddress
     */
    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the priority
     */
    public MessagePriority getPriority() {
        return priority;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @return the toAddresses
     */
    public List<String> getToAddresses() {
        return toAddresses;
    }

    /**
     * @param attachmentList
     *            the attachmentList to set
     */
    public void setAttachmentsList(List<MessageAttachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    /**
     * @param attachmentsMap
     *            the attachmentsMap to set
     */
    public void setAttachmentsMap(Map<String, DataHandler> attachmentsMap) {
        this.attachmentsMap = attachmentsMap;
    }

    /**
     * @param callbackCorrelator
     *            the callbackCorrelator to set
     */
    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }

    /**
     * @param fromAddress
     *            the fromAddress to set
     */
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(MessagePriority priority) {
        this.priority = priority;
    }

    /**
     * @param subject
     *            the subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @param toAddresses
     *            the toAddresses to set
     */
    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    /**
     * Inner handler that adds each MessageAttachment as a MIME attachment part on outbound
     * messages.
     */
    class OutboundMmsHandler implements SOAPHandler<SOAPMessageContext> {

        private List<MessageAttachment> attachmentList;

        /**
         *
         * @param attachmentList
         */
        public OutboundMmsHandler(List<MessageAttachment> attachmentList) {
            this.attachmentList = attachmentList;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.ws.handler.soap.SOAPHandler#getHeaders()
         */
        @Override
        public Set getHeaders() {
            // Returning null means no SOAP headers are declared as understood by this handler.
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.xml.ws.handler.Handler#handleMessage(javax.xml.ws.handler.
         * MessageContext)
         */
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            // JAX-WS sets this property on every message context, so unboxing it here does not
            // meet a null.
            final boolean outboundProperty = (Boolean) context
                    .get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            // we must have an attachment list and we need to add parts
            // only to outbound messages
            if (outboundProperty && (attachmentList != null)) {
                final SOAPMessage soapMsg = context.getMessage();
                final Iterator<MessageAttachment> it = attachmentList.iterator();
                while (it.hasNext()) {
                    final MessageAttachment attachment = it.next();
                    final AttachmentPart part = soapMsg
                            .createAttachmentPart(attachment.getDataHandler());
                    if (attachment.getContentId() != null) {
                        String contentId = attachment.getContentId();
                        // wrap the Content-Id in '<' '>' if not already
                        if (!contentId.startsWith("<")) {
                            contentId = "<" + contentId;
                        }
                        if (!contentId.endsWith(">")) {
                            contentId = contentId + ">";
                        }
                        part.setContentId(contentId);
                    }
                    // Content-Location is optional and is set only when present.
                    if (attachment.getContentLocation() != null) {
                        part.setContentLocation(attachment.getContentLocation());
                    }
                    soapMsg.addAttachmentPart(part);
                }
            }
            // Returning true lets processing continue, so inbound messages pass through unchanged.
            return true;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.xml.ws.handler.Handler#handleFault(javax.xml.ws.handler.MessageContext
         * )
         */
        @Override
        public boolean handleFault(SOAPMessageContext context) {
            // Returning false stops further fault processing in the handler chain.
            return false;
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.xml.ws.handler.Handler#close(javax.xml.ws.handler.MessageContext)
         */
        @Override
        public void close(MessageContext context) {
            // nothing to do here
        }

    }

}
