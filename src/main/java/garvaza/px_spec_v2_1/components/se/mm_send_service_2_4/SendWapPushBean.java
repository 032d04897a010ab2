package garvaza.px_spec_v2_1.components.se.mm_send_service_2_4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.ChargingInformation;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.SendMessageService;

import garvaza.common.SecurityHandler;
import garvaza.common.jaxb.si.ObjectFactory;
import garvaza.common.jaxb.si.Si;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * This bean holds the recipients, sender and WAP push SI fields, and sends them through the Parlay
 * X multimedia messaging send 2.4 service. The SI document is attached to the SOAP request, and
 * optional WS-Security and charging data are added.
 */
public class SendWapPushBean implements Serializable {

	private static final long serialVersionUID = -1438936848657270607L;

	private String fromAddress;
	private List<String> toAddresses;
	private String subject;
	private MessagePriority priority;
	private String messageId;
	private String message;
	private String href;
	private String siId;
	private XMLGregorianCalendar created;
	private XMLGregorianCalendar expires;
	private String action;
	
	public String parlayxGatewayUrl;
	public transient InputStream xwssInputStream;
	public String callbackUrl;
	public String callbackCorrelator;
	public boolean enableCallbacks;
	public URL wsdlLocation;
	public BigDecimal chargingAmount;
	public String chargingCode;
	public String chargingCurrency;
	public String chargingDescription;

	private transient SendMessage sendMessage;
	private byte[] xwssByteArray;

	private transient SecurityHandler securityHandler;
	
	public SendWapPushBean() {
		
	}
	
	public SendWapPushBean(String parlayxGatewayUrl, InputStream xwssInputStream,
			boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
		super();
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.enableCallbacks = enableCallbacks;
		this.wsdlLocation = wsdlLocation;
	}
	
