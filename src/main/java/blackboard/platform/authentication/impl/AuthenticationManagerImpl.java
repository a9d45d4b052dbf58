/*
 * Authenticates users against configured providers and manages one-time login tickets.
 * validateUser runs the pre-validation checks, then each username/password provider that passes
 * its filters until one succeeds, denies or errors, then the post-validation checks. Every result
 * is added to a chain attached to the returned summary. A provider's user key is turned into a
 * User by findUser according to that provider's lookup method. One-time tickets are stored with a
 * hashed entry code, checked against their expiry, and deleted once used; each outcome is reported
 * as an authentication event through logTicket.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationManagerEx;
import blackboard.platform.authentication.AuthenticationOneTimeEvent;
import blackboard.platform.authentication.AuthenticationOneTimeLogin;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.PostLoginUrlInterceptor;
import blackboard.platform.authentication.UsernamePasswordPostValidationCheck;
import blackboard.platform.authentication.UsernamePasswordPreValidationCheck;
import blackboard.platform.authentication.ValidationResult;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.multitenancy.MultiTenancyUsernameHelper;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.NullSession;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication manager implementation.
 *
 *
 */
public class AuthenticationManagerImpl implements AuthenticationManagerEx
{
  /**
   * {@inheritDoc}
   */
  @Override
  public User findUser(String authenticatedUsername, AuthenticationProvider provider)
  {
    try
    {
      User user;

      // The provider's lookup method decides how the key maps to a user: Username goes through
      // multi-tenancy conversion, BatchUid is used as given, and any other method yields null.
      switch (provider.getLookupMethod())
      {
      case Username:
        MultiTenancyUsernameHelper mtuHelper = MultiTenancyUsernameHelper.Factory.getInstance();

        // Flush the cached user before converting to the internal username
        mtuHelper.flushUserCache(authenticatedUsername);
        // The loader below is queried with the internal form, not the name the provider
        // authenticated.
        String internalUsername = mtuHelper.getInternalUsername(authenticatedUsername);

        user = UserDbLoader.Default.getInstance().loadByUserName(internalUsername);

        return checkUserAvailable(user);

      case BatchUid:
        // The batch UID is looked up unchanged, with no cache flush.
        user = UserDbLoader.Default.getInstance().loadByBatchUid(authenticatedUsername);

        return checkUserAvailable(user);

      default:
        return null;
      }
    }
    catch (KeyNotFoundException ex)
    {
     // A missing user is an expected outcome and returns null without logging.
     return null;
    }
    catch (Exception ex)
    {
      // Any other failure is logged with the username and also mapped to null, so callers see it
      // the same as a missing user.
      LogServiceFactory.getInstance().logError("Unexpected error finding user: " + authenticatedUsername, ex);

      return null;
    }
  }

