/*
 * Registers a Parlay X terminal status notification with a gateway through a JAX-WS stub. Request
 * settings are gathered in the bean's fields, either through the constructor or the setters.
 * startNotification then does the work in order: it builds the stub once, points it at the
 * gateway, converts the timing values and status flags into schema types, and installs a
 * SecurityHandler built from the XWSS config bytes. It then sends the request and wraps the
 * gateway faults in local exceptions. main parses seventeen command-line arguments, builds the
 * callback URL, reads the XWSS file and makes one such call.
 */
package garvaza.px_spec_v2_1.components.se.terminal_status_notification_manager_service_2_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.common.v2_1.TimeMetrics;
import org.csapi.schema.parlayx.terminal_status.v2_2.Status;
import org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManager;
import org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.TerminalStatusNotificationManagerService;

import garvaza.common.SecurityHandler;
import garvaza.px_spec_v2_1.components.common.PolicyException;
import garvaza.px_spec_v2_1.components.common.ServiceException;
import garvaza.px_spec_v2_1.components.common.TimeMetric;

/**
 * The stream, stub and handler fields are transient, so after deserialization startNotification
 * rebuilds the stub, and it rebuilds the handler from the serialized xwssByteArray.
 */
public class StartTerminalStatusNotificationBean implements Serializable {

	private static final long serialVersionUID = -19032589234l;

	private List<String> notificationAddresses;

	private boolean checkImmediately;

	/**
	 * Sent unchanged as the count argument; main's usage text describes it as the maximum number
	 * of notifications to receive.
	 */
	private int count;

	private boolean criteriaReachable;

	private boolean criteriaUnreachable;

	private boolean criteriaBusy;

	/**
	 * Used only while frequency is null, and then sent with the SECOND metric.
	 */
	private int frequencyInSeconds;

	/**
	 * Used only while duration is null, and then sent with the MINUTE metric.
	 */
	private int durationInMinutes;

	/**
	 * When set, its metric and units replace frequencyInSeconds.
	 */
	private TimeMetric frequency;

	private TimeMetric duration;

	/**
	 * While null, the stub keeps whatever endpoint address the WSDL gives it.
	 */
	public String parlayxGatewayUrl;

	/**
	 * Consumed by the next startNotification, which copies it into xwssByteArray and then sets it
	 * to null.
	 */
	public transient InputStream xwssInputStream;

	public String callbackUrl;

	/**
	 * Sent as the correlator of the callback reference, which is the value used later to end the
	 * notification.
	 */
	public String callbackCorrelator;

	/**
	 * When null, startNotification fills it with the WSDL bundled on the classpath.
	 */
	public URL wsdlLocation;

	/**
	 * Created on first use and reused by later calls, so endpoint and handler settings stay on the
	 * same proxy.
	 */
	private transient TerminalStatusNotificationManager tsNotificationManager;

	/**
	 * Holds the XWSS config so that a handler can be rebuilt from it without the original stream.
	 */
	private byte[] xwssByteArray;

	/**
	 * A null here, together with a non-null xwssByteArray, causes a handler to be installed.
	 */
	private transient SecurityHandler securityHandler;

	public StartTerminalStatusNotificationBean() {
		super();
	}

	public StartTerminalStatusNotificationBean(String parlayxGatewayUrl, InputStream xwssInputStream,
			String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
	}

