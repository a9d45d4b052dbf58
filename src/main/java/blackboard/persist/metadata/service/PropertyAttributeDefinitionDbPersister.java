/*
 * Persister contract for PropertyAttributeDefinition: save, and delete by Id. Each operation comes
 * with and without a JDBC Connection.
 */
package blackboard.persist.metadata.service;

import blackboard.data.ValidationException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link PropertyAttributeDefinition} rows.
 */
public interface PropertyAttributeDefinitionDbPersister extends Persister
{
  /**
   * Name under which DbPersisterFactory finds the persister; it must match the registered name.
   */
  public static final String TYPE = "PropertyAttributeDefinitionDbPersister";

  /**
   * Shared factory field; callers go through it rather than creating
   * PropertyAttributeDefinitionDbPersisterImpl.
   */
  public static final DbPersisterFactory<PropertyAttributeDefinitionDbPersister> Default = DbPersisterFactory.newInstance(PropertyAttributeDefinitionDbPersister.class, TYPE);

  public void persist(PropertyAttributeDefinition obj) throws ValidationException, PersistenceException;

  /**
   * In PropertyAttributeDefinitionDbPersisterImpl the one-argument form forwards here with a null
   * Connection.
   */
  public void persist(PropertyAttributeDefinition obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteById; the impl's one-argument form delegates here with null.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
