package blackboard.data.user;

import blackboard.base.BbEnum;
import blackboard.data.AttributePermission;
import blackboard.data.Available;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.registry.Registry;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.UUIDPersister;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.calendar.BbCalendarType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.SystemRole.Ident;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class implements a User item. This class uses the business logic
 * layer Data APIs to provide the business interface to the users table.
 * 
 * @see blackboard.data.user.UserInfo
 */
@PublicAPI
public class User extends UserInfo implements Available, UniversallyIdentifiable
{
  /**
   * Changing this value breaks compatibility with serialized User objects written under the
   * current value.
   */
  private static final long serialVersionUID = 606021497118484074L;

  /**
   * Defines the PK1 data type for Data API objects. All Data API
   * PersistentObjects must define this
   */
  public static final DataType DATA_TYPE = new DataType(User.class);

  /**
   * This is the string of characters that may not appear in a user name.
   * This is used to strip invalid characters.
   */
  public static final String USER_NAME_BAD_CHARS_LIST = " &#+<>%=\\\\/";
  
  /*
	 * The permission attributes
	 */
	protected AttributePermission _getAuthInfo = new AttributePermission("User.AuthInfo", "get");
	protected AttributePermission  _setAuthInfo = new AttributePermission("User.AuthInfo", "set");
  
  /**
   * Class constructor. Initializes this User object.
   */
  public User() {
    // Every attribute is registered with its default here, then reset, so a new User starts from
    // these values and not from any staged changes.
    super();
    _checkPerms = true;

    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setId("PortalRoleId", Id.UNSET_ID);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setString("BatchUid", null);
    _bbAttributes.setString("UserName", null);
    _bbAttributes.setString("Password", null);
    _bbAttributes.setBbEnum("IsInfoPublic", InfoPublicIndicator.DEFAULT);
    _bbAttributes.setBoolean("ShowWorkInfo", false);
    _bbAttributes.setBoolean("ShowEmailInfo", false);
    _bbAttributes.setBoolean("ShowAddressInfo", false);
    _bbAttributes.setBoolean("ShowAddContactInfo", false);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setString("SystemRole", SystemRole.DEFAULT.getIdentifier());
    _bbAttributes.setBbEnum("Gender", Gender.UNKNOWN);
    _bbAttributes.setBbEnum("EducationLevel", EducationLevel.DEFAULT);
    _bbAttributes.setCalendar("BirthDate", null);
    _bbAttributes.setString("StudentId", null);
    _bbAttributes.setString("Settings", null);
    _bbAttributes.setString("Locale", null);
    _bbAttributes.setString("CDRomDriveMac", null);
    _bbAttributes.setString("CDRomDrivePC", null);
    _bbAttributes.setCalendar("LastLoginDate", null);
    _bbAttributes.setString("CloudId", null);
    _bbAttributes.setString("CloudAvatarURL", null);    
    _bbAttributes.setString("Uuid", null);
    _bbAttributes.setBbEnum("CalendarType", null);
    _bbAttributes.setBbEnum("WeekFirstDay", null);
    _bbAttributes.setObject("Registry");
    _bbAttributes.setObject("PortalRole");

    // Keep this call after all the setters above.
    _bbAttributes.reset();
  }

  /**
   * Checks run only while _checkPerms is true, and the constructor turns it on. getSettings calls
   * SecurityUtil directly and so is checked either way.
   */
  private void checkPermission(AttributePermission permission)
  {
    if (_checkPerms)
    {
      SecurityUtil.checkPermission(permission);
    }
  }

  /**
   * Get the date and time the User object was created. Post usage - User has
   * been retrieved or persisted successfully.
   *
   * @return Calendar
   */
  @Override
  public Calendar getCreatedDate()
  {
    return super.getCreatedDate();
  }

  /**
   * Get the data source ID. This indicates how the user was initially created
   * in the Learning Environment. The ID will resolve to a DataSource. Post
   * usage - User has been retrieved or persisted successfully.
   *
   * @return Id
   */
  public Id getDataSourceId()
  {
    // Reading the data source needs the personal-info get permission.
    checkPermission(_getPersonalInfo);
    return _bbAttributes.getSafeId("DataSourceId");
  }

  /**
   * Set the data source id. This indicates how the user was initially created
   * in the Learning Environment. The ID must resolve to a DataSource.
   *
   * @param iDataSourceId
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setId("DataSourceId", iDataSourceId);
  }

  /**
   * Get the user's institution role. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return InstRole
   *
   * @deprecated
   */
  @Deprecated
  public InstRole getInstitutionRole()
  {
    // Keys 1 to 20 map to fixed constants. Any other key is looked up in the database, and DEFAULT
    // (STUDENT) is returned when that fails.
    return InstRole.mapToInstRole(getPortalRoleId());
  }

  /**
   * Set the user's institution role.
   *
   * @param eInstRole type InstRole
   *
   * @deprecated
   */
  @Deprecated
  public void setInstitutionRole(InstRole eInstRole)
  {
    checkPermission(_setPersonalInfo);
    // This permission check runs before setPortalRoleId, which checks nothing itself.
    setPortalRoleId(InstRole.mapToPortalRoleId(eInstRole));
  }

  /**
   * Get user portal role id Post usage - User has been retrieved or persisted
   * successfully.
   * 
   * @return Id Id is a BusinessDataObject Id and is guaranteed to uniquely
   *         identify each portal role within each data type.
   */
  public Id getPortalRoleId()
  {
    // No permission check here. getInstitutionRole and InstRole mapping rely on this getter.
    return _bbAttributes.getSafeId("PortalRoleId");
  }

  /**
   * Set user portal role id
   * 
   * @param iPortalRoleId
   *          Id is a BusinessDataObject Id and is guaranteed to uniquely
   *          identify each portal role within each data type.
   */
  public void setPortalRoleId(Id iPortalRoleId)
  {
    // This setter has no permission check, unlike setInstitutionRole.
    _bbAttributes.setId("PortalRoleId", iPortalRoleId);
  }
  

