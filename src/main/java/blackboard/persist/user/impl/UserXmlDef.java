/*
 * Names the XML elements and the one attribute that the user XML loader reads. UserXmlLoaderImpl
 * implements this interface, so it uses these constants without qualification.
 */
package blackboard.persist.user.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Defines static strings used by the XML loader and persister for the User
 * data object
 */
public interface UserXmlDef extends CommonXmlDef
    {
    String STR_XML_ADDRESS = "ADDRESS";
    /**
     * Read straight under USER into the user's batch UID.
     */
    String STR_XML_BATCHUID = "BATCHUID";
    String STR_XML_BIRTH = "BIRTH";
    String STR_XML_BUSINESS1 = "BUSINESS1";
    String STR_XML_BUSINESS2 = "BUSINESS2";
    String STR_XML_BUSINESSFAX = "BUSINESSFAX";
    String STR_XML_CARD_NUMBER = "CARDNUMBER";
    String STR_XML_CITY = "CITY";
    String STR_XML_COMPANY = "COMPANY";
    String STR_XML_COUNTRY = "COUNTRY";
    String STR_XML_DEPARTMENT = "DEPARTMENT";
    String STR_XML_EDUCATIONLEVEL = "EDUCATIONLEVEL";
    String STR_XML_EMAILADDRESS = "EMAILADDRESS";
    String STR_XML_FAMILY = "FAMILY";
    String STR_XML_GENDER = "GENDER";
    String STR_XML_GIVEN = "GIVEN";
    String STR_XML_HOME1 = "HOME1";
    String STR_XML_HOME2 = "HOME2";
    String STR_XML_HOMEFAX = "HOMEFAX";
    /**
     * The old-style role, used for both the institution-role enum lookup and the portal role
     * lookup by the same string.
     */
    String STR_XML_INSTITUTIONROLE = "INSTITUTIONROLE";
    /**
     * The new-style role id, parsed into a portal role Id.
     */
    String STR_XML_PORTALROLEID = "PORTALROLEID";
    String STR_XML_ISINFOPUBLIC = "ISINFOPUBLIC";
    String STR_XML_JOBTITLE = "JOBTITLE";
    String STR_XML_LOCALE = "LOCALE";
    String STR_XML_MIDDLE = "MIDDLE";
    String STR_XML_MOBILE = "MOBILE";
    /**
     * Container element for the name parts from TITLE through SUFFIX.
     */
    String STR_XML_NAMES = "NAMES";
    String STR_XML_OTHER = "OTHER";
    String STR_XML_PASSWORD = "PASSWORD";
    String STR_XML_PHONES = "PHONES";
    String STR_XML_REGISTRY = "REGISTRY";
    /**
     * Entries are matched at any depth under REGISTRY.
     */
    String STR_XML_REGISTRYENTRY = "REGISTRYENTRY";
    String STR_XML_SETTINGS = "SETTINGS";
    String STR_XML_SHOWADDCONTACTINFO = "SHOWADDCONTACTINFO";
    String STR_XML_SHOWADDRESSINFO = "SHOWADDRESSINFO";
    String STR_XML_SHOWEMAILINFO = "SHOWEMAILINFO";
    String STR_XML_SHOWWORKINFO = "SHOWWORKINFO";
    String STR_XML_STATE = "STATE";
    /**
     * A single street value that, when present, replaces STREET1 and STREET2.
     */
    String STR_XML_STREET = "STREET";
    String STR_XML_STREET1 = "STREET1";
    String STR_XML_STREET2 = "STREET2";
    String STR_XML_STUDENTID = "STUDENTID";
    String STR_XML_SUFFIX = "SUFFIX";
    String STR_XML_SYSTEMROLE = "SYSTEMROLE";
    String STR_XML_TITLE = "TITLE";
    /**
     * Required name of the element passed to load(Element); USERS is required by loadList.
     */
    String STR_XML_USER = "USER";
    String STR_XML_USERNAME = "USERNAME";
    String STR_XML_USERS = "USERS";
    /**
     * Applied only when it passes the UUID validity check.
     */
    String STR_XML_UUID = "UUID";
    String STR_XML_WEBPAGE = "WEBPAGE";
    String STR_XML_ZIPCODE = "ZIPCODE";

    /**
     * Lower-case, because it is read as an attribute of a registry entry, not as an element.
     */
    String STR_XML_ATTR_REQUIRED = "required"; 
    }
