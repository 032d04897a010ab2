package garvaza.px_spec_v2_1.components.se.examples.rmi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import garvaza.common.CorrelatorGenerator;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;
import garvaza.px_spec_v2_1.components.se.sms_send_service_2_2.SendSmsBean;

/**
 * This class represents an rmi object that is able to register itself in an rmi registry
 * and can be called remotely for getting callbacks from the endpoint part
 * of the application
 * 
 */
public class RmiSmsCallbackListenerImpl extends UnicastRemoteObject implements RmiSmsCallbackListener {

    // Message and address settings
    private BufferedReader inputReader;
    /**
     * These address and message settings are fixed and reused for every SMS sent.
     */
    private String toAddress = "tel:111";
    private String fromNumber = "222";
    private String message = "SMS from backend RMI Server";

    // To access parlay x stuff
    SendSmsBean smsBean;
    CorrelatorGenerator generator;
    Registry registry;

    // Necessary in order to recreate the callback url
    private static String callbackHost;
    private static String callbackProxyHost;
    private static String callbackPort;
    private static String callbackProxyPort;
    private static String callbackPath;

    /**
     * The UnicastRemoteObject constructor exports this object for remote calls, which is why it
     * can throw RemoteException.
     */
    public RmiSmsCallbackListenerImpl() throws RemoteException{
    }

