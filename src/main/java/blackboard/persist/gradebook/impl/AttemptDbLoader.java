package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for Attempt records. Each lookup has two forms: one without a Connection and one that
 * runs on a caller-supplied Connection.
 */
@Deprecated
public interface AttemptDbLoader extends Loader
{
  /** TYPE constant for <code>AttemptDbLoader</code> */
  public static final String TYPE = "AttemptDbLoader";

  /** Default instance of AttemptDbLoader */
  public static final DbLoaderFactory<AttemptDbLoader> Default = DbLoaderFactory.newInstance(AttemptDbLoader.class, TYPE);

  /**
   * Load Attempt by Id
   */
  public Attempt loadById(Id id) throws KeyNotFoundException, PersistenceException;
  /**
   * Same lookup as above, run on the given Connection so it can join a caller's transaction.
   */
  public Attempt loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Attempts for an OutcomeDefinition Id
   */
  public List<Attempt> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException;
  /**
   * Connection-taking form of the outcome-definition lookup.
   */
  public List<Attempt> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all Attempts for an Outcome Id
   */
  public List<Attempt> loadByOutcomeId(Id outcomeId) throws KeyNotFoundException, PersistenceException;
  /**
   * Connection-taking form of the outcome lookup.
   */
  public List<Attempt> loadByOutcomeId(Id outcomeId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads an Attempt by a qti result id
   */
  public Attempt loadByQtiResultId(Id qtiResultId) throws KeyNotFoundException, PersistenceException;
  /**
   * Connection-taking form of the qti result lookup.
   */
  public Attempt loadByQtiResultId(Id qtiResultId, Connection con) throws KeyNotFoundException, PersistenceException;

}
