/*
 * Reads and writes the limited_grader table, where each row pairs a grader's course membership
 * with one student's course membership. Reads take several forms: a per-course map from grader to
 * students, full student records through named external queries, and existence checks for a single
 * student or a group. Writes delete every row for a grader or add a batch of rows for one grader.
 * Each JDBC helper is closed in a finally block, so its statement is released even when execution
 * throws.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.gradebook2.LimitedGraderStudent;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LimitedGraderStudentDAO extends SimpleDAO<LimitedGraderStudent>
{
  public LimitedGraderStudentDAO()
  {
    super(LimitedGraderStudent.class);
  }

  public static LimitedGraderStudentDAO get()
  {
    return new LimitedGraderStudentDAO();
  }

  /**
   * Both joins to course_users require the grader and the student to belong to courseId, so pairs
   * that cross courses are dropped. As an example, rows (G1,S1), (G1,S2) and (G2,S1) give
   * {G1:[S1,S2], G2:[S1]}. A grader with no rows has no key, and a course with no rows gives an
   * empty map.
   */
  public Map<Id, List<Id>> getStudentsByGraderId(Id courseId)
  {    
    StringBuilder sql = new StringBuilder();
    sql.append("select lg.grader_course_user_pk1, lg.student_course_user_pk1 ");
    sql.append("from limited_grader lg, course_users cg, course_users cs ");
    sql.append("where lg.grader_course_user_pk1 = cg.pk1 ");
    sql.append("and cg.crsmain_pk1=? ");
    sql.append("and lg.student_course_user_pk1 = cs.pk1 ");
    sql.append("and cs.crsmain_pk1=? ");
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    // The same course id is bound twice, once for the grader join and once for the student join.
    query.setId(1, courseId);
    query.setId(2, courseId);
           
    try
    {
      query.executeQuery();
      Map<Id, List<Id>> studentsByGraderMap = new HashMap<Id, List<Id>>();
      
      while (query.next())
      {
        Id graderId = query.getId(1, CourseMembership.DATA_TYPE );
        Id studentId = query.getId(2, CourseMembership.DATA_TYPE );
        
        // A grader's list is created when that grader's first row arrives, so every list in the
        // map has at least one entry.
        List<Id> entries = studentsByGraderMap.get(graderId);
        
        if ( null == entries )
        {
          entries = new ArrayList<Id>();
          studentsByGraderMap.put(graderId, entries);
        }
        
        entries.add(studentId);
      }
      
      return studentsByGraderMap;        
    }
    finally
    {
      // The finally block runs after the map has been chosen as the return value, so the helper is
      // closed on both success and failure.
      query.close();
    }
  }

  public void deleteByGraderUserId(Id graderCourseUserId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    // The filter uses the mapped property name graderCourseUserId, not the column name.
    query.addWhere("graderCourseUserId", graderCourseUserId);
    getDAOSupport().execute(query);
  } 
  
  /**
   * Adds one row per student in a single batch, with no check for existing or repeated pairs. A
   * repeated id in the list produces a repeated row.
   */
  public void addStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds)
  {
    // The insert statement comes from the configured database's DML helper, so its SQL matches
    // that database.
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    String query = dml.insert("limited_grader",
      Lists.newArrayList("grader_course_user_pk1", 
                         "student_course_user_pk1"));
    JdbcQueryHelper insert = new JdbcQueryHelper(query);
    
    try
    {
    for (Id studentCourseUserId : studentCourseUserIds)
    {
      // Both parameters are bound again on every pass before addBatch, because each batch entry
      // takes the values bound at that moment.
      insert.setId(1, graderCourseUserId);
      insert.setId(2, studentCourseUserId);
      insert.addBatch();
    }
    
    insert.executeAndClearBatch();    
    }
    finally
    {
      insert.close();
    }
  }
  
  /**
   * Runs the named external query with grader_id, and the result handler turns each row into a
   * LimitedGraderStudent. A checked PersistenceException is rethrown unchecked, so callers do not
   * have to declare it.
   */
  public List<LimitedGraderStudent> loadByGraderCourseUserId(Id graderCourseUserId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.load_students_by_limited_grader");
    query.setResultHandler(new LimitedGraderStudentResultHandler());
    query.setValue("grader_id", graderCourseUserId);
    try
    {
      query.run();
    } 
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    List<LimitedGraderStudent> results = query.getResults();
    return results;
  }
  
  /**
   * Works like loadByGraderCourseUserId, but the named query is keyed by course_id.
   */
  public List<LimitedGraderStudent> loadByCourseId(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.load_limited_grader_student_by_course");
    query.setResultHandler(new LimitedGraderStudentResultHandler());
    query.setValue("course_id", courseId);
    try
    {
      query.run();
    } 
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    List<LimitedGraderStudent> results = query.getResults();
    return results;
  }
  
  public boolean canGradeStudent(Id graderCourseUserId, Id studentUserId)
  {
    // The second argument is compared against student_course_user_pk1. The method returns true
    // when at least one matching pairing row exists.
    JdbcQueryHelper query = new JdbcQueryHelper(
      "select count(1) from limited_grader where grader_course_user_pk1 = ? and " +
      "student_course_user_pk1 = ?");
    query.setId(1, graderCourseUserId);
    query.setId(2, studentUserId);
    
    try
    {
      query.executeQuery();
      // An ungrouped count query returns exactly one row, so the result of next() is not checked.
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }
  
  public boolean canGradeGroup(Id graderCourseUserId, Id groupId)
  {
    // The join through group_users gives true when the grader has at least one assigned student
    // who is a member of the group.
    JdbcQueryHelper query = new JdbcQueryHelper(
      "select count(1) from limited_grader lg, group_users gu where lg.grader_course_user_pk1 = ? and " +
      "lg.student_course_user_pk1 = gu.course_users_pk1 and gu.groups_pk1 = ?");
    query.setId(1, graderCourseUserId);
    query.setId(2, groupId);
    
    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }
}
