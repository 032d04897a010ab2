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
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsRingtoneBean;

/**
 * An example program on how to send SMS Ringtones from a JavaSE application.
 * <pre>
 * A user should modify the properties file in the config directory before
 * running the example client.
 * Parlay X gateway host, port, login, password, services url's and
 * including wssecurity information.
 * Values added to a list of destination addresses and from address
 * of the message to be sent through Parlay X gateway to a specified callback
 * Url host, port and path to be used in the example.
 * </pre>
 * @see
 * garvaza/px_spec_v2_1/components/se/sms_send_service_2_2/SendSmsRingtoneBean.java
 */
public class RunSendSmsRingtone implements SmsCallbackListener {

    // Attributes that are intitialised from the properties file.
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private List<String> toAddresses;
    private String fromAddress;
    private String ringtoneString;
    private boolean enableCallbacks;
    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private String callbackProxyHost;

    // Internal vars that are inferred or user-generated.
    private String callbackUrl;
    private byte[] xwssFileBuffer;
    private String callbackCorrelator;

    // Constructor
    private RunSendSmsRingtone() {}

    /**
     * Program entry point.
     */
    public static void main(String[] args) throws UnknownHostException, IOException {
        // Exactly one argument, the properties file path, is accepted. Anything else prints usage
        // and returns without sending.
        if( args == null || args.length != 1 ) {
            System.out.println("Usage: <property-file> \n\n" +
                               "Example: java -cp "+
						       "dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;"+
						       "dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar "+
						       "garvaza.px_spec_v2_1.components.se.examples.RunSendSmsRingtone "+
                               "../../config/px_spec_v2_1/sms.properties" );
            return;
        }
        RunSendSmsRingtone sms = new RunSendSmsRingtone();
        // Read in properties given a path.
        sms.readProperties(args);
        // Firsty execute the send request, any exceptions will have been
        // printed out to the console window and the application will exit
        // on execution's failure.
        sms.executeSendSms();
    }

    /**
     * Reads the parmeters out of specified properties file.
     */
    private void readProperties(String[] args)
          throws UnknownHostException, FileNotFoundException, IOException {
        // read properties from file
        RandomAccessFile raf = new RandomAccessFile(args[0],"r");
        // Read properties into a buffer.
        byte[] propFileBuffer = new byte[(int)raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        // Set-up a properties instance using the buffer
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));
        // Interrogate the set-up properties instance for various details
        parlayxGatewayUrl = "http://" +
                            properties.getProperty("parlayx.gateway.host")+":"+
                            properties.getProperty("parlayx.gateway.port")+
                            properties.getProperty("parlayx.gateway.path.sms.send");
        xwssFilePath = properties.getProperty("xwss.username.token.file");
        String toAddressesStr = properties.getProperty("sms.toaddress");
        fromAddress = properties.getProperty("sms.fromaddress");
        String ringtoneFilePath = properties.getProperty("sms.sendringtone.ringtonefile");
        // Boolean.parseBoolean gives true only for "true" in any case. A missing key or any other
        // text leaves callbacks off.
        enableCallbacks = Boolean.parseBoolean(properties.getProperty("sms.sendringtone.enable.callbacks"));

        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("sms.callback.url");
        
        // The whole sms.toaddress value becomes one list entry and is not split on commas. A
        // missing key gives a list holding a single null.
        toAddresses = new Vector<String>();
        toAddresses.add(toAddressesStr);

        // This must run after the callback fields above are read, because getCallbackUrl uses
        // them. It runs only when callbacks are enabled; callback.host must then be set unless both
        // proxy values are non-blank, because it is dereferenced in that case.
        if (enableCallbacks) {
            callbackUrl = getCallbackUrl();
        }
        
