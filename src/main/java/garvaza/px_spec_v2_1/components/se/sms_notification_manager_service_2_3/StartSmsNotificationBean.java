package garvaza.px_spec_v2_1.components.se.sms_notification_manager_service_2_3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManager;
import org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.SmsNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * This class wraps the Parlay X start SMS notification operation.
 */
public class StartSmsNotificationBean implements Serializable {

    /**
     * Fixed so serialised beans stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = -901234782435123L;

    private String notificationAddress;

    private String criteria;

    public String parlayxGatewayUrl;

    /**
     * Transient, so the stream is never serialised. Its content is copied into xwssByteArray on
     * the first call and the field is then cleared.
     */
    public transient InputStream xwssInputStream;

    public boolean enableCallbacks;

    public String callbackUrl;

    public String callbackCorrelator;

    public URL wsdlLocation;

    /**
     * Created once on the first call and reused. A wsdlLocation set after that has no effect.
     */
    private transient SmsNotificationManager manager;

    /**
     * Kept after the stream is consumed so the security handler can be rebuilt without the
     * original stream.
     */
    private byte[] xwssByteArray;

    /**
     * Transient, so it is null after deserialisation. It is rebuilt from xwssByteArray before the
     * next gateway call.
     */
    private transient SecurityHandler securityHandler;

    /**
     * No arg constructor
     */
    public StartSmsNotificationBean(){
    }