	/**
	 * Endpoint and handler changes are made on the cached stub before the request is sent, so they
	 * also stay in place for any later call on this bean.
	 */
	public void startNotification() throws ServiceException, PolicyException {
		//create the service stub on first use and point it at the gateway URL
		//if one has been supplied
		if(tsNotificationManager == null){
			//check for the wsdl being null, if it is then set to default location
			if(this.wsdlLocation == null){
				// getResource returns null if that resource is not on the classpath.
				this.wsdlLocation = this.getClass().getClassLoader()
				.getResource( "wsdl/px_spec_v2_1/parlayx_terminal_status_notification_manager_service_2_2.wsdl" );
			}
			tsNotificationManager = new TerminalStatusNotificationManagerService(
					wsdlLocation, new QName(
							"http://www.csapi.org/wsdl/parlayx/terminal_status/notification_manager/v2_2/service",
									"TerminalStatusNotificationManagerService"))
					.getTerminalStatusNotificationManager();
		}
		// JAX-WS port proxies implement BindingProvider, which gives access to the request context
		// and the binding.
		BindingProvider stub = (BindingProvider) tsNotificationManager;
		
		// The endpoint is set again on every call, so a changed gateway URL takes effect on the
		// reused stub.
		if (parlayxGatewayUrl != null) {
			//get the request context of the binding provider
			Map<String, Object> requestContext = stub.getRequestContext();
			//set the endpoint address
			requestContext
					.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
							parlayxGatewayUrl);
		}

		// need to get the TimeMetric ParlayX object here
		org.csapi.schema.parlayx.common.v2_1.TimeMetric frequency = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
		// The local metric is converted by its toString name. For example, MINUTE with 5 units
		// becomes TimeMetrics.MINUTE with 5, provided a constant of that name exists.
		if (this.frequency != null) {
			frequency.setMetric(TimeMetrics.valueOf(this.frequency.getMetric()
					.toString()));
			frequency.setUnits(this.frequency.getUnits());
		} else {
			// For example, frequencyInSeconds = 30 is sent as SECOND with 30 units.
			frequency.setMetric(TimeMetrics.SECOND);
			frequency.setUnits(frequencyInSeconds);
		}

		org.csapi.schema.parlayx.common.v2_1.TimeMetric duration = new org.csapi.schema.parlayx.common.v2_1.TimeMetric();
		if (this.duration != null) {
			duration.setMetric(TimeMetrics.valueOf(this.duration.getMetric()
					.toString()));
			duration.setUnits(this.duration.getUnits());
		} else {
			// For example, durationInMinutes = 60 is sent as MINUTE with 60 units.
			duration.setMetric(TimeMetrics.MINUTE);
			duration.setUnits(durationInMinutes);
		}

		// The list keeps the order reachable, unreachable, busy. If every flag is false, the list
		// is sent empty.
		List<Status> criteria = new ArrayList<Status>();
		if (criteriaReachable) {
			criteria.add(Status.REACHABLE);
		}

		if (criteriaUnreachable) {
			criteria.add(Status.UNREACHABLE);
		}

		if (criteriaBusy) {
			criteria.add(Status.BUSY);
		}

		//check to see whether the xwss stream has been set, if it has it takes priority over
		//the byte array
		if(xwssInputStream != null){
			try{
	            // Drains the stream into memory in 1024-byte chunks until read returns -1.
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
	            
	            // setHandlerChain replaces the whole chain, so the SecurityHandler becomes its
	            // only handler.
	            SOAPBinding binding = (SOAPBinding) stub.getBinding();
	            List<Handler> handlerChain = new ArrayList<Handler>();
	            securityHandler = new SecurityHandler(new ByteArrayInputStream(
	                    xwssByteArray));
	            handlerChain.add(securityHandler);
	            binding.setHandlerChain(handlerChain);            
			}catch(IOException ex){
				// A read failure is printed, and the request does not go out.
				ex.printStackTrace(System.err);				
				// The IOException is wrapped in an unchecked WebServiceException, so callers see
				// it outside the declared ServiceException and PolicyException.
				throw new WebServiceException(ex);
			}
		}
		
		//check to see whether the user has supplied an xwss byte array, if they have and 
		//the SecurityHandler is null then create the SecurityHandler and add it to the handler
		//chain
		if(xwssByteArray != null && securityHandler == null){
			// This branch is reached when bytes exist but no handler does, as after
			// deserialization. On a repeat call with no new stream, neither branch runs, and the
			// handler set earlier stays on the cached stub.
			SOAPBinding binding = (SOAPBinding) stub.getBinding();
			List<Handler> handlerChain = new ArrayList<Handler>();
			securityHandler = new SecurityHandler(new ByteArrayInputStream(
					xwssByteArray));
			handlerChain.add(securityHandler);
			binding.setHandlerChain(handlerChain);
		}	

