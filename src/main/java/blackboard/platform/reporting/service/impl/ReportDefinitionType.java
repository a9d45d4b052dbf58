/*
 * A row that links a report definition to a report type by name. The definition id starts as
 * Id.UNSET_ID and the name as null until they are set.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A report type that a report definition belongs to (table report_def_type).
 */
public class ReportDefinitionType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportDefinitionType.class);

  private Id _reportDefinitionId = Id.UNSET_ID;
  /**
   * LoadAvailableQuery compares the name column of report_def_type with a report type's name.
   */
  private String _name;

  public ReportDefinitionType()
  {
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public void setReportDefinitionId(Id reportDefinitionId)
  {
    _reportDefinitionId = reportDefinitionId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }
}
