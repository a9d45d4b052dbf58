package blackboard.platform.reporting.prompt.impl;

import blackboard.platform.reporting.prompt.Prompt;

import java.util.Map;

/**
 * A prompt offering a fixed set of options (value to label).
 */
public interface MultiOptionPrompt extends Prompt
{
  public Map<String, String> getOptions();
}
