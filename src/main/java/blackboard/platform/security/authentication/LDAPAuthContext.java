package blackboard.platform.security.authentication;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;


import java.security.Security;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Encapsulates an LDAP session by
 * providing the ability to bind with credentials and search
 * using a given one.
 */
public class LDAPAuthContext
{
  private static final String LDAP_DIRECTORY_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  private static final String LDAP_DEREF_ALIASES = "java.naming.ldap.derefAliases";
  private static final String LDAP_REFERRAL_LIMIT = "java.naming.ldap.referral.limit";
  private static final String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";

  private static final String LDAP_AREA = "LDAPAuth:";

  private final LDAPServerConfig _config;
  private final String _strLdapServerURL;
  // The error handler is an optional parameter to the constructor.
  private final LDAPAuthErrorHandler _errorHandler;
  private final LogService _logger;

  private LdapContext _ctxLdapDir;  // LDAP directory context

  /**
   * Constructor
   */
  public LDAPAuthContext(LDAPServerConfig config, String url)
  {
    this(config, url, null);
  }

  /**
   * Special Constructor for handling errors in a specific way
   */
  public LDAPAuthContext(LDAPServerConfig config, String url, LDAPAuthErrorHandler handler)
  {
    _config = config;
    _strLdapServerURL = url;
    _errorHandler = handler;
    _logger = LogServiceFactory.getInstance();
  }

  /**
  * @see java.lang.Object#finalize()
  */
  @Override
  protected void finalize()
  {
    // Releases the directory connection if the owner never called unbind(); finalization timing is
    // up to the garbage collector, so callers should unbind explicitly.
    unbind();
  }

  /**
   * Bind anonymously.
   * @param bUseSSL Whether to use SSL.
   * @param derefAliases Whether to follow aliases.
   * @param referral Whether to follow referrals.
   * @param referralLimit Referral hops limit.
   * @param timeout The TCP connection timeout in milliseconds.
   * @throws BbBindException if anonymously binding threw a general exception.
   * The previous context will be closed first.
   */
  public void bindAnonymously(boolean bUseSSL, String derefAliases,
    String referral, String referralLimit, String timeout) throws BbBindException
  {
    // Any earlier connection is closed first so one instance never holds two open contexts.
    unbind();
    Hashtable<String,String> env = initializeBind(bUseSSL, derefAliases, referral, referralLimit, timeout);
    try
    {
      _logger.logDebug(LDAP_AREA + "Getting initial context.");
      _ctxLdapDir = new InitialLdapContext(env, null);
    }
    catch(NamingException e)
    {
      _logger.logDebug(LDAP_AREA + "Naming exception binding anonymously", e);
      String msg = SecurityUtil.getBundle().getString("auth.impl.ldap.anonymous.bind.general.exception");
      throw new BbBindException(msg, e);
    }
    catch(Exception e)
    {
      _logger.logDebug(LDAP_AREA + " exception binding anonymously", e);
      String msg = SecurityUtil.getBundle().getString("auth.impl.ldap.anonymous.bind.general.exception");
      throw new BbBindException(msg, e);
    }
  }

  /**
   * Bind with the given user credentials.
   * @param bUseSSL Whether to use SSL.
   * @param fdnUser The authenticating user fdn.
   * @param pwd The user's password.
   * @param derefAliases Whether to follow aliases.
   * @param referral Whether to follow referrals.
   * @param referralLimit Referral hops limit.
   * @param timeout The TCP connection timeout in milliseconds.
   * @throws BbBindException if binding with user threw a general exception.
   * Note, that if its an invalid login, that authentication exception will
   * be thrown by the LDAP server.  If so, that exception is further processed by
   * the AuthErrorHandler if there is one.  If not, it is thrown.  If there is
   * an error handler, it will deal with the error in a greater context.
   */
  public void bindWithUser(
    boolean bUseSSL,
    String fdnUser,
    String pwd,
    String derefAliases,
    String referral,
    String referralLimit,
    String timeout) throws BbBindException
  {
    _logger.logDebug(LDAP_AREA + "Bind with user:" + fdnUser);

    // close the previous context if open
    unbind();

    // initially do an anonymous bind
    Hashtable<String,String> env = initializeBind(bUseSSL, derefAliases, referral, referralLimit, timeout);

    try
    {
      // The context starts anonymous; the user's credentials are added afterwards and
      // reconnect(null) performs the real bind with them.
      _ctxLdapDir = new InitialLdapContext(env, null);
      // authenticate with the user credentials
      try
      {
        _ctxLdapDir.addToEnvironment("java.naming.security.authentication", "simple");
        _ctxLdapDir.addToEnvironment("java.naming.security.principal", fdnUser);
        _ctxLdapDir.addToEnvironment("java.naming.security.credentials", pwd);

        // Authentication failures raised by the server appear here as AuthenticationException.
        _ctxLdapDir.reconnect(null);
      }
      catch(AuthenticationException err)
      {
        // Without a handler a failed login surfaces as a BbBindException through the outer catch;
        // with one, the handler decides and this method returns normally.
        if (null == _errorHandler)
          throw err;
        // Do the error handling
        _errorHandler.handleAuthenticationException(this, err);
      }
    }
    // exceptions will come both from creating the initial context and a 'reconnect'
    catch(NamingException e)
    {
      _logger.logDebug(LDAP_AREA + "Naming exception binding with user", e);
      throw new BbBindException(
        SecurityUtil.getBundle().getString("auth.impl.ldap.bind.general.exception"), e);
    }
  }

