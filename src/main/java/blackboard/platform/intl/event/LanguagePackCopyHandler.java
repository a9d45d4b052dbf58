package blackboard.platform.intl.event;

import blackboard.persist.PersistenceException;
import blackboard.platform.events.EventHandler;
import blackboard.platform.intl.BbLocale;

import java.io.IOException;

/**
 * Allows interested parties to react to a request to copy or delete language pack data. For example, when a language
 * pack is copied, exsiting report packages available for that language should be copied.
 *
 */
public interface LanguagePackCopyHandler extends EventHandler
{
  /**
   * Extension point id for handlers that copy or delete per-locale data alongside a language pack.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.languagePackCopyHandler";

  /**
   * Copies data for the specified source locale to the target locale.
   *
   * @param sourceLocale the source locale
   * @param targetLocale the target locale
   * @throws PersistenceException
   * @throws IOException
   */
  public void copyLanguagePack(BbLocale sourceLocale, BbLocale targetLocale) throws PersistenceException, IOException;

  /**
   * Deletes data for the specified locale
   *
   * @param localeId the id of the locale
   * @throws PersistenceException
   * @throws IOException
   */
  public void deleteLanguagePack(String localeId) throws PersistenceException, IOException;
}
