package blackboard.platform.gate;

/**
 * A plug-in as the gate sees it: the owner of tools.
 */
public interface Plugin
{
  /**
   * Identifies the plug-in that owns the tools.
   */
  String getIdentifier();

  String getName();
}
