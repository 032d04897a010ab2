package gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;
import org.csapi.schema.parlayx.common.v2_1.ServiceException;
import org.csapi.schema.parlayx.common.v2_1.SimpleReference;
import org.csapi.schema.parlayx.common.v2_1.TimeMetric;
import org.w3c.dom.NodeList;

/**
 * Stands in for an operator's Parlay X gateway, which can't be had here. It publishes the Parlay X
 * services of the project's own WSDLs on one port, keeps its messages, notifications and
 * terminals in memory and calls the applications' callback endpoints back. Its settings file,
 * stubs/gateway.properties by default, gives host, port, service paths, the accepted username
 * token and the terminals.
 */
public class ParlayXGateway {

    static final String WSSE =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** A terminal from the settings. */
    static class Terminal {
        String address;
        org.csapi.schema.parlayx.terminal_status.v2_2.Status status;
        float latitude;
        float longitude;
        float altitude;
        int accuracy;
    }

    /** How long a callback waits for the request that caused it to be answered. */
    static final long ANSWERED_MILLIS = 300;

    final Properties settings;
    final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
    final ScheduledExecutorService callbacks = Executors.newScheduledThreadPool(4);
    private final ExecutorService requests = Executors.newCachedThreadPool();
    private final List<Endpoint> endpoints = new ArrayList<Endpoint>();
    private final AtomicLong ids = new AtomicLong();

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/gateway.properties")) {
            settings.load(in);
        }
        ParlayXGateway gateway = new ParlayXGateway(settings);
        gateway.start();
        System.out.println("Parlay X gateway stand-in serving on http://" + settings.getProperty("host")
                + ":" + settings.getProperty("port"));
    }

    public ParlayXGateway(Properties settings) {
        this.settings = settings;
        for (int i = 1; settings.getProperty("terminal." + i) != null; i++) {
            String[] values = settings.getProperty("terminal." + i).split(",");
            Terminal terminal = new Terminal();
            terminal.address = values[0].trim();
            terminal.status = org.csapi.schema.parlayx.terminal_status.v2_2.Status.valueOf(values[1].trim().toUpperCase());
            terminal.latitude = Float.parseFloat(values[2]);
            terminal.longitude = Float.parseFloat(values[3]);
            terminal.altitude = Float.parseFloat(values[4]);
            terminal.accuracy = Integer.parseInt(values[5].trim());
            terminals.put(terminal.address, terminal);
        }
    }

    /** Publishes every service. */
    public void start() {
        new Sms(this);
        new Mms(this);
        new Location(this);
        new Status(this);
    }

    public void stop() {
        for (Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
        callbacks.shutdownNow();
        requests.shutdownNow();
    }

    /**
     * Publishes a service at the path that the settings give under pathKey, with the username
     * token check and the given handlers.
     */
    void publish(String pathKey, Object implementor, Handler... handlers) {
        Endpoint endpoint = Endpoint.create(implementor);
        endpoint.setExecutor(requests);
        List<Handler> chain = new ArrayList<Handler>(Arrays.asList(handlers));
        chain.add(new UsernameTokenCheck());
        endpoint.getBinding().setHandlerChain(chain);
        endpoint.publish("http://" + settings.getProperty("host") + ":" + settings.getProperty("port")
                + settings.getProperty(pathKey));
        endpoints.add(endpoint);
    }

    String newId() {
        return Long.toString(System.currentTimeMillis(), 36) + "-" + ids.incrementAndGet();
    }

    /** Runs a callback on a worker thread once the current request has been answered. */
    void later(Runnable callback) {
        callbacks.schedule(guarded(callback), ANSWERED_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** A callback whose failure, such as an application that is gone, is printed. */
    static Runnable guarded(Runnable callback) {
        return () -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.err);
            }
        };
    }

    /** The constant name of the delivery status that a message to this address gets. */
    String deliveryStatus(String address) {
        Terminal terminal = terminals.get(address);
        if (terminal == null) {
            return "DELIVERY_IMPOSSIBLE";
        }
        return terminal.status == org.csapi.schema.parlayx.terminal_status.v2_2.Status.REACHABLE ? "DELIVERED_TO_TERMINAL" : "MESSAGE_WAITING";
    }

    /** Whether a reference names a callback endpoint. */
    static boolean hasEndpoint(SimpleReference reference) {
        return reference != null && reference.getEndpoint() != null && !reference.getEndpoint().isEmpty();
    }

    /** Points a generated notification port at an application's callback endpoint. */
    static <T> T callbackPort(T port, String endpoint) {
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        return port;
    }

    /** The detail of a ServiceException fault for an input value it does not know. */
    static ServiceException invalidInput(String part, String value) {
        ServiceException fault = new ServiceException();
        fault.setMessageId("SVC0002");
        fault.setText("Invalid input value for message part %1");
        fault.getVariables().add(part + " " + value);
        return fault;
    }

    /** The error information for an address that no terminal has. */
    static ServiceError unknownAddress(String address) {
        ServiceException fault = invalidInput("address", address);
        ServiceError error = new ServiceError();
        error.setMessageId(fault.getMessageId());
        error.setText(fault.getText());
        error.getVariables().addAll(fault.getVariables());
        return error;
    }

    static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TimeMetric in milliseconds; a month counts 30 days and a year 365. */
    static long millis(TimeMetric metric) {
        long day = TimeUnit.DAYS.toMillis(1);
        long[] unit = {1, 1000, 60000, 3600000, day, 7 * day, 30 * day, 365 * day};
        return unit[metric.getMetric().ordinal()] * metric.getUnits();
    }

    /**
     * Checks the wsse:Security header: each UsernameToken whose name or password differs from the
     * settings is refused with a fault. A request without one is served.
     */
    class UsernameTokenCheck implements SOAPHandler<SOAPMessageContext> {

        public Set<QName> getHeaders() {
            return Collections.singleton(new QName(WSSE, "Security"));
        }

        public boolean handleMessage(SOAPMessageContext context) {
            if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                return true;
            }
            try {
                SOAPHeader header = context.getMessage().getSOAPHeader();
                if (header == null) {
                    return true;
                }
                for (java.util.Iterator<?> it = header.examineAllHeaderElements(); it.hasNext();) {
                    SOAPHeaderElement security = (SOAPHeaderElement) it.next();
                    NodeList names = security.getElementsByTagNameNS(WSSE, "Username");
                    NodeList passwords = security.getElementsByTagNameNS(WSSE, "Password");
                    for (int i = 0; i < names.getLength(); i++) {
                        if (!settings.getProperty("username").equals(names.item(i).getTextContent())
                                || passwords.getLength() <= i
                                || !settings.getProperty("password").equals(passwords.item(i).getTextContent())) {
                            throw new SOAPFaultException(SOAPFactory.newInstance().createFault(
                                    "The username token was not accepted", new QName(
                                    "http://schemas.xmlsoap.org/soap/envelope/", "Client")));
                        }
                    }
                }
                return true;
            } catch (SOAPException e) {
                throw new WebServiceException(e);
            }
        }

        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        public void close(MessageContext context) {
        }

    }

}
