/*
 * Loads TemplateCourse records in two ways. Annotation-mapped criteria queries filter by locale
 * and industry vertical. A hand-written SQL query joins course_main to add each template's
 * course_id text. get() returns a shared instance, though the constructor is public too.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.TemplateCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class TemplateCourseDAO
  extends SimpleDAO<TemplateCourse>
{
  private static final TemplateCourseDAO INSTANCE = new TemplateCourseDAO();
  
  /**
   * Holds the same SQL text that LoadAllTemplateCoursesQuery.getSql returns, so any change to the
   * query must be made in both places.
   */
  private static final String LOAD_ALL_TEMPLATE_COURSES_SQL = "SELECT tc.pk1, tc.locale, tc.industry_vertical, tc.crsmain_pk1, c.course_id FROM template_course tc, course_main c WHERE tc.crsmain_pk1 = c.pk1";
  
  public TemplateCourseDAO()
  {
    super(TemplateCourse.class, "TemplateCourse");
  }
  
  public static TemplateCourseDAO get()
  {
    return INSTANCE;
  }
  
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(TemplateCourse.class);
  }
  
  /**
   * Both criteria must match. The locale is compared by its string form from getLocale, and the
   * method declares KeyNotFoundException for the case where no single row is found.
   */
  public TemplateCourse loadByLocaleAndIndustryVertical(BbLocale locale, TemplateCourse.IndustryVertical industryVertical)
    throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("locale", locale.getLocale()));
    c.add(cb.equal("industryVertical", industryVertical));
    
    return getDAOSupport().load(q);
  }
  
  /**
   * Filters on the industry vertical alone, so it can return one template per locale.
   */
  public List<TemplateCourse> loadByIndustryVertical(TemplateCourse.IndustryVertical industryVertical)
    throws PersistenceRuntimeException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("industryVertical", industryVertical));
    
    return getDAOSupport().loadList(q);
  }
  
  public List<TemplateCourse> loadAllTemplateCourses()
  {
    LoadAllTemplateCoursesQuery query = new LoadAllTemplateCoursesQuery();
    
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Runs the fixed join with no parameters. processRow turns each result row into one
   * TemplateCourse and adds it to the results returned by loadList.
   */
  private static class LoadAllTemplateCoursesQuery
    extends SelectQuery
  {
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      PreparedStatement statement = con.prepareStatement(getSql());
      
      return statement;
    }
    
    private String getSql()
    {
      return "SELECT tc.pk1, tc.locale, tc.industry_vertical, tc.crsmain_pk1, c.course_id FROM template_course tc, course_main c WHERE tc.crsmain_pk1 = c.pk1";
    }
    
    protected void processRow(ResultSet rst)
      throws SQLException, PersistenceException
    {
      // Each Id is typed by its table: pk1 becomes a TemplateCourse id and crsmain_pk1 becomes a
      // Course id.
      Id id = Id.generateId(TemplateCourse.DATA_TYPE, rst.getLong("pk1"));
      Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong("crsmain_pk1"));
      String locale = rst.getString("locale");
      String industryVerticalKey = rst.getString("industry_vertical");
      String courseIdString = rst.getString("course_id");
      
      // The industry vertical is passed as its raw column string, not as a
      // TemplateCourse.IndustryVertical value, together with the course_id text from the join.
      TemplateCourse templateCourse = new TemplateCourse(id, courseId, locale, industryVerticalKey, courseIdString);
      addResult(templateCourse);
    }
  }
}