    /**
     * Constructor to set fields used for the invocation of the Parlay X web
     * service methods.
     *
     * @param parlayxGatewayUrl the target URL of the gateway exposing the
     *        Parlay X web services 2.1
     * @param xwssInputStream the content of the file, as a stream, that holds
     *        the XML encryption/signature details
     * @param enableCallbacks whether or not the callback endpoint should be
     *        set on the callback reference
     * @param callbackUrl the URL of the web service endpoint to which
     *        callbacks indicating receipt of an SMS message should be sent
     * @param callbackCorrelator the String to be sent, along with the SMS
     *        message to the webservice callback notification listener - useful
     *        for clients that have a single endpoint to handle all their
     *        callbacks and need to know which startNotification call the
     *        notification is being sent about
     * @param wsdlLocation URL for the Parlay X 2.1
     *        sms_notification_manager_service_2_3 WSDL file; if null, the WSDL
     *        is loaded from the class path under wsdl/px_spec_v2_1/
     */
    public StartSmsNotificationBean(String parlayxGatewayUrl, InputStream xwssInputStream,
            boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation){
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.enableCallbacks = enableCallbacks;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Method that establishes the callback (web service endpoint)
     * associated with notification criteria to route an SMS message received at
     * the configured address
     */
    public void startSmsNotification() throws ServiceException,
            PolicyException{

        // ensure mandatory fields are set before invoking the Parlay X web
        // service method
        if (callbackCorrelator == null){
            // Checked before any stub setup. The correlator also identifies the notification when
            // StopSmsNotificationBean stops it.
            throw new NullPointerException(
                    "Callback correlator must be set to a non null value!");
        }

        // only create the manager object if it does not exist
        if (manager == null){

            // If the resource is not on the class path, getResource returns null and wsdlLocation
            // stays null.
            if (wsdlLocation == null){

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

                // Cleared so later calls do not read the exhausted stream again. The handler chain
                // already set on the binding is kept.
                xwssInputStream = null;

                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                // Built from a fresh stream over the bytes, so xwssByteArray stays reusable for
                // later rebuilds.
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
            // Runs only when the byte array survived but the transient handler did not, as after
            // deserialisation, so the gateway calls keep their security settings.
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            securityHandler = new SecurityHandler(
                    new ByteArrayInputStream(xwssByteArray));
            handlerChain.add(securityHandler);
            binding.setHandlerChain(handlerChain);
        }

        SimpleReference callback = new SimpleReference();
        // The correlator is always sent. Endpoint and interface name are set only when callbacks
        // are enabled.
        callback.setCorrelator(callbackCorrelator);

        // if callbacks should in fact be sent
        if (enableCallbacks){
            callback.setEndpoint(callbackUrl);

            // the interface name is sent as an empty string
            callback.setInterfaceName("");
        }

        try{
            // notificationAddress and criteria are sent as they stand, including null if the
            // setters were not called.
            manager.startSmsNotification(callback, notificationAddress,
                    criteria);
        }catch (org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.PolicyException pE){
            // Gateway faults are wrapped with the original kept as cause. Other runtime errors
            // propagate unwrapped.
            throw new PolicyException(
                    "Parlay X gateway threw a Policy Exception: "
                    + pE.getMessage(), pE);
        }catch (org.csapi.wsdl.parlayx.sms.notification_manager.v2_3.service.ServiceException sE){
            throw new ServiceException(
                    "Parlay X gateway threw a Service Exception: "
                    + sE.getMessage(), sE);
        }
    }

    /**
     * Sets the invocation fields and then establishes the callback (web
     * service endpoint) associated with the notification criteria
     */
    public void startSmsNotification(String parlayxGatewayUrl,
            InputStream xwssInputStream, boolean enableCallbacks,
            String callbackUrl, String callbackCorrelator, URL wsdlLocation)
            throws ServiceException, PolicyException{
        // Every field is overwritten, so null arguments replace earlier values.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.enableCallbacks = enableCallbacks;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
        startSmsNotification();
    }

    public void setCriteria(String criteria){
        this.criteria = criteria;
    }

    public void setCallbackCorrelator(String callbackCorrelator){
        this.callbackCorrelator = callbackCorrelator;
    }

    public void setNotificationAddress(String notificationAddress){
        this.notificationAddress = notificationAddress;
    }

    public String getCriteria(){
        return criteria;
    }

    public String getNotificationAddress(){
        return notificationAddress;
    }

    public static void main(String[] args){

        // Exactly eleven arguments are required. Any other count only prints the usage text.
        if (args != null && args.length == 11){

            String parlayxGatewayUrl = args[0];

            String xwssFilePath = args[1];
            String notificationAddress = args[2];
            String criteria = args[3];
            String callbackCorrelator = args[4];
            String callbackHost = args[5];
            String callbackPort = args[6];
            String callbackProxyPort = args[7];
            String callbackPath = args[8];
            String callbackProxyHost = args[9];

            try{
                URL wsdlLocation = null;
                // args[10] is appended directly to the working directory path, so it needs its own
                // leading separator.
                wsdlLocation = new URL("file:"
                        + System.getProperty("user.dir")
                        + args[10]);

                String callbackUrl = null;

                if (callbackProxyHost != null && callbackPort != null
                        && !callbackProxyHost.trim().equals("<none>")
                        && !callbackProxyPort.trim().equals("<none>")){
                    callbackUrl = "http://" + callbackProxyHost + ":"
                            + callbackProxyPort;
                }else if (callbackHost.equals("localhost")){
                    // Replaces localhost with this machine's address, so the URL sent to the
                    // gateway does not name localhost.
                    callbackUrl = "http://"
                            + InetAddress.getLocalHost().getHostAddress()
                            + ":" + callbackPort;
                }else{
                    callbackUrl = "http://" + callbackHost + ":" + callbackPort;
                }

                callbackUrl = callbackUrl + callbackPath;

                byte[] configFile = null;

                InputStream xwssInputStream = null;

                RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");

                configFile = new byte[(int) raf.length()];

                raf.read(configFile);
                raf.close();

                xwssInputStream = new ByteArrayInputStream(configFile);

                // Callbacks are always enabled when started from the command line.
                StartSmsNotificationBean startSmsNotification = new StartSmsNotificationBean(
                        parlayxGatewayUrl, xwssInputStream, true, callbackUrl,
                        callbackCorrelator, wsdlLocation);

                if (criteria.equals("<none>")){
                    criteria = "";
                }

                startSmsNotification.setNotificationAddress(notificationAddress);

                startSmsNotification.setCriteria(criteria);

                startSmsNotification.startSmsNotification();

                System.out.println(
                        "SMS Notification started, messages to " +
                        notificationAddress +
                        " will be sent to Web Service Endpoint: " +
                        callbackUrl);

            }catch (UnknownHostException e){
                e.printStackTrace(System.err);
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
                    "application. Please supply service URL, " +
                    "XWSS username token file, to-address " +
                    "(number),criteria, " +
                    "callback reference, callback host, callback port, " +
                    "callback proxy port, callback path, callback proxy " +
                    "host and the relative wsdl location, in that order");
        }
    }
}
