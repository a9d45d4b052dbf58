package blackboard.platform.api;

/**
 * How visible a {@link PublicAPI} element is to extension developers.
 */
public enum Visibility
{
  /**
   * Documented is the default of PublicAPI.visibility().
   */
  Documented, Undocumented, Method, Private
}
