/*
 * Manages the courses and categories attached to one domain collection, for either courses or
 * organizations. The constructor fixes two name stubs from the collection type. Each write builds
 * a stored-procedure call whose name is a stub plus an operation suffix, and binds the domain id
 * from getDomainId() together with a course id or category id. Reads use private inner query
 * classes that build SQL against the matching tables, bind the domain id as their single parameter
 * when the statement is prepared, and turn rows into Course or BbAdminCategory objects through
 * QueryLoader. Every database call goes through the inherited runQuery.
 */
package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.impl.CourseCategoryDbMap;
import blackboard.persist.category.impl.OrganizationCategoryDbMap;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class CourseCollection extends AdminObjectCollection
{
  /**
   * The enrollment value and the two check flags below are only stored and returned through their
   * getters and setters; no query in this class reads them.
   */
  private Course.Enrollment _enrollmentValue = Course.Enrollment.DEFAULT;
  private boolean _checkEnrollment;
  private boolean _checkCategories;
  /**
   * Stub for the course procedures and the course link table: "organization" for the Organization
   * type, otherwise "course".
   */
  private final String _procStub;
  /**
   * Stub for the category procedures: "org" for the Organization type, otherwise "course", giving
   * for example "domain_org_categories_cr" versus "domain_course_categories_cr".
   */
  private final String _catProcStub;

  /**
   * Create a collection for the specified type of domain.
   *
   * @param type the domain collection type
   */
  public CourseCollection(DomainCollection.Type type)
  {
    super(type);
    // Both final stubs must be assigned on every path, so the default branch covers every type
    // other than Organization.
    switch (type)
    {
      case Organization:
        _procStub = "organization";
        _catProcStub = "org";
        break;
      default:
        _procStub = "course";
        _catProcStub = "course";
    }
  }

  public boolean getCheckCategories()
  {
    return _checkCategories;
  }

  public void setCheckCategories(boolean checkCategories)
  {
    _checkCategories = checkCategories;
  }

  public boolean getCheckEnrollment()
  {
    return _checkEnrollment;
  }

  public void setCheckEnrollment(boolean checkEnrollment)
  {
    _checkEnrollment = checkEnrollment;
  }

  public Course.Enrollment getEnrollmentValue()
  {
    return _enrollmentValue;
  }

  public void setEnrollmentValue(Course.Enrollment enrollmentValue)
  {
    _enrollmentValue = enrollmentValue;
  }

  public void addCourse(String courseId)
      throws PersistenceException, ValidationException
  {
    // A null connection is passed on, leaving runQuery to supply its own.
    addCourse(courseId, null);
  }

  /**
   * Adds a course to the collection.
   *
   * @param courseId
   * @param con database connection
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void addCourse(String courseId, Connection con)
      throws PersistenceException, ValidationException
  {
    // The procedure name comes from the stub: an Organization collection calls
    // "domain_organization_cr", and any other type calls "domain_course_cr".
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_" + _procStub + "_cr");
    query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                          Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
    query.addInputParameter(new StringMapping("course_id", "course_id", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                            courseId);
    runQuery(query, con);
  }

  public void removeCourse(String courseId)
      throws PersistenceException, ValidationException
  {
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_" + _procStub + "_rm");
    query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                          Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
    query.addInputParameter(new StringMapping("course_id", "course_id", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                            courseId);
    // Unlike addCourse, removal has no connection overload and always hands runQuery a null
    // connection.
    runQuery(query, null);
  }

  public void addCategory(Id catId)
      throws ValidationException, PersistenceException
  {

    SimpleProcedureQuery query =
        new SimpleProcedureQuery("domain_" + _catProcStub + "_categories_cr");

    // Both branches bind the same domain id; they differ only in the category parameter name,
    // which must match the argument the chosen procedure declares.
    if (getType() == DomainCollection.Type.Organization)
    {
      query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                            Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
      query.addInputParameter(new IdMapping("community_categories_pk1", BbOrganizationCategory.DATA_TYPE,
                                            "community_categories_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                              catId);
    }
    else
    {
      query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                            Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
      query.addInputParameter(new IdMapping("gateway_categories_pk1", BbOrganizationCategory.DATA_TYPE,
                                            "gateway_categories_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                              catId);
    }
    runQuery(query, null);
  }

  public void removeCategories(List<BbAdminCategory> cats)
      throws ValidationException, PersistenceException
  {
    // Issues one procedure call per category, in list order; an empty list issues none, and an
    // exception stops the loop after the earlier calls have already run.
    for (BbAdminCategory cat : cats)
    {
      removeCategory(cat.getId());
    }
  }

  public void removeCategory(Id catId)
      throws ValidationException, PersistenceException
  {
    SimpleProcedureQuery query =
        new SimpleProcedureQuery("domain_" + _catProcStub + "_categories_rm");

    if (getType() == DomainCollection.Type.Organization)
    {
      query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                            Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
      query.addInputParameter(new IdMapping("community_categories_pk1", BbOrganizationCategory.DATA_TYPE,
                                            "community_categories_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                              catId);
    }
    else
    {
      query.addInputParameter(new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1",
                                            Mapping.Use.INPUT, Mapping.Use.NONE, false), getDomainId());
      query.addInputParameter(new IdMapping("gateway_categories_pk1", BbOrganizationCategory.DATA_TYPE,
                                            "gateway_categories_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
                              catId);
    }
    runQuery(query, null);
  }

  public List<BbAdminCategory> getCategories()
      throws PersistenceException, ValidationException
  {
    // The category query picks its table pair from the collection type when it is built; runQuery
    // executes it before QueryLoader reads the unmarshalled rows.
    CategoryListQuery query = new CategoryListQuery();
    runQuery(query, null);
    return new QueryLoader<BbAdminCategory>().getResults(query);
  }

  public List<Course> getCourseList()
      throws PersistenceException, ValidationException
  {
    // Loads only the five columns listed in DomainCourseListQuery, not the full course record.
    DomainCourseListQuery query = new DomainCourseListQuery();
    runQuery(query, null);

    return new QueryLoader<Course>().getResults(query);
  }

  public List<Course> getCollectedCourses()
      throws PersistenceException
  {
    SelectQuery query = new LoadCoursesQuery();
    try
    {
      // ValidationException is wrapped so that this method declares only PersistenceException.
      runQuery(query, null);
    }
    catch (ValidationException e)
    {
      throw new PersistenceException(e);
    }
    return new QueryLoader<Course>().getResults(query);
  }

  /**
   * Loads full Course rows through the complete CourseDbMap, unlike the filtered map in
   * DomainCourseListQuery.
   */
  private class LoadCoursesQuery extends UnmarshallSelectQuery
  {
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(CourseDbMap.MAP, "c");
    }

    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      // The link table is chosen when the statement is prepared, so it follows the collection type
      // at that moment.
      String table = "domain_course_coll";
      if (CourseCollection.this.getType() == DomainCollection.Type.Organization)
      {
        table = "domain_organization_coll";
      }

      // The distinct subquery over the link table means a course linked several times to the
      // domain still appears once; the two %s slots take the column list and then the table name.
      String sqlTemplate = "select %s from course_main c where c.pk1 in ( select distinct d.course_main_pk1 from %s d where d.domain_pk1 = ? )";
      StringBuilder sql = new StringBuilder();
      sql.append(String.format(sqlTemplate, CourseDbMap.MAP.getSelectColumnListSql("c"), table));

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The domain id is bound as parameter 1, the single placeholder in the query.
      Bb5Util.setId(stmt, 1, CourseCollection.this.getDomainId());
      return stmt;
    }
  }
  private class DomainCourseListQuery extends UnmarshallSelectQuery
  {
    /**
     * Only these five Course fields are selected and unmarshalled for the list.
     */
    String[] _fields = new String[]{"id", "CourseId", "Title", "ServiceLevelType", "StartDate"};

    FilteredDbObjectMap _map = new FilteredDbObjectMap(CourseDbMap.MAP, _fields);

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "cm");
    }

    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(_map.getSelectColumnListSql("cm"));
      // The joined table is "domain_" plus the stub, so "domain_course" or "domain_organization";
      // the join has no distinct, so each link row yields its own result row.
      sql.append(" from course_main cm, domain_");
      sql.append(_procStub).append(" dc where domain_pk1 = ? ");
      sql.append(" and cm.pk1 = dc.course_main_pk1 ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, getDomainId());

      return stmt;
    }
  }

  /**
   * Lists the categories linked to this domain, sorted by title, selecting only the id, batch UID
   * and title.
   */
  private class CategoryListQuery extends UnmarshallSelectQuery
  {
    String[] _fields = new String[]{"id", "BatchUid", "Title"};
    final DbObjectMap _map;

    /**
     * The map is fixed at construction from the collection type: the organization category mapping
     * for Organization, and the course category mapping otherwise.
     */
    private CategoryListQuery()
    {
      if (getType() == DomainCollection.Type.Organization)
      {
        _map = new FilteredDbObjectMap(OrganizationCategoryDbMap.MAP, _fields);
      }
      else
      {
        _map = new FilteredDbObjectMap(CourseCategoryDbMap.MAP, _fields);
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "c");
    }

    @Override
    protected Statement prepareStatement(Connection con)
        throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // This branch must agree with the map chosen in the constructor: Organization joins
      // domain_org_categories to community_categories, and any other type joins
      // domain_course_categories to gateway_categories.
      if (CourseCollection.this.getType() == DomainCollection.Type.Organization)
      {
        sql.append("select ").append(_map.getSelectColumnListSql("c"));
        sql.append(" from domain_org_categories dc, community_categories c ");
        sql.append(" where dc.domain_pk1 = ? and ");
        sql.append(" dc.community_categories_pk1 = c.pk1 ");
        sql.append(" order by c.title");
      }
      else
      {
        sql.append("select ").append(_map.getSelectColumnListSql("c"));
        sql.append(" from domain_course_categories dc, gateway_categories c ");
        sql.append(" where dc.domain_pk1 = ? and ");
        sql.append(" dc.gateway_categories_pk1 = c.pk1 ");
        sql.append(" order by c.title");
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, getDomainId());

      return stmt;
    }
  }
}
