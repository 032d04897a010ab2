/*
 * Runs each of the four callback endpoints end to end: publishes it on a free local URL, registers
 * the test itself as the listener, and calls the endpoint through a JAX-WS client proxy built from
 * the same WSDL. The class implements all four listener interfaces, and every callback appends its
 * arguments to received in call order, so each test asserts on positions in that list. publish has
 * to run first in every test because it sets url, which the @After method needs to stop the
 * endpoint.
 */
package garvaza.px_spec_v2_1.components.se.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority;
import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessageReference;
import org.csapi.schema.parlayx.sms.v2_2.DeliveryInformation;
import org.csapi.schema.parlayx.sms.v2_2.DeliveryStatus;
import org.csapi.schema.parlayx.sms.v2_2.SmsMessage;
import org.csapi.schema.parlayx.terminal_location.v2_2.EnteringLeavingCriteria;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationData;
import org.csapi.schema.parlayx.terminal_location.v2_2.LocationInfo;
import org.csapi.schema.parlayx.terminal_status.v2_2.Status;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusInformation;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification.v2_4.service.MessageNotification;
import org.csapi.wsdl.parlayx.sms.notification.v2_2.service.SmsNotification;
import org.csapi.wsdl.parlayx.terminal_location.notification.v2_2.service.TerminalLocationNotification;
import org.csapi.wsdl.parlayx.terminal_status.notification.v2_2.service.TerminalStatusNotification;
import org.junit.After;
import org.junit.Test;

import garvaza.common.WsEndpointHandler;
import garvaza.common.WsEndpointHandlerTest;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.mms.MmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.Criteria;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.TlCallbackListener;
import garvaza.px_spec_v2_1.components.common.tl.TlServiceErrorInfoBean;
import garvaza.px_spec_v2_1.components.common.ts.TsCallbackListener;
import garvaza.px_spec_v2_1.components.common.ts.TsInfoBean;
import garvaza.px_spec_v2_1.components.common.ts.TsServiceErrorInfoBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_service_2_4.endpoint.MmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint.SmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_service_2_2.endpoint.TlCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.terminal_status_notification_service_2_2.endpoint.TsCallbackWSEndpointImpl;

/**
 * Each callback endpoint, published as the examples publish it and called through its notification
 * port as a gateway calls it, hands the values to the listener registered at that moment.
 */
public class CallbackEndpointsTest implements SmsCallbackListener, MmsCallbackListener, TlCallbackListener, TsCallbackListener {

    /**
     * Shared by all callbacks; a location notification adds three entries (correlator, list,
     * criteria) and every other callback adds one, which fixes the indexes the tests read.
     */
    private final List<Object> received = new ArrayList<Object>();
    /**
     * Set by publish and read by stop.
     */
    private String url;

    private <T> T publish(Object endpoint, String wsdl, String namespace, String service, Class<T> port)
            throws Exception {
        // A fresh free port per test, so the handler's rule of one start per URL is never met by
        // an endpoint of another test.
        url = WsEndpointHandlerTest.freeUrl("/callback");
        new WsEndpointHandler().startEndpoint(url, endpoint);
        // One registration of this object serves whichever listener interface the published
        // endpoint looks up.
        WsListenerRegistryFactory.getWsListenerRegistry().registerWsListenerInstance(this);
        // The client reads the same WSDL file from the classpath that the endpoint's wsdlLocation
        // names.
        URL location = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/" + wsdl + ".wsdl");
        T proxy = Service.create(location, new QName("http://www.csapi.org/wsdl/parlayx/" + namespace + "/service", service))
                .getPort(port);
        ((BindingProvider) proxy).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        return proxy;
    }

    @After
    public void stop() throws Exception {
        // Removes the registration so the next test starts with no listener registered.
        WsListenerRegistryFactory.getWsListenerRegistry().unregisterWsListenerInstance(this);
        // A new handler instance can stop the URL that publish started, because started endpoints
        // are not tied to the handler that started them.
        new WsEndpointHandler().stopEndpoint(url);
    }

