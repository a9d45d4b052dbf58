package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * Definitions for persistence descriptor bean property names
 */
@PublicAPI
public interface IdentifiableDef
{
  /**
   * Name of the id property.
   */
  public static final String ID = "id";
}
