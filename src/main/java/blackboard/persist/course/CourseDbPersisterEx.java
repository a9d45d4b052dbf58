/*
 * Adds course persist overloads that carry an extra Id, and a write of assessment upgrade details,
 * all obtained through the Default_2 factory bound to the base persister's registry key.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

public abstract interface CourseDbPersisterEx
  extends CourseDbPersister
{
  public static final DbPersisterFactory<CourseDbPersisterEx> Default_2 = DbPersisterFactory.newInstance(CourseDbPersisterEx.class, "CourseDbPersister");
  
  public abstract void persist(Course paramCourse, Id paramId)
    throws ValidationException, PersistenceException;
  
  public abstract void persist(Course paramCourse, Id paramId, Connection paramConnection)
    throws ValidationException, PersistenceException;
  
  /**
   * Declares no checked exceptions, unlike the persist overloads above.
   */
  public abstract void persistAssessmentUpgradeInfo(Course paramCourse);
}
