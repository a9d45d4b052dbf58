/*
 * A persistent record that links a host name and a portal role to a portal branding, with an
 * availability flag. Each value lives under a named key in the inherited attribute store. The
 * constructor seeds every key so that each getter finds a defined entry. Host name, branding and
 * role start as null, and availability starts as true.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class BrandAssociation extends BbObject
{
  private static final long serialVersionUID = 8714986431553683824L;
  public static final DataType DATA_TYPE = new DataType(BrandAssociation.class);
  public static final String DEFAULT_HOSTNAME = "DEFAULT";

  public BrandAssociation()
  {
    _bbAttributes.setString("Hostname", null);
    _bbAttributes.setBoolean("AvailableInd", true);
    _bbAttributes.setId("PortalBranding", null);
    _bbAttributes.setId("PortalRole", null);
  }

  public String getHostName()
  {
    // Unlike the Id getters below, this reads through the safe string accessor.
    String name = _bbAttributes.getSafeString("Hostname");
    return name;
  }

  public void setHostName(String str)
  {
    _bbAttributes.setString("Hostname", str);
  }

  public Boolean getIsAvailable()
  {
    // Returns the Boolean wrapper, which can be null if a caller passed null to setIsAvailable.
    return _bbAttributes.getBoolean("AvailableInd");
  }

  public void setIsAvailable(Boolean ind)
  {
    _bbAttributes.setBoolean("AvailableInd", ind);
  }

  public Id getPortalBrandingId()
  {
    return _bbAttributes.getId("PortalBranding");
  }

  public void setPortalBrandingId(Id brandingId)
  {
    _bbAttributes.setId("PortalBranding", brandingId);
  }

  public Id getPortalRoleId()
  {
    return _bbAttributes.getId("PortalRole");
  }

  public void setPortalRoleId(Id roleId)
  {
    _bbAttributes.setId("PortalRole", roleId);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
