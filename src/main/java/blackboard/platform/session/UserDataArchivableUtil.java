package blackboard.platform.session;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

/**
 * Utility class used to determine if a particular registry key should
 * be included in an archive or restore operation based on which
 * {@link UserDataArchivable} impl, if any, recognizes the registry key.
 *
 */
public class UserDataArchivableUtil
{
  public static final IFactory<UserDataArchivableUtil> Factory = SingletonFactory.getFactory(
      new UserDataArchivableUtil());

  private UserDataArchivableUtil()
  {
  }

  /**
   * Check if the registry key should be included in an archive or restore operation.
   *
   * @param key registry key to check
   * @return    false if the registry key should be excluded from an archive or
   *            restore operation; otherwise, true
   */
  public boolean shouldIncludeKeyInArchive(String key)
  {
    // Implementations are asked in the order the factory returns them, and the first YES or NO
    // decides; reordering them can change the answer for a key.
    Collection<UserDataArchivable> udas = UserDataArchivable.FACTORY.getInstances();
    // A null or empty collection skips the loop and falls through to the default of including the
    // key.
    if(udas != null)
    {
      for(UserDataArchivable uda : udas)
      {
        try
        {
          UserDataArchivable.UserDataIncludable action = uda.includeInArchiveRestore(key);
          // A null answer is treated like an unknown one, so the next implementation gets to
          // decide.
          if(action == null)
            continue;

          switch(action)
          {
            case YES:
              // Yes to inclusion so return true;
              return true;

            case NO:
              // No to inclusion so return false;
              return false;

            default:
              // Any other answer means unknown inclusion so don't return and keep going
              break;
          }
        }
        catch(Throwable th)
        {
          // Rethrows a ThreadDeath instead of logging it; every other failure is logged and the
          // loop moves on to the next implementation.
          ExceptionUtil.checkForThreadDeath(th);
          LogServiceFactory.getInstance().logError("Failed checking for registry key " +
              "inclusion of " + key, th);
        }
      }
    }

    // By default, include registry key in an archive or restore operation
    return true;
  }
}
