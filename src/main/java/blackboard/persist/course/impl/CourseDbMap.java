/*
 * Describes how a course row in course_main maps to and from a Course object, one column per
 * mapping, all registered on the shared MAP in a static block. Enumerated columns store short
 * codes that are bound to enum constants. The same codes drive object creation: when a row is
 * read, newObjectInstance first decodes the service level column and builds an Organization for
 * community rows and a plain Course for all others. Once the columns are filled in, a registered
 * post-processing step adds the extension values. Persisters use MAP directly or a clone of it, so
 * the mappings registered here are shared by every read and write of this table.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Classification;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns course_main rows into Course or Organization objects and back, through the mapping list
 * held by MAP.
 */
public class CourseDbMap extends DbBbObjectMap 
{

  /********* Static Mapping Construction Code **********/
  public static final DbObjectMap MAP = new CourseDbMap(Course.class, "course_main");

  /**
   * Chooses the concrete class before any column is copied, so it reads only the ServiceLevelType
   * mapping from the current row. For example, a service_level of "C" decodes to COMMUNITY and
   * yields an Organization. "F", "R", "T", "S" or any value the enum mapping resolves to something
   * other than COMMUNITY yield a Course.
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // Get the ServiceLevel to see if this is a course or an org
     Mapping map = getMapping("ServiceLevelType");
      // The target object is passed as null because no object exists yet; only the decoded value
      // is needed.
      Course.ServiceLevel type = (Course.ServiceLevel)map.unmarshall(null, rst, strTableAlias);
      
      // Compares by reference, which relies on the ServiceLevel constants being single shared
      // instances.
      return (Course.ServiceLevel.COMMUNITY == type ? new Organization() : new Course());
  }

  /**
   * The enum mappings are kept as public fields so other code can reach the bound codes. Each is a
   * blank final that must be assigned exactly once in the static block below.
   */
  public static final BbEnumMapping ENROLLMENT_TYPE_MAPPING;
  public static final BbEnumMapping DURATION_TYPE_MAPPING;
  public static final BbEnumMapping PACE_TYPE_MAPPING;
  public static final BbEnumMapping SERVICE_LEVEL_TYPE_MAPPING;
  public static final BbEnumMapping NAV_STYLE_MAPPING;
  public static final BbEnumMapping CONTENTVIEW_TYPE_MAPPING;
  public static final BbEnumMapping ULTRA_STATUS_MAPPING;
  public static final BbEnumMapping COURSE_VIEW_OPTION_MAPPING;
  


