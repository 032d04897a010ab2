/*
 * Runs a command-line client that sends one SMS logo, whose image bytes are read from a file,
 * through a gateway web service and then requests that message's delivery status. main creates the
 * instance and calls readProperties, which loads the settings and the logo bytes, and then calls
 * executeSendSms, which sends and queries. With callbacks enabled, a local endpoint is started and
 * this object registered before the send, and a final status pushed to notifySmsDeliveryStatus
 * starts a delayed shutdown thread. Otherwise, or on any error, executeSendSms exits the process
 * itself.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsLogoBean;

/**
 * Illustrates the following processes:
 *  - Send SMS Logo (with callbacks)
 *  - Get SMS delivery status
 *  - Receive SMS delivery notifications 
 * 
 */
public class RunSendSmsLogo implements SmsCallbackListener {
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    /**
     * Holds one element: the unsplit sms.toaddress value.
     */
    private List<String> toAddresses;
    private String fromAddress;
    /**
     * Full contents of the logo image, read in readProperties and handed to the send bean as they
     * are.
     */
    private byte[] logoFile;
    private boolean enableCallbacks;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;
    private String callbackUrl;
    /**
     * Token file bytes, wrapped in a new ByteArrayInputStream for each request because a consumed
     * stream cannot be reread.
     */
    private byte[] xwssFileBuffer;
    private String callbackCorrelator;
    
