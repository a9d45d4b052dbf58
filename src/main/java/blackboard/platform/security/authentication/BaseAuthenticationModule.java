package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.validators.PasswordValidator;
import blackboard.platform.security.authentication.validators.PasswordValidatorFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Blackboard authentication module
 */
@PublicAPI
public class BaseAuthenticationModule implements HttpAuthModule
{
  /**
   * Property key naming the implementation class; it is the first entry in every property key list
   * shown, including the Shibboleth one.
   */
  public static final String IMPL_CLASS_KEY = "impl";
  public static final String USE_CHALLENGE_KEY = "use_challenge";
  
  private static final String LDAP_AUTH_TYPE = "ldap";
  private static final String RDBMS_AUTH_TYPE = "rdbms";
  
  /**
   * The language specific display string for the authentication type.
   */
  private static String AUTH_TYPE_DISPLAY_STR = null;

  /**
   * This accessor is provided for use of extending classes.
   * 
   * @return
   *        the resource bundle used for this module
   */
  protected BbResourceBundle getBundle() { return SecurityUtil.getBundle(); }

  /**
   * The array of supported property keys for the RDBMS auth type.
   */
  private static final String[] RDBMS_PROP_KEYS = 
                          new String[] { IMPL_CLASS_KEY,
                                         USE_CHALLENGE_KEY };
  
  /**
   * The log service to be used by this class.
   */
  protected LogService _logger;
  
  /**
   * The authentication configuration object to use for this module
   */
  protected HttpAuthConfig _config = null;
  
  
//===================================  Ctors  ===================================
  /**
   * The system constructor.
   */
  public BaseAuthenticationModule() { _logger = LogServiceFactory.getInstance(); }
  
  
  // Set the language specific authentication type display string.
  // @args authTypeDisplayStr
  //
  protected static void setAuthTypeDisplayStr(String authTypeDisplayStr)
  {
    // Static field, so the last module to run init sets the display string for every instance, and
    // it is read in init's error log.
    AUTH_TYPE_DISPLAY_STR = authTypeDisplayStr;
  }
  
  
//=================  Blackboard HttpAuthModule implementations  =================
  /**
   * externally invoked initialization method.
   * 
   * @param cfg -
   *                Service configuration object
   * @return void
   */
  public void init(ConfigurationService cfg)
  {
    // Any failure here, including a BbInsufficientArgs from validateConfig, is only logged, so
    // init never propagates an error to its caller.
    try
    {
      // setup the DbPersist wrappers
      RDBMSAuthUtil.init(cfg);
      
      // set the authentication type display string.
      setAuthTypeDisplayStr(HttpAuthConfig.getDisplayAuthType(getAuthType()));

      // Runs after setConfig has stored a config; if init comes first, validateConfig throws on
      // the null config and init only logs it.
      validateConfig();
    }
    catch (Exception e)
    {
      _logger.logError("Error in initializing authentication module for auth. type=" + 
          AUTH_TYPE_DISPLAY_STR, e);
    }
  }
  
  
  /**
   * Sets the paramters this module uses to authenticate a user. This method
   * is called when the authentication utility initializes this instance.
   * 
   * @param config
   *          configuration used by this module when establishing a session
   * @return void
   */
  public void setConfig(HttpAuthConfig config)
  {
    _config = config;
  }


  /**
   * Validates that the properties necessary for this module to run
   * were properly supplied.
   * <p>
   * If load errors are reported by the config object, an exception is thrown
   * when this module's auth. type is the installed system auth. type;
   * otherwise the errors are written to the debug log.
   *
   * @return void
   * @throws BbInsufficientArgs 
   *           object has insufficient parameters to perform authentication
   */
  protected void validateConfig() throws BbInsufficientArgs
  {
    // configuration is required for this module to do anything
    if ( _config==null ) 
        throw new BbInsufficientArgs(
            getBundle().getString("auth.impl.no.config") );
  
    // Null means neither the main config nor any sub config reported load errors.
    String errMsg = getConfigErrs();
        
    if ( StringUtil.notEmpty(errMsg) ) 
    {
      // error loading configuration object. throw an exception if the config
      // matches the current system auth. type. Otherwise, write a debug log
      // record.
      String authType = getAuthType();
      String systemAuthType = HttpAuthConfig.getInstalledAuthType();
      
      // Errors block startup only for the installed auth type; a config for another type just logs
      // them at debug level.
      if ( StringUtil.notEmpty(authType) && authType.equals(systemAuthType) )
        throw new BbInsufficientArgs(errMsg);
      else
        _logger.logDebug("Error loading authentication properties: "+ errMsg);
    }
  }
  
