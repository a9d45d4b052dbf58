/*
 * Singleton that passes locale-change notices on to each handler that getHandlers returns for the
 * extension point named by getExtensionName.
 */
package blackboard.data.user;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.intl.BbLocale;

public class UserLocaleEventManager
  extends BaseEventManager<UserLocaleEventHandler>
{
  /**
   * SingletonFactory wraps the single instance created here; callers get the manager through this
   * factory.
   */
  public static final IFactory<UserLocaleEventManager> Factory = SingletonFactory.getFactory(new UserLocaleEventManager());
  
  @Override
  protected String getExtensionName()
  {
    return UserLocaleEventHandler.EXTENSION_POINT;
  }
  
  public void handleUserLocaleChanged(User user)
  {
    // Handlers run in the order getHandlers returns them. An exception from one ends the loop
    // before later handlers run.
    for(UserLocaleEventHandler handler : getHandlers())
    {
      handler.localeChanged(user);
    }
  }
  
  public void handleSystemLocaleChanged(BbLocale newLocale)
  {
    for(UserLocaleEventHandler handler : getHandlers())
    {
      handler.systemLocaleChanged(newLocale);
    }
  }
}
