package blackboard.platform.gate;

/**
 * A module shown on the overview page of the gate.
 */
public interface OverviewModule
{
  /**
   * Identifies the module among those shown on the overview page.
   */
  String getIdentifier();
}
