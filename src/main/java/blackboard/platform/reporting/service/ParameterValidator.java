package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.validator.ValidationError;

import java.util.List;

/**
 * Validates the values of a report's parameters; an empty list means they are valid.
 */
public interface ParameterValidator extends ParameterHandler
{
  /**
   * One ValidationError per problem found; an empty list means the values are valid.
   */
  public List<ValidationError> validateParameters(ReportParameters parameters);
}
