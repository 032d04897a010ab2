/*
 * Holds one incoming MMS notification for MmsCallbackListener: correlator, message identifier,
 * notification and sender addresses, subject, priority, message text and timestamp. The
 * two-argument constructor copies these from a multimedia messaging schema MessageReference. The
 * no-argument constructor and the setters allow building it field by field.
 */
package garvaza.px_spec_v2_1.components.common.mms;

import java.io.Serializable;

import javax.xml.datatype.XMLGregorianCalendar;

import org.csapi.schema.parlayx.multimedia_messaging.v2_4.MessageReference;

import garvaza.px_spec_v2_1.components.common.MessagePriority;

public class MmsMessageInfoBean implements Serializable {

    private static final long serialVersionUID = -1349012394L;

    /**
     * Comes from the constructor argument, not from the MessageReference.
     */
    private String callbackCorrelator;
    
    private String messageIdentifier;

    /**
     * The constructor fills this from the MessageReference's message service activation number.
     */
    private String notificationAddress;

    private String senderAddress;

    private String subject;

    /**
     * Null when the incoming reference has no priority or when the bean was built without one.
     */
    private MessagePriority messagePriority;

    private String message;

    /**
     * The constructor and setDateTime both store the same XMLGregorianCalendar reference they are
     * given.
     */
    private XMLGregorianCalendar dateTime;

    public MmsMessageInfoBean() {
        
    }
    
    /**
     * @param correlator
     * @param message
     */
    public MmsMessageInfoBean(String correlator, MessageReference message) {
        // message must not be null, because each getter is called on it directly. Values are
        // copied as returned, nulls included.
        this.callbackCorrelator = correlator;
        this.messageIdentifier = message.getMessageIdentifier();
        this.notificationAddress = message.getMessageServiceActivationNumber();
        this.senderAddress = message.getSenderAddress();
        this.subject = message.getSubject();
        this.message = message.getMessage();
        this.dateTime = message.getDateTime();
        if (message.getPriority()!=null) {
            // The conversion goes by constant name, so the schema priority's toString must equal
            // NORMAL, DEFAULT, LOW or HIGH exactly; otherwise valueOf throws
            // IllegalArgumentException. An absent priority leaves the field null.
            this.messagePriority = MessagePriority.valueOf(message.getPriority().toString());
        }
    }
    
    /**
     * @param messageIdentifier the messageIdentifier to set
     */
    public void setMessageIdentifier(String messageIdentifier) {
        this.messageIdentifier = messageIdentifier;
    }

    /**
     * @param notificationAddress the notificationAddress to set
     */
    public void setNotificationAddress(String notificationAddress) {
        this.notificationAddress = notificationAddress;
    }

    /**
     * @param senderAddress the senderAddress to set
     */
    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @param messagePriority the messagePriority to set
     */
    public void setMessagePriority(MessagePriority messagePriority) {
        this.messagePriority = messagePriority;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param dateTime the dateTime to set
     */
    public void setDateTime(XMLGregorianCalendar dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * @return the messageIdentifier
     */
    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    /**
     * @return the notificationAddress
     */
    public String getNotificationAddress() {
        return notificationAddress;
    }

    /**
     * @return the senderAddress
     */
    public String getSenderAddress() {
        return senderAddress;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @return the messagePriority
     */
    public MessagePriority getMessagePriority() {
        return messagePriority;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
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
