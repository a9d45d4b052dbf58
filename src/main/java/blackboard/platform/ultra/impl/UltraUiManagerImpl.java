/*
 * Reads and writes the Ultra switch as a boolean in the system registry, and picks Ultra-specific
 * text from resource bundles. setUltraUiEnabled checks a runtime permission first. It then reads
 * the old state before writing the new one, so it can tell a first-ever setting from a later one
 * and spot a change from off to on. Only that change queues a task. isUltraUiDecisionEnabled reads
 * a separate Bb property rather than the registry.
 */
package blackboard.platform.ultra.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ultra.UltraEnabledQueuedOperation;
import blackboard.platform.ultra.UltraUiManager;

/**
 * Keeps the Ultra switch in the system registry; turning it on queues the Ultra-enabled tasks.
 */
public class UltraUiManagerImpl implements UltraUiManager
{
  @Override
  public boolean isUltraUiEnabled()
  {
    return SystemRegistryUtil.getBoolean(ULTRAUI_ENABLED, false);
  }

  @Override
  public void setUltraUiEnabled(boolean enabled)
  {
    SecurityUtil.checkPermission(new RuntimePermission(ULTRAUI_ENABLING_PERMISSION));
    // A missing stored string means the switch was never set. This must be read before the write
    // below, or it would never be true.
    boolean firstTime = SystemRegistryUtil.getString(ULTRAUI_ENABLED, null) == null;
    // Also read before setBoolean; reading it after the write would make enabling always look as
    // if it were already on.
    boolean wasEnabled = isUltraUiEnabled();
    SystemRegistryUtil.setBoolean(ULTRAUI_ENABLED, enabled);
    // Only a change from off to on queues a task. For example, false to true queues one task,
    // while true to true or any call with false queues none.
    if (enabled && !wasEnabled)
    {
      try
      {
        QueuedTaskManagerFactory.getInstance().addTask(UltraEnabledQueuedOperation.createTask(firstTime));
      }
      catch (PersistenceException | ValidationException e)
      {
        // Queue failures are rethrown unchecked, and the registry value has already been written
        // by this point.
        throw new PersistenceRuntimeException(e);
      }
    }
  }

  /**
   * The Ultra wording of the text (bundle key + ".ultra.enabled") when Ultra is on and the bundle
   * has it, else the usual text.
   */
  @Override
  public String getUltraTextForBundleKey(BbResourceBundle bundle, String bundleKey)
  {
    if (isUltraUiEnabled())
    {
      // A null result means the Ultra key gave no text, and control falls through to the plain
      // key.
      String ultraText = bundle.getString(bundleKey + ULTRAUI_ENABLED_TEXT_SUFFIX, true);
      if (ultraText != null)
      {
        return ultraText;
      }
    }
    return bundle.getString(bundleKey);
  }

  @Override
  public boolean isUltraUiDecisionEnabled()
  {
    // Any property value other than "true", ignoring case, counts as off. The property defaults to
    // "false".
    return Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty(ULTRAUI_DECISION_ENABLED,
                                                                                        "false"));
  }
}
