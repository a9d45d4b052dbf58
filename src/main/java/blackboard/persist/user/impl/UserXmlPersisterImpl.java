/*
 * Serializes a User into a DOM element tree rooted at USER, with fields grouped into nested
 * elements for dates, names, address, phones, flags and registry entries, and wraps a list of
 * users under a USERS element. persist appends children in a fixed order. It hands the portal role
 * to a second persister looked up by name, and it drops registry entries that fail an
 * archive-inclusion check. persistList calls persist once per user, so every produced element
 * belongs to the same Document the caller supplies.
 */
package blackboard.persist.user.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.role.PortalRoleXmlPersister;
import blackboard.persist.user.UserXmlPersister;
import blackboard.platform.session.UserDataArchivableUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * persistId, persistDates and getPersister come from BaseXmlPersister. This class only decides the
 * element names, the nesting and the order of the user-specific children.
 */
public class UserXmlPersisterImpl extends BaseXmlPersister implements UserXmlPersister, UserXmlDef
{
  /**
   * Persists the user into an Element.
   * 
   * @param obj
   *          Persistable object.
   * @param doc
   *          Document that will be used to as a holding object for the Element.
   * @return Element File from which the value of the persistable object can be
   *         restored.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persist(User obj, Document doc) throws ValidationException, PersistenceException
  {
    // createElement does not attach the node to the document, so the caller must append the
    // returned USER element wherever it belongs.
    Element rootElement = doc.createElement("USER");
    // The base-class helper runs before any value child is added, so anything it puts on the root
    // comes ahead of USERNAME.
    persistId(obj, rootElement);

    XmlUtil.buildChildValueElement(doc, rootElement, "USERNAME", obj.getUserName());
    XmlUtil.buildChildValueElement(doc, rootElement, "PASSWORD", obj.getPassword());
    XmlUtil.buildChildValueElement(doc, rootElement, "BATCHUID", obj.getBatchUid());
    XmlUtil.buildChildValueElement(doc, rootElement, "STUDENTID", obj.getStudentId());

    // The dates element returned by the base helper is reused as the parent for BIRTH, so the
    // birth date sits beside the base-class dates rather than directly under USER.
    Element datesElement = persistDates(obj, doc, rootElement);

    XmlUtil.buildChildValueElement(doc, datesElement, "BIRTH", XmlUtil.formatDate(obj.getBirthDate()));

    // NAMES gets no value of its own and serves only as the parent for the name parts appended
    // below.
    Element namesElement = XmlUtil.buildChildElement(doc, rootElement, "NAMES", null);
    XmlUtil.buildChildValueElement(doc, namesElement, "TITLE", obj.getTitle());
    XmlUtil.buildChildValueElement(doc, namesElement, "GIVEN", obj.getGivenName());
    XmlUtil.buildChildValueElement(doc, namesElement, "MIDDLE", obj.getMiddleName());
    XmlUtil.buildChildValueElement(doc, namesElement, "FAMILY", obj.getFamilyName());
    XmlUtil.buildChildValueElement(doc, namesElement, "OTHER", obj.getOtherName());
    XmlUtil.buildChildValueElement(doc, namesElement, "SUFFIX", obj.getSuffix());

    String locale = obj.getLocale();
    // LOCALE is the only plain string field guarded this way: a null or empty locale produces no
    // LOCALE element at all, while the other fields are always passed through.
    if (locale != null && locale.length() > 0)
    {
      XmlUtil.buildChildValueElement(doc, rootElement, "LOCALE", obj.getLocale());
    }

    // getPortalRoleId() is dereferenced unconditionally, so a user without a portal role id throws
    // NullPointerException here, before any of the later elements are built.
    XmlUtil.buildChildValueElement(doc, namesElement, "PORTALROLEID", obj.getPortalRoleId().toExternalString());

    // Invoke the PortalRole persister to archive the PortalRole for this User
    if (obj.getPortalRole() != null)
    {
      // The persister is fetched by its registered name and cast, so the name must map to a
      // PortalRoleXmlPersister or this line throws ClassCastException.
      PortalRoleXmlPersister rolePersister = (PortalRoleXmlPersister) getPersister("PortalRoleXmlPersister");
      // The role's own element is nested directly under USER, after LOCALE and the NAMES group.
      rootElement.appendChild(rolePersister.persist(obj.getPortalRole(), doc));
    }

    XmlUtil.buildChildValueElement(doc, rootElement, "SYSTEMROLE", XmlUtil.writeBbEnum(obj.getSystemRole()));
    XmlUtil.buildChildValueElement(doc, rootElement, "GENDER", XmlUtil.writeBbEnum(obj.getGender()));
    XmlUtil.buildChildValueElement(doc, rootElement, "EDUCATIONLEVEL", XmlUtil.writeBbEnum(obj.getEducationLevel()));

    Element addressElement = XmlUtil.buildChildElement(doc, rootElement, "ADDRESS", null);
    XmlUtil.buildChildValueElement(doc, addressElement, "STREET1", obj.getStreet1());
    XmlUtil.buildChildValueElement(doc, addressElement, "STREET2", obj.getStreet2());
    XmlUtil.buildChildValueElement(doc, addressElement, "CITY", obj.getCity());
    XmlUtil.buildChildValueElement(doc, addressElement, "STATE", obj.getState());
    XmlUtil.buildChildValueElement(doc, addressElement, "ZIPCODE", obj.getZipCode());
    XmlUtil.buildChildValueElement(doc, addressElement, "COUNTRY", obj.getCountry());

    Element phonesElement = XmlUtil.buildChildElement(doc, rootElement, "PHONES", null);
    XmlUtil.buildChildValueElement(doc, phonesElement, "HOME1", obj.getHomePhone1());
    XmlUtil.buildChildValueElement(doc, phonesElement, "HOME2", obj.getHomePhone2());
    XmlUtil.buildChildValueElement(doc, phonesElement, "HOMEFAX", obj.getHomeFax());
    XmlUtil.buildChildValueElement(doc, phonesElement, "BUSINESS1", obj.getBusinessPhone1());
    XmlUtil.buildChildValueElement(doc, phonesElement, "BUSINESS2", obj.getBusinessPhone2());
    XmlUtil.buildChildValueElement(doc, phonesElement, "BUSINESSFAX", obj.getBusinessFax());
    XmlUtil.buildChildValueElement(doc, phonesElement, "MOBILE", obj.getMobilePhone());

    XmlUtil.buildChildValueElement(doc, rootElement, "EMAILADDRESS", obj.getEmailAddress());
    XmlUtil.buildChildValueElement(doc, rootElement, "WEBPAGE", obj.getWebPage());
    XmlUtil.buildChildValueElement(doc, rootElement, "JOBTITLE", obj.getJobTitle());
    XmlUtil.buildChildValueElement(doc, rootElement, "DEPARTMENT", obj.getDepartment());
    XmlUtil.buildChildValueElement(doc, rootElement, "COMPANY", obj.getCompany());

    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
    // String.valueOf writes each boolean flag as the text "true" or "false".
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISINFOPUBLIC", String.valueOf(obj.getIsInfoPublic()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "SHOWWORKINFO", String.valueOf(obj.getShowWorkInfo()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "SHOWEMAILINFO", String.valueOf(obj.getShowEmailInfo()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "SHOWADDRESSINFO", String.valueOf(obj.getShowAddressInfo()));
    XmlUtil.buildChildValueElement(doc, flagsElement, "SHOWADDCONTACTINFO", String.valueOf(obj.getShowAddContactInfo()));

    XmlUtil.buildChildElement(doc, rootElement, "SETTINGS", obj.getSettings());

    // A null registry leaves out REGISTRY entirely, while a registry with no entries still yields
    // an empty REGISTRY element.
    if (obj.getRegistry() != null)
    {
      Element regElement = XmlUtil.buildChildElement(doc, rootElement, "REGISTRY", null);

      Collection<UserRegistryEntry> entries = obj.getRegistry().entries();

      // The utility instance is obtained once, before the loop, and reused for every key check.
      UserDataArchivableUtil udaUtil = UserDataArchivableUtil.Factory.getInstance();

      for (UserRegistryEntry entry : entries)
      {
        String key = entry.getKey();

        // Keys the utility rejects are skipped silently, so REGISTRY can end up with no
        // REGISTRYENTRY children even when the registry has entries.
        if (udaUtil.shouldIncludeKeyInArchive(key))
        {
          Element entryElement = XmlUtil.buildChildElement(doc, regElement, "REGISTRYENTRY", null);
          entryElement.setAttribute("key", key);
          entryElement.setAttribute("required", XmlUtil.writeBoolean(entry.getIsRequired()));

          String longValue = entry.getLongValue();
          // Each entry carries exactly one form of its value. A non-empty long value becomes a
          // CDATA child and no value attribute is set; otherwise the persistent value goes into
          // the value attribute.
          if (StringUtil.notEmpty(longValue))
          {
            CDATASection cdata = doc.createCDATASection(longValue);
            entryElement.appendChild(cdata);
          }
          else
          {
            entryElement.setAttribute("value", entry.getPersistentValue());
          }
        }
      }
    }

    // UUID is appended last, using the raw UUID rather than any formatted form.
    XmlUtil.buildChildValueElement(doc, rootElement, "UUID", obj.getRawUuid());

    return (rootElement);
  }

  /**
   * Persists a list of objects into an Element
   * 
   * @param list
   *          List of objects that are to be persisted
   * @param doc
   *          Document to be used for persistence.
   * @return Element containing all objects in list.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persistList(List<User> list, Document doc) throws ValidationException, PersistenceException
  {
    // An empty list yields an empty USERS element.
    Element rootElement = doc.createElement("USERS");

    for (Iterator<User> i = list.iterator(); i.hasNext();)
    {
      // An exception thrown while persisting any user propagates out, and no USERS element is
      // returned for the list.
      rootElement.appendChild(persist(i.next(), doc));
    }

    return (rootElement);
  }
}
