package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * This execption is thrown when a license key has expired.
 */
@PublicAPI
public class LicenseExpiredException extends LicenseException
{

  /**
   * Thrown by License.assertIsLicensed when the expiration date has passed.
   */
  public LicenseExpiredException(String msg)
  {
    super(msg);
  }

  public LicenseExpiredException(Throwable nestedException)
  {
    super(nestedException);
  }

  public LicenseExpiredException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }

}
