/*
 * Declares the write API for Course records. persist can raise ValidationException as well as
 * PersistenceException, and deleteById also declares KeyNotFoundException; each has a variant that
 * takes a caller-held Connection. The nested Default class fetches the implementation registered
 * under the TYPE key from the database persistence manager.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public abstract interface CourseDbPersister
  extends Persister
{
  /**
   * Constraint names are published as constants so that code handling a failed write compares
   * against one shared value instead of retyping the string.
   */
  public static final String DUPLICATE_BATCHUID_CONSTRAINT = "course_main_ak1";
  public static final String DUPLICATE_COURSEID_CONSTRAINT = "course_main_ak2";
  public static final String DUPLICATE_LOWER_COURSEID_CONSTRAINT = "course_main_ak3";
  public static final String TYPE = "CourseDbPersister";
  
  public abstract void persist(Course paramCourse)
    throws ValidationException, PersistenceException;
  
  public abstract void persist(Course paramCourse, Connection paramConnection)
    throws ValidationException, PersistenceException;
  
  public abstract void deleteById(Id paramId)
    throws KeyNotFoundException, PersistenceException;
  
  public abstract void deleteById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;
  
  public static final class Default
  {
    public static CourseDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Same key as TYPE but repeated as a literal, so the two must change together.
      return (CourseDbPersister)pm.getPersister("CourseDbPersister");
    }
  }
}
