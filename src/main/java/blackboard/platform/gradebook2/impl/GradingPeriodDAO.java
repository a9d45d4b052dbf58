/*
 * Persists and queries grading periods for a course and ties gradebook items to them. Lookups go
 * through SimpleSelectQuery with the annotation map, and the next free position comes from an
 * external named query. The item association, position change and alias cleanup run as direct JDBC
 * updates. GradingPeriodManagerImpl calls getMaxPosition before persist and associatePeriodToItems
 * after it.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GradingPeriodDAO extends SimpleDAO<GradingPeriod>
{
  public GradingPeriodDAO()
  {
    super(GradingPeriod.class, "GradingPeriod");
  }

  public static GradingPeriodDAO get()
  {
    return new GradingPeriodDAO();
  }

  private static final String GRADEBOOK_GRADING_PERIOD  = "ggp";
  /**
   * Matches the course's items whose due date falls within the period, with both ends inclusive.
   * Items with a NULL due date do not match. Matched items that already belong to another period
   * are moved to this one.
   */
  private static final String ASSOCIATE_ITEMS_TO_PERIOD =
        "UPDATE gradebook_main " +
        "  SET grading_term_pk1 = ? " +
        "WHERE due_date <= ? " +
        "  AND due_date >=  ? " +
        "  AND crsmain_pk1 = ?";
  private static final String UPDATE_POSITION = "UPDATE gradebook_grading_period SET position = ? WHERE pk1 = ?";
  private static final String DELETE_CUSTOM_VIEW_ALIAS = "DELETE FROM gb_custom_view_alias WHERE gb_grading_period_pk1 = ?";
  private static final String DELETE_FORMULA_ALIAS = "DELETE FROM gradebook_formula_alias WHERE gradebook_grading_period_pk1 = ?";

  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GradingPeriod.class);
    return map;
  }

  public List<GradingPeriod> getGradingPeriodByCourse(Id courseId) throws PersistenceRuntimeException
  {
    // Unlike getGradingPeriodsByCourse, this method rejects a null or unset id with
    // IllegalArgumentException, and it returns rows in no set order.
    if ((courseId == null) || (!(courseId.isSet())))
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("courseId", courseId));

    return getDAOSupport().loadList(q);
  }

  /**
   * Loads the grading periods of a course ordered by position.
   */
  public List<GradingPeriod> getGradingPeriodsByCourse(Id courseId) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_GRADING_PERIOD);
    Criteria crit = q.getCriteria();

    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));

    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));
    
    return getDAOSupport().loadList(q);
  }

  public int getMaxPosition(Id courseId)
  {
    // Runs the external query by name. The handler reads only the first column of the first row,
    // as an int.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_max_period_position");
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException
      {
        List<Object> results = new ArrayList<Object>();
        if (rst.next())
        {
          // getInt turns an SQL NULL into 0, so a row holding a NULL maximum yields 0 rather than
          // an empty list.
          results.add(rst.getInt(1));
        }
        return results;
      }
    });

    query.setValue("course_id", courseId);

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Integer> results = new QueryLoader<Integer>().getResults(query);

    // An empty result returns -1, so the first period of a course gets position -1 + 1 = 0 in
    // createGradingPeriod. With a maximum of 2, the next period gets 3.
    if (results.isEmpty())
    {
      return -1;
    }
    else
    {
      return results.get(0);
    }
  }

  public void associatePeriodToItems(GradingPeriod gp)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(ASSOCIATE_ITEMS_TO_PERIOD);

    query.setId(1, gp.getId());
    // Parameter 2 is the end date, used for the upper bound, and parameter 3 is the start date,
    // used for the lower bound, following the placeholder order in ASSOCIATE_ITEMS_TO_PERIOD.
    query.setCalendar(2, gp.getEndDate());
    query.setCalendar(3, gp.getStartDate());
    query.setId(4, gp.getCourseId());

    query.executeUpdate();
  }

  /**
   * Writes the position exactly as given. The positions of other periods are not shifted, so
   * callers must keep the ordering consistent themselves.
   */
  public void updatePostion(Id gradingPeriodId, int position)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_POSITION);

    query.setInt(1, position);
    query.setId(2, gradingPeriodId);

    query.executeUpdate();
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    // Alias rows that reference the period are deleted before the period row itself, so none is
    // left pointing at a removed id.
    JdbcQueryHelper query = new JdbcQueryHelper(DELETE_CUSTOM_VIEW_ALIAS);
    query.setId(1, id);
    query.executeUpdate();

    query = new JdbcQueryHelper(DELETE_FORMULA_ALIAS);
    query.setId(1, id);
    query.executeUpdate();

    getDAOSupport().deleteById(id);
  }
}
