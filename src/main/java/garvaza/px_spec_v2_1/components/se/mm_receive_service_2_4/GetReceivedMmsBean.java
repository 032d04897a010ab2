/*
 * Asks a Parlay X gateway over JAX-WS for the MMS messages waiting to be retrieved and turns each
 * returned reference into an MmsMessageInfoBean. getReceivedMessages maps the optional priority to
 * the gateway's enum, builds the port on first use, sets the endpoint, and replaces the binding's
 * handler chain with one SecurityHandler built from the buffered XWSS configuration. The call
 * passes the correlator and priority given to the setters, and the result list is published in
 * mmsMessages only after every reference is converted. The stub and handler are transient but the
 * configuration bytes are not, so a deserialized bean rebuilds both on its next call.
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

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessageReference;
import org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessage;
import org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ReceiveMessageService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.MessagePriority;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.mms.MmsMessageInfoBean;

/**
 * A bean that can be used to get details of MMS waiting to be retrieved. 
 * To retrieve the MMS attachments, GetMmsAttachmentsBean should be used.
 *
 */
public class GetReceivedMmsBean implements Serializable {
    private static final long serialVersionUID = -2348902340L;
    private String correlator;
    /**
     * Optional filter; when null, a null priority is passed to the gateway.
     */
    private MessagePriority priority;
    /**
     * Holds the converted results of the last successful call, or null after a gateway exception.
     */
    private List<MmsMessageInfoBean> mmsMessages;
    
    public String parlayxGatewayUrl;
    public transient InputStream xwssInputStream;
    public URL wsdlLocation;
    /**
     * Created on the first call and reused; null after deserialization, so the next call builds a
     * new one.
     */
    private transient ReceiveMessage receiveMms;
    /**
     * Buffered XWSS configuration, kept across serialization so the security handler can be
     * recreated from it.
     */
    private byte[] xwssByteArray;
    private transient SecurityHandler securityHandler;       
    
    /** Creates a new instance of GetReceivedMmsBean */
    public GetReceivedMmsBean() {
    }
    
	/**
	 * create bean and set parameters
	 * 
	 * @param parlayxGatewayUrl
	 * @param xwssInputStream
	 * @param wsdlLocation
	 */
	public GetReceivedMmsBean(String parlayxGatewayUrl,
			InputStream xwssInputStream, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
	}
    
    /**
     * Retrieve the details of received messages.
     */
    public void getReceivedMessages() throws ServiceException, PolicyException {
        // map to parlay x classes       
        org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority pxPriority = null;
        // Maps by constant name, so this enum's names must match the Parlay X MessagePriority
        // names, otherwise valueOf throws IllegalArgumentException.
        if (priority != null) {
            pxPriority = org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessagePriority.
                    valueOf(priority.toString());
        }
        
        // create service if necessary
        if (receiveMms == null) {
        	if (wsdlLocation == null) {
	            // Falls back to the WSDL bundled on the classpath when no location was given.
	            wsdlLocation = getClass().getClassLoader()
	                    .getResource("wsdl/px_spec_v2_1/parlayx_mm_receive_service_2_4.wsdl");
        	} 
            ReceiveMessageService mmsReceiveService =
                    new ReceiveMessageService(wsdlLocation,
                    new QName("http://www.csapi.org/wsdl/parlayx/multimedia_messaging/receive/v2_4/service",
                    "ReceiveMessageService"));
            receiveMms = mmsReceiveService.getReceiveMessage();
        }
        
        // set parameters in stub
        BindingProvider stub = (BindingProvider) receiveMms;
        // Overrides the WSDL address; a null URL leaves the stub's current endpoint, including one
        // from an earlier call.
        if (parlayxGatewayUrl != null) {
            Map<String, Object> requestContext = stub.getRequestContext();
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
                // Cleared so the drained stream is not read again on the next call.
                xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                // A fresh chain replaces whatever the binding held, so the previous security
                // handler is dropped without being removed one by one.
                List<Handler> handlerChain = new ArrayList<Handler>();
                securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
                handlerChain.add(securityHandler);
                binding.setHandlerChain(handlerChain);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                throw new WebServiceException(ex);
            }
        }
        // Not an else branch, but the block above always sets securityHandler, so this runs only
        // when the bytes survived serialization and the transient handler did not.
        if (xwssByteArray != null && securityHandler == null) {
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            securityHandler = new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
            handlerChain.add(securityHandler);
            binding.setHandlerChain(handlerChain);
        }
        
