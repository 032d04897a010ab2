/*
 * Checks the MMS and WAP push examples and beans against a shared gateway. The example programs
 * run in child JVMs with settings from mmswap.properties. The bean main methods run through
 * StandIn.run with positional arguments. The remaining tests drive beans directly, calling each
 * once on the original and again on a StandIn.copy. Covered cases include delivery status by
 * polling and by callback, received attachments saved byte for byte, a WAP push read back as an SI
 * document, each send carrying only its own attachments, and security streams that are refused or
 * fail.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.ws.WebServiceException;

import org.junit.ClassRule;
import org.junit.Test;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.mms.MessageAttachment;
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5.StartMmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5.StopMmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.mm_receive_service_2_4.GetMmsAttachmentsBean;
import garvaza.px_spec_v2_1.components.se.mm_receive_service_2_4.GetReceivedMmsBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.GetMmsDeliveryStatusBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.SendMmsBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.SendWapPushBean;

public class MmsJobsTest {

    @ClassRule
    public static final StandIn gateway = new StandIn();

    @Test
    public void runSendMmsReadsTheStatusAndQuitsOnTheReceipt() throws Exception {
        assertSendsAndQuitsOnTheReceipt(RunSendMms.class, "mms.send.enable.callbacks=true");
    }

    @Test
    public void runSendWapPushReadsTheStatusAndQuitsOnTheReceipt() throws Exception {
        assertSendsAndQuitsOnTheReceipt(RunSendWapPush.class, "wp.send.enablecallbacks=true");
    }

    /**
     * Runs the program twice. The first run uses default settings, where it polls and prints the
     * status. The second run turns on the given callback switch, and a final status arriving by
     * callback starts the shutdown. The MMS switch (mms.send.enable.callbacks) and the WAP push
     * switch (wp.send.enablecallbacks) are spelled differently, so each caller passes its own.
     */
    private void assertSendsAndQuitsOnTheReceipt(Class<?> program, String callbacksOn) throws Exception {
        String polled = StandIn.runInChildJvm(program, gateway.settings("mmswap.properties"));
        // The blank line followed directly by "App - Quitting..." shows the program quits right
        // after printing the polled status.
        assertTrue(polled, polled.contains("Delivery status was: DELIVERED_TO_TERMINAL\n\nApp - Quitting..."));
        String called = StandIn.runInChildJvm(program, gateway.settings("mmswap.properties", callbacksOn));
        assertTrue(called, called.contains("Delivery status: DELIVERED_TO_TERMINAL is final, initiating shutdown"));
        assertTrue(called, called.contains("Quitting..."));
    }

    @Test
    public void runReceiveMmsSavesTheAttachmentsWhole() throws Exception {
        // Absolute paths are needed because the child JVM runs in its own working folder, where
        // these relative config paths would not resolve.
        File picture = new File("config/px_spec_v2_1/mms-picture.png").getAbsoluteFile();
        File text = new File("config/px_spec_v2_1/mms-text.txt").getAbsoluteFile();
        // Polling and callback receiving must both save the same two files.
        for (String callbacks : new String[] {"false", "true"}) {
            // Each round gets a fresh temp folder with a "run" subfolder as the child's working
            // directory. The saved files are expected in an "attachments" folder beside "run",
            // under the temp folder itself, not inside "run".
            File folder = Files.createTempDirectory("receive").toFile();
            File workingFolder = new File(folder, "run");
            workingFolder.mkdir();
            String out = StandIn.runInChildJvm(workingFolder, RunReceiveMms.class, gateway.settings("mmswap.properties",
                    "mms.receive.enablecallbacks=" + callbacks, "xwss.username.token.file=" + new File(StandIn.TOKEN).getAbsolutePath(),
                    "mms.receive.attachments=" + picture + "," + text));
            assertTrue(out, out.contains("Attachments saved to: "));
            // Comparing whole byte arrays checks that the binary PNG and the text file come back
            // unchanged, not only that files with these names exist.
            assertArrayEquals(Files.readAllBytes(picture.toPath()),
                    Files.readAllBytes(new File(folder, "attachments/mms-picture.png").toPath()));
            assertArrayEquals(Files.readAllBytes(text.toPath()),
                    Files.readAllBytes(new File(folder, "attachments/mms-text.txt").toPath()));
        }
    }

    @Test
    public void aWapPushToAWatchedAddressComesBackAsAnSiDocument() throws Exception {
        // A fresh unique correlator keeps this test's messages apart from those of other tests on
        // the shared gateway. The address is watched before the push is sent, so the pushed
        // message can be fetched later under this correlator.
        String correlator = new CorrelatorGenerator().getUniqueCorrelator();
        StartMmsNotificationBean polling = new StartMmsNotificationBean(gateway.url("path.mms.notification.manager"),
                null, false, null, correlator, null);
        polling.setNotificationAddress("tel:7007");
        polling.setCriteria("");
        polling.startMmsNotification();
        // The child JVM uses ISO-8859-1 as its default encoding while the indication text contains
        // a non-ASCII letter. The SI body is later decoded as UTF-8 and must still contain that
        // letter, so the sender's default charset must not change the text.
        StandIn.ChildJvm push = new StandIn.ChildJvm("-Dfile.encoding=ISO-8859-1", new File("."), SendWapPushBean.class,
                gateway.url("path.mms.send"), StandIn.TOKEN, "tel:7007", "tel:46707654321", "News", "http://127.0.0.1/news",
                "L\u00e4s nyheterna", StandIn.WSDL + "parlayx_mm_send_service_2_4.wsdl");
        push.process.waitFor(90, TimeUnit.SECONDS);
        String sent = push.output();
        // The id is everything after "ID= " up to the end of the output, trimmed. For example,
        // output ending "ID= m42\n" gives "m42". This only works if the id is the last thing the
        // program prints.
        String id = sent.substring(sent.indexOf("ID= ") + 4).trim();

        GetMmsDeliveryStatusBean status = new GetMmsDeliveryStatusBean(gateway.url("path.mms.send"), null, null);
        status.setMessageId(id);
        status.requestMmsDeliveryStatus();
        // Only the copy's result is asserted, and it comes from the copy's own call.
        status = StandIn.copy(status);
        status.requestMmsDeliveryStatus();
        assertEquals(DeliveryStatus.DELIVERED_TO_TERMINAL, status.getDeliveryInfo().get(0).getDeliveryStatus());

        GetReceivedMmsBean received = new GetReceivedMmsBean(gateway.url("path.mms.receive"), null, null);
        received.setCorrelator(correlator);
        received.setPriority(MessagePriority.DEFAULT);
        received.getReceivedMessages();
        received = StandIn.copy(received);
        // The message is read from the copy before the copy calls the gateway itself, so the
        // result of the original's call must still be there after copying. The call that follows
        // only has to complete without error.
        MmsMessageInfoBean message = received.getMmsMessages().get(0);
        assertEquals(id + " News tel:46707654321", message.getMessageIdentifier() + " " + message.getSubject() + " "
                + message.getSenderAddress());
        received.getReceivedMessages();

        GetMmsAttachmentsBean attachments = new GetMmsAttachmentsBean(gateway.url("path.mms.receive"), null, null);
        attachments.setMessageId(id);
        attachments.getMmsAttachments();
        attachments = StandIn.copy(attachments);
        attachments.getMmsAttachments();
        List<MessageAttachment> parts = attachments.getAttachmentsList();
        // The first attachment must be the SI document. Its body must carry both the pushed link
        // and the indication text.
        assertEquals("text/vnd.wap.si", parts.get(0).getContentType());
        String si = new String(parts.get(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(si, si.contains("href=\"http://127.0.0.1/news\"") && si.contains(">L\u00e4s nyheterna</indication>"));

        // For an unknown id the call throws a ServiceException, and its variables name the field
        // and the value that were rejected.
        attachments.setMessageId("unknown");
        try {
            attachments.getMmsAttachments();
            fail("unknown message answered");
        } catch (ServiceException e) {
            assertEquals(Arrays.asList("messageIdentifier unknown"), e.getVariables());
        }
    }

    @Test
    public void eachSendCarriesOnlyItsOwnAttachmentsAndSecurity() throws Exception {
        // The bean starts with a refused password stream, so the first send must throw
        // WebServiceException.
        SendMmsBean send = new SendMmsBean(gateway.url("path.mms.send"), StandIn.wrongPassword(), false, null, null, null);
        send.setToAddresses(Arrays.asList("tel:46701234567"));
        send.setAttachmentsMap(Collections.singletonMap("text",
                new DataHandler(new FileDataSource("config/px_spec_v2_1/mms-text.txt"))));
        try {
            send.sendMms();
            fail("refused password accepted");
        } catch (WebServiceException e) {
            // expected
        }
        // Replacing the public xwssInputStream field on the same bean must be enough for the next
        // send to succeed. The earlier refused stream must have no lasting effect.
        send.xwssInputStream = new FileInputStream(StandIn.TOKEN);
        send.sendMms();
        // The map is cleared and a list is set, so this send carries only the PNG and none of the
        // text attachment from the earlier map. The check below confirms it: "[image/png]".
        send.setAttachmentsMap(null);
        send.setAttachmentsList(Arrays.asList(new MessageAttachment(new File("config/px_spec_v2_1/mms-picture.png"))));
        send.sendMms();
        assertEquals("[image/png]", contentTypes(send.getMessageId()));
        // With both the map and the list cleared, the send carries no attachments at all. The
        // check below expects "[]", so nothing is left over from earlier sends.
        send.setAttachmentsList(null);
        send.sendMms();
        assertEquals("[]", contentTypes(send.getMessageId()));
        send = StandIn.copy(send);
        send.sendMms();

        // Built with no arguments: the URL and security stream are passed on each call instead. A
        // refused stream and then a token stream are tried on the same bean.
        GetMmsAttachmentsBean attachments = new GetMmsAttachmentsBean();
        attachments.setMessageId(send.getMessageId());
        try {
            attachments.getMmsAttachments(gateway.url("path.mms.receive"), StandIn.wrongPassword(), null);
            fail("refused password accepted");
        } catch (WebServiceException e) {
            // expected
        }
        attachments.getMmsAttachments(gateway.url("path.mms.receive"), new FileInputStream(StandIn.TOKEN), null);

        SendWapPushBean sent = new SendWapPushBean(gateway.url("path.mms.send"), new FileInputStream(StandIn.TOKEN),
                false, null, null, null);
        sent.setToAddresses(Arrays.asList("tel:46701234567"));
        sent.setHref("http://127.0.0.1/news");
        sent.sendWapPush();
        StandIn.copy(sent).sendWapPush();
        // For each bad stream, both sends must throw. A failed security setup on the first send
        // must not leave the bean able to send on the second.
        for (InputStream security : new InputStream[] {StandIn.wrongPassword(), StandIn.failingStream()}) {
            SendWapPushBean push = new SendWapPushBean(gateway.url("path.mms.send"), security, false, null, null, null);
            push.setToAddresses(Arrays.asList("tel:46701234567"));
            push.setHref("http://127.0.0.1/news");
            for (int i = 0; i < 2; i++) {
                try {
                    push.sendWapPush();
                    fail("WAP push sent without its security configuration");
                } catch (WebServiceException e) {
                    // expected, on the second send too
                }
            }
        }
    }

    /**
     * Fetches a message's attachments with a fresh bean and returns their content types as
     * List.toString. One PNG gives "[image/png]"; no attachments give "[]".
     */
    private String contentTypes(String messageId) throws Exception {
        GetMmsAttachmentsBean attachments = new GetMmsAttachmentsBean(gateway.url("path.mms.receive"), null, null);
        attachments.setMessageId(messageId);
        attachments.getMmsAttachments();
        List<String> types = new ArrayList<String>();
        for (MessageAttachment attachment : attachments.getAttachmentsList()) {
            types.add(attachment.getContentType());
        }
        return types.toString();
    }

    @Test
    public void notificationBeanMainsStartAndStop() throws Exception {
        String correlator = new CorrelatorGenerator().getUniqueCorrelator();
        // The main method takes only positional arguments, so their order here must match what
        // StartMmsNotificationBean.main reads.
        String started = StandIn.run(StartMmsNotificationBean.class, gateway.url("path.mms.notification.manager"),
                StandIn.TOKEN, "tel:7007", "<none>", correlator, "127.0.0.1", "<none>", "1", "<none>", "/cb",
                StandIn.WSDL + "parlayx_mm_notification_manager_service_2_5.wsdl");
        assertTrue(started, started.contains("MMS Notification started"));
        String stopped = StandIn.run(StopMmsNotificationBean.class, gateway.url("path.mms.notification.manager"),
                StandIn.TOKEN, correlator, StandIn.WSDL + "parlayx_mm_notification_manager_service_2_5.wsdl");
        assertTrue(stopped, stopped.contains("MMS notification stopped"));
        // One stop bean stops m1, is copied, and the copy stops m2. A copy is made after each
        // stop, so both the original and a copy are shown able to stop a notification.
        StopMmsNotificationBean stop = new StopMmsNotificationBean(gateway.url("path.mms.notification.manager"),
                new FileInputStream(StandIn.TOKEN), null);
        for (String other : new String[] {"m1", "m2"}) {
            StartMmsNotificationBean start = new StartMmsNotificationBean(gateway.url("path.mms.notification.manager"),
                    null, false, null, other, null);
            start.setNotificationAddress("tel:7010");
            start.setCriteria("");
            start.startMmsNotification();
            stop.setCallbackCorrelator(other);
            stop.stopNotification();
            stop = StandIn.copy(stop);
        }
        // The correlator was already stopped above. The main method is expected to return output
        // without throwing, so the failure is detected only by the missing success text.
        String again = StandIn.run(StopMmsNotificationBean.class, gateway.url("path.mms.notification.manager"),
                StandIn.TOKEN, correlator, StandIn.WSDL + "parlayx_mm_notification_manager_service_2_5.wsdl");
        assertTrue(again, !again.contains("MMS notification stopped"));
    }

}