    @Test
    public void smsNotificationsReachTheListener() throws Exception {
        SmsNotification port = publish(new SmsCallbackWSEndpointImpl(), "parlayx_sms_notification_service_2_2",
                "sms/notification/v2_2", "SmsNotificationService", SmsNotification.class);
        DeliveryInformation delivery = new DeliveryInformation();
        delivery.setAddress("tel:1");
        delivery.setDeliveryStatus(DeliveryStatus.DELIVERED_TO_TERMINAL);
        // The endpoint maps this deliveryReceipt operation onto the listener's
        // notifySmsDeliveryStatus.
        port.notifySmsDeliveryReceipt("c1", delivery);
        SmsMessage sms = new SmsMessage();
        sms.setMessage("hi");
        sms.setSenderAddress("tel:2");
        sms.setSmsServiceActivationNumber("tel:3");
        port.notifySmsReception("c2", sms);
        // The assertions read received right after the calls, so they rely on each call returning
        // only after the listener has run; index 0 is the receipt because it was sent first.
        DeliveryInfoBean info = (DeliveryInfoBean) received.get(0);
        assertEquals("c1 tel:1 DELIVERED_TO_TERMINAL",
                info.getCallbackCorrelator() + " " + info.getAddress() + " " + info.getDeliveryStatus());
        SmsMessageInfoBean message = (SmsMessageInfoBean) received.get(1);
        // The sms service activation number comes back as the bean's notification address.
        assertEquals("c2 hi tel:2 tel:3", message.getCallbackCorrelator() + " " + message.getMessage() + " "
                + message.getSenderAddress() + " " + message.getNotificationAddress());
    }

    @Test
    public void mmsNotificationsReachTheListener() throws Exception {
        MessageNotification port = publish(new MmsCallbackWSEndpointImpl(), "parlayx_mm_notification_service_2_4",
                "multimedia_messaging/notification/v2_4", "MessageNotificationService", MessageNotification.class);
        // MMS has its own DeliveryInformation and DeliveryStatus types, hence the full names
        // beside the SMS imports.
        org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation delivery =
                new org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation();
        delivery.setAddress("tel:1");
        delivery.setDeliveryStatus(org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryStatus.MESSAGE_WAITING);
        port.notifyMessageDeliveryReceipt("c1", delivery);
        MessageReference reference = new MessageReference();
        reference.setMessageIdentifier("m1");
        reference.setMessageServiceActivationNumber("tel:3");
        reference.setSenderAddress("tel:2");
        reference.setSubject("s");
        reference.setPriority(MessagePriority.HIGH);
        port.notifyMessageReception("c2", reference);
        DeliveryInfoBean info = (DeliveryInfoBean) received.get(0);
        assertEquals("c1 tel:1 MESSAGE_WAITING",
                info.getCallbackCorrelator() + " " + info.getAddress() + " " + info.getDeliveryStatus());
        MmsMessageInfoBean message = (MmsMessageInfoBean) received.get(1);
        // The message bean is checked for identifier, activation number as notification address,
        // sender, subject and priority; its correlator c2 is not among them.
        assertEquals("m1 tel:3 tel:2 s HIGH", message.getMessageIdentifier() + " " + message.getNotificationAddress()
                + " " + message.getSenderAddress() + " " + message.getSubject() + " " + message.getMessagePriority());
    }

