/*
 * Declares reads of channels: the full list, with or without the caller's JDBC Connection, or a
 * single channel found by its external reference. That single lookup declares KeyNotFoundException
 * for a reference with no match and has no Connection form. Default yields the implementation,
 * keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Channel;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading channels.
 */
public interface ChannelDbLoader extends Loader
{
  String TYPE = "ChannelDbLoader";

  DbLoaderFactory<ChannelDbLoader> Default = DbLoaderFactory.newInstance(ChannelDbLoader.class, TYPE);

  List<Channel> loadAll() throws PersistenceException;

  List<Channel> loadAll(Connection con) throws PersistenceException;

  Channel heavyLoadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException;
}
