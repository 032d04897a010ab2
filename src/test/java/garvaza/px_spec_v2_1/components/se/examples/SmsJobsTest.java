/*
 * Checks the SMS examples, the bean main methods and the beans against a shared gateway. The
 * example programs run in child JVMs with settings from sms.properties plus overrides, and are
 * checked by the text they print. Bean mains run through StandIn.run with positional arguments.
 * The remaining tests drive beans directly, often again on a StandIn.copy. Covered cases include
 * delivery status for each terminal, receipts only when callbacks are on, beans still working
 * after copying, and refused or unverifiable security leading to a WebServiceException.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.ws.WebServiceException;

import com.sun.net.httpserver.HttpServer;

import org.junit.ClassRule;
import org.junit.Test;

import garvaza.common.CorrelatorGenerator;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3.StartSmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3.StopSmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.sms_receive_service_2_2.GetReceivedSmsBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.GetSmsDeliveryStatusBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsLogoBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsRingtoneBean;

public class SmsJobsTest {

    @ClassRule
    public static final StandIn gateway = new StandIn();

    @Test
    public void runSimpleSendSmsSendsToTheHardCodedGateway() throws Exception {
        // RunSimpleSendSms takes no settings, so a second gateway is started on port 8080 just for
        // this test and stopped in the finally block.
        StandIn atDefaultPort = new StandIn(8080);
        atDefaultPort.before();
        try {
            assertTrue(StandIn.run(RunSimpleSendSms.class).contains("Sms sucessfully sent. Message id: "));
        } finally {
            atDefaultPort.after();
        }
    }

    @Test
    public void runSendSmsWithoutCallbacksReadsTheStatus() throws Exception {
        String out = StandIn.runInChildJvm(RunSendSms.class, gateway.settings("sms.properties", "callback.host"));
        assertTrue(out, out.contains("Delivery status was: DELIVERED_TO_TERMINAL\n\nApp - Quitting..."));
    }

    @Test
    public void runSendSmsWithCallbacksQuitsOnTheReceipt() throws Exception {
        // With callbacks on, the program quits when a final status arrives by callback instead of
        // printing a polled status.
        String out = StandIn.runInChildJvm(RunSendSms.class,
                gateway.settings("sms.properties", "sms.send.enable.callbacks=true"));
        assertTrue(out, out.contains("Delivery status: DELIVERED_TO_TERMINAL is final, initiating shutdown"));
        assertTrue(out, out.contains("Quitting..."));
    }

    @Test
    public void runSendSmsLogoAndRingtoneAreDelivered() throws Exception {
        // The same settings serve both the logo program and the ringtone program.
        String settings = gateway.settings("sms.properties", "callback.host");
        String logo = StandIn.runInChildJvm(RunSendSmsLogo.class, settings);
        assertTrue(logo, logo.contains("Delivery status was: DELIVERED_TO_TERMINAL"));
        String ringtone = StandIn.runInChildJvm(RunSendSmsRingtone.class, settings);
        assertTrue(ringtone, ringtone.contains("Delivery status was: DELIVERED_TO_TERMINAL"));
    }

    @Test
    public void runReceiveSmsPollsAndReceivesByCallback() throws Exception {
        String polled = StandIn.runInChildJvm(RunReceiveSms.class, gateway.settings("sms.properties"));
        // Polling prints numbered lines ("Message 1:") while the callback path prints "Message
        // from:", so each run is matched against its own format.
        assertTrue(polled, polled.contains("Message 1: from:tel:46707654321, to: tel:7007, text: VOTE 5"));
        String called = StandIn.runInChildJvm(RunReceiveSms.class,
                gateway.settings("sms.properties", "sms.receive.enablecallbacks=true"));
        assertTrue(called, called.contains("Message from:tel:46707654321, to: tel:7007, text: VOTE 5"));
        assertTrue(called, called.contains("Quitting..."));
    }

    @Test
    public void beanMainsSendAndReceive() throws Exception {
        // The unique correlator and the address watched before sending let the messages the mains
        // send to tel:7007 be collected later by GetReceivedSmsBean under this correlator.
        String correlator = new CorrelatorGenerator().getUniqueCorrelator();
        StartSmsNotificationBean polling = new StartSmsNotificationBean(gateway.url("path.sms.notification.manager"),
                null, false, null, correlator, null);
        polling.setNotificationAddress("tel:7007");
        polling.setCriteria("");
        polling.startSmsNotification();
        String sent = StandIn.run(SendSmsBean.class, gateway.url("path.sms.send"), StandIn.TOKEN, "tel:7007",
                "tel:46707654321", "hello", "false", "c", "127.0.0.1", "1", "<none>", "/cb", "<none>",
                StandIn.WSDL + "parlayx_sms_send_service_2_2.wsdl");
        assertTrue(sent, sent.contains("Delivery status: DELIVERED_TO_TERMINAL"));
        String logo = StandIn.run(SendSmsLogoBean.class, gateway.url("path.sms.send"), StandIn.TOKEN, "tel:7007",
                "tel:46707654321", "config/px_spec_v2_1/logo.otb", StandIn.WSDL + "parlayx_sms_send_service_2_2.wsdl");
        assertTrue(logo, logo.contains("SMS Logo was successfully sent"));
        String ringtone = StandIn.run(SendSmsRingtoneBean.class, gateway.url("path.sms.send"), StandIn.TOKEN, "tel:7007",
                "tel:46707654321", "config/px_spec_v2_1/ringtone.txt", StandIn.WSDL + "parlayx_sms_send_service_2_2.wsdl");
        assertTrue(ringtone, ringtone.contains("SMS Ringtone was successfully sent"));
        String received = StandIn.run(GetReceivedSmsBean.class, gateway.url("path.sms.receive"), StandIn.TOKEN, correlator,
                StandIn.WSDL + "parlayx_sms_receive_service_2_2.wsdl");
        // Both the plain text message and a received message starting "Scale:" must be listed, so
        // more than one of the sends above has to arrive.
        assertTrue(received, received.contains("Message: hello"));
        assertTrue(received, received.contains("Message: Scale:"));
        // The notification is stopped and then started again through main with the same
        // correlator, so a correlator can be reused once its notification has stopped.
        String stopped = StandIn.run(StopSmsNotificationBean.class, gateway.url("path.sms.notification.manager"),
                StandIn.TOKEN, correlator, StandIn.WSDL + "parlayx_sms_notification_manager_service_2_3.wsdl");
        assertTrue(stopped, stopped.contains("SMS notification stopped"));
        String started = StandIn.run(StartSmsNotificationBean.class, gateway.url("path.sms.notification.manager"),
                StandIn.TOKEN, "tel:7007", "<none>", correlator, "127.0.0.1", "1", "<none>", "/cb", "<none>",
                StandIn.WSDL + "parlayx_sms_notification_manager_service_2_3.wsdl");
        assertTrue(started, started.contains("SMS Notification started"));
    }

    @Test
    public void deliveryStatusFollowsEachTerminal() throws Exception {
        SendSmsBean send = new SendSmsBean(gateway.url("path.sms.send"), null, false, null, null, null);
        // The three addresses cover three outcomes. The statuses come back in the same order as
        // the addresses: DELIVERED_TO_TERMINAL, MESSAGE_WAITING, DELIVERY_IMPOSSIBLE.
        send.setToAddresses(Arrays.asList("tel:46701234567", "tel:46708888888", "tel:1"));
        send.setMessageText("hi");
        send.sendSms();
        GetSmsDeliveryStatusBean status = new GetSmsDeliveryStatusBean(gateway.url("path.sms.send"), null, null);
        status.setMessageId(send.getMessageId());
        status.requestSmsDeliveryStatus();
        send = StandIn.copy(send);
        send.sendSms();
        // The copied send created a new message, so the copied status bean is pointed at that id
        // before asking.
        status = StandIn.copy(status);
        status.setMessageId(send.getMessageId());
        status.requestSmsDeliveryStatus();
        List<DeliveryInfoBean> statuses = status.getDeliveryInfo();
        assertEquals("DELIVERED_TO_TERMINAL MESSAGE_WAITING DELIVERY_IMPOSSIBLE", statuses.get(0).getDeliveryStatus()
                + " " + statuses.get(1).getDeliveryStatus() + " " + statuses.get(2).getDeliveryStatus());
        // An unknown message id throws a ServiceException with SVC0002 instead of returning an
        // empty list.
        status.setMessageId("unknown");
        try {
            status.requestSmsDeliveryStatus();
            fail("unknown message id answered");
        } catch (ServiceException e) {
            assertEquals("SVC0002", e.getMessageId());
        }
    }

    @Test
    public void aSendWithCallbacksOffAsksForNoReceipt() throws Exception {
        // Binding port 0 on loopback picks a free port. The handler counts each receipt and
        // answers 500 with no body; a length of -1 tells HttpExchange there is no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger receipts = new AtomicInteger();
        server.createContext("/receipts", exchange -> {
            receipts.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            SendSmsBean send = new SendSmsBean(gateway.url("path.sms.send"), null, true,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/receipts", "r1", null);
            send.setToAddresses(Arrays.asList("tel:46701234567"));
            send.setMessageText("hi");
            send.sendSms();
            // Callbacks are switched off on the same bean through its public field, so only the
            // first send may ask for a receipt. The 1.5 second sleep gives the gateway time to
            // deliver, and a count of exactly 1 then shows the second send asked for none.
            send.enableCallbacks = false;
            send.sendSms();
            Thread.sleep(1500);
            assertEquals(1, receipts.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void beansWorkAgainAfterSerialization() throws Exception {
        // Each bean sends once, then a copy sends again. The token stream given to the constructor
        // must still work on the copy.
        SendSmsLogoBean logo = new SendSmsLogoBean(gateway.url("path.sms.send"), new FileInputStream(StandIn.TOKEN),
                false, null, null, null);
        logo.setToAddresses(Arrays.asList("tel:46701234567"));
        logo.setLogoFile(Files.readAllBytes(Paths.get("config/px_spec_v2_1/logo.otb")));
        logo.sendSmsLogo();
        StandIn.copy(logo).sendSmsLogo();
        SendSmsRingtoneBean ringtone = new SendSmsRingtoneBean(gateway.url("path.sms.send"),
                new FileInputStream(StandIn.TOKEN), false, null, null, null);
        ringtone.setToAddresses(Arrays.asList("tel:46701234567"));
        ringtone.setRingtoneString(new String(Files.readAllBytes(Paths.get("config/px_spec_v2_1/ringtone.txt"))));
        ringtone.sendSmsRingtone();
        StandIn.copy(ringtone).sendSmsRingtone();
        StopSmsNotificationBean stop = new StopSmsNotificationBean(gateway.url("path.sms.notification.manager"),
                new FileInputStream(StandIn.TOKEN), null);
        // One stop bean is reused across both correlators and copied after each stop, so the
        // copy's first stop is the one for s2.
        for (String correlator : new String[] {"s1", "s2"}) {
            StartSmsNotificationBean start = new StartSmsNotificationBean(gateway.url("path.sms.notification.manager"),
                    null, false, null, correlator, null);
            start.setNotificationAddress("tel:7008");
            start.setCriteria("");
            start.startSmsNotification();
            stop.setCallbackCorrelator(correlator);
            stop.stopNotification();
            stop = StandIn.copy(stop);
        }
    }

    @Test
    public void aRefusedPasswordOrAnUnverifiedResponseEndsInAnException() throws Exception {
        SendSmsBean send = new SendSmsBean(gateway.url("path.sms.send"), StandIn.wrongPassword(), false, null, null, null);
        send.setToAddresses(Arrays.asList("tel:46701234567"));
        send.setMessageText("hi");
        try {
            send.sendSms();
            fail("refused password accepted");
        } catch (WebServiceException e) {
            // The check also requires that the message text says the username token was refused.
            assertTrue(e.getMessage(), e.getMessage().contains("username token was not accepted"));
        }
        // A configuration built in memory that holds only RequireUsernameToken. It is handed to
        // the bean as a byte stream, so no config file is needed.
        String requirement = "<xwss:SecurityConfiguration xmlns:xwss=\"http://java.sun.com/xml/ns/xwss/config\">"
                + "<xwss:RequireUsernameToken/></xwss:SecurityConfiguration>";
        send.xwssInputStream = new ByteArrayInputStream(requirement.getBytes());
        try {
            send.sendSms();
            fail("response without the required username token accepted");
        } catch (WebServiceException e) {
            // the gateway's response is verified, and carries no token
        }
    }

}
