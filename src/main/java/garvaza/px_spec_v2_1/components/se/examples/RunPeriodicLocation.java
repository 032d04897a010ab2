package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import garvaza.common.CorrelatorGenerator;
import garvaza.common.WsEndpointHandler;
import garvaza.common.exception.ListenerNotFoundException;
import garvaza.common.listener.registry.WsListenerRegistry;
import garvaza.common.listener.registry.WsListenerRegistryFactory;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;
import garvaza.px_spec_v2_1.components.common.TimeMetrics;
import garvaza.px_spec_v2_1.components.common.tl.Criteria;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.TlCallbackListener;
import garvaza.px_spec_v2_1.components.common.tl.TlServiceErrorInfoBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StartPeriodicNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StopPeriodicNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_service_2_2.endpoint.TlCallbackWSEndpointImpl;

/**
 * Use case for the TL PeriodicLocation operations.
 */
public class RunPeriodicLocation implements TlCallbackListener{

    
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private String notificationAddress;
    private int requestedAccuracy;
    private TimeMetric frequency;
    private TimeMetric duration;
    private String callbackUrl;
    private byte[] xwssFileBuffer;
    private String callbackCorrelator;

    private String callbackHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackProxyHost;
    private String callbackPath;

    
    // Start here
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the property file path, is accepted. Anything else only prints the
        // usage text.
        if (args != null && args.length==1) {
            RunPeriodicLocation pl = new RunPeriodicLocation();
             
            // First, read properties from file
            pl.readProperties(args);
            
            // Second, use case for executing a start periodic location notification operation. 
            // Callbacks are delivered each time asynchronously to RunPeriodicLocation instance. 
            pl.executePl();
            
        } else {
            System.out.println("Usage: <property-file> \n\n" +
                    "Example: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar garvaza.px_spec_v2_1.components.se.examples.RunPeriodicLocation ../../config/px_spec_v2_1/tl.properties");
        }
        
    }
    
    /**
     * Reads the property file.
     *
     * @param args File name for the property file
     * @throws UnknownHostException in case of unknown host in properties
     * @throws FileNotFoundException in case property file is not found
     * @throws IOException in case any I/O problem
     */
    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        
        // Reading property file into a byte array
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        // The whole file is loaded into memory first. The int cast assumes the file is smaller
        // than 2 GB.
        byte[] propFileBuffer = new byte[(int)raf.length()];
        raf.read(propFileBuffer);
        raf.close();
         
        // Loading properties from input stream      
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));
   
        // Parlay x gateway url for the TL notification manager
        parlayxGatewayUrl = "http://" + 
        properties.getProperty("parlayx.gateway.host") + ":" +
        properties.getProperty("parlayx.gateway.port") +
        properties.getProperty("parlayx.gateway.path.tl.notification.manager");
        
        // xwss file path
        xwssFilePath = properties.getProperty("xwss.username.token.file");
        
        // Callback host 
        callbackHost = properties.getProperty("callback.host");

        // Callback port
        callbackPort  = properties.getProperty("callback.port");
        
        // Callback proxy port
        callbackProxyPort  = properties.getProperty("callback.proxy.port");
        
        // Callback proxy host 
        callbackProxyHost = properties.getProperty("callback.proxy.host");
         
        // Callback path
        callbackPath = properties.getProperty("tl.callback.path");

        // Notification address
        notificationAddress = properties.getProperty("tl.notificationaddress");
        
		
        // A missing or non-numeric value throws NumberFormatException, and a metric name that does
        // not match a TimeMetrics constant makes valueOf throw. Either one ends the run before the
        // endpoint starts.
        requestedAccuracy = Integer.parseInt(properties.getProperty("tl.requestedaccuracy"));
        
        
        frequency = new TimeMetric();
        frequency.setUnits(Integer.parseInt(properties.getProperty("tl.frequency.units")));
        frequency.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.frequency.metric")));
        
          duration = new TimeMetric();
        duration.setUnits(Integer.parseInt(properties.getProperty("tl.duration.units")));
        duration.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.duration.metric")));
        

        // Get callback URL. 
        // First, check if callback proxy host and port are set. If they are, use the to build the callback url. 
        // If not, check the localhost flag to decide which address to use. 
        callbackUrl = getCallbackUrl();

    }
    
    
    /**
     * Executes the use case for the TL function.
     */
    private void executePl() {
        
        try {
           
            // Reads the xwss file
            readXwssFile();
            
            // Generate unique correlator
            CorrelatorGenerator gen = new CorrelatorGenerator();
            // The generated correlator is sent with the start request and reused by
            // stopNotification. It is the only value that ties the two requests to the same
            // subscription.
            callbackCorrelator = gen.getUniqueCorrelator();

            System.out.println("\nApp - Setting up callbacks...");

            System.out.println("\tStarting terminal location callback endpoint...");
            
            // Now, start TL callback endpoint
            WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
            // The endpoint is started and this listener registered before the start request is
            // sent, so a notification that arrives right after the request has a receiver.
            wsEndpointHandler.startEndpoint(callbackUrl, new TlCallbackWSEndpointImpl());
            
            System.out.println("\tRegistering callback listener...");
            
            // Register listener
            WsListenerRegistry listenerRegistry = WsListenerRegistryFactory.getWsListenerRegistry();
            listenerRegistry.registerWsListenerInstance(this);
          
            System.out.println("\nApp -> Parlay X GW - Sending start periodic notification request...");
            System.out.println("\tPrinting SOAP message...");
            
            // Once the request is accepted, the method returns. All further output comes from the
            // asynchronous callbacks below, and locationEnd triggers shutdown.
            startNotification();
            
            System.out.println("\nApp - Waiting for terminal status callback for terminal: " + notificationAddress + "...");
            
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
        }catch(Exception e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
        
    }

    
    /**
     * Requests the start periodic notification from the Parlay X gw.
     *
     * @throws MalformedURLException in case of malformed URL address
     * @throws ServiceException in case of service fault
     * @throws PolicyException in case of policy fault
     */
    private void startNotification() throws MalformedURLException, ServiceException, PolicyException {

        // Each request gets a new stream over the token bytes that were read once, starting at the
        // first byte.
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        StartPeriodicNotificationBean starter = new StartPeriodicNotificationBean(parlayxGatewayUrl, xwssInputStream, callbackUrl, callbackCorrelator, null);
        starter.setCallbackCorrelator(callbackCorrelator);
        starter.setDuration(duration);
        starter.setFrequency(frequency);
        starter.setRequestedAccuracy(requestedAccuracy);
        // Only the one configured address is subscribed.
        List<String> addresses = new  ArrayList<String>();
        addresses.add(notificationAddress);
        starter.setNotificationAddresses(addresses);
        starter.startNotification();
    }

    
    /**
     * Requests the stop periodic notification from the Parlay X gw. 
     *
     * @throws MalformedURLException in case of malformed URL address
     * @throws ServiceException in case of service fault
     * @throws PolicyException in case of policy fault
     */
    private void stopNotification() throws MalformedURLException, ServiceException, PolicyException {
        
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
        StopPeriodicNotificationBean stopper = new StopPeriodicNotificationBean(parlayxGatewayUrl, xwssInputStream, null);
        stopper.setCallbackCorrelator(callbackCorrelator);
        stopper.stopNotification();

    }

    
    /**
     * Reads the xwss file.
     *
     * @throws IOException in case any I/O problem
     */
    private void readXwssFile() throws IOException {

        RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer  = new byte[(int)raf.length()];
        raf.read(xwssFileBuffer);
        raf.close(); 
    }
    
    
    
     
    /**
     * Builds the callback URL from properties. 
     * First, check if callback proxy host and port are set. If they are, use the to build the callback url. 
     * If not, check the localhost flag to decide which address to use. 
     *
     * @return the Callback URL
     * @throws UnknownHostException in case of unknown host in properties
     */
    private String getCallbackUrl() throws UnknownHostException {

        String callbackUrl = null;

        // The proxy address is used only when both proxy host and proxy port are set and not
        // blank; whitespace-only values count as unset. The proxy branch uses the proxy port, not
        // callback.port.
        if (callbackProxyHost != null && callbackProxyPort != null && !callbackProxyHost.trim().equals("") && !callbackProxyPort.trim().equals("")) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        } else if (callbackHost.equals("localhost")) {
            // Only the exact text "localhost" is replaced, by this machine's address from
            // InetAddress.getLocalHost(), which can throw UnknownHostException. A loopback name
            // would not lead back to this machine from the gateway.
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
        } else{
            callbackUrl = "http://" + callbackHost + ":" + callbackPort;
        }

        callbackUrl += callbackPath;

        return callbackUrl;
    }
    
       
    /**
     * Asyncronous demo shutdown (Used to allow SOAP/Http exchange to terminate correctly).
     */
    private void shutDownAsyncronously() {
        
        // Demo shudown is performed asyncronously to allow Http exchange to terminate correctly.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                
                // Wait until SOAP response is delivered back to the gw. This is required to avoid http connection errors.
                try {
                    // The one second delay lets the reply to the locationEnd callback reach the
                    // gateway before the endpoint stops and the process exits. An interrupt only
                    // shortens the wait.
                    Thread.sleep(1000);
                } catch(InterruptedException ex) { 
                }
                
                try {
                    System.out.println("\nApp - Shutting down...");
                    
                    System.out.println("\tUnregistering callback listener...");
                    WsListenerRegistry listenerRegistry = WsListenerRegistryFactory.getWsListenerRegistry();
                    try {
                         // An already unregistered listener does not stop the shutdown.
                         listenerRegistry.unregisterWsListenerInstance(RunPeriodicLocation.this);
                    } catch (ListenerNotFoundException ex) {
                    }
                   
                    System.out.println("\tStopping endpoint...");
                    WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                    try {
                        // An IllegalStateException from stopping the endpoint is ignored, so
                        // System.exit is still reached.
                        wsEndpointHandler.stopEndpoint(callbackUrl);
                    } catch (IllegalStateException ex) {
                    }
                    
                    System.out.println("\tQuitting...");
                    System.exit(0);
                    
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        });
        
        // Shutdown runs on its own thread, so locationEnd can return and its SOAP reply can be
        // sent.
        t.start();
    }
    
    
    /** 
     * Terminal location notification callback (asynchronous). Prints out all information about the terminal location event.
     *
     */
    @Override
    public void locationNotification(String correlator, List<ExtendedLocationInfoBean> extendedLocationInfoBeanList, Criteria enteringLeavingCriteria) throws Exception {
        
         System.out.println("\nParlay X GW -> App - Received a new location notification");
         // An empty list prints only the header line. A null list throws NullPointerException to
         // the caller.
         Iterator<ExtendedLocationInfoBean> it = extendedLocationInfoBeanList.iterator();
         while (it.hasNext()) {
             ExtendedLocationInfoBean locationInfo = it.next();
             System.out.println("\tTerminal " + locationInfo.getAddress());
             System.out.println("\tReport status: " +  locationInfo.getReportStatus());
             System.out.println("\tAccuracy: " +  locationInfo.getAccuracy());
             System.out.println("\tAltitude: " +  locationInfo.getAltitude());
             System.out.println("\tLatitude: " +  locationInfo.getLatitude());
             System.out.println("\tLongitude: " +  locationInfo.getLongitude());
             System.out.println("\tTime stamp: " +  locationInfo.getTimestamp());
         }

    }

     @Override
     public void locationError(TlServiceErrorInfoBean tlServiceErrorInfoBean) throws Exception {
         throw new UnsupportedOperationException("Not supported yet.");
    }
    
      @Override
      public void locationEnd(String correlator) throws Exception {
        System.out.println("\nParlay X GW -> App - Received a location end notification");
        
        // Here, transaction is already terminated by gw. No final call to stop notification is needed
        
        // Perform demo shutdown
        System.out.println("\nApp - Initiating shutdown..."); 
        // This returns at once, and the delayed shutdown runs on a separate thread.
        shutDownAsyncronously();
        
    }
  
	
	
}
