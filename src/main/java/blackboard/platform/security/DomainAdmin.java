package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.SystemRoleDbLoader;

/**
 * A user's administration of a domain in one system role (a row of domain_admin).
 */
@Cacheable
public class DomainAdmin extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(DomainAdmin.class);

  public DomainAdmin()
  {
    // A new row has unset ids and no role until they are set.
    _bbAttributes.setId("userId", Id.UNSET_ID);
    _bbAttributes.setId("domainId", Id.UNSET_ID);
    _bbAttributes.setString("roleId", null);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId("userId");
  }

  public void setUserId(Id userId)
  {
    _bbAttributes.setId("userId", userId);
  }

  public Id getDomainId()
  {
    return _bbAttributes.getSafeId("domainId");
  }

  public void setDomainId(Id domainId)
  {
    _bbAttributes.setId("domainId", domainId);
  }

  /**
   * @return the identifier of the system role held in the domain
   */
  public String getRole()
  {
    return _bbAttributes.getSafeString("roleId");
  }

  public void setRole(String roleIdentifier)
  {
    _bbAttributes.setString("roleId", roleIdentifier);
    // Clears the cached role so getSystemRole loads the one for the new identifier.
    _bbAttributes.setObject("systemRole", null);
  }

  /**
   * @return the system role held in the domain; loaded on first use if the query did not join it
   */
  public SystemRole getSystemRole()
  {
    // The role is cached in the attributes after the first successful load.
    SystemRole role = (SystemRole) _bbAttributes.getObject("systemRole");
    // With no role identifier there is nothing to load, and null is returned.
    if (role == null && getRole() != null)
    {
      try
      {
        role = SystemRoleDbLoader.Default.getInstance().loadByIdentifier(getRole());
        _bbAttributes.setObject("systemRole", role);
      }
      catch (Exception e)
      {
        // A failed load is logged and null returned; nothing is cached, so the next call tries
        // again.
        LogServiceFactory.getInstance().logError("Could not load system role " + getRole(), e);
      }
    }
    return role;
  }
}
