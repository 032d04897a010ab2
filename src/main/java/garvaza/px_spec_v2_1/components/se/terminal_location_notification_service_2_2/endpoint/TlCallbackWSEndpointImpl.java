/*
 * Receives the gateway's terminal location notifications and forwards each, converted into this
 * library's beans, to the TlCallbackListener that the registry returns at that call. Location data
 * goes through GetTerminalLocationForGroupBean.getLocationInfo one entry at a time, and the
 * gateway's entering or leaving criteria is mapped onto Criteria by its text. Error and end
 * notices pass the correlator on unchanged. Any Exception, from a failed lookup, conversion or
 * listener, is caught and printed, so the operation still returns to the gateway.
 */
package garvaza.px_spec_v2_1.components.se.terminal_location_notification_service_2_2.endpoint;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.terminal_location.v2_2.EnteringLeavingCriteria;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationData;
import org.csapi.wsdl.parlayx.terminal_location.notification.v2_2.service.TerminalLocationNotification;

import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.tl.Criteria;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.TlCallbackListener;
import garvaza.px_spec_v2_1.components.common.tl.TlServiceErrorInfoBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalLocationForGroupBean;

/**
 * The terminal location callback endpoint that the gateway calls. Publish it with
 * WsEndpointHandler; each notification goes to the TlCallbackListener registered at that moment.
 * What the lookup or the listener throws is printed, and the gateway still gets an answer.
 */
@WebService(endpointInterface = "org.csapi.wsdl.parlayx.terminal_location.notification.v2_2.service.TerminalLocationNotification",
            targetNamespace = "http://www.csapi.org/wsdl/parlayx/terminal_location/notification/v2_2/service",
            serviceName = "TerminalLocationNotificationService", portName = "TerminalLocationNotification",
            wsdlLocation = "wsdl/px_spec_v2_1/parlayx_terminal_location_notification_service_2_2.wsdl")
public class TlCallbackWSEndpointImpl implements TerminalLocationNotification {

    /**
     * The criteria is absent for a periodic notification, which gives the listener null.
     */
    public void locationNotification(String correlator, List<LocationData> data, EnteringLeavingCriteria criteria) {
        try {
            // The whole list is converted before the listener is looked up; if any entry fails,
            // the listener gets nothing for this notification rather than a partial list.
            List<ExtendedLocationInfoBean> beans = new ArrayList<ExtendedLocationInfoBean>();
            // A null data list throws here, and the catch below prints it like any other failure.
            for (LocationData locationData : data) {
                beans.add(GetTerminalLocationForGroupBean.getLocationInfo(locationData));
            }
            // The criteria is mapped through the text of criteria.toString(); for ENTERING the
            // test receives Criteria.ENTERING, and a text that names no Criteria constant makes
            // valueOf throw IllegalArgumentException, which the catch prints.
            getListener().locationNotification(correlator, beans,
                    criteria == null ? null : Criteria.valueOf(criteria.toString()));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void locationError(String correlator, String address, ServiceError reason) {
        try {
            // reason may be null; the bean then keeps only the correlator and the address.
            getListener().locationError(new TlServiceErrorInfoBean(correlator, address, reason));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void locationEnd(String correlator) {
        try {
            // Only the correlator is passed, so the listener must tell from it alone which
            // notification stream has ended.
            getListener().locationEnd(correlator);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private TlCallbackListener getListener() throws Exception {
        return (TlCallbackListener) WsListenerRegistryFactory.getWsListenerRegistry()
                .getWsListener(TlCallbackListener.class);
    }

}
