/*
 * Sent messages never reach a network. Each one is kept in memory with its attachments, its
 * per-address status comes from gateway.deliveryStatus, and a reference to it is offered to
 * matching registrations as a received message.
 */
package gateway;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryStatus;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessageReference;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification.v2_4.service.MessageNotification;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification.v2_4.service.MessageNotificationService;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManager;
import org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.ServiceException;

/**
 * Stands in for an operator's Parlay X gateway: its multimedia messaging services. A message is
 * kept with its attachments as they arrived and handed back by getMessage; delivery statuses,
 * receipts and notifications work as for SMS, with the subject matched against the criteria.
 */
public class Mms {

    static final String RECEIVED_PARTS = "gateway.received.parts";
    static final String PARTS_TO_SEND = "gateway.parts.to.send";

    /** An attachment as it arrived. */
    static class Part {
        byte[] content;
        String contentType;
        String contentId;
        String contentLocation;
    }

    static class Message {
        List<DeliveryInformation> statuses = new ArrayList<DeliveryInformation>();
        List<Part> parts;
    }

    private final ParlayXGateway gateway;
    private final Map<String, Message> messages = new ConcurrentHashMap<String, Message>();
    private final Registrations<MessageReference> registrations;

    Mms(ParlayXGateway gateway) {
        this.gateway = gateway;
        this.registrations = new Registrations<MessageReference>(gateway);
        gateway.publish("path.mms.send", new Send(), new Attachments());
        gateway.publish("path.mms.receive", new Receive(), new Attachments());
        gateway.publish("path.mms.notification.manager", new NotificationManager());
    }

    private void receive(final String id, final String address, final String sender, final String subject,
            final MessagePriority priority) {
        registrations.deliver(address, subject, () -> {
            MessageReference reference = new MessageReference();
            reference.setMessageIdentifier(id);
            reference.setMessageServiceActivationNumber(address);
            reference.setSenderAddress(sender);
            reference.setSubject(subject);
            reference.setPriority(priority);
            reference.setDateTime(ParlayXGateway.now());
            return reference;
        }, (registration, reference) -> ParlayXGateway.callbackPort(new MessageNotificationService().getMessageNotification(),
                registration.getEndpoint()).notifyMessageReception(registration.getCorrelator(), reference));
    }

    private Message message(String id) throws ServiceException {
        Message message = id == null ? null : messages.get(id);
        if (message == null) {
            org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("messageIdentifier", id);
            throw new ServiceException(fault.getText(), fault);
        }
        return message;
    }

