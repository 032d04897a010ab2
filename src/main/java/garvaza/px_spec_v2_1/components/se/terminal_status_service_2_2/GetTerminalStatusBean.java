package garvaza.px_spec_v2_1.components.se.terminal_status_service_2_2;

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

import org.csapi.schema.parlayx.terminal_status.v2_2.Status;
import org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatusService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.ts.TerminalStatus;

/**
 * This class provides access to version 2.2 of the Parlay X synchronous
 * TerminalStatus web service client. It can be used directly from a
 * J2SE environment.
 * 
 * It is used by setting the address and invoking the getStatus method with an inputstream
 * that represents the WS-Security UsernameToken header.
 * 
 * Once this is complete, the getStatusValue() method returns the status of the address. */
public class GetTerminalStatusBean implements Serializable {

	/** Generated Serial Version UID */
	private static final long	serialVersionUID	= 7769372152008886778L;

    /** This is the terminal address to query. */
	private String								address;
	/**
	 * This is the returned status of the target terminal
	 * See {@link TerminalStatus} for details 
	 */
	private TerminalStatus					statusValue;
	
    /** The location of the target parlayx web service to invoke. */
	public 	String								parlayxGatewayUrl;
    /** The stream holding the security header to pass as part of the 
     *  WS-Security header. */
	public transient InputStream					xwssInputStream;
	/** The location of the definition of the web service that's being invoked. This
	 * should point to a valid WSDL file with only one service definition. */
    public URL 									wsdlLocation;
	/** The access point to the service */
	private transient org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatus terminalStatus;
	/** A static representation of the security header */
	private byte[]								xwssByteArray;
	/** A transient object that will be recreated when the bean is deserialised */
	private transient SecurityHandler			securityHandler;



    /** Empty constructor */
	public GetTerminalStatusBean() {				
		super();
	}
	
    /** Constructor that takes the access location of the target parlayx 
     *  web service, the location of the WS-Security header and the location of the 
     *  target web service definition.
     *  @param parlayxGatewayUrl  The hyperlink access to the target parlayx web service
     *  @param xwssInputStream  The stream representation of the WS-Security header
     *  @param wsdlLocation The location of the definition of the target parlayx web service
     */
	public GetTerminalStatusBean(String parlayxGatewayUrl, InputStream xwssInputStream,
			URL wsdlLocation)
	{
		super();
		this.parlayxGatewayUrl=parlayxGatewayUrl;
		this.xwssInputStream=xwssInputStream;
		this.wsdlLocation=wsdlLocation;
	}
	

	/**
	 * Invoke the terminal status service with the current parlayxGatewayUrl and address values.
	 * It is up to the caller to set these prior to invocation and use the setXXX methods.
	 * This will place the returned status in statusValue.
	 * The field used will be: address.
	 * 
	 * It will actually do something. It makes a call to the network. Even if it's a locahost one.
	 * 
	 * @throws ServiceException This is thrown if the underlying call to the Parlay X webservice throws
	 * a Parlay X Service Exception. The ServiceException wil contain the details of the API fault 
	 * allowing inspection.
	 * @throws PolicyException This is thrown if the underlying call to the Parlay X webservice throws
	 * a Parlay X Policy Exception. The PolicyException wil contain the details of the policy fault 
	 * allowing inspection.
	*/		 
	public void getStatus() throws ServiceException,
		PolicyException
	{
		// The proxy is built once and reused on every later call, so wsdlLocation is only read on
		// the first call. Changing it afterwards has no effect on this instance.
		if (terminalStatus == null) {
			// With no location given, the WSDL is looked up on the classpath. A missing resource
			// gives a null URL here.
			if (wsdlLocation == null)
				wsdlLocation = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_terminal_status_service_2_2.wsdl");
			TerminalStatusService terminalStatusService = new TerminalStatusService(wsdlLocation,
	                new QName("http://www.csapi.org/wsdl/parlayx/terminal_status/v2_2/service", "TerminalStatusService"));
			terminalStatus = terminalStatusService.getTerminalStatus();
		}

		// The port returned by the JAX-WS service also implements BindingProvider, which exposes
		// the request context and binding used below.
		BindingProvider stub = (BindingProvider)terminalStatus;
		
		 /* We aren't guaranteed that the getStatus has been called after a location has been set,
		  * but we should do our best to accommodate that.
		 */
		Map<String, Object> requestContext = stub.getRequestContext();
		// The endpoint is set again on every call, so a gateway URL changed between calls takes
		// effect. Unlike the group bean, there is no null check before the put.
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
		   		    				parlayxGatewayUrl);
		

		// The stream is drained only once. Its bytes are kept in xwssByteArray, which is
		// serialisable, and the stream itself is transient. On IOException the stream field stays
		// set, and bytes from an earlier call are kept.
		if (xwssInputStream != null) {
			try {
				byte[] bufferByte = new byte[1024];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int read = 0;
				while((read=xwssInputStream.read(bufferByte)) != -1){
					os.write(bufferByte, 0, read);
				}
				os.flush();
				os.close();

				xwssByteArray=os.toByteArray();
				// Dropping the consumed stream stops the next call from reading an exhausted
				// stream. A new header only arrives through a new stream.
				xwssInputStream=null;
				
				SOAPBinding binding = (SOAPBinding) stub.getBinding();
				List<Handler> handlerChain=new ArrayList<Handler>();
				// Each handler gets its own ByteArrayInputStream over the saved bytes, so the byte
				// array can be replayed.
				securityHandler=new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
				handlerChain.add(securityHandler);
				// setHandlerChain replaces any chain already on the binding; it does not append to
				// it.
				binding.setHandlerChain(handlerChain);
			}
			catch(IOException ex) 
			{
				// If something goes wrong here we can't set the security header, so the request is not sent.
				ex.printStackTrace(System.err);
				throw new WebServiceException(ex);
			}
		}

