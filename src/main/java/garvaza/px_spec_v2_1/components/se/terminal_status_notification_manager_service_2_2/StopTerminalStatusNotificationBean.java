package garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2;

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

import org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManager;
import org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;

/**
 * Ends a terminal status notification, identified by the correlator that was given when it was
 * started.
 */
public class StopTerminalStatusNotificationBean implements Serializable {

	private static final long serialVersionUID = -34902341232434l;

	private String callbackCorrelator;
	
	public String parlayxGatewayUrl;

	public transient InputStream xwssInputStream;
	
	public URL wsdlLocation;

	private transient TerminalStatusNotificationManager tsNotificationManager;

	private byte[] xwssByteArray;

	private transient SecurityHandler securityHandler;

	public StopTerminalStatusNotificationBean() {
		super();
	}

	public StopTerminalStatusNotificationBean(String parlayxGatewayUrl,
			InputStream xwssInputStream, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
	}

	public void stopNotification() throws ServiceException, PolicyException {
		//create the service stub on first use and point it at the gateway URL
		//if one has been supplied
		if(tsNotificationManager == null){
			//check for the wsdl being null, if it is then set to default location
			if(this.wsdlLocation == null){
				// With no WSDL URL, the bundled WSDL is taken from the classpath. If the resource
				// is absent, the URL stays null.
				this.wsdlLocation = this.getClass().getClassLoader()
				.getResource( "wsdl/px_spec_v2_1/parlayx_terminal_status_notification_manager_service_2_2.wsdl" );
			}
			// The stub is built once and reused. A later wsdlLocation has no effect on this
			// instance.
			tsNotificationManager = new TerminalStatusNotificationManagerService(
					wsdlLocation, new QName(
							"http://www.csapi.org/wsdl/parlayx/terminal_status/notification_manager/v2_2/service",
									"TerminalStatusNotificationManagerService"))
					.getTerminalStatusNotificationManager();
		}
		BindingProvider stub = (BindingProvider) tsNotificationManager;
		
		// A null gateway URL leaves the stub's current endpoint, including one set by an earlier
		// call.
		if (parlayxGatewayUrl != null) {
			//get the request context of the binding provider
			Map<String, Object> requestContext = stub.getRequestContext();
			//set the endpoint address
			requestContext
					.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
							parlayxGatewayUrl);
		}

		//check to see whether the xwss stream has been set, if it has it takes priority over
		//the byte array
		if(xwssInputStream != null){
			// The stream is drained in 1024-byte chunks into the byte array, which then backs
			// every handler. A read failure is printed and ends the call.
			try{
	            byte[] bufferByte = new byte[1024];
	            ByteArrayOutputStream os = new ByteArrayOutputStream();

	            int read = 0;
	            while((read = xwssInputStream.read(bufferByte)) != -1) {
	                os.write(bufferByte, 0, read);
	            }
	            os.flush();
	            os.close();
	            xwssByteArray = os.toByteArray();
	            //set the input stream to null, we have copied it into a byte array to allow
	            //for re-use of the same input stream if the Handler of type SecurityHandler
	            //is removed and then re-added to the handler chain
	            xwssInputStream = null;
	            
	            SOAPBinding binding = (SOAPBinding) stub.getBinding();
	            List<Handler> handlerChain = new ArrayList<Handler>();
	            // The chain is replaced by a list holding only this handler.
	            securityHandler = new SecurityHandler(new ByteArrayInputStream(
	                    xwssByteArray));
	            handlerChain.add(securityHandler);
	            binding.setHandlerChain(handlerChain);            
			}catch(IOException ex){
				ex.printStackTrace(System.err);				
				throw new WebServiceException(ex);
			}
		}
		
		//check to see whether the user has supplied an xwss byte array, if they have and 
		//the SecurityHandler is null then create the SecurityHandler and add it to the handler
		//chain
		if(xwssByteArray != null && securityHandler == null){
			SOAPBinding binding = (SOAPBinding) stub.getBinding();
			List<Handler> handlerChain = new ArrayList<Handler>();
			securityHandler = new SecurityHandler(new ByteArrayInputStream(
					xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
		}	

		try {
			// The correlator is sent as it stands, null if it was never set.
			tsNotificationManager.endNotification(this.callbackCorrelator);
		} catch (org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.PolicyException pE) {
			throw new PolicyException("Parlay X Policy Exception: "+ pE.getMessage(), pE);
		} catch (org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.ServiceException sE) {
			throw new ServiceException("Parlay X Service Exception: "+ sE.getMessage(), sE);
		}

	}

	/**
	 * This overload does not touch the correlator, so setCallbackCorrelator must be called first.
	 */
	public void stopNotification(String parlayxGatewayUrl, InputStream xwssInputStream, URL wsdlLocation) throws ServiceException, PolicyException {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.wsdlLocation = wsdlLocation;
		
		stopNotification();
	}
	
	public void setCallbackCorrelator(String callbackCorrelator) {
		this.callbackCorrelator = callbackCorrelator;
	}

	public String getCallbackCorrelator() {
		return this.callbackCorrelator;
	}

	public static void main(String[] args) {
		// Exactly four arguments are required, in the order given in the message.
		if (args == null || args.length != 4) {
			System.out
					.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS file, "+
							"callbackreference and the relative wsdl location, in that order");
			return;
		}

		String parlayxGatewayUrl = args[0];
		String xwssFilePath = args[1];
		String callbackCorrelator = args[2];

		try {
			//the wsdl path is taken relative to the working directory
			URL wsdlLocation = null;
			// The relative WSDL path is appended to the working directory with no separator added.
			wsdlLocation = new URL("file:" +System.getProperty("user.dir")+args[3]);

			byte[] configFile = null;
			InputStream xwssInputStream = null;
			RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
			configFile = new byte[(int) raf.length()];
			raf.read(configFile);
			raf.close();
			xwssInputStream = new ByteArrayInputStream(configFile);
			
			StopTerminalStatusNotificationBean tsService = new StopTerminalStatusNotificationBean(
					parlayxGatewayUrl, xwssInputStream, wsdlLocation);
			tsService.setCallbackCorrelator(callbackCorrelator);
			tsService.stopNotification();

			System.out.println("TerminalStatus notification stopped");
		} catch (FileNotFoundException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
	}

}
