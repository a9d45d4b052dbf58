/*
 * Maps PortalBranding properties to virtual_hosts columns in a static initializer, giving the
 * shared MAP that PortalBrandingDAO uses for its queries, its delete procedure and its saves. The
 * DAO filters and sorts on the property names registered here (id, DefaultInd, Name, VirtualHost,
 * ThemeId, ColorPaletteId), so they must not change independently.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.portal.data.PortalBranding;

public class PortalBrandingDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalBranding.class, "virtual_hosts");
  static
  {
    // The primary key pk1 uses OUTPUT and NONE; it is the only mapping here with true as its last
    // argument.
    MAP.addMapping(new IdMapping("id", PortalBranding.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // modifiedDate is the only mapping here with NONE for both uses.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));    
    // loadByVirtualHost filters this column using upper-cased input. VirtualHost, BannerText,
    // PageTitle and Name are the only StringMappings given a sixth argument, true.
    MAP.addMapping(new StringMapping("VirtualHost", "vhost", Use.INPUT, Use.INPUT, false, true));

    MAP.addMapping(new StringMapping("BannerImage", "portal_options_banner_src", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("BannerImageSmall", "portal_options_smbanner_src", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("LoginBannerImage", "portal_options_libanner_src", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("BannerText", "portal_options_banner_name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("BannerUrl", "portal_options_banner_link", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("CustomTopFrameUrl", "portal_src", Use.INPUT, Use.INPUT, false));
    
    MAP.addMapping(new BooleanMapping("StandardHelpUrlInd", "standard_support_link_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("HelpUrl", "portal_options_support_link", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("HomeUrl", "homepage", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("IconSet", "portal_options_icon_set", Use.INPUT, Use.INPUT, false));
    // A PortalRole-typed id is stored in institution_roles_pk1.
    MAP.addMapping(new IdMapping("PDEInstitutionRole", PortalRole.DATA_TYPE, "institution_roles_pk1", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("PageTitle","page_title", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("TabAlignment","tab_alignment", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TabDisplayStyle", "tab_display_style", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new IntegerMapping("TopFrameHeight", "portal_row_height", Use.INPUT, Use.INPUT, false));
    // loadDefault filters on this flag and orders by id in case several rows set it.
    MAP.addMapping(new BooleanMapping("DefaultInd", "default_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("CourseFrameHeight", "courses_row_height", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));    
    MAP.addMapping(new StringMapping("GatewaySrc", "gateway_src", Use.INPUT, Use.INPUT, false));    

    // The theme and color palette foreign keys are the columns that loadByThemeId and
    // loadByColorPaletteId filter on.
    MAP.addMapping(new IdMapping("ThemeId", Theme.DATA_TYPE, "theme_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ColorPaletteId", ColorPalette.DATA_TYPE, "color_palette_pk1", Use.INPUT, Use.INPUT, false));

    // Each CourseNameUsageType constant is bound to a short stored code. The letter order follows
    // the constant name: COURSEIDANDNAME is stored as "IN" and COURSENAMEANDID as "NI".
    BbEnumMapping courseNameUsageMapping = new BbEnumMapping("CourseNameUsage", "coursenameusage", Use.INPUT, Use.INPUT, false);
    courseNameUsageMapping.bind(PortalBranding.CourseNameUsageType.COURSEID, "I");
    courseNameUsageMapping.bind(PortalBranding.CourseNameUsageType.COURSEIDANDNAME, "IN");
    courseNameUsageMapping.bind(PortalBranding.CourseNameUsageType.COURSENAME, "N");
    courseNameUsageMapping.bind(PortalBranding.CourseNameUsageType.COURSENAMEANDID, "NI");
    MAP.addMapping(courseNameUsageMapping);
  }
}
