package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;
import garvaza.px_spec_v2_1.components.common.TimeMetrics;
import garvaza.px_spec_v2_1.components.common.tl.ExtendedLocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.LocationInfoBean;
import garvaza.px_spec_v2_1.components.common.tl.Tolerance;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalLocationBean;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalLocationForGroupBean;

/**
 * Use case for the TL GetTerminalLocation operations.
 */
public class RunGetTerminalLocation {
 
     
    private String parlayxGatewayUrlGetTl;
    private String xwssFilePath;
    private String address;
    private List<String> groupAddresses;
    private Tolerance delayTolerance;
    private int requestedAccuracy;
    private int acceptableAccuracy; 
    private boolean useLocationForGroup;
    private byte[] xwssFileBuffer;
    private TimeMetric maximumAge;
    private TimeMetric responseTime;

    
    // Start here
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        // Exactly one argument, the property file path, is accepted. Anything else only prints the
        // usage text, and no request is sent.
        if (args != null && args.length==1) {
            RunGetTerminalLocation tl = new RunGetTerminalLocation();
             
            // First, read properties from file
            tl.readProperties(args);
            
            // Second, use case for executing a get terminal location operation. 
            tl.executeTl();
            
        } else {
            System.out.println("Usage: <property-file> \n\n" +
                    "Example: java -cp dist/sig4/parlayx-ws-sig4-javase-components.jar;dist/sig4/parlayx-ws-sig4-stubs.jar garvaza.components.sig4.usecases.RunGetTerminalStatus ../../config/sig4/tl.properties");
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
        // Properties.load on a byte stream decodes the text as ISO 8859-1.
        properties.load(new ByteArrayInputStream(propFileBuffer));
		
        // Parlay x gateway url for Tl
        parlayxGatewayUrlGetTl = "http://" + 
        properties.getProperty("parlayx.gateway.host") + ":" +
        properties.getProperty("parlayx.gateway.port") +
        properties.getProperty("parlayx.gateway.path.tl");
		
        // xwss file path
        xwssFilePath = properties.getProperty("xwss.username.token.file");

        // Terminal address
        address = properties.getProperty("tl.address");
        
        // Use location for group
        useLocationForGroup = Boolean.parseBoolean(properties.getProperty("tl.use.group"));
      
        // Use location for group, group address 
        if (useLocationForGroup) {
            groupAddresses = parseGroupAddresses(properties.getProperty("tl.adresses.group"));
        }
        
        
        
        // Maximum age
        maximumAge = new TimeMetric();
        // A missing or non-numeric units value throws NumberFormatException. A metric name that is
        // missing or not an exact constant name makes valueOf throw. Either one ends the run
        // before any request.
        maximumAge.setUnits(Integer.parseInt(properties.getProperty("tl.maximumage.units")));
        maximumAge.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.maximumage.metric")));

          // Response time
        responseTime = new TimeMetric();
        responseTime.setUnits(Integer.parseInt(properties.getProperty("tl.responsetime.units")));
        responseTime.setMetric(TimeMetrics.valueOf(properties.getProperty("tl.responsetime.metric")));
       
        // Must exactly match a Tolerance constant name.
        delayTolerance = Tolerance.valueOf(properties.getProperty("tl.tolerance"));
        
        requestedAccuracy = Integer.parseInt(properties.getProperty("tl.requestedaccuracy"));
        acceptableAccuracy = Integer.parseInt(properties.getProperty("tl.acceptableaccuracy"));

    }
    
    
    /**
     * Executes the use case for the TL function.
     */
    private void executeTl() {
        
        // Reading the token file is inside the try, so a missing file ends in a printed stack
        // trace rather than an exception out of main.
        try {
            // Reads the xwss file
            readXwssFile();
            
            if (useLocationForGroup) {
                System.out.println("\nApp -> Parlay X GW - Requesting terminal location for group...");
                System.out.println("\tPrinting SOAP message...");
            
                List<ExtendedLocationInfoBean> terminalLocations=  getLocationForGroup();
                Iterator<ExtendedLocationInfoBean> it = terminalLocations.iterator();
                System.out.println("\tTerminal locations for terminals in group was: ");
				
				while (it.hasNext()) {
					ExtendedLocationInfoBean terminalLocation = it.next();
                
					System.out.println("\n\tTerminal location for address " +  terminalLocation.getAddress() +  " was: \n" +
							"\tAccuracy " +  terminalLocation.getAccuracy() + "\n" +  
							"\tAltitude " +  terminalLocation.getAltitude()  +  "\n" +
							"\tLatitude " +  terminalLocation.getLatitude() + "\n" +  
							"\tLongitude " + terminalLocation.getLongitude() +  "\n" + 
							"\tTime stamp " + terminalLocation.getTimestamp());
                }
            }else {
                System.out.println("\nApp -> Parlay X GW - Requesting terminal location...");
                System.out.println("\tPrinting SOAP message...");
            
                LocationInfoBean terminalLocation =  getLocation();
                System.out.println("\n\tTerminal location was: \n" +
                        "\tAccuracy " +  terminalLocation.getAccuracy() + "\n" +  
                        "\tAltitude " +  terminalLocation.getAltitude()  +  "\n" +
                        "\tLatitude " +  terminalLocation.getLatitude() + "\n" +  
                        "\tLongitude " + terminalLocation.getLongitude() +  "\n" + 
                        "\tTime stamp " + terminalLocation.getTimestamp());
            
            }
            
            System.out.println("\nApp - Quitting..."); 
            // This exit is reached only after a location was printed. On any failure the stack
            // trace is printed and the method just returns.
            System.exit(0);
            
        } catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
        
    }

   
	/**
     * Requests the obtain terminal location for a single address feature from the Parlay X gw. 
     *
     * @throws ServiceException in case of service fault
     * @throws PolicyException in case of policy fault
     */
    private LocationInfoBean getLocation() throws ServiceException, PolicyException{
          // Each request gets a new stream over the cached buffer, starting at the first byte, so
          // the token file is read from disk only once per run.
          InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
          GetTerminalLocationBean bean = new GetTerminalLocationBean(parlayxGatewayUrlGetTl, xwssInputStream, null);
          bean.setAddress(address);
          bean.setTolerance(delayTolerance);
          bean.setAcceptableAccuracy(acceptableAccuracy);
          bean.setMaximumAge(maximumAge);
          bean.setResponseTime(responseTime);
          bean.setRequestedAccuracy(requestedAccuracy);
          // The result is read from the same bean only after getLocation() has run.
          bean.getLocation();
          return bean.getLocationInfoBean(); 
    }
    
