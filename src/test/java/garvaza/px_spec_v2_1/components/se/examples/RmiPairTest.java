/*
 * Checks the RMI example pair: an endpoint process and a listener process that share an RMI
 * registry, which this test creates in its own JVM on a free port. This test starts and stops its
 * own gateway, and its finally block kills both child JVMs, unexports the registry and stops the
 * gateway. A second test checks that the listener exits once its standard input is closed.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garvaza.px_spec_v2_1.components.se.examples.rmi.EndpointStarter;
import garvaza.px_spec_v2_1.components.se.examples.rmi.RmiSmsCallbackListenerImpl;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;

public class RmiPairTest {

    @Test
    public void eachSmsReceiptReachesTheRmiListenerOnce() throws Exception {
        // A gateway made just for this test rather than a class rule. before() is called here and
        // after() in the finally block, so the registry port can be set up alongside it.
        StandIn gateway = new StandIn();
        gateway.before();
        int rmiPort = StandIn.freePort();
        // The registry lives in the test JVM, and its port reaches both child JVMs through the
        // shared settings string.
        Registry registry = LocateRegistry.createRegistry(rmiPort);
        String settings = gateway.settings("rmi.properties", "rmi.cluster.rmireg.port=" + rmiPort);
        StandIn.ChildJvm endpoint = new StandIn.ChildJvm(new File("."), EndpointStarter.class, settings);
        StandIn.ChildJvm listener = null;
        try {
            // The listener is started only after the endpoint reports it has started.
            endpoint.awaitOutput("Endpoint started");
            listener = new StandIn.ChildJvm(new File("."), RmiSmsCallbackListenerImpl.class, settings);
            OutputStream keyboard = listener.process.getOutputStream();
            keyboard.write('\n');
            keyboard.flush();
            String out = listener.awaitOutput("App - Unbinding this instance");
            assertTrue(out, out.contains("\tAddress: tel:111\n\tDelivery status: DELIVERY_IMPOSSIBLE"));
            // Takes the text after "Correlator: " up to the end of that line; 12 is the length of
            // "Correlator: ". For example, "Correlator: c7\n" gives "c7".
            String correlator = out.substring(out.indexOf("Correlator: ") + 12, out.indexOf("\n", out.indexOf("Correlator: ")));
            keyboard.write("exit\n".getBytes());
            keyboard.flush();
            listener.process.waitFor();

            // After the listener has exited, a new SMS with the same correlator sends its receipt
            // to the endpoint's callback. The endpoint must report the correlator as unknown, so
            // the receipt is not handed to a listener a second time.
            SendSmsBean again = new SendSmsBean(gateway.url("path.sms.send"), null, true,
                    "http://127.0.0.1:" + StandIn.load(settings).getProperty("callback.port") + "/SmsRmiCallback",
                    correlator, null);
            again.setToAddresses(Arrays.asList("tel:111"));
            again.setMessageText("late");
            again.sendSms();
            String endpointOut = endpoint.awaitOutput("unknown correlator");
            assertTrue(endpointOut, endpointOut.contains("Received a callback with unknown correlator: " + correlator));
        } finally {
            endpoint.process.destroyForcibly();
            if (listener != null) {
                listener.process.destroyForcibly();
            }
            UnicastRemoteObject.unexportObject(registry, true);
            gateway.after();
        }
    }

    @Test
    public void theListenerEndsWithItsInput() throws Exception {
        StandIn.ChildJvm listener = new StandIn.ChildJvm(new File("."), RmiSmsCallbackListenerImpl.class,
                new StandIn().settings("rmi.properties"));
        // Closing standard input must end the listener. waitFor returns false if the listener is
        // still running after 30 seconds, and in that case its output becomes the failure message.
        listener.process.getOutputStream().close();
        try {
            assertTrue(listener.output(), listener.process.waitFor(30, TimeUnit.SECONDS));
        } finally {
            listener.process.destroyForcibly();
        }
    }

}
