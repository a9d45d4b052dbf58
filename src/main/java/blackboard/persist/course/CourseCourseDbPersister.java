/*
 * Declares how CourseCourse cross-listing rows are saved and deleted. Each operation has a form
 * without a Connection and a form with one, and CourseCourseDbPersisterImpl makes the first form
 * pass null to the second.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseCourse;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes {@link CourseCourse} rows.
 */
public interface CourseCourseDbPersister extends Persister
{
  public static final String TYPE = "CourseCourseDbPersister";

  /**
   * Factory built from this interface and TYPE, which gives callers a persister without naming the
   * implementing class.
   */
  public static final DbPersisterFactory<CourseCourseDbPersister> Default = DbPersisterFactory.newInstance(CourseCourseDbPersister.class, TYPE);

  public void persist(CourseCourse obj) throws ValidationException, PersistenceException;

  public void persist(CourseCourse obj, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