  public User checkUserAvailable(User user)
  {
    // An unavailable user is treated as missing, so a Success summary from validateUser can still
    // carry a null user.
    if (!user.getIsAvailable())
    {
      return null;
    }

    return user;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLoginUrl(String originalUrl)
  {
    if (StringUtil.notEmpty(originalUrl))
    {
      // E.g. originalUrl "/webapps/x" gives "/?new_loc=" followed by the encoded URL.
      return String.format(LOGIN_URL_FORMAT, UrlUtil.encodeUrl(originalUrl));
    }
    else
    {
      // A null or empty originalUrl gives the bare "/".
      return LOGIN_URL_BASE;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ValidationSummary validateUser(String username, String password, HttpServletRequest request)
  {
    try
    {
      ValidationSummaryImpl validationSummary = new ValidationSummaryImpl();
      UsernamePasswordValidationChainImpl validationChain = new UsernamePasswordValidationChainImpl();
      validationSummary.setValidationChain(validationChain);
      // Continue is the working status; if the provider loop leaves it unchanged, it becomes
      // UserNotFound below.
      validationSummary.setStatus(ValidationStatus.Continue);

      AuthenticationExtensionHelper extensionHelper = AuthenticationExtensionHelper.Factory.getInstance();
      AuthenticationProviderManagerEx authProviderMgr = AuthenticationProviderManagerEx.Factory.getInstance();
      UsernamePasswordAuthenticationProviderFilterHelper filterHelper =
          UsernamePasswordAuthenticationProviderFilterHelper.Factory.getInstance();

      // The converted name is recorded up front so a denial by a pre-check still reports it.
      String attemptedUsername = MultiTenancyUsernameHelper.Factory.getInstance().getInternalUsername(username);
      validationSummary.setAttemptedUsername(attemptedUsername);

      boolean doValidation = true;

      //Process the pre-validation checks
      List<UsernamePasswordPreValidationCheck> preValidationChecks = extensionHelper.getAllUsernamePasswordPreValidationChecks();

      for (UsernamePasswordPreValidationCheck preValidationCheck : preValidationChecks)
      {
        // Pre-checks receive the raw username, not the internal one.
        ValidationResult result = preValidationCheck.preValidationChecks(username, password);
        validationChain.addPreValidationCheckResult(result);

        // The first UserDenied pre-check stops the remaining checks and skips provider validation
        // and post-checks entirely; other statuses are only recorded.
        if (result.getStatus() == ValidationStatus.UserDenied)
        {
          doValidation = false;
          validationSummary.setMessage(result.getMessage());
          validationSummary.setStatus(ValidationStatus.UserDenied);

          break;
        }
      }

      if (doValidation)
      {
        //Validate username/password against all applicable providers
        boolean continueOnError = authProviderMgr.isContinueOnError();
        // The order of this list decides which provider answers first.
        List<AuthenticationProvider> providers = authProviderMgr.loadUserPassAuthenticationProviders(true);

        for (AuthenticationProvider provider : providers)
        {
          // A provider that fails the filters is skipped, and no validation result is added for it
          // here.
          if (filterHelper.providerPassesFilters(provider, validationChain, request))
          {
            ValidationResult result = provider.getHandler().getUsernamePasswordValidator(provider).validate(username,
                password);

            validationChain.addValidationResult(result);

            ValidationStatus status = result.getStatus();

            // UserDenied and Success both end the loop at this provider; later providers are not
            // asked.
            if (status == ValidationStatus.UserDenied)
            {
              //Set the information for the user denied and break out of the loop
              attemptedUsername = MultiTenancyUsernameHelper.Factory.getInstance().getInternalUsername(username);
              validationSummary.setAttemptedUsername(attemptedUsername);
              validationSummary.setMatchingAuthenticationProvider(provider);
              validationSummary.setMessage(result.getMessage());
              validationSummary.setStatus(ValidationStatus.UserDenied);

              break;
            }
            else if (status == ValidationStatus.Success)
            {
              String userKey = result.getUserKey();
              attemptedUsername = MultiTenancyUsernameHelper.Factory.getInstance().getInternalUsername(username);
              validationSummary.setAttemptedUsername(attemptedUsername);
              validationSummary.setMatchingAuthenticationProvider(provider);
              validationSummary.setUserKey(userKey);
              // The user key from the result, not the typed username, is resolved; if findUser
              // returns null, the status is still set to Success.
              validationSummary.setUser(findUser(userKey, provider));
              validationSummary.setMessage(null);
              validationSummary.setStatus(ValidationStatus.Success);

              break;
            }
            else
            {
              if (status == ValidationStatus.Error)
              {

                // With continueOnError false, the first Error ends the search. With it true, the
                // status returns to Continue. E.g. provider A errors, B returns another status,
                // and the loop ends as Continue and then becomes UserNotFound. Statuses other than
                // UserDenied, Success and Error leave the summary untouched.
                if (!continueOnError)
                {
                  //Set the error information and break out of the loop
                  validationSummary.setMatchingAuthenticationProvider(provider);
                  validationSummary.setMessage(result.getMessage());
                  validationSummary.setStatus(ValidationStatus.Error);

                  break;
                }
                else
                {
                  //Reset summary to continue looking
                  validationSummary.setStatus(ValidationStatus.Continue);
                }
              }
            }
          }
        }

        // Continue also remains when there are no providers or every one was filtered out.
        if (validationSummary.getStatus() == ValidationStatus.Continue)
        {
          //Didn't find an associated user
          validationSummary.setStatus(ValidationStatus.UserNotFound);
          // Uses the generic access-denied message rather than any provider's message.
          validationSummary.setMessage(BundleUtil.getMessage("auth_provider", "login.access.denied"));
        }
        else if (validationSummary.getStatus() == ValidationStatus.Success)
        {
          //Process the post-validation checks
          List<UsernamePasswordPostValidationCheck> postValidationChecks = extensionHelper
              .getAllUsernamePasswordPostValidationChecks();

          // Post-checks run only after Success and receive the found user, possibly null; the
          // first UserDenied replaces the status and message but keeps the provider and user key
          // already set.
          for (UsernamePasswordPostValidationCheck postValidationCheck : postValidationChecks)
          {
            ValidationResult result = postValidationCheck.postValidationChecks(validationSummary.getUser());
            validationChain.addPostValidationCheckResult(result);

            if (result.getStatus() == ValidationStatus.UserDenied)
            {
              validationSummary.setMessage(result.getMessage());
              validationSummary.setStatus(ValidationStatus.UserDenied);

              break;
            }
          }
        }
      }

      return validationSummary;
    }
    finally
    {
      //Reset so that username conversion occurs correctly again for subsequent calls
      MultiTenancyUsernameHelper.Factory.getInstance().markSkipUsernameConversionOnContext(false);
    }
  }

  @Override
  public AuthenticationOneTimeLogin createOneTimeLogin(String username, String entryCode, Calendar expirationDate)
               throws KeyNotFoundException
  {
    // Until the user is loaded, the ticket stays null and the logged username is the requested
    // one, so failure events carry those.
    String ticketString = null;
    String userString = username;
    String msg = "";
    AuthenticationOneTimeLogin login = null;
    AuthenticationOneTimeLoginDAO dao = AuthenticationOneTimeLoginDAO.Factory.getInstance();

    try
    {
      //Flush the cached user details before loading
      MultiTenancyUsernameHelper.Factory.getInstance().flushUserCache(username);

      //Will throw a KeyNotFoundException if the user doesn't exist
      User user = UserDbLoader.Default.getInstance().loadByUserName(username);

      login = new AuthenticationOneTimeLogin();
      login.setUserId(user.getId());
      // Only the hash of the entry code is stored; validateOneTimeLogin hashes the entered code
      // and compares the two hashes.
      login.setEntryCode(SecurityUtil.getHashValue(entryCode));
      login.setExpirationDate(expirationDate);

      dao.persist(login);

      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      String formattedExpiry = locale.formatDateTime(login.getExpirationDate().getTime(), BbLocale.Date.SHORT,
          BbLocale.Time.LONG);

      // The ticket is read from the login only after persist.
      ticketString = login.getTicket();
      userString = user.getUserName();
      String template = "One time login ticket created. User: %s, Ticket Id: %s, Expiration: %s";
      msg = String.format(template, userString, ticketString, formattedExpiry);
    }
    catch (KeyNotFoundException e)
    {
      msg = String.format("One time login ticket creation failed. Username does not exist: %s", username);
      // The message is set first so the finally block logs the failure before the exception
      // leaves.
      throw e; // Allow exception to pass upwards
    }
    catch (PersistenceException e)
    {
      msg = String.format("One time login ticket creation failed. Error Message: %s", e.getMessage());
      // Checked persistence failures leave as the unchecked PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
    finally
    {
      // Runs on success and on both handled failures, always as LoginCreated with no request.
      logTicket(ticketString, msg, userString, null, EventType.LoginCreated);
    }

    return login;
  }

  @Override
  public boolean isValidOneTimeLoginTicket(String ticket, HttpServletRequest request)
  {
    boolean result = false;
    AuthenticationOneTimeLoginDAO dao = AuthenticationOneTimeLoginDAO.Factory.getInstance();

    try
    {
      AuthenticationOneTimeLogin login = dao.loadByTicket(ticket);

      // The ticket counts as valid only if it expires strictly after now; it is not consumed and
      // no entry code is checked here.
      if (login.getExpirationDate().after(Calendar.getInstance()))
      {
        result = true;
      }
      else
      {
        try
        {
          // The user is loaded only on expiry, to put the username in the failure event.
          User user = UserDbLoader.Default.getInstance().loadById(login.getUserId());
          logInvalidTicket(ticket, "Ticket has expired.", user.getUserName(), request);
        }
        catch (KeyNotFoundException e)
        {
          // user no longer exists
          logInvalidTicket(ticket, "User associated to ticket no longer exists.", null, request);
        }
        catch (PersistenceException e)
        {
          // Other persistence errors escape as runtime exceptions, and clearExpired below is then
          // not reached.
          throw new PersistenceRuntimeException(e);
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // Ticket does not exist
      logInvalidTicket(ticket, "Ticket does not exist.", null, request);
    }

    // Expired tickets are purged after each call that completes without an exception.
    dao.clearExpired();

    return result;
  }

  @Override
  public User validateOneTimeLogin(String ticket, String entryCode, HttpServletRequest request)
  {
    User result = null;
    AuthenticationOneTimeLoginDAO dao = AuthenticationOneTimeLoginDAO.Factory.getInstance();

    try
    {
      AuthenticationOneTimeLogin login = dao.loadByTicket(ticket);

      try
      {
        // The user is loaded before the expiry check so every failure event below can carry the
        // username.
        User user = UserDbLoader.Default.getInstance().loadById(login.getUserId());

        if (login.getExpirationDate().after(Calendar.getInstance()))
        {
          // A null or empty entry code always fails; otherwise the stored hash must equal the hash
          // of the entered code.
          if (StringUtil.notEmpty(entryCode) && login.getEntryCode().equals(SecurityUtil.getHashValue(entryCode)))
          {
            result = user;
            // Deleting on success makes the ticket single-use; a second attempt with it logs
            // "Ticket does not exist."
            dao.deleteById(login.getId());
            String template = "One time login succeeded. User: %s, Ticket Id: %s";
            String msg = String.format(template, user.getUserName(), login.getTicket());
            logTicket(login.getTicket(), msg, user.getUserName(), request, EventType.Login);
          }
          else
          {
            // Only a wrong entry code is logged as FailedLogin_Password; the other failures use
            // the overload's FailedLogin_Username.
            logInvalidTicket(ticket, "Entered entry code does not match.", user.getUserName(), request, EventType.FailedLogin_Password);
          }
        }
        else
        {
          logInvalidTicket(ticket, "Ticket has expired.", user.getUserName(), request);
        }
      }
      catch (KeyNotFoundException e)
      {
        // user no longer exists
        logInvalidTicket(ticket, "User associated to ticket no longer exists.", null, request);
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    catch (KeyNotFoundException e)
    {
      // Ticket does not exist
      logInvalidTicket(ticket, "Ticket does not exist.", null, request);
    }

    dao.clearExpired();

    return result;
  }

  private void logInvalidTicket(String ticket, String reason, String userName, HttpServletRequest request)
  {
    // Defaults the event type to FailedLogin_Username.
    logInvalidTicket(ticket, reason, userName, request, EventType.FailedLogin_Username);
  }

  private void logInvalidTicket(String ticket, String reason, String userName, HttpServletRequest request, EventType eType)
  {
    String msg = String.format("One time login failed for ticket: %s. %s.", ticket, reason);
    logTicket(ticket, msg, userName, request, eType);
  }

  private void logTicket(String ticket, String message, String userName, HttpServletRequest request, EventType eType)
  {
    BbSession session;

    try
    {
      // Any failure to get a session, e.g. when no request is available, falls back to a
      // NullSession so the event is still fired.
      session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    }
    catch (Exception e)
    {
      session = new NullSession();
    }

    // The username may be null when the user or ticket could not be found.
    AuthenticationEvent event = new AuthenticationOneTimeEvent(eType, new Date(), userName,
                                          message, null, session, request, ticket);
    AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(event);
  }

  @Override
  public void redirectAfterLogin(HttpServletRequest request, HttpServletResponse response, String destinationUrl) throws IOException
  {
    List<PostLoginUrlInterceptor> urlInterceptors = AuthenticationExtensionHelper.Factory.getInstance().getAllPostLoginUrlInterceptors();
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    String redirectUrl = destinationUrl;

    for (PostLoginUrlInterceptor urlInterceptor : urlInterceptors)
    {
      // Each interceptor gets the original destinationUrl, not an earlier interceptor's result;
      // the first non-empty answer wins.
      String url = urlInterceptor.getPostLoginUrl(user, destinationUrl);

      if (StringUtil.notEmpty(url))
      {
        redirectUrl = url;
        break;
      }
    }

    // Falls back to destinationUrl when no interceptor returns a URL.
    HttpAuthUtil.sendRedirect(request, response, redirectUrl);
  }


  private static final String LOGIN_URL_BASE = "/";
  /**
   * Yields "/?new_loc=%s", filled by getLoginUrl with the encoded URL.
   */
  private static final String LOGIN_URL_FORMAT = LOGIN_URL_BASE + "?new_loc=%s";
}
