/*
 * Reads channels through ChannelDbMap.MAP, building SimpleSelectQuery objects and handing them to
 * the base loader: loadList for many rows, loadObject for one.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.Channel;
import blackboard.portal.persist.ChannelDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of ChannelDbLoader over ChannelDbMap.
 */
public class ChannelDbLoaderImpl extends NewBaseDbLoader<Channel> implements ChannelDbLoader
{
  public List<Channel> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  public List<Channel> loadAll(Connection con) throws PersistenceException
  {
    // No where clause is added, so every channel row is returned.
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelDbMap.MAP);
    return super.loadList(query, con);
  }

  /**
   * The channel with the given external reference.
   */
  public Channel heavyLoadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException
  {
    // Filters on the mapped ExtRef attribute, and always runs with a null connection because this
    // method takes none.
    SimpleSelectQuery query = new SimpleSelectQuery(ChannelDbMap.MAP);
    query.addWhere("ExtRef", extRef);
    return super.loadObject(query, null);
  }
}
