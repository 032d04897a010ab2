/*
 * Runs a command-line client that reads a properties file, sends one text SMS through a gateway
 * web service, and then asks the same gateway for that message's delivery status. main builds the
 * instance, readProperties fills its fields, and executeSendSms drives the rest, so readProperties
 * must run first. When callbacks are enabled, a local web service endpoint is started at the
 * computed callback URL and this object is registered as a listener before the send, so that
 * notifySmsDeliveryStatus can receive status pushes. A final status then starts a delayed shutdown
 * thread. Without callbacks, or on any error, the process exits directly from executeSendSms.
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
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint.SmsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.GetSmsDeliveryStatusBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;

/**
 * Illustrates the following processes:
 *  - Send SMS (with callbacks)
 *  - Get SMS delivery status
 *  - Receive SMS delivery notifications 
 * 
 */
public class RunSendSms implements SmsCallbackListener {
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    /**
     * Always holds exactly one element: the whole sms.toaddress value as read, with no splitting
     * into separate numbers.
     */
    private List<String> toAddresses;
    private String fromAddress;
    private String messageText;
    /**
     * When false, no endpoint is started, and callbackUrl and callbackCorrelator stay null and are
     * passed to the send bean as null.
     */
    private boolean enableCallbacks;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    /**
     * Computed once in readProperties and used again at shutdown to stop the endpoint, so start
     * and stop use the same string.
     */
    private String callbackUrl;
    /**
     * The token file is kept as bytes so each request can wrap it in its own fresh
     * ByteArrayInputStream, because a stream consumed by one request cannot be read again by the
     * next.
     */
    private byte[] xwssFileBuffer;
    private String callbackCorrelator;
    
    /**
     * Only main creates instances, and readProperties sets the fields afterwards.
     */
    private RunSendSms() {
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the properties file path, is accepted. Any other count only prints
        // usage and returns normally.
        if(args != null && args.length==1) {
            RunSendSms sms = new RunSendSms();
            sms.readProperties(args);
            sms.executeSendSms();
        } else {
            System.out.println("Usage: <property-file> \n\nExample: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar garvaza.px_spec_v2_1.components.se.examples.RunSendSms ../../config/px_spec_v2_1/sms.properties");
        }
    }
    
