/*
 * A parameter value tied to one report by id. The no-argument form leaves the report id as
 * UNSET_ID, and the other form sets name and value through the superclass along with the id.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterValue;

/**
 * A parameter value saved for a report (table report_param_reg).
 */
public class ReportParameterValue extends ParameterValue
{
  public static final DataType DATA_TYPE = new DataType(ReportParameterValue.class);

  private Id _reportId = Id.UNSET_ID;

  public ReportParameterValue()
  {
  }

  public ReportParameterValue(Id reportId, String name, Object value)
  {
    super(name, value);
    _reportId = reportId;
  }

  public Id getReportId()
  {
    return _reportId;
  }

  public void setReportId(Id reportId)
  {
    _reportId = reportId;
  }
}
