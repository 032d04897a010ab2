/*
 * Runs a command-line example that asks a Parlay X gateway to report SMS arriving at one address,
 * sends an SMS to that address, and then receives it either by callback or by polling. main loads
 * a property file into fields. executeReceiveSms then reads the credentials file, creates a
 * correlator, optionally starts a local callback endpoint and registers this object as listener,
 * and makes the start-notification and send calls. In polling mode the same method fetches
 * received messages until some arrive, then stops the notification; in callback mode
 * notifySmsReception does that work and shuts down on a separate thread. Every gateway call builds
 * its request from the shared URL fields, credentials buffer and correlator, so readProperties and
 * readXwssFile must run before any of them.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.WsEndpointHandler;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3.StartSmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3.StopSmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint.SmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.sms_receive_service_2_2.GetReceivedSmsBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;

public class RunReceiveSms implements SmsCallbackListener {

    /**
     * Gateway URL for the SMS notification manager path, used by both the start and the stop
     * notification requests.
     */
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private String notificationAddress;
    private String criteria;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    private boolean enableCallbacks;
    private String fromAddress;
    private String messageText;
    private String parlayxGatewayUrlSendSms;
    private String parlayxGatewayUrlReceiveSms;
    /**
     * Stays null unless sms.receive.enablecallbacks is true; the same value starts the endpoint,
     * goes into the start request and stops the endpoint at shutdown.
     */
    private String callbackUrl;
    /**
     * The whole credentials file, held in memory so each request can read it through its own fresh
     * stream.
     */
    private byte[] xwssFileBuffer;
    /**
     * Set once per run in executeReceiveSms and passed to the start, poll and stop requests, so
     * all three carry the same value.
     */
    private String callbackCorrelator;

    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the property file path, is accepted; anything else prints the
        // usage text and contacts no gateway.
        if (args != null && args.length == 1) {
            RunReceiveSms receiver = new RunReceiveSms();
            receiver.readProperties(args);
            receiver.executeReceiveSms();
        } else {
            System.out.println("Usage: <property-file> \n\n"
                    + "Example: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar"
                    + " garvaza.px_spec_v2_1.components.se.examples.RunReceiveSms ../../config/px_spec_v2_1/sms.properties");
        }
    }

    private void readProperties(String[] args)
            throws UnknownHostException, FileNotFoundException, IOException {
        // read property file
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        // The file is read whole into memory and parsed from the buffer; its length is cast to
        // int, so it must fit in one array.
        byte[] propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        // initialize the fields
        parlayxGatewayUrl = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.sms.notification.manager");
        parlayxGatewayUrlReceiveSms = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.sms.receive");
        parlayxGatewayUrlSendSms = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.sms.send");
        xwssFilePath = properties.getProperty("xwss.username.token.file");
        notificationAddress = properties.getProperty("sms.receive.address");
        criteria = properties.getProperty("sms.receive.criteria");
        // parseBoolean is true only for the text true in any case; an absent or other value
        // selects polling mode.
        enableCallbacks = Boolean.parseBoolean(properties.getProperty("sms.receive.enablecallbacks"));
        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("sms.callback.url");
        fromAddress = properties.getProperty("sms.receive.from");
        messageText = properties.getProperty("sms.receive.text");


        // get callback url
        if (enableCallbacks) {
            // Built here, after all callback properties are loaded, because getCallbackUrl reads
            // those fields.
            callbackUrl = getCallbackUrl();
        }
    }

    private void executeReceiveSms() {
        try {

            // read xwss file
            readXwssFile();

            // define a unique correlator
            CorrelatorGenerator gen = new CorrelatorGenerator();
            // Created before the endpoint and the start request, because the start request and
            // every later poll and stop request carry it.
            callbackCorrelator = gen.getUniqueCorrelator();

            // if callbacks then start endpoint and register listener
            if (enableCallbacks) {
                System.out.println("\nApp - Setting up callbacks...");

                System.out.println("\tStarting SMS callback endpoint...");
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                // The endpoint and listener are set up before the start request is sent, so a
                // callback that follows soon after starting can already be handled.
                wsEndpointHandler.startEndpoint(callbackUrl, new SmsCallbackWSEndpointImpl());

                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                registry.registerWsListenerInstance(this);
            }


            // send a start sms notification request
            System.out.println("\nApp -> Parlay X GW - Sending start SMS notification request...");
            System.out.println("\tPrinting SOAP message...");
            startSmsNotification();

            // send an SMS message that will be received
            System.out.println("\nApp -> Parlay X GW - Sending SMS that will be received...");
            System.out.println("\tPrinting SOAP message...");
            // The SMS goes from sms.receive.from to the same notificationAddress the notification
            // was started for, so the message this run sends is the one it expects to receive.
            sendSms();

            // If callbacks, just wait
            if (enableCallbacks) {
                // In callback mode the method returns here; receiving, stopping and shutdown
                // happen later in notifySmsReception.
                System.out.println("\nApp - Waiting for SMS reception callback...");
            } // Else poll for received
            else {
                // Polls until at least one message is returned, pausing 10 seconds after each
                // empty result; there is no retry limit, and an interrupt only shortens one pause.
                while (true) {
                    // get received sms
                    System.out.println("\nApp -> Parlay X GW - Requesting received SMS...");
                    System.out.println("\tPrinting SOAP message...");
                    List<SmsMessageInfoBean> messages = getReceivedSms();

                    // if any messages just quit
                    if (messages.size() > 0) {
                        System.out.println("\tReceived " + messages.size() + " messages...");
                        for (int i = 0; i < messages.size(); i++) {
                            System.out.println("\tMessage " + (i + 1) + ": from:" + messages.get(i).getSenderAddress() + ", to: " + messages.get(i).getNotificationAddress() + ", text: " + messages.get(i).getMessage());
                        }

                        // stop notification
                        System.out.println("\nApp -> Parlay X GW - Sending stop SMS notification request...");
                        System.out.println("\tPrinting SOAP message...");
                        stopSmsNotification();
                        break;
                    }
                    // no messages so wait before polling again
                    else {
                        System.out.println("\tReceived 0 messages...");
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                // quitting
                System.out.println("\nApp - Quitting");
            }

        } catch (ServiceException ex) {
            // Gateway faults print their message id, text and variables before the process exits
            // with status 1; any other exception prints only its stack trace and also exits with
            // status 1.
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
     * Fills xwssFileBuffer; this must happen before any request method, since each of them wraps
     * that buffer.
     */
    private void readXwssFile()
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }

    private List<SmsMessageInfoBean> getReceivedSms()
            throws ServiceException, PolicyException {
        // A new stream over the shared buffer for each call, because reading a stream consumes it
        // and the buffer is reused for every request.
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        GetReceivedSmsBean receiver = new GetReceivedSmsBean(parlayxGatewayUrlReceiveSms, xwssInputStream, null);
        // The poll carries the notification's correlator; getSmsMessages returns what the
        // getReceivedSms call just before it fetched.
        receiver.setCorrelator(callbackCorrelator);
        receiver.getReceivedSms();
        return receiver.getSmsMessages();
    }

    /**
     * Sends to a one-element list holding notificationAddress and returns the message id the bean
     * reports after sendSms.
     */
    private String sendSms()
            throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        SendSmsBean send = new SendSmsBean(parlayxGatewayUrlSendSms, xwssInputStream, false, null, null, null);
        List<String> toAddresses = new Vector<String>();
        toAddresses.add(notificationAddress);
        send.setFromAddress(fromAddress);
        send.setToAddresses(toAddresses);
        send.setMessageText(messageText);
        send.sendSms();
        return send.getMessageId();
    }

    private void startSmsNotification()
            throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        // enableCallbacks, callbackUrl and the correlator all go to the constructor, so in polling
        // mode the URL passed is null; the correlator is also set again through its setter.
        StartSmsNotificationBean start = new StartSmsNotificationBean(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, null);
        start.setCallbackCorrelator(callbackCorrelator);
        start.setCriteria(criteria);
        start.setNotificationAddress(notificationAddress);
        start.startSmsNotification();
    }

    private void stopSmsNotification()
            throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        // The stop request names the notification only through the correlator used at start.
        StopSmsNotificationBean stop = new StopSmsNotificationBean(parlayxGatewayUrl, xwssInputStream, null);
        stop.setCallbackCorrelator(callbackCorrelator);
        stop.stopNotification();
    }

    @Override
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfoBean)
            throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean)
            throws Exception {
        // received an SMS message so just print it and stop notification and quit
        System.out.println("\nParlay X GW -> App - Received a new SMS message");
        System.out.println("\tMessage from:" + smsMessageInfoBean.getSenderAddress() + ", to: " + smsMessageInfoBean.getNotificationAddress() + ", text: " + smsMessageInfoBean.getMessage());
        System.out.println("\nApp - Received SMS, stopping notification...");
        System.out.println("\nApp -> Parlay X GW - Sending stop notification request...");
        // A failure to stop is printed, but the shutdown below still proceeds.
        try {
            stopSmsNotification();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        System.out.println("\nApp - Initiating shutdown...");
        // Runs on another thread, so this method returns without waiting for the pause, the
        // endpoint stop or the exit.
        shutDownAsyncronously();
    }

    /**
     * Waits one second, then unregisters this listener, stops the endpoint at callbackUrl and
     * exits with status 0; an exception in those steps is printed and the exit is skipped.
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
                    registry.unregisterWsListenerInstance(RunReceiveSms.this);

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
