/*
 * Supplies ExternalSqlSelectPrompt instances built from the report definition's package name and
 * id, so each prompt can load the option query for its parameter.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.PromptBuilder;

import java.util.Map;

/**
 * Builds select prompts whose options come from an external SQL query.
 */
public class ExternalSqlPromptBuilder implements PromptBuilder
{
  /** @see PromptBuilder#getPrompt(ParameterInfo, ReportParameters, ReportDefinition) */
  @Override
  public Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def)
  {
    // The package name becomes the prefix of the query path that the prompt loads, followed by
    // /parameters/ and the param name.
    return new ExternalSqlSelectPrompt(def.getPackageName(), info, def.getId());
  }

  @Override
  public void setParameters(ReportParameters parameters, Map<String, Object> values)
  {}
}
