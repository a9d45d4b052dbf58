/*
 * Declares a loader of all system locales, with or without a caller's connection, and the shared
 * Default factory built from the interface and its TYPE name.
 */
package blackboard.platform.intl;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the locales of the system (table <code>locales</code>).
 */
public interface BbLocaleDbLoader extends Loader
{
  static final String TYPE = "BbLocaleDbLoader";

  final static DbLoaderFactory<BbLocaleDbLoader> Default = DbLoaderFactory.newInstance( BbLocaleDbLoader.class, TYPE );

  List<BbLocale> loadAll() throws PersistenceException;

  List<BbLocale> loadAll( Connection con ) throws PersistenceException;
}
