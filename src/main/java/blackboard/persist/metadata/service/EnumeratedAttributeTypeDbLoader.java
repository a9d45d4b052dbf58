/*
 * Loader contract for EnumeratedAttributeType with a single lookup by Id.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;


/**
 * Loads the value sets of enumerated custom attributes.
 */
public interface EnumeratedAttributeTypeDbLoader extends Loader
{
  /**
   * Name under which DbLoaderFactory finds the loader; it must match the registered name.
   */
  public static final String TYPE = "EnumeratedAttributeTypeDbLoader";

  /**
   * Shared factory field that callers use to reach the loader instead of building
   * EnumeratedAttributeTypeDbLoaderImpl themselves.
   */
  public static final DbLoaderFactory<EnumeratedAttributeTypeDbLoader> Default = DbLoaderFactory.newInstance(EnumeratedAttributeTypeDbLoader.class, TYPE);

  public EnumeratedAttributeType loadById(Id id) throws KeyNotFoundException, PersistenceException;
}
