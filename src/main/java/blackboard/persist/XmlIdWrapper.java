package blackboard.persist;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Class wrapping an Id object for XML purposes.
 */
public class XmlIdWrapper {

   /**
    * class type of the id reference
    */
   @XmlAttribute
   public Class<?> type;
   
   /**
    * external key value of the id
    */
   @XmlValue
   public String key;
   
}
