/*
 * Declares the ways tabs are read: by id, by navigation-item handle, all tabs, or the tabs for one
 * user. It also declares calls to refresh a cache and name its file. Every read except the
 * per-user one has an overload that takes the caller's java.sql.Connection.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.navigation.impl.TabDbLoaderImpl}.
 */
public interface TabDbLoader extends Loader
{
  public static final String TYPE = "TabDbLoader";

  public Tab loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public Tab loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The handle is a String, unlike loadById, which takes an Id.
   */
  public Tab loadByNavigationItem(String handle) throws KeyNotFoundException, PersistenceException;

  public Tab loadByNavigationItem(String handle, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Tab> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<Tab> loadAll(Connection con) throws KeyNotFoundException, PersistenceException;

  public List<Tab> loadAllForUser(Id userId) throws KeyNotFoundException, PersistenceException;

  public void refreshCache();

  public String getCacheFileName();
}
