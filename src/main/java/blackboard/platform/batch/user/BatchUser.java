package blackboard.platform.batch.user;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Iterator;
import java.util.List;

/**
 * A User that carries one extra attribute: the raw portal role value from a batch row, kept under
 * PORTAL_ROLE.
 */
public class BatchUser extends User
{

  private static final long serialVersionUID = 7939430661041962661L;

  public static final DataType DATA_TYPE = new DataType(BatchUser.class);
  // the portal role attribute is not a real database attribute; it is used to
  // hold the value of the BATCH portal role Id, Name or Blackboard Portal Role
  // Id
  public static final String PORTAL_ROLE = "BatchPortalRole";

  // The "raw" BATCH portal role attribute value.
  public String getRawBatchPortalRole()
  {
    return _bbAttributes.getString(PORTAL_ROLE);
  }

  /**
   * Returns the Blackboard Portal Role Id that is referenced in the BATCH
   * portal role attribute. The attribute value must be a valid Portal Role Id,
   * or the name of a Portal Role, that is configured in the Blackboard
   * Institution. If the attribute does not have a value, then the unset id will
   * be returned. If the value does not reference a Blackboard portal role, then
   * an exception will be thrown.
   * 
   * @return the Blackboard portal role id.
   * @throws ValidationException
   *           if the portal role name reference does not identify a Portal
   *           Role.
   */
  public Id getBatchPortalRoleId() throws ValidationException
  {
    String roleStr = getRawBatchPortalRole();
    Id rc = Id.UNSET_ID;

    // A missing value yields UNSET_ID rather than an error, so the caller can substitute a default
    // role.
    if (null == roleStr)
      return rc;

    try
    {
      // A plain number becomes a role Id directly, and nothing checks that such a role exists. A
      // value like "STUDENT" fails parsing and moves on to the next step.
      rc = Id.generateId(PortalRole.DATA_TYPE, Long.parseLong(roleStr));
      return rc;
    }
    catch (PersistenceException | NumberFormatException e)
    {
      // assume it's not a pkId; ok
    }

    // the value may still be a pkId in its string form
    try
    {
      // Catches the pk id string form that parseLong rejects.
      if (PersistUtil.isValidPkId(roleStr))
      {
        rc = Id.generateId(PortalRole.DATA_TYPE, roleStr);
        return rc;
      }
    }
    catch (PersistenceException | NumberFormatException e)
    {
      // not a usable pkId; fall through to the lookups below
    }

    // ok; so it's not a PkId. Here we assume it's the name of a Portal Role.
    // and return a lookup action

    // try first to find the role by Id
    try
    {
      PortalRoleDbLoader loader = PortalRoleDbLoader.Default.getInstance();
      // A failed role-id lookup is not final; the name search below still runs.
      PortalRole r = loader.loadByRoleId(roleStr);
      return r.getId();
    }
    catch (PersistenceException e)
    {
      // interesting; the user put in a bogus role id; try the name
    }

    // search the name before giving up.
    try
    {
      PortalRoleDbLoader loader = PortalRoleDbLoader.Default
          .getInstance();
      List<PortalRole> allRoles = loader.loadAll();
      for (PortalRole r : allRoles)
      {
        // Names match ignoring case, and the first match wins.
        if (r.getRoleName().equalsIgnoreCase(roleStr))
          return r.getId();
      }
    }
    catch (PersistenceException e)
    {
      // don't care; we will figure out an error message below
    }

    // we've attempted a lookup by Id and Name.
    BbResourceBundle mgr = BundleManagerFactory
        .getInstance().getBundle("batch_tools");
    // Reached only when the value is not a numeric id, not a pk id string, not a role id and not a
    // role name. A failure of loadAll also ends here.
    throw new ValidationException(mgr.getString("error.invalid.inst.role.new", roleStr));
  }

  // necessary default constructor
  public BatchUser()
  {
    super();
    // Starts the attribute as null, which getBatchPortalRoleId reads as unset.
    _bbAttributes.setString(PORTAL_ROLE, null);
  }

}
