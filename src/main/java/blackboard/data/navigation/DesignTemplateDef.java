/*
 * Declares the attribute names a design template object uses as keys, extending the base
 * definitions in BbObjectDef. The string values, not the constant names, are what get stored and
 * looked up, so renaming a constant is harmless while changing a string changes the key seen by
 * any code that matches on it. Several of these strings equal keys that DesignTemplateCourseToc
 * writes directly as literals.
 */
package blackboard.data.navigation;

import blackboard.data.BbObjectDef;

public interface DesignTemplateDef
  extends BbObjectDef
{

  /**
   * ABSOLUTE_LIMIT, SOFT_LIMIT and UPLOAD_LIMIT are only names here; this interface carries no
   * values or units for them.
   */
  public static final String ABSOLUTE_LIMIT = "AbsoluteLimit";
  /**
   * Equal to the AllowGuests literal in DesignTemplateCourseToc; that class does not reference
   * this constant, so changing one does not change the other.
   */
  public static final String ALLOW_GUESTS = "AllowGuests";
  public static final String ALLOW_EXTERNAL_LINKS = "AllowExternalLinks";
  public static final String ALLOW_INTERNAL_LINKS = "AllowInternalLinks";
  /**
   * Likewise equal to the AllowObservers literal used by DesignTemplateCourseToc.
   */
  public static final String ALLOW_OBSERVERS = "AllowObservers";
  public static final String BANNER_IMAGE_FILE = "BannerImageFile";
  public static final String BANNER_IMAGE_ALT = "BannerImageAlt";
  public static final String BUTTON_STYLE = "ButtonStyle";
  public static final String BUTTON_STYLE_ID = "ButtonStyleId";
  public static final String TEMPLATE_DESCRIPTION = "TemplateDescription";
  public static final String DURATION_TYPE = "DurationType";
  public static final String END_DATE = "EndDate";
  public static final String ENROLLMENT_ACCESS_CODE = "EnrollmentAccessCode";
  public static final String ENROLLMENT_END_DATE = "EnrollmentEndDate";
  public static final String ENROLLMENT_START_DATE = "EnrollmentStartDate";
  public static final String ENROLLMENT_TYPE = "EnrollmentType";
  public static final String FEE = "Fee";
  public static final String HAS_DESCRIPTION_PAGE = "HasDescriptionPage";
  public static final String IS_AVAILABLE = "IsAvailable";
  public static final String IS_LOCALE_ENFORCED = "IsLocaleEnforced";
  public static final String DEFAULT_CONTENT_VIEW = "DefaultContentView";
  public static final String IS_LOCKED_OUT = "IsLockedOut";
  public static final String IS_NAV_COLLAPSIBLE = "IsNavCollapsible";
  public static final String LOCALE = "Locale";
  public static final String MAX_TOC_AREAS = "MaxTocAreas";
  public static final String MAX_CONTENT_AREAS = "MaxContentAreas";
  public static final String NAV_COLOR_BG = "NavColorBg";
  public static final String NAV_COLOR_FG = "NavColorFg";
  public static final String NAV_STYLE = "NavStyle";
  public static final String NUM_DAYS_OF_USE = "NumDaysOfUse";
  public static final String PACE_TYPE = "PaceType";
  public static final String DEFAULT_FCOPY_OPTION = "DefaultFCopyOption";
  public static final String DEFAULT_FARCHIVE_OPTION = "DefaultFArchiveOption";
  public static final String PROPERTY_TYPE = "PropertyType";
  public static final String REGISTRY = "Registry";
  public static final String SHOW_IN_CATALOG = "ShowInCatalog";
  public static final String SOFT_LIMIT = "SoftLimit";
  public static final String START_DATE = "StartDate";
  public static final String TEMPLATE_NAME = "TemplateName";
  /**
   * Equal to the TemplateUid literal that DesignTemplateCourseToc reads and writes, again without
   * referencing this constant.
   */
  public static final String TEMPLATE_UID = "TemplateUid";
  public static final String UPLOAD_LIMIT = "UploadLimit";
  public static final String DEFAULT_COURSE_VIEW_OPTION = "DefaultCourseViewOption";
}
