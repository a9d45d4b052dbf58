package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Contract for a single username/password check. The outcome is carried by the status of the
 * returned ValidationResult.
 */
@PublicAPI
public interface UsernamePasswordValidator 
{
	/**
	 * Validate a username and password.
	 * All implementations will check the validity of the given username and password as defined by that instance of this class.
	 * @param username Username to check
	 * @param password Password to check
	 * @return Validation result that was found
	 */
	public ValidationResult validate(String username, String password);
}