	public SendWapPushBean(String parlayxGatewayUrl, InputStream xwssInputStream,
			boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation,
			BigDecimal chargingAmount,
			String chargingCode, String chargingCurrency, String chargingDescription) {
		// This is the same as the six-argument constructor plus the charging fields. Any charging
		// value left non-null causes ChargingInformation to be sent.
		this(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation);
		this.chargingAmount = chargingAmount;
		this.chargingCode = chargingCode;
		this.chargingCurrency = chargingCurrency;
		this.chargingDescription = chargingDescription;
	}

	
	public void sendWapPush() throws ServiceException, PolicyException {
		
		ChargingInformation chargingInfo = null;
		// Charging information is sent only if at least one charging field is set. Any fields left
		// unset stay null inside it.
		if (chargingAmount != null || chargingCode != null || chargingCurrency != null || chargingDescription != null) {
			chargingInfo = new ChargingInformation();
			chargingInfo.setAmount(chargingAmount);
			chargingInfo.setCode(chargingCode);
			chargingInfo.setCurrency(chargingCurrency);
			chargingInfo.setDescription(chargingDescription);
		}
		
		SimpleReference receiptRequest = null;
		if (enableCallbacks) {
			receiptRequest = new SimpleReference();
			receiptRequest.setEndpoint(callbackUrl);
			receiptRequest.setCorrelator(callbackCorrelator);
			receiptRequest.setInterfaceName("");
		}

		org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority msgPriority = null;
		if (priority != null) {
			// This maps by constant name, so both MessagePriority enums must share names. A name
			// missing from the target enum throws IllegalArgumentException.
			msgPriority = org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority.valueOf(priority.toString());
		}
		
		// The port is built once and then reused, so wsdlLocation only matters on the first call.
		// Without a location, the WSDL is loaded from the classpath.
		if (sendMessage == null) {
			if (wsdlLocation == null) {
				wsdlLocation = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_mm_send_service_2_4.wsdl");
			}
			SendMessageService sendMessageService = new SendMessageService(wsdlLocation, 
				new QName("http://www.csapi.org/wsdl/parlayx/multimedia_messaging/send/v2_4/service", "SendMessageService"));
			sendMessage = sendMessageService.getSendMessage();
			
		}
		BindingProvider stub = (BindingProvider) sendMessage;
		
		// A non-null gateway URL overrides the endpoint from the WSDL. When it is null, whatever
		// address the cached port already holds is kept.
		if (parlayxGatewayUrl != null) {
			// First retrieve the current requestContext
			Map<String, Object> requestContext = stub.getRequestContext();
			
			
			// Add the endpoint address to the context
			requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
		}
		
		
		SOAPBinding binding = (SOAPBinding) stub.getBinding();
		
		/* Now create a SOAPHandler that adds the
		 * SI attachment to outbound messages
		 */
		
		List<Handler> handlerChain = new ArrayList<Handler>();	
		
		// The handler copies the SI fields now, so setter calls made after this point only take
		// effect on the next send.
		SOAPHandler attHandler = new OutboundWapPushHandler(message, action, created, href, expires, siId);
		handlerChain.add(attHandler);
		
		
		// The stream is read once into xwssByteArray and then dropped, because the stream field is
		// transient and a stream can only be consumed once. The stored bytes are what survive
		// serialization and later calls.
		if (xwssInputStream != null) {
			try {
				byte[] bufferByte = new byte[1024];
			    ByteArrayOutputStream os = new ByteArrayOutputStream();
			    int read = 0;
			    while( (read = xwssInputStream.read(bufferByte)) != -1 ) {
			        os.write(bufferByte, 0, read);
			    }
			    os.flush();
			    os.close();
	
				xwssByteArray = os.toByteArray();
				xwssInputStream = null;
				
				// If we have a full XWSS configuration, create the WS-Security handler as well
				
				securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));			
				handlerChain.add(securityHandler);
				
			}
			catch (IOException ex) {
				ex.printStackTrace(System.err);
				throw new WebServiceException(ex);
			}
		}
		
		// If we have a stored XWSS configuration, create the WS-Security handler
		
		if (xwssByteArray != null && securityHandler == null) {
			securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));			
			handlerChain.add(securityHandler);
		} else if (securityHandler != null && !handlerChain.contains(securityHandler)) {
			// A later call without a new stream keeps the handler built before.
			handlerChain.add(securityHandler);
		}
		
		// This replaces the port's whole handler chain on every call: the SI attachment handler
		// comes first, then the security handler if one was added.
		binding.setHandlerChain(handlerChain);			

		try {
			
			// Finally make the Web Service call.
			
			messageId = sendMessage.sendMessage(toAddresses, fromAddress, subject, msgPriority, chargingInfo, receiptRequest);
		}
		catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.ServiceException sE) {
			// The ID is cleared so a failed send never leaves the previous send's ID visible
			// through getMessageId.
			messageId = null;
			throw new ServiceException("Parlay X Service Exception: " + sE.getMessage(), sE);			
		}
		catch (org.csapi.wsdl.parlayx.multimedia_messaging.send.v2_4.service.PolicyException pE) {
			messageId = null;
			throw new PolicyException("Parlay X Policy Exception: " + pE.getMessage(), pE);			
		}
	}
	
	/**
	 * This overwrites the connection settings and sends. A new wsdlLocation is ignored once the
	 * port has been created.
	 */
	public void sendWapPush(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks,
			String callbackUrl, String callbackCorrelator, URL wsdlLocation) throws ServiceException, PolicyException {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.enableCallbacks = enableCallbacks;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
		sendWapPush();
	}

	/**
	 * Gets the action.
	 *
	 * @return Returns the action.
	 */
	public String getAction() {
		return action;
	}
	
	/**
	 * Gets the created.
	 *
	 * @return Returns the created.
	 */
	public XMLGregorianCalendar getCreated() {
		return created;
	}
	
	/**
	 * Gets the expires.
	 *
	 * @return Returns the expires.
	 */
	public XMLGregorianCalendar getExpires() {
		return expires;
	}
	
	/**
	 * Gets the fromAddress.
	 *
	 * @return Returns the fromAddress.
	 */
	public String getFromAddress() {
		return fromAddress;
	}
	
	/**
	 * Gets the href.
	 *
	 * @return Returns the href.
	 */
	public String getHref() {
		return href;
	}
	
	/**
	 * Gets the message.
	 *
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Gets the messageId.
	 *
	 * @return Returns the messageId.
	 */
	public String getMessageId() {
		return messageId;
	}
	
	/**
	 * Gets the priority.
	 *
	 * @return Returns the priority.
	 */
	public MessagePriority getPriority() {
		return priority;
	}
	
	/**
	 * Gets the siId.
	 *
	 * @return Returns the siId.
	 */
	public String getSiId() {
		return siId;
	}
	
	/**
	 * Gets the subject.
	 *
	 * @return Returns the subject.
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * Gets the toAddresses.
	 *
	 * @return Returns the toAddresses.
	 */
	public List<String> getToAddresses() {
		return toAddresses;
	}
	
	/**
	 * Sets the action.
	 *
	 * @param action The action to set.
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * Sets the callbackCorrelator.
	 *
	 * @param callbackCorrelator The callbackCorrelator to set.
	 */
	public void setCallbackCorrelator(String callbackCorrelator) {
		this.callbackCorrelator = callbackCorrelator;
	}
	
	/**
	 * Sets the created.
	 *
	 * @param created The created to set.
	 */
	public void setCreated(XMLGregorianCalendar created) {
		this.created = created;
	}
	
	/**
	 * Sets the expires.
	 *
	 * @param expires The expires to set.
	 */
	public void setExpires(XMLGregorianCalendar expires) {
		this.expires = expires;
	}
	
	/**
	 * Sets the fromAddress.
	 *
	 * @param fromAddress The fromAddress to set.
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	
	/**
	 * Sets the href.
	 *
	 * @param href The href to set.
	 */
	public void setHref(String href) {
		this.href = href;
	}
	
	/**
	 * Sets the message.
	 *
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Sets the priority.
	 *
	 * @param priority The priority to set.
	 */
	public void setPriority(MessagePriority priority) {
		this.priority = priority;
	}
	
	/**
	 * Sets the siId.
	 *
	 * @param siId The siId to set.
	 */
	public void setSiId(String siId) {
		this.siId = siId;
	}
	
	/**
	 * Sets the subject.
	 *
	 * @param subject The subject to set.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * Sets the toAddresses.
	 *
	 * @param toAddresses The toAddresses to set.
	 */
	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public static void main(String[] args) {
		
		// Exactly eight arguments are required. With any other count, usage is printed and nothing
		// is sent.
		if (args == null || args.length != 8) {
			System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, to-address, from-address, subject ,WAP URL, WAP message and the relative wsdl location, in that order");
			return;
		}
			
		
		String parlayxGatewayUrl = args[0];

		String xwssFilePath = args[1];
		
		String toAddress = args[2];
		String fromAddress = args[3];
		String subject = args[4];
		String wapUrl = args[5];
		String message = args[6];		

		try {
			URL wsdlLocation = null;

			// The path is appended straight after user.dir, so args[7] must begin with a
			// separator, e.g. "/wsdl/x.wsdl".
			wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[7]);

			byte[] configFile = null;
			InputStream xwssInputStream = null;

			RandomAccessFile raf = new RandomAccessFile( xwssFilePath , "r" );

			configFile = new byte[(int)raf.length() ];
			raf.read( configFile );	
			raf.close();
				
			xwssInputStream = new ByteArrayInputStream(configFile);
			
			SendWapPushBean sendWapPush = new SendWapPushBean(parlayxGatewayUrl, xwssInputStream, false, null, null, wsdlLocation);

			List<String> toAddresses = new ArrayList<String>();
			toAddresses.add(toAddress);
			
			sendWapPush.setToAddresses(toAddresses);
			sendWapPush.setFromAddress(fromAddress);
			sendWapPush.setSubject(subject);	
			
			sendWapPush.setHref(wapUrl);			
			sendWapPush.setMessage(message);
			
			sendWapPush.sendWapPush();
		
			// A service exception propagates out of sendWapPush, so this check is reached only
			// after the call returned.
			if (sendWapPush.messageId == null) {
				System.out.println("WAP push message was NOT successfully sent");				
			}
			else {
				System.out.println("WAP push message sent successfully, ID= " + sendWapPush.messageId);
			}			
		}
		catch (FileNotFoundException e) {
			e.printStackTrace(System.err);
		}
		catch (IOException e) {
			e.printStackTrace(System.err);
		}
		catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
	}

	/*
	 * Create and use a custom SOAPHandler to add the SI attachment for WAP push
	 */
	class OutboundWapPushHandler implements SOAPHandler {

		/**
		 * JAXBContext.newInstance needs this to be the package that holds ObjectFactory and Si.
		 */
		final String packageName = "garvaza.common.jaxb.si";

		private ObjectFactory objFactory = null;
		
		private String message;
		private String action;
		private XMLGregorianCalendar created;
		private String href;
		private XMLGregorianCalendar siExpires;
		private String siId;
		
		private Si si;
		private Si.Indication indication;
		private Marshaller marshaller;

		public OutboundWapPushHandler(String message, String action, XMLGregorianCalendar created,
				String href, XMLGregorianCalendar siExpires, String siId) {
			super();

			this.message = message;
			this.action = action;
			this.created = created;
			this.href = href;
			this.siExpires = siExpires;
			this.siId = siId;
		}

		public Set getHeaders() {
			return null;
		}

		/**
		 * Only outbound messages get the attachment. Inbound responses and faults pass through
		 * unchanged.
		 */
		public boolean handleMessage(MessageContext context) {

			// If the operation is an inbound fault or inbound response, send on directly

			if (!((Boolean) context
					.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue()) {
				return true;
			}


			SOAPMessageContext soapContext = (SOAPMessageContext) context;
			SOAPMessage soapMsg = soapContext.getMessage();			
	
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// If building the SI fails, the error is only printed, and the attachment is still
			// added with whatever was written up to that point.
			try {
				createSi(out);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

			// The bytes are turned back into a String with the UTF-8 that they were marshalled in,
			// and written out in it again. The MIME Content-Type set below replaces the text/plain
			// type.
			DataHandler dataHandler = new DataHandler(out.toString(StandardCharsets.UTF_8),
					"text/plain; charset=utf-8");
			AttachmentPart part = soapMsg.createAttachmentPart(dataHandler);
            part.setMimeHeader("Content-Type", "text/vnd.wap.si");
            part.setMimeHeader("Content-Transfer-Encoding", "binary");
            soapMsg.addAttachmentPart(part);
			return true;
		}

        /** Return false.  If a SOAPFault occurs, there's nothing we wish to do. */
        public boolean handleFault(MessageContext messageContext) {
            return false;
        }

		public void close(MessageContext messageContext) {
			
		}

		/**
		 * This writes the prolog and DOCTYPE, then the marshalled si element, to out.
		 */
		private void createSi(OutputStream out) throws JAXBException, IOException {
			
			// si and indication are created once per handler and reused. A null field below
			// therefore keeps any value set by an earlier call on this handler.
			if (si == null || indication == null) {
				objFactory  = new ObjectFactory();

				si = objFactory.createSi();
				indication = objFactory.createSiIndication();			
			}

			if (message != null) {
				indication.setValue(message);
			}
			if (action != null) {
				indication.setAction(action);			
			}
			if (created != null) {
				indication.setCreated(created);
			}
			if (href != null) {
				indication.setHref(href);
			}
			if (siExpires != null) {
				indication.setSiExpires(siExpires);
			}
			if (siId != null) {
				indication.setSiId(siId);
			}
			
			si.setIndication(indication);
			
			String prolog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<!DOCTYPE si PUBLIC \"-//WAPFORUM//DTD SI 1.0//EN\" \"http://www.wapforum.org/DTD/SI.dtd\">";
			out.write(prolog.getBytes());

			// Create the marshaller on first use
			if (marshaller == null) {
				JAXBContext jaxbContext = JAXBContext.newInstance(packageName);				
				marshaller = jaxbContext.createMarshaller();
			}
			
			// Fragment mode stops JAXB from writing its own XML declaration, so the hand-written
			// prolog and DOCTYPE stay in front of the si element.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			marshaller.marshal(si, out);
			
		}
	}
}
