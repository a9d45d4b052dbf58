/*
 * Records that a report definition is available in a work context as a pair of ids. Both start at
 * Id.UNSET_ID; the two-argument constructor sets both at once, while the empty one leaves them for
 * the setters.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Availability of a report definition in a work context (table report_def_avail).
 */
public class ReportDefContextAssociation extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportDefContextAssociation.class);

  private Id _reportDefinitionId = Id.UNSET_ID;
  private Id _workContextId = Id.UNSET_ID;

  public ReportDefContextAssociation()
  {
  }

  public ReportDefContextAssociation(Id reportDefinitionId, Id workContextId)
  {
    _reportDefinitionId = reportDefinitionId;
    _workContextId = workContextId;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public void setReportDefinitionId(Id reportDefinitionId)
  {
    _reportDefinitionId = reportDefinitionId;
  }

  public Id getWorkContextId()
  {
    return _workContextId;
  }

  public void setWorkContextId(Id workContextId)
  {
    _workContextId = workContextId;
  }
}
