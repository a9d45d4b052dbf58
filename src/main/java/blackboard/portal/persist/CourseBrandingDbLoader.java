/*
 * Declares reads of course brandings, one by id or the full list, each with and without the
 * caller's JDBC Connection. The interface extends CachingLoader rather than plain Loader. Default
 * yields the implementation, keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.CourseBranding;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading course brandings.
 */
public interface CourseBrandingDbLoader
extends CachingLoader
{
  String TYPE = "CourseBrandingDbLoader";

  DbLoaderFactory<CourseBrandingDbLoader> Default = DbLoaderFactory.newInstance(CourseBrandingDbLoader.class, TYPE);

  CourseBranding loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseBranding loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException even though it returns a list, so callers must handle that
   * checked exception here too.
   */
  List<CourseBranding> loadAll() throws KeyNotFoundException, PersistenceException;

  List<CourseBranding> loadAll(Connection con) throws KeyNotFoundException, PersistenceException;


}
