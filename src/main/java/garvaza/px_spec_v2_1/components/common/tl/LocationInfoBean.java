/*
 * Copies the latitude, longitude, altitude, accuracy and timestamp of a gateway LocationInfo into
 * fields when the bean is built; nothing sets them afterwards, so the getters return what the
 * gateway reported.
 */
package garvaza.px_spec_v2_1.components.common.tl;

import java.io.Serializable;

import javax.xml.datatype.XMLGregorianCalendar;

import org.csapi.schema.parlayx.terminal_location.v2_2.LocationInfo;

/**
 * The position of one terminal as the gateway reported it.
 */
public class LocationInfoBean implements Serializable {

    private static final long serialVersionUID = 499924758294824L;

    private float latitude;
    private float longitude;
    private float altitude;
    private int accuracy;
    /**
     * Holds the same calendar object the gateway's getter returned, and getTimestamp hands out
     * that object, so a change to it is seen through this bean.
     */
    private XMLGregorianCalendar timestamp;

    /**
     * @param locationInfo the gateway's answer, must not be null
     */
    public LocationInfoBean(LocationInfo locationInfo) {
        // A null locationInfo throws NullPointerException here, before any field is set.
        this.latitude = locationInfo.getLatitude();
        this.longitude = locationInfo.getLongitude();
        this.altitude = locationInfo.getAltitude();
        this.accuracy = locationInfo.getAccuracy();
        this.timestamp = locationInfo.getTimestamp();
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

}
