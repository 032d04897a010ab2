/*
 * JAXB binding for a root element named si that holds one required indication child element. The
 * indication's text content and its five attributes map straight onto fields, because field access
 * is used instead of the getters. Two attributes hold XML date-time values as
 * XMLGregorianCalendar.
 */
package garvaza.common.jaxb.si;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "indication"
})
@XmlRootElement(name = "si")
public class Si {

  @XmlElement(required = true)
  protected Si.Indication indication;

  public Si.Indication getIndication() {
    return indication;
  }

  public void setIndication(Si.Indication value) {
    this.indication = value;
  }

  // Nested type for the indication element. Its text body goes to value, and each remaining field
  // is an XML attribute of the same element.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {
      "value"
  })
  public static class Indication {

    // Holds the element's character content. Because it is marked as the value, the element can
    // have attributes but no child elements.
    @XmlValue
    protected String value;
    @XmlAttribute
    protected String action;
    @XmlAttribute
    protected XMLGregorianCalendar created;
    @XmlAttribute
    protected String href;
    // Hyphenated XML attribute names are given explicitly, because the camel-case field names
    // would not match them.
    @XmlAttribute(name = "si-expires")
    protected XMLGregorianCalendar siExpires;
    @XmlAttribute(name = "si-id")
    protected String siId;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public String getAction() {
      return action;
    }

    public void setAction(String value) {
      this.action = value;
    }

    public XMLGregorianCalendar getCreated() {
      return created;
    }

    public void setCreated(XMLGregorianCalendar value) {
      this.created = value;
    }

    public String getHref() {
      return href;
    }

    public void setHref(String value) {
      this.href = value;
    }

    public XMLGregorianCalendar getSiExpires() {
      return siExpires;
    }

    public void setSiExpires(XMLGregorianCalendar value) {
      this.siExpires = value;
    }

    public String getSiId() {
      return siId;
    }

    public void setSiId(String value) {
      this.siId = value;
    }

  }

}
