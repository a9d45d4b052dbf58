/*
 * Builds a narrower mapping of the locales table used during an update of the language system. It
 * keeps the id, locale, name, alias, the enabled and default flags, ultra-compat and calendar type
 * from BbLocaleDbMap, but has no editable, left-to-right, version, vendor or based-on-locale
 * columns.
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

/**
 * This provides access proxy for the language pack schema during an update of the language system.
 */
public class BbLocaleUpdateDbMap
{
  /**
   * The object map.
   */
  public static final DbObjectMap MAP;

  public static final BbEnumMapping CALENDAR_TYPE_MAPPING;

  static
  {
    MAP = new DbBbObjectMap(BbLocale.class, "locales");

    // Unlike BbLocaleDbMap, pk1 is Use.INPUT in both positions, the same as every other column in
    // this map.
    MAP.addMapping(new IdMapping("id", BbLocale.DATA_TYPE, "pk1", Use.INPUT, Use.INPUT, true));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Alias", "alias", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsCourseEnabled", "is_enabled_course", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrganizationEnabled", "is_enabled_organization", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUserEnabled", "is_enabled_user", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "is_enabled", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDefault", "is_default", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUltraCompat", "is_ultra_compat", Use.INPUT, Use.INPUT, false));

    CALENDAR_TYPE_MAPPING = new BbEnumMapping("CalendarType", "calendar_type", Use.INPUT, Use.INPUT, false, false);
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.GREGORIAN, "GG");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.HIJRI, "HH");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.GREGORIAN_HIJRI, "GH");
    CALENDAR_TYPE_MAPPING.bind(BbCalendarType.HIJRI_GREGORIAN, "HG");
    // GREGORIAN is set as this mapping's default, which BbLocaleDbMap does not do.
    CALENDAR_TYPE_MAPPING.setDefault(BbCalendarType.GREGORIAN);

    MAP.addMapping(CALENDAR_TYPE_MAPPING);
  }
}
