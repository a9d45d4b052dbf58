/*
 * License exception declared by the LicenseManager assertions and parameter getters; each
 * constructor passes its message, nested cause or both unchanged to LicenseException.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class UnlicensedServerException
  extends LicenseException
{
  public UnlicensedServerException(String msg)
  {
    super(msg);
  }
  
  public UnlicensedServerException(Throwable nestedException)
  {
    super(nestedException);
  }
  
  public UnlicensedServerException(String msg,
                                  Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
