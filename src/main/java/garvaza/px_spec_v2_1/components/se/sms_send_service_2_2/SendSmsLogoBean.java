package garvaza.px_spec_v2_1.components.se.sms_send_service_2_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.sms.v2_2.SmsFormat;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSms;
import org.csapi.wsdl.parlayx.sms.send.v2_2.service.SendSmsService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.sms.Format;

/**
 * Provides an encapsulating class that sends an SMS Logo to a GSM or other phone.
 * 
 */
public class SendSmsLogoBean implements Serializable {

	/**
	 * Fixed so serialized instances stay readable; changing it breaks deserializing stored beans.
	 */
	private static final long serialVersionUID = -2349012904235L;

	private String fromAddress;
	private List<String> toAddresses;
	private String messageId;

	private byte[] logoFile;
	private String callbackCorrelator;
	private Format format;

	public String parlayxGatewayUrl;
	/**
	 * Transient: the stream is not serialized. Its content survives only in xwssByteArray once
	 * sendSmsLogo has read it.
	 */
	public transient InputStream xwssInputStream;
	public URL wsdlLocation;
	public boolean enableCallbacks;
	public String callbackUrl;

	// Billing information for this message
	public BigDecimal chargingAmount;
	public String chargingCode;
	public String chargingCurrency;
	public String chargingDescription;

	// Send Service port used internally to send the message
	private transient SendSms sendSms;

	//security handler that will persist between service invocations
	private byte[] xwssByteArray;
	/**
	 * Transient, so it is null after deserialization. That makes sendSmsLogo rebuild it from
	 * xwssByteArray.
	 */
	private transient SecurityHandler securityHandler;

	/** Creates a new instance of SendSmsLogoBean */
	public SendSmsLogoBean() {
	}

