package blackboard.data.course;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the display names of the users behind course memberships.
 */
public final class CourseMemberNamesCache
{
  private static final CourseMemberNamesCache INSTANCE = new CourseMemberNamesCache();

  /**
   * Keyed by course membership id. Entries are never removed or refreshed, so a user keeps the
   * name it had when first loaded.
   */
  private final Map<Id, User> _users = new ConcurrentHashMap<Id, User>();

  private CourseMemberNamesCache()
  {
  }

  public static CourseMemberNamesCache get()
  {
    return INSTANCE;
  }

  /**
   * The name of the member formatted for the current locale, or "" when the membership or its user
   * cannot be loaded.
   */
  public String getLocaleName(Id courseMembershipId)
  {
    if (courseMembershipId == null)
    {
      return "";
    }
    // The get and the later put are not one atomic step. Two threads may both load the user, and
    // the last put wins.
    User user = _users.get(courseMembershipId);
    if (user == null)
    {
      try
      {
        Id userId = CourseMembershipDbLoader.Default.getInstance().loadUserIdByCourseMembershipId(courseMembershipId);
        user = UserDbLoader.Default.getInstance().loadById(userId);
      }
      catch (PersistenceException e)
      {
        // A failed load returns "" and caches nothing, so the next call tries again.
        return "";
      }
      _users.put(courseMembershipId, user);
    }
    // The locale is read on every call, so a cached user is formatted for each caller's locale.
    return LocaleManagerFactory.getInstance().getLocale().formatName(user, BbLocale.Name.SHORT);
  }
}
