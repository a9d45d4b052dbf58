/*
 * Saves and deletes StaffInfo rows through StaffInfoDbMap.MAP, checking a StaffInfo permission
 * before each database call. The overloads without a connection pass null to the ones taking a
 * Connection, so each operation's permission check lives in one place.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class StaffInfoDbPersisterImpl extends NewBaseDbPersister<StaffInfo> implements StaffInfoDbPersister
{
  /**
   * Checked before every persist call.
   */
  private final PersistPermission _persistPermission;
  /**
   * Checked before every delete call.
   */
  private final PersistPermission _deletePermission;

  
  /**
   * Constructor
   */

  
  public StaffInfoDbPersisterImpl()
  {
    _persistPermission = new PersistPermission("StaffInfo", "persist");
    _deletePermission = new PersistPermission("StaffInfo", "delete");
  }


  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }
  

  /**
   * Persist methods
   */

  
  public void persist(StaffInfo staffInfo) throws ValidationException, PersistenceException
  {
    // A null connection is handed on to the base persister unchanged.
    persist(staffInfo, null);
  }


  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException, PersistenceException
  {
    // The check runs first, so doPersist is reached only after it returns.
    SecurityUtil.checkPermission(_persistPermission);
    super.doPersist(StaffInfoDbMap.MAP, staffInfo, con);
  }


  /**
   * Delete methods
   */

  
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }
  
  
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);

    DeleteProcedureQuery query = new DeleteProcedureQuery(StaffInfoDbMap.MAP);
    // The parameter name "id" matches the property name of the primary key mapping in
    // StaffInfoDbMap.
    query.addParameter("id", id);    
    super.runQuery(query, con);
  }  
}
