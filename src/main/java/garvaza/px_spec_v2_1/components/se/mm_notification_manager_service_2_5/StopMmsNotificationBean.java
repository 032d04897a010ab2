package garvaza.px_spec_v2_1.components.se.mm_notification_manager_service_2_5;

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

import org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManager;
import org.csapi.wsdl.parlayx.multimedia_messaging.notification_manager.v2_5.service.MessageNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * The StopMmsNotificationBean class allows users to create a request to stop 
 * an Mms Notification within the Parlay X framework. The URL of the webservice and
 * the XWSS Username Token input stream are passed in through the constructor or
 * the public fields, and the callback correlator is set using setCallbackCorrelator().
 * Once this is done the notification can be stopped 
 * using stopNotification(). A single step method can be used by calling 
 * stopNotification() and passing it in.
 *
 */
public class StopMmsNotificationBean implements Serializable
{
	/**
	 * Keep this value unchanged so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -3012389325L;
	private String callbackCorrelator;
	public String parlayxGatewayUrl;
	/**
	 * This stream is not serialized. Its bytes are kept in xwssByteArray so the handler can be
	 * rebuilt after deserialization.
	 */
	public transient InputStream xwssInputStream;
   public URL wsdlLocation;
   /**
    * Created lazily on the first stop call and then reused. A wsdlLocation set after that has no
    * effect.
    */
   private transient MessageNotificationManager manager;
	private byte[] xwssByteArray;
	private transient SecurityHandler securityHandler;

	/**
	* The constructor for a blank StopMmsNotificationBean.
	*/
	public StopMmsNotificationBean ()
	{
	}


	/**
	* The constructor for StopMmsNotificationBean - this is a single step way to 
	* stop a notification.
	*
	* @param   parlayxGatewayUrl   The URL of the webservice you wish to stop the request to
	* @param   xwssInputStream   The XWSS Username Token file input stream (eg: FileInputStream).
	*/
	public StopMmsNotificationBean (String parlayxGatewayUrl, InputStream xwssInputStream, URL wsdlLocation)
	{
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
	}


	/**
	* This method is used to send a request to the required webservice to stop 
	* a notification.
	* This method should only be used if the URL of the webservice, callback 
	* correlator and the XWSS username token details are already set.
	*
	* @throws   ServiceException	Service Exception
	* @throws   PolicyException	Policy Exception
	*/
	public void stopNotification () throws ServiceException, PolicyException
	{
		// With no explicit location, the WSDL is loaded from the classpath.
		if (manager == null)
		{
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
			
		// The stream is read to its end but not closed here, so the caller keeps ownership of it.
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
				
				// Cleared so that later calls reuse the stored bytes instead of re-reading.
				xwssInputStream = null;
								
				SOAPBinding binding = (SOAPBinding)stub.getBinding();
				List<Handler> handlerChain = new ArrayList<Handler>();
				securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
				handlerChain.add( securityHandler );
				// This replaces the binding's whole handler chain. If an IOException occurs, it is
				// printed and the request is not sent.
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

		try
		{
			// The correlator is passed as it is, so it must be set with setCallbackCorrelator
			// before this call.
			manager.stopMessageNotification(callbackCorrelator);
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
	* This method is used to send a request to the required webservice to stop 
	* a notification.
	*
	* @param   parlayxGatewayUrl   The URL of the webservice you wish to stop the request to
	* @param   xwssInputStream   The XWSS Username Token file input stream (eg: FileInputStream).
	* @param   wsdlLocation	 The URL to the parlayx_mm_notification_manager_service_2_5.wsdl file
	*
	* @throws   ServiceException	Service Exception
	* @throws   PolicyException	Policy Exception
	*/
	public void stopNotification (String parlayxGatewayUrl, InputStream xwssInputStream, URL wsdlLocation) throws ServiceException, PolicyException
	{
		// The correlator is not a parameter here, so it must already be set. Null arguments
		// overwrite earlier values.
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
		stopNotification();
	}


	/**
	* This method sets the callbackCorrelator (a short but unique string that
	* identifies the notification to stop.) 
	*
	* @param   callbackCorrelator	the callback correlator
	*/
	public void setCallbackCorrelator(String callbackCorrelator)
	{
		this.callbackCorrelator = callbackCorrelator;
	}


	/**
	* This method gets the callbackCorrelator (a short but unique string that
	* identifies the notification to stop.) 
	*/
	public String getCallbackCorrelator()
	{
		return callbackCorrelator;
	}

	
	public static void main(String[] args)
	{
		// Exactly 4 arguments are required: URL, token file, correlator and WSDL path.
		if (args == null || args.length != 4)
		{
			System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS file,callback reference and the relative wsdl location, in that order");
		}
		else
		{
			StopMmsNotificationBean stopNotification = null;
			String parlayxGatewayUrl = args[0];
			String xwssFilePath = args[1];
			String callbackCorrelator = args[2];
			try
			{
				URL wsdlLocation = null;
				// args[3] is appended directly after user.dir, so it must begin with a separator.
				wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[3]);
				
				byte[] configFile = null;
				InputStream xwssInputStream = null;

				// The whole token file is loaded into memory and handed to the bean as an
				// in-memory stream.
				RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
				configFile = new byte[(int)raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);				
				
				stopNotification = new StopMmsNotificationBean(parlayxGatewayUrl, xwssInputStream, wsdlLocation);
				stopNotification.setCallbackCorrelator(callbackCorrelator);
				stopNotification.stopNotification();
				System.out.println("MMS notification stopped");
			}
			catch (FileNotFoundException e) {e.printStackTrace(System.err);}
			catch (IOException e) {e.printStackTrace(System.err);}
			catch (Exception exception){exception.printStackTrace(System.err);}
		}
	}
}
