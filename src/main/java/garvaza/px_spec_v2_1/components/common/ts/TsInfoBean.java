/*
 * Holds one terminal's address and TerminalStatus, and optionally the correlator of the callback
 * it arrived on. The two-argument constructor converts a web-service StatusInformation into this
 * form. The no-argument constructor leaves every field null for the setters to fill.
 */
package garvaza.px_spec_v2_1.components.common.ts;

import java.io.Serializable;

import org.csapi.schema.parlayx.terminal_status.v2_2.Status;
import org.csapi.schema.parlayx.terminal_status.v2_2.StatusInformation;

public class TsInfoBean implements Serializable {

    private static final long serialVersionUID = -12390325812L;

    private TerminalStatus status;
    private String address;
    
    /* The below attribute is set only when the TsInfoBean was received through a callback */
    private String callbackCorrelator;

    public TsInfoBean() {
    }

    /**
     * statusInfo must be non-null; its address is copied and its status translated.
     */
    public TsInfoBean(String callbackCorrelator, StatusInformation statusInfo) {
        this.callbackCorrelator =  callbackCorrelator;
        this.address = statusInfo.getAddress();

        // Only BUSY, REACHABLE and UNREACHABLE are matched, so any other or null current status
        // leaves status null.
        if (statusInfo.getCurrentStatus() == Status.BUSY) {
            this.status = TerminalStatus.BUSY;
        } else if (statusInfo.getCurrentStatus() == Status.REACHABLE) {
            this.status = TerminalStatus.REACHABLE;
        } else if (statusInfo.getCurrentStatus() == Status.UNREACHABLE) {
            this.status = TerminalStatus.UNREACHABLE;
        }

    }


    public TerminalStatus getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public void setStatus(TerminalStatus status) {
        this.status = status;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCallbackCorrelator() {
        return callbackCorrelator;
    }

    public void setCallbackCorrelator(String callbackCorrelator) {
        this.callbackCorrelator = callbackCorrelator;
    }
    
    
}
