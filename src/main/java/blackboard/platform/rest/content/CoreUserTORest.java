/*
 * Turns a platform User into a JSON transfer object and back. The User constructor copies each
 * user attribute into wrapper types: IdTORest for ids, RawText for text, ISODate for the birth
 * date and SingleFileTORest for the avatar. The no-argument constructor plus the setters let
 * Jackson build the object from a request body. Jackson annotations on the getters decide what is
 * written out: empty optional values are dropped, and the password can be read in but is never
 * written out. Entitlement filtering creates a CoreUserTORestJsonFilter, which picks the
 * displayable name fields plus id and avatar, then adds them to the caller's set under a field
 * prefix. getSampleObject fills this instance with fixed values for a minimal or full sample.
 */
package blackboard.platform.rest.content;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.rest.util.IdTORest;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.UrlUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

/**
 * The CoreUserTORest is a wrapper around a User for modeling a JSON payload.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoreUserTORest extends CoreBaseTORest
{
  /***
   * The id of the User
   */
  protected IdTORest _id;

  /**
   * The user's username/login.
   */
  protected RawText _userName;

  /**
   * The DataSource the User belongs to.
   */
  protected IdTORest _dataSourceId;

  /**
   * Portal role reference, copied from the User and written out only when it is not empty.
   */
  protected IdTORest _portalRoleId;

  /**
   * The user's batch uid.
   */
  protected RawText _batchUid;

  /**
   * Filled from the User or from incoming JSON through setPassword, but its getter is ignored, so
   * it is never written into a response.
   */
  protected RawText _password;

  /**
   * Boxed Booleans keep the values exactly as the User returns them, so an unset flag stays null
   * and is not forced to false.
   */
  protected Boolean _showWorkInfo;
  protected Boolean _showEmailInfo;
  protected Boolean _showAddressInfo;
  protected Boolean _showAddContactInfo;
  protected Boolean _isAvailable;


  /**
   * Holds the system role's display name, which is readable text, while _systemRoleIdentifier
   * below holds the role's identifier as the User reports it.
   */
  protected String _systemRole;
  protected String _systemRoleIdentifier;
  protected ISODate _birthDate;

  /**
   * The student id of the user.
   */
  protected RawText _studentId;
  protected String _locale;

  /**
   * Only setLocale changes this to TRUE; populatePropertiesFromUser assigns _locale directly and
   * leaves it FALSE, so it records whether a caller set the locale, not whether a locale value
   * exists.
   */
  protected Boolean _localeIsSet = Boolean.FALSE;
  protected String _calendarType;
  protected String _uuid;
  protected String _weekFirstDay;

  /**
   * Holds either the DEFAULT_AVATAR_INDICATOR marker or an absolute avatar URL; it stays at its
   * prior value, null on a new object, if the avatar lookup fails.
   */
  protected SingleFileTORest _avatar;

  protected RawText _businessFax;

  protected RawText _businessPhone1;

  protected RawText _businessPhone2;

  protected RawText _city;

  protected RawText _company;

  protected RawText _country;

  protected RawText _department;

  /**
   * The user's email address.
   */
  protected RawText _emailAddress;

  protected RawText _homeFax;

  protected RawText _homePhone1;

  protected RawText _homePhone2;

  protected RawText _jobTitle;

  protected RawText _middleName;

  protected RawText _mobilePhone;

  protected RawText _otherName;

  protected RawText _state;

  protected RawText _street1;

  protected RawText _street2;

  protected RawText _suffix;

  protected RawText _title;

  protected RawText _webPage;

  protected RawText _zipCode;

  protected RawText _givenName;

  protected RawText _familyName;

  /**
   * Never copied from the User; only initCloudId and the full sample object give it a value.
   */
  protected String _cloudId;

  /**
   * These constants are the JSON property names used when building inclusion sets;
   * CoreUserTORestJsonFilter uses USER_NAME, TITLE, the name parts, ID and AVATAR to build its
   * minimum field list.
   */
  public static final String ID = "id";
  public static final String UUID = "uuid";
  public static final String ROW_STATUS = "rowStatus";
  public static final String DATA_SOURCE_ID = "dataSourceId";
  public static final String STUDENT_ID = "studentId";

  public static final String IS_AVAILABLE = "isAvailable";

  public static final String EMAIL_ADDRESS = "emailAddress";
  public static final String FAMILY_NAME = "familyName";
  public static final String MIDDLE_NAME = "middleName";
  public static final String GIVEN_NAME = "givenName";
  public static final String OTHER_NAME = "otherName";
  public static final String TITLE = "title";
  public static final String BIRTHDATE = "birthDate";
  public static final String PORTAL_ROLE_ID = "portalRoleId";
  public static final String GENDER = "gender";
  public static final String EDUCATION_LEVEL = "educationLevel";
  public static final String BUSINESS_FAX = "businessFax";
  public static final String BUSINESS_PHONE1 = "businessPhone1";
  public static final String BUSINESS_PHONE2 = "businessPhone2";
  public static final String CITY = "city";
  public static final String COMPANY = "company";
  public static final String COUNTRY = "country";
  public static final String ZIPCODE = "zipCode";
  public static final String HOME_PHONE1 = "homePhone1";
  public static final String HOME_PHONE2 = "homePhone2";
  public static final String DEPARTMENT = "department";
  public static final String JOB_TITLE = "jobTitle";
  public static final String MOBILE_PHONE = "mobilePhone";
  public static final String STATE = "state";
  public static final String STREET1 = "street1";
  public static final String STREET2 = "street2";
  public static final String WEB_PAGE = "webPage";
  public static final String BATCH_UID = "batchUid";
  public static final String SUFFIX = "suffix";
  public static final String USER_NAME = "userName";
  public static final String PASSWORD = "password";

  public static final String SHOW_ADD_CONTACT_INFO = "showAddContactInfo";
  public static final String WEEK_FIRST_DAY = "weekFirstDay";
  public static final String CALENDAR_TYPE = "calendarType";
  public static final String LOCALE = "locale";

  public static final String SHOW_ADDRESS_INFO = "showAddressInfo";
  public static final String SHOW_EMAIL_INFO = "showEmailInfo";
  public static final String SHOW_WORK_INFO = "showWorkInfo";
  public static final String IS_INFO_PUBLIC = "isInfoPublic";
  public static final String CREATED_DATE = "createdDate";

  /**
   * Sent in place of the built-in default avatar path, so clients get a fixed marker rather than a
   * server-relative image location.
   */
  public static final String DEFAULT_AVATAR_INDICATOR = "default";
  public static final String AVATAR = "avatar";
  public static final String AVATAR_URL = "avatarUrl";

  /**
   * Populates every field at construction, so the User must be non-null; its getId() is the first
   * call made on it.
   */
  public CoreUserTORest(User user)
  {
    populatePropertiesFromUser(user);
  }

  /**
   * Overwrites every user-derived field on each call, so it can also refresh an existing object;
   * _cloudId and _localeIsSet are left untouched.
   */
  public void populatePropertiesFromUser(User user)
  {
    _id = new IdTORest(user.getId());
    _userName = new RawText(user.getUserName());
    _dataSourceId = new IdTORest(user.getDataSourceId());
    _portalRoleId = new IdTORest(user.getPortalRoleId());
    _batchUid = new RawText(user.getBatchUid());
    _password = new RawText(user.getPassword());
    _showWorkInfo = user.getShowWorkInfo();
    _showEmailInfo = user.getShowEmailInfo();
    _showAddressInfo = user.getShowAddressInfo();
    _showAddContactInfo = user.getShowAddContactInfo();
    _isAvailable = user.getIsAvailable();

    // Calls getDisplayName() on the system role without a null check, so the User must have a
    // system role or this line throws.
    _systemRole = user.getSystemRole().getDisplayName();
    _systemRoleIdentifier = user.getSystemRoleIdentifier();
    _birthDate = new ISODate(user.getBirthDate());
    // From here on, profile and contact values use the two-argument RawText form with true, unlike
    // username, batch uid and password above; a new profile field should follow the same form to
    // behave like its neighbours.
    _studentId = new RawText(user.getStudentId(), true);
    _locale = user.getLocale();
    // Enum values are stored by field name, and a null enum stays null instead of throwing;
    // _weekFirstDay below is handled the same way.
    _calendarType = user.getCalendarType() != null ? user.getCalendarType().getFieldName() : null;
    _uuid = user.getUuid();
    _weekFirstDay = user.getWeekFirstDay() != null ? user.getWeekFirstDay().getFieldName() : null;
    try
    {
      // The lookup can throw FileSystemException, which the catch below handles without stopping
      // the rest of the copy.
      String url = MyPlacesUtil.getAvatarImage(user);
      // Only the exact built-in default path becomes the "default" marker; any other path is
      // turned into an absolute URL by calculateFullUrl before it is wrapped.
      if (url.equals("/images/ci/ng/default_profile_avatar.png"))
      {
        url = DEFAULT_AVATAR_INDICATOR;
      }
      else
      {
        url = UrlUtil.calculateFullUrl(url, true);
      }
      _avatar = new SingleFileTORest(url);
    }
    catch (FileSystemException e)
    {
      // The error is logged with the already-set _id and not rethrown, so the profile fields that
      // follow are still filled in; only _avatar is missing from the result.
      LogServiceFactory.getInstance().logError("Failed loading avatar image for user with userId: " + _id, e);
    }

    _businessFax = new RawText(user.getBusinessFax(), true);
    _businessPhone1 = new RawText(user.getBusinessPhone1(), true);
    _businessPhone2 = new RawText(user.getBusinessPhone2(), true);
    _city = new RawText(user.getCity(), true);
    _company = new RawText(user.getCompany(), true);
    _country = new RawText(user.getCountry(), true);
    _department = new RawText(user.getDepartment(), true);
    _emailAddress = new RawText(user.getEmailAddress(), true);
    _homeFax = new RawText(user.getHomeFax(), true);
    _homePhone1 = new RawText(user.getHomePhone1(), true);
    _homePhone2 = new RawText(user.getHomePhone2(), true);
    _jobTitle = new RawText(user.getJobTitle(), true);
    _middleName = new RawText(user.getMiddleName(), true);
    _mobilePhone = new RawText(user.getMobilePhone(), true);
    _otherName = new RawText(user.getOtherName(), true);
    _state = new RawText(user.getState(), true);
    _street1 = new RawText(user.getStreet1(), true);
    _street2 = new RawText(user.getStreet2(), true);
    _suffix = new RawText(user.getSuffix(), true);
    _title = new RawText(user.getTitle(), true);
    _webPage = new RawText(user.getWebPage(), true);
    _zipCode = new RawText(user.getZipCode(), true);
    _givenName = new RawText(user.getGivenName(), true);
    _familyName = new RawText(user.getFamilyName(), true);
  }

  /**
   * Needed by Jackson to build the object from request JSON and by getSampleObject callers; all
   * fields start null, except _localeIsSet, which starts FALSE.
   */
  public CoreUserTORest()
  {
  }

  /**
   * Gets the _id.
   *
   * @return the _id.
   */
  public IdTORest getId()
  {
    return _id;
  }

  /**
   * Sets Id.
   *
   * @param id the id.
   */
  public void setId(IdTORest id)
  {
    _id = id;
  }

  /**
   * Gets the DataSourceId.
   *
   * @return the _dataSourceId.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public IdTORest getDataSourceId()
  {
    // NON_EMPTY on this and similar getters leaves the property out of the output when Jackson
    // treats the value as null or empty; getters without it, such as getUserName, are always
    // written, even as null.
    return _dataSourceId;
  }

  /**
   * Sets the DataSourceId.
   *
   * @param dataSourceId the dataSourceId.
   */
  public void setDataSourceId(IdTORest dataSourceId)
  {
    _dataSourceId = dataSourceId;
  }

  /**
   * Gets the portal role id.
   *
   * @return the portal role id.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public IdTORest getPortalRoleId()
  {
    return _portalRoleId;
  }

  /**
   * Sets the portal role id.
   *
   * @param portalRoleId the portal role id.
   */
  public void setPortalRoleId(IdTORest portalRoleId)
  {
    _portalRoleId = portalRoleId;
  }

  /**
   * Gets the batch uid.
   *
   * @return the batch uid.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getBatchUid()
  {
    return _batchUid;
  }

  /**
   * Sets the batch uid.
   *
   * @param strBatchUid the batch uid.
   */
  public void setBatchUid(RawText strBatchUid)
  {
    _batchUid = strBatchUid;
  }

  public RawText getUserName()
  {
    return _userName;
  }

  public void setUserName(RawText strUserName)
  {
    _userName = strUserName;
  }

  @JsonIgnore
  public RawText getPassword()
  {
    return _password;
  }

  @JsonProperty
  public void setPassword(RawText strPassword)
  {
    _password = strPassword;
  }

  public Boolean getShowWorkInfo()
  {
    return _showWorkInfo;
  }

  public void setShowWorkInfo(Boolean showWorkInfo)
  {
    _showWorkInfo = showWorkInfo;
  }

  public Boolean getShowEmailInfo()
  {
    return _showEmailInfo;
  }

  public void setShowEmailInfo(Boolean showEmailInfo)
  {
    _showEmailInfo = showEmailInfo;
  }

  public Boolean getShowAddressInfo()
  {
    return _showAddressInfo;
  }

  public void setShowAddressInfo(Boolean showAddressInfo)
  {
    _showAddressInfo = showAddressInfo;
  }

  public Boolean getShowAddContactInfo()
  {
    return _showAddContactInfo;
  }

  public void setShowAddContactInfo(Boolean showAddContactInfo)
  {
    _showAddContactInfo = showAddContactInfo;
  }

  public Boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(Boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  public String getSystemRole()
  {
    return _systemRole;
  }

  public void setSystemRole(String systemRole)
  {
    _systemRole = systemRole;
  }

  public String getSystemRoleIdentifier()
  {
    return _systemRoleIdentifier;
  }

  public void setSystemRoleIdentifier(String systemRoleIdentifier)
  {
    _systemRoleIdentifier = systemRoleIdentifier;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public ISODate getBirthDate()
  {
    return _birthDate;
  }

  public void setBirthDate(ISODate birthDate)
  {
    _birthDate = birthDate;
  }

  /**
   * Gets the student id.
   *
   * @return student id.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getStudentId()
  {
    return _studentId;
  }

  /**
   * Sets the student id.
   *
   * @param studentId the student id.
   */
  public void setStudentId(RawText studentId)
  {
    _studentId = studentId;
  }

  /**
   * Gets the locale.
   *
   * @return the locale.
   */
  public String getLocale()
  {
    return _locale;
  }

  /**
   * Sets the locale and marks it as set.
   *
   * @param locale the locale.
   */
  public void setLocale(String locale)
  {
    _locale = locale;
    // Records that a caller set the locale, even when the value set is null.
    _localeIsSet = Boolean.TRUE;
  }

  /**
   * Returns false when no username is set; otherwise it matches the raw username against "guest"
   * ignoring case, so "GUEST" returns true and a null raw text returns false.
   */
  public boolean isGuest()
  {
    if (_userName == null)
    {
      return false;
    }

    return "guest".equalsIgnoreCase(_userName.getRawText());
  }

  public String getUuid()
  {
    return _uuid;
  }

  public void setUuid(String uuid)
  {
    _uuid = uuid;
  }

  public void setCalendarType(String calendarType)
  {
    _calendarType = calendarType;
  }

  public String getCalendarType()
  {
    return _calendarType;
  }

  public void setWeekFirstDay(String weekFirstDay)
  {
    this._weekFirstDay = weekFirstDay;
  }

  public String getWeekFirstDay()
  {
    return _weekFirstDay;
  }

  /**
   * Gets the Title.
   *
   * @return the _title.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getTitle()
  {
    return _title;
  }

  /**
   * Sets the Title.
   *
   * @param strTitle the title.
   */
  public void setTitle(RawText strTitle)
  {
    _title = strTitle;
  }

  public RawText getGivenName()
  {
    return _givenName;
  }

  public void setGivenName(RawText strGivenName)
  {
    _givenName = strGivenName;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(RawText strMiddleName)
  {
    _middleName = strMiddleName;
  }

  public RawText getFamilyName()
  {
    return _familyName;
  }

  public void setFamilyName(RawText strFamilyName)
  {
    _familyName = strFamilyName;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getOtherName()
  {
    return _otherName;
  }

  public void setOtherName(RawText strOtherName)
  {
    _otherName = strOtherName;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getSuffix()
  {
    return _suffix;
  }

  public void setSuffix(RawText strSuffix)
  {
    _suffix = strSuffix;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getEmailAddress()
  {
    return _emailAddress;
  }

  public void setEmailAddress(RawText strEmailAddress)
  {
    _emailAddress = strEmailAddress;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getJobTitle()
  {
    return _jobTitle;
  }

  public void setJobTitle(RawText strJobTitle)
  {
    _jobTitle = strJobTitle;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getDepartment()
  {
    return _department;
  }

  public void setDepartment(RawText strDepartment)
  {
    _department = strDepartment;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getCompany()
  {
    return _company;
  }

  public void setCompany(RawText strCompany)
  {
    _company = strCompany;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getStreet1()
  {
    return _street1;
  }

  public void setStreet1(RawText strStreet1)
  {
    _street1 = strStreet1;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getStreet2()
  {
    return _street2;
  }

  public void setStreet2(RawText strStreet2)
  {
    _street2 = strStreet2;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getCity()
  {
    return _city;
  }

  public void setCity(RawText strCity)
  {
    _city = strCity;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getState()
  {
    return _state;
  }

  public void setState(RawText strState)
  {
    _state = strState;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getZipCode()
  {
    return _zipCode;
  }

  public void setZipCode(RawText strZipCode)
  {
    _zipCode = strZipCode;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getCountry()
  {
    return _country;
  }

  public void setCountry(RawText strCountry)
  {
    _country = strCountry;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getBusinessPhone1()
  {
    return _businessPhone1;
  }

  public void setBusinessPhone1(RawText strBusinessPhone1)
  {
    _businessPhone1 = strBusinessPhone1;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getBusinessPhone2()
  {
    return _businessPhone2;
  }

  public void setBusinessPhone2(RawText strBusinessPhone2)
  {
    _businessPhone2 = strBusinessPhone2;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getHomePhone1()
  {
    return _homePhone1;
  }

  public void setHomePhone1(RawText strHomePhone1)
  {
    _homePhone1 = strHomePhone1;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getHomePhone2()
  {
    return _homePhone2;
  }

  public void setHomePhone2(RawText strHomePhone2)
  {
    _homePhone2 = strHomePhone2;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getMobilePhone()
  {
    return _mobilePhone;
  }

  public void setMobilePhone(RawText strMobilePhone)
  {
    _mobilePhone = strMobilePhone;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getBusinessFax()
  {
    return _businessFax;
  }

  public void setBusinessFax(RawText strBusinessFax)
  {
    _businessFax = strBusinessFax;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getHomeFax()
  {
    return _homeFax;
  }

  public void setHomeFax(RawText strHomeFax)
  {
    _homeFax = strHomeFax;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public RawText getWebPage()
  {
    return _webPage;
  }

  public void setWebPage(RawText strWebPage)
  {
    _webPage = strWebPage;
  }

  public SingleFileTORest getAvatar()
  {
    return _avatar;
  }

  public void setAvatar(SingleFileTORest avatar)
  {
    _avatar = avatar;
  }

  public String getCloudId()
  {
    return _cloudId;
  }

  /**
   * Because this is not named as a bean setter, Jackson's default detection does not bind cloudId
   * from input, and with ignoreUnknown an incoming cloudId is dropped silently; getCloudId still
   * writes it out.
   */
  public void initCloudId(String cloudId)
  {
    _cloudId = cloudId;
  }

  /**
   * Builds a new filter on every call; its constructor throws PersistenceRuntimeException if the
   * column-access lookup cannot be created. The filter is never told to show all fields, so it
   * returns the displayable name fields plus id and avatar, never "*".
   */
  @Override
  public void setDefaultEntitlementBasedFiltering(String fieldPrefix, Set<String> inclusionFields,
      Set<String> exclusionFields, boolean isFilteringCollection)
  {
    CoreUserTORestJsonFilter coreUserTORestJsonFilter = new CoreUserTORestJsonFilter();
    coreUserTORestJsonFilter.filterRequestedFields(this);

    // Adds to the caller's inclusion set in place, so that set must be modifiable; fields already
    // in it are kept and duplicates collapse.
    inclusionFields.addAll(
        fieldPrefixInclusionFields(fieldPrefix, coreUserTORestJsonFilter.getInclusionFields()));
  }

  /**
   * Passes each name through the inherited getFieldIncludingPrefix into a new HashSet; empty input
   * gives an empty set rather than null.
   */
  protected Set<String> fieldPrefixInclusionFields(String fieldPrefix, Set<String> inclusionFields)
  {

    Set<String> prefixedInclusionFields = new HashSet<>();
    if (!CollectionUtils.isEmpty(inclusionFields))
    {
      for (String inclusionField : inclusionFields)
      {
        prefixedInclusionFields.add(getFieldIncludingPrefix(fieldPrefix, inclusionField));
      }
    }

    return prefixedInclusionFields;
  }

  /**
   * Changes this instance and returns it instead of creating a new object. "min" sets only id,
   * username, given name and family name; "full" sets almost every field but keeps the username
   * assigned first. Any other sampleType returns null.
   */
  @Override
  public CoreUserTORest getSampleObject(String sampleType, Integer intention)
  {
    // Runs before sampleType is checked, so even an unknown sampleType leaves this username on the
    // object; the "min" branch then replaces it.
    _userName = new RawText("jsimpson");
    if ("min".equals(sampleType))
    {
      _id = new IdTORest("_1_1", true);
      _userName = new RawText("bsimpson");
      _givenName = new RawText("bart");
      _familyName = new RawText("Simpson");
      return this;
    }
    // The full sample fills every user-derived field plus _cloudId; _localeIsSet stays as it was
    // because _locale is assigned directly.
    if ("full".equals(sampleType))
    {
      _id = new IdTORest("_1_1", true);
      _givenName = new RawText("bart");
      _familyName = new RawText("Simpson");

      _dataSourceId = new IdTORest("_1_1", true);
      _portalRoleId = new IdTORest("_1_1", true);
      _batchUid = new RawText("123");
      _password = new RawText(
          "{SSHA}HmacSHA512:SHA-512:3000:<SALT_PLACEHOLDER>:<HASH_PLACEHOLDER>");
      _showWorkInfo = Boolean.TRUE;
      _showEmailInfo = Boolean.TRUE;
      _showAddressInfo = Boolean.TRUE;
      _showAddContactInfo = Boolean.TRUE;
      _isAvailable = Boolean.TRUE;

      _systemRole = "System Administrator";
      _systemRoleIdentifier = "Z";
      _birthDate = new ISODate("2014-09-16T07:00:00.000Z");
      _studentId = new RawText("113");
      _locale = "en_US";
      _calendarType = "GREGORIAN";
      _uuid = "732783bb1b264daa86e0783755442ef5";
      _weekFirstDay = "0";

      _avatar = new SingleFileTORest("/images/ci/ng/default_profile_avatar.png");

      _businessFax = new RawText("555-0100");
      _businessPhone1 = new RawText("555-0101");
      _businessPhone2 = new RawText("555-0102");
      _city = new RawText("Vancouer");
      _company = new RawText("Company1");
      _country = new RawText("Canada");
      _department = new RawText("dept1");
      _emailAddress = new RawText("foo@foo.example");
      _homeFax = new RawText("555-0100");
      _homePhone1 = new RawText("555-0100");
      _homePhone2 = new RawText("555-0100");
      _jobTitle = new RawText("Manager");
      _middleName = new RawText("Joe");
      _mobilePhone = new RawText("555-0100");
      _otherName = new RawText("Kyle");
      _state = new RawText("BC");
      _street1 = new RawText("Suite 123");
      _street2 = new RawText("Sample Drive");
      _suffix = new RawText("Jr");
      _title = new RawText("Mr");
      _webPage = new RawText("http://amazon.com");
      _zipCode = new RawText("V582Y6");

      _cloudId = "1111111";

      return this;

    }

    // Reached for any sampleType other than "min" or "full", including null, after the username at
    // the top has already been set.
    return null;
  }


  @JsonIgnore
  public boolean isSelfUser()
  {
    boolean isSelfUser = false;
    // With no id the answer is false; otherwise the current context's user id is compared with
    // this object's id, converted for the User data type.
    if (getId() != null)
    {
      isSelfUser = ContextManagerFactory.getInstance().getContext().getUserId()
          .equals(getId().getId(User.DATA_TYPE));
    }
    return isSelfUser;
  }


}
