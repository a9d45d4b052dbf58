/*
 * Checks a user name and password against the LDAP servers in the module's sub-configurations, one
 * after another. For each server it binds anonymously, searches for the user's distinguished name,
 * then binds as that name with the password. The first server where all three steps succeed ends
 * the loop with success.
 */
package blackboard.platform.security.authentication;

import java.util.List;

/**
 * Checks the password by binding to the configured LDAP servers as the user, trying each server
 * in turn; the user must also exist here.
 */
public class LDAPAuthModule extends BaseAuthenticationModule
{
  private static final String LDAP_AUTH_TYPE = "ldap";

  @Override
  public String getAuthType()
  {
    return LDAP_AUTH_TYPE;
  }

  @Override
  public boolean isExternalAuth()
  {
    return true;
  }

  @Override
  protected String authenticate(String userName, String userToken, SessionStub sessionStub, boolean useChallenge,
                                boolean isSecondary) throws BbAuthenticationFailedException, BbSecurityException
  {
    // The name guest, in any letter case, is accepted without contacting a server or checking the
    // token.
    if (userName.equalsIgnoreCase("guest"))
    {
      return userName;
    }
    List<HttpAuthConfig> servers = _config == null ? null : _config.getSubConfigs();
    if (servers != null)
    {
      for (HttpAuthConfig server : servers)
      {
        LDAPServerConfig cfg = new LDAPServerConfig(server);
        LDAPAuthContext ctx = new LDAPAuthContext(cfg, cfg.getString("server_url", null));
        try
        {
          boolean ssl = cfg.getBoolean("use_ssl");
          String deref = cfg.getString("deref_aliases", "always");
          String referral = cfg.getString("referral", "follow");
          String referralLimit = cfg.getString("referral_limit", "10");
          String timeout = cfg.getString("timeout", "5000");
          ctx.bindAnonymously(ssl, deref, referral, referralLimit, timeout);
          String dn = ctx.searchUser(cfg.getString("search_base", ""), cfg.getBoolean("search_subtree"),
                                     cfg.getString("user_attribute", "uid"), userName);
          ctx.bindWithUser(ssl, dn, userToken, deref, referral, referralLimit, timeout);
          return userName;
        }
        catch (BbSecurityException e)
        {
          // A BbSecurityException from one server is logged, and the next server is tried.
          _logger.logDebug("LDAP authentication failed for " + userName, e);
        }
        finally
        {
          // Runs on success and failure alike, so each context is unbound before returning or
          // moving on.
          ctx.unbind();
        }
      }
    }
    // Reached when no servers are configured or none accepted the bind.
    throw new InvalidCredentialsException(getBundle().getString("auth.impl.invalid.credentials"));
  }
}
