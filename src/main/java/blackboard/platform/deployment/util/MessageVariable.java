package blackboard.platform.deployment.util;

/**
 * Interface for passing in external resolvable variables.
 */
public interface MessageVariable
{
  /**
   * New-style and old-style delimiters; both are still recognised when resolving.
   */
  public static final String PREFIX = "[__";
  public static final String SUFFIX = "__]";
  public static final String OLD_PREFIX = "@X@";
  public static final String OLD_SUFFIX = "@X@";


  String vName();


  /**
   * Gets the fully localized label to describe that variable
   */
  String getLabel();
}