		SimpleReference callback = new SimpleReference();
		callback.setInterfaceName("");
		callback.setCorrelator(callbackCorrelator);
		callback.setEndpoint(callbackUrl);

		try {
			// The gateway's checked faults are mapped to local exceptions. The messages are
			// prefixed, and the original fault is kept as the cause.
			tsNotificationManager.startNotification(callback,
					notificationAddresses, criteria, checkImmediately, frequency,
					duration, count);
		} catch (org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.PolicyException pE) {
			throw new PolicyException("Parlay X Policy Exception: "+ pE.getMessage(), pE);
		} catch (org.csapi.wsdl.parlayx.terminal_status.notification_manager.v2_2.service.ServiceException sE) {
			throw new ServiceException("Parlay X Service Exception: "+ sE.getMessage(), sE);
		}

	}
	
	/**
	 * Overwrites the connection fields, including wsdlLocation. A new wsdlLocation only matters
	 * before the stub has first been created.
	 */
	public void startNotification(String parlayxGatewayUrl,
			InputStream xwssInputStream, String callbackUrl,
			String callbackCorrelator, URL wsdlLocation) throws ServiceException, PolicyException {
		this.parlayxGatewayUrl = parlayxGatewayUrl;
		this.xwssInputStream = xwssInputStream;
		this.callbackUrl = callbackUrl;
		this.callbackCorrelator = callbackCorrelator;
		this.wsdlLocation = wsdlLocation;
		
		startNotification();
	}

	public boolean getCheckImmediately() {
		return checkImmediately;
	}

	public boolean getCriteriaBusy() {
		return criteriaBusy;
	}

	public boolean getCriteriaReachable() {
		return criteriaReachable;
	}

	public boolean getCriteriaUnreachable() {
		return criteriaUnreachable;
	}

	public int getCount() {
		return count;
	}

	public int getDurationInMinutes() {
		return durationInMinutes;
	}

	public int getFrequencyInSeconds() {
		return frequencyInSeconds;
	}

	public List<String> getNotificationAddresses() {
		return notificationAddresses;
	}

	public void setCheckImmediately(boolean checkImmediately) {
		this.checkImmediately = checkImmediately;
	}

	public void setCriteriaBusy(boolean busy) {
		this.criteriaBusy = busy;
	}

	public void setCriteriaReachable(boolean reachable) {
		this.criteriaReachable = reachable;
	}

	public void setCriteriaUnreachable(boolean unreachable) {
		this.criteriaUnreachable = unreachable;
	}

	public void setCallbackCorrelator(String callbackCorrelator) {
		this.callbackCorrelator = callbackCorrelator;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDurationInMinutes(int durationInMinutes) {
		this.durationInMinutes = durationInMinutes;
	}

	public void setFrequencyInSeconds(int frequencyInSeconds) {
		this.frequencyInSeconds = frequencyInSeconds;
	}

	public void setNotificationAddresses(List<String> notificationAddresses) {
		this.notificationAddresses = notificationAddresses;
	}

	public TimeMetric getDuration() {
		return duration;
	}

	public void setDuration(TimeMetric duration) {
		this.duration = duration;
	}

	public TimeMetric getFrequency() {
		return frequency;
	}

	public void setFrequency(TimeMetric frequency) {
		this.frequency = frequency;
	}

	/**
	 * The arguments are positional and must be exactly seventeen. Any other count prints the usage
	 * text and returns without contacting the gateway.
	 */
	public static void main(String[] args) {
		if (args == null || args.length != 17) {
			System.out
					.println("The wrong number of parameters were passed to the application. "+ 
							"Please supply service URL, XWSS username token file, address (number)," +
							"check immediately boolean, criteria, callback reference, callback host, "+
							"callback proxy host, callback port, callback proxy port, callback path, "+
							"reachable criteria boolean, unreachable criteria boolean, busy criteria boolean, "+
							"frequency in seconds, duration in minutes, maximum number of notifications to receive "+
							"and the relative wsdl location in that order");
			return;
		}

		String parlayxGatewayUrl = args[0];
		String xwssFilePath = args[1];
		String notificationAddress = args[2];
		boolean checkImmediately = Boolean.parseBoolean(args[3]);
		String callbackCorrelator = args[4];
		String callbackHost = args[5];
		String callbackProxyHost = args[6];
		String callbackPort = args[7];
		String callbackProxyPort = args[8];
		String callbackPath = args[9];
		boolean reachable = Boolean.parseBoolean(args[10]);
		boolean unreachable = Boolean.parseBoolean(args[11]);
		boolean busy = Boolean.parseBoolean(args[12]);
		int frequencyInSeconds = Integer.parseInt(args[13]);
		int durationInMinutes = Integer.parseInt(args[14]);
		int count = Integer.parseInt(args[15]);

		try {
			//the wsdl path is taken relative to the working directory
			URL wsdlLocation = null;
			// No separator is inserted. For example, user.dir /opt/app with args[16]
			// "/wsdl/ts.wsdl" gives file:/opt/app/wsdl/ts.wsdl.
			wsdlLocation = new URL("file:" +System.getProperty("user.dir")+args[16]);

			String callbackUrl = null;

			if (callbackProxyHost != null
					&& !callbackProxyHost.trim().equals("<none>")) {
				callbackUrl = "http://" + callbackProxyHost + ":"
						+ callbackProxyPort;
			} else {
				// The literal host "localhost" is replaced by this machine's address, so the
				// callback URL points at this host from outside. This can throw
				// UnknownHostException.
				if (callbackHost.equals("localhost")) {
					callbackUrl = "http://"
							+ InetAddress.getLocalHost().getHostAddress()
							+ ":" + callbackPort;
				} else {
					callbackUrl = "http://" + callbackHost + ":"
							+ callbackPort;
				}
			}

			callbackUrl += callbackPath;

			byte[] configFile = null;
			InputStream xwssInputStream = null;
			RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
			// The whole XWSS file is loaded into memory, sized from its length cast to int, and
			// then handed to the bean as an in-memory stream.
			configFile = new byte[(int) raf.length()];
			raf.read(configFile);
			raf.close();
			xwssInputStream = new ByteArrayInputStream(configFile);

			List<String> notificationAddresses = new ArrayList<String>();
			notificationAddresses.add(notificationAddress);
			// Only a single notification address is sent, taken from args[2].
			StartTerminalStatusNotificationBean tsService = new StartTerminalStatusNotificationBean(
					parlayxGatewayUrl,
					xwssInputStream, callbackUrl, callbackCorrelator,
					wsdlLocation);

			tsService.setNotificationAddresses(notificationAddresses);
			tsService.setCheckImmediately(checkImmediately);
			tsService.setCount(count);
			tsService.setCriteriaReachable(reachable);
			tsService.setCriteriaUnreachable(unreachable);
			tsService.setCriteriaBusy(busy);
			tsService.setFrequencyInSeconds(frequencyInSeconds);
			tsService.setDurationInMinutes(durationInMinutes);

			// Faults from the gateway arrive here as the local PolicyException or ServiceException
			// and are caught by the final catch.
			tsService.startNotification();

			System.out.println("TS Notification started, messages to "
					+ notificationAddress
					+ " will be sent to Web Service Endpoint: " + callbackUrl);
		} catch (UnknownHostException e) {
			// Every failure is only printed to standard error, so main returns normally whether
			// the notification was started or not.
			e.printStackTrace(System.err);
		} catch (FileNotFoundException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} catch (Exception exception) {
			exception.printStackTrace(System.err);
		}
	}

}
