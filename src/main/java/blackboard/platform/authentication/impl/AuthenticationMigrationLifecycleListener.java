package blackboard.platform.authentication.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.install.SystemHistoryEntry;
import blackboard.platform.install.impl.SystemHistoryManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

/**
 * AuthenticationMigrationLifecycleListener
 */
public class AuthenticationMigrationLifecycleListener extends AbstractExtensionLifecycleListener
{
  /**
   * System registry key that records that the migration ran, so it does not run again across
   * restarts.
   */
  static final String UPGRADE_HAS_RUN_KEY = "auth_settings_migration_done";
  /**
   * Cached registry flag; it is re-read while null or false, so only a true value sticks.
   */
  private Boolean _hasRunBefore;
  /**
   * Computed once per listener from the system history and then reused.
   */
  private Boolean _isNewInstall;

  /**
   * {@inheritDoc}
   */
  @Override
  public void extensionRegistered(String extensionPoint, String extensionId)
  {
    if (!"blackboard.platform.authMigrationHook".equals(extensionPoint) || hasRunBefore() ||
            authDefaultsHaveChanged())
    {
      // Only run for the migration hook point, only when it has not run yet
      // and only while the default providers are untouched.
      return;
    }

    // Falls back to "rdbms" when the property is not set.
    String authType = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.auth.type", "rdbms");
    // Use the extension ID to return the hook that we are notified about (instead of all of them)
    AuthenticationMigrationHook migrationHook =
            (AuthenticationMigrationHook)ExtensionRegistryFactory.getInstance().getExtension(extensionId);
    // The hook decides from the install kind and the configured auth type whether it applies.
    if (migrationHook.canHandle(isNewInstall(), authType))
    {
      // only run once
      setHasRunBefore();
      try
      {
        migrationHook.migrate(isNewInstall());
      } catch (Exception e)
      {
        // Failures are logged and swallowed so extension registration continues.
        LogServiceFactory.getInstance().logError("Failed to migrate authentication settings", e);
      }
    }
  }

  /**
   * Determines if the migration code has run before.
   * @return TRUE, if the migration code has run before,
   * otherwise FALSE
   */
  protected boolean hasRunBefore()
  {
    // A true value is final, so only false or unknown values go back to the registry.
    if (null == _hasRunBefore || !_hasRunBefore)
    {
      _hasRunBefore = SystemRegistryUtil.getBoolean(UPGRADE_HAS_RUN_KEY, false);
    }

    return _hasRunBefore;
  }

  /**
   * Sets the migration code to have been run.
   */
  protected void setHasRunBefore()
  {
    SystemRegistryUtil.setBoolean(UPGRADE_HAS_RUN_KEY, true);
  }

  /**
   * Returns TRUE if this is a new install of B2, otherwise FALSE
   * @return
   */
  protected boolean isNewInstall()
  {
    // The privileged block runs only on the first call; later calls return the cached answer.
    if (null == _isNewInstall)
    {
      _isNewInstall = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
      {
        @Override
        public Boolean run()
        {
          try
          {
            // An install counts as new when its first recorded version is later than 9.1.80000.0
            Version minInstallVersion = new Version(9,1,80000 , 0);
            List<SystemHistoryEntry> systemHistory =
                    SystemHistoryManagerFactory.getInstance().getSystemHistoryNoEntitlementCheck();
            // The last history entry is taken as the first install, so the list must be non-empty
            // and ordered newest first.
            SystemHistoryEntry firstInstall = systemHistory.get(systemHistory.size() - 1);
            Version firstVersion = Version.parse(firstInstall.getVersion());
            // Only strictly later versions count as new; exactly 9.1.80000.0 is treated as an
            // upgrade.
            return firstVersion.compare(minInstallVersion) == 1;
          } catch (VersionException e)
          {
            // An unparsable history version fails the whole check instead of guessing.
            throw new RuntimeException("Could not parse version number", e);
          }
        }
      });
    }

    return _isNewInstall;
  }

  /**
   * Checks whether any customization has been done to the default providers:
   * - Only the default providers should be in the database
   * - The Default auth provider should remain disabled
   * - The Legacy auth provider remains enabled
   *
   * @return TRUE if the default provider setup has been changed
   */
  private boolean authDefaultsHaveChanged()
  {
    AuthenticationProviderManagerEx apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
    List<AuthenticationProvider> allProviders = apMgr.loadAllAuthenticationProviders();
    // Any count other than exactly the two default providers counts as customized.
    if (allProviders.size() != 2)
    {
      return true;
    }
    // Both lookups throw when a provider is missing, which also stops the migration.
    AuthenticationProvider defaultAp = getProvider(allProviders, DefaultAuthenticationProvider.getId());
    if (defaultAp.isEnabled())
    {
      return true;
    }
    AuthenticationProvider legacyAp = getProvider(allProviders, LegacyAuthenticationProvider.getId());
    if (!legacyAp.isEnabled())
    {
      return true;
    }
    return false;
  }

  private AuthenticationProvider getProvider(List<AuthenticationProvider> allProviders, Id providerId)
  {
    for (AuthenticationProvider provider:allProviders)
    {
      if (providerId.equals(provider.getId()))
      {
        return provider;
      }
    }
    // Never returns null; a missing id is a persistence error.
    throw new PersistenceRuntimeException("Could not find auth provider with id " + providerId);
  }
}
