/*
 * Serializable holder for one terminal's status result. It holds the terminal's TerminalStatus
 * plus a ts RetrievalStatus and an error id, text and variables that describe how retrieval went.
 * Accessors store and return the values directly.
 */
package garvaza.px_spec_v2_1.components.common.ts;

import java.io.Serializable;
import java.util.List;

public class ExtendedTsInfoBean implements Serializable {

    private static final long serialVersionUID = -123901234012L;
    
    private String address;
    /**
     * status is the terminal's state, while reportStatus says whether that state could be fetched
     * at all.
     */
    private TerminalStatus status;
    /**
     * This package's RetrievalStatus, a separate enum from the tl one with the same constants.
     */
    private RetrievalStatus reportStatus;
    private String errorMessageId;
    private String errorText;
    private List<String> errorVariables;

    public ExtendedTsInfoBean() {
    }

    public String getAddress() {
        return address;
    }

    public TerminalStatus getStatus() {
        return status;
    }

    public RetrievalStatus getReportStatus() {
        return reportStatus;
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

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStatus(TerminalStatus status) {
        this.status = status;
    }

    public void setReportStatus(RetrievalStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public void setErrorMessageId(String errorMessageId) {
        this.errorMessageId = errorMessageId;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * The list reference is kept as given, not copied.
     */
    public void setErrorVariables(List<String> errorVariables) {
        this.errorVariables = errorVariables;
    }
}
