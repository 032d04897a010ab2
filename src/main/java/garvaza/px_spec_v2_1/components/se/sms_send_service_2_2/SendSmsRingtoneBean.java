/*
 * Sends a Parlay X 2.2 SMS ringtone request through a JAX-WS SendSms port and keeps the message id
 * that comes back. Connection settings come in through the constructors or the parameterised
 * sendSmsRingtone overloads: gateway URL, security config stream, callback settings, WSDL location
 * and charging fields. The message content comes in through setters. The no-argument
 * sendSmsRingtone builds the optional charging and receipt objects, creates and caches the port on
 * first use, points it at the gateway and installs a SecurityHandler before calling the gateway.
 * The security stream is read once into a byte array. The port, stream and handler are transient,
 * so the handler can be rebuilt from the stored bytes after deserialization.
 */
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

public class SendSmsRingtoneBean implements Serializable {

    private static final long serialVersionUID = -12349023412L;
    private String fromAddress;
    private List<String> toAddresses;
    private String messageId;
    private String ringtoneString;
    private String callbackCorrelator;
    private Format format;
    /**
     * Public connection settings that sendSmsRingtone reads on every call. A null gateway URL
     * leaves the port's current endpoint address unchanged.
     */
    public String parlayxGatewayUrl;
    /**
     * Source of the security configuration. The next send reads it to the end and then sets this
     * field to null, so a given stream is only read once.
     */
    public transient InputStream xwssInputStream;
    public boolean enableCallbacks;
    public String callbackUrl;
    public URL wsdlLocation;
    public BigDecimal chargingAmount;
    public String chargingCode;
    public String chargingCurrency;
    public String chargingDescription;
    /**
     * The port is created on the first send and reused afterwards. It is transient, so a
     * deserialized bean creates it again.
     */
    private transient SendSms sendSms;
    //These fields retain the configurations previously passed to the webservice gateway.
    private byte[] xwssByteArray;
    /**
     * Handler built from xwssByteArray. It is transient, so after deserialization it is null and
     * the next send builds a new one from the stored bytes.
     */
    private transient SecurityHandler securityHandler;

    public SendSmsRingtoneBean() {
    }

