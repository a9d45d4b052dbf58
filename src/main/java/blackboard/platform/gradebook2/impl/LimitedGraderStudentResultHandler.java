/*
 * Turns each row from the limited-grader student queries into a LimitedGraderStudent and returns
 * them in row order. It expects the columns pk1, grader_pk1, student_pk1, student_user_id, the
 * name columns and child_crsmain_pk1.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.LimitedGraderStudent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LimitedGraderStudentResultHandler implements ResultHandler
{
  public LimitedGraderStudentResultHandler()
  {
  }
 
  @Override
  public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException
      , PersistenceException
  {
    List<Object> lst = new ArrayList<Object>();
    while(rst.next())
    {
      LimitedGraderStudent limitedGraderStudent = new LimitedGraderStudent();
      // Ids are built from long columns. JDBC getLong returns 0 for SQL NULL, so a null key column
      // still yields an Id.
      limitedGraderStudent.setId(Id.generateId(LimitedGraderStudent.DATA_TYPE,
          rst.getLong("pk1")));    
      // The grader and student ids are tagged with the CourseUserInformation type, and the child
      // course id with the Course type.
      limitedGraderStudent.setGraderCourseUserId(Id.generateId(CourseUserInformation.DATA_TYPE,
          rst.getLong("grader_pk1")));
      limitedGraderStudent.setStudentCourseUserId(Id.generateId(CourseUserInformation.DATA_TYPE,
          rst.getLong("student_pk1")));
      limitedGraderStudent.setStudentUserId(rst.getString("student_user_id"));
      limitedGraderStudent.setFirstname(rst.getString("firstname"));
      limitedGraderStudent.setMiddlename(rst.getString("middlename"));
      limitedGraderStudent.setLastname(rst.getString("lastname"));
      limitedGraderStudent.setTitle(rst.getString("title"));
      limitedGraderStudent.setOthername(rst.getString("othername"));
      limitedGraderStudent.setSuffix(rst.getString("suffix"));
      limitedGraderStudent.setChildCrsmainId(Id.generateId(Course.DATA_TYPE, 
          rst.getLong("child_crsmain_pk1")));
      lst.add(limitedGraderStudent);
    }
    return lst;
  }
}
