package garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint;

import javax.jws.WebService;

import org.csapi.schema.parlayx.sms.v2_2.DeliveryInformation;
import org.csapi.schema.parlayx.sms.v2_2.SmsMessage;
import org.csapi.wsdl.parlayx.sms.notification.v2_2.service.SmsNotification;

import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;

/**
 * The SMS callback endpoint that the gateway calls. Publish it with WsEndpointHandler; each
 * notification goes to the SmsCallbackListener registered at that moment. What the lookup or the
 * listener throws is printed, and the gateway still gets an answer.
 */
@WebService(endpointInterface = "org.csapi.wsdl.parlayx.sms.notification.v2_2.service.SmsNotification",
            targetNamespace = "http://www.csapi.org/wsdl/parlayx/sms/notification/v2_2/service",
            serviceName = "SmsNotificationService", portName = "SmsNotification",
            wsdlLocation = "wsdl/px_spec_v2_1/parlayx_sms_notification_service_2_2.wsdl")
public class SmsCallbackWSEndpointImpl implements SmsNotification {

    public void notifySmsReception(String correlator, SmsMessage message) {
        try {
            getListener().notifySmsReception(new SmsMessageInfoBean(correlator, message));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void notifySmsDeliveryReceipt(String correlator, DeliveryInformation deliveryStatus) {
        try {
            getListener().notifySmsDeliveryStatus(new DeliveryInfoBean(correlator, deliveryStatus));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private SmsCallbackListener getListener() throws Exception {
        return (SmsCallbackListener) WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(SmsCallbackListener.class);
    }

}
