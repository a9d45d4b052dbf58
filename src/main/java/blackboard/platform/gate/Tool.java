package blackboard.platform.gate;

import blackboard.persist.Id;

import java.net.URI;

/**
 * A tool a plug-in offers in the tools module: how it is shown, what activity it reports and how it
 * is administered.
 */
public interface Tool
{
  String getIdentifier();

  ToolDisplayProfile getDisplayProfile();

  ToolActivityProfile getActivityProfile();

  ToolAdministrativeProfile getAdministrativeProfile();

  /**
   * Checked per user, whereas isEnabled applies the same to everyone.
   */
  boolean isAvailableForUser(Id userId);

  URI getToolURI();

  /**
   * Number of new items for the user, shown beside the tool when it reports activity.
   */
  int getActivityCount(Id userId);

  /**
   * The switch is held by the tool itself and has no per-user part.
   */
  void setEnabled(boolean enabled);

  boolean isEnabled();
}
