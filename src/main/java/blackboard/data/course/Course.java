package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.registry.Registry;
import blackboard.data.role.RoleUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.UUIDPersister;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManagerFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Course data object class.
 *
 */
@PublicAPI
public class Course extends BbObject implements Available,
    UniversallyIdentifiable
{
  // serial version UID required for safe serialization
  private static final long serialVersionUID = -5265995288343913659L;

  /** data type descriptor */
  public static final DataType DATA_TYPE = new DataType(Course.class);

  public static final UUIDPersister<Course> UUID_PERSISTER =
      new UUIDPersister<>("course_main", "pk1", "uuid");

  /**
   * These transient caches are filled lazily from the database and are not refreshed if links
   * change during the object's lifetime.
   */
  private transient Boolean _isChildCourseFlag;
  private transient Id _parentId;

  private transient Boolean _isParentCourseFlag;

  /**
   * Transient, so after deserialization it is false.
   */
  private transient boolean _isIgnoreSystemUltraSetting;

  /**
   * Ultra status prior to the current Course instance's snapshotting/caching until
   * it is persisted to the database.
   */
  private UltraStatus _originalUltraStatusIfChanged = null;
  
  /**
   * Creates a basic new Course object.
   */
  public Course()
  {
    // set attribute defaults
    _bbAttributes.setId("ButtonStyleId", Id.UNSET_ID);
    _bbAttributes.setId("CartridgeId", Id.UNSET_ID);
    _bbAttributes.setId("ClassificationId", Id.UNSET_ID);
    _bbAttributes.setId("CourseThemeId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("CourseId", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsLocaleEnforced", false);
    _bbAttributes.setString("Locale", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setString("BatchUid", null);

    _bbAttributes.setBbEnum("EnrollmentType", null);
    _bbAttributes.setBbEnum("DurationType", null);
    _bbAttributes.setBbEnum("PaceType", Pace.DEFAULT);
    _bbAttributes.setBbEnum("ServiceLevelType", ServiceLevel.DEFAULT);
    _bbAttributes.setLong("AbsoluteLimit", 0L);
    _bbAttributes.setLong("SoftLimit", 0L);
    _bbAttributes.setLong("UploadLimit", 0L);

    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setCalendar("EnrollmentStartDate", null);
    _bbAttributes.setCalendar("EnrollmentEndDate", null);

    _bbAttributes.setInteger("NumDaysOfUse", null);

    _bbAttributes.setFloat("Fee", 0.0F);
    _bbAttributes.setString("EnrollmentAccessCode", null);

    _bbAttributes.setObject("BannerImageFile", BbFile.UNSET_FILE);
    _bbAttributes.setString("BannerAltText", null);
    _bbAttributes.setString("InstitutionName", null);

    // Both defaults depend on whether Ultra UI is enabled when the object is built, so the same
    // code can produce different new courses on different systems.
    _bbAttributes.setBbEnum("NavStyle", 
        UltraUiManager.Factory.getInstance().isUltraUiEnabled()
            ? NavStyle.TEXT
            : NavStyle.DEFAULT);
    _bbAttributes.setString("NavColorFg", null);
    _bbAttributes.setString("NavColorBg", null);
    _bbAttributes.setBoolean("IsNavCollapsible", true);
    _bbAttributes.setBoolean("AllowGuests", null);
    _bbAttributes.setBoolean("ShowInCatalog", true);
    _bbAttributes.setBoolean("IsLockedOut", false);
    _bbAttributes.setBoolean("HasDescriptionPage", false);
    // With Ultra UI the course starts unavailable; otherwise the flag stays null and reads as
    // false through the safe getter.
    _bbAttributes.setBoolean("IsAvailable", 
        UltraUiManager.Factory.getInstance().isUltraUiEnabled()
            ? false
            : null);
    _bbAttributes.setBoolean("AllowObservers", null);
    _bbAttributes.setBbEnum("DefaultContentView", ContentView.DEFAULT);

    _bbAttributes.setBbObject("ButtonStyle");
    _bbAttributes.setBbObject("Cartridge");
    _bbAttributes.setBbObject("Classification");
    _bbAttributes.setObject("Registry");
    _bbAttributes.setObject("Instructors", new ArrayList());

    // New courses start at version 3 with only the lowest flag bit set.
    _bbAttributes.setLong("AsmtUpgradeVersion", 3L);
    _bbAttributes.setLong("AsmtUpgradeFlags", 0x1L);   // default

    // This attribute key is spelled "Availablity", and the getter and setter use the same
    // spelling; all three must match.
    _bbAttributes.setBoolean("HonorTermAvailablity", false);
    _bbAttributes.setId("ImportTaskId", Id.UNSET_ID);
    _bbAttributes.setId("ConvertTaskId", Id.UNSET_ID);
    _bbAttributes.setString("Uuid", null);
    _bbAttributes.setString("CopyFromUuid", null);
    _bbAttributes.setBbEnum("CourseViewOption", null);
    _bbAttributes.setBbEnum("UltraStatus", null);
    _bbAttributes.setBoolean("IsClosed", false);   // Default value is false
  }

  /**
   * Returns the button style for this course.
   *
   * @return button style for this course
   * @see #setButtonStyleId
   */
  public Id getButtonStyleId()
  {
    return (_bbAttributes.getSafeId("ButtonStyleId"));
  }

  /**
   * Sets the button style for this course.  If you are setting the button style
   * using an object, make sure to call setButtonStyleId(), as well.
   *
   * @param iButtonStyleId button style for this course
   * @see #getButtonStyleId
   * @see #setButtonStyle
   * @see #getButtonStyle
   */
  public void setButtonStyleId(Id iButtonStyleId)
  {
    _bbAttributes.setId("ButtonStyleId", iButtonStyleId);
  }

  /**
   * Returns the theme id for this course.
   *
   * @return theme id for this course
   * @see #setCourseThemeId
   */
  public Id getCourseThemeId()
  {
    return (_bbAttributes.getSafeId("CourseThemeId"));
  }

  /**
   * Sets the theme id for this course.
   *
   * @param iCourseThemeId theme id for this course
   * @see #getCourseThemeId
   */
  public void setCourseThemeId(Id iCourseThemeId)
  {
    _bbAttributes.setId("CourseThemeId", iCourseThemeId);
  }

  /**
   * Returns the cartridge for this course.
   *
   * @return cartridge for this course
   * @see #setCartridgeId
   */
  public Id getCartridgeId()
  {
    return (_bbAttributes.getSafeId("CartridgeId"));
  }

  /**
   * Sets the cartridge for this course.  If you are setting the cartridge
   * using one of the cartridge objects, make sure to call setCartridgeId(),
   * as well.
   *
   * @param iCartridgeId cartridge for this course
   * @see #getCartridgeId
   * @see #setCartridge
   * @see #getCartridge
   */
  public void setCartridgeId(Id iCartridgeId)
  {
    _bbAttributes.setId("CartridgeId", iCartridgeId);
  }

  /**
   * Returns the course classification Id if one exists.
   *
   * @return  ClassificationId, UNSET_ID if not set
   * @see #setClassificationId
   */
  public Id getClassificationId()
  {
    return (_bbAttributes.getSafeId("ClassificationId"));
  }

  /**
   * Sets the ID of a classification to use with this course.  If you are
   * setting the classification object using setClassification, make sure
   * to call setClassificationId() as well.
   *
   * @param iClassificationId the Id of the new classification object.  Set to
   *    UNSET_ID to remove classifications from this course.
   * @see #getClassificationId
   * @see #getClassification
   * @see #setClassification
   */
  public void setClassificationId(Id iClassificationId)
  {
    _bbAttributes.setId("ClassificationId", iClassificationId);
  }

  /**
   * Returns the data source associated with this course.
   *
   * @return data source id
   * @see #setDataSourceId
   */
  public Id getDataSourceId()
  {
    return (_bbAttributes.getSafeId("DataSourceId"));
  }

  /**
   * Sets the data source for this course.
   *
   * @param iDataSourceId the id of the data source this course is assigned to
   * @see #getDataSourceId
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
  }

  /**
   * Returns the batch uid for this course, an identifier for the batch process which
   * created this course.
   *
   * @return batch uid
   * @see #setBatchUid
   */
  @Length(max = 256, message = "course.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return (_bbAttributes.getSafeString("BatchUid"));
  }

  /**
   * Sets an identifier signifying the batch process which created this course.
   *
   * @param strBatchUid batch uid
   * @see #getBatchUid
   */
  public void setBatchUid(String strBatchUid)
  {
    _bbAttributes.setString("BatchUid", strBatchUid);
  }

  /**
   * This type is the BbEnum version of the enrollment type attribute of
   * course.
   *
   */
  public static final class Enrollment extends BbEnum implements Serializable
  {
    /** course requires instructor to enroll someone */
    public static final Enrollment INSTRUCTOR_LED = new Enrollment("INSTRUCTOR_LED");

    /** course may be enrolled in by anyone */
    public static final Enrollment SELF_ENROLLMENT = new Enrollment("SELF_ENROLLMENT");

    /** course enrollment by e-mail */
    public static final Enrollment EMAIL_ENROLLMENT = new Enrollment("EMAIL_ENROLLMENT");

    /** default course enrollment type value */
    public static final Enrollment DEFAULT = (Enrollment)defineDefault(INSTRUCTOR_LED);


    public static Enrollment[] getValues() {
      return (Enrollment[])BbEnum.getValues(Enrollment.class);
    }

    public static Enrollment fromExternalString(String externalString) throws IllegalArgumentException {
      return (Enrollment)BbEnum.fromExternalString(externalString, Enrollment.class);
    }

    public static Enrollment fromFieldName(String fieldName) {
      return (Enrollment)fromFieldName(fieldName, Enrollment.class);
    }

    private Enrollment(String enumFieldName) {
      super(enumFieldName);
    }   
  }

  /**
   * User selectable option for Course View types for Ultra.
   * 
   * <p>
   * This enum also has UltraStatus default status methods for convenience.
   *
   */
  public static final class CourseViewOption extends BbEnum
  {
    protected CourseViewOption(String enumFieldName)
    {
      super(enumFieldName);
    }

    /** Value for the Instructor Choice option */
    public static final CourseViewOption INSTRUCTOR_CHOICE = new CourseViewOption("INSTRUCTOR_CHOICE");

    /** Value for the Ultra course view option */
    public static final CourseViewOption CHOOSE_ULTRA = new CourseViewOption("CHOOSE_ULTRA");

    /** Value for the Classic course view option */
    public static final CourseViewOption CHOOSE_CLASSIC = new CourseViewOption("CHOOSE_CLASSIC");

    /** default value for Course View type  */
    public static final CourseViewOption DEFAULT = (CourseViewOption)defineDefault(CHOOSE_CLASSIC);

    /**
     * @return array of all values
     */
    public static CourseViewOption[] getValues()
    {
      return (CourseViewOption[])BbEnum.getValues(CourseViewOption.class);
    }

    /**
     * @see BbEnum#fromExternalString(String, Class)
     * @param externalString The external string to convert to the enum type instance
     * @return The instance of this enum class represented by the string, null is returned if no match is found
     * @throws IllegalArgumentException if externalString is null
     */
    public static CourseViewOption fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (CourseViewOption)BbEnum.fromExternalString(externalString, CourseViewOption.class);
    }

    /**
     * Get the enum instance that matches the input string
     *
     * @see BbEnum#fromFieldName(String, Class)
     * @param fieldName The value of the field name to match to the enum instance
     * @return The instance of this enum class represented by the string, null is returned if no match is found
     */
    public static CourseViewOption fromFieldName(String fieldName)
    {
      // Round-trips through the external string, so the result is the canonical instance. An
      // unknown field name gives null from the inner call, and the toExternalString call then
      // throws.
      return fromExternalString(fromFieldName(fieldName, CourseViewOption.class).toExternalString());
    }

    /**
     * Returns the UltraStatus that should be updated when CourseViewOption is explicitly
     * changed by user in UI.
     *
     */
    public UltraStatus getDefaultUltraStatus()
    {
      // Any other instance maps to null. This includes subclass instances, since the constructor
      // is protected.
      final UltraStatus desiredStatus;
      if (this == INSTRUCTOR_CHOICE)
      {
        desiredStatus = UltraStatus.UNDECIDED;
        
      }
      else if (this == CHOOSE_ULTRA)
      {
        desiredStatus = UltraStatus.ULTRA_DECIDED;
      }
      else if (this == CHOOSE_CLASSIC)
      {
        desiredStatus = UltraStatus.CLASSIC_DECIDED;
      }
      else
      {
        desiredStatus = null;
      }
      
      return desiredStatus;
    }

    /**
     * Returns true if this enum is set to INSTRUCTOR_CHOICE, false otherwise.
     * 
     * @return true if this enum is set to INSTRUCTOR_CHOICE, false otherwise.
     */
    public boolean isInstructorChoice()
    {
      return this == INSTRUCTOR_CHOICE;
    }
  }

  /**
   * This type is the BbEnum version of the UltraStatus.
   *
   */
  public static final class UltraStatus extends BbEnum
  {

    private UltraStatus(String enumFieldName)
    {
      super(enumFieldName);
    }

    /** Not yet set by individual course */
    public static final UltraStatus UNDECIDED = new UltraStatus("UNDECIDED");

    /** Course explicitly set to the Classic view. */
    public static final UltraStatus CLASSIC_DECIDED = new UltraStatus("CLASSIC");

    /** Course explicitly set to the Ultra view. */
    public static final UltraStatus ULTRA_DECIDED = new UltraStatus("ULTRA");

    /** Course in Ultra preview. */
    public static final UltraStatus ULTRA_PREVIEW = new UltraStatus("ULTRAPREVIEW");

    /**
     * @return array of all values
     */
    public static UltraStatus[] getValues()
    {
      return (UltraStatus[])BbEnum.getValues(UltraStatus.class);
    }

    /**
     * @see BbEnum#fromExternalString(String, Class)
     * @param externalString The external string to convert to the enum type instance
     * @return The instance of this enum class represented by the string, null is returned if no match is found
     * @throws IllegalArgumentException If externalString is null
     */
    public static UltraStatus fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (UltraStatus)BbEnum.fromExternalString(externalString, UltraStatus.class);
    }

    /**
     * Get the enum instance that matches the input string
     *
     * @see BbEnum#fromFieldName(String, Class)
     * @param fieldName The value of the field name to match to the enum instance
     * @return The instance of this enum class represented by the string, null is returned if no match is found
     */
    public static UltraStatus fromFieldName(String fieldName)
    {
      // Same round trip as in CourseViewOption, with the same failure on an unknown name.
      return fromExternalString(fromFieldName(fieldName, UltraStatus.class).toExternalString());
    }

    /**
     * Returns true if this enum is set to ULTRA_DECIDED or ULTRA_PREVIEW, false otherwise.
     * 
     * @return true if this enum is set to ULTRA_DECIDED or ULTRA_PREVIEW, false otherwise.
     */
    public boolean isUltra()
    {
      return this.equals(ULTRA_DECIDED) || this.equals(ULTRA_PREVIEW);
    }

    /**
     * Returns true if this enum is set to ULTRA_DECIDED, false otherwise.
     * 
     * @return true if this enum is set to ULTRA_DECIDED, false otherwise.
     */
    public boolean isExplicitlyUltra()
    {
      return this.equals(ULTRA_DECIDED);
    }

    /**
     * Returns true if this enum is set to ULTRA_PREVIEW, false otherwise.
     * 
     * @return true if this enum is set to ULTRA_PREVIEW, false otherwise.
     */
    public boolean isUltraPreview()
    {
      return this.equals(ULTRA_PREVIEW);
    }

    /**
     * Returns true if this enum is set to UNDECIDED, false otherwise.
     * 
     * @return true if this enum is set to UNDECIDED, false otherwise.
     */
    public boolean isUndecided()
    {
      return this.equals(UNDECIDED);
    }

    /**
     * Returns true if this enum is set to CLASSIC or UNDECIDED, false otherwise.
     * 
     * @return true if this enum is set to CLASSIC or UNDECIDED, false otherwise.
     */
    public boolean isClassic()
    {
      // UNDECIDED counts as classic here and as neither ultra form in isUltra.
      return this.equals(CLASSIC_DECIDED) || this.equals(UNDECIDED);
    }
  }

  /**
   * This type is the BbEnum version of the Duration.
   *
   */
  public static final class Duration extends BbEnum {

    /** Value indicating the Duration is continuous */
    public static final Duration CONTINUOUS = new Duration("CONTINUOUS");

    /** Value indicating the Duration is between two dates */
    public static final Duration DATE_RANGE = new Duration("DATE_RANGE");

    /** Value indicating the Duration is fixed number of days */
    public static final Duration FIXED_NUM_DAYS = new Duration("FIXED_NUM_DAYS");
    
    /** Value indicating the Duration utilizes the associated Term */
    public static final Duration USE_TERM = new Duration("USE_TERM");
    
    /** default value of the Duration  */
    public static final Duration DEFAULT = (Duration)defineDefault(CONTINUOUS);

    public static Duration[] getValues() {
      return (Duration[])BbEnum.getValues(Duration.class);
    }

    public static Duration fromExternalString(String externalString) throws IllegalArgumentException {
      return (Duration)BbEnum.fromExternalString(externalString, Duration.class);
    }

    public static Duration fromFieldName(String fieldName) throws IllegalArgumentException {
      return (Duration)BbEnum.fromFieldName(fieldName, Duration.class);
    }

    private Duration(String enumFieldName) {
      super(enumFieldName);
    }
  }

  /**
   * This type is the BbEnum version of the Pace.
   *
   */
  public static final class Pace extends BbEnum {
    /** option */
    public static final Pace INSTRUCTOR_LED = new Pace("INSTRUCTOR_LED");

    /** option */
    public static final Pace SELF_PACED = new Pace("SELF_PACED");

    /** default value of the pace  */
    public static final Pace DEFAULT = (Pace)defineDefault(INSTRUCTOR_LED);

    public static Pace[] getValues() {
      return (Pace[])BbEnum.getValues(Pace.class);
    }

    public static Pace fromExternalString(String externalString) throws IllegalArgumentException {
      return (Pace)BbEnum.fromExternalString(externalString, Pace.class);
    }

    public static Pace fromFieldName(String fieldName) throws IllegalArgumentException {
      return (Pace)BbEnum.fromFieldName(fieldName, Pace.class);
    }

    private Pace(String enumFieldName) {
      super(enumFieldName);
    }

  }

  /**
   * This type is the BbEnum version of the ServiceLevel.
   *
   */
  public static final class ServiceLevel extends BbEnum {

    public static final ServiceLevel COMMUNITY = new ServiceLevel("COMMUNITY");
    public static final ServiceLevel FULL = new ServiceLevel("FULL");
    public static final ServiceLevel REGISTERED = new ServiceLevel("REGISTERED");
    public static final ServiceLevel TEST_DRIVE = new ServiceLevel("TEST_DRIVE");
    public static final ServiceLevel SYSTEM = new ServiceLevel("SYSTEM");
    public static final ServiceLevel DEFAULT = (ServiceLevel)defineDefault(FULL);

    public static ServiceLevel[] getValues() {
      return (ServiceLevel[])BbEnum.getValues(ServiceLevel.class);
    }

    public static ServiceLevel fromExternalString(String externalString) throws IllegalArgumentException {
      return (ServiceLevel)BbEnum.fromExternalString(externalString, ServiceLevel.class);
    }

    private ServiceLevel(String enumFieldName) {
      super(enumFieldName);
    }

  }



  /**
   * This is the BbEnum for NavStyle used in Classic and ultra
   *
   */
  public static final class NavStyle extends BbEnum {
    /** option */
    public static final NavStyle BUTTON = new NavStyle("BUTTON");

    /** default */
    public static final NavStyle TEXT = new NavStyle("TEXT");

    /** default value of the nav style  */
    public static final NavStyle DEFAULT = (NavStyle)defineDefault(TEXT);

    public static NavStyle[] getValues() {
      return (NavStyle[])BbEnum.getValues(NavStyle.class);
    }

    public static NavStyle fromExternalString(String externalString) throws IllegalArgumentException {
      return (NavStyle)BbEnum.fromExternalString(externalString, NavStyle.class);
    }

    private NavStyle(String enumFieldName) {
      super(enumFieldName);
    }

  }

  /**
   * Defines how the content nav links are displayed in Classic and Ultra
   *
   */
  public static final class ContentView extends BbEnum {
    public static final ContentView ICON_ONLY = new ContentView("ICON_ONLY");

    public static final ContentView TEXT_ONLY = new ContentView("TEXT_ONLY");

    public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");

    public static final ContentView DEFAULT = (ContentView)defineDefault(TEXT_ICON_ONLY);

    private ContentView(String enumContentView)
    {
      super(enumContentView);
    }

    public static ContentView[] getValues() {
      return (ContentView[])BbEnum.getValues(ContentView.class);
    }

    public static ContentView fromExternalString(String externalString) throws IllegalArgumentException {
      return (ContentView)BbEnum.fromExternalString(externalString, ContentView.class);
    }

  }

  /**
   * Assessment upgrade versions.
   */
  @Deprecated
  public enum AssessmentUpgradeVersion
  {
    KEYWORDS_TO_CATEGORY_UPGRADE(1L),
    MAXIMUM_UPGRADE_VALUE(0L)
    {
      @Override
      public long getValue()
      {
        // value of the entry preceding this one
        int totalEnums = AssessmentUpgradeVersion.values().length - 1;
        AssessmentUpgradeVersion[] values = AssessmentUpgradeVersion.values();
        return values[totalEnums - 1].getValue();
      }
    };

    private final long _value;

    AssessmentUpgradeVersion(long value)
    {
      _value = value;
    }

    public long getValue()
    {
      return _value;
    }
  }

  /**
   * Returns whether or not this is an organization, i.e. whether its
   * service level is COMMUNITY.
   *
   * @return Boolean
   */
  public boolean isOrganization() {
    // Only COMMUNITY counts as an organization; an unset level reads as FULL.
    boolean orgFlag = false;
    ServiceLevel serviceLevel = getServiceLevelType();
    if (serviceLevel == ServiceLevel.COMMUNITY) {
      orgFlag = true;
    }
    return orgFlag;
  }

  /**
   * Returns the type of enrollment required for this course.  The enrollment
   * type determines who may enroll in the course.
   *
   * @return enrollment type
   * @see #setEnrollmentType
   */
  public Enrollment getEnrollmentType()
  {
    return ((Enrollment)_bbAttributes.getBbEnum("EnrollmentType"));
  }

  /**
   * Sets the type of enrollment required for this course.  The enrollment
   * type determines who may enroll in the course.
   *
   * @param eEnrollmentType enrollment type
   * @see #getEnrollmentType
   */
  public void setEnrollmentType(Enrollment eEnrollmentType)
  {
    _bbAttributes.setBbEnum("EnrollmentType", eEnrollmentType);
  }

  /**
   * Returns whether or not this course is available.
   *
   * @return boolean
   * @see #setIsAvailable
   */
  @Override
  public boolean getIsAvailable()
  {
    return getIsAvailable(true);
  }

  /**
   * Returns whether or not this course is available.
   *
   * @param considerHonorTermAvailability whether or not the HonorTermAvailability setting should be considered
   * @return boolean
   * @see #setIsAvailable
   */
  public boolean getIsAvailable(boolean considerHonorTermAvailability)
  {
    // The term is loaded only when both flags hold, and then its availability replaces the
    // course's own flag entirely.
    Term term = null;

    if( considerHonorTermAvailability &&
        getHonorTermAvailability() &&
        null != (term = _getAssociatedTerm() ) )
    {
      return( term.getIsAvailable() );
    }

    // IsAvailable may be stored as null when Ultra UI is off; the safe getter turns that into a
    // primitive boolean.
    return (_bbAttributes.getSafeBoolean("IsAvailable"));
  }

  /**
   * Gets the associated Term, if one exists.
   *
   * @return The associated term or null if not set
   */
  private Term _getAssociatedTerm()
  {
    return TermManagerFactory.getInstance().loadTermByCourseId(getId());
  }

  /**
   * Sets whether or not this course is available.
   *
   * @param bIsAvailable whether or not course is available
   * @see #getIsAvailable
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Returns whether or not this course should be shown in the course
   * catalog.
   *
   * @return boolean
   * @see #setShowInCatalog
   */
  public boolean getShowInCatalog()
  {
    return (_bbAttributes.getSafeBoolean("ShowInCatalog"));
  }

  /**
   * Sets whether or not this course should be shown in the course catalog.
   *
   * @param bShowInCatalog whether or not course should be shown in the course
   *    catalog
   * @see #getShowInCatalog
   */
  public void setShowInCatalog(boolean bShowInCatalog)
  {
    _bbAttributes.setBoolean("ShowInCatalog", bShowInCatalog);
  }

  /**
   * Returns whether or not this course has a descrition page.
   *
   * @return boolean
   * @see #setHasDescriptionPage
   */
  public boolean getHasDescriptionPage()
  {
    return (_bbAttributes.getSafeBoolean("HasDescriptionPage"));
  }

  /**
   * Sets whether or not this course has an optional descrition page.
   *
   * @param bHasDescriptionPage whether or not this course has a description
   * @see #getHasDescriptionPage
   */
  public void setHasDescriptionPage(boolean bHasDescriptionPage)
  {
    _bbAttributes.setBoolean("HasDescriptionPage", bHasDescriptionPage);
  }

  /**
   * Returns the type of duration.  Refer to {@link Duration}
   *
   * @return duration type
   * @see #setDurationType
   */
  public Duration getDurationType() {
    return getDurationType(true);
  }

  /**
   * Returns the type of duration.  Refer to {@link Duration}
   *
   * @param considerTermDuration a boolean indicating whether or not the associated term's duration is returned when the
   * durationType is set to USE_TERM.
   * @return duration type
   * @see #setDurationType
   */
  public Duration getDurationType(boolean considerTermDuration) {
    return getDurationType(considerTermDuration, false);
  }

  /**
   * Returns the type of duration.  Refer to {@link Duration}
   *
   * @param considerTermDuration a boolean indicating whether or not the associated term's duration is returned when the
   * durationType is set to USE_TERM.
   * @param  ignoreRowStatus indicates whether or not the underlying term RowStatus should impact the return of the method.
   *
   * @return duration type
   * @see #setDurationType
   */
  private Duration getDurationType(boolean considerTermDuration, boolean ignoreRowStatus) {

    // Reads the raw stored value; a null is treated as CONTINUOUS before any term logic runs.
    Duration durationType = (Duration)_bbAttributes.getBbEnum("DurationType");

    if (null == durationType) durationType = Duration.DEFAULT;

    Term term = null;

    // The term is loaded only when the stored type is USE_TERM, so for any other stored type the
    // term branches below never fire and the stored type is returned.
    if (durationType.equals(Duration.USE_TERM)) {
      term = _getAssociatedTerm();
    }

    /*
     * Either a term duration is requested, which forces the return of the term's duration when one is associated, or
     * there is an associated term with a non-zero rowstatus and the ignoreRowStatus parameter isn't set
     */
    if ((considerTermDuration && null != term) ||
        (!ignoreRowStatus && !considerTermDuration && null != term && term.getRowStatus() != 0)) {
      if (term.getDuration().equals(Term.TermDuration.CONTINUOUS))
        return Duration.CONTINUOUS;
      if (term.getDuration().equals(Term.TermDuration.DATE_RANGE))
        return Duration.DATE_RANGE;
      if (term.getDuration().equals(Term.TermDuration.FIXED_NUM_DAYS))
        return Duration.FIXED_NUM_DAYS;
      // A term duration outside the three mapped values falls back to CONTINUOUS.
      return Duration.DEFAULT;
    }
    else if (considerTermDuration && durationType.equals(Duration.USE_TERM)) return Duration.DEFAULT;
    else return durationType;
  }

  /**
   * Sets the type of duration.
   *
   * @param eDurationType duration type
   * @see #getDurationType
   */
  public void setDurationType(Duration eDurationType)
  {
    _bbAttributes.setBbEnum("DurationType", eDurationType);
  }

  /**
   * Returns whether or not the course is locked out.
   *
   * @return boolean
   * @see #setIsLockedOut
   */
  public boolean getIsLockedOut()
  {
    return (_bbAttributes.getSafeBoolean("IsLockedOut"));
  }

  /**
   * Sets whether or not the course is presently locked out.
   *
   * @param bIsLockedOut whether or not the course is locked out
   * @see #getIsLockedOut
   */
  public void setIsLockedOut(boolean bIsLockedOut)
  {
    _bbAttributes.setBoolean("IsLockedOut", bIsLockedOut);
  }

  /**
   * Returns pace type of course: instructor-paced, self-paced.
   *
   * @return pace type
   * @see #setPaceType
   */
  public Pace getPaceType()
  {
    return ((Pace)_bbAttributes.getBbEnum("PaceType"));
  }

  /**
   * Sets pace type of course: instructor-paced, self-paced.
   *
   * @param ePaceType pace type
   * @see #getPaceType
   */
  public void setPaceType(Pace ePaceType)
  {
    _bbAttributes.setBbEnum("PaceType", ePaceType);
  }

  /**
   * Returns service level type of course: full, community, etc.
   *
   * @return service level type
   * @see #setServiceLevelType
   */
  public ServiceLevel getServiceLevelType()
  {
    // An unset level is read as FULL.
    ServiceLevel serviceLevel = ((ServiceLevel)_bbAttributes.getBbEnum("ServiceLevelType"));

    /* always return a value */
    if (null == serviceLevel) {
      serviceLevel = ServiceLevel.DEFAULT;
    }

    return (serviceLevel);
  }

  /**
   * Sets service level type of course: full, community, etc.
   *
   * @param eServiceLevelType service level type
   * @see #getServiceLevelType
   */
  public void setServiceLevelType(ServiceLevel eServiceLevelType)
  {
    _bbAttributes.setBbEnum("ServiceLevelType", eServiceLevelType);
  }

  /**
   * Returns whether or not guest users are allowed access to this course.
   *
   * @return boolean
   * @see #setAllowGuests
   */
  public boolean getAllowGuests()
  {
    return (_bbAttributes.getSafeBoolean("AllowGuests"));
  }

  /**
   * Sets whether or not guest users are allowed access to this course.
   *
   * @param bAllowGuests whether or not guest users are allowed access to the
   *    course
   * @see #getAllowGuests
   */
  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  /**
   * Returns the absolute maximum number of users who may be enrolled into a course.
   *
   * @return the absolute limit
   * @see #setAbsoluteLimit
   * @see #getSoftLimit
   */
  public long getAbsoluteLimit()
  {
    return (_bbAttributes.getSafeLong("AbsoluteLimit"));
  }

  /**
   * Sets the absolute maximum number of users who may be enrolled into a course.
   *
   * @param lAbsoluteLimit the absolute limit
   * @see #getAbsoluteLimit
   * @see #getSoftLimit
   */
  public void setAbsoluteLimit(long lAbsoluteLimit)
  {
    _bbAttributes.setLong("AbsoluteLimit", lAbsoluteLimit);
  }

  /**
   * Returns the soft maximum number of users who may be enrolled into a course.
   *
   * @return the soft limit
   * @see #setSoftLimit
   * @see #getAbsoluteLimit
   */
  public long getSoftLimit()
  {
    return (_bbAttributes.getSafeLong("SoftLimit"));
  }

  /**
   * Sets the soft maximum number of users who may be enrolled into a course.
   *
   * @param lSoftLimit the soft limit
   * @see #getSoftLimit
   * @see #getAbsoluteLimit
   */
  public void setSoftLimit(long lSoftLimit)
  {
    _bbAttributes.setLong("SoftLimit", lSoftLimit);
  }


  /**
   * Returns the limit for total file size for uploads to a course.
   * @return the maximum number of bytes that can be uploaded to a course
   */
  public long getUploadLimit()
  {

    // Unlike most getters, this uses the plain getLong.
    return (_bbAttributes.getLong("UploadLimit"));
  }

  /**
   * Sets the limit for total file size for uploads to a course.
   * @param lUploadLimit the maximum number of bytes that can be uploaded to the course
   *
   */
  public void setUploadLimit(long lUploadLimit)
  {
    _bbAttributes.setLong("UploadLimit", lUploadLimit);
  }

  /**
   * Returns the textual course identifier.
   *
   * @return course id
   * @see #setCourseId
   */
  @Length(max = 100, message = "course.validation.column.courseid.length")
  public String getCourseId()
  {
    return (_bbAttributes.getSafeString("CourseId"));
  }

  /**
   * Sets the textual identifier for this course.
   *
   * @param strCourseId course id
   * @see #getCourseId
   */
  public void setCourseId(String strCourseId)
  {
    _bbAttributes.setString("CourseId", strCourseId);
  }

  /**
   * Returns the title (name/description) of this course.
   *
   * @return title
   * @see #setTitle
   */
  @Length(max = 333, message = "course.validation.column.title.length")
  public String getTitle()
  {
    return (_bbAttributes.getSafeString("Title"));
  }

  /**
   * Sets the title (name/description) of this course.
   *
   * @param strTitle title
   * @see #getTitle
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Returns the start date of this course.  The use of this date depends on
   * the type of duration.
   *
   * @return start date
   * @see #getDurationType
   * @see #setStartDate
   */
  public Calendar getStartDate() {
    return getStartDate(true);
  }

  /**
   * Returns the start date of this course.  The use of this date depends on
   * the type of duration.  If this course's duration type is USE_TERM and it is
   * associated to a term, this will retrieve the relevant terms date.
   *
   * @param considerTermDuration a boolean indicating whether or not the term's start date is returned when the
   *    durationType is set to USE_TERM
   * @return start date
   * @see #getDurationType
   * @see #setStartDate
   */
  public Calendar getStartDate(boolean considerTermDuration)
  {

    // Passing false, true yields the stored type, USE_TERM included, with no row status override,
    // so this test sees the raw setting. If no term is found, the course's own start date is used.
    if (considerTermDuration && getDurationType(false, true).equals(Duration.USE_TERM)) {
      Term term;
      if (null != (term = _getAssociatedTerm())) {
        return (term.getStartDate());
      }
    }

    return (_bbAttributes.getCalendar("StartDate"));
  }

  /**
   * Sets the start date of this course.  The use of this date depends on the
   * type of duration.
   *
   * @param cStartDate start date
   * @see #getDurationType
   * @see #getStartDate
   */
  public void setStartDate(Calendar cStartDate)
  {
    _bbAttributes.setCalendar("StartDate", cStartDate);
  }

  /**
   * Returns the created date
   *
   * @return created date
   * @see #setCreatedDate
   */
  @Override
  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar("createdDate");
  }

  /**
   * Sets the created date
   *
   * @param cDate created date
   * @see #getCreatedDate
   */
  @Override
  public void setCreatedDate(Calendar cDate)
  {
    _bbAttributes.setCalendar("createdDate", cDate);
  }

  /**
   * Returns the end date of this course.  The use of this date depends on
   * the type of duration.
   *
   * @return end date
   * @see #getDurationType
   * @see #setEndDate
   */
  public Calendar getEndDate() {
    return getEndDate(true);
  }

  /**
   * Returns the end date of this course.  The use of this date depends on
   * the type of duration.  If this course's duration type is USE_TERM and it is
   * associated to a term, this will retrieve the relevant terms date.
   *
   * @param considerTermDuration a boolean indicating whether or not the term's end date is returned when the
   * durationType is set to USE_TERM
   *
   * @return end date
   * @see #getDurationType
   * @see #setEndDate
   */
  public Calendar getEndDate(boolean considerTermDuration)
  {

    // Same test as getStartDate: the term's end date wins only for USE_TERM with a loaded term.
    if (considerTermDuration && getDurationType(false, true).equals(Duration.USE_TERM)) {
      Term term;
      if (null != (term = _getAssociatedTerm())) {
        return (term.getEndDate());
      }
    }

    return (_bbAttributes.getCalendar("EndDate"));
  }

  /**
   * Sets the end date of this course.  The use of this date depends on the
   * type of duration.
   *
   * @param cEndDate end date
   * @see #getDurationType
   * @see #getEndDate
   */
  public void setEndDate(Calendar cEndDate)
  {
    _bbAttributes.setCalendar("EndDate", cEndDate);
  }

  /**
   * Returns the enrollment start date of this course.
   *
   * @return enrollment start date
   * @see #setEnrollmentStartDate
   */
  public Calendar getEnrollmentStartDate()
  {
    return (_bbAttributes.getCalendar("EnrollmentStartDate"));
  }

  /**
   * Sets the enrollment start date of this course.
   *
   * @param cEnrollmentStartDate enrollment start date
   * @see #getEnrollmentStartDate
   */
  public void setEnrollmentStartDate(Calendar cEnrollmentStartDate)
  {
    _bbAttributes.setCalendar("EnrollmentStartDate", cEnrollmentStartDate);
  }

  /**
   * Returns the enrollment end date of this course.
   *
   * @return enrollment end date
   * @see #setEnrollmentEndDate
   */
  public Calendar getEnrollmentEndDate()
  {
    return (_bbAttributes.getCalendar("EnrollmentEndDate"));
  }

  /**
   * Sets the enrollment end date of this course.
   *
   * @param cEnrollmentEndDate enrollment end date
   * @see #getEnrollmentEndDate
   */
  public void setEnrollmentEndDate(Calendar cEnrollmentEndDate)
  {
    _bbAttributes.setCalendar("EnrollmentEndDate", cEnrollmentEndDate);
  }

  /**
   * Returns the number of days of use for this course.
   *
   * @return number of days of use
   * @see #setNumDaysOfUse
   */
  public int getNumDaysOfUse() {
    return getNumDaysOfUse(true);
  }


  /**
   * Returns the number of days of use for this course.  If this course's duration
   * type is USE_TERM and it is associated to a term, the term's days of use are returned.
   *
   * @param considerTermDuration  a boolean indicating whether or not the term's days of use are returned when the
   * durationType is set to USE_TERM
   * @return number of days of use
   * @see #setNumDaysOfUse
   */
  public int getNumDaysOfUse(boolean considerTermDuration)
  {

    // Same term override as the start and end dates; otherwise an unset value reads through
    // getSafeInteger.
    if (considerTermDuration && getDurationType(false, true).equals(Duration.USE_TERM)) {
      Term term;
      if (null != (term = _getAssociatedTerm())) {
        return (term.getDaysOfUse());
      }
    }

    return (_bbAttributes.getSafeInteger("NumDaysOfUse"));
  }

  /**
   * Sets the number of days of use for this course.
   *
   * @param nNumDaysOfUse number of days of use
   * @see #getNumDaysOfUse
   */
  public void setNumDaysOfUse(int nNumDaysOfUse)
  {
    _bbAttributes.setInteger("NumDaysOfUse", nNumDaysOfUse);
  }

  /**
   * Returns the fee associated with this course.
   *
   * @return fee
   * @see #setFee
   */
  public float getFee()
  {
    return (_bbAttributes.getSafeFloat("Fee"));
  }

  /**
   * Sets the fee associated with this course.
   *
   * @param fFee fee
   * @see #getFee
   */
  public void setFee(float fFee)
  {
    _bbAttributes.setFloat("Fee", fFee);
  }

  /**
   * Returns the access code the user must provide in order to enroll in
   * this course.
   *
   * @return enrollment access code
   * @see #setEnrollmentAccessCode
   */
  @Length(max = 50, message = "course.validation.column.enrollment.access.code.length")
  public String getEnrollmentAccessCode()
  {
    return (_bbAttributes.getSafeString("EnrollmentAccessCode"));
  }

  /**
   * Sets the access code the user must provide in order to enroll in
   * this course.
   *
   * @param strEnrollmentAccessCode enrollment access code
   * @see #getEnrollmentAccessCode
   */
  public void setEnrollmentAccessCode(String strEnrollmentAccessCode)
  {
    _bbAttributes.setString("EnrollmentAccessCode", strEnrollmentAccessCode);
  }

  /**
   * Returns the banner image file for this course.
   *
   * @return banner image file
   * @see #setBannerImageFile
   */
  @Length(max = 100, message = "course.validation.column.banner.image.file.length")
  public BbFile getBannerImageFile()
  {
    return ((BbFile)_bbAttributes.getObject("BannerImageFile"));
  }

  /**
   * Sets the banner image file for this course.
   *
   * @param bannerImageFile banner image file
   * @see #getBannerImageFile
   */
  public void setBannerImageFile(BbFile bannerImageFile)
  {
    _bbAttributes.setObject("BannerImageFile", bannerImageFile);
  }

  /**
   * Returns the alternate text representation of the banner image,
   * used in accessibility contexts.
   *
   * @return string
   * @see #setBannerAltText
   */
  @Length(max = 100, message = "course.validation.column.banner.alt.length")
  public String getBannerAltText()
  {
    return _bbAttributes.getSafeString("BannerAltText");
  }

  /**
   * Sets the alternate text representation of the banner image,
   * used in accessibility contexts.
   *
   * @param bannerAltText string
   * @see #getBannerAltText
   */
  public void setBannerAltText(String bannerAltText)
  {
    _bbAttributes.setString("BannerAltText", bannerAltText);
  }

  /**
   * Returns the name of the institution for this course.
   *
   * @return string
   * @see #setInstitutionName
   */
  @Length(max = 255, message = "course.validation.column.institution.name.length")
  public String getInstitutionName()
  {
    return (_bbAttributes.getSafeString("InstitutionName"));
  }

  /**
   * Sets the name of the institution for this course.
   *
   * @param strInstitutionName string
   * @see #getInstitutionName
   */
  public void setInstitutionName(String strInstitutionName)
  {
    _bbAttributes.setString("InstitutionName", strInstitutionName);
  }

  /**
   * Returns the descriptive text for this course.
   *
   * @return description
   * @see #setDescription
   */
  public String getDescription()
  {
    return (_bbAttributes.getSafeString("Description"));
  }

  /**
   * Sets the descriptive text for this course.
   *
   * @param strDescription description
   * @see #getDescription
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * Returns the locale Id that is currently set for this course.
   *
   * @return locale Id
   */
  @Length(max = 20, message = "course.validation.column.locale.length")
  public String getLocale()
  {
    // Returns null when unset, unlike the safe string getters.
    return (_bbAttributes.getString("Locale"));
  }

  /**
   * Sets the locale for this course.  A locale containing "_" is normalized
   * to a lower-case language and an upper-case country.
   *
   * @param strLocale locale Id
   */
  public void setLocale(String strLocale)
  {
    // Only locales with an underscore are rewritten. For example, "EN_us" becomes "en_US", and
    // "en_us_Latn_x" becomes "en_US_Latn_x", where everything after the second underscore is kept
    // as typed.
    if (strLocale != null && strLocale.contains("_")) {
      StringTokenizer tkn = new StringTokenizer(strLocale, "_");
      String lang = tkn.nextToken().toLowerCase();
      // A value with one underscore but nothing after it, such as "en_", has no second token, and
      // nextToken throws here.
      String country = tkn.nextToken().toUpperCase();
      String subTag = null;
      int subTagIndex = -1;
      if (tkn.hasMoreTokens()) {
        subTag = tkn.nextToken();
        // The third token is found by indexOf on the whole string, so it is the first place that
        // text appears. If it also occurs earlier, as with "ab_ab_ab", the suffix starts too
        // early.
        subTagIndex = strLocale.indexOf(subTag);
        subTag = strLocale.substring(subTagIndex, strLocale.length());
      }
      strLocale = lang + "_" + country;
      if (subTag != null) {
        strLocale += "_" + subTag;
      }
    }
    _bbAttributes.setString("Locale", strLocale);
  }

  /**
   * Returns whether or not the locale is enforced for this course.
   *
   * @return boolean
   * @see #setIsLocaleEnforced
   */
  public boolean getIsLocaleEnforced()
  {
    return (_bbAttributes.getSafeBoolean("IsLocaleEnforced"));
  }

  /**
   * Sets whether or not the locale for this course is enforced.
   *
   * @param bIsEnforced boolean
   * @see #getIsLocaleEnforced
   */
  public void setIsLocaleEnforced(boolean bIsEnforced)
  {
    _bbAttributes.setBoolean("IsLocaleEnforced", bIsEnforced);
  }

  /**
   * Returns the Allow Observers flag for this course.
   *
   * @return Boolean
   */
  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean("AllowObservers");
  }

  /**
   * Sets the Allow Observers flag for this course.
   * @param bAllowObservers boolean
   */
  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  /**
   * Returns the Default Content View setting for this course.
   *
   * @return ContentView
   */
  public ContentView getDefaultViewContent()
  {
    return (ContentView)_bbAttributes.getBbEnum("DefaultContentView");
  }

  /**
   * Sets the Default Content View for this course.
   *
   * @param eViewContent ContentView
   * @see #getDefaultViewContent
   */
  public void setDefaultViewContent(ContentView eViewContent)
  {
    _bbAttributes.setBbEnum("DefaultContentView", eViewContent);
  }

  /**
   * Returns the navigation style for this course.
   *
   * @return navigation style
   * @see #setNavStyle
   */
  public NavStyle getNavStyle()
  {
    return ((NavStyle)_bbAttributes.getBbEnum("NavStyle"));
  }

  /**
   * Sets the navigation style for this course.
   *
   * @param eNavStyle navigation style
   * @see #getNavStyle
   */
  public void setNavStyle(NavStyle eNavStyle)
  {
    _bbAttributes.setBbEnum("NavStyle", eNavStyle);
  }

  /**
   * Returns the CSS colors for the foreground part of the navigation.
   *
   * @return CSS color, e.g. "#00FFFF"
   * @see #setNavColorFg
   */
  @Length(max = 20, message = "course.validation.column.fgcolor.length")
  public String getNavColorFg()
  {
    return (_bbAttributes.getSafeString("NavColorFg"));
  }

  /**
   * Sets the CSS colors for foreground part of the navigation.
   *
   * @param strNavColorFg CSS color, e.g. "#00FFFF"
   * @see #getNavColorFg
   */
  public void setNavColorFg(String strNavColorFg)
  {
    _bbAttributes.setString("NavColorFg", strNavColorFg);
  }

  /**
   * Returns the CSS colors for the background part of the navigation.
   *
   * @return CSS color, e.g. "#FFFFFF"
   * @see #setNavColorBg
   */
  @Length(max = 20, message = "course.validation.column.bgcolor.length")
  public String getNavColorBg()
  {
    return (_bbAttributes.getSafeString("NavColorBg"));
  }

  /**
   * Sets the CSS colors for the background part of the navigation.
   *
   * @param strNavColorBg CSS color, e.g. "#FFFFFF"
   * @see #getNavColorBg
   */
  public void setNavColorBg(String strNavColorBg)
  {
    _bbAttributes.setString("NavColorBg", strNavColorBg);
  }

  /**
   * Returns whether the navigation menu may be collapsed.
   *
   * @return boolean
   * @see #setIsNavCollapsible
   */
  public boolean getIsNavCollapsible()
  {
    return (_bbAttributes.getSafeBoolean("IsNavCollapsible"));
  }

  /**
   * Sets whether the navigation menu may be collapsed.
   *
   * @param bIsNavCollapsible boolean
   * @see #getIsNavCollapsible
   */
  public void setIsNavCollapsible(boolean bIsNavCollapsible)
  {
    _bbAttributes.setBoolean("IsNavCollapsible", bIsNavCollapsible);
  }

  /**
   * Returns the button style for this course.
   *
   * @return button style
   */
  public ButtonStyle getButtonStyle()
  {
    return ((ButtonStyle)_bbAttributes.getBbObject("ButtonStyle"));
  }

  /**
   * Sets the button style for this course.
   *
   * @param bstyle button style
   */
  public void setButtonStyle(ButtonStyle bstyle)
  {
    // A null style clears the id to UNSET_ID so the id and the object stay consistent.
    if (bstyle != null)
      setButtonStyleId(bstyle.getId());
    else
      setButtonStyleId(Id.UNSET_ID);

    _bbAttributes.setBbObject("ButtonStyle", bstyle);
  }

  /**
   * Returns the cartridge for this course.
   *
   * @return cartridge
   */
  public Cartridge getCartridge()
  {
    return ((Cartridge)_bbAttributes.getBbObject("Cartridge"));
  }

  /**
   * Sets the cartridge for this course.
   *
   * @param cartridge cartridge for this course
   */
  public void setCartridge(Cartridge cartridge)
  {
    // Keeps the cartridge id in step with the object; null clears it.
    if (cartridge != null)
      setCartridgeId(cartridge.getId());
    else
      setCartridgeId(Id.UNSET_ID);

    _bbAttributes.setBbObject("Cartridge", cartridge);
  }

  /**
   * Returns the classification for this course.
   *
   * @return classification
   */
  public Classification getClassification()
  {
    return ((Classification)_bbAttributes.getBbObject("Classification"));
  }

  /**
   * Sets the classification for this course and the associated classification Id.
   *
   * @param classif classification, or null to unset
   */
  public void setClassification(Classification classif)
  {
    // Keeps the classification id in step with the object; null clears it.
    if (classif != null)
      setClassificationId(classif.getId());
    else
      setClassificationId(Id.UNSET_ID);

    _bbAttributes.setBbObject("Classification", classif);
  }

  /**
   * Returns the registry for this course.
   *
   * @return Registry registry
   */
  public Registry getRegistry()
  {
    return ((Registry)_bbAttributes.getObject("Registry"));
  }

  /**
   * Sets the registry for this course.
   *
   * @param reg registry
   */
  public void setRegistry(Registry reg)
  {
    _bbAttributes.setObject("Registry", reg);
  }

  /**
   * Returns the data type descriptor for this class.
   *
   * @return DataType
   */
  @Override
  public DataType getDataType()
  {
    return (DATA_TYPE);
  }


  /**
   * Returns the assessmet upgrade version
   * @return assessment upgrade version
   */
  public long getAssessmentUpgradeVersion()
  {
    return (_bbAttributes.getSafeLong("AsmtUpgradeVersion"));
  }


  /**
   * Returns the assessmet upgrade flags
   * @return assessment upgrade flags
   */
  public long getAssessmentUpgradeFlags()
  {
    return (_bbAttributes.getSafeLong("AsmtUpgradeFlags"));
  }

  /**
   * Indicates whether or not to ignore the system level for Ultra view.
   * @return true if system-level Ultra setting should be ignored.
   */
  public boolean isIgnoreSystemUltraSetting()
  {
    return _isIgnoreSystemUltraSetting;
  }

  /**
   * Set whether or not to ignore the system level for Ultra view.
   *
   * @param shouldIgnore Whether or not to ignore system-level Ultra setting.
   */
  public void setIgnoreSystemUltraSetting(boolean shouldIgnore)
  {
    _isIgnoreSystemUltraSetting = shouldIgnore;
  }

  /**
   * Indicates it this course is a parent in CourseCourse hierarchy.
   * @return true if this course has registered child(ren).
   */
  public boolean isParent()
  {
    initIsParent();
    return _isParentCourseFlag;
  }

  /**
   * Initializes the _isParentCourseFlag
   */
  private void initIsParent()
  {
    // Looked up once per instance and cached in a transient field. A persistence failure caches
    // false, so the check is not retried.
    if (_isParentCourseFlag == null)
    {
      try
      {
        final List<CourseCourse> children = CourseCourseDbLoader.Default.getInstance().loadByParentId(getId());
        _isParentCourseFlag = CollectionUtils.notEmpty(children);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed checking if course " + getId() + " has children", e);
        _isParentCourseFlag = false;
      }
    }
  }

  /**
   * Indicates it this course is a child in CourseCourse hierarchy.
   * @return true if this course has registered parents.
   */
  public boolean isChild()
  {
    initIsChildAndParentId();
    return _isChildCourseFlag;
  }

  /**
   * @return Parent course Id if this course is child in CourseCourse hierarchy.
   */
  public Id getParentId()
  {
    initIsChildAndParentId();
    return _parentId;
  }

  /**
   * Initializes _isChildCourseFlag and _parentId fields
   */
  private void initIsChildAndParentId()
  {
    // Cached like the parent flag. _parentId stays null when the course is not a child, or after
    // deserialization until this runs again.
    if (_isChildCourseFlag == null)
    {
      final CourseCourse courseCourse = loadParentCourse();
      // A returned link without a valid id counts as not a child.
      _isChildCourseFlag = courseCourse != null && Id.isValid(courseCourse.getId());
      if (_isChildCourseFlag)
      {
        _parentId = courseCourse.getParentCourseId();
      }
    }
  }
  /**
   * Load parent CourseCourse
   * @return Parent CourseCourse
   */
  private CourseCourse loadParentCourse()
  {
    try
    {
      return CourseCourseDbLoader.Default.getInstance().loadParent(getId());
    }
    catch (KeyNotFoundException e)
    {
      // A missing parent row is the normal case for a course with no parent, so it is not logged.
      return null;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load parent course for " + getId(), e);
      return null;
    }
  }

  /**
   * Sets the assessment upgrade version
   * @param version assessment upgrade version
   */
  public void setAssessmentUpgradeVersion(long version)
  {
    _bbAttributes.setLong("AsmtUpgradeVersion",  version);
  }

  /**
   * Sets the assessmet upgrade flags
   * @param flags assessment upgrade flags
   */
  public void setAssessmentUpgradeFlags(long flags)
  {
    _bbAttributes.setLong("AsmtUpgradeFlags",  flags);
  }

  /**
   * Validates a Course object prior to creation or update.  This
   * performs basic validation but does not guarantee that the data object can
   * be created or updated.
   *
   * @throws ValidationException
   *          if the data object cannot be created or updated with the
   *          data it contains.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Warnings are collected so all problems are reported together, and the exception is thrown
    // only at the end.
    ValidationException ve = new ValidationException();

    // extended validation checks
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

    String strCourseId = getCourseId();
    if (strCourseId == null || strCourseId.length() == 0)
    {
      ve.addWarning(
        new ValidationWarning("Required field not set",
        "CourseId value must be set."));
    }
    else 
    {
      // Check only if CourseId is not blank.
      Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(strCourseId);
      // find() is used, so any match anywhere in the id is rejected. The message lists the allowed
      // characters.
      if(matcher.find())
        ve.addWarning(
            new ValidationWarning("Invalid value provided",
            "CourseId can only contain the characters a-z, A-Z, 0-9, dot (\".\"), dash (\"-\"), and underscore (\"_\")."));
    }   

    if (StringUtil.isEmpty(getTitle()))
    {
      ve.addWarning(
        new ValidationWarning("Required field not set",
        "Course name value must be set and not be blank."));
    }

    //If this is an Organization, it can only be Classic
    if (isOrganization() && getUltraStatus() != UltraStatus.CLASSIC_DECIDED)
    {
      ve.addWarning(
        new ValidationWarning("Invalid value provided",
        "Organizations may only use Classic ultraStatus"));
    }

    //set a default Data Source Id if one isn't set
    Id dsId = getDataSourceId();
    if (!Id.isValid(dsId)) {
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }

    if (ve.getWarnings().size() > 0) {
      throw ve;
    }
  }

  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("course");

  }

  /**
   * True if the associated term's availability overrides the availability of the course.
   *
   * @return true if the associated term's availability overrides the availability of the course.
   */
  public boolean getHonorTermAvailability() {
    return _bbAttributes.getSafeBoolean("HonorTermAvailablity");
  }

  /**
   * Returns the display title of a course enrollment.
   *
   * Only when this course is the course in the current context is the enrolled
   * child course looked up; otherwise the course's own title is returned.
   *
   * @return String
   */
  public String getDisplayTitle()
  {
    String courseTitle = getTitle();
    final Context ctx = ContextManagerFactory.getInstance().getContext();
   
    // Only the course in the current context is resolved to a child title; other courses return
    // their own title without any lookup.
    if (getId().equals(ctx.getCourseId()))
    {
      CourseMembership cm = ctx.getCourseMembership();
      try
      {
        // The context membership is preferred, and the database is queried only when the context
        // has none.
        if (cm == null)
        {
          cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(getId(), ctx.getUserId());
        }
        if (cm != null)
        {
          final Id childCourseId = cm.getChildCourseId();
          if (Id.isValid(childCourseId) && RoleUtil.shouldSeeActualEnrolledCourseName(cm.getRole()))
          {
            final Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
            courseTitle = childCourse.getTitle();
          }
        }
        else if (ObserverUtil.isObserver(ctx.getUser()) && CourseCourseManagerFactory.getInstance().isCourseCrossListed(
            this.getId()))
        {
          final CourseMembership obsMembership = ObserverUtil.loadObservedUserMembershipInContext();
          if (obsMembership != null)
          {
            Id childCourseId = obsMembership.getChildCourseId();
            if (Id.isValid(childCourseId))
            {
              final Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
              courseTitle = childCourse.getTitle();
            }
          }
        }
      }
      catch (Exception e)
      {
        courseTitle = getTitle();
      }
    }
    return courseTitle;
  }

  /**
   * Sets whether the associated term's availability overrides the availability of the course.
   *
   * @param bHonorTermAvailability true to let the term override the availability of the course
   */
  public void setHonorTermAvailability(boolean bHonorTermAvailability) {
    _bbAttributes.setBoolean("HonorTermAvailablity", bHonorTermAvailability);
  }


  /**
   * Returns the import task Id associated with this course.
   *
   * @return Id
   * @see #setImportTaskId
   */
  public Id getImportTaskId()
  {
    return _bbAttributes.getSafeId("ImportTaskId");
  }

  /**
   * Sets the import task Id for this course.
   *
   * @param importTaskId
   * @see #getImportTaskId
   */
  public void setImportTaskId(Id importTaskId)
  {
    _bbAttributes.setId("ImportTaskId", importTaskId);
  }

  /**
   * Returns the convert task Id associated with this course.
   *
   * @return Id
   * @see #setConvertTaskId
   */
  public Id getConvertTaskId()
  {
    return _bbAttributes.getSafeId("ConvertTaskId");
  }

  /**
   * Sets the convert task Id for this course.
   *
   * @param convertTaskId
   * @see #getConvertTaskId
   */
  public void setConvertTaskId(Id convertTaskId)
  {
    _bbAttributes.setId("ConvertTaskId", convertTaskId);
  }

  @Override
  public String getRawUuid()
  {
    // The stored value, possibly null. getUuid goes through the persister instead.
    return _bbAttributes.getString("Uuid");
  }

  @Override
  public String getUuid()
  {
    return UniversallyIdentifiableUtil.getUuid(this,UUID_PERSISTER);
  }

  @Override
  public void setUuid(String strUuid)
  {
    // The value is passed through UniversallyIdentifiableUtil before storing, so the stored value
    // can differ from the argument.
    _bbAttributes.setString("Uuid", UniversallyIdentifiableUtil.getUuidToSet(this,strUuid));
  }

  /**
   * Returns the Uuid of the course we're copying from
   * @return null if no copy is taking place.
   */
  public String getCopyFromUuid()
  {
    return _bbAttributes.getString("CopyFromUuid");
  }

  public void setCopyFromUuid(String srcUuid)
  {
    _bbAttributes.setString("CopyFromUuid", srcUuid);
  }

  public CourseViewOption getCourseViewOption()
  {
    final CourseViewOption courseViewOption = (CourseViewOption)_bbAttributes.getBbEnum("CourseViewOption");
    // An unset option follows the system setting: INSTRUCTOR_CHOICE when Ultra UI is on,
    // CHOOSE_CLASSIC otherwise.
    if (courseViewOption == null)
    {
      //Current behavior if CourseViewOption is not set
      if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
      {
        return CourseViewOption.INSTRUCTOR_CHOICE;
      }
      else
      {
        return CourseViewOption.CHOOSE_CLASSIC;
      }
    }
    else
    {
      return courseViewOption;
    }
  }

  public void setCourseViewOption(CourseViewOption courseViewOption)
  {
    _bbAttributes.setBbEnum("CourseViewOption", courseViewOption);
  }

  /**
   * Never returns null: an unset status reads as CLASSIC_DECIDED, which also drives the
   * organization check in validate.
   */
  public UltraStatus getUltraStatus()
  {
    // current value on the course, defaulting to classic when unset
    final UltraStatus ultraStatus = (UltraStatus)_bbAttributes.getBbEnum("UltraStatus");
    
    return ultraStatus != null ? ultraStatus : UltraStatus.CLASSIC_DECIDED;
  }

  /**
   * Records the status held before the first real change so callers can compare old and new;
   * setting the same value again leaves the record untouched. Because getUltraStatus defaults to
   * CLASSIC_DECIDED, the first set on a fresh course compares against that default, so setting
   * CLASSIC_DECIDED records nothing while any other value records CLASSIC_DECIDED.
   */
  public void setUltraStatus(UltraStatus ultraStatus)
  {
    final UltraStatus origStatus = getUltraStatus();
    // Only overwritten on a change, so after CLASSIC to ULTRA to UNDECIDED the recorded original
    // is ULTRA, the value before the latest change, not CLASSIC.
    if (!origStatus.equals(ultraStatus)) _originalUltraStatusIfChanged = origStatus;
    _bbAttributes.setBbEnum("UltraStatus", ultraStatus);
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * availability.
   */
  public static final ListFilter createAvailabilityFilter(final boolean targetAvailability)
  {
    // The filter calls getIsAvailable reflectively, so term availability is honored for each
    // course.
    return new GenericFieldFilter("getIsAvailable", Course.class, targetAvailability,
        ListFilter.Comparison.EQUALS);
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * observer access setting.
   */
  public static final ListFilter createObserverAccessFilter(final boolean targetAllow)
  {
    return new GenericFieldFilter("getAllowObservers", Course.class, targetAllow,
        ListFilter.Comparison.EQUALS);
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * Service Level.
   */
  public static final ListFilter createServiceLevelFilter(final ServiceLevel targetServiceLevel)
  {
    return new GenericFieldFilter("getServiceLevelType", Course.class, targetServiceLevel,
        ListFilter.Comparison.EQUALS);
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * membership role
   */
  public static final ListFilter createMembershipRoleFilter(
    final List<CourseMembership> membershipList,
    final CourseMembership.Role targetRole)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role _targetRole  = targetRole;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        // Only the first membership for the course decides the result; a course with no membership
        // is filtered out.
        for (int i = 0; i < _membershipList.size(); i++) {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId())) {
            return StringUtil.isEqual(member.getRole().getIdentifier(),
                _targetRole.getIdentifier());
          }
        }
        return false;
      }
    };
  }

  /**
   * Returns an ODM filter that excludes courses in which a membership has
   * one of the given roles
   */
  public static final ListFilter createMembershipRoleFilter(
    final List<CourseMembership> membershipList,
    final CourseMembership.Role[] targetRoles)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role[] _targetRoles  = targetRoles;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        // Every membership for the course is checked. A match on any target role excludes the
        // course, and courses with no membership pass.
        for (int i = 0; i < _membershipList.size(); i++) {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            for (CourseMembership.Role role : _targetRoles)
            {
              if (StringUtil.isEqual(member.getRole().getIdentifier(),
                  role.getIdentifier()))
              {
                return false;
              }
            }
          }
        }
        return true;
      }
    };
  }

    /**
     * Returns an ODM filter for filtering out courses based on their
     * membership availability
     */
    public static final ListFilter createMembershipAvailabilityFilter(
        final List<CourseMembership> membershipList)
    {
      final List<CourseMembership> _membershipList = membershipList;

      return new ListFilter()
      {
        @Override
        public boolean passesFilter(Object obj)
        {
          Course course = (Course) obj;
          CourseMembership member = null;
          for (int i = 0; i < _membershipList.size(); i++)
          {
            member = _membershipList.get(i);
            if (course.getId().equals(member.getCourseId()))
            {
              // The first matching membership's availability decides; a course with no membership
              // is excluded.
              return member.getIsAvailable();
            }
          }
          return false;
        }
      };
    }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * membership role and availability
   */
  public static final ListFilter createMembershipRoleFilter(
    final List<CourseMembership> membershipList,
    final CourseMembership.Role targetRole,
    final boolean bIsAvailable)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final CourseMembership.Role _targetRole  = targetRole;
    final boolean _bIsAvailable  = bIsAvailable;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for (int i = 0; i < _membershipList.size(); i++) {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId())) {
            // Both role and availability must match on the first membership for the course.
            return StringUtil.isEqual(member.getRole().getIdentifier(),
                _targetRole.getIdentifier()) && _bIsAvailable == member.getIsAvailable();
            }
        }
        return false;
      }
    };
  }

  /**
   * Returns an ODM filter that passes courses in which the matching membership's
   * role acts as instructor and whose availability matches.
   * @param membershipList membership list
   * @param bIsAvailable membership availablity
   * @return A filter
   */
  public static final ListFilter createActAsInstructorRoleFilter(
    final List<CourseMembership> membershipList,
    final boolean bIsAvailable)
  {
    final List<CourseMembership> _membershipList = membershipList;
    final boolean _bIsAvailable  = bIsAvailable;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        for (CourseMembership member : _membershipList) {
          if (course.getId().equals(member.getCourseId())) {
            try {
              // A role lookup per matching course. Any failure excludes the course rather than
              // aborting the filtering.
              final CourseRole role = CourseRoleDbLoader.Default.getInstance()
                  .loadByCourseRole(member.getRole());

              return role.isActAsInstructor() && _bIsAvailable == member.getIsAvailable();
            } catch(Exception e) {
              return false;
            }
          }
        }
        return false;
      }
    };
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * Direct enrollment.
   */
  public static final ListFilter createDirectEnrollmentFilter(
      final List<CourseMembership> membershipList)
    {
      final List<CourseMembership> _membershipList = membershipList;

      return new ListFilter()
      {
        @Override
        public boolean passesFilter(Object obj)
        {
          Course course = (Course) obj;
          CourseMembership member = null;
          for (int i = 0; i < _membershipList.size(); i++)
          {
            member = _membershipList.get(i);
            if (course.getId().equals(member.getCourseId()))
            {
              // Both branches return true, so any course with a membership passes whatever its
              // child course id is.
              if (member.getChildCourseId().equals(
                  Id.UNSET_ID))
              {
                return true;
              }
              else
              {
                return true;
              }
            }
          }
          return false;
        }
      };
    }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * start/end dates.
   * taking into consideration the membership role
   */
  public static final ListFilter createDurationFilter(final boolean checkEntitlement,
    final Date availDate,
    final List<CourseMembership> membershipList)
  {
    final boolean _checkEntitlement = checkEntitlement;
    final Date _availDate = availDate;
    final List<CourseMembership> _membershipList = membershipList;
    // toMap throws IllegalStateException on two memberships with the same course id, so the list
    // must hold at most one per course.
    final Map<Id,CourseMembership> _membershipMap =
        membershipList.stream().collect(Collectors.toMap(CourseMembership::getCourseId, Function.identity()));

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course) obj;
        CourseMembership courseMembership = _membershipMap.get(course.getId());
        // The full list is passed only when no membership matches the course; otherwise the
        // matched membership is passed and the list is null.
        return CourseUtil.courseIsAvailableByDuration(_checkEntitlement, (Course) obj, _availDate,
            (courseMembership == null) ? _membershipList : null, courseMembership);
      }
    };
  }

  /**
   * Returns an ODM filter for filtering out courses based on their
   * start/end dates.
   * @param availDate
   */
  public static final ListFilter createDurationFilter(final Date availDate,
    final List<CourseMembership> membershipList)
  {
    return createDurationFilter(false, availDate, membershipList);
  }


  /**
   * Returns a filter that passes a course when a matching {@link CourseMembership}
   * has never been accessed, or its last access date falls between the provided
   * startDate and endDate.
   *
   * @param startDate
   * @param endDate
   * @param membershipList
   */
  public static final ListFilter createMyPlacesFilter(final Date startDate, final Date endDate,
    final List<CourseMembership> membershipList)
  {
    final Date _startDate = startDate;
    final Date _endDate = endDate;
    final List<CourseMembership> _membershipList = membershipList;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course) obj;

        CourseMembership member = null;
        for (int i = 0; i < _membershipList.size(); i++) {
          member = _membershipList.get(i);
          if (course.getId().equals(member.getCourseId()))
          {
            final Calendar _lastAccess = member.getLastAccessDate();

            // if last access date is null the course is a  keeper
            if(_lastAccess == null)
            {
              return true;
            }

            // last access date is not null -
            final Date _lastAccessDate = member.getLastAccessDate().getTime();
            // Both bounds are inclusive; a null start or end date throws here.
            if( _lastAccessDate.compareTo(_startDate) >= 0 && _lastAccessDate.compareTo(_endDate) <= 0)
            {
              return true;
            }
          }
        }

        return false;
      }
    };
  }

  /**
   * Change Course Name (title and course id) to the child course's if the member's role
   * should see the actual enrolled course name
   * @param membershipList
   * @return the filter
   */
  public static final ListFilter createChangeCourseNameFilter(final List<CourseMembership> membershipList)
  {
    // Same one-membership-per-course rule as the duration filter, since toMap rejects duplicate
    // keys.
    final Map<Id,CourseMembership> _membershipMap =
        membershipList.stream().collect(Collectors.toMap(CourseMembership::getCourseId, Function.identity()));


    return createChangeCourseNameFilter(_membershipMap);
  }
  
  /**
   * Change Course Name (title and course id) to the child course's if the member's role
   * should see the actual enrolled course name
   * @param membershipMap
   * @return the filter
   */
  public static final ListFilter createChangeCourseNameFilter(final Map<Id,CourseMembership> membershipMap)
  {
    final Map<Id,CourseMembership> _membershipMap =  membershipMap;

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course) obj;
        CourseMembership member = _membershipMap.get(course.getId());
        if (member != null)
        {
          Id childId = member.getChildCourseId();
          
          // If no child/cross listed course return
          if(childId.equals(Id.UNSET_ID))
          {
            return true;
          }
          
          // Cross listed course
          if(RoleUtil.shouldSeeActualEnrolledCourseName(member.getRole()))
          {
            try
            {
              Course child = CourseDbLoader.Default.getInstance().loadById(childId);
              // This filter changes the course's title and course id in place and always passes
              // the course, so it renames rather than filters.
              course.setTitle(child.getTitle());
              course.setCourseId(child.getCourseId());
            }
            catch (PersistenceException e)
            {
              // A failed child load leaves the original names and still passes the course.
              e.printStackTrace();
            }
          }
        }
        return true;
      }
    };
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Course that = (Course)o;

    // Equality uses id, course id and title only. Title renames by the name filter therefore
    // change equality and the hash.
    return new EqualsBuilder().append(getId(), that.getId()).append(getCourseId(), that.getCourseId())
        .append(getTitle(), that.getTitle()).isEquals();
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, so the two stay consistent.
    return new HashCodeBuilder().append(getId()).append(getCourseId()).append(getTitle()).
            toHashCode();
  }

  /**
   * Returns the UltraStatus prior to any snapshotting of changes to said
   * value. Method returns null if no change has been set.
   * 
   */
  public UltraStatus getOriginalUltraStatusIfChanged() {
    return _originalUltraStatusIfChanged;
  }

  public boolean isClosed()
  {
    return (_bbAttributes.getSafeBoolean("IsClosed"));
  }
  public void setIsClosed(boolean isClosed)
  {
    _bbAttributes.setBoolean("IsClosed", isClosed);
  }
}
