package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;

/**
 * Builds the prompt of a report parameter; null means this builder does not handle the parameter.
 */
public interface PromptBuilder extends ParameterHandler
{
  /**
   * Null means this builder does not handle the parameter, so callers must check the result.
   */
  public Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def);
}
