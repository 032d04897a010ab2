/*
 * Holds one delivery report: a callback correlator, a recipient address and a delivery status. SMS
 * and MMS listeners both use this form. The two constructors copy from the SMS schema's
 * DeliveryInformation and from the multimedia messaging schema's DeliveryInformation. The
 * no-argument constructor and the setters allow filling it field by field.
 */
package garvaza.px_spec_v2_1.components.common;

import java.io.Serializable;

import org.csapi.schema.parlayx.sms.v2_2.DeliveryInformation;

public class DeliveryInfoBean implements Serializable {
    
    private static final long serialVersionUID = 7063445627185447426L;
    
    private String callbackCorrelator;
    
    private String address;

    private DeliveryStatus deliveryStatus;

    public DeliveryInfoBean() {
        
    }
    
    /**
     * @param correlator
     * @param deliveryInformation
     */
    public DeliveryInfoBean(String correlator, DeliveryInformation deliveryInformation) {
        // deliveryInformation must not be null, since its getters are called directly. The
        // correlator comes from the separate argument, not from the schema object.
        this.callbackCorrelator = correlator;
        this.address = deliveryInformation.getAddress();
        if (deliveryInformation.getDeliveryStatus()!=null) {
            // The conversion goes by constant name, so the schema value's toString must equal a
            // DeliveryStatus name exactly; otherwise valueOf throws IllegalArgumentException. A
            // null status leaves the field null.
            this.deliveryStatus = DeliveryStatus.valueOf(deliveryInformation.getDeliveryStatus().toString());
        }
    }

    /**
     * @param correlator
     * @param deliveryInformation
     */
    public DeliveryInfoBean(String correlator, org.csapi.schema.parlayx.multimedia_messaging.v2_4.DeliveryInformation deliveryInformation) {
        this.callbackCorrelator = correlator;
        this.address = deliveryInformation.getAddress();
        if (deliveryInformation.getDeliveryStatus()!=null) {
            // This applies the same name-based conversion to the multimedia messaging schema's
            // status type, with the same null and mismatch behaviour.
            this.deliveryStatus = DeliveryStatus.valueOf(deliveryInformation.getDeliveryStatus().toString());
        }
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @param deliveryStatus the deliveryStatus to set
     */
    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    public String getCallbackCorrelator() {
        return callbackCorrelator;
    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }

    /**
     * @return the deliveryStatus
     */
    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

}
