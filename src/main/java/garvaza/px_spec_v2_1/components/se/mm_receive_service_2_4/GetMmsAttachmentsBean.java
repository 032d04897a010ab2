/*
 * Fetches the attachments of one received MMS from a Parlay X gateway over JAX-WS and keeps them
 * in two forms. getMmsAttachments builds the port on first use, installs
 * InboundAttachmentsHandler, points the stub at the gateway URL and adds a SecurityHandler built
 * from the buffered XWSS configuration. It then calls getMessage with the id given to
 * setMessageId. During that call the inner handler fills attachmentList from the inbound SOAP
 * message, and afterwards the method reads the standard inbound-attachment map from the response
 * context. The port, handler and stream are transient while the configuration bytes are kept, so a
 * deserialized bean rebuilds its stub and security handler on the next call.
 */
package garvaza.px_spec_v2_1.components.se.mm_receive_service_2_4;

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
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessageService;

import garvaza.common.SecurityHandler;
import garvaza.common.mms.MessageAttachment;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * A bean that can be used to get attachments from a MMS.
 */
public class GetMmsAttachmentsBean implements Serializable {     
    private static final long serialVersionUID = -8905676951584440816L;
    /**
     * Id passed to getMessage; it is serialized with the bean, so a restored bean can fetch again
     * without calling setMessageId.
     */
    private String messageId;
    // The fetched attachments are not serialized; getMmsAttachments fetches them again.
    private transient Map<String, DataHandler> attachments;
    /**
     * Written by InboundAttachmentsHandler while getMessage runs, and replaced by a fresh list on
     * each inbound message.
     */
    private transient List<MessageAttachment> attachmentList;
    
    public String parlayxGatewayUrl;
    /**
     * Read to its end once and then dropped; its content lives on in xwssByteArray.
     */
    public transient InputStream xwssInputStream;
    public URL wsdlLocation;
    /**
     * Created on the first call and reused; being transient, it is null again after
     * deserialization, which makes the next call rebuild it together with its handler chain.
     */
    private transient ReceiveMessage receive;
    /**
     * Buffered XWSS configuration; not transient, so it survives serialization and the security
     * handler can be recreated from it.
     */
    private byte[] xwssByteArray;
    /**
     * The handler currently in the binding's chain, kept so it can be taken out when a new stream
     * is supplied.
     */
    private transient SecurityHandler securityHandler;
    
    /** Creates a new instance of GetMmsAttachmentsBean */
    public GetMmsAttachmentsBean() {
    }
	
	/**
	 * create bean and set parameters
	 * 
	 * @param parlayxGatewayUrl
	 * @param xwssInputStream
	 * @param wsdlLocation
	 */
	public GetMmsAttachmentsBean(String parlayxGatewayUrl,
			InputStream xwssInputStream, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
	}
    
