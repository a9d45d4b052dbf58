package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * A base class for exceptions which occur during the differenct phases of license processing (i.e.
 * acquisition, initialization, checking, etc).
 * 
 * @see LicenseExpiredException
 */
@PublicAPI
public class LicenseException extends BbServiceException
{

  /**
   * Base type for failures at any stage of license handling, including the expiry failures raised
   * as LicenseExpiredException.
   */
  public LicenseException(String msg)
  {
    super(msg);
  }

  public LicenseException(Throwable nestedException)
  {
    super(nestedException);
  }

  public LicenseException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }

}