    private static org.csapi.schema.parlayx.common.v2_1.ServiceException unknownCorrelator(String correlator) {
        return ParlayXGateway.invalidInput("correlator", correlator);
    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessage",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/multimedia_messaging/send/v2_4/service",
                serviceName = "SendMessageService", portName = "SendMessage",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_mm_send_service_2_4.wsdl")
    public class Send implements SendMessage {

        @Resource
        WebServiceContext context;

        @SuppressWarnings("unchecked")
        public String sendMessage(List<String> addresses, String senderAddress, String subject,
                MessagePriority priority, ChargingInformation charging, final SimpleReference receiptRequest) {
            // The charging argument is ignored, so nothing is charged, unlike on a Parlay X
            // gateway. The priority is only copied into the received-message references.
            String id = gateway.newId();
            final Message message = new Message();
            message.parts = (List<Part>) context.getMessageContext().get(RECEIVED_PARTS);
            for (String address : addresses) {
                DeliveryInformation information = new DeliveryInformation();
                information.setAddress(address);
                information.setDeliveryStatus(DeliveryStatus.valueOf(gateway.deliveryStatus(address)));
                message.statuses.add(information);
            }
            messages.put(id, message);
            for (String address : addresses) {
                receive(id, address, senderAddress, subject, priority);
            }
            if (ParlayXGateway.hasEndpoint(receiptRequest)) {
                gateway.later(() -> {
                    MessageNotification port = ParlayXGateway.callbackPort(
                            new MessageNotificationService().getMessageNotification(), receiptRequest.getEndpoint());
                    for (DeliveryInformation information : message.statuses) {
                        port.notifyMessageDeliveryReceipt(receiptRequest.getCorrelator(), information);
                    }
                });
            }
            return id;
        }

        public List<DeliveryInformation> getMessageDeliveryStatus(String requestIdentifier) throws ServiceException {
            return message(requestIdentifier).statuses;
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessage",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/multimedia_messaging/receive/v2_4/service",
                serviceName = "ReceiveMessageService", portName = "ReceiveMessage",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_mm_receive_service_2_4.wsdl")
    public class Receive implements ReceiveMessage {

        @Resource
        WebServiceContext context;

        /** Hands over the references that wait for this registration, once. */
        public List<MessageReference> getReceivedMessages(String registrationIdentifier, MessagePriority priority)
                throws org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException {
            // The priority argument is ignored and every waiting reference is returned, whereas
            // Parlay X returns only messages of the given priority and higher.
            List<MessageReference> references = registrations.take(registrationIdentifier);
            if (references == null) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = unknownCorrelator(registrationIdentifier);
                throw new org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException(fault.getText(), fault);
            }
            return references;
        }

        /** Answers with the message's attachments, which the Attachments handler adds. */
        public void getMessage(String messageRefIdentifier)
                throws org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException {
            try {
                context.getMessageContext().put(PARTS_TO_SEND, message(messageRefIdentifier).parts);
            } catch (ServiceException e) {
                throw new org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException(
                        e.getMessage(), e.getFaultInfo());
            }
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManager",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/multimedia_messaging/notification_manager/v2_5/service",
                serviceName = "MessageNotificationManagerService", portName = "MessageNotificationManager",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_mm_notification_manager_service_2_5.wsdl")
    public class NotificationManager implements MessageNotificationManager {

        public void startMessageNotification(SimpleReference reference, String messageServiceActivationNumber,
                String criteria) {
            registrations.start(reference, messageServiceActivationNumber, criteria);
        }

        public void stopMessageNotification(String correlator)
                throws org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.ServiceException {
            if (!registrations.stop(correlator)) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = unknownCorrelator(correlator);
                throw new org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.ServiceException(
                        fault.getText(), fault);
            }
        }

    }

    /**
     * Keeps the attachments of a request for the service, and adds to a response the parts that
     * the service put in the message context, each with a Content-ID and its Content-Location.
     */
    static class Attachments implements SOAPHandler<SOAPMessageContext> {

        public boolean handleMessage(SOAPMessageContext context) {
            SOAPMessage soapMessage = context.getMessage();
            try {
                if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    List<Part> parts = new ArrayList<Part>();
                    for (Iterator<?> it = soapMessage.getAttachments(); it.hasNext();) {
                        AttachmentPart attachment = (AttachmentPart) it.next();
                        Part part = new Part();
                        part.content = attachment.getRawContentBytes();
                        part.contentType = attachment.getContentType();
                        part.contentId = attachment.getContentId();
                        part.contentLocation = attachment.getContentLocation();
                        parts.add(part);
                    }
                    context.put(RECEIVED_PARTS, parts);
                    context.setScope(RECEIVED_PARTS, MessageContext.Scope.APPLICATION);
                } else if (context.get(PARTS_TO_SEND) != null) {
                    int number = 0;
                    for (Object o : (List<?>) context.get(PARTS_TO_SEND)) {
                        Part part = (Part) o;
                        AttachmentPart attachment = soapMessage.createAttachmentPart();
                        attachment.setRawContentBytes(part.content, 0, part.content.length, part.contentType);
                        number++;
                        attachment.setContentId(part.contentId != null ? part.contentId : "<part" + number + ">");
                        if (part.contentLocation != null) {
                            attachment.setContentLocation(part.contentLocation);
                        }
                        soapMessage.addAttachmentPart(attachment);
                    }
                }
            } catch (SOAPException e) {
                throw new WebServiceException(e);
            }
            return true;
        }

        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        public void close(MessageContext context) {
        }

        public Set<QName> getHeaders() {
            return null;
        }

    }

}
