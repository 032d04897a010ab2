package garvaza.px_spec_v2_1.components.se.sms_receive_service_2_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.sms.v2_2.SmsMessage;
import org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ReceiveSms;
import org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ReceiveSmsService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.sms.SmsMessageInfoBean;

/**
 * Service Java Bean
 * 
 * This Java Bean is a simple wrapper class around the generated Parlay X stub
 * classes for the Receive SMS Service. 
 * 
 * Usage is as follows:-
 * 
 * GetReceivedSmsBean sms = new GetReceivedSmsBean(gatewayUrl,
 * 									xwssFile,
 * 									wsdlLocation);
 * sms.setCorrelator(correlator);
 * sms.getReceivedSms();
 * messages = sms.getSmsMessages();
 * 
 * 
 */


public class GetReceivedSmsBean implements Serializable {
	
	private static final long serialVersionUID = -324892340012L;
	
	
	private String correlator;
	
	private List<SmsMessageInfoBean> smsMessages;

	public String parlayxGatewayUrl;

	public transient InputStream xwssInputStream;
	
	public URL wsdlLocation;
	
	private transient ReceiveSms receiveSms;
	
	private byte[] xwssByteArray;
	
	private transient SecurityHandler securityHandler;
	
	
	
	
	/**
	 * Constructor. Empty constructor 
	 * 
	 *
	 */
	public GetReceivedSmsBean() {	}
	
	
	
	
	
	
	/**
	 * Constructor. Takes the following parameters:-
	 * 
	 * @param parlayxGatewayURL A String containing the URL of the Parlay X gateway
	 * @param xwssFile	A InputStream-based handle to the XWSS username token
	 * config file or null
	 * @param wsdlUrl A URL pointing to a valid location of the Parlay X
	 * WSDL file or null (see PXServices.jar for location in the module)
	 * 
	 */
	public GetReceivedSmsBean(String parlayxGatewayURL,
						  InputStream xwssFile, 
						  URL wsdlUrl) {
		this.parlayxGatewayUrl = parlayxGatewayURL;
		this.xwssInputStream = xwssFile;
		this.wsdlLocation = wsdlUrl;
	}
	
	
	
	/**
	 * This method initiates the Parlay X stubs, connects to the 
	 * specified Parlay X gateway and retrieves the received messages
	 * 
	 * @exception ServiceException If the gateway raised a service exception
	 * @exception PolicyException If the gateway raised a policy exception
	 * 
	 */
	public void getReceivedSms() throws ServiceException, PolicyException {
	
		// Check if receive not already initiated

		if (receiveSms == null) {
		
		  // Check if user is using a default WSDL location and if so, use the 
		  // embedded location instead
		  
		  if (wsdlLocation == null) {
		  	// The bundled WSDL is looked up on the class path only when no location was given, and
		  	// only before the stub is first built. If the resource is absent, getResource returns
		  	// null.
		  	ClassLoader loader = this.getClass().getClassLoader();
		  	wsdlLocation = loader.getResource("wsdl/px_spec_v2_1/parlayx_sms_receive_service_2_2.wsdl");
	      }
	      
	      // Get a handle on the Service and pass in the namespace from the defines
	      
	      ReceiveSmsService smsReceiveService;
	      
	      // The stub is built once and cached in receiveSms. A wsdlLocation set after the first
	      // call has no effect.
	      smsReceiveService = new ReceiveSmsService (wsdlLocation, 
	    			new QName("http://www.csapi.org/wsdl/parlayx/sms/receive/v2_2/service", "ReceiveSmsService"));
	      
	      receiveSms = smsReceiveService.getReceiveSms();
	      
		}
		
		// Next, set the Parlay X gateway address string in the stub
		
		BindingProvider stub = (BindingProvider)receiveSms;
		// A null gateway URL leaves the endpoint as it already was: either the WSDL's address or
		// the URL set by an earlier call.
		if (parlayxGatewayUrl != null) {
		  Map<String, Object> requestContext = stub.getRequestContext();
		  requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, 
				  					    parlayxGatewayUrl);
		}	
		
		// Is there an InputStream to add in?
		
		if (xwssInputStream != null){	
			// The XWSS stream is read to its end in 1024-byte chunks and then dropped. Only the
			// bytes are kept, so the stream is consumed once and never read again on later calls.
			try {
				byte bufferByte[] = new byte[1024];
				int read = 0;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while ((read = xwssInputStream.read(bufferByte)) != -1)
				  os.write(bufferByte, 0, read);
				os.flush();
				os.close();
				xwssByteArray = os.toByteArray();
				xwssInputStream = null;
				SOAPBinding binding = (SOAPBinding)stub.getBinding();
				List<Handler> handlerChain = new ArrayList<Handler>();
				securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
				handlerChain.add(securityHandler);
				// setHandlerChain replaces the binding's whole chain, so this SecurityHandler
				// becomes the only handler. A new stream on a later call replaces the previous
				// handler.
				binding.setHandlerChain(handlerChain);
			}catch (IOException ex) {
				ex.printStackTrace(System.err);
				throw new WebServiceException(ex);
			}
		}
		
		// Or was there already a byte array to add in?

