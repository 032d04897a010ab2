package garvaza.px_spec_v2_1.components.common.tl;

import java.io.Serializable;
import java.util.List;

import org.csapi.schema.parlayx.common.v2_1.ServiceError;

/**
 * A location error notification: the terminal the gateway could not serve and its error, kept with
 * the correlator of the notification it arrived on.
 */
public class TlServiceErrorInfoBean implements Serializable {

    private static final long serialVersionUID = 7120349023412L;

    private String callbackCorrelator;
    private String address;
    private String errorMessageId;
    private String errorText;
    private List<String> errorVariables;

    /**
     * reason may be null, which leaves the error fields null.
     */
    public TlServiceErrorInfoBean(String callbackCorrelator, String address, ServiceError reason) {
        this.callbackCorrelator = callbackCorrelator;
        this.address = address;
        if (reason != null) {
            this.errorMessageId = reason.getMessageId();
            this.errorText = reason.getText();
            this.errorVariables = reason.getVariables();
        }
    }

    public String getCallbackCorrelator() {
        return callbackCorrelator;
    }

    public String getAddress() {
        return address;
    }

    public String getErrorMessageId() {
        return errorMessageId;
    }

    public String getErrorText() {
        return errorText;
    }

    public List<String> getErrorVariables() {
        return errorVariables;
    }

}
