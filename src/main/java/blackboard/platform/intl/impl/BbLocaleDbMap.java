/*
 * Builds, once at class load, the mapping between BbLocale properties and the columns of the
 * locales table. Each property gets a typed mapping (id, string, boolean, version or enum) with
 * its Use settings. The calendar type enum mapping is also kept in its own public field alongside
 * the full map.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.calendar.BbCalendarType;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.plugin.impl.VersionMapping;

/**
 * This provides access proxy for the language pack schema.
 */
public class BbLocaleDbMap
{
  /**
   * The object map.
   */
  public static final DbObjectMap MAP;

  /**
   * Public apart from MAP, so the same BbCalendarType code table can be reached directly.
   */
  public static final BbEnumMapping CALENDAR_TYPE_MAPPING;

  static
  {
    MAP = new DbBbObjectMap(BbLocale.class, "locales");
    // pk1 gets Use.OUTPUT and Use.NONE, while every other column here gets Use.INPUT twice;
    // BbLocaleUpdateDbMap gives pk1 Use.INPUT in both positions instead.
    MAP.addMapping(new IdMapping("id", BbLocale.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    // Name and Alias pass an extra trailing true that the other string mappings do not.
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Alias", "alias", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsCourseEnabled", "is_enabled_course", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrganizationEnabled", "is_enabled_organization", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUserEnabled", "is_enabled_user", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "is_enabled", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDefault", "is_default", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsEditable", "is_editable", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUltraCompat", "is_ultra_compat", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLeftToRight", "is_left_to_right", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("BB_Version", "bb_version", Use.INPUT, Use.INPUT,  false));
    MAP.addMapping(new StringMapping("VendorId", "vendor_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorName", "vendor_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorURL", "vendor_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorDescription", "vendor_description", Use.INPUT, Use.INPUT, false));
    // One Version property spreads over five columns: major, minor, patch, prerelease and build
    // metadata.
    MAP.addMapping(new VersionMapping("Version", "version_major", "version_minor", "version_patch",
        "version_prerelease", "version_build_metadata", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("BasedOnLocale", "based_on_locale", Use.INPUT, Use.INPUT, false));

    // Calendar type is stored as a two-letter code; this map sets no default for it, while
    // BbLocaleUpdateDbMap sets GREGORIAN as its default.
    CALENDAR_TYPE_MAPPING = new BbEnumMapping("CalendarType", "calendar_type", Use.INPUT, Use.INPUT, false, false);
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.GREGORIAN, "GG");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.HIJRI, "HH");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.GREGORIAN_HIJRI, "GH");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.HIJRI_GREGORIAN, "HG");

    // Added last, after all four bindings, so the map receives a fully bound enum mapping.
    MAP.addMapping(CALENDAR_TYPE_MAPPING);
  }
}
