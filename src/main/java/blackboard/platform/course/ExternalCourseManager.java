/*
 * Declares loading, saving, per-user listing and removal of external course records, plus a shared
 * factory that supplies the ExternalCourseManagerImpl singleton.
 */
package blackboard.platform.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.ExternalCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.course.impl.ExternalCourseManagerImpl;

import java.util.List;

public interface ExternalCourseManager
{
  /**
   * Callers get the implementation through this factory rather than by constructing it.
   */
  public static final IFactory<? extends ExternalCourseManager> Factory = SingletonFactory.getFactory(ExternalCourseManagerImpl.class);

  ExternalCourse getExternalCourse(Id id) throws KeyNotFoundException, PersistenceRuntimeException;
  
  void persistExternalCourse(ExternalCourse externalCourse);
  
  List<ExternalCourse> getExternalCoursesForUser(Id userId);
  
  void removeExternalCourse(Id id) throws PersistenceRuntimeException, KeyNotFoundException;
}