    /**
     * Requests the obtain terminal location for a addresses feature from the Parlay X gw. 
     *
     * @throws ServiceException in case of service fault
     * @throws PolicyException in case of policy fault
     */
    private List<ExtendedLocationInfoBean> getLocationForGroup() throws ServiceException, PolicyException{
          InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);
          GetTerminalLocationForGroupBean bean = new GetTerminalLocationForGroupBean(parlayxGatewayUrlGetTl, xwssInputStream, null);
          bean.setAddresses(groupAddresses);
          bean.setTolerance(delayTolerance);
          bean.setAcceptableAccuracy(acceptableAccuracy);
          bean.setMaximumAge(maximumAge);
          bean.setResponseTime(responseTime);
          bean.setRequestedAccuracy(requestedAccuracy);
          // The list is read only after getLocation() has run on this bean.
          bean.getLocation();
          return bean.getExtendedLocationInfoBeanList(); 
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
     * Extracts the group addresses and placing them into a List
     * 
     * @param groupAddresses the group addresses property
     * @return the list of group addresses
     */
    private List<String> parseGroupAddresses(String groupAddresses) {
        // StringTokenizer skips empty tokens and keeps spaces. "a,,b," gives [a, b], "a, b" gives
        // [a, " b"], and an empty string gives an empty list.
        StringTokenizer tok = new StringTokenizer(groupAddresses,",");
        List<String> toAddresses = new ArrayList<String>();
        while (tok.hasMoreTokens()) {
            toAddresses.add(tok.nextToken());
        }
        return toAddresses;
    }
}
