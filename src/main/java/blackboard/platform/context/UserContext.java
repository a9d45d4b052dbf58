package blackboard.platform.context;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * The user part of a context: the user the work is done for and the locale to use for them.
 */
public interface UserContext
{
  Id getUserId();

  User getUser();

  /**
   * The locale comes as a String, not as a java.util.Locale.
   */
  String getLocale();
}
