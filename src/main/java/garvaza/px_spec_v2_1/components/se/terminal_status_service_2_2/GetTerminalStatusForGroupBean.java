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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusData;
import org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatus;
import org.csapi.wsdl.parlayx.terminal_status.v2_2.service.TerminalStatusService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.ts.ExtendedTsInfoBean;
import garvaza.px_spec_v2_1.components.common.ts.RetrievalStatus;

/**
 * Client for the Parlay X 2.2 getStatusForGroup operation. It turns each returned StatusData into
 * an ExtendedTsInfoBean. Proxy creation, endpoint override and WS-Security handling follow the
 * same rules as GetTerminalStatusBean. Header bytes persist across serialisation, and the
 * transient handler is rebuilt on the next call.
 */
public class GetTerminalStatusForGroupBean implements Serializable {
			
	/** Generated Serial Version UID */
	private static final long	serialVersionUID	= -7747466663752811007L;

    /** This is the list of addresses to query for status data. */
	private List<String>								addresses;

	/**
	 * This is the returned status from the call.
	 */
	private List<ExtendedTsInfoBean>					 statusValues;
	
    /** The location of the target parlayx web service to invoke. */
	public 	String								parlayxGatewayUrl;
    /** The stream holding the security header to pass as part of the 
     *  WS-Security header. */
	public transient InputStream					xwssInputStream;
	/** The location of the definition of the web service that's being invoked. This
	 * should point to a valid WSDL file with only one service definition. */
    public URL 									wsdlLocation;
	/** The access point to the service */
	private transient TerminalStatus terminalStatus;

	/** A static representation of the security header */
	private byte[]								xwssByteArray;
	/** A transient object that will be recreated when the bean is deserialised */
	private transient SecurityHandler			securityHandler;



    /** Empty constructor */
	public GetTerminalStatusForGroupBean() {				
		super();
	}
	
    /** Constructor that takes the access location of the target parlayx 
     *  web service, the location of the WS-Security header and the location of the 
     *  target web service definition.
     *  @param parlayxGatewayUrl  The hyperlink access to the target parlayx web service
     *  @param xwssInputStream  The stream representation of the WS-Security header
     *  @param wsdlLocation The location of the definition of the target parlayx web service
     */
	public GetTerminalStatusForGroupBean(String parlayxGatewayUrl, InputStream xwssInputStream,
			URL wsdlLocation)
	{
		super();
		this.parlayxGatewayUrl=parlayxGatewayUrl;
		this.xwssInputStream=xwssInputStream;
		this.wsdlLocation=wsdlLocation;
	}
	

