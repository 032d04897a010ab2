/*
 * Command-line example that asks a Parlay X gateway to notify it when a terminal enters or leaves
 * a radius around a point, and then waits for the callbacks. main loads every setting from a
 * properties file. executeGl then reads the XWSS token file, makes a unique correlator, starts a
 * local callback endpoint, registers this object as the TlCallbackListener and sends the start
 * request. Location notifications are printed as they arrive. A locationEnd callback starts a
 * delayed shutdown on its own thread, which unregisters the listener, stops the endpoint and exits
 * the JVM.
 */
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
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StartGeographicalNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_manager_service_2_3.StopGeographicalNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_notification_service_2_2.endpoint.TlCallbackWSEndpointImpl;

public class RunGeographicalLocation implements TlCallbackListener {

    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private String notificationAddress;
    private float latitude;
    private float longitude;
    private float radius;
    private float trackingAccuracy;
    private Criteria criteria;
    private boolean checkImmediate;
    private TimeMetric frequency;
    private TimeMetric duration;
    private int count;
    /**
     * Built once by getCallbackUrl; the same string starts the endpoint, goes out in the start
     * request and later stops the endpoint.
     */
    private String callbackUrl;
    /**
     * Raw XWSS token file bytes; each request wraps them in a fresh ByteArrayInputStream because a
     * stream can be read only once.
     */
    private byte[] xwssFileBuffer;
    /**
     * Unique id from CorrelatorGenerator, set in executeGl and shared by the start and stop
     * requests.
     */
    private String callbackCorrelator;
    private String callbackHost;
    private String callbackPort;
    /**
     * When both the proxy host and port are non-blank, they replace the direct callback host and
     * port in callbackUrl.
     */
    private String callbackProxyPort;
    private String callbackProxyHost;
    private String callbackPath;

    
    
    public RunGeographicalLocation() {
    }
 
    
    @SuppressWarnings("empty-statement")
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the properties file path, is accepted; anything else prints the
        // usage and returns.
        if (args == null || args.length != 1) {
            System.out.println("Usage: <property-file> \n\nExample: "
                    + "java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar "
                    + "garvaza.px_spec_v2_1.components.se.examples.RunGeographicalLocation ../../config/px_spec_v2_1/tl.properties");
            return;
        }

