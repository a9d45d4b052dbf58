/*
 * Exception for a bad license key; each constructor hands its message, cause, or both straight to
 * LicenseException.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class BadLicenseKeyException extends LicenseException
{
  public BadLicenseKeyException(String msg)
  {
    super(msg);
  }

  public BadLicenseKeyException(Throwable nestedException)
  {
    super(nestedException);
  }

  public BadLicenseKeyException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
