/*
 * Loader contract for Tag rows. Default is a DbLoaderFactory created for this interface under the
 * name TYPE. Both lookups find a tag by its text value; the second uses a connection the caller
 * passes in.
 */
package blackboard.platform.tagging.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tagging.Tag;

import java.sql.Connection;

/**
 * Loads tags.
 */
public interface TagDbLoader extends Loader
{
  static final String TYPE = "TagDbLoader";

  final static DbLoaderFactory<TagDbLoader> Default = DbLoaderFactory.newInstance( TagDbLoader.class, TYPE );

  Tag loadByTagValue( String value ) throws KeyNotFoundException, PersistenceException;

  Tag loadByTagValue( String value, Connection con ) throws KeyNotFoundException, PersistenceException;
}
