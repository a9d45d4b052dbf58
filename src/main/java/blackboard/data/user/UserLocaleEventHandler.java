/*
 * Contract for handlers registered under EXTENSION_POINT, which UserLocaleEventManager calls when
 * a user's locale or the system locale changes.
 */
package blackboard.data.user;

import blackboard.platform.events.EventHandler;
import blackboard.platform.intl.BbLocale;

public interface UserLocaleEventHandler extends EventHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.userLocaleEventHandler";
  public void localeChanged(User user);
  public void systemLocaleChanged(BbLocale newLocale);
}
