/*
 * Runs as a queued background task that upgrades every course whose gradebook settings row has
 * upgrade_version 0. It walks these courses from the highest pk1 downward and applies the
 * USE_ONLY_GRADED_FOR_GRADING upgrade to each one. Failures are logged per course without stopping
 * the scan. The returned message-key string carries the success and failure counts.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

public class GradeCenterBackgroundUpdater extends BaseQueuedOperation
{
  private static final String QUERY_NO_MAX_PK = "select MAX( c.pk1 ) from course_main c join gradebook_settings s on s.crsmain_pk1 = c.pk1 where upgrade_version = 0";

  private static final String QUERY_WITH_MAX_PK = "select MAX( c.pk1 ) from course_main c join gradebook_settings s on s.crsmain_pk1 = c.pk1 where upgrade_version = 0 and c.pk1 < ?";

  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    // On startup recovery the task is set back to waiting so that it runs again, and the scan
    // restarts from the highest matching pk1.
    changeStatusToWaiting(internalTask);
  }

  @Override
  public String execute() throws InterruptedException
  {
    String results = "update.gradecenter.data.finished.successfully";
    List<Id> failedIds = new ArrayList<Id>();
    // A null bound selects the query without a pk1 limit, so the first course is the largest
    // matching pk1.
    Id courseId = nextCourseToUpgrade(null);
    int success = 0;
    while (Id.isValid(courseId))
    {
      // Interruption is checked once per course, between upgrades; Thread.interrupted also clears
      // the flag.
      if (Thread.interrupted())
        throw new InterruptedException("Update Grade Center Task has been interrupted");
      try
      {
        GradeCenterUpdater.GradeCenterUpdateVersion.USE_ONLY_GRADED_FOR_GRADING.upgrade(courseId);
        ++success;
      }
      catch (Throwable th)
      {
        LogServiceFactory.getInstance().logError(
          "An error occurred during the upgrade of grade center data for course: " + courseId.toExternalString(), th);
        failedIds.add(courseId);
        ExceptionUtil.checkForThreadDeath(th);
      }
      try
      {
        // The course just handled becomes an exclusive upper bound, so each course is visited once
        // even if its upgrade_version stays 0. The loop ends when no smaller pk1 remains.
        courseId = nextCourseToUpgrade(courseId);
      }
      catch (Throwable th)
      {
        LogServiceFactory.getInstance().logError(
          "An error occurred during the upgrade of grade center data for course: " + courseId.toExternalString(), th);
        ExceptionUtil.checkForThreadDeath(th);
      }
    }

    if (failedIds.isEmpty())
    {
      _status = QueueTask.Status.COMPLETE;
      results = "update.gradebook.data.finished.successfully|" + success;
    }
    else
    {
      _status = QueueTask.Status.COMPLETE_ERRORS;
      // With 10 successes and 2 failures, the method returns
      // "gradebook2|update.gradebook.data.finished.errors|10,2".
      results = "update.gradebook.data.finished.errors|" + success + "," + failedIds.size();
    }
    return "gradebook2|" + results;
  }

  private Id nextCourseToUpgrade(Id maxPk1)
  {
    String queryStr = (Id.isValid(maxPk1)) ? QUERY_WITH_MAX_PK : QUERY_NO_MAX_PK;
    JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
    if (Id.isValid(maxPk1))
    {
      query.setId(1, maxPk1);
    }
    return query.getFirstId(Course.DATA_TYPE);
  }

  @Override
  public String getTypeCode()
  {
    return "update_grade_center";
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("gradebook2", "update.gradebook.data");
  }
}
