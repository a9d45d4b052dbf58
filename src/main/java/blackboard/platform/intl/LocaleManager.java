package blackboard.platform.intl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * The locales the system has (table <code>locales</code>), the default one and the one of the
 * current user.
 */
@PublicAPI
public interface LocaleManager extends CorePlatformService, SingletonService
{
  /**
   * @return the locale of the user of the current context, or the default locale
   */
  BbLocale getLocale();

  /**
   * @throws BbLocaleNotFoundException if the system has no such locale
   */
  BbLocale getLocale( String locale ) throws BbLocaleNotFoundException;

  /**
   * The locale getLocale() falls back to when the current user has none.
   */
  BbLocale getDefaultLocale();

  /**
   * All locales of the system, from the locales table.
   */
  List<BbLocale> getAll();
}
