/*
 * Holds one incoming SMS notification for SmsCallbackListener: correlator, message text, sender
 * and notification addresses, and timestamp. The two-argument constructor copies these from an SMS
 * schema SmsMessage. Unlike MmsMessageInfoBean, it has no subject, priority or message identifier.
 */
package garvaza.px_spec_v2_1.components.common.sms;

import java.io.Serializable;

import javax.xml.datatype.XMLGregorianCalendar;

import org.csapi.schema.parlayx.sms.v2_2.SmsMessage;

public class SmsMessageInfoBean implements Serializable {

    private static final long serialVersionUID = 12485674L;

    private String callbackCorrelator;
    
    private String message;

    private String senderAddress;

    /**
     * The constructor fills this from the SmsMessage's SMS service activation number.
     */
    private String notificationAddress;

    /**
     * Holds the same XMLGregorianCalendar reference it was given, whether through the constructor
     * or through setDateTime.
     */
    private XMLGregorianCalendar dateTime;
    
    public SmsMessageInfoBean() {

    }

    /**
     * @param correlator
     * @param smsMessage
     */
    public SmsMessageInfoBean(String correlator, SmsMessage smsMessage) {
        // smsMessage must not be null, because its getters are called directly. Values are copied
        // as returned, nulls included. The correlator comes from the separate argument.
        this.callbackCorrelator = correlator;
        this.message = smsMessage.getMessage();
        this.notificationAddress = smsMessage.getSmsServiceActivationNumber();
        this.senderAddress = smsMessage.getSenderAddress();
        this.dateTime = smsMessage.getDateTime();
    }
    
    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param senderAddress
     *            the senderAddress to set
     */
    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    /**
     * @param notificationAddress
     *            the notificationAddress to set
     */
    public void setNotificationAddress(String notificationAddress) {
        this.notificationAddress = notificationAddress;
    }

    /**
     * @param dateTime
     *            the dateTime to set
     */
    public void setDateTime(XMLGregorianCalendar dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the senderAddress
     */
    public String getSenderAddress() {
        return senderAddress;
    }

    /**
     * @return the notificationAddress
     */
    public String getNotificationAddress() {
        return notificationAddress;
    }

    /**
     * @return the dateTime
     */
    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    public String getCallbackCorrelator() {
        return callbackCorrelator;
    }

    /**
     * Replaces the correlator given at construction. After the no-argument constructor, it stays
     * null until this is called.
     */
    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }
}
