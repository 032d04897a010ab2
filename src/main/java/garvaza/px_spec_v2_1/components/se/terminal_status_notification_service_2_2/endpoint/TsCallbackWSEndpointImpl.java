/*
 * Receives terminal status notifications from the gateway and forwards them to the
 * TsCallbackListener that the listener registry returns for each call. A status notification
 * becomes one TsInfoBean per entry, each carrying the notification's correlator; an error becomes
 * a TsServiceErrorInfoBean and an end notice passes the bare correlator. Any Exception from
 * conversion, lookup or listener is caught and printed to standard error, so the gateway still
 * gets a normal reply.
 */
package garvaza.px_spec_v2_1.components.se.terminal_status_notification_service_2_2.endpoint;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusInformation;
import org.csapi.wsdl.parlayx.terminal_status.notification.v2_2.service.TerminalStatusNotification;

import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.ts.TsCallbackListener;
import garvaza.px_spec_v2_1.components.common.ts.TsInfoBean;
import garvaza.px_spec_v2_1.components.common.ts.TsServiceErrorInfoBean;

/**
 * The terminal status callback endpoint that the gateway calls. Publish it with
 * WsEndpointHandler; each notification goes to the TsCallbackListener registered at that moment.
 * What the lookup or the listener throws is printed, and the gateway still gets an answer.
 */
@WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_status.notification.v2_2.service.TerminalStatusNotification",
            targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_status/notification/v2_2/service",
            serviceName = "TerminalStatusNotificationService", portName = "TerminalStatusNotification",
            wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_status_notification_service_2_2.wsdl")
public class TsCallbackWSEndpointImpl implements TerminalStatusNotification {

    public void statusNotification(String correlator, List<StatusInformation> data) {
        try {
            // The list is built in full before the lookup, so one entry that fails to convert
            // means the listener receives no list for this notification.
            List<TsInfoBean> beans = new ArrayList<TsInfoBean>();
            for (StatusInformation statusInformation : data) {
                // The correlator is copied into every bean because the listener call below takes
                // only the list.
                beans.add(new TsInfoBean(correlator, statusInformation));
            }
            getListener().statusNotification(beans);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void statusError(String correlator, String address, ServiceError reason) {
        try {
            // A null reason leaves the bean's error fields null while the correlator and address
            // are still passed.
            getListener().statusError(new TsServiceErrorInfoBean(correlator, address, reason));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void statusEnd(String correlator) {
        try {
            getListener().statusEnd(correlator);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Looked up on every notification, not cached, so whatever is registered at the moment of the
     * call receives it.
     */
    private TsCallbackListener getListener() throws Exception {
        return (TsCallbackListener) WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(TsCallbackListener.class);
    }

}
