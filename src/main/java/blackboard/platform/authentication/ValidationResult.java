package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.authentication.impl.AuthenticationProviderDisplayUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Mutable result of one validation step. Only the provider is fixed at construction; status,
 * message, user key and exception stay null until they are set.
 */
@PublicAPI
public class ValidationResult
{
  private final AuthenticationProvider _authenticationProvider;
  /**
   * Only ever appended to. Callers get a read-only view that still reflects later additions.
   */
  private final List<String> _additionalInfo = new ArrayList<String>();

  private String _userKey;
  private String _message;
  private ValidationStatus _status;
  private Throwable _throwable;

  /** Creates a new object */
  public ValidationResult(AuthenticationProvider authProv)
  {
    // authProv may be null, in which case toString prints null for the provider.
    _authenticationProvider = authProv;
  }

	/**
	 * Gets the authentication provider used for this validation.
	 *
	 * @return Authentication provider used.
	 */
	public AuthenticationProvider getAuthenticationProvider()
	{
		return _authenticationProvider;
	}

	/**
	 * Gets the user key found during validation.
	 *
	 * @return String representing the users login record, or null if none was set.
	 */
	public String getUserKey()
	{
		return _userKey;
	}

	/**
	 * Sets the user key found during validation.
	 *
	 * @param userKey User key found during validation (if successful).  This is typically an
	 * external username, but can be any other unique identifier (email address, etc...).
	 */
	public void setUserKey(String userKey)
	{
		this._userKey = userKey;
	}

	/**
	 * Gets the human readable validation message based on the attempted authentication.
	 * This is typically displayed to the user.
	 *
	 * @return Message text.
	 */
	public String getMessage()
	{
		return _message;
	}

	/**
	 * Sets the human readable validation message based on the attempted authentication.
	 * This is typically displayed to the user.
	 *
	 * @param message Message text.
	 */
	public void setMessage(String message)
	{
		this._message = message;
	}

	/**
	 * Gets the validation status result as a ValidationStatus enum.
	 *
	 * @return ValidationStatus
	 */
	public ValidationStatus getStatus()
	{
		return _status;
	}

	/**
	 * Sets the validation status result as a ValidationStatus enum.
	 *
	 * @param status new ValidationStatus
	 */
	public void setStatus(ValidationStatus status)
	{
		this._status = status;
	}

  /**
   * Sets the exception that would indicate a serious error encountered during the validation.
   *
   * @param throwable error that is detected.
   */
  public void setException(Throwable throwable)
  {
    this._throwable = throwable;
  }

	/**
	 * Gets the exception, if any, that occurred during validation.
	 * @return Exception that occured, or null if this was a normal validation.
	 */
	public Throwable getException()
	{
		return _throwable;
	}

  /**
   * Gets the additional information about the validation.
   *
   * @return Unmodifiable list of additional information.
   */
  public List<String> getAdditionalInfo()
  {
    return Collections.unmodifiableList(_additionalInfo);
  }

  /**
   * Adds extra information found during the validation process.
   * @param text Extra information (ex: HTTP error code, HTTP response, name of tried external system,
	 * etc..) will be chained from multiple instances if used
   */
  public void addAdditionalInfo(String text)
  {
    _additionalInfo.add(text);
  }

  /**
   * Adds extra information found during the validation process.
   * @param items Extra information list (ex: HTTP error code, HTTP response, name of tried external system,
   * etc..) will be chained from multiple instances if used
   */
  public void addAdditionalInfo(Collection<String> items)
  {
    // Items are appended in the collection's iteration order. A null collection throws
    // NullPointerException.
    _additionalInfo.addAll(items);
  }

  /** Guards toString against re-entry through the provider's display name or the exception. */
  private boolean _insideToString = false;

	/**
	 * Describes this result as multi-line text.
	 * @return status, message, user key, provider, exception and additional information
	 */
	@Override
	public String toString()
	{
    // A nested call returns this marker instead of recursing until the stack overflows.
    if(_insideToString)
    {
      return "Error: recursive toString call";
    }
    try
    {
      // Set before any output and cleared in finally, so an exception while formatting never
      // leaves this result stuck returning the marker.
      _insideToString = true;
      StringWriter result = new StringWriter();
      PrintWriter pw = new PrintWriter(result);

      pw.println("Validation Result:");
      pw.println(String.format(" Status: %s", _status));
      pw.println(String.format(" Message: %s", _message));
      pw.println(String.format(" User Key: %s", _userKey));
      pw.println(String.format(" Authentication Provider: %s",
              (_authenticationProvider != null ? AuthenticationProviderDisplayUtils.getAuthProviderDisplayName(_authenticationProvider) : null)));
      if(_throwable!=null)
      {
        pw.print(" Exception: ");
        // The trace starts on the same line as the " Exception: " label.
        _throwable.printStackTrace(pw);
      }
      if(!_additionalInfo.isEmpty())
      {
        pw.println(" Additional Information: ");
        for(String info : _additionalInfo)
        {
          // One item per line, indented four spaces, in insertion order.
          pw.println(String.format("    %s", info));
        }
      }
      return result.toString();
    }
    finally
    {
      _insideToString = false;
    }
	}
}
