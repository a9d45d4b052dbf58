package blackboard.platform.reporting.service;

import blackboard.persist.Id;

/**
 * Helpers shared by the report prompts.
 */
public class ReportHelper
{
  /**
   * The HTML id of a parameter's field: unique per report definition and parameter name.
   */
  public static String getParamHTMLId(Id reportDefId, String paramName)
  {
    // A null reportDefId throws. The result is "param", then the id's external string, a dot and
    // the name.
    return "param" + reportDefId.toExternalString() + "." + paramName;
  }
}
