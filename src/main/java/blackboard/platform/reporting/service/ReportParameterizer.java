/*
 * Turns a report definition into a ParameterizedReport, either bare or from a name-to-value map.
 * buildParameterMap builds a map of the same shape from an HTTP request, so its output can be
 * passed to parameterize.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public interface ReportParameterizer
{

  public ParameterizedReport createBasic(ReportDefinition def) throws ReportingException;
  public ParameterizedReport parameterize(ReportDefinition def, Map<String,Object> values) throws ReportingException;
  public Map<String, Object> buildParameterMap(HttpServletRequest request);
}

