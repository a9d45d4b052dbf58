package blackboard.platform.user;

import blackboard.data.user.User;
import blackboard.platform.calendar.BbCalendarType;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Preferences of the user of the current request.
 */
public class UserManagerUtil
{
  /**
   * @return the calendar the current user chose, Gregorian if none or if there is no user
   */
  public static BbCalendarType getCurrentUserCalenderType()
  {
    // Each step is null-checked, so a request with no context, user or calendar choice gets
    // Gregorian instead of a NullPointerException.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx == null ? null : ctx.getUser();
    BbCalendarType type = user == null ? null : user.getCalendarType();
    return type == null ? BbCalendarType.GREGORIAN : type;
  }
}
