/*
 * Receives the gateway's multimedia message notifications over SOAP and hands each to the
 * MmsCallbackListener that the listener registry returns for that call. Each operation wraps the
 * raw values and the correlator in a bean, looks the listener up afresh and calls it, so a change
 * of registration takes effect from the next notification. Any Exception from the lookup, the bean
 * constructor or the listener is caught and printed to standard error, so the operation returns
 * normally to the gateway.
 */
package garvaza.px_spec_v2_1.components.se.mm_notification_service_2_4.endpoint;

import javax.jws.WebService;

import org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessageReference;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification.v2_4.service.MessageNotification;

import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.mms.MmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;

/**
 * The MMS callback endpoint that the gateway calls. Publish it with WsEndpointHandler; each
 * notification goes to the MmsCallbackListener registered at that moment. What the lookup or the
 * listener throws is printed, and the gateway still gets an answer.
 */
@WebService(endpointInterface = "org.csapi.wsdl.parlayx.multimedia_messaging.notification.v2_4.service.MessageNotification",
            targetNamespace = "http://www.csapi.org/wsdl/parlayx/multimedia_messaging/notification/v2_4/service",
            serviceName = "MessageNotificationService", portName = "MessageNotification",
            wsdlLocation = "wsdl/px_spec_v2_1/parlayx_mm_notification_service_2_4.wsdl")
public class MmsCallbackWSEndpointImpl implements MessageNotification {

    public void notifyMessageReception(String correlator, MessageReference message) {
        try {
            // The correlator tells which subscription the message arrived on; it travels inside
            // the bean, because the listener call takes only the bean.
            getListener().notifyMessageReception(new MmsMessageInfoBean(correlator, message));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void notifyMessageDeliveryReceipt(String correlator, DeliveryInformation deliveryStatus) {
        try {
            getListener().notifyMessageDeliveryReceipt(new DeliveryInfoBean(correlator, deliveryStatus));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Declared to throw Exception, a checked type, so every caller needs the surrounding try
     * block; the cast assumes the registry answers with an MmsCallbackListener.
     */
    private MmsCallbackListener getListener() throws Exception {
        return (MmsCallbackListener) WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(MmsCallbackListener.class);
    }

}
