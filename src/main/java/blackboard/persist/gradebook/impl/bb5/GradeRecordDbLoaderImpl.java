/*
 * Builds GradeRecord lists for one course, a list of courses, or all courses of a data source, in
 * two stages. First a SelectQuery returns one template per course with row_status 0, ordered by
 * course name, holding only the course id, course batch uid and data source batch uid. Then
 * loadGradeRecords expands each template. It loads the course's memberships and one outcome
 * definition with its outcomes per category title of the reporting period, and emits a record for
 * each membership that has an outcome. The OutputStream overloads run the same loads and pass the
 * list to ReportUtility.writeReport.
 */
package blackboard.persist.gradebook.impl.bb5;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.GradeRecord;
import blackboard.data.gradebook.ReportingPeriod;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.GradeRecordDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class GradeRecordDbLoaderImpl extends NewBaseDbLoader<GradeRecord> implements GradeRecordDbLoader
{
  public GradeRecordDbLoaderImpl()
  {
    super();
  }
  
  public List<GradeRecord> loadByCourse(ReportingPeriod reportingPeriod, Course course)
  throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection to the three-argument form, which does all the work.
    return loadByCourse(reportingPeriod, course, (Connection)null);
  }

  public List<GradeRecord> loadByCourse(ReportingPeriod reportingPeriod, Course course, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // A single course is wrapped in a one-element list so that it goes through the same IN-clause
    // query as a course list.
    List<Course> courseList = new ArrayList<Course>();
    courseList.add(course);
    return loadByCourseList(reportingPeriod, courseList, con);
  }
  
  public List<GradeRecord> loadByCourseList(ReportingPeriod reportingPeriod, List<Course> courseList)
  throws KeyNotFoundException, PersistenceException
  {
    return  loadByCourseList(reportingPeriod, courseList, (Connection)null);
  }
  
  public List<GradeRecord> loadByCourseList(ReportingPeriod reportingPeriod, List<Course> courseList,
      Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByCourseListQuery query  = new LoadByCourseListQuery(courseList);
    // The rows loaded here are templates, not finished records: each holds only the course and
    // data source fields that processRow sets.
    List<GradeRecord> gradeRecordTemplates = super.loadList(query, con);
    
    return loadGradeRecords(reportingPeriod, con, gradeRecordTemplates);
  }
  
  public List<GradeRecord> loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey)
  throws KeyNotFoundException, PersistenceException
  {
    return loadBySourceKey(reportingPeriod, dataSourceKey, (Connection)null);
  }

  public List<GradeRecord> loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey,
      Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    LoadByDataSourceKeyQuery query  = new LoadByDataSourceKeyQuery(dataSourceKey);
    List<GradeRecord> gradeRecordTemplates = super.loadList(query, con);
    
    return loadGradeRecords(reportingPeriod, con, gradeRecordTemplates);
  }

  public void loadByCourse(ReportingPeriod reportingPeriod, Course course,
      OutputStream output)
  throws KeyNotFoundException, PersistenceException
  {
    // Uses the overload without a connection, so the load behind the report receives a null
    // connection.
    List<GradeRecord> gradeRecords = loadByCourse(reportingPeriod, course);
    ReportUtility.writeReport(gradeRecords, output);
  }

  public void loadByCourseList(ReportingPeriod reportingPeriod,
      List<Course> courseList, OutputStream output)
  throws PersistenceException
  {
    List<GradeRecord> gradeRecords = loadByCourseList(reportingPeriod, courseList);
    ReportUtility.writeReport(gradeRecords, output);
  }

  public void loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey,
      OutputStream output)
  throws KeyNotFoundException, PersistenceException
  {
    List<GradeRecord> gradeRecords = loadBySourceKey(reportingPeriod, dataSourceKey);
    ReportUtility.writeReport(gradeRecords, output);
  }

  /**
   * For each template, the loops run over definitions, then memberships, then that definition's
   * outcomes. So output is grouped by course, then by category title order, then by membership
   * order. Example: with 2 category titles and 3 memberships, where one member has no outcome
   * under the second definition, the course yields 3 + 2 = 5 records. A membership with no
   * matching outcome under a definition adds nothing for it.
   */
  protected List<GradeRecord> loadGradeRecords(ReportingPeriod reportingPeriod, Connection con,
      List<GradeRecord> gradeRecordTemplates) throws PersistenceException, KeyNotFoundException
  {
  
    List<GradeRecord> gradeRecords = new ArrayList<GradeRecord>();
    
    // Load course memberships for a course id
    CourseMembershipDbLoader cmLoader =
      (CourseMembershipDbLoader) _pm.getLoader("CourseMembershipDbLoader");
                              
    // Load OutcomeDefinitions for a course id
    OutcomeDefinitionDbLoader odLoader =
      (OutcomeDefinitionDbLoader) _pm.getLoader("OutcomeDefinitionDbLoader");
                                                           
    // Load Outcomes for an OutcomeDefinition id
    OutcomeDbLoader oLoader =
      (OutcomeDbLoader) _pm.getLoader("OutcomeDbLoader");
    
    for ( GradeRecord gradeRecordTemplate : gradeRecordTemplates)
    {
      Id courseId = gradeRecordTemplate.getCourseId();
      // Memberships are loaded once per template and reused for every definition of that course.
      List<CourseMembership> courseMemberships = cmLoader.loadByCourseId(courseId, con, true);
  
      // The titles depend only on the reporting period, so every course is searched for the same
      // set of category titles.
      String[] categoryTitles = ReportingPeriod.toCategoryTitles(reportingPeriod.toFieldName());
      List<OutcomeDefinition> outcomeDefinitions = new ArrayList<OutcomeDefinition>();
      for (String categoryTitle : categoryTitles)
      {
        // Each definition is looked up by course and title, and its outcomes are attached to it so
        // the matching loop below can read them from the definition.
        OutcomeDefinition outcomeDefinition = odLoader.loadByCourseIdAndCategoryTitle(courseId,
            categoryTitle, con);
        List<Outcome> outcomes =
          oLoader.loadByOutcomeDefinitionId(outcomeDefinition.getId(), con);
        outcomeDefinition.setOutcomes(outcomes);
        outcomeDefinitions.add(outcomeDefinition);
      }
      
      // iterate over the outcomeDefinitions and load outcome for each courseMembershipId
      for (OutcomeDefinition outcomeDefinition : outcomeDefinitions)
      {
        // iterate over the course memberships, find the outcome for each one
        for (CourseMembership courseMembership : courseMemberships)
        {

          Outcome[] outcomes = outcomeDefinition.getOutcomes();
          for (Outcome outcome : outcomes)
          {
            // Outcomes are matched to members by course membership id. The break keeps only the
            // first matching outcome per membership within one definition.
            if (outcome.getCourseMembershipId().equals(courseMembership.getId()))
            {
              // We have found our outcome.
              GradeRecord gradeRecord = new GradeRecord(outcome);
              gradeRecord.setReportingPeriod(reportingPeriod);
              // The user batch uid comes from the membership's user. The course and data source
              // batch uids below are copied from the template row.
              gradeRecord.setUserBatchUid(courseMembership.getUser().getBatchUid());
              gradeRecord.setCourseId(courseId);
              gradeRecord.setCourseBatchUid(gradeRecordTemplate.getCourseBatchUid());
              gradeRecord.setDataSourceBatchUid(gradeRecordTemplate.getDataSourceBatchUid());
              gradeRecords.add(gradeRecord);
              break;
            }
          }
          
        }
      }
    }
  
    return gradeRecords;
  }

  /**
   * Selects live courses whose batch uid is in the given list, joined to their data source for its
   * batch uid.
   */
  private static class LoadByCourseListQuery extends SelectQuery
  {
    List<Course> _courseList = null;

    public LoadByCourseListQuery(List<Course> courseList)
    {
      _courseList = courseList;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      
      sql.append("SELECT C.pk1 c_pk1, C.batch_uid c_buid, DS.batch_uid ds_buid");
      sql.append(" FROM course_main C, data_source DS");
      sql.append(" WHERE C.data_src_pk1 = DS.pk1 ");
      // generateInClause emits one placeholder per course. The loop below binds them in the same
      // list order, so placeholders and bound values always match in count.
      sql.append("       AND C.batch_uid IN (" + generateInClause() + ") ");
      sql.append("       AND C.row_status = 0");
      sql.append(" ORDER BY C.course_name");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The index is incremented before each bind because JDBC parameter positions start at 1.
      int index = 0;
      for (Course course : _courseList)
      {
        index++;
        // all batch_uid's are in N... columns
        DbUtil.setNString(_bbDatabase, stmt, index, course.getBatchUid());
      }
      
      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // unmarshall the course Id
      GradeRecord gradeRecord = new GradeRecord();
      // Each result row becomes a template carrying the unmarshalled course Id and the two batch
      // uids read by column alias.
      gradeRecord.setCourseId(Bb5Util.unmarshallId(rst, "c_pk1", Course.DATA_TYPE, _container));
      gradeRecord.setCourseBatchUid(DbUtil.getString(rst, "c_buid"));
      gradeRecord.setDataSourceBatchUid(DbUtil.getString(rst, "ds_buid"));

      addResult(gradeRecord);
    }
    
    /**
     * Builds the placeholder list: 3 courses give "?, ?, ?" and 1 course gives "?".
     */
    protected String generateInClause()
    {
      StringBuilder inClause = new StringBuilder();

      int courseCount = _courseList.size();
      if( 0 < courseCount )
      {
        inClause.append("?");

        for(int i=1; i<courseCount; i++)
        {
          inClause.append(", ?");
        }
      }

      return inClause.toString();
    }
  }
  
  /**
   * Runs the same select and row handling as the course-list query, but filters on the data
   * source's batch uid instead of course batch uids.
   */
  private static class LoadByDataSourceKeyQuery extends SelectQuery
  {
    String _dataSourceKey = null;

    public LoadByDataSourceKeyQuery(String dataSourceKey)
    {
      _dataSourceKey = dataSourceKey;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      
      sql.append("SELECT C.pk1 c_pk1, C.batch_uid c_buid, DS.batch_uid ds_buid");
      sql.append(" FROM course_main C, data_source DS");
      sql.append(" WHERE C.data_src_pk1 = DS.pk1 ");
      sql.append("       AND DS.batch_uid = ? ");
      sql.append("       AND C.row_status = 0");
      sql.append(" ORDER BY C.course_name");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // batch_uid is in an N... column
      DbUtil.setNString(_bbDatabase, stmt, 1, _dataSourceKey);
      
      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // unmarshall the course Id
      GradeRecord gradeRecord = new GradeRecord();
      gradeRecord.setCourseId(Bb5Util.unmarshallId(rst, "c_pk1", Course.DATA_TYPE, _container));
      gradeRecord.setCourseBatchUid(DbUtil.getString(rst, "c_buid"));
      gradeRecord.setDataSourceBatchUid(DbUtil.getString(rst, "ds_buid"));

      addResult(gradeRecord);
    }
  }
}
