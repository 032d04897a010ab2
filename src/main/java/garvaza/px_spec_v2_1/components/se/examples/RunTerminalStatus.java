/*
 * Reads a properties file into fields, then runs one of two modes. With callbacks disabled, it
 * makes one synchronous terminal status query, either single or group, for the configured address,
 * prints the result and exits. With callbacks enabled, it starts a local web service endpoint,
 * registers this object as the callback listener, and sends a start-notification request that
 * carries a generated correlator. The notification and status-end callbacks then drive shutdown,
 * which runs on its own thread after a one-second delay. readProperties must run before executeTs,
 * and the XWSS token file is read before any request is sent.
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
import garvaza.px_spec_v2_1.components.common.ts.TerminalStatus;
import garvaza.px_spec_v2_1.components.common.ts.TsCallbackListener;
import garvaza.px_spec_v2_1.components.common.ts.TsInfoBean;
import garvaza.px_spec_v2_1.components.common.ts.TsServiceErrorInfoBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2.StartTerminalStatusNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2.StopTerminalStatusNotificationBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_notification_service_2_2.endpoint.TsCallbackWSEndpointImpl;
import garvaza.px_spec_v2_1.components.se.terminal_status_service_2_2.GetTerminalStatusBean;
import garvaza.px_spec_v2_1.components.se.terminal_status_service_2_2.GetTerminalStatusForGroupBean;

/**
 * Terminal status example: either requests the status of a terminal (or of a
 * terminal in a group) once, or starts terminal status notifications and
 * listens for callbacks until the terminal becomes unreachable or the
 * notification ends.
 */
public class RunTerminalStatus implements TsCallbackListener {

    /**
     * Notification-manager URL, used by both the start request and the stop request.
     */
    private String parlayxGatewayUrl;
    private String xwssFilePath;
    private String notificationAddress;
    /**
     * Together with the criteria flags, frequency, duration and count below, this is copied
     * unchanged into the start-notification request.
     */
    private boolean checkImmediately;
    private String callbackHost;
    private String callbackProxyHost;
    private String callbackPort;
    private String callbackProxyPort;
    private String callbackPath;
    private boolean reachable;
    private boolean unreachable;
    private boolean busy;
    private TimeMetric frequency;
    private TimeMetric duration;
    private int count;
    private boolean useStatusForGroup;


    /**
     * Status-query URL, used only by the synchronous single and group queries.
     */
    private String parlayxGatewayUrlGetTs;
    
    private boolean enableCallbacks;
    /**
     * Set only when callbacks are enabled. It is the address the endpoint listens on and the one
     * sent to the gateway.
     */
    private String callbackUrl;
  
    /**
     * Token file contents, read once. Each request wraps them in a new ByteArrayInputStream,
     * because a stream is consumed by the request that reads it.
     */
    private byte[] xwssFileBuffer;

    /**
     * The same value is sent in the start request and the stop request, so the stop refers to the
     * notification that was started.
     */
    private String callbackCorrelator;

    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {

        // Exactly one argument, the properties file path, is accepted; anything else prints usage
        // and returns.
        if(args != null && args.length == 1 ) {

            RunTerminalStatus ts = new RunTerminalStatus();
            ts.readProperties(args);
            ts.executeTs();

        } else {

            System.out.println("Usage: <property-file> \n\nExample: java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar garvaza.px_spec_v2_1.components.se.examples.RunTerminalStatus ../../config/px_spec_v2_1/ts.properties");
        
        }
        
    }


