/*
 * Rejects a package definition over its client id. Every constructor chains down to the
 * three-argument form, which passes the message, warnings and optional cause to
 * BadPackageDefException.
 */
package blackboard.platform.plugin;

import blackboard.data.ValidationWarning;

import java.util.ArrayList;
import java.util.List;

public class BadPackageClientIdException extends BadPackageDefException
{
  private static final long serialVersionUID = -8367836682372018641L;

  public BadPackageClientIdException()
  {
    this(DEF_MESSAGE);
  }
  
  public BadPackageClientIdException(String msg)
  {
    this(msg, (Throwable)null);
  }

  public BadPackageClientIdException(String msg, Throwable cause)
  {
    // The no-argument and message-only constructors end here with a fresh empty warning list, so
    // getWarnings does not return null for them.
    this(msg, new ArrayList<ValidationWarning>(), cause);
  }

  public BadPackageClientIdException(List<ValidationWarning> warnings)
  {
    this(DEF_MESSAGE, warnings);
  }
  
  public BadPackageClientIdException(String msg, List<ValidationWarning> warnings)
  {
    this(msg, warnings, null);
  }
  
  public BadPackageClientIdException(String msg, List<ValidationWarning> warnings, Throwable cause)
  {
    super(msg, warnings, cause);
  }
}
