package blackboard.platform.plugin;

import blackboard.data.ValidationWarning;

import java.util.List;
import java.util.Vector;

/**
 * Carries the validation warnings that made a package definition invalid, alongside the message
 * and cause.
 */
public class BadPackageDefException extends Exception
{
  private static final long serialVersionUID = 1L;
  private List<ValidationWarning> _warnings;
  
  /**
   * Package-private so subclasses in this package can reuse the same default message.
   */
  static String DEF_MESSAGE = "Bad Package Definition";
  
  /**
   * Default Constructor
   */
  public BadPackageDefException()
  {
    // Default constructors supply an empty Vector, so getWarnings is non-null unless null is
    // passed in.
    this(DEF_MESSAGE, new Vector<ValidationWarning>());
  }

  /**
   * Constructor that allows the setting of an exception message
   */
  public BadPackageDefException(String msg)
  {
    this(msg, new Vector<ValidationWarning>());
  }

  /**
   * Constructor that allows the setting of an exception message
   */
  public BadPackageDefException(String msg, Throwable cause)
  {
    this(msg, new Vector<ValidationWarning>(), cause);
  }

  /**
   * Definition Constructor
   * @param warnings
   */
  public BadPackageDefException(List<ValidationWarning> warnings)
  {
    this(DEF_MESSAGE, warnings);
  }

  public BadPackageDefException(String msg, List<ValidationWarning> warnings)
  {
    this(msg, warnings, null);
  }

  public BadPackageDefException(String msg, List<ValidationWarning> warnings, Throwable cause)
  {
    super(msg, cause);
    // The caller's list is stored as given, not copied; later changes to it show through
    // getWarnings.
    _warnings = warnings;
  }
  
  /** 
   * 
   * @return warnings
   */
  public List<ValidationWarning> getWarnings()
  {
    return(_warnings);
  }
}