		// securityHandler is transient, so it is null after deserialisation while the header bytes
		// survive. This rebuilds the handler chain from those bytes.
		if ((xwssByteArray!=null) && (securityHandler == null)) {
			SOAPBinding binding = (SOAPBinding) stub.getBinding();
			List<Handler> handlerChain=new ArrayList<Handler>();
			securityHandler=new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
		} 

		Status status = null;
		
		try {
			// Generated fault types are wrapped in the component's own exceptions, with the
			// original kept as the cause. statusValue is not cleared on a fault.
			status = terminalStatus.getStatus(address);
		}
		catch(org.csapi.wsdl.parlayx.terminal_status.v2_2.service.PolicyException pE) {
			throw (new PolicyException("Parlay X Policy Exception: " + pE.getMessage(),pE));
		}
		catch(org.csapi.wsdl.parlayx.terminal_status.v2_2.service.ServiceException sE) {
			throw (new ServiceException("Parlay X Service Exception: " + sE.getMessage(),sE));
		}
		
		// A null reply leaves statusValue from any earlier call in place. The mapping works by
		// name, so TerminalStatus needs a constant matching status.toString().
		if (status!=null)
			statusValue=TerminalStatus.valueOf(status.toString());
	}
	
	/** 
	 * Set all the input attributes and invoke the getStatus method. See 
	 * {@link #getStatus() getStatus()}.
	 * 
	 * @param parlayxGateway The location of the parlay X gateway
	 * @param xwssInputStream  The WS Security header representation in XML as a stream
	 * @param wsdlLocation The location of the definition of the target parlayx web service
	 * @throws ServiceException This is thrown if the underlying call to the Parlay X webservice throws
	 * a Parlay X Service Exception. The ServiceException wil contain the details of the API fault 
	 * allowing inspection.
	 * @throws PolicyException This is thrown if the underlying call to the Parlay X webservice throws
	 * a Parlay X Policy Exception. The PolicyException wil contain the details of the policy fault 
	 * allowing inspection.
	 */
	public void getStatus(String parlayxGateway,
			InputStream xwssInputStream,URL wsdlLocation)
		throws ServiceException, PolicyException
	{
		// Passing a null stream keeps whatever security handler an earlier call installed.
		this.parlayxGatewayUrl=parlayxGateway;
		this.xwssInputStream=xwssInputStream;
		this.wsdlLocation=wsdlLocation;
		getStatus();
	}

	/**
	 * Set the address that we are querying for Status. This is basically the phone
     * number that we are looking to get status data for (it can also be a sip address
     * for example). */
	public void setAddress(String address) {
		this.address=address;
	}

	/**
	 * Get the address that the status data that this record refers to.
	 * @return The address that this call is related to.
	 */
	public String getAddress() {
		return address;
	}

	/** get status value of {@link #address}
	 * @return the status of the given phone number */
	public TerminalStatus getStatusValue() {
		return statusValue;
	}

	/**
	 * This is the static entry point to any application that uses this Bean.
	 * It allows command line invocation of the 
	 * web service call. (4 Arguments are required.)
	 * @param args The arguments are as follows:
	 *	1) Service URL of the target web service;
	 *	2) File path of the WS security header;
	 *   3) The number to query for status;
	 *   4) WSDL location relative to the working directory;
	 */
	public static void main(String args[]) {
		// Exactly four arguments are accepted; any other count only prints usage.
		if (args == null || (args!=null && args.length!=4))
			System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, terminal address and the relative wsdl location, in that order");
		else
		{
			String parlayxGatewayUrl=args[0];
			String xwssFilePath=args[1];
			String address=args[2];
			try {
				URL wsdlLocation = null;
				
				// args[3] is appended to the working directory with no separator added, so it must
				// start with one.
				wsdlLocation = new URL("file:" +System.getProperty("user.dir")+args[3]);

				byte[] configFile = null;
				InputStream xwssInputStream = null;

				// The whole header file is read into memory and handed to the bean as a byte
				// stream.
				RandomAccessFile raf = new RandomAccessFile(xwssFilePath,"r");
				configFile = new byte[(int)raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);
				
				GetTerminalStatusBean terminalStatus=new GetTerminalStatusBean(parlayxGatewayUrl, xwssInputStream,wsdlLocation);
				terminalStatus.setAddress(address);
				terminalStatus.getStatus();
				TerminalStatus statusValue=terminalStatus.getStatusValue();
				// A null result, including when the service returned no status, is reported as
				// undetermined.
				String status=(statusValue!=null) ? statusValue.toString() : null;
				if (status!=null)
					System.out.println("Terminal status for number " + address + " was: "+status);
				else 
					System.out.println("Terminal status for number " + address + " could not be determined");
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} catch (Exception exception) {
				exception.printStackTrace(System.err);
			}
		}
	}
}