  /**
   * @return an error message describing the reported configuration 
   * load errors if there are any. Returns null otherwise.
   */
  protected String getConfigErrs()
  {
    StringBuilder errMsg = new StringBuilder("Errors loading auth. configuration" +
                                      " properties: ");
    
    // Called only from validateConfig after its null check, so _config is known to be non-null
    // here.
    Map<String, String> configErrs = _config.getPropObjLoadErrs();
    
    int count = 0;
    
    // write out any configuration errors that may have been reported
    if ( configErrs.size() > 0 ) {
      for (Map.Entry<String, String> entry : configErrs.entrySet()) {
        String key = entry.getKey();
        
        count++;
        errMsg.append("Error loading ");
        errMsg.append(key).append(" : ");
        errMsg.append(entry.getValue());
        errMsg.append(PlatformUtil.EOL());
      }
    }
    
    // check for sub config errors (multi-server)
    String subConfErrs = getSubConfigErrs();
    
    // Sub config errors count even when the main config loaded cleanly, so either source alone
    // yields a message.
    if ( subConfErrs!=null ) 
        errMsg.append( subConfErrs );
    
    // return back aggregated messages
    if ( count>0 || subConfErrs!=null )
         return errMsg.toString();
       else
         return null;
  }

  
  /**
   * @return an error message if there are errors reported from any of the
   * configuration objects stored by this config's sub configuration objects
   * (multi-server feature)
   */
  protected String getSubConfigErrs() 
  {
    if (null == _config) {
      return null;
    }
    ArrayList<HttpAuthConfig> subConfigs = _config.getSubConfigs();
    if (null == subConfigs) {
      return null;
    }
    // if there are no sub-configs return
    if (subConfigs.size() == 0) {
      return null;
    }
    int count = 0;
    StringBuilder configErrMsgs = new StringBuilder();
    StringBuilder errMsg;
    for (HttpAuthConfig config : subConfigs) {
      // Numbering starts at 1 and follows list order, counting servers that had no errors too;
      // with three servers where only the second fails, the text shows "SERVER #2".
      count++;
      errMsg = null;
      Map<String, String> configErrs = config.getPropObjLoadErrs();
      if (configErrs.size() > 0) {
        configErrMsgs.append(PlatformUtil.EOL());
        errMsg = new StringBuilder("SERVER #");
        errMsg.append(count);
        errMsg.append(" : ");
        errMsg.append("Errors loading auth. configuration properties: ");
        for (Map.Entry<String, String> entry : configErrs.entrySet()) {
          errMsg.append("Error loading ");
          errMsg.append(entry.getKey()).append(" : ");
          errMsg.append(entry.getValue());
          errMsg.append(PlatformUtil.EOL());
        }
      }
      // errMsg stays null for a server with no errors, so clean servers add nothing to the output.
      if (null != errMsg) {
        configErrMsgs.append(errMsg);
        configErrMsgs.append(PlatformUtil.EOL());
      }
    }
    // Empty means no server reported errors, which getConfigErrs reads as null.
    if (configErrMsgs.length() > 0) {
      return configErrMsgs.toString();
    }
    return null;
  }

  
  /**
   * Returns an array of key values to descrbie properties defined for this
   * module
   * 
   * @return String[]
   */
  public String [] getPropKeys() { return RDBMS_PROP_KEYS; }
 
  
  /**
   * Returns true if this authentication occurs outside of Blackboard.
   * (e.g. via LDAP rather than against the Blackboard database.)
   * 
   * @return  true if the class uses external authentication; false otherwise.
   */
  public boolean isExternalAuth()
  {
    return false;
  }
  
