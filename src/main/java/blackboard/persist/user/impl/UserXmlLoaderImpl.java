/*
 * Builds User objects from DOM XML. load(Element) requires a USER element and copies child values
 * into a fresh User in a fixed order, with a later role source overriding an earlier one. loadList
 * collects only the direct USER children of a USERS element. Both InputStream variants parse the
 * stream and delegate, turning any failure into a PersistenceException with a localized message.
 * The id parsing and the registry entry ids come from _pm.
 */
package blackboard.persist.user.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleXmlLoader;
import blackboard.persist.user.UserXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads users from XML.
 */
public class UserXmlLoaderImpl extends BaseXmlLoader implements UserXmlLoader, UserXmlDef
    {
    //implements UserXmlLoader

    @Override
    public User load(Element rootElement)
        throws IllegalArgumentException,
               PersistenceException
        {
        // The comparison is exact and case-sensitive. Any other root fails with a message-less
        // IllegalArgumentException.
        if (!rootElement.getNodeName().equals(STR_XML_USER))
            {
            throw new IllegalArgumentException();
            }

        User obj = new User();

        // Load id
        Id id = loadId(obj.getDataType(), rootElement);
        // Set first, because registry entries further down copy obj.getId() as their user id.
        obj.setId(id);

        // Load user name
        obj.setUserName(XmlUtil.getValueElementValue(rootElement, STR_XML_USERNAME));

        // Load password
        obj.setPassword(XmlUtil.getValueElementValue(rootElement, STR_XML_PASSWORD));

        // Load batch uid
        obj.setBatchUid(XmlUtil.getValueElementValue(rootElement, STR_XML_BATCHUID));

        // Load student id
        obj.setStudentId(XmlUtil.getValueElementValue(rootElement, STR_XML_STUDENTID));

        //Load the dates
        Element datesElement = loadDates(obj, rootElement);
        // loadDates fills the dates handled by BaseXmlLoader and returns their element; birth date
        // is read from that element with null passed as parseDate's fallback.
        if (datesElement != null)
            {
            //Load the birth date (others are loaded in BaseXmlLoader)
            obj.setBirthDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_BIRTH), null));
            }

        // Load names
        Element namesElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_NAMES, false);
        // Without a NAMES element the name fields keep the User's initial values.
        if (namesElement != null)
            {
            obj.setTitle(XmlUtil.getValueElementValue(namesElement, STR_XML_TITLE));
            obj.setGivenName(XmlUtil.getValueElementValue(namesElement, STR_XML_GIVEN));
            obj.setMiddleName(XmlUtil.getValueElementValue(namesElement, STR_XML_MIDDLE));
            obj.setFamilyName(XmlUtil.getValueElementValue(namesElement, STR_XML_FAMILY));
            obj.setOtherName(XmlUtil.getValueElementValue(namesElement, STR_XML_OTHER));
            obj.setSuffix(XmlUtil.getValueElementValue(namesElement, STR_XML_SUFFIX));
            }

        // Load locale
        String locale = XmlUtil.getValueElementValue(rootElement, STR_XML_LOCALE);
        // A missing or empty LOCALE keeps the User's initial locale.
        if (locale != null && locale.length() > 0)
            {
            obj.setLocale(locale);
            }

        // Load user role - old style institution role and its portal role
        String strInstRole = XmlUtil.getValueElementValue(rootElement, STR_XML_INSTITUTIONROLE);

        // An old-style role is applied only when INSTITUTIONROLE is non-empty. DEFAULT is the enum
        // fallback, while the portal role is loaded from the database by that same raw string.
        if (strInstRole != null && !strInstRole.isEmpty())
            {
            //Set the InstitutionRole using the enum lookup and then the matching PortalRole
            obj.setInstitutionRole((User.InstRole) XmlUtil.parseBbEnum(strInstRole, User.InstRole.class, User.InstRole.DEFAULT));
            PortalRole backCompatRole = PortalRoleDbLoader.Default.getInstance().loadByRoleId(strInstRole);
            obj.setPortalRole(backCompatRole);
            }

        //New style role, if PortalRoleId present
        String strPortalRoleId = XmlUtil.getValueElementValue(rootElement, STR_XML_PORTALROLEID);
        // Runs whether or not PORTALROLEID is present, so an absent element still reaches parseId.
        obj.setPortalRoleId(XmlUtil.parseId(_pm.getContainer(), PortalRole.DATA_TYPE, strPortalRoleId));

        //Check if we have a PORTALROLE element. If so, this overrides built in roles
        Element portalRoleElement = XmlUtil.getFirstNamedElement(rootElement, "PORTALROLE", false);
        // Read after INSTITUTIONROLE, so an embedded PORTALROLE replaces the role loaded from the
        // database.
        if (portalRoleElement != null)
            {
            PortalRoleXmlLoader prLoader = (PortalRoleXmlLoader)getLoader("PortalRoleXmlLoader");
            obj.setPortalRole(prLoader.load(portalRoleElement));
            }
        
        // Load system role
        String strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_SYSTEMROLE);
        // The third argument is the fallback enum value passed to parseBbEnum.
        obj.setSystemRole((User.SystemRole) XmlUtil.parseBbEnum(strTemp, User.SystemRole.class, User.SystemRole.DEFAULT));

        // Load gender
        strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_GENDER);
        // Gender falls back to UNKNOWN rather than a DEFAULT constant.
        obj.setGender((User.Gender) XmlUtil.parseBbEnum(strTemp, User.Gender.class, User.Gender.UNKNOWN));

        // Load education level
        strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_EDUCATIONLEVEL);
        obj.setEducationLevel((User.EducationLevel) XmlUtil.parseBbEnum(strTemp, User.EducationLevel.class, User.EducationLevel.DEFAULT));

        // Load address
        Element addressElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_ADDRESS, false);
        if (addressElement != null)
            {
            obj.setStreet1(XmlUtil.getValueElementValue(addressElement, STR_XML_STREET1));
            obj.setStreet2(XmlUtil.getValueElementValue(addressElement, STR_XML_STREET2));
            obj.setCity(XmlUtil.getValueElementValue(addressElement, STR_XML_CITY));
            obj.setState(XmlUtil.getValueElementValue(addressElement, STR_XML_STATE));
            obj.setZipCode(XmlUtil.getValueElementValue(addressElement, STR_XML_ZIPCODE));
            obj.setCountry(XmlUtil.getValueElementValue(addressElement, STR_XML_COUNTRY));

            // a single STREET value is split over street 1 and street 2
            String mlStreet = XmlUtil.getValueElementValue(addressElement, STR_XML_STREET);
            // STREET, when non-empty, is applied after STREET1 and STREET2 and so overrides them.
            // For example, a 130-character value gives street 1 its first 100 characters and
            // street 2 the remaining 30. A value of 100 characters or fewer replaces only street
            // 1, so street 2 keeps whatever STREET2 gave.
            if ((mlStreet != null) && (mlStreet.length() > 0))
                {
                if (mlStreet.length() > 100)
                    {
                    obj.setStreet1(mlStreet.substring(0, 100));
                    obj.setStreet2(mlStreet.substring(100));
                    }
                else
                    {
                    obj.setStreet1(mlStreet);
                    }
                }
            }

        // Load phones
        Element phonesElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_PHONES, false);
        if (phonesElement != null)
            {
            obj.setHomePhone1(XmlUtil.getValueElementValue(phonesElement, STR_XML_HOME1));
            obj.setHomePhone2(XmlUtil.getValueElementValue(phonesElement, STR_XML_HOME2));
            obj.setHomeFax(XmlUtil.getValueElementValue(phonesElement, STR_XML_HOMEFAX));
            obj.setBusinessPhone1(XmlUtil.getValueElementValue(phonesElement, STR_XML_BUSINESS1));
            obj.setBusinessPhone2(XmlUtil.getValueElementValue(phonesElement, STR_XML_BUSINESS2));
            obj.setBusinessFax(XmlUtil.getValueElementValue(phonesElement, STR_XML_BUSINESSFAX));
            obj.setMobilePhone(XmlUtil.getValueElementValue(phonesElement, STR_XML_MOBILE));
            }

        // Load email address
        obj.setEmailAddress(XmlUtil.getValueElementValue(rootElement, STR_XML_EMAILADDRESS));

        // Load web page
        obj.setWebPage(XmlUtil.getValueElementValue(rootElement, STR_XML_WEBPAGE));

        // Load job title
        obj.setJobTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_JOBTITLE));

        // Load department
        obj.setDepartment(XmlUtil.getValueElementValue(rootElement, STR_XML_DEPARTMENT));

        // Load company
        obj.setCompany(XmlUtil.getValueElementValue(rootElement, STR_XML_COMPANY));

        // Load profile flags
        Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
        if (flagsElement != null)
            {
            // Each flag passes its current value as the fallback, so a missing flag element leaves
            // the User's initial setting in place.
            obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"),
                                              obj.getIsAvailable()));
            obj.setIsInfoPublic(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_ISINFOPUBLIC),
                                               obj.getIsInfoPublic()));
            obj.setShowWorkInfo(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SHOWWORKINFO),
                                               obj.getShowWorkInfo()));
            obj.setShowEmailInfo(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SHOWEMAILINFO),
                                                obj.getShowEmailInfo()));
            obj.setShowAddressInfo(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SHOWADDRESSINFO),
                                                  obj.getShowAddressInfo()));
            obj.setShowAddContactInfo(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SHOWADDCONTACTINFO),
                                                     obj.getShowAddContactInfo()));
            }

        // Load settings
        obj.setSettings(XmlUtil.getElementValue(rootElement, STR_XML_SETTINGS));

        // Load registry
        Element regElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_REGISTRY, false);
        if (regElement != null)
            {
            Registry reg = new Registry();
            UserRegistryEntry regEntry = null;

            int nLoop = 0;
            Element entry = null;
            // getElementsByTagName matches REGISTRYENTRY elements at any depth below REGISTRY, not
            // only direct children.
            NodeList entryList = regElement.getElementsByTagName(STR_XML_REGISTRYENTRY);

            // DOM item() returns null past the last index, which ends the loop. The post-increment
            // moves nLoop to the next entry.
            while ((entry = (Element) entryList.item(nLoop++)) != null)
                {
                regEntry = new UserRegistryEntry();

                regEntry.setKey(entry.getAttribute("key"));
                // The entry's own initial isRequired value is the fallback when the attribute is
                // missing.
                regEntry.setIsRequired(XmlUtil.parseBoolean(entry.getAttribute(STR_XML_ATTR_REQUIRED),
                                                      regEntry.getIsRequired()));

                // values can be in elements or in attributes
                String value = entry.getAttribute("value");
                // A non-empty value attribute becomes the short value; otherwise the element's
                // text is stored as the long value.
                if (StringUtil.notEmpty(value))
                    {
                    regEntry.setValue(value);
                    }
                else
                    {
                    regEntry.setLongValue(XmlUtil.getElementValue(entry));
                    }

                // fill-in not-populated fields
                regEntry.setId(_pm.generateId(UserRegistryEntry.DATA_TYPE, XmlUtil.createKey()));
                regEntry.setUserId(obj.getId());
                reg.addEntry(regEntry);
                }

            obj.setRegistry(reg);
            }

        //Load Valid UUID
        String uuid = XmlUtil.getValueElementValue (rootElement, STR_XML_UUID);
        // A missing UUID also fails this check and is logged with the user id and the raw value.
        if (UuidFactory.isPotentiallyValidUuid(uuid))
            {
            obj.setUuid(uuid);
            }
        else
            {
            //log how this happened
            LogService log = LogServiceFactory.getInstance();
            log.logError("Not setting UUID on User id:" + obj.getId() + " because it is invalid in the archive: " + uuid);
            }

        return obj;
        }

    @Override
    public User load(InputStream is)
        throws IllegalArgumentException,
               PersistenceException
        {
        try
            {
            // The catch below also catches the IllegalArgumentException and PersistenceException
            // thrown by load, so every failure surfaces as a PersistenceException.
            return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
            }
        catch (Exception e)
            {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
            }
        }

    @Override
    public List<User> loadList(Element rootElement)
        throws IllegalArgumentException,
               PersistenceException
        {
        // Only an element named exactly USERS is accepted.
        if (!rootElement.getNodeName().equals(STR_XML_USERS))
            {
            throw new IllegalArgumentException();
            }

        List<User> list = new ArrayList<User>();
        NodeList childList = rootElement.getChildNodes();
        // Text nodes, comments and non-USER elements are skipped, as are USER elements nested
        // deeper. One failing user aborts the whole list.
        for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
            {
            Node childNode = childList.item(nLoop);

            if ((childNode instanceof Element)
                    && childNode.getNodeName().equals(STR_XML_USER))
                {
                list.add(load((Element)childNode));
                }
            }

        return list;
        }

    @Override
    public List<User> loadList(InputStream is)
        throws IllegalArgumentException,
               PersistenceException
        {
        try
            {
            // As with load(InputStream), a wrong root or a failing user is rewrapped together with
            // parse errors.
            return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
            }
        catch (Exception e)
            {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
            }
        }
    }
