/*
 * Writes and removes channels through ChannelDbMap.MAP: persist hands the channel to the base
 * doPersist, and delete builds a DeleteQuery on the map and runs it with runQuery. Each overload
 * without a connection passes null to its twin.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.Channel;
import blackboard.portal.persist.ChannelDbPersister;

import java.sql.Connection;

/**
 * Implementation of ChannelDbPersister over ChannelDbMap.
 */
public class ChannelDbPersisterImpl extends NewBaseDbPersister<Channel> implements ChannelDbPersister
{
  public void persist(Channel target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(Channel target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ChannelDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ChannelDbMap.MAP);
    // Only the id criterion is added, so rows are removed by the channel's id and nothing else.
    query.getCriteria().add(query.getCriteria().equal("id", id));
    super.runQuery(query, con);
  }
}
