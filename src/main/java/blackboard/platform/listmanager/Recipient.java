package blackboard.platform.listmanager;

import blackboard.persist.Id;

/**
 * A member of a recipient list: a user (in a course), or an e-mail address.
 */
public interface Recipient
{
  /**
   * A recipient is a user, optionally in a course, or an e-mail address.
   */
  Id getUserId();

  Id getCourseId();

  String getEmailAddress();
}