  /**
   * Get the user's batch identifier. This identifier can be used in batch
   * processes (or other processes) to correlate users with external data
   * sources. For example, each time the user's name is updated (in the Learning
   * Environment), this batch identifier can be used to identify the appropriate
   * record in the external data source. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return String
   */
  @Length(max = 256, message = "user.column.batchuid.length")
  public String getBatchUid()
  {
    checkPermission(_getPersonalInfo);
    return _bbAttributes.getSafeString("BatchUid");
  }

  /**
   * Set the user's batch identifier.
   *
   * @param strBatchUid type String
   *
   * @see User#getBatchUid
   */
  public void setBatchUid(String strBatchUid)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setString("BatchUid", strBatchUid);
  }

  /**
   * Get the user's user name. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return String
   */
  @Length(max = 50, message = "user.column.username.length")
  public String getUserName()
  {
    checkPermission(_getAuthInfo);
    return _bbAttributes.getSafeString("UserName");
  }

  /**
   * Set the user's user name. The name is stored in lower case.
   *
   * @param strUserName type String
   */
  public void setUserName(String strUserName)
  {
    checkPermission(_setAuthInfo);
    // User names are stored in lower case, so "JSmith" is kept as "jsmith". null stays null.
    // isGuest compares ignoring case anyway.
    _bbAttributes.setString("UserName", (strUserName != null) ? strUserName.toLowerCase() : null);
  }

  /**
   * Get the user's password. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return String
   */
  @Length(max = 400, message = "user.column.password.length")
  public String getPassword()
  {
    checkPermission(_getAuthInfo);
    return _bbAttributes.getSafeString("Password");
  }

  /**
   * Set the user's password.
   *
   * @param strPassword
   */
  public void setPassword(String strPassword)
  {
    checkPermission(_setAuthInfo);
    _bbAttributes.setString("Password", strPassword);
  }

  /**
   * Get the user's information-public flag. The flag is true only when the
   * information-public indicator is EVERYONE. Post usage - User has been
   * retrieved or persisted successfully.
   *
   * @return boolean
   */
  public boolean getIsInfoPublic()
  {
    // Only EVERYONE counts as public. CLASSMATES and NOBODY both return false.
    return (getInfoPublicIndicator() == InfoPublicIndicator.EVERYONE);
  }

  /**
   * Set the user's information-public flag. True sets the indicator to
   * EVERYONE, false to NOBODY.
   *
   * @param bIsInfoPublic type boolean
   */
  public void setIsInfoPublic(boolean bIsInfoPublic)
  {
    checkPermission(_setPersonalInfo);
    // The boolean form cannot express CLASSMATES. Calling this replaces a CLASSMATES value with
    // EVERYONE or NOBODY.
    if (bIsInfoPublic)
    {
      _bbAttributes.setBbEnum("IsInfoPublic", InfoPublicIndicator.EVERYONE);
    }
    else
    {
      _bbAttributes.setBbEnum("IsInfoPublic", InfoPublicIndicator.NOBODY);
    }
  }

  /**
   * Get the user's information-public indicator. This indicator tells who may
   * view the user's public information: nobody, classmates or everyone.
   * <p>
   * Post usage - User has been retrieved or persisted successfully.
   * <p>
   *
   * @return InfoPublicIndicator
   */
  public InfoPublicIndicator getInfoPublicIndicator()
  {
    return (InfoPublicIndicator)_bbAttributes.getBbEnum("IsInfoPublic");
  }

  /**
   * Set the user's information-public indicator. 
   * <p>
   * 
   */
  public void setInfoPublicIndicator(InfoPublicIndicator infoPublicIndicator)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBbEnum("IsInfoPublic", infoPublicIndicator);
  }

  /**
   * Get the user's work information-show flag. This flag can be used to
   * conditionally show the user's work contact information to certain roles.
   * The flag is represented as a boolean. Post usage - User has been retrieved
   * or persisted successfully.
   *
   * @return boolean
   */
  public boolean getShowWorkInfo()
  {
    return _bbAttributes.getSafeBoolean("ShowWorkInfo");
  }

  /**
   * Set the user's work information-show flag. Same representation as the
   * getShowWorkInfo() method.
   *
   * @param bShowWorkInfo type boolean
   */
  public void setShowWorkInfo(boolean bShowWorkInfo)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBoolean("ShowWorkInfo", bShowWorkInfo);
  }

  /**
   * Get the user's email information-show flag. This flag can be used to
   * conditionally show the user's email information to certain roles. The flag
   * is represented as a boolean. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return boolean
   */
  public boolean getShowEmailInfo()
  {
    return _bbAttributes.getSafeBoolean("ShowEmailInfo");
  }

  /**
   * Set the user's email information-show flag. Same representation as the
   * getShowEmailInfo() method.
   *
   * @param bShowEmailInfo
   */
  public void setShowEmailInfo(boolean bShowEmailInfo)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBoolean("ShowEmailInfo", bShowEmailInfo);
  }

  /**
   * Get the user's address information-show flag. This flag can be used to
   * conditionally show the user's home contact information to certain roles. The
   * flag is represented as a boolean. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return boolean
   *
   */
  public boolean getShowAddressInfo()
  {
    return _bbAttributes.getSafeBoolean("ShowAddressInfo");
  }

  /**
   * Set the user's address information-show flag. Same representation as the
   * getShowAddressInfo() method.
   *
   * @param bShowAddressInfo type boolean
   */
  public void setShowAddressInfo(boolean bShowAddressInfo)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBoolean("ShowAddressInfo", bShowAddressInfo);
  }

  /**
   * Get the user's additional-information-show flag. This flag can be used to
   * conditionally show additional contact information to certain roles. The flag
   * is represented as a boolean. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return boolean
   */
  public boolean getShowAddContactInfo()
  {
    return _bbAttributes.getSafeBoolean("ShowAddContactInfo");
  }

  /**
   * Set the user's additional-information-enable flag. Same representation as
   * the getShowAddContactInfo() method.
   *
   * @param bShowAddContactInfo
   */
  public void setShowAddContactInfo(boolean bShowAddContactInfo)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBoolean("ShowAddContactInfo", bShowAddContactInfo);
  }

  /**
   * Get the available flag. This flag indicates on a user-by-user basis
   * whether the user is available. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return boolean
   * 
   * @see User#setIsAvailable
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  /**
   * Set the available flag. Same representation as the getIsAvailable()
   * method.
   *
   * @param bIsAvailable type boolean
   *
   * @see User#getIsAvailable
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Get user's system role. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return User.SystemRole
   */
  public SystemRole getSystemRole()
  {
    // Unknown identifiers do not fail. They produce a dynamic SystemRole with no built-in ident.
    return SystemRole.mapToUserSystemRole(getSystemRoleIdentifier());
  }

  /**
   * Set user's system role.
   *
   * @param eSystemRole type User.SystemRole
   *
   * @see User#getSystemRole
   */
  public void setSystemRole(SystemRole eSystemRole)
  {
    checkPermission(_setAuthInfo);
    // eSystemRole must not be null. The identifier is stored, not the enum.
    setSystemRoleIdentifier(eSystemRole.getIdentifier());
  }
  
  /**
   * Retrieves the SystemRole identifier for the user
   * @return String 
   **/
  @Length(max = 50, message = "user.column.systemroleidentifier.length")
  public String getSystemRoleIdentifier()
  {
    // Unlike most getters this uses getString, not getSafeString, so it may return null.
    return _bbAttributes.getString("SystemRole");
  }
  
  /**
   * Sets the SystemRole identifier for the user
   * 
   * @param identifier String
   */
  public void setSystemRoleIdentifier(String identifier)
  {
    checkPermission(_setAuthInfo);
    _bbAttributes.setString("SystemRole", identifier);
  }

  /**
   * Get the user's gender. Getting the gender value is a protected operation
   * and thus requires the appropriate permission attribute entitlement. Post
   * usage - User has been retrieved or persisted successfully.
   *
   * @return User.Gender
   */
  public Gender getGender()
  {

    checkPermission(_getPersonalInfo);

    return (Gender)_bbAttributes.getBbEnum("Gender");
  }

  /**
   * Set the user's gender.
   *
   * @param eGender type User.Gender
   *
   * @see User#getGender
   */
  public void setGender(Gender eGender)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBbEnum("Gender", eGender);
  }

  /**
   * Get the user's education level. Post usage - User has been retrieved or
   * persisted successfully.
   *
   * @return User.EducationLevel
   */
  public EducationLevel getEducationLevel()
  {
    checkPermission(_getPersonalInfo);
    return (EducationLevel)_bbAttributes.getBbEnum("EducationLevel");
  }

  /**
   * Set the user's education level.
   *
   * @param eEducationLevel type User.EducationLevel
   *
   * @see User#getEducationLevel
   */
  public void setEducationLevel(EducationLevel eEducationLevel)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setBbEnum("EducationLevel", eEducationLevel);
  }

  /**
   * Get the user's birth date. The date is represented as a Calendar object.
   * Getting the birth date value is a protected operation and thus requires the
   * appropriate permission attribute entitlement. Post usage - User has been
   * retrieved or persisted successfully.
   *
   * @return java.util.Calendar
   * The Calendar can be null if no birth date is specified
   */
  public Calendar getBirthDate()
  {
    checkPermission(_getPersonalInfo);
    return _bbAttributes.getCalendar("BirthDate");
  }

  /**
   * Set the user's birth date.
   *
   * @param cBirthDate type Calendar
   *
   * @see User#getBirthDate
   */
  public void setBirthDate(Calendar cBirthDate)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setCalendar("BirthDate", cBirthDate);
  }

  /**
   * Get the user's last login date. The date is represented as a Calendar
   * object. Post usage - User has been retrieved or persisted successfully.
   *
   * @return java.util.Calendar
   */
  public Calendar getLastLoginDate()
  {
    checkPermission(_getAuthInfo);
    
    try {
        // Always tries the database first, by id and ignoring row status. The locally stored value
        // is used only when that load throws.
        return UserDbLoaderEx.Default_2.getInstance().loadLastLoginDateByIdIgnoreRowStatus(getId());
    }
    catch (Exception ex) {
        LogServiceFactory.getInstance().logError("Error in getLastLoginDate : ", ex);
    }
    
    // Return the stored value if loading failed
    return _bbAttributes.getCalendar("LastLoginDate");
  }

  /**
   * Set the user's last login date. This method may be used to create a user
   * with the login date set to a particular value.
   *
   * @param cLastLoginDate type Calendar
   *
   * @see User#getLastLoginDate
   */
  public void setLastLoginDate(Calendar cLastLoginDate)
  {

    checkPermission(_setAuthInfo);

    _bbAttributes.setCalendar("LastLoginDate", cLastLoginDate);
  }

  /**
   * Get the user's student ID. Getting the student ID value is a protected
   * operation and thus requires the appropriate permission attribute
   * entitlement. Post usage - User has been retrieved or persisted successfully.
   *
   * @return String
   */
  @Length(max = 100, message = "user.column.studentid.length")
  public String getStudentId()
  {
    checkPermission(_getPersonalInfo);
    return _bbAttributes.getSafeString("StudentId");
  }

  /**
   * Set the user's student ID. In addition to the permission attribute getter,
   * setting the student ID is a protected operation and thus requires the
   * appropriate permission attribute entitlement.
   *
   * @param strStudentId type String
   *
   * @see User#getStudentId
   */
  public void setStudentId(String strStudentId)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setString("StudentId", strStudentId);
  }

  /**
   * Get the user's settings. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return String
   */
  public String getSettings()
  {
    // This check bypasses _checkPerms, so reading settings always requires the permission.
    SecurityUtil.checkPermission(_getPersonalInfo);
    return _bbAttributes.getSafeString("Settings");
  }

  /**
   * Set the user's settings.
   *
   * @param strSettings
   */
  public void setSettings(String strSettings)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setString("Settings", strSettings);
  }

  /**
   * Get the user's locale. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return String
   */
  @Length(max = 20, message = "user.column.locale.length")
  public String getLocale()
  {
    // No permission check on read, and it may return null.
    return _bbAttributes.getString("Locale");
  }

  /**
   * Set the user's locale.
   * <p>
   * If the locale contains an underscore, it is normalized to a lowercase
   * language code followed by an uppercase country code, separated by an
   * underscore, for example "en_US". Anything after the country code is kept
   * unchanged as a subtag.
   * </p>
   *
   * @param strLocale
   */
  public void setLocale(String strLocale)
  {
    checkPermission(_setPersonalInfo);
    String locale = null;
    String subTag = null;
    // Values without an underscore, and null, are stored exactly as given.
    if (null != strLocale && strLocale.contains("_"))
    {
      // The value needs non-empty language and country parts. For input like "en_", the second
      // nextToken throws NoSuchElementException.
      StringTokenizer tkn = new StringTokenizer(strLocale, "_");
      String lang = tkn.nextToken().toLowerCase();
      String country = tkn.nextToken().toUpperCase();

      int subTagIndex = -1;

      // subtag exists
      if (tkn.hasMoreTokens())
      {
        subTag = tkn.nextToken();
        // The subtag keeps its original case and everything after it, including further
        // underscores. For example, "ZH_tw_Hant_X" becomes "zh_TW_Hant_X".
        subTagIndex = strLocale.indexOf(subTag);
        // The subtag's position is found with indexOf, which returns its first occurrence in the
        // string.
        subTag = strLocale.substring(subTagIndex, strLocale.length());
      }
      locale = lang + "_" + country;

      if (null != subTag)
        locale += "_" + subTag;

      strLocale = locale;
    }
    _bbAttributes.setString("Locale", strLocale);
  }

  /**
   * Get the user's installer-based identifier for the CD-ROM drive for
   * Macintosh users. Post usage - User has been retrieved or persisted
   * successfully.
   *
   * @return String
   */
  @Length(max = 20, message = "user.column.cdrom.mac.length")
  public String getCDRomDriveMac()
  {
    return _bbAttributes.getSafeString("CDRomDriveMac");
  }

  /**
   * Set the user's installer-based identifier for the CD-ROM drive for
   * Macintosh users. Setting the CD-ROM drive value is a protected operation
   * and thus requires the appropriate permission attribute entitlement.
   *
   * @param strCDRomDriveMac type String
   */
  public void setCDRomDriveMac(String strCDRomDriveMac)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setString("CDRomDriveMac", strCDRomDriveMac);
  }

  /**
   * Get the user's installer-based identifier for the CD-ROM drive for Windows
   * users. Post usage - User has been retrieved or persisted successfully.
   *
   * @return String
   */
  @Length(max = 1, message = "user.column.cdrom.pc.length")
  public String getCDRomDrivePC()
  {
    return _bbAttributes.getSafeString("CDRomDrivePC");
  }

  /**
   * Set the user's installer-based identifier for the CD-ROM drive for Windows
   * users. Setting the CD-ROM drive value is a protected operation and thus
   * requires the appropriate permission attribute entitlement.
   *
   * @param strCDRomDrivePC type String
   *
   * @see User#getCDRomDrivePC
   */
  public void setCDRomDrivePC(String strCDRomDrivePC)
  {
    checkPermission(_setPersonalInfo);
    _bbAttributes.setString("CDRomDrivePC", strCDRomDrivePC);
  }

  /**
   * Retrieves the registry attached to this user.
   * 
   * @return Registry 
   */
  public Registry getRegistry()
  {
    return (Registry) _bbAttributes.getObject("Registry");
  }
  
  /**
   * Sets the registry attached to this user.
   * 
   * @param reg Registry
   */
  public void setRegistry(Registry reg)
  {
    _bbAttributes.setObject("Registry", reg);
  }
  
  public PortalRole getPortalRole()
  {
    return (PortalRole) _bbAttributes.getObject("PortalRole");
  }
  
  public void setPortalRole(PortalRole role)
  {
    // The portal role id is copied only when the role's id is valid. Otherwise the stored
    // PortalRoleId keeps its previous value while the object is replaced.
    if (Id.isValid(role.getId()))
    {
      setPortalRoleId(role.getId());
    }
    _bbAttributes.setObject("PortalRole", role);
  }

  /**
   * @return card number
   * @deprecated
   */
  @Deprecated
  public String getCardNumber()
  {
    // Always returns the empty string; setCardNumber ignores its argument.
    return "";
  }
  
  /**
   * @param cardNumber
   * @deprecated
   */
  @Deprecated
  public void setCardNumber(String cardNumber)
  {
    // Do nothing
  }

  /** {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns true if the current user is the guest.
   *
   * @return <code>true</code> if guest, <code>false</code> otherwise
   */
  public boolean isGuest() 
  {
    // Reads the attribute directly, so no permission check runs, and an unset name is never
    // treated as the guest.
    return "guest".equalsIgnoreCase(_bbAttributes.getSafeString("UserName"));
  }
  
  /**
   * Checks if the user has a SystemRole assigned.
   * 
   * @return <code>true</code> if the user has no SystemRole assigned,
   * <code>false</code> otherwise
   */
  public boolean isNotAssignedSystemRole()
  {
    // Compares by field name through SystemRole.equals.
    return getSystemRole().equals(SystemRole.NONE);
  }

  /**
   *
   * @return the raw uuid in the database
   */
  @Override
  public String getRawUuid()
  {
    return _bbAttributes.getString("Uuid");
  }

  /**
   * Returns the uuid of this user.
   * @return
   */
  @Override
  public String getUuid()
  {
    checkPermission(_getPersonalInfo);

    // Reading the UUID goes through UUID_PERSISTER.
    return UniversallyIdentifiableUtil.getUuid(this, UUID_PERSISTER);
  }

  /**
   * set uuid
   * @param strUuid
   */
  @Override
  public void setUuid(String strUuid)
  {
    checkPermission(_setPersonalInfo);
    // The stored value is whatever UniversallyIdentifiableUtil derives from strUuid, not
    // necessarily strUuid itself.
    _bbAttributes.setString("Uuid", UniversallyIdentifiableUtil.getUuidToSet(this, strUuid));
  }

  /**
   * Sets the user calendar type
   * @param calType calendar type
   */
  public void setCalendarType(BbCalendarType calType)
  {
    // Calendar type and week start have no permission checks and may be null.
    _bbAttributes.setBbEnum("CalendarType" , calType);
  }

    /**
   * Gets the user calendar type
   * @return BbCalendarType, may be null
   */
  public BbCalendarType getCalendarType()
  {
    return (BbCalendarType)_bbAttributes.getBbEnum("CalendarType");
  }

    /**
   * Sets the user calendar first day of week
   * @param weekFirstDay
   */
  public void setWeekFirstDay(WeekFirstDay weekFirstDay)
  {
    _bbAttributes.setBbEnum("WeekFirstDay" , weekFirstDay);
  }

    /**
   * Gets the user calendar first day of week
   * @return WeekFirstDay, may be null
   */
  public WeekFirstDay getWeekFirstDay()
  {
    return (WeekFirstDay)_bbAttributes.getBbEnum("WeekFirstDay");
  }

 
  /**
   * Defines the user's institution roles
   *
   * @see User#getInstitutionRole
   * @see User#setInstitutionRole
   *
   * @deprecated
   */
  @Deprecated
  public static final class InstRole extends BbEnum
  {
    public static final InstRole STUDENT = new InstRole("STUDENT", "Student");

    public static final InstRole FACULTY = new InstRole("FACULTY", "Faculty");

    public static final InstRole STAFF = new InstRole("STAFF", "Staff");

    public static final InstRole ALUMNI = new InstRole("ALUMNI", "Alumni");

    public static final InstRole PROSPECTIVE_STUDENT = new InstRole("PROSPECTIVE_STUDENT", "Prospective Student");

    public static final InstRole GUEST = new InstRole("GUEST", "Guest");

    public static final InstRole OTHER = new InstRole("OTHER", "Other");

    public static final InstRole OBSERVER = new InstRole("OBSERVER", "Observer");

    public static final InstRole ROLE_9 = new InstRole("ROLE_9", "Role 9");

    public static final InstRole ROLE_10 = new InstRole("ROLE_10", "Role 10");

    public static final InstRole ROLE_11 = new InstRole("ROLE_11", "Role 11");

    public static final InstRole ROLE_12 = new InstRole("ROLE_12", "Role 12");

    public static final InstRole ROLE_13 = new InstRole("ROLE_13", "Role 13");

    public static final InstRole ROLE_14 = new InstRole("ROLE_14", "Role 14");

    public static final InstRole ROLE_15 = new InstRole("ROLE_15", "Role 15");

    public static final InstRole ROLE_16 = new InstRole("ROLE_16", "Role 16");

    public static final InstRole ROLE_17 = new InstRole("ROLE_17", "Role 17");

    public static final InstRole ROLE_18 = new InstRole("ROLE_18", "Role 18");

    public static final InstRole ROLE_19 = new InstRole("ROLE_19", "Role 19");

    public static final InstRole ROLE_20 = new InstRole("ROLE_20", "Role 20");

    /**
     * STUDENT is the default. mapToPortalRoleId's fallback key 1 matches it.
     */
    public static final InstRole DEFAULT = (InstRole)defineDefault(STUDENT);

    private final String _displayName;

    public InstRole(String enumFieldName, String displayName)
    {
      super(enumFieldName);
      this._displayName = displayName;
    }

    public String getDefaultDisplayName()
    {
      return this._displayName;
    }

    public String getDisplayName()
    {
      try
      {
        // Resolves the name through the portal role whose role id equals this field name.
        return PortalRoleDbLoader.Default.getInstance().loadByRoleId(toFieldName()).getRoleName();
      }
      catch (Exception e)
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("user");
        // The original exception is not chained into the RuntimeException.
        throw new RuntimeException(bundle.getString("error.loading.role.display.name"));
      }
    }

    public static InstRole[] getValues()
    {
      InstRole[] fixedRoles = null;
      InstRole[] allRoles = new InstRole[0];
      ArrayList<InstRole> roleArray = new ArrayList<InstRole>();

      // The fixed constants are listed first, then removable portal roles, so the order is stable
      // for the fixed entries.
      fixedRoles = (InstRole[]) BbEnum.getValues(InstRole.class);

      for (InstRole fixedRole : fixedRoles)
      {
        roleArray.add(fixedRole);
      }
      PortalRoleDbLoader loader = null;
      List<PortalRole> additionalRoles = null;
      try
      {
        loader = PortalRoleDbLoader.Default.getInstance();
        // If loading fails, the failure is logged and only the fixed roles are returned.
        additionalRoles = loader.loadRemovable();
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logError("Error loading PortalRole object:", pe);
      }

    
      if ((null != additionalRoles) && (!additionalRoles.isEmpty()))
      {
        Iterator<PortalRole> iter = additionalRoles.iterator();
        while (iter.hasNext())
        {
          PortalRole pRole = iter.next();
          // Dynamic entries use the portal role's role id as their field name and its name as the
          // default display name.
          InstRole instRole = new InstRole(pRole.getRoleID(), pRole.getRoleName());
          roleArray.add(instRole);
        }
        return roleArray.toArray(allRoles);
      }
      // With no removable roles, the fixed array is returned as is.
      return fixedRoles;
    }

    public static BbEnum fromExternalString(String externalString, Class<?> enumClass)
    {
      // Classes are compared by name, so only InstRole requests get the portal-role fallback
      // below.
      if (enumClass.getName().equals(InstRole.class.getName()))
    		  return fromExternalString(externalString);
    	  return BbEnum.fromExternalString(externalString, enumClass);
    }

    public static InstRole fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      try
      {
    	  return (InstRole) BbEnum.fromExternalString(externalString, InstRole.class);
      }
      catch (IllegalArgumentException ie)
      {
    	  // fall back to a portal role looked up by its name
    	  try{
    		  // A name that is neither a field name nor an existing role name is logged, and the
    		  // method returns null instead of throwing.
    		  PortalRole pRole = PortalRoleDbLoader.Default.getInstance().loadByRoleName(externalString); 
    		  return new InstRole(pRole.getRoleID(),pRole.getRoleName());
    	  }catch (KeyNotFoundException e) {
    		  LogServiceFactory.getInstance().logError(
    				  "KeyNotFoundException loading PortalRole object by RoleName:", e);
    	  }catch (PersistenceException e) {
    		  LogServiceFactory.getInstance().logError(
    				  "PersistenceException loading PortalRole object by RoleName:", e);
    	  }
      }
      return null;
    }

    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
      return fromFieldName(fieldName, enumClass, false);
    }

    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault) throws IllegalArgumentException
    {
      return BbEnum.fromFieldName(fieldName, enumClass, returnDefault);
    }

    private Id getPortalRoleId()
    {
      return mapToPortalRoleId(this);
    }

    @Override
    public boolean equals(Object obj)
    {
      // Equality goes through the portal role id. A dynamic InstRole and a fixed constant with the
      // same id are equal, and hashCode follows the same id.
      if (obj == null || !(obj instanceof InstRole))
            return false;
      Id pRoleId = mapToPortalRoleId((InstRole)obj);
      return getPortalRoleId().equals(pRoleId);
    }

    @Override
    public int compareTo(Object obj)
    {
      // Ordering is by portal role id, so ROLE_10 sorts after OBSERVER regardless of field name.
      InstRole target = (InstRole) obj;
      if (obj instanceof InstRole)
        return getPortalRoleId().compareTo(target.getPortalRoleId());
      return -1;
    }

    @Override
    public int hashCode()
    {
      return getPortalRoleId().hashCode();
    }

    public static InstRole mapToInstRole(Id portalRoleId)
    {
      // The id must be a PkId. Its numeric key decides the role.
      long key = ((PkId)portalRoleId).getKey();
      if (key == 1L)
      {
        return STUDENT;
      }
      else if (key == 2L)
      {
        return FACULTY;
      }
      else if (key == 3L)
      {
        return STAFF;
      }
      else if (key == 4L)
      {
        return ALUMNI;
      }
      else if (key == 5L)
      {
        return PROSPECTIVE_STUDENT;
      }
      else if (key == 6L)
      {
        return GUEST;
      }
      else if (key == 7L)
      {
        return OTHER;
      }
      else if (key == 8L)
      {
        return OBSERVER;
      }
      else if (key == 9L)
      {
        return ROLE_9;
      }
      else if (key == 10L)
      {

        return ROLE_10;
      }
      else if (key == 11L)
      {
        return ROLE_11;
      }
      else if (key == 12L)
      {
        return ROLE_12;
      }
      else if (key == 13L)
      {
        return ROLE_13;
      }
      else if (key == 14L)
      {
        return ROLE_14;
      }
      else if (key == 15L)
      {
        return ROLE_15;
      }
      else if (key == 16L)
      {
        return ROLE_16;
      }
      else if (key == 17L)
      {
        return ROLE_17;
      }
      else if (key == 18L)
      {
        return ROLE_18;
      }
      else if (key == 19L)
      {
        return ROLE_19;
      }
      else if (key == 20L)
      {
        return ROLE_20;
      }
      else
      {
    	// fall back to a portal role looked up by its id
    	try{
  		  // Keys above 20 are resolved from the database into a new, non-constant InstRole.
  		  PortalRole pRole = PortalRoleDbLoader.Default.getInstance().loadById(portalRoleId); 
  		  return new InstRole(pRole.getRoleID(),pRole.getRoleName());
    	  }catch (KeyNotFoundException e) {
    		  LogServiceFactory.getInstance().logError(
    				  "KeyNotFoundException loading PortalRole object by Id:", e);
    	  }catch (PersistenceException e) {
    		  LogServiceFactory.getInstance().logError(
    				  "PersistenceException loading PortalRole object by Id:", e);
    	  }
        return DEFAULT;
      }
    }

    public static Id mapToPortalRoleId(InstRole role)
    {
      int pk1 = 1;
      
      // These comparisons use identity, so only the constants themselves match here. Dynamic
      // InstRoles fall through to the database lookup by field name.
      if (role == STUDENT)
      {
        pk1 = 1;
      }
      else if (role == FACULTY)
      {
        pk1 = 2;
      }
      else if (role == STAFF)
      {
        pk1 = 3;
      }
      else if (role == ALUMNI)
      {
        pk1 = 4;
      }
      else if (role == PROSPECTIVE_STUDENT)
      {
        pk1 = 5;
      }
      else if (role == GUEST)
      {
        pk1 = 6;
      }
      else if (role == OTHER)
      {
        pk1 = 7;
      }
      else if (role == OBSERVER)
      {
        pk1 = 8;
      }
      else if (role == ROLE_9)
      {
        pk1 = 9;
      }
      else if (role == ROLE_10)
      {
        pk1 = 10;
      }
      else if (role == ROLE_11)
      {
        pk1 = 11;
      }
      else if (role == ROLE_12)
      {
        pk1 = 12;
      }
      else if (role == ROLE_13)
      {
        pk1 = 13;
      }
      else if (role == ROLE_14)
      {
        pk1 = 14;
      }
      else if (role == ROLE_15)
      {
        pk1 = 15;
      }
      else if (role == ROLE_16)
      {
        pk1 = 16;
      }
      else if (role == ROLE_17)
      {
        pk1 = 17;
      }
      else if (role == ROLE_18)
      {
        pk1 = 18;
      }
      else if (role == ROLE_19)
      {
        pk1 = 19;
      }
      else if (role == ROLE_20)
      {
        pk1 = 20;
      }
      else
      {
        try
        {
          PortalRole portalRole = PortalRoleDbLoader.Default.getInstance().loadByRoleId(role.toFieldName());
          return portalRole.getId();
        }
        catch (Exception e)
        {
          // An unresolvable dynamic role maps to key 1, the same id as STUDENT.
          pk1 = 1;
        }
      }

      try {
        // For example, pk1 = 3 (STAFF) gives "_3_1", which is parsed into a PortalRole id.
        String strPk = "_" + pk1 + "_1";

        return Id.generateId(PortalRole.DATA_TYPE, strPk);
      }
      catch (PersistenceException e)
      {
        // A failure to build the id is rethrown unchecked, so callers of this static mapper see no
        // checked exception.
        throw new PersistenceRuntimeException(e);
      }
    }
  }

  /**
   * Defines the user's system roles
   *
   * @see User#getSystemRole
   * @see User#setSystemRole
   */
  public static final class SystemRole extends BbEnum implements Entitled
  {
    public static final SystemRole SYSTEM_ADMIN = new SystemRole("SYSTEM_ADMIN", Ident.SystemAdmin);

    public static final SystemRole SYSTEM_SUPPORT = new SystemRole("SYSTEM_SUPPORT", Ident.SystemSupport);

    public static final SystemRole COURSE_CREATOR = new SystemRole("COURSE_CREATOR", Ident.CourseCreator);

    public static final SystemRole COURSE_SUPPORT = new SystemRole("COURSE_SUPPORT", Ident.CourseSupport);

    public static final SystemRole ACCOUNT_ADMIN = new SystemRole("ACCOUNT_ADMIN", Ident.AccountAdmin);

    public static final SystemRole GUEST = new SystemRole("GUEST", Ident.Guest);

    public static final SystemRole USER = new SystemRole("USER", Ident.User);

    public static final SystemRole OBSERVER = new SystemRole("OBSERVER", Ident.Observer);

    public static final SystemRole INTEGRATION = new SystemRole("INTEGRATION", Ident.Integration);
    
    public static final SystemRole PORTAL = new SystemRole("PORTAL", Ident.Portal);

    /**
     * NONE is defined as an alias of USER, and USER is also the default.
     */
    public static final SystemRole NONE = (SystemRole)defineAlias(USER);
    
    public static final SystemRole DEFAULT = (SystemRole)defineDefault(USER);

    /**
     * Creates a system role. The ident is null for roles whose identifier is
     * not one of the built-in identifiers; such roles are obtained through
     * User.SystemRole.fromFieldName and SystemRole.fromExternalString.
     * @param enumFieldName
     * @param ident
     */
    private SystemRole(String enumFieldName, Ident ident)
    {
        super(enumFieldName);        
        this._ident = ident;
    }
    
    /*
     * (non-JSDoc), @see blackboard.platform.security.Entitled#getEntitlements()
     */
    @Override
    public Entitlements getEntitlements()
    {
        // Entitlements are loaded from the database on each call.
        return SecurityDbUtil.getEntitlementDbLoader().loadBySystemRole(this);
    }

    public static SystemRole[] getValues()
    {
      // Built-in roles come first. Removable roles from the database are appended as dynamic
      // roles.
      SystemRole[] fixedRoles = (SystemRole[]) BbEnum.getValues(SystemRole.class);
      List<blackboard.platform.security.SystemRole> newRoles = null;
      
      try
      {
        newRoles = SystemRoleDbLoader.Default.getInstance().loadRemovable();
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logError("Error loading additional SystemRole objects", pe);
      }
      
      // If no removable roles were loaded, simply return the
      // standard list of non-removable roles.
      if (null == newRoles || newRoles.isEmpty())
      {
        return fixedRoles;
      }
      
      ArrayList<SystemRole> roles = new ArrayList<SystemRole>();
      
      for (SystemRole role : fixedRoles)
      {
        roles.add(role);
      }
      
      for (blackboard.platform.security.SystemRole role : newRoles)
      {
        // Dynamic roles carry no ident, so getIdentifier returns this identifier string.
        roles.add(new SystemRole(role.getIdentifier(), null));
      }
      
      return roles.toArray(new SystemRole[roles.size()]);      
    }

    public static SystemRole fromExternalString(String externalString) 
        throws IllegalArgumentException
    {
      try
      {
        return (SystemRole)fromExternalString(externalString, SystemRole.class);
      }
      catch (IllegalArgumentException iae)
      {
        // The value may carry a prefix separated by ':'; use the part after the last ':'.
        String fieldName =  externalString.substring(externalString.lastIndexOf(':')+1);
        return mapToUserSystemRole(fieldName);
      }
    }
    
    public static SystemRole fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (SystemRole)fromFieldName(fieldName, SystemRole.class);
    }
    
    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
        return fromFieldName(fieldName, enumClass, false);
    }
    
    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault) throws IllegalArgumentException
    {
      try
      {
        // An unknown name never throws here. It falls back to a dynamic role, even when
        // returnDefault is false.
        return BbEnum.fromFieldName(fieldName, enumClass, returnDefault);
      }
      catch (IllegalArgumentException ie)
      {
        // fall back to a dynamic system role with this identifier
        return mapToUserSystemRole(fieldName);
      }
    }
    
    /**
     * Returns a fixed SystemRole or a dynamic one.
     * 
     * @param identifier
     * @return
     */
    public static SystemRole mapToUserSystemRole(String identifier)
    {
      // The input is matched against identifiers, not field names. A miss creates a new instance
      // each call, and equals makes these instances compare equal.
      SystemRole[] builtinRoles = (SystemRole[])BbEnum.getValues(SystemRole.class);
      for (SystemRole role : builtinRoles)
      {
        if (role.getIdentifier().equals(identifier))
        {
          return role;
        }
      }
      return new User.SystemRole(identifier, null);
    }
    
    public String getIdentifier()
    {
        // Built-in roles report their Ident's identifier, which may differ from the field name.
        if (_ident != null)       
          return _ident.getIdentifier();
        return toFieldName();
    }

    public String getDisplayName()
    {
      try
      {
        // The display name always comes from the database. A failure is logged and rethrown as a
        // RuntimeException with a bundle message.
        blackboard.platform.security.SystemRole systemRole =
          SystemRoleDbLoader.Default.getInstance().loadByIdentifier(getIdentifier());
        return systemRole.getName();
      }
      catch(Exception e)
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("user");
        String error = bundle.getString("error.loading.sysrole.display.name");
        LogServiceFactory.getInstance().logError(error, e);
        throw new RuntimeException(error);
      }
    }  
    
    @Override
    public boolean equals(Object obj)
    {
      if(obj == null || !(obj instanceof SystemRole))
      {
        return false;
      }
      
      // Equality, ordering and hashing all use the field name, so dynamic instances created
      // separately compare equal.
      return ((SystemRole)obj).toFieldName().equals(this.toFieldName());
    }

    @Override
    public int compareTo(Object obj)
    {
      // null sorts before every role. A non-SystemRole argument throws ClassCastException.
      if(obj == null) 
        return 1;
      SystemRole target = (SystemRole) obj;
      return this.toFieldName().compareTo(target.toFieldName());
    }

    @Override
    public int hashCode()
    {
      return this.toFieldName().hashCode();
    }

    private blackboard.platform.security.SystemRole.Ident _ident = null;     
  }

  /**
   * Defines the gender of a user
   */
  public static final class Gender extends BbEnum
  {
    public static final Gender FEMALE = new Gender("FEMALE");

    public static final Gender MALE = new Gender("MALE");

    public static final Gender UNKNOWN = new Gender("UNKNOWN");

    public static final Gender DEFAULT = (Gender)defineDefault(UNKNOWN);

    private Gender(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Gender[] getValues()
    {
      return (Gender[])BbEnum.getValues(Gender.class);
    }

    public static Gender fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (Gender)BbEnum.fromExternalString(externalString, Gender.class);
    }
  }

  /**
   * Defines the education level of a user.
   */
  public static final class EducationLevel extends BbEnum
  {
    public static final EducationLevel K_8 = new EducationLevel("K_8");

    public static final EducationLevel HIGH_SCHOOL = new EducationLevel("HIGH_SCHOOL");

    public static final EducationLevel FRESHMAN = new EducationLevel("FRESHMAN");

    public static final EducationLevel SOPHOMORE = new EducationLevel("SOPHOMORE");

    public static final EducationLevel JUNIOR = new EducationLevel("JUNIOR");

    public static final EducationLevel SENIOR = new EducationLevel("SENIOR");

    public static final EducationLevel GRADUATE_SCHOOL = new EducationLevel("GRADUATE_SCHOOL");

    public static final EducationLevel POST_GRADUATE_SCHOOL = new EducationLevel("POST_GRADUATE_SCHOOL");

    public static final EducationLevel UNKNOWN = new EducationLevel("UNKNOWN");

    public static final EducationLevel DEFAULT = (EducationLevel)defineDefault(UNKNOWN);

    private EducationLevel(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static EducationLevel[] getValues()
    {
      return (EducationLevel[])BbEnum.getValues(EducationLevel.class);
    }

    public static EducationLevel fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (EducationLevel)BbEnum.fromExternalString(externalString, EducationLevel.class);
    }

    public static EducationLevel fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (EducationLevel)BbEnum.fromFieldName(fieldName, EducationLevel.class);
    }
  }

  /**
   * Defines the calendar first day of week for a user.
   */
  public static final class WeekFirstDay extends BbEnum
  {
    // 0 is 'Sunday'
    // 1 is 'Monday'
    // 6 is 'Saturday'    
    public static final WeekFirstDay SUNDAY = new WeekFirstDay("0");

    public static final WeekFirstDay MONDAY = new WeekFirstDay("1");

    public static final WeekFirstDay SATURDAY = new WeekFirstDay("6");
    
    public static final WeekFirstDay DEFAULT = (WeekFirstDay)defineDefault(SUNDAY);

    private WeekFirstDay(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static WeekFirstDay[] getValues()
    {
      return (WeekFirstDay[])BbEnum.getValues(WeekFirstDay.class);
    }

    public static WeekFirstDay fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (WeekFirstDay)BbEnum.fromExternalString(externalString, WeekFirstDay.class);
    }

    public static WeekFirstDay fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (WeekFirstDay)BbEnum.fromFieldName(fieldName, WeekFirstDay.class);
    }
  }
  
  /**
   * Defines the user information public indicator
   * Decides the source of information which can be retrieved by other users
   */
  public static final class InfoPublicIndicator extends BbEnum
  {
    public static final InfoPublicIndicator EVERYONE = new InfoPublicIndicator("EVERYONE");
    
    public static final InfoPublicIndicator NOBODY = new InfoPublicIndicator("NOBODY");    
    
    public static final InfoPublicIndicator CLASSMATES = new InfoPublicIndicator("CLASSMATES");
    
    /**
     * New users default to NOBODY, which getIsInfoPublic reports as false.
     */
    public static final InfoPublicIndicator DEFAULT = (InfoPublicIndicator)defineDefault(NOBODY);

    private InfoPublicIndicator(String enumFieldName)
    {
      super(enumFieldName);
    }
    
    //Backwards-compatible with IsInfoPublic boolean
    public boolean isInfoPublic()
    {
      return (this == EVERYONE);
    }

    public static InfoPublicIndicator[] getValues()
    {
      return (InfoPublicIndicator[])BbEnum.getValues(InfoPublicIndicator.class);
    }

    public static InfoPublicIndicator fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (InfoPublicIndicator)BbEnum.fromExternalString(externalString, InfoPublicIndicator.class);
    }
  }
  

  /**
   * Persister used to read and write user uuids.
   */
  public static final UUIDPersister<User> UUID_PERSISTER = new UUIDPersister<User>("users", "pk1", "uuid");
  
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    // Length limits come from the @Length annotations on the getters. Breaches are added under
    // "maxlength" with messages from the "user" bundle.
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength", violations, BundleManagerFactory.getInstance().getBundle("user"));

    // Check for reserved characters in the username
    Matcher m = BAD_CHAR_PATTERN.matcher(getUserName());

    if (m.find())
    {
      // badChar may be a space, which would mess with the warning's text display,
      // so we quote the badchar
      String msg = "User name should not contain '"
          + (m.group()) + "'";
      ve.addWarning(new ValidationWarning("Invalid value provided", msg));
    }
    // An invalid data source is replaced with the data source whose key is 2. This happens before
    // any exception is thrown, so the object is changed even when validation fails.
    if(!Id.isValid(getDataSourceId())) {
    	setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }    
    // Only the user-name warnings are checked here to decide whether to throw.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  
  /**
   * This is built from the constant list, so edits to USER_NAME_BAD_CHARS_LIST must stay valid
   * inside a regex character class.
   */
  private static final Pattern BAD_CHAR_PATTERN =
      Pattern.compile("[" + USER_NAME_BAD_CHARS_LIST + "]");
   
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // The exact runtime class must match, so a subclass instance is never equal to a plain User.
    if (o == null || getClass() != o.getClass()) return false;

    User that = (User) o;

    // Identity is the id plus the user name. Both getters are called, so comparison can trigger
    // the auth-info permission check.
    return (new EqualsBuilder()
        .append(this.getId(), that.getId())
        .append(this.getUserName(), that.getUserName())
        .isEquals());
  }

  @Override
  public int hashCode()
  {
    // This uses the same two fields as equals, and must change together with it.
    return (new HashCodeBuilder()
        .append(this.getId())
        .append(this.getUserName())
        .toHashCode());
  }
}
