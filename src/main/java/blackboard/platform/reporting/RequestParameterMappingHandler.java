/*
 * Fills report parameters that are declared but still unset, using request values that hold ids in
 * the form underscore, digits, underscore, digits. The constructor registers three mappers in
 * order. Two write the same current-instrument report parameter, prefixing the first number with G
 * or Q depending on which request key held it, and one writes the rubric parameter from rubric_id.
 * setParameters visits mappers in registration order and skips parameters that already have a
 * value, so order decides which request key fills the shared parameter. Each match also records
 * the raw request value with the context's parameter resolver.
 */
package blackboard.platform.reporting;

import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.util.resolver.ReportParameterResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler that maps request values holding external IDs onto report parameters
 * that are defined but not yet set.
 */

public class RequestParameterMappingHandler implements ParameterHandler
{
  public RequestParameterMappingHandler()
  {
    _parameterMappers.add(new CurrentInstrumentMapper("gradebook_main_pk1", "G"));
    _parameterMappers.add(new CurrentInstrumentMapper("qti_asi_data_pk1", "Q"));
    _parameterMappers.add(new IdTransformingMapper("param#rubric#id", "rubric_id"));
  }

  /**
   * Anchored at both ends, so the whole value must match. For _123_1, group 1 is 123; values like
   * 123 or _123_ do not match and map to nothing.
   */
  private static final Pattern EXTERNAL_ID_PATTERN = Pattern.compile("^_(\\d+)_(\\d+)$");

  private final List<RequestParameterMapper> _parameterMappers = new ArrayList<RequestParameterMapper>();

  public void setParameters(ReportParameters parameters, Map<String, Object> values)
  {
    for(RequestParameterMapper parameterMapper : _parameterMappers)
    {
      String parameterName = parameterMapper.getMappedParameterName();
      // A non-null getInfo means the report declares the parameter, and a value already present is
      // never overwritten.
      if(parameters.getInfo(parameterName) != null && !parameters.hasValue(parameterName))
      {
        Object value = parameterMapper.getValue(values);
        // Null means the request key was absent or not in external-id form, and the parameter
        // stays unset.
        if(value != null)
        {
          parameters.setValue(parameterName, value);
        }
      }
    }
  }

  // Map from Bb external ID to internal ID format
  private static final class IdTransformingMapper implements RequestParameterMapper
  {
    private final String _reportParameterName;
    private final String _requestParameterName;

    public IdTransformingMapper(String reportParameterName, String requestParameterName)
    {
      _reportParameterName = reportParameterName;
      _requestParameterName = requestParameterName;
    }

    public String getMappedParameterName()
    {
      return _reportParameterName;
    }

    public Object getValue(Map<String, Object> values)
    {
      String pk1 = (String)values.get(_requestParameterName);
      if(pk1 != null)
      {
        Matcher m = EXTERNAL_ID_PATTERN.matcher(pk1);
        if(m.matches())
        {
          // The raw external id is registered under the request name only on a match; the method
          // then returns just the first number, so _42_1 yields 42.
          ReportParameterResolver.getContextInstance().addParameter(_requestParameterName, pk1);
          return m.group(1);
        }
      }
      return null;
    }
  }

  private static final class CurrentInstrumentMapper implements RequestParameterMapper
  {
    private static final String PARAMETER_NAME =
      "param#clp_current_instr#id";
    private final String _parameterName;
    private final String _instrumentPrefix;

    private CurrentInstrumentMapper(String parameterName, String instrumentPrefix)
    {
      _parameterName = parameterName;
      _instrumentPrefix = instrumentPrefix;
    }

    public Object getValue(Map<String, Object> values)
    {
      String pk1 = (String)values.get(_parameterName);
      if(pk1 != null)
      {
        Matcher m = EXTERNAL_ID_PATTERN.matcher(pk1);
        if(m.matches())
        {
          ReportParameterResolver.getContextInstance().addParameter(_parameterName, pk1);
          // For gradebook_main_pk1 = _57_1 the result is G57; for qti_asi_data_pk1 = _57_1 it is
          // Q57.
          return _instrumentPrefix + m.group(1);
        }
      }
      return null;
    }

    public String getMappedParameterName()
    {
      // Every instance returns the same constant, which is why both instrument mappers target one
      // report parameter.
      return PARAMETER_NAME;
    }
  }
  private static interface RequestParameterMapper
  {
    String getMappedParameterName();

    Object getValue(Map<String, Object> values);
  }

}
