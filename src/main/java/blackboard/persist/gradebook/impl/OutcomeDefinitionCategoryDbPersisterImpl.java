/*
 * Saves and deletes grade categories. persist checks a "persist" permission and writes through
 * OutcomeDefinitionCategoryDbMap. deleteById checks a "delete" permission and calls the
 * gradebook_type_rm procedure. Overloads without a connection pass null.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

@Deprecated
public class OutcomeDefinitionCategoryDbPersisterImpl extends
    NewBaseDbPersister<OutcomeDefinitionCategory> implements OutcomeDefinitionCategoryDbPersister
{
  /**
   * Both permissions are built per instance as fields, so init does nothing beyond the base
   * initialization.
   */
  private final PersistPermission _persistPermission = new PersistPermission(
      "OutcomeDefinitionCategory", "persist"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * deleteById checks this field, which is built with the "delete" action on
   * "OutcomeDefinitionCategory".
   */
  private final PersistPermission _deletePermission1 = new PersistPermission(
      "OutcomeDefinitionCategory", "delete"); //$NON-NLS-1$ //$NON-NLS-2$

  public OutcomeDefinitionCategoryDbPersisterImpl()
  {
    // do nothing
  }

  /**
   * Perform any initialization needed. This method is called before the other methods when the
   * DbPersister instance is first obtained from the DbPersistenceManager
   * 
   * @param pm
   *          BbPersistenceManager
   * @param appVersion
   *          An object representing the app or module
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }

  public void persist(OutcomeDefinitionCategory category) throws ValidationException,
      PersistenceException
  {
    persist(category, null);
  }

  public void persist(OutcomeDefinitionCategory category, Connection con)
      throws ValidationException, PersistenceException
  {
    // The check runs before any write, so nothing is persisted when it fails.
    SecurityUtil.checkPermission(_persistPermission);

    super.doPersist(OutcomeDefinitionCategoryDbMap.MAP, category, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission1);

    // The category row is removed through a stored procedure keyed by its id.
    DeleteByIdQuery query = new DeleteByIdQuery("gradebook_type_rm", id); //$NON-NLS-1$

    super.runQuery(query, con);
  }
}
