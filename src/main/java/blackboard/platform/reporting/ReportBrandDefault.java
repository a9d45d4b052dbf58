/*
 * Links one work context to its default report brand by id. Both ids start at Id.UNSET_ID, so a
 * new instance has no null ids; the no-argument constructor leaves both to the setters.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The default report brand of a work context (table report_brand_default).
 */
public class ReportBrandDefault extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportBrandDefault.class);

  private Id _reportBrandId = Id.UNSET_ID;
  private Id _workCtxId = Id.UNSET_ID;

  public ReportBrandDefault()
  {
  }

  public Id getReportBrandId()
  {
    return _reportBrandId;
  }

  public void setReportBrandId(Id reportBrandId)
  {
    _reportBrandId = reportBrandId;
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public void setWorkCtxId(Id workCtxId)
  {
    _workCtxId = workCtxId;
  }
}
