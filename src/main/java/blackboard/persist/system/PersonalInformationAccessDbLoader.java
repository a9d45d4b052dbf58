/*
 * Declares the caching loader for PersonalInformationAccess settings. It can load every setting or
 * the one for a column name, each with or without a Connection.
 */
package blackboard.persist.system;

import blackboard.data.system.PersonalInformationAccess;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the settings of which personal information columns users may see and edit.
 */
public interface PersonalInformationAccessDbLoader extends CachingLoader
{
  String TYPE = "PersonalInformationAccessDbLoader";

  /**
   * Shared factory that DbLoaderFactory builds from this interface and TYPE; callers get the
   * loader through it instead of constructing an implementation.
   */
  DbLoaderFactory<PersonalInformationAccessDbLoader> Default =
      DbLoaderFactory.newInstance( PersonalInformationAccessDbLoader.class, TYPE );

  List<PersonalInformationAccess> loadAll() throws KeyNotFoundException, PersistenceException;

  List<PersonalInformationAccess> loadAll( Connection con ) throws KeyNotFoundException, PersistenceException;

  PersonalInformationAccess loadByColumnName( String colName ) throws KeyNotFoundException, PersistenceException;

  PersonalInformationAccess loadByColumnName( String colName, Connection con )
    throws KeyNotFoundException, PersistenceException;
}