    /**
     * Loads the whole file into an array sized by its length, then parses it with Properties.load.
     * A missing key comes back as null, and string concatenation turns it into the text null
     * inside the gateway URL.
     */
    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        //Read the properties file.
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        byte[] propFileBuffer = new byte[(int)raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));
        //Retrieve the properties.
        this.parlayxGatewayUrl = "http://"+properties.getProperty("parlayx.gateway.host") +
                ":" +  properties.getProperty("parlayx.gateway.port") + 
                properties.getProperty("parlayx.gateway.path.sms.send");
        this.xwssFilePath = properties.getProperty("xwss.username.token.file");
        String toAddressesStr = properties.getProperty("sms.toaddress");
        this.fromAddress = properties.getProperty("sms.fromaddress");
        this.messageText = properties.getProperty("sms.send.messagetext");
        // Boolean.parseBoolean yields true only for the text true, ignoring case, so a missing key
        // or any other value disables callbacks.
        this.enableCallbacks = Boolean.parseBoolean(properties.getProperty("sms.send.enable.callbacks"));
        this.callbackHost = properties.getProperty("callback.host");
        this.callbackPort = properties.getProperty("callback.port");
        this.callbackProxyPort = properties.getProperty("callback.proxy.port");
        this.callbackProxyHost = properties.getProperty("callback.proxy.host");
        this.callbackPath = properties.getProperty("sms.callback.url");
        this.toAddresses = new Vector<String>();
        this.toAddresses.add(toAddressesStr);
        // The callback URL is built only when callbacks are on. getCallbackUrl needs callback.host
        // to be set whenever no proxy host and port are configured, because it calls equals on it.
        if(this.enableCallbacks) {
            this.callbackUrl = this.getCallbackUrl();
        }
    }
    
    /**
     * The token bytes are loaded first, and the endpoint is started and the listener registered
     * before the send, so a notification that arrives right after the send already finds a
     * listener.
     */
    private void executeSendSms() {
        try {
            // The token file is read only while no buffer is held yet.
            if(xwssFileBuffer == null) { readXwssFile(); }
            if(this.enableCallbacks) {
                //Get a unique correlator.
                CorrelatorGenerator gen = new CorrelatorGenerator();
                // The same correlator reaches the send bean twice: through its constructor and
                // through setCallbackCorrelator.
                this.callbackCorrelator = gen.getUniqueCorrelator();
                //Start the call back endpoint.
                System.out.println("\nApp - Setting up callbacks...");
                System.out.println("\tStarting SMS callback endpoint...");
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                wsEndpointHandler.startEndpoint(this.callbackUrl, new SmsCallbackWSEndpointImpl());
                //Register the wsListenerInstance.
                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                // Registration is what routes notifications from the endpoint to
                // notifySmsDeliveryStatus on this object.
                registry.registerWsListenerInstance(this);
            }
            //Send the SMS.
            System.out.println("\nApp -> Parlay X GW - Sending SMS...");
            System.out.println("\tPrinting SOAP message...");
            String messageId = sendSms();
            System.out.println("\tSMS sent, message ID was: " + messageId);
            //Request delivery status.
            System.out.println("\nApp -> Parlay X GW - Requesting delivery status...");
            System.out.println("\tPrinting SOAP message...");
            String deliveryStatus = requestDeliveryStatus(messageId);
            System.out.println("\tDelivery status was: " + deliveryStatus);
            //Now shutdown.
            if(this.enableCallbacks) {
                // The method returns here without calling exit, and the process is ended later by
                // the shutdown thread that a final status starts.
                System.out.println("\nApp - Waiting for delivery status callback...");
            } else {
                System.out.println("\nApp - Quitting...");
                System.exit(0);
            }
        } catch (ServiceException ex) {
            // Failures are printed, not rethrown, and end the program, which a started callback
            // endpoint would otherwise keep running.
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
     * Builds a new bean per call from the gateway URL, a fresh stream over the token bytes and the
     * callback settings. It returns the message ID that the gateway assigned, which
     * requestDeliveryStatus then queries.
     */
    private String sendSms() throws ServiceException, PolicyException {
        SendSmsBean send = new SendSmsBean(this.parlayxGatewayUrl, new ByteArrayInputStream(this.xwssFileBuffer), this.enableCallbacks, this.callbackUrl, this.callbackCorrelator, null);
        send.setFromAddress(this.fromAddress);
        send.setToAddresses(this.toAddresses);
        send.setMessageText(this.messageText);
        send.setCallbackCorrelator(callbackCorrelator);
        send.sendSms();
        return send.getMessageId();
    }
    
    private String requestDeliveryStatus(String messageId) throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);
        GetSmsDeliveryStatusBean request = new GetSmsDeliveryStatusBean(this.parlayxGatewayUrl, xwssInputStream, null);
        request.setMessageId(messageId);
        request.requestSmsDeliveryStatus();
        List<DeliveryInfoBean> delInfoList = request.getDeliveryInfo();
        // Only the first delivery entry is reported, and toAddresses holds a single element. An
        // empty list throws IndexOutOfBoundsException, which executeSendSms catches as a generic
        // failure.
        return delInfoList.get(0).getDeliveryStatus().toString();
    }
    
    private String getCallbackUrl() throws UnknownHostException {
        String callbackUrl = null;
        if(this.callbackProxyHost != null && this.callbackProxyPort!=null && !this.callbackProxyHost.trim().equals("") && !this.callbackProxyPort.trim().equals("") ){
            callbackUrl = "http://"+this.callbackProxyHost + ":" + this.callbackProxyPort;
        } else if(this.callbackHost.equals("localhost")) {
            // The literal name localhost, resolved on the gateway's side, would name the gateway's
            // own machine, so the IP address of this host is sent instead.
            callbackUrl = "http://"+InetAddress.getLocalHost().getHostAddress() + ":" + this.callbackPort;
        } else {
            callbackUrl = "http://"+this.callbackHost + ":" + this.callbackPort;
        }
        callbackUrl = callbackUrl + this.callbackPath;
        return callbackUrl;
    }
    
    private void readXwssFile() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int)raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }
    
    /**
     * Shutdown runs on a new thread so the notification call that triggered it can return first.
     * The thread waits one second, unregisters this listener, stops the endpoint at callbackUrl
     * and exits with status 0. An interrupted sleep is ignored and shutdown goes on. If
     * unregistering or stopping throws, the trace is printed and System.exit is never reached.
     */
    private void shutDownAsyncronously() {
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) { }
                try {
                    System.out.println("\nApp - Shutting down...");
                    //Unregister the listener and shutdown.
                    System.out.println("\tUnregistering callback listener...");
                    WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                    registry.unregisterWsListenerInstance(RunSendSms.this);
                    System.out.println("\tStopping endpoint...");
                    WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                    wsEndpointHandler.stopEndpoint(callbackUrl);
                    //quit
                    System.out.println("\tQuitting...");
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
            
        });
        t.start();
    }

    @Override
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfoBean) throws Exception {
        System.out.println("\nParlay X GW -> App - Received a new SMS delivery status notification");
        System.out.println("\tDelivery Status was: " + deliveryInfoBean.getDeliveryStatus());
        // Only these four statuses count as final. Any other status is printed and the app keeps
        // waiting for a later notification.
        if(deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL) || 
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE) || 
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED) ||
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
           //Status is final, shutdown endpoint.
           System.out.println("\nApp - Delivery status: " + deliveryInfoBean.getDeliveryStatus() + " is final, initiating shutdown...");
           this.shutDownAsyncronously();
        }
    }

    /**
     * Incoming messages are only announced, and the bean's contents are ignored.
     */
    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean) throws Exception {
        //Has nothing to do with this example..
        System.out.println("Received an SMS message!");
    }
}
