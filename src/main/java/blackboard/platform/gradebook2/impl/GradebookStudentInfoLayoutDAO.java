/*
 * Stores per-course layout rows for the gradebook's student information columns, each holding an
 * attribute name, a position and a visible flag. Rows are created through the inherited persist
 * and loaded per course, either in no set order or sorted by position. Updates go by pk1 for
 * position and visibility together, or by course and attribute name for visibility alone, with
 * updateVisible turning a column id into the stored attribute name.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.util.List;

public class GradebookStudentInfoLayoutDAO extends SimpleDAO<GradebookStudentInfoLayout>
{
  /**
   * Alias name passed with the mapping to both select queries.
   */
  private static final String GRADEBOOK_STUDENT_INFO_LAYOUT = "gsil";
  private static final String UPDATE_LAYOUT = "UPDATE gb_student_info_layout SET position = ?, visible_ind=? WHERE pk1 = ?";
  private static final String UPDATE_VISIBLE = "UPDATE gb_student_info_layout SET visible_ind=? WHERE crsmain_pk1 = ? and attribute_name = ?";

  public static GradebookStudentInfoLayoutDAO get()
  {
    return new GradebookStudentInfoLayoutDAO();
  }

  public GradebookStudentInfoLayoutDAO()
  {
    super(GradebookStudentInfoLayout.class, "GradebookStudentInfoLayout");
  }

  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(GradebookStudentInfoLayout.class);
    return map;
  }

  /**
   * Builds a new layout object from the arguments and persists it; no existing row for the same
   * attribute is looked up first.
   */
  public void addStudentInfoLayout(Id courseId, String attributeName, int position, boolean visible)
  {
    GradebookStudentInfoLayout lo = new GradebookStudentInfoLayout();
    lo.setCourseId(courseId);
    lo.setAttributeName(attributeName);
    lo.setPosition(position);
    lo.setVisible(visible);
    persist(lo);
  }

  /**
   * Returns all layout rows of the course with no ORDER BY.
   */
  public List<GradebookStudentInfoLayout> getGradebookStudentInfoLayoutByCourse(Id courseId)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_STUDENT_INFO_LAYOUT);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("courseId", courseId));
    return getDAOSupport().loadList(q);
  }

  /**
   * Returns the same rows as the method above but sorted by position in ascending order.
   */
  public List<GradebookStudentInfoLayout> getGradingSchemeForCourse(Id courseId) throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_STUDENT_INFO_LAYOUT);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));
    return getDAOSupport().loadList(q);
  }

  /**
   * Writes position and visibility together for one row by pk1, storing visibility as "Y" or "N".
   */
  public void updateStudentInfoLayoutPosition(final Id gradebookStudentInfoLayoutId, int position, boolean visible)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_LAYOUT);
    query.setInt(1, position);
    query.setString(2, visible ? "Y" : "N");
    query.setId(3, gradebookStudentInfoLayoutId);
    query.executeUpdate();
  }

  /**
   * Matches on course and attribute name, so the caller needs no pk1; every row of the course with
   * that attribute name gets the new flag.
   */
  public void updateVisible(final Id courseId, boolean visible, String columnId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_VISIBLE);
    query.setString(1, visible ? "Y" : "N");
    query.setId(2, courseId);
    query.setString(3, GradebookStudentInfoLayout.columnIdToAttributeName(columnId));
    query.executeUpdate();
  }
}
