package garvaza.px_spec_v2_1.components.se.examples.rmi;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import garvaza.common.WsEndpointHandler;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.se.sms_notification_service_2_2.endpoint.SmsCallbackWSEndpointImpl;

/**
 * This class is responsible for starting the endpoint part of the web service termination application
 * 
 */
public class EndpointStarter {

    private static String port;
    private static String host;
    private static String path;

    /**
     * Start the application and the endpoint
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            System.out.println("Welcome to the Web Service Termination Application" );
            System.out.println("This application sets up a web service endpoint and redirects incoming callbacks to the correct backend application using RMI");

            String endpointUrl = null;
            int rmiPort = 0;
           try {
         
                // args[0] is the path of a properties file. Without it, the
                // ArrayIndexOutOfBoundsException handler prints usage and exits with status 0.
                RandomAccessFile raf = new RandomAccessFile(args[0], "r");
                byte[] propFileBuffer = new byte[(int) raf.length()];
                raf.read(propFileBuffer);
                raf.close();
            
                Properties properties = new Properties();
                properties.load(new ByteArrayInputStream(propFileBuffer));
                host = properties.getProperty("callback.host");
                port = properties.getProperty("callback.port");
                path = properties.getProperty("callback.url");
                // callback.host must be present, since getEndpointUrl calls a method on it.
                // Otherwise the exception reaches the outer handler, which only prints it.
                endpointUrl = getEndpointUrl();
                // A missing or non-numeric rmi.cluster.rmireg.port makes parseInt throw
                // NumberFormatException, which prints usage and exits with status 0.
                rmiPort = Integer.parseInt(properties.getProperty("rmi.cluster.rmireg.port"));
            } catch(ArrayIndexOutOfBoundsException ex) {
                System.out.println("Usage: <callback-url> <rmi-registry-port>");
                System.exit(0);
            } catch (NumberFormatException ex) {
                System.out.println("Usage: <callback-url> <rmi-registry-port>");
                System.exit(0);
            }

            // Since the endpoint needs to find the correct rmi registry, we store its port in the
            // RMI-listener wrapper class
            SmsCallbackListenerRmiWrapper.port = rmiPort;

            // Register the rmi wrapper class with the endpoint register
            WsListenerRegistry registry = WsListenerRegistryFactory.getWsListenerRegistry();
            registry.registerWsListenerByClassName(SmsCallbackListenerRmiWrapper.class.getName());
            
            // Use this endpoint handler to start a web service endpoint
            WsEndpointHandler wsHandler = new WsEndpointHandler();
            // The wrapper's static port is set before the endpoint starts, because the wrapper
            // reads it when the first callback arrives.
            wsHandler.startEndpoint(endpointUrl, new SmsCallbackWSEndpointImpl());
            System.out.println("\nApp - Endpoint started, ready to receive callbacks...");

        } catch (Exception ex) {
            // Any other failure is printed and main returns without an endpoint.
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Private method to extract/construct the endpoint url
     *
     * @return
     * @throws UnknownHostException
     */
    private static String getEndpointUrl() throws UnknownHostException {

        String url = null;
        if(host.equalsIgnoreCase("localhost")){
            url = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + port;
        }else{
            url = "http://" + host + ":" + port;
        }
        return url + path;
    }
}