	/** Constructor for SendSmsLogoBean.*/
	public SendSmsLogoBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks,
	                       String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;    // If the delivery receipt is set up
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
	}

	/** Constructor for SendSmsLogoBean.
	 * Parlay X charging information in the form of a value-add as a money amount,
	 * code, currency and description
	 */

	public SendSmsLogoBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks,
	                       String callbackUrl, String callbackCorrelator, URL wsdlLocation,
	                       BigDecimal chargingAmount, String chargingCode, String chargingCurrency, String chargingDescription) {
		this(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation);
		this.chargingAmount = chargingAmount;
		this.chargingCode = chargingCode;
		this.chargingCurrency = chargingCurrency;
		this.chargingDescription = chargingDescription;
	}

	/** Sends the SMS Logo using a series of setter parameters */
	public void sendSmsLogo() throws ServiceException, PolicyException {
		// Allow charging information if any of its fields are present
		ChargingInformation chargingInfo = null;
		// Built fresh on every call. It stays null when all four charging fields are null, so no
		// charging information is sent.
		if (this.chargingAmount != null || this.chargingCode != null || this.chargingCurrency != null || this.chargingDescription != null) {
			chargingInfo = new ChargingInformation();
			chargingInfo.setAmount(this.chargingAmount);
			chargingInfo.setCode(this.chargingCode);
			chargingInfo.setCurrency(this.chargingCurrency);
			chargingInfo.setDescription(this.chargingDescription);
		}

		// Set up callback if necessary
		SimpleReference receiptRequest = null;
		// Local to each call, so disabling callbacks sends no receipt request. The endpoint and
		// correlator are always set together.
		if (this.enableCallbacks) {
			// Set up receipt request
			receiptRequest = new SimpleReference();
			receiptRequest.setEndpoint(this.callbackUrl);
			receiptRequest.setCorrelator(this.callbackCorrelator);
			// The interface name is sent as an empty string; the endpoint and correlator carry the
			// callback details.
			receiptRequest.setInterfaceName("");
		}

		// Default to EMS when no format has been set
		SmsFormat smsFormat = null;
		if (this.format == null) {
			smsFormat = SmsFormat.EMS;
		} else {
			// Maps the component Format to the schema SmsFormat by constant name. This relies on
			// the text from Format's toString matching an SmsFormat constant.
			smsFormat = SmsFormat.valueOf(this.format.toString());
		}

		// Configure the service using instance variables
		if (sendSms == null) {
			// Look up the location of the wsdl file if it's needed
			if (this.wsdlLocation == null) {
				// Used only when no location was supplied. The result is stored back in the field
				// for later calls. getResource returns null if the file is not on the classpath.
				this.wsdlLocation = this.getClass().getClassLoader().getResource(
					"wsdl/px_spec_v2_1/parlayx_sms_send_service_2_2.wsdl");
			}
			// Initialize using the wsdl and go
			SendSmsService smsService = new SendSmsService(this.wsdlLocation,
				new QName("http://www.csapi.org/wsdl/parlayx/sms/send/v2_2/service", "SendSmsService"));
			// The port is created once and cached. Later calls reuse it and only reapply the
			// endpoint and handler settings below.
			this.sendSms = smsService.getSendSms();
		}

		// Obtain the port to use from the generated code if necessary and configure the eventual
		// Endpoint using dynamic proxy method, this makes it possible to call the service
		// using different targets, or proxies/gateways
		// This should all happen every time in case the variable has changed.
		BindingProvider stub = (BindingProvider) this.sendSms;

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
				handlerChain.add(this.securityHandler);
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
			handlerChain.add(this.securityHandler);
			binding.setHandlerChain(handlerChain);
		}

		// Send the SMS and listen in on any exceptions that occur
		try {
			this.messageId = this.sendSms.sendSmsLogo(this.toAddresses,
				this.fromAddress, chargingInfo, this.logoFile, smsFormat, receiptRequest);
		} catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.PolicyException pE) {
			// Cleared so a gateway fault does not leave the ID of an earlier message behind.
			this.messageId = null;
			throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE);
		} catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.ServiceException sE) {
			this.messageId = null;
			throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
		}

	}

	/** Sends a SmsLogo using the parameters and callback information passed in as parameters. */
	public void sendSmsLogo(String parlayxGatewayUrl, InputStream xwssInputStream,
	                        boolean enableCallbacks, String callbackUrl, String callbackCorrelator,
	                        URL wsdlLocation) throws ServiceException, PolicyException {

		// Passes the current charging fields through, so this overload leaves them unchanged while
		// replacing the connection settings.
		this.sendSmsLogo(parlayxGatewayUrl, xwssInputStream, enableCallbacks,
			callbackUrl, callbackCorrelator, wsdlLocation, this.chargingAmount,
			this.chargingCode, this.chargingCurrency, this.chargingDescription);
	}

	/** Sends a SmsLogo using the parameters, callback information and charging information
	 * passed in as parameters.
	 */
	public void sendSmsLogo(String parlayxGatewayUrl, InputStream xwssInputStream,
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

		// Now do what sendSmsLogo does
		sendSmsLogo();
	}

	/** Sets who the message is coming from */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/** Sets who the messages are going to. This is a list of phone number
	 * addresses, for example tel:080123456789
	 */
	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	/** Returns who the message is coming from */
	public String getFromAddress() {
		return this.fromAddress;
	}

	/** Sets a correlation value that will relate the callback for this message with
	 * the application that originates the SMS.
	 */
	public void setCallbackCorrelator(String callbackCorrelator) {
		this.callbackCorrelator = callbackCorrelator;
	}

	/** Sets the logo image data to be sent. */
	public void setLogoFile(byte[] logoFile) {
		this.logoFile = logoFile;
	}

	/** Returns the message ID for this SMS. May be null if a call has not been made. */
	public String getMessageId() {
		return this.messageId;
	}

	/** Returns a list of addresses that the message will be sent to. */
	public List<String> getToAddresses() {
		return toAddresses;
	}

	public byte[] getLogoFile() {
		return logoFile;
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	/** Main method for testing/exercising the SMS service */
	public static void main(String[] args) {

		// Check your args
		if (args != null && args.length == 6) {
			// Set some strings from the arguments
			String parlayxGatewayUrl = args[0];
			String xwssFilePath = args[1];
			String toAddress = args[2];
			String fromAddress = args[3];
			String logoFile = args[4];
			// args[5] is appended directly to the working directory, so it must include its own
			// leading separator.
			URL wsdlLocation = null;
			try {
				// Location of the wsdl file
				wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[5]);

				// Generate the byte array
				byte logoBuffer[] = null;
				File image = new File(logoFile);
				FileInputStream reader = new FileInputStream(image);
				logoBuffer = new byte[(int) image.length()];
				int read = 0;
				// A single read may return fewer bytes than asked, so this loops until the whole
				// logo is in the buffer.
				while (read < image.length()) {
					read += reader.read(logoBuffer, read, (int) image.length() - read);
				}
				reader.close();

				// Now create the input stream
				byte configFile[] = null;
				InputStream xwssInputStream = null;
				RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
				configFile = new byte[(int) raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);

				// The object that will be passed in
				SendSmsLogoBean smsLogo = new SendSmsLogoBean(parlayxGatewayUrl, xwssInputStream,
					false, null, null, wsdlLocation);

				// Callbacks are disabled for this run, so no receipt request is sent.
				List<String> toAdd = new ArrayList<String>();
				toAdd.add(toAddress);
				smsLogo.setToAddresses(toAdd);
				smsLogo.setFromAddress(fromAddress);
				smsLogo.setLogoFile(logoBuffer);

				// Send the SMS
				smsLogo.sendSmsLogo();

				// Report back the ID of the message
				String logoID = smsLogo.getMessageId();
				// A null ID means the gateway returned no message ID.
				if (logoID != null) {
					System.out.println("SMS Logo was successfully sent, ID= " + logoID);
				} else {
					System.out.println("SMS Logo was NOT successfully sent");
				}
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
				"service URL, XWSS username token file, to-address, from-address," +
				"logo file and the relative wsdl location, in that order");
		}
	}
}
