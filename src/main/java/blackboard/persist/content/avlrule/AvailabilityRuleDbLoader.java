/*
 * Loader contract for AvailabilityRule records, fetched by rule id or listed by content id, by
 * course id, or by content id and rule type. One further query returns the ids of content items
 * under a parent that carry rules. Overloads add a caller's JDBC Connection, a bHeavy flag and,
 * for content, an includeSystemTypes flag. The nested Default class gets the implementation from
 * the database persistence manager by TYPE.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.content.avlrule.impl.AvailabilityRuleDbLoaderImpl}.
 */
public interface AvailabilityRuleDbLoader extends Loader
{
  public static final String TYPE = "AvailabilityRuleDbLoader";

  public AvailabilityRule loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public AvailabilityRule loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public AvailabilityRule loadById(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByContentId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByCourseId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByCourseId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns content Ids, not rules, for the items under the given parent id.
   */
  public List<Id> loadContentIdsWithRulesByParentId(Id id) throws KeyNotFoundException, PersistenceException;

  public List<Id> loadContentIdsWithRulesByParentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Here bHeavy comes after includeSystemTypes, and the Connection form adds the Connection last;
   * both flags are booleans, so swapped arguments still compile.
   */
  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Narrows the content query to one AvailabilityRule.Type value, and both of its forms require
   * bHeavy.
   */
  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static AvailabilityRuleDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast needs the object registered under TYPE to implement this interface.
      return (AvailabilityRuleDbLoader)pm.getLoader(TYPE);
    }
  }
}
