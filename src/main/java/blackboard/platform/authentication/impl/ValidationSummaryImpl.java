/*
 * Mutable holder for the outcome of a username/password attempt: status, message, attempted
 * username, user key, matching provider, loaded user and validation chain. Setters fill it in,
 * getters expose it through ValidationSummary, and toString lays the fields out one per line for
 * logs. No setter checks its argument, so any field may be null.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.user.User;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.UsernamePasswordValidationChain;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ValidationSummaryImpl implements ValidationSummary
{
  private String _attemptedUsername;
  private ValidationStatus _status;
  private String _message;
  private AuthenticationProvider _matchingAuthenticationProvider;
  private String _userKey;
  private User _user;
  /**
   * The setter stores the reference it is given, so results added to the chain later also appear
   * in this summary's text.
   */
  private UsernamePasswordValidationChain _validationChain;

  /**
   * Return the attempted username.
   */
  @Override
  public String getAttemptedUsername()
  {
    return _attemptedUsername;
  }

  public void setAttemptedUsername(String attemptedUsername)
  {
    this._attemptedUsername = attemptedUsername;
  }

  /**
   * Returns the result of the authentication attempt.
   */
  @Override
  public ValidationStatus getStatus()
  {
    return _status;
  }

  public void setStatus(ValidationStatus status)
  {
    this._status = status;
  }

  /**
   * Returns any messages resulting from the authentication attempt.
   */
  @Override
  public String getMessage()
  {
    return _message;
  }

  public void setMessage(String message)
  {
    this._message = message;
  }

  /**
   * Returns the authentication provider that the user matched in the authentication
   * attempt.
   */
  @Override
  public AuthenticationProvider getMatchingAuthenticationProvider()
  {
    return _matchingAuthenticationProvider;
  }

  public void setMatchingAuthenticationProvider(AuthenticationProvider matchingAuthenticationProvider)
  {
    this._matchingAuthenticationProvider = matchingAuthenticationProvider;
  }

  /**
   * Returns whatever key the last setUserKey call stored, or null if none was set.
   */
  @Override
  public String getUserKey()
  {
    return _userKey;
  }

  public void setUserKey(String userKey)
  {
    this._userKey = userKey;
  }

  /**
   * Returns the User object for the attempted username if it was validated.
   */
  @Override
  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    this._user = user;
  }

  @Override
  public UsernamePasswordValidationChain getValidationChain()
  {
    return _validationChain;
  }

  public void setValidationChain(UsernamePasswordValidationChain validationChain)
  {
    this._validationChain = validationChain;
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // Each line goes through String.format, where a null field prints as "null". For example, a
    // summary with only a status set shows "Message: null".
    StringWriter result = new StringWriter();
    PrintWriter pw = new PrintWriter(result);
    
    pw.println("[Validation Summary]");
    pw.println(String.format("Status: %s", _status));
    pw.println(String.format("Message: %s", _message));
    pw.println(String.format("Attempted Username: %s", _attemptedUsername));
    pw.println(String.format("User Key: %s", _userKey));
    // The provider is shown by its display name and the user by its username, not by their own
    // toString, and each prints "null" when absent.
    pw.println(String.format("Matching Authentication Provider: %s", 
        _matchingAuthenticationProvider != null ? AuthenticationProviderDisplayUtils.getAuthProviderDisplayName(_matchingAuthenticationProvider) : null));
    pw.println(String.format("User: %s", _user != null ? _user.getUserName() : null));
    // println writes the chain's multi-line toString, or the word "null" when no chain was set.
    pw.println(_validationChain);
    
    return result.toString();
  }

}
