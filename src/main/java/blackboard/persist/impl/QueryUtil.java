package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseCourseDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.external.CriteriaBasedExternalQueryStatementPreparer;
import blackboard.persist.impl.external.ExternalQueryHelper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.impl.SimpleCriteria;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides utility methods for finding IDs from a query.
 */
public class QueryUtil
{
	
	/**
	 * Construct an In select query.
	 * @param pks a list of primary keys.
	 * @param dbo the database object map 
	 * @param idcolumn the column name for the pk. 
	 * @return a query to find the objects.
	 * @throws PersistenceRuntimeException 
	 */
	public static SimpleSelectQuery buildInSelectQuery(List<Id> pks, DbObjectMap dbo, String idcolumn) throws PersistenceRuntimeException
	{
    //query for children.
    SimpleSelectQuery q = new SimpleSelectQuery(dbo, "o" );
    Criteria idFilter = q.getCriteria();
    CriterionBuilder cb = idFilter.createBuilder();
    
    idFilter.add( buildInClause(cb, idcolumn, pks) );
    
    return q;   
	}
	
	/**
	 * Builds a junction for inner select clauses.  This class ensures there is a mechanism
	 * for segmenting the inner list if it is too long for the database.
	 * @param cb criterion builder
	 * @param columnDef - column name
	 * @param values - list of values
	 * @return Junction containing all the "In" clauses with the correct in operator size
	 */
	public static <T> Junction buildInClause(CriterionBuilder cb, String columnDef, List<T> values)
	    throws PersistenceRuntimeException
	{
	  List<List<T>> valueGroups = createGroupsForInClause( values );
    //one IN clause per group so no clause exceeds the database parameter limit
    List<Criterion> criterionList = new ArrayList<Criterion>();
    for( List<T> valueGroup : valueGroups ) {
      // Example: with a limit of 1000 and 2500 values the groups hold 1000, 1000 and 500, which
      // gives three IN clauses joined by OR.
      criterionList.add(cb.in(columnDef, valueGroup.toArray()));
    }
                    
    return cb.or(criterionList.toArray(new Criterion[criterionList.size()]));
	}

  public static <T> List<List<T>> createGroupsForInClause( Collection<T> values )
  {
    // Split the values into groups no larger than the database's default IN expression parameter limit
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    // Uses the default database instance's limit, even when the query runs against some other
    // database.
    int batchSize = dml.getDefaultInExpressionParameterLimit();
    List<List<T>> valueGroups = CollectionUtils.splitCollectionIntoGroups( values, batchSize );
    return valueGroups;
  }

	/**
	 * Generates a subquery that finds the parent course IDs for the specified child course ID.
	 */
	public static DbObjectMapSubquery getParentCourseIdSubQuery(Query masterQuery, Id courseId)
	{
	   // Subquery #1: courses cm1 LEFT OUTER JOIN course links cc1 ON cm1.id = cc1.ParentCourseId
	   // WHERE cc1.ChildCourseId = :courseId OR (subquery#2 IS NULL AND cm1.id = :courseId)
	   DbObjectMapSubquery subq1 = new DbObjectMapSubquery(masterQuery, CourseDbMap.MAP, "cm1", "id");
	   // The left outer join keeps a course with no link row, which lets the OR below match the
	   // course itself.
	   subq1.addJoin(SimpleJoinQuery.JoinType.LeftOuter, CourseCourseDbMap.MAP, "cc1", "ParentCourseId", "id", false);
	 
	   // Subquery #2: course links cc2 WHERE cc2.ChildCourseId = :courseId
	   DbObjectMapSubquery subq2 = new DbObjectMapSubquery(masterQuery, CourseCourseDbMap.MAP, "cc2", "id");
	   Criteria c = subq2.getCriteria();
	   c.add(c.createBuilder("cc2").equal("ChildCourseId", courseId));
	 
	   c = subq1.getCriteria();
	   // Matches the parents of courseId. When courseId has no link row, subquery 2 is empty and
	   // the course's own id matches instead.
	   c.add(c.or(c.createBuilder("cc1").equal("ChildCourseId", courseId),
	              c.and(c.createBuilder().isQueryNull(subq2), c.createBuilder("cm1").equal("id", courseId))));
		
		return subq1;
	}
	
	/**
	 * Creates a {@link Criteria} for an IN query
	 * @param map
	 * @param alias
	 * @param identifierDef
	 * @param values
	 * @return
	 */
	public final static Criteria createInCriteria(DbObjectMap map, String alias, String identifierDef, List<?> values) {
	  // Registers the alias so the criteria builder can resolve identifierDef against map.
	  SimpleDbMappingQueryContext qc = new SimpleDbMappingQueryContext();
	  qc.registerMap(alias, map);
	  Criteria c = new SimpleCriteria(qc);
	  c.add(buildInClause(c.createBuilder(alias), identifierDef, values));
	  return c;
	}
	
	/**
     * Full access to the {@link StatementPreparer} for the delegating query.
     * Returns a {@link PreparedStatement} with the minimum result set implementation.  
     * If you wish to use different values, use
     * {@link #createStatementPreparer(ExternalQueryHelper, int, int, Criteria...)}
     * @param helper
     * @param cArray
     * @return
     */
    public final static StatementPreparer createStatementPreparer(ExternalQueryHelper helper, Criteria... cArray) {
      return createStatementPreparer(helper, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, cArray);
    }
	
	/**
     * Full access to the {@link StatementPreparer} for the delegating query
     * @param helper
     * @param type "A result set type; one of ResultSet.TYPE_FORWARD_ONLY, 
     *      ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE"
     * @param concurrency "A concurrency type; one of ResultSet.CONCUR_READ_ONLY 
     *      or ResultSet.CONCUR_UPDATABLE"
     * @param cArray
     * @return
     */
    public final static StatementPreparer createStatementPreparer(ExternalQueryHelper helper, 
        final int type, final int concurrency, Criteria... cArray) 
    {
      return new CriteriaBasedExternalQueryStatementPreparer(helper, true, cArray) {
        @Override
        public PreparedStatement prepare(Connection con, String sql) throws SQLException, PersistenceException {
          // Uses the given result-set type and concurrency instead of the defaults the caller's
          // connection would apply.
          return con.prepareStatement(sql, type, concurrency);
        }
      };
    }
  

}
