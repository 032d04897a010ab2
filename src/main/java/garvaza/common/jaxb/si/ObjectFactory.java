/*
 * JAXB registry that supplies empty Si and Si.Indication objects when the si package is
 * unmarshalled.
 */
package garvaza.common.jaxb.si;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public Si.Indication createSiIndication() {
        return new Si.Indication();
    }

    public Si createSi() {
        return new Si();    
    }

}
