package blackboard.platform.api;

/**
 * How likely a {@link PublicAPI} element is to change between releases.
 */
public enum Volatility
{
  /**
   * Stable is the default of PublicAPI.volatility().
   */
  Stable, Evolving
}