  private Hashtable<String,String> initializeBind(
    boolean bUseSSL,
    String derefAliases,
    String referral,
    String referralLimit,
    String timeout)
  {
    // Hashtable rejects null values, so every argument put below must be non-null or put() throws
    // NullPointerException.
    Hashtable<String,String> env = new Hashtable<String,String>(10);
    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_DIRECTORY_CONTEXT_FACTORY);
    env.put(Context.PROVIDER_URL, _strLdapServerURL);

    env.put(LDAP_DEREF_ALIASES, derefAliases);
    env.put(Context.REFERRAL, referral);
    env.put(LDAP_REFERRAL_LIMIT, referralLimit);
    env.put(LDAP_CONNECT_TIMEOUT, timeout);

    // see if the user wants ssl
    if (bUseSSL)
    {
      _logger.logDebug(LDAP_AREA + "Using SSL.");
      env.put(Context.SECURITY_PROTOCOL, "ssl");
      // Adds the JSSE provider on every SSL bind; Security.addProvider ignores a provider already
      // installed.
      Security.addProvider(Security.getProvider("SunJSSE"));
    }
    return env;
  }

  /**
   * Unbind from the directory.
   */
  public void unbind()
  {
    // Note: Can't throw anything, because the the finalize method will call this.
    if (_ctxLdapDir != null)
    {
      try
      {
        _ctxLdapDir.close();
      }
      catch (NamingException e)
      {
        // Close failures are only logged because finalize() calls this method and must not throw.
        _logger.logError(LDAP_AREA+ " Using SSL : "+e.getMessage());
      }
      // Cleared even when close fails, so later searches report "unbound" rather than reuse a
      // broken context.
      _ctxLdapDir = null;
    }
  }

  /**
   * Search for the user.
   * @param strSearchCtx Search context - in search form
   * @param bSubTree Whether to search down the hierarchy.
   * @param strUserTag User tag such as uid that's stored in the rule file.
   * @param strUser Login user name
   * @throws BbNotInitializedException if not bound
   * @throws BbNotFoundException if results not found.
   * @throws BbContextException if generic naming exception.
   * @return Fully Distinguished Name of the user.
   */
  public String searchUser(
    String strSearchCtx,
    boolean bSubTree,
    String strUserTag,
    String strUser)
      throws BbNotInitializedException, BbNotFoundException, BbContextException
  {
    if (_ctxLdapDir == null)
    {
      throw new BbNotInitializedException(
        SecurityUtil.getBundle().getString("auth.impl.ldap.unbound"));
    }

    // the user name is passed as a filter argument so that it gets escaped
    String strSearchFilter = "(" + strUserTag + "={0})";
    // String.valueOf turns a null user into the literal text "null" rather than failing.
    Object[] filterArgs = new Object[] { String.valueOf(strUser) };

    // Create the search controls
    SearchControls searchCtls = new SearchControls();

    // set the search scope: ONELEVEL for current and immediate children
    // otherwise, SUBTREE traverses the full hierarchy.
    searchCtls.setSearchScope(bSubTree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    // An empty attribute list returns only the entry names, which is all that is needed to build
    // the DN.
    searchCtls.setReturningAttributes(new String[] {}); // don't return any attribs

    // default info as to what to do
    NamingEnumeration<SearchResult> answer = null;

    try
    {
      answer = _ctxLdapDir.search(strSearchCtx, strSearchFilter, filterArgs, searchCtls);

      // if no results returned, throw not found
      if (!answer.hasMore())
      {
        throw new BbNotFoundException(
        SecurityUtil.getBundle().getString("auth.impl.ldap.search.404"));
      }

      // there's got to be just one. so get the first element
      SearchResult sr = answer.next();
      Name userDN = new LdapName(sr.getNameInNamespace());
      return userDN.toString();
    }
    catch(PartialResultException e)
    {
      _logger.logDebug(LDAP_AREA + "Partial Results Exception", e);
      String msg1 = SecurityUtil.getBundle().getString("auth.impl.ldap.search.404");
      String msg2 = SecurityUtil.getBundle().getString("auth.impl.ldap.referral.nofollow");
      throw new BbNotFoundException(msg1 + " " + msg2);
    }
    catch(NamingException e)
    {
      _logger.logError("Error searching for LDAP user " + strUser, e);
      throw new BbContextException(
        SecurityUtil.getBundle().getString("auth.impl.ldap.search.error"));
    }
    finally
    {
      // Closing the enumeration releases server-side search resources; a failure here is only
      // logged so it does not hide the result or the original exception.
      if (answer != null)
      {
        try
        {
          answer.close();
        }
        catch(NamingException e)
        {
          _logger.logDebug(LDAP_AREA+" an exception was thrown when closing context: "+e.getMessage(),e);
        }
      }
    }
  }

  /**
   * Getter for server config.
   * @return LDAPServerConfig
   */
  public LDAPServerConfig getServerConfig()
  {
    return _config;
  }

  /**
   * Getter for the log server.
   * @return LogService
   */
  public LogService getLogger()
  {
    return _logger;
  }

  /** Get the ldap directory context
   *  @return What is bound.
   */
  public LdapContext getLdapContext()
  {
    return _ctxLdapDir;
  }
}
