/*
 * Each method takes an optional connection: persist and deleteById hand it to the
 * NewBaseDbPersister helpers with PlugInDbMap, while clearForUpdateById calls its procedure itself
 * over JDBC and borrows the default connection when it is given none.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Saves plugins rows through PlugInDbMap; removal runs the plugins_rm and
 * plugins_clear_for_update procedures.
 */
public class PlugInDbPersisterImpl extends NewBaseDbPersister<PlugIn> implements PlugInDbPersister
{
  public void persist(PlugIn plugIn) throws ValidationException, PersistenceException
  {
    persist(plugIn, null);
  }

  public void persist(PlugIn plugIn, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(PlugInDbMap.MAP, plugIn, con);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(PlugInDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void clearForUpdateById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    Connection conn = con;
    CallableStatement stmt = null;
    try
    {
      // With no connection from the caller, the default one is borrowed here and released in
      // finally; a caller's connection is neither closed nor released, so whatever transaction it
      // holds stays in the caller's hands.
      if (con == null)
      {
        conn = ConnectionManager.getDefaultConnection();
      }
      stmt = conn.prepareCall("{call plugins_clear_for_update(?)}");
      // The procedure takes the numeric key, so id must be a PkId; any other Id type fails this
      // cast with a ClassCastException, which is not wrapped below.
      stmt.setLong(1, ((PkId) id).getKey());
      stmt.execute();
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      // A failed call and an unavailable default connection both reach the caller as a
      // PersistenceException carrying the cause.
      throw new PersistenceException(e);
    }
    finally
    {
      DbUtil.close(stmt);
      if (con == null)
      {
        ConnectionManager.releaseDefaultConnection(conn);
      }
    }
  }
}
