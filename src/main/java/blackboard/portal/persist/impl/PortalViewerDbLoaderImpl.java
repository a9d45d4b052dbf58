/*
 * Finds the portal viewer record of a user by selecting PortalViewerDbMap rows on UserId; the form
 * without a connection forwards to the other with null.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.PortalViewer;
import blackboard.portal.persist.PortalViewerDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of PortalViewerDbLoader over PortalViewerDbMap.
 */
public class PortalViewerDbLoaderImpl extends NewBaseDbLoader<PortalViewer> implements PortalViewerDbLoader
{
  public PortalViewer loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null);
  }

  public PortalViewer loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PortalViewerDbMap.MAP);
    query.addWhere("UserId", userId);
    // Expects a single viewer per user, as loadObject returns one object; the method declares
    // KeyNotFoundException alongside PersistenceException.
    return super.loadObject(query, con);
  }
}