  /**
   * Registers every column of course_main on MAP, each with the property name it fills on the
   * object, its column name and two Mapping.Use settings.
   */
  static
  {
    // The primary key is the only mapping here marked OUTPUT, and its last argument is true while
    // all others pass false.
    MAP.addMapping(new IdMapping("id", Course.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

    // Foreign keys are mapped as Ids typed by the referenced data type. Cartridge, import task and
    // convert task use NULL_DATA_TYPE because no specific type is given for them.
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CartridgeId", DataType.NULL_DATA_TYPE, "cartridge_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ClassificationId", Classification.DATA_TYPE, "classifications_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "course_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // course_id passes NONE as its second Use setting, unlike most columns, which pass INPUT
    // twice; uuid does the same further down.
    MAP.addMapping(new StringMapping("CourseId", "course_id", Mapping.Use.INPUT, Mapping.Use.NONE, false));

    MAP.addMapping(new ClobMapping("Description", "course_desc", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // Each enum column follows the same order: create the mapping, bind each constant to its
    // stored code, set the default, then add it to MAP. A code only has to be unique inside one
    // mapping, so "I" stands for INSTRUCTOR_LED in both enrollment and pace.
    ENROLLMENT_TYPE_MAPPING = new BbEnumMapping("EnrollmentType", "enroll_option", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.INSTRUCTOR_LED,  "I");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.SELF_ENROLLMENT, "S");
    ENROLLMENT_TYPE_MAPPING.bind(Course.Enrollment.EMAIL_ENROLLMENT, "E");
    ENROLLMENT_TYPE_MAPPING.setDefault(Course.Enrollment.DEFAULT);
    MAP.addMapping(ENROLLMENT_TYPE_MAPPING);

    DURATION_TYPE_MAPPING = new BbEnumMapping("DurationType", "duration", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    DURATION_TYPE_MAPPING.bind(Course.Duration.CONTINUOUS,     "C");
    DURATION_TYPE_MAPPING.bind(Course.Duration.DATE_RANGE,     "R");
    DURATION_TYPE_MAPPING.bind(Course.Duration.FIXED_NUM_DAYS, "D");
    DURATION_TYPE_MAPPING.bind(Course.Duration.USE_TERM,       "T");
    DURATION_TYPE_MAPPING.setDefault(Course.Duration.DEFAULT);
    MAP.addMapping(DURATION_TYPE_MAPPING);

    PACE_TYPE_MAPPING = new BbEnumMapping("PaceType", "pace", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    PACE_TYPE_MAPPING.bind(Course.Pace.INSTRUCTOR_LED, "I");
    PACE_TYPE_MAPPING.bind(Course.Pace.SELF_PACED,     "S");
    PACE_TYPE_MAPPING.setDefault(Course.Pace.DEFAULT);
    MAP.addMapping(PACE_TYPE_MAPPING);

    // This mapping is the one newObjectInstance reads, so the "C" binding for COMMUNITY decides
    // which rows become Organization objects.
    SERVICE_LEVEL_TYPE_MAPPING = new BbEnumMapping("ServiceLevelType", "service_level", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.COMMUNITY,    "C");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.FULL,         "F");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.REGISTERED,   "R");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.TEST_DRIVE,   "T");
    SERVICE_LEVEL_TYPE_MAPPING.bind(Course.ServiceLevel.SYSTEM,       "S");
    SERVICE_LEVEL_TYPE_MAPPING.setDefault(Course.ServiceLevel.DEFAULT);
    MAP.addMapping(SERVICE_LEVEL_TYPE_MAPPING);

    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EnrollmentEndDate", "enroll_end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new FloatMapping("Fee", "fee", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // The banner URL column is mapped as a file rather than a plain string.
    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BannerAltText", "banner_alt", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("InstitutionName", "institution_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Locale", "locale", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLocaleEnforced", "is_locale_enforced", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Navigation style stores the full words "BUTTON" and "TEXT" instead of single-letter codes.
    NAV_STYLE_MAPPING = new BbEnumMapping("NavStyle", "navigation_style", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    NAV_STYLE_MAPPING.bind(Course.NavStyle.BUTTON, "BUTTON");
    NAV_STYLE_MAPPING.bind(Course.NavStyle.TEXT,   "TEXT");
    NAV_STYLE_MAPPING.setDefault(Course.NavStyle.DEFAULT);    
    MAP.addMapping(NAV_STYLE_MAPPING);

    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Mapping.Use.INPUT,Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ShowInCatalog", "catalog_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The content view codes are "I", "T" and "X". Text with icons uses "X" because "T" is already
    // taken by text only.
    CONTENTVIEW_TYPE_MAPPING = new BbEnumMapping("DefaultContentView", "default_content_view", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.ICON_ONLY, "I");
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ONLY,  "T");
    CONTENTVIEW_TYPE_MAPPING.bind(Course.ContentView.TEXT_ICON_ONLY,"X");
    CONTENTVIEW_TYPE_MAPPING.setDefault(Course.ContentView.DEFAULT);
    MAP.addMapping(CONTENTVIEW_TYPE_MAPPING);

    MAP.addMapping(new LongMapping("AsmtUpgradeVersion", "asmt_upgrade_version", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("AsmtUpgradeFlags", "asmt_upgrade_flags", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("HonorTermAvailablity", "honor_term_avail_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("CourseThemeId", CourseTheme.DATA_TYPE, "course_theme_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ImportTaskId", DataType.NULL_DATA_TYPE, "import_task_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("ConvertTaskId", DataType.NULL_DATA_TYPE, "convert_task_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    MAP.addMapping(new StringMapping("Uuid", "uuid", Mapping.Use.INPUT, Mapping.Use.NONE, false, false));    
    MAP.addMapping(new StringMapping("CopyFromUuid", "copy_from_uuid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));
    // CourseViewOption and UltraStatus are the only enum mappings whose default is set to null
    // rather than an enum DEFAULT constant.
    COURSE_VIEW_OPTION_MAPPING = new BbEnumMapping("CourseViewOption", "course_view_option", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.INSTRUCTOR_CHOICE,  "I");
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.CHOOSE_ULTRA,       "U");
    COURSE_VIEW_OPTION_MAPPING.bind(Course.CourseViewOption.CHOOSE_CLASSIC,     "C");
    COURSE_VIEW_OPTION_MAPPING.setDefault(null);
    MAP.addMapping(COURSE_VIEW_OPTION_MAPPING);

    // UltraStatus codes are "N" for undecided, "C" and "U" for the two decided states, and "P" for
    // preview.
    ULTRA_STATUS_MAPPING = new BbEnumMapping("UltraStatus", "ultra_status", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.UNDECIDED,        "N");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.CLASSIC_DECIDED,  "C");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.ULTRA_DECIDED,    "U");
    ULTRA_STATUS_MAPPING.bind(Course.UltraStatus.ULTRA_PREVIEW,    "P");
    ULTRA_STATUS_MAPPING.setDefault(null);
    MAP.addMapping(ULTRA_STATUS_MAPPING);
    MAP.addMapping(new BooleanMapping("IsClosed", "is_closed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The course's custom attribute values, from course_main_ext.
    MAP.addUnmarshallingPostProcessing(new CourseExtensionPostProcessing());
  }
  
  /**
   * Used once to build MAP; it hands the object class and table name to DbBbObjectMap.
   */
  public CourseDbMap(Class<?> objectClass, String strTableName) {
    super(objectClass, strTableName);
  }

}
