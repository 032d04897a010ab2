package garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManager;
import org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * This class wraps the stop notification for Parlay X short message service
 */
public class StopSmsNotificationBean implements Serializable {

    /**
     * Fixed so serialised beans stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = -1039023452345L;

    private String callbackCorrelator;

    public String parlayxGatewayUrl;

    /**
     * Transient, so the stream is never serialised. Its content is copied into xwssByteArray on
     * the first call.
     */
    public transient InputStream xwssInputStream;

    public URL wsdlLocation;

    /**
     * Created once on the first call and reused. A wsdlLocation set after that has no effect.
     */
    private transient SmsNotificationManager manager;

    /**
     * Kept after the stream is consumed so the security handler can be rebuilt later.
     */
    private byte[] xwssByteArray;

    /**
     * Transient, so it is null after deserialisation and is rebuilt from xwssByteArray.
     */
    private transient SecurityHandler securityHandler;

    /**
     * No arg constructor
     */
    public StopSmsNotificationBean(){
    }

    /**
     * Constructor to set fields used for the invocation of the Parlay X web
     * service methods.
     * 
     * @param parlayxGatewayUrl the target URL of the gateway exposing the
     *        Parlay X web services 2.1
     * @param xwssInputStream the content of the file, as a stream, that holds
     *        the XML encryption/signature details
     * @param wsdlLocation URL for the Parlay X 2.1
     *        sms_notification_manager_service_2_3 WSDL file; if null, the WSDL
     *        is loaded from the class path under wsdl/px_spec_v2_1/
     */
    public StopSmsNotificationBean(String parlayxGatewayUrl,
            InputStream xwssInputStream, URL wsdlLocation){
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Method that stops the notification criteria as specified by the
     * callback reference
     */
    public void stopNotification() throws ServiceException, PolicyException{

        // only create the manager object if it does not exist
        if (manager == null){
            
            // If the resource is not on the class path, getResource returns null and wsdlLocation
            // stays null.
            if (wsdlLocation == null) {
                
                // fall back to the WSDL bundled on the class path
                wsdlLocation = getClass().getClassLoader().getResource(
                    "wsdl/px_spec_v2_1/"
                    + "parlayx_sms_notification_manager_service_2_3.wsdl");
            }
            
            manager = new SmsNotificationManagerService(wsdlLocation,
                    new QName(
                    "http://www.csapi.org/wsdl/parlayx/sms/notification_manager/v2_3/service",
                    "SmsNotificationManagerService")).getSmsNotificationManager();

        }

        BindingProvider stub = (BindingProvider) manager;

        // if the parlayxGatewayUrl is specified, set it as the endpoint
        // to be used; if it is not set, use whatever is set as the wsdl
        // url location enclosed in the manager object at instantiation
        if (parlayxGatewayUrl != null){

            // stop using the endpoint pointed to by wsdl
            Map<String, Object> requestContext = stub.getRequestContext();
            // When parlayxGatewayUrl is null on a later call, the endpoint set by an earlier call
            // stays in the reused request context.

            // use the user specified endpoint
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    parlayxGatewayUrl);
        }

        if (xwssInputStream != null){
            try{
                byte[] bufferByte = new byte[1024];
    
                ByteArrayOutputStream os = new ByteArrayOutputStream();
    
                int read = 0;
    
                while ((read = xwssInputStream.read(bufferByte)) != -1){
                    os.write(bufferByte, 0, read);
                }
    
                os.flush();
                os.close();
    
                this.xwssByteArray = os.toByteArray();
    
                // Cleared so later calls do not read the exhausted stream again. The handler
                // already on the binding is kept.
                xwssInputStream = null;
    
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                this.securityHandler = new SecurityHandler(
                        new ByteArrayInputStream(this.xwssByteArray));
                handlerChain.add(securityHandler);
                // Replaces the binding's whole handler chain, so only the security handler
                // remains.
                binding.setHandlerChain(handlerChain);
            }catch (IOException ex){
                // On a read failure no handler is installed from this stream, and the gateway call
                // is not made.
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }

        // rebuild the security handler from the stored bytes if it has been
        // lost through serialisation/deserialisation
        if (xwssByteArray != null && securityHandler == null){
            // Runs only when the bytes survived but the transient handler did not, as after
            // deserialisation.
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            securityHandler = new SecurityHandler(new ByteArrayInputStream(
                xwssByteArray));
            handlerChain.add(securityHandler);
            binding.setHandlerChain(handlerChain);
        }

        try{
            // The correlator must match the one used when the notification was started. Unlike the
            // start bean, no null check is made here.
            manager.stopSmsNotification(callbackCorrelator);
        }catch (org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.PolicyException pE){
            throw new PolicyException(
                    "Parlay X gateway threw a Policy Exception: " +
                    pE.getMessage(), pE);
        }catch (org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.ServiceException sE){
            throw new ServiceException(
                    "Parlay X gateway threw a Service Exception: " +
                    sE.getMessage(), sE);
        }
    }

    /**
     * Method that stops the notification criteria as specified by the
     * callback reference
     */
    public void stopNotification(String parlayxGatewayUrl,
            InputStream xwssInputStream, URL wsdlLocation)
            throws ServiceException, PolicyException{
        // The correlator is not set here. It must be set through setCallbackCorrelator before this
        // call.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;
        stopNotification();
    }

    public void setCallbackCorrelator(String callbackCorrelator){
        this.callbackCorrelator = callbackCorrelator;
    }

    public String getCallbackCorrelator(){
        return callbackCorrelator;
    }

    public static void main(String[] args){

        // Exactly four arguments are required. Any other count only prints the usage text.
        if (args != null && args.length == 4){

            String parlayxGatewayUrl = args[0];

            String xwssFilePath = args[1];

            String callbackCorrelator = args[2];

            try{
                URL wsdlLocation = null;
                // args[3] is appended directly to the working directory path, so it needs its own
                // leading separator.
                wsdlLocation = new URL("file:"
                        + System.getProperty("user.dir")
                        + args[3]);

                byte[] configFile = null;

                InputStream xwssInputStream = null;

                RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");

                configFile = new byte[(int) raf.length()];

                raf.read(configFile);
                raf.close();

                xwssInputStream = new ByteArrayInputStream(configFile);

                StopSmsNotificationBean stopSmsNotification = new StopSmsNotificationBean(
                        parlayxGatewayUrl, xwssInputStream, wsdlLocation);

                stopSmsNotification.setCallbackCorrelator(callbackCorrelator);

                stopSmsNotification.stopNotification();

                System.out.println("SMS notification stopped");
            }catch (FileNotFoundException e){
                e.printStackTrace(System.err);
            }catch (IOException e){
                e.printStackTrace(System.err);
            }catch (Exception exception){
                exception.printStackTrace(System.err);
            }
        }else{
            System.out.println(
                    "The wrong number of parameters were passed to the " +
                    "application. Please supply service URL, XWSS file, " +
                    "callbackreference and the relative wsdl location, " +
                    "in that order");
        }
    }
}
