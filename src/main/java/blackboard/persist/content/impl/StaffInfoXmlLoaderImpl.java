package blackboard.persist.content.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @selfdoc This is the Implementation of the StaffInfoXmlLoader interface.
 * @context Java, Loader
 */
public class StaffInfoXmlLoaderImpl extends BaseXmlLoader implements StaffInfoXmlLoader, StaffInfoXmlDef
{

  /**
   * Returns a <CODE>StaffInfo</CODE> object loaded from the specified
   * <CODE>root</CODE> element. Parse errors are detailed
   * using the <code>PersistenceException</code>.
   *
   *
   * @param rootElement
   * @return the <CODE>StaffInfo</CODE> created from the XML element
   * @throws IllegalArgumentException if the element is not a STAFFINFO element
   * @throws PersistenceException
   */
  public StaffInfo load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
     // Only a root named exactly STAFFINFO is accepted; the comparison is case-sensitive.
     if(!rootElement.getNodeName().equals("STAFFINFO"))
        throw new IllegalArgumentException();

     // A missing ISFOLDER value defaults to false, so the plain StaffInfo class is built.
     boolean bIsFolder = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISFOLDER"),false);
     StaffInfo obj = null;
     if(bIsFolder)
     {
        obj = new StaffInfoFolder();
     }
     else
     {
         obj = new StaffInfo();
     }

     // The class must be chosen first because the id's data type comes from the created object.
     obj.setId(loadId(obj.getDataType(), rootElement));
     obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));
     obj.setTitleColor(XmlUtil.getValueElementValue(rootElement, "TEXTCOLOR"));

     // The biography format is derived from two booleans; for example ISHTML true and
     // ISNEWLINELITERAL false give the HTML type.
     obj.setBiography(new FormattedText(XmlUtil.getElementValue(rootElement, "TEXT"),
                     FormattedTextMapping.flagsToType(
                     XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISHTML")),
                     XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISNEWLINELITERAL")))));

     Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
     if(flagsElement != null)
     {
        // A missing ISAVAILABLE keeps the object's current availability instead of forcing false.
        obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));
     }

     
    Element contactElement = XmlUtil.getFirstNamedElement(rootElement, "CONTACT", false);
    Element nameElement = null;
    // Without a CONTACT element all name, email, phone and office fields stay unset.
    if(contactElement != null)
     {
                       
        nameElement = XmlUtil.getFirstNamedElement(contactElement, "NAME", false);
        
        if(nameElement != null)
        {
            obj.setSirTitle(XmlUtil.getValueElementValue(nameElement, "FORMALTITLE"));
            obj.setGivenName(XmlUtil.getValueElementValue(nameElement, "GIVEN"));
            obj.setFamilyName(XmlUtil.getValueElementValue(nameElement, "FAMILY"));
        }                 
        obj.setEmail(XmlUtil.getValueElementValue(contactElement, "EMAIL"));

        // Fall back to the old XML format, ie: <email>, not <value>
        if(obj.getEmail() == null || obj.getEmail().length() == 0)
        {
            obj.setEmail(XmlUtil.getElementValue(contactElement, "EMAIL"));
        }
        obj.setPhone(XmlUtil.getValueElementValue(contactElement, "PHONE"));        
      
        // Fall back to the old XML format, ie: <phone>, not <value>
        if(obj.getPhone() == null || obj.getPhone().length() == 0)
        {
            obj.setPhone(XmlUtil.getElementValue(contactElement, "PHONE"));
        }
                       
       Element officeElement;
       
       officeElement = XmlUtil.getFirstNamedElement(contactElement, "OFFICE", false);
       
       if(officeElement != null)
       {
           obj.setOfficeHours(XmlUtil.getValueElementValue(officeElement, "HOURS"));  
           
           // Fall back to the old XML format, ie: <hours>, not <value>
           if(obj.getOfficeHours() == null || obj.getOfficeHours().length() == 0)
           {
               obj.setOfficeHours(XmlUtil.getElementValue(officeElement, "HOURS"));
           }         
           obj.setOfficeAddress(XmlUtil.getValueElementValue(officeElement, "ADDRESS"));
           
           // Fall back to the old XML format, ie: <address>, not <value>
           if(obj.getOfficeAddress() == null || obj.getOfficeAddress().length() == 0)
           {
               obj.setOfficeAddress(XmlUtil.getElementValue(officeElement, "ADDRESS"));
           }   
      }
     
     }     
    obj.setHomePageUrl(XmlUtil.getValueElementValue(rootElement,"HOMEPAGE"));
    
    // A BbFile is always set, even when IMAGE is absent, so the image is never null after loading.
    obj.setImageFile(new BbFile(XmlUtil.getValueElementValue(rootElement, "IMAGE")));

     // load dates
     loadDates(obj, rootElement);

     return obj;
  }

  /**
   * Returns a <CODE>StaffInfo</CODE> loaded from the specified <CODE>InputStream</CODE>
   * containing the XML serialized StaffInfo instance. Parse errors are detailed
   * by the <code>PersistenceException</code>.
   *
   * @param inputStream
   * @return StaffInfo
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public StaffInfo load(InputStream inputStream) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // parse input stream and create Document element
      Document doc = XmlUtil.createDocFromInputStream(inputStream);
      // Any failure, including a wrong root name, is rethrown as PersistenceException with a
      // localized parse message.
      return load(doc.getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

}
