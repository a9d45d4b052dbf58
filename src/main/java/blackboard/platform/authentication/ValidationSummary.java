package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

/**
 * Provides a summary of the validation process for both internal and custom validation processors.  The default
 * implementation provides necessary services for username/password authentication as well as facilitate
 * auditing of login failures.  Additional validation processors can implement an extension and work with this
 * class for convenience and consistency in processing the results.
 */
@PublicAPI
public interface ValidationSummary
{
	/**
	 * Gets the username that was attempted.
	 */
	public String getAttemptedUsername();
	
	/**
	 * Indicates the overall success of the validation process.
	 */
	public ValidationStatus getStatus();
	
	/**
	 * A message describing the ending status of the validation.
	 */
	public String getMessage();
	
	/**
	 * Gets the authentication provider that matched the username and password.
	 */
	public AuthenticationProvider getMatchingAuthenticationProvider();
	
	/**
	 * Gets the external user key of the authenticated user.
	 */
	public String getUserKey();
	
	/**
	 * If successful, this will return the local user that has been authenticated;
	 * otherwise, this will return <code>null</code>.
	 */
	public User getUser();
	
	/**
	 * Returns the entire validation chain so that further decisions can be made as to security policies
	 * such as recording failed login attempts.
	 */
	public UsernamePasswordValidationChain getValidationChain();
}
