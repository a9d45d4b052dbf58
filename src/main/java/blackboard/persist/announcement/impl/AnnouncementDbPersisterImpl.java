/*
 * Implements the announcement persister. persist routes saves through the announcement manager.
 * persistSimple writes straight through AnnouncementDbMap. deleteById checks a permission and then
 * runs a delete procedure built from that map. reposition calls the reposition_announcements
 * stored procedure. persist and deleteById without a connection forward to their overloads with
 * null. reposition without a connection opens a privileged database transaction and calls back
 * into the three-argument overload with that transaction's connection.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class AnnouncementDbPersisterImpl extends NewBaseDbPersister<Announcement> implements AnnouncementDbPersister
{
  //
  // Persister
  //

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("Announcement");
  }

  //
  // AnnouncementDbPersister
  //

  @Override
  public void persist(Announcement target)
      throws ValidationException, PersistenceException
  {
    this.persist(target, null);
  }

  @Override
  public void persist(Announcement target, Connection con)
      throws ValidationException, PersistenceException
  {
    // Hands the save to the manager from AnnouncementManagerFactory and does not write it through
    // this class's map. persistSimple is the path that writes directly.
    AnnouncementManagerFactory.getInstance().saveAnnouncement(target, null);
  }

  @Override
  public void persistSimple(Announcement announcement, Connection con)
      throws ValidationException, PersistenceException
  {
    // Writes through the base persister with AnnouncementDbMap.MAP and the caller's connection. No
    // manager is involved.
    super.doPersist(AnnouncementDbMap.MAP, announcement, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    this.deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked first, so a caller who lacks it fails before any query is built or
    // run.
    SecurityUtil.checkPermission(_deletePermission);

    DeleteProcedureQuery query =
      new DeleteProcedureQuery(AnnouncementDbMap.MAP);

    // The id is bound under the "id" property, which AnnouncementDbMap maps to pk1.
    query.addParameter("id", id);

    super.runQuery(query, con);
  }

  @Override
  public void reposition(final Id announcementId, final int newPosition) throws KeyNotFoundException, PersistenceException
  {
    // Runs inside doPrivileged, so the transaction is opened with this code's own permissions
    // rather than the caller's. A checked exception thrown from run comes back wrapped in
    // PrivilegedActionException.
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          try {
            // The transaction supplies a non-null connection, so the three-argument reposition
            // takes its query branch and does not loop back here.
            _bbDatabase.getConnectionManager().performTransaction(new DatabaseTransaction("AnnouncementDbPersisterImpl.reposition") {
              @Override
              public void run(Connection con) throws PersistenceException
              {
                reposition(announcementId, newPosition, con);
              }
            });
          } catch (ValidationException ve) {
            // A ValidationException from the transaction is rewrapped as PersistenceException,
            // since reposition does not declare it.
            throw new PersistenceException(ve);
          }
          // actions must return something but there is nothing to return in this case
          return null;
        }
      });
    } catch(PrivilegedActionException e) {
      // Unwraps the cause so callers see the original KeyNotFoundException or
      // PersistenceException. KeyNotFoundException is tested first so it is rethrown as itself,
      // and any other cause is wrapped.
      Throwable rootCause = e.getCause();
      if(rootCause instanceof KeyNotFoundException) {
        throw (KeyNotFoundException)rootCause;
      } else if(rootCause instanceof PersistenceException) {
        throw (PersistenceException)rootCause;
      } else {
        throw new PersistenceException(e.getCause());
      }
    }
  }

  @Override
  public void reposition(Id announcementId, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A null connection goes through the two-argument overload, which opens a transaction and
    // calls back here with a real connection.
    if(con == null) {
      reposition(announcementId, newPosition);
    } else {
      RepositionAnouncementQuery query = new RepositionAnouncementQuery(announcementId,
                                                                        newPosition);
      runQuery(query, con);
    }
  }

  /**
   * A stored-procedure call that moves one announcement to a new position. The constructor
   * registers its two input parameters and marshallParams fills them.
   */
  private static class RepositionAnouncementQuery extends StoredProcedureQuery
  {
    private static final String ANNOUNCEMENT_ID_PARAMETER = "announcements_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";

    private final Id _accouncementId;
    private final int _newPosition;

    public RepositionAnouncementQuery(Id announcementId, int newPosition)
    {
      super("reposition_announcements");
      // marshallParams finds each parameter's slot by name through getColumnPosition, not by a
      // fixed index.
      addInputParameter(ANNOUNCEMENT_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);
      _accouncementId = announcementId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(CallableStatement stmt)
        throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition(ANNOUNCEMENT_ID_PARAMETER), _accouncementId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }

  }
}
