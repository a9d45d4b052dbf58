package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Result status of a validation step.
 */
@PublicAPI
public enum ValidationStatus
{
  /**
   * An error occurred during the process.
   */
	Error,

  /**
   * A user was found that matches the credentials, but was denied access for some reason.
   * This will cause the authentication to be denied, and all further processing stopped.
   */
	UserDenied,

  /**
   * No user could be found, but this may not be an error in and of itself.
   * The validation can continue with other providers until one succeeds.
   */
	UserNotFound,

  /**
   * This must be used by post processors to indicate that they did not process the user.
   * This will cause further post processing to occur during this current authentication.
   */
  Continue,

  /**
   * The credentials were valid, and the user was found.
   * This is a successful validation.
   */
	Success;

}
