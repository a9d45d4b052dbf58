/*
 * Reads and deletes gradebook categories (GradebookType rows) for a course. The list lookups build
 * SimpleSelectQuery criteria over the annotation map from getMap and load them through the DAO
 * support. They can match the course ids from a parent-course subquery instead of the single
 * course id. One lookup uses raw JDBC to find a system category id by name. Deleting a
 * user-defined category runs in a fixed order: verify the row, clear its custom view and formula
 * aliases, then delete the row itself.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

public class GradebookTypeDAO extends SimpleDAO<GradebookType>
{
  /**
   * Returns a new DAO on each call rather than a shared one.
   */
  public static GradebookTypeDAO get()
  {
    return new GradebookTypeDAO();
  }

  /**
   * Table alias used only by getGradebookTypeForCourse.
   */
  private static final String GRADEBOOK_TYPE  = "gt";

  private static final String DELETE_CUSTOM_VIEW_ALIAS = "DELETE FROM gb_custom_view_alias WHERE gradebook_type_pk1 = ?";
  private static final String DELETE_FORMULA_ALIAS = "DELETE FROM gradebook_formula_alias WHERE gradebook_type_pk1 = ?";
  /**
   * The course and user_defined_ind conditions mean this delete removes nothing unless the
   * category is user-defined and belongs to the given course.
   */
  private static final String DELETE_CATEGORY = "DELETE FROM gradebook_type WHERE pk1 = ? AND crsmain_pk1 = ? AND user_defined_ind = 'Y'";

  public GradebookTypeDAO()
  {
    super(GradebookType.class, "GradebookType");
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(GradebookType.class);
  }

  public List<GradebookType> getGradebookTypeByCourse(Id courseId) throws PersistenceRuntimeException
  {
    return getGradebookTypeByCourse(courseId, false);
  }

  public List<GradebookType> getGradebookTypeByCourse(Id courseId, boolean considerCrosslisted) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    // With considerCrosslisted, courseId is matched against the ids produced by
    // QueryUtil.getParentCourseIdSubQuery rather than compared for equality.
    if(considerCrosslisted)
    {
      DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
      c.add(c.in("courseId", subq));
    }
    else
    {
      c.add(c.createBuilder().equal("courseId", courseId));
    }
    return getDAOSupport().loadList(query);
  }

  public List<GradebookType> getGradebookTypeByCourseAndTitle(Id courseId, String title) throws PersistenceRuntimeException
  {
    return getGradebookTypeByCourseAndTitle(courseId, title, false);
  }

  public List<GradebookType> getGradebookTypeByCourseAndTitle(Id courseId, String title, boolean considerCrosslisted) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    if(considerCrosslisted)
    {
      DbObjectMapSubquery subq = QueryUtil.getParentCourseIdSubQuery(query, courseId);
      c.add(c.in("courseId", subq));
    }
    else
    {
      c.add(c.createBuilder().equal("courseId", courseId));
    }
    // The title is an exact equality match added on top of the course condition, so both must
    // hold.
    c.add(c.createBuilder().equal("title", title));
    return getDAOSupport().loadList(query);
  }

  /**
   * For system defined categories only.
   */
  public Id getSystemTypeIdByCourseAndTitle(Id courseId, String title)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select pk1 from gradebook_type " +
        "where name like ? and user_defined_ind = 'N' and crsmain_pk1 = ?"
    );

    try
    {
      // The title goes into a LIKE comparison against the name column, so any % or _ in it acts as
      // a wildcard.
      query.setString(1, title);
      query.setId(2, courseId);

      query.executeQuery();

      // When no row matches, the result is null. When several rows match, only the first returned
      // id is used.
      if(!query.next())
      {
        return null;
      }
      else
      {
        return query.getId(1, GradebookType.DATA_TYPE);
      }
    }
    finally
    {
      // Closing in finally releases the query whether a row was found, none was found, or
      // execution threw.
      query.close();
    }
  }

  public List<GradebookType> getGradebookTypeForCourse(Id courseId)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_TYPE);
    Criteria crit = q.getCriteria();

    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));

    // Rows whose calculated value is false or NULL are kept. Only rows with calculated true are
    // excluded.
    crit.add(activityBuilder.or(activityBuilder.equal("calculated", false), activityBuilder.isNull("calculated")));
    return getDAOSupport().loadList(q);
  }

  /**
   * Removes the custom view and formula alias rows that reference the category. It is called only
   * from deleteUserDefinedCategory, after the category has been verified.
   */
  private void preDeleteCategory(Id id) throws PersistenceRuntimeException
  {
    JdbcQueryHelper customAliasQuery = new JdbcQueryHelper(DELETE_CUSTOM_VIEW_ALIAS);
    customAliasQuery.setId(1, id);
    customAliasQuery.executeUpdate();

    JdbcQueryHelper formulaAliasQuery = new JdbcQueryHelper(DELETE_FORMULA_ALIAS);
    formulaAliasQuery.setId(1, id);
    formulaAliasQuery.executeUpdate();
  }

   /**
   * Delete single grading category. This is only allowed for gradebook type in
   * which user defined ind is "Y"
   * @param gradebookTypeId not null
   * @throws blackboard.persist.KeyNotFoundException
   */
  public void deleteUserDefinedCategory(Id gradebookTypeId, Id courseId) throws KeyNotFoundException
  {
    // Aliases are deleted only once the category is known to be a user-defined row of this course.
    JdbcQueryHelper check = new JdbcQueryHelper(
        "select pk1 from gradebook_type where pk1 = ? and crsmain_pk1 = ? and user_defined_ind = 'Y'"
    );
    // A null first id means no row has this id, belongs to this course and is user-defined. In
    // that case no alias or category row is touched and KeyNotFoundException is thrown.
    if(null == check.setId(1, gradebookTypeId).setId(2, courseId).getFirstId(GradebookType.DATA_TYPE))
    {
      throw new KeyNotFoundException("This did not delete the item.");
    }
    preDeleteCategory(gradebookTypeId);

    JdbcQueryHelper delete = new JdbcQueryHelper(DELETE_CATEGORY);
    delete.setId(1, gradebookTypeId);
    delete.setId(2, courseId);

    int result = delete.executeUpdate();

    // If zero rows are deleted, KeyNotFoundException is also thrown, but the alias rows have
    // already been removed by that point.
    if(result == 0)
    {
      throw new KeyNotFoundException("This did not delete the item.");
    }
  }
}
