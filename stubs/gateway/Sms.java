/*
 * Keeps the delivery statuses of each sent message in memory under a new request id, and loops the
 * text of a sent message back as a received SMS at each address it went to, so an application that
 * sends to its own activation number sees the message arrive. Registrations with an endpoint get
 * that message by callback once the request has been answered; the others collect it with
 * getReceivedSms.
 */
package gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.sms.v2_2.DeliveryInformation;
import org.csapi.schema.parlayx.sms.v2_2.DeliveryStatus;
import org.csapi.schema.parlayx.sms.v2_2.SmsFormat;
import org.csapi.schema.parlayx.sms.v2_2.SmsMessage;
import org.csapi.wsdl.parlayx.sms.notification.v2_2.service.SmsNotification;
import org.csapi.wsdl.parlayx.sms.notification.v2_2.service.SmsNotificationService;
import org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManager;
import org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ReceiveSms;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSms;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.ServiceException;

/**
 * Stands in for an operator's Parlay X gateway: its SMS services. A sent message gets a delivery
 * status per address from the terminals in the settings; a message to an address that a
 * notification watches goes to the application, by callback or by polling.
 */
public class Sms {

    private final ParlayXGateway gateway;
    private final Map<String, List<DeliveryInformation>> sent = new ConcurrentHashMap<String, List<DeliveryInformation>>();
    private final Registrations<SmsMessage> registrations;

    Sms(ParlayXGateway gateway) {
        this.gateway = gateway;
        this.registrations = new Registrations<SmsMessage>(gateway);
        gateway.publish("path.sms.send", new Send());
        gateway.publish("path.sms.receive", new Receive());
        gateway.publish("path.sms.notification.manager", new NotificationManager());
    }

    /**
     * Stores a message, hands its text to the registrations that watch its addresses and sends
     * the delivery receipts that the request asks for.
     */
    String send(List<String> addresses, String sender, String text, final SimpleReference receiptRequest) {
        String id = gateway.newId();
        final List<DeliveryInformation> statuses = new ArrayList<DeliveryInformation>();
        for (String address : addresses) {
            DeliveryInformation information = new DeliveryInformation();
            information.setAddress(address);
            information.setDeliveryStatus(DeliveryStatus.valueOf(gateway.deliveryStatus(address)));
            statuses.add(information);
            if (text != null) {
                receive(address, sender, text);
            }
        }
        sent.put(id, statuses);
        if (ParlayXGateway.hasEndpoint(receiptRequest)) {
            gateway.later(() -> {
                SmsNotification port = ParlayXGateway.callbackPort(
                        new SmsNotificationService().getSmsNotification(), receiptRequest.getEndpoint());
                for (DeliveryInformation information : statuses) {
                    port.notifySmsDeliveryReceipt(receiptRequest.getCorrelator(), information);
                }
            });
        }
        return id;
    }

    private void receive(final String address, final String sender, final String text) {
        registrations.deliver(address, text, () -> {
            SmsMessage message = new SmsMessage();
            message.setMessage(text);
            message.setSenderAddress(sender);
            message.setSmsServiceActivationNumber(address);
            message.setDateTime(ParlayXGateway.now());
            return message;
        }, (reference, message) -> ParlayXGateway.callbackPort(new SmsNotificationService().getSmsNotification(),
                reference.getEndpoint()).notifySmsReception(reference.getCorrelator(), message));
    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSms",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/sms/send/v2_2/service",
                serviceName = "SendSmsService", portName = "SendSms",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_sms_send_service_2_2.wsdl")
    public class Send implements SendSms {

        /**
         * The charging information is ignored in this stub, whereas a real gateway charges the
         * message as that information says.
         */
        public String sendSms(List<String> addresses, String senderName, ChargingInformation charging,
                String message, SimpleReference receiptRequest) {
            return send(addresses, senderName, message, receiptRequest);
        }

        public String sendSmsLogo(List<String> addresses, String senderName, ChargingInformation charging,
                byte[] image, SmsFormat smsFormat, SimpleReference receiptRequest) {
            // The image is dropped here: a null text is passed on, so no registration receives
            // anything, unlike a real gateway, which sends the logo to the terminals.
            return send(addresses, senderName, null, receiptRequest);
        }

        public String sendSmsRingtone(List<String> addresses, String senderName, ChargingInformation charging,
                String ringtone, SmsFormat smsFormat, SimpleReference receiptRequest) {
            return send(addresses, senderName, ringtone, receiptRequest);
        }

        public List<DeliveryInformation> getSmsDeliveryStatus(String requestIdentifier) throws ServiceException {
            // These statuses are fixed when the message is sent and never change, unlike a real
            // network, where a message's delivery status moves on as delivery goes ahead.
            List<DeliveryInformation> statuses = requestIdentifier == null ? null : sent.get(requestIdentifier);
            if (statuses == null) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault =
                        ParlayXGateway.invalidInput("requestIdentifier", requestIdentifier);
                throw new ServiceException(fault.getText(), fault);
            }
            return statuses;
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ReceiveSms",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/sms/receive/v2_2/service",
                serviceName = "ReceiveSmsService", portName = "ReceiveSms",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_sms_receive_service_2_2.wsdl")
    public class Receive implements ReceiveSms {

        /** Hands over the messages that wait for this registration, once. */
        public List<SmsMessage> getReceivedSms(String registrationIdentifier)
                throws org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ServiceException {
            List<SmsMessage> messages = registrations.take(registrationIdentifier);
            if (messages == null) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault =
                        ParlayXGateway.invalidInput("correlator", registrationIdentifier);
                throw new org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ServiceException(fault.getText(), fault);
            }
            return messages;
        }

    }

    @WebService(endpointInterface = "org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManager",
                targetNamespace = "http://www.csapi.org/wsdl/parlayx/sms/notification_manager/v2_3/service",
                serviceName = "SmsNotificationManagerService", portName = "SmsNotificationManager",
                wsdlLocation = "wsdl/px_spec_v2_1/parlayx_sms_notification_manager_service_2_3.wsdl")
    public class NotificationManager implements SmsNotificationManager {

        public void startSmsNotification(SimpleReference reference, String smsServiceActivationNumber, String criteria) {
            registrations.start(reference, smsServiceActivationNumber, criteria);
        }

        public void stopSmsNotification(String correlator)
                throws org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.ServiceException {
            if (!registrations.stop(correlator)) {
                org.csapi.schema.parlayx.common.v2_1.ServiceException fault = ParlayXGateway.invalidInput("correlator", correlator);
                throw new org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.ServiceException(fault.getText(), fault);
            }
        }

    }

}
