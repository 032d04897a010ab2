/*
 * Runs a command-line example that sends one MMS through a Parlay X gateway and reports its
 * delivery status. main loads a property file into fields. executeSendMms then reads the
 * credentials file and, in callback mode, creates a correlator, starts a local callback endpoint
 * and registers this object as listener. It then sends the MMS with attachments taken from listed
 * files and asks once for the delivery status. Without callbacks the process exits right after
 * that query; with callbacks it keeps running until notifyMessageDeliveryReceipt sees a final
 * status and shuts down on a separate thread. The request methods rely on the fields set by
 * readProperties and on the buffer filled by readXwssFile.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.WsEndpointHandler;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.common.mms.MessageAttachment;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.mms.MmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_service_2_4.endpoint.MmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.GetMmsDeliveryStatusBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.SendMmsBean;

public class RunSendMms implements MmsCallbackListener {

    private String parlayxGatewayUrl;
    private String xwssFilePath;
    /**
     * Holds exactly one entry, the whole mms.toaddress value; it is not split into several
     * recipients.
     */
    private List<String> toAddresses;
    private String fromAddress;
    private String attachmentsString;
    private String subject;
    private boolean enableCallbacks;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    /**
     * Null unless mms.send.enable.callbacks is true; used to start the endpoint, in the send
     * request, and to stop the endpoint.
     */
    private String callbackUrl;
    private byte[] xwssFileBuffer;
    /**
     * Generated only in callback mode, so sendMms passes null for it when callbacks are off.
     */
    private String callbackCorrelator;

    /**
     * Private, so instances come only from main.
     */
    private RunSendMms() {
    }

    public static void main(String[] args)
            throws UnknownHostException, FileNotFoundException, IOException {
        // Needs exactly one argument, the property file path; otherwise only the usage text is
        // printed.
        if (args != null && args.length == 1) {
            RunSendMms mms = new RunSendMms();
            mms.readProperties(args);
            mms.executeSendMms();
        } else {
            System.out.println("Usage: <property-file> \n\n"
                    + "Example: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar"
                    + " garvaza.px_spec_v2_1.components.se.examples.RunSendMms ../../config/px_spec_v2_1/mmswap.properties");
        }
    }

    private void readProperties(String[] args)
            throws UnknownHostException, FileNotFoundException, IOException {
        // read property file
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        byte[] propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        // initialize the fields
        parlayxGatewayUrl = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.mms.send");
        xwssFilePath = properties.getProperty("xwss.username.token.file");
        String toAddressesStr = properties.getProperty("mms.toaddress");
        fromAddress = properties.getProperty("mms.fromaddress");
        attachmentsString = properties.getProperty("mms.send.attachments");
        subject = properties.getProperty("mms.send.subject");
        // Only the text true, in any case, turns callbacks on; a missing key leaves them off.
        enableCallbacks = Boolean.parseBoolean(properties.getProperty("mms.send.enable.callbacks"));
        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("mms.callback.url");

        toAddresses = new Vector<String>();
        toAddresses.add(toAddressesStr);

        // get callback url
        if (enableCallbacks) {
            // Computed only after all callback properties are read, because getCallbackUrl depends
            // on them.
            callbackUrl = getCallbackUrl();
        }
    }

    private void executeSendMms() {
        try {
            // read xwss file
            readXwssFile();

            // if enable callbacks then start callback endpoint
            if (enableCallbacks) {
                // define a unique correlator
                CorrelatorGenerator gen = new CorrelatorGenerator();
                // The correlator and endpoint exist before the MMS is sent, so the send request
                // can carry both and a listener is already registered for status callbacks.
                callbackCorrelator = gen.getUniqueCorrelator();

                System.out.println("\nApp - Setting up callbacks...");

                System.out.println("\tStarting MMS callback endpoint...");
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                wsEndpointHandler.startEndpoint(callbackUrl, new MmsCallbackWSEndpointImpl());

                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                registry.registerWsListenerInstance(this);
            }

            // send MMS
            System.out.println("\nApp -> Parlay X GW - Sending MMS...");
            System.out.println("\tPrinting SOAP message...");
            // The returned id is the key the status query below needs.
            String messageId = sendMms();
            System.out.println("\tMMS sent, message ID was: " + messageId);

            // get the message delivery status
            System.out.println("\nApp -> Parlay X GW - Requesting delivery status...");
            System.out.println("\tPrinting SOAP message...");
            // The status is queried once, right after sending, with no further polling, so without
            // callbacks this is the last status shown.
            String deliveryStatus = requestDeliveryStatus(messageId);
            System.out.println("\tDelivery status was: " + deliveryStatus);

            if (enableCallbacks) {
                System.out.println("\nApp - Waiting for delivery status callback...");
            } else {
                System.out.println("\nApp - Quitting...");
                // Exits explicitly here; callback mode instead returns and leaves ending the
                // process to notifyMessageDeliveryReceipt.
                System.exit(0);
            }
        } catch (ServiceException ex) {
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
     * Builds the request from a fresh stream over the credentials buffer, the callback settings
     * and the recipients, with default priority; the correlator is both a constructor argument and
     * set again through its setter.
     */
    private String sendMms()
            throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        SendMmsBean send = new SendMmsBean(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, null);
        send.setFromAddress(fromAddress);
        send.setToAddresses(toAddresses);
        send.setSubject(subject);
        send.setAttachmentsList(getAttachmentsFromString(attachmentsString));
        send.setPriority(MessagePriority.DEFAULT);
        send.setCallbackCorrelator(callbackCorrelator);
        send.sendMms();
        return send.getMessageId();
    }

    /**
     * Returns the status of the first delivery entry as text; an empty list raises
     * IndexOutOfBoundsException, which executeSendMms handles by exiting with status 1.
     */
    private String requestDeliveryStatus(String messageId)
            throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        GetMmsDeliveryStatusBean request = new GetMmsDeliveryStatusBean(parlayxGatewayUrl, xwssInputStream, null);
        request.setMessageId(messageId);
        request.requestMmsDeliveryStatus();
        List<DeliveryInfoBean> delInfoList = request.getDeliveryInfo();
        return delInfoList.get(0).getDeliveryStatus().toString();
    }

    private String getCallbackUrl()
            throws UnknownHostException {
        String callbackUrl = null;
        if (callbackProxyHost != null && callbackProxyPort != null && !callbackProxyHost.trim().equals("") && !callbackProxyPort.trim().equals("")) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        } // Using localhost as hostname leads to GW not being able to send responses
        // so roughly translate it to the correct hostname
        else if (callbackHost.equals("localhost")) {
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
        } // normal case
        else {
            callbackUrl = "http://" + callbackHost + ":" + callbackPort;
        }
        callbackUrl += callbackPath;
        return callbackUrl;
    }

    /**
     * Must run before sendMms and requestDeliveryStatus, which each wrap xwssFileBuffer in a new
     * stream.
     */
    private void readXwssFile()
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }

    /**
     * Splits on commas and makes one attachment per file name, keeping their order. Tokens are not
     * trimmed, and empty tokens between adjacent commas are skipped, so pic.jpg,,note.txt yields
     * two attachments.
     */
    private List<MessageAttachment> getAttachmentsFromString(String attachmentsString) {
        List<MessageAttachment> attachmentsList = new ArrayList<MessageAttachment>();
        StringTokenizer tok = new StringTokenizer(attachmentsString, ",");
        while (tok.hasMoreTokens()) {
            String fileName = tok.nextToken();
            File file = new File(fileName);
            MessageAttachment att = new MessageAttachment(file);
            attachmentsList.add(att);
        }
        return attachmentsList;
    }

    @Override
    public void notifyMessageReception(MmsMessageInfoBean mmsMessageInfoBean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void notifyMessageDeliveryReceipt(DeliveryInfoBean deliveryInfoBean) {
        System.out.println("\nParlay X GW -> App - Received a new MMS delivery status notification");
        System.out.println("\tDelivery Status was: " + deliveryInfoBean.getDeliveryStatus());
        // Only these four statuses count as final; any other status is printed and the program
        // keeps waiting for another notification.
        if (deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED)
                || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
            // it is final status print and quit
            System.out.println("\nApp - Delivery status: " + deliveryInfoBean.getDeliveryStatus() + " is final, initiating shutdown...");
            // Shutdown runs on its own thread, so this callback returns without waiting for the
            // pause, the endpoint stop and the exit.
            shutDownAsyncronously();
        }
    }

    /**
     * After a one-second pause, unregisters this listener, stops the endpoint at callbackUrl and
     * exits with status 0; an exception before the exit is printed and the exit is skipped.
     */
    private void shutDownAsyncronously() {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sleep for 1 seconds in case for any pending requests
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // Shutdown

                    System.out.println("\nApp - Shutting down...");

                    System.out.println("\tUnregistering callback listener...");
                    WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                    registry.unregisterWsListenerInstance(RunSendMms.this);

                    System.out.println("\tStopping endpoint...");
                    WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                    wsEndpointHandler.stopEndpoint(callbackUrl);

                    System.out.println("\tQuitting...");
                    System.exit(0);

                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        });
        t.start();
    }
}
