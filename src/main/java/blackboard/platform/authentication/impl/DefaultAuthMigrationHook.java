package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BaseAuthenticationModule;
import blackboard.platform.security.authentication.HttpAuthConfig;

/**
 * Switches the default RDBMS authentication from the legacy provider to the default provider.
 */
public class DefaultAuthMigrationHook implements AuthenticationMigrationHook
{
  private static final String AUTH_TYPE = "rdbms";

  private final LogService _log;

  public DefaultAuthMigrationHook()
  {
    _log = LogServiceFactory.getInstance();
  }

   /*
    * This hook can handle the default RDBMS authentication type.
    */
  @Override
  public boolean canHandle(boolean isInstall, String authType)
  {
    // Matches the type case-insensitively, whether or not this is an install.
    return AUTH_TYPE.equalsIgnoreCase(authType);
  }

   /*
    * When migrating, the legacy authentication provider is disabled and the default authentication provider is
    * enabled.
    */
  @Override
  public void migrate(boolean isInstall) throws Exception
  {
    //If we are not installing, then check for custom login classes
    if(!isInstall)
    {
      HttpAuthConfig authConfig  = HttpAuthConfig.getInstance(AUTH_TYPE);
      Class<?> implClazz = (Class<?>)authConfig.getProperty("impl");
      // On upgrade, a configured impl other than BaseAuthenticationModule leaves both providers
      // unchanged.
      if(null != implClazz && !BaseAuthenticationModule.class.equals(implClazz))
      {
        //A non stock implementations of RDBMS authentication is in place. Abort migration.
        _log.logWarning("Customized authentication class in use, aborting migration: " + implClazz);
        return ;
      }
    }

    AuthenticationProviderManagerEx apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
    AuthenticationProvider legacyAp = apMgr.loadAuthenticationProvider(LegacyAuthenticationProvider.getId());
    AuthenticationProvider defaultAp = apMgr.loadAuthenticationProvider(DefaultAuthenticationProvider.getId());

    // Legacy is disabled and persisted before default is enabled; a failure between the two
    // persists leaves both disabled.
    legacyAp.setEnabled(false);
    apMgr.persist(legacyAp);

    defaultAp.setEnabled(true);
    apMgr.persist(defaultAp);
  }
}