	/**
	 * Invoke the terminal status service with the current parlayxGatewayUrl and addresses values.
	 * It is up to the caller to set these prior to invocation and use the setXXX methods.
	 * This will place the returned statuses in statusValues.
	 * The fields used will be: addresses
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
		// The proxy is created once and reused; wsdlLocation is consulted only on that first call.
		if (terminalStatus == null) {
			// Falls back to the WSDL bundled on the classpath. If that resource is absent, the URL
			// is null.
			if (wsdlLocation == null)
				wsdlLocation = getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_terminal_status_service_2_2.wsdl");
			TerminalStatusService terminalStatusService = new TerminalStatusService(wsdlLocation,
	                new QName("http://www.csapi.org/wsdl/parlayx/terminal_status/v2_2/service", "TerminalStatusService"));
			terminalStatus = terminalStatusService.getTerminalStatus();
		}

		BindingProvider stub = (BindingProvider)terminalStatus;
		
		 /* We aren't guaranteed that the getStatus has been called after a location has been set,
		  * but we should do our best to accommodate that.
		 */
		 if (parlayxGatewayUrl!=null) {
			Map<String, Object> requestContext = stub.getRequestContext();
			requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
		    				parlayxGatewayUrl);
		 }
		

		// The stream is read to the end once and its bytes are cached for later calls and
		// serialisation. On IOException the stream field is left set and earlier bytes are kept.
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
				// Prevents a second read of an already exhausted stream on the next invocation.
				xwssInputStream=null;
				
				SOAPBinding binding = (SOAPBinding) stub.getBinding();
				List<Handler> handlerChain=new ArrayList<Handler>();
				// A fresh ByteArrayInputStream over the cached bytes lets the same header be fed
				// to each new handler.
				securityHandler=new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
				handlerChain.add(securityHandler);
				// This replaces the binding's whole handler chain rather than adding to it.
				binding.setHandlerChain(handlerChain);
			}
			catch(IOException ex) 
			{
				// If something goes wrong here we can't set the security header, so the request is not sent.
				ex.printStackTrace(System.err);
				throw new WebServiceException(ex);
			}
		}

		// After deserialisation the transient handler is null but the bytes remain. This
		// reinstalls the handler from them.
		if ((xwssByteArray!=null) && (securityHandler == null)) {
			SOAPBinding binding = (SOAPBinding) stub.getBinding();
			List<Handler> handlerChain=new ArrayList<Handler>();
			securityHandler=new SecurityHandler(new ByteArrayInputStream(xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
		} 

		List<StatusData> statusData = null;
		
		try {
			// The address list is passed as given. Null or empty lists are left to the service to
			// accept or fault.
			statusData = terminalStatus.getStatusForGroup(addresses);
		}
		catch(org.csapi.wsdl.parlayx.terminal_status.v2_2.service.PolicyException pE) {
			// Results from an earlier call are cleared, so a fault never leaves stale statuses
			// behind.
			statusValues=null;
			throw (new PolicyException("Parlay X Policy Exception: " + pE.getMessage(),pE));
		}
		catch(org.csapi.wsdl.parlayx.terminal_status.v2_2.service.ServiceException sE) {
			statusValues=null;
			throw (new ServiceException("Parlay X Service Exception: " + sE.getMessage(),sE));
		}

		// A new list is built on each successful call. It has one entry per StatusData, in the
		// order the service returned them.
		statusValues=new ArrayList<ExtendedTsInfoBean>();
		
		for (int i=0;i<statusData.size();i++) {
			ExtendedTsInfoBean currInfoBean=getStatusInfo(statusData.get(i));
			statusValues.add(currInfoBean);
		}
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
		// A null stream here keeps the handler installed by an earlier call.
		this.parlayxGatewayUrl=parlayxGateway;
		this.xwssInputStream=xwssInputStream;
		this.wsdlLocation=wsdlLocation;
		getStatus();
	}

	/**
	 * Set the addresses that we are querying for Status. This is basically the list of 
	 * terminal addresses that we are looking to get status data for 
	 * (it can also be a sip address for example). 
	 * */
	public void setAddresses(List<String> addresses) {
		this.addresses=addresses;
	}

	/**
	 * Get the addresses that the status data that this record refers to.
	 * @return The addresses that this call related to.
	 */
	public List<String> getAddresess() {
		// Returns the same list given to setAddresses, not a copy.
		return addresses;
	}
	
	/**
	 * Get the StatusData for this call.
	 * @return The StatusData for this request. The value is null if not yet populated
	 */
	public List<ExtendedTsInfoBean> getStatusValues() {
		// Returns the internal list itself, so changes made by the caller are seen by this bean.
		return statusValues ;
	}

	/**
	 * Parse the status information into a record.
	 * 
	 * @param statusData The object that represents the parsed data.
	 * @return The entire data of the object presented in a readable format to the caller.
	 */
	private ExtendedTsInfoBean getStatusInfo(StatusData statusData)
	{
		ExtendedTsInfoBean returnValue = new ExtendedTsInfoBean();
		
		returnValue.setAddress(statusData.getAddress());

		// Current and report status are copied only when present; otherwise they stay unset in the
		// record. Both are mapped by name, so matching constants must exist.
		if (statusData.getCurrentStatus()!=null)
			returnValue.setStatus(garvaza.px_spec_v2_1.components.common.ts.TerminalStatus.valueOf(statusData.getCurrentStatus().toString()));
		if (statusData.getReportStatus()!=null)
			returnValue.setReportStatus(RetrievalStatus.valueOf(statusData.getReportStatus().toString()));
		
		ServiceError error;
		// Error fields are filled only when the entry carries error information.
		if ((error=statusData.getErrorInformation())!=null)
		{
			returnValue.setErrorMessageId(error.getMessageId());
			returnValue.setErrorText(error.getText());
			returnValue.setErrorVariables(error.getVariables());
		}

		return returnValue;
	}

	/**
	 * This is the static entry point to any application that uses this Bean.
	 * It allows command line invocation of the 
	 * web service call. (4 Arguments are required.) The arguments are passed as below:
	 * args[0] endPointAddress
	 * args[1] XWSS file path
	 * args[2] address
	 * args[3] WSDL location relative to the working directory
	 */
	public static void main(String args[]) {
		// Any argument count other than four prints usage and does nothing else.
		if (args == null || (args!=null && args.length!=4))
			System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, terminal address and the relative wsdl location, in that order");
		else
		{
			String parlayxGatewayUrl=args[0];
			String xwssFilePath=args[1];
			String address=args[2];
			try {
				URL wsdlLocation = null;
				
				// The relative path in args[3] is joined directly to user.dir, so it must begin
				// with a path separator.
				wsdlLocation = new URL("file:" +System.getProperty("user.dir")+args[3]);

				byte[] configFile = null;
				InputStream xwssInputStream = null;

				RandomAccessFile raf = new RandomAccessFile(xwssFilePath,"r");
				configFile = new byte[(int)raf.length()];
				raf.read(configFile);
				raf.close();
				xwssInputStream = new ByteArrayInputStream(configFile);
				
				// This queries args[2] as a group of one address through the group operation.
				GetTerminalStatusForGroupBean terminalStatus=new GetTerminalStatusForGroupBean(parlayxGatewayUrl, xwssInputStream,wsdlLocation);
				terminalStatus.setAddresses(Collections.singletonList(address));
				terminalStatus.getStatus();
				garvaza.px_spec_v2_1.components.common.ts.TerminalStatus status=terminalStatus.getStatusValues().get(0).getStatus();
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