        RunGeographicalLocation gl = new RunGeographicalLocation();
        gl.readProperties(args);
        gl.executeGl();

    }

    
    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        RandomAccessFile raf;
        byte[] propFileBuffer;


        // Loads the whole file into a byte array and closes it before Properties parses the bytes.
        raf = new RandomAccessFile(args[0], "r");
        propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();

        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        parlayxGatewayUrl = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.tl.notification.manager");
        xwssFilePath = properties.getProperty("xwss.username.token.file");

        callbackHost = properties.getProperty("callback.host");
        callbackPort = properties.getProperty("callback.port");
        callbackProxyPort = properties.getProperty("callback.proxy.port");
        callbackProxyHost = properties.getProperty("callback.proxy.host");
        callbackPath = properties.getProperty("tl.callback.path");
        
        notificationAddress = properties.getProperty("tl.notificationaddress");

        // Float keys must be present and numeric: a missing one throws NullPointerException, a bad
        // one NumberFormatException, and main passes the exception on.
        latitude = Float.parseFloat(properties.getProperty("tl.latitude"));
        longitude = Float.parseFloat(properties.getProperty("tl.longitude"));
        radius = Float.parseFloat(properties.getProperty("tl.radius"));
        trackingAccuracy = Float.parseFloat(properties.getProperty("tl.trackingaccuracy"));
        // parseBoolean gives true only for the text true in any case, so a missing key means
        // false.
        checkImmediate = Boolean.parseBoolean(properties.getProperty("tl.checkimmediate"));
        count = Integer.parseInt(properties.getProperty("tl.count"));
        // valueOf needs the exact constant name ENTERING or LEAVING; any other text throws
        // IllegalArgumentException.
        criteria = Criteria.valueOf(properties.getProperty("tl.criteria"));
        // Frequency and duration each take an int unit count and a TimeMetrics value, each named
        // by its own key.
        frequency = new TimeMetric();
        frequency.setUnits(Integer.parseInt(properties.getProperty("tl.frequency.units")));
        frequency.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.frequency.metric")));
        duration = new TimeMetric();
        duration.setUnits(Integer.parseInt(properties.getProperty("tl.duration.units")));
        duration.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.duration.metric")));

        // Must come last, because getCallbackUrl reads the callback host, port, proxy and path
        // fields assigned above.
        callbackUrl = getCallbackUrl();
        
    }
    
    private void executeGl() {
        try {
            
            // The token file is read first because startNotification wraps xwssFileBuffer.
            readXwssFile();

            CorrelatorGenerator gen = new CorrelatorGenerator();
            // The correlator must exist before the start request, which carries it.
            callbackCorrelator = gen.getUniqueCorrelator();
            
            System.out.println("\nApp - Setting up callbacks...");

            System.out.println("\tStarting terminal location callback endpoint...");
            
            /*Set up callback endpoint*/
            WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();

            // The endpoint and the listener are set up before the start request, so the callback
            // URL is already served once the gateway knows it.
            wsEndpointHandler.startEndpoint(callbackUrl, new TlCallbackWSEndpointImpl());
            
            /*Plugin callback to framework*/
            System.out.println("\tRegistering callback listener...");
            WsListenerRegistry wsListenerRegistry = WsListenerRegistryFactory.getWsListenerRegistry();
            // Registers this instance with the registry from WsListenerRegistryFactory;
            // shutDownAsyncronously unregisters it later.
            wsListenerRegistry.registerWsListenerInstance(this);
            
            System.out.println("\nApp -> Parlay X GW - Sending start geographical notification request...");
            System.out.println("\tPrinting SOAP message...");
            startNotification();
                        
            // executeGl returns here; on success the process exits only through the System.exit(0)
            // in the shutdown thread that locationEnd starts.
            System.out.println("\nApp - Waiting for terminal status callback for terminal: " + notificationAddress + "...");
            
        } catch (ServiceException ex) {
            // Gateway faults print their message id, text and variables and end the process with
            // status 1; PolicyException below is handled the same way.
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
        } catch (Exception e) {
            // Any other failure, such as a missing token file or an endpoint that will not start,
            // prints the trace and exits with status 1.
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
    
    private void startNotification() throws MalformedURLException, ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        // The request goes to the notification-manager URL and names callbackUrl as the address
        // for notifications.
        StartGeographicalNotificationBean starter = new StartGeographicalNotificationBean(parlayxGatewayUrl, xwssInputStream, callbackUrl, callbackCorrelator, null);        
        
        
            starter.setCallbackCorrelator(callbackCorrelator);
            starter.setCheckImmediate(checkImmediate);
            starter.setCriteria(criteria);
            starter.setDuration(duration);
            starter.setFrequency(frequency);
            starter.setLatitude(latitude);
            starter.setLongitude(longitude);
            starter.setRadius(radius);
            starter.setTrackingAccuracy(trackingAccuracy);
            starter.setCount(count);
            
            // Watches a single terminal, so the list holds only tl.notificationaddress.
            List<String> addresses = new ArrayList<String>();
            addresses.add(notificationAddress);
            
            starter.setNotificationAddresses(addresses);

            // ServiceException or PolicyException thrown here reach executeGl's handlers.
            starter.startNotification();
    }
    
    /**
     * Builds a stop request for the notification that was started with the same
     * callbackCorrelator; this constructor takes no callback URL.
     */
    private void stopNotification() throws MalformedURLException, ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        StopGeographicalNotificationBean stopper = new StopGeographicalNotificationBean(parlayxGatewayUrl, xwssInputStream, null);        
        
            stopper.setCallbackCorrelator(this.callbackCorrelator);
            
            stopper.stopNotification();
    }
    
    /**
     * Loads the whole file at xwssFilePath into xwssFileBuffer; if the path cannot be opened, the
     * exception reaches executeGl, which exits with status 1.
     */
    private void readXwssFile() throws IOException {
        RandomAccessFile raf;
        raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }
 
    private String getCallbackUrl() throws UnknownHostException {
        String callbackUrl = null;
        if (callbackProxyHost != null && callbackProxyPort != null && !callbackProxyHost.trim().equals("") && !callbackProxyPort.trim().equals("")) {
            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
        } else if (callbackHost.equals("localhost")) {
            // localhost is replaced by the local IP address so the URL sent to the gateway is not
            // a loopback name; getLocalHost can throw UnknownHostException.
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
        } else {
            callbackUrl = "http://" + callbackHost + ":" + callbackPort;
        }
        /*Append the callback path*/
        callbackUrl = callbackUrl + callbackPath;
        return callbackUrl;
    }
    
    /**
     * Called from locationEnd, so the teardown runs on its own thread and that callback can return
     * before the endpoint it arrived through is stopped.
     */
    private void shutDownAsyncronously() {
        /* Shut down on a separate thread, which sleeps for 1 second before
         * unregistering the listener, stopping the endpoint and exiting.
         */

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // An interrupt only cuts the wait short; shutdown still goes ahead.
                try {
                    /*Sleep a while before shutting down*/
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                try {
                    
                    System.out.println("\nApp - Shutting down...");

                    System.out.println("\tUnregistering callback listener...");
                    WsListenerRegistry wsListenerRegistry = WsListenerRegistryFactory.getWsListenerRegistry();
                    // A listener that is already gone is ignored, so the endpoint is still stopped
                    // and the process still exits.
                    try {
                        wsListenerRegistry.unregisterWsListenerInstance(RunGeographicalLocation.this);
                    } catch (ListenerNotFoundException ex) {
                    }

                    System.out.println("\tStopping endpoint...");
                    WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                    // Stopping is keyed by the same callbackUrl that was given to startEndpoint;
                    // an IllegalStateException here is ignored so the exit still happens.
                    try {
                        wsEndpointHandler.stopEndpoint(callbackUrl);
                    } catch (IllegalStateException ex) {
                    }

                    System.out.println("\tQuitting...");

                    /*Kills running threads too*/
                    System.exit(0);

                } catch (Exception e) {
                    // If anything else throws, only the trace is printed and System.exit is not
                    // reached.
                    e.printStackTrace(System.err);
                }

            }
        });

        /*Start the shutdown thread*/
        t.start();
    }
    
    /**
     * Prints each terminal's fields in list order; the correlator argument is not printed, and a
     * null list throws NullPointerException.
     */
    @Override
    public void locationNotification(String correlator, List<ExtendedLocationInfoBean> extendedLocationInfoBeanList, Criteria enteringLeavingCriteria) throws Exception {
        System.out.println("\nParlay X GW -> App - Received a new location notification");
        System.out.println("\tEnteringLeaving criteria was: " + enteringLeavingCriteria);

        for (Iterator<ExtendedLocationInfoBean> it = extendedLocationInfoBeanList.iterator(); it.hasNext();) {
            ExtendedLocationInfoBean locationInfo = it.next();

            System.out.println("\tTerminal " + locationInfo.getAddress());
            System.out.println("\tReport status: " + locationInfo.getReportStatus());
            System.out.println("\tAccuracy: " + locationInfo.getAccuracy());
            System.out.println("\tAltitude: " + locationInfo.getAltitude());
            System.out.println("\tLatitude: " + locationInfo.getLatitude());
            System.out.println("\tLongitude: " + locationInfo.getLongitude());
            System.out.println("\tTime stamp: " + locationInfo.getTimestamp());
        }

    }

    @Override
    public void locationError(TlServiceErrorInfoBean tlServiceErrorInfoBean) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The end signal is the only trigger for shutdown; about one second later the process exits
     * with status 0.
     */
    @Override
    public void locationEnd(String correlator) throws Exception {
        System.out.println("\nParlay X GW -> App - Received a location end notification");
        
        System.out.println("\nApp - Initiating shutdown...");
        
        shutDownAsyncronously();
    }
}
