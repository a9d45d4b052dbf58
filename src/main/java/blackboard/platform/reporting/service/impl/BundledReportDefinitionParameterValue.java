/*
 * Adds to a parameter value the id of the bundled report definition it belongs to; that id starts
 * as Id.UNSET_ID until it is set.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterValue;

/**
 * A parameter value of a bundled report definition (table report_bdl_def_param_reg).
 */
public class BundledReportDefinitionParameterValue extends ParameterValue
{
  public static final DataType DATA_TYPE = new DataType(BundledReportDefinitionParameterValue.class);

  private Id _bundledReportDefId = Id.UNSET_ID;

  public Id getBundledReportDefId()
  {
    return _bundledReportDefId;
  }

  public void setBundledReportDefId(Id bundledReportDefId)
  {
    _bundledReportDefId = bundledReportDefId;
  }
}
