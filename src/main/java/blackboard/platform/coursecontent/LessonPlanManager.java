/*
 * Declares how lesson plans are loaded, saved and deleted by content id, plus a check for whether
 * one has date criteria.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.LessonPlan;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.LessonPlanManagerImpl}.
 */
public interface LessonPlanManager
{
  public LessonPlan getContentById(Id contentId) throws PersistenceException;

  public void persistContent(LessonPlan content) throws PersistenceException, ValidationException;

  public void deleteContentById(Id contentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares no checked exceptions, unlike the other three methods.
   */
  public boolean hasDateCriteria(Id contentId);
}