    private void readProperties(String [] args) throws UnknownHostException, FileNotFoundException, IOException {

        // The whole file is loaded into memory and parsed from there by Properties.
        RandomAccessFile raf = new RandomAccessFile(args[0], "r");
        byte[] propFileBuffer = new byte[(int)raf.length()];
        raf.read(propFileBuffer);
        raf.close();
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        // Host, a colon and port are joined, and the path is appended directly, so the configured
        // path needs its own leading slash. A missing property appears as the text "null" in the
        // URL.
        this.parlayxGatewayUrl = "http://" + properties.getProperty("parlayx.gateway.host") +
                                 ":" + properties.getProperty("parlayx.gateway.port") +
                                 properties.getProperty("parlayx.gateway.path.ts.notification.manager");

        this.parlayxGatewayUrlGetTs = "http://" + properties.getProperty("parlayx.gateway.host") +
                                      ":" + properties.getProperty("parlayx.gateway.port") +
                                      properties.getProperty("parlayx.gateway.path.ts");

        this.xwssFilePath = properties.getProperty("xwss.username.token.file");

        this.notificationAddress = properties.getProperty("ts.address");

        // parseBoolean yields true only for "true", ignoring case, so a missing or misspelled flag
        // counts as false.
        this.checkImmediately = Boolean.parseBoolean(properties.getProperty("ts.check.immediately"));

        this.enableCallbacks = Boolean.parseBoolean(properties.getProperty("ts.enablecallbacks"));

        this.callbackHost = properties.getProperty("callback.host");

        this.callbackPort = properties.getProperty("callback.port");

        this.callbackProxyPort = properties.getProperty("callback.proxy.port");

        this.callbackProxyHost = properties.getProperty("callback.proxy.host");        

        this.callbackPath = properties.getProperty("ts.callback.path");

        this.reachable = Boolean.parseBoolean(properties.getProperty("ts.criteria.reachable"));

        this.unreachable = Boolean.parseBoolean(properties.getProperty("ts.criteria.unreachable"));

        this.busy = Boolean.parseBoolean(properties.getProperty("ts.criteria.busy"));

        this.frequency = new TimeMetric();
        // A missing or non-numeric units value makes parseInt throw, and that exception escapes
        // main.
        this.frequency.setUnits(Integer.parseInt(properties.getProperty("ts.frequency.units")));
        this.frequency.setMetric(TimeMetrics.valueOf(properties.getProperty("ts.frequency.metric")));

        this.duration = new TimeMetric();
        this.duration.setUnits(Integer.parseInt(properties.getProperty("ts.duration.units")));
        this.duration.setMetric(TimeMetrics.valueOf(properties.getProperty("ts.duration.metric")));

        this.count = Integer.parseInt(properties.getProperty("ts.max.count"));

        this.useStatusForGroup = Boolean.parseBoolean(properties.getProperty("ts.use.group"));

        // This runs last, because getCallbackUrl reads the callback host, port, proxy and path
        // fields assigned above.
        if(this.enableCallbacks) {
            this.callbackUrl = getCallbackUrl();
        }

    }


    private void executeTs() {
        
        try {
        
            // Read first because every request method builds its stream from this buffer. A read
            // failure lands in the generic catch and exits with status 1.
            readXwssFile();
            // Generate correlator
            CorrelatorGenerator gen = new CorrelatorGenerator();
            // Generated in both modes, but only the start and stop requests use it.
            callbackCorrelator = gen.getUniqueCorrelator();

            if(this.enableCallbacks) {

                // 1. Setup callbacks
                System.out.println("\nApp - Setting up callbacks...");

                // Start endpoint
                System.out.println("\tStarting terminal status callback endpoint...");
                WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                // The endpoint is started before the start request, so a callback sent right away,
                // for example when check-immediately is set, has somewhere to arrive.
                wsEndpointHandler.startEndpoint(callbackUrl, new TsCallbackWSEndpointImpl());

                // Register callback
                System.out.println("\tRegistering callback listener...");
                WsListenerRegistry wsListenerRegistry =
                        WsListenerRegistryFactory.getWsListenerRegistry();
                // Registered before notifications start, so callbacks can reach this object's
                // listener methods.
                wsListenerRegistry.registerWsListenerInstance(this);

                // 2. Start notifications
                System.out.println("\nApp -> Parlay X GW - Sending start terminal status notification request...");
                System.out.println("\tPrinting SOAP message...");
                // This branch calls no exit; ending the process is left to the shutdown started by
                // the callback handlers.
                startNotification();

                // Callbacks will occur asyncronously,
                // and the application just has to wait until the
                // client is shut down.
                System.out.println("\nApp - Waiting for terminal status callback for terminal: " + notificationAddress + "..." );

            } else {

                // 1. Get status or status for group

                String terminalStatus;
                
                if(useStatusForGroup) {

                    System.out.println("\nApp -> Parlay X GW - Requesting terminal status for group...");
                    System.out.println("\tPrinting SOAP message...");
                    terminalStatus = getStatusForGroup();
                   
                    System.out.println("\tTerminal status for terminal in group was: " + terminalStatus);

                } else {

                    System.out.println("\nApp -> Parlay X GW - Requesting terminal status...");
                    System.out.println("\tPrinting SOAP message...");
                    terminalStatus = getStatus();

                    System.out.println("\tTerminal status was: " + terminalStatus);

                }

                 // 2. Do app logic, then quit

                System.out.println("\nApp - Quitting...");
                // Query mode ends here with status 0.
                System.exit(0);
            }

        } catch (ServiceException ex) {
             // Gateway service and policy faults print their message id, text and variables, then
             // exit with status 1.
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

            // Any other failure, including I/O or endpoint errors, prints its stack trace and
            // exits with status 1.
            e.printStackTrace(System.err);
            System.exit(1);
         }
    }


