/*
 * Declares how a tab's external links are read, as a list keyed by the tab's id. It has an
 * overload that takes the caller's java.sql.Connection, plus calls to refresh a cache and name its
 * file.
 */
package blackboard.persist.navigation;

import blackboard.data.content.ExternalLink;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.navigation.impl.TabLinkDbLoaderImpl}.
 */
public interface TabLinkDbLoader extends Loader
{
  public static final String TYPE = "TabLinkDbLoader";

  public List<ExternalLink> loadByTabId(Id id) throws KeyNotFoundException, PersistenceException;

  public List<ExternalLink> loadByTabId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  public void refreshCache();

  public String getCacheFileName();
}
