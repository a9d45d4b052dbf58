package blackboard.platform.security;

import blackboard.data.Identifiable;

/**
 * Runs the XSS filters over the {@link Sanitize}-annotated properties of an object.
 */
public interface XssFilterService
{
  /**
   * Changes the annotated properties of i in place.
   */
  public void filter(Identifiable i);
}