    /**
     * Main method responsible for extracting the settings and starting this remote object
     *
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {

        int port = 0;
        String callbackUrl = null;
        String serviceUrl = null;

        try {

            RandomAccessFile raf = new RandomAccessFile(args[0], "r");
            byte[] propFileBuffer = new byte[(int) raf.length()];
            raf.read(propFileBuffer);
            raf.close();

            // Loads all the settings from the settings-file
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(propFileBuffer));

            // This is the url where the service can be accessed
            serviceUrl = "http://" + properties.getProperty("parlayx.gateway.host") +
                    ":" + properties.getProperty("parlayx.gateway.port") +
                    properties.getProperty("parlayx.gateway.path.sms.send");

            callbackHost = properties.getProperty("callback.host");
            callbackProxyHost = properties.getProperty("callback.proxy.host");
            callbackPort = properties.getProperty("callback.port");
            callbackProxyPort = properties.getProperty("callback.proxy.port");
            callbackPath = properties.getProperty("callback.url");
            // A missing or non-numeric registry port prints usage and exits with status 0, before
            // any remote object is created.
            port = Integer.parseInt(properties.getProperty("rmi.cluster.rmireg.port"));
            callbackUrl = getCallbackUrl();            
        } catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println("Usage: <gateway-url> <callback-host> <callback-proxy-host> <callback-port> <callback-proxy-port> <callback-path> <rmi-registry-port>");
            System.exit(0);
        } catch (NumberFormatException ex) {
            System.out.println("Usage: <gateway-url> <callback-host> <callback-proxy-host> <callback-port> <callback-proxy-port> <callback-path> <rmi-registry-port>");
            System.exit(0);
        }

        System.out.println("Welcome to backend RMI Server");
        System.out.println("This application sends SMS messages and receives delivery status notifications with RMI");

        // Start the remote object by registering it
        RmiSmsCallbackListenerImpl rmiListener = new RmiSmsCallbackListenerImpl();
        // start never returns normally; it loops on console input until "exit".
        rmiListener.start(serviceUrl, callbackUrl, port);
    }

    /**
     * Simple start method that registers the object in the RMI registry with a unique
     * correlator and stands by for a callback
     *
     * @param serviceUrl
     * @param callbackUrl
     * @param port
     * @throws IOException
     */
    public void start(String serviceUrl, String callbackUrl, int port) throws IOException {
        System.out.println("\nApp - Exported RMI callback listener, ready to receive callbacks...");

        // Locate the registry on given port, we need this to publish the rmi-objects
        if(registry == null){
            // getRegistry only builds a local stub and does not contact the registry. A registry
            // that is not running shows up at the first rebind, inside the loop.
            registry = LocateRegistry.getRegistry(port);
            System.out.println("\nApp - Located RMI registry...");
        }

        System.out.println("\nPlease press enter to send SMS or \"exit\" and enter to exit program");
        
        while (true) {
            try {

                String lineIn = readCmdLine();
                // The end of the input ends the program as "exit" does.
                if (lineIn == null || lineIn.equalsIgnoreCase("exit")) {
                    System.out.println("\nApp - Shutting down...");
                    System.exit(0);
                }

                // The send bean and correlator generator are created on the first send and reused.
                // Each send only updates the correlator, addresses and text.
                if(smsBean == null){
                    smsBean = new SendSmsBean(serviceUrl, null, true, callbackUrl, null, null);
                }

                // For each invocation, generate a correlator
                if(generator == null){
                    generator = new CorrelatorGenerator();
                }
                // A fresh correlator per send is the name under which the endpoint's wrapper looks
                // up this listener for that message's notification.
                String corr = generator.getUniqueCorrelator();

                System.out.println("\nApp - Binding this instance as callback listener in the RMI registry for correlator: \"" + corr + "\"...");
                // Binding happens before sending, so a notification that arrives quickly already
                // finds this object. rebind replaces any existing binding with the same name.
                registry.rebind(corr, this);
                System.out.println("\nApp -> Parlay X GW Sending SMS message...");
                List<String> toAddresses = new ArrayList<String>();
                toAddresses.add(toAddress);

                smsBean.setCallbackCorrelator(corr);
                smsBean.setFromAddress(fromNumber);
                smsBean.setMessageText(message);
                smsBean.setToAddresses(toAddresses);
                
                try {
                    smsBean.sendSms();
                } catch (Exception ex) {
                    // No receipt comes for a message that was not sent, so its binding goes now.
                    registry.unbind(corr);
                    throw ex;
                }

                System.out.println("\nApp - SMS message sent, awaiting callback...");

            } catch (ServiceException ex) {
                // Failures are printed and the loop continues, so the user can try another send.
                ex.printStackTrace(System.err);
            } catch (PolicyException ex) {
                ex.printStackTrace(System.err);
            } catch (Exception ex){
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * This method is called as a callback when the parlay x endpoint gets a notification
     * 
     * @param deliveryInfoBean
     * @throws java.rmi.RemoteException
     */
    @Override
    public void notifySmsDeliveryStatus(DeliveryInfoBean deliveryInfoBean) throws RemoteException {

            // Invoked remotely through the endpoint's wrapper, on an RMI thread rather than the
            // console thread.
            System.out.println("\nParlay X GW -> App - Received a new delivery notification:");
            System.out.println("\tCorrelator: " + deliveryInfoBean.getCallbackCorrelator());
            System.out.println("\tAddress: " + deliveryInfoBean.getAddress());
            System.out.println("\tDelivery status: " + deliveryInfoBean.getDeliveryStatus());

            System.out.println();
            // Release the correlator info from the registry
            System.out.println("\nApp - Unbinding this instance from the RMI registry for correlator: " + deliveryInfoBean.getCallbackCorrelator());
            try{
                // Each correlator is unbound after its notification. A later notification with the
                // same correlator is reported by the wrapper as unknown. An already missing
                // binding is only printed here.
                registry.unbind(deliveryInfoBean.getCallbackCorrelator());
            } catch (NotBoundException nbe){
                nbe.printStackTrace(System.err);
            }

            System.out.println();
            System.out.println("\nPlease press enter to send SMS or \"exit\" and enter to exit program");

    }

    /*
     * (non-Javadoc)
     * @see garvaza.px_spec_v2_1.components.common.sms.SmsCallbackListener#notifySmsReception(garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean)
     */
    @Override
    public void notifySmsReception(SmsMessageInfoBean smsMessageInfoBean) throws RemoteException {
        // Incoming SMS messages are not handled in this demo
    }

    /**
     * One reader is created and kept, so input it has already buffered is not lost between reads.
     */
    private String readCmdLine() throws IOException{
        if(inputReader == null){
            inputReader = new BufferedReader(new InputStreamReader(System.in));
        }
        return inputReader.readLine();
    }

    /**
     * Private method to extract/construct the callback url
     *
     * @return
     * @throws UnknownHostException
     */
    private static String getCallbackUrl() throws UnknownHostException {

        String callbackUrl = null;
        if ((callbackProxyHost != null && callbackProxyPort != null) && (!callbackProxyHost.trim().equals("")) && (!callbackProxyPort.trim().equals(""))) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        }else if(callbackHost.equals("localhost")){
            // Only the exact lowercase "localhost" is replaced by this machine's address.
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
        }else{
            callbackUrl = "http://" + callbackHost + ":" + callbackPort;
        }
        callbackUrl = callbackUrl + callbackPath;
        return callbackUrl;
    }


}
