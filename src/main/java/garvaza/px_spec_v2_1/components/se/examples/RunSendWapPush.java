package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.WsEndpointHandler;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.mms.MmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_service_2_4.endpoint.MmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.GetMmsDeliveryStatusBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.SendWapPushBean;

/**
 * An example program on how to Send a WAP Push from a JavaSE application.
 * <pre>
 * A user should modify the properties file in the config directory before
 * running the example client. Parlay X gateway host, port, login, password, 
 * services url's and including wssecurity information.
 * Values added to a list of destination addresses and from address
 * of the message to be sent through Parlay X gateway to a specified callback
 * Url host, port and path to be used in the example.
 * </pre>
 * @see
 * garvaza/px_spec_v2_1/components/se/mm_send_service_2_4/SendWapPushBean.java
 */
public class RunSendWapPush implements MmsCallbackListener {

    // Attributes that are intitialised from the properties file.
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private List<String> toAddresses;
    private String fromAddress;
    private String subject;
    private boolean enableCallbacks;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    private String pushUrl;
    private String pushMessage;

    // Internal vars that are inferred or user-generated.
    private String callbackUrl;
    private byte[] xwssFileBuffer;
    private String callbackCorrelator;

    // Constructor
    private RunSendWapPush() {}

    /**
     * Program entry point.
     */
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the properties file path, is accepted. Anything else prints usage
        // and returns without sending.
        if( args == null || args.length != 1 ) {
            System.out.println("Usage: <property-file> \n\n" +
                               "Example: java -cp "+
						       "dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;"+
						       "dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar "+
						       "garvaza.px_spec_v2_1.components.se.examples.RunSendWapPush "+
                               "../../config/px_spec_v2_1/mmswap.properties" );
            return;
        }
        RunSendWapPush wap = new RunSendWapPush();
        // Read in properties given a path.
        wap.readProperties(args);
        // Firsty execute the send request, any exceptions will have been
        // printed out to the console window and the application will exit
        // on execution's failure.
        wap.executeSendWapPush();
    }

    /**
     * Reads the parmeters out of specified properties file.
     */
    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {

        // read properties from file
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        // Read properties into a buffer.
        byte[] propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        // Set-up a properties instance using the buffer
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));
        // Interrogate the set-up properties instance for various details
        parlayxGatewayUrl = "http://" +
                properties.getProperty("parlayx.gateway.host") + ":" +
                properties.getProperty("parlayx.gateway.port") +
                properties.getProperty("parlayx.gateway.path.mms.send");
        xwssFilePath = properties.getProperty("xwss.username.token.file");
        String toAddressesStr = properties.getProperty("wp.toaddress");
        fromAddress = properties.getProperty("wp.fromaddress");
        subject = properties.getProperty("wp.send.subject");
        // Boolean.parseBoolean gives true only for "true" in any case. A missing key or other text
        // leaves callbacks off.
        enableCallbacks = Boolean.parseBoolean(properties.getProperty("wp.send.enablecallbacks"));

        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("mms.callback.url");

        pushUrl = properties.getProperty("wp.send.url");
        pushMessage = properties.getProperty("wp.send.message");

        // The whole wp.toaddress value becomes one list entry and is not split on commas. A
        // missing key gives a list holding a single null.
        toAddresses = new Vector<String>();
        toAddresses.add(toAddressesStr);

        // This must run after the callback fields above are read. It runs only when callbacks are
        // on; callback.host must then be set unless both proxy values are non-blank, because it is
        // dereferenced in that case.
        if (enableCallbacks) {
            callbackUrl = getCallbackUrl();
        }
    }

    /**
     * Sequentially excutes the ParlayX sendWapPush and ParlayX GetMMSDeliveryRequest
     * requests. Asynchronously receives the delivery status notifications.
     */
    private void executeSendWapPush() {
        try {

            // Read in xwss File
            readXwssFile();

            // Setup all the callback aspects here.
            if (enableCallbacks) {
                // Get ourselves a unique correlator
                CorrelatorGenerator gen = new CorrelatorGenerator();
                // The correlator is only generated when callbacks are on. Otherwise null reaches
                // the send bean.
                callbackCorrelator = gen.getUniqueCorrelator();

                System.out.println("\nApp - Setting up callbacks...");
                System.out.println("\tStarting MMS callback endpoint...");
                // Start up the endpoint
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                // The endpoint is started and the listener registered before the send, so a
                // receipt arriving right after sendWapPush can be delivered.
                wsEndpointHandler.startEndpoint(callbackUrl, new MmsCallbackWSEndpointImpl());
                System.out.println("\tRegistering callback listener...");
                // Register ouselves as being interested in callback events
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                registry.registerWsListenerInstance(this);
            }

            System.out.println("\nApp -> Parlay X GW - WAP-Push...");
            System.out.println("\tPrinting SOAP message...");

            String messageId = sendWapPush();

            System.out.println("\tWAP-Push sent, message ID was: " + messageId);

            System.out.println("\nApp -> Parlay X GW - Requesting delivery status...");
            System.out.println("\tPrinting SOAP message...");

            String deliveryStatus = requestDeliveryStatus(messageId);

            System.out.println("\tDelivery status was: " + deliveryStatus);

            // With callbacks on, the process ends in shutDownAsyncronously after a final status.
            // Without callbacks, exit is forced here.
            if (enableCallbacks) {
                System.out.println("\nApp - Waiting for delivery status callback...");
            } else {
                System.out.println("\nApp - Quitting...");
                // Force exit
                System.exit(0);
            }

        } catch (ServiceException ex) {
            // The gateway-supplied message id, text and variables are printed. No exit is forced
            // here.
            ex.printStackTrace();
            System.out.println("Message id: " + ex.getMessageId());
            System.out.println("Text: " + ex.getText());
            System.out.println("Variables:  " + ex.getVariables());
            System.exit(1);
        } catch (PolicyException ex) {
            ex.printStackTrace();
            System.out.println("Message id: " + ex.getMessageId());
            System.out.println("Text: " + ex.getText());
            System.out.println("Variables:  " + ex.getVariables());
            System.exit(1);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Utilises the SendWapPushBean to send a WAP push to the list of
     * To Addresses.
     */
    private String sendWapPush() throws ServiceException, PolicyException {

        // Setup the xwss file
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        // Setup the bean
        SendWapPushBean send = new SendWapPushBean(
                parlayxGatewayUrl,
                xwssInputStream,
                enableCallbacks,
                callbackUrl,
                callbackCorrelator,
                null);

        // Set our addresses and the push content we want to send.
        send.setFromAddress(fromAddress);
        send.setToAddresses(toAddresses);
        send.setSubject(subject);
        // The push URL and message text come straight from wp.send.url and wp.send.message. A
        // missing key passes null.
        send.setHref(pushUrl);
        send.setMessage(pushMessage);
        send.setPriority(MessagePriority.DEFAULT);
        send.setCallbackCorrelator(callbackCorrelator);

        // Send it through to the Parlay X gateway and store its TxId.
        send.sendWapPush();
        String messageId = send.getMessageId();

        return messageId;
    }

    /**
     * Requests the delivery status of the passed in messageId through use of
     * the GetMMSDeliveryStatusBean.
     */
    private String requestDeliveryStatus(String messageId)
            throws ServiceException, PolicyException {

        /// Setup the xwss file
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        // Setup the GetMMSDeliveryStatus bean.
        GetMmsDeliveryStatusBean request = new GetMmsDeliveryStatusBean(
                parlayxGatewayUrl,
                xwssInputStream,
                null);

        // The transaction id from the above sent SOAP message.
        request.setMessageId(messageId);
        // Make the request to Parlay X gateway.
        request.requestMmsDeliveryStatus();

        // Get out the delivery status.
        List<DeliveryInfoBean> delInfoList = request.getDeliveryInfo();

        // Only the first entry's status is returned. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return delInfoList.get(0).getDeliveryStatus().toString();
    }

    /**
     * Retrieve the callback URL by using the callback host and the callback port.
     */
    private String getCallbackUrl() throws UnknownHostException {
        String callbackUrl = null;

        // If we have set optional callback proxy host and port, assume
        // these are the values to be used for the callback.
        if (callbackProxyHost != null
                && callbackProxyPort != null
                && !callbackProxyHost.trim().equals("")
                && !callbackProxyPort.trim().equals("")) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        } else if (callbackHost.equals("localhost")) {
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
        } else {
            callbackUrl = "http://" + callbackHost + ":" + callbackPort;
        }

        callbackUrl = callbackUrl + callbackPath;

        return callbackUrl;
    }

    /**
     * Reads in the xwss file.
     */
    private void readXwssFile() throws IOException {
        InputStream xwssInputStream = null;
        // Read in bytes from the xwss file path.
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        // The buffer is sized to the file length cast to int and is shared by both requests.
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }

    /**
     * Converts a comma separated list of attachments that need to be sent
     * to a parsed structure.
     */
    private Map<String, DataHandler> getAttachmentsFromString(String attachmentsString) {
        // Empty tokens between commas are skipped, but spaces are not trimmed, so "a.gif, b.gif"
        // looks for " b.gif". Entries are keyed by bare file name, so two paths ending in the same
        // name keep only the last.
        Map<String, DataHandler> attachmentsMap = new HashMap<String, DataHandler>();

        // Tokenize the comma separated list
        StringTokenizer tok = new StringTokenizer(attachmentsString, ",");
        // While we have tokens
        while (tok.hasMoreTokens()) {
            // Get the next file path
            String fileName = tok.nextToken();

            // Try to create a DataHandler
            try {
                File file = new File(fileName);
                DataHandler dh = new DataHandler(file.toURI().toURL());
                attachmentsMap.put(file.getName(), dh);
            } catch (MalformedURLException mfue) {
                System.out.println("Invalid file: " + fileName);
            } catch (IOException ioe) {
                System.out.println("Invalid file: " + fileName);
            }
        }
        return attachmentsMap;
    }

    /**
     * Will be called when a MMS Reception callback is received to the physical endpoint.
     */
    public void notifyMessageReception(String correlator, MmsMessageInfoBean message) {
        // The correlator and message are ignored. Only a line is printed.
        System.out.println("Received an MMS message!");
    }

    /**
     * Will be called when a delivery status callback is received to the physical
     * endpoint.
     */
    public void notifyMessageDeliveryReceipt(String correlator, DeliveryInfoBean deliveryInfo) {
        // This overload takes a correlator that is not used. Its final-status handling matches the
        // overriding version below.
        System.out.println("\nParlay X GW -> App - Received a new MMS delivery status notification");
        System.out.println("\tDelivery Status was: " + deliveryInfo.getDeliveryStatus());

        // A series of possible departure points if the wait for a delivery
        // status is no longer required.
        if (deliveryInfo.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL)
                || deliveryInfo.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE)
                || deliveryInfo.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED)
                || deliveryInfo.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
            System.out.println("\nApp - Delivery status: " + deliveryInfo.getDeliveryStatus() + " is final, initiating shutdown...");
            shutDownAsyncronously();
        }
    }

    /**
     * Shuts down the application after the last callback has been received.
     * This is achieved using a separate thread as it waits for a 1000ms then
     * performs a system exit.
     */
    private void shutDownAsyncronously() {
        // start it up
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // This work runs on its own thread so the receipt handler can return and its reply
                // can go out before the endpoint stops. An interrupt only shortens the wait.
                try {
                    // One second sleep to let SOAP through
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Thrown exception, do nothing.
                }
                try {
                    System.out.println("\nApp - Shutting down...");
                    System.out.println("\tUnregistering callback listener...");
                    // Stop listening for callback events
                    WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                    // The listener is unregistered before the endpoint stops, and the process then
                    // exits.
                    registry.unregisterWsListenerInstance(RunSendWapPush.this);
                    System.out.println("\tStopping endpoint...");
                    // Shutdown the endpoint
                    WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                    wsEndpointHandler.stopEndpoint(callbackUrl);
                    System.out.println("\tQuitting...");
                    // Force exit
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        });
        t.start();
    }

    @Override
    public void notifyMessageReception(MmsMessageInfoBean messageInfoBean) {
        // MMS reception through the listener interface is not handled by this example.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void notifyMessageDeliveryReceipt(DeliveryInfoBean deliveryInfoBean) {
        System.out.println("\nParlay X GW -> App - Received a new MMS delivery status notification");
        System.out.println("\tDelivery Status was: " + deliveryInfoBean.getDeliveryStatus());

        // A series of possible departure points if the wait for a delivery
        // status is no longer required.
        if (deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
            System.out.println("\nApp - Delivery status: " + deliveryInfoBean.getDeliveryStatus() + " is final, initiating shutdown...");
            shutDownAsyncronously();
        }
    }
}
