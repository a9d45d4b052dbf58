/*
 * Defines write access to links between a tab and an institution (portal) role: saving a link,
 * deleting it by its own id, or deleting it by the tab and portal role pair. Each operation has a
 * form that takes a caller-supplied Connection. An implementation comes from the Default factory,
 * keyed by TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.TabInstitutionRole;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Deprecated, so each use of this interface draws a compiler warning.
 */
@Deprecated
public interface TabInstitutionRoleDbPersister extends Persister
{
  public static final String TYPE = "TabInstitutionRoleDbPersister";

  public static final DbPersisterFactory<TabInstitutionRoleDbPersister> Default =
      DbPersisterFactory.newInstance(TabInstitutionRoleDbPersister.class, TYPE);

  void persist(TabInstitutionRole tabInstitutionRole) throws ValidationException, PersistenceException;

  void persist(TabInstitutionRole tabInstitutionRole, Connection conn) throws ValidationException, PersistenceException;

  /**
   * These deletes declare ValidationException instead of KeyNotFoundException, unlike the delete
   * methods of the other persisters in this package.
   */
  void deleteById(Id tabInstitutionRoleId) throws ValidationException, PersistenceException;

  void deleteById(Id tabInstitutionRoleId, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Identifies the row by the tab id and portal role id pair rather than by the link's own Id.
   */
  void deleteByTabIdAndPortalRoleId(Id tabId, Id portalRoleId) throws ValidationException, PersistenceException;

  void deleteByTabIdAndPortalRoleId(Id tabId, Id portalRoleId, Connection conn) throws ValidationException,
      PersistenceException;
}