    private RunSendSmsLogo() {
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws UnknownHostException, IOException {
        // Anything other than exactly one argument prints usage and returns with no error status.
        if(args != null && args.length==1) {
            RunSendSmsLogo sms = new RunSendSmsLogo();
            sms.readProperties(args);
            sms.executeSendSms();
        } else {
            System.out.println("Usage: <property-file> \n\nExample: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar garvaza.px_spec_v2_1.components.se.examples.RunSendSmsLogo ../../config/px_spec_v2_1/sms.properties");
        }
    }
    
    /**
     * Parses the properties from an in-memory copy of the file, then reads the logo. Keys that are
     * absent yield null, which concatenation writes into the gateway URL as the text null.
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
        String logoFilePath = properties.getProperty("sms.sendlogo.logofile");
        // This example reads its own key, and parseBoolean turns it true only for the text true in
        // any case, so an absent key means no callbacks.
        this.enableCallbacks = Boolean.parseBoolean(properties.getProperty("sms.sendlogo.enable.callbacks"));
        this.callbackHost = properties.getProperty("callback.host");
        this.callbackPort = properties.getProperty("callback.port");
        this.callbackProxyPort = properties.getProperty("callback.proxy.port");
        this.callbackProxyHost = properties.getProperty("callback.proxy.host");
        this.callbackPath = properties.getProperty("sms.callback.url");
        this.toAddresses = new Vector<String>();
        this.toAddresses.add(toAddressesStr);
        // callback.host is needed here unless both proxy settings are non-blank, because
        // getCallbackUrl calls equals on it.
        if(this.enableCallbacks) {
            this.callbackUrl = this.getCallbackUrl();
        }
        byte[] logoBuffer = null;
        // The logo path is required: a null path makes new File throw NullPointerException, and a
        // file that does not exist makes FileInputStream throw FileNotFoundException, both of
        // which propagate out of main.
        File image = new File(logoFilePath);
        FileInputStream reader  = new FileInputStream(image);
        logoBuffer = new byte[(int)image.length()];
        // A single read may return fewer bytes than asked for, so the loop asks again for the
        // remainder at offset n. If a 5000-byte file returns 4096 bytes first, the next call asks
        // for 904 at offset 4096, and the loop ends when n reaches 5000.
        for (int n=0; n<image.length(); ) {
            n += reader.read(logoBuffer, n, (int)image.length()-n);
        }
        reader.close();
        this.logoFile = logoBuffer;
    }
    
    /**
     * Callback setup comes before the send so that a notification arriving right after it finds a
     * registered listener.
     */
    private void executeSendSms() {
        try {
            // Unlike the text example, this reads the token file on every call, with no check for
            // an existing buffer.
            this.readXwssFile();
            if(this.enableCallbacks) {
                //Get a unique correlator.
                CorrelatorGenerator gen = new CorrelatorGenerator();
                // Passed to the logo bean both in its constructor and through
                // setCallbackCorrelator. It stays null when callbacks are off.
                this.callbackCorrelator = gen.getUniqueCorrelator();
                //Start the call back endpoint.
                System.out.println("\nApp - Setting up callbacks...");
                System.out.println("\tStarting SMS callback endpoint...");
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                wsEndpointHandler.startEndpoint(this.callbackUrl, new SmsCallbackWSEndpointImpl());
                //Register the wsListenerInstance.
                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                // Makes notifications received by the endpoint reach notifySmsDeliveryStatus on
                // this object.
                registry.registerWsListenerInstance(this);
            }
            //Send the SMS.
            System.out.println("\nApp -> Parlay X GW - Sending SMS logo...");
            System.out.println("\tPrinting SOAP message...");
            String messageId = sendSmsLogo();
            System.out.println("\tSMS logo sent, message ID was: " + messageId);
            //Request delivery status.
            System.out.println("\nApp -> Parlay X GW - Requesting delivery status...");
            System.out.println("\tPrinting SOAP message...");
            String deliveryStatus = requestDeliveryStatus(messageId);
            System.out.println("\tDelivery status was: " + deliveryStatus);
            //Now shutdown.
            if(this.enableCallbacks) {
                // No exit here: the shutdown thread started by a final status ends the process
                // instead.
                System.out.println("\nApp - Waiting for delivery status callback...");
            } else {
                System.out.println("\nApp - Quitting...");
                System.exit(0);
            }
        } catch (ServiceException ex) {
            // Errors are printed and not rethrown, and end the program, which a started callback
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
     * Builds a new logo bean per call from the gateway URL, a fresh token stream, the callback
     * settings, the addresses and the image bytes, and returns the gateway's message ID for the
     * status query.
     */
    private String sendSmsLogo() throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);
        SendSmsLogoBean send = new SendSmsLogoBean(this.parlayxGatewayUrl, xwssInputStream, this.enableCallbacks, this.callbackUrl, this.callbackCorrelator, null);
        send.setFromAddress(this.fromAddress);
        send.setToAddresses(this.toAddresses);
        send.setLogoFile(this.logoFile);
        send.setCallbackCorrelator(callbackCorrelator);
        send.sendSmsLogo();
        return send.getMessageId();
    }
    
    private String requestDeliveryStatus(String messageId) throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);
        GetSmsDeliveryStatusBean request = new GetSmsDeliveryStatusBean(this.parlayxGatewayUrl, xwssInputStream, null);
        request.setMessageId(messageId);
        request.requestSmsDeliveryStatus();
        List<DeliveryInfoBean> delInfoList = request.getDeliveryInfo();
        // Reports only the first delivery entry. An empty list throws IndexOutOfBoundsException,
        // which executeSendSms handles as a generic failure.
        return delInfoList.get(0).getDeliveryStatus().toString();
    }
    
    /**
     * Base address priority: proxy host and port when both are non-blank, which means
     * callback.port is ignored; then this machine's IP address when the host is exactly localhost;
     * then the configured host and port. The callback path is appended after whichever base is
     * chosen.
     */
    private String getCallbackUrl() throws UnknownHostException {
        String callbackUrl = null;
        if(this.callbackProxyHost != null && this.callbackProxyPort != null && !this.callbackProxyHost.trim().equals("") && !this.callbackProxyPort.trim().equals("") ){
            callbackUrl = "http://"+this.callbackProxyHost + ":" + this.callbackProxyPort;
        } else if(this.callbackHost.equals("localhost")) {
            // localhost is swapped for this host's IP address because the name would resolve to
            // the gateway's own machine on its side.
            callbackUrl = "http://"+InetAddress.getLocalHost().getHostAddress() + ":" + this.callbackPort;
        } else {
            callbackUrl = "http://"+this.callbackHost + ":" + this.callbackPort;
        }
        callbackUrl = callbackUrl + this.callbackPath;
        return callbackUrl;
    }
    
    /**
     * Replaces xwssFileBuffer with the whole token file, sized from its length.
     */
    private void readXwssFile() throws IOException {
        InputStream xwssInputStream = null;
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int)raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();

    }

    /**
     * Prints a notice and ignores both the correlator and the message.
     */
    public void notifySmsReception(String correlator, SmsMessageInfoBean smsMessage) {
        //This mehtod has nothing to do with this example...
        System.out.println("Received an SMS message!");
    }
    
    /**
     * Runs on a separate thread so the triggering notification call returns before the endpoint is
     * stopped. After a one-second pause, which still goes ahead if interrupted, the thread
     * unregisters this listener, stops the endpoint at callbackUrl and exits with status 0. An
     * exception from either step prints a trace and skips the exit.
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
                    registry.unregisterWsListenerInstance(RunSendSmsLogo.this);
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
        // These four statuses are the final ones. Any other status is only printed, and the app
        // keeps waiting.
        if(deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL) || 
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE) || 
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED) ||
           deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
           //Status is final, shutdown endpoint.
           System.out.println("\nApp - Delivery status: " + deliveryInfoBean.getDeliveryStatus() + " is final, initiating shutdown...");
           this.shutDownAsyncronously();
        }
    }

    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
