/*
 * Loader contract for AvailabilityCriteria records, fetched singly by id or listed by rule id,
 * with the Default DbLoaderFactory built from this interface and TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the criteria of adaptive release (availability) rules.
 */
public interface AvailabilityCriteriaDbLoader extends Loader
{
  public static final String TYPE = "AvailabilityCriteriaDbLoader";

  public static final DbLoaderFactory<AvailabilityCriteriaDbLoader> Default = DbLoaderFactory.newInstance(AvailabilityCriteriaDbLoader.class, TYPE);

  public AvailabilityCriteria loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * loadById declares KeyNotFoundException, while the by-rule lists declare only
   * PersistenceException. The three-argument form also takes the caller's JDBC Connection.
   */
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId) throws PersistenceException;

  /**
   * @param heavy unused: criteria are always loaded whole
   */
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, boolean heavy, Connection con) throws PersistenceException;
}
