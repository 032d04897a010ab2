/*
 * Runs a command-line round trip against a Parlay X gateway: it starts an MMS notification for one
 * address, sends an MMS to that same address, then collects the received message and saves its
 * attachments to disk. Settings come from one properties file, and a username-token file is read
 * once into memory and given to each gateway request as its own stream. A single correlator
 * generated per run ties together the start, receive and stop requests. With callbacks enabled, a
 * local web service endpoint is started and notifyMessageReception finishes the work and exits;
 * otherwise executeReceiveMms polls the gateway until messages arrive.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.WsEndpointHandler;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.common.mms.MessageAttachment;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.mms.MmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5.StartMmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5.StopMmsNotificationBean;
import garvaza.px_spec_v2_1.components.se.mm_notification_service_2_4.endpoint.MmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.mm_receive_service_2_4.GetMmsAttachmentsBean;
import garvaza.px_spec_v2_1.components.se.mm_receive_service_2_4.GetReceivedMmsBean;
import garvaza.px_spec_v2_1.components.se.mm_send_service_2_4.SendMmsBean;

/**
 * Implements the MMS callback listener and registers itself with the listener registry, so
 * reception callbacks can be handed to notifyMessageReception on this instance.
 */
public class RunReceiveMms implements MmsCallbackListener {

