package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;

import java.util.Map;

/**
 * Custom handling of a report definition's parameters: sets parameter values from the submitted
 * values (request parameters, context).
 */
public interface ParameterHandler
{
  /**
   * Writes into parameters; values maps parameter names to the submitted values.
   */
  public void setParameters(ReportParameters parameters, Map<String, Object> values);
}
