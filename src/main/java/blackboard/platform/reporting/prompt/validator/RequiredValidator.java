/*
 * Returns one error for each parameter that is marked required but has no usable value. Each error
 * is labelled by the parameter's prompt text, or by its name when the prompt text is empty.
 * getInstance always returns one shared instance, which keeps no state; setParameters does
 * nothing.
 */
package blackboard.platform.reporting.prompt.validator;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Refuses a report whose required parameters have no value.
 */
public class RequiredValidator implements ParameterValidator
{
  private static final RequiredValidator INSTANCE = new RequiredValidator();

  public static RequiredValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public void setParameters(ReportParameters parameters, Map<String, Object> values)
  {
  }

  @Override
  public List<ValidationError> validateParameters(ReportParameters parameters)
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    for (String name : parameters)
    {
      ParameterInfo info = parameters.getInfo(name);
      Object value = parameters.getValue(name);
      // A value counts as missing when it is null or its toString is empty; parameters without
      // info are skipped.
      if (info != null && info.isRequired() && (value == null || StringUtil.isEmpty(value.toString())))
      {
        // Example: a required "start_date" with prompt text "Start Date" and no value gives the
        // message "Start Date is required."; with empty prompt text the label is "start_date".
        String label = StringUtil.notEmpty(info.getPromptText()) ? info.getPromptText() : name;
        errors.add(new Error(label, label + " is required."));
      }
    }
    return errors;
  }

  private static class Error implements ValidationError
  {
    private final String _name;
    private final String _message;

    Error(String name, String message)
    {
      _name = name;
      _message = message;
    }

    public String getParameterName()
    {
      return _name;
    }

    public String getErrorMessage()
    {
      return _message;
    }
  }
}
