package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

@Deprecated
public interface OutcomeDefinitionDbPersister extends Persister
{

  /**
   * Name under which the factory registers and looks up the implementation.
   */
  static final String TYPE = "OutcomeDefinitionDbPersister";
  /**
   * Shared factory; callers obtain the persister through Default rather than building one.
   */
  static final DbPersisterFactory<OutcomeDefinitionDbPersister> Default = DbPersisterFactory.newInstance(
                                                                            OutcomeDefinitionDbPersister.class, TYPE);

  /**
   * Persist an OutcomeDefinition
   * 
   * @param outcomeDefinition
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(OutcomeDefinition outcomeDefinition) throws ValidationException, PersistenceException;

  /**
   * Persist an OutcomeDefinition. Use the supplied connection instead of creating a new one
   * 
   * @param outcomeDefinition
   * @param con
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(OutcomeDefinition outcomeDefinition, Connection con) throws ValidationException,
      PersistenceException;

  /**
   * Delete an OutcomeDefinition by specifying the Id of the outcomeDefinition
   * 
   * @param id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Delete an OutcomeDefinition by specifying the Id of the outcomeDefinition. Use the supplied connection instead of
   * creating a new one
   * 
   * @param id
   * @param con
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Change the position of a Gradebook Column (an Outcome Definition)
   * 
   * @param id
   * @param newPosition
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void reposition(Id id, int newPosition) throws KeyNotFoundException, PersistenceException;

  /**
   * Change the position of a Gradebook Column (an Outcome Definition). Use the supplied connection instead of creating
   * a new one.
   * 
   * @param id
   * @param newPosition
   * @param con
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException;
}
