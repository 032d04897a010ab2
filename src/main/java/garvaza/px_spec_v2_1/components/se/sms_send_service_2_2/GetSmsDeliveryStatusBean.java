package garvaza.px_spec_v2_1.components.se.sms_send_service_2_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import org.csapi.schema.parlayx.sms.v2_2.DeliveryInformation;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSms;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSmsService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.DeliveryStatus;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * Service Java Bean
 * 
 * This Java bean is a simple wrapper class around the auto-generated Parlay X
 * stub for the Get SMS Delivery Status Service.
 * 
 * Usage is as follows:-
 * 
 * GetSmsDeliveryStatusBean status = new GetSmsDeliveryStatusBean(gatewayUrl, xwssFile, wsdlLocation);
 * status.setMessageId(messageId);
 * status.requestSmsDeliveryStatus();
 * deliveryInfo = status.getDeliveryInfo();
 * 
 */

public class GetSmsDeliveryStatusBean implements Serializable {

	private static final long serialVersionUID = -12902348913L;
	
	private String messageId;
	
	public String parlayxGatewayUrl;

	public transient InputStream xwssInputStream;
	
	public URL wsdlLocation;
	
 
	/**
	 * The stub is built on the first request and reused afterwards. wsdlLocation is read only at
	 * that point.
	 */
	private transient SendSms sendSms;
	
	private byte[] xwssByteArray;
	
	/**
	 * securityHandler is transient while xwssByteArray is serialized, so a deserialized bean can
	 * rebuild the handler from the kept bytes.
	 */
	private transient SecurityHandler securityHandler;
	
	
	
	/**
	 * Private field to hold information about the transmitted message
	 */
	
	private List<DeliveryInfoBean> deliveryInfo;
	



	
	
	
	/**
	 * No arg constructor
	 * 
	 *
	 */
	public GetSmsDeliveryStatusBean() {
		
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param parlayxGatewayURL java.lang.String
	 * @param xwssFile
	 * @param wsdlUrl
	 */
	public GetSmsDeliveryStatusBean(String parlayxGatewayURL,
									InputStream xwssFile,
									URL wsdlUrl) {
		this.parlayxGatewayUrl = parlayxGatewayURL;
		this.xwssInputStream = xwssFile;
		this.wsdlLocation = wsdlUrl;
	}



	
	
	
	
	/**
	 * This method requests the delivery status of the message with
	 * the configured message ID.
	 * It should be called only when all the needed fields have
	 * already been set through calls to the constructor and setters
	 * @throws ServiceException
	 * @throws PolicyException
	 * 
	 */
	public void requestSmsDeliveryStatus()
		throws ServiceException, PolicyException {
	
		// Check if the service has not already been initiated

	   if (sendSms == null) {
		   
		  // Check if user is using a default WSDL location and if so, use the 
		  // embedded location instead
	 
		  if (wsdlLocation == null) {
		  	ClassLoader loader = this.getClass().getClassLoader();
		  	// The bundled send-service WSDL on the class path is used when no location was
		  	// supplied.
		  	wsdlLocation = loader.getResource("wsdl/px_spec_v2_1/parlayx_sms_send_service_2_2.wsdl");
	      }
		  
		  SendSmsService smsService;
	      
	      smsService = new SendSmsService (wsdlLocation, 
	    		new QName("http://www.csapi.org/wsdl/parlayx/sms/send/v2_2/service", "SendSmsService"));
	      
	      sendSms = smsService.getSendSms();
	   
	   }
	   
	   
		// Next, set the Parlay X gateway address string in the stub
		
		BindingProvider stub = (BindingProvider)sendSms;
		// The endpoint is overridden only for a non-null URL. Otherwise the address already in the
		// request context stays.
		if (parlayxGatewayUrl != null) {
		  Map<String, Object> requestContext = stub.getRequestContext();
		  requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, 
				  					    parlayxGatewayUrl);
		}	
		
		// Is there an InputStream to add in?
		
		if (xwssInputStream != null){	
			// The stream is drained in 1024-byte chunks, kept as bytes and then dropped, so it is
			// read at most once.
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
				// setHandlerChain replaces any existing chain with this single handler.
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
	    
	   
	   List<DeliveryInformation> deliveryInfo = null;
	   
	   try {
	     // messageId is sent as set, including null.
	     deliveryInfo = sendSms.getSmsDeliveryStatus(messageId);
	   }
	   catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.PolicyException pE) {
		 throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE);
	   }
	   catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.ServiceException sE) {
		   throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
	   }
	   
	   Iterator<DeliveryInformation> it = deliveryInfo.iterator();
	   List<DeliveryInfoBean> deliveryInfoList = new ArrayList<DeliveryInfoBean>();
	   while (it.hasNext()) {
		   DeliveryInfoBean deliveryInfoBean = new DeliveryInfoBean();
		   DeliveryInformation delInfo = it.next();
		   deliveryInfoBean.setAddress(delInfo.getAddress());
		   if (delInfo.getDeliveryStatus() != null) {
			   deliveryInfoBean.setDeliveryStatus(DeliveryStatus.valueOf(delInfo.getDeliveryStatus().toString()));
		   }
		   deliveryInfoList.add(deliveryInfoBean);
	   }
	   // The field is replaced only after every entry has been converted. An empty reply stores an
	   // empty list.
	   this.deliveryInfo = deliveryInfoList;
	}
	


	/**
	 * Convenience method that sets the gateway URL, XWSS stream and
	 * WSDL location and then requests the delivery status.
	 * 
	 * @throws ServiceException
	 * @throws PolicyException
	 * 
	 */
	public void requestSmsDeliveryStatus(String parlayxGatewayUrl,
										InputStream xwssFile,
										URL wsdlUrl) 
		throws ServiceException,
		PolicyException {
		
		// All three fields are overwritten, even with null, before the request is made.
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssFile;
		this.wsdlLocation = wsdlUrl;
		requestSmsDeliveryStatus();

	}
	
	
	
	/**
	 * Accessor method to return a completed list of delivery information
	 * for the SMS message
	 * 
	 * @return A completed list of DeliveryInfoBean instances containing
	 * information about each delivery
	 */
	
	public List<DeliveryInfoBean> getDeliveryInfo() {
		return deliveryInfo;
	}
	
	
	
	/**
	* Accessor method to set the message ID
	* 
	* @param messageId
	*/
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	

}
