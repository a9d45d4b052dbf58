/*
 * Converts usernames between external and internal form using the first converter registered at
 * the extension point, and loads users by either form. Conversion is off when no converter is
 * registered or when the current context carries a true skip flag. getUserByUserNameFromDB sets
 * that flag itself when a user is found only under the unconverted name, so later conversions in
 * the same context return names unchanged.
 */
package blackboard.platform.multitenancy;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserCache;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

public class MultiTenancyUsernameHelper
{
  public static final IFactory<MultiTenancyUsernameHelper> Factory = SingletonFactory.getFactory(MultiTenancyUsernameHelper.class);
  /**
   * Context attribute key; only Boolean.TRUE under it turns conversion off, so an absent, null or
   * false value leaves conversion on.
   */
  private static final String SKIP_USERNAME_CONVERSION = "blackboard.platform.multitenancy.MultiTenancyUsernameHelper.DONT_DO_CONVERSION";

  public String getInternalUsername(String externalUsername)
  {
    MultiTenancyUsernameConverter converter = getConverter();
    if ((shouldSkipUsernameConversionBasedOnContext()) || (converter == null)) {
      return externalUsername;
    }

    return converter.getInternalRepresentation(externalUsername);
  }

  public String getExternalUsername(String internalUsername)
  {
    MultiTenancyUsernameConverter converter = getConverter();
    if ((shouldSkipUsernameConversionBasedOnContext()) || (converter == null)) {
      return internalUsername;
    }

    return converter.getExternalRepresentation(internalUsername);
  }

  public void markSkipUsernameConversionOnContext(boolean skipConversion)
  {
    ContextManagerFactory.getInstance().getContext().setAttribute("blackboard.platform.multitenancy.MultiTenancyUsernameHelper.DONT_DO_CONVERSION", Boolean.valueOf(skipConversion));
  }

  /**
   * Evicts both the converted and the given name, since the cache may hold the user under either
   * one; any failure is logged and swallowed.
   */
  public void flushUserCache(String username)
  {
    try
    {
      UserCache userCache = UserCache.getInstance();
      userCache.flushByUserName(getInternalUsername(username));
      userCache.flushByUserName(username);
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error in getUserByUserNameFromDB user cache flush", e);
    }
  }

  /**
   * Example with a converter that adds the prefix "t1_": for "jdoe" it first loads "t1_jdoe". If
   * that key is missing, it loads "jdoe" and, on success, sets the skip flag. It returns null if
   * both lookups miss, or if the names match and the first lookup misses.
   */
  public User getUserByUserNameFromDB(String username)
    throws PersistenceException
  {
    flushUserCache(username);
    String internalUsername = getInternalUsername(username);

    User user = null;
    try {
      user = UserDbLoader.Default.getInstance().loadByUserName(internalUsername);
    }
    catch (KeyNotFoundException knfe)
    {
      if (!username.equals(internalUsername)) try {
          user = UserDbLoader.Default.getInstance().loadByUserName(username);
          markSkipUsernameConversionOnContext(true);
        }
        catch (KeyNotFoundException knfe2)
        {
        }
    }
    return user;
  }

  private boolean shouldSkipUsernameConversionBasedOnContext()
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    return Boolean.TRUE.equals(context.getAttribute("blackboard.platform.multitenancy.MultiTenancyUsernameHelper.DONT_DO_CONVERSION"));
  }

  /**
   * Queries the registry on every call; when several converters are registered, the first in
   * iteration order wins.
   */
  private MultiTenancyUsernameConverter getConverter()
  {
    Collection extensions = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.multiTenancyUsernameConverter");
    if (!extensions.isEmpty()) {
      return (MultiTenancyUsernameConverter)extensions.iterator().next();
    }
    return null;
  }
}
