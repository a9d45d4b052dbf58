package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Persistence loader API for blackboard.data.gradebook.impl.Outcome
 *
 * @see blackboard.persist.DbLoaderFactory
 */
@Deprecated
public interface OutcomeDbLoader extends Loader
{

  /**
   * The loader type name.
   */
  public final static String TYPE = "OutcomeDbLoader";

  /**
   * The default instance of OutcomeDbLoader.
   */
  public final static DbLoaderFactory<OutcomeDbLoader> Default = 
    DbLoaderFactory.newInstance(OutcomeDbLoader.class, "OutcomeDbLoader");


  /**
   * Loads a Outcome object by id.
   *
   * @param id The id of the object.
   * @return An Outcome object.
   * @throws KeyNotFoundException if an object of this id cannot be found.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public Outcome loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the outcomes of one OutcomeDefinition; the flag controls whether the result is limited
   * to student memberships.
   */
  public List<Outcome> loadByOutcomeDefinitionIdOnlyStudents(Id outcomeDefinitionId, boolean onlyStudents) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads a Outcome object by id.
   *
   * @param id The id of the object.
   * @param connection The connection for the operation.
   * @return An Outcome object.
   * @throws KeyNotFoundException if an object of this id cannot be found.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public Outcome loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the Outcome objects by OutcomeDefinition id.
   *
   * @param id The OutcomeDefinition id.
   * @return List of Outcome objects.
   * @throws KeyNotFoundException if an object of this id cannot be found.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public List<Outcome> loadByOutcomeDefinitionId(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadByOutcomeDefinitionId(Id), run on the caller's connection.
   */
  public List<Outcome> loadByOutcomeDefinitionId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a List of Outcome object by CourseUser id.
   *
   * @param id The CourseUser id.
   * @return List of Outcome objects.
   * @throws KeyNotFoundException if an object of this id cannot be found.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public List<Outcome> loadByCourseUserId(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as loadByCourseUserId(Id), run on the caller's connection.
   */
  public List<Outcome> loadByCourseUserId(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a Outcome object by OutcomeDefinition id and CourseUser id.
   *
   * @param outcomeDefinitionId The OutcomeDefinition id.
   * @param courseUserId The CourseUser id.
   * @return An Outcome object.
   * @throws KeyNotFoundException if an object of this id cannot be found.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public Outcome loadByOutcomeDefinitionIdAndCourseUserId(Id outcomeDefinitionId, Id courseUserId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as the two-id lookup, run on the caller's connection.
   */
  public Outcome loadByOutcomeDefinitionIdAndCourseUserId(Id outcomeDefinitionId, Id courseUserId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load the Outcome instances for the list of OutcomeDefinition ids and CourseUser ids.
   *
   * @param outcomeDefinitionIds List of OutcomeDefinition ids.
   * @param courseUserIds List of CourseUser ids.
   * @return List of Outcome objects.
   * @throws PersistenceException If there is a problem persisting the instances.
   */
  public List<Outcome> loadByOutcomeDefinitionIdsAndCourseUserIds(List<Id> outcomeDefinitionIds,
                                                                  List<Id> courseUserIds) throws PersistenceException ;

  /**
   * Load the Outcome objects for the list of OutcomeDefinition ids and CourseUser ids.
   *
   * @param outcomeDefinitionIds List of OutcomeDefinition ids.
   * @param courseUserIds List of CourseUser ids.
   * @param connection The connection for the operation.
   * @return List of Outcome objects.
   * @throws PersistenceException If there is a problem persisting the instances.
   */
  public List<Outcome> loadByOutcomeDefinitionIdsAndCourseUserIds(List<Id> outcomeDefinitionIds,
                                                                  List<Id> courseUserIds,
                                                                  Connection connection) throws PersistenceException;
                                                                  
  /**
   * Loads a List of Outcome object by CategoryFilter id and Course id.
   *
   * @param categoryFilterId The Category Filter id.
   * @param courseId Course Id
   * @return List of Outcome objects.
   * @throws PersistenceException If the object cannot be persisted for some reason.
   */
  public List<Outcome> loadByCategoryFilterIdAndCourseId(Id categoryFilterId, Id courseId) 
    throws PersistenceException;

}
