/*
 * Loads availability rules from the avl_rule table by id, content item or course, and lists the
 * content items under a parent that carry user rules. Simple lookups build a SimpleSelectQuery
 * against AvailabilityRuleDbMap.MAP, while the course and parent lookups use two nested queries
 * with hand-written SQL that joins rules to course contents. Each heavy variant then calls
 * fillInTheRest, which gets the AvailabilityCriteriaDbLoader from the persistence manager and
 * attaches each rule's criteria. That costs one extra criteria load per rule on the same
 * Connection. Overloads without a Connection delegate with a null one.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

public class AvailabilityRuleDbLoaderImpl
  extends NewBaseDbLoader<AvailabilityRule>
  implements AvailabilityRuleDbLoader
{
  /**
   * Loads an AvailabilityRule by its persistence layer id.
   * @param id the id of the record to load
   * @return the AvailabilityRule that matches the id
   */
  public AvailabilityRule loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  { return(loadById(id, (Connection)null));
  }

  /**
   * Filters on the id property, which AvailabilityRuleDbMap maps to the pk1 column, and returns a
   * single rule through loadObject rather than a list.
   */
  public AvailabilityRule loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  { SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("id", id);
    return(super.loadObject(query, con));
  }

  /**
   * Criteria are attached only when bHeavy is true; otherwise the rule comes back exactly as
   * loadById(id, con) returned it.
   */
  public AvailabilityRule loadById(Id id, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  { AvailabilityRule result = null;
    result = loadById(id, con);
    if(bHeavy)
      fillInTheRest(result, con);
    return(result);
  }

  /**
   * Load a List of <code>AvailabilityRule</code> by a specific Content <code>Id</code>.
   *
   * @param id the Id of a specific  content item associated with <code>AvailabilityRule</code>s
   * @return returns a List&lt;AvailabilityRule&gt;
   * @throws KeyNotFoundException
   * @throws PersistenceException
   *
   */
  public List<AvailabilityRule> loadByContentId(Id id)
    throws KeyNotFoundException, PersistenceException
  { return(loadByContentId(id, false, false, (Connection)null));
  }

  /**
   * The one-argument overload goes through the four-argument form with includeSystemTypes false
   * and so returns only user rules. This overload applies no rule type filter and returns rules of
   * every type, ordered by id.
   */
  public List<AvailabilityRule> loadByContentId(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  { SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("ContentId", id);
    query.addOrderBy("id");
    return(super.loadList(query, con));
  }

  /**
   * This is the heavy form of the unfiltered lookup above, so system rules are included here as
   * well.
   */
  public List<AvailabilityRule> loadByContentId(Id id, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  { List<AvailabilityRule> results = loadByContentId(id, con);
    if(bHeavy)
    { fillInTheRest(results, con);
    }
    return(results);
  }

  public List<AvailabilityRule> loadByCourseId(Id id)
    throws KeyNotFoundException, PersistenceException
  { return(loadByCourseId(id, (Connection)null));
  }

  /**
   * Rows come back in whatever order the database returns them, since LoadByCourseIdQuery adds no
   * ORDER BY.
   */
  public List<AvailabilityRule> loadByCourseId(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  { LoadByCourseIdQuery query = new LoadByCourseIdQuery(id);
    return(super.loadList(query, con));
  }

  public List<AvailabilityRule> loadByCourseId(Id id, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  { List<AvailabilityRule> results = loadByCourseId(id, con);
    if(bHeavy)
    { fillInTheRest(results, con);
    }
    return(results);
  }

  public List<Id> loadContentIdsWithRulesByParentId(Id id)
    throws KeyNotFoundException, PersistenceException
  { return(loadContentIdsWithRulesByParentId(id, (Connection)null));
  }

  /**
   * The results are Ids rather than rules, so the generic QueryLoader runs the query instead of
   * the base loadList.
   */
  public List<Id> loadContentIdsWithRulesByParentId(Id id, Connection con)
   throws KeyNotFoundException, PersistenceException
  { LookupContentIdWithRulesByFolderIdQuery query = new LookupContentIdWithRulesByFolderIdQuery(id);
    return new QueryLoader<Id>().loadList(this, query, con);
  }

  private void fillInTheRest(AvailabilityRule rule, Connection con)
    throws PersistenceException
  { AvailabilityCriteriaDbLoader critLoader = (AvailabilityCriteriaDbLoader)_pm.getLoader("AvailabilityCriteriaDbLoader");
    // Passes true as the criteria loader's heavy flag and reuses the caller's Connection, so
    // criteria load through the same connection as the rule.
    List<AvailabilityCriteria> critList = critLoader.loadByRuleId(rule.getId(), true, con);
    rule.setAvailabilityCriteria(critList);
  }

  /**
   * Issues one criteria load per rule, so a list of 20 rules costs 20 extra loads and an empty
   * list costs none.
   */
  private void fillInTheRest(List<AvailabilityRule> rules, Connection con)
    throws PersistenceException
  { for(Iterator<AvailabilityRule> itr = rules.iterator(); itr.hasNext(); )
    { AvailabilityRule ar = itr.next();
      fillInTheRest(ar, con);
    }
  }

  /**
   * Returns the distinct ids of child content items under one parent that have at least one user
   * rule; a child with two user rules still appears only once.
   */
  private static class LookupContentIdWithRulesByFolderIdQuery extends SelectQuery
  {
    Id _parentId = null;

    /** Constructor */
    public LookupContentIdWithRulesByFolderIdQuery(Id parentId)
    { _parentId = parentId;
    }

    /**
     * The single selected column, cc.pk1, is read as a Content id.
     */
    protected void processRow(ResultSet rst)
      throws SQLException
    { addResult(Bb5Util.unmarshallId(rst, 1, Content.DATA_TYPE, _container));
    }

    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    { StringBuilder sql = new StringBuilder();
      sql.append("SELECT distinct cc.pk1");
      sql.append(" FROM course_contents cc, avl_rule ar ");
      sql.append(" WHERE cc.pk1 = ar.course_contents_pk1 ");

   // now last bit of sql bits - the where clause parent id and rule_type = 'U'
      sql.append("       AND cc.parent_pk1=? and ar.rule_type='U'");

      // The id is checked before the statement is prepared, so an unset parent id stops here
      // before any statement is created.
      _parentId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _parentId);
      return(stmt);
    }
  }

  /**
   * Selects every rule whose content item belongs to the given course, joining avl_rule to the
   * content table on the content key.
   */
  private static class LoadByCourseIdQuery extends UnmarshallSelectQuery
  {
    Id _courseId = Id.UNSET_ID;
    /** Constructor */
    LoadByCourseIdQuery(Id courseId)
    { _courseId = courseId;
    }

    protected DbUnmarshaller createUnmarshaller()
    { return(new DbBbObjectMapUnmarshaller(AvailabilityRuleDbMap.MAP, TABLE_ALIAS));
    }

    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    { StringBuilder sql = new StringBuilder();

      // The select list is generated from the rule map with the same alias that createUnmarshaller
      // passes to its unmarshaller, so both refer to the columns consistently.
      sql.append("SELECT " + AvailabilityRuleDbMap.MAP.getSelectColumnListSql(TABLE_ALIAS));
      sql.append(" FROM ");
      sql.append(AvailabilityRuleDbMap.MAP.getTableName() + " " + TABLE_ALIAS + ", ");
      sql.append(ContentDbMap.MAP.getTableName() + " cc");
      sql.append(" WHERE cc.crsmain_pk1 = ?");
      // The join hard-codes the ar alias, which must stay equal to TABLE_ALIAS, and the cc alias
      // given to the content table above.
      sql.append(" AND cc.pk1 = ar.course_contents_pk1");

      _courseId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      return(stmt);
    }
    static final String TABLE_ALIAS = "ar";
  }

  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy)
    throws KeyNotFoundException, PersistenceException
     { return loadByContentId(id, includeSystemTypes, bHeavy, null);
}

  /**
   * With includeSystemTypes false, only USER rules are returned, which is the case the
   * one-argument loadByContentId uses; with true, rules of all types come back, ordered by id.
   */
  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  { SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);

    query.addWhere("ContentId", id);
    query.addOrderBy("id");

    if (!includeSystemTypes) {
        // Only load availability rules that are generated by users.
        query.addWhere("RuleType", AvailabilityRule.Type.USER);
    }

    List<AvailabilityRule> results = super.loadList(query, con);
    if(bHeavy)
    { fillInTheRest(results, con);
    }

    return results;
  }

  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy)
  throws KeyNotFoundException, PersistenceException {
      return loadByContentIdAndType(id, type, bHeavy, null);
  }

  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type,
                              boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException {

    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("ContentId", id);
    query.addOrderBy("id");

    // A null type adds no filter, so every rule of the content item is returned.
    if (null != type) {
        query.addWhere("RuleType", type);
    }

    List<AvailabilityRule> results = super.loadList(query, con);
    if (bHeavy) {
        fillInTheRest(results, con);
    }

    return results;
  }
}
