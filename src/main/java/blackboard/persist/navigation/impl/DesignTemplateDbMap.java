/*
 * Builds one shared, static mapping between DesignTemplate objects and the design_template table,
 * filled once in the class's static initializer and read afterwards through MAP. Each addMapping
 * call pairs a property name with a column plus an insert use and an update use, and the typed
 * mappings (id, string, long, integer, float, calendar, boolean, file) convert the values.
 * Enumerated properties use BbEnumMapping, which binds each enum constant to a short stored code
 * and carries a default. Each of these is built, bound and given its default before it is added to
 * MAP, and it is also kept in a public static field.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class DesignTemplateDbMap extends DbBbObjectMap
{
  /**
   * Holds every column mapping for the table; it is assigned and populated only in the static
   * block below, so it is complete once the class has initialised.
   */
  public static final DbObjectMap MAP;

  public static final BbEnumMapping ENROLLMENT_TYPE_MAPPING;
  public static final BbEnumMapping NAV_STYLE_MAPPING;
  public static final BbEnumMapping PACE_TYPE_MAPPING;
  public static final BbEnumMapping CONTENTVIEW_TYPE_MAPPING;
  public static final BbEnumMapping COPYOPTION_TYPE_MAPPING;
  public static final BbEnumMapping DURATION_TYPE_MAPPING;
  public static final BbEnumMapping COURSE_VIEW_OPTION_MAPPING;

  static
  {
    // MAP is declared as DbObjectMap but built as this subclass, tying DesignTemplate to table
    // design_template.
    MAP = new DesignTemplateDbMap(DesignTemplate.class, "design_template"); //$NON-NLS-1$

    // pk1 is the only column whose insert use is OUTPUT and update use NONE, and the only one
    // whose trailing flag is true; every other mapping here is INPUT for both uses and false.
    MAP.addMapping(new IdMapping("id",DesignTemplate.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true)); //$NON-NLS-1$ //$NON-NLS-2$
    // Stores the id of the associated ButtonStyle, not the object, in column buttonstyles_pk1.
    MAP.addMapping(new IdMapping("ButtonStyleId", ButtonStyle.DATA_TYPE, "buttonstyles_pk1", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("TemplateName", "template_name", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("TemplateUid", "template_uid", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("PropertyType", "property_type", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("TemplateDescription", "template_description", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$

    // Enrollment type is stored as a one-letter code: INSTRUCTOR_LED as "I", SELF_ENROLLMENT as
    // "S" and EMAIL_ENROLLMENT as "E". The letters only need to be distinct within this column, so
    // "I" and "S" can be reused with other meanings in the pace column.
    ENROLLMENT_TYPE_MAPPING=new BbEnumMapping("EnrollmentType", "enroll_option", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.INSTRUCTOR_LED,"I"); //$NON-NLS-1$

    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.SELF_ENROLLMENT,"S"); //$NON-NLS-1$
    ENROLLMENT_TYPE_MAPPING.bind(DesignTemplate.Enrollment.EMAIL_ENROLLMENT, "E"); //$NON-NLS-1$
    ENROLLMENT_TYPE_MAPPING.setDefault(DesignTemplate.Enrollment.DEFAULT);
    MAP.addMapping(ENROLLMENT_TYPE_MAPPING);

    // Duration codes are CONTINUOUS "C", DATE_RANGE "R" and FIXED_NUM_DAYS "D", with
    // Duration.DEFAULT as the mapping's default.
    DURATION_TYPE_MAPPING=new BbEnumMapping("DurationType","duration", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.CONTINUOUS,"C"); //$NON-NLS-1$
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.DATE_RANGE,"R"); //$NON-NLS-1$
    DURATION_TYPE_MAPPING.bind(DesignTemplate.Duration.FIXED_NUM_DAYS, "D"); //$NON-NLS-1$
    DURATION_TYPE_MAPPING.setDefault(DesignTemplate.Duration.DEFAULT);
    MAP.addMapping(DURATION_TYPE_MAPPING);

    // Pace reuses the letters "I" and "S" from enrollment, but in its own pace column, so the two
    // never clash.
    PACE_TYPE_MAPPING=new BbEnumMapping("PaceType","pace", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    PACE_TYPE_MAPPING.bind(DesignTemplate.Pace.INSTRUCTOR_LED,"I"); //$NON-NLS-1$
    PACE_TYPE_MAPPING.bind(DesignTemplate.Pace.SELF_PACED,"S"); //$NON-NLS-1$
    PACE_TYPE_MAPPING.setDefault(DesignTemplate.Pace.DEFAULT);
    MAP.addMapping(PACE_TYPE_MAPPING);

    // The three limits are mapped as longs, while the day count and the two area maximums below
    // use integers and the fee a float.
    MAP.addMapping(new LongMapping("AbsoluteLimit", "abs_limit", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new LongMapping("SoftLimit", "soft_limit", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new LongMapping("UploadLimit", "upload_limit", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    // The template's start and end dates and the enrollment start and end dates are four
    // independent columns; no ordering between them is checked here.
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new CalendarMapping("EnrollmentStartDate", "enroll_start_date", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new CalendarMapping("EnrollmentEndDate", "enroll_end_date", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new IntegerMapping("NumDaysOfUse", "days_of_use", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new IntegerMapping("MaxContentAreas", "max_content_areas", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new IntegerMapping("MaxTocAreas", "max_toc_areas", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new FloatMapping("Fee", "fee", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    // EnrollmentAccessCode and BannerImageAlt are the only string mappings given a sixth argument,
    // true.
    MAP.addMapping(new StringMapping("EnrollmentAccessCode", "enroll_access_code", Use.INPUT, Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
    // The banner image is mapped as a file through BbFileMapping on column banner_url, with null
    // passed as its third argument.
    MAP.addMapping(new BbFileMapping("BannerImageFile", "banner_url", null, Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("BannerImageAlt", "banner_alt", Use.INPUT, Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("IsLocaleEnforced", "is_locale_enforced", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$



    // Content view codes are ICON_ONLY "I", TEXT_ONLY "T" and TEXT_ICON_ONLY "X".
    CONTENTVIEW_TYPE_MAPPING = new BbEnumMapping("DefaultContentView", "default_content_view", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.ICON_ONLY,"I"); //$NON-NLS-1$
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.TEXT_ONLY,"T"); //$NON-NLS-1$
    CONTENTVIEW_TYPE_MAPPING.bind(DesignTemplate.ContentView.TEXT_ICON_ONLY, "X"); //$NON-NLS-1$
    CONTENTVIEW_TYPE_MAPPING.setDefault(DesignTemplate.ContentView.DEFAULT);
    MAP.addMapping(CONTENTVIEW_TYPE_MAPPING);

    // Navigation style is stored as the full words "BUTTON" and "TEXT" rather than as single
    // letters like the other enum columns.
    NAV_STYLE_MAPPING = new BbEnumMapping("NavStyle", "navigation_style", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    NAV_STYLE_MAPPING.bind(DesignTemplate.NavStyle.BUTTON,"BUTTON"); //$NON-NLS-1$
    NAV_STYLE_MAPPING.bind(DesignTemplate.NavStyle.TEXT,"TEXT"); //$NON-NLS-1$
    NAV_STYLE_MAPPING.setDefault(DesignTemplate.NavStyle.DEFAULT);
    MAP.addMapping(NAV_STYLE_MAPPING);

    // Both colour strings must pass ValidationUtility.isValidColor in
    // DesignTemplateDbPersisterImpl.persist, or the save is rejected before this map is used.
    MAP.addMapping(new StringMapping("NavColorFg", "textcolor", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("NavColorBg", "background_color", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$


    MAP.addMapping(new BooleanMapping("IsNavCollapsible", "collapsible_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("ShowInCatalog", "catalog_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("IsLockedOut", "lockout_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("HasDescriptionPage", "desc_page_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$

 

    // The copy option has more codes than constants: "Y" and "0" are both bound to LINKS_ONLY, "N"
    // and "2" are both bound to LINKS_AND_COURSEFILES, and only "1" is bound to
    // LINKS_AND_REGISTERED. Letter and digit codes are therefore mixed in this column.
    COPYOPTION_TYPE_MAPPING = new BbEnumMapping("DefaultFCopyOption", "default_fcopy_option", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_ONLY,"Y"); //$NON-NLS-1$
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_ONLY,"0"); //$NON-NLS-1$
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_COURSEFILES,"N"); //$NON-NLS-1$
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_COURSEFILES,"2"); //$NON-NLS-1$
    COPYOPTION_TYPE_MAPPING.bind(DesignTemplate.CopyOption.LINKS_AND_REGISTERED, "1"); //$NON-NLS-1$
    COPYOPTION_TYPE_MAPPING.setDefault(DesignTemplate.CopyOption.DEFAULT);
    MAP.addMapping(COPYOPTION_TYPE_MAPPING);


    // The archive option is a plain boolean, unlike the enum-coded copy option above.
    MAP.addMapping(new BooleanMapping("DefaultFArchiveOption", "default_farchive_option", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("AllowExternalLinks", "allow_external_links", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new BooleanMapping("AllowInternalLinks", "allow_internal_links", Use.INPUT, Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$

    // Course view codes are CHOOSE_CLASSIC "C", CHOOSE_ULTRA "U" and INSTRUCTOR_CHOICE "I".
    COURSE_VIEW_OPTION_MAPPING= new BbEnumMapping("DefaultCourseViewOption", "default_course_view_option", Use.INPUT, Use.INPUT, false); //$NON-NLS-1$ //$NON-NLS-2$
    COURSE_VIEW_OPTION_MAPPING.bind(DesignTemplate.CourseViewOption.CHOOSE_CLASSIC,"C"); //$NON-NLS-1$
    COURSE_VIEW_OPTION_MAPPING.bind(DesignTemplate.CourseViewOption.CHOOSE_ULTRA,"U"); //$NON-NLS-1$
    COURSE_VIEW_OPTION_MAPPING.bind(DesignTemplate.CourseViewOption.INSTRUCTOR_CHOICE, "I"); //$NON-NLS-1$
    // Unlike the other six enum mappings, which default to a DEFAULT constant, this one's default
    // is null.
    COURSE_VIEW_OPTION_MAPPING.setDefault(null);
    MAP.addMapping(COURSE_VIEW_OPTION_MAPPING);

    
  }


  /**
   * @param objectClass  The class that this mapping maps to.
   * @param strTableName The name of the database table where instances of this class will be stored.
   */
  public DesignTemplateDbMap(Class<?> objectClass, String strTableName)
  {
    // The static block calls this with DesignTemplate.class and "design_template"; both values are
    // passed straight to DbBbObjectMap.
    super(objectClass, strTableName);
  }
}