    @Test
    public void locationNotificationsReachTheListener() throws Exception {
        TerminalLocationNotification port = publish(new TlCallbackWSEndpointImpl(),
                "parlayx_terminal_location_notification_service_2_2", "terminal_location/notification/v2_2",
                "TerminalLocationNotificationService", TerminalLocationNotification.class);
        LocationInfo position = new LocationInfo();
        position.setLatitude(59.3f);
        position.setLongitude(18.1f);
        position.setAccuracy(10);
        position.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-01-01T00:00:00Z"));
        LocationData data = new LocationData();
        data.setAddress("tel:1");
        data.setReportStatus(org.csapi.schema.parlayx.common.v2_1.RetrievalStatus.RETRIEVED);
        data.setCurrentLocation(position);
        // The first call carries a criteria and the second none, so received gets c1, list,
        // ENTERING, then c2, list, null, then the error bean and c4: eight entries at indexes 0 to
        // 7.
        port.locationNotification("c1", Arrays.asList(data), EnteringLeavingCriteria.ENTERING);
        port.locationNotification("c2", Arrays.asList(data), null);
        ServiceError error = new ServiceError();
        error.setMessageId("SVC0001");
        error.setText("t");
        port.locationError("c3", "tel:9", error);
        port.locationEnd("c4");
        // Index 1 is the list of the first notification, with one converted entry.
        ExtendedLocationInfoBean location = (ExtendedLocationInfoBean) ((List<?>) received.get(1)).get(0);
        // Index 0 is the correlator and index 2 the criteria, which prints as its constant name.
        assertEquals("c1 ENTERING", received.get(0) + " " + received.get(2));
        // The floats print through Float.toString, so 59.3f reads back as 59.3; altitude was never
        // set and is not checked.
        assertEquals("tel:1 RETRIEVED 59.3 18.1 10", location.getAddress() + " " + location.getReportStatus() + " "
                + location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy());
        // Index 5 is the criteria of the second notification, which was sent as null and reaches
        // the listener as null.
        assertNull(received.get(5));
        // Index 6 is the error bean, carrying the correlator of the error call together with
        // address and message id.
        TlServiceErrorInfoBean fault = (TlServiceErrorInfoBean) received.get(6);
        assertEquals("c3 tel:9 SVC0001", fault.getCallbackCorrelator() + " " + fault.getAddress() + " "
                + fault.getErrorMessageId());
        // Index 7 is the bare correlator of the end notice.
        assertEquals("c4", received.get(7));
    }

    @Test
    public void statusNotificationsReachTheListener() throws Exception {
        TerminalStatusNotification port = publish(new TsCallbackWSEndpointImpl(),
                "parlayx_terminal_status_notification_service_2_2", "terminal_status/notification/v2_2",
                "TerminalStatusNotificationService", TerminalStatusNotification.class);
        StatusInformation status = new StatusInformation();
        status.setAddress("tel:1");
        status.setCurrentStatus(Status.UNREACHABLE);
        port.statusNotification("c1", Arrays.asList(status));
        // An empty ServiceError still reaches the listener as a bean; only its address is checked
        // below.
        port.statusError("c2", "tel:9", new ServiceError());
        port.statusEnd("c3");
        // Index 0 holds the list; its entry carries the correlator the endpoint copied into it.
        TsInfoBean info = (TsInfoBean) ((List<?>) received.get(0)).get(0);
        assertEquals("c1 tel:1 UNREACHABLE",
                info.getCallbackCorrelator() + " " + info.getAddress() + " " + info.getStatus());
        assertEquals("tel:9", ((TsServiceErrorInfoBean) received.get(1)).getAddress());
        // The three status calls give three entries, one each, so the end notice lands at index 2.
        assertEquals("c3", received.get(2));
    }

    /**
     * Each listener method only records what it is given, in the order the calls arrive.
     */
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfo) {
        received.add(deliveryInfo);
    }

    public void notifySmsReception(SmsMessageInfoBean messageInfo) {
        received.add(messageInfo);
    }

    public void notifyMessageDeliveryReceipt(DeliveryInfoBean deliveryInfo) {
        received.add(deliveryInfo);
    }

    public void notifyMessageReception(MmsMessageInfoBean messageInfo) {
        received.add(messageInfo);
    }

    /**
     * Three separate entries rather than one, which is why the location indexes advance by three
     * per notification.
     */
    public void locationNotification(String correlator, List<ExtendedLocationInfoBean> list, Criteria criteria) {
        received.add(correlator);
        received.add(list);
        received.add(criteria);
    }

    public void locationError(TlServiceErrorInfoBean tlServiceErrorInfoBean) {
        received.add(tlServiceErrorInfoBean);
    }

    public void locationEnd(String correlator) {
        received.add(correlator);
    }

    public void statusEnd(String correlator) {
        received.add(correlator);
    }

    public void statusNotification(List<TsInfoBean> tsInfoBeanList) {
        received.add(tsInfoBeanList);
    }

    public void statusError(TsServiceErrorInfoBean tsServiceErrorInfoBean) {
        received.add(tsServiceErrorInfoBean);
    }

}