  /**
   * This method authenticates the request as needed, then logs in the user
   * if appropriate.
   *
   * @param request the servlet request
   * @param response the servlet response
   * @return the authenticated userid
   * @throws BbSecurityException for any security related exception
   *
   * @see blackboard.platform.security.authentication.BbSecurityException
   */
  public String doAuthenticate(HttpServletRequest request, HttpServletResponse response)
      throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    // Null means user_id or encoded_pw is missing or empty, so there is no secondary attempt and
    // the caller sees missing credentials.
    Map<String, String> authenticateParams = getDoAuthenticateParams(request);
    if (authenticateParams == null) {
      throw new BbCredentialsNotFoundException();
    }
    String authenticationString = null;
    try {
      boolean useChallenge = getUseChallenge();
      // Tries the encoded_pw value first; on a failure the encoded_pw_unicode value is tried as a
      // secondary attempt.
      authenticationString = doAuthenticate(authenticateParams, new SessionStub(request), useChallenge, false);
    } catch (BbSecurityException bse) {
      authenticationString = doSecondaryAuthenticate(request);
      if (null == authenticationString) {
        // The first exception is rethrown, so the secondary attempt's own failure reason never
        // reaches the caller.
        throw bse;
      }
    } catch (InvalidAccountStateException iase) {
      // An invalid account state is rethrown before the broader BbAuthenticationFailedException
      // handler can retry it.
      throw iase;
    } catch (BbAuthenticationFailedException bafe) {
      // A failure caused by a missing key is final and gets no secondary attempt.
      if (bafe.getCause() instanceof KeyNotFoundException) {
        throw bafe;
      }
      authenticationString = doSecondaryAuthenticate(request);
      if (null == authenticationString) {
        throw bafe;
      }
    }
    return authenticationString;
  }
  
  private String doSecondaryAuthenticate(HttpServletRequest request)
      throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    // get the auth type
    String authType = getAuthType(); 

    // Only the rdbms and ldap types get the secondary attempt; any other type returns null, which
    // makes the caller rethrow the first error.
    if (!RDBMS_AUTH_TYPE.equals(authType) && !LDAP_AUTH_TYPE.equals(authType)) {
      return null;    
    }
    boolean useChallenge = getUseChallenge();
    // A null params map, when encoded_pw_unicode is absent, becomes BbCredentialsNotFoundException
    // inside doAuthenticate.
    return doAuthenticate(getSecondaryDoAuthenticateParams(request), new SessionStub(request), useChallenge, true);
  }
  
  
  /**
   * Encapsulates the raw call to authentication in order to allow overwriting
   * as needed.
   * 
   * @param authenticateParams
   * @param sessionStub
   * @param useChallenge
   * @return the userid authenticated
   * @throws BbSecurityException
   * @throws BbAuthenticationFailedException
   * @throws BbCredentialsNotFoundException
   */
  protected String doAuthenticate(Map<String, String> authenticateParams, SessionStub sessionStub, boolean useChallenge) 
      throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    return doAuthenticate(authenticateParams, sessionStub, useChallenge, false);
  }
  
  
  /**
   * Encapsulates the raw call to authentication in order to allow overwriting
   * as needed.
   * 
   * @param authenticateParams
   * @param sessionStub
   * @param useChallenge
   * @return the userid authenticated
   * @throws BbSecurityException
   * @throws BbAuthenticationFailedException
   * @throws BbCredentialsNotFoundException
   */
  protected String doAuthenticate(Map<String, String> authenticateParams, SessionStub sessionStub, boolean useChallenge, boolean isSecondary) 
      throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException
  {
    if (null == authenticateParams)
      throw new BbCredentialsNotFoundException();
    // Secondary params store the unicode value under encoded_pw, so both attempts read the same
    // key.
    String userName = authenticateParams.get("user_id");
    String password = authenticateParams.get("encoded_pw");
    if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(password)) {
      throw new BbCredentialsNotFoundException();
    }
    return authenticate(userName, password, sessionStub, useChallenge, isSecondary);
  }
  
  
  /**
   * Return a map of key-value pairs that will be used to authenticate the request.
   *  
   * @param request
   *          the current request
   * @return the key value pairs used to authenticate, or null of none are provided
   */
  protected Map<String, String> getDoAuthenticateParams(HttpServletRequest request) {
    // Returns null unless both user_id and encoded_pw are present and non-empty; partial
    // credentials give no map.
    String currentKey = "user_id";
    String currentValue = request.getParameter(currentKey);
    if (currentValue == null || currentValue.length() == 0) {
      return null;
    }
    Map<String, String> authParams = new Hashtable<String, String>();
    authParams.put(currentKey, currentValue);
    currentKey = "encoded_pw";
    currentValue = request.getParameter(currentKey);
    if (currentValue == null || currentValue.length() == 0) {
      return null;
    }
    authParams.put(currentKey, currentValue);
    return authParams;      
  }
  
  
  /**
   * Return a map of key-value pairs that will be used for the secondary
   * authentication attempt.
   *  
   * @param request
   *          the current request
   * @return the key value pairs used to authenticate, or null of none are provided
   */
  protected Map<String, String> getSecondaryDoAuthenticateParams(HttpServletRequest request) {
    String currentKey = "user_id";
    String currentValue = request.getParameter(currentKey);
    if (currentValue == null || currentValue.length() == 0) {
      return null;
    }
    Map<String, String> authParams = new Hashtable<String, String>();
    authParams.put(currentKey, currentValue);
    currentKey = "encoded_pw_unicode";
    currentValue = request.getParameter(currentKey);
    if (currentValue == null || currentValue.length() == 0) {
      return null;
    }
    // Stored under encoded_pw rather than its own request key so the shared doAuthenticate path
    // reads it unchanged.
    authParams.put("encoded_pw", currentValue);
    return authParams;      
  }
  
  
  /**
   * Implementation of the {@link HttpAuthModule#requestAuthenticate(HttpServletRequest, HttpServletResponse)}
   *
   * @param request the servlet request
   * @param response the servlet response
   * @return void
   * @throws BbSecurityException for any security related exception
   * @see blackboard.platform.security.authentication.BbSecurityException
   */
  public void requestAuthenticate(HttpServletRequest request, HttpServletResponse response)
  throws BbSecurityException
  {
    // Fails before forwarding when no config has been set.
    assertRequestAuthenticate();

    try // to forward the request to the login screen
    {
      // send the request to the login page url
      RequestDispatcher rd = request.getRequestDispatcher(getRequestAuthenticateUri(request, response));
      rd.forward(request, response);
    }
    catch (Exception e)
    {
      _logger.logDebug(getBundle().getString("auth.impl.forwarding.failure"), e);

      // when it fails, have to just throw an exception
      throw new BbSecurityException(getBundle().getString("auth.impl.forwarding.failure"), request);
    }
  }
  
  
  /**
   * Validates the information needed to authenticate the user
   *
   * @return void
   * @throws BbSecurityException if any information is missing
   * 
   * @see blackboard.platform.security.authentication.BbSecurityException
   */
  protected void assertRequestAuthenticate()
  throws BbSecurityException
  {
    if ( _config==null ) throw
      new BbSecurityException(
          getBundle().getString("auth.impl.no.config"));
  }

  
  /**
   * @param request
   * @param response
   * @return
   *        the url used to forward a {@link #requestAuthenticate} request.
   * @throws IOException
   * @throws SecurityException
   * @throws FileNotFoundException
   * @throws PersistenceException
   */
  protected String getRequestAuthenticateUri(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, SecurityException, FileNotFoundException, PersistenceException 
  {
    // determine from which host the request is originating
    String hostname = request.getServerName();
    // The current context's user id is passed so the login page lookup can depend on the user as
    // well as the host.
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    return CustomLoginPageManager.Factory.getInstance().getLoginPageUrl(hostname, userId);
  }


  /**
   * Called to kill a session and logout a user
   * 
   * @param request  the servlet request
   * @param response the servlet response
   * @throws BbSecurityException
   *           if an error occurs processing the request
   *
   * @see HttpAuthModule#doLogout(HttpServletRequest, HttpServletResponse)
   */
  public void doLogout(HttpServletRequest request, HttpServletResponse response)
      throws BbSecurityException
  {
    SessionStub sessionStub = new SessionStub(request);
    sessionStub.disassociateCurrentSessionAndUser();
  }

  
  /**
   * This method performs authentication against the 
   * <code>Users</code> of the Blackboard system.
   * <p>
   * This method is protected for use by subclasses that would like to
   * preform the same kind of authentication as is defined for the 
   * Blackboard AuthenticationModule.
   * 
   * @param userName
   *          the username for the account to authenticate
   * @param userToken
   *          the password used to authenticate the user.
   * @return 
   *          the username if the user is validated.
   * @throws BbAuthenticationFailedException
   *           for database errors.
   * @throws BbSecurityException if an error occurs processing the request
   */
  protected String authenticate(String userName, String userToken,
      SessionStub sessionStub, boolean useChallenge)
      throws BbAuthenticationFailedException, BbSecurityException
  {
    return authenticate(userName, userToken, sessionStub, useChallenge, false);
  }
  
    
  /**
   * This method performs authentication against the 
   * <code>Users</code> of the Blackboard system.
   * <p>
   * This method is protected for use by subclasses that would like to
   * preform the same kind of authentication as is defined for the 
   * Blackboard AuthenticationModule.
   * 
   * @param userName
   *          the username for the account to authenticate
   * @param userToken
   *          the password used to authenticate the user.
   * @return 
   *          the username if the user is validated.
   * @throws BbAuthenticationFailedException
   *           for database errors.
   * @throws BbSecurityException if an error occurs processing the request
   */
  protected String authenticate(String userName, String userToken,
      SessionStub sessionStub, boolean useChallenge, boolean isSecondary)
      throws BbAuthenticationFailedException, BbSecurityException
  {
    // handle the 'guest' logic
    if (userName.equalsIgnoreCase("guest"))
      return userName;
    // getUserByName returns what the loader gives; a null result is treated as invalid credentials
    // rather than a missing key.
    User user = getUserByName(userName);
    if (null == user) {
      throw new InvalidCredentialsException(
          getBundle().getString("auth.impl.invalid.credentials"));      
    }
    String dbUserPass = user.getPassword();
    ValidationSucceeded result = null;
    try {
      result = validatePassword(userToken, dbUserPass, useChallenge, sessionStub);
    } catch (Exception e) {
      // reload the user directly from the database and retry the validation
      try {
        // This reload goes to the database directly; the first lookup through UserDbLoader.Default
        // may return an outdated password.
        user = UserDbLoaderEx.Default_2.getInstance().loadByUserNameFromDB(userName);
      } catch (PersistenceException pe) {
        _logger.logDebug("Error processing authentication request: ", pe);
        throw new BbAuthenticationFailedException(
            getBundle().getString("auth.impl.general.error"), pe);
      }
      if (null == user) {
        throw new InvalidCredentialsException(
            getBundle().getString("auth.impl.invalid.credentials"));      
      }
      dbUserPass = user.getPassword();
      try {
        result = validatePassword(userToken, dbUserPass, useChallenge, sessionStub);
      } catch (Exception e1) {
        // Both exceptions are logged, but only the retry's exception is thrown.
        _logger.logError("Error in authenticate1: ", e);
        _logger.logError("Error in authenticate2: ", e1);
        throw e1;
      }
    }
    // Credentials are resaved only when the validator asks for it and a decoded password is
    // present.
    if (result.convertPassword && StringUtil.notEmpty(result.decodedPassword)) {
      try {
        // Encodes the decoded password as UTF-16LE and rebuilds a String from those bytes with the
        // platform default charset; resaveCredentialsIfNecessary receives that String.
        final String password = new String(result.decodedPassword.getBytes("UTF-16LE"));
        final User userFinal = user;
        // The resave runs with this code's own privileges; a checked exception cannot leave run(),
        // so it is returned and rethrown outside.
        BbAuthenticationFailedException bafException = AccessController.doPrivileged(new PrivilegedAction<BbAuthenticationFailedException>() {
          public BbAuthenticationFailedException run() {
            try {
              CryptoAlgorithmManager.resaveCredentialsIfNecessary(userFinal, password);
            } catch (BbAuthenticationFailedException bafe) {
              return bafe;
            }
            return null;
          }
        });
        if (null != bafException) {
          throw bafException;
        }
      } catch (UnsupportedEncodingException uee) {
        // Raised only if UTF-16LE is unsupported, which Java requires every platform to support.
        throw new InvalidCredentialsException(uee);
      }
    }
    return userName;
  }
  
  
  /**
   * Validates a password provided by the user for a request.
   * 
   * @param userToken
   * @param dbUserPass
   * @param useChallenge
   * @param sessionStub
   * @return
   * @throws BbAuthenticationFailedException
   */
  protected ValidationSucceeded validatePassword(String userToken, String dbUserPass, boolean useChallenge, SessionStub sessionStub) 
      throws BbAuthenticationFailedException 
  {
    PasswordValidator validator = 
        PasswordValidatorFactory.getValidator(userToken, dbUserPass, useChallenge, sessionStub);
    // No validator for this token and stored password pairing gives a general error rather than
    // invalid credentials.
    if (null == validator) {
      throw new InvalidCredentialsException(
          getBundle().getString("auth.impl.general.error"));      
    }
    if (!validator.validate()) {
      throw new InvalidCredentialsException(
          getBundle().getString("auth.impl.invalid.credentials"));      
    }
    // Carries the resave flag and decoded password that authenticate uses after a successful
    // check.
    return new ValidationSucceeded(validator.shouldPasswordBeResaved(), validator.getDecodedPassword());
  }
  
  
  /**
   * Lookup errors become BbAuthenticationFailedException with the cause attached; a null result is
   * returned to the caller unchanged.
   */
  private User getUserByName(String userName) throws BbAuthenticationFailedException
  {
    try
    {
      UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
      return userDbLoader.loadByUserName(userName);
    } catch (PersistenceException pe) {
      // drop down to an exception, what else can you do?
      _logger.logDebug("Error processing authentication request: ", pe);
      throw 
        new BbAuthenticationFailedException(
            getBundle().getString("auth.impl.general.error"), pe);
    }
  }

  public boolean getCreateAccountAllowed(HttpServletRequest request, HttpServletResponse response) 
  {
    return SecurityDbUtil.getCreateAccountAllowed();
  }
 
  /**
   * @return
   *        whether or not to use a challenge when authenticating passwords.
   */
  public boolean getUseChallenge() {
    // Throws unchecked because callers inside doAuthenticate declare only checked security
    // exceptions.
    if (_config==null) 
      throw new RuntimeException(getBundle().getString("auth.impl.no.config"));
    return _config.getUseChallenge();
  }
  
  /**
   * This may be called to determine what type of authentication module is 
   * being used. This can be used to perform different actions on different 
   * authentication modules.
   *
   * @return String  The type of authentication
   */
  public String getAuthType() {
    return RDBMS_AUTH_TYPE;
  }
  
  /**
   * @return
   *        the class's default auth type. (e.g. the type used for the
   *        default implementation.)
   */
  public static String getDefaultAuthType() {
    return RDBMS_AUTH_TYPE;
  }
  
  /**
   * Determines whether or not the first authentication load error should be 
   * suppressed by the authentication manager.
   * 
   * @param request the servlet request
   * @return
   *        true if the first encountered error should be suppressed.
   */
  public boolean suppressFirstLoadError(HttpServletRequest request) {
    // A request with neither parameter is a fresh visit and not a failed login, so its first load
    // error is suppressed.
    String userId = request.getParameter("user_id");
    String prevChallengeToken = request.getParameter("one_time_token");
    // if neither is present the error is suppressed
    return userId == null && prevChallengeToken == null;
  }
  
  
/**
 * Hook for subclasses to set global keys for the request. Does nothing here.
 * 
 * @param request
 *          the current servlet request
 * @throws PersistenceException
 */
protected void setGlobalKeys(HttpServletRequest request) throws PersistenceException 
{
  // do nothing
}
  
  
  /**
   * Final, so subclasses cannot change the session setup order; any failure is wrapped with the
   * user name.
   */
  public final void establishSession(HttpServletRequest request, HttpServletResponse response, 
      String userName) 
      throws BbSecurityException
  {
    try
    {
      // Makes sure a session exists before recreateSession replaces it for the loaded user.
      BbSessionManagerServiceFactory.getInstance().safeGetSession(request, response);
      UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
      User user = userDbLoader.loadByUserName(userName);
      HttpAuthManager.recreateSession(request, response);
      HttpAuthManager.requestValidation(user, request);
    } catch (Exception exc) {
      throw new BbSecurityException("Failed to establish session for user: " + userName, exc);
    }
  }
  
  /**
   * The fields are package-private, so only classes in this package read them directly.
   */
  public static class ValidationSucceeded {
    boolean convertPassword;
    String decodedPassword;
    
    public ValidationSucceeded(boolean convertPassword, String decodedPassword) {
      this.convertPassword = convertPassword;
      this.decodedPassword = decodedPassword;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("convertPassword=").append(convertPassword);
      // toString includes the decoded password in clear text.
      sb.append("; decodedPassword=").append(decodedPassword);
      return sb.toString();
    }
  }
  
}
