/*
 * Keeps the notification store's recipient lists in step with course membership persistence: an
 * insert passes the new membership to the store manager, while an update does so only when
 * roleChanged reports a role difference, and both calls run inside AccessController.doPrivileged.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.BaseCourseMembershipPersistListener;
import blackboard.data.course.CourseMembership;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Updates notification recipients when course memberships are added or their role changes.
 *
 */
public class NotificationStoreCourseMembershipPersistListener extends BaseCourseMembershipPersistListener
{
  @Override
  public void onInsertCourseMembership(final CourseMembership courseMembership)
  {
    // runs with system privileges
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      @Override
      public Object run()
      {
        InternalNotificationStoreManagerFactory.getInstance().addRecipientsForNewEnrollment(courseMembership);
        // The privileged action must return a value, but the result of doPrivileged is ignored, so
        // null suffices.
        return null;
      }
    });
  }

  /**
   * The old membership serves only to detect a role change; only the new membership reaches the
   * store manager, and edits that keep the role trigger no recipient update.
   */
  @Override
  public void onUpdateCourseMembership(final CourseMembership oldCourseMembership,
                                       final CourseMembership newCourseMembership)
  {
    // runs with system privileges

    if (roleChanged(oldCourseMembership, newCourseMembership))
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          InternalNotificationStoreManagerFactory.getInstance().updateRecipientsForModifiedEnrollment(newCourseMembership);
          return null;
        }
      });
    }
  }
}
