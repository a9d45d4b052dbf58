package blackboard.platform.security.authentication;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Decides what a refused LDAP bind means (for example an expired or locked account); it may
 * throw to fail the bind or return to accept it.
 */
public interface LDAPAuthErrorHandler
{
  /**
   * Returning normally accepts the bind despite err; throwing refuses it.
   */
  public void handleAuthenticationException(LDAPAuthContext context, AuthenticationException err) throws NamingException;
}
