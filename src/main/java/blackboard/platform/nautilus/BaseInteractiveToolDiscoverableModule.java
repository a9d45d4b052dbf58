package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.events.InteractiveToolEventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptNavHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.gradebook2.impl.NautilusGradeColumnModule;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The BaseInteractiveToolDiscoverableModule contains implementation for handling events on
 * groups for a given Tool.
 *
 */
public abstract class BaseInteractiveToolDiscoverableModule extends BaseDiscoverableModule implements
    InteractiveToolEventHandler
{
  /**
   * Builds the grading page URL for a single attempt; used for the non-group attempt event in
   * getSourceUrl.
   */
  public static String getAttemptReturnUrl(Id courseId, Id attemptId)
  {
      return AttemptNavHelper.getAttemptGradingUrl(courseId, attemptId);

  }

  /**
   * The group variant also needs the loaded attempt as well as its group attempt id, so callers
   * must load the attempt first.
   */
  public static String getGroupAttemptReturnUrl(Id courseId, AttemptDetail attempt, Id groupAttemptId)
  {
      return AttemptNavHelper.getGroupAttemptGradingUrl(courseId, attempt, groupAttemptId);
  }

  public abstract String getAttemptEvent();

  public abstract String getGroupAttemptEvent();

  public abstract String getToolReturnUrl(String externalId, Id courseId, boolean isGradeable) throws PersistenceException;

  public abstract String getOutcomeDefinitionCategory();

  public abstract String getSourceType();


  /**
   * Picks the URL by event type. Attempt events carry the attempt pk1 in the source id; any other
   * event hands the source pk1 to the tool-specific getToolReturnUrl as its external id.
   */
  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException
  {
    String event = sourceId.getEventType();
    String attemptEvent = getAttemptEvent();
    String groupAttemptEvent = getGroupAttemptEvent();


    try
    {
      if(NautilusToolbox.equalsAny(event, attemptEvent, groupAttemptEvent))
      {
        // Both attempt events store the attempt pk1 as the source, so the id is rebuilt with the
        // AttemptDetail data type before either branch runs.
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
        if (StringUtil.isEqual(event, attemptEvent))
        {
          return getAttemptReturnUrl(courseId, attemptId);
        }
        else
        {
          // The group grading URL needs the group attempt id, which only the stored attempt holds,
          // so this costs one database load.
          AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);

          return getGroupAttemptReturnUrl(courseId, attempt, attempt.getGroupAttemptId());
        }
      }
      else
      {
        return getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, true);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error getting source url for assignment notification: " + sourceId, e);
      throw new NotificationException("Error getting source url for assignment notification: " + sourceId, e);
    }
  }


  @Override
  public boolean isOutcomeDefinitionCategory(String categoryName)
  {
    return StringUtil.isEqual(categoryName, getOutcomeDefinitionCategory());
  }

  @Override
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem)
  {

  }

  /*
   * This interface method should not be implemented for Tools
   */
  @Override
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType,
      Set<String> excludeIds)
  {
    // Tools produce no startup notifications; callers get null rather than an empty list and must
    // check for it.
    return null;
  }

  @Override
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders,
      NotificationActors receivers)
  {
  }

  /**
   * Public delete notification method for other modules to call.
   *
   * This method calls the internal delete method, and retries when the failure is caused by an SQL deadlock.
   *
   * @param attempt AttemptDetail which indicates the data to delete
   * @param deleteAllInGroup boolean to indicate if the submission belongs to a group, and if all submissions should
   *  be deleted (TRUE); or if only the provided submission should be deleted (FALSE).
   */
  public static void deleteAttemptNotification(AttemptDetail attempt, boolean deleteAllInGroup)
  {
    // Up to 5 tries with a 500 ms pause after each deadlock, so the worst case waits about 2.5
    // seconds before giving up.
    final int maxNumOfRetries = 5;
    int retryIndex = 0;
    boolean passed = false;
    NotificationException storedNotificationException = null;

    // keep trying to delete the record in the case of deadlocks due to
    // SQL Exceptions. After a few retries, re-throw the exception
    // if we were unsuccessful.
    while(!passed && retryIndex < maxNumOfRetries)
    {
      try
      {
        _deleteAttemptNotification(attempt, deleteAllInGroup);
        passed = true;
      }
      catch(NotificationException e)
      {
        // Only deadlocks are retried. Any other NotificationException goes straight to the caller
        // on the first failure.
        if(isSqlDeadlockException(e))
        {
          storedNotificationException = e;
          // wait and try again
          try
          {
            Thread.sleep(500);
            ++retryIndex;
          }
          catch (InterruptedException e1)
          {
            // An interrupt ends the retries at once and wraps the deadlock exception, not the
            // InterruptedException.
            throw new NotificationException(e);
          }

        }
        else
        {
          // rethrow everything else
          throw e;
        }
      }
    }

    // Reached only when all 5 tries hit a deadlock; the last deadlock exception is rethrown.
    if(!passed && storedNotificationException != null)
    {
      throw storedNotificationException;
    }
  }

  /**
   * Checks whether we are dealing with a SQLException that indicates a deadlock.
   * @param t the exception to inspect
   * @return true if the root SQLException indicates a deadlock
   */
  private static boolean isSqlDeadlockException(Throwable t)
  {
    boolean isSqlDeadlockException  = false;

    // Looks for a SQLException anywhere in the cause chain, so a deadlock wrapped in several
    // layers is still detected.
    SQLException cause = (SQLException) ExceptionUtil.getRootCause(t, SQLException.class);

    if (cause != null)
    {
      // What counts as a deadlock depends on the database vendor, so the default database decides
      // the check.
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      isSqlDeadlockException = dbType.getSQLExceptions().isDeadlock(cause);
    }
    return isSqlDeadlockException;
  }

  /**
   * Internal method to delete the notification
   *
   * This delete method uses the gradable item and the attempt as the parent / source composite key.
   *
   * @param attempt AttemptDetail which indicates the data to delete
   * @param deleteAllInGroup boolean to indicate if the submission belongs to a group, and if all submissions should
   *  be deleted (TRUE); or if only the provided submission should be deleted (FALSE).
   */
  private static void _deleteAttemptNotification(AttemptDetail attempt, boolean deleteAllInGroup)
  {
    // A null attempt is a no-op, so callers need not check for null first.
    if(attempt == null)
    {
      return;
    }

    try
    {
      // Notifications are keyed by the gradable item as parent and the attempt as source, so the
      // item must be resolved from the attempt's grade before deleting.
      Id gradableItemId = getGradableItemId(attempt);
      Id groupAttemptId = attempt.getGroupAttemptId();

      // With an invalid group attempt id, only the given attempt's notification is removed, even
      // when deleteAllInGroup is true.
      if(deleteAllInGroup && Id.isValid(groupAttemptId))
      {
        Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
        // delete by parent / source composite for each attempt of the group
        for(AttemptDetail attemptDetail: attempts)
        {
          deleteNotification(gradableItemId, attemptDetail.getId());
        }
      }
      else
      {
        deleteNotification(gradableItemId, attempt.getId());
      }

    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in deleting attempt submitted notification for Interactive Tool with id: [" + attempt.getId().toExternalString()
          + "], and deleteAllInGroup: [" +  deleteAllInGroup + "].", e);
      // Errors are passed to handleError and not rethrown directly, so the retry loop in
      // deleteAttemptNotification sees only what handleError throws.
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   * Get the sourceId for the given attempt.
   *
   * @param attemptDetail the attempt for which sourceId is needed
   * @param isGroupAttempt isGroupAttempt is true if attemptDetail is an attempt for a group
   * @return the sourceId for the given attempt
   * @throws PersistenceException
   */
  protected SourceId getSourceId(AttemptDetail attemptDetail, boolean isGroupAttempt) throws PersistenceException
  {
    Id gradableItemId = getGradableItemId(attemptDetail);
    return getSourceId(gradableItemId, attemptDetail, isGroupAttempt);
  }

  /**
   * Delete all discovery items associated with the given gradableItemId and attemptId
   *
   * @param id The id of the gradable item
   * @param attemptId The id of the attempt
   */
  private static void deleteNotification(Id id, Id attemptId)
  {
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

    discoveryManager.removeByParentPk1AndSourcePk1(id, attemptId);
  }

  /**
   * Returns the gradable item id for the given attempt.
   * @param attemptDetail the attempt
   * @return Id of the gradable item of the attempt's grade
   * @throws PersistenceException
   */
  private static Id getGradableItemId(AttemptDetail attemptDetail) throws PersistenceException
  {
    // Takes two hops, attempt to grade to gradable item; a missing grade surfaces as a persistence
    // exception.
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
    return gradeDetail.getGradableItemId();
  }

  /**
   * Generates a group attempt submitted notification for given Interactive Tool
   *
   * @param outcomeDef Outcome Definition which indicates the Interactive Tool to generate notification for.
   * @param attempt The attempt for which notification is to be sent
   * @param courseMembership course membership of student who submitted the attempt
   */
  @Override
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDef, AttemptDetail attempt,
                                          CourseMembership courseMembership)
  {
    try
    {
      // A null attempt is not checked here; it only fails later, when the group attempt id is
      // read.
      if (outcomeDef == null || courseMembership == null)
      {
        return;
      }

      Id courseId = outcomeDef.getCourseId();
      // No notification is made when the parent tool is unavailable in the course.
      if (checkToolAvailablity(getParentTool(), courseId))
      {
        Id ownerId = courseMembership.getUserId();
        Id groupAttemptId = attempt.getGroupAttemptId();
        Id gradableItemId = convertToGradableItemId(outcomeDef.getId());

        if(Id.isValid(groupAttemptId))
        {
          Id groupId = getGroupId(outcomeDef.getLinkId(), courseId);

          DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

          // Create available notification for each participant
          Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
          // Only the first created notification gives graders the default status. Later ones mark
          // graders NEUTER, so graders are not notified once per group member.
          boolean firstAttempt = true;

          for(AttemptDetail attemptDetail : attempts)
          {
            GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());

            try
            {
              // Each group member's own membership is loaded, so the recipient is that member and
              // not the submitter.
              CourseMembership courseMember = CourseMembershipDbLoader.Default.getInstance().loadById(gradeDetail.getCourseUserId());

              Id userId = courseMember.getUserId();

              SourceId sourceId = getSourceId(gradableItemId, attemptDetail, true);

              AvailableItem availableItem = new AvailableItem(sourceId);
              availableItem.setTitle(outcomeDef.getTitle());
              availableItem.setOriginatorUserId(ownerId);
              availableItem.setCourseId(courseId);

              // Graders are looked up again for each member with the same arguments. The result
              // depends only on course and group.
              Set<Id> graders = LimitedGraderUtil.getGroupGraders(courseId, groupId, null);
              discoveryManager.addAvailableNotification(availableItem, NotificationActors.createGroupUser(userId,groupId, null),
                  NotificationActors.createGroupUsers(new ArrayList<Id>(graders), groupId,firstAttempt?null:NotificationItemRecipient.Status.NEUTER), DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);

              // Remove "grade cleared" notification for attempting participant since they submitted the attempt
              NautilusGradeColumnModule.removeGradeClearedNotification(gradableItemId, userId);

              // Cleared only after a notification was created. A member skipped for a missing
              // membership does not consume the first-attempt slot.
              firstAttempt = false;
            }
            catch(KeyNotFoundException e)
            {
              // The user might not be enabled, so don't add a notification in this case
              NautilusToolbox.logInfo("Error loading course membership for user with user id: [" +
            		  gradeDetail.getCourseUserId().toExternalString() + "], the user might not be enabled.");
              // A missing membership skips only that member; the others still get notifications.
              continue;
            }
          }

          return;
        }
        else
        {
          // A group submission without a group attempt gets no notification. This is logged as
          // info, not as an error.
          NautilusToolbox.logInfo("Error occurred in handling needs grading notification for group activity with attempt id: ["
                  + attempt.getId().toExternalString() + "], because the associated group attempt does not exist.");
          return;
        }
      }
    }
    catch (Exception e)
    {
      // If outcomeDef is null it returns early, so this message can safely read its course id and
      // title.
      NautilusToolbox.logError("Error in generating group attempt submitted notification for Interactive Tool with course id:  "
          + outcomeDef.getCourseId().toExternalString() + ", and group Interactive Tool: "
          + outcomeDef.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * Generates an attempt submitted notification for given Interactive Tool
   *
   * @param outcomeDef Outcome Definition which indicates the Interactive Tool to generate notification for.
   * @param attemptDetail The Attempt for which notification is to be sent
   * @param courseMembership Student who submitted the attempt or downloaded submitted attempt
   */
  @Override
  public void handleItemNeedsGrading(OutcomeDefinition outcomeDef, AttemptDetail attemptDetail,
                                     CourseMembership courseMembership)
  {
    try
    {
      if (outcomeDef == null || attemptDetail == null)
      {
        return;
      }

      if (checkToolAvailablity(getParentTool(), outcomeDef.getCourseId()))
      {
        Id courseId = outcomeDef.getCourseId();
        String title = outcomeDef.getTitle();
        // courseMembership is not null-checked; null ends up in the catch below as a logged error.
        Id ownerId = courseMembership.getUserId();
        Id gradableItemId = convertToGradableItemId(outcomeDef.getId());

        SourceId sourceId = getSourceId(gradableItemId, attemptDetail, false);

        AvailableItem availableItem = new AvailableItem(sourceId);
        availableItem.setTitle(title);
        availableItem.setOriginatorUserId(ownerId);
        availableItem.setCourseId(courseId);

        // The submitter is added as NEUTER and the graders of that membership as the active
        // recipients. REPLACE_RELATED lets a resubmission replace the earlier notification.
        DiscoveryManagerFactory.getInstance().addAvailableNotification(availableItem,
            NotificationActors.createUser(ownerId, NotificationItemRecipient.Status.NEUTER),
            NotificationActors.createUsers(LimitedGraderUtil.getGraders(courseMembership.getCourseId(), courseMembership.getId(), null)),
            DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);

        // remove 'grade cleared' notification:
        NautilusGradeColumnModule.removeGradeClearedNotification(gradableItemId, ownerId);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in generating attempt submitted notification for Interactive Tool with course id:  "
          + outcomeDef.getCourseId().toExternalString() + ", and Interactive Tool: "
          + outcomeDef.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * Returns the SourceId for the given gradable item and attempt.
   *
   * @param gradableItemId the id of the gradable item
   * @param attemptDetail the attempt
   * @param isGroupAttempt true if the attempt is a group attempt
   * @return SourceId
   * @throws PersistenceRuntimeException
   * @throws KeyNotFoundException
   */
  private SourceId getSourceId(Id gradableItemId, AttemptDetail attemptDetail, boolean isGroupAttempt) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // The event type tells group from single attempts. getSourceUrl relies on it to choose the
    // grading URL.
    String eventType = isGroupAttempt? getGroupAttemptEvent() : getAttemptEvent();
    // The gradable item is loaded so SourceId can append its grade data to the parent key.
    GradableItem gradableItem = GradableItemDAO.get().loadById(gradableItemId);
    return new SourceId(gradableItemId, attemptDetail.getId(), getSourceType(), eventType, gradableItem);
  }
}
