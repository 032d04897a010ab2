/*
 * Command-line example that asks a Parlay X gateway for one terminal's distance from a point and
 * prints it. main reads the properties file, then executeTd loads the XWSS token file and sends a
 * single request through GetTerminalDistanceBean. It needs no callback endpoint and uses the
 * parlayx.gateway.path.tl service path rather than the notification-manager one.
 */
package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.util.Properties;

import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.se.terminal_location_service_2_2.GetTerminalDistanceBean;

public class RunGetTerminalDistance {

    private String parlayxGatewayUrlGetTl;
    private String xwssFilePath;
    private String address;
    private float latitude;
    private float longitude;
    private byte[] xwssFileBuffer;

    public RunGetTerminalDistance() {
    }
 
    
    @SuppressWarnings("empty-statement")
    public static void main(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        if (args == null || args.length != 1) {
            System.out.println("Usage: <property-file> \n\nExample: "
                    + "java -cp dist/px_spec_v2_1/parlayx-ws-spec_v2_1-javase-components.jar;dist/px_spec_v2_1/parlayx-ws-spec_v2_1-stubs.jar "
                    + "garvaza.px_spec_v2_1.components.se.examples.RunGetTerminalDistance ../../config/px_spec_v2_1/tl.properties");
            return;
        }

        RunGetTerminalDistance td = new RunGetTerminalDistance();
        td.readProperties(args);
        td.executeTd();

    }

    
    private void readProperties(String[] args) throws UnknownHostException, FileNotFoundException, IOException {
        RandomAccessFile raf;
        byte[] propFileBuffer;


        raf = new RandomAccessFile(args[0], "r");
        propFileBuffer = new byte[(int) raf.length()];
        raf.read(propFileBuffer);
        raf.close();

        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(propFileBuffer));

        // A missing key becomes the text null inside the URL rather than failing here.
        parlayxGatewayUrlGetTl = "http://" + properties.getProperty("parlayx.gateway.host") + ":" + properties.getProperty("parlayx.gateway.port") + properties.getProperty("parlayx.gateway.path.tl");
        xwssFilePath = properties.getProperty("xwss.username.token.file");

        address = properties.getProperty("tl.address");

        // Both coordinates must be present and numeric, or readProperties throws before any
        // request is sent.
        latitude = Float.parseFloat(properties.getProperty("tl.latitude"));
        longitude = Float.parseFloat(properties.getProperty("tl.longitude"));
    }
    
    private void executeTd() {
        try {
            
            readXwssFile();
            
            System.out.println("\nApp -> Parlay X GW - Requesting terminal location...");
            System.out.println("\tPrinting SOAP message...");
            // The message below reports the returned value in meters.
            int distance = getDistance();
            
            System.out.println("\tThe terminal " + address + "'s distance from latitude " + latitude + " and longitude " + longitude + " is " + distance + " meters");
            
            System.out.println("\nApp - Quitting...");
            // Explicit exit with status 0 on success.
            System.exit(0);
            
        } catch (Exception e) {
            // On failure the trace goes to stderr and the method returns without calling
            // System.exit, unlike the success path.
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Fills the bean with the terminal address and the reference point, sends the request with
     * getDistance(), and then reads the integer result with getDistanceInfo().
     */
    private int getDistance() throws ServiceException, PolicyException {
        InputStream xwssInputStream = new ByteArrayInputStream(xwssFileBuffer);

        GetTerminalDistanceBean bean = new GetTerminalDistanceBean(parlayxGatewayUrlGetTl, xwssInputStream, null);        
        
        bean.setAddress(address);
        bean.setLatitude(latitude);
        bean.setLongitude(longitude);
            
        bean.getDistance();
        
        return bean.getDistanceInfo();
    }
        
    /**
     * The same whole-file read as for the properties; xwssFileBuffer must be filled before
     * getDistance wraps it in a stream.
     */
    private void readXwssFile() throws IOException {
        RandomAccessFile raf;
        raf = new RandomAccessFile(xwssFilePath, "r");
        xwssFileBuffer = new byte[(int) raf.length()];
        raf.read(xwssFileBuffer);
        raf.close();
    }
 

}
