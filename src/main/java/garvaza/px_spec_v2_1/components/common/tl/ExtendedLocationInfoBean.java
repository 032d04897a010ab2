/*
 * Serializable holder for one terminal's location result. It records where the terminal is
 * (latitude, longitude, altitude, accuracy and timestamp) and how retrieval went (a tl
 * RetrievalStatus plus an error id, text and variables). Values pass through plain accessors with
 * no validation and no derived state. RunGeographicalLocation reads them when it prints a
 * notification.
 */
package garvaza.px_spec_v2_1.components.common.tl;

import java.io.Serializable;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class ExtendedLocationInfoBean implements Serializable {

    private static final long serialVersionUID = 499924758294823L;

    private String address;
    /**
     * Coordinates are single-precision floats, so they keep only about seven significant digits.
     */
    private float latitude;
    private float longitude;
    private float altitude;
    /**
     * An int that reads 0 until set, just as the float fields read 0.0.
     */
    private int accuracy;
    private XMLGregorianCalendar timestamp;
    /**
     * Uses this package's RetrievalStatus, not the enum of the same name in the ts package.
     */
    private RetrievalStatus reportStatus;
    private String errorMessageId;
    private String errorText;
    private List<String> errorVariables;

    public ExtendedLocationInfoBean() {
    }

    public String getAddress() {
        return address;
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
     * Stores the caller's list reference as is, so later changes to that list show through
     * getErrorVariables.
     */
    public void setErrorVariables(List<String> errorVariables) {
        this.errorVariables = errorVariables;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(XMLGregorianCalendar timestamp) {
        this.timestamp = timestamp;
    }

}
