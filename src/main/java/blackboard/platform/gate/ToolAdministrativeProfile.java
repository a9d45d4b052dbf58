package blackboard.platform.gate;

import blackboard.platform.rest.receipt.LocalizableMessage;

/**
 * Whether administrators may turn a tool on and off, and the text that describes it to them.
 */
public class ToolAdministrativeProfile
{
  /**
   * When false, administrators may not turn the tool on or off.
   */
  private final boolean _configurable;
  /**
   * Localizable text that describes the tool to administrators.
   */
  private final LocalizableMessage _description;

  public ToolAdministrativeProfile(boolean configurable, LocalizableMessage description)
  {
    _configurable = configurable;
    _description = description;
  }

  public boolean isConfigurable()
  {
    return _configurable;
  }

  public LocalizableMessage getDescription()
  {
    return _description;
  }
}
