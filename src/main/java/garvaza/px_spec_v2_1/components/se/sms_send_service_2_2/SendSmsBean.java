package garvaza.px_spec_v2_1.components.se.sms_send_service_2_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSms;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSmsService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.DeliveryInfoBean;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * Provides an encapsulating class that sends an SMS to a GSM or other phone. 
 * If delivery receipts are requested, then the callback must be implemented
 * separately, but the message ID allows a GetSmsDeliveryStatusBean to be
 * spawned once the message has been sent.
 * 
 */
public class SendSmsBean implements Serializable {

	private static final long serialVersionUID = -1230898234L;

	private String fromAddress;
	private List<String> toAddresses;
	private String messageText;
	private String messageId;
	private String callbackCorrelator;
	public String parlayxGatewayUrl;
	/**
	 * Transient: the stream itself is not serialized. Its content survives only in xwssByteArray
	 * once sendSms has read it.
	 */
	public transient InputStream xwssInputStream;
	public String callbackUrl;
	public boolean enableCallbacks;
	public URL wsdlLocation;

	// Billing information for this message
	public BigDecimal chargingAmount;
	public String chargingCode;
	public String chargingCurrency;
	public String chargingDescription;

	// Send Service port used internally to send the message
	private transient SendSms sendSms;

	// Receipt request for Sending service, built again on each send
	private transient SimpleReference receiptRequest;

	// Charging information bean, used to wrap some elements of incoming SendSms params, built
	// again on each send
	private transient ChargingInformation chargingInfo;

	//security handler that will persist between service invocations
	private byte[] xwssByteArray;
	/**
	 * Transient, so it is null after deserialization. That makes sendSms rebuild it from
	 * xwssByteArray.
	 */
	private transient SecurityHandler securityHandler;


	/** Creates a new instance of SendSmsBean */
	public SendSmsBean() {
	}

