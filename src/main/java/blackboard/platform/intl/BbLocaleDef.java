/*
 * Declares a fixed set of string constants, one per locale property (alias, formatters,
 * availability flags, vendor details, name formats, calendar type). Code that reads or writes
 * those properties can refer to them by constant instead of repeating the text.
 */
package blackboard.platform.intl;

import blackboard.data.BbObjectDef;

/**
 * Extending BbObjectDef means implementers see these names alongside the inherited ones. Fields
 * declared in an interface are implicitly public, static and final.
 */
public interface BbLocaleDef extends BbObjectDef {
  public static final String ALIAS = "Alias";
  public static final String BASED_ON_LOCALE = "BasedOnLocale";
  public static final String BB_VERSION = "BB_Version";
  public static final String CURRENCY_FORMATTER = "CurrenctFormatter";
  public static final String IS_LEFT_TO_RIGHT = "IsLeftToRight";
  public static final String IS_AVAILABLE = "IsAvailable";
  public static final String IS_COURSE_ENABLED = "IsCourseEnabled";
  public static final String IS_DEFAULT = "IsDefault";
  public static final String IS_EDITABLE = "IsEditable";
  public static final String IS_ULTRA_COMPAT = "IsUltraCompat";
  public static final String IS_ORGANIZATION_ENABLED = "IsOrganizationEnabled";
  public static final String IS_USER_ENABLED = "IsUserEnabled";
  /**
   * LOCALE and LOCALE_OBJECT have distinct values, so they name two separate properties. Editing
   * any value here changes the name every reference to that constant uses.
   */
  public static final String LOCALE = "Locale";
  public static final String LOCALE_OBJECT = "LocaleObject";
  public static final String LONG_NAME_FORMAT = "LongNameFormat";
  public static final String NAME = "Name";
  public static final String NUMBER_FORMATTER = "NumberFormatter";
  public static final String PERCENTAGE_FORMATTER = "PercentageFormatter";
  public static final String SHORT_NAME_FORMAT = "ShortNameFormat";
  public static final String VENDOR_NAME = "VendorName";
  public static final String VENDOR_ID = "VendorId";
  public static final String VENDOR_URL = "VendorURL";
  public static final String VENDOR_DESCRIPTION = "VendorDescription";
  public static final String VERSION = "Version";
  public static final String CALENDAR_TYPE = "CalendarType";
}