        // get ringtone as a string
        byte[] ringtoneBuffer = null;
        File ringtone = new File(ringtoneFilePath);
        FileInputStream reader = new FileInputStream(ringtone);
        ringtoneBuffer = new byte[(int) ringtone.length()];
        // A read may return fewer bytes than requested, so reading continues from the running
        // offset until the file length is reached.
        for (long totalRead = 0; totalRead < ringtone.length(); totalRead +=
        		reader.read(ringtoneBuffer, (int) totalRead, (int) ringtone.length()
        				- (int) totalRead))
        	;
        reader.close();
        // The bytes are decoded with the platform default charset.
        ringtoneString = new String(ringtoneBuffer);
    }

    /**
     * Sequentially excutes the ParlayX Send SMS Ringtone and ParlayX GetSMSDeliveryRequest
     * requests. Asynchronously receives the delivery status notifications.
     */
    private void executeSendSms() {
        try {

            // Read in wss file.
            readXwssFile();

            // Setup all the callback aspects here.
            if( enableCallbacks ) {
                // Get ourselves a unique correlator
                CorrelatorGenerator gen = new CorrelatorGenerator();
                // The correlator is only generated when callbacks are on. Otherwise null is passed
                // to the send bean.
                callbackCorrelator = gen.getUniqueCorrelator();

                System.out.println("\nApp - Setting up callbacks...");
                System.out.println("\tStarting SMS callback endpoint...");
                // Start up the endpoint
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                // The endpoint is started and the listener registered before the send, so a
                // notification that arrives right after sendSmsRingtone can be delivered.
                wsEndpointHandler.startEndpoint(callbackUrl, new SmsCallbackWSEndpointImpl());
                System.out.println("\tRegistering callback listener...");
                // Register ouselves as being interested in callback events
                WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
                registry.registerWsListenerInstance(this);
            }
            
            System.out.println("\nApp -> Parlay X GW - Sending SMS ringtone...");
            System.out.println("\tPrinting SOAP message...");

            String messageId = sendSmsRingtone();

            System.out.println("\tSMS logo sent, message ID was: " + messageId);

            System.out.println("\nApp -> Parlay X GW - Requesting delivery status...");
            System.out.println("\tPrinting SOAP message...");

            String deliveryStatus = requestDeliveryStatus(messageId);

            System.out.println("\tDelivery status was: "+deliveryStatus);

            // With callbacks on, the process is not ended here. It ends in shutDownAsyncronously
            // once a final status arrives. Without callbacks, exit is forced.
            if( enableCallbacks ) {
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
     * Utilises the SendSmsRingtoneBean to send a SMS ringtone to the list of
     * To Addresses.
     */
    private String sendSmsRingtone() throws ServiceException, PolicyException {

        // Setup the xwss file
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        // Setup the bean
        SendSmsRingtoneBean send = new SendSmsRingtoneBean(
            parlayxGatewayUrl,
            xwssInputStream,
            enableCallbacks,
            callbackUrl,
            callbackCorrelator,
            null);

        // Set our addresses and the ringtone we want to send.
        send.setFromAddress(fromAddress);
        send.setToAddresses(toAddresses);
        send.setRingtoneString(ringtoneString);
        send.setCallbackCorrelator(callbackCorrelator);

        // Send it through to the Parlay X gateway and store its TxId.
        send.sendSmsRingtone();
        String messageId = send.getMessageId();

        return messageId;
    }

    /**
     * Requests the delivery status of the passed in messageId through use of
     * the GetSMSDeliveryStatusBean.
     */
    private String requestDeliveryStatus(String messageId)
          throws ServiceException, PolicyException {

        /// Setup the xwss file
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        // Setup the GetSMSDeliveryStatus bean.
        GetSmsDeliveryStatusBean request = new GetSmsDeliveryStatusBean(
            parlayxGatewayUrl,
            xwssInputStream,
            null);

        // The transaction id from the above sent SOAP message.
        request.setMessageId(messageId);
        // Make the request to Parlay X gateway.
        request.requestSmsDeliveryStatus();

        // Get out the delivery status.
        List<DeliveryInfoBean> delInfoList = request.getDeliveryInfo();
        
        // Only the first entry's status is returned. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return delInfoList.get(0).getDeliveryStatus().toString();
    }

    /**
     * Retrieve the callback URL by using the callback host and the callback port.
     */
    private String getCallbackUrl()
          throws UnknownHostException {
        String callbackUrl = null;
        // If we have set optional callback proxy host and port, assume
        // these are the values to be used for the callback.
        if(  callbackProxyHost != null &&
             callbackProxyPort != null &&
             !callbackProxyHost.trim().equals("") &&
             !callbackProxyPort.trim().equals("") ) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        } else if ( callbackHost.equals("localhost") ) {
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
    private void readXwssFile()
          throws IOException {
         // Read in bytes from the xwss file path.
        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        // The buffer is sized to the file length cast to int and is reused by every request.
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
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
                // This work runs on its own thread so that the notification handler can return and
                // its reply can go out before the endpoint is stopped. An interrupt only shortens
                // the wait.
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
                    registry.unregisterWsListenerInstance(RunSendSmsRingtone.this);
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

    /**
     * Will be called when a delivery status callback is received to the physical
     * endpoint.
     */
    @Override
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfoBean)
            throws Exception {
        System.out.println("\nParlay X GW -> App - Received a new SMS delivery status notification");
        System.out.println("\tDelivery Status was: "+deliveryInfoBean.getDeliveryStatus());

        // A series of possible departure points if the wait for a delivery
        // status is no longer required.
        if(deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERED_TO_TERMINAL)
            || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_IMPOSSIBLE)
            || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_NOTIFICATION_NOT_SUPPORTED)
            || deliveryInfoBean.getDeliveryStatus().equals(DeliveryStatus.DELIVERY_UNCERTAIN)) {
            System.out.println("\nApp - Delivery status: "+deliveryInfoBean.getDeliveryStatus()+" is final, initiating shutdown...");
            shutDownAsyncronously();
        }
    }

    /**
     * Will be called when a SMS Reception callback is received to the physical endpoint.
     */
    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean) throws Exception {
        // SMS reception is not handled by this example.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
