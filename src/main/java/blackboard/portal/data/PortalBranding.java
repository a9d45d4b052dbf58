/*
 * Holds one portal brand as named attributes in the inherited _bbAttributes map. The constructor
 * seeds every key with a default, and each getter and setter pair below reads or writes one key by
 * name. Getters use the getSafe variants, except getCourseNameUsage, which reads the enum directly
 * and casts it. CourseNameUsageType is the closed set of values the course-name setting accepts,
 * and getDataType hands the persistence layer DATA_TYPE.
 */
package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Cacheable;

/**
 * A brand of the portal (a row of virtual_hosts): its name, banner, theme and colour palette.
 */
@Cacheable
public class PortalBranding
    extends BbObject
{
    private static final long serialVersionUID = 4410738121860925305L;

    public static final DataType DATA_TYPE = new DataType(PortalBranding.class);

    /**
     * Seeds 23 keys so each exists from the start: ids begin as Id.UNSET_ID and numbers at 0, and
     * most strings begin as null. The exceptions are VirtualHost, set to "DEFAULT"; Name, an empty
     * string; StandardHelpUrlInd, true; and CourseNameUsage, COURSENAME.
     */
    public PortalBranding()
    {
        _bbAttributes.setString("VirtualHost", "DEFAULT");
        _bbAttributes.setString("BannerImage", null);
        _bbAttributes.setString("BannerImageSmall", null);
        _bbAttributes.setString("LoginBannerImage", null);
        _bbAttributes.setString("BannerText", null);
        _bbAttributes.setString("BannerUrl", null);
        _bbAttributes.setString("CustomTopFrameUrl", null);
        _bbAttributes.setBoolean("StandardHelpUrlInd", true);
        _bbAttributes.setString("HelpUrl", null);
        _bbAttributes.setString("HomeUrl", null);
        _bbAttributes.setInteger("IconSet", 0);
        _bbAttributes.setId("PDEInstitutionRole", Id.UNSET_ID);
        _bbAttributes.setString("PageTitle", null);
        _bbAttributes.setString("TabAlignment", null);
        _bbAttributes.setString("TabDisplayStyle", null);
        _bbAttributes.setInteger("TopFrameHeight", 0);
        _bbAttributes.setBoolean("DefaultInd", false);
        _bbAttributes.setInteger("CourseFrameHeight", 0);
        _bbAttributes.setString("Name", "");
        _bbAttributes.setString("GatewaySrc", null);
        _bbAttributes.setId("ThemeId", Id.UNSET_ID);
        _bbAttributes.setId("ColorPaletteId", Id.UNSET_ID);
        _bbAttributes.setBbEnum("CourseNameUsage", CourseNameUsageType.COURSENAME);
    }

    public String getName()
    {
        return _bbAttributes.getSafeString("Name");
    }

    public void setName(final String value)
    {
        _bbAttributes.setString("Name", value);
    }

    public String getGatewaySrc()
    {
        return _bbAttributes.getSafeString("GatewaySrc");
    }

    public void setGatewaySrc(final String value)
    {
        _bbAttributes.setString("GatewaySrc", value);
    }

    public Id getThemeId()
    {
        return _bbAttributes.getSafeId("ThemeId");
    }

    public void setThemeId(final Id value)
    {
        _bbAttributes.setId("ThemeId", value);
    }

    public Id getColorPaletteId()
    {
        return _bbAttributes.getSafeId("ColorPaletteId");
    }

    public void setColorPaletteId(final Id value)
    {
        _bbAttributes.setId("ColorPaletteId", value);
    }

    /**
     * The role id lives under the key PDEInstitutionRole, not a key named after the accessor, so
     * code that reads the attribute by name must use that key.
     */
    public Id getPDERoleId()
    {
        return _bbAttributes.getSafeId("PDEInstitutionRole");
    }

    public void setPDERoleId(final Id value)
    {
        _bbAttributes.setId("PDEInstitutionRole", value);
    }

    public String getVirtualHost()
    {
        return _bbAttributes.getSafeString("VirtualHost");
    }

    public void setVirtualHost(final String value)
    {
        _bbAttributes.setString("VirtualHost", value);
    }

    /**
     * The matching setter is named setIsDefault; both go through the DefaultInd key, which a new
     * brand holds as false.
     */
    public boolean isDefault()
    {
        return _bbAttributes.getSafeBoolean("DefaultInd");
    }

    public void setIsDefault(final boolean value)
    {
        _bbAttributes.setBoolean("DefaultInd", value);
    }

    /**
     * Reads without a safe variant and casts, so any value under CourseNameUsage that is not a
     * CourseNameUsageType fails here with ClassCastException.
     */
    public CourseNameUsageType getCourseNameUsage()
    {
        return (CourseNameUsageType) _bbAttributes.getBbEnum("CourseNameUsage");
    }

    public void setCourseNameUsage(final CourseNameUsageType usage)
    {
        _bbAttributes.setBbEnum("CourseNameUsage", usage);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * How a course is named in the brand: by id, name, or both in either order.
     */
    public static final class CourseNameUsageType extends BbEnum
    {
        public static final CourseNameUsageType COURSEID = new CourseNameUsageType("COURSEID");
        public static final CourseNameUsageType COURSENAME = new CourseNameUsageType("COURSENAME");
        public static final CourseNameUsageType COURSEIDANDNAME = new CourseNameUsageType("COURSEIDANDNAME");
        public static final CourseNameUsageType COURSENAMEANDID = new CourseNameUsageType("COURSENAMEANDID");

        /**
         * Private, so the four constants above are the only values; each passes its own constant
         * name to BbEnum.
         */
        private CourseNameUsageType(final String name)
        {
            super(name);
        }
    }
}
