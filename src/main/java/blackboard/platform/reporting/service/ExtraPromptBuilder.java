package blackboard.platform.reporting.service;

import blackboard.platform.reporting.prompt.Prompt;

import java.util.List;

/**
 * A prompt builder that adds prompts of its own, rendered before or after a report's parameters.
 */
public interface ExtraPromptBuilder extends PromptBuilder
{
  /** Where an extra prompt is rendered relative to the report's own prompts. */
  public enum Order
  {
    /**
     * Distinct from blackboard.platform.reporting.Order, which is an empty class.
     */
    Before, After
  }

  public List<Prompt> getExtraPrompts();

  public Order getRenderOrder(String name);
}