	/** Constructor for SendSmsBean.*/
	public SendSmsBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks,
	                   String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;    // If the delivery receipt is set up
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
	}

	/** Constructor for SendSmsBean.
	 * Parlay X charging information in the form of a value-add as a money amount,
	 * code, currency and description
	 */

	public SendSmsBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks,
	                   String callbackUrl, String callbackCorrelator, URL wsdlLocation,
	                   BigDecimal chargingAmount, String chargingCode, String chargingCurrency, String chargingDescription) {
		this(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation);
		this.chargingAmount = chargingAmount;
		this.chargingCode = chargingCode;
		this.chargingCurrency = chargingCurrency;
		this.chargingDescription = chargingDescription;
	}

	/** Sends the SMS using a series of setter parameters */
	public void sendSms() throws ServiceException, PolicyException {
		// Obtain the interface to Parlay X if necessary
		SendSmsService smsService = null;

		// Configure the service using instance variables
		if (sendSms == null) {

			// Look up the location of the wsdl file if it's needed
			if (wsdlLocation == null) {
				// Used only when no location was supplied. The result is stored back in the field,
				// so later calls reuse it. getResource returns null if the file is not on the
				// classpath.
				wsdlLocation = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_sms_send_service_2_2.wsdl");
			}

			// Initialize using the wsdl and go
			smsService = new SendSmsService(wsdlLocation,
				new QName("http://www.csapi.org/wsdl/parlayx/sms/send/v2_2/service", "SendSmsService"));
			// The port is created once and cached. Later calls reuse it and only reapply the
			// endpoint and handler settings below.
			sendSms = smsService.getSendSms();
		}

		// Allow charging information if any of its fields are present
		if (this.chargingAmount != null || this.chargingCode != null || this.chargingCurrency != null || this.chargingDescription != null) {
			this.chargingInfo = new ChargingInformation();
			chargingInfo.setAmount(this.chargingAmount);
			chargingInfo.setCode(this.chargingCode);
			chargingInfo.setCurrency(this.chargingCurrency);
			chargingInfo.setDescription(this.chargingDescription);
		} else {
			this.chargingInfo = null;
		}

		// Set up callback if necessary
		if (this.enableCallbacks) {
			// Set up receipt request
			this.receiptRequest = new SimpleReference();
			this.receiptRequest.setEndpoint(this.callbackUrl);
			// The interface name is sent as an empty string; the endpoint and correlator carry the
			// callback details.
			this.receiptRequest.setInterfaceName("");
		} else {
			this.receiptRequest = null;
		}

		// Obtain the port to use from the generated code if necessary and configure the eventual
		// Endpoint using dynamic proxy method, this makes it possible to call the service
		// using different targets, or proxies/gateways
		// This should all happen every time in case the variable has changed.
		BindingProvider stub = (BindingProvider) sendSms;

		// A null gateway URL leaves whatever endpoint the port already has, either the WSDL
		// address or one set by an earlier call.
		if (this.parlayxGatewayUrl != null) {
			Map<String, Object> requestContext = stub.getRequestContext();
			// Point the port at the gateway
			requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.parlayxGatewayUrl);
		}

		// The stream is drained once and kept as bytes. The field is then set to null, so later
		// calls reuse the bytes instead of rereading the spent stream.
		if (this.xwssInputStream != null) {
			try {
				byte bufferByte[] = new byte[1024];
				int read = 0;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// read returns -1 at end of stream, and only the bytes counted in each 1024-byte
				// chunk are copied. For example, a 2500-byte file arrives as 1024 + 1024 + 452.
				while ((read = this.xwssInputStream.read(bufferByte)) != -1) {
					os.write(bufferByte, 0, read);
				}
				os.flush();
				os.close();
				this.xwssByteArray = os.toByteArray();
				this.xwssInputStream = null;
				SOAPBinding binding = (SOAPBinding) stub.getBinding();
				List<Handler> handlerChain = new ArrayList<Handler>();
				this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
				handlerChain.add(securityHandler);
				// setHandlerChain replaces the whole chain, so this port carries only the security
				// handler.
				binding.setHandlerChain(handlerChain);
			} catch (IOException ex) {
				// The IOException is printed, and the send below does not go ahead.
				ex.printStackTrace(System.err);
				throw new WebServiceException(ex);
			}
		}

		// Reached after deserialization: the transient handler is null but the serialized bytes
		// remain, so a fresh handler is built from a new stream over the same bytes.
		if (this.xwssByteArray != null && this.securityHandler == null) {
			//byte array exists, but the newly configured stub does not have an associated
			//handler yet... so add one using the prior byte array
			SOAPBinding binding = (SOAPBinding) stub.getBinding();
			List<Handler> handlerChain = new ArrayList<Handler>();
			this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
		}

		// Tack on the callback correlator, if necessary
		if (this.enableCallbacks) {
			// Only reached when callbacks are enabled, so receiptRequest was just created above
			// and is not null.
			this.receiptRequest.setCorrelator(this.callbackCorrelator);
		}

		// Send the message... And listen for Service and Policy exceptions
		try {
			this.messageId = sendSms.sendSms(this.toAddresses, this.fromAddress,
				this.chargingInfo, this.messageText, this.receiptRequest);
		} catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.ServiceException sE) {
			// Cleared so a gateway fault does not leave the ID of an earlier message behind.
			this.messageId = null;
			// Gateway faults are rewrapped in the component's own exception types, keeping the
			// original as the cause.
			throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
		} catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.PolicyException pE) {
			this.messageId = null;
			throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE);
		}

	}

	/** Sends an SMS using the parameters and callback information passed in as parameters. */
	public void sendSms(String parlayxGatewayUrl, InputStream xwssInputStream,
	                    boolean enableCallbacks, String callbackUrl, String callbackCorrelator,
	                    URL wsdlLocation) throws ServiceException, PolicyException {
		// Set the settings to the object's variables
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;

		// Now do what sendSms does
		sendSms();
	}

	/** Sends an SMS using the parameters, callback information and charging information
	 * passed in as parameters.
	 */
	public void sendSms(String parlayxGatewayUrl, InputStream xwssInputStream,
	                    boolean enableCallbacks, String callbackUrl, String callbackCorrelator,
	                    URL wsdlLocation, BigDecimal chargingAmount, String chargingCode,
	                    String chargingCurrency, String chargingDescription) throws ServiceException, PolicyException {
		// Set the settings to the object's variables
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;

		this.chargingAmount = chargingAmount;
		this.chargingCode = chargingCode;
		this.chargingCurrency = chargingCurrency;
		this.chargingDescription = chargingDescription;

		// Now do what sendSms does
		sendSms();
	}

	/** Sets the correlator that will be used to track callback messages if callbacks have
	 * been enabled for this operation.
	 */
	public void setCallbackCorrelator(String callbackCorrelator) {
		this.callbackCorrelator = callbackCorrelator;
	}

	/** Sets who the message is coming from */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/** Sets the actual message text in plain vanilla text. This component only supports text messages. */
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/** Sets who the messages are going to. This is a list of phone number
	 * addresses, for example tel:080123456789
	 */
	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	/** Returns the originating address */
	public String getFromAddress() {
		return this.fromAddress;
	}

	/** Returns the message ID for this SMS. May be null if a call has not been made. */
	public String getMessageId() {
		// Null before any send and after a gateway fault.
		return this.messageId;
	}

	/** Returns the text of the message. */
	public String getMessageText() {
		return messageText;
	}

	/** Returns a list of addresses that the message will be sent to. */
	public List<String> getToAddresses() {
		return toAddresses;
	}

	/** Main method for testing/exercising the SMS service */
	public static void main(String[] args) {

		// Check your args
		if (args != null && args.length == 13) {
			// Set some strings from the arguments
			String parlayxGatewayUrl = args[0];
			String xwssFilePath = args[1];
			String toAddress = args[2];
			String fromAddress = args[3];
			String messageText = args[4];
			// parseBoolean gives true only for "true" in any letter case; any other text means
			// false.
			boolean enableCallbacks = Boolean.parseBoolean(args[5]);
			String callbackCorrelator = args[6];
			String callbackHost = args[7];
			String callbackPort = args[8];
			String callbackProxyPort = args[9];
			String callbackPath = args[10];
			String callbackProxyHost = args[11];
			try {
				// args[12] is appended directly to the working directory, so it must include its
				// own leading separator.
				URL wsdlLocation = null;
				// Location of the wsdl file
				wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[12]);

				// Generate a reasonable callback URL using the components given
				String callbackUrl = null;
				if(callbackProxyHost!=null && callbackPort!=null && !callbackProxyHost.trim().equals("<none>") && !callbackProxyPort.trim().equals("<none>")){
					callbackUrl="http://"+callbackProxyHost+":"+callbackProxyPort;
				}else if(callbackHost.equals("localhost")){
					// "localhost" is swapped for this machine's address so the gateway can reach
					// the callback. This may throw UnknownHostException.
					callbackUrl = "http://"+InetAddress.getLocalHost().getHostAddress()+":"+callbackPort;
				}else{
					callbackUrl = "http://"+callbackHost+":"+callbackPort;
				}

				callbackUrl += callbackPath;

				// Now create the input stream
				byte configFile[] = null;
				InputStream xwssInputStream = null;
				RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
				// The whole token file is held in memory; its length is cast to int.
				configFile = new byte[(int) raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);

				// The object that will be passed in
				SendSmsBean sendSms = new SendSmsBean(parlayxGatewayUrl, xwssInputStream,
					enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation);

				sendSms.setFromAddress(fromAddress);

				// Create a list of to values
				List<String> toAdd = new ArrayList<String>();
				toAdd.add(toAddress);
				sendSms.setToAddresses(toAdd);

				sendSms.setMessageText(messageText);

				// Send the SMS
				sendSms.sendSms();

				// Report back the ID of the message
				String smsId = sendSms.getMessageId();
				// A null ID means the gateway returned no message ID.
				if (smsId == null) {
					System.out.println("SMS was NOT successfully sent");
				} else {
					System.out.println("SMS successfully sent, ID= " + smsId + "\n");
					//Get the delivery status of the SMS
					GetSmsDeliveryStatusBean requestDelInfo = new GetSmsDeliveryStatusBean(parlayxGatewayUrl
						, new ByteArrayInputStream(configFile), wsdlLocation);
					requestDelInfo.setMessageId(smsId);
					// Delivery status is queried straight after the send, reusing the gateway URL
					// and WSDL location.
					requestDelInfo.requestSmsDeliveryStatus();
					List<DeliveryInfoBean> deliveryInfo = requestDelInfo.getDeliveryInfo();
					Iterator<DeliveryInfoBean> it = deliveryInfo.iterator();
					while (it.hasNext()) {
						DeliveryInfoBean delInfo = it.next();
						System.out.println("Address: " + delInfo.getAddress() + "\n" +
							"Delivery status: " + delInfo.getDeliveryStatus() + "\n"
						);
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace(System.err);
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} catch (Exception exception) {
				exception.printStackTrace(System.err);
			}
		} else {
			// This is a problem, abort.
			System.out.println("The wrong number of parameters were passed to the application. Please supply " +
				"service URL, XWSS username token file, to-address, from-address, message text, boolean indicating true " +
				"if callbacks should be used," +
				"callback correlator, callback host, callback port, callback proxy port, callback path, callback proxy host " +
				"and the relative wsdl location, in that order");
		}
	}
}