    /**
     * Sets only the connection settings, leaving charging fields null so no charging information
     * is sent. Recipients, sender and ringtone text must still be set before sending.
     */
    public SendSmsRingtoneBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation) {
        this.parlayxGatewayUrl = parlayxGatewayUrl;
        this.xwssInputStream = xwssInputStream;
        this.enableCallbacks = enableCallbacks;
        this.callbackUrl = callbackUrl;
        this.callbackCorrelator = callbackCorrelator;
        this.wsdlLocation = wsdlLocation;
    }

    /**
     * Adds charging values on top of the connection settings. If any one of the four is non-null,
     * a ChargingInformation is sent with the others left null.
     */
    public SendSmsRingtoneBean(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation, BigDecimal chargingAmount, String chargingCode, String chargingCurrency, String chargingDescription) {
        this(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation);
        this.chargingAmount = chargingAmount;
        this.chargingCode = chargingCode;
        this.chargingCurrency = chargingCurrency;
        this.chargingDescription = chargingDescription;

    }

    /**
     * Sends the ringtone to toAddresses and stores the gateway's message id. On a gateway policy
     * or service fault, the id is reset to null and the fault is rethrown wrapped in the
     * component's own exception type. An IOException while reading the security stream surfaces as
     * an unchecked WebServiceException.
     */
    public void sendSmsRingtone() throws ServiceException, PolicyException {

        //Deal with charging information
        ChargingInformation chargingInfo = null;
        // Charging is sent when at least one field is set. For example, with only chargingCode
        // set, the ChargingInformation goes out with amount, currency and description null.
        if (this.chargingAmount != null || this.chargingCode != null || this.chargingCurrency != null || this.chargingDescription != null) {
            chargingInfo = new ChargingInformation();
            chargingInfo.setAmount(this.chargingAmount);
            chargingInfo.setCode(this.chargingCode);
            chargingInfo.setCurrency(this.chargingCurrency);
            chargingInfo.setDescription(this.chargingDescription);
        }

        //Deal with receipt delivery request
        SimpleReference receiptRequest = null;
        // The receipt reference is built only when callbacks are enabled. Otherwise null is passed
        // and no delivery receipt is requested.
        if (this.enableCallbacks == true) {
            receiptRequest = new SimpleReference();
            receiptRequest.setEndpoint(this.callbackUrl);
            receiptRequest.setCorrelator(this.callbackCorrelator);
            receiptRequest.setInterfaceName("");
        }

        SmsFormat smsFormat;
        // A null format falls back to EMS. Otherwise the Format constant's name must match an
        // SmsFormat name, or valueOf throws IllegalArgumentException.
        if (this.format == null) {
            smsFormat = SmsFormat.EMS;
        } else {
            smsFormat = SmsFormat.valueOf(format.toString());
        }

        // Once the port exists, a later change to wsdlLocation has no effect on it.
        if (this.sendSms == null) {
            if (this.wsdlLocation == null) {
                // With no WSDL location given, the WSDL is looked up on the classpath.
                this.wsdlLocation = this.getClass().getClassLoader().getResource("wsdl/px_spec_v2_1/parlayx_sms_send_service_2_2.wsdl");
            }
            SendSmsService smsService = new SendSmsService(this.wsdlLocation, new QName("http://www.csapi.org/wsdl/parlayx/sms/send/v2_2/service", "SendSmsService"));
            this.sendSms = smsService.getSendSms();
        }
        BindingProvider stub = (BindingProvider) this.sendSms;
        // The endpoint is overridden only when a gateway URL is set. The request context stays on
        // the cached port, so a URL set on an earlier call still applies when this field is null.
        if (this.parlayxGatewayUrl != null) {
            Map<String, Object> requestContext = stub.getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.parlayxGatewayUrl);
        }
        //Handle security handler
        if (this.xwssInputStream != null) {
            try {
                byte[] bufferByte = new byte[1024];
                int read = 0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Copies the stream in 1024-byte chunks until read returns -1.
                while ((read = this.xwssInputStream.read(bufferByte)) != -1) {
                    os.write(bufferByte, 0, read);
                }
                os.flush();
                os.close();
                this.xwssByteArray = os.toByteArray();
                // Clearing the stream stops the next send from reading it again; the bytes in
                // xwssByteArray are reused instead.
                this.xwssInputStream = null;
                SOAPBinding binding = (SOAPBinding) stub.getBinding();
                List<Handler> handlerChain = new ArrayList<Handler>();
                //instantiates securityHandler based on supplied InputStream and stores it for future use
                this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
                handlerChain.add(this.securityHandler);
                // Replaces any existing handler chain on the port with a chain holding only this
                // handler.
                binding.setHandlerChain(handlerChain);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                // The checked IOException is rethrown unchecked, so callers do not see it among
                // the declared exceptions.
                throw new WebServiceException(ex);
            }
        }
        // Reached when security bytes exist but no handler does, for example after deserialization
        // cleared the transient handler and port. The newly created port then gets a handler built
        // from the stored bytes.
        if (this.xwssByteArray != null && this.securityHandler == null) {
            //set handler chain for following uses
            SOAPBinding binding = (SOAPBinding) stub.getBinding();
            List<Handler> handlerChain = new ArrayList<Handler>();
            this.securityHandler = new SecurityHandler(new ByteArrayInputStream(this.xwssByteArray));
            handlerChain.add(this.securityHandler);
            binding.setHandlerChain(handlerChain);
        }


        try {
            // toAddresses, fromAddress and ringtoneString are passed as they stand; this method
            // does not check them for null.
            this.messageId = this.sendSms.sendSmsRingtone(this.toAddresses, this.fromAddress, chargingInfo, this.ringtoneString, smsFormat, receiptRequest);
        } catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.PolicyException pE) {
            // Clearing the id makes getMessageId return null after a failed send, instead of an id
            // from an earlier send.
            this.messageId = null;
            throw new PolicyException("Parlay X gateway threw a Policy Exception: " + pE.getMessage(), pE);
        } catch (org.csapi.wsdl.parlayx.sms.send.v2_2.service.ServiceException sE) {
            this.messageId = null;
            throw new ServiceException("Parlay X gateway threw a Service Exception: " + sE.getMessage(), sE);
        }
    }

    //sends with new connection settings, keeping the current charging information
    public void sendSmsRingtone(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation) throws ServiceException, PolicyException {
        this.sendSmsRingtone(parlayxGatewayUrl, xwssInputStream, enableCallbacks, callbackUrl, callbackCorrelator, wsdlLocation, this.chargingAmount, this.chargingCode, this.chargingCurrency, this.chargingDescription);
    }

    /**
     * Overwrites every connection and charging field before sending, so null arguments replace
     * earlier values. A null xwssInputStream still keeps any stored security bytes and handler,
     * because only the stream field is replaced.
     */
    public void sendSmsRingtone(String parlayxGatewayUrl, InputStream xwssInputStream, boolean enableCallbacks, String callbackUrl, String callbackCorrelator, URL wsdlLocation, BigDecimal chargingAmount, String chargingCode, String chargingCurrency, String chargingDescription) throws ServiceException, PolicyException {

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
        //delegate to the no-argument sendSmsRingtone method
        this.sendSmsRingtone();

    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public void setRingtoneString(String ringtoneString) {
        this.ringtoneString = ringtoneString;
    }

    /**
     * Null before the first send and after a failed one.
     */
    public String getMessageId() {
        return this.messageId;
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    public List<String> getToAddresses() {
        return this.toAddresses;
    }

    public String getRingtoneString() {
        return ringtoneString;
    }

    public Format getFormat() {
        return this.format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Command-line driver. The six arguments are gateway URL, security config file, one recipient,
     * sender, ringtone file and a WSDL path.
     */
    public static void main(String[] args) {

        if (args == null || args.length != 6) {
            System.out.println("The wrong number of parameters were passed to the application. Please supply service URL, XWSS username token file, to-address, from-address, ringtone file and the relative wsdl location, in that order");
        } else {
            String parlayxGatewayUrl = args[0];
            String xwssFilePath = args[1];
            String toAddress = args[2];
            String fromAddress = args[3];
            String ringtoneFile = args[4];

            try {
                URL wsdlLocation = null;
                // args[5] is appended to user.dir with no separator, so it must begin with one,
                // e.g. "/wsdl/x.wsdl".
                wsdlLocation = new URL("file:" + System.getProperty("user.dir") + args[5]);
                //Read in the ringtoneFile and convert it to a string

                byte[] ringtoneBuffer = null;
                File ringTone = new File(ringtoneFile);
                FileInputStream reader = new FileInputStream(ringTone);
                // The buffer is sized to the file length, and the loop keeps reading until the
                // count of bytes read reaches that length.
                ringtoneBuffer = new byte[(int) ringTone.length()];
                int read = 0;
                while (read < ringTone.length()) {
                    read += reader.read(ringtoneBuffer, read, (int) ringTone.length() - read);
                }
                reader.close();

                byte[] configFile = null;
                InputStream xwssInputStream = null;

                RandomAccessFile raf = new RandomAccessFile(xwssFilePath, "r");
                configFile = new byte[(int) raf.length()];
                raf.read(configFile);
                raf.close();
                xwssInputStream = new ByteArrayInputStream(configFile);

                // The ringtone bytes are decoded with the platform default charset into the string
                // sent to the gateway.
                String ringtoneString = new String(ringtoneBuffer);
                // Callbacks are off and no charging is given, so only recipient, sender and
                // ringtone are set before sending.
                SendSmsRingtoneBean smsRingtone = new SendSmsRingtoneBean(parlayxGatewayUrl, xwssInputStream, false, null, null, wsdlLocation);

                List<String> toAdd = new ArrayList<String>();
                toAdd.add(toAddress);
                smsRingtone.setToAddresses(toAdd);
                smsRingtone.setFromAddress(fromAddress);
                smsRingtone.setRingtoneString(ringtoneString);
                smsRingtone.sendSmsRingtone();
                String ringtoneID = smsRingtone.getMessageId();
                // A null id here means the send returned no id. Gateway faults do not reach this
                // check; they go to the catch blocks.
                if (ringtoneID != null) {
                    System.out.println("SMS Ringtone was successfully sent, ID= " + ringtoneID);
                } else {
                    System.out.println("SMS Ringtone was NOT successfully sent");
                }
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