    /**
     * Get a list of attachments for the message previously set using setMessageId()
     */
    public void getMmsAttachments() throws ServiceException, PolicyException{
        // Only used when the stub is created below; later calls work on the chain the binding
        // already holds.
        List<Handler> handlerChain = new ArrayList<Handler>();
        // create service instance if necessary
        if (receive == null) {
        	if (wsdlLocation == null) {
	            // Falls back to the WSDL bundled on the classpath; getResource yields null if that
	            // resource is absent.
	            wsdlLocation = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_mm_receive_service_2_4.wsdl");
        	} 
            
            receive = new ReceiveMessageService(wsdlLocation, 
                    new QName("http://www.csapi.org/wsdl/parlayx/multimedia_messaging/receive/v2_4/service", 
                    "ReceiveMessageService")).getReceiveMessage();
            
            SOAPBinding binding = (SOAPBinding) ((BindingProvider)receive).getBinding();
            
            // Installed only when the stub is built; as an inner class it writes into this bean's
            // attachmentList.
            SOAPHandler<?> attHandler = new InboundAttachmentsHandler();
            handlerChain.add(attHandler);
            binding.setHandlerChain(handlerChain);
        }
        // set parameters in stub
        BindingProvider stub = (BindingProvider) receive;
        if (parlayxGatewayUrl != null) {
            Map<String, Object> requestContext = stub.getRequestContext();
            // Overrides the address from the WSDL; with a null URL the stub keeps whatever
            // endpoint it had, including one set by an earlier call.
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, parlayxGatewayUrl);
        }
        // sort out security
        if (xwssInputStream != null) {
            try {
                byte[] bufferByte = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                // Copies at most 1024 bytes per read until end of stream; a 2500-byte
                // configuration might arrive as 1024, 1024 and 452 bytes, then -1.
                while ((read = xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                xwssByteArray = os.toByteArray();
                // Cleared so the next call does not try to read an already drained stream; later
                // calls use the bytes instead.
                xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                // the binding keeps its own copy of the chain, so it has to be set again, without
                // the handler built from an earlier stream
                List<Handler> chain = binding.getHandlerChain();
                chain.remove(securityHandler);
                securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
                chain.add(securityHandler);
                binding.setHandlerChain(chain);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        } else if (xwssByteArray != null && securityHandler == null) {
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
            List<Handler> chain = binding.getHandlerChain();
            chain.add(securityHandler);
            binding.setHandlerChain(chain);
        }
        try {
            // make call
            receive.getMessage(messageId);
            Map<String, Object> responseContext = stub.getResponseContext();
            // Unchecked cast of the JAX-WS map of inbound MIME attachments, keyed by Content-ID.
            attachments = (Map<String, DataHandler>) responseContext.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException sE) {
            // Cleared so a failed call does not leave the previous message's map in place.
            attachments = null;
            throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.PolicyException pE) {
            attachments = null;
            throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE); 
        }
    }
    
	/**
	 * Get attachments from a MMS
	 * 
	 * @param parlayxGatewayUrl
	 * @param xwssInputStream
	 * @param wsdlLocation
	 */
    public void getMmsAttachments(String parlayxGatewayUrl, 
            InputStream xwssInputStream, URL wsdlLocation) throws ServiceException, PolicyException {
        // All three fields are overwritten, even with null; a null stream keeps any earlier
        // configuration bytes, and a null URL matters only before the stub exists.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;        
        
        getMmsAttachments();
    }
    
    /**
     * 
     * @return the messageId to use in the web service call
     */
    public String getMessageId() {
        return messageId;
    }
    
    /**
     * 
     * @return inbound MMS attachments as javax.activation data handlers
     */
    public Map<String, DataHandler> getAttachmentsMap() {
        return attachments;
    }
    
    /**
     * 
     * @return inbound MMS attachments by type MessageAttachment
     */    
    public List<MessageAttachment> getAttachmentsList() {
        return attachmentList;
    }
    
	/**
	 * 
	 * @param messageId
	 *            MMS message Id to get attachments for
	 */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
	/**
	 * This handler gets the attachments and populates the attachment list if
	 * we are not in an outbound call
	 */
    private class InboundAttachmentsHandler implements SOAPHandler<SOAPMessageContext> {

		public Set<QName> getHeaders() {
			return null;
		}

		public void close(MessageContext context) {
		}

		public boolean handleFault(SOAPMessageContext context) {
			// Returning false stops fault processing by any later handler in the chain.
			return false;
		}

        public boolean handleMessage(SOAPMessageContext context) {
            // Outbound requests pass through untouched; the JAX-WS runtime sets this property on
            // every message.
            if (((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))
                    .booleanValue()) {
                return true;
            }
            // inbound message
            SOAPMessage soapMsg = context.getMessage();

			attachmentList = new ArrayList<MessageAttachment>();

			Iterator<AttachmentPart> it = soapMsg.getAttachments();
			while (it.hasNext()) {
				AttachmentPart attPart = it.next();
				try {
					// Keeps the raw data source with its Content-Location and Content-ID; a part
					// whose data handler cannot be read is printed and skipped, so the list can
					// hold fewer entries than the message has parts.
					MessageAttachment att = new MessageAttachment(attPart.getDataHandler().getDataSource(), 
							attPart.getContentLocation(), 
							attPart.getContentId());
					
					attachmentList.add(att);
				} catch (SOAPException e) {
					e.printStackTrace(System.err);
				}
			}

			return true;
		}
    }    
}
