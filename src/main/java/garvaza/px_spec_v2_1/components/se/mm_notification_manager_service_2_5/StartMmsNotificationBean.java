package garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5;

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
import org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManager;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * The StartMmsNotificationBean class allows users to create a request to start 
 * an Mms Notification within the Parlay X framework. The URL of the webservice and
 * the XWSS Username Token input stream are passed in through the constructor or
 * the public fields. The notificationAddress, callback correlator and
 * Criteria must be set. Once this is done the notification can be started using
 * startMmsNotification(). A single step method can be used by calling 
 * startMmsNotification() and passing it in.
 *
 */
public class StartMmsNotificationBean implements Serializable
{
	/**
	 * Keep this value unchanged so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -90123903451220L;
	private String notificationAddress;
	private String criteria;                      
	public String parlayxGatewayUrl;                 
	/**
	 * This stream is not serialized. It is read once on the first start call, and its bytes are
	 * kept in xwssByteArray so the handler can be rebuilt later.
	 */
	public transient InputStream xwssInputStream;                   
	public boolean enableCallbacks;
	public String callbackUrl;
   public String callbackCorrelator;             
   public URL wsdlLocation;
	/**
	 * Created lazily on the first start call and then reused. A wsdlLocation set after that has no
	 * effect.
	 */
	private transient MessageNotificationManager manager;
	private byte[] xwssByteArray;
	/**
	 * This is null after deserialization. The block that checks xwssByteArray rebuilds it from the
	 * stored bytes.
	 */
	private transient SecurityHandler securityHandler;
   

	/**
	* The constructor for a blank StartMmsNotificationBean.
	*/
	public StartMmsNotificationBean ()
	{
	}


	/**
	* The constructor for StartMmsNotificationBean - this is a single step way to 
	* create and start a notification.
	*
	* @param   parlayxGatewayUrl   The URL of the webservice you wish to send the Mms Notification request to
	* @param   xwssInputStream   The XWSS Username Token file input stream (eg: FileInputStream).
	*/
	public StartMmsNotificationBean (String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation)
	{
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
	}


	/**
	* This method is used to send a request to the required webservice to start a Mms Notification.
	* This method should only be used if the URL of the webservice, notification address,
	* callback correlator and notification criteria and XWSS Username Token details are already set.
	*
	* @throws   ServiceException	Service Exception
	* @throws   PolicyException	Policy Exception
	*/
	public void startMmsNotification () throws ServiceException, PolicyException
	{
	    // Checked before any stub is created or any stream is read, so a missing correlator fails
	    // early.
	    if (callbackCorrelator == null)
	        throw new NullPointerException("Callback correlator must be set to a non null value!");
		if (manager == null)
		{
			// With no explicit location, the WSDL is loaded from the classpath.
			if (wsdlLocation == null)
				wsdlLocation = this.getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_mm_notification_manager_service_2_5.wsdl");
			manager = new MessageNotificationManagerService( wsdlLocation, new QName ("http://www.csapi.org/wsdl/parlayx/multimedia_messaging/notification_manager/v2_5/service", "MessageNotificationManagerService")).getMessageNotificationManager();
		}
		
		BindingProvider stub = (BindingProvider)manager;

		// When the URL is null, the stub keeps whatever endpoint it already has: the one from the
		// WSDL or one set by an earlier call.
		if (parlayxGatewayUrl != null)
		{
			Map<String, Object> requestContext = stub.getRequestContext();
			requestContext.put(stub.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
		}
			
		// The stream is read to its end but never closed here, so the caller keeps ownership of
		// it.
		if (xwssInputStream != null)
		{
			try
			{
				byte[] bufferByte = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int read = 0;
				while ((read = xwssInputStream.read(bufferByte)) != -1)
					os.write(bufferByte, 0, read);
				os.flush();
				os.close();
				xwssByteArray = os.toByteArray();
				
				// Cleared so that later calls skip re-reading and reuse the stored bytes and the
				// handler.
				xwssInputStream = null;
								
				SOAPBinding binding = (SOAPBinding)stub.getBinding();
				List<Handler> handlerChain = new ArrayList<Handler>();
				// The handler gets its own fresh stream over the bytes, so the byte array stays
				// reusable.
				securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
				handlerChain.add( securityHandler );
				// This replaces the binding's whole handler chain with just the security handler.
				// If an IOException occurs, it is printed and the request is not sent.
				binding.setHandlerChain(handlerChain);
			}
			catch (IOException ex) { ex.printStackTrace(System.err); throw new WebServiceException(ex);}
		}

		// This covers a deserialized bean: the bytes survive serialization but the transient
		// handler does not.
		if (xwssByteArray != null && securityHandler == null)
		{
			// Rebuild the SecurityHandler from the stored config bytes
			SOAPBinding binding = (SOAPBinding)stub.getBinding();
			List<Handler> handlerChain = new ArrayList<Handler>();
			securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
			handlerChain.add( securityHandler );
			binding.setHandlerChain(handlerChain);
		}			

		// The correlator is always sent. The endpoint and an empty interface name are only added
		// when callbacks are enabled.
		SimpleReference callback = new SimpleReference();
		callback.setCorrelator(callbackCorrelator);
		if (enableCallbacks)
		{
			callback.setEndpoint(callbackUrl);
			callback.setInterfaceName("");
		}
		try
		{
			// The address and criteria are passed as they are, and either may be null if their
			// setters were never called.
			manager.startMessageNotification(callback, notificationAddress, criteria);
		}
		catch(org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.PolicyException pE)
		{
			// Gateway faults are rethrown as component exceptions, with the original kept as the
			// cause.
			throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE);
		}
		catch(org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.ServiceException sE)
		{
			throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
		}
	}


