/*
 * License exception for a missing license, declared by LicenseManager lookups and assertions; each
 * constructor passes its message and cause unchanged to LicenseException.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class LicenseNotFoundException
  extends LicenseException
{

  public LicenseNotFoundException(String msg)
  {
    super(msg);
  }
  
  public LicenseNotFoundException(Throwable nestedException)
  {
    super(nestedException);
  }
  
  public LicenseNotFoundException(String msg,
                                  Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
