/*
 * Publishes a report to a work context. It holds the report id and the work context id, both
 * starting at Id.UNSET_ID, plus a flag for including descendants.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Publication of a report to a work context (table report_pub_ctx).
 */
public class ReportPublication extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportPublication.class);

  private Id _reportId = Id.UNSET_ID;
  private Id _workContextId = Id.UNSET_ID;
  /**
   * A primitive defaulting to false, so a new publication excludes descendants until
   * setIncludeDescendants(true) is called.
   */
  private boolean _includeDescendants;

  public ReportPublication()
  {
  }

  public Id getReportId()
  {
    return _reportId;
  }

  public void setReportId(Id reportId)
  {
    _reportId = reportId;
  }

  public Id getWorkContextId()
  {
    return _workContextId;
  }

  public void setWorkContextId(Id workContextId)
  {
    _workContextId = workContextId;
  }

  public boolean getIncludeDescendants()
  {
    return _includeDescendants;
  }

  public void setIncludeDescendants(boolean includeDescendants)
  {
    _includeDescendants = includeDescendants;
  }
}
