package blackboard.persist.calendar.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.calendar.CalendarEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.calendar.CalendarEntryDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class CalendarEntryDbPersisterImpl extends NewBaseDbPersister<CalendarEntry> implements CalendarEntryDbPersister
{

  /**
   * The permission names are set up right after the base init, because deleteById checks the
   * delete permission they define.
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("CalendarEntry");
  }

  /**
   * Persists a CalendarEntry into the database.
   * 
   * @param obj
   *          the object to persist.
   */
  @Override
  public void persist(CalendarEntry obj) throws ValidationException, PersistenceException
  {
    // A null connection lets the base persister supply its own connection.
    this.persist(obj, null);
  }

  /**
   * Persists a CalendarEntry into the database.
   * 
   * @param obj
   *          the object to persist.
   * @param con
   *          the existing connection to use.
   */
  @Override
  public void persist(CalendarEntry obj, Connection con) throws ValidationException, PersistenceException
  {
    // All column handling comes from the shared map, so a field change only needs an edit in
    // CalendarEntryDbMap.
    super.doPersist(CalendarEntryDbMap.MAP, obj, con);
  }

  /**
   * Deletes a CalendarEntry based on the id.
   * 
   * @param id
   *          the id of the object to delete.
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection lets the base class pick its own connection.
    this.deleteById(id, null);
  }

  /**
   * Deletes a CalendarEntry based on the id and connection.
   * 
   * @param id
   *          the id of the object to delete.
   * @param con
   *          the connection to use.
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission check runs before the query is built, so a caller without rights never
    // reaches the database.
    SecurityUtil.checkPermission(_deletePermission);
    // The delete procedure is resolved from the same map that is used for inserts and updates.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CalendarEntryDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