    private String getStatus() throws ServiceException, PolicyException {

        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);

        // Uses the status-query URL rather than the notification-manager URL.
        GetTerminalStatusBean status = new GetTerminalStatusBean(this.parlayxGatewayUrlGetTs, xwssInputStream, null);
        status.setAddress(notificationAddress);
        status.getStatus();

        return status.getStatusValue().toString();
    }

    private String getStatusForGroup() throws ServiceException, PolicyException {

        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);

        GetTerminalStatusForGroupBean status = new GetTerminalStatusForGroupBean(this.parlayxGatewayUrlGetTs, xwssInputStream, null);
        List <String> addresses = new ArrayList<String> ();
        addresses.add(notificationAddress);
        status.setAddresses(addresses);
        status.getStatus();

        // Only one address was sent, so only the first result is read. An empty result list would
        // throw IndexOutOfBoundsException here.
        return status.getStatusValues().get(0).getStatus().toString();
    }


    private void startNotification() throws MalformedURLException, ServiceException, PolicyException {

        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);

        // The callback URL and correlator tie incoming callbacks to this run. The correlator is
        // also set again through the setter below.
        StartTerminalStatusNotificationBean starter = new StartTerminalStatusNotificationBean(this.parlayxGatewayUrl, xwssInputStream, this.callbackUrl, this.callbackCorrelator, null);
       
        starter.setCallbackCorrelator(this.callbackCorrelator);
        starter.setCheckImmediately(this.checkImmediately);
        starter.setCount(this.count);
        starter.setCriteriaBusy(this.busy);
        starter.setCriteriaReachable(this.reachable);
        starter.setCriteriaUnreachable(this.unreachable);
        starter.setDuration(duration);
        starter.setFrequency(frequency);

        List <String> addresses = new ArrayList<String> ();
        addresses.add(notificationAddress);
        starter.setNotificationAddresses(addresses);

        starter.startNotification();

    }


    /**
     * The stop request identifies the notification only by the correlator and goes to the
     * notification-manager URL.
     */
    private void stopNotification() throws MalformedURLException, ServiceException, PolicyException {

        InputStream xwssInputStream = new ByteArrayInputStream(this.xwssFileBuffer);

        StopTerminalStatusNotificationBean stopper = new StopTerminalStatusNotificationBean(this.parlayxGatewayUrl, xwssInputStream, null);
        stopper.setCallbackCorrelator(callbackCorrelator);
        stopper.stopNotification();
    }

    @Override
    public void statusEnd(String correlator) {

        // The gateway has already ended the notification, so no stop request is sent; only
        // shutdown follows.
        System.out.println("\nParlay X GW -> App - Received a status end notification");
        System.out.println("\nApp - Initiating shutdown...");

        shutDownAsyncronously();
    }


    private void readXwssFile() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(this.xwssFilePath, "r");
        this.xwssFileBuffer = new byte[(int)raf.length()];
        raf.read(this.xwssFileBuffer);
        raf.close();
    }

    /**
     * A proxy host and port are used when both are non-blank, and callbackPort is then ignored.
     * Otherwise "localhost" is replaced by the local host's address from InetAddress, and any
     * other host is used as given. The callback path is appended in every case. A null callback
     * host throws only when the proxy branch is not taken.
     */
    private String getCallbackUrl() throws UnknownHostException {

        String callbackUrl = null;

        if(this.callbackProxyHost != null && this.callbackProxyPort != null && !this.callbackProxyHost.trim().equals("") && !this.callbackProxyPort.trim().equals("")) {
        
            callbackUrl = "http://" + this.callbackProxyHost + ":" + this.callbackProxyPort;
     
        } else if(this.callbackHost.equals("localhost")) {
        
            callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + this.callbackPort;

        } else {

            callbackUrl = "http://" + this.callbackHost + ":" + this.callbackPort;
        }

        callbackUrl = callbackUrl + this.callbackPath;

        return callbackUrl;

    }


    /**
     * Shutdown runs on a new thread, so the callback method can return to the endpoint before that
     * endpoint is stopped and the JVM exits.
     */
    private void shutDownAsyncronously() {

        Thread t = new Thread(new Runnable() {
            @Override
                public void run(){

                    // An interrupt only cuts the delay short; shutdown continues.
                    try {

                        // Short delay before shutting down
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                    }

                    try {

                        System.out.println("\nApp - Shutting down...");

                        System.out.println("\tUnregistering callback listener...");
                        WsListenerRegistry wsListenerRegistry =
                                WsListenerRegistryFactory.getWsListenerRegistry();
                        try {
                            // A missing listener is ignored, so a repeated shutdown, for example
                            // after both an unreachable notification and a status end, still
                            // reaches exit.
                            wsListenerRegistry.unregisterWsListenerInstance(RunTerminalStatus.this);
                        } catch (ListenerNotFoundException e) {
                            // ignore
                        }

                        System.out.println("\tStopping endpoint...");
                        WsEndpointHandler wsEndpointHandler = new WsEndpointHandler();
                        try {
                            // IllegalStateException from stopping the endpoint is ignored for the
                            // same reason, and the run goes on to exit.
                            wsEndpointHandler.stopEndpoint(callbackUrl);
                        } catch(IllegalStateException e) {
                            // ignore
                        }

                        System.out.println("\tQuitting...");
                        // Status 0 ends the process, including the endpoint.
                        System.exit(0);

                    } catch (Exception e) {

                        // Any other failure is printed, and the thread ends without calling exit.
                        e.printStackTrace(System.err);

                    }
                }
            }
            );

        t.start();
    }


    @Override
    public void statusError(TsServiceErrorInfoBean tsServiceErrorInfoBean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void statusNotification(List<TsInfoBean> tsInfoBeanList) {

        System.out.println("\nParlay X GW -> App - Received a new status notification");
        // Only the first entry in the list is examined; any further entries are ignored.
        System.out.println("\tStatus was: " + tsInfoBeanList.get(0).getStatus());
        
        // Check status
        
        if(tsInfoBeanList.get(0).getStatus().equals(TerminalStatus.UNREACHABLE)) {

            System.out.println("\tTerminal turned off, stop notifications and quit");

            System.out.println("\nApp -> Parlay X GW - Sending stop terminal status notification request...");
            System.out.println("\tPrinting SOAP message...");

            // Shutdown follows whether or not the stop succeeds.
            try {
                stopNotification(); // stop notification

                System.out.println("\tNotification stopped");
            } catch (ServiceException se) {

                // A service fault here is reported as a probable expired notification whose
                // correlator no longer exists.
                System.out.println("\tNotification could not be stopped because of a Service Exception. Probably the correlator did not exist because the notification has expired");
            
            } catch (Exception e) {

                e.printStackTrace(System.err);
                System.out.println("\tNotification could not be stopped because: " + e.getMessage());

            }

            System.out.println("\nApp - Initiating shutdown...");

            // The same delayed shutdown is used as for the status-end callback.
            shutDownAsyncronously(); // shutdown

        } else {

            // Any status other than UNREACHABLE leaves the notification and the endpoint running.
            System.out.println("\tContinuing to listen to status notifications until the status is UNREACHABLE or until the notification expires and a status end notification is sent");

            // Just wait for the next notification or for the status end notification.
            
        }

    }

}