		if (xwssByteArray != null && securityHandler == null){	
			
			SOAPBinding binding = (SOAPBinding)stub.getBinding();
			List<Handler> handlerChain = new ArrayList<Handler>();
			securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
	

		}

		// Finally, call the sms stub
		
		try {
			
		  // The correlator is passed as set, including null, and an empty reply yields an empty
		  // list.
		  List<SmsMessage> messages =  receiveSms.getReceivedSms(correlator);
		  Iterator<SmsMessage> it = messages.iterator();
		  List<SmsMessageInfoBean> smsMessageList = new ArrayList<SmsMessageInfoBean>();
		  				
		  while (it.hasNext()) {
			  SmsMessageInfoBean smsMessageInfoBean = new SmsMessageInfoBean();
			  SmsMessage smsMessage = it.next();
			  smsMessageInfoBean.setMessage(smsMessage.getMessage());
			  smsMessageInfoBean.setSenderAddress(smsMessage.getSenderAddress());
			  // The notification address holds the message's service activation number.
			  smsMessageInfoBean.setNotificationAddress(smsMessage.getSmsServiceActivationNumber());
			  smsMessageInfoBean.setDateTime(smsMessage.getDateTime());
			  smsMessageList.add(smsMessageInfoBean);
		  }
		  // The field is replaced only after every message has been converted.
		  smsMessages = smsMessageList;
		}
		catch (org.csapi.wsdl.parlayx.sms.receive.v2_2.service.ServiceException sE) {
			// A gateway fault clears the results, so getSmsMessages returns null rather than a
			// previous call's list.
			smsMessages = null;
			throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
		}
		catch (org.csapi.wsdl.parlayx.sms.receive.v2_2.service.PolicyException pE) {
			smsMessages = null;
			throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE); 
		}
			
	}
	

	
	/**
	 * 
	 * Convenience method that can be called rather than the no-argument
	 * getReceivedSms method
	 * 
	 * @param parlayxGatewayUrl ParlayX gateway URL 
	 * @param xwssFile InputStream of the xwss username token file or null
	 * @param wsdlUrl URL of the Parlay X receive SMS wsdl file or null
	 * @exception ServiceException
	 * @exception PolicyException
	 * 
	 */
	public void getReceivedSms(String parlayxGatewayUrl,
			                 InputStream xwssFile, 
			                 URL wsdlUrl) throws ServiceException, PolicyException {
		// All three fields are overwritten, including with null. A null URL only selects the
		// bundled WSDL if the stub has not been built yet.
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssFile;
		this.wsdlLocation = wsdlUrl;
		getReceivedSms();
	}




	/**
	 * Method to set the correlator to be used in the web service request
	 * 
	 * @param correlator String containing the correlator, as defined
	 * 					  by the Parlay X api spec.
	 */
	public void setCorrelator(String correlator) {
		this.correlator = correlator;
	}
	
	
	/**
	 * Method to return the current correlator
	 * 
	 * @return String containing the correlator
	 */
	public String getCorrelator() {
		return this.correlator;
	}

	
	
	/**
	 * Accessor method to return a completed list of the messages
	 * returned from the call to the related web service
	 * 
	 * @return listContents a completed list of SmsMessageInfoBean
	 * 						instances
	 */
	public List<SmsMessageInfoBean> getSmsMessages() {
	  return smsMessages;
	}
	
	

	/**
	 * The command-line test harness for testing and demonstrating
	 * the Java bean
	 * 
	 * @param args The standard array of String values
	 *
	 */

	public static void main(String[] args) {

		// Exactly four arguments are expected: gateway URL, XWSS file path, correlator and WSDL
		// path.
		if (args == null || args.length != 4){
			System.out.println(
				  "The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, correlator and the relative wsdl location, in that order");
			return;
		}
		
		String parlayxGatewayUrl = args[0];
		String xwssFilePath = args[1];
		String correlator = args[2];

		try {
			URL wsdlLocation = null;
			// args[3] is appended directly to the working directory with no separator added, so it
			// must supply its own leading one.
			wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[3]);
				
			byte[] configFile = null;
			InputStream xwssInputStream = null;
			RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
			// The buffer is sized from the file length cast to int, and the whole file is held in
			// memory.
			configFile = new byte[(int)raf.length()];
			raf.read(configFile);
			raf.close();
			xwssInputStream = new ByteArrayInputStream(configFile);
		  
			// Now set the data in the SMS object and call the web service
			
			GetReceivedSmsBean receivedSms = new GetReceivedSmsBean(parlayxGatewayUrl, xwssInputStream, wsdlLocation);
			receivedSms.setCorrelator(correlator);
			receivedSms.getReceivedSms();
            
			List<SmsMessageInfoBean> smsMessages = receivedSms.getSmsMessages();
			
			if (smsMessages != null) {
				Iterator<SmsMessageInfoBean> it = smsMessages.iterator();
				while (it.hasNext()) {
					SmsMessageInfoBean message = it.next();
					System.out.println("Message: " + message.getMessage() + "\n" +
							"Sender address: " + message.getSenderAddress() + "\n" +
							"Service activation number: " + message.getNotificationAddress() + "\n" +
							"Date and time: " + message.getDateTime());
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace(System.err);
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
