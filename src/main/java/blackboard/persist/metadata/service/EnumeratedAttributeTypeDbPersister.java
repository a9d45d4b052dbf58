/*
 * Persister contract for EnumeratedAttributeType: save, and delete by Id. Each operation comes
 * with and without a JDBC Connection.
 */
package blackboard.persist.metadata.service;

import blackboard.data.ValidationException;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link EnumeratedAttributeType} rows.
 */
public interface EnumeratedAttributeTypeDbPersister extends Persister
{
  /**
   * Name under which DbPersisterFactory finds the persister; it must match the registered name.
   */
  public static final String TYPE = "EnumeratedAttributeTypeDbPersister";

  /**
   * Shared factory field through which callers reach the persister.
   */
  public static final DbPersisterFactory<EnumeratedAttributeTypeDbPersister> Default = DbPersisterFactory.newInstance(EnumeratedAttributeTypeDbPersister.class, TYPE);

  public void persist(EnumeratedAttributeType obj) throws ValidationException, PersistenceException;

  /**
   * Lets the write run on a Connection the caller already holds; in
   * EnumeratedAttributeTypeDbPersisterImpl the one-argument form passes null here.
   */
  public void persist(EnumeratedAttributeType obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteById; the impl's one-argument form delegates here with null.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