	/**
	* This method is used to send a request to the required webservice to start a Mms Notification.
	*
	* @param   parlayxGatewayUrl   The URL of the webservice you wish to send the Mms Notification request to
	* @param   xwssInputStream   The XWSS Username Token file input stream (eg: FileInputStream).
	* @param   wsdlLocation	 The URL to the parlayx_mm_notification_manager_service_2_5.wsdl file
	*
	* @throws   ServiceException	Service Exception
	* @throws   PolicyException	Policy Exception
	*/
	public void startMmsNotification (String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation) throws ServiceException, PolicyException
	{
		// Every field is overwritten, including with nulls. Because the manager is cached, a new
		// wsdlLocation only matters on the first call.
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
		startMmsNotification();
	}


	/**
	* This method sets the callbackCorrelator (a short but unique string that
	* identifies the notification request within an application.) 
	*
	* @param   callbackCorrelator	the callback correlator
	*/
	public void setCallbackCorrelator(String callbackCorrelator)
	{
	   this.callbackCorrelator = callbackCorrelator;
	}


	/**
	* This method is used to set the criteria.
	*
	* @param   criteria	the criteria for the notification to match on.
	*/
	public void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}


	/**
	* This method is sets the address(es) for which the notification will be applied to.
	*
	* @param   notificationAddress	the address of the notification.
	*/
	public void setNotificationAddress(String notificationAddress)
	{
		this.notificationAddress = notificationAddress;
	}


	/**
	* This method gets the criteria for the notification.
	*
	* @return   criteria   The criteria for the notification
	*/
	public String getCriteria()
	{
		return criteria;
	}


	/**
	* This method gets the address(es) for which the notification will be applied to.
	*
	* @return   notificationAddress  The address(es) for which the notification will be applied to.
	*/
	public String getNotificationAddress()
	{
		return notificationAddress;
	}	

	public static void main(String[] args)
	{
		// Exactly 11 arguments are required, in the order listed in the message.
		if (args == null || args.length != 11)
		{
			System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, to-address (number),criteria, callback reference, callback host, callback proxy host, callback port, callback proxy port, callback path and the relative wsdl location, in that order");
		}
		else
		{
			String parlayxGatewayUrl = args[0];
			String xwssFilePath = args[1];
			String notificationAddress = args[2];
			String criteria = args[3];
			String callbackCorrelator = args[4];
			String callbackHost = args[5];
			String callbackProxyHost = args[6];
			String callbackPort = args[7];
			String callbackProxyPort = args[8];
			String callbackPath = args[9];
			URL wsdlLocation = null;
			try
			{
				// args[10] is appended directly after user.dir with no separator, so it must begin
				// with one.
				wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[10]);
								
		        String callbackUrl = null;
		        if (callbackProxyHost != null && callbackPort != null && !callbackProxyHost.trim().equals("<none>") && !callbackProxyPort.trim().equals("<none>"))
		            callbackUrl = "http://" + callbackProxyHost + ":" + callbackProxyPort;
		        else
		        {
		            // "localhost" is replaced by this machine's IP address, so the URL is
		            // reachable from the gateway.
		            if (callbackHost.equals("localhost"))
		                callbackUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + callbackPort;
		            else 
		                callbackUrl = "http://" + callbackHost + ":" + callbackPort;
		        }
				callbackUrl = callbackUrl + callbackPath;
					
				byte[] configFile = null;
				InputStream xwssInputStream = null;

				// The whole token file is loaded into memory and handed to the bean as an
				// in-memory stream.
				RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
				configFile = new byte[(int)raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);
				
				// Callbacks are always enabled when run from the command line.
				StartMmsNotificationBean mmsNotification = new StartMmsNotificationBean(parlayxGatewayUrl, xwssInputStream, true, callbackUrl, callbackCorrelator, wsdlLocation);
				if (criteria.equals("<none>"))
				    criteria = "";
				mmsNotification.setNotificationAddress(notificationAddress);
				mmsNotification.setCriteria(criteria);
				mmsNotification.startMmsNotification();
				System.out.println("MMS Notification started, messages to " + notificationAddress + " will be sent to Web Service Endpoint: " + callbackUrl);				
			}
			catch (UnknownHostException e) {e.printStackTrace(System.err);}
			catch (FileNotFoundException e) {e.printStackTrace(System.err);}
			catch (IOException e) {e.printStackTrace(System.err);}
			catch (Exception exception){exception.printStackTrace(System.err);}
		}
	}
}