    /**
     * URL of the notification manager service, used for both starting and stopping the
     * notification; sending and receiving use their own URLs below.
     */
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private String notificationAddress;
    private String criteria;
    /**
     * Generated once per run in executeReceiveMms before any request is made; the start, poll and
     * stop requests all use it, so it must not change between them.
     */
    private String callbackCorrelator;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    private boolean enableCallbacks;
    private String fromAddress;
    private String messageAttachments;
    private String messageSubject;
    private String parlayxGatewayUrlSendMms;
    private String parlayxGatewayUrlReceiveMms;
    /**
     * Set only when callbacks are enabled; in polling mode it stays null and is passed as null to
     * the start request.
     */
    private String callbackUrl;
    /**
     * Whole username-token file kept in memory, so each request bean gets a fresh
     * ByteArrayInputStream over it and every request reads it from the start.
     */
    private byte[] xwssFileBuffer;

    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the properties file path, is accepted; anything else prints usage
        // and returns without contacting the gateway.
        if (args == null || args.length != 1) {
            System.out.println("Usage: <property-file> \n\nExample: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar garvaza.px_spec_v2_1.components.se.examples.RunReceiveMms ../../config/px_spec_v2_1/mmswap.properties");
            return;
        }
        // Properties must be read before executeReceiveMms, which depends on every field set
        // there.
        RunReceiveMms receiver = new RunReceiveMms();
        receiver.readProperties(args);
        receiver.executeReceiveMms();
    }

    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {

        //read properties file

        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        // The whole file is loaded into a buffer sized from its length and then parsed from
        // memory.
        byte[] propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        //read Parlay X properties
        parlayxGatewayUrl =
                "http://" + properties.getProperty("parlayx.gateway.host") + ":" +
                properties.getProperty("parlayx.gateway.port") +
                properties.getProperty("parlayx.gateway.path.mms.notification.manager");
        parlayxGatewayUrlSendMms =
                "http://" + properties.getProperty("parlayx.gateway.host") + ":" +
                properties.getProperty("parlayx.gateway.port") +
                properties.getProperty("parlayx.gateway.path.mms.send");

        parlayxGatewayUrlReceiveMms =
                "http://" + properties.getProperty("parlayx.gateway.host") + ":" +
                properties.getProperty("parlayx.gateway.port") +
                properties.getProperty("parlayx.gateway.path.mms.receive");

        xwssFilePath = properties.getProperty("xwss.username.token.file");


        notificationAddress = properties.getProperty("mms.receive.address");
        criteria = properties.getProperty("mms.receive.criteria");
        // Boolean.parseBoolean is true only for the text true in any letter case, so a missing or
        // different value selects polling mode.
        enableCallbacks =
                Boolean.parseBoolean(properties.getProperty("mms.receive.enablecallbacks"));

        //read callback properties

        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("mms.callback.url");
        fromAddress = properties.getProperty("mms.receive.from");
        messageAttachments = properties.getProperty("mms.receive.attachments");
        messageSubject = properties.getProperty("mms.receive.subject");

        // Must run after the callback fields above are read. It runs only when callbacks are
        // enabled, so callback.host is needed only then, unless a proxy host and port are set.
        if (enableCallbacks) {
            callbackUrl = getCallbackUrl();
        }
    }

    private void executeReceiveMms() {

        try {
            // Must come first, because every request method below wraps xwssFileBuffer and a null
            // buffer makes the ByteArrayInputStream constructor throw.
            readXwssFile();

            //generate callback correlator
            CorrelatorGenerator gen = new CorrelatorGenerator();
            callbackCorrelator = gen.getUniqueCorrelator();

            //set up callbacks, if required
            if (enableCallbacks) {
                System.out.println("\nApp - Setting up callbacks...");

                System.out.println("\tStarting MMS callback endpoint...");

                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                // The endpoint listens at callbackUrl, the same URL that startMmsNotification
                // sends to the gateway.
                wsEndpointHandler.startEndpoint(callbackUrl, new MmsCallbackWSEndpointImpl());

                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry registry =
                        WsListenerRegistryFactory.getWsListenerRegistry();
                // Registered here and removed again by shutDownAsyncronously once the callback has
                // been handled.
                registry.registerWsListenerInstance(this);

            }
            //start notification
            System.out.println("\nApp -> Parlay X GW - Sending start MMS notification request...");
            System.out.println("\tPrinting SOAP message...");
            // The notification is started before the MMS is sent, so it is already in place for
            // notificationAddress when the message arrives.
            startMmsNotification();

            //send message, to be received by our MMS notification

            System.out.println("\nApp -> Parlay X GW - Sending MMS that will be received...");
            System.out.println("\tPrinting SOAP message...");
            sendMms();

            // In callback mode this method ends here, and the attachment download, stop request
            // and exit happen in notifyMessageReception.
            if (enableCallbacks) {
                System.out.println("\nApp - Waiting for MMS reception callback...");
                //the rest is handled by notifyMessageReception
                return;
            }

            //message sent, poll until it is received
            while (true) {
                System.out.println("\nApp -> Parlay X GW - Requesting received MMS...");
                System.out.println("\tPrinting SOAP message...");
                // Each poll asks for messages under callbackCorrelator; an empty list means
                // nothing has arrived yet.
                List<MmsMessageInfoBean> messages = getReceivedMms();
                if (messages.size() > 0) {
                    System.out.println("\tReceived " + messages.size() + " messages...");

                    for (int i = 0; i < messages.size(); i++) {
                        System.out.println("\tMessage " + (i + 1) + ": from:" + messages.get(i).getSenderAddress() + ", to: " + messages.get(i).getNotificationAddress());
                        //get message attachments
                        System.out.println("\nApp - Getting message attachments for message: " + i + "...");

                        System.out.println("\nApp -> Parlay X GW - Sending get MMS attachments request...");
                        System.out.println("\tPrinting SOAP message...");

                        // Attachment failures are caught per message, so one failing message is
                        // printed and the remaining messages are still processed.
                        try {
                            List<MessageAttachment> attachments =
                                    getInboundMmsAttachments(messages.get(i).
                                    getMessageIdentifier());
                            List<File> files = saveMmsAttachments(attachments);
                            System.out.println("\tAttachments saved to: " +
                                    getFilesListAsString(files));
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                        }
                    }
                    System.out.println(
                            "\nApp -> Parlay X GW - Sending stop MMS notification request...");
                    System.out.println("\tPrinting SOAP message...");
                    // The notification is stopped only after the first non-empty batch is handled,
                    // and the break then ends the loop.
                    stopMmsNotification();
                    System.out.println("\nApp - Quitting");
                    break;
                } else {
                    System.out.println("\tReceived 0 messages...");
                    // Waits 2000 ms between empty polls; the loop has no limit on the number of
                    // polls.
                    try{Thread.sleep(2000);}catch(InterruptedException ie){}

                }
            }

        } catch (ServiceException ex) {
            // Gateway service and policy faults print their message id, text and variables, then
            // exit with status 1; any other exception prints its stack trace and also exits with
            // 1.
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

    private String getCallbackUrl() throws UnknownHostException {

        String callbackUrl = null;
        //check if proxy is set
        if (callbackProxyHost != null && callbackProxyPort != null &&
                !callbackProxyHost.trim().equals("") &&
                !callbackProxyPort.trim().equals("")) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;

        } else {
            //check if callback host = localhost
            if (callbackHost.equals("localhost")) {
                callbackUrl =
                        "http://" + InetAddress.getLocalHost().getHostAddress() + ":" +
                        callbackPort;
            } else {
                callbackUrl = "http://" + callbackHost + ":" + callbackPort;
            }

        }

        // The callback path from mms.callback.url is appended in every branch, the proxy branch
        // included.
        callbackUrl += callbackPath;
        return callbackUrl;
    }

    /**
     * Any I/O error here, such as a missing xwss.username.token.file, reaches the generic handler
     * in executeReceiveMms and ends the run with status 1.
     */
    private void readXwssFile() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }

    private List<MmsMessageInfoBean> getReceivedMms() throws ServiceException,
            PolicyException {


        InputStream xwssInputStream =
                new ByteArrayInputStream(xwssFileBuffer);

        GetReceivedMmsBean receiver =
                new GetReceivedMmsBean(parlayxGatewayUrlReceiveMms, xwssInputStream,
                null);

        // Uses the same correlator that was given when the notification was started.
        receiver.setCorrelator(callbackCorrelator);
        receiver.setPriority(MessagePriority.DEFAULT);
        // The bean performs the request here, and getMmsMessages then returns the messages it
        // obtained.
        receiver.getReceivedMessages();
        return receiver.getMmsMessages();
    }

    private String sendMms() throws ServiceException, PolicyException {

        InputStream xwssInputStream =
                new ByteArrayInputStream(xwssFileBuffer);

        SendMmsBean send =
                new SendMmsBean(parlayxGatewayUrlSendMms, xwssInputStream, false,
                null, null, null);

        // The only recipient is notificationAddress, the address the started notification was set
        // up for, so the sent message is the one this run waits for.
        List<String> toAddresses = new ArrayList<String>();
        toAddresses.add(notificationAddress);
        send.setFromAddress(fromAddress);
        send.setToAddresses(toAddresses);
        send.setSubject(messageSubject);
        send.setPriority(MessagePriority.DEFAULT);
        // Attachment files come from the comma-separated mms.receive.attachments property.
        send.setAttachmentsList(getAttachmentsFromString(messageAttachments));

        send.sendMms();
        return send.getMessageId();
    }

    private void startMmsNotification() throws ServiceException,
            PolicyException {
        InputStream xwssInputStream =
                new ByteArrayInputStream(xwssFileBuffer);

        // The callback flag and URL are passed with the start request; in polling mode the URL is
        // null.
        StartMmsNotificationBean start =
                new StartMmsNotificationBean(parlayxGatewayUrl, xwssInputStream,
                enableCallbacks, callbackUrl, callbackCorrelator, null);

        start.setCallbackCorrelator(callbackCorrelator);
        start.setCriteria(criteria);
        start.setNotificationAddress(notificationAddress);
        start.startMmsNotification();
    }

    private void stopMmsNotification() throws ServiceException,
            PolicyException {
        InputStream xwssInputStream =
                new ByteArrayInputStream(xwssFileBuffer);

        StopMmsNotificationBean stop =
                new StopMmsNotificationBean(parlayxGatewayUrl,
                xwssInputStream, null);

        // The notification to stop is identified by the same correlator used to start it.
        stop.setCallbackCorrelator(callbackCorrelator);

        stop.stopNotification();
    }

    private List<MessageAttachment> getInboundMmsAttachments(String messageId) throws ServiceException,
            PolicyException {

        InputStream xwssInputStream =
                new ByteArrayInputStream(xwssFileBuffer);
        GetMmsAttachmentsBean getMmsAttachmentsBean =
                new GetMmsAttachmentsBean(parlayxGatewayUrlReceiveMms,
                xwssInputStream, null);

        // The message identifier from a received message selects which message's attachments are
        // fetched.
        getMmsAttachmentsBean.setMessageId(messageId);
        getMmsAttachmentsBean.getMmsAttachments();

        return getMmsAttachmentsBean.getAttachmentsList();
    }

    /**
     * Saves attachments to the "../attachments" folder.
     */
    private List<File> saveMmsAttachments(List<MessageAttachment> attachments) throws
            IOException {
        File outputFile;
        InputStream in;
        FileOutputStream file;
        byte[] buffer;
        String fileName;
        List<File> files = new ArrayList<File>();
        MessageAttachment att;
        Iterator<MessageAttachment> it = attachments.iterator();
        // Canonical form of the attachments folder, resolved against the working directory, used
        // to check every target path.
        String basePath = new File("../attachments").getCanonicalPath();
        while (it.hasNext()) {
            att = it.next();
            fileName = att.getSuggestedFileName();
            outputFile = new File("../attachments/" + fileName);
            // The file name comes from the received message, so its resolved path must lie inside
            // the attachments folder; for example, a suggested name of ../x.txt resolves beside
            // that folder and raises IOException before anything is written for it, while files
            // saved earlier in the loop remain.
            if (!outputFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Invalid attachment file name: " + fileName);
            }
            // Creates the attachments folder and any subfolders named in the file name.
            outputFile.getParentFile().mkdirs();
            in = att.getInputStream();
            file = new FileOutputStream(outputFile);

            // The whole attachment is read into memory before it is written out.
            buffer = in.readAllBytes();
            in.close();
            file.write(buffer);
            file.flush();
            file.close();
            files.add(outputFile);
        }
        return files;
    }

    /**
     * Splits only on commas and does not trim, so a space after a comma becomes part of the next
     * file name; empty tokens are skipped, so a,,b gives two attachments. The property must be
     * set, as StringTokenizer does not accept null.
     */
    private List<MessageAttachment> getAttachmentsFromString(String attachmentsString) {
        List<MessageAttachment> attachmentsList = new ArrayList<MessageAttachment>();
        StringTokenizer tok = new StringTokenizer(attachmentsString, ",");
        String fileName;
        File file;
        MessageAttachment att;
        while (tok.hasMoreTokens()) {
            fileName = tok.nextToken();
            file = new File(fileName);
            att = new MessageAttachment(file);
            attachmentsList.add(att);
        }
        return attachmentsList;
    }

    /**
     * Runs shutdown on a new thread, so notifyMessageReception returns without waiting; the thread
     * waits 1000 ms, unregisters this listener, stops the endpoint at callbackUrl and exits with
     * status 0. If any of these steps throws, the error is printed and the exit is skipped.
     */
    private void shutDownAsyncronously() {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    try{Thread.sleep(1000);}catch(InterruptedException interruptedException){}
                    System.out.println("\nApp - Shutting down...");
                    System.out.println("\tUnregistering callback listener...");

                    WsListenerRegistry registry =
                            WsListenerRegistryFactory.getWsListenerRegistry();
                    registry.unregisterWsListenerInstance(RunReceiveMms.this);

                    System.out.println("\tStopping endpoint...");

                    WsEndpointHandler wsEndpointHandler =
                            new WsEndpointHandler();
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

    /**
     * Joins canonical paths with a comma and a space; an empty list gives an empty string.
     */
    private String getFilesListAsString(List<File> files) throws IOException {
        String fileString = "";
        for (int i = 0; i < files.size(); i++) {
            if (i != 0) {
                fileString += ", ";
            }
            fileString += files.get(i).getCanonicalPath();
        }
        return fileString;
    }

    /**
     * Callback-mode counterpart of the polling loop: it fetches and saves this message's
     * attachments, stops the notification and starts shutdown. Errors in the attachment or stop
     * steps are printed and do not block the later steps.
     */
    public void notifyMessageReception(
            MmsMessageInfoBean mmsMessageInfoBean) {
        System.out.println("\nParlay X GW -> App - Received a new MMS message");
        System.out.println("\tMessage from:" +
                mmsMessageInfoBean.getSenderAddress() + ", to: " +
                mmsMessageInfoBean.getNotificationAddress() + ", subject: " +
                mmsMessageInfoBean.getSubject());

        System.out.println("\nApp - Received MMS callback, getting message attachments...");

        System.out.println("\nApp -> Parlay X GW - Sending get MMS attachments request...");
        System.out.println("\tPrinting SOAP message...");
        try {
            List<MessageAttachment> attachments =
                    getInboundMmsAttachments(mmsMessageInfoBean.
                    getMessageIdentifier());
            List<File> files = saveMmsAttachments(attachments);
            System.out.println("\tAttachments saved to: " +
                    getFilesListAsString(files));
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        System.out.println("\nApp - Received MMS, stopping notification...");

        System.out.println("\nApp -> Parlay X GW - Sending stop notification request...");
        System.out.println("\tPrinting SOAP message...");
        try {
            stopMmsNotification();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        System.out.println("\nApp - Initiating shutdown...");
        shutDownAsyncronously();
    }

    public void notifyMessageDeliveryReceipt(
            DeliveryInfoBean deliveryInfoBean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