        try {
            // make the call
            List<MessageReference> messages = 
                    receiveMms.
                    getReceivedMessages(correlator, pxPriority);
            Iterator<MessageReference> it = messages.iterator();
            List<MmsMessageInfoBean> mmsMessageInfoBeans = 
                    new ArrayList<MmsMessageInfoBean>();
            
            // populate MMS info beans from results
            while (it.hasNext()) {
                MmsMessageInfoBean mmsMessage = new
                        MmsMessageInfoBean();
                
                MessageReference messageRef = it.next();
                mmsMessage.setMessage(messageRef.getMessage());
                mmsMessage.setDateTime(messageRef.getDateTime());
                mmsMessage.setMessageIdentifier(messageRef.getMessageIdentifier());
                // The gateway's message service activation number is stored as the notification
                // address.
                mmsMessage.setNotificationAddress(messageRef.getMessageServiceActivationNumber());
                mmsMessage.setSenderAddress(messageRef.getSenderAddress());
                mmsMessage.setSubject(messageRef.getSubject());
                mmsMessageInfoBeans.add(mmsMessage);
                
                // Mapped by constant name like the request priority; a reference without a
                // priority never calls setMessagePriority.
                if (messageRef.getPriority() != null) {
                    mmsMessage.setMessagePriority(MessagePriority.
                            valueOf(messageRef.getPriority().toString()));                    
                }
            }
            // Published only after the loop, so a failure while converting leaves the earlier list
            // in place.
            mmsMessages = mmsMessageInfoBeans;
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.ServiceException sE) {
            // Cleared so callers do not see results from an earlier call after a gateway error.
            mmsMessages = null;
            throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
        } catch (org.csapi.wsdl.parlayx.multimedia_messaging.receive.v2_4.service.PolicyException pE) {
            mmsMessages = null;
            throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE); 
        }
    }
    
	/**
	 * Retrieve the details of received messages using the given settings
	 * 
	 * @param parlayxGatewayUrl
	 * @param xwssInputStream
	 * @param wsdlLocation
	 * @throws PolicyException
	 */
    public void getReceivedMessages(String parlayxGatewayUrl, 
            InputStream xwssInputStream, URL wsdlLocation) throws ServiceException, PolicyException {
        // All three fields are overwritten, even with null; a null stream keeps any earlier
        // configuration bytes, and a null URL matters only before the stub exists.
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.wsdlLocation = wsdlLocation;        

        getReceivedMessages();
    }
    
	/**
	 * 
	 * @param correlator correlator to be match with messages waiting to be retrieved
	 */
    public void setCorrelator(String correlator) {
        this.correlator = correlator;
    }
    
	/**
	 * 
	 * @param priority priority of message waiting to be retrieved
	 */
    public void setPriority(MessagePriority priority) {
        this.priority = priority;
    }    
    
    /**
     * 
     * @return correlator to be matched with messages waiting to be retrieved
     */
    public String getCorrelator() {
        return correlator;
    }

	/**
	 * 
	 * @return details of MMS waiting to be retrieved
	 */
    public List<MmsMessageInfoBean> getMmsMessages() {
        return mmsMessages;
    }
    
    /**
     * 
     * @return priority of message waiting to be retrieved
     */    
    public MessagePriority getPriority() {
        return priority;
    }   
}
